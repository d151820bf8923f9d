/*
 * Tests BaseFragment through HostFragment, a subclass that makes its protected methods callable,
 * and through HostActivity, which does the same for BaseActivity's fetchJson. Each test attaches
 * the fragment to a freshly set-up HostActivity with host(). It then drives JSON loading, request
 * headers, saved state, child sorting and image loading against the AppTestRule's server and
 * database. Asynchronous callbacks are collected in lists or handler messages and awaited with
 * env.idleUntil before any assertion reads them. Build flags switched on through ShadowBuildFlags
 * are emptied again after each test.
 */
package elnevo.zennebex.de.apppublishing.fragments

import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import android.widget.ImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import elnevo.zennebex.de.apppublishing.AppTestRule
import elnevo.zennebex.de.apppublishing.BaseActivity
import elnevo.zennebex.de.apppublishing.R
import elnevo.zennebex.de.apppublishing.ShadowBuildFlags
import org.junit.After
import org.robolectric.annotation.Config
import elnevo.zennebex.de.apppublishing.utils.AppUtils
import elnevo.zennebex.de.apppublishing.utils.ImageLoader
import elnevo.zennebex.de.apppublishing.utils.contracts.ImageContract.ImageEntry
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pridano.zennebex.de.datalibrary.data.DataObjectContentRefactored
import pridano.zennebex.de.datalibrary.data.DataObjectMetaRefactored
import pridano.zennebex.de.datalibrary.data.DataObjectRefactored
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityFeature
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityHtAccess
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** The caller of BaseFragment (the app has no subclass of it yet): hands on its protected jobs. */
class HostFragment : BaseFragment() {
    /**
     * Each handleFetchedJson callback is kept in arrival order as [url, id, loadType, result], so
     * a test can wait for its n-th entry and compare it whole.
     */
    val results = ArrayList<List<Any?>>()
    override fun handleFetchedJson(url: String?, id: Int, loadType: Int, result: Any?) { results += listOf(url, id, loadType, result) }
    /**
     * returnType 1 yields the json as a String and 0 as a parsed DataObjectRefactored, as the
     * first test checks.
     */
    fun fetch(url: String, id: Int, loadType: Int, returnType: Int = 1, check: Boolean = false) = fetchJson(url, id, loadType, returnType, check)
    var node: DataObjectRefactored? get() = data; set(value) { data = value }
    val tablet get() = isTablet
    val today get() = date
    fun sort(d: DataObjectRefactored) = sortChildren(d)
    fun byType(d: DataObjectRefactored, type: Int) = getDataObjectByType(d, type)
    fun content(d: DataObjectRefactored, type: Int) = findContentObjectInDataObject(d, type)
    fun size(bytes: Long) = getFormattedDataSize(bytes)
    fun original(url: String, v: ImageView) = loadBitmapWithoutScale(url, v)
    /**
     * glide and scaled pass the same size string "30x20", so a test can rebuild a scaled image's
     * cache key with AppUtils.buildUrlForImage and the same arguments.
     */
    fun glide(url: String, v: ImageView) = loadBitmap(url, v, "30x20", false)
    fun scaled(url: String, v: ImageView, h: Handler) = loadBitmap(url, v, "30x20", false, h)
    fun localPath(url: String, id: Int, h: Handler) = loadBitmapWithoutImageViewForLocalPath(url, id, "30x20", false, h)
}

class HostActivity : BaseActivity() {
    val results = ArrayList<List<Any?>>()
    /**
     * The theme is set before super.onCreate so it is in place when BaseActivity builds its views.
     */
    override fun onCreate(savedInstanceState: Bundle?) { setTheme(R.style.AppTheme); super.onCreate(savedInstanceState) }
    override fun handleFetchedJson(url: String?, id: Int, loadType: Int, result: Any?) { results += listOf(url, id, loadType, result) }
    /**
     * Fixed to loadType 1 and returnType 1, a remote load returned as a String; the activity's
     * callbacks land in its own results list, apart from any fragment's.
     */
    fun fetch(url: String, id: Int) = fetchJson(url, id, 1, 1, false)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBuildFlags::class])
class BaseFragmentTest {
    /**
     * ShadowBuildFlags.on is shared across tests, so flags added by one test would otherwise stay
     * on in the next.
     */
    @After fun flagsOff() = ShadowBuildFlags.on.clear()


    @get:Rule val env = AppTestRule()

