/*
 * Feeds BannerBean pages to a banner view. Every page inflates item_slide_mode regardless of
 * viewType, and each holder is built with the same roundCorner value and then binds its page data
 * through bindData.
 */
package com.welvario.app.ui.adapter

import android.view.View

import com.welvario.app.R
import com.welvario.app.bean.BannerBean

import com.zhpan.bannerview.BaseBannerAdapter

class ImageResourceAdapter(private val roundCorner: Int) : BaseBannerAdapter<BannerBean, ImageResourceViewHolder>() {
    override fun createViewHolder(itemView: View, viewType: Int): ImageResourceViewHolder {
        return ImageResourceViewHolder(itemView, roundCorner)
    }

    override fun onBind(holder: ImageResourceViewHolder, data: BannerBean, position: Int, pageSize: Int) {
        holder.bindData(data, position, pageSize)
    }

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_slide_mode
    }
}
