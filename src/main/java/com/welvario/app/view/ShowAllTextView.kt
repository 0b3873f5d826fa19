package com.welvario.app.view

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.doOnLayout
import app.widget.ClickHelper

/**
 * A text of at most [maxShowLines] lines: a longer one is cut and ends in "...全文", whose tap goes to
 * the listener (which shows the whole text by setting it again).
 */
class ShowAllTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private val maxShowLines = 3

    fun setShowAllText(content: String, listener: ClickHelper.Listener) {
        text = content
        movementMethod = LinkMovementMethod.getInstance()
        // The lines are known once the text is laid out; a row rebound meanwhile keeps its text.
        doOnLayout {
            post {
                val textLayout = layout
                if (textLayout == null || text.toString() != content || textLayout.lineCount <= maxShowLines) return@post
                val more = "...全文"
                val cut = content.substring(0, maxOf(0, textLayout.getLineEnd(maxShowLines - 1) - more.length))
                text = SpannableString(cut + more).apply {
                    setSpan(ClickHelper(listener), cut.length + 3, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }
}
