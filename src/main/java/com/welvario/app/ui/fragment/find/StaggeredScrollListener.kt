/*
 * Forces the staggered grid to recompute its column assignments on every scroll state change.
 */
package com.welvario.app.ui.fragment.find

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class StaggeredScrollListener(private val manager: StaggeredGridLayoutManager) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        // 每次滚动状态变化时重新计算列分配
        manager.invalidateSpanAssignments()
    }
}
