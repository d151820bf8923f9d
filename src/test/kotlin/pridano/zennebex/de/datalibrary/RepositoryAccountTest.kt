/*
 * Tests Repository's account operations: log in, log out, register and resend, magic-link login,
 * and the permission refresh with its region matching. The repository calls are suspend functions
 * whose main-thread parts need the looper. So call runs each one under runBlocking on a worker
 * thread while the test thread idles the main looper, then rethrows any failure where assertThrows
 * can catch it. Endpoint URLs reach the repository through the url table under keys such as
 * "logout" or "permissions". They point either at rule paths (env.url, env.failPath) or at a
 * MockWebServer where the exact request must be read.
 */
package pridano.zennebex.de.datalibrary

import android.net.Uri
import elnevo.zennebex.de.apppublishing.AppTestRule
import elnevo.zennebex.de.apppublishing.dagger.AppModule
import elnevo.zennebex.de.apppublishing.utils.database.regions.DatabaseRegions
import java.io.File
import java.util.Base64
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityHtAccess
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityPermission
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRegion
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUrl
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUser
import pridano.zennebex.de.datalibrary.exceptions.ConnectionErrorException

/** The account jobs of Repository (log in, log out, register, magic link, permissions) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RepositoryAccountTest {

    @get:Rule val env = AppTestRule()
    /**
     * The repository is fetched lazily because the rule sets up the app only after the test
     * instance exists.
     */
    private val repo by lazy { env.repository() }
    private val cee = ConnectionErrorException::class.java

    /** Runs a suspend call off the main thread; its main-thread parts run on the idled main looper. */
    private fun <T> call(r: Repository = repo, block: suspend Repository.() -> T): T {
        val result = AtomicReference<Result<T>>()
        // runCatching keeps the failure as well, so an exception is not lost with the worker
        // thread.
        thread { result.set(runCatching { runBlocking { r.block() } }) }
        // The test stops idling once either a value or a failure is set, or after 20 s.
        env.idleUntil(20000) { result.get() != null }
        return result.get().getOrThrow()
    }

    private fun login(url: String = env.url("account/login"), password: String = "geheim-nord") =
        call { login(url, hashMapOf(), hashMapOf("username" to "nord@example.org", "password" to password)) }
    private fun magic(session: String) = call { executeMagicLink(Uri.parse("app://login?sessionid=$session"), "t") }
    private fun url(key: String, value: String) = env.db().daoUrlTable().insertEntityUrl(listOf(EntityUrl(null, key, value)))
    private fun p(key: String, source: String = "login") = EntityPermission(key, source, "")
    /**
     * Sorted "key/source" strings let permission sets compare regardless of storage order.
     */
    private fun perms() = repo.getPermissionsPlain().map { "${it.permission_key}/${it.permission_source}" }.sorted()
    private fun user(name: String, hash: String, region: Int?, token: String? = null) = repo.setUser(EntityUser(name, hash, "", "", region, token))
    private fun regionsFromServer(): Map<String, Int> {
        repo.getRegionData(env.url("regions"), env.base)
        return repo.getRegionsPlain().associate { it.idString!! to it._id }
    }
    /**
     * The "reg" field is the path that registration posts to on the region's host. The last field
     * holds the region's permission keys as a JSON array.
     */
    private fun region(id: String, host: String, vararg keys: String) = EntityRegion(id, host, id, "", "", "", "", "",
        "", "", "", "reg", "", "", "", JSONArray(keys.toList()).toString())

    // 1. Log in

    @Test fun loginStoresUserSessionAndLoginPermissions() {
        val nord = regionsFromServer()["nord"]!!
        repo.setUserSelectedRegioId(nord)
        assertTrue(login())
        val u = repo.getUserPlain()!!
        // The first stored user gets id 1, and the region chosen before login stays on the user.
        assertEquals(listOf(1, "nord@example.org", "h-1001", "Nora", nord), listOf(u._id, u.username, u.hash_id, u.firstname, u.selected_region))
        assertTrue(repo.getUserConfigData("sessionid").isNotEmpty())
        assertEquals(listOf("abo_nord/login"), perms())
    }

    @Test fun loginRejectionHttpErrorAndEmptyUrlFallback() {
        assertEquals("Benutzername oder Passwort ist falsch.", assertThrows(cee) { login(password = "x") }.message)
        assertNull(repo.getUserPlain())
        regionsFromServer()
        // With the regions loaded, an empty login URL still reaches the server.
        assertTrue(login(""))
        assertEquals("nord@example.org", repo.getUserPlain()!!.username)
        env.failPath("account/login", 503)
        // An HTTP error arrives as ConnectionErrorException with the status in responseCode.
        assertEquals(503, assertThrows(cee) { login() }.responseCode)
    }

    @Test fun loginSendsHtAccessBasicAuthAndJsonBody() {
        MockWebServer().use { server ->
            repeat(2) { server.enqueue(MockResponse().setBody("{\"success\":true}")) }
            val target = server.url("/login").toString()
            fun basic(s: String) = "Basic " + Base64.getEncoder().encodeToString(s.toByteArray())
            login(target)
            val first = server.takeRequest()
            // With no htaccess entry for the host, the built-in default credentials are sent as
            // Basic auth.
            assertEquals(basic("YOUR_HTACCESS_USERNAME:YOUR_HTACCESS_PASSWORD"), first.getHeader("Authorization"))
            val body = JSONObject(first.body.readUtf8())
            assertEquals(listOf("nord@example.org", "data"), listOf(body["username"], body.getJSONObject("data")["response_type"]))
            // The entry is keyed by the server address without the path.
            env.db().daoHtAccessTable().insertHtAccess(listOf(EntityHtAccess(target.removeSuffix("/login"), "leser", "lesen")))
            login(target)
            assertEquals(basic("leser:lesen"), server.takeRequest().getHeader("Authorization"))
        }
    }

    // 2. Log out

    @Test fun logoutEndsServerSessionAndRemovesOnlyLoginData() {
        url("logout", env.url("account/logout"))
        url("personalDataBySession", env.url("account/session"))
        login()
        val session = repo.getUserConfigData("sessionid")
        env.db().daoPermissions().insert(listOf(p("abo_plus", "purchase")))
        call { logout("t") }
        assertNull(repo.getUserPlain())
        // Only permissions from source login are removed; the purchase permission stays.
        assertEquals(listOf("abo_plus/purchase"), perms())
        // The old session no longer works, so the server ended it.
        assertThrows(cee) { magic(session) }
    }

    @Test fun logoutIsSentOnlyWithSessionAndAbsoluteUrlAndAlwaysCleansUp() {
        url("personalDataBySession", env.url("account/session"))
        login()
        val session = repo.getUserConfigData("sessionid")
        url("logout", "account/logout")
        // A relative logout URL is not sent, so the session is still valid afterwards, yet local
        // data is cleared.
        call { logout("t") }
        assertEquals(listOf(null, emptyList<String>()), listOf(repo.getUserPlain(), perms()))
        assertTrue(magic(session))
        MockWebServer().use { server ->
            url("logout", server.url("/logout").toString())
            repo.setUserConfigData("sessionid", "")
            // With an empty session id no request is made at all.
            call { logout("t") }
            assertEquals(listOf(0, null), listOf(server.requestCount, repo.getUserPlain()))
        }
        user("u", "h", null)
        repo.setUserConfigData("sessionid", "s")
        // The logout URL now points at the server that use closed, yet the user is still removed.
        call { logout("t") }
        assertNull(repo.getUserPlain())
    }

    // 3. Register and resend

    @Test fun registerStoresTokenAndResendSucceeds() {
        repo.setUserSelectedRegioId(regionsFromServer()["sued"]!!)
        url("registrationResend", env.url("account/resend"))
        assertTrue(call { register("unused", hashMapOf("authtoken" to "t"), hashMapOf("username" to "neu@example.org")) })
        assertTrue(repo.getUserPlain()!!.token!!.isNotEmpty())
        assertTrue(call { resendVerificationEmail("t") })
    }

    @Test fun registerErrorsAndUnknownResend() {
        val payload = hashMapOf("username" to "nord@example.org")
        assertEquals("Bitte wählen Sie einen Zeitungstitel.",
            assertThrows(IllegalArgumentException::class.java) { call { register("", hashMapOf(), payload) } }.message)
        repo.setUserSelectedRegioId(regionsFromServer()["nord"]!!)
        assertEquals("Diese E-Mail-Adresse ist bereits registriert.", assertThrows(cee) { call { register("", hashMapOf(), payload) } }.message)
        env.failPath("account/register", 500)
        val http = assertThrows(cee) { call { register("", hashMapOf(), payload) } }
        // When the server gives no message, the message is built from the status code.
        assertEquals(listOf<Any>(500, "Serverfehler 500"), listOf(http.responseCode, http.message))
        url("registrationResend", env.url("account/resend"))
        repo.setUser(repo.getUserPlain()!!.apply { token = "unknown" })
        // The server rejects an unknown token, and resend returns false instead of throwing.
        assertFalse(call { resendVerificationEmail("t") })
    }

    @Test fun registerUsesTheRegionsUrlAndFirstPermissionAndClearsAMissingToken() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("{\"success\":true}"))
            env.db().daoRegions().addRegions(listOf(region("x", server.url("/").toString(), "p1", "p2")))
            user("", "", repo.getRegionsPlain()[0]._id, "old")
            assertTrue(call { register("unused", hashMapOf(), hashMapOf()) })
            val request = server.takeRequest()
            // The request goes to the region's host plus "reg" and carries the first permission
            // key, p1.
            assertEquals(listOf("/reg", "p1"), listOf(request.path, JSONObject(request.body.readUtf8())["productshortcut"]))
            // The response had no token, so the old one is cleared.
            assertNull(repo.getUserPlain()!!.token)
        }
    }

    // 4. Magic link

    @Test fun magicLinkLogsInAndPublishesStartAndSuccess() {
        url("personalDataBySession", env.url("account/session"))
        assertTrue(magic("magic-nord-1001"))
        assertEquals(listOf("nord@example.org", "h-1001"), repo.getUserPlain()!!.let { listOf(it.username, it.hash_id) })
        assertEquals(listOf("abo_nord/login"), perms())
        assertEquals(listOf(true, true), listOf(repo.magicLinkStart.value, repo.magicLinkSuccess.value))
    }

    @Test fun magicLinkRejectionAndHttpErrorPublishTheError() {
        url("personalDataBySession", env.url("account/session"))
        val rejected = assertThrows(cee) { magic("bogus") }
        assertEquals("Der Anmeldelink ist ungültig oder abgelaufen.", rejected.message)
        // The same text is also published on magicLinkError.
        assertEquals(rejected.message, repo.magicLinkError.value)
        repo.magicLinkError.value = null
        env.failPath("account/session", 500)
        assertEquals(500, assertThrows(cee) { magic("magic-nord-1001") }.responseCode)
        assertTrue(repo.magicLinkError.value!!.isNotEmpty())
        repo.magicLinkError.value = null
        url("personalDataBySession", "http://localhost:1/session")
        // An unreachable host is reported as ServerErrorException, not as
        // ConnectionErrorException.
        assertThrows(ServerErrorException::class.java) { magic("magic-nord-1001") }
        assertTrue(repo.magicLinkError.value!!.isNotEmpty())
        assertNull(repo.getUserPlain())
    }

    // 5. Permissions

    @Test fun permissionRefreshStoresTheServersPermissions() {
        user("nord@example.org", "h-1001", regionsFromServer()["nord"])
        call { updateUserPermissionFromRemote("t") }
        assertEquals(listOf("abo_nord/login"), perms())
        assertTrue(repo.checkUserPermissions(null))
    }

    @Test fun permissionRefreshThrottleUrlFallbackAndFailures() {
        fun fresh() = Repository(env.db(), AppModule(env.app).provideWebService(), DatabaseRegions.getInstance(env.app))
        // The relative permissions path is resolved against the stored "base" URL.
        url("permissions", "account/permissions")
        url("base", env.base)
        user("sued@example.org", "h-1002", null)
        call { updateUserPermissionFromRemote("t") }
        assertEquals(listOf("abo_plus/login", "abo_sued/login"), perms())
        repo.removePermissions(repo.getPermissionsPlain())
        // A second refresh straight away does not fetch again, so the removed permissions stay
        // gone.
        call { updateUserPermissionFromRemote("t") }
        assertEquals(emptyList<String>(), perms())
        env.db().daoPermissions().insert(listOf(p("kept")))
        env.failPath("account/permissions", 500)
        // A new Repository starts without that throttle, so it does send the request; the 500
        // answer leaves the stored permissions untouched.
        call(fresh()) { updateUserPermissionFromRemote("t") }
        assertEquals(listOf("kept/login"), perms())
        // Deleting this status file undoes failPath for the path.
        File(env.data, "account/permissions.status").delete()
        user("sued@example.org", "wrong", null)
        // The wrong hash is refused and arrives as errorCode 400.
        assertEquals(400, assertThrows(ServerErrorException::class.java) { call(fresh()) { updateUserPermissionFromRemote("t") } }.errorCode)
    }

    @Test fun applyAndCheckPermissionsFollowTheRegions() {
        env.db().daoRegions().addRegions(listOf(region("a", "http://a", "ka"), region("b", "http://b", "kb", "kc")))
        val ids = repo.getRegionsPlain().associate { it.idString to it._id }
        user("", "", ids["a"])
        // kx matches no region and ka matches the current one, so the region stays a.
        call { applyPermissions(listOf(p("kx"), p("ka"))) }
        assertEquals(ids["a"], repo.getUserPlain()!!.selected_region)
        call { applyPermissions(listOf(p("kc"))) }
        // kc belongs only to b, so the user moves to b. B's host becomes currSchemeAndHost and is
        // published as the auto-change text.
        assertEquals(ids["b"], repo.getUserPlain()!!.selected_region)
        assertEquals("http://b", env.db().daoUrlTable().getUrlWithKey("currSchemeAndHost")!!.value)
        assertEquals("http://b", repo._userSelectedRegionAutoChangeText.value)
        call { applyPermissions(listOf(p("kz"))) }
        // kz matches no region, so the region stays b, and the stored permissions become just kz.
        assertEquals(listOf<Any?>(ids["b"], listOf("kz/login")), listOf(repo.getUserPlain()!!.selected_region, perms()))
        // Neither of region b's keys, kb and kc, is held.
        assertFalse(repo.checkUserPermissions(null))
        assertTrue(repo.checkUserPermissions(listOf(p("ka"), p("kz"))))
        // When a list is given the source counts: kz from purchase does not match the stored kz
        // from login.
        assertFalse(repo.checkUserPermissions(listOf(p("kz", "purchase"))))
        user("", "", ids["a"])
        env.db().daoPermissions().insert(listOf(p("ka", "x")))
        // With a null list only the key is compared, so ka from source x satisfies region a.
        assertTrue(repo.checkUserPermissions(null))
    }
}
