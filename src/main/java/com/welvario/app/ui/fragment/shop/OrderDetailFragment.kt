/*
 * Shows one shop order and lets the user act on it: pay, pay the balance, confirm receipt, copy
 * the order number, or open logistics, after-sales and refund screens. initView reads orderNo from
 * the arguments and asks the view model for the detail. The orderDetailResult observer keeps the
 * bean in orderData and payType, then fillOrderViews lays out the screen by orderType, orderStatus
 * and the custom-order status. A pay tap calls requestPay; its result is passed to Alipay's
 * PayTask on a worker thread, and payHandler handles the outcome back on the thread that built it.
 * Unpaid orders also run a CountDownTimer, and "refreshOrder" and "refreshDetail" strings on
 * EventBus keep this screen in step with the order list.
 */
package com.welvario.app.ui.fragment.shop

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alipay.sdk.app.PayTask
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.growingio.android.sdk.autoburry.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.DiamondSearchBean
import com.welvario.app.bean.ExtJson
import com.welvario.app.bean.OrderBean
import com.welvario.app.bean.OrderSubList
import com.welvario.app.callback.OnBackClickListener
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.adapter.OrderDetailGoodsAdapter

import app.util.TheiaStorage
import app.util.PayResult
import app.util.formatDecimal
import app.util.NavigationHelper
import app.util.observeFresh
import app.order.viewmodel.OrderViewModel

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONObject

import java.math.BigDecimal
import java.text.SimpleDateFormat

class OrderDetailFragment : BaseFragment<OrderViewModel>(), OnBackClickListener {

