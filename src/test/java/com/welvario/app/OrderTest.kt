package com.welvario.app

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import app.util.NavigationHelper
import app.util.TheiaStorage
import backend.BackendServer
import cn.bingoogolapple.qrcode.core.QRCodeView
import com.alipay.sdk.app.PayTask
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lxj.xpopup.core.ImageViewerPopupView
import com.shop.app.widget.dialog.OrderWindowDialog
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.activity.WebActivity
import com.welvario.app.ui.adapter.OrderAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import javax.imageio.ImageIO

/** My orders: the list by status, the detail, paying, the pay result, logistics, factory images and the trace-card scan. */
@RunWith(RobolectricTestRunner::class)
class OrderTest {
    private val unpaid = "WO202405010001"
    private val paid = "WO202404200002"
    private val shipped = "WO202404100003"
    private val done = "WO202312240004"
    private val custom = "WO202403150005"

    @Before
    fun setUp() {
        startBackend()
        TheiaStorage.setToken(BackendServer.issueToken("13800138000"))
    }

    @After
    fun tearDown() {
        PayTask.paid = false
        QRCodeView.cameraPicture = null
    }

    private fun MainActivity.at() = (supportFragmentManager.findFragmentById(R.id.host_fragment) as NavHostFragment).navController.currentDestination!!.id

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The Mine tab, loaded. */
    private fun mine(): MainActivity {
        val main = mainScreen(Intent().putExtra("index", 3))
        assertTrue(shows(main, "全部订单"))
        return main
    }

    /** The order list opened from the Mine tab's "全部订单", all orders shown. */
    private fun orders(): MainActivity {
        val main = mine()
        tap(main.findViewById(R.id.tv_check_order))
        assertTrue(idleUntil { runFrames(1); (main.findViewById<RecyclerView>(R.id.rv_order)?.adapter as? OrderAdapter)?.data?.size == 5 })
        settled(main)
        return main
    }

    /** Scrolls the order list to its end and waits until it has loaded all its pages (load-more says no more). */
    private fun settled(main: MainActivity) {
        val list = main.findViewById<RecyclerView>(R.id.rv_order)
        assertTrue(idleUntil {
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            runFrames(1)
            (list.adapter as OrderAdapter).loadMoreModule.loadMoreStatus == LoadMoreStatus.End
        })
    }

