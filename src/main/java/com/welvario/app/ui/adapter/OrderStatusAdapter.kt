/*
 * Binds an order-status entry into a shortcut cell: its name, an icon loaded by Glide, and a red
 * badge. The badge shows newsNumber only while haveNews is true and is hidden otherwise. Hiding it
 * also clears a badge left on a recycled cell.
 */
package com.welvario.app.ui.adapter

import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.OrderStatusItemBean
import com.chad.library.adapter.base.module.LoadMoreModule

class OrderStatusAdapter(layoutResId: Int) :
        BaseQuickAdapter<OrderStatusItemBean, BaseViewHolder>(layoutResId), LoadMoreModule {


    override fun convert(holder: BaseViewHolder, item: OrderStatusItemBean) {
        holder.setText(R.id.tv_item_name, item.name)
        Glide.with(context).load(item.icon).into(holder.getView(R.id.iv_item_icon))
        val tvRedDot = holder.getView<TextView>(R.id.tv_red_dot)
        if (item.haveNews) {
            tvRedDot.visibility = View.VISIBLE
            tvRedDot.text = "${item.newsNumber}"
        } else {
            tvRedDot.visibility = View.GONE
        }
    }
}
