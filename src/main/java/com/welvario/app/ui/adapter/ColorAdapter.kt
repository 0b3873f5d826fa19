package com.welvario.app.ui.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.BubbleBean

class ColorAdapter(layoutResId: Int) :
    BaseQuickAdapter<BubbleBean, BaseViewHolder>(layoutResId) {

    /**
     * The item id is the position, so ids shift whenever items are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun convert(holder: BaseViewHolder, item: BubbleBean) {
        holder.getView<ImageView>(R.id.iv_name).setImageResource(item.resId)
    }


}