    /**
     * commitNow attaches the fragment before this returns, so the (controller, fragment) pair is
     * ready to use; the tag "f" lets a recreated activity find the restored fragment.
     */
    private fun host(f: HostFragment = HostFragment()) = Robolectric.buildActivity(HostActivity::class.java).setup().also {
        it.get().supportFragmentManager.beginTransaction().add(f, "f").commitNow()
    } to f

    /**
     * The children are always a fresh ArrayList of the given kids, empty when none are passed.
     */
    private fun node(type: Int, meta: DataObjectMetaRefactored? = null, vararg kids: DataObjectRefactored) =
        DataObjectRefactored().apply { this.type = type; this.meta = meta; children = arrayListOf(*kids) }
    private fun args(data: java.io.Serializable) = Bundle().apply { putSerializable("data", data) }
    private fun meta(set: DataObjectMetaRefactored.() -> Unit) = DataObjectMetaRefactored().apply(set)

    /**
     * Reads the local file path stored for an exact url in the image content provider, or null
     * when no row matches.
     */
    private fun storedImage(url: String) = env.app.contentResolver.query(ImageEntry.CONTENT_URI, arrayOf(ImageEntry.IMAGE_LOCAL_PATH),
        ImageEntry.IMAGE_URL + " = ?", arrayOf(url), null)!!.use { if (it.moveToFirst()) it.getString(0) else null }

    @Test fun fetchJsonHandsStoredRemoteAndBothLoadsToHandleFetchedJson() {
        val (c, f) = host()
        val url = env.url("navigation")
        // Waits until the list holds n callbacks and returns the n-th, counting from 1.
        fun nth(n: Int, list: List<List<Any?>> = f.results) = env.idleUntil { list.size >= n }.let { list[n - 1] }
        f.fetch(url, 1, 0)
        // Nothing is stored under the url yet, so the stored load (loadType 0) reports a null
        // result.
        assertEquals(listOf(url, 1, 0, null), nth(1))
        f.fetch(url, 2, 1)
        val remote = nth(2)
        assertEquals(listOf(url, 2, 1), remote.take(3))
        assertTrue((remote[3] as String).contains("Startseite"))
        // The remote load before this one stored the json, so this stored load now comes back
        // parsed into a node.
        f.fetch(url, 3, 0, returnType = 0)
        assertTrue(nth(3)[3] is DataObjectRefactored)
        // with the checksum check, the stored json stays in use while the server reports the same checksum
        env.repository().storeJsonContent(url, (remote[3] as String).replace("Startseite", "Gespeichert"))
        // loadType 2 produces two callbacks under id 4, reported as load types 0 and 1, which is
        // why the wait is for the fifth entry.
        f.fetch(url, 4, 2, check = true)
        nth(5)
        assertEquals(setOf(0, 1), f.results.drop(3).map { it[2] }.toSet())
        assertTrue(f.results.drop(3).all { (it[3] as String).contains("Gespeichert") })
        // Without the check, a remote load returns the server's text again, not the altered stored
        // copy.
        f.fetch(url, 5, 1)
        assertTrue((nth(6)[3] as String).contains("Startseite"))
        // nth(1, ...) reads the activity's own list, which starts empty.
        c.get().fetch(url, 6)
        assertEquals(listOf(url, 6, 1), nth(1, c.get().results).take(3))
    }

