/*
 * Walks an order from the cart to the confirm page and on to submitting and paying. The amounts on
 * the page are checked against the backend's stored orders and payments and the amount requests it
 * recorded. cart() stores the user's token, opens the main activity on tab index 2 and ticks the
 * product's line. Unless told not to, it then checks out through opened(), which waits until both
 * the amount and the default-address answer are in. The activity controller is kept in a field so
 * that a test can pause and resume it, as on coming back from the payment page. The submitting
 * tests wait for the toast that ends the payment step before reading what was stored.
 */
package com.welvario.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import app.coupon.dialog.CouponSelectDialog
import app.util.NavigationHelper
import app.util.TheiaStorage
import backend.Address
import backend.BackendServer
import com.alipay.sdk.app.PayTask
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.fragment.shop.ConfirmOrderFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Confirming an order from the cart: address, coupons, red packet, points, delivery, deposit, submitting and paying. */
class ConfirmOrderTest : AppTest() {
    private val ring = "经典六爪 18K白金钻戒 50分"
    /**
     * Set only by cart(), so any use before cart() has run throws.
     */
    private lateinit var screen: ActivityController<MainActivity>

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The cart of the user with [phone], its line of [product] ticked; checked out unless [checkout] is false. */
    private fun cart(product: String, phone: String = "13800138000", checkout: Boolean = true): MainActivity {
        // The token is stored before the activity is built, so the cart loads for that phone's
        // user.
        TheiaStorage.setToken(BackendServer.issueToken(phone))
        screen = Robolectric.buildActivity(MainActivity::class.java, Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("index", 2)).setup()
        val main = screen.get()
        assertTrue(shows(main, product))
        row(main, product)!!.findViewById<View>(R.id.rl_goods_select).performClick()
        // Without checkout the line is only ticked, leaving the test to open the confirm page
        // itself with other arguments.
        if (checkout) opened(main) { tap(main.findViewById(R.id.shop_to_pay)) }
        return main
    }

    /** Opens the confirm page by [open] and waits for its amount and for the answer about the default address. */
    private fun opened(main: MainActivity, open: () -> Unit) {
        open()
        assertTrue(shows(main, "确认订单"))
        val page = current(main) as ConfirmOrderFragment
        // Waits for both the amount and the address answer, since submitting or reading the
        // delivery fields before then would see an unfinished page.
        assertTrue(idleUntil { text(main, R.id.order_fact_amount).isNotEmpty() && page.mViewModel.addressResult.value != null })
    }

    /** The coupon dialog opened by [opener], shown once its list is loaded. */
    private fun dialog(opener: View): CouponSelectDialog {
        opener.performClick()
        // The as? cast keeps a different dialog, or none, from throwing while frames are run until
        // the coupon dialog shows.
        assertTrue(idleUntil { runFrames(1); (ShadowDialog.getLatestDialog() as? CouponSelectDialog)?.isShowing == true })
        return ShadowDialog.getLatestDialog() as CouponSelectDialog
    }

    @Test
    fun theCartsCheckoutConfirmsWithTheBestCouponTogglesSubmitsAndPaysAndTheUnpaidOrderOpensItsDetail() {
        val main = cart(ring)
        // Opening amounts have the best coupon, the red packet and the points applied: 300 + 50 +
        // 12 gives the 362 saved, and the amount is 11637.
        assertEquals(listOf("林晓雨", "-¥300", "-¥50", "1200积分", "可抵扣12元", "11637", "已优惠：¥362"),
            listOf(R.id.delivery_name, R.id.tv_coupon, R.id.tv_packet, R.id.tv_integral_num, R.id.tv_integral_price, R.id.order_fact_amount, R.id.order_coupon_price).map { text(main, it) })
        main.findViewById<View>(R.id.support_value_isSelect).performClick()
        // Insured delivery adds 50, from 11637 to 11687; dropping points then adds back their 12,
        // giving 11699.
        assertTrue("insured delivery", idleUntil { text(main, R.id.order_fact_amount) == "11687" })
        main.findViewById<View>(R.id.integral_isSelect).performClick()
        assertTrue("no points", idleUntil { text(main, R.id.order_fact_amount) == "11699" })
        main.findViewById<EditText>(R.id.edit_content).setText("请包装精美")
        main.findViewById<View>(R.id.submit_order).performClick()

        assertTrue(idleUntil { toast() == "支付失败" })
        val order = BackendServer.state.orders.last()
        // The stored order carries the final amount, the remark, deliverType 2 and address 1.
        assertEquals(listOf("11699", "请包装精美", 2, 1), listOf(order.actualAmount, order.remark, order.deliverType, order.addr!!.id))
        assertTrue("the ordered line left the cart", BackendServer.cart(1001).none { it.id == 3001 })
        val pay = BackendServer.state.payments.single()
        // The single payment is for this order, with payType 1 and the full amount.
        assertEquals(listOf(order.orderNo, 1, "11699"), listOf(pay.orderNo, pay.payType, pay.amount))
        assertTrue(PayTask.orders.last().contains(pay.payNo))

        // Back from Alipay's page, a while later: the unpaid order opens in its detail.
        NavigationHelper.setLastJumpTime(0)
        // Pausing and resuming the kept controller plays the return from the payment page.
        screen.pause().resume()
        advanceClock(1)
        assertTrue(shows(main, "您已提交订单，请及时付款"))
        assertEquals(order.orderNo, BackendServer.lastRequest("order/queryOrderDetail")!!.data.get("orderNo").asString)
    }

