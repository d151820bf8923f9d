/*
 * Drives SplashActivity under Robolectric through its start paths: online with a returning user
 * and one region, two regions through RegionPickerActivity, offline with and without a stored
 * config, and failing config requests. Each test builds the splash with splash() and waits until
 * it has handed an Intent to the next activity. It then checks that Intent's target and what the
 * start left in the database, the preferences and the singletons. Where a later screen matters,
 * that same Intent is passed to Robolectric.buildActivity, so the screens follow each other as in
 * the app.
 */
package elnevo.zennebex.de.apppublishing

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.analytics.GoogleAnalytics
import elnevo.zennebex.de.apppublishing.adapter.MainNavigationAdapter
import elnevo.zennebex.de.apppublishing.utils.UserConfigurationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import pridano.zennebex.de.datalibrary.data.RegionData
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityGeneralConfig
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUrl
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUser
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SplashStartTest {
    /**
     * Each test reads the rule's app, database and URLs (env.base, env.url); these tests use its
     * default server.
     */
    @get:Rule val env = AppTestRule()

    /**
     * Calls env.hostSplash before building the activity; setup() then takes it through create,
     * start and resume, so the splash's start logic has begun when the controller returns.
     */
    private fun splash(): ActivityController<SplashActivity> {
        env.hostSplash()
        return Robolectric.buildActivity(SplashActivity::class.java).setup()
    }

    /**
     * peekNextStartedActivity reads the next started Intent without taking it off the queue, so a
     * wait loop can poll it and a later line can read it again; it is null while nothing has
     * started.
     */
    private fun next(activity: ActivityController<*>): Intent? = shadowOf(activity.get()).peekNextStartedActivity()

    @Test fun onlineStartStoresConfigIconsPermissionsAndTheOnlyRegionThenShowsNavigationAndFirstPage() {
        // a returning user: logged in, with the permissions URL of an earlier config
        env.db().daoUser().insertUser(EntityUser("nord@example.org", "h-1001", "Nora", "Nordmann", null, null))
        // With base and permissions URLs already stored, the start reaches the permissions
        // endpoint; the result is checked below as the single abo_nord key.
        env.db().daoUrlTable().insertEntityUrl(listOf(EntityUrl(null, "base", env.base), EntityUrl(null, "permissions", "account/permissions")))
        // Only one region is offered, so the splash takes it itself and goes straight to the main
        // screen instead of the picker used in the next test.
        env.oneRegion()
        // Analytics is switched on in the preferences, so the reflective read of appOptOut below
        // must give false.
        env.app.getSharedPreferences("user_configuration", 0).edit().putBoolean("google_analytics_active", true).commit()
        val start = splash()
        env.runUntil { next(start) != null }
        val main = next(start)!!
        assertEquals(MainContentActivity::class.java.name, main.component!!.className)
        // appOptOut is private in GoogleAnalytics, so it is read by reflection from the app's
        // instance.
        assertEquals(false, GoogleAnalytics::class.java.getDeclaredField("appOptOut").apply { isAccessible = true }.get(GoogleAnalytics.getInstance(env.app)))
        // The single region was stored as the user's selection under user_selected_region.
        assertEquals("nord", (UserConfigurationManager.getPropertySerializable(env.app, "user_selected_region") as RegionData).idString)

        val db = env.db()
        // The search URL from the fetched config is stored under searchUrl.
        assertEquals(env.url("search?q="), db.daoUrlTable().getUrlWithKey("searchUrl")!!.value)
        val icons = db.daoMedia().getAllMediaPlain()
        // There are five media rows, and each must have a file that exists directly in filesDir,
        // not in a subfolder; the row name labels a failing check.
        assertEquals(5, icons.size)
        icons.forEach { assertTrue(it.name, File(it.path!!).isFile && File(it.path!!).parentFile == env.app.filesDir) }
        assertEquals(listOf("abo_nord"), db.daoPermissions().getPermissionsPlain().map { it.permission_key })

        // The main screen is built from the splash's own Intent, so any extras it carries reach
        // MainContentActivity.
        val screen = Robolectric.buildActivity(MainContentActivity::class.java, main).setup()
        // The condition never holds, so this waits the full 500 ms for the navigation and page to
        // load.
        env.idleUntil(500) { false }
        val rows = screen.get().requireViewById<RecyclerView>(R.id.navigation_recycler_view).adapter as MainNavigationAdapter
        // Positions 0 and 1 are the weather and search rows, so counting starts at 2; empty
        // headlines (separators) are dropped, which leaves the three titles.
        assertEquals(listOf("Startseite", "Nachrichten", "Kultur"), (2 until rows.itemCount).mapNotNull { rows.getVisibleItemAtPosition(it)?.headline }.filter { it != "" })
        val web = screen.get().requireViewById<WebView>(R.id.web_view)
        // On opening, the first page row is loaded into the web view.
        assertEquals(env.url("articles/start.html"), shadowOf(web).lastLoadedUrl)
    }

    @Test fun twoRegionsOpenThePickerWhoseTapStoresTheRegionForArticlesAndTheNextStart() {
        // Without oneRegion the rule offers more than one region, so the splash opens the picker.
        val start = splash()
        env.runUntil { next(start) != null }
        val pick = next(start)!!
        assertEquals(RegionPickerActivity::class.java.name, pick.component!!.className)

        val picker = Robolectric.buildActivity(RegionPickerActivity::class.java, pick).setup()
        env.idleUntil(500) { false }
        val list = picker.get().requireViewById<RecyclerView>(R.id.region_recycler_view)
        // Child 1 is the Südausgabe row. Tapping it stores that region on the user row and sets a
        // kiosk URL for that region.
        assertEquals("Südausgabe", list.getChildAt(1).requireViewById<TextView>(R.id.region_label).text.toString())
        list.getChildAt(1).performClick()
        val db = env.db()
        assertEquals("sued", db.daoRegions().getRegionById(db.daoUser().getUserPlain()!!.selected_region!!)!!.idString)
        assertEquals("kiosk/sued", db.daoUrlTable().getUrlWithKey("kioskUrl")!!.value)
        // The picker then starts the main screen, and its web view request carries an X-TOKEN
        // header.
        val main = Robolectric.buildActivity(MainContentActivity::class.java, next(picker)!!).setup()
        env.idleUntil(500) { false }
        assertNotNull(shadowOf(main.get().requireViewById<WebView>(R.id.web_view)).lastAdditionalHttpHeaders["X-TOKEN"])

        // the next start, in a new process, keeps the region: no new-login dialog, no picker
        shadowOf(env.app).clearNextStartedActivities()
        // Resetting the singletons stands for a new process while the database stays, so only
        // stored state can carry the region across.
        env.resetSingletons()
        val again = splash()
        env.runUntil { next(again) != null }
        assertEquals(MainContentActivity::class.java.name, next(again)!!.component!!.className)
        // No dialog at all was shown, so neither the new-login dialog nor any other appeared on
        // this start.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("sued", db.daoRegions().getRegionById(db.daoUser().getUserPlain()!!.selected_region!!)!!.idString)
    }

    @Test fun offlineStartOpensTheMainScreenWithStoredConfigElseTheNoDataDialogClosesTheApp() {
        // A Wi-Fi network in the DISCONNECTED state is made the active one, so the splash sees no
        // connection.
        val network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)
        shadowOf(env.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(network)

        // With nothing stored, the no-data dialog is already showing after setup, without any
        // wait.
        val empty = splash()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(env.app.getString(R.string.dialog_offline_message_no_data), dialog.requireViewById<TextView>(android.R.id.message).text.toString())
        // The positive button finishes the splash without starting another activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        env.idleUntil(100) { false }
        assertTrue(empty.get().isFinishing)
        assertNull(next(empty))

        // Once any general config row is stored (here an empty JSON object), the offline start
        // goes on to the main screen; this wait allows 5000 ms.
        env.db().daoGeneralConfig().insertGeneralConfig(EntityGeneralConfig("stored", "{}"))
        val stored = splash()
        env.runUntil(5000) { next(stored) != null }
        assertEquals(MainContentActivity::class.java.name, next(stored)!!.component!!.className)
    }

    @Test fun configErrorGoesOnWithoutTheConfigAndCode417KeepsTheSplash() {
        // On a 500 from the config path the start still reaches the main screen but stores nothing
        // from the config, so there is no base URL.
        env.failPath(ContentService.CONFIG_PATH, 500)
        val failed = splash()
        env.runUntil { next(failed) != null }
        assertEquals(MainContentActivity::class.java.name, next(failed)!!.component!!.className)
        assertNull(env.db().daoUrlTable().getUrlWithKey("base"))
        // Robolectric records started Intents for the whole app, not per activity, so they are
        // cleared before the next splash is checked.
        shadowOf(env.app).clearNextStartedActivities()

        // Code 417 behaves differently: no next activity starts within 5000 ms, so the splash
        // stays on screen.
        env.failPath(ContentService.CONFIG_PATH, 417)
        val ignored = splash()
        env.runUntil(5000) { next(ignored) != null }
        assertNull(next(ignored))
    }
}
