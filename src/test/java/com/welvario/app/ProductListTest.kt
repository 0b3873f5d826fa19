/*
 * Drives the home tab's product lists on a logged-in app and checks each one against the fake
 * backend. Each test opens a category with homeCategory, then taps menus, drawer chips, tabs or
 * the sort button. After each step, listed polls the named RecyclerView until its item names match
 * and no page is still loading. search reads the criteria the screen last sent to
 * prod/queryProdByCriteria, so its assertions only hold once listed or an idleUntil has let that
 * request go out. On the ring settings screen, a second filter menu is opened only after
 * waitOutMenuThrottle.
 */
package com.welvario.app

import android.view.Gravity
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.welvario.app.bean.RecommendBean
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.fragment.home.DiamondPatternFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The ring settings, couple rings and jewellery lists, opened from the home tab's category row. */
class ProductListTest : AppTest(loggedIn = true) {
    /** Asserts that the list [id] comes to hold [expected], in order, with no next page on its way. */
    private fun listed(main: MainActivity, id: Int, expected: List<String>) {
        // Kept outside the polled block so the failure message shows the last names seen rather
        // than an empty list.
        var names = emptyList<String>()
        // Each pass runs one frame so adapter updates and load-more callbacks get delivered.
        // Waiting for loading to stop keeps a later page from changing the list after the check
        // has passed.
        val shown = idleUntil {
            runFrames(1)
            // The cast assumes this list's adapter holds RecommendBean items; it is re-read on
            // each pass.
            val adapter = main.findViewById<RecyclerView>(id).adapter as BaseQuickAdapter<RecommendBean, *>
            names = adapter.data.map { it.name }
            names == expected && adapter.loadMoreModule.loadMoreStatus != LoadMoreStatus.Loading
        }
        assertTrue("$names", shown)
    }

    /**
     * The !! fails the test if no list request has been made yet; data is the request's JSON body.
     */
    private fun search() = BackendServer.lastRequest("prod/queryProdByCriteria")!!.data

    /** Opens the filter drawer with its button; the frames drive the drawer's slide (as a device's drawing does). */
    private fun openFilter(main: MainActivity) {
        main.findViewById<View>(R.id.cl_filter).performClick()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        // The drawer's slide only moves forward when computeScroll runs, so each pass calls it
        // after a frame before asking whether the end drawer is open.
        assertTrue(idleUntil { runFrames(1); drawer.computeScroll(); drawer.isDrawerOpen(Gravity.END) })
    }

