/*
 * Exercises the diamond search screen opened from the home navigation grid, its filter page, and
 * the free-text search by GIA number or ring-setting name, all against BackendServer's data and
 * recorded requests. The helpers read results back from two sides. carats() reads the labels of
 * the bound rows, and lastList() reads the data of the newest list request, so tests assert both
 * what is shown and what was asked for. pick() and selected() run frames because the filter grids
 * redraw after each tap. filter() must wait for the list's loading dialog to close before it can
 * tap. Search tests drive the input's keyboard search action and read the flow-layout history.
 */
package com.welvario.app

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.DiamondConfig
import app.util.TheiaStorage
import backend.BackendServer
import backend.LooseDiamond
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.jaygoo.widget.RangeSeekBar
import com.welvario.app.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The white-diamond search (banner code 1011), its filter and the GIA / ring-setting search. */
class DiamondSearchTest : AppTest(loggedIn = true) {
    /** Opens the white-diamond search from the home page's "裸钻" entry (code 1011). */
    private fun diamondSearch(): MainActivity {
        val main = mainScreen()
        val nav = main.findViewById<RecyclerView>(R.id.rv_navigation2)
        // The grid's first cell is bound only after a frame, so the wait runs frames until
        // position 0 has a holder.
        assertTrue(idleUntil { runFrames(1); nav.findViewHolderForAdapterPosition(0) != null })
        tap(nav.findViewHolderForAdapterPosition(0)!!.itemView)
        assertTrue(shows(main, "裸钻搜索"))
        return main
    }

    /** The carat labels of the listed diamonds, in list order. */
    private fun carats(main: MainActivity): List<String> {
        runFrames()
        val list = main.findViewById<RecyclerView>(R.id.rv_search_one)
        // Off-screen positions have no view holder and mapNotNull drops them, so the result lists
        // bound rows only and can be shorter than the adapter data.
        return (list.adapter as BaseQuickAdapter<*, *>).data.indices.map { list.findViewHolderForAdapterPosition(it) }
            .mapNotNull { it?.itemView?.findViewById<TextView>(R.id.ds_name)?.text?.toString() }
    }

    /**
     * Reads the data object of the newest list request; the !! fails the test if none was sent.
     */
    private fun lastList() = BackendServer.lastRequest("diamondsfront/getDiamondList")!!.data

    @Test
    fun theDiamondEntryListsTheGlobalTabThenTheSpotTabAndPagesOn() {
        // Worked count: these 20 global diamonds plus the 3 already seeded on that tab give the 23
        // in the tab title.
        repeat(20) { BackendServer.state.diamonds.add(LooseDiamond(id = 31000 + it, shapeName = "圆形", weight = 0.4, color = "F", price = 9000.0 + it)) }
        val main = diamondSearch()
        val decor = main.findViewById<View>(R.id.decor)
        // One click on the guide overlay hides it and clears the stored search splash flag.
        assertEquals("the guide overlay shows the first time", View.VISIBLE, decor.visibility)
        decor.performClick()
        assertEquals(View.GONE, decor.visibility)
        assertFalse(TheiaStorage.isSearchSplash())

        assertTrue(shows(main, "预定全球钻23颗"))
        assertTrue(shows(main, "精选现货2颗"))
        // diamondType 2 is the global tab's query and 1 is the spot tab's, as the later tab switch
        // shows.
        assertEquals("2", lastList().get("diamondType").asString)
        // The first page holds 20 of the 23; scrolling to its last row loads page 2 with the
        // remaining 3.
        assertEquals(20, (main.findViewById<RecyclerView>(R.id.rv_search_one).adapter as BaseQuickAdapter<*, *>).data.size)
        val list = main.findViewById<RecyclerView>(R.id.rv_search_one)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        assertTrue("the next page follows at the end", idleUntil { runFrames(1); (list.adapter as BaseQuickAdapter<*, *>).data.size == 23 })
        assertEquals(2, BackendServer.lastRequest("diamondsfront/getDiamondList")!!.body.getAsJsonObject("page").get("currentPage").asInt)

        main.findViewById<View>(R.id.ll_concentration).performClick()
        assertTrue(idleUntil { carats(main) == listOf("0.52CT", "2.01CT") })
        assertEquals("1", lastList().get("diamondType").asString)
        // Two rows are fewer than a page, yet the list still asks for the next page, and the empty
        // reply sets the load-more status to End.
        assertTrue("the short page asks for the next, which is empty", idleUntil { runFrames(1); (list.adapter as BaseQuickAdapter<*, *>).loadMoreModule.loadMoreStatus == LoadMoreStatus.End })
        val loads = BackendServer.requests("diamondsfront/getDiamondList").size
        main.findViewById<View>(R.id.ll_concentration).performClick()
        runFrames()
        // Counting requests before and after the second tap proves that an already loaded tab is
        // not fetched again.
        assertEquals("the tab shown again loads nothing", loads, BackendServer.requests("diamondsfront/getDiamondList").size)
    }

