package elnevo.zennebex.de.apppublishing.utils.customconfig

import elnevo.zennebex.de.apppublishing.adapter.MainNavigationItem

/**
 * Compile-time switches read by the rest of the app; only the navigation list is built at runtime.
 */
object NavigationCustomConfiguration {
    /**
     * --Activating or deactivating features:--
     * This is a list of features, which will make the app behave accordingly to the settings below.
     */
    /**
     * set the Main Navigation Menu Config - Custom Config: (currently: no custom items)
     *
     * @return ArrayList<MainNavigationItem>
     */
    val mainNavigationCustomConfig: ArrayList<MainNavigationItem>
        get() {
            // A new empty list is built on every read, so a caller that adds items never changes
            // what later reads return.
            return ArrayList<MainNavigationItem>()
        }

    /**
     * turn on and off the ActionBar Icon
     *
     * @return boolean
     */
    const val shouldShowToolbarLogo = true

    /**
     * turn on and off the divider between list items in the main menu layout
     *
     * @return boolean
     */
    const val shouldShowDividerInbetweenNavigationItemsInMenu = true

    /**
     * turn on and off Firebase Analytics
     *
     * @return boolean
     */
    const val firebaseAnalyticsEnabled = true

    /**
     * enable the Grid fragment for sub grids in the list / grid / map view
     *
     * @return boolean
     */
    const val shouldShowGridAsSearchResultFragment = true

    /**
     * enable the in-app browser for grid links
     *
     * @return boolean
     */
    const val shouldShowInAppBrowserFromGrid = false
}
