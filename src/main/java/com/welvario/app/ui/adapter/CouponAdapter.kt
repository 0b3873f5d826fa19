/*
 * Renders a user's coupons. couponStatus 1 selects the usable look with its actions; any other
 * status greys the card out and shows a status label. The type field picks the packet or coupon
 * background and decides how the amount and the minimum spend are written. Taps on the use button
 * and the rule row go through the base adapter's child-click dispatch. Expanding the rule is
 * driven only by item.isShowDescribe, so toggling means flipping that flag and rebinding the row.
 */
package com.welvario.app.ui.adapter

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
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
class CouponAdapter(layoutResId: Int) :
    BaseQuickAdapter<CouponBean, BaseViewHolder>(layoutResId, null), LoadMoreModule {

    /**
     * Registers these two views for child clicks, so taps on them reach the adapter's child-click
     * listener together with the item position.
     */
    init {
        addChildClickViewIds(R.id.coupon_item_use, R.id.ll_use_rule)
    }

    override fun convert(holder: BaseViewHolder, item: CouponBean) {
        val amount: TextView = holder.getView(R.id.coupon_item_amount)
        val title: TextView = holder.getView(R.id.coupon_item_title)
        val time: TextView = holder.getView(R.id.coupon_item_time)
        val range: TextView = holder.getView(R.id.coupon_item_range)
        val requirement: TextView = holder.getView(R.id.coupon_item_requirement)
        val mainLayout: ConstraintLayout = holder.getView(R.id.cl_coupon_item)
        val markImg: TextView = holder.getView(R.id.coupon_item_sign)
        val textImg: TextView = holder.getView(R.id.coupon_item_text)
        val triangle: ImageView = holder.getView(R.id.coupon_item_triangle)
        val labelImg: ImageView = holder.getView(R.id.coupon_item_label)
        val lineImg: ImageView = holder.getView(R.id.iv_line)
        val use: TextView = holder.getView(R.id.coupon_item_use)
        val rule: TextView = holder.getView(R.id.coupon_item_rule)
        val userRuleLayout: LinearLayout = holder.getView(R.id.ll_use_rule)

        // Status 1 shows the dotted line, use button and rule row, hides the status label, and
        // paints every text view one shared color. In both branches, type "3" picks the packet
        // background and all other types the coupon background.
        if (item.couponStatus == 1) {
            lineImg.setImageResource(R.mipmap.red_dotted_line)
            use.visibility = View.VISIBLE
            userRuleLayout.visibility = View.VISIBLE
            labelImg.visibility = View.GONE
            if (item.type == "3") {
                mainLayout.setBackgroundResource(R.mipmap.pink_packet_bg)
            } else {
                mainLayout.setBackgroundResource(R.mipmap.pink_coupon_bg)
            }
            markImg.setTextColor(Color.parseColor("#EF4646"))
            textImg.setTextColor(Color.parseColor("#EF4646"))
            amount.setTextColor(Color.parseColor("#EF4646"))
            title.setTextColor(Color.parseColor("#EF4646"))
            time.setTextColor(Color.parseColor("#EF4646"))
            range.setTextColor(Color.parseColor("#EF4646"))
            requirement.setTextColor(Color.parseColor("#EF4646"))
        } else {
            // Any other status hides the actions and uses the grey color. The label image
            // separates 2, 3 and everything else, so an unknown status shows expire_icon.
            use.visibility = View.GONE
            userRuleLayout.visibility = View.GONE
            labelImg.visibility = View.VISIBLE
            if (item.type == "3") {
                mainLayout.setBackgroundResource(R.mipmap.gray_packet_bg)
            } else {
                mainLayout.setBackgroundResource(R.mipmap.gray_coupon_bg)
            }
            lineImg.setImageResource(R.mipmap.gray_dotted_line)
            when (item.couponStatus) {
                2 -> labelImg.setImageResource(R.mipmap.used_icon)
                3 -> labelImg.setImageResource(R.mipmap.lose_efficacy_icon)
                else -> labelImg.setImageResource(R.mipmap.expire_icon)
            }
            markImg.setTextColor(Color.parseColor("#999999"))
            textImg.setTextColor(Color.parseColor("#999999"))
            amount.setTextColor(Color.parseColor("#999999"))
            title.setTextColor(Color.parseColor("#999999"))
            time.setTextColor(Color.parseColor("#999999"))
            range.setTextColor(Color.parseColor("#999999"))
            requirement.setTextColor(Color.parseColor("#999999"))
        }
        title.text = item.name
        time.text = item.usedStartDate + "-" + item.usedEndDate
        // The prefix reads "Applicable scope:".
        range.text = "适用范围：" + item.useScopeDescr
        rule.text = item.descr
        rule.visibility = if (item.isShowDescribe) View.VISIBLE else View.GONE
        // When expanded, the rule text shows and the triangle turns 180°. When collapsed, it is
        // set to 360°, which draws the same as 0°.
        if (item.isShowDescribe) {
            rule.visibility = View.VISIBLE
            triangle.rotation = 180f
        } else {
            rule.visibility = View.GONE
            triangle.rotation = 360f
        }
        // For type "1", usedValue goes through toString so the BigDecimal keeps the printed
        // decimal (0.85 stays 0.85 rather than a binary expansion). A usedCondition of -1.0 means
        // no minimum spend ("无门槛"); otherwise the text reads "满X可用".
        when (item.type) {
            "1" -> {
                markImg.visibility = View.VISIBLE
                textImg.visibility = View.GONE
                amount.text = formatDecimal(BigDecimal(item.usedValue.toString()))
                requirement.text = if (item.usedCondition != -1.0) "满${formatDecimal(BigDecimal(item.usedCondition))}可用" else "无门槛"
            }
            "2" -> {
                // Type "2" swaps the sign mark for the text mark and shows the value times ten:
                // 0.85 becomes 8.50 before formatDecimal.
                markImg.visibility = View.GONE
                textImg.visibility = View.VISIBLE
                amount.text = formatDecimal(BigDecimal(item.usedValue.toString()).multiply(BigDecimal("10")))
                requirement.text = if (item.usedCondition != -1.0) "满${formatDecimal(BigDecimal(item.usedCondition))}可用" else "无门槛"
            }
            else -> {
                // Every other type, including "3", shows the raw value and always reads as no
                // threshold, ignoring usedCondition.
                markImg.visibility = View.VISIBLE
                textImg.visibility = View.GONE
                amount.text = formatDecimal(BigDecimal(item.usedValue.toString()))
                requirement.text = "无门槛"
            }
        }
    }
}
