/*
 * Drives the address screens through the main activity against the local backend: each test issues
 * a token for a phone number, opens the Mine tab and taps through settings to the list. Pickers
 * are bottom-menu dialogs found through ShadowDialog. A save is checked by toasts and screen text,
 * and also by the addresses the backend stored for the user. The default phone's user has one
 * address, and the other number used has none.
 */
package com.welvario.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.NavigationHelper
import app.util.TheiaStorage
import backend.BackendServer
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.adapter.AddressAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Shipping addresses, from the settings: the list, adding one, editing one, and the form's rules. */
class AddressTest : AppTest() {
    /** Mine tab → settings → the address list, as the user taps through. */
    private fun addressList(asPhone: String = phone): Activity {
        // The token decides which user's addresses the backend returns.
        TheiaStorage.setToken(BackendServer.issueToken(asPhone))
        val main = mainScreen(Intent().putExtra("index", 3))
        // Each step asserts the next screen's text, so a broken navigation fails at that step.
        tap(main.findViewById(R.id.iv_setting))
        assertTrue(shows(main, "收货地址"))
        tap(main.findViewById(R.id.rl_address))
        assertTrue(shows(main, "新增地址"))
        return main
    }



    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Picks [item] in the bottom menu that the tap opened. */
    private fun pick(item: String) {
        // Renders one frame per try until the latest dialog is showing and contains the item; the
        // item is the failure message.
        assertTrue(item, idleUntil { runFrames(1); ShadowDialog.getLatestDialog()?.let { it.isShowing && item in visibleTexts(it.window!!.decorView) } == true })
        // Depth-first search for the first TextView whose text equals the item exactly; a miss
        // gives null, and the !! below fails the test.
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == item -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        find(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick()
        // the next menu opens only 500 ms (real time) after the last one
        Thread.sleep(500)
    }

    /**
     * Leaves province, city and area as they are; those are picked through the menus.
     */
    private fun fillAndSave(activity: Activity, name: String, phoneNum: String, detail: String) {
        activity.findViewById<EditText>(R.id.et_address_userName).setText(name)
        activity.findViewById<EditText>(R.id.et_address_phone).setText(phoneNum)
        activity.findViewById<EditText>(R.id.et_address_detail).setText(detail)
        activity.findViewById<View>(R.id.tv_address_save).performClick()
    }

    @Test
    fun theListShowsTheUsersAddresses() {
        val main = addressList()
        assertTrue(shows(main, "广东省深圳市南山区科技园南区 8 栋 1201"))
        assertTrue(shows(main, "林晓雨"))
        // Exactly one entry in the adapter, not only a match on screen.
        assertEquals(1, (main.findViewById<RecyclerView>(R.id.rv_address).adapter as AddressAdapter).data.size)
    }

    @Test
    fun aUserWithoutAddressesSeesTheEmptyView() {
        val main = addressList("13912345678")
        assertTrue(shows(main, "您还没有收货地址哦～"))
        // The list container is hidden, not just empty.
        assertEquals(View.GONE, main.findViewById<View>(R.id.swipeLayout).visibility)
    }

    @Test
    fun aNewAddressIsPickedProvinceCityAreaSavedAndListed() {
        val main = addressList()
        tap(main.findViewById(R.id.toolbar_right))
        assertTrue(shows(main, "新增地址"))
        main.findViewById<View>(R.id.tv_address_province).performClick()
        // Picks province, then city, then area; the form-rules test shows the city picker refusing
        // before a province is chosen.
        pick("浙江省")
        main.findViewById<View>(R.id.tv_address_city).performClick()
        pick("杭州市")
        main.findViewById<View>(R.id.tv_address_area).performClick()
        pick("西湖区")
        fillAndSave(main, "王小姐", "13600002222", "文三路 90 号")

        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "保存成功" })
        assertTrue("back on the list, which shows it", shows(main, "浙江省杭州市西湖区文三路 90 号"))
        // single fails if the save stored none or several addresses with that name; the ids are
        // checked on the stored record, not the screen.
        val saved = BackendServer.addresses(userId).single { it.receiverName == "王小姐" }
        assertEquals(listOf(330000L, 330100L, 330106L), listOf(saved.provinceId, saved.cityId, saved.areaId))
        assertEquals("13600002222", saved.phoneNum)
    }

    @Test
    fun anAddressIsEditedInPlace() {
        val main = addressList()
        val list = main.findViewById<RecyclerView>(R.id.rv_address)
        // The first row's holder exists only after a layout, so frames are run until it does.
        assertTrue(idleUntil { runFrames(1); list.findViewHolderForAdapterPosition(0) != null })
        tap(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.address_item_edit))
        assertTrue(shows(main, "编辑地址"))
        assertEquals("林晓雨", text(main, R.id.et_address_userName))
        assertEquals("南山区", text(main, R.id.tv_address_area))

        // the known province and city load their children without opening a picker
        assertTrue(idleUntil { BackendServer.requests("areafront/queryArea").size == 3 })
        // The condition never holds, so this just spends the whole 500 limit before the area
        // picker opens.
        idleUntil(500) { false }
        main.findViewById<View>(R.id.tv_address_area).performClick()
        pick("福田区")
        fillAndSave(main, "林晓雨", "13800138000", "深南大道 1 号")

        assertTrue(shows(main, "广东省深圳市福田区深南大道 1 号"))
        // single also shows that the edit replaced the address instead of adding one.
        val saved = BackendServer.addresses(userId).single()
        assertEquals(440304L, saved.areaId)
        assertEquals("深南大道 1 号", saved.addrDetail)
    }

    @Test
    fun theFormAsksForEachFieldInTurn() {
        val main = addressList()
        tap(main.findViewById(R.id.toolbar_right))
        assertTrue(shows(main, "新增地址"))
        main.findViewById<View>(R.id.tv_address_city).performClick()
        assertEquals("请先选择省", ShadowToast.getTextOfLatestToast())

        // Each save with one more field filled gives the next toast, so the checks run name,
        // phone, region, detail; a 7-digit phone passes on to the region check.
        fillAndSave(main, "", "", "")
        assertEquals("请先填写姓名", ShadowToast.getTextOfLatestToast())
        fillAndSave(main, "王小姐", "", "")
        assertEquals("请先填写手机号", ShadowToast.getTextOfLatestToast())
        fillAndSave(main, "王小姐", "1360000", "")
        assertEquals("请先选择省市区", ShadowToast.getTextOfLatestToast())

        main.findViewById<View>(R.id.tv_address_province).performClick()
        pick("北京市")
        main.findViewById<View>(R.id.tv_address_city).performClick()
        pick("北京市")
        main.findViewById<View>(R.id.tv_address_area).performClick()
        pick("海淀区")
        fillAndSave(main, "王小姐", "1360000", "")
        assertEquals("请先填写详细地址", ShadowToast.getTextOfLatestToast())
    }
}
