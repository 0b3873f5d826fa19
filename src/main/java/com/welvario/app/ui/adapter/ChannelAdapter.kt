/*
 * Shows channels with a check mark. Tapping a row toggles its check, writes it to the item, then
 * clears every other item's check and redraws, so after a tap at most that row stays checked.
 */
package com.welvario.app.ui.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.ChannelBean

class ChannelAdapter(layoutRes: Int) :
    BaseQuickAdapter<ChannelBean, BaseViewHolder>(layoutRes) {

    override fun convert(holder: BaseViewHolder, item: ChannelBean) {
        holder.setText(R.id.channel_name, item.channelName)
        val imgView = holder.getView<ImageView>(R.id.channel_check)
        // The listener is set on each bind so it captures this row's item and image view.
        holder.itemView.setOnClickListener {
            imgView.isSelected = !imgView.isSelected
            item.itemCheck = imgView.isSelected
            removeAll(getItemPosition(item))
        }
        // The check is restored from the item on every bind, so recycled rows show their own
        // item's state.
        imgView.isSelected = item.itemCheck
    }

    // Unchecks every item except the one at itemPosition
    private fun removeAll(itemPosition: Int) {
        for ((index, value) in data.withIndex()) {
            if (index != itemPosition && data[index].itemCheck) {
                data[index].itemCheck = false
            }
        }
        // A full refresh redraws every row so the cleared checks show at once.
        notifyDataSetChanged()
    }
}
