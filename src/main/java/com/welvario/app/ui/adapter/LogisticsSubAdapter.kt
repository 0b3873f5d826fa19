/*
 * Shows one timeline entry's time and status text, colouring the text dark for the entry flagged
 * by LogisticsInfoAdapter as first in the first row and grey for every other entry.
 */
package com.welvario.app.ui.adapter

import android.graphics.Color
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.SchduleList

import com.chad.library.adapter.base.module.LoadMoreModule

class LogisticsSubAdapter(layoutResId: Int) :
    BaseQuickAdapter<SchduleList, BaseViewHolder>(layoutResId) , LoadMoreModule {

    override fun convert(holder: BaseViewHolder, item: SchduleList) {
        holder.setText(R.id.logistics_time,item.time)

        val tvStatus = holder.getView<TextView>(R.id.logistics_content)

        // Both flags must be true, so the first entry of any later row stays grey.
        if (item.isSubFirst && item.isFirst){
            tvStatus.setTextColor(Color.parseColor("#333333"))
        }else{
            tvStatus.setTextColor(Color.parseColor("#999999"))
        }

        tvStatus.text = item.status
    }
}
