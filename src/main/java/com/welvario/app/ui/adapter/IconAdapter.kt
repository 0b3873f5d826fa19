/*
 * Shows each product label picture by loading its labelUrl with Glide into iv_pic, the only view
 * this adapter binds.
 */
package com.welvario.app.ui.adapter

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.ProdLabelPicList

import com.chad.library.adapter.base.module.LoadMoreModule

class IconAdapter(layoutResId: Int) :
    BaseQuickAdapter<ProdLabelPicList, BaseViewHolder>(layoutResId, null), LoadMoreModule {

    override fun convert(baseViewHolder: BaseViewHolder, item: ProdLabelPicList) {
        Glide.with(context).load(item.labelUrl).into(baseViewHolder.getView<ImageView>(R.id.iv_pic));
    }
}
