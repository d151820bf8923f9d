/*
 * Renders the kiosk and in-app purchase adapters in a plain RecyclerView inside an
 * AppCompatActivity and checks the rows they produce. show() attaches an adapter, waits until rows
 * appear and then requires every item to be laid out at once. That is why the class runs on a 1000
 * by 2000 dp screen. Kiosk tests build issues titled Ausgabe 1 to n and read each slot by its
 * place in a row. The purchase test feeds a price list keyed by SKU and checks the row texts and
 * the id passed to the click callback.
 */
package elnevo.zennebex.de.apppublishing.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import elnevo.zennebex.de.apppublishing.AppTestRule
import elnevo.zennebex.de.apppublishing.R
import elnevo.zennebex.de.apppublishing.viewholder.KioskIssueTabletAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pridano.zennebex.de.datalibrary.data.DataObjectContentRefactored
import pridano.zennebex.de.datalibrary.data.DataObjectRefactored
import pridano.zennebex.de.datalibrary.data.PurchaseRefactored

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h2000dp")
class KioskAndPurchaseAdapterTest {

    @get:Rule val env = AppTestRule()

    /**
     * Glide keeps one instance for the whole process; tearing it down after each test stops image
     * loads from carrying over.
     */
    @After fun tearDownGlide() = Glide.tearDown()

    private fun show(adapter: RecyclerView.Adapter<*>): RecyclerView {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        activity.setContentView(list)
        // Waits up to 2000 ms for the first rows, then requires all items to be attached; a screen
        // too small to show them all fails here.
        env.idleUntil(2000) { list.childCount > 0 }
        assertEquals(adapter.itemCount, list.childCount)
        return list
    }

    /**
     * All issues share one cover URL on the test server.
     */
    private fun issues(count: Int) = ArrayList((1..count).map {
        DataObjectRefactored().apply { content = DataObjectContentRefactored("Ausgabe $it", env.url("epaper/nord/today/cover.png")) }
    })

    /**
     * place 0 to 3 selects the first to fourth issue slot of a row.
     */
    private fun issue(row: View?, place: Int): View = row!!.requireViewById(
        listOf(R.id.kiosk_issue_1, R.id.kiosk_issue_2, R.id.kiosk_issue_3, R.id.kiosk_issue_4)[place])

    private fun title(row: View?, place: Int) = issue(row, place).requireViewById<TextView>(R.id.kiosk_issue_title).text.toString()

    @Test fun smartphoneKioskShowsTwoIssuesARowWithTitleAndCoverThenAnEmptyRow() {
        // Three issues at two per row give two issue rows, the second with its right slot
        // invisible, plus a trailing row without issue slots.
        val list = show(KioskIssueSmartphoneAdapter(issues(3)))
        assertEquals(3, list.childCount)
        assertEquals(listOf("Ausgabe 1", "Ausgabe 2"), listOf(title(list.getChildAt(0), 0), title(list.getChildAt(0), 1)))
        assertEquals("Ausgabe 3", title(list.getChildAt(1), 0))
        assertEquals(View.INVISIBLE, issue(list.getChildAt(1), 1).visibility)
        assertNull(list.getChildAt(2).findViewById(R.id.kiosk_issue_1))
        val cover = issue(list.getChildAt(0), 0).requireViewById<ImageView>(R.id.kiosk_issue_cover)
        // The cover loads in the background; the wait ends once a drawable is set.
        env.idleUntil { cover.drawable != null }
        assertNotNull("cover loaded from the issue's URL", cover.drawable)
        // With a null list only the trailing row remains.
        assertEquals(1, KioskIssueSmartphoneAdapter(null).itemCount)
    }

    @Test fun tabletKioskShowsFourIssuesARowThenAnEmptyRowOnlyWithData() {
        val list = show(KioskIssueTabletAdapter(issues(5)))
        // Five issues at four per row give a full row, a row with one issue and three invisible
        // slots, then the trailing row.
        assertEquals(3, list.childCount)
        assertEquals((1..4).map { "Ausgabe $it" }, (0..3).map { title(list.getChildAt(0), it) })
        assertEquals("Ausgabe 5", title(list.getChildAt(1), 0))
        assertEquals(View.INVISIBLE, issue(list.getChildAt(1), 3).visibility)
        assertNull(list.getChildAt(2).findViewById(R.id.kiosk_issue_1))
        // Item counts are issue rows plus one: 4 issues give 1+1 = 2 and 9 give 3+1 = 4, but 0
        // issues give 0, so the trailing row appears only when there are issues.
        assertEquals(listOf(2, 4, 0), listOf(4, 9, 0).map { KioskIssueTabletAdapter(issues(it)).itemCount })
    }

    @Test fun purchaseListShowsPurchasesInOrderWithTheirPriceAndHandsTheTappedId() {
        var clicked: String? = null
        val adapter = InAppPurchaseAdapter(arrayListOf(PurchaseRefactored("abo_plus", "Plus"), PurchaseRefactored("abo_nord", "Nord"))) { clicked = it }
        // Prices and SKUs are parallel lists: 0,99 belongs to abo_sued, which no purchase has, and
        // 4,99 belongs to abo_plus.
        adapter.setPurchasePriceArrayList(arrayListOf("0,99", "4,99"), arrayListOf("abo_sued", "abo_plus"))
        val list = show(adapter)
        val text = { row: Int -> list.getChildAt(row)!!.requireViewById<TextView>(R.id.in_app_purchase_text).text.toString() }
        // Each row shows the title, a space and the matched price, which is empty when no SKU
        // matches. Nord comes first although the list passed in starts with Plus.
        assertEquals(listOf("Nord ", "Plus 4,99"), listOf(text(0), text(1)))
        // After the two purchases the adapter adds an info row.
        assertNotNull(list.getChildAt(2).findViewById(R.id.inapp_purchase_info_text))
        // A tap on the Plus row passes its id, abo_plus, to the callback.
        list.getChildAt(1).performClick()
        assertEquals("abo_plus", clicked)
        // a later price list replaces the earlier one, still matched by SKU
        adapter.setPurchasePriceArrayList(arrayListOf("5,99"), arrayListOf("abo_nord"))
        // Nord now gets 5,99 and Plus falls back to an empty price, because the old list no longer
        // applies.
        env.idleUntil(300) { false }
        assertEquals(listOf("Nord 5,99", "Plus "), listOf(text(0), text(1)))
    }
}