    @Test fun remoteLoadSendsConsentAndPushHeadersAndBroadcastsAFailedLoad() {
        // With cmp_wall and push_header on, a declined consent and a manual topic stored, the
        // request is expected to carry IR-X-DECLINE "0", no IR-X-ACCEPT, IR-X-PUSHTOPICS-ENABLED
        // "1" and, from the enable_force_preview flag, IR-X-FORCE-PREVIEW "1".
        env.db().daoFeatureTable().insertFeatures(listOf(EntityFeature("cmp_wall", true, null, null), EntityFeature("push_header", true, null, null)))
        env.db().daoAppInfo().setUserConfig("""{"cmp_wall_status":"declined","topics_defaults_has_been_set":true}""")
        env.app.getSharedPreferences("topicsPreferences", 0).edit().putStringSet("savedActiveManualTopics", setOf("sport")).commit()
        ShadowBuildFlags.on += R.bool.enable_force_preview
        val f = host().second
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("{}"))
            f.fetch(server.url("/x").toString(), 1, 1)
            // takeRequest returns null after 10 seconds without a request, and !! then fails the
            // test.
            val request = server.takeRequest(10, TimeUnit.SECONDS)!!
            assertEquals(listOf("0", null, "1", "1"), listOf("IR-X-DECLINE", "IR-X-ACCEPT", "IR-X-PUSHTOPICS-ENABLED", "IR-X-FORCE-PREVIEW").map { request.getHeader(it) })
            assertNotNull(request.getHeader("IR-X-PUSHTOKEN"))
        }
        val codes = ArrayList<Int>()
        // Collects the CONFIG_ERROR code of each local broadcast whose status is CONFIG_ERROR;
        // other statuses are ignored.
        LocalBroadcastManager.getInstance(env.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getStringExtra("CONFIG_DOWNLOAD_STATUS") == "CONFIG_ERROR") codes += intent.getIntExtra("CONFIG_ERROR", 0)
            }
        }, IntentFilter("CONFIG_DOWNLOAD_INTENT"))
        // The 503 comes back twice: as the broadcast code and as a null result for id 2.
        env.failPath("navigation", 503)
        f.fetch(env.url("navigation"), 2, 1)
        env.idleUntil { codes.isNotEmpty() }
        assertEquals(listOf(503), codes)
        assertEquals(listOf(env.url("navigation"), 2, 1, null), f.results.first { it[1] == 2 })
    }

    @Test fun argumentsAndSavedStateKeepDataAndTheTabletFlag() {
        // The second bundle holds a string instead of a node; the test expects the node from the
        // first bundle to remain the fragment's data.
        val f = HostFragment().apply { arguments = args(node(3)); arguments = args("no node") }
        val c = host(f).first
        assertEquals(3, f.node!!.type)
        assertFalse(f.tablet)
        f.node = node(4)
        // New configurations from here on count as a tablet screen (sw600dp).
        RuntimeEnvironment.setQualifiers("sw600dp")
        // The restored fragment keeps the node set after creation and its earlier tablet flag of
        // false, while a fragment created after the change reads true.
        c.recreate()
        val restored = c.get().supportFragmentManager.findFragmentByTag("f") as HostFragment
        assertEquals(4, restored.node!!.type)
        assertFalse(restored.tablet)
        val fresh = HostFragment().also { c.get().supportFragmentManager.beginTransaction().add(it, "g").commitNow() }
        assertTrue(fresh.tablet)
    }

    @Test fun childrenSortByTheirMetaAndNodesAreFoundByType() {
        val f = host().second
        // dated builds a child whose meta has only a publication_date, or no meta at all when date
        // is null.
        fun dated(type: Int, date: String?) = node(type, date?.let { meta { publication_date = it } })
        // The parent meta names the child field to sort by, how to compare it and whether to sort
        // descending.
        fun prio(type: String, desc: String) = meta { prio_source = "publication_date"; prio_type = type; prio_desc = desc }
        val byDate = node(0, prio("date", "true"), dated(1, "2021-01-01"), dated(2, null), dated(3, "2023-05-01"), dated(4, "2022-03-01"), dated(5, null))
        // Descending by date: 2023-05-01 (3), 2022-03-01 (4), 2021-01-01 (1), then the two undated
        // children 2 and 5 in their given order.
        assertEquals(listOf(3, 4, 1, 2, 5), f.sort(byDate).map { it.type })
        // sortChildren returns a new order and leaves the node's own children list as it was.
        assertEquals(listOf(1, 2, 3, 4, 5), byDate.children!!.map { it.type })
        // Compared as numbers, 9 comes before 10 in ascending order, so child 2 is first; compared
        // as text, "10" would lead.
        assertEquals(listOf(2, 1), f.sort(node(0, prio("int", "false"), dated(1, "10"), dated(2, "9"))).map { it.type })
        // Without prio meta the children come back in the order given.
        assertEquals(listOf(2, 1), f.sort(node(0, null, dated(2, "1"), dated(1, "2"))).map { it.type })

        val grid = node(11, meta { layout = "grid" }).apply { content = DataObjectContentRefactored("Raster") }
        val tree = node(10, meta { type = "list" }, node(13, null, node(14, meta { type = "grid" })), grid)
        // Code 0 finds the root, whose meta type is "list"; 1 finds node 14 (meta type "grid")
        // below node 13, not node 11, whose "grid" is only its layout; 5 finds nothing.
        assertEquals(listOf(10, 14, null), listOf(0, 1, 5).map { f.byType(tree, it)?.type })
        // Here the number is a node's own type: node 11 holds the content, node 14 has none.
        assertEquals("Raster", f.content(tree, 11)!!.text)
        assertNull(f.content(tree, 14))

        // 1024 bytes still show in Byte; 1536 bytes, that is 1.5 kB, round to 2 kB; 5,000,000
        // bytes show as 5 MB.
        assertEquals(listOf("1024 Byte", "2 kB", "5 MB"), listOf(1024L, 1536L, 5_000_000L).map { f.size(it) })
        assertEquals(SimpleDateFormat("dd. MMMM yyyy", Locale.GERMAN).format(Date()), f.today)
    }

    @Test fun imagesComeFromTheCacheTheStoredFileOrAStoredDownload() {
        val (c, f) = host()
        val got = ArrayList<Pair<Int, String?>>()
        // The handler runs on the main looper, so its messages arrive while env.idleUntil idles;
        // each records the what code and the localpath extra.
        val h = object : Handler(Looper.getMainLooper()) { override fun handleMessage(m: Message) { got += m.what to m.data.getString("localpath") } }
        fun view(id: Int) = ImageView(c.get()).apply { this.id = id }
        fun bitmapOf(v: ImageView) = (v.drawable as? BitmapDrawable)?.bitmap
        // a download is stored under its url and the view drawn from the cache
        val first = view(1)
        f.original("media/icon/kultur.png", first)
        // The relative path is resolved against the server base, and the provider row is stored
        // under that full url.
        env.idleUntil { bitmapOf(first) != null && storedImage(env.url("media/icon/kultur.png")) != null }
        val full = env.url("media/icon/kultur.png")
        // assertSame shows the view draws the very bitmap object held in the cache.
        assertSame(ImageLoader.getCachedBitmap(full), bitmapOf(first))
        val file = storedImage(full)!!
        // no longer cached: the stored file is drawn (the server would fail it)
        env.evictImages()
        env.failPath("media/icon/kultur.png", 404)
        val again = view(7)
        f.original("media/icon/kultur.png", again)
        env.idleUntil { bitmapOf(again) != null }
        assertNotNull(bitmapOf(again))
        // not cached but stored: the stored file is used (the server would fail it)
        val scaledUrl = AppUtils.buildUrlForImage(env.app, "media/icon/sport.png", "30x20", false)
        // A row pointing the scaled url at the kultur file makes that file count as the scaled
        // image's stored copy.
        env.app.contentResolver.insert(ImageEntry.CONTENT_URI, ContentValues().apply { put(ImageEntry.IMAGE_URL, scaledUrl); put(ImageEntry.IMAGE_LOCAL_PATH, file) })
        env.failPath("media/icon/sport.png", 404)
        f.scaled("media/icon/sport.png", view(2), h)
        env.idleUntil { ImageLoader.getCachedBitmap(scaledUrl) != null && got.size == 1 }
        assertNotNull(ImageLoader.getCachedBitmap(scaledUrl))
        // what 200 reports a successful load.
        assertEquals(200, got[0].first)
        // cached and stored: the stored path comes back
        assertEquals(file, f.localPath("media/icon/sport.png", 3, h))
        // a failed download reports its code
        f.scaled("media/none.png", view(4), h)
        env.idleUntil { got.size == 2 }
        assertEquals(400, got[1].first)
        // Glide draws the scaled image
        val glided = view(5).apply { layoutParams = ViewGroup.LayoutParams(30, 20) }
        f.glide("media/icon/news.png", glided)
        env.idleUntil { glided.drawable != null }
        assertNotNull(glided.drawable)
        // the download goes out with the ht-access row of its host
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(Buffer().write(File(file).readBytes())))
            val url = server.url("/bild.png").toString()
            // The ht-access row is keyed by the url cut before its last slash, here the mock
            // server's scheme, host and port.
            env.db().daoHtAccessTable().insertHtAccess(listOf(EntityHtAccess(url.substringBeforeLast("/"), "leser", "lesen")))
            // A url that is neither cached nor stored returns null at once; the download runs on
            // and reports through the handler.
            assertNull(f.localPath(url, 6, h))
            // The request carries Basic credentials built from the row's user and password.
            assertEquals("Basic bGVzZXI6bGVzZW4=", server.takeRequest(10, TimeUnit.SECONDS)!!.getHeader("Authorization"))
            env.idleUntil { got.size == 3 }
            assertEquals(200, got[2].first)
            // The localpath extra names the file the download was written to.
            assertTrue(File(got[2].second!!).isFile)
        }
    }
}
