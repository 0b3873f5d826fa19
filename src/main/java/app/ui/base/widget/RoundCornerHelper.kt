package app.ui.base.widget

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Clips a view to a rounded rectangle of its own size through its outline (API 21+).
 */
class RoundCornerHelper(private val view: View) {

    /**
     * radius is in pixels; 0 leaves plain square corners.
     */
    fun applyRoundCorner(radius: Int) {
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: Outline) {
                outline.setRoundRect(0, 0, v.width, v.height, radius.toFloat())
            }
        }
        view.clipToOutline = radius > 0
    }
}
