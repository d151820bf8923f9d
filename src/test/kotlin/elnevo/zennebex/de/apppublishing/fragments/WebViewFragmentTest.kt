/*
 * Tests WebViewFragment inside MainContentActivity against the AppTestRule server. It checks which
 * URL and request headers reach the WebView, swiping between navigation pages, sharing,
 * pull-to-refresh, the offline dialog, HTTP auth answers and the state kept over recreation.
 * storeConfig and storeNavigation fill the database as the splash screen would, and they run
 * before open() wherever a test depends on stored config or navigation. open() builds the activity
 * and idles until the first load has happened, after which the extension helpers read the
 * WebView's last loaded URL, extra headers and client from its Robolectric shadow. Shared build
 * flags and Firebase's token store are cleared after use.
 */
package elnevo.zennebex.de.apppublishing.fragments

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import elnevo.zennebex.de.apppublishing.AppTestRule
import elnevo.zennebex.de.apppublishing.ContentService
import elnevo.zennebex.de.apppublishing.ContentServiceInterface
import elnevo.zennebex.de.apppublishing.MainContentActivity
import elnevo.zennebex.de.apppublishing.R
import elnevo.zennebex.de.apppublishing.ShadowBuildFlags
import elnevo.zennebex.de.apppublishing.utils.JavaScriptWebInterface
import elnevo.zennebex.de.apppublishing.utils.NetworkUtils
import elnevo.zennebex.de.apppublishing.utils.UserConfigurationManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pridano.zennebex.de.datalibrary.await
import pridano.zennebex.de.datalibrary.data.RegionData
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityFeature
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUrl
import java.lang.reflect.Proxy
import java.security.MessageDigest
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBuildFlags::class])
class WebViewFragmentTest {
    @get:Rule val env = AppTestRule()

    /**
     * Build flags switched on by a test are cleared so they don't carry into the next.
     */
    @After fun flagsOff() = ShadowBuildFlags.on.clear()

    private val start get() = env.url("articles/start.html")
    /** The pages of the server's navigation in the drawer's order. */
    private val pages get() = listOf("start", "politik", "sport", "kultur").map { env.url("articles/$it.html") }

    /** The app's config as the splash screen has it stored: through the ContentService binder. */
    private fun storeConfig() {
        val intent = Intent(env.app, ContentService::class.java)
        // The service is only created, not started; its binder gives direct access to the config
        // download.
        val service = Robolectric.buildService(ContentService::class.java, intent).create().get()
        (service.onBind(intent) as ContentServiceInterface).getConfigFromRemote()
        // The download runs asynchronously; waiting until the general config table has rows makes
        // later steps see the stored config.
        env.idleUntil { env.db().daoGeneralConfig().getGeneralConfigPlain().isNotEmpty() }
    }

    /** The server's navigation, stored as the splash screen stores it: MainContentActivity hands its pages to the article. */
    private fun storeNavigation() {
        storeConfig()
        // The navigation entry in the url table arrives with the config; once it is there, the
        // repository loads the navigation json, and await blocks until that finishes.
        env.idleUntil { env.db().daoUrlTable().getUrlWithKey("navigation") != null }
        env.await { env.repository().getNavigationJson(HashMap(), HashMap()) }
    }

    /** The main screen opened with the URL extra, or, with [urls], showing [url] as given. */
    private fun open(url: String = start, urls: ArrayList<String>? = null): ActivityController<MainContentActivity> {
        // setup runs the activity through create, start and resume, so the fragment built from the
        // URL extra loads right away.
        val c = Robolectric.buildActivity(MainContentActivity::class.java,
                Intent(env.app, MainContentActivity::class.java).putExtra("URL", url)).setup()
        // Replacing the content frame shows url with the given page list instead of what the
        // activity built from the extra.
        if (urls != null) c.get().supportFragmentManager.beginTransaction()
                .replace(R.id.content_frame, WebViewFragment.newInstance(url, urls)).commitNow()
        // The condition never holds, so this always idles for the whole limit of 200, letting
        // queued loads and callbacks finish.
        env.idleUntil(200) { false }
        return c
    }

