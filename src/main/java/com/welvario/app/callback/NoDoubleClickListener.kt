package com.welvario.app.callback

import android.view.View

/**
 * A click listener that ignores a click coming within 500 ms of the last one it let through.
 */
abstract class NoDoubleClickListener : View.OnClickListener {
    private var lastClickTime = 0L

    abstract fun onNoDoubleClick(v: View?)

    override fun onClick(v: View?) {
        val now = System.currentTimeMillis()
        if (now - lastClickTime >= 500) {
            lastClickTime = now
            onNoDoubleClick(v)
        }
    }
}
