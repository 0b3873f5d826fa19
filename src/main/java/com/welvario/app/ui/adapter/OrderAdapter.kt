/*
 * Binds each order record to a list row: a status label, either a nested list of sub-items or a
 * custom-item card, the payment amounts, and which action buttons are shown. The constructor
 * registers eight child view ids so taps on those views reach the list's child-click listener. For
 * each row, convert builds a fresh sub-adapter and forwards taps on sub-items to the outer
 * item-click listener. It then sets view visibility in three separate decisions: by order type, by
 * pay type combined with order status, and by order status combined with the sub-order contents.
 * The class also implements the library's LoadMoreModule, so load-more support is available on
 * this adapter.
 */
package com.welvario.app.ui.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.OrderBean

/**
 * Row holders are reused, so each branch below writes the visibility and text of the views it
 * governs instead of relying on layout defaults.
 */
class OrderAdapter(layoutResId: Int) : BaseQuickAdapter<OrderBean, BaseViewHolder>(layoutResId), LoadMoreModule {
    /**
     * Reassigned on every convert call, so it only ever refers to the sub-adapter of the row bound
     * most recently.
     */
    lateinit var mAdapter: OrderSubAdapter
    init {
        // Taps on these child views are delivered to the child-click listener rather than the
        // item-click listener; look_factory_img is also shown or hidden further down.
        addChildClickViewIds(
                R.id.goods_origin,
                R.id.look_logistics,
                R.id.confirm_receive,
                R.id.tv_payment,
                R.id.cancel_order,
                R.id.apply_service,
                R.id.tv_service,
                R.id.look_factory_img)
    }
    override fun convert(holder: BaseViewHolder, item: OrderBean) {
        val list = item.orderSubList
        val tvOrderStatus = holder.getView<TextView>(R.id.tv_order_status)
        // haveLogistics is true only for a non-null, non-empty purchaseExpressNo, and typeToValue
        // only consults it for status 1.
        tvOrderStatus.text = typeToValue(item.orderStatus, item.refundStatus, item.purchaseExpressNo != null && item.purchaseExpressNo != "")
        // Statuses 5 and 6, which typeToValue labels closed and expired, are drawn in gray; every
        // other status is drawn dark.
        if (item.orderStatus == 5 || item.orderStatus == 6) {
            tvOrderStatus.setTextColor(Color.parseColor("#999999"))
        } else {
            tvOrderStatus.setTextColor(Color.parseColor("#333333"))
        }
        val rlSubOrder = holder.getView<RecyclerView>(R.id.rl_sub_order)
        rlSubOrder.layoutManager = LinearLayoutManager(context)
        // A new sub-adapter and layout manager are created on each bind, so a recycled holder
        // never keeps the previous order's sub-items.
        mAdapter = OrderSubAdapter(R.layout.order_item_item)
        rlSubOrder.adapter = mAdapter
        mAdapter.setList(list)
        // The sub-list's own position is discarded and the outer row's index from
        // getItemPosition(item) is passed instead. A tap on any sub-item of the fourth order
        // therefore reports position 3, although the adapter and view arguments are the
        // sub-adapter and the sub-item view.
        mAdapter.setOnItemClickListener { adapter, view, position ->
            getOnItemClickListener()?.onItemClick(adapter, view, getItemPosition(item))
        }
        val lookFactoryImg = holder.getView<RelativeLayout>(R.id.look_factory_img)
        val rlCustomizationItem = holder.getView<RelativeLayout>(R.id.rl_customization_item)
        val ivCustomizationTag = holder.getView<ImageView>(R.id.iv_customization_tag)
        val tvPayOne = holder.getView<TextView>(R.id.tv_pay_one)
        val tvPayTwo = holder.getView<TextView>(R.id.tv_pay_two)

        // Only orderType 1 shows the nested sub-order list; every other type hides it and shows
        // the custom card with its tag image.
        if (item.orderType == 1) {
            rlSubOrder.visibility = View.VISIBLE
            lookFactoryImg.visibility = View.GONE
            rlCustomizationItem.visibility = View.GONE
            ivCustomizationTag.visibility = View.GONE
        } else {
            rlSubOrder.visibility = View.GONE
            rlCustomizationItem.visibility = View.VISIBLE
            ivCustomizationTag.visibility = View.VISIBLE
            val orderCustomInfo = item.orderCustomInfo
            if (orderCustomInfo != null) {
                // The factory-image button appears only when desginDrawing has at least one entry.
                if (orderCustomInfo.desginDrawing != null && orderCustomInfo.desginDrawing.size > 0) {
                    lookFactoryImg.visibility = View.VISIBLE
                } else {
                    lookFactoryImg.visibility = View.GONE
                }
                //模块信息
                if (!orderCustomInfo.isDiy) {
                    Glide.with(context).load(R.mipmap.exclusive_customization).into(holder.getView<ImageView>(R.id.iv_customization_tag))
                } else {
                    Glide.with(context).load(R.mipmap.individuation_customization).into(holder.getView<ImageView>(R.id.iv_customization_tag))
                }
                // An empty mainImg, or any path containing ".pdf", falls back to the diamond
                // placeholder; error() uses the same placeholder when loading fails.
                if (orderCustomInfo.mainImg != "" && !orderCustomInfo.mainImg.contains(".pdf")) {
                    Glide.with(context).load(orderCustomInfo.mainImg).error(R.mipmap.diamond).into(holder.getView<ImageView>(R.id.iv_order_icon))
                } else {
                    Glide.with(context).load(R.mipmap.diamond).into(holder.getView<ImageView>(R.id.iv_order_icon))
                }
                //钻石信息
                if (orderCustomInfo.diamondsResponse != null) {
                    // Joins the shape name, the weight with the carat suffix and the color with
                    // the color suffix, separated by two spaces.
                    holder.setText(R.id.tv_goods_attr, "钻石:  " + orderCustomInfo.diamondsResponse.shapeName + "  " + orderCustomInfo.diamondsResponse.weight + "克拉" + "  " + orderCustomInfo.diamondsResponse.color + "色")
                } else {
                    holder.setText(R.id.tv_goods_attr, "钻石:  暂未选定钻石")
                }
                //戒托信息
                val extJson = orderCustomInfo.extJson
                val tvPatternAttr = holder.getView<TextView>(R.id.tv_pattern_attr)
                // The four branches cover ringSize and metal each being empty or filled, and a
                // missing part is replaced by 暂无. For example, ringSize "12" with an empty metal
                // gives "戒托:  圈号:12  材质:暂无".
                if (extJson.ringSize != "" && extJson.metal != "") {
                    tvPatternAttr.text = "戒托:  圈号:" + extJson.ringSize + "  材质:" + extJson.metal
                } else if (extJson.ringSize != "") {
                    tvPatternAttr.text = "戒托:  圈号:" + extJson.ringSize + "  材质:" + "暂无"
                } else if (extJson.metal != "") {
                    tvPatternAttr.text = "戒托:  圈号:" + "暂无" + "  材质:" + extJson.metal
                } else {
                    tvPatternAttr.text = "戒托:  圈号:" + "暂无" + "  材质:" + "暂无"
                }
                holder.setText(R.id.tv_order_title, orderCustomInfo.customName)
                        .setText(R.id.tv_order_price, item.totalAmount)
            }
        }
        val llOrderPay = holder.getView<LinearLayout>(R.id.ll_order_pay)
        val llOrderDelivery = holder.getView<LinearLayout>(R.id.ll_order_delivery)
        val tvConfirmReceive = holder.getView<TextView>(R.id.confirm_receive)
        val tvApplyService = holder.getView<TextView>(R.id.apply_service)
        val tvGoodsOrigin = holder.getView<TextView>(R.id.goods_origin)
        val tvLookLogistics = holder.getView<TextView>(R.id.look_logistics)
        val tvService = holder.getView<TextView>(R.id.tv_service)
        // Pay type 1 shows the whole order amount, while any other pay type shows the deposit and
        // final amounts separately.
        if (item.selectPayType == 1) { //全款付清
            when (item.orderStatus) {
                0 -> {
                    //待支付
                    tvPayOne.visibility = View.GONE
                    tvPayTwo.visibility = View.VISIBLE
                    tvPayTwo.text = "需付款:  ¥" + item.actualAmount
                }
                1, 2, 3, 7 -> {
                    //已支付 ,发货中,已收货
                    tvPayOne.visibility = View.GONE
                    tvPayTwo.visibility = View.VISIBLE
                    tvPayTwo.text = "实付款:  ¥" + item.actualAmount
                }
                // Status 4 shows the paid amount plus a refund line. refundAmount appears only
                // when refundStatus is 4, matching typeToValue's refund-success label; otherwise
                // the line shows 0.00.
                4 -> {
                    //退款成功,退款失败
                    tvPayOne.visibility = View.VISIBLE
                    tvPayTwo.visibility = View.VISIBLE
                    tvPayOne.text = "实付款:  ¥" + item.actualAmount
                    if (item.refundStatus == 4) {
                        tvPayTwo.text = "实退款:  ¥" + item.refundAmount
                    } else {
                        tvPayTwo.text = "实退款:  ¥0.00"
                    }
                }
                else -> {
                    tvPayOne.visibility = View.GONE
                    tvPayTwo.visibility = View.GONE
                }
            }
        } else {
            // Outside full payment, statuses 4 and 7 read paidAmount instead of actualAmount.
            when (item.orderStatus) {
                5, 6 -> {
                    //订单关闭,订单过期
                    tvPayOne.visibility = View.GONE
                    tvPayTwo.visibility = View.GONE
                }
                4 -> {
                    //退款成功,退款失败
                    tvPayOne.visibility = View.VISIBLE
                    tvPayTwo.visibility = View.VISIBLE
                    tvPayOne.text = "实付款:  ¥" + item.paidAmount
                    if (item.refundStatus == 4) {
                        tvPayTwo.text = "实退款:  ¥" + item.refundAmount
                    } else {
                        tvPayTwo.text = "实退款:  ¥0.00"
                    }
                }
                7 -> {
                    //待退款
                    tvPayOne.visibility = View.GONE
                    tvPayTwo.visibility = View.VISIBLE
                    tvPayTwo.text = "实付款:  ¥" + item.paidAmount
                }
                else -> {
                    // Reached for statuses such as 0 to 3. Both lines are made visible and their
                    // texts come from the custom-info status string: "0" means both amounts are
                    // due, "1" means the deposit is paid and the final amount is due, "2" means
                    // both are paid, and "3" collapses to one paid-amount line. A null customInfo
                    // or any other status string leaves the texts as they were.
                    tvPayOne.visibility = View.VISIBLE
                    tvPayTwo.visibility = View.VISIBLE
                    val customInfo = item.orderCustomInfo
                    if (customInfo != null) {
                        when (customInfo.status) {
                            "0" -> {
                                tvPayOne.text = "需付尾款:  ¥" + item.finalAmount
                                tvPayTwo.text = "需付定金:  ¥" + item.depositAmount
                            }
                            "1" -> {
                                // Text colors are set only in the "1" and "2" branches; the other
                                // branches do not write them.
                                tvPayOne.setTextColor(Color.parseColor("#333333"))
                                tvPayTwo.setTextColor(Color.parseColor("#999999"))
                                tvPayOne.text = "需付尾款:  ¥" + item.finalAmount
                                tvPayTwo.text = "已付定金:  ¥" + item.depositAmount
                            }
                            "2" -> {
                                tvPayTwo.setTextColor(Color.parseColor("#999999"))
                                tvPayOne.text = "已付尾款:  ¥" + item.finalAmount
                                tvPayTwo.text = "已付定金:  ¥" + item.depositAmount
                            }
                            "3" -> {
                                tvPayOne.visibility = View.GONE
                                tvPayTwo.visibility = View.VISIBLE
                                tvPayTwo.text = "实付款:  ¥" + item.actualAmount
                            }
                        }
                    }
                }
            }
        }
        // This decision depends on status and sub-orders only, not on pay type; status 0 shows the
        // pay bar and hides delivery and service.
        if (item.orderStatus == 0) {
            //待支付
            llOrderPay.visibility = View.VISIBLE
            llOrderDelivery.visibility = View.GONE
            tvService.visibility = View.GONE
        } else if (item.orderSubList.size == 1 && item.orderSubList.get(0).prodType == 5) {
            //只有一个类型为5的子订单
            llOrderPay.visibility = View.GONE
            llOrderDelivery.visibility = View.GONE
            tvService.visibility = View.GONE
        } else {
            when (item.orderStatus) {
                1 -> {
                    //已支付
                    llOrderPay.visibility = View.GONE
                    // The service button appears only for orderType 2 whose custom status is "1";
                    // a null customInfo leaves tvService unchanged.
                    if (item.orderType == 2) {
                        //定制订单专属
                        val customInfo = item.orderCustomInfo
                        if (customInfo != null) {
                            tvService.visibility = if (customInfo.status == "1") View.VISIBLE else View.GONE
                        }
                    } else {
                        tvService.visibility = View.GONE
                    }
                    // With a purchase tracking number, the delivery bar shows only the logistics
                    // button, relabeled for purchase logistics.
                    if (item.purchaseExpressNo != null && item.purchaseExpressNo != "") {
                        //展示商品采购物流
                        llOrderDelivery.visibility = View.VISIBLE
                        tvLookLogistics.visibility =View.VISIBLE
                        tvLookLogistics.text = "采购物流"
                        tvGoodsOrigin.visibility = View.GONE
                        tvConfirmReceive.visibility = View.GONE
                        tvApplyService.visibility = View.GONE
                    } else {
                        llOrderDelivery.visibility = View.GONE
                    }
                }
                // While shipping, the user can confirm receipt, view logistics and open the goods
                // origin, but cannot apply for service yet.
                2 -> {
                    //发货中
                    llOrderPay.visibility = View.GONE
                    llOrderDelivery.visibility = View.VISIBLE
                    tvConfirmReceive.visibility = View.VISIBLE
                    tvLookLogistics.visibility =  View.VISIBLE
                    tvLookLogistics.text = "查看物流"
                    tvGoodsOrigin.visibility = View.VISIBLE
                    tvApplyService.visibility = View.GONE
                    tvService.visibility = View.GONE
                }
                // After receipt, confirm is hidden and apply_service is shown, alongside logistics
                // and goods origin.
                3 -> {
                    //已收货
                    llOrderPay.visibility = View.GONE
                    tvService.visibility = View.GONE
                    llOrderDelivery.visibility = View.VISIBLE
                    tvConfirmReceive.visibility = View.GONE
                    tvLookLogistics.visibility =  View.VISIBLE
                    tvLookLogistics.text = "查看物流"
                    tvGoodsOrigin.visibility = View.VISIBLE
                    tvApplyService.visibility = View.VISIBLE
                }
                else -> {
                    // Statuses 4 to 7 and any unknown code hide all action areas.
                    llOrderPay.visibility = View.GONE
                    llOrderDelivery.visibility = View.GONE
                    tvService.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Maps a status code to its label. refundStatus matters only for code 4 and haveLogistics only
     * for code 1, and any unlisted code, such as 7, yields the pending-refund label.
     */
    private fun typeToValue(status: Int, refundStatus: Int, haveLogistics: Boolean): String { //0未付款  1已支付 商品采购中  2发货中  3已收货 4退款 5订单关闭 6订单过期 其他待退款
        return when (status) {
            0 -> "待支付"
            1 -> if (haveLogistics) "商品采购中" else "已支付"
            2 -> "发货中"
            3 -> "已收货"
            4 -> if (refundStatus == 4) "退款成功" else "退款失败"
            5 -> "订单关闭"
            6 -> "订单过期"
            else -> "待退款"
        }
    }
}
