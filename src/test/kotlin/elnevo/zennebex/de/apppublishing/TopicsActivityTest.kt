/*
 * Checks TopicsActivity, the screen that switches push topics on and off, with Firebase Messaging
 * but without a server. Each test opens the activity with open() and taps rows by position. It
 * then checks three things: the switches on screen, the sets saved to the topicsPreferences file,
 * and the queue of subscribe and unsubscribe steps that Firebase Messaging keeps in its own
 * preferences. Saved sets and the queue are written after the tap, so both checks poll for up to
 * 3000 ms before asserting. Further tests cover the dialog shown when notifications are off, the
 * up arrow with its analytics event, and the tablet layout.
 */
package elnevo.zennebex.de.apppublishing

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TopicsActivityTest {
    /**
     * Built without the test server; these tests read only the app, its preferences and Firebase.
     */
    @get:Rule val env = AppTestRule(withServer = false)

    /**
     * Firebase keeps the Application of the test that first started it: start it anew on this test's one, as
     * PublishingApplication does. Then the app's remote config defaults, as SplashActivity sets them on every start.
     */
    @Before fun firebase() {
        FirebaseApp.clearInstancesForTest()
        // These static holders in Firebase Messaging are set to null by reflection, so they are
        // built again for the Application started below rather than reused from an earlier test.
        for ((holder, field) in listOf("TopicsStore" to "topicsStoreWeakReference", "FirebaseMessaging" to "store")) {
            Class.forName("com.google.firebase.messaging.$holder").getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        FirebaseApp.initializeApp(env.app)
        val task = FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults)
        // setDefaultsAsync returns a Task, and the wait ends when it completes, so the defaults
        // are in place before any activity opens.
        env.idleUntil { task.isComplete }
    }

    /**
     * After setup a fixed 300 ms idle lets the list lay out, so its rows exist as children.
     */
    private fun open(): ActivityController<TopicsActivity> =
        Robolectric.buildActivity(TopicsActivity::class.java).setup().also { env.idleUntil(300) { false } }

    /**
     * Rows are taken by child index, so row(0) is the first visible row, the header, as the first
     * test shows.
     */
    private fun ActivityController<TopicsActivity>.row(i: Int): View =
        get().requireViewById<RecyclerView>(R.id.topicsRecyclerView).getChildAt(i)
    /**
     * Gives the switch state of the first three rows; the header's hidden switch is included and
     * stays false.
     */
    private fun ActivityController<TopicsActivity>.checked() =
        (0..2).map { row(it).requireViewById<SwitchCompat>(R.id.topics_switch).isChecked }
    /**
     * Taps whole rows, not the switches, so the row's click handling does the toggling.
     */
    private fun ActivityController<TopicsActivity>.tap(vararg rows: Int) = rows.forEach { row(it).performClick() }

    /** A set of "topicsPreferences" as written to disk, i.e. as the next start of the app reads it. */
    private fun saved(key: String): Set<String> {
        // Reading the file itself means a value counts only once the preferences are written to
        // disk; a missing file gives an empty set.
        val file = File(env.app.dataDir, "shared_prefs/topicsPreferences.xml")
        // The lazy match with DOT_MATCHES_ALL takes the first set of that name even when it spans
        // lines; for example <set name="k"><string>news</string></set> gives {news}.
        val set = Regex("<set name=\"$key\">(.*?)</set>", RegexOption.DOT_MATCHES_ALL)
            .find(if (file.exists()) file.readText() else "")?.groupValues?.get(1) ?: ""
        return Regex("<string>(.*?)</string>").findAll(set).map { it.groupValues[1] }.toSet()
    }

    private fun assertSaved(active: Set<String>, inactive: Set<String>) {
        // Polls for up to 3000 ms because the write may land after the tap; if the sets never
        // match, the final assertEquals fails and shows both pairs.
        val now = { saved("savedActiveManualTopics") to saved("savedInactiveManualTopics") }
        env.idleUntil(3000) { now() == (active to inactive) }
        assertEquals(active to inactive, now())
    }

    /** Firebase Messaging's queue of pending topic operations (S! subscribe, U! unsubscribe); without network it keeps them. */
    private fun assertTopicOperations(expected: String) {
        // Each step ends with a comma, so an expected value lists the steps in order with a
        // trailing comma, for example S!manual_news,.
        val queue = { env.app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "") }
        env.idleUntil(3000) { queue() == expected }
        assertEquals(expected, queue())
    }

    @Test fun openListsTopicsAndSwitchesDefaultsOnOnlyOnFirstVisit() {
        val first = open()
        // Row 0 is the header Themen and its switch is hidden; the two topics follow it.
        assertEquals(listOf("Themen", "Nachrichten", "Sport"),
            (0..2).map { first.row(it).requireViewById<TextView>(R.id.topics_label).text.toString() })
        assertEquals(View.GONE, first.row(0).requireViewById<View>(R.id.topics_switch).visibility)
        // On the first visit the defaults switch news on and leave sport off, and the flag in the
        // user config records that they were applied.
        assertEquals(listOf(false, true, false), first.checked())
        assertEquals("true", env.repository().getUserConfigData("topics_defaults_has_been_set"))
        assertSaved(setOf("news"), emptySet())

        // Tapping news switches it off. Because the flag is set, the next open does not switch
        // news on again.
        first.tap(1)
        first.pause().stop().destroy()
        val second = open()
        assertEquals(listOf(false, false, false), second.checked())
        second.tap(2)
        assertSaved(setOf("sport"), setOf("news"))
        // The queue holds every step in order: the default subscribe to news, its unsubscribe,
        // then sport; topic names carry a manual_ prefix.
        assertTopicOperations("S!manual_news,U!manual_news,S!manual_sport,")
    }

    @Test fun tapTogglesTopicSubscriptionAndSavedSets() {
        val c = open()
        // Each tap flips sport and moves it between the active and inactive sets; a topic switched
        // on again leaves the inactive set.
        c.tap(2)
        assertEquals(listOf(false, true, true), c.checked())
        assertSaved(setOf("news", "sport"), emptySet())
        c.tap(2)
        assertEquals(listOf(false, true, false), c.checked())
        assertSaved(setOf("news"), setOf("sport"))
        c.tap(2)
        assertSaved(setOf("news", "sport"), emptySet())
        // Row 0 is the header, so a tap there changes no switch and adds no step to the queue.
        c.tap(0)
        assertEquals(listOf(false, true, true), c.checked())
        assertTopicOperations("S!manual_news,S!manual_sport,U!manual_sport,S!manual_sport,")
    }

    @Test fun withNotificationsOffDialogExplainsAndTapsChangeNothing() {
        // With notifications off for the app, opening the screen shows the dialog fragment tagged
        // topics.
        shadowOf(env.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val c = open()
        val dialog = (c.get().supportFragmentManager.findFragmentByTag("topics") as DialogFragment).dialog as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(listOf(R.string.topics_no_push_dialog_fragment_title, R.string.topics_no_push_dialog_fragment_message).map { c.get().getString(it) },
            listOf(androidx.appcompat.R.id.alertTitle, android.R.id.message).map { dialog.requireViewById<TextView>(it).text.toString() })
        // The neutral button carries the dialog's button text and closes it; the wait gives the
        // dismissal time to take effect.
        val ok = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(c.get().getString(R.string.topics_no_push_dialog_fragment_neutral_button_text), ok.text.toString())
        ok.performClick()
        env.idleUntil(300) { !dialog.isShowing }
        assertFalse(dialog.isShowing)

        // With notifications off, taps change neither the switches nor the saved sets, and the
        // sport switch is disabled; only the first-visit default for news is saved.
        c.tap(1, 2)
        assertEquals(listOf(false, true, false), c.checked())
        assertFalse(c.row(2).requireViewById<View>(R.id.topics_switch).isEnabled)
        assertSaved(setOf("news"), emptySet())
    }

    /**
     * The shadow records logEvent calls. The analytics package must be instrumented, because
     * Robolectric can only shadow a class outside the Android framework when its package is
     * instrumented.
     */
    @Config(shadows = [ShadowAnalyticsEvents::class], instrumentedPackages = ["com.google.firebase.analytics"])
    @Test fun upArrowIsTrackedAndClosesWithSlideAnimation() {
        val c = open()
        // On a phone the screen requests SCREEN_ORIENTATION_NOSENSOR.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, c.get().requestedOrientation)
        // The up arrow is the toolbar's only ImageButton child; single fails the test if there are
        // none or several.
        val toolbar = c.get().requireViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.single { it is ImageButton }.performClick()
        assertTrue(c.get().isFinishing)
        // The pending transition resources show the slide animation requested as the activity
        // finished.
        assertEquals(R.anim.slide_in_from_left, shadowOf(c.get()).pendingTransitionEnterAnimationResourceId)
        assertEquals(R.anim.slide_out_to_right, shadowOf(c.get()).pendingTransitionExitAnimationResourceId)
        // Exactly one event was logged: name click_left_item, category navbar, label navbar_back.
        assertEquals(listOf("click_left_item navbar navbar_back"), ShadowAnalyticsEvents.events)
    }

    /**
     * sw600dp makes this a tablet: no fixed orientation, a left margin on the list, and all three
     * rows present.
     */
    @Config(qualifiers = "sw600dp")
    @Test fun tabletOpensTabletLayoutInAnyOrientation() {
        val c = open()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, c.get().requestedOrientation)
        val list = c.get().requireViewById<RecyclerView>(R.id.topicsRecyclerView)
        assertTrue((list.layoutParams as android.view.ViewGroup.MarginLayoutParams).leftMargin > 0)
        assertEquals(3, list.childCount)
    }
}

/** Test shadow: the events that the app hands to Firebase Analytics, as "name category label". */
@Implements(FirebaseAnalytics::class)
class ShadowAnalyticsEvents {
    /**
     * Replaces FirebaseAnalytics.logEvent, so no event reaches Firebase; a missing Bundle gives
     * "null null" after the name.
     */
    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        events += "$name ${params?.getString("category")} ${params?.getString("label")}"
    }

    companion object {
        /**
         * Kept in the companion so the test can read it without a shadow instance; entries build
         * up in call order.
         */
        val events = ArrayList<String>()
    }
}
