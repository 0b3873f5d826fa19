/*
 * Lays out banner images in a horizontal strip whose cells split the screen width among at most
 * four items. The width is computed once, on the first bind with data, and then reused for every
 * later cell.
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

class HomeNavigation1Adapter(layoutResId: Int) : BaseQuickAdapter<BannerBean, BaseViewHolder>(layoutResId, null) {

    private var itemWidth:Int = 0

    private fun initWidth() {
        // Once itemWidth is set, later changes to the list size do not resize cells. For example,
        // a 1080-pixel screen gives 360 with 3 items and 270 with 6 items.
        if (itemWidth == 0 && data.size > 0) {
            val number = if (data.size >4) 4 else data.size
            itemWidth = ScreenUtils.getScreenWidth(context) / number
        }
    }

    override fun convert(baseViewHolder: BaseViewHolder, item: BannerBean) {
        Glide.with(context).load(item.image).into(baseViewHolder.getView<ImageView>(R.id.iv_pic));

        var layoutParams = baseViewHolder.itemView.layoutParams as RecyclerView.LayoutParams
        initWidth()

        if (layoutParams == null) {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenUtils.dp2px(context, 16)
            )
        }
        if (itemWidth > 0) {
            layoutParams.width = itemWidth
        }
        baseViewHolder.itemView.layoutParams = layoutParams
    }

}
