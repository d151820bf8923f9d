package elnevo.zennebex.de.apppublishing;

/**
 * Fixed lookup tables of the app. The icon tables are parallel arrays: the name at an index
 * belongs to the drawable at the same index.
 */
public final class Constants {

    private Constants() {
    }

    /**
     * Icon names a navigation item may give as "res://name" (MainNavigationAdapter compares the
     * part after "res://").
     */
    public static final String[] strMenuIconDrawables = {
            "home.png", "news.png", "epaper.png", "sport.png", "culture.png", "info.png"
    };

    /**
     * The icon for each name of strMenuIconDrawables.
     */
    public static final int[] menuIconsDrawable = {
            R.drawable.ic_menu_home, R.drawable.ic_menu_news, R.drawable.ic_menu_epaper,
            R.drawable.ic_menu_sport, R.drawable.ic_menu_culture, R.drawable.ic_menu_info
    };

    /**
     * The "chosen" variant of each icon, shown for an expanded head or the selected item.
     */
    public static final int[] menuIconsDrawableChosen = {
            R.drawable.ic_menu_home_chosen, R.drawable.ic_menu_news_chosen, R.drawable.ic_menu_epaper_chosen,
            R.drawable.ic_menu_sport_chosen, R.drawable.ic_menu_culture_chosen, R.drawable.ic_menu_info_chosen
    };

    /**
     * Weather icon names ("res://name" in the weather data), parallel to drawableResId.
     */
    public static final String[] weatherIconMapping = {
            "sunny.png", "partly_cloudy.png", "cloudy.png", "rain.png", "snow.png"
    };

    public static final int[] drawableResId = {
            R.drawable.ic_weather_1, R.drawable.ic_weather_2, R.drawable.ic_weather_3,
            R.drawable.ic_weather_4, R.drawable.ic_weather_5
    };

    /**
     * The navigation items' source types (meta "source_type"). Items of type "external" open
     * outside the app and do not take the selection in the navigation.
     */
    public static final String[] NAVIGATION_ITEM_TYPES = {
            "web", "list", "grid", "kiosk", "separator", "external"
    };

    /**
     * Layouts of content lists, looked up by index in a data object's meta "type" or "layout".
     */
    public static final String[] listTypes = {
            "list", "grid", "slider", "teaser", "article", "gallery"
    };
}