    @Test
    fun theCaratAndPriceSortsStartRisingAlternateAndExcludeEachOther() {
        val main = diamondSearch()
        assertTrue(idleUntil { carats(main) == listOf("1.01CT", "0.71CT", "1.5CT") })
        fun sortBy(id: Int, carat: String, price: String) {
            main.findViewById<View>(id).performClick()
            // Trace: the carat sort sends 0, then 1. The price sort then starts at 0 with carat
            // sent empty. Carat comes back as 0 with price empty, and the next price tap sends 1.
            // So each sort alternates its own value and blanks the other.
            assertTrue("the list is asked for again, carat $carat, price $price", idleUntil { lastList().let { it.get("isCaratNew").asString == carat && it.get("isPriceNew").asString == price } })
            // Waiting for the loading dialog to close keeps the next click from landing while the
            // modal dialog blocks taps.
            assertTrue("and loaded", idleUntil { !ShadowDialog.getLatestDialog().isShowing })
        }
        sortBy(R.id.filter_type_one, "0", "")
        sortBy(R.id.filter_type_one, "1", "")
        sortBy(R.id.filter_type_two, "", "0")
        sortBy(R.id.filter_type_one, "0", "")
        sortBy(R.id.filter_type_two, "", "1")
    }

    /** The filter page, opened from the diamond search once its list has come (till then its modal loading dialog keeps taps off it). */
    private fun filter(main: MainActivity) {
        // The guide overlay is clicked away before the wait for the list's loading dialog to
        // close.
        main.findViewById<View>(R.id.decor).performClick()
        assertTrue(idleUntil { !ShadowDialog.getLatestDialog().isShowing })
        tap(main.findViewById(R.id.filter_type_three))
        assertTrue(shows(main, "无奶咖"))
    }

    /** Taps the filter cell showing [text]; the grids redraw before the next tap. */
    private fun pick(main: MainActivity, text: String) {
        row(main, text)!!.performClick()
        // Two frames let the grids redraw, so the next tap and selected() see the new state.
        runFrames(2)
    }

    /** Whether the filter cell showing [text] is chosen (drawn in gold). */
    private fun selected(main: MainActivity, text: String): Boolean {
        runFrames(2)
        // Shape names sit in cells with filter_shape_item_name and every other option uses
        // filter_item_name; the gold text color #CDAD82 is the only sign of selection checked.
        return row(main, text)!!.findViewById<TextView>(if (text in DiamondConfig.shapeNames) R.id.filter_shape_item_name else R.id.filter_item_name)
            .currentTextColor == Color.parseColor("#CDAD82")
    }

    @Test
    fun theFilterIsSavedPostedToTheListAndRestoredWhenOpenedAgain() {
        val main = diamondSearch()
        filter(main)
        assertTrue("round is chosen at first", selected(main, "圆形"))
        pick(main, "心形")
        // One click on iv_one leaves isNomilk false in the request and goods_unselect drawn when
        // the filter reopens.
        main.findViewById<View>(R.id.iv_one).performClick()
        tap(main.findViewById(R.id.filter_confirm))

        assertTrue(idleUntil { carats(main) == listOf("1.01CT", "0.71CT") })
        // The chosen shapes are joined with a dash, here round then heart.
        assertEquals("圆形-心形", lastList().get("paramShape").asString)
        assertFalse(lastList().get("isNomilk").asBoolean)
        // The same value is saved in TheiaStorage, and the reopened filter then shows it.
        assertEquals("圆形-心形", TheiaStorage.getFilterData().paramShape)

        tap(main.findViewById(R.id.filter_type_three))
        assertTrue(shows(main, "无奶咖"))
        assertTrue(selected(main, "心形"))
        assertFalse(selected(main, "公主方"))
        assertEquals(R.mipmap.goods_unselect, shadowOf(main.findViewById<ImageView>(R.id.iv_one).drawable).createdFromResId)
    }

