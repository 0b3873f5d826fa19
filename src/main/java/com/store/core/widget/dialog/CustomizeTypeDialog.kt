/*
 * A dialog with three text buttons. Two of them pass a flag to the listener set through
 * setOnSelectListener. The third only closes the dialog.
 */
package com.store.core.widget.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import app.util.ScreenUtils
import com.welvario.app.R

/**
 * Bottom sheet that picks the customization type for a diamond: 专属定制 reports flag 0, 个性定制
 * flag 1; either choice closes the sheet first.
 */
class CustomizeTypeDialog(context: Context) : Dialog(context, R.style.DialogNoPaddingTheme) {
    private var listener: OnSelectListener? = null

    fun setOnSelectListener(listener: OnSelectListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_customize_type)
        // Clearing the decor padding and setting the width to the screen width makes the sheet
        // reach both edges. Writing the attributes back makes the window apply the new width and
        // gravity.
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.attributes = window?.attributes?.apply {
            width = ScreenUtils.getScreenWidth(context)
            gravity = Gravity.BOTTOM
        }
        findViewById<TextView>(R.id.tv_type_exclusive).setOnClickListener { select(0) }
        findViewById<TextView>(R.id.tv_type_individuation).setOnClickListener { select(1) }
        findViewById<TextView>(R.id.tv_type_cancel).setOnClickListener { dismiss() }
    }

    /**
     * When no listener has been set, a choice only closes the sheet.
     */
    private fun select(flag: Int) {
        dismiss()
        listener?.onSelected(flag)
    }

    interface OnSelectListener {
        fun onSelected(flag: Int)
    }
}
