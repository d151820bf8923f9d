/*
 * Exercises the Repository calls that fetch JSON content (config, navigation, layouts, settings,
 * the registration layout, raw and typed JSON) through the test rule's base url. Each test then
 * checks what landed in the content table, in the published LiveData, or in the
 * ConnectionErrorException that a failure throws. The top-level helpers are also used by the other
 * Repository tests. seedUrls writes url-table keys that the repository resolves, and stored reads
 * a content row back by its request url. await runs a suspending call while the main looper turns,
 * and connectionError turns an expected failure into its exception so that its code can be
 * compared.
 */
package pridano.zennebex.de.datalibrary

import android.os.Looper
import elnevo.zennebex.de.apppublishing.AppTestRule
import kotlinx.coroutines.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pridano.zennebex.de.datalibrary.database.standard.entity.*
import pridano.zennebex.de.datalibrary.exceptions.ConnectionErrorException
import java.time.Duration

/** Nothing listens here, so a request fails without an answer. */
internal const val UNREACHABLE = "http://localhost:1/"

/** Runs a suspending Repository call off the main thread while the main looper runs its withContext(Main) steps. */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
internal fun <T> AppTestRule.await(block: suspend () -> T): T {
    // The call goes to IO so that the test thread stays free to run the main looper in idleUntil.
    val call = GlobalScope.async(Dispatchers.IO) { block() }
    idleUntil(30000) { call.isCompleted }
    // getCompleted rethrows the exception the block failed with, so connectionError can catch a
    // ConnectionErrorException raised inside the repository call.
    return call.getCompleted()
}

/**
 * Each pair is a url-table key and value, such as "navigation" to "navigation". Seeding a key
 * again gives it the new value, and the tests expect later repository calls to use that value.
 */
internal fun AppTestRule.seedUrls(vararg urls: Pair<String, String>) =
    db().daoUrlTable().insertEntityUrl(urls.map { EntityUrl(null, it.first, it.second) })

/**
 * Null when no content row exists for exactly this url, which the tests use to show that an answer
 * was not stored.
 */
internal fun AppTestRule.stored(url: String) = db().daoContentTable().getOneEntityContentWithRequestUrl(url)

/**
 * Only a ConnectionErrorException is caught. A block that returns normally fails the test with the
 * AssertionError, and any other exception passes through unchanged.
 */
internal fun connectionError(block: () -> Unit): ConnectionErrorException =
    try { block(); throw AssertionError("no ConnectionErrorException") } catch (e: ConnectionErrorException) { e }

@RunWith(RobolectricTestRunner::class)
class RepositoryContentTest {

    @get:Rule val env = AppTestRule()
    /**
     * Lazy, so that the repository is built inside the test after the rule has prepared its
     * environment, not when JUnit constructs the class.
     */
    private val repo by lazy { env.repository() }

    @Test fun getConfigFetchesTheConfigAndReportsFailures() {
        // The first call only has to succeed. A 503 from the server comes back as responseCode
        // 503, while an unreachable host gives -1 and a non-empty message.
        env.await { repo.getConfig(env.base, "config") }
        env.failPath("config", 503)
        assertEquals(503, connectionError { env.await { repo.getConfig(env.base, "config") } }.responseCode)
        val failed = connectionError { env.await { repo.getConfig(UNREACHABLE, "config") } }
        assertEquals(-1, failed.responseCode)
        assertTrue(failed.message.isNotEmpty())
    }

    @Test fun getNavigationJsonStoresTheNavigationAndPublishesIt() {
        env.seedUrls("base" to env.base, "navigation" to "navigation")
        env.await { repo.getNavigationJson(HashMap(), HashMap()) }
        // The test waits for _navigationJson to be set rather than reading it right after await
        // returns.
        env.idleUntil { repo._navigationJson.value != null }
        // The relative value "navigation" is resolved against the seeded base, so the content is
        // stored under the full url.
        val stored = env.stored(env.url("navigation"))!!.json
        assertTrue(stored.contains("Startseite"))
        assertEquals(stored, repo._navigationJson.value!!.json)
        // an absolute url is used as it is; an answer that is no JSON is not stored
        env.seedUrls("navigation" to env.url("regions"))
        env.await { repo.getNavigationJson(HashMap(), HashMap()) }
        assertNotNull(env.stored(env.url("regions")))
        env.seedUrls("navigation" to env.url("articles/start.html"))
        env.await { repo.getNavigationJson(HashMap(), HashMap()) }
        assertNull(env.stored(env.url("articles/start.html")))
    }

    @Test fun layoutsAndSettingsAreStoredAndErrorsCarryTheirCode() {
        env.seedUrls("base" to env.base, "static_layouts" to "layouts/static", "settings" to "settings")
        // getStaticLayouts is called without await or runBlocking, so it is not a suspend function
        // and makes its request on the test thread.
        repo.getStaticLayouts()
        assertTrue(env.stored(env.url("layouts/static"))!!.json.contains("Impressum"))
        env.await { repo.getSettings("secret") }
        assertTrue(env.stored(env.url("settings"))!!.json.contains("push_enabled"))
        // Each path fails with its own code, and each exception is expected to carry the code of
        // the request that failed.
        env.failPath("layouts/static", 500); env.failPath("settings", 403)
        assertEquals(500, connectionError { repo.getStaticLayouts() }.responseCode)
        assertEquals(403, connectionError { env.await { repo.getSettings("secret") } }.responseCode)
    }

