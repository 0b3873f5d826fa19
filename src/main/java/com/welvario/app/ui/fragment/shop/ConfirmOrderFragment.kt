/*
 * Runs the confirm-order page of the shop. It first loads the addresses and the order's
 * confirmation data through OrderViewModel. Each toggle (delivery, points, coupon, red packet,
 * full or deposit pay) sends a new amount request, and renderOrderAmount commits the toggle only
 * when the answer arrives, so payMode is the state that links each click to its answer. Orders
 * with orderType "1" go the cart way (idList, loadOrderAmount, submitOrder); any other value goes
 * the single-product way (prodId, skuId, count, calculateOrderAmount, createOrder). Submitting
 * follows a chain: the order answer triggers requestPay, the pay answer starts Alipay on a worker
 * thread, payHandler records the outcome, and onResume navigates on it.
 */
package com.welvario.app.ui.fragment.shop

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.view.WindowManager

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import com.alipay.sdk.app.PayTask
import com.bumptech.glide.Glide
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.AddressBean
import com.welvario.app.bean.CouponId
import com.welvario.app.bean.CouponSelectIdBean
import com.welvario.app.bean.ExtJson
import com.welvario.app.bean.OrderAmountResponse
import com.welvario.app.callback.NoDoubleClickListener
import com.welvario.app.ui.activity.WebActivity
import com.welvario.app.ui.adapter.OrderGoodsAdapter

import app.util.TheiaStorage
import app.util.AppLogger
import app.util.NavigationHelper
import app.util.observeFresh
import app.util.PayResult
import app.util.openCustomerService
import app.util.startActivityThrottled
import app.util.trackGrowingEvent
import app.util.trackTalkingDataEvent
import app.coupon.dialog.CouponSelectDialog
import app.order.viewmodel.OrderViewModel

