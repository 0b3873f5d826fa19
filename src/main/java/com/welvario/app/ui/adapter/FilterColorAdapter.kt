/*
 * Binds filter options as a label and a type caption on a shaped background, with the look chosen
 * by each item's isSelect flag. Unselected items get the gray shape and #999999 text. Selected
 * ones get the black shape and #CDAD82 text on both labels.
 */
package com.welvario.app.ui.adapter

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.FilterItemBean

import com.chad.library.adapter.base.module.LoadMoreModule

class FilterColorAdapter(layoutResId: Int) : BaseQuickAdapter<FilterItemBean, BaseViewHolder>(layoutResId, null),
    LoadMoreModule {
    override fun convert(helper: BaseViewHolder, item: FilterItemBean) {
        helper.setText(R.id.filter_item_name, item.itemTitle)
            .setText(R.id.filter_item_type, item.itemType)
        val tv_name = helper.getView<TextView>(R.id.filter_item_name)
        val tv_type = helper.getView<TextView>(R.id.filter_item_type)
        val rl = helper.getView<LinearLayout>(R.id.ll_filter_item)
        // Both branches set the background and both text colors, so a recycled view never keeps
        // the previous item's look.
        if (!item.isSelect) {
            rl.setBackgroundResource(R.drawable.gray_bg_shape)
            tv_type.setTextColor(Color.parseColor("#999999"))
            tv_name.setTextColor(Color.parseColor("#999999"))
        } else {
            rl.setBackgroundResource(R.drawable.black_bg_shape)
            tv_type.setTextColor(Color.parseColor("#CDAD82"))
            tv_name.setTextColor(Color.parseColor("#CDAD82"))
        }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
