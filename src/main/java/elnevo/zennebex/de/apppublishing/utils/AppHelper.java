package elnevo.zennebex.de.apppublishing.utils;

import java.util.HashMap;

/**
 * Small helpers shared by views and adapters.
 */
public final class AppHelper {

    private AppHelper() {
    }

    /**
     * The parameters of a tracking event (see TrackingManager.trackEvent). Empty values are left
     * out.
     */
    public static HashMap<String, String> createAnalyticsMap(String category, String action, String label) {
        HashMap<String, String> map = new HashMap<>();
        if (category != null && !category.equals("")) {
            map.put("category", category);
        }
        if (action != null && !action.equals("")) {
            map.put("action", action);
        }
        if (label != null && !label.equals("")) {
            map.put("label", label);
        }
        return map;
    }
}