    private fun ActivityController<MainContentActivity>.web(): WebView = get().requireViewById(R.id.web_view)
    /**
     * lastLoadedUrl stays null when loadUrl was never called, as the offline test expects.
     */
    private fun ActivityController<MainContentActivity>.loaded() = shadowOf(web()).lastLoadedUrl
    private fun ActivityController<MainContentActivity>.headers() = shadowOf(web()).lastAdditionalHttpHeaders
    private fun ActivityController<MainContentActivity>.client() = shadowOf(web()).webViewClient
    /**
     * The refresh indicator belongs to the SwipeRefreshLayout that is the WebView's direct parent.
     */
    private fun ActivityController<MainContentActivity>.refreshing() = (web().parent as SwipeRefreshLayout).isRefreshing
    private fun ActivityController<MainContentActivity>.swipe(left: Boolean) {
        // The page reaches the fragment through the JavaScript interface registered as
        // appListener.
        val page = shadowOf(web()).getJavascriptInterface("appListener") as JavaScriptWebInterface
        // WebView delivers JavaScript interface calls off the main thread, so the swipe runs on
        // its own thread; join waits for it, and the idle afterwards runs whatever it posted to
        // the main looper.
        Thread { if (left) page.swipeLeft() else page.swipeRight() }.apply { start(); join() }
        env.idleUntil(100) { false }
    }