    /**
     * Order key for every view-model request and navigation bundle here; it stays "" when the
     * fragment has no arguments.
     */
    private var orderNo = ""
    /**
     * True when the caller passed isOrderEnter. Back then pops the stack instead of navigating to
     * the order list, and a successful payment also posts "refreshOrder".
     */
    private var orderEnter = false
    /**
     * Sent as mViewModel.payType by reloadOrder. Each detail load copies selectPayType into it,
     * and the pay button overwrites it with 1, 2 or 3 just before paying.
     */
    private var payType = 1
    private lateinit var goodsAdapter: OrderDetailGoodsAdapter
    private lateinit var timeView: TextView
    /**
     * Set only by the detail observer. The pay button and the after-sales entry read it, so both
     * need a detail load to have succeeded first.
     */
    private lateinit var orderData: OrderBean
    /**
     * Holds the same list that is given to goodsAdapter, so an adapter position also indexes this
     * list. It is assigned only for orderType 1, which is the only case where the list is filled
     * and shown.
     */
    private lateinit var orderSubList: ArrayList<OrderSubList>
    /**
     * Only one countdown may run; startCountDown cancels the old timer before making a new one.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Handler() with no looper binds to the thread that builds the fragment, so results posted
     * from the payment thread are handled there and may touch views.
     */
    @SuppressLint("HandlerLeak")
    private val payHandler: Handler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {

                    // payV2 returns a Map of result fields, which payWithAlipay puts in msg.obj
                    // with what = 1.
                    val payResult = PayResult(msg.obj as Map<String, String>)
                    payResult.parseResult()
                    val resultStatus = payResult.resultStatus
                    // Only "9000" reloads the detail and opens the pay-result screen. "8000" only
                    // shows a pending toast, and any other status shows a failure toast with no
                    // reload.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        showLoadingDialog()
                        mViewModel.orderNo = orderNo
                        mViewModel.loadOrderDetail()
                        if (orderEnter) {
                            EventBus.getDefault().post("refreshOrder")
                        }
                        // The reload and the navigation both start here; the detail request is
                        // made before this fragment leaves the screen.
                        val navController = NavigationHelper.getNavController(this@OrderDetailFragment)
                        val bundle = Bundle().apply {
                            putString("orderNo", orderNo)
                            putBoolean("isFromDetail", true)
                        }
                        NavigationHelper.navigate(navController, R.id.action_to_PayResultFragment, bundle)
                        showToast("支付成功")
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        showToast("支付结果确认中")
                    } else {
                        showToast("支付失败")
                    }
                }
            }
        }
    }

    /**
     * Fills the screen from one bean and runs each time a detail result succeeds. Each branch sets
     * only some views, so on a later call any visibility or text that the new state does not touch
     * stays as the earlier call left it.
     */
    private fun fillOrderViews(orderBean: OrderBean) {

        // orderType 1 shows the goods list. Any other type hides the list and the pattern line and
        // shows the single custom-item card.
        if (orderBean.orderType == 1) {
            orderSubList = orderBean.orderSubList
            // Each row bean is given the parent order's status before the list goes to the
            // adapter.
            for (data in orderBean.orderSubList) {
                data.orderStatus = orderBean.orderStatus
            }
            goodsAdapter.setList(orderBean.orderSubList)
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.cl_customization_item).apply {
                visibility = View.VISIBLE
            }
            requireView().findViewById<RecyclerView>(R.id.rl_order_detail).apply {
                visibility = View.GONE
            }
            requireView().findViewById<TextView>(R.id.goods_pattern_name).apply {
                visibility = View.GONE
            }
            // With no orderCustomInfo the custom card is still made visible but nothing in it is
            // filled.
            orderBean.orderCustomInfo?.let {
                requireView().findViewById<TextView>(R.id.look_factory_image).apply {
                    // The factory-image link shows only when a design drawing is present; its
                    // click handler in initView opens the screen by orderNo.
                    visibility = if (it.desginDrawing != null) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                }

                Glide.with(this).load(it.mainImg).into(requireView().findViewById<ImageView>(R.id.goods_icon))
                // isDiy picks between the two customization badges; the click handler below maps
                // the same flag to customizationType "2" or "1".
                if (!it.isDiy) {
                    requireView().findViewById<ImageView>(R.id.customization_icon).setImageResource(R.mipmap.exclusive_customization)
                } else {
                    requireView().findViewById<ImageView>(R.id.customization_icon).setImageResource(R.mipmap.individuation_customization)
                }
                requireView().findViewById<TextView>(R.id.goods_name).text = it.customName
                //钻石
                val diamond: DiamondSearchBean? = it.diamondsResponse
                // With a diamond, shapeName "X", weight 0.5 and color "D" render as "X  0.5克拉
                // D色". With no diamond the placeholder text is used.
                diamond?.let { bean ->
                    requireView().findViewById<TextView>(R.id.goods_diamond).text =
                        bean.shapeName + "  " + bean.weight + "克拉  " + bean.color + "色"
                } ?: run {
                    requireView().findViewById<TextView>(R.id.goods_diamond).text = "暂未选定钻石"
                }
                //定制参数
                val extJson = it.extJson
                // The four cases follow from which fields are empty. ringSize "12" with metal ""
                // gives "圈号:12  材质:暂无", and both empty gives 暂无 for each part.
                if (extJson.ringSize != "" && extJson.metal != "") {
                    requireView().findViewById<TextView>(R.id.goods_pattern).text = "圈号:" + extJson.ringSize + "  材质:" + extJson.metal
                } else {
                    if (extJson.ringSize != "") {
                        requireView().findViewById<TextView>(R.id.goods_pattern).text = "圈号:" + extJson.ringSize + "  材质:暂无"
                    } else {
                        if (extJson.metal != "") {
                            requireView().findViewById<TextView>(R.id.goods_pattern).text = "圈号:暂无  材质:" + extJson.metal
                        } else {
                            requireView().findViewById<TextView>(R.id.goods_pattern).text = "圈号:暂无  材质:暂无"
                        }
                    }
                }
                requireView().findViewById<TextView>(R.id.tv_goods_price).text = it.sumPrice
                // The listener captures this custom-info bean, so a later reload replaces the
                // listener with one for the new bean.
                requireView().findViewById<ConstraintLayout>(R.id.cl_customization_item).setOnClickListener(object : View.OnClickListener {
                    @Instrumented
                    override fun onClick(p0: View?) {
                        VdsAgent.onClick(this, p0)
                        val navController = NavigationHelper.getNavController(this@OrderDetailFragment)
                        val bundle = Bundle().apply {
                            putInt("id", it.id)
                            putString("customizationType", if (it.isDiy) "2" else "1")
                            putString("type", "2")
                            putBoolean("isOrderEnter", true)
                        }
                        NavigationHelper.navigate(navController, R.id.action_to_CustomizationDetailFragment, bundle)
                    }
                })
            }
        }
        // The address card shows only when orderAddr is present. Province, city, area and detail
        // are joined with no separator.
        orderBean.orderAddr?.let {
            requireView().findViewById<ConstraintLayout>(R.id.cl_detail_address).apply {
                visibility = View.VISIBLE
            }
            requireView().findViewById<TextView>(R.id.address_name).text = it.receiverName
            requireView().findViewById<TextView>(R.id.address_phone).text = it.phoneNum
            requireView().findViewById<TextView>(R.id.address_content).text = it.provinceName + it.cityName + it.areaName + it.addrDetail
        }
        requireView().findViewById<TextView>(R.id.express_amount).text = orderBean.expressAmount
        //优惠
        orderBean.orderDiscountDetailList?.let {
            if (it.size > 0) {
                var discountAmount = BigDecimal("0.0")
                for (data in it) {
                    discountAmount = discountAmount.add(BigDecimal(data.discountAmount))
                }
                requireView().findViewById<TextView>(R.id.coupon_amount).text = formatDecimal(discountAmount)
            }
        }

        // An empty remark shows "暂无" in the cl_99 colour. The colour is not reset when a later
        // remark is non-empty.
        if (orderBean.remark != "") {
            requireView().findViewById<TextView>(R.id.remark_content).text = orderBean.remark
        } else {
            requireView().findViewById<TextView>(R.id.remark_content).text = "暂无"
            requireView().findViewById<TextView>(R.id.remark_content).setTextColor(resources.getColor(R.color.cl_99))
        }
        requireView().findViewById<TextView>(R.id.create_time).text = orderBean.ctime
        // rl_stick holds the value that the copy handler in initView puts on the clipboard; status
        // 4 later replaces it with the refund number.
        if (orderBean.orderNo != "") {
            requireView().findViewById<RelativeLayout>(R.id.rl_stick).apply {
                visibility = View.VISIBLE
            }
            requireView().findViewById<TextView>(R.id.stick_content).text = orderBean.orderNo
        }
        // depositAmount and finalAmount are written only when non-null; otherwise the views keep
        // their current text.
        orderBean.depositAmount?.let {
            requireView().findViewById<TextView>(R.id.front_money).text = orderBean.depositAmount
        }
        orderBean.finalAmount?.let {
            requireView().findViewById<TextView>(R.id.final_payment).text = orderBean.finalAmount
        }
        requireView().findViewById<TextView>(R.id.order_status_info).text = orderBean.statusRemark

        // Any orderStatus outside 0 to 7 changes no status-specific views.
        when (orderBean.orderStatus) {
            // Starts or restarts the expiry countdown and shows the pay bar, with the timer line
            // in place of the status info.
            0 -> {
                //订单待付款
                startCountDown(orderBean)
                requireView().findViewById<LinearLayout>(R.id.ll_pay_btn).apply {
                    visibility = View.VISIBLE
                }
                timeView.apply {
                    visibility = View.VISIBLE
                }
                requireView().findViewById<TextView>(R.id.order_status_info).apply {
                    visibility = View.GONE
                }
                // A selectPayType other than 1 is treated as a deposit order: the pay-type rows
                // show and the amount due is depositAmount. Otherwise the full actualAmount is
                // due.
                if (orderBean.selectPayType != 1) {
                    requireView().findViewById<TextView>(R.id.order_status_content).text = "您已提交订单，请及时支付定金"
                    requireView().findViewById<LinearLayout>(R.id.ll_pay_type).apply {
                        visibility = View.VISIBLE
                    }
                    requireView().findViewById<TextView>(R.id.tv_real_pay).text = orderBean.depositAmount
                } else {
                    requireView().findViewById<TextView>(R.id.order_status_content).text = "您已提交订单，请及时付款"
                    requireView().findViewById<TextView>(R.id.tv_real_pay).text = orderBean.actualAmount
                }
            }
            1 -> {
                //已下单
                timeView.apply {
                    visibility = View.GONE
                }
                requireView().findViewById<TextView>(R.id.order_status_info).apply {
                    visibility = View.VISIBLE
                }
                // The custom-order status decides the payment step. "1" turns the button into a
                // final-payment button for finalAmount, "2" marks both steps done and hides the
                // button, and "3" hides the pay-type rows. Other values change nothing here.
                orderBean.orderCustomInfo?.let {
                    when (orderBean.orderCustomInfo?.status) {
                        "1" -> {
                            //待付尾款
                            requireView().findViewById<LinearLayout>(R.id.ll_pay_btn).apply {
                                visibility = View.VISIBLE
                            }
                            requireView().findViewById<LinearLayout>(R.id.ll_pay_type).apply {
                                visibility = View.VISIBLE
                            }
                            requireView().findViewById<TextView>(R.id.tv_real_pay).text = orderBean.finalAmount
                            // The button label is what the click handler in initView switches on,
                            // so this text selects payType 3.
                            requireView().findViewById<TextView>(R.id.immediately_pay).text = "付尾款"
                            requireView().findViewById<TextView>(R.id.order_status_content).text = "您已支付定金，等待支付尾款"
                            markDepositPaid()
                        }
                        "2" -> {
                            requireView().findViewById<LinearLayout>(R.id.ll_pay_type).apply {
                                visibility = View.VISIBLE
                            }
                            requireView().findViewById<TextView>(R.id.front_money_content).apply {
                                visibility = View.GONE
                            }
                            requireView().findViewById<TextView>(R.id.final_payment_content).apply {
                                visibility = View.GONE
                            }
                            requireView().findViewById<LinearLayout>(R.id.ll_pay_btn).apply {
                                visibility = View.GONE
                            }
                            requireView().findViewById<TextView>(R.id.order_status_content).text = "已下单"
                            markPaymentDone()
                        }
                        "3" -> {
                            requireView().findViewById<LinearLayout>(R.id.ll_pay_type).apply {
                                visibility = View.GONE
                            }
                            requireView().findViewById<LinearLayout>(R.id.ll_pay_btn).apply {
                                visibility = View.GONE
                            }
                            requireView().findViewById<TextView>(R.id.order_status_content).text = "已下单"
                        }
                    }
                } ?: kotlin.run {
                    requireView().findViewById<LinearLayout>(R.id.ll_pay_btn).apply {
                        visibility = View.GONE
                    }
                    requireView().findViewById<TextView>(R.id.order_status_content).text = "已下单"
                }
            }
            // The pay bar is reused as a confirm-receipt button: the price row and hint are hidden
            // and the label is set to the text the click handler maps to loadOrderStatus.
            2 -> {
                //已发货
                timeView.apply {
                    visibility = View.GONE
                }
                requireView().findViewById<LinearLayout>(R.id.ll_pay_btn).apply {
                    visibility = View.VISIBLE
                }
                requireView().findViewById<TextView>(R.id.pay_cue).apply {
                    visibility = View.GONE
                }
                requireView().findViewById<RelativeLayout>(R.id.rl_price).apply {
                    visibility = View.GONE
                }
                requireView().findViewById<TextView>(R.id.order_status_content).text = "已发货"
                requireView().findViewById<TextView>(R.id.immediately_pay).text = "确认收货"
            }
            3 -> {
                //已签收
                timeView.apply {
                    visibility = View.GONE
                }
                requireView().findViewById<LinearLayout>(R.id.ll_pay_btn).apply {
                    visibility = View.GONE
                }
                // The after-sales entry appears only for orderType 2; for type 1 the per-item
                // comment_text child click leads to the same screen instead.
                if (orderBean.orderType == 2) {
                    //售后
                    requireView().findViewById<TextView>(R.id.order_apply_service).apply {
                        visibility = View.VISIBLE
                    }
                }
                requireView().findViewById<TextView>(R.id.order_status_content).text = "交易成功"
            }
            // Turns the page into a refund record: the address, order info and apply-refund views
            // are hidden, and the time and number rows are relabelled and refilled from
            // orderRefundInfo.
            4 -> {
                timeView.apply {
                    visibility = View.GONE
                }
                requireView().findViewById<ConstraintLayout>(R.id.cl_detail_address).apply {
                    visibility = View.GONE
                }
                requireView().findViewById<TextView>(R.id.apply_back).apply {
                    visibility = View.GONE
                }
                requireView().findViewById<LinearLayout>(R.id.ll_order_info).apply {
                    visibility = View.GONE
                }
                requireView().findViewById<RelativeLayout>(R.id.refund_result).apply {
                    visibility = View.VISIBLE
                }
                requireView().findViewById<TextView>(R.id.order_time_title).text = "申请时间"
                requireView().findViewById<TextView>(R.id.order_number_title).text = "退款编号"
                orderBean.orderRefundInfo?.let {
                    requireView().findViewById<TextView>(R.id.create_time).text = it.refundTime
                    requireView().findViewById<TextView>(R.id.stick_content).text = it.refundNo
                }
                // Only refundStatus 4 shows paidAmount as refunded with a success title. Every
                // other value shows "¥0" and the failure title.
                if (orderBean.refundStatus == 4) {
                    requireView().findViewById<TextView>(R.id.refund_amount).text = "¥" + orderBean.paidAmount
                    requireView().findViewById<TextView>(R.id.order_status_content).text = "退款成功"
                } else {
                    requireView().findViewById<TextView>(R.id.refund_amount).text = "¥" + 0
                    requireView().findViewById<TextView>(R.id.order_status_content).text = "退款失败"
                }
            }
            // Statuses 5 and 6 both set the order_cancel_bg background on the status header; 6
            // sets only the title and background.
            5 -> {
                //订单关闭
                timeView.apply {
                    visibility = View.GONE
                }
                requireView().findViewById<TextView>(R.id.order_status_content).text = "订单关闭"
                requireView().findViewById<LinearLayout>(R.id.ll_order_status).apply {
                    setBackgroundResource(R.mipmap.order_cancel_bg)
                }
            }
            6 -> {
                //订单已过期
                requireView().findViewById<TextView>(R.id.order_status_content).text = "订单已过期"
                requireView().findViewById<LinearLayout>(R.id.ll_order_status).apply {
                    setBackgroundResource(R.mipmap.order_cancel_bg)
                }
            }
            // The refund entry follows supportRefund. The custom-status rows mirror status 1 but
            // never show the pay bar.
            7 -> {
                //缺货
                requireView().findViewById<TextView>(R.id.apply_back).apply {
                    visibility = if (orderBean.supportRefund) View.VISIBLE else View.GONE
                }
                requireView().findViewById<LinearLayout>(R.id.ll_pay_btn).apply {
                    visibility = View.GONE
                }
                requireView().findViewById<TextView>(R.id.order_status_content).text = "订单缺货"
                //定制
                if (orderBean.orderCustomInfo != null) {
                    when (orderBean.orderCustomInfo?.status) {
                        "1" -> {
                            //待付尾款
                            requireView().findViewById<LinearLayout>(R.id.ll_pay_type).apply {
                                visibility = View.VISIBLE
                            }
                            markDepositPaid()
                        }
                        "2" -> {
                            requireView().findViewById<LinearLayout>(R.id.ll_pay_type).apply {
                                visibility = View.VISIBLE
                            }
                            requireView().findViewById<TextView>(R.id.front_money_content).apply {
                                visibility = View.GONE
                            }
                            requireView().findViewById<TextView>(R.id.final_payment_content).apply {
                                visibility = View.GONE
                            }
                            markPaymentDone()
                        }
                        "3" -> {
                            requireView().findViewById<LinearLayout>(R.id.ll_pay_type).apply {
                                visibility = View.GONE
                            }
                        }
                    }
                }
            }
        }
        // The logistics card appears only when type is non-null. Type "1" and "3" have their own
        // labels, and every other value reads as in transit.
        orderBean.expressschdule?.let {
            if (it.type != null) {
                requireView().findViewById<ConstraintLayout>(R.id.cl_logistics_detail).apply {
                    visibility = View.VISIBLE
                }
                requireView().findViewById<TextView>(R.id.logistics_name).text = when (it.type) {
                    "1" -> {
                        "已揽收"
                    }
                    "3" -> {
                        "已签收"
                    }
                    else -> {
                        "在途中"
                    }
                }
                it.status?.let { state ->
                    requireView().findViewById<TextView>(R.id.logistics_describe).text = state
                }
            }
        }
    }

    /**
     * Draws the two-step payment tracker with both the deposit and final steps done: both circles
     * use circle_gray, the connecting line is flat grey, and all texts are black with "已完成".
     */
    private fun markPaymentDone() {
        requireView().findViewById<ImageView>(R.id.iv_circle_gold).setImageResource(R.mipmap.circle_gray)
        requireView().findViewById<ImageView>(R.id.iv_circle_gary).setImageResource(R.mipmap.circle_gray)
        requireView().findViewById<ImageView>(R.id.line_top_gold).setBackgroundColor(Color.parseColor("#EDECF2"))
        requireView().findViewById<TextView>(R.id.front_money_status).text = "已完成"
        requireView().findViewById<TextView>(R.id.front_money_status).setTextColor(resources.getColor(R.color.black))
        requireView().findViewById<TextView>(R.id.front_money_symbol).setTextColor(resources.getColor(R.color.black))
        requireView().findViewById<TextView>(R.id.front_money).setTextColor(resources.getColor(R.color.black))
        requireView().findViewById<TextView>(R.id.final_payment_status).text = "已完成"
        requireView().findViewById<TextView>(R.id.final_payment_status).setTextColor(resources.getColor(R.color.black))
        requireView().findViewById<TextView>(R.id.final_payment_symbol).setTextColor(resources.getColor(R.color.black))
        requireView().findViewById<TextView>(R.id.final_payment).setTextColor(resources.getColor(R.color.black))
    }

    /**
     * Draws the tracker with the deposit done and the final payment still due. The deposit texts
     * turn black and its hint is hidden, while the final-payment texts all take #E0B596.
     */
    private fun markDepositPaid() {
        requireView().findViewById<ImageView>(R.id.line_top_gold).setBackgroundResource(R.mipmap.line_bottom_gold)
        requireView().findViewById<ImageView>(R.id.iv_circle_gold).setImageResource(R.mipmap.circle_gray)
        requireView().findViewById<ImageView>(R.id.iv_circle_gary).setImageResource(R.mipmap.circle_gold)
        requireView().findViewById<TextView>(R.id.front_money_status).text = "已完成"
        requireView().findViewById<TextView>(R.id.front_money_status).setTextColor(resources.getColor(R.color.black))
        requireView().findViewById<TextView>(R.id.front_money_symbol).setTextColor(resources.getColor(R.color.black))
        requireView().findViewById<TextView>(R.id.front_money).setTextColor(resources.getColor(R.color.black))
        requireView().findViewById<TextView>(R.id.front_money_content).apply {
            visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.final_payment_status).setTextColor(Color.parseColor("#E0B596"))
        requireView().findViewById<TextView>(R.id.final_payment_symbol).setTextColor(Color.parseColor("#E0B596"))
        requireView().findViewById<TextView>(R.id.final_payment).setTextColor(Color.parseColor("#E0B596"))
    }

    /**
     * payV2 blocks until the Alipay flow returns, so it runs on a new thread and hands its result
     * map to payHandler as message 1 rather than touching views itself.
     */
    private fun payWithAlipay(payInfo: String) {
        val payRunnable = Runnable {
            val alipay = PayTask(activity)
            val result = alipay.payV2(payInfo, true)
            val msg = Message()
            msg.what = 1
            msg.obj = result
            payHandler.sendMessage(msg)
        }
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * Counts down to expireTime, which must match "yyyy-MM-dd HH:mm:ss" and is read in the
     * device's default time zone.
     */
    private fun startCountDown(orderBean: OrderBean) {
        countDownTimer?.cancel()
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val timestamp = sdf.parse(orderBean.expireTime).time
        val currentTime = System.currentTimeMillis()
        // Ticks once per second. If expireTime has already passed, the duration is zero or
        // negative, and CountDownTimer.start then calls onFinish at once.
        countDownTimer = object : CountDownTimer(timestamp - currentTime, 1000) {
            // Switches the page to the expired state locally and posts "refreshOrder" so other
            // subscribers can reload their lists.
            override fun onFinish() {
                requireView().findViewById<TextView>(R.id.order_status_info).apply {
                    visibility = View.VISIBLE
                }
                timeView.apply {
                    visibility = View.GONE
                }
                requireView().findViewById<LinearLayout>(R.id.ll_pay_btn).apply {
                    visibility = View.GONE
                }
                requireView().findViewById<TextView>(R.id.order_status_content).text = "订单已过期"
                requireView().findViewById<TextView>(R.id.order_status_info).text = "您长时间未付款订单已过期"
                requireView().findViewById<LinearLayout>(R.id.ll_order_status).apply {
                    setBackgroundResource(R.mipmap.order_cancel_bg)
                }
                EventBus.getDefault().post("refreshOrder")
            }

            override fun onTick(millisUntilFinished: Long) {
                //只显示不足一天部分的时分秒
                val day = 86400000L
                // Whole days are dropped. For 90,061,000 ms the day remainder is 3,661,000, giving
                // 1 h, 61,000 ms left, 1 min and 1 s, so "剩1小时1分钟1秒自动关闭". Below one hour the hour
                // part is left out, so 125,000 ms reads 2 min 5 s.
                val dayRemainder = millisUntilFinished - millisUntilFinished / day * day
                val hour = 3600000L
                val hourOutputTime = dayRemainder / hour
                val hourRemainder = dayRemainder - hour * hourOutputTime
                val minute = 60000L
                val minuteOutputTime = hourRemainder / minute
                val secondOutputTime = (hourRemainder - minute * minuteOutputTime) / 1000
                if (hourOutputTime > 0L) {
                    timeView.text = "剩$hourOutputTime" + "小时" + "$minuteOutputTime" + "分钟" + "$secondOutputTime" + "秒自动关闭"
                } else {
                    timeView.text = "剩$minuteOutputTime" + "分钟" + "$secondOutputTime" + "秒自动关闭"
                }
            }
        }
        countDownTimer?.start()
    }

    /**
     * Asks the view model to create payment for this order with channel 1 and the current payType.
     * The payOrderResult observer then passes the returned pay string to payWithAlipay.
     */
    private fun reloadOrder() {
        mViewModel.orderNo = orderNo
        mViewModel.payChannel = 1
        mViewModel.payType = payType
        mViewModel.requestPay()
    }

    override fun layoutId(): Int {
        return R.layout.fragment_order_detail
    }

    /**
     * Binds the views and handlers, loads the order and registers the result observers; it runs
     * again each time the view is rebuilt.
     */
    @SuppressLint("SetTextI18n", "RestrictedApi")
    override fun initView(rootView: View) {
        // Once: the view is made again on coming back from a screen this one opened.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        // Same routing as onBackClick, except that the order-list navigation here also passes an
        // empty Bundle, 500L and false.
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(p0: View?) {
                VdsAgent.onClick(this, p0)
                if (orderEnter) {
                    NavigationHelper.getNavController(this@OrderDetailFragment).popBackStack()
                } else {
                    NavigationHelper.navigate(NavigationHelper.getNavController(this@OrderDetailFragment), R.id.action_to_OrderFragment, Bundle(), 500L, false)

                }
            }
        })

        // With no arguments no detail is requested and orderNo stays "", so the page keeps its
        // layout defaults.
        arguments?.let {
            orderNo = it.getString("orderNo", "")
            orderEnter = it.getBoolean("isOrderEnter", false)
            showLoadingDialog()
            mViewModel.orderNo = orderNo
            mViewModel.loadOrderDetail()
        }
        // timeView and goodsAdapter are assigned here, before the observers below are registered,
        // and fillOrderViews uses both.
        timeView = rootView.findViewById(R.id.tv_time)

        rootView.findViewById<RecyclerView>(R.id.rl_order_detail).apply {
            layoutManager = LinearLayoutManager(this@OrderDetailFragment.context)
            goodsAdapter = OrderDetailGoodsAdapter(R.layout.order_detail_item)
            goodsAdapter.setHasStableIds(true)
            adapter = goodsAdapter
            goodsAdapter.setOnItemChildClickListener(object : OnItemChildClickListener {
                override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                    // Only the comment_text child reacts; taps on any other child view of a row
                    // are ignored.
                    if (view.id == R.id.comment_text) {
                        // The tapped sub-item goes through TheiaStorage, not the bundle. Type 1
                        // marks an item-level request; the order-level entry below stores the
                        // whole order and sends type 2.
                        TheiaStorage.setOrderSubList(orderSubList[position])
                        val navController = NavigationHelper.getNavController(this@OrderDetailFragment)
                        val bundle = Bundle()
                        bundle.putInt("type", 1)
                        NavigationHelper.navigate(navController, R.id.action_to_ApplyServiceFragment, bundle)
                    }
                }
            })
            goodsAdapter.setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                    val data = orderSubList[position]
                    val selectedCodes = HashMap<String, String>()
                    // selectedCodes collects the item's chosen options for the product screen. The
                    // shape from extJson is stored under "DiamondsShape".
                    if (data.extJson != null && data.extJson != "") {
                        val extJson = Gson().fromJson(data.extJson, ExtJson::class.java)
                        //钻型
                        selectedCodes["DiamondsShape"] = extJson.shape
                    }
                    // attrJson is a JSON array of objects with attrCode and attrValueCode.
                    // [{"attrCode":"A","attrValueCode":"x"}] yields A to x, and a repeated
                    // attrCode keeps its last value.
                    if (data.attrJson != null && data.attrJson != "") {
                        val attrJson = JSONArray(data.attrJson)
                        for (i in 0 until attrJson.length()) {
                            val data: JSONObject = attrJson.getJSONObject(i)
                            //属性key
                            val attrCode = data.getString("attrCode")
                            //属性值key
                            val attrValueCode = data.getString("attrValueCode")
                            selectedCodes[attrCode] = attrValueCode
                        }
                    }
                    // Any routeCode not listed here leaves the tap with no effect. Codes 1014 and
                    // 10115 pass only the product id, so the selections are not used for them.
                    when (data.routeCode) {
                        //详情页类型 10113通用 1014裸钻 1016钻型 10115彩钻
                        1014 -> {
                            //裸钻
                            val navController = NavigationHelper.getNavController(this@OrderDetailFragment)
                            val bundle = Bundle().apply {
                                putInt("id", data.prodId)
                            }
                            NavigationHelper.navigate(navController, R.id.action_to_BareDiamondDetailFragment, bundle)
                        }
                        1016 -> {
                            // Only this route stores the pattern entry type in TheiaStorage and
                            // passes isCustomization false along with the selections.
                            TheiaStorage.setPatternEntryType("1")
                            val bundleCode = Bundle().apply {
                                putSerializable("selectMap", selectedCodes)
                            }
                            val navController = NavigationHelper.getNavController(this@OrderDetailFragment)
                            val bundle = Bundle().apply {
                                putInt("prodId", data.prodId)
                                putBundle("codeBundle", bundleCode)
                                putBoolean("isCustomization", false)
                            }
                            NavigationHelper.navigate(navController, R.id.action_to_DiamondPatternDetailFragment, bundle)
                        }
                        10113 -> {
                            val bundleCode = Bundle().apply {
                                putSerializable("selectMap", selectedCodes)
                            }
                            val navController = NavigationHelper.getNavController(this@OrderDetailFragment)
                            val bundle = Bundle().apply {
                                putInt("prodId", data.prodId)
                                putBundle("codeBundle", bundleCode)
                            }
                            NavigationHelper.navigate(navController, R.id.action_to_GeneralDetailFragment, bundle)
                        }
                        10115 -> {
                            //彩钻
                            val navController = NavigationHelper.getNavController(this@OrderDetailFragment)
                            val bundle = Bundle().apply {
                                putInt("id", data.prodId)
                            }
                            NavigationHelper.navigate(navController, R.id.action_to_ColoredDiamondDetailFragment, bundle)
                        }
                    }
                }
            })
        }

        // A reply with code "00000" and data stores the bean, resets payType from selectPayType
        // and redraws the page. Any other code shows the server message, and success with null
        // data only closes the dialog.
        mViewModel.orderDetailResult.observeFresh(viewLifecycleOwner) {
            dismissLoadingDialog()
            if (it.code == "00000") {
                it.data?.let {
                    orderData = it
                    payType = it.selectPayType
                    fillOrderViews(it)
                }
            } else {
                showToast(it.msg)
            }
        }
        // On success the pay string goes straight to Alipay; data is assumed to be present
        // whenever code is "00000".
        mViewModel.payOrderResult.observeFresh(viewLifecycleOwner) {
            dismissLoadingDialog()
            if (it.code == "00000") {
                payWithAlipay(it.data!!.extraInfo.payStr)
            } else {
                showToast(it.msg)
            }
        }
        // After receipt is confirmed, the loading dialog from the button tap stays up until the
        // reloaded detail arrives. It is closed here only on failure.
        mViewModel.orderStatusResult.observeFresh(viewLifecycleOwner) { confirmResult ->

            if (confirmResult.code == "00000") {
                mViewModel.orderNo = orderNo
                mViewModel.loadOrderDetail()
            } else {
                dismissLoadingDialog()
                showToast(confirmResult.msg)
            }
        }

        requireView().findViewById<TextView>(R.id.immediately_pay).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(p0: View?) {
                VdsAgent.onClick(this, p0)
                // The action is chosen by the button's current label. fillOrderViews sets it only
                // to "付尾款" or "确认收货", "立即付款" is never assigned in this class, and any other label
                // does nothing.
                when (requireView().findViewById<TextView>(R.id.immediately_pay).text.toString()) {
                    "确认收货" -> {
                        showLoadingDialog()
                        mViewModel.orderNo = orderNo
                        mViewModel.loadOrderStatus()
                    }
                    "立即付款" -> {
                        // The first payment's type comes from orderType: 1 for a list order and 2
                        // for any other type. selectPayType does not affect it.
                        payType = if (orderData.orderType == 1) 1 else 2
                        reloadOrder()
                    }
                    "付尾款" -> {
                        payType = 3
                        reloadOrder()
                    }
                }
            }
        })
        requireView().findViewById<ConstraintLayout>(R.id.cl_logistics_detail).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(p0: View?) {
                VdsAgent.onClick(this, p0)
                val navController = NavigationHelper.getNavController(this@OrderDetailFragment)
                val bundle = Bundle().apply {
                    putString("orderNo", orderNo)
                }
                NavigationHelper.navigate(navController, R.id.action_to_LogisticsDetailFragment, bundle)
            }
        })
        // Copies whatever stick_content shows, which is the order number or, in status 4, the
        // refund number.
        requireView().findViewById<RelativeLayout>(R.id.rl_stick).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(p0: View?) {
                VdsAgent.onClick(this, p0)
                val clipboard: ClipboardManager = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Label", requireView().findViewById<TextView>(R.id.stick_content).text)
                clipboard.setPrimaryClip(clip)
                showToast("订单编号复制成功")
            }
        })

        requireView().findViewById<TextView>(R.id.look_factory_image).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(p0: View?) {
                VdsAgent.onClick(this, p0)
                val navController = NavigationHelper.getNavController(this@OrderDetailFragment)
                val bundle = Bundle().apply {
                    putString("orderNo", orderNo)
                }
                NavigationHelper.navigate(navController, R.id.action_to_FactoryImageFragment, bundle)
            }
        })

        // The whole order is handed over through TheiaStorage, so orderData must already be
        // loaded; the screen is told type 2.
        requireView().findViewById<TextView>(R.id.order_apply_service).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(p0: View?) {
                VdsAgent.onClick(this, p0)
                TheiaStorage.setOrderBean(orderData)
                val navController = NavigationHelper.getNavController(this@OrderDetailFragment)
                val bundle = Bundle()
                bundle.putInt("type", 2)
                NavigationHelper.navigate(navController, R.id.action_to_ApplyServiceFragment, bundle)
            }
        })

        // Opens the refund application for this order; the button shows only in status 7 when
        // supportRefund is set.
        requireView().findViewById<TextView>(R.id.apply_back).setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(p0: View?) {
                VdsAgent.onClick(this, p0)
                val navController = NavigationHelper.getNavController(this@OrderDetailFragment)
                val bundle = Bundle().apply {
                    putString("orderNo", orderNo)
                }
                NavigationHelper.navigate(navController, R.id.action_to_ApplyRefundFragment, bundle)
            }
        })

    }

    /**
     * Makes this fragment MainActivity's back handler and turns on its back interception, so
     * system back goes to onBackClick.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MainActivity) {
            context.setOnBackClickListener(this)
            context.setBackInterceptEnabled(true) // 启用拦截
        }
    }

    /**
     * Back follows orderEnter. It pops to the caller, or navigates to the order list when the
     * screen was opened from elsewhere.
     */
    override fun onBackClick() {
        if (orderEnter) {
            NavigationHelper.getNavController(this).popBackStack()
        } else {
            NavigationHelper.navigate(NavigationHelper.getNavController(this), R.id.action_to_OrderFragment)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The detail is reloaded when the view is made again, which starts a new countdown.
        countDownTimer?.cancel()
    }

    /**
     * Posts "refreshOrder" before unregistering, so this fragment also receives its own post;
     * onGetMessage ignores that string.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
        EventBus.getDefault().post("refreshOrder")
        EventBus.getDefault().unregister(this)
    }

    //监听eventBus
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(data: String) {
        // Only "refreshDetail" reloads, and it does so without a loading dialog. Any other string,
        // including "refreshOrder", is ignored here.
        when (data) {
            "refreshDetail" -> {
                mViewModel.orderNo = orderNo
                mViewModel.loadOrderDetail()
            }
        }
    }
}
