package com.welvario.app.callback

import com.google.android.material.appbar.AppBarLayout
import kotlin.math.abs

/**
 * Turns AppBarLayout offsets into a collapse fraction (0 expanded .. 1 collapsed), reported with
 * the IDLE state, and reports when the bar becomes fully expanded or collapsed.
 */
interface AppBarLayoutListener : AppBarLayout.OnOffsetChangedListener {
    enum class State { EXPANDED, COLLAPSED, IDLE }

    fun onStateChanged(appBarLayout: AppBarLayout?, state: State?)

    fun onOffsetChanged(state: State?, percentage: Float)

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val range = appBarLayout.totalScrollRange
        val percentage = if (range == 0) 0f else abs(verticalOffset).toFloat() / range
        onStateChanged(appBarLayout, when (percentage) {
            0f -> State.EXPANDED
            1f -> State.COLLAPSED
            else -> State.IDLE
        })
        onOffsetChanged(State.IDLE, percentage)
    }
}
