/*
 * Binds shape filter options, each a name with an icon, where isSelect picks one of two complete
 * looks. The unselected look pairs the gray shape, itemImage and #999999 text. The selected look
 * pairs the black shape, itemSelectImage and #CDAD82 text.
 */
package com.welvario.app.ui.adapter

import android.graphics.Color
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.FilterShapeBean

import com.chad.library.adapter.base.module.LoadMoreModule

class FilterShapeAdapter(layoutResId: Int) : BaseQuickAdapter<FilterShapeBean, BaseViewHolder>(layoutResId, null),
    LoadMoreModule {
    override fun convert(helper: BaseViewHolder, item: FilterShapeBean) {
        helper.setText(R.id.filter_shape_item_name, item.shapeName)
        val tv_name = helper.getView<TextView>(R.id.filter_shape_item_name)
        val rl = helper.getView<LinearLayout>(R.id.ll_filter_shape)
        if (!item.isSelect) {
            rl.setBackgroundResource(R.drawable.gray_bg_shape)
            // The icon is reloaded through Glide on each bind, so toggling isSelect and rebinding
            // swaps between itemImage and itemSelectImage.
            Glide.with(context).load(item.itemImage).into(helper.getView<ImageView>(R.id.filter_shape_item_icon))
            tv_name.setTextColor(Color.parseColor("#999999"))
        } else {
            rl.setBackgroundResource(R.drawable.black_bg_shape)
            Glide.with(context).load(item.itemSelectImage).into(helper.getView<ImageView>(R.id.filter_shape_item_icon))
            tv_name.setTextColor(Color.parseColor("#CDAD82"))
        }
    }

    /**
     * The id is the position, as in the other filter adapters.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
