/*
 * Binds each InfoBean into a row showing its type and description, shading the row grey when the
 * item is checked and white otherwise; item ids are the row positions.
 */
package com.welvario.app.ui.adapter

import android.graphics.Color
import android.widget.LinearLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.InfoBean

class InfoAdapter(layoutResId: Int) :
    BaseQuickAdapter<InfoBean, BaseViewHolder>(layoutResId) {
    override fun convert(holder: BaseViewHolder, item: InfoBean) {
        holder.setText(R.id.tv_type, item.type)
        holder.setText(R.id.tv_desc, item.desc)

        val layoutItem = holder.getView<LinearLayout>(R.id.layout_item)
        // Both branches set a colour, so a recycled row never keeps the shade of the item it
        // showed before.
        if (item.isChecked){
            layoutItem.setBackgroundColor(Color.parseColor("#f6f6f6"))
        }else{
            layoutItem.setBackgroundColor(Color.parseColor("#ffffff"))
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
