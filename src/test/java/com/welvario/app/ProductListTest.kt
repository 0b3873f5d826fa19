package com.welvario.app

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.util.TheiaStorage
import app.util.setBannerJumpTime
import backend.BackendServer
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.welvario.app.bean.BannerBean
import com.welvario.app.bean.RecommendBean
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.fragment.home.DiamondPatternFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The ring settings, couple rings and jewellery lists, opened from the home tab's category row. */
@RunWith(RobolectricTestRunner::class)
class ProductListTest {

    @Before
    fun setUp() {
        startBackend()
        TheiaStorage.setToken(BackendServer.issueToken("13800138000"))
    }

    /** The home tab, then a tap on the category entry named [name] (its banner code picks the screen). */
    private fun fromHome(name: String): MainActivity {
        val main = mainScreen()
        val nav = main.findViewById<RecyclerView>(R.id.rv_navigation2)
        assertTrue(idleUntil { runFrames(1); (nav.adapter?.itemCount ?: 0) > 0 })
        val position = (nav.adapter as BaseQuickAdapter<BannerBean, *>).data.indexOfFirst { it.name == name }
        setBannerJumpTime(0)
        nav.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        runFrames()
        return main
    }

    /** The product names the list [id] holds once it shows [expected] and has asked for its last page, in order. */
    private fun listed(main: MainActivity, id: Int, expected: List<String>): List<String> {
        var names = emptyList<String>()
        idleUntil {
            runFrames(1)
            val adapter = main.findViewById<RecyclerView>(id).adapter as BaseQuickAdapter<RecommendBean, *>
            names = adapter.data.map { it.name }
            names == expected && adapter.loadMoreModule.loadMoreStatus == LoadMoreStatus.End
        }
        return names
    }

    private fun search() = BackendServer.lastRequest("prod/queryProdByCriteria")!!.data

    /** Taps the view that shows [text] (in the open menu if there is one), or its clickable parent. */
    private fun pick(main: MainActivity, text: String) {
        assertTrue(text, idleUntil { runFrames(1); pickable(main, text) != null })
        pickable(main, text)!!.performClick()
        runFrames()
    }

