/*
 * Shows attribute sections for SKU filtering: header rows show a String name, and item rows show
 * an AttrValue's text colored by its isSelect flag.
 */
package com.welvario.app.ui.adapter

import android.graphics.Color
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.AttrValue
import com.welvario.app.bean.MySection
import com.chad.library.adapter.base.BaseSectionQuickAdapter

/**
 * <pre>
 * desc   : sku 筛选条件Adapter
 * </pre>
 */
class AttrAdapter(sectionHeadResId: Int, layoutResId: Int, data: ArrayList<MySection>) :
    BaseSectionQuickAdapter<MySection, BaseViewHolder>(sectionHeadResId,layoutResId,data) {

    override fun convert(holder: BaseViewHolder, item: MySection) {
        val textView: TextView = holder.getView(R.id.attr_value)
        // Item rows must hold an AttrValue; any other object makes this cast throw.
        val value = item.`object` as AttrValue
        textView.text = value.value
        // Both branches set a color because recycled views keep the last row's color.
        if (value.isSelect){
            textView.setTextColor(Color.parseColor("#D3B5A6"))
        }else{
            textView.setTextColor(Color.parseColor("#333333"))
        }
    }

    override fun convertHeader(helper: BaseViewHolder, item: MySection) {
        // Only a String object is written as the header name; other objects leave the text
        // unchanged.
        if (item.`object` is String){
            helper.setText(R.id.attr_name,item.`object` as String)
        }
    }

}
