/*
 * Lists coupons in a compact dialog row: name, end date, amount and a threshold line. Discounts
 * carry a "折" suffix instead of the sign mark. A usedCondition of -1.0 and every type other than
 * "1" or "2" read as no threshold.
 */
package com.welvario.app.ui.adapter

import android.view.View
import android.widget.TextView
import app.util.formatDecimal
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.CouponBean
import com.chad.library.adapter.base.module.LoadMoreModule
import java.math.BigDecimal

/**
 * 优惠券列表适配器
 */
class CouponDialogAdapter(layoutResId: Int) :
    BaseQuickAdapter<CouponBean, BaseViewHolder>(layoutResId, null), LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: CouponBean) {
        // Only the end date is shown, after the prefix "Valid until:".
        holder.setText(R.id.coupon_item_describe, item.name)
            .setText(R.id.coupon_item_time, "有效期至：" + item.usedEndDate)
        val markImg: TextView = holder.getView(R.id.coupon_item_sign)
        val amount: TextView = holder.getView(R.id.coupon_item_amount)
        val range : TextView = holder.getView(R.id.coupon_item_range)

        when (item.type) {
            "1" -> {
                markImg.visibility = View.VISIBLE
                amount.text = formatDecimal(BigDecimal((item.usedValue.toString())))
                range.text = if (item.usedCondition != -1.0) "满${formatDecimal(BigDecimal(item.usedCondition))}可用" else "无门槛"
            }
            "2" -> {
                markImg.visibility = View.GONE
                // A discount value is multiplied by ten and suffixed: 0.85 becomes 8.50, then the
                // formatDecimal result followed by "折".
                amount.text = formatDecimal(BigDecimal(item.usedValue.toString()).multiply(BigDecimal("10"))) + "折"
                range.text = if (item.usedCondition != -1.0) "满${formatDecimal(BigDecimal(item.usedCondition))}可用" else "无门槛"
            }
            else -> {
                markImg.visibility = View.VISIBLE
                amount.text = formatDecimal(BigDecimal((item.usedValue.toString())))
                range.text = "无门槛"
            }
        }
    }
}
