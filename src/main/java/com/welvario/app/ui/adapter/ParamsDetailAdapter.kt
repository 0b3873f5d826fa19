/*
 * Binds a sectioned parameter list. Header rows carry a String title, and content rows carry a
 * DescrJsonArray label/value pair.
 */
package com.welvario.app.ui.adapter

import app.util.formatDecimal
import com.chad.library.adapter.base.BaseSectionQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.DescrJsonArray
import com.welvario.app.bean.MySection
import java.math.BigDecimal

class ParamsDetailAdapter(
        sectionHeadResId: Int,
        layoutResId: Int,
        data: ArrayList<MySection>
) : BaseSectionQuickAdapter<MySection, BaseViewHolder>(sectionHeadResId, layoutResId, data) {

    override fun convert(holder: BaseViewHolder, item: MySection) {
        // A content row must hold a DescrJsonArray, and any other object makes this cast throw.
        val detailArray = item.`object` as DescrJsonArray
        holder.setText(R.id.tv_key, detailArray.label)

                .setText(
                        R.id.tv_value, if (detailArray.label.contains("价格")) {
                    formatDecimal(BigDecimal(detailArray.value.toString()))
                } else {
                    detailArray.value.toString()
                }
                )
    }

    override fun convertHeader(helper: BaseViewHolder, item: MySection) {
        // A header whose object is not a String leaves attr_name unchanged.
        if (item.`object` is String) {
            helper.setText(R.id.attr_name, item.`object` as String?)
        }
    }


}
