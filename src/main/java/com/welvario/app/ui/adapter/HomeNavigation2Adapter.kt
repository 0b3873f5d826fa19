/*
 * Lays out banner images in a row where up to five cells share the screen width minus 30dp. Unlike
 * the first navigation adapter, the width follows the current list size on every bind, so fewer
 * than five items stretch to fill the row.
 */
package com.welvario.app.ui.adapter

import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.BannerBean

import app.util.ScreenUtils

class HomeNavigation2Adapter(layoutResId: Int) : BaseQuickAdapter<BannerBean, BaseViewHolder>(layoutResId, null) {

    private var itemWidth:Int = 0

    private fun initWidth() {
        // Recomputed on every bind, unlike a one-time cache. At most 5 items share (screen width −
        // 30dp). For example, 1020 / 5 = 204.
        if (data.size > 0) {
            // With 3 items on the same 1020-pixel span, each cell gets 340. Any count above five
            // is still divided by five, so the sixth and later cells lie beyond that span.
            val number = if (data.size >5) 5 else data.size
            itemWidth = (ScreenUtils.getScreenWidth(context) - ScreenUtils.dp2px(context, 30)) / number
        }
    }

    override fun convert(baseViewHolder: BaseViewHolder, item: BannerBean) {
        Glide.with(context).load(item.image).into(baseViewHolder.getView<ImageView>(R.id.iv_pic));

        var layoutParams = baseViewHolder.itemView.layoutParams as RecyclerView.LayoutParams
        initWidth()

        if (layoutParams == null) {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenUtils.dp2px(context, 93)
            )
        }
        if (itemWidth > 0) {
            layoutParams.width = itemWidth
        }
        baseViewHolder.itemView.layoutParams = layoutParams
    }

}
