/*
 * Drives after-sales and feedback as a logged-in user against the local backend, reaching pages
 * either through rows on the Mine tab or through a notification payload that opens an order's
 * detail. Three order numbers from the backend state are used, and some tests first change an
 * order there so its detail offers the needed action. Outcomes are checked on screen, by toasts,
 * and by the requests and state the backend recorded. Unicorn is reset before each test so its
 * recorded consult source comes from that test.
 */
package com.welvario.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.NavigationHelper
import backend.BackendServer
import com.qiyukf.unicorn.api.Unicorn
import com.yalantis.ucrop.UCrop
import com.welvario.app.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** After-sales (the list, applying for a service, the refund) and the feedback page. */
class AfterSalesTest : AppTest(loggedIn = true) {
    /**
     * Order numbers present in the backend state; paid and custom get a new orderStatus in the
     * tests that use them.
     */
    private val paid = "WO202404200002"
    private val done = "WO202312240004"
    private val custom = "WO202403150005"

    @Before
    fun setUp() {
        Unicorn.reset()
    }

    /** The Mine tab, once it shows the user (whom the app keeps then), its row titled [title] tapped. */
    private fun openFromMine(title: String): MainActivity {
        val main = mainScreen(Intent().putExtra("index", 3))
        // The wait also needs the user's name, so the row is tapped only after the user has
        // loaded.
        assertTrue("the mine tab shows $title and the user", idleUntil { runFrames(2); row(main, title) != null && "林晓雨" in visibleTexts(main.window.decorView) })
        tap(row(main, title)!!)
        runFrames()
        return main
    }

