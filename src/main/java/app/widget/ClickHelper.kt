package app.widget

import android.text.style.ClickableSpan
import android.view.View

/**
 * A tappable part of a text (the "全文" at the end of a ShowAllTextView) that hands its tap to a
 * [Listener].
 */
class ClickHelper(private val listener: Listener) : ClickableSpan() {

    interface Listener {
        fun onClick(v: View?)
    }

    override fun onClick(widget: View) {
        listener.onClick(widget)
    }
}
