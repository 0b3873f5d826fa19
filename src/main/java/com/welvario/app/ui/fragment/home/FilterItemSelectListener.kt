/*
 * Flips isSelect on the tapped FilterItemBean in the list the adapter also shows, then refreshes
 * every row so the selection styling matches the list.
 */
package com.welvario.app.ui.fragment.home

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.welvario.app.bean.FilterItemBean
import java.util.ArrayList

class FilterItemSelectListener(private val list: ArrayList<FilterItemBean>) : OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        list[position].isSelect = !list[position].isSelect
        // Every row rebinds after each tap, not only the changed one.
        adapter.notifyDataSetChanged()
    }
}