    private fun pickable(main: MainActivity, text: String): View? {
        fun find(v: View): View? = when {
            v.visibility != View.VISIBLE -> null
            v is TextView && v.text.toString() == text -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        val found = (if (dialog != null) find(dialog.window!!.decorView) else null) ?: find(main.window.decorView) ?: return null
        var v: View = found
        while (!v.isClickable && v.parent is View) v = v.parent as View
        return v
    }

    /** Opens the filter drawer with its button; the frames drive the drawer's slide (as a device's drawing does). */
    private fun openFilter(main: MainActivity) {
        main.findViewById<View>(R.id.cl_filter).performClick()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        assertTrue(idleUntil { runFrames(1); drawer.computeScroll(); drawer.isDrawerOpen(Gravity.END) })
    }

    /** The ring settings' filter menus open 500 ms (real time) apart, as a person taps. */
    private fun waitOutMenuThrottle(main: MainActivity) {
        val screen = (main.supportFragmentManager.findFragmentById(R.id.host_fragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment as DiamondPatternFragment
        idleUntil { System.currentTimeMillis() >= screen.lastClickTime + 500 }
    }

    @Test
    fun theRingSettingsListFiltersByTheCategorysAttributes() {
        val main = fromHome("戒托")
        assertTrue(shows(main, "戒托款式"))
        assertEquals(listOf("皇冠 六爪戒托 18K白金", "缠绕 铂金戒托"), listed(main, R.id.rv_diamond_select, listOf("皇冠 六爪戒托 18K白金", "缠绕 铂金戒托")))
        assertEquals(1, BackendServer.lastRequest("prod/queryAttrOnListByCategory")!!.data.get("prodCategoryId").asInt)
        assertTrue(shows(main, "副钻"))

        pick(main, "副钻")
        pick(main, "有副钻")
        assertEquals(listOf("缠绕 铂金戒托"), listed(main, R.id.rv_diamond_select, listOf("缠绕 铂金戒托")))
        assertEquals("WITH", search().get("auxiliaryDrill").asString)
        waitOutMenuThrottle(main)
        pick(main, "形状")
        pick(main, "圆形")
        assertTrue(shows(main, "抱歉，未找到相关结果～"))
        waitOutMenuThrottle(main)
        pick(main, "有副钻")
        pick(main, "不限")
        assertEquals(listOf("皇冠 六爪戒托 18K白金"), listed(main, R.id.rv_diamond_select, listOf("皇冠 六爪戒托 18K白金")))
        assertEquals("", search().get("auxiliaryDrill").asString)
        assertEquals("ROUND", search().get("shape").asString)
    }

    @Test
    fun theCoupleRingsSwitchBetweenMenAndWomenAndFilterInTheDrawer() {
        val main = fromHome("对戒")
        assertTrue(shows(main, "对戒"))
        assertEquals(listOf("简约 18K黄金男戒"), listed(main, R.id.rv_ring, listOf("简约 18K黄金男戒")))
        assertEquals(5, search().get("prodCategoryId").asInt)

        pick(main, "女戒")
        assertEquals(listOf("经典六爪 18K白金钻戒 50分", "星河 铂金群镶钻戒"), listed(main, R.id.rv_ring, listOf("经典六爪 18K白金钻戒 50分", "星河 铂金群镶钻戒")))
        openFilter(main)
        pick(main, "铂金")
        assertEquals(listOf("星河 铂金群镶钻戒"), listed(main, R.id.rv_ring, listOf("星河 铂金群镶钻戒")))
        assertEquals(listOf("PT950"), search().get("attrValueCodeList").asJsonArray.map { it.asString })
        pick(main, "重置")
        assertEquals(2, listed(main, R.id.rv_ring, listOf("经典六爪 18K白金钻戒 50分", "星河 铂金群镶钻戒")).size)

        main.findViewById<View>(R.id.cl_price).performClick()
        assertEquals(listOf("星河 铂金群镶钻戒", "经典六爪 18K白金钻戒 50分"), listed(main, R.id.rv_ring, listOf("星河 铂金群镶钻戒", "经典六爪 18K白金钻戒 50分")))
        assertEquals(4, search().get("prodCategoryId").asInt)
    }

    @Test
    fun theJewelleryListsACategoryPerTabAndFiltersItsAttributes() {
        val main = fromHome("饰品")
        assertTrue(shows(main, "饰品"))
        val earrings = listOf("小钻石 耳钉 18K白金", "珍珠耳坠 18K黄金", "钻石耳圈 铂金")
        assertEquals(earrings, listed(main, R.id.rv_adornment, earrings))
        assertEquals(9, search().get("prodCategoryId").asInt)

        openFilter(main)
        pick(main, "18K黄金")
        assertEquals(listOf("珍珠耳坠 18K黄金"), listed(main, R.id.rv_adornment, listOf("珍珠耳坠 18K黄金")))
        pick(main, "确定")

        main.findViewById<View>(R.id.cl_neck).performClick()
        assertEquals(listOf("心形粉钻项链"), listed(main, R.id.rv_adornment, listOf("心形粉钻项链")))
        assertEquals(7, search().get("prodCategoryId").asInt)
        assertEquals("a new tab drops the last tab's filter", 0, search().get("attrValueCodeList").asJsonArray.size())
        assertEquals(7, BackendServer.lastRequest("prod/queryAttrOnListByCategory")!!.data.get("prodCategoryId").asInt)
    }

    @Test
    fun thePriceSortCyclesCheapestFirstDearestFirstAndUnsortedAndReachesTheRequest() {
        val main = fromHome("饰品")
        val earrings = listOf("小钻石 耳钉 18K白金", "珍珠耳坠 18K黄金", "钻石耳圈 铂金")
        assertEquals(earrings, listed(main, R.id.rv_adornment, earrings))
        assertNull("unsorted at first", search().get("isPrice"))
        val sort = main.findViewById<View>(R.id.cl_price)

        sort.performClick()
        val cheapest = listOf("珍珠耳坠 18K黄金", "小钻石 耳钉 18K白金", "钻石耳圈 铂金")
        assertEquals(cheapest, listed(main, R.id.rv_adornment, cheapest))
        assertEquals(0, search().get("isPrice").asInt)
        sort.performClick()
        assertEquals(cheapest.reversed(), listed(main, R.id.rv_adornment, cheapest.reversed()))
        assertEquals(1, search().get("isPrice").asInt)
        sort.performClick()
        assertEquals(earrings, listed(main, R.id.rv_adornment, earrings))
        assertNull(search().get("isPrice"))

        sort.performClick()
        listed(main, R.id.rv_adornment, cheapest)
        main.findViewById<View>(R.id.cl_finesse).performClick()
        assertTrue(idleUntil { search().get("prodCategoryId").asInt == 8 })
        assertNull("a new tab starts unsorted", search().get("isPrice"))
        assertEquals(listOf("转运珠手链 18K玫瑰金"), listed(main, R.id.rv_adornment, listOf("转运珠手链 18K玫瑰金")))
    }
}
