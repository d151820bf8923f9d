package elnevo.zennebex.de.apppublishing.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The typefaces of the navigation. The app ships no font files: each role gets a platform font
 * family and style.
 */
public final class FontManager {

    private static FontManager instance;

    private final Typeface menuItemFont;
    private final Typeface menuItemSelectedFont;
    private final Typeface searchHintFont;
    private final Typeface navigationHeadlineFont;
    private final Typeface navigationTextFont;
    private final Typeface weatherValueFont;
    private final Typeface weatherOverlineFont;

    private FontManager() {
        menuItemFont = Typeface.create("sans-serif", Typeface.NORMAL);
        menuItemSelectedFont = Typeface.create("sans-serif", Typeface.BOLD);
        searchHintFont = Typeface.create("sans-serif-light", Typeface.ITALIC);
        navigationHeadlineFont = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        navigationTextFont = Typeface.create("sans-serif", Typeface.NORMAL);
        weatherValueFont = Typeface.create("sans-serif-light", Typeface.NORMAL);
        weatherOverlineFont = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
    }

    /**
     * Creates the typefaces once; later calls keep them.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new FontManager();
        }
    }

    public static synchronized FontManager getInstance(Context context) {
        initialize(context);
        return instance;
    }

    public Typeface getMenuItemFont() {
        return menuItemFont;
    }

    public Typeface getMenuItemSelectedFont() {
        return menuItemSelectedFont;
    }

    public Typeface getSearchHintFont() {
        return searchHintFont;
    }

    public Typeface getNavigationHeadlineFont() {
        return navigationHeadlineFont;
    }

    public Typeface getNavigationTextFont() {
        return navigationTextFont;
    }

    public Typeface getWeatherValueFont() {
        return weatherValueFont;
    }

    public Typeface getWeatherOverlineFont() {
        return weatherOverlineFont;
    }
}
