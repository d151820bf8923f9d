/*
 * Checks how Repository loads regions from the regions url, selects one for the user, and writes
 * the selected region's urls into the url table. Each test builds its own repository. The third
 * test also rewrites regions.json to see how a changed region is stored again and how the user's
 * selection follows it.
 */
package pridano.zennebex.de.datalibrary

import elnevo.zennebex.de.apppublishing.AppTestRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUrl
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUser
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RepositoryRegionsTest {

    @get:Rule val env = AppTestRule()

    @Test fun getRegionDataStoresTheRegionsThatTheServerReturned() {
        val repository = env.repository()
        repository.getRegionData(env.url("regions"), env.base)
        val stored = repository.getRegionsPlain()
        // Regions keep the server's order, and permissions stay as the text of a JSON array.
        assertEquals(listOf("nord", "sued"), stored.map { it.idString })
        assertEquals("Nordausgabe", stored[0].label)
        assertEquals("[\"abo_nord\"]", stored[0].permissions)
    }

    private fun urlValue(key: String) = env.db().daoUrlTable().getUrlWithKey(key)?.value

    @Test fun selectingARegionStoresItForTheUserWithItsUrls() {
        val repository = env.repository()
        repository.getRegionData(env.url("regions"), env.base)
        // Selecting creates the user row with _id 1 and writes the region's currSchemeAndHost,
        // kioskUrl and searchUrl entries.
        repository.setUserSelectedRegioId(repository.getRegionsPlain()[1]._id)
        assertEquals(1, repository.getUserPlain()!!._id)
        assertEquals("sued", repository.getUserSelectedRegion()!!.idString)
        assertEquals(listOf("http://localhost:8089", "kiosk/sued", "http://localhost:8089/search?q="),
            listOf("currSchemeAndHost", "kioskUrl", "searchUrl").map { urlValue(it) })
    }

    @Test fun getRegionDataTakesTheStoredUrlMergesAndTheSelectionFollowsItsIdString() {
        val repository = env.repository()
        // The stored regions url is used, even though the argument points at an unreachable host.
        env.db().daoUrlTable().insertEntityUrl(listOf(EntityUrl(null, "regions", env.url("regions"))))
        repository.getRegionData("http://localhost:1/none", env.base)
        val (nord, sued) = repository.getRegionsPlain()
        repository.setUserSelectedRegioId(sued._id)
        val file = File(env.data, "regions.json")
        // Only the sued line has its {{host}} placeholder replaced, so only that region changes.
        file.writeText(file.readLines().joinToString("\n") { if ("\"sued\"" !in it) it else
            it.replace("\"currSchemeAndHost\": \"{{host}}\"", "\"currSchemeAndHost\": \"http://sued.example\"") })
        repository.getRegionData("http://localhost:1/none", env.base)
        val stored = repository.getRegionsPlain()
        // The unchanged nord keeps its _id while sued is stored under a new one. The user's
        // selected_region moves to the new id, and sued's new host reaches the url table.
        assertEquals(listOf(nord._id, "sued"), listOf(stored[0]._id, stored[1].idString))
        assertNotEquals(sued._id, stored[1]._id)
        assertEquals(stored[1]._id, repository.getUserPlain()!!.selected_region)
        assertEquals("http://sued.example", urlValue("currSchemeAndHost"))
    }

    @Test fun regionSelectionRules() {
        val repository = env.repository()
        // No region is selected before any region data exists.
        assertNull(repository.getUserSelectedRegion())
        repository.getRegionData(env.url("regions"), env.base)
        repository.setUser(EntityUser("u@example.org", "h", "", "", null, null))
        env.db().daoUrlTable().insertEntityUrl(listOf(EntityUrl(null, "authProductBuyUrl", "old")))
        // An id with no matching region is stored as given. No region is found for it, and no
        // kioskUrl is written.
        repository.setUserSelectedRegioId(999)
        assertEquals(listOf<Any?>("u@example.org", 999, null, null), repository.getUserPlain()!!.let {
            listOf(it.username, it.selected_region, repository.getUserSelectedRegion(), urlValue("kioskUrl")) })
        repository.setUserSelectedRegioId(repository.getRegionsPlain()[0]._id)
        // Selecting nord then writes its kioskUrl and leaves the existing authProductBuyUrl as it
        // was.
        assertEquals(listOf("kiosk/nord", "old"), listOf(urlValue("kioskUrl"), urlValue("authProductBuyUrl")))
    }
}
