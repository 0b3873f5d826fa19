/*
 * A grid layout manager whose canScrollVertically always returns false, so its RecyclerView never
 * scrolls vertically.
 */
package com.welvario.app.utils

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager

class NoScrollGridLayoutManager : GridLayoutManager {
     constructor(context: Context?, spanCount: Int) : super(context, spanCount){

     }

    override fun canScrollVertically(): Boolean {
       return false
    }
}
