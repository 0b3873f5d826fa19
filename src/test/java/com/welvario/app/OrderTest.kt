/*
 * Robolectric tests for the order screens, run against the in-memory BackendServer: tests seed its
 * state, drive the screens, then check what the screens show and which requests and records the
 * backend received. The helpers build on one another: mine() opens the Mine tab, orders() goes on
 * to the full list, settled() drains the list's paging, and orderRow() finds one order's bound
 * row. push() opens a screen from a notification payload instead. PayTask.paid and
 * QRCodeView.cameraPicture are static switches that some tests set, so tearDown puts them back
 * after every test. Most waits go through idleUntil inside assertTrue, so a condition that never
 * comes true fails the test.
 */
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
import org.junit.Test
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
class OrderTest : AppTest(loggedIn = true) {
    /**
     * Each number names a seeded order whose state the list test checks: unpaid shows 待支付, paid
     * shows 商品采购中, shipped shows 发货中, done shows 已收货, and custom is a customization with a deposit
     * and a balance.
     */
    private val unpaid = "WO202405010001"
    private val paid = "WO202404200002"
    private val shipped = "WO202404100003"
    private val done = "WO202312240004"
    private val custom = "WO202403150005"

    /**
     * Resets both static switches so a paid answer or a queued camera picture cannot carry into
     * the next test.
     */
    @After
    fun tearDown() {
        PayTask.paid = false
        QRCodeView.cameraPicture = null
    }

    /**
     * The id of the navigation destination now showing; the !! fails the test if the graph has no
     * current destination.
     */
    private fun MainActivity.at() = nav().currentDestination!!.id

    /**
     * Only the latest toast is returned, so it must be read right after the action that shows it.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The Mine tab, loaded. */
    private fun mine(): MainActivity {
        // The index 3 extra opens MainActivity on the Mine tab; 全部订单 appearing means the tab has
        // loaded.
        val main = mainScreen(Intent().putExtra("index", 3))
        assertTrue(shows(main, "全部订单"))
        return main
    }

    /** The order list opened from the Mine tab's "全部订单", all orders shown. */
    private fun orders(): MainActivity {
        val main = mine()
        tap(main.findViewById(R.id.tv_check_order))
        // Five is the number of seeded orders. Settling afterwards waits for load-more to report
        // its end, so later row lookups do not race a page that is still loading.
        assertTrue(idleUntil { runFrames(1); listed(main)?.size == 5 })
        settled(main)
        return main
    }

    /** Scrolls the order list to its end and waits until it has loaded all its pages (load-more says no more). */
    private fun settled(main: MainActivity) {
        val list = main.findViewById<RecyclerView>(R.id.rv_order)
        // Each round scrolls to the last item, which lets load-more ask for the next page, and
        // runs one frame. The wait ends only when the status is End.
        assertTrue(idleUntil {
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            runFrames(1)
            (list.adapter as OrderAdapter).loadMoreModule.loadMoreStatus == LoadMoreStatus.End
        })
    }

