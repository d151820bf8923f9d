package elnevo.zennebex.de.apppublishing.utils;

import android.view.View;

/**
 * Ids for views created or re-used at run time, unique within the app and never equal to an
 * aapt-generated id.
 */
public final class ViewIdGenerator {

    private ViewIdGenerator() {
    }

    public static int generateViewId() {
        return View.generateViewId();
    }
}
