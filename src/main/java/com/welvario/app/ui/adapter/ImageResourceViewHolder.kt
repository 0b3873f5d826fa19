/*
 * Holds one banner page, rounding banner_image once at creation and loading each page's image on
 * bind.
 */
package com.welvario.app.ui.adapter

import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.welvario.app.App
import com.welvario.app.R
import com.welvario.app.bean.BannerBean
import com.welvario.app.view.CornerImageView

import com.zhpan.bannerview.BaseViewHolder

class ImageResourceViewHolder(itemView: View, roundCorner: Int) : BaseViewHolder<BannerBean>(itemView) {

    init {
        (findView(R.id.banner_image) as CornerImageView).setRoundCorner(roundCorner)
    }

    override fun bindData(data: BannerBean, position: Int, pageSize: Int) {
        // Glide uses the application instance here, so the load is not tied to any screen's
        // lifecycle.
        Glide.with(App.getInstance()).load(data.image).into(findView(R.id.banner_image) as ImageView)
    }
}
