/*
 * Forwards drawing and item offsets to a wrapped DividerItemDecoration built from the given
 * context and orientation, so that decoration does all the work.
 */
package com.welvario.app.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

/** The line between a list's rows (DividerItemDecoration), drawn with the drawable set on it. */
class ListDividerDecoration(context: Context, orientation: Int) : RecyclerView.ItemDecoration() {
    private val divider = DividerItemDecoration(context, orientation)

    fun setDrawable(drawable: Drawable?) {
        // A null drawable is ignored, and the divider keeps the one it had.
        if (drawable != null) divider.setDrawable(drawable)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) = divider.onDraw(c, parent, state)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) =
        divider.getItemOffsets(outRect, view, parent, state)
}
