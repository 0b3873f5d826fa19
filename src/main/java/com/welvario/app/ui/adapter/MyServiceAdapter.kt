/*
 * Renders service entries with a title, a remotely loaded icon, and an unread dot that is shown
 * only when messageInfoNum is positive.
 */
package com.welvario.app.ui.adapter

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.UserService

import com.chad.library.adapter.base.module.LoadMoreModule

class MyServiceAdapter(layoutResId: Int) :
    BaseQuickAdapter<UserService, BaseViewHolder>(layoutResId), LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: UserService) {
        holder.setText(R.id.tv_item_name,item.title)
        Glide.with(context).load(item.icon).into(holder.getView<ImageView>(R.id.iv_head))
        holder. setVisible(R.id.iv_dot,item.messageInfoNum > 0)
        // The divider is removed only on the last item, so the list ends without a trailing line;
        // getItemPosition looks the item up in data to find its position.
        holder. setGone(R.id.line_view,getItemPosition(item) == data.size-1 )
    }
}
