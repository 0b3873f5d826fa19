/*
 * Builds a shipment timeline in which each RemakeList row shows a status name, a status icon, a
 * connector line and a nested list of its SchduleList entries. convert copies the row's isFirst
 * flag onto each entry and marks the first entry with isSubFirst before handing the list to
 * LogisticsSubAdapter, which reads both flags to highlight text.
 */
package com.welvario.app.ui.adapter

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.welvario.app.R
import com.welvario.app.bean.RemakeList

import com.chad.library.adapter.base.module.LoadMoreModule

class LogisticsInfoAdapter(layoutResId: Int) :
    BaseQuickAdapter<RemakeList, BaseViewHolder>(layoutResId) , LoadMoreModule {

    /**
     * Holds the nested adapter from the most recent convert call; it is replaced on every bind, so
     * it only refers to the last row that was bound.
     */
    lateinit var mAdapter: LogisticsSubAdapter

    override fun convert(holder: BaseViewHolder, item: RemakeList) {
        val lineView = holder.getView<View>(R.id.logistics_line)

        if (item.isLast){
            lineView.visibility = View.INVISIBLE
        }else{
            lineView.visibility = View.VISIBLE
        }

        holder.setText(R.id.logistics_status_first,typeToName(item.expressStatus))
        //设置第一个icon样式
        Glide.with(context).load(typeToIcon(item.expressStatus,item.isFirst)).into(holder.getView<ImageView>(R.id.logistics_status_icon))


        val rlSubLogistics = holder.getView<RecyclerView>(R.id.rl_sub_logistics)
        rlSubLogistics.layoutManager = LinearLayoutManager(context)
        mAdapter = LogisticsSubAdapter(R.layout.logistics_sub_item)
        rlSubLogistics.adapter = mAdapter
        val dataList = item.schduleList
        // index counts the entries, so only the entry at position 0 gets isSubFirst set to true;
        // for three entries the flags become true, false, false.
        var index = 0
        dataList?.let {
            if (it.size>0){
                for (data in dataList){
                    data.isFirst = item.isFirst
                    data.isSubFirst = index == 0
                    index += 1
                }
            }
        }
        mAdapter.setList(dataList)
    }

    /**
     * type is the row's isFirst flag, so the first row gets the gold icon set; codes 1, 2, 3, 6
     * and 7 have their own icons, and any other code uses the order icon.
     */
    private fun typeToIcon(status:String, type:Boolean): Int {
         if (type){
            return when (status) {
                "1" -> R.mipmap.logistics_collection_gold
                "2" -> R.mipmap.logistics_dispatching_gold
                "3" -> R.mipmap.logistics_finish_gold
                "6" -> R.mipmap.logistics_deliver_gold
                "7" -> R.mipmap.logistics_international_gold
                else -> R.mipmap.logistics_order_gold
            }
        }else{
            return when (status) {
                "1" -> R.mipmap.logistics_collection
                "2" -> R.mipmap.logistics_dispatching
                "3" -> R.mipmap.logistics_finish
                "6" -> R.mipmap.logistics_deliver
                "7" -> R.mipmap.logistics_international
                else -> R.mipmap.logistics_order
            }
         }
        }

    /**
     * Codes 0 to 7 each map to a fixed label, and any unknown code reuses the label for code 0.
     */
    private fun typeToName(status:String): String {
        return when (status) {
            "0" -> "待发货"
            "1" -> "已揽收"
            "2" -> "国内运输中"
            "3" -> "已签收"
            "4" -> "问题件"
            "5" -> "已下单"
            "6" -> "已发货"
            "7" -> "国际运输中"
            else -> "待发货"
        }
    }
}