    /** The ring settings' filter menus open 500 ms (real time) apart, as a person taps. */
    private fun waitOutMenuThrottle(main: MainActivity) {
        // The current screen is the nav host's primary fragment, which must be a
        // DiamondPatternFragment for this cast to hold.
        val screen = (main.supportFragmentManager.findFragmentById(R.id.host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment as DiamondPatternFragment
        // lastClickTime is compared with wall-clock time, not Robolectric's clock, so this waits
        // in real time. Its result is not asserted.
        idleUntil { System.currentTimeMillis() >= screen.lastClickTime + 500 }
    }

    @Test
    fun theRingSettingsListFiltersByTheCategorysAttributes() {
        val main = homeCategory("戒托")
        assertTrue(shows(main, "戒托款式"))
        listed(main, R.id.rv_diamond_select, listOf("皇冠 六爪戒托 18K白金", "缠绕 铂金戒托"))
        // The attribute menus are requested for the same category the list opened with.
        assertEquals(1, BackendServer.lastRequest("prod/queryAttrOnListByCategory")!!.data.get("prodCategoryId").asInt)
        assertTrue(shows(main, "副钻"))

        tapText(main, "副钻")
        tapText(main, "有副钻")
        // Choosing the option narrows the list to one product and sends auxiliaryDrill as WITH.
        listed(main, R.id.rv_diamond_select, listOf("缠绕 铂金戒托"))
        assertEquals("WITH", search().get("auxiliaryDrill").asString)
        waitOutMenuThrottle(main)
        tapText(main, "形状")
        tapText(main, "圆形")
        // Adding the round shape on top of WITH matches nothing, so the no-results text appears.
        assertTrue(shows(main, "抱歉，未找到相关结果～"))
        waitOutMenuThrottle(main)
        // The menu is reached here through the option text chosen earlier.
        tapText(main, "有副钻")
        tapText(main, "不限")
        listed(main, R.id.rv_diamond_select, listOf("皇冠 六爪戒托 18K白金"))
        // The unrestricted choice sends an empty string rather than dropping the field, and the
        // shape choice stays in the request.
        assertEquals("", search().get("auxiliaryDrill").asString)
        assertEquals("ROUND", search().get("shape").asString)
    }

    @Test
    fun theCoupleRingsSwitchBetweenMenAndWomenAndFilterInTheDrawer() {
        val main = homeCategory("对戒")
        assertTrue(shows(main, "对戒"))
        listed(main, R.id.rv_ring, listOf("简约 18K黄金男戒"))
        // The list opens on one tab, and its request carries that tab's category id.
        assertEquals(5, search().get("prodCategoryId").asInt)

        tapText(main, "女戒")
        // Switching tab reloads the list with the other tab's three products.
        listed(main, R.id.rv_ring, listOf("经典六爪 18K白金钻戒 50分", "星河 铂金群镶钻戒", "誓约 铂金对戒"))
        openFilter(main)
        tapText(main, "铂金")
        listed(main, R.id.rv_ring, listOf("星河 铂金群镶钻戒"))
        // The drawer chip is sent as its attribute code list, a single PT950 here.
        assertEquals(listOf("PT950"), search().get("attrValueCodeList").asJsonArray.map { it.asString })
        tapText(main, "重置")
        // Reset clears the chip and brings back the full list for this tab.
        listed(main, R.id.rv_ring, listOf("经典六爪 18K白金钻戒 50分", "星河 铂金群镶钻戒", "誓约 铂金对戒"))

        main.findViewById<View>(R.id.cl_price).performClick()
        val cheapest = listOf("星河 铂金群镶钻戒", "誓约 铂金对戒", "经典六爪 18K白金钻戒 50分")
        listed(main, R.id.rv_ring, cheapest)
        // Price sorting keeps the category of the tab now selected (4), not the one the screen
        // opened on (5).
        assertEquals(4, search().get("prodCategoryId").asInt)
    }

    @Test
    fun theJewelleryListsACategoryPerTabAndFiltersItsAttributes() {
        val main = homeCategory("饰品")
        assertTrue(shows(main, "饰品"))
        val earrings = listOf("小钻石 耳钉 18K白金", "珍珠耳坠 18K黄金", "钻石耳圈 铂金")
        listed(main, R.id.rv_adornment, earrings)
        assertEquals(9, search().get("prodCategoryId").asInt)

        openFilter(main)
        tapText(main, "18K黄金")
        listed(main, R.id.rv_adornment, listOf("珍珠耳坠 18K黄金"))
        // Confirming closes the drawer with the gold filter still applied.
        tapText(main, "确定")

        main.findViewById<View>(R.id.cl_neck).performClick()
        listed(main, R.id.rv_adornment, listOf("心形粉钻项链"))
        assertEquals(7, search().get("prodCategoryId").asInt)
        // Switching to another category tab resets the filter, so the request's attribute list is
        // empty.
        assertEquals("a new tab drops the last tab's filter", 0, search().get("attrValueCodeList").asJsonArray.size())
        // The filter attributes are fetched again for the new category.
        assertEquals(7, BackendServer.lastRequest("prod/queryAttrOnListByCategory")!!.data.get("prodCategoryId").asInt)
    }

    @Test
    fun thePriceSortCyclesCheapestFirstDearestFirstAndUnsortedAndReachesTheRequest() {
        val main = homeCategory("饰品")
        val earrings = listOf("小钻石 耳钉 18K白金", "珍珠耳坠 18K黄金", "钻石耳圈 铂金")
        listed(main, R.id.rv_adornment, earrings)
        // The isPrice field is absent from the request until the sort is tapped.
        assertNull("unsorted at first", search().get("isPrice"))
        val sort = main.findViewById<View>(R.id.cl_price)

        // Read once so each sortBy call waits on the same load-more module.
        val more = (main.findViewById<RecyclerView>(R.id.rv_adornment).adapter as BaseQuickAdapter<*, *>).loadMoreModule
        /** Taps the sort; the list is asked for again with [isPrice] (null: unsorted), and loaded. */
        fun sortBy(isPrice: Int?) {
            sort.performClick()
            // Each tap moves one step through the cycle: 0, then 1, then absent, then 0 again.
            assertTrue("isPrice $isPrice", idleUntil { search().get("isPrice")?.asInt == isPrice })
            // The answer is received before frames run, so the list has finished loading when the
            // status check passes.
            awaitRequests()
            assertTrue(idleUntil { runFrames(1); more.loadMoreStatus != LoadMoreStatus.Loading })
        }
        sortBy(0)
        sortBy(1)
        sortBy(null)

        // Sorting again just before the tab switch shows that the new tab drops the sort.
        sortBy(0)
        main.findViewById<View>(R.id.cl_finesse).performClick()
        assertTrue(idleUntil { search().get("prodCategoryId").asInt == 8 })
        assertNull("a new tab starts unsorted", search().get("isPrice"))
        listed(main, R.id.rv_adornment, listOf("转运珠手链 18K玫瑰金"))
    }
}
