/*
 * Shows coupons grouped under category headers. The base section adapter sends header rows to
 * convertHeader and all other rows to convert. Each item's CouponBean decides between a receive
 * mode (enterType 1: a receive button or a received label) and a selection mode (a check icon when
 * isSelect). Amounts and thresholds follow the same type rules as the plain coupon list.
 */
package com.welvario.app.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.util.formatDecimal
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.CouponBean
import com.welvario.app.bean.MySection
import com.welvario.app.bean.MySectionHeader
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import java.math.BigDecimal
import java.util.ArrayList

/**
 * 优惠券分类列表适配器
 */
class CouponClassifyAdapter(sectionHeadResId: Int, layoutResId: Int, data: ArrayList<MySection>) :
    BaseSectionQuickAdapter<MySection, BaseViewHolder>(
        sectionHeadResId,
        layoutResId, data
    ) {

    /**
     * Only the receive button is registered for child clicks. Selection is shown purely from
     * bean.isSelect when the row is rebound.
     */
    init {
        addChildClickViewIds(R.id.coupon_item_receive)
    }

    override fun convert(holder: BaseViewHolder, item: MySection) {
        val receive: TextView = holder.getView(R.id.coupon_item_receive)
        val labelImg: ImageView = holder.getView(R.id.coupon_item_label)
        val selectIcon: ImageView = holder.getView(R.id.coupon_item_select)
        val markImg: TextView = holder.getView(R.id.coupon_item_sign)
        val textImg: TextView = holder.getView(R.id.coupon_item_text)
        val amount: TextView = holder.getView(R.id.coupon_item_amount)
        val requirement: TextView = holder.getView(R.id.coupon_item_requirement)

        // Item rows must wrap a CouponBean; any other object throws ClassCastException here.
        val bean = item.`object` as CouponBean
        // In receive mode, a received coupon shows its label and hides the button, and the
        // selection check is always hidden. Any other enterType hides both and shows the check
        // only when isSelect is true.
        if (bean.enterType == 1) {
            if (bean.isReceive) {
                labelImg.visibility = View.VISIBLE
                receive.visibility = View.GONE
            } else {
                labelImg.visibility = View.GONE
                receive.visibility = View.VISIBLE
            }
            selectIcon.visibility = View.GONE
        } else {
            labelImg.visibility = View.GONE
            receive.visibility = View.GONE
            selectIcon.visibility = if (bean.isSelect) View.VISIBLE else View.GONE
        }
        // Type "2" is shown times ten, and a usedCondition of -1.0 means no threshold. Types other
        // than "1" and "2" never show a threshold.
        when (bean.type) {
            "1" -> {
                markImg.visibility = View.VISIBLE
                textImg.visibility = View.GONE
                amount.text = formatDecimal(BigDecimal((bean.usedValue.toString())))
                requirement.text = if (bean.usedCondition != -1.0) "满${formatDecimal(BigDecimal(bean.usedCondition))}可用" else "无门槛"
            }
            "2" -> {
                markImg.visibility = View.GONE
                textImg.visibility = View.VISIBLE
                amount.text = formatDecimal(BigDecimal(bean.usedValue.toString()).multiply(BigDecimal("10")))
                requirement.text = if (bean.usedCondition != -1.0) "满${formatDecimal(BigDecimal(bean.usedCondition))}可用" else "无门槛"
            }
            else -> {
                markImg.visibility = View.VISIBLE
                textImg.visibility = View.GONE
                amount.text = formatDecimal(BigDecimal((bean.usedValue.toString())))
                requirement.text = "无门槛"
            }
        }
        holder.setText(R.id.coupon_item_title, bean.name)
            .setText(R.id.coupon_item_time, bean.usedStartDate + "-" + bean.usedEndDate)
    }

    override fun convertHeader(helper: BaseViewHolder, item: MySection) {
        // A header whose object is not a MySectionHeader is left untouched, so a recycled header
        // keeps its earlier text.
        if (item.`object` is MySectionHeader) {
            helper.setText(R.id.classify_name, (item.`object` as MySectionHeader).title)
            val selectNum = helper.getView<TextView>(R.id.select_num)
            selectNum.visibility = if ((item.`object` as MySectionHeader).isShowSecond) View.VISIBLE else View.GONE
        }
    }
}
