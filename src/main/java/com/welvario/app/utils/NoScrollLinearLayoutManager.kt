/*
 * A default vertical list layout manager that reports it cannot scroll vertically, so its
 * RecyclerView never does.
 */
package com.welvario.app.utils

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

class NoScrollLinearLayoutManager : LinearLayoutManager {
    constructor(context: Context) : super(context) {}

    override fun canScrollVertically(): Boolean {
        return false
    }
}
