package elnevo.zennebex.de.apppublishing.utils.contracts;

import android.net.Uri;

/**
 * The cache of downloaded images: which local file holds the image of a URL. Answered by
 * {@link ConfigProvider}.
 */
public final class ImageContract {

    private ImageContract() {
    }

    public static final class ImageEntry {
        public static final String PATH = "images";
        public static final Uri CONTENT_URI = ConfigContract.BASE_URI.buildUpon().appendPath(PATH).build();
        public static final String IMAGE_URL = "image_url";
        public static final String IMAGE_LOCAL_PATH = "image_local_path";
    }
}
