package com.welvario.app.view

import android.content.Context
import android.text.InputFilter
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * A box for a carat weight: a typed number keeps at most two digits after its decimal point. Other
 * text (the screen's "无限") is left as it is.
 */
class DecimalEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    init {
        filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            val result = dest.replaceRange(dstart, dend, source.subSequence(start, end)).toString()
            val point = result.indexOf('.')
            if (point >= 0 && result.length - point - 1 > 2) "" else null
        })
    }
}
