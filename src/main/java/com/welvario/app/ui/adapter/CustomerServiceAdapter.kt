/*
 * Binds each after-sale service record to a list row. The type and status integers become fixed
 * labels, and the name comes from the first sub-order. The icon is chosen by order type, with a
 * placeholder wherever the image is missing or is a PDF. LoadMoreModule adds the library's paging
 * support.
 */
package com.welvario.app.ui.adapter

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.CustomerServiceBean

import com.chad.library.adapter.base.module.LoadMoreModule

class CustomerServiceAdapter(layoutResId: Int) :
    BaseQuickAdapter<CustomerServiceBean, BaseViewHolder>(layoutResId), LoadMoreModule {

    /**
     * The name is set first from the first sub-order's prodName, and becomes null when
     * orderSubList is null or empty. The prodType 3 branch below may overwrite it.
     */
    override fun convert(holder: BaseViewHolder, item: CustomerServiceBean) {
        holder.setText(R.id.service_item_type, typeToValue(item.type))
            .setText(R.id.service_item_status, statusToValue(item.status))
            .setText(R.id.service_item_name, item.order.orderSubList?.firstOrNull()?.prodName)
        val orderBean = item.order
        // orderType 1 takes the image from the first sub-order's frontImg, and 2 takes it from
        // orderCustomInfo.mainImg. Any other type, and any missing image, falls back to the
        // diamond placeholder.
        if (orderBean.orderType == 1) {
            if (orderBean.orderSubList != null && orderBean.orderSubList.size > 0 && orderBean.orderSubList[0].frontImg != null) {
                // The match ignores case and looks anywhere in the string, so "a/B.PDF" also shows
                // the placeholder instead of going to Glide.
                if (orderBean.orderSubList[0].frontImg.contains(".pdf", true)) {
                    holder.getView<ImageView>(R.id.service_item_icon).setImageResource(R.mipmap.diamond)
                } else {
                    Glide.with(context).load(orderBean.orderSubList[0].frontImg).into(holder.getView(R.id.service_item_icon))
                }
                // For prodType 3 with colorDiamondsResponse present, the name becomes shape,
                // weight and a carat suffix. For example, shapeName "X" and weight 1.5 give "X
                // 1.5" plus the suffix.
                if (item.order.orderSubList[0].prodType == 3 && item.order.orderSubList[0].colorDiamondsResponse != null) {
                    val bean = item.order.orderSubList[0].colorDiamondsResponse
                    var name = bean.shapeName + " " + bean.weight + "克拉"
                    holder.setText(R.id.service_item_name, name)
                }
            } else {
                holder.getView<ImageView>(R.id.service_item_icon).setImageResource(R.mipmap.diamond)
            }
        } else if (orderBean.orderType == 2) {
            if (orderBean.orderCustomInfo != null && orderBean.orderCustomInfo.mainImg != null) {
                if (orderBean.orderCustomInfo.mainImg.contains(".pdf", true)) {
                    holder.getView<ImageView>(R.id.service_item_icon).setImageResource(R.mipmap.diamond)
                } else {
                    Glide.with(context).load(orderBean.orderCustomInfo.mainImg).into(holder.getView(R.id.service_item_icon))
                }
            } else {
                holder.getView<ImageView>(R.id.service_item_icon).setImageResource(R.mipmap.diamond)
            }
        } else {
            holder.getView<ImageView>(R.id.service_item_icon).setImageResource(R.mipmap.diamond)
        }

    }

    /**
     * Codes 0 through 11 each map to a fixed label. Any other value returns an empty string, which
     * leaves the status view blank.
     */
    private fun statusToValue(status: Int): String {
        return when (status) {
            0 -> "待审核"
            1 -> "已取消"
            2 -> "已拒绝"
            3 -> "审核通过，请联系顾问支付"
            4 -> "审核通过，请联系顾问处理"
            5 -> "客户支付成功"
            6 -> "客户寄出"
            7 -> "商家收货"
            8 -> "售后处理中"
            9 -> "售后处理完成"
            10 -> "完成寄出"
            11 -> "收到货物工单完成"
            else -> ""
        }
    }

    /**
     * Codes 1 through 5 map to labels, and every other value, including 0, gets the catch-all
     * label.
     */
    private fun typeToValue(type: Int): String {
        return when (type) {
            1 -> "产品清洁"
            2 -> "补开鉴定证书"
            3 -> "修改戒托尺寸"
            4 -> "更换戒托款式"
            5 -> "调整刻字内容"
            else -> "其他"
        }
    }
}
