package com.welvario.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.TheiaStorage
import app.util.setBannerJumpTime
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
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Coloured diamonds: the search with its filter popups, the detail with its 4C pages, the rare-diamond gallery. */
@RunWith(RobolectricTestRunner::class)
class ColouredDiamondTest {
    private val phone = "13800138000"

    @Before
    fun setUp() {
        startBackend()
        setBannerJumpTime(0)
        Unicorn.reset()
        TheiaStorage.setToken(BackendServer.issueToken(phone))
    }

    /** Taps the home navigation entry named [name], as a person would. */
    private fun openFromHome(name: String): MainActivity {
        val main = mainScreen()
        val nav = main.findViewById<RecyclerView>(R.id.rv_navigation2)
        assertTrue(idleUntil { runFrames(1); (nav.adapter as HomeNavigation2Adapter).data.any { it.name == name } })
        runFrames()
        val position = (nav.adapter as HomeNavigation2Adapter).data.indexOfFirst { it.name == name }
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

    private fun searchShows(main: MainActivity, vararg ids: Int) = idleUntil { runFrames(1); listed(main) == ids.toList() }

    @Test
    fun theSearchListsTheSpotColouredDiamondsAndAColourPopupFiltersThem() {
        val main = openFromHome("彩钻")
        assertTrue(shows(main, "彩钻"))
        assertTrue(searchShows(main, 40001, 40002, 40003, 40004, 40005))
        assertEquals("1", BackendServer.lastRequest("diamondsfront/getColorDiamondList")!!.data.get("diamondType").asString)

        main.findViewById<View>(R.id.ll_color).performClick()
        runFrames()
        row(main, "粉色")!!.performClick()
        runFrames()
        row(main, "黄色")!!.performClick()
        tap(main.findViewById(R.id.filter_confirm))
        assertTrue(searchShows(main, 40001, 40002, 40005))
        assertEquals("YELLOW-PINK", BackendServer.lastRequest("diamondsfront/getColorDiamondList")!!.data.get("paramTonal").asString)
        assertEquals("黄色,粉色", main.findViewById<TextView>(R.id.tv_filter_color).text.toString())
    }

    @Test
    fun aRowOpensTheDiamondWithItsHuesAndItsFourCPages() {
        val main = openFromHome("彩钻")
        assertTrue(searchShows(main, 40001, 40002, 40003, 40004, 40005))
        tap(row(main, "心形")!!)
        assertTrue(shows(main, "彩钻详情"))
        assertTrue(shows(main, "心形 1.02ct FANCY INTENSE PINK"))
        assertTrue(shows(main, "GIA 2215501001"))
        assertTrue(shows(main, "浓彩粉"))
        assertTrue("the user's coupon lowers the price", shows(main, "券后价¥157700"))

        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        assertEquals(listOf("重量", "净度", "切工"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        (tabs.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        assertTrue("the clarity page, the pager as tall as it", shows(main, "VS1-VS2"))
    }
}