    @Test fun registrationLayoutIsFetchedAgainOnlyWhenItsChecksumChanged() {
        env.seedUrls("base" to env.base, "registration_layout" to "layouts/registration")
        val url = env.url("layouts/registration")
        env.await { repo.getStaticLayoutLayout() }
        // Reads the checksum from the stored head so that it can be written back unchanged next to
        // empty data.
        val checksum = JSONObject(env.stored(url)!!.json).getJSONObject("head").getString("checksum")
        repo.storeJsonContent(url, """{"head":{"checksum":"$checksum"},"data":{}}""")
        // While the same checksum is stored, the call keeps the stripped copy, so Registrieren
        // stays absent. Once the checksum is "old", the full layout is stored again.
        env.await { repo.getStaticLayoutLayout() }
        assertFalse(env.stored(url)!!.json.contains("Registrieren"))
        repo.storeJsonContent(url, """{"head":{"checksum":"old"},"data":{}}""")
        env.await { repo.getStaticLayoutLayout() }
        assertTrue(env.stored(url)!!.json.contains("Registrieren"))
    }

    @Test fun getJsonFromRemoteStoresJsonAnswersOnly() {
        env.seedUrls("base" to env.base)
        // A relative path is resolved against the seeded base url, while an HTML answer leaves no
        // content row.
        env.await { repo.getJsonFromRemote("navigation", null, "secret", HashMap(), HashMap()) }
        assertTrue(env.stored(env.url("navigation"))!!.json.contains("Startseite"))
        env.await { repo.getJsonFromRemote("articles/start.html", null, "secret", HashMap(), HashMap()) }
        assertNull(env.stored(env.url("articles/start.html")))
    }

    @Test fun aFailedJsonCallIsReportedAndClearedTenSecondsLater() {
        val url = UNREACHABLE + "navigation"
        val error = repo.getRequestErrorLiveData(url)!!
        // The observer keeps the LiveData active while the test reads its value.
        error.observeForever { }
        env.await { repo.getJsonFromRemote(url, null, "", HashMap(), HashMap()) }
        assertFalse(error.value.isNullOrEmpty())
        val looper = shadowOf(Looper.getMainLooper())
        // Main-looper time is moved forward by hand. At 9 seconds the error is still set, and at 9
        // + 1 = 10 seconds the delayed clear has run once idle() drains the tasks that are due.
        looper.idleFor(Duration.ofSeconds(9))
        assertNotNull(error.value)
        looper.idleFor(Duration.ofSeconds(1)); looper.idle()
        assertNull(error.value)
    }

    @Test fun jsonLiveDataIsKeyedWithoutTheSelectedRegionsHost() {
        // A region is selected first. After that, the full url and its bare path "/navigation"
        // lead to the same LiveData instance.
        repo.getRegionData(env.url("regions"), env.base)
        repo.setUserSelectedRegioId(repo.getRegionsPlain()[0]._id)
        val url = env.url("navigation")
        val content = repo.getJsonLiveDataResult(url)!!
        assertSame(content, repo.getJsonLiveDataResult("/navigation"))
        // Content stored under the full url reaches the LiveData handed out for it, once the
        // looper has delivered it.
        repo.storeJsonContent(url, "{\"data\":{}}")
        content.observeForever { }
        env.idleUntil { content.value != null }
        assertEquals("{\"data\":{}}", content.value!!.json)
    }

    @Test fun contentJsonIsReadAsTheAskedTypeAndErrorsCarryTheirCode() {
        // One request body serves both reads. getContentJsonGeneric parses the answer into the
        // class it is given, here JSONObject, while getContentJson yields the typed head and data
        // objects.
        val body = repo.buildJsonRequestString(false, HashMap())
        val config = runBlocking { repo.getContentJsonGeneric(env.url("config"), HashMap(), body, JSONObject::class.java) }
        assertEquals("navigation", config.getJSONObject("urls").getString("navigation"))
        val navigation = runBlocking { repo.getContentJson(env.url("navigation"), HashMap(), body) }
        assertNotNull(navigation.headObject!!.checksum)
        assertEquals("Startseite", navigation.dataObject!!.children!![0].content!!.text)
        env.failPath("navigation", 404)
        // A 404 keeps its code and an unreachable host gives -1, as with getConfig.
        assertEquals(404, connectionError { runBlocking { repo.getContentJson(env.url("navigation"), HashMap(), body) } }.responseCode)
        assertEquals(-1, connectionError { runBlocking { repo.getContentJson(UNREACHABLE, HashMap(), body) } }.responseCode)
    }
}
