/*
 * Drives the coloured-diamond search, its detail page and the rare-diamond gallery through the
 * real screens under Robolectric, against a backend whose recorded requests and stored state the
 * tests read back. Each test enters through a home navigation entry picked by its name and waits
 * until the search adapter holds the expected ids. It then taps filters, rows or tabs and checks
 * both what the screen shows and the last request sent to an endpoint such as
 * diamondsfront/getColorDiamondList. The helpers keep no state of their own beyond the activity
 * passed to them.
 */
package com.welvario.app

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.google.android.material.tabs.TabLayout
import com.qiyukf.unicorn.api.Unicorn
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.adapter.ColoredDiamondSearchAdapter
import com.welvario.app.ui.adapter.HomeNavigation2Adapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Coloured diamonds: the search with its filter popups, the detail with its 4C pages, the rare-diamond gallery. */
class ColouredDiamondTest : AppTest(loggedIn = true) {
    @Before
    fun setUp() {
        // Reset before each test so the lastConsultSource checked by the gallery inquiry can only
        // come from that test's own tap.
        Unicorn.reset()
    }

    /** Taps the home navigation entry named [name], as a person would. */
    private fun openFromHome(name: String, main: MainActivity = mainScreen()): MainActivity {
        val nav = main.findViewById<RecyclerView>(R.id.rv_navigation2)
        // The navigation list fills asynchronously, so the entry is waited for frame by frame;
        // asserting the wait makes a missing entry fail here rather than giving indexOfFirst's -1
        // below.
        assertTrue(idleUntil { runFrames(1); (nav.adapter as HomeNavigation2Adapter).data.any { it.name == name } })
        runFrames()
        val position = (nav.adapter as HomeNavigation2Adapter).data.indexOfFirst { it.name == name }
        // Scrolling first lets the row bind, because findViewHolderForAdapterPosition returns null
        // for a position that has no bound holder, and the !! below would throw.
        nav.scrollToPosition(position)
        runFrames()
        tap(nav.findViewHolderForAdapterPosition(position)!!.itemView)
        runFrames()
        return main
    }

    private fun texts(main: MainActivity, id: Int): List<String> =
        visibleTexts(main.findViewById<RecyclerView>(id)).toList()

    /** The diamonds the search lists, top to bottom (by id). */
    private fun listed(main: MainActivity) =
        (main.findViewById<RecyclerView>(R.id.rv_search_one).adapter as ColoredDiamondSearchAdapter).data.map { it.id }

    /**
     * Compares the whole id list in order, so an extra, missing or reordered diamond keeps the
     * wait going; runFrames(1) on each poll lets the rebound list lay out.
     */
    private fun searchShows(main: MainActivity, vararg ids: Int) = idleUntil { runFrames(1); listed(main) == ids.toList() }

    @Test
    fun theSearchListsTheSpotColouredDiamondsAndAColourPopupFiltersThem() {
        val main = openFromHome("彩钻")
        assertTrue(shows(main, "彩钻"))
        assertTrue(searchShows(main, 40001, 40002, 40003, 40004, 40005))
        // The first, unfiltered load sends diamondType "1".
        assertEquals("1", BackendServer.lastRequest("diamondsfront/getColorDiamondList")!!.data.get("diamondType").asString)

        main.findViewById<View>(R.id.ll_color).performClick()
        runFrames()
        // Pink is tapped before yellow, yet the request carries YELLOW-PINK and the label lists
        // yellow first, so neither follows the order of the taps.
        row(main, "粉色")!!.performClick()
        runFrames()
        row(main, "黄色")!!.performClick()
        tap(main.findViewById(R.id.filter_confirm))
        assertTrue(searchShows(main, 40001, 40002, 40005))
        assertEquals("YELLOW-PINK", BackendServer.lastRequest("diamondsfront/getColorDiamondList")!!.data.get("paramTonal").asString)
        assertEquals("黄色,粉色", main.findViewById<TextView>(R.id.tv_filter_color).text.toString())
    }