    /** The row of the order list that shows order [orderNo], scrolled into view. */
    private fun orderRow(main: MainActivity, orderNo: String): View {
        val list = main.findViewById<RecyclerView>(R.id.rv_order)
        // Position is a lambda so it is looked up again on every call, because the adapter data
        // can be replaced between calls. indexOfFirst gives -1 until the order is listed, which is
        // why the wait checks for >= 0.
        val position = { (list.adapter as OrderAdapter).data.indexOfFirst { it.orderNo == orderNo } }
        assertTrue(orderNo, idleUntil { position() >= 0 })
        list.scrollToPosition(position())
        // Frames run so the row scrolled into view gets bound; otherwise
        // findViewHolderForAdapterPosition returns null and the !! fails.
        runFrames()
        return list.findViewHolderForAdapterPosition(position())!!.itemView
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /**
     * Reads the first item of the primary clip; the !! fails the test if nothing was copied.
     */
    private fun clip() = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    // ── D4 The order list ────────────────────────────────────────────────────────────────────

    private fun listed(main: MainActivity) = (main.findViewById<RecyclerView>(R.id.rv_order)?.adapter as? OrderAdapter)?.data?.map { it.orderNo }

    @Test
    fun theMineTabsOrderCellOpensTheListOnItsTabAndEachOrderShowsItsStatus() {
        // Gives the paid order a purchase tracking number. The assertion that its row's
        // look_logistics reads 采购物流 depends on this.
        BackendServer.state.orders.first { it.orderNo == paid }.purchaseExpressNo = "YT8800123"
        val main = mine()
        // The 待收货 cell opens the list on that tab, so only the shipped order is listed.
        tap(row(main, "待收货")!!)
        assertTrue(idleUntil { runFrames(1); listed(main) == listOf(shipped) })
        settled(main)
        // The TabLayout's first child is the strip that holds the tab views. Index 4 is the
        // cancelled tab, which has no orders here, and index 0 shows all orders.
        val tabs = (main.findViewById<TabLayout>(R.id.tablayout).getChildAt(0) as ViewGroup)
        tabs.getChildAt(4).performClick()
        assertTrue("no cancelled order: the empty view", idleUntil { runFrames(1); main.findViewById<View>(R.id.ll_empty_view).visibility == View.VISIBLE })
        tabs.getChildAt(0).performClick()
        assertTrue(idleUntil { runFrames(1); listed(main)?.size == 5 })
        // The status filters sent, in first-seen order: "3" from the 待收货 tab, "4" from the
        // cancelled tab, and "" for all. distinct folds repeated page requests together.
        assertEquals(listOf("3", "4", ""), BackendServer.requests("order/queryOrderByCriteria").map { it.data.get("status").asString }.distinct())

        assertEquals("待支付", text(orderRow(main, unpaid), R.id.tv_order_status))
        assertEquals(View.VISIBLE, orderRow(main, unpaid).findViewById<View>(R.id.ll_order_pay).visibility)
        assertEquals("商品采购中", text(orderRow(main, paid), R.id.tv_order_status))
        assertEquals("采购物流", text(orderRow(main, paid), R.id.look_logistics))
        assertEquals("发货中", text(orderRow(main, shipped), R.id.tv_order_status))
        assertEquals(View.VISIBLE, orderRow(main, shipped).findViewById<View>(R.id.confirm_receive).visibility)
        assertEquals("已收货", text(orderRow(main, done), R.id.tv_order_status))
        val customRow = orderRow(main, custom)
        // The customization's balance of 11199 plus its 4800 deposit gives 15999, the price its
        // factory page shows later.
        assertEquals("需付尾款:  ¥11199", text(customRow, R.id.tv_pay_one))
        assertEquals("已付定金:  ¥4800", text(customRow, R.id.tv_pay_two))
        assertEquals(View.VISIBLE, customRow.findViewById<View>(R.id.tv_service).visibility)
    }

    @Test
    fun fromTheListAnOrderIsCancelledReceivedAndPaidAndTheUnpaidAnswerIsAFailure() {
        val main = orders()
        // Cancelling sets orderStatus 5 in the backend, and the row turns to 订单关闭.
        orderRow(main, unpaid).findViewById<View>(R.id.cancel_order).performClick()
        assertTrue(idleUntil { runFrames(1); text(orderRow(main, unpaid), R.id.tv_order_status) == "订单关闭" })
        assertEquals(5, BackendServer.state.orders.first { it.orderNo == unpaid }.orderStatus)

        // Confirming receipt sets orderStatus 3, and the row shows 已收货.
        orderRow(main, shipped).findViewById<View>(R.id.confirm_receive).performClick()
        assertTrue(idleUntil { runFrames(1); text(orderRow(main, shipped), R.id.tv_order_status) == "已收货" })
        assertEquals(3, BackendServer.state.orders.first { it.orderNo == shipped }.orderStatus)

        // On a customization row, tv_service pays the balance. PayTask.paid is false by default,
        // so the pay answer is a failure.
        orderRow(main, custom).findViewById<View>(R.id.tv_service).performClick()
        assertTrue(idleUntil { toast() == "支付失败" })
        // single() also proves that exactly one payment record was made: payType 3, for the 11199
        // balance.
        val balance = BackendServer.state.payments.single()
        assertEquals(listOf(custom, "3", "11199"), listOf(balance.orderNo, balance.payType.toString(), balance.amount))
        // The order string handed to PayTask carries the backend's pay number.
        assertTrue(PayTask.orders.last().contains(balance.payNo))
        assertEquals("unpaid: the list stays", R.id.OrderFragment, main.at())
    }

    @Test
    fun theListsButtonsOpenLogisticsFactoryImagesTheScanAndTheDetail() {
        val main = orders()
        // Each button opens its screen, and back returns to OrderFragment before the next button
        // is tapped.
        tap(orderRow(main, shipped).findViewById(R.id.look_logistics))
        assertTrue(shows(main, "物流详情"))
        main.onBackPressed()
        assertTrue(idleUntil { main.at() == R.id.OrderFragment })
        tap(orderRow(main, custom).findViewById(R.id.look_factory_img))
        assertTrue(shows(main, "工厂3D图"))
        main.onBackPressed()
        assertTrue(idleUntil { main.at() == R.id.OrderFragment })
        // goods_origin on a done row goes straight to ScanFragment, so it is checked without
        // waiting.
        tap(orderRow(main, done).findViewById(R.id.goods_origin))
        assertEquals(R.id.ScanFragment, main.at())
        main.onBackPressed()
        assertTrue(idleUntil { main.at() == R.id.OrderFragment })
        // apply_service on the done row opens that order's detail, which the queryOrderDetail
        // request's orderNo confirms.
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
        // The unpaid order's detail shows 2599 to pay and a countdown ending 秒自动关闭.
        assertEquals("2599", text(main.window.decorView, R.id.tv_real_pay))
        assertTrue(text(main.window.decorView, R.id.tv_time).endsWith("秒自动关闭"))
        // rl_stick copies the order number and confirms with a toast.
        main.findViewById<View>(R.id.rl_stick).performClick()
        assertEquals(unpaid, clip())
        assertEquals("订单编号复制成功", toast())
        // Paying from the detail records payType 1, unlike the 3 used for a balance. With
        // PayTask.paid false, it still ends in 支付失败.
        main.findViewById<View>(R.id.immediately_pay).performClick()
        assertTrue(idleUntil { toast() == "支付失败" })
        assertEquals(1, BackendServer.state.payments.single { it.orderNo == unpaid }.payType)

        main.onBackPressed()
        assertTrue(idleUntil { main.at() == R.id.OrderFragment })
        tap(orderRow(main, shipped))
        assertTrue(shows(main, "已发货"))
        assertTrue(shows(main, "在途中"))
        // On a shipped order the same button confirms receipt: the detail turns to 交易成功 and the
        // backend status to 3.
        main.findViewById<View>(R.id.immediately_pay).performClick()
        assertTrue(shows(main, "交易成功"))
        assertEquals(3, BackendServer.state.orders.first { it.orderNo == shipped }.orderStatus)
    }

    /** MainActivity opened by a push notification with [code] about order [orderNo]. */
    private fun push(code: Int, orderNo: String): MainActivity {
        // Clears NavigationHelper's last jump time before each notification open, because several
        // tests open more than one push in a row. The scan tests clear it the same way before a
        // jump.
        NavigationHelper.setLastJumpTime(0)
        // The payload's extUrl carries the push code and the order id. As these tests use them,
        // 1031 opens logistics, 1032 the order detail, and 1033 the factory images.
        return mainScreen(Intent().putExtra("payload", """{"extUrl":"theia://push?code=$code&id=$orderNo"}"""))
    }

    @Test
    fun theDetailOpensLogisticsFactoryImagesAfterSalesAndRefund() {
        // Code 1032 opens the detail of the order it names. Each push gives a fresh MainActivity,
        // checked on its own.
        val main = push(1032, shipped)
        assertTrue(shows(main, "已发货"))
        tap(main.findViewById(R.id.cl_logistics_detail))
        assertTrue(shows(main, "物流详情"))

        val customization = push(1032, custom)
        assertTrue(shows(customization, "您已支付定金，等待支付尾款"))
        tap(customization.findViewById(R.id.look_factory_image))
        assertTrue(shows(customization, "工厂3D图"))

        // With orderType 2, the done order offers 申请售后. That type is passed on to
        // ApplyServiceFragment, and the order bean is stored in TheiaStorage.
        BackendServer.state.orders.first { it.orderNo == done }.orderType = 2
        val signed = push(1032, done)
        assertTrue(shows(signed, "申请售后"))
        tap(signed.findViewById(R.id.order_apply_service))
        assertEquals(R.id.ApplyServiceFragment, signed.at())
        assertEquals(2, signed.nav().currentBackStackEntry!!.arguments!!.getInt("type"))
        assertEquals(done, TheiaStorage.getOrderBean()!!.orderNo)

        // Status 7 with supportRefund makes the detail show 订单缺货, and apply_back opens the refund
        // form with the order number.
        BackendServer.state.orders.first { it.orderNo == paid }.apply { orderStatus = 7; supportRefund = true }
        val outOfStock = push(1032, paid)
        assertTrue(shows(outOfStock, "订单缺货"))
        tap(outOfStock.findViewById(R.id.apply_back))
        assertEquals(R.id.ApplyRefundFragment, outOfStock.at())
        assertEquals(paid, outOfStock.nav().currentBackStackEntry!!.arguments!!.getString("orderNo"))
    }

    // ── D6 The payment result ────────────────────────────────────────────────────────────────

    @Test
    fun aPaidOrderOpensThePayResultForItsNumberWithTheOrderWindowAndThenItsDetail() {
        // With PayTask.paid true, paying succeeds and opens the result page for the order's number
        // and its 2599 amount.
        PayTask.paid = true
        val main = orders()
        tap(orderRow(main, unpaid).findViewById(R.id.tv_payment))
        assertTrue(shows(main, "订单${unpaid}支付金额¥2599"))
        // The OrderWindowDialog appears over the result page. It is dismissed before the page's
        // detail button is tapped.
        assertTrue(idleUntil { (ShadowDialog.getLatestDialog() as? OrderWindowDialog)?.isShowing == true })
        ShadowDialog.getLatestDialog().dismiss()
        tap(main.findViewById(R.id.tv_detail))
        assertTrue(shows(main, "您已提交订单，请及时付款"))
        assertEquals(R.id.OrderDetailFragment, main.at())
    }

    // ── D7 Logistics ─────────────────────────────────────────────────────────────────────────

    @Test
    fun theLatestParcelOnTheMineTabOpensItsTrackingTimelineAndItsNumberIsCopied() {
        val main = mine()
        // The latest-parcel block on the Mine tab stays hidden until its data arrives, hence the
        // wait before tapping it.
        assertTrue(idleUntil { main.findViewById<View>(R.id.new_logistics_layout).visibility == View.VISIBLE })
        tap(main.findViewById(R.id.new_logistics_layout))
        assertTrue(shows(main, "【上海市】快件已到达 上海浦东转运中心"))
        assertEquals(listOf("顺丰速运", "国内件", "在途中", "SF1402938475610", "心形粉钻项链"),
            listOf(R.id.logistics_name, R.id.logistics_type, R.id.logistics_status, R.id.logistics_num, R.id.goods_name).map { text(main.window.decorView, it) })
        val list = main.findViewById<RecyclerView>(R.id.rl_logistics_info)
        // Each timeline row is scrolled into view and a frame runs before it is read, since rows
        // off screen have no bound holder.
        val timeline = (0 until list.adapter!!.itemCount).map {
            list.scrollToPosition(it)
            runFrames()
            visibleTexts(list.findViewHolderForAdapterPosition(it)!!.itemView)
        }
        // The first row groups the 国内运输中 stage with its two traces, newest first, each followed by
        // its time. The later rows are checked only by their stage names.
        assertEquals(listOf("国内运输中", "【上海市】快件已到达 上海浦东转运中心", "2024-04-29 08:45:00", "【深圳市】快件已发往 上海浦东转运中心", "2024-04-29 02:10:00"), timeline[0])
        assertEquals(listOf("已揽收", "已发货"), timeline.drop(1).map { it[0] })
        // rl_stick here copies the tracking number rather than an order number.
        main.findViewById<View>(R.id.rl_stick).performClick()
        assertEquals("SF1402938475610", clip())
        assertEquals("物流单号复制成功", toast())
    }

    @Test
    fun theParcelsStatusAndKindHaveTheirNames() {
        // Status codes "0" to "5" each map to a name. Status "4" is also given logisticsType "1"
        // so that 国际件 is checked; every other status uses "0", which shows as 国内件.
        val names = mapOf("0" to "待发货", "1" to "在途中", "2" to "派件中", "3" to "已签收", "4" to "问题件", "5" to "派送失败")
        for ((status, name) in names) {
            BackendServer.state.orders.first { it.orderNo == shipped }.apply { logisticsStatus = status; logisticsType = if (status == "4") "1" else "0" }
            // Code 1031 opens the logistics screen afresh for each status.
            val main = push(1031, shipped)
            assertTrue(status, shows(main, name))
            assertEquals(if (status == "4") "国际件" else "国内件", text(main.window.decorView, R.id.logistics_type))
        }
    }

    // ── D8 Factory design images ─────────────────────────────────────────────────────────────

    @Test
    fun theFactoryImagesOfACustomizationShowAndOneOpensInTheViewer() {
        // Code 1033 opens the customization's factory images with its goods lines; 15999 is the
        // deposit plus the balance.
        val main = push(1033, custom)
        assertTrue(shows(main, "专属定制 六爪钻戒"))
        assertEquals(listOf("圆形  0.5克拉  F色", "圈号:12  材质:18K白金", "15999"),
            listOf(R.id.goods_diamond, R.id.goods_pattern, R.id.tv_goods_price).map { text(main.window.decorView, it) })
        val images = main.findViewById<RecyclerView>(R.id.rv_image)
        // Two images are expected. Clicking the first adds an ImageViewerPopupView to the content
        // root, which the check scans for.
        assertTrue(idleUntil { runFrames(1); images.childCount == 2 })
        images.getChildAt(0).performClick()
        val root = main.findViewById<ViewGroup>(android.R.id.content)
        assertTrue((0 until root.childCount).any { root.getChildAt(it) is ImageViewerPopupView })
    }

    // ── D9 Scanning a trace card ─────────────────────────────────────────────────────────────

    /** A picture file of a QR code of [text]. */
    private fun qr(text: String): String {
        // Encodes a 240 by 240 bit matrix. Set bits become black (0) and the rest white, written
        // to a temporary PNG that is deleted on exit; the file's path is returned.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val image = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 240) for (y in 0 until 240) image.setRGB(x, y, if (bits[x, y]) 0 else 0xFFFFFF)
        return File.createTempFile("trace", ".png").apply { deleteOnExit(); ImageIO.write(image, "png", this) }.path
    }

    /** The scan screen, opened from the Mine tab's scan icon. */
    private fun scan(): MainActivity {
        val main = mine()
        tap(main.findViewById(R.id.iv_scan))
        // The scan screen counts as open once its zxingview exists.
        assertTrue(idleUntil { main.findViewById<View>(R.id.zxingview) != null })
        return main
    }

    @Test
    fun aTraceCardSeenByTheCameraOpensItsPageAndAnotherCodeFromTheAlbumIsRefused() {
        // Granting the camera first lets the scan start without asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val main = scan()
        NavigationHelper.setLastJumpTime(0)
        // The queued picture is what the camera sees. A diamond-trace link opens WebActivity
        // titled 钻石溯源 with the link unchanged, and the scan screen closes back to MainFragment.
        QRCodeView.cameraPicture = qr("https://diamond-trace.example/card/88")
        val web = seen()
        assertEquals("钻石溯源", web.getStringExtra("title"))
        assertEquals("https://diamond-trace.example/card/88", web.getStringExtra("url"))
        assertTrue("the scan closes", idleUntil { main.at() == R.id.MainFragment })

        // Clearing the picture leaves the camera seeing nothing, so this time the code comes from
        // the album.
        QRCodeView.cameraPicture = null
        tap(main.findViewById(R.id.iv_scan))
        assertTrue(idleUntil { main.findViewById<View>(R.id.iv_scan_album) != null })
        main.findViewById<View>(R.id.iv_scan_album).performClick()
        // The album screen is started for a result and in turn starts a picker. The picker's
        // result is fed a QR file, and the album's result is passed back to main.
        val album = shadowOf(main).nextStartedActivityForResult
        val photos = launch(album.intent)
        val pick = shadowOf(photos).nextStartedActivityForResult
        shadowOf(photos).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(qr("https://example.com/card/88")))))
        shadowOf(main).receiveResult(album.intent, shadowOf(photos).resultCode, shadowOf(photos).resultIntent)
        // A link that is not a trace card is refused with a toast, and the scan screen stays open.
        assertTrue(idleUntil { toast() == "请扫描追溯卡内二维码" })
        assertEquals(R.id.ScanFragment, main.at())
    }

    /** The web page the app opens once the camera has seen a code, running frames meanwhile. */
    private fun seen(): Intent {
        var started: Intent? = null
        // nextStartedIntent takes intents off the queue, so the first WebActivity intent found is
        // kept and other intents are dropped. A frame runs each round so the scan can proceed.
        assertTrue(idleUntil { runFrames(1); started = started ?: nextStartedIntent()?.takeIf { it.component?.className == WebActivity::class.java.name }; started != null })
        return started!!
    }

    @Test
    fun onlyATraceCardLinkIsOpenedAndTheCameraNeedsPermission() {
        val main = scan()
        // Without a grant, the scan asks only for CAMERA. Answering it denied gives 授权失败!.
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        assertEquals("授权失败!", toast())

        main.onBackPressed()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(idleUntil { main.findViewById<View>(R.id.iv_scan) != null })
        tap(main.findViewById(R.id.iv_scan))
        // Refused links: a host with an extra leading x, an ftp scheme, and no scheme at all. For
        // each, toasts are reset, the wait is for at least two toasts, and then all queued intents
        // are drained to check that none opens WebActivity.
        for (link in listOf("https://xdiamond-trace.example/card/1", "ftp://diamond-trace.example/card/1", "diamond-trace.example/card/1")) {
            ShadowToast.reset()
            QRCodeView.cameraPicture = qr(link)
            assertTrue(link, idleUntil { runFrames(1); ShadowToast.shownToastCount() >= 2 })
            assertFalse(link, generateSequence { nextStartedIntent() }.any { it.component?.className == WebActivity::class.java.name })
        }
        NavigationHelper.setLastJumpTime(0)
        // Accepted despite the upper-case scheme, the extra subdomain, mixed case and the
        // surrounding spaces; the url is passed on with its spaces kept.
        QRCodeView.cameraPicture = qr(" HTTP://Shop.Diamond-Trace.example/card/2 ")
        assertEquals(" HTTP://Shop.Diamond-Trace.example/card/2 ", seen().getStringExtra("url"))
    }

    // ── Rules: the closing countdown ─────────────────────────────────────────────────────────

    @Test
    fun theCountdownShowsWhatIsLeftOfTheDayLeavesOutZeroHoursAndClosesTheOrderAtTheEnd() {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Sets the unpaid order's expiry to the given number of seconds from now, in the backend's
        // date format.
        fun expireIn(seconds: Long) { BackendServer.state.orders.first { it.orderNo == unpaid }.expireTime = format.format(Date(System.currentTimeMillis() + seconds * 1000)) }
        // 2 h 5 min 40 s left shows as 剩2小时5分钟.
        expireIn(2 * 3600 + 5 * 60 + 40)
        assertTrue(push(1032, unpaid).let { shows(it, "您已提交订单，请及时付款") && text(it.window.decorView, R.id.tv_time).startsWith("剩2小时5分钟") })

        // One day plus 10 min 40 s shows only 剩10分钟…秒: the whole day is left out, and the zero
        // hours are not shown.
        expireIn(86400 + 10 * 60 + 40)
        val main = push(1032, unpaid)
        assertTrue(shows(main, "您已提交订单，请及时付款"))
        assertTrue(text(main.window.decorView, R.id.tv_time), text(main.window.decorView, R.id.tv_time).matches(Regex("剩10分钟\\d+秒自动关闭")))
        // Advancing a day plus 11 minutes passes the expiry by 20 s. The detail turns to 订单已过期,
        // and the pay buttons are gone.
        advanceClock(86400 + 11 * 60)
        assertTrue(shows(main, "订单已过期"))
        assertTrue(shows(main, "您长时间未付款订单已过期"))
        assertEquals(View.GONE, main.findViewById<View>(R.id.ll_pay_btn).visibility)

        // It also ends while the detail waits behind its logistics, its view gone.
        BackendServer.state.orders.first { it.orderNo == unpaid }.express = BackendServer.state.orders.first { it.orderNo == shipped }.express
        expireIn(60)
        val away = push(1032, unpaid)
        assertTrue(shows(away, "您已提交订单，请及时付款"))
        tap(away.findViewById(R.id.cl_logistics_detail))
        assertTrue(shows(away, "物流详情"))
        // The countdown runs out while the detail's view is gone, and the logistics screen stays
        // in front.
        advanceClock(120)
        assertEquals(R.id.LogisticsDetailFragment, away.at())
    }
}
