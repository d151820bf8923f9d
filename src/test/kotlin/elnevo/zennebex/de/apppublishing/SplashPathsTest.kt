package elnevo.zennebex.de.apppublishing

import android.app.AlarmManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.preference.PreferenceManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.firebase.messaging.FirebaseMessaging
import elnevo.zennebex.de.apppublishing.utils.UserConfigurationManager
import elnevo.zennebex.de.apppublishing.utils.viewModel.ViewModelRegionsLoad
import java.io.File
import java.io.ObjectOutputStream
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowLog
import pridano.zennebex.de.datalibrary.data.old.AccessGroup
import pridano.zennebex.de.datalibrary.data.old.UserLoginRefactored
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityAccessGroup
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityAppInfo
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityFeature
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityGDPR
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityOfflineCache
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRegion
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUrl
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUser
import pridano.zennebex.de.datalibrary.stored

/** SplashActivity's start paths beside the plain one and the background jobs that its start sets up. */
@RunWith(RobolectricTestRunner::class)
class SplashPathsTest {
    /**
     * A new rule instance per test, so no database, server data or singleton state carries over
     * between tests.
     */
    @get:Rule val env = AppTestRule()

    /**
     * hostSplash must come before the activity is built, because creating it binds ContentService.
     * setup() takes the activity through create, start and resume.
     */
    private fun splash(intent: Intent? = null): ActivityController<SplashActivity> {
        env.hostSplash()
        return (if (intent == null) Robolectric.buildActivity(SplashActivity::class.java)
            else Robolectric.buildActivity(SplashActivity::class.java, intent)).setup()
    }

    /**
     * Only peeks, so the same started intent can be checked again after more looping.
     */
    private fun next(activity: ActivityController<*>): Intent? = shadowOf(activity.get()).peekNextStartedActivity()

    /**
     * Null when no dialog has been shown yet, or when the latest one is not an AppCompat
     * AlertDialog.
     */
    private fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    private fun user(name: String?, hash: String = "") {
        name?.let { env.db().daoUser().insertUser(EntityUser(it, hash, "Nora", "Nordmann", null, null)) }
        env.db().daoUrlTable().insertEntityUrl(listOf(EntityUrl(null, "base", env.base),
            EntityUrl(null, "permissions", "account/permissions"), EntityUrl(null, "personalDataBySession", env.url("account/session"))))
    }

