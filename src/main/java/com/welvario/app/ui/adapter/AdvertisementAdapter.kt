/*
 * Loads each banner image into a row with Glide and resizes the row to a fixed share of the screen
 * width, with load-more paging.
 */
package com.welvario.app.ui.adapter

import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.BannerBean
import app.util.ScreenUtils
import com.chad.library.adapter.base.module.LoadMoreModule

/**
 * <pre>
 * desc   : 广告适配器
 * </pre>
 */
class AdvertisementAdapter(layoutResId: Int): BaseQuickAdapter<BannerBean, BaseViewHolder>(layoutResId),
    LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: BannerBean) {
        Glide.with(context).load(item.image).into(holder.getView(R.id.item_img))
        //计算图片高度
        val layoutParams = holder.itemView.layoutParams as RecyclerView.LayoutParams
        // The row is 4/5 of the screen wide and 3/10 of that tall; a 1080 px screen gives 864 px
        // by 259 px, because integer division drops the .2.
        val width = ScreenUtils.getScreenWidth(context)*4/5
        layoutParams.width = width
        layoutParams.height = width*3/10
        // Assigning the params back makes the view apply the new size.
        holder.itemView.layoutParams = layoutParams
    }

}
