/*
 * Binds diamond filter options as a title with an icon taken from the item's resId, on a
 * background chosen by isSelect. Unselected items use the gray diamond shape and #999999 title
 * text. Selected items use the black diamond shape and #CDAD82. The icon does not change with
 * selection.
 */
package com.welvario.app.ui.adapter

import android.graphics.Color
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.FilterDiamondItemBean

import com.chad.library.adapter.base.module.LoadMoreModule

class FilterColorDiamondAdapter(layoutResId: Int) : BaseQuickAdapter<FilterDiamondItemBean, BaseViewHolder>(layoutResId, null),
    LoadMoreModule {

    override fun convert(helper: BaseViewHolder, item: FilterDiamondItemBean) {
        helper.setText(R.id.filter_item_name, item.itemTitle)
        val tv_name = helper.getView<TextView>(R.id.filter_item_name)
        val iv_type = helper.getView<ImageView>(R.id.filter_item_type)
        iv_type.setImageResource(item.resId)
        val rl = helper.getView<RelativeLayout>(R.id.ll_filter_item)
        if (!item.isSelect) {
            rl.setBackgroundResource(R.drawable.gray_diamond_bg_shape)
            tv_name.setTextColor(Color.parseColor("#999999"))
        } else {
            rl.setBackgroundResource(R.drawable.black_diamond_bg_shape)
            tv_name.setTextColor(Color.parseColor("#CDAD82"))
        }
    }

    /**
     * Ids equal adapter positions, so they follow the list order rather than the items.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
