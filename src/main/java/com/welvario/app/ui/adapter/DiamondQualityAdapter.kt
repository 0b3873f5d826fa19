/*
 * Renders selectable quality options. Selection lives in each bean's isSelect flag, so the caller
 * changes the flag and rebinds the row to restyle it.
 */
package com.welvario.app.ui.adapter

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.DiamondQualityBean

import com.chad.library.adapter.base.module.LoadMoreModule

class DiamondQualityAdapter(layoutResId: Int) :
    BaseQuickAdapter<DiamondQualityBean, BaseViewHolder>(layoutResId), LoadMoreModule {
    /**
     * The item id equals the position, so ids hold only while the list order stays fixed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    override fun convert(holder: BaseViewHolder, item: DiamondQualityBean) {
        val name = holder.getView<TextView>(R.id.feedback_classify_name)
        name.text = item.name

        val ll_quality_item = holder.getView<LinearLayout>(R.id.ll_quality_item)

        // Selected rows get a dark background and accent text. Unselected rows use dark text on a
        // light background.
        if (item.isSelect){
            ll_quality_item.setBackgroundColor(Color.parseColor("#000000"));
            name.setTextColor(Color.parseColor("#CDAD82"))
        }else{
            name.setTextColor(Color.parseColor("#000000"))
            ll_quality_item.setBackgroundColor(Color.parseColor("#F5F5F5"));
        }

    }
}