    /**
     * A push carrying URL and type extras is expected to reach MainContentActivity unchanged. With
     * type external, the url goes to another app instead.
     */
    @Test fun pushOpensContentWithUrlAndTypeOrHandsExternalUrlToAnotherApp() {
        val article = env.url("articles/start.html")
        val push = Intent(env.app, SplashActivity::class.java).putExtra("URL", article).putExtra("type", "article")
        val main = next(splash(push))!!
        assertEquals(MainContentActivity::class.java.name, main.component!!.className)
        assertEquals(article, main.getStringExtra("URL"))
        assertEquals("article", main.getStringExtra("type"))

        // Two apps resolve the web url: this one and a browser, which also gets a launcher entry.
        // The test expects the browser, not this app, to receive it.
        val pm = shadowOf(env.app.packageManager)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a"))
        for (pkg in listOf(env.app.packageName, "org.example.browser")) {
            pm.addResolveInfoForIntent(web, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })
        }
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.example.browser"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "org.example.browser.Main" } })
        val external = next(splash(Intent(env.app, SplashActivity::class.java).putExtra("URL", "https://example.org/a").putExtra("type", "external")))!!
        assertEquals("org.example.browser", external.component!!.packageName)
        assertEquals(Uri.parse("https://example.org/a"), external.data)
    }

    /**
     * A sessionid link on a fresh install. The test expects the login to wait for the downloaded
     * config, then store the user and exactly one permission with source login.
     */
    @Test fun magicLinkOnAFirstStartLogsInOnceTheConfigArrivedThenStartGoesOn() {
        env.oneRegion()
        val start = splash(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/login?sessionid=magic-nord-1001")))
        env.runUntil { next(start) != null }
        assertEquals(MainContentActivity::class.java.name, next(start)!!.component!!.className)
        assertEquals("nord@example.org", env.db().daoUser().userPlain!!.username)
        assertEquals(listOf("abo_nord" to "login"), env.db().daoPermissions().getPermissionsPlain().map { it.permission_key to it.permission_source })
    }

    /**
     * An unknown session id with a user already stored. The error dialog must hold the start until
     * its OK button is clicked.
     */
    @Test fun rejectedMagicLinkShowsErrorWhoseOkLetsStartGoOn() {
        user("nord@example.org", "h-1001")
        env.oneRegion()
        val rejected = splash(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/login?sessionid=unknown")))
        env.runUntil { dialog()?.isShowing == true }
        // Three seconds with no started activity. Here the timeout, not the condition, is expected
        // to end the loop, showing that the dialog holds the start.
        env.runUntil(3000) { next(rejected) != null }
        assertNull(next(rejected))
        assertEquals("Fehler", dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        env.runUntil { next(rejected) != null }
        assertEquals(MainContentActivity::class.java.name, next(rejected)!!.component!!.className)
    }

    /**
     * Without personalDataBySession in the server's config, the link cannot be resolved. It must
     * end like a rejected one, with no user row.
     */
    @Test fun magicLinkWithoutItsUrlInTheConfigEndsAsRejected() {
        // The regex drops from the key to the end of its line, so the rest of config.json stays
        // intact.
        File(env.data, "config.json").run { writeText(readText().replace(Regex("\"personalDataBySession\".*\n"), "")) }
        env.oneRegion()
        val start = splash(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/login?sessionid=magic-nord-1001")))
        env.runUntil { dialog()?.isShowing == true }
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        env.runUntil { next(start) != null }
        assertEquals(MainContentActivity::class.java.name, next(start)!!.component!!.className)
        assertNull(env.db().daoUser().userPlain)
    }

    /**
     * The server does not know this user's hash. The test expects a dialog, the user row removed
     * while it shows, and OK to start an activity with activity_status status_login.
     */
    @Test fun rejectedSessionShowsNewLoginDialogLogsOutAndOkOpensLogin() {
        user("gone@example.org", "h-unknown")
        val start = splash()
        env.runUntil { dialog()?.isShowing == true }
        // Bounded at two seconds, since the logout is expected to finish while the dialog is still
        // showing.
        env.runUntil(2000) { env.db().daoUser().userPlain == null }
        assertNull(env.db().daoUser().userPlain)
        assertNull(next(start))
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        env.idleUntil(1000) { next(start) != null }
        assertEquals("status_login", next(start)!!.getStringExtra("activity_status"))
    }

    /**
     * The user has sued selected, which the test expects is no longer covered for them. It expects
     * a move to nord, a notice showing nord's url, and the start held until OK.
     */
    @Test fun pickedRegionNoLongerCoveredMovesUserAndNoticeShowsHostUntilOk() {
        user("nord@example.org", "h-1001")
        // the selected region's host is the server's, so its permissions are fetched
        fun region(id: String, perm: String) = EntityRegion(id, if (id == "sued") env.base else env.url("$id/"), id, null, "kiosk/$id", "", "", "kiosk/$id",
            "", "account/login", "account/permissions", "", "", "", "", "[\"$perm\"]")
        env.db().daoRegions().addRegions(listOf(region("nord", "abo_nord"), region("sued", "abo_sued")))
        // Ids are generated on insert, so the rows are read back to learn sued's _id.
        val regions = env.db().daoRegions().getRegions().associateBy { it.idString }
        // The user table has a single row with _id 1, so inserting the modified row rewrites that
        // same user.
        env.db().daoUser().insertUser(env.db().daoUser().userPlain!!.apply { selected_region = regions["sued"]!!._id })
        // as the region picker stores its choice
        UserConfigurationManager.setPropertySerializable(env.app, "user_selected_region", ViewModelRegionsLoad.regionData(regions["sued"]!!))
        val start = splash()
        env.runUntil { dialog()?.isShowing == true }
        // nord's currSchemeAndHost is the base url plus nord/, as the region helper builds it.
        assertEquals(env.url("nord/"), dialog()!!.findViewById<TextView>(android.R.id.message)!!.text)
        // the server's regions replace these rows meanwhile, and the user's row follows them
        val userRegion = { env.db().daoUser().userPlain?.selected_region?.let { env.db().daoRegions().getRegionById(it) }?.idString }
        // The region is looked up by the id the user row holds at that moment, so the check
        // follows any id change.
        env.runUntil { userRegion() != null }
        assertEquals("nord", userRegion())
        env.runUntil(3000) { next(start) != null }
        assertNull(next(start))
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        env.runUntil { next(start) != null }
        assertEquals(MainContentActivity::class.java.name, next(start)!!.component!!.className)
        // Checked again after OK, so the move to nord must survive the start going on.
        env.runUntil { userRegion() != null }
        assertEquals("nord", userRegion())
        // the activity's view model reads the notice from the Repository of the app's component
        assertEquals("", env.repository()._userSelectedRegionAutoChangeText.value)
    }

    /**
     * Two GDPR dates are stored. The later date is always accepted, while the earlier one varies
     * per round. Refused must leave Firebase auto init off; accepted must turn it on.
     */
    @Test fun consentForEarliestGdprDateAndVersionTurnsCollectionOnRefusedLeavesIt() {
        env.db().daoGdprTable().insertGdpr(listOf(EntityGDPR("2020-01-01"), EntityGDPR("2018-05-25")))
        for ((consent, on) in listOf("refused" to false, "accepted" to true)) {
            // Reset every round, so the assertion sees only what this splash start set.
            FirebaseMessaging.getInstance().isAutoInitEnabled = false
            env.repository().setUserConfigData("gpdr_2020-01-01123", "accepted")
            env.repository().setUserConfigData("gpdr_2018-05-25123", consent)
            splash()
            // The consent value is the assertion message, so a failing round names itself.
            assertEquals(consent, on, FirebaseMessaging.getInstance().isAutoInitEnabled)
        }
    }

    /**
     * With a 30-day interval, the row stored 31 days ago loses both its row and its file. The row
     * stored one day ago keeps both.
     */
    @Test fun issuesOlderThanDeleteIntervalLoseFilesAndRows() {
        UserConfigurationManager.setProperty(env.app, "epaper_delete_interval", "30 Tage")
        val day = 24 * 60 * 60 * 1000L
        // Both files exist before the start, so exists() afterwards shows which one was deleted.
        val files = listOf("old.pdf", "new.pdf").map { File(env.app.filesDir, it).apply { writeText("%PDF") } }
        env.db().daoOfflineCacheTable().insertEntitiesOfflineCache(listOf(
            EntityOfflineCache(env.url("epaper/nord/old/pages"), "nord", files[0].path, System.currentTimeMillis() - 31 * day),
            EntityOfflineCache(env.url("epaper/nord/today/pages"), "nord", files[1].path, System.currentTimeMillis() - day)))
        splash()
        env.runUntil(5000) { env.db().daoOfflineCacheTable().getAllEntityOfflineCache().size == 1 }
        assertEquals(listOf(env.url("epaper/nord/today/pages")), env.db().daoOfflineCacheTable().getAllEntityOfflineCache().map { it.offlineUrl })
        assertEquals(listOf(false, true), files.map { it.exists() })
    }

    /**
     * Old login data is seeded in three places: user_configuration preferences, a serialized
     * permission list and a serialized login file. The test expects a user row and one login
     * permission, with the old preferences and the file cleared.
     */
    @Test fun legacyLoginsInPreferencesAndCacheFileAreMigratedAndCleared() {
        for ((key, value) in listOf("username_set" to "nord@example.org", "plenigo_id" to "h-1001", "first_name" to "Nora", "last_name" to "Nordmann")) {
            UserConfigurationManager.setProperty(env.app, key, value)
        }
        // The list mixes a text and a number. abo_nord is the only entry also in the access group
        // table, and it alone is expected to become a login permission.
        UserConfigurationManager.setPropertySerializable(env.app, "user_selected_permissions", arrayListOf<Any>("abo_nord", 7))
        env.db().daoPurchaseTable().insertAccessGroups(listOf(EntityAccessGroup("abo_nord"), EntityAccessGroup("abo_sued")))
        val old = File(env.app.filesDir, "ir-cache/user_login").apply { parentFile!!.mkdirs() }
        // This file's login is expected to end up in the username and password_hash preferences,
        // not in the user row.
        ObjectOutputStream(old.outputStream()).use { it.writeObject(UserLoginRefactored("alt@example.org", "pw-hash", arrayListOf(AccessGroup("abo_sued"), AccessGroup("abo_x")))) }
        splash()
        val user = env.db().daoUser().userPlain!!
        assertEquals(listOf("nord@example.org", "h-1001", "Nora", "Nordmann"), listOf(user.username, user.hash_id, user.firstname, user.lastname))
        assertEquals(listOf("abo_nord" to "login"), env.db().daoPermissions().getPermissionsPlain().map { it.permission_key to it.permission_source })
        val prefs = env.app.getSharedPreferences("user_configuration", Context.MODE_PRIVATE)
        assertEquals(listOf<String?>(null, null, null, null), listOf("username_set", "plenigo_id", "first_name", "last_name").map { prefs.getString(it, null) })
        assertEquals(listOf("alt@example.org", "pw-hash"), listOf(prefs.getString("username", null), prefs.getString("password_hash", null)))
        assertEquals(setOf("2"), prefs.getStringSet("login_permissions", null))
        assertEquals(false, old.exists())
    }

    /**
     * Both feature flags are on, but there is no store. The update check must find nothing, the
     * purchase module must stay uninstalled, and the start must still reach MainContentActivity.
     */
    @Test fun storeChecksFindNoUpdateAndLeaveThePurchaseModuleUninstalledAndStartGoesOn() {
        user("nord@example.org", "h-1001")
        env.db().daoFeatureTable().insertFeatures(listOf(EntityFeature("force_update", true, null, null), EntityFeature("in_app_purchase_view", true, null, null)))
        env.oneRegion()
        val start = splash()
        env.runUntil { next(start) != null }
        assertEquals(MainContentActivity::class.java.name, next(start)!!.component!!.className)
        assertEquals(false, SplitInstallManagerFactory.create(env.app).installedModules.contains("Kaufmodul"))
        // the module request reaches Play Core, which fails it for want of a store (-14); the listener is registered while shown
        // Play Core logs from its own thread: wait for both lines
        val playCore = { ShadowLog.getLogsForTag("PlayCore").map { it.msg.substringAfterLast("] ") }.containsAll(listOf("SplitInstallService : onError(-14)", "SplitInstallListenerRegistry : registerListener")) }
        // runUntil returns quietly on timeout, so the condition is asserted again afterwards.
        env.runUntil(done = playCore)
        assertTrue(playCore())
    }

    /**
     * The first start stores the teaser url in widget_configuration. The second start, with the
     * widget active, is expected to run unique work named widget that refetches the teaser.
     */
    @Test fun widgetTeaserUrlIsRememberedOnceOrPeriodicRefreshRunsFromIt() {
        val url = env.app.getString(R.string.widget_teaser_url)
        splash()
        env.runUntil { env.stored(url) != null }
        val widget = env.app.getSharedPreferences("widget_configuration", Context.MODE_PRIVATE)
        assertEquals(url, widget.getString("widget_source_url", null))
        // as on a device, the default process is named after the package: WorkManager runs work only there
        env.app.applicationInfo.processName = env.app.packageName
        // The new teaser text differs from the first stored answer, so finding it proves that the
        // work fetched the teaser again.
        File(env.data, "widget/teaser.json").writeText("""{"data": {"children": [{"type": 40, "content": {"text": "Eilmeldung"}}]}}""")
        PreferenceManager.getDefaultSharedPreferences(env.app).edit().putBoolean("widget_active", true).commit()
        splash()
        val work = { WorkManager.getInstance(env.app).getWorkInfosForUniqueWork("widget").get().map { it.state to it.runAttemptCount } }
        // Both conditions are awaited together, since the text can be stored before the work
        // returns to ENQUEUED.
        env.runUntil { env.stored(url)!!.json.contains("Eilmeldung") && work() == listOf(WorkInfo.State.ENQUEUED to 0) }
        assertTrue(env.stored(url)!!.json.contains("Eilmeldung"))
        // it ran and succeeded: the periodic work waits for its next period
        assertEquals(listOf(WorkInfo.State.ENQUEUED to 0), work())
    }

    /**
     * With the user in nord, the first launch stores one regular issue and sets an alarm for 3 to
     * 5 o'clock, later than now. Firing that alarm after the rows are deleted must store the issue
     * again.
     */
    @Test fun launchAndDailyAlarmInConfiguredWindowStoreTodaysIssue() {
        user("nord@example.org", "h-1001")
        val repo = env.repository()
        // runBlocking is used because these Repository calls suspend. They load the server's
        // regions, then select nord by its generated id.
        runBlocking {
            repo.getRegionData(env.url("regions"), env.base)
            repo.setUserSelectedRegioId(repo.getRegionsPlain().first { it.idString == "nord" }._id)
        }
        // Seeds the app info row with a last auto-download time of Date(0).
        env.db().daoAppInfo().insertAppInfo(EntityAppInfo("102", "", Date(0)))
        // Counts content rows of type regular, the rows that describe downloaded issues.
        val issues = { env.db().openHelper.readableDatabase.query("SELECT name FROM content WHERE type = ?", arrayOf("regular")).use { it.count } }
        // the content service starts the download as soon as the splash has bound it
        splash()
        env.runUntil { issues() > 0 }
        assertEquals(1, issues())
        val alarm = shadowOf(env.app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertTrue(at.get(Calendar.HOUR_OF_DAY) in 3..5 && alarm.triggerAtTime > System.currentTimeMillis())
        // Deleting first means a nonzero count after send() can only come from the alarm's run.
        env.db().openHelper.writableDatabase.execSQL("DELETE FROM content WHERE type = ?", arrayOf("regular"))
        // Fires the alarm's PendingIntent as the AlarmManager would.
        alarm.operation!!.send()
        env.runUntil { issues() > 0 }
        assertEquals(1, issues())
    }
}
