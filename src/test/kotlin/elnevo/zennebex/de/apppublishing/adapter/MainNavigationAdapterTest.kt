/*
 * Exercises MainNavigationAdapter as it appears in MainContentActivity: rows from the server's
 * navigation, heads that expand and collapse, page selection and highlight, search, the weather
 * row and the account rows. Each test must call open() first. open() may rewrite navigation.json
 * in the rule's data folder, then fetches the config through ContentService's binder and places
 * the icon files for two media rows. It then loads the navigation and only after that builds the
 * activity. The helpers read rows by adapter position or headline, force the wanted row into view
 * with a large layout, and tap rows to drive the adapter as a user would. Assertions read
 * headlines, view types, levels, colours and the URL last loaded into the web view.
 */
package elnevo.zennebex.de.apppublishing.adapter

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import elnevo.zennebex.de.apppublishing.AppTestRule
import elnevo.zennebex.de.apppublishing.ContentService
import elnevo.zennebex.de.apppublishing.ContentServiceInterface
import elnevo.zennebex.de.apppublishing.MainContentActivity
import elnevo.zennebex.de.apppublishing.R
import elnevo.zennebex.de.apppublishing.RegionPickerActivity
import elnevo.zennebex.de.apppublishing.TopicsActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import pridano.zennebex.de.datalibrary.await
import pridano.zennebex.de.datalibrary.database.standard.entity.EntityUser
import pridano.zennebex.de.datalibrary.parser.JSONParser
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainNavigationAdapterTest {
    /**
     * The rule's server reads from the data folder, so edits to navigation.json made before open()
     * reach the app.
     */
    @get:Rule val env = AppTestRule()

    /**
     * Only open() sets this; the getters below throw for an uninitialised lateinit if a test reads
     * them before open().
     */
    private lateinit var main: ActivityController<MainContentActivity>
    private val screen get() = main.get()
    private val list get() = screen.requireViewById<RecyclerView>(R.id.navigation_recycler_view)
    private val adapter get() = list.adapter as MainNavigationAdapter

    /** The server's navigation plus a nested head, a second head, coloured pages and the account rows. */
    private fun extendNavigation() {
        // The file is edited in place, so the change lasts for the rest of the test.
        val file = File(env.data, "navigation.json")
        val json = JSONObject(file.readText())
        val rows = json.getJSONObject("data").getJSONArray("children")
        // Top-level child 1 is the Nachrichten head. It gains a nested head, Regional, holding the
        // page Hamburg, which gives a row at level 2.
        rows.getJSONObject(1).getJSONArray("children").put(JSONObject(head("Regional", page("Hamburg", "politik"))))
        // These are appended at the end: the head Service with the page Hilfe, two pages with a
        // text colour written with and without '#', and rows of types 11 to 14 labelled Konto,
        // Ausgabe, Einstellungen and Ausloggen.
        listOf(head("Service", page("Hilfe", "start")), page("Rot", "kultur", "\"text_color\": \"ff0000\""),
            page("Blau", "kultur", "\"text_color\": \"#0000ff\""), """{"type": 11, "content": {"text": "Konto"}}""",
            """{"type": 12, "content": {"text": "Ausgabe"}}""", """{"type": 13, "content": {"text": "Einstellungen"}}""",
            """{"type": 14, "content": {"text": "Ausloggen"}}""").forEach { rows.put(JSONObject(it)) }
        file.writeText(json.toString())
    }

    /**
     * Type 1 is a head with an empty URL and one child.
     */
    private fun head(text: String, child: String) = """{"type": 1, "content": {"text": "$text", "url": ""}, "children": [$child]}"""
    /**
     * Type 17 is a page. Its meta URL keeps the {{host}} placeholder of the served file, and a
     * given extra takes the place of header_text, as for the coloured pages.
     */
    private fun page(text: String, article: String, extra: String = "\"header_text\": \"$text\"") =
        """{"type": 17, "content": {"text": "$text", "url": ""}, "meta": {"url": "{{host}}/articles/$article.html", $extra}}"""

    /** Config through ContentService's binder, the icons of "start" and "news" downloaded, the navigation fetched: then the main screen. */
    private fun open(modules: Array<String>? = null, extended: Boolean = false) {
        // The edit has to come before the config fetch, so the fetched navigation already holds
        // the extra rows.
        if (extended) extendNavigation()
        (Robolectric.buildService(ContentService::class.java).create().get().onBind(null) as ContentServiceInterface).getConfigFromRemote()
        // Waits until the config has stored a navigation URL and at least one media row, which the
        // next steps rely on.
        env.idleUntil { env.db().daoUrlTable().getUrlWithKey("navigation") != null && env.db().daoMedia().getAllMediaPlain().isNotEmpty() }
        // Rather than waiting for downloads, the test copies the icons for start and news from the
        // data folder into filesDir and points their media rows at the copies.
        for (name in listOf("start", "news")) {
            val icon = File(env.app.filesDir, "$name.png")
            File(env.data, "media/icon/$name.png").copyTo(icon)
            env.db().daoMedia().updateMediaPath(name, icon.path)
        }
        // The navigation is loaded and in place before the activity is built.
        env.await { env.repository().getNavigationJson(HashMap(), HashMap()) }
        // Sets split names on the app's package info; with Kaufmodul the account test sees two
        // extra rows at positions 2 and 3.
        if (modules != null) shadowOf(env.app.packageManager).getInternalMutablePackageInfo(env.app.packageName).splitNames = modules
        main = Robolectric.buildActivity(MainContentActivity::class.java).setup()
        // A fixed 300 ms idle lets the first bind and page load run.
        env.idleUntil(300) { false }
    }

    /**
     * Counts only visible rows, so children of a closed head are left out; position 0 is the
     * weather row and 1 the search row.
     */
    private fun rows() = (0 until adapter.itemCount).map { adapter.getVisibleItemAtPosition(it)!! }
    private fun headlines() = rows().map { it.headline }
    /**
     * indexOf takes the first match, so row("") is the first separator and two equal headlines
     * cannot be told apart.
     */
    private fun row(text: String): View = holder(headlines().indexOf(text)).itemView
    private fun holder(position: Int): RecyclerView.ViewHolder {
        // Scrolls to the position, then measures and lays out the list at 1000 by 10000 px so a
        // bound holder exists for it; otherwise findViewHolderForAdapterPosition gives null and
        // the !! fails.
        list.scrollToPosition(position)
        env.idleUntil(100) { false }
        list.measure(exactly(1000), exactly(10000)); list.layout(0, 0, 1000, 10000)
        return list.findViewHolderForAdapterPosition(position)!!
    }
    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
    /**
     * A tap goes through the row's click listener and then idles 200 ms for the update.
     */
    private fun tap(text: String) { row(text).performClick(); env.idleUntil(200) { false } }
    private fun page() = shadowOf(screen.requireViewById<WebView>(R.id.web_view)).lastLoadedUrl
    private fun color(id: Int) = ContextCompat.getColor(env.app, id)
    /**
     * Row backgrounds are expected to be plain colour drawables; the cast fails for any other
     * kind.
     */
    private fun background(text: String) = (row(text).background as ColorDrawable).color
    private fun textOf(view: View, id: Int) = view.requireViewById<TextView>(id).text.toString()
    private fun visible(view: View, id: Int) = view.requireViewById<View>(id).visibility == View.VISIBLE
    /** The row's icon (each holder gives its icon a generated id), not the premium marker. */
    private fun iconBitmap(view: View) = allViews(view)
        .filterIsInstance<ImageView>().first { it.id != R.id.navigation_item_premium }.let { (it.drawable as? BitmapDrawable)?.bitmap }
    /**
     * Lists a view and all its descendants depth-first, with the view itself first.
     */
    private fun allViews(view: View): List<View> = listOf(view) + ((view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

    @Test fun rowsShowTheServersActiveAndroidItemsInOrderWithIconsAndMarkers() {
        open()
        // View types by position: 0 weather, 34 search, 17 page, 1 head, 33 the empty separator,
        // 17 page, and 49 the version row.
        assertEquals(listOf(0, 34, 17, 1, 33, 17, 49), rows().map { it.viewType })
        assertEquals(listOf("Startseite", "Nachrichten", "", "Kultur"), headlines().subList(2, 6))
        // Row 6 shows the version text.
        assertTrue(textOf(holder(6).itemView, R.id.version_info_text_view).startsWith("App Publishing Version "))
        // a res:// icon from Constants, else the media row's downloaded file (loaded in the background)
        assertNotNull(iconBitmap(row("Kultur")))
        env.idleUntil { iconBitmap(row("Startseite")) != null && iconBitmap(row("Nachrichten")) != null }
        assertNotNull(iconBitmap(row("Startseite")))
        assertNotNull(iconBitmap(row("Nachrichten")))
        // Nachrichten is a head. Tapping it shows Politik and Sport, and only Sport carries the
        // premium marker.
        tap("Nachrichten")
        assertTrue(visible(row("Sport"), R.id.navigation_item_premium))
        assertEquals(false, visible(row("Politik"), R.id.navigation_item_premium))
    }

    @Test fun headsExpandOnePerLevelAndCollapseNestedHeadsFirst() {
        open(extended = true)
        val top = listOf("Startseite", "Nachrichten", "", "Kultur", "Service", "Rot", "Blau")
        // Positions 2 to 8 of the tree with every head closed.
        assertEquals(top, headlines().subList(2, 9))
        tap("Nachrichten")
        // With Nachrichten open, its three children sit at level 1 and the separator moves below
        // them.
        assertEquals(listOf("Nachrichten", "Politik", "Sport", "Regional", ""), headlines().subList(3, 8))
        assertEquals(listOf(1, 1, 1), rows().subList(4, 7).map { it.level })
        tap("Regional")
        // Regional opens inside Nachrichten, and Hamburg sits at level 2.
        assertEquals(listOf("Regional", "Hamburg", ""), headlines().subList(6, 9))
        assertEquals(2, rows()[7].level)
        tap("Service") // the open head of its level closes, its nested head first
        assertEquals(listOf("Startseite", "Nachrichten", "", "Kultur", "Service", "Hilfe", "Rot"), headlines().subList(2, 9))
        tap("Service")
        assertEquals(top, headlines().subList(2, 9))
        // A second tap on an open head closes it again.
        tap("Nachrichten"); tap("Nachrichten")
        assertEquals(top, headlines().subList(2, 9))
    }

    @Test fun aTappedPageOpensItsUrlAndTakesTheHighlight() {
        open()
        // On opening, the selected first page is loaded.
        assertEquals(env.url("articles/start.html"), page())
        tap("Kultur")
        assertEquals(env.url("articles/kultur.html"), page())
        // The highlight moves: Kultur gets the highlight colour and Startseite goes back to the
        // light background.
        assertEquals(color(R.color.main_navigation_item_highlight), background("Kultur"))
        assertEquals(color(android.R.color.background_light), background("Startseite"))
    }

    @Test fun defaultSelectionSeparatorsAndColourRules() {
        open(extended = true)
        // the first row after weather and search is selected; its text is the highlight text colour
        assertEquals(color(R.color.main_navigation_item_highlight), background("Startseite"))
        assertEquals(color(R.color.highlight_text_color_first_level), row("Startseite").requireViewById<TextView>(R.id.navigation_item_description).currentTextColor)
        // a custom text colour with or without '#'; others the default
        assertEquals(0xffff0000.toInt(), row("Rot").requireViewById<TextView>(R.id.navigation_item_description).currentTextColor)
        assertEquals(0xff0000ff.toInt(), row("Blau").requireViewById<TextView>(R.id.navigation_item_description).currentTextColor)
        // A page without text_color uses textColorThree.
        assertEquals(color(R.color.textColorThree), row("Kultur").requireViewById<TextView>(R.id.navigation_item_description).currentTextColor)
        // a touch on a separator does nothing
        val separator = row("")
        val now = SystemClock.uptimeMillis()
        // A raw down and up at (5, 5) reach the separator as a tap would; neither the page nor the
        // highlight changes.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) separator.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5f, 5f, 0))
        env.idleUntil(200) { false }
        assertEquals(env.url("articles/start.html"), page())
        assertEquals(color(R.color.main_navigation_item_highlight), background("Startseite"))
    }

    @Test fun searchHandsTheEncodedQueryToTheMainScreenAndClearsTheField() {
        open()
        val field = holder(1).itemView.requireViewById<EditText>(R.id.search_text)
        field.setText("rot grün")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        env.idleUntil(300) { false }
        // The query is form-encoded in UTF-8, so the space becomes + and ü becomes %C3%BC, and the
        // result is appended to the stored search URL.
        assertEquals(env.url("search?q=rot+gr%C3%BCn"), page())
        // The field is emptied after a search.
        assertEquals("", field.text.toString())
        field.setText("sport")
        val now = SystemClock.uptimeMillis()
        // An ACTION_UP at the field's right edge also runs the search, with no editor action.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, field.right - 1f, 5f, 0))
        env.idleUntil(300) { false }
        assertEquals(env.url("search?q=sport"), page())
        assertEquals("", field.text.toString())
    }

    private fun search(query: String) {
        val field = holder(1).itemView.requireViewById<EditText>(R.id.search_text)
        field.setText(query)
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        env.idleUntil(300) { false }
    }

    @Test fun searchKeepsTheRowsBelowAClosedSelectedHeadAndRunsWithNothingSelected() {
        open(extended = true)
        val top = headlines()
        // Marks the closed head Service as selected directly through the adapter; the search that
        // follows must neither open nor close any head.
        adapter.selectCurrentlySelectedItem(rows()[top.indexOf("Service")])
        search("rot")
        assertEquals(top, headlines())
        // With nothing selected, the search still loads its URL.
        adapter.deselectCurrentlySelectedItem()
        search("blau")
        assertEquals(env.url("search?q=blau"), page())
    }

    @Test fun newDataWithAChildWithoutContentReopensTheSelectedPagesHead() {
        open(extended = true)
        tap("Nachrichten")
        tap("Politik")
        // The test reads the raw file, so it replaces {{host}} with the base URL itself.
        val json = JSONObject(File(env.data, "navigation.json").readText().replace("{{host}}", env.base.trimEnd('/')))
        val children = json.getJSONObject("data").getJSONArray("children")
        // Puts a child of type 1, with no content and no children, in front of the server's rows.
        json.getJSONObject("data").put("children", JSONArray().put(JSONObject("""{"type": 1, "children": []}""")).apply {
            for (i in 0 until children.length()) put(children.get(i)) })
        // After setData with the new tree, Nachrichten, the head of the selected page Politik, is
        // open again with Politik under it.
        adapter.setData(JSONParser.transformJsonToDataObject(json.toString()))
        assertEquals(listOf("Nachrichten", "Politik"), headlines().subList(3, 5))
    }

    @Test fun weatherRowShowsTheFirstChildsTemperaturesAndIcon() {
        open()
        // There are two weather children, but only the first one's temperatures and icon are
        // shown.
        adapter.setWeatherData(JSONParser.transformJsonToDataObject("""{"data": {"children": [
            {"type": 0, "content": {"text": "Hamburg", "url": "res://rain.png"}, "meta": {"min_temperature": "3", "max_temperature": "9"}},
            {"type": 0, "content": {"text": "Kiel", "url": "res://snow.png"}, "meta": {"min_temperature": "-1", "max_temperature": "2"}}]}}"""))
        val weather = holder(0).itemView
        // Each temperature is shown as the number followed by " °C".
        assertEquals(listOf("3 °C", "9 °C"), listOf(R.id.min_temperature, R.id.max_temperature).map { textOf(weather, it) })
        assertNotNull((weather.requireViewById<ImageView>(R.id.weather_icon).drawable as BitmapDrawable).bitmap)

        // a row made while the weather was off and bound again (here without change animation) stays empty
        adapter.setWeatherActive(false)
        // swapAdapter with true removes and recycles the existing rows, and clearing the pool
        // makes row 0 be created anew while the weather is off. With no item animator, the later
        // change rebinds that same holder instead of creating a new one.
        list.swapAdapter(adapter, true)
        list.recycledViewPool.clear()
        list.itemAnimator = null
        holder(0)
        adapter.setWeatherActive(true)
        assertTrue(holder(0).itemView.findViewById<View>(R.id.min_temperature) == null)
    }

    @Test fun accountRowsShowTheUserAndRegionOpenThePickerHighlightAndLogOut() {
        val repository = env.repository()
        env.db().daoUser().insertUser(EntityUser("nord@example.org", "h-1001", "Nora", "Nordmann", null, null))
        // Regions come from the rule's server, and the first becomes the user's region, so the
        // region row shows its name.
        repository.getRegionData(env.url("regions"), env.base)
        repository.setUserSelectedRegioId(repository.getRegionsPlain()[0]._id)
        // With Kaufmodul as a split, rows of view types 19 and 17 appear at positions 2 and 3, the
        // first captioned Digitalpässe.
        open(arrayOf("Kaufmodul"), extended = true)
        assertEquals(listOf(19, 17), rows().subList(2, 4).map { it.viewType })
        assertEquals("Digitalpässe", textOf(row("Digitalpässe"), R.id.simple_icon_caption))
        // The account row shows the user's email.
        assertEquals("nord@example.org", textOf(row("Konto"), R.id.username_text))
        val region = row("Ausgabe")
        assertEquals("Nordausgabe", textOf(region, R.id.region_info_headline))
        region.performClick()
        val picker = shadowOf(screen).nextStartedActivity
        assertEquals(RegionPickerActivity::class.java.name, picker.component!!.className)
        // The default of true shows that the extra is present: opened from this row, the picker is
        // told not to start another activity afterwards.
        assertEquals(false, picker.getBooleanExtra("should_start_next_activity", true))
        // Once tapped, Einstellungen takes the topaz caption colour.
        tap("Einstellungen")
        assertEquals(color(R.color.topaz), row("Einstellungen").requireViewById<TextView>(R.id.refactored_settings_caption).currentTextColor)
        // Logging out removes the user row in the background; the wait ends once it is gone.
        tap("Ausloggen")
        env.idleUntil { env.db().daoUser().getUserPlain() == null }
        assertNull(env.db().daoUser().getUserPlain())
    }

    @Test fun settingsRowOpensTheTopicsScreen() {
        open(extended = true)
        tap("Einstellungen")
        // The tap starts TopicsActivity.
        assertEquals(TopicsActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test fun userRowNoLongerShowsTheUserAfterLogout() {
        env.db().daoUser().insertUser(EntityUser("nord@example.org", "h-1001", "Nora", "Nordmann", null, null))
        open(extended = true)
        // The name text joins the first and last name without a space.
        assertEquals("NoraNordmann", textOf(row("Konto"), R.id.name_text))
        tap("Ausloggen")
        // After logout the row is bound again, with empty user and name texts.
        env.idleUntil { textOf(row("Konto"), R.id.name_text) == "" }
        assertEquals(listOf("", ""), listOf(R.id.username_text, R.id.name_text).map { textOf(row("Konto"), it) })
    }

    @Test fun regionPickedFromTheRegionRowShowsThereOnReturn() {
        env.repository().getRegionData(env.url("regions"), env.base)
        open(extended = true)
        // Regions are loaded but none is selected, so the headline is empty.
        assertEquals("", textOf(row("Ausgabe"), R.id.region_info_headline))
        row("Ausgabe").performClick()
        val picker = Robolectric.buildActivity(RegionPickerActivity::class.java, shadowOf(screen).nextStartedActivity).setup()
        env.idleUntil(500) { false }
        // Picks child 1, Südausgabe, in the picker built from the row's Intent.
        picker.get().requireViewById<RecyclerView>(R.id.region_recycler_view).getChildAt(1).performClick()
        // Taking the main screen through pause, stop, restart and resume is enough for the row to
        // show the new region.
        main.pause().stop().restart().resume()
        assertEquals("Südausgabe", textOf(row("Ausgabe"), R.id.region_info_headline))
    }
}