import kotlinx.android.synthetic.main.fragment_confirm_order.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ConfirmOrderFragment : BaseFragment<OrderViewModel>() {
    /**
     * Read from the arguments (default 1). A value of 2 together with an answer whose useDeposit
     * is 0 shows the full-or-deposit choice section.
     */
    private var placeOrderType = 1
    private var orderStatus = 0
    // 已确认的支付方式（1全款 2定金），提交订单后用于发起支付
    private var payType = 1
    private var prodType = 0
    private var skuId = 0
    private var prodId = 0
    /**
     * The id of the chosen address. Zero means none has been chosen, and the submit button refuses
     * to place the order while it is 0.
     */
    private var addressId = 0
    private var maxIntegral = 0
    /**
     * Set by payHandler once Alipay has answered, whatever the outcome. onResume reads it and
     * clears it after navigating.
     */
    private var payResultPending = false
    /**
     * Starts true. It is flipped only in renderOrderAmount under payMode 3, and forced false when
     * the confirm answer has useIntegral == 1.
     */
    private var integralEnabled = true
    /**
     * Read as "full pay is the current choice". Its click handler does nothing while this is true.
     */
    private var fullPayEnabled = true
    /**
     * The deposit agreement tick. Submitting is blocked while depositPayment is on and this is
     * false.
     */
    private var agreeChecked = false
    /**
     * Cleared when the confirm answer carries no coupon discount. After that the coupon row shows
     * a toast instead of opening the dialog.
     */
    private var couponEnabled = true
    /**
     * Same rule as couponEnabled, but for the red-packet row and cashDiscountAmount.
     */
    private var packetEnabled = true
    /**
     * True once a deposit-pay answer has been rendered (payMode 5). It gates the agreement check
     * on submit.
     */
    private var depositPayment = false
    /**
     * Outcome of the last Alipay result: true only for resultStatus "9000". onResume reads it to
     * choose the page to open.
     */
    private var paySucceeded = false
    /**
     * The red-packet record sent with every amount and submit request. It is first taken from the
     * confirm answer and then from the packet dialog. Zero means none is selected, which
     * renderOrderAmount uses to show the count of available packets.
     */
    private var cashRecordId = 0
    /**
     * Taken from the confirm answer and passed to the red-packet dialog as its preset record.
     */
    private var depositRecordId = 0
    private var couponVisible = true
    private var packetVisible = true
    /**
     * "1" selects the cart requests; any other value selects the single-product requests in every
     * fetch and submit branch.
     */
    private var orderType: String = "1"

    /**
     * Sent as circleNo when loading the confirmation and as ringSize when creating a
     * single-product order.
     */
    private var circleNo: String = ""
    /**
     * Filled from the confirm answer and passed to the coupon dialog.
     */
    private var batchNo = ""
    /**
     * Set from the submit or create answer. It is used for the pay request and as the argument of
     * the page opened after paying.
     */
    private var orderNo = ""

    private var counts = 1    // 购物车项的数量

    /**
     * Amounts are kept as the strings received and shown as they are. A "0" string counts as no
     * discount.
     */
    private var couponAmount: String = "0"
    private var cashAmount: String = "0"
    private var expressAmount: String = "0"

    // 请求金额时选择的支付方式（1全款 2定金）
    private var payType1: Int = 1
    private var factAmount: String = "0"

    /**
     * Runs onResume's delayed check of the pay result. Its pending callbacks are dropped in
     * onDestroy.
     */
    private val delayHandler = Handler()
    /**
     * Set when Alipay is launched. It stays true until onResume finds a pending result, so each
     * resume until then repeats the check.
     */
    private var payStarted = false

    private lateinit var goodsAdapter: OrderGoodsAdapter
    /**
     * Cart item ids read from the "idList" argument and sent on the cart path.
     */
    private var idList = arrayListOf<Int>()
    /**
     * The coupons returned by the confirm answer, handed to the coupon dialog.
     */
    private var couponIds = arrayListOf<CouponId>()
    /**
     * The coupon ids sent with each request. It starts as every id in couponIds and is replaced by
     * the coupon dialog's pick.
     */
    private var selectedCouponIds = arrayListOf<Int>()

    // 1配送 2优惠券 3积分 4全款 5定金 6红包
    var payMode = 0

    override fun layoutId(): Int {
        // The window pans instead of resizing when the keyboard opens, for example while typing
        // the remark.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        return R.layout.fragment_confirm_order
    }

    // The address shown: the default one, or the one picked in the address list, which answers
    // while this page has no view; the view made again on coming back shows it.
    private var address: AddressBean? = null

    /**
     * The delivery option: true sends deliverType 2, false sends 1. It flips only when an answer
     * is rendered with payMode 1.
     */
    private var supportValueSelected: Boolean = false

    @SuppressLint("HandlerLeak")
    private val payHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == 2) {
                // obj is the Map that payWithAlipay got from payV2.
                val payResult = PayResult(msg.obj as Map<String, String>)
                payResult.parseResult()
                val resultStatus: String = payResult.getResultStatus()
                // "9000" is the only status counted as success. "8000" gets its own toast but is
                // otherwise handled as a failure, so onResume opens the order detail page.
                if (TextUtils.equals(resultStatus, "9000")) {
                    showToast("支付成功")
                    paySucceeded = true
                } else {
                    paySucceeded = false
                    AppLogger.logErrorWithTag("resultStatus", resultStatus.toString())
                    if (TextUtils.equals(resultStatus, "8000")) {
                        showToast("支付结果确认中")
                    } else {
                        showToast("支付失败")
                    }
                }
                // Set in both outcomes, so onResume navigates either to the result page or to the
                // detail page.
                payResultPending = true
            }
        }
    }

    /**
     * Sends only the product part of the amount request. Callers must set couponRecordIdList,
     * cashRecordId, useIntegral, deliverType and selectPayType on the view model first, as each
     * click handler does. Both amount observers pass the answer to renderOrderAmount.
     */
    private fun fetchConfirmOrder() {
        if (orderType == "1") {
            mViewModel.placeOrderType = placeOrderType
            mViewModel.idList = idList
            mViewModel.loadOrderAmount()
        } else {
            mViewModel.prodType = prodType
            mViewModel.prodId = prodId
            mViewModel.skuId = skuId
            mViewModel.count = counts
            mViewModel.calculateOrderAmount()
        }
    }

    /**
     * payV2 blocks until the user leaves Alipay, so it runs on a new thread, and its result
     * returns to the main side through payHandler. payStarted is set first so that the onResume
     * following the return from Alipay waits for that result.
     */
    private fun payWithAlipay(payInfo: String) {
        payStarted = true
        val payRunnable = Runnable {
            val result: Map<String, String> = PayTask(activity).payV2(payInfo, true)
            val msg = Message()
            msg.what = 2
            msg.obj = result
            payHandler.sendMessage(msg)
        }
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * Re-requests the amounts with the current choices as they are, with no toggled value, after
     * the coupon or red-packet dialog has stored its pick. Unlike the toggle handlers it sets
     * every choice field itself.
     */
    private fun loadOrderData() {
        showLoadingDialog()
        mViewModel.cashRecordId = cashRecordId
        mViewModel.couponRecordIdList = selectedCouponIds
        mViewModel.useIntegral = integralEnabled
        mViewModel.deliverType = if (supportValueSelected) 2 else 1
        mViewModel.selectPayType = payType1
        if (orderType == "1") {
            mViewModel.placeOrderType = placeOrderType
            mViewModel.idList = idList
            mViewModel.loadOrderAmount()
        } else {
            mViewModel.prodType = prodType
            mViewModel.prodId = prodId
            mViewModel.skuId = skuId
            mViewModel.count = counts
            mViewModel.calculateOrderAmount()
        }
    }

    override fun initView(rootView: View) {
        // The isRegistered check avoids a second registration when the view is made again on the
        // same instance. Registration lasts until onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)

        arguments?.let {
            // The "idList" argument is required: !! throws if the bundle lacks it.
            idList = it.getIntegerArrayList("idList")!!
            placeOrderType = it.getInt("placeOrderType", 1)

            prodType = it.getInt("prodType", 0)
            skuId = it.getInt("skuId", 0)
            prodId = it.getInt("prodId", 0)

            counts = it.getInt("count", 1)
            circleNo = it.getString("circleNo", "")
            orderType = it.getString("orderType", "1")
        }

        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        requireView().toolbar_title.text = "确认订单"
        val context = requireContext()
        trackTalkingDataEvent(context, "确认订单-曝光")

        requireView().rl_order_goods.layoutManager = LinearLayoutManager(context)
        goodsAdapter = OrderGoodsAdapter(R.layout.order_detail_item).apply { setHasStableIds(true) }
        requireView().rl_order_goods.adapter = goodsAdapter

        // No kept answer means a fresh page. The stored coupon data is reset, because
        // renderOrderAmount later reads couponNum and cashNum from it, and the address and
        // confirmation requests start.
        if (mViewModel.confirmOrderResult.value == null) {
            TheiaStorage.setCouponIdData(CouponSelectIdBean(true, true, 0, 0, arrayListOf(), 0))
            showLoadingDialog()
            mViewModel.loadAddresses()
            mViewModel.cartType = orderType
            mViewModel.placeOrderType = placeOrderType
            mViewModel.prodType = prodType
            mViewModel.count = counts
            mViewModel.circleNo = circleNo
            mViewModel.idList = idList
            mViewModel.loadConfirmOrder()
        } else {
            // The view is made again (back from the address list): the answers kept are shown
            // again below, the amount last answered under the pay type chosen (not toggling it),
            // and the choices and the address as they were left.
            payMode = if (depositPayment) 5 else 4
            requireView().support_value_isSelect.setImageResource(if (supportValueSelected) R.mipmap.goods_select else R.mipmap.goods_unselect)
            requireView().integral_isSelect.setImageResource(if (integralEnabled) R.mipmap.goods_select else R.mipmap.goods_unselect)
            requireView().iv_agree.setImageResource(if (agreeChecked) R.mipmap.goods_select else R.mipmap.goods_unselect)
            address?.let { getAddressMessage(it) }
        }

        //跳转到地址管理
        requireView().cl_address.setOnClickListener {
            val navController = NavigationHelper.getNavController(this@ConfirmOrderFragment)
            val bundle = Bundle().apply {
                putBoolean("canCallBack", true)
            }
            NavigationHelper.navigate(navController, R.id.action_to_AddressFragment, bundle)
        }

        //勾选是否需要配送
        requireView().support_value_isSelect.setOnClickListener {
            // The flipped deliverType is sent, but supportValueSelected itself changes only when
            // the answer is rendered. A failed request therefore leaves the choice as it was.
            // Example: false sends 2; on success it becomes true and the icon is selected.
            payMode = 1
            showLoadingDialog()
            mViewModel.couponRecordIdList = selectedCouponIds
            mViewModel.cashRecordId = cashRecordId
            mViewModel.useIntegral = integralEnabled
            mViewModel.deliverType = if (!supportValueSelected) 2 else 1
            mViewModel.selectPayType = payType1
            fetchConfirmOrder()
        }

        //跳转到优惠券
        requireView().rl_coupon.setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View?) {
                // couponEnabled is false once a confirm answer had no coupon discount.
                if (couponEnabled) {
                    CouponSelectDialog(requireContext(), 0, 0, 0.0, batchNo, 0, couponIds, 2)
                        .callBack(object : CouponSelectDialog.CouponSelectCallBack {
                            override fun onConfirm(couponSelectType: Int, couponIds: ArrayList<Int>?, couponEnabled: Boolean, cashId: Int, cashEnabled: Boolean) {
                                // Only answers of type 2 (coupons) are taken; the dialog was
                                // opened with type 2.
                                if (couponSelectType == 2) {
                                    payMode = 2
                                    // The coupon pick replaces the list sent with every later
                                    // request.
                                    selectedCouponIds = couponIds!!
                                    couponVisible = couponEnabled
                                    requireView().tv_max_coupon.visibility = if (couponVisible) View.VISIBLE else View.GONE
                                    loadOrderData()
                                }
                            }
                        }).show()
                } else {
                    showToast("暂无可用优惠券")
                }
            }
        })

        requireView().rl_packet.setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View?) {
                // packetEnabled is false once a confirm answer had no cash discount.
                if (packetEnabled) {
                    CouponSelectDialog(requireContext(), 0, 0, 0.0, "", depositRecordId, null, 3)
                        .callBack(object : CouponSelectDialog.CouponSelectCallBack {
                            override fun onConfirm(couponSelectType: Int, couponIds: ArrayList<Int>?, couponEnabled: Boolean, cashId: Int, cashEnabled: Boolean) {
                                // Only answers of type 3 (red packets) are taken; the dialog was
                                // opened with type 3.
                                if (couponSelectType == 3) {
                                    payMode = 6
                                    cashRecordId = cashId
                                    packetVisible = cashEnabled
                                    requireView().tv_max_packet.visibility = if (packetVisible) View.VISIBLE else View.GONE
                                    loadOrderData()
                                }
                            }
                        }).show()
                } else {
                    showToast("暂无可用红包")
                }
            }
        })

        //勾选是否使用积分
        requireView().integral_isSelect.setOnClickListener {
            // Sends the opposite of integralEnabled. The flag flips in renderOrderAmount on
            // success. Example: true sends false, and the answer makes it false with the icon
            // unselected.
            payMode = 3
            showLoadingDialog()
            mViewModel.couponRecordIdList = selectedCouponIds
            mViewModel.cashRecordId = cashRecordId
            mViewModel.useIntegral = !integralEnabled
            mViewModel.deliverType = if (supportValueSelected) 2 else 1
            mViewModel.selectPayType = payType1
            fetchConfirmOrder()
        }

        //勾选全款支付
        requireView().full_pay_isSelect.setOnClickListener {
            // While full pay is already the choice, the click is ignored. selectPayType 1 is sent,
            // but payType and payType1 change only when the answer is rendered.
            if (!fullPayEnabled) {
                payMode = 4
                showLoadingDialog()
                mViewModel.couponRecordIdList = selectedCouponIds
                mViewModel.cashRecordId = cashRecordId
                //注意：这里重新获取积分状态
                mViewModel.useIntegral = integralEnabled
                mViewModel.deliverType = if (supportValueSelected) 2 else 1
                mViewModel.selectPayType = 1
                fetchConfirmOrder()
            }
        }

        requireView().pay_isSelect.setOnClickListener {
            // Mirrors the full-pay handler. It is ignored while deposit is already chosen, and the
            // answer sets payType 2.
            if (!depositPayment) {
                payMode = 5
                showLoadingDialog()
                mViewModel.couponRecordIdList = selectedCouponIds
                mViewModel.cashRecordId = cashRecordId
                //注意：这里重新获取积分状态
                mViewModel.useIntegral = integralEnabled
                mViewModel.deliverType = if (supportValueSelected) 2 else 1
                mViewModel.selectPayType = 2
                fetchConfirmOrder()
            }
        }

        requireView().tv_weChat.setOnClickListener {
            openCustomerService(requireActivity(), "confirmOrder", "确认订单", null)
        }

        //提交订单
        requireView().submit_order.setOnClickListener {
            // A deposit order needs the agreement ticked before anything else is checked.
            if (depositPayment && !agreeChecked) {
                showToast("请先勾选同意支付定金")
                return@setOnClickListener
            }

            // Without a chosen address no request is sent.
            if (addressId == 0) {
                showToast("请先选择收货地址")
            } else {
                showLoadingDialog()
                mViewModel.placeOrderType = placeOrderType
                mViewModel.couponRecordIdList = selectedCouponIds
                mViewModel.cashRecordId = cashRecordId
                //注意：这里重新获取积分状态
                mViewModel.useIntegral = integralEnabled
                if (supportValueSelected) mViewModel.deliverType = 2 else mViewModel.deliverType = 1
                // The remark text is sent as typed, and may be empty.
                mViewModel.remark = requireView().edit_content.text.toString()
                mViewModel.addressId = addressId
                // payType1 holds the pay type of the amounts last shown, so the order matches
                // them.
                mViewModel.selectPayType = payType1
                // The cart path answers on submitResult and the single-product path on
                // createOrderResult; both go on to requestPay.
                if (orderType == "1") {
                    mViewModel.idList = idList
                    mViewModel.submitOrder()
                } else {
                    mViewModel.prodType = prodType
                    mViewModel.skuId = skuId
                    mViewModel.prodId = prodId
                    mViewModel.ringSize = circleNo
                    mViewModel.count = counts
                    mViewModel.createOrder()
                }
                // This is tracked when the request is sent, whatever its answer.
                trackGrowingEvent("shopping_confirm_buy")
            }
        }

        //定金订单  支付说明
        requireView().iv_pay_introduce.setOnClickListener {
            val intent = Intent().setClass(requireContext(), WebActivity().javaClass)
            intent.putExtra("title", "定金及尾款支付说明")
            intent.putExtra("url", "https://h5-share.example/payment.html")
            startActivityThrottled(requireActivity(), intent)
        }

        //定金订单 是否同意
        requireView().iv_agree.setOnClickListener {
            // Only local state and the icon change; the flag is read on submit.
            if (agreeChecked) {
                requireView().iv_agree.setImageResource(R.mipmap.goods_unselect)
            } else {
                requireView().iv_agree.setImageResource(R.mipmap.goods_select)
            }
            agreeChecked = !agreeChecked
        }

        //确认下单（i2获取订单信息）
        mViewModel.confirmOrderResult.observe(viewLifecycleOwner, Observer {
            dismissLoadingDialog()
            if (it.code == "00000") {
                //不是定金预售
                requireView().ll_pay.visibility = if (placeOrderType == 2 && it.data!!.useDeposit == 0) View.VISIBLE else View.GONE
                //获取批次号
                batchNo = it.data!!.batchNo
                //红包记录id
                depositRecordId = it.data.cashRecordId
                val orderAmount = it.data.orderAmountResponse
                // Type "0" shows the goods list. Any other type hides it and shows one customised
                // item card.
                if (it.data.type == "0") {
                    requireView().rl_order_goods.visibility = View.VISIBLE
                    requireView().cl_customization_goods.visibility = View.GONE
                    goodsAdapter.setList(it.data.confirmGoods)
                } else {
                    requireView().rl_order_goods.visibility = View.GONE
                    val cartInfo = it.data.cartInfoResponse
                    requireView().cl_customization_goods.visibility = View.VISIBLE
                    Glide.with(this).load(cartInfo.mainImg).error(R.mipmap.diamond).into(requireView().goods_icon)
                    // Type "1" gets the exclusive-customisation icon; every other non-"0" type
                    // gets the individuation icon.
                    when (it.data.type) {
                        "1" -> requireView().customization_icon.setImageResource(R.mipmap.exclusive_customization)
                        else -> requireView().customization_icon.setImageResource(R.mipmap.individuation_customization)
                    }
                    requireView().goods_name.text = cartInfo.name
                    val diamond = cartInfo.diamond
                    if (null != diamond) {
                        requireView().goods_diamond.text = "钻石  ${diamond.weight}克拉 ${diamond.color}色"
                    } else {
                        requireView().goods_diamond.text = "钻石  暂未选定钻石"
                    }

                    // ringInfo takes precedence. If ringInfo exists but its extJson is null, ext
                    // is null, even when cartInfo.extJson is set.
                    val ext: ExtJson? = if (cartInfo.ringInfo != null) cartInfo.ringInfo.extJson else if (cartInfo.extJson != null) cartInfo.extJson else null
                    if (ext != null) {
                        // An empty string counts as missing. Example: metal "" with ringSize "12"
                        // takes the second branch, giving 圈号:12 and 材质:暂无.
                        when {
                            ext.metal != "" && ext.ringSize != "" -> {
                                requireView().goods_pattern.text = "戒托  圈号:${ext.ringSize}  材质:${ext.metal}"
                            }
                            ext.ringSize != "" -> {
                                requireView().goods_pattern.text = "戒托  圈号:${ext.ringSize}  材质:暂无"
                            }
                            ext.metal != "" -> {
                                requireView().goods_pattern.text = "戒托  圈号:暂无  材质:${ext.metal}"
                            }
                            else -> {
                                requireView().goods_pattern.text = "戒托  圈号:暂无  材质:暂无"
                            }
                        }
                    } else {
                        requireView().goods_pattern.text = "戒托  圈号:暂无  材质:暂无"
                    }
                    requireView().tv_goods_price.text = cartInfo.combindPrice
                }

                if (orderAmount != null) {
                    // 更新优惠券数量
                    if (orderAmount.couponDiscountAmount != null && orderAmount.couponDiscountAmount != "0") {
                        requireView().tv_max_coupon.visibility = View.VISIBLE
                        requireView().tv_coupon.setTextColor(resources.getColor(R.color.cl_ef4646))
                        couponAmount = orderAmount.couponDiscountAmount!!
                        requireView().tv_coupon.text = "-¥$couponAmount"
                    } else {
                        couponEnabled = false
                    }
                    // 更新现金红包数量
                    if (orderAmount.cashDiscountAmount != null && orderAmount.cashDiscountAmount != "0") {
                        requireView().tv_max_packet.visibility = View.VISIBLE
                        requireView().tv_packet.setTextColor(resources.getColor(R.color.cl_ef4646))
                        cashAmount = orderAmount.cashDiscountAmount!!
                        requireView().tv_packet.text = "-¥$cashAmount"
                    } else {
                        packetEnabled = false
                    }
                    // 更新配送运费
                    expressAmount = orderAmount.expressAmount
                    requireView().support_value_price.text = expressAmount
                    // UI初始化阶段:更新积分抵扣的显示
                    if (it.data.useIntegral == 1) {
                        requireView().cl_integral.visibility = View.GONE
                        integralEnabled = false
                    } else {
                        requireView().cl_integral.visibility = View.VISIBLE
                        maxIntegral = orderAmount.maxUseIntegral
                        requireView().tv_integral_num.text = "${maxIntegral}积分"
                        requireView().tv_integral_price.text = "可抵扣${orderAmount.integralAmount}元"
                    }
                    // Only a non-null depositAmount or finalAmount replaces the shown text.
                    orderAmount.depositAmount?.let {
                        requireView().front_money.text = orderAmount.depositAmount
                    }

                    orderAmount.finalAmount?.let {
                        requireView().final_payment.text = orderAmount.finalAmount
                    }
                    factAmount = orderAmount.factAmount
                    requireView().order_fact_amount.text = factAmount
                    // A real discount colours the total red and shows the saved amount; otherwise
                    // the total is drawn in the plain colour.
                    if (orderAmount.discountAmount != null && orderAmount.discountAmount != "0") {
                        requireView().order_coupon_price.visibility = View.VISIBLE
                        requireView().tv_sign.setTextColor(resources.getColor(R.color.cl_ef4646))
                        requireView().order_fact_amount.setTextColor(resources.getColor(R.color.cl_ef4646))
                        requireView().order_coupon_price.text = "已优惠：¥${orderAmount.discountAmount}"
                    } else {
                        requireView().order_coupon_price.visibility = View.GONE
                        requireView().tv_sign.setTextColor(resources.getColor(R.color.cl_33))
                        requireView().order_fact_amount.setTextColor(resources.getColor(R.color.cl_33))
                    }
                }
            } else {
                showToast(it.msg)
            }
        })

        // The choices the page starts from, and its toast, come with a new answer only: the answer
        // shown again on a view made again leaves what was picked since.
        mViewModel.confirmOrderResult.observeFresh(viewLifecycleOwner, Observer {
            if (it.code == "00000") {
                // The answer's red-packet record becomes the one sent with later requests.
                cashRecordId = it.data!!.cashRecordId
                // 更新优惠券信息
                val ids = it.data.couponIds
                if (ids != null) {
                    couponIds = ids
                    // The selection is cleared first, so every coupon returned is selected and
                    // nothing is left over from before. A null list leaves both lists unchanged.
                    selectedCouponIds.clear()
                    ids.forEach { item ->
                        selectedCouponIds.add(item.id)
                    }
                }
                if (it.data.isFlag) {
                    showToast("已自动为你领取最大优惠券")
                }
            }
        })

        //获取收货地址
        mViewModel.addressResult.observeFresh(viewLifecycleOwner, Observer {
            dismissLoadingDialog()
            if (it.code == "00000") {
                it.data?.let {
                    address = it
                    addressId = it.id
                    requireView().delivery_name.text = it.receiverName
                    requireView().delivery_phone.visibility = View.VISIBLE
                    requireView().delivery_phone.text = it.phoneNum
                    requireView().delivery_address.text = "${it.provinceName} ${it.cityName} ${it.areaName}" + " " + it.addrDetail
                }

            } else {
                showToast(it.msg)
            }
        })

        // i3获取订单的信息:可用积分折扣，可用优惠券，可用现金红包
        // i3获取订单的信息:更新用户优惠券、现金红包数据,支持积分，全款支付的点击
        mViewModel.orderAmountResult.observe(viewLifecycleOwner, Observer {
            dismissLoadingDialog()
            if (it.code == "00000") {
                it.data?.let { it ->
                    renderOrderAmount(it)
                }
            } else
                showToast(it.msg)
        })

        mViewModel.payAmountResult.observe(viewLifecycleOwner, Observer {
            dismissLoadingDialog()

            if (it.code == "00000") {
                it.data?.let {
                    renderOrderAmount(it)
                }
            } else {
                showToast(it.msg)
            }
        })

        // i5提交订单
        mViewModel.submitResult.observeFresh(viewLifecycleOwner, Observer {
            dismissLoadingDialog()

            if (it.code == "00000") {
                orderNo = it.data!!.orderNo
                EventBus.getDefault().post("refreshCart")
                mViewModel.orderNo = orderNo
                mViewModel.payChannel = 1
                // 获取支付-准备
                mViewModel.payType = payType
                mViewModel.requestPay()
            } else {
                showToast(it.msg)
            }
        })

        // Same as the submit observer, but without the cart refresh event.
        mViewModel.createOrderResult.observeFresh(viewLifecycleOwner, Observer {
            dismissLoadingDialog()

            if (it.code == "00000") {
                orderNo = it.data!!.orderNo
                mViewModel.orderNo = orderNo
                mViewModel.payChannel = 1
                // 获取支付-准备
                mViewModel.payType = payType
                mViewModel.requestPay()
            } else {
                showToast(it.msg)
            }
        })

        // i6查询支付信息-确认下单
        mViewModel.payOrderResult.observeFresh(viewLifecycleOwner, Observer {
            dismissLoadingDialog()

            if (it.code == "00000") {
                // 拉起支付宝
                payWithAlipay(it.data!!.extraInfo.payStr)
            } else {
                showToast(it.msg)
            }
        })
    }

    /**
     * Commits the choice named by payMode first, then refreshes every amount field from the
     * answer. Modes 2 and 6 have no branch because their picks were stored before the request.
     * Because payMode is kept, the view made again sets it to 4 or 5, which set the pay type
     * instead of flipping a toggle.
     */
    private fun renderOrderAmount(it: OrderAmountResponse) {
        when (payMode) {
            1 -> {
                //配送运费
                supportValueSelected = !supportValueSelected
                if (supportValueSelected) {
                    requireView().support_value_isSelect.setImageResource(R.mipmap.goods_select)
                } else {
                    requireView().support_value_isSelect.setImageResource(R.mipmap.goods_unselect)
                }
            }
            3 -> {
                //积分
                integralEnabled = !integralEnabled
                if (integralEnabled) {
                    requireView().integral_isSelect.setImageResource(R.mipmap.goods_select)
                } else {
                    requireView().integral_isSelect.setImageResource(R.mipmap.goods_unselect)
                }
            }
            4 -> {
                //全款支付
                payType = 1
                // Both pay-type fields move together, so later amount requests and the pay request
                // use the same type.
                payType1 = 1
                fullPayEnabled = true
                depositPayment = false
                requireView().full_pay_isSelect.setImageResource(R.mipmap.goods_select)
                requireView().pay_isSelect.setImageResource(R.mipmap.goods_unselect)
                requireView().ll_pay_type.visibility = View.GONE
            }
            5 -> {
                //定金支付
                payType = 2
                payType1 = 2
                depositPayment = true
                fullPayEnabled = false
                requireView().pay_isSelect.setImageResource(R.mipmap.goods_select)
                requireView().full_pay_isSelect.setImageResource(R.mipmap.goods_unselect)

                // The deposit details section shows only while deposit pay is chosen.
                requireView().ll_pay_type.visibility = View.VISIBLE
            }
        }
        //更新定金
        if (it.depositAmount != null)
            requireView().front_money.text = it.depositAmount
        //更新尾款
        if (it.finalAmount != null)
            requireView().final_payment.text = it.finalAmount

        //更新积分信息
        maxIntegral = it.maxUseIntegral
        requireView().tv_integral_num.text = "${maxIntegral}积分"
        requireView().tv_integral_price.text = "可抵扣${it.integralAmount}元"

        // 更新配送运费
        expressAmount = it.expressAmount
        requireView().support_value_price.text = expressAmount

        factAmount = it.factAmount
        requireView().order_fact_amount.text = factAmount

        // 更新订单-已优惠
        if (it.discountAmount != null && it.discountAmount != "0") {
            requireView().order_coupon_price.visibility = View.VISIBLE
            requireView().tv_sign.setTextColor(resources.getColor(R.color.cl_ef4646))
            requireView().order_fact_amount.setTextColor(resources.getColor(R.color.cl_ef4646))
            requireView().order_coupon_price.text = "已优惠：¥${it.discountAmount}"
        } else {
            requireView().order_coupon_price.visibility = View.GONE
            requireView().tv_sign.setTextColor(resources.getColor(R.color.cl_33))
            requireView().order_fact_amount.setTextColor(resources.getColor(R.color.cl_33))
        }
        // 更新优惠券数量
        if (it.couponDiscountAmount != null && it.couponDiscountAmount != "0") {
            requireView().tv_coupon.setTextColor(resources.getColor(R.color.cl_ef4646))
            couponAmount = it.couponDiscountAmount!!
            requireView().tv_coupon.text = "-¥$couponAmount"

        } else {    //可优惠券=false
            requireView().tv_max_coupon.visibility = View.GONE
            if (!couponEnabled) {
                requireView().tv_coupon.text = "暂无可用优惠券"
                requireView().tv_coupon.setTextColor(resources.getColor(R.color.cl_99))
            } else if (selectedCouponIds.size == 0) {
                // This relies on setCouponIdData having run when the page was first created; the
                // !! throws otherwise.
                requireView().tv_coupon.text = "${TheiaStorage.getCouponIdData()!!.couponNum}张可用"
                requireView().tv_coupon.setTextColor(resources.getColor(R.color.cl_99))
            }
        }
        // 更新现金红包数量
        if (it.cashDiscountAmount != null && it.cashDiscountAmount != "0") {
            requireView().tv_packet.setTextColor(resources.getColor(R.color.cl_ef4646))
            cashAmount = it.cashDiscountAmount!!
            requireView().tv_packet.text = "-¥$cashAmount"
        } else {   //可用现金红包=false
            requireView().tv_max_packet.visibility = View.GONE
            if (!packetEnabled) {
                requireView().tv_packet.text = "暂无可用红包"
                requireView().tv_packet.setTextColor(resources.getColor(R.color.cl_99))
            } else if (cashRecordId == 0) {
                requireView().tv_packet.text = "${TheiaStorage.getCouponIdData()!!.cashNum}张可用"
                requireView().tv_packet.setTextColor(resources.getColor(R.color.cl_99))
            }
        }
    }

    // i1获取收货地址
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getAddressMessage(bean: AddressBean) {
        this@ConfirmOrderFragment.addressId = bean.id
        address = bean
        if (view == null) return
        requireView().delivery_name.text = bean.receiverName
        requireView().delivery_phone.visibility = View.VISIBLE
        requireView().delivery_phone.text = bean.phoneNum
        requireView().delivery_address.text = bean.provinceName + " " + bean.cityName + " " + bean.areaName + " " + bean.addrDetail
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here instead of when the view is destroyed keeps address picks arriving
        // while the page is off screen.
        EventBus.getDefault().unregister(this)
        delayHandler.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        if (payStarted) {
            showLoadingDialog()
            // The 1000 ms wait lets payHandler receive the Alipay result after returning to this
            // page. If no result has come by then, payStarted stays set and the next resume checks
            // again.
            delayHandler.postDelayed({
                dismissLoadingDialog()
                if (payResultPending) {
                    payResultPending = false
                    if (paySucceeded) {
                        // This page is popped before the result page opens, so going back from
                        // there does not return to it. On failure the page stays and the order
                        // detail opens on top of it.
                        NavigationHelper.getNavController(this@ConfirmOrderFragment).popBackStack()
                        val navController = NavigationHelper.getNavController(this@ConfirmOrderFragment)
                        val bundle = Bundle().apply {
                            putString("orderNo", orderNo)
                        }
                        NavigationHelper.navigate(navController, R.id.action_to_PayResultFragment, bundle)
                    } else {
                        val navController = NavigationHelper.getNavController(this@ConfirmOrderFragment)
                        val bundle = Bundle().apply {
                            putString("orderNo", orderNo)
                        }
                        NavigationHelper.navigate(navController, R.id.action_to_OrderDetailFragment, bundle)
                    }
                    payStarted = false
                }
            }, 1000L)
        }
    }
}
