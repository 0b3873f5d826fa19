/*
 * Shows a list of image URL strings. Glide loads each one into the row's single image view, and
 * the adapter holds no other state.
 */
package com.welvario.app.ui.adapter

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R

import com.chad.library.adapter.base.module.LoadMoreModule

class FactoryImageAdapter(layoutResId: Int) :
    BaseQuickAdapter<String, BaseViewHolder>(layoutResId), LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: String) {
        Glide.with(context).load(item).into(holder.getView<ImageView>(R.id.iv_image_item))
    }
}
