/*
 * Drives the e-paper side of Repository: automatic download of today's issue for the selected
 * region, queued issue downloads, geometry, preview issues, file downloads with progress, and
 * badge or icon media. Most tests first call selectNord, which loads the regions and selects nord.
 * The tests then check the content and publication_pages tables through raw SQL, along with the
 * page files written to filesDir. autoDownload reports through three callbacks whose messages are
 * collected into success, errors and progress. The test waits until either of the first two has a
 * message.
 */
package pridano.zennebex.de.datalibrary

import elnevo.zennebex.de.apppublishing.AppTestRule
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pridano.zennebex.de.datalibrary.database.standard.entity.*
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.*
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RepositoryEpaperTest {

    @get:Rule val env = AppTestRule()
    private val repo by lazy { env.repository() }
    /**
     * Pages url of today's nord issue. Its geometry is stored under the issue url without /pages,
     * plus _geometry.
     */
    private val pagesUrl get() = env.url("epaper/nord/today/pages")
    /**
     * Messages from the three callbacks passed to autoDownload, which the tests compare in full.
     */
    private val success = ArrayList<String>()
    private val errors = ArrayList<String>()
    private val progress = ArrayList<String>()

    private fun selectNord() {
        repo.getRegionData(env.url("regions"), env.base)
        repo.setUserSelectedRegioId(repo.getRegionsPlain().first { it.idString == "nord" }._id)
        env.db().daoAppInfo().insertAppInfo(EntityAppInfo("102", "", Date(0)))
    }

    private fun autoDownload() {
        env.await { repo.autoDownload(env.app, { success += it }, { errors += it }, { progress += it }) }
        // await only waits for autoDownload to return, so the looper then runs until a success or
        // error message has arrived.
        env.idleUntil { success.isNotEmpty() || errors.isNotEmpty() }
    }

    private fun <T> rows(sql: String, vararg args: Any, read: (android.database.Cursor) -> T): List<T> =
        env.db().openHelper.readableDatabase.query(sql, args).use { c -> generateSequence { if (c.moveToNext()) read(c) else null }.toList() }

    private fun pageFiles() = rows("SELECT pdf FROM publication_pages") { File(it.getString(0)) }

    /**
     * Each regular issue as name/pdf_pages/region_id, so two pages of the nord issue read
     * Nordausgabe/2/nord.
     */
    private fun issues() = rows("SELECT name, pdf_pages, region_id FROM content WHERE type = ?", "regular") {
        "${it.getString(0)}/${it.getInt(1)}/${it.getString(2)}"
    }

    @Test fun autoDownloadStoresTodaysIssueAndDeleteIssueRemovesItsPages() {
        selectNord()
        assertFalse(repo.autodownloadAllreadyRan())
        autoDownload()
        assertEquals(listOf("success"), success)
        assertEquals(emptyList<String>(), errors)
        // Progress names the page count, here page 2 of 2.
        assertTrue(progress.contains("Herunterladen der PDF Dateien 2 von 2"))
        assertTrue(env.stored(env.url("kiosk/nord"))!!.json.contains("Nordausgabe"))
        assertTrue(env.stored(env.url("epaper/nord/today") + "_geometry")!!.json.contains("Landtag"))
        assertEquals(listOf("Nordausgabe/2/nord"), issues())
        val pages = pageFiles()
        // Each stored page file sits directly in filesDir and holds the content of one served
        // page. Sets are compared here, and page order is checked in the next test.
        assertEquals((1..2).map { File(env.data, "epaper/nord/today/page$it.pdf").readText() }.toSet(),
            pages.map { assertEquals(env.app.filesDir, it.parentFile); it.readText() }.toSet())
        assertTrue(repo.autodownloadAllreadyRan())
        // a second run finds the issue stored
        success.clear()
        // The second run finds the issue already stored and reports this through errors, not
        // success.
        autoDownload()
        assertEquals(listOf("content is already existing."), errors)
        // deleteIssue takes the pages url and the directory, and the test expects every page file
        // of the issue to be gone.
        repo.deleteIssue(pagesUrl, env.app.filesDir.absolutePath)
        assertTrue(pages.none { it.exists() })
    }

    @Test fun pagesKeepTheirIssueOrderWhateverOrderTheyArriveIn() {
        MockWebServer().use { pdfs ->
            // page 1 answers last, page 3 first; each file names its page
            pdfs.dispatcher = object : Dispatcher() {
                // Each answer's body is its own path, and its header delay is 900 - 300 * page ms.
                // Page 1 waits 600 ms, page 2 waits 300 ms and page 3 waits none, so the pages
                // arrive in reverse order.
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody(request.path!!)
                    .setHeadersDelay(900L - 300 * request.path!!.last().digitToInt(), TimeUnit.MILLISECONDS)
            }
            // Builds three type-20 entries, each with one pdf child pointing at the local server,
            // and replaces the pages.json of today's nord issue in env.data with them.
            val pages = (1..3).joinToString { """{"type": 20, "children": [{"meta": {"type": "pdf"}, "content": {"url": "${pdfs.url("/page$it")}"}}]}""" }
            File(env.data, "epaper/nord/today/pages.json").writeText("""{"data": {"children": [{"type": 0, "children": [$pages]}]}}""")
            selectNord()
            autoDownload()
        }
        assertEquals(listOf("success"), success)
        // page_index follows the order inside the issue, 0 to 2, not the order in which the
        // answers arrived.
        assertEquals(listOf("/page1" to 0, "/page2" to 1, "/page3" to 2),
            rows("SELECT pdf, page_index FROM publication_pages ORDER BY page_index") { File(it.getString(0)).readText() to it.getInt(1) })
    }

    @Test fun autoDownloadReportsAFailedKioskAndNeedsARegion() {
        // With no region selected, the call returns true and publishes no progress.
        assertTrue(env.await { repo.autoDownload(env.app, { success += it }, { errors += it }, { progress += it }) })
        assertEquals(emptyList<String>(), progress)
        selectNord()
        assertFalse(repo.autodownloadAllreadyRan())
        // A 500 from the kiosk is reported as one error message, and the run still counts as done
        // for autodownloadAllreadyRan.
        env.failPath("kiosk/nord", 500)
        autoDownload()
        assertEquals(listOf("kiosk url request failed"), errors)
        assertTrue(repo.autodownloadAllreadyRan())
    }

    @Test fun queuedIssueIsDownloaded() {
        selectNord()
        // Only url, region, name and type are set. The test runs the looper until the issue's row
        // appears.
        repo.downloadIssue(EntityContent().apply { url = "epaper/nord/today/pages"; region_id = "nord"; name = "Nordausgabe"; type = "regular" })
        env.idleUntil { issues().isNotEmpty() }
        assertEquals(listOf("Nordausgabe/2/nord"), issues())
        assertTrue(pageFiles().all { it.parentFile == env.app.filesDir && it.length() > 0 })
    }

    @Test fun geometryIsStoredBesideTheIssueAndReadBack() {
        // Stores the geometry beside the issue and publishes one progress message; an unreachable
        // host is reported as Known error.
        env.await { repo.downloadGeometry(pagesUrl, { errors += it }, { progress += it }) }
        val geometry = repo.getGeometryOfPdf(env.url("epaper/nord/today") + "_geometry")
        geometry.observeForever { }
        env.idleUntil { geometry.value != null }
        assertTrue(geometry.value!!.json.contains("Landtag"))
        assertEquals(listOf("Hole georeferenzierte Inhalte..."), progress)
        env.await { repo.downloadGeometry(UNREACHABLE + "epaper/x/pages", { errors += it }, { }) }
        assertEquals(listOf("Known error"), errors)
    }

    @Test fun previewIssueIsLoadedForTheSelectedRegion() {
        // Before a region is selected, the preview has no children. With nord selected, its first
        // child holds two entries, and a 500 from the kiosk gives an empty preview rather than an
        // exception.
        assertTrue(repo.downloadPreviewIssue("kiosk/nord", "").children!!.isEmpty())
        selectNord()
        assertEquals(2, repo.downloadPreviewIssue("kiosk/nord", "secret").children!![0].children!!.size)
        env.failPath("kiosk/nord", 500)
        assertTrue(repo.downloadPreviewIssue("kiosk/nord", "secret").children!!.isEmpty())
    }

    @Test fun writeFromRemoteToFilePublishesProgressAndStopsWhenCancelled() {
        // it.toByte() wraps at 256, so the 64 KiB file repeats the bytes 0 to 255, and 256 such
        // runs make 65536 bytes.
        val big = ByteArray(64 * 1024) { it.toByte() }.also { File(env.data, "big.bin").writeBytes(it) }
        val published = ArrayList<Pair<String, Boolean>>()
        fun publisher(cancelled: Boolean) = object : ProgressPublisher {
            override fun hasBeenCancelled() = cancelled
            override fun publishProgress(progress: String, isFirstProgress: Boolean) { published += progress to isFirstProgress }
        }
        val out = File(env.app.cacheDir, "big.bin")
        repo.writeFromRemoteToFile(env.url("big.bin"), out, publisher(false))
        assertArrayEquals(big, out.readBytes())
        // The last progress text is 100,00 % with a decimal comma, and only the first publish, at
        // index 0, is flagged as first.
        assertEquals("100,00 %", published.last().first)
        assertEquals(listOf(0), published.indices.filter { published[it].second })
        published.clear()
        // With a publisher that reports cancellation from the start, part of the file is still
        // written: between 1 byte and one byte short of the full size. No progress is published.
        repo.writeFromRemoteToFile(env.url("big.bin"), out, publisher(true))
        assertTrue(out.length() in 1 until big.size && published.isEmpty())
    }

    @Test fun badgeOrIconIsDownloadedOncePerNameAndItsPathStored() {
        env.seedUrls("base" to env.base)
        val (start, gone) = listOf("start", "gone").map { EntityMedia(it, "icon", "media/icon/$it.png") }
        env.db().daoMedia().insertMedia(listOf(start, gone))
        val icon = runBlocking { repo.getBadgeOrIcon("start") }
        // Each name maps to one LiveData instance, which is handed out again on the next call.
        assertSame(icon, runBlocking { repo.getBadgeOrIcon("start") })
        icon.observeForever { }
        val dir = File(env.app.cacheDir, "icons").absolutePath
        // a name that is being downloaded is not fetched a second time
        repo.currentMediaDownloads.add("start")
        repo.downloadBadgeOrIcon(start, dir)
        // A name already in currentMediaDownloads is skipped, so the path is still null after
        // waiting up to 1000.
        env.idleUntil(1000) { icon.value?.path != null }
        assertNull(icon.value!!.path)
        repo.currentMediaDownloads.clear()
        // Once the name is cleared, the download runs and writes the icon into dir with the served
        // bytes.
        repo.downloadBadgeOrIcon(start, dir)
        env.idleUntil { icon.value?.path != null }
        assertEquals(dir, File(icon.value!!.path!!).parent)
        assertArrayEquals(File(env.data, "media/icon/start.png").readBytes(), File(icon.value!!.path!!).readBytes())
        // a failed download stores no path and frees the name
        repo.downloadBadgeOrIcon(gone, dir)
        // The looper runs until the failed download has removed the name again.
        env.idleUntil { repo.currentMediaDownloads.isEmpty() }
        assertTrue(repo.currentMediaDownloads.isEmpty())
        assertNull(env.db().daoMedia().getAllMediaPlain().first { it.name == "gone" }.path)
    }
}
