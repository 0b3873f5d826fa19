/*
 * Binds colored-diamond search results as rows showing shape, weight, color, clarity and sell
 * price, with a Glide thumbnail. A coupon-price line appears only when it differs from the sell
 * price, and load-more paging is enabled.
 */
package com.welvario.app.ui.adapter

import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.DiamondColoredSearchBean
import com.chad.library.adapter.base.module.LoadMoreModule

/**
 * <pre>
 * desc   : 彩钻搜索列表适配器
 * </pre>
 */
class ColoredDiamondSearchAdapter(layoutResId: Int): BaseQuickAdapter<DiamondColoredSearchBean, BaseViewHolder>(layoutResId),
    LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: DiamondColoredSearchBean) {
        holder
            .setText(R.id.search_diamond_shape,item.shapeName)
            .setText(R.id.search_diamond_carat,"${item.weight}")
            .setText(R.id.search_diamond_color,item.color)
            .setText(R.id.search_diamond_cleaness,item.clarity)
            .setText(R.id.search_diamond_sale,item.sellPrice)
        val  couponPrice = holder.getView<TextView>(R.id.search_diamond_sale_after_coupon)
        // Kotlin's != calls equals(), so the values are compared by content; equal values hide the
        // line, and differing ones show "券后价¥" followed by the coupon price.
        if(item.couponPrice != item.sellPrice){
            couponPrice.visibility = View.VISIBLE
            couponPrice.text = "券后价¥${item.couponPrice}"
        }else{
            couponPrice.visibility = View.GONE
        }
        Glide.with(context).load(item.thumbnailImg).into(holder.getView(R.id.search_diamond_img))
    }
}
