package pridano.zennebex.de.datalibrary

import elnevo.zennebex.de.apppublishing.AppTestRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryRegionsTest {

    @get:Rule val env = AppTestRule()

    @Test fun getRegionDataStoresTheRegionsThatTheServerReturned() {
        val repository = env.repository()
        repository.getRegionData(env.url("regions"), env.base)
        val stored = repository.getRegionsPlain()
        assertEquals(listOf("nord", "sued"), stored.map { it.idString })
        assertEquals("Nordausgabe", stored[0].label)
        assertEquals("[\"abo_nord\"]", stored[0].permissions)
    }
}