    @Test fun opensArticleWithAppHeaders() {
        storeConfig()
        // theToken is set to the two string resources joined; together with the region's host it
        // determines X-TOKEN below.
        NetworkUtils.theToken = env.app.getString(R.string.error_message_string) + env.app.getString(R.string.error_message_string_the_second)
        val host = env.base.trimEnd('/')
        // The stored region carries the server base without its trailing slash as host, the second
        // half of the X-TOKEN input.
        UserConfigurationManager.setPropertySerializable(env.app, "user_selected_region", RegionData("nord", "Nord", "", "",
                arrayListOf(), "", hashMapOf(), host, "", "", "", "", "", "", "", ""))
        env.app.getSharedPreferences("topicsPreferences", Context.MODE_PRIVATE).edit().putStringSet("savedActiveManualTopics", setOf("7")).commit()
        // a build with the target chooser sends the stored edition
        ShadowBuildFlags.on += R.bool.target_chooser
        // With the target_chooser flag on, the stored target "AN" goes out as x-edition.
        UserConfigurationManager.setProperty(env.app, "target", "AN")
        val c = open()

        assertEquals(start, c.loaded())
        // X-TOKEN is the lowercase hex SHA-512 of theToken followed by the host; "%02x" on a Byte
        // gives two digits even for negative bytes, e.g. -1 as ff.
        val token = MessageDigest.getInstance("SHA-512").digest((NetworkUtils.theToken + host).toByteArray())
                .joinToString("") { "%02x".format(it) }
        // No push token is known yet, so IR-X-PUSHTOKEN is empty, while the stored manual topic
        // goes with IR-X-PUSHTOPICS-ENABLED "1".
        val expected = mapOf("x-client" to "wrapper-app", "HTTP-X-CLIENT" to "wrapper-app", "source-type" to "grid",
                "X-TOKEN" to token, "x-edition" to "AN", "IR-X-PUSHTOKEN" to "", "IR-X-PUSHTOPICS-ENABLED" to "1")
        assertEquals(expected, c.headers())
        // The indicator stays on until onPageFinished is called, which this test never does.
        assertTrue(c.refreshing())

        // a link or a redirect stays in the WebView, with the same headers; one to another site goes without them
        val request = { link: String -> Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
            if (m.name == "getUrl") Uri.parse(link) else null } as WebResourceRequest }
        val link = env.url("articles/sport.html")
        // request wraps a link in a dynamic proxy whose getUrl returns it and whose other methods
        // return null; the client returns true and loads the link itself with the app headers,
        // whereas false would leave the load to WebView without them.
        assertTrue(c.client().shouldOverrideUrlLoading(c.web(), request(link)))
        assertEquals(link, c.loaded())
        assertEquals(expected, c.headers())
        // The other site is loaded as well, but with no extra headers.
        assertTrue(c.client().shouldOverrideUrlLoading(c.web(), request("https://other.example/")))
        assertEquals("https://other.example/", c.loaded())
        assertTrue(c.headers().isNullOrEmpty())
    }

    @Test fun pushTokenThatArrivesAfterTheArticleGoesWithTheNextLoads() {
        storeConfig()
        // a token stored by an earlier run: Firebase hands it back on its own thread, here once the article is open
        val messaging = FirebaseMessaging.getInstance()
        /** A field, else a method, of Firebase's own (it offers no way to store a token). */
        fun <T> member(owner: Any?, type: Class<*>, name: String, vararg args: Any?): T = (if (args.isEmpty() && type.declaredFields.any { it.name == name })
            type.getDeclaredField(name).apply { isAccessible = true }.get(owner)
            else type.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(owner, *args)) as T
        // metadata and the static store are read by field name; a call with arguments, or a name
        // with no such field, invokes the first declared method of that name.
        val metadata = member<Any>(messaging, FirebaseMessaging::class.java, "metadata")
        val store = member<Any>(null, FirebaseMessaging::class.java, "store")
        // saveToken gets the subtype, the app's default sender id, the token "token-1" and the app
        // version code.
        member<Unit?>(store, store.javaClass, "saveToken", member<String>(messaging, FirebaseMessaging::class.java, "getSubtype"),
                member<String>(null, metadata.javaClass, "getDefaultSenderId", FirebaseApp.getInstance()), "token-1",
                member<String>(metadata, metadata.javaClass, "getAppVersionCode"))
        // The latch blocks a task on Firebase's file I/O executor until the article has opened.
        val opened = java.util.concurrent.CountDownLatch(1)
        member<java.util.concurrent.Executor>(messaging, FirebaseMessaging::class.java, "fileIoExecutor").execute { opened.await() }
        try {
            val c = open()
            // Releasing the latch lets Firebase's work go on; the idle gives the token time to
            // reach the fragment.
            opened.countDown()
            env.idleUntil(300) { false }
            // The String overload of shouldOverrideUrlLoading makes the next load, which already
            // carries the token.
            c.client().shouldOverrideUrlLoading(c.web(), env.url("articles/sport.html"))
            assertEquals("token-1", c.headers()!!["IR-X-PUSHTOKEN"])
        } finally {
            // A second countDown does nothing after the first, and it keeps the executor from
            // staying blocked if open() failed before the latch was released.
            opened.countDown()
            member<Unit?>(store, store.javaClass, "deleteAll") // Firebase keeps its store for the process
        }
    }

    @Test fun pushHeadersNeedTheFeatureAndTokenNeedsARegion() {
        // With push_header off and no region stored, only the three fixed headers go out: no push
        // headers and no X-TOKEN.
        env.db().daoFeatureTable().insertFeatures(listOf(EntityFeature("push_header", false, null, null)))
        val c = open()
        assertEquals(mapOf("x-client" to "wrapper-app", "HTTP-X-CLIENT" to "wrapper-app", "source-type" to "grid"), c.headers())
    }

    @Test fun swipesThroughTheDrawersPages() {
        // The pages to swipe through come from the stored navigation, so it must be in place
        // before opening.
        storeNavigation()
        val c = open(pages[0])
        for (page in pages.drop(1)) {
            // Each left swipe loads the next page in the navigation's order.
            c.swipe(left = true)
            assertEquals(page, c.loaded())
        }
        assertEquals("wrapper-app", c.headers()!!["x-client"])
        // Once the last page has finished, a further left swipe keeps it and does not turn the
        // indicator back on.
        c.client().onPageFinished(c.web(), pages[3])
        c.swipe(left = true)
        assertEquals(pages[3], c.loaded())
        assertFalse(c.refreshing())
        // Right swipes walk back to the first page, which is again an end: a swipe past it loads
        // nothing new.
        for (page in pages.reversed().drop(1)) {
            c.swipe(left = false)
            assertEquals(page, c.loaded())
        }
        c.client().onPageFinished(c.web(), pages[0])
        c.swipe(left = false)
        assertEquals(pages[0], c.loaded())
        assertFalse(c.refreshing())

        // a page outside the navigation, e.g. a search, does not swipe
        val other = open(env.url("search?q=rot"))
        other.swipe(left = true)
        other.swipe(left = false)
        assertEquals(env.url("search?q=rot"), other.loaded())
    }

    /**
     * Triggers the toolbar's share item as if it were tapped.
     */
    private fun share(c: ActivityController<MainContentActivity>) =
        c.get().requireViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.webview_fragment_share, 0)

    @Test fun sharesTheUrlWithoutQuery() {
        val sentence = "Ich habe einen Artikel gefunden, der für dich interessant sein könnte: "
        // The query is dropped from the shared URL: start?ctrl=ok&x=1 is shared as start.
        val c = open("$start?ctrl=ok&x=1")
        share(c)
        val chooser = shadowOf(c.get()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        assertEquals(sentence + start, send.getStringExtra(Intent.EXTRA_TEXT))

        // a relative URL gets the stored base in front; with no app to share to, a toast says so
        env.db().daoUrlTable().insertEntityUrl(listOf(EntityUrl(null, "base", "http://news.example/")))
        // The relative URL is given straight to WebViewFragment with an empty list; sharing puts
        // the stored base in front of its path and drops its query.
        val relative = open("articles/sport.html?x=1", arrayListOf())
        share(relative)
        assertEquals(sentence + "http://news.example/articles/sport.html",
                shadowOf(relative.get()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // With activity checks on and nothing to resolve the chooser, the share cannot start, and
        // a toast appears instead.
        shadowOf(env.app).checkActivities(true)
        share(relative)
        assertEquals(env.app.getString(R.string.no_share_method_found), ShadowToast.getTextOfLatestToast())
    }

    @Test fun pullToRefreshReloadsAndIndicatorFollowsThePage() {
        val c = open()
        // Finishing the page turns the indicator off, so the refresh later shows as it turning on
        // again.
        c.client().onPageFinished(c.web(), start)
        assertFalse(c.refreshing())
        // Loading about:blank moves the last loaded URL away from start, so the assert after the
        // pull shows the refresh loaded the article again.
        c.web().loadUrl("about:blank")

        val layout = c.web().parent as SwipeRefreshLayout
        val t = SystemClock.uptimeMillis()
        // A downward drag at x 50 from y 10 to 600, 590 pixels in all.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 200f,
                MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f)) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50f, y, 0))
        }
        // Robolectric runs the spinner's animation but leaves out the View.onAnimationEnd that starts the refresh
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Of the layout's first two children, the one that is not the WebView is the spinner's
        // view; calling its onAnimationEnd directly starts the refresh.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke((0 until 2).map(layout::getChildAt).first { it !is WebView })
        assertEquals(start, c.loaded())
        // The refresh load carries the same app headers, e.g. source-type grid.
        assertEquals("grid", c.headers()!!["source-type"])
        assertTrue(c.refreshing())
        c.client().onPageFinished(c.web(), start)
        assertFalse(c.refreshing())
        // onPageStarted turns the indicator on again, so it follows each load.
        c.client().onPageStarted(c.web(), start, null)
        assertTrue(c.refreshing())
    }

    @Test fun offlineShowsTheDialogAndLoadsNothing() {
        // A null active network makes the app treat the device as offline.
        shadowOf(env.app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val c = open()
        // Nothing reaches the WebView while offline.
        assertNull(c.loaded())
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(env.app.getString(R.string.dialog_webview_offline), dialog.requireViewById<TextView>(android.R.id.message).text)
    }

    @Test fun answersHttpAuthOfTheArticlesHostWithItsRowElseTheAppsStringsAndCancelsOtherSites() {
        val c = open()
        val answers = ArrayList<Pair<String, String>>()
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) { answers.add(username to password) }
            override fun cancel() { answers.add("cancel" to "") }
        }
        val host = Uri.parse(start).host!!
        // Before storeConfig there is no ht-access row for the host, so the app's htaccess string
        // resources are sent.
        c.client().onReceivedHttpAuthRequest(c.web(), handler, host, "Leser")
        // A request from another host is cancelled.
        c.client().onReceivedHttpAuthRequest(c.web(), handler, "other.example", "Leser")
        storeConfig()
        // Once the config is stored, its row for the article's host is used instead, with user
        // leser.
        c.client().onReceivedHttpAuthRequest(c.web(), handler, host, "Leser")
        assertEquals(listOf(env.app.getString(R.string.htaccess_username) to env.app.getString(R.string.htaccess_password),
                "cancel" to "", "leser" to "lesen"), answers)
    }

    @Test fun keepsUrlListAndPositionOnRecreate() {
        storeNavigation()
        // Destructures the four navigation pages, skipping the first and the third.
        val (_, second, _, last) = pages
        val c = open(start)
        c.swipe(left = true)
        // The scroll offset of 300 is saved with the state and expected back after recreation.
        c.web().scrollTo(0, 300)
        c.recreate()
        env.idleUntil(200) { false }

        // The recreated fragment reloads the page it was on, not the URL extra it was opened with.
        assertEquals(second, c.loaded())
        c.client().onPageFinished(c.web(), second)
        // The scroll position comes back once the page has finished.
        assertEquals(300, c.web().scrollY)
        // Two more left swipes reach the last page, which shows the page list survived recreation.
        c.swipe(left = true); c.swipe(left = true)
        assertEquals(last, c.loaded())
        c.client().onPageFinished(c.web(), last)
        // After recreation the last page is still the end: a further swipe loads nothing new and
        // leaves the indicator off.
        c.swipe(left = true)
        assertEquals(last, c.loaded())
        assertFalse(c.refreshing())
    }
}