    @Test
    fun withoutTheCouponOrTheRedPacketChosenInTheirDialogsTheAmountIsAskedAgainWithoutThem() {
        val main = cart(ring)
        val coupons = dialog(main.findViewById(R.id.rl_coupon))
        // The select label changes once the preselected coupon is tapped off.
        assertEquals("已选择", coupons.findViewById<TextView>(R.id.tv_select).text.toString())
        row(coupons.window!!.decorView, "会员满减券")!!.performClick()
        assertEquals("此选择非", coupons.findViewById<TextView>(R.id.tv_select).text.toString())
        coupons.findViewById<View>(R.id.tv_confirm).performClick()
        // Without the 300 coupon the amount rises from 11637 to 11937, and the request sends an
        // empty coupon list.
        assertTrue(idleUntil { text(main, R.id.order_fact_amount) == "11937" })
        assertEquals("1张可用", text(main, R.id.tv_coupon))
        assertEquals(0, BackendServer.lastRequest("order/computeOrderAmount")!!.data.get("couponRecordIdList").asJsonArray.size())

        val packetOpened = System.currentTimeMillis()
        val packets = dialog(main.findViewById(R.id.rl_packet))
        row(packets.window!!.decorView, "生日红包")!!.performClick()
        packets.findViewById<View>(R.id.tv_confirm).performClick()
        // Dropping the 50 red packet gives 11987, sent as cashRecordId 0.
        assertTrue(idleUntil { text(main, R.id.order_fact_amount) == "11987" })
        assertEquals("1张可用", text(main, R.id.tv_packet))
        assertEquals(0, BackendServer.lastRequest("order/computeOrderAmount")!!.data.get("cashRecordId").asInt)

        // Reopened past the row's 500 ms (real time) double-tap guard and confirmed untouched, it keeps no red packet.
        idleUntil { System.currentTimeMillis() - packetOpened >= 500 }
        // Counting requests first lets the wait tell the new amount request from the earlier one.
        val asked = BackendServer.requests("order/computeOrderAmount").size
        dialog(main.findViewById(R.id.rl_packet)).findViewById<View>(R.id.tv_confirm).performClick()
        assertTrue(idleUntil { BackendServer.requests("order/computeOrderAmount").size > asked })
        assertEquals(0, BackendServer.lastRequest("order/computeOrderAmount")!!.data.get("cashRecordId").asInt)
    }

    @Test
    fun anAddressPickedFromTheListIsShownOnThePageAsLeftAndTheOrderGoesThere() {
        // A second address for user 1001, picked from the list further down.
        BackendServer.state.addresses.add(Address(id = 2, userId = 1001, receiverName = "林先生", phoneNum = "13800000002",
            provinceName = "广东省", cityName = "广州市", areaName = "天河区", addrDetail = "体育西路 1 号", mtime = "2020-01-01 00:00:00"))
        val main = cart(ring)
        main.findViewById<View>(R.id.integral_isSelect).performClick()
        // With points off the amount is 11637 + 12 = 11649; this must survive the trip to the
        // address list.
        assertTrue(idleUntil { text(main, R.id.order_fact_amount) == "11649" })
        tap(main.findViewById(R.id.cl_address))
        assertTrue(shows(main, "林先生"))
        tap(row(main, "林先生")!!)
        assertTrue(shows(main, "确认订单"))
        assertEquals(listOf("林先生", "广东省 广州市 天河区 体育西路 1 号", "11649"), listOf(R.id.delivery_name, R.id.delivery_address, R.id.order_fact_amount).map { text(main, it) })
        main.findViewById<View>(R.id.submit_order).performClick()
        assertTrue(idleUntil { BackendServer.lastRequest("order/submitOrder") != null })
        // The submitted order goes to the picked address 2 and keeps useIntegral false.
        assertEquals(2, BackendServer.lastRequest("order/submitOrder")!!.data.get("userReceiveAddrId").asInt)
        assertEquals(false, BackendServer.lastRequest("order/submitOrder")!!.data.get("useIntegral").asBoolean)
    }

    @Test
    fun anOrderNeedsAnAddressAndADepositOrderTheTickOfItsTerms() {
        // This user has no address, so submitting is refused with a toast.
        val noAddress = cart("简约 18K黄金男戒", "13912345678")
        noAddress.findViewById<View>(R.id.submit_order).performClick()
        assertEquals("请先选择收货地址", toast())

        // A deposit is offered on a customization order (placeOrderType 2).
        val main = cart(ring, checkout = false)
        // idList 601 with placeOrderType 2 opens the confirm page as a customization order;
        // throttle = false keeps this navigation from being held back so soon after the cart
        // opened.
        opened(main) { NavigationHelper.navigate(main.nav(), R.id.action_to_ConfirmOrderFragment, bundleOf("idList" to arrayListOf(601), "orderType" to "1", "placeOrderType" to 2), throttle = false) }
        main.findViewById<View>(R.id.pay_isSelect).performClick()
        // Choosing the deposit shows 4931 to pay now and 11506 as the final payment.
        assertTrue(shows(main, "4931"))
        assertEquals("11506", text(main, R.id.final_payment))
        main.findViewById<View>(R.id.submit_order).performClick()
        // Without the terms ticked, the toast shows and no submitOrder request is recorded.
        assertEquals("请先勾选同意支付定金", toast())
        assertEquals(null, BackendServer.lastRequest("order/submitOrder"))
        main.findViewById<View>(R.id.iv_agree).performClick()
        main.findViewById<View>(R.id.submit_order).performClick()
        assertTrue(idleUntil { toast() == "支付失败" })
        // The order stores selectPayType 2, and the single payment is of type 2 for the deposit
        // amount only.
        assertEquals(2, BackendServer.state.orders.last().selectPayType)
        assertEquals(listOf(2, "4931"), BackendServer.state.payments.single().let { listOf(it.payType, it.amount) })
    }
}