    @Test
    fun theFullFilterNarrowsTheSearchWhenItComesBack() {
        val main = openFromHome("彩钻")
        assertTrue(searchShows(main, 40001, 40002, 40003, 40004, 40005))
        // filter_type_three opens the full filter, recognised by its fluorescence heading
        // appearing.
        tap(main.findViewById(R.id.filter_type_three))
        assertTrue(shows(main, "荧光"))
        row(main, "粉色")!!.performClick()
        runFrames()
        row(main, "VS1")!!.performClick()
        runFrames()
        tap(main.findViewById(R.id.filter_confirm))

        // Colour plus clarity leaves only 40001; the request carries both paramTonal and
        // paramClarity, while only the colour reaches the colour label.
        assertTrue(searchShows(main, 40001))
        val request = BackendServer.lastRequest("diamondsfront/getColorDiamondList")!!.data
        assertEquals("PINK", request.get("paramTonal").asString)
        assertEquals("VS1", request.get("paramClarity").asString)
        assertEquals("粉色", main.findViewById<TextView>(R.id.tv_filter_color).text.toString())
    }

    @Test
    fun aRowOpensTheDiamondWithItsHuesAndItsFourCPages() {
        // Built by hand instead of through mainScreen so that the controller is kept for
        // recreate() further down.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = openFromHome("彩钻", screen.get())
        assertTrue(searchShows(main, 40001, 40002, 40003, 40004, 40005))
        tap(row(main, "心形")!!)
        assertTrue(shows(main, "彩钻详情"))
        assertTrue(shows(main, "心形 1.02ct FANCY INTENSE PINK"))
        assertTrue(shows(main, "GIA 2215501001"))
        assertTrue(shows(main, "浓彩粉"))
        assertTrue("the user's coupon lowers the price", shows(main, "券后价¥157700"))

        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        // The tab views sit inside the TabLayout's first child, a ViewGroup, so getChildAt(1) on
        // it is the second tab.
        assertEquals(listOf("重量", "净度", "切工"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        (tabs.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        assertTrue("the clarity page, the pager as tall as it", shows(main, "VS1-VS2"))
        // recreate() replaces the activity, so screen.get() is fetched again afterwards; main
        // still points at the old instance.
        screen.recreate()
        assertTrue(shows(screen.get(), "心形 1.02ct FANCY INTENSE PINK"))
        (screen.get().findViewById<TabLayout>(R.id.tab_layout).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        assertTrue("the pages come back with their tabs when the screen turns", shows(screen.get(), "VS1-VS2"))
    }

    @Test
    fun theRareDiamondGalleryListsItsCategoryAndItsInquiryOpensAChat() {
        val main = openFromHome("稀有钻石")
        assertTrue(shows(main, "稀有钻石鉴赏"))
        assertTrue(shows(main, "艳彩粉钻 1.02克拉"))
        // The gallery asks queryProdByCriteria for product category 6.
        assertEquals(6, BackendServer.lastRequest("prod/queryProdByCriteria")!!.data.get("prodCategoryId").asInt)
        row(main, "艳彩粉钻 1.02克拉")!!.findViewById<View>(R.id.iv_click_inquiry).performClick()
        // Waited for rather than read at once, since the tap's effect on the recorded consult may
        // arrive asynchronously.
        assertTrue(idleUntil { Unicorn.lastConsultSource?.title == "彩钻" })
    }

    @Test
    fun aLikeInTheGalleryCountsOnTheBackendAndASecondTapTakesItBack() {
        val main = openFromHome("稀有钻石")
        assertTrue(shows(main, "艳彩粉钻 1.02克拉"))
        fun row() = row(main, "艳彩粉钻 1.02克拉")!!
        // row() is looked up afresh on every call because the list rebinds after each like;
        // liked() waits until the count and the heart's visibility match together.
        fun liked(count: String, heart: Int) = idleUntil {
            runFrames(1)
            row().findViewById<TextView>(R.id.zan_count).text == count && row().findViewById<View>(R.id.iv_praise).visibility == heart
        }
        val userId = BackendServer.user(phone)!!.id
        // Product 201 is read from backend state, so the like is checked in the stored zanUserIds
        // and not only on screen.
        val pink = BackendServer.state.products.first { it.id == 201 }
        // The like count starts at 2 with iv_praise visible; one tap should give 3 with it gone,
        // and a second tap brings back 2.
        assertTrue(liked("2", View.VISIBLE))

        row().findViewById<View>(R.id.ll_praise).performClick()
        assertTrue("the liked heart shows", liked("3", View.GONE))
        assertTrue(userId in pink.zanUserIds)
        row().findViewById<View>(R.id.ll_praise).performClick()
        assertTrue(liked("2", View.VISIBLE))
        assertFalse(userId in pink.zanUserIds)
    }

    @Test
    @Config(qualifiers = "h640dp")
    fun theWeightPopupKeepsOneUnbrokenRangeAndShowsItAgainWhenReopened() {
        val main = openFromHome("彩钻")
        assertTrue(searchShows(main, 40001, 40002, 40003, 40004, 40005))
        fun tapItem(label: String) {
            row(main, label)!!.performClick()
            runFrames()
        }
        fun selected() = listOf("0 - 0.5 CT", "2 - 2.5 CT", "2.5 - 3 CT", "3CT以上").filter {
            // A row counts as chosen when its name is drawn in #CDAD82; the selection is read from
            // this colour.
            row(main, it)!!.findViewById<TextView>(R.id.filter_item_name).currentTextColor == Color.parseColor("#CDAD82")
        }
        main.findViewById<View>(R.id.ll_carat).performClick()
        runFrames()
        tapItem("2 - 2.5 CT")
        // With 2 - 2.5 chosen, adding 0 - 0.5 would leave a gap, so the popup refuses it with a
        // toast.
        tapItem("0 - 0.5 CT")
        assertEquals("a pick apart from the range is refused", "选中范围应是连续的", ShadowToast.getTextOfLatestToast())
        tapItem("2.5 - 3 CT")
        tapItem("3CT以上")
        // Clearing the earlier toast proves that the next one comes from trying to drop 2.5 - 3
        // out of the middle of the range.
        ShadowToast.reset()
        tapItem("2.5 - 3 CT")
        assertEquals("the middle cannot be dropped", "选中范围应是连续的", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("2 - 2.5 CT", "2.5 - 3 CT", "3CT以上"), selected())

        tap(main.findViewById(R.id.filter_confirm))
        assertTrue(searchShows(main, 40005))
        // The range from 2 - 2.5 up to 3CT以上 is labelled "2-", with no upper end.
        assertEquals("2-", main.findViewById<TextView>(R.id.tv_filter_carat).text.toString())
        main.findViewById<View>(R.id.ll_carat).performClick()
        runFrames()
        assertEquals("the stored range is selected again", listOf("2 - 2.5 CT", "2.5 - 3 CT", "3CT以上"), selected())
    }

    @Test
    fun thePriceAndDiscountSortsToggleAndClearEachOther() {
        val main = openFromHome("彩钻")
        assertTrue(searchShows(main, 40001, 40002, 40003, 40004, 40005))
        /** Taps [id]; the list is asked for again with the price sort [isPrice] and the discount sort [isCarat] (null: none), and loaded. */
        fun sortBy(id: Int, isPrice: Boolean?, isCarat: Boolean?) {
            main.findViewById<View>(id).performClick()
            assertTrue("isPrice $isPrice, isCarat $isCarat", idleUntil {
                // Reads isPrice and isCarat from the last list request, with an absent key
                // becoming null, and waits until both match what is expected.
                BackendServer.lastRequest("diamondsfront/getColorDiamondList")!!.data.let { r -> listOf("isPrice", "isCarat").map { r.get(it)?.asBoolean } } == listOf(isPrice, isCarat)
            })
            // Each sort also waits for the latest dialog to close, so the next tap lands only
            // after the list has loaded.
            assertTrue(idleUntil { !ShadowDialog.getLatestDialog().isShowing })
        }
        // The first tap on the price sort sends false and the second sends true; the discount sort
        // drops the price sort, and the price sort then drops the discount sort and starts again
        // at false.
        sortBy(R.id.filter_type_one, false, null)
        sortBy(R.id.filter_type_one, true, null)
        sortBy(R.id.filter_type_two, null, false)
        sortBy(R.id.filter_type_one, false, null)
    }
}
