/*
 * Runs two view models against the test rule's server and database. The register/login model
 * publishes each result through LiveData as a Bundle with "success" and "message". The test
 * observes that LiveData and, after each call, idles the main looper until a new Bundle arrives,
 * because the calls finish asynchronously. The base activity model is checked for following
 * connectivity broadcasts and for refreshing permissions from a MockWebServer whose URL is stored
 * under the "permissions" key.
 */
package elnevo.zennebex.de.apppublishing.utils.viewModel

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import elnevo.zennebex.de.apppublishing.AppTestRule
import elnevo.zennebex.de.apppublishing.R
import elnevo.zennebex.de.apppublishing.utils.viewModel.activityViewModel.BaseActivityViewModel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUrl
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUser
import java.util.concurrent.TimeUnit

/** ViewModelRegisterLogin and BaseActivityViewModel as the activities use them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountViewModelsTest {

    @get:Rule val env = AppTestRule()

    @Test fun registerAndLoginPublishTheResultOrTheMessage() {
        val vm = ViewModelRegisterLogin(env.app)
        val seen = ArrayList<Bundle>()
        vm.data.observeForever { seen += it }
        fun outcome(call: () -> Unit): Pair<Boolean, String?> {
            val before = seen.size
            call()
            // Waiting for the count to grow, rather than for any value, stops an earlier Bundle
            // from ending the wait. The 20 s limit allows for the network round trip.
            env.idleUntil(20000) { seen.size > before }
            return seen.last().let { it.getBoolean("success") to it.getString("message") }
        }
        val login = env.url("account/login")
        // With a wrong password the server's own message is passed through, with success false.
        assertEquals(false to "Benutzername oder Passwort ist falsch.", outcome { vm.login(login, "nord@example.org", "x") })
        assertEquals(true to null, outcome { vm.login(login, "nord@example.org", "geheim-nord") })
        assertEquals("nord@example.org", env.repository().getUserPlain()!!.username)
        // a failure without a message of its own shows the technical error text
        assertEquals(false, outcome { vm.login("http://localhost:1/login", "nord@example.org", "geheim-nord") }.first)
        assertNotNull(seen.last().getString("message"))

        fun register() = outcome { vm.register("neu@example.org", "Frau", "Nea", "Neu", "", "1", "0", "unused", "Technischer Fehler") }
        // Before any region is chosen, registration fails with a message of its own.
        assertEquals(false to "Bitte wählen Sie einen Zeitungstitel.", register())
        val repo = env.repository()
        repo.getRegionData(env.url("regions"), env.base)
        // Loading the regions and choosing the first gives the registration a region.
        repo.setUserSelectedRegioId(repo.getRegionsPlain()[0]._id)
        assertEquals(true to null, register())
        assertNotNull(repo.getUserPlain()!!.token)
    }

    @Test fun networkStateFollowsTheBroadcastAndPermissionsAreRefreshedWithTheAppsToken() {
        val vm = BaseActivityViewModel(env.app)
        val manager = env.app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        // The default active network is kept so the loop can restore it after clearing it.
        @Suppress("DEPRECATION") val network = manager.activeNetworkInfo
        assertNull(vm.networkOnlineLiveData.value)
        // Null network info must read as offline, and the saved network as online.
        for ((info, online) in listOf(null to false, network to true)) {
            connectivity.setActiveNetworkInfo(info)
            @Suppress("DEPRECATION") env.app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            env.idleUntil { vm.networkOnlineLiveData.value == online }
            assertEquals(online, vm.networkOnlineLiveData.value)
        }

        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("""{"success":true,"permissions":["abo_test"]}"""))
            env.db().daoUrlTable().insertEntityUrl(listOf(EntityUrl(null, "permissions", server.url("/permissions").toString())))
            env.repository().setUser(EntityUser("nord@example.org", "h-1001", "", "", null, null))
            vm.checkPermissions()
            val token = env.app.getString(R.string.error_message_string) + env.app.getString(R.string.error_message_string_the_second)
            // The authtoken header equals the two string resources joined together.
            assertEquals(token, server.takeRequest(10, TimeUnit.SECONDS)!!.getHeader("authtoken"))
            env.idleUntil { env.repository().getPermissionsPlain().isNotEmpty() }
            // The keys from the server's answer become the stored permissions.
            assertEquals(listOf("abo_test"), env.repository().getPermissionsPlain().map { it.permission_key })
        }
    }
}
