/*
 * Binds a sectioned list. Header rows show a string, and content rows show a SelectBean's value on
 * a background chosen by its select flag.
 */
package com.welvario.app.ui.adapter

import android.widget.TextView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.MySection
import com.welvario.app.bean.SelectBean

import com.chad.library.adapter.base.BaseSectionQuickAdapter

import java.util.ArrayList

class GeneralAdapter(sectionHeadResId: Int, layoutResId: Int, data: ArrayList<MySection>) :
    BaseSectionQuickAdapter<MySection, BaseViewHolder>(sectionHeadResId, layoutResId, data) {

    override fun convert(holder: BaseViewHolder, item: MySection) {
        val tv = holder.getView<TextView>(R.id.text)
        // Content rows must carry a SelectBean in object; any other type throws ClassCastException
        // here.
        val selectBean = item.`object` as SelectBean
        tv.text = selectBean.value
        if (selectBean.select) {
            tv.setBackgroundResource(R.drawable.black_frame_item_bg)
        } else {
            tv.setBackgroundResource(R.drawable.gray_select_bg)
        }
    }

    override fun convertHeader(helper: BaseViewHolder, item: MySection) {
        // A header whose object is not a String keeps whatever text its view already had.
        if (item.`object` is String) {
            helper.setText(R.id.header, item.`object` as CharSequence)
        }
    }
}