    /** The row of the order list that shows order [orderNo], scrolled into view. */
    private fun orderRow(main: MainActivity, orderNo: String): View {
        val list = main.findViewById<RecyclerView>(R.id.rv_order)
        val position = { (list.adapter as OrderAdapter).data.indexOfFirst { it.orderNo == orderNo } }
        assertTrue(orderNo, idleUntil { position() >= 0 })
        list.scrollToPosition(position())
        runFrames()
        return list.findViewHolderForAdapterPosition(position())!!.itemView
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    private fun clip() = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    // ── D4 The order list ────────────────────────────────────────────────────────────────────

    @Test
    fun theOrderListShowsEachOrderWithItsStatusAndItsTabsFilterByStatus() {
        val main = orders()
        assertEquals("待支付", text(orderRow(main, unpaid), R.id.tv_order_status))
        assertEquals(View.VISIBLE, orderRow(main, unpaid).findViewById<View>(R.id.ll_order_pay).visibility)
        assertEquals("已支付", text(orderRow(main, paid), R.id.tv_order_status))
        assertEquals("发货中", text(orderRow(main, shipped), R.id.tv_order_status))
        assertEquals(View.VISIBLE, orderRow(main, shipped).findViewById<View>(R.id.confirm_receive).visibility)
        assertEquals("已收货", text(orderRow(main, done), R.id.tv_order_status))
        val customRow = orderRow(main, custom)
        assertEquals("需付尾款:  ¥11199", text(customRow, R.id.tv_pay_one))
        assertEquals("已付定金:  ¥4800", text(customRow, R.id.tv_pay_two))
        assertEquals(View.VISIBLE, customRow.findViewById<View>(R.id.tv_service).visibility)

        val tabs = main.findViewById<TabLayout>(R.id.tablayout)
        (tabs.getChildAt(0) as ViewGroup).getChildAt(3).performClick()
        assertTrue(idleUntil { runFrames(1); (main.findViewById<RecyclerView>(R.id.rv_order).adapter as OrderAdapter).data.map { it.orderNo } == listOf(shipped) })
        settled(main)
        (tabs.getChildAt(0) as ViewGroup).getChildAt(4).performClick()
        assertTrue("no cancelled order: the empty view", idleUntil { runFrames(1); main.findViewById<View>(R.id.ll_empty_view).visibility == View.VISIBLE })
        assertEquals(listOf("", "3", "4"), BackendServer.requests("order/queryOrderByCriteria").map { it.data.get("status").asString }.distinct())
    }

    @Test
    fun fromTheListAnOrderIsCancelledReceivedAndPaidAndTheUnpaidAnswerIsAFailure() {
        val main = orders()
        orderRow(main, unpaid).findViewById<View>(R.id.cancel_order).performClick()
        assertTrue(idleUntil { runFrames(1); text(orderRow(main, unpaid), R.id.tv_order_status) == "订单关闭" })
        assertEquals(5, BackendServer.order(unpaid)!!.orderStatus)

        orderRow(main, shipped).findViewById<View>(R.id.confirm_receive).performClick()
        assertTrue(idleUntil { runFrames(1); text(orderRow(main, shipped), R.id.tv_order_status) == "已收货" })
        assertEquals(3, BackendServer.order(shipped)!!.orderStatus)

        orderRow(main, custom).findViewById<View>(R.id.tv_service).performClick()
        assertTrue(idleUntil { toast() == "支付失败" })
        val balance = BackendServer.state.payments.single()
        assertEquals(listOf(custom, "3", "11199"), listOf(balance.orderNo, balance.payType.toString(), balance.amount))
        assertTrue(PayTask.orders.last().contains(balance.payNo))
        assertEquals("unpaid: the list stays", R.id.OrderFragment, main.at())
    }

    @Test
    fun theListsButtonsOpenLogisticsFactoryImagesTheScanAndTheDetail() {
        val main = orders()
        tap(orderRow(main, shipped).findViewById(R.id.look_logistics))
        assertTrue(shows(main, "物流详情"))
        main.onBackPressed()
        assertTrue(idleUntil { main.at() == R.id.OrderFragment })
        tap(orderRow(main, custom).findViewById(R.id.look_factory_img))
        assertTrue(shows(main, "工厂3D图"))
        main.onBackPressed()
        assertTrue(idleUntil { main.at() == R.id.OrderFragment })
        tap(orderRow(main, done).findViewById(R.id.goods_origin))
        assertEquals(R.id.ScanFragment, main.at())
        main.onBackPressed()
        assertTrue(idleUntil { main.at() == R.id.OrderFragment })
        tap(orderRow(main, done).findViewById(R.id.apply_service))
        assertTrue(shows(main, "交易成功"))
        assertEquals(done, BackendServer.lastRequest("order/queryOrderDetail")!!.data.get("orderNo").asString)
    }

    // ── D5 The order detail ──────────────────────────────────────────────────────────────────

    @Test
    fun theDetailOfAnUnpaidOrderCountsDownAndPaysAndAShippedOneIsReceived() {
        val main = orders()
        tap(orderRow(main, unpaid))
        assertTrue(shows(main, "您已提交订单，请及时付款"))
        assertEquals("2599", text(main.window.decorView, R.id.tv_real_pay))
        assertTrue(text(main.window.decorView, R.id.tv_time).endsWith("秒自动关闭"))
        main.findViewById<View>(R.id.rl_stick).performClick()
        assertEquals(unpaid, clip())
        assertEquals("订单编号复制成功", toast())
        main.findViewById<View>(R.id.immediately_pay).performClick()
        assertTrue(idleUntil { toast() == "支付失败" })
        assertEquals(1, BackendServer.state.payments.single { it.orderNo == unpaid }.payType)

        main.onBackPressed()
        assertTrue(idleUntil { main.at() == R.id.OrderFragment })
        tap(orderRow(main, shipped))
        assertTrue(shows(main, "已发货"))
        assertTrue(shows(main, "在途中"))
        main.findViewById<View>(R.id.immediately_pay).performClick()
        assertTrue(shows(main, "交易成功"))
        assertEquals(3, BackendServer.order(shipped)!!.orderStatus)
    }

    /** MainActivity opened by a push notification with [code] about order [orderNo]. */
    private fun push(code: Int, orderNo: String): MainActivity {
        NavigationHelper.setLastJumpTime(0)
        return mainScreen(Intent().putExtra("payload", """{"extUrl":"theia://push?code=$code&id=$orderNo"}"""))
    }

    @Test
    fun theDetailOpensLogisticsAndFactoryImages() {
        val main = push(1032, shipped)
        assertTrue(shows(main, "已发货"))
        tap(main.findViewById(R.id.cl_logistics_detail))
        assertTrue(shows(main, "物流详情"))

        val customization = push(1032, custom)
        assertTrue(shows(customization, "您已支付定金，等待支付尾款"))
        tap(customization.findViewById(R.id.look_factory_image))
        assertTrue(shows(customization, "工厂3D图"))
    }
}
