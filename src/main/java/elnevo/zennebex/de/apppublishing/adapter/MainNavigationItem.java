/*
 * Holds one navigation row. Five values are fixed at construction (headline, row type, URL, level,
 * icon), and optional settings are filled through setters afterwards. Whether two rows match rests
 * on equals and hashCode, which compare only those content fields, so colour, premium and access
 * settings never change it. setTextColor stores the colour together with a flag that says whether
 * a custom colour is set.
 */
package elnevo.zennebex.de.apppublishing.adapter;

import java.util.Collection;
import java.util.Objects;

/**
 * One row of the main navigation. Two items are equal when they show the same entry: same
 * headline, row type, URL, level, icon, source type and header text, so a selection made before
 * the list was rebuilt still finds its row afterwards.
 */
public class MainNavigationItem {

    private final String headline;
    /**
     * viewType is the only constructor value with a setter, and it feeds both equals and hashCode.
     * Set it before the item goes into a HashSet or becomes a map key, or it will no longer be
     * found there.
     */
    private int viewType;
    private final String url;
    private final int level;
    private final String iconUrl;
    private String sourceType;
    private String headerText;
    private Collection<String> accessGroups;
    private String template;
    private String set;
    private Boolean ressortFilterActivated;
    private boolean premium = false;
    private String textColor;
    private boolean hasCustomTextColor = false;
    private String backgroundColor;
    private boolean hasCustomBackgroundColor = false;
    private String highlightBackgroundColor;
    private boolean hasCustomHighlightBackgroundColor = false;
    private String highlightTextColor;
    private boolean hasCustomHighlightTextColor = false;

    /**
     * sourceType and headerText start as null and take part in equals, so two items built with the
     * same arguments stop being equal once only one of them gets a source type or header text.
     */
    public MainNavigationItem(String headline, int viewType, String url, int level, String iconUrl) {
        this.headline = headline;
        this.viewType = viewType;
        this.url = url;
        this.level = level;
        this.iconUrl = iconUrl;
    }

    public String getHeadline() {
        return headline;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getLevel() {
        return level;
    }

    public String getUrl() {
        return url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public void setAccessGroups(Collection<String> accessGroups) {
        this.accessGroups = accessGroups;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setSet(String set) {
        this.set = set;
    }

    public void setRessortFilterActivated(Boolean ressortFilterActivated) {
        this.ressortFilterActivated = ressortFilterActivated;
    }

    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    /**
     * A hex colour, with or without a leading '#'. Setting it makes the row use it.
     */
    public void setTextColor(String textColor) {
        this.textColor = textColor;
        // An empty string counts as no colour: setTextColor("") stores "" but leaves
        // hasCustomTextColor false, just as null does.
        this.hasCustomTextColor = textColor != null && !textColor.equals("");
    }

    public String getTextColor() {
        return textColor;
    }

    public boolean isHasCustomTextColor() {
        return hasCustomTextColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isHasCustomBackgroundColor() {
        return hasCustomBackgroundColor;
    }

    public String getHighlightBackgroundColor() {
        return highlightBackgroundColor;
    }

    public boolean isHasCustomHighlightBackgroundColor() {
        return hasCustomHighlightBackgroundColor;
    }

    public String getHighlightTextColor() {
        return highlightTextColor;
    }

    public boolean isHasCustomHighlightTextColor() {
        return hasCustomHighlightTextColor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MainNavigationItem)) {
            return false;
        }
        MainNavigationItem other = (MainNavigationItem) o;
        // viewType and level are compared by value, and the strings go through Objects.equals, so
        // two null headlines or two null URLs match each other.
        return viewType == other.viewType && level == other.level
                && Objects.equals(headline, other.headline) && Objects.equals(url, other.url)
                && Objects.equals(iconUrl, other.iconUrl) && Objects.equals(sourceType, other.sourceType)
                && Objects.equals(headerText, other.headerText);
    }

    @Override
    public int hashCode() {
        // Only the five constructor values are hashed and sourceType and headerText are left out;
        // equal items still get equal hashes, because equals checks those two in addition.
        return Objects.hash(headline, viewType, url, level, iconUrl);
    }
}
