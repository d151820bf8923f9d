/*
 * Tests RessortsManager, which holds the user's ressort list for the whole process. It checks
 * three jobs: merging the server's ressorts into the user's order, keeping the list in memory and
 * its stored copy the same, and filtering and ordering content rows by the user's active ressorts.
 * The list lives in a field that outlives each test, so the field is cleared before every test and
 * again whenever a read must come from storage.
 */
package elnevo.zennebex.de.apppublishing.utils

import elnevo.zennebex.de.apppublishing.AppTestRule
import elnevo.zennebex.de.apppublishing.viewholder.adapters.util.ListContentRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pridano.zennebex.de.datalibrary.data.DataObjectMetaRefactored
import pridano.zennebex.de.datalibrary.data.DataObjectRefactored
import pridano.zennebex.de.datalibrary.data.RessortEntity
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityRessort

@RunWith(RobolectricTestRunner::class)
class RessortsManagerTest {

    @get:Rule val env = AppTestRule(withServer = false)

    /** The manager's cache lives as long as the process: each test starts without it. */
    @Before fun forgetCache() {
        // The field is private, so reflection opens it. If the field is renamed, getDeclaredField
        // throws NoSuchFieldException and every test fails here.
        RessortsManager::class.java.getDeclaredField("ressortEntities").apply { isAccessible = true }.set(RessortsManager, null)
    }

    private fun ressorts(fromStore: Boolean): List<String> {
        // With fromStore the cached list is dropped first, so the getter has to rebuild it instead
        // of returning what the last write left in memory.
        if (fromStore) forgetCache()
        // Each entity becomes an "id:label:active" string, so a failed assertion prints the whole
        // list in a readable form.
        return RessortsManager.getUserSortedRessortEntities(env.app).map { "${it.ressortId}:${it.label}:${it.active}" }
    }

    @Test fun serverRessortsAreMergedIntoTheUsersOrder() {
        RessortsManager.deleteAndSetRessortEntities(env.app, arrayListOf(
            RessortEntity("sport", "Sport", true), RessortEntity("kultur", "Kultur", false), RessortEntity("politik", "Politik", true)))
        env.db().daoPushRessort().insertRessorts(listOf(
            EntityRessort("politik", "Politik"), EntityRessort("wirtschaft", "Wirtschaft"), EntityRessort("sport", "Sport & Spiel")))

        RessortsManager.updateRessortEntities(env.app)

        // The user order is sport, kultur, politik and the server has politik, wirtschaft, sport.
        // Sport keeps its place and its active flag but takes the server's label. Kultur is
        // dropped because the server lacks it, politik stays, and the new wirtschaft is appended
        // as inactive.
        val expected = listOf("sport:Sport & Spiel:true", "politik:Politik:true", "wirtschaft:Wirtschaft:false")
        assertEquals(expected, ressorts(fromStore = false))
        // The same list after a fresh load shows that the merge was also stored.
        assertEquals(expected, ressorts(fromStore = true))
    }

    @Test fun storeAndCacheStayInStep() {
        RessortsManager.deleteAndSetRessortEntities(env.app, arrayListOf(RessortEntity("sport", "Sport", false), RessortEntity("kultur", "Kultur", false)))
        assertFalse(RessortsManager.hasUserSelectedRessort())
        // Only kultur's flag changes, and the expected list shows it keeps second place.
        RessortsManager.updateOneEntity(env.app, RessortEntity("kultur", "Kultur", true))
        assertTrue(RessortsManager.hasUserSelectedRessort())
        assertEquals(listOf("sport:Sport:false", "kultur:Kultur:true"), ressorts(fromStore = true))
    }

    private fun item(ressort: String?) = DataObjectRefactored().apply { meta = DataObjectMetaRefactored().also { it.ressort = ressort } }

    @Test fun rowsAreOrderedByTheUsersActiveRessorts() {
        val unsorted = arrayListOf(ListContentRow(arrayListOf(item("politik"))))
        // Without stored ressorts, or without a context, the method returns the very list it was
        // given, which assertSame checks.
        assertSame("no stored ressorts", unsorted, RessortsManager.sortRowsToShowByRessort(unsorted, env.app))
        assertSame("no context", unsorted, RessortsManager.sortRowsToShowByRessort(unsorted, null))
        RessortsManager.deleteAndSetRessortEntities(env.app, arrayListOf(
            RessortEntity("sport", "Sport", true), RessortEntity("kultur", "Kultur", false), RessortEntity("politik", "Politik", true)))
        val row = { ressorts: List<String?> -> ListContentRow(ArrayList(ressorts.map { item(it) })) }
        val politik = row(listOf("politik"))
        val kulturAndPolitik = row(listOf("kultur", "politik"))
        val withoutRessort = row(listOf(null))
        val withoutMeta = ListContentRow(arrayListOf(DataObjectRefactored(), item("politik")))
        val sportAndNone = row(listOf("sport", null))
        val sport = row(listOf("sport"))
        val sportAndKultur = row(listOf("sport", "kultur"))

        val sorted = RessortsManager.sortRowsToShowByRessort(arrayListOf(politik, kulturAndPolitik, withoutRessort,
            withoutMeta, row(listOf("kultur")), row(listOf("wetter")), sportAndNone, sport, sportAndKultur), env.app)

        // The active ressorts are sport, then politik, so rows come in that order and keep their
        // input order within each group. Rows holding only kultur (inactive) or wetter (unknown)
        // are gone, and rows with an item whose ressort is null come last.
        assertEquals(listOf(sport, sportAndKultur, politik, kulturAndPolitik, withoutMeta, withoutRessort, sportAndNone), sorted)
        // The rows that stay are also trimmed: items with an inactive ressort and items without
        // meta are removed from dataToShow.
        assertEquals(listOf("sport"), sportAndKultur.dataToShow!!.map { it.meta!!.ressort })
        assertEquals(listOf("politik"), kulturAndPolitik.dataToShow!!.map { it.meta!!.ressort })
        assertEquals(listOf("politik"), withoutMeta.dataToShow!!.map { it.meta!!.ressort })
    }
}
