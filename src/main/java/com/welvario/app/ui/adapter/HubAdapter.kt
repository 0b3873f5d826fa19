/*
 * Binds each HueSaturation item as a title in tv_state and an image loaded from its path with
 * Glide. Item ids equal adapter positions, so an id follows the list slot rather than the item.
 */
package com.welvario.app.ui.adapter

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.HueSaturation

class HubAdapter(layoutResId: Int) :
    BaseQuickAdapter<HueSaturation, BaseViewHolder>(layoutResId, null) {

    override fun convert(helper: BaseViewHolder, item: HueSaturation) {
        helper.setText(R.id.tv_state, item.title)
        val iv = helper.getView<ImageView>(R.id.iv_name)
        Glide.with(context).load(item.path).into(iv)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