    /** A finger's tap, which a view that is not clickable ignores. */
    private fun touch(v: View) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        runFrames()
    }

    @Test
    fun theAfterSalesCellListsTheUsersApplicationsAndTheAdviserOpensAChat() {
        val main = openFromMine("售后")
        assertTrue(shows(main, "修改戒托尺寸"))
        val line = row(main, "修改戒托尺寸")!!
        assertEquals("售后处理中", line.findViewById<TextView>(R.id.service_item_status).text.toString())
        assertEquals("简约 18K黄金男戒", line.findViewById<TextView>(R.id.service_item_name).text.toString())
        assertTrue("the adviser is asked for", idleUntil { BackendServer.requests("userfront/getBindSalesClerk").size == 1 })

        main.findViewById<View>(R.id.toolbar_right).performClick()
        // The toolbar's right button starts a consult, seen through the source Unicorn records,
        // which is titled after the page.
        assertTrue(idleUntil { Unicorn.lastConsultSource != null })
        assertEquals("售后", Unicorn.lastConsultSource.title)
    }

    /** Picks [picture] from the album the app opens on [main], as the system picker answers. */
    private fun pickFromAlbum(main: Activity, picture: File) {
        // Two hops: the app starts an album activity for a result, which starts the picker; the
        // picker's answer goes to the album, and the album's result goes back to the app.
        val started = shadowOf(main).nextStartedActivityForResult
        val album = launch(started.intent)
        val pick = shadowOf(album).nextStartedActivityForResult
        shadowOf(album).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        shadowOf(main).receiveResult(started.intent, shadowOf(album).resultCode, shadowOf(album).resultIntent)
    }

    @Test
    fun feedbackWithACategoryTextAndACroppedPictureIsSentAndKept() {
        val main = openFromMine("意见反馈")
        assertTrue(shows(main, "页面问题"))
        main.findViewById<EditText>(R.id.et_feedback).setText("订单页打不开")
        row(main, "页面问题")!!.performClick()

        main.findViewById<RecyclerView>(R.id.rv_feedback_photo).getChildAt(0).performClick()
        dialogItem("从手机相册选择")!!.performClick()
        // The picked file is a temp copy of an image from stubs/backend/images, deleted on exit.
        pickFromAlbum(main, File.createTempFile("shot", ".png").apply { writeBytes(File("stubs/backend/images/clerk-qrcode.png").readBytes()); deleteOnExit() })
        // uCrop's screen needs real graphics, which the tests do without: it answers here as for a 4:5 crop
        val crop = shadowOf(main).nextStartedActivityForResult.intent
        // The crop must be requested at a 4:5 aspect ratio.
        assertEquals(listOf(4f, 5f), listOf(crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f), crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f)))
        val cropped = crop.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        // Writes the input's bytes to the requested output path, then answers RESULT_OK with that
        // uri.
        File(cropped.path!!).writeBytes(File(crop.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI)!!.path!!).readBytes())
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped))
        // A count of 2 shows the upload was added beside the entry tapped to start the pick.
        assertTrue("the picture is uploaded and shown", idleUntil { main.findViewById<RecyclerView>(R.id.rv_feedback_photo).adapter!!.itemCount == 2 })

        // A real touch is used, since the next test shows the submit button can be non-clickable.
        touch(main.findViewById(R.id.toolbar_right))
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "提交成功" })
        val sent = BackendServer.state.feedbacks.single()
        // Category 2 is what tapping the "页面问题" row sent.
        assertEquals(2, sent.categoryId)
        assertEquals("订单页打不开", sent.content)
        assertEquals("1001", sent.userId)
        // The url must name one local upload with a crop_ file, so the cropped file was sent; the
        // failure message is the url itself.
        assertTrue(sent.imgs, Regex("http://127.0.0.1:\\d+/uploads/\\w+/crop_\\d+\\.jpg").matches(sent.imgs))
        assertTrue("back on the mine tab", shows(main, "林晓雨"))
    }

    @Test
    fun feedbackIsNotSentWithoutTextOrWithoutACategory() {
        val main = openFromMine("意见反馈")
        assertTrue(shows(main, "页面问题"))
        val text = main.findViewById<EditText>(R.id.et_feedback)
        val submit = main.findViewById<View>(R.id.toolbar_right)
        text.setText("订单页打不开")
        // Text but no category: this touch sends nothing.
        touch(submit)
        row(main, "页面问题")!!.performClick()
        text.setText("")
        touch(submit)
        // Category but no text: the button is not clickable, and no feedback request has reached
        // the backend.
        assertFalse(submit.isClickable)
        assertTrue(BackendServer.requests("options/subOptions").isEmpty())
        text.setText("订单页打不开")
        touch(submit)
        // With both, one touch sends exactly one request.
        assertTrue(idleUntil { BackendServer.requests("options/subOptions").size == 1 })
    }

    /** The main screen opened by a notification about order [orderNo] (code 1032): the order's detail. */
    private fun orderDetail(orderNo: String): MainActivity {
        // The last jump time is set to 0 before every launch through this helper.
        NavigationHelper.setLastJumpTime(0)
        return mainScreen(Intent().putExtra("payload", """{"extUrl":"theia://push?code=1032&id=$orderNo"}"""))
    }

    /** On the after-sales form, once the types have loaded: picks the service [type] from the bottom menu. */
    private fun pickServiceType(main: Activity, type: String) {
        assertTrue("the loading ends", idleUntil { ShadowDialog.getLatestDialog()?.isShowing != true })
        main.findViewById<View>(R.id.ll_service_type).performClick()
        dialogItem(type)!!.performClick()
        assertEquals(type, main.findViewById<TextView>(R.id.tv_service_type).text.toString())
    }

    @Test
    fun anAfterSalesApplicationForAnOrderLineIsSentAndListed() {
        val main = orderDetail(done)
        assertTrue(shows(main, "交易成功"))
        // That line's comment_text opens the form for the single line, shown with its product
        // name.
        tap(row(main, "简约 18K黄金男戒")!!.findViewById(R.id.comment_text))
        assertTrue(shows(main, "请选择"))
        assertTrue(shows(main, "简约 18K黄金男戒"))
        pickServiceType(main, "产品清洁")
        main.findViewById<EditText>(R.id.edit_service_content).setText("表面有划痕，需要清洁")
        main.findViewById<View>(R.id.commit_service).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "申请成功" })
        val applied = BackendServer.state.afterServices.last()
        // Compared as strings: the order, type 1 for the picked type, the description and status
        // 0; the list below shows that status as 待审核.
        assertEquals(listOf(done, "1", "表面有划痕，需要清洁", "0"), listOf(applied.orderNo, "${applied.type}", applied.desc, "${applied.status}"))

        val list = openFromMine("售后")
        assertTrue(shows(list, "产品清洁"))
        assertEquals("待审核", row(list, "产品清洁")!!.findViewById<TextView>(R.id.service_item_status).text.toString())
    }

    @Test
    fun aWholeOrdersApplicationNeedsAServiceTypeAndIsListed() {
        // Set in the backend so the detail reads 交易成功 and offers order_apply_service.
        BackendServer.state.orders.first { it.orderNo == custom }.orderStatus = 3
        val main = orderDetail(custom)
        assertTrue(shows(main, "交易成功"))
        tap(main.findViewById(R.id.order_apply_service))
        assertTrue(shows(main, "请选择"))
        assertTrue(shows(main, "专属定制 六爪钻戒"))
        main.findViewById<View>(R.id.commit_service).performClick()
        // Without a type the form refuses with a toast and sends nothing.
        assertEquals("请先选择售后类型", ShadowToast.getTextOfLatestToast())
        assertTrue(BackendServer.requests("orderafterservice/applyForOrderAfterService").isEmpty())

        pickServiceType(main, "补开鉴定证书")
        main.findViewById<View>(R.id.commit_service).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "申请成功" })
        val sent = BackendServer.lastRequest("orderafterservice/applyForOrderAfterService")!!.data
        // The order number goes as orderId, and the picked type goes as "2".
        assertEquals(listOf(custom, "2"), listOf(sent.get("orderId").asString, sent.get("type").asString))

        val list = openFromMine("售后")
        assertTrue(shows(list, "补开鉴定证书"))
        assertEquals("专属定制 六爪钻戒", row(list, "补开鉴定证书")!!.findViewById<TextView>(R.id.service_item_name).text.toString())
    }

    @Test
    fun aRefundOfAnOutOfStockOrderRefundsWhatWasPaidAndTheDetailShowsIt() {
        // Status 7 with supportRefund makes the detail show 订单缺货 and apply_back.
        BackendServer.state.orders.first { it.orderNo == paid }.apply { orderStatus = 7; supportRefund = true }
        val main = orderDetail(paid)
        assertTrue(shows(main, "订单缺货"))
        tap(main.findViewById(R.id.apply_back))
        assertTrue(shows(main, "¥9299"))
        assertTrue(shows(main, "誓约 铂金对戒"))
        // apply_back opens the refund page from the detail and confirms the refund there; both
        // screens use that id.
        main.findViewById<View>(R.id.apply_back).performClick()

        assertTrue("back on the detail, reloaded", shows(main, "退款成功"))
        val order = BackendServer.state.orders.first { it.orderNo == paid }
        // The refunded amount is the 9299 the refund page showed, and both statuses end at 4.
        assertEquals(listOf(4, 4, "9299"), listOf(order.orderStatus, order.refundStatus, order.refundAmount))
        assertEquals(paid, BackendServer.lastRequest("order/excuteRefund")!!.data.get("orderNo").asString)
        // The refund number the backend set appears on the reloaded detail.
        assertTrue(shows(main, order.refundNo))
    }
}
