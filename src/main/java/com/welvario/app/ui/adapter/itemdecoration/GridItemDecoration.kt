/*
 * Spaces the items of a grid RecyclerView so every gap between columns equals spacing. Each
 * column's left and right offsets are built from pre, the spacing shared out per column, and the
 * outer edges are either spacing wide or zero.
 */
package com.welvario.app.ui.adapter.itemdecoration

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class GridItemDecoration(space:Int, count:Int, showEdge:Boolean) : RecyclerView.ItemDecoration() {
    @JvmField var spacing = 0       //item间距
    @JvmField var spanCount = 1    //列数
    @JvmField var showEdge = false  //是否展示边缘间距
    @JvmField var pre = 0F     //间距按列数均摊后的值

    //初始化属性值
    init {
        spacing = space
        spanCount = count
        this.showEdge = showEdge
        // Example: space 30 and count 3 give pre 10.
        pre = space * 1.0f / count    //计算出间距按列数均摊后的值
    }

    //此方法实现所有的item偏移
    override fun getItemOffsets(outRect: Rect, view: View,parent: RecyclerView, state: RecyclerView.State) {
        //获取在父View中的位置
        val position = parent.getChildLayoutPosition(view)
        // 获取在第几列
        val column = position % spanCount
        val columnCount = spanCount - 1
        // 获取在第几行
        val row = position / spanCount
        // With the example values and edges, columns 0 to 2 get left/right 30/10, 20/20, 10/30.
        // Without edges they get 0/20, 10/10, 20/0. Neighbours always add up to 30, and each item
        // loses the same width.
        if (showEdge) {
            //第一列的left值为spacing
            outRect.left = (spacing - (column * pre)).toInt()
            outRect.right = ((column + 1) * pre).toInt()
        } else {
            //第一列的left值为0
            outRect.left = (column * pre).toInt()
            outRect.right = (spacing - (column + 1) * pre).toInt()
        }

        // Only rows after the first get a top offset; since bottom is always spacing, rows end up
        // twice spacing apart.
        if (position >= this.spanCount) {
            outRect.top = spacing   //不在第一行时,设置上方偏移
        }
        outRect.bottom = spacing      //设置下边偏移
    }
}
