/*
 * Binds one recommended diamond (DiamondSearchBean) to each list row: a thumbnail, a shape and
 * carat line, a color, clarity and cut line, a selection icon, the sell price and a budget
 * verdict. Each graded attribute has a compare flag. A flag of 0 prints the value plainly, 1 adds
 * ↑ and tints the value #EF4646, and any other value adds ↓ and tints it #76C08B. The price flag
 * and the four attribute flags then pick one of four budget messages and set the price colors.
 * LoadMoreModule is mixed in for paging.
 */
package com.welvario.app.ui.adapter

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.DiamondSearchBean

import com.chad.library.adapter.base.module.LoadMoreModule

/**
 * The row layout passed in must hold every view id that convert looks up: iv_good_thumbnail,
 * tv_knowledge, tv_better, iv_state, tv_budget_recommended, tv_price, tv_selling_price and
 * look_detail.
 */
class RecommendDiamondAdapter(layoutResId: Int) : BaseQuickAdapter<DiamondSearchBean, BaseViewHolder>(layoutResId),
    LoadMoreModule {
    init {
        // Taps on look_detail (the fragment opens the diamond's detail) go to the adapter's
        // child-click listener, not its item-click listener.
        addChildClickViewIds(R.id.look_detail)
    }

    /**
     * Every view is set again from item on each bind, so a recycled row keeps nothing from its
     * earlier item. Both text lines are SpannableStringBuilders, so only the value parts carry
     * colors.
     */
    override fun convert(holder: BaseViewHolder, item: DiamondSearchBean) {
        Glide.with(context).load(item.thumbnailImg).into(holder.getView<ImageView>(R.id.iv_good_thumbnail))
        //形状
        val shap = SpannableStringBuilder("形状: ${item.shapeName}" + "  ")
        //克拉
        if (item.weight > 0) {
            // The carat part is added only for a positive weight and follows the shape text's two
            // trailing spaces. For example, weight 0.5 with compareWeight 1 gives "形状: <shape>
            // 克拉: 0.5CT↑", and only "0.5CT↑" is tinted.
            shap.append("克拉: ")
            // Any flag other than 0 or 1, not only -1, falls to the else branch and gets the down
            // arrow.
            when (item.compareWeight) {
                0 -> shap.append("${item.weight}CT")
                1 -> {
                    val text = SpannableString("${item.weight}CT\u2191")
                    // The span runs from 0 to the full length of the same string, so the number,
                    // "CT" and the arrow are all tinted. EXCLUSIVE_EXCLUSIVE stops text appended
                    // later from joining the span.
                    text.setSpan(
                        ForegroundColorSpan(Color.parseColor("#EF4646")),
                        0,
                        "${item.weight}CT\u2191".length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    shap.append(text)
                }
                else -> {
                    val text = SpannableString("${item.weight}CT\u2193")
                    text.setSpan(
                        ForegroundColorSpan(Color.parseColor("#76C08B")),
                        0,
                        "${item.weight}CT\u2193".length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    shap.append(text)
                }
            }
        }
        //颜色、净度、切工
        val color = SpannableStringBuilder()
        // Color, clarity and cut are each skipped when null or empty. Each shown value ends in two
        // spaces to separate it from the next. If all three are skipped, tv_better gets empty
        // text.
        if (item.color != null && item.color != "") {
            color.append("颜色: ")
            // This follows the same flag rule as carat. For example, color "D" with compareColor
            // -1 renders "D↓  " in #76C08B, with the trailing spaces inside the span.
            when (item.compareColor) {
                0 -> color.append("${item.color}  ")
                1 -> {
                    val text = SpannableString("${item.color}\u2191  ")
                    text.setSpan(
                        ForegroundColorSpan(Color.parseColor("#EF4646")),
                        0,
                        "${item.color}\u2191  ".length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    color.append(text)
                }
                else -> {
                    val text = SpannableString("${item.color}\u2193  ")
                    text.setSpan(
                        ForegroundColorSpan(Color.parseColor("#76C08B")),
                        0,
                        "${item.color}\u2193  ".length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    color.append(text)
                }
            }
        }
        if (item.clarity != null && item.clarity != "") {
            color.append("净度: ")
            // compareClarity drives the arrow and tint here, in the same way as for color.
            when (item.compareClarity) {
                0 -> color.append("${item.clarity}  ")
                1 -> {
                    val text = SpannableString("${item.clarity}\u2191  ")
                    text.setSpan(
                        ForegroundColorSpan(Color.parseColor("#EF4646")),
                        0,
                        "${item.clarity}\u2191  ".length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    color.append(text)
                }
                else -> {
                    val text = SpannableString("${item.clarity}\u2193  ")
                    text.setSpan(
                        ForegroundColorSpan(Color.parseColor("#76C08B")),
                        0,
                        "${item.clarity}\u2193  ".length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    color.append(text)
                }
            }
        }
        if (item.cutGrade != null && item.cutGrade != "") {
            color.append("切工: ")
            // compareCutGrade follows the same pattern. Cut is the last segment, so tv_better
            // always ends in two spaces when any segment is shown.
            when (item.compareCutGrade) {
                0 -> color.append("${item.cutGrade}  ")
                1 -> {
                    val text = SpannableString("${item.cutGrade}\u2191  ")
                    text.setSpan(
                        ForegroundColorSpan(Color.parseColor("#EF4646")),
                        0,
                        "${item.cutGrade}\u2191  ".length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    color.append(text)
                }
                else -> {
                    val text = SpannableString("${item.cutGrade}\u2193  ")
                    text.setSpan(
                        ForegroundColorSpan(Color.parseColor("#76C08B")),
                        0,
                        "${item.cutGrade}\u2193  ".length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    color.append(text)
                }
            }
        }
        holder.setText(R.id.tv_knowledge, shap)
            .setText(R.id.tv_better, color)

        // iv_state shows the selected or unselected icon from isClick. Loading through Glide also
        // replaces any image request still pending for this recycled view.
        if (item.isClick) {
            Glide.with(context).load(R.mipmap.goods_select).into(holder.getView<ImageView>(R.id.iv_state))
        } else {
            Glide.with(context).load(R.mipmap.goods_unselect).into(holder.getView<ImageView>(R.id.iv_state))
        }


        val budgetRecommended = holder.getView<TextView>(R.id.tv_budget_recommended)
        val price = holder.getView<TextView>(R.id.tv_price)
        val sellingPrice = holder.getView<TextView>(R.id.tv_selling_price)
        // sellPrice is shown as given, with no formatting. tv_selling_price gets no text here,
        // only a color below.
        price.text = item.sellPrice

        // comparePrice 1 picks the over-budget wording (预算外) and tints the label and both price
        // views #EF4646. Any other value counts as within budget (预算内): the label is #76C08B and
        // both price views are #333333.
        if (item.comparePrice == 1) {
            // Any attribute flagged exactly -1 changes the verdict to "基本符合预期". For example,
            // compareColor -1 with comparePrice 0 gives "预算内，基本符合预期".
            if (item.compareColor == -1 || item.compareWeight == -1 || item.compareClarity == -1 || item.compareCutGrade == -1) {
                budgetRecommended.text = "预算外，基本符合预期"
            } else {
                budgetRecommended.text = "预算外，符合预期"
            }
            budgetRecommended.setTextColor(Color.parseColor("#EF4646"));
            sellingPrice.setTextColor(Color.parseColor("#EF4646"));
            price.setTextColor(Color.parseColor("#EF4646"));
        } else {
            // This is the same -1 check as in the over-budget branch, so the two branches differ
            // only in the 预算外 or 预算内 prefix and the colors.
            if (item.compareColor == -1 || item.compareWeight == -1 || item.compareClarity == -1 || item.compareCutGrade == -1) {
                budgetRecommended.text = "预算内，基本符合预期"
            } else {
                budgetRecommended.text = "预算内，符合预期"
            }
            budgetRecommended.setTextColor(Color.parseColor("#76C08B"));
            sellingPrice.setTextColor(Color.parseColor("#333333"));
            price.setTextColor(Color.parseColor("#333333"));
        }
    }
}
