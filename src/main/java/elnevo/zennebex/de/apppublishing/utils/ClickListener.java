package elnevo.zennebex.de.apppublishing.utils;

import elnevo.zennebex.de.apppublishing.adapter.MainNavigationItem;

/**
 * What the main navigation hands to its screen.
 */
public interface ClickListener {

    /**
     * A page row (not a head) was tapped.
     */
    void onClick(MainNavigationItem item);

    /**
     * A search was started; the query is URL-encoded.
     */
    void onSearch(String query);

    /**
     * The search field lost its focus.
     */
    void closeKeyboard();
}
