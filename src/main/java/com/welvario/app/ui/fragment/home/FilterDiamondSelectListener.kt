/*
 * Toggles the isSelect flag of the tapped FilterDiamondItemBean in the list shared with the
 * adapter, then asks the adapter to redraw every row.
 */
package com.welvario.app.ui.fragment.home

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.welvario.app.bean.FilterDiamondItemBean
import java.util.ArrayList

class FilterDiamondSelectListener(private val list: ArrayList<FilterDiamondItemBean>) : OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        list[position].isSelect = !list[position].isSelect
        // A full refresh is used, so each row rebinds from the list after every tap.
        adapter.notifyDataSetChanged()
    }
}
