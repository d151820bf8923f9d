package elnevo.zennebex.de.apppublishing.utils.contracts;

import android.net.Uri;

/**
 * The URIs of the app's config data, answered by {@link ConfigProvider} from the Room database
 * that ContentService fills with the downloaded config.
 */
public final class ConfigContract {

    public static final String AUTHORITY = "elnevo.zennebex.de.apppublishing.provider";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private ConfigContract() {
    }

    /** Rows KEY, VALUE: the server URLs (base, navigation, media, ...). */
    public static final class UrlEntry {
        public static final String PATH = "urls";
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH).build();
    }

    /** Rows _id, name, type, path: media files such as the navigation icons; path is set once downloaded. */
    public static final class MediaEntry {
        public static final String PATH = "media";
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH).build();
    }

    /** Rows _id, KEY, VALUE: the ressorts (id and label). */
    public static final class RessortEntry {
        public static final String PATH = "ressorts";
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH).build();
    }

    /** Rows _id, id: the access groups that permissions refer to. */
    public static final class AccessGroupsEntry {
        public static final String PATH = "access_groups";
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH).build();
    }
}