    @Test
    fun theSlidersShowPricesInThousandsAndCaratsAndTheCutGradesAreForRoundDiamondsOnly() {
        val main = diamondSearch()
        filter(main)
        val price = main.findViewById<RangeSeekBar>(R.id.sb_range_price)
        val weight = main.findViewById<RangeSeekBar>(R.id.sb_range_weight)
        fun boxes(kind: String) = listOf(R.id::class.java.getField("filter_${kind}_left"), R.id::class.java.getField("filter_${kind}_right"))
            .map { main.findViewById<EditText>(it.getInt(null)).text.toString() }
        // Worked values: progress 4.3 shows 5000, and the top thumb at 99.6 shows 无限.
        price.setProgress(4.3f, 99.6f)
        assertEquals(listOf("5000", "无限"), boxes("price"))
        // With the thumbs given in reversed order, 50 and 20, the boxes still read 21000 and then
        // 51000.
        price.setProgress(50f, 20f)
        assertEquals("crossed thumbs: the lower price goes left", listOf("21000", "51000"), boxes("price"))
        val low = main.findViewById<EditText>(R.id.filter_price_left)
        // Typed values apply on the Done action: 500 is raised to 1000, and 80000, being above the
        // current 51000, swaps places with it.
        low.setText("500")
        low.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(listOf("1000", "51000"), boxes("price"))
        low.setText("80000")
        low.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(listOf("51000", "80000"), boxes("price"))
        // Weight progress 33 shows 1.1, 100 shows 无限, 0 shows 0.1, and 66 shows 2.1.
        weight.setProgress(33f, 100f)
        assertEquals(listOf("1.1", "无限"), boxes("weight"))
        weight.setProgress(0f, 66f)
        assertEquals(listOf("0.1", "2.1"), boxes("weight"))
        // A lone dot parses as 0, which then shows as the lowest weight, 0.1.
        main.findViewById<EditText>(R.id.filter_weight_left).apply { setText("."); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        assertEquals("a lone dot is read as 0", listOf("0.1", "2.1"), boxes("weight"))

        pick(main, "圆钻")
        // Tapping 圆钻 picks the 3EX grades, so the first cut grade 完美 is selected along with it.
        assertTrue("3EX takes the first cut grade", selected(main, "完美"))
        pick(main, "圆钻")
        assertFalse("the chosen grade tapped again is cleared", selected(main, "圆钻"))
        pick(main, "异形钻")
        assertEquals("then another grade is the only one", listOf(false, true), listOf(selected(main, "圆钻"), selected(main, "异形钻")))
        pick(main, "圆钻")
        // Round is deselected and heart chosen, leaving only a fancy shape, so the round-only
        // grades are cleared and later refused with a toast.
        pick(main, "圆形")
        pick(main, "心形")
        assertFalse("a fancy shape drops the round-only grades", selected(main, "圆钻"))
        pick(main, "圆钻")
        assertEquals("切工参数仅适用于圆钻", ShadowToast.getTextOfLatestToast())
        assertFalse(selected(main, "圆钻"))
        // Reset so that the second toast check needs a new toast, not the one just shown.
        ShadowToast.reset()
        pick(main, "非常好")
        assertEquals("切工参数仅适用于圆钻", ShadowToast.getTextOfLatestToast())
        pick(main, "异形钻")
        assertTrue(selected(main, "异形钻"))

        tap(main.findViewById(R.id.filter_confirm))
        val saved = TheiaStorage.getFilterData()
        // The saved filter holds heart only; 2EX-N from 异形钻 with an empty cut, EX polish and
        // symmetry and N fluorescence; and both ranges set above, each joined with a dash.
        assertEquals(listOf("心形", "2EX-N", "", "EX", "EX", "N", "51000-80000", "0.1-2.1"),
            listOf(saved.paramShape, saved.paramKeyboard, saved.paramCut, saved.paramPolish, saved.paramSymmetry, saved.paramFluorescence, saved.price, saved.carat))
    }

    // ── Search by GIA number or ring-setting name ───────────────────────────────────────────

    private fun search(): MainActivity {
        val main = mainScreen()
        tap(main.findViewById(R.id.tv_search))
        assertTrue(shows(main, "取消"))
        return main
    }

    private fun MainActivity.searchFor(text: String) {
        findViewById<EditText>(R.id.search_input).setText(text)
        // The search runs on the keyboard's search action; setting the text alone sends nothing.
        findViewById<EditText>(R.id.search_input).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    private fun history(main: MainActivity): List<String> = main.findViewById<ViewGroup>(R.id.flow_layout).let { f -> (0 until f.childCount).map { (f.getChildAt(it) as TextView).text.toString() } }

    @Test
    fun aGiaNumberFindsItsDiamondAndARingSettingNameItsSettings() {
        val main = search()
        // Blank input is refused with a toast and sends no list request, so whitespace counts as
        // empty.
        main.searchFor("  ")
        assertEquals("请输入搜索条件", ShadowToast.getTextOfLatestToast())
        assertTrue(BackendServer.requests("diamondsfront/getDiamondList").isEmpty())

        main.searchFor("2141438171")
        assertTrue(idleUntil { row(main, "1.01CT") != null })
        // A GIA search sends an empty diamondType with the number in gia.
        assertEquals("", lastList().get("diamondType").asString)
        assertEquals("2141438171", lastList().get("gia").asString)
        tap(row(main, "1.01CT")!!)
        assertTrue(shows(main, "圆形  1.01克拉  D色  VVS1"))
        assertEquals(30001, main.nav().currentBackStackEntry!!.arguments!!.getInt("id"))
        main.onBackPressed()
        assertTrue(shows(main, "取消"))

        tap(main.findViewById(R.id.tv_name_layout))
        // The mode menu's 戒托 entry changes the hint and sends later searches to the product query
        // with category 1.
        textView(main.window.decorView, "戒托")!!.performClick()
        assertEquals("请输入完整的戒托名称", main.findViewById<EditText>(R.id.search_input).hint.toString())
        main.searchFor("戒托")
        assertTrue(shows(main, "缠绕 铂金戒托"))
        assertTrue(shows(main, "皇冠 六爪戒托 18K白金"))
        assertEquals(1, BackendServer.lastRequest("prod/queryProdByCriteria")!!.data.get("prodCategoryId").asInt)

        tap(row(main, "皇冠 六爪戒托 18K白金")!!)
        assertTrue(idleUntil { main.nav().currentDestination!!.id == R.id.DiamondPatternDetailFragment })
        val args = main.nav().currentBackStackEntry!!.arguments!!
        assertEquals(107, args.getInt("prodId"))
        // The setting detail receives prodId 107 and a selection map of three codes for the chosen
        // row.
        assertEquals(mapOf("Material" to "18KW", "DiamondsShape" to "ROUND", "AuxiliaryDrill" to "NONE"), args.getBundle("codeBundle")!!.getSerializable("selectMap"))
    }

    @Test
    fun theHistoryPutsNewTermsFirstKeepsTenLeavesRepeatsInPlaceAndATapSearchesWithoutRecording() {
        val main = search()
        (0..10).forEach { main.searchFor("GIA$it") }
        // Worked: eleven searches, GIA0 to GIA10, keep the newest ten, GIA10 down to GIA1, and
        // GIA0 is dropped.
        assertEquals((10 downTo 1).map { "GIA$it" }, history(main))
        // Repeating GIA5 leaves it where it is instead of moving it to the front.
        main.searchFor("GIA5")
        assertEquals((10 downTo 1).map { "GIA$it" }, history(main))

        // Child 7 of GIA10 down to GIA1 is GIA3; the tap fills the box and searches but does not
        // record the term.
        main.findViewById<ViewGroup>(R.id.flow_layout).getChildAt(7).performClick()
        assertEquals("GIA3", main.findViewById<EditText>(R.id.search_input).text.toString())
        // Every search must have reached the backend before the stored history is checked: the 11
        // typed ones, the GIA5 repeat and the tapped GIA3. Sorting ignores arrival order.
        assertTrue("every search has come, the tap's for GIA3", idleUntil { BackendServer.requests("diamondsfront/getDiamondList").map { it.data.get("gia").asString }.sorted() == ((0..10).map { "GIA$it" } + "GIA5" + "GIA3").sorted() })
        assertEquals((10 downTo 1).map { "GIA$it" }, TheiaStorage.getSearchHistory())

        // Delete empties both the shown history and the stored one.
        main.findViewById<View>(R.id.iv_delete_search).performClick()
        assertEquals(emptyList<String>(), history(main))
        assertEquals(emptyList<String>(), TheiaStorage.getSearchHistory())
    }
}
