/*
 * Fills each navigation cell from a UserServiceList with its count and title, plus an unread dot
 * that appears only when messageInfoNum is above zero; the layout is fixed to
 * item_mine_navigation.
 */
package com.welvario.app.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.UserServiceList

class MineNavigationAdapter :
    BaseQuickAdapter<UserServiceList, BaseViewHolder>(R.layout.item_mine_navigation) {

    override fun convert(holder: BaseViewHolder, item: UserServiceList) {
        holder.setText(R.id.tv_num, item.count.toString())
        holder.setText(R.id.tv_title, item.title)
        holder.setVisible(R.id.iv_dot, item.messageInfoNum > 0)
    }
}
