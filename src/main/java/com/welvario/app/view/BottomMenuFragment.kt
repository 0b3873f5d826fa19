/*
 * The two setters store the items and listener and return the instance for chaining; each showMenu
 * call builds a new sheet from them, with cancel appended after the items so that its position
 * equals items.size.
 */
package com.welvario.app.view

import android.app.Activity
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.welvario.app.R

/**
 * A bottom sheet listing the menu items and a cancel row; a tap on an item reports it and closes
 * the sheet.
 */
class BottomMenuFragment(private val activity: Activity?) {
    private var items: List<String> = emptyList()
    private var listener: MenuItemClickListener? = null

    fun interface MenuItemClickListener {
        fun onMenuItemClick(v: TextView?, pos: Int)
    }

    fun setMenuItems(items: List<String>): BottomMenuFragment {
        this.items = items
        return this
    }

    fun setOnMenuItemClickListener(listener: MenuItemClickListener?): BottomMenuFragment {
        this.listener = listener
        return this
    }

    fun showMenu() {
        // With no activity nothing is shown.
        val context = activity ?: return
        val dialog = BottomSheetDialog(context)
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        (items + "取消").forEachIndexed { pos, text ->
            list.addView(TextView(context).apply {
                this.text = text
                gravity = Gravity.CENTER
                textSize = 16f
                setTextColor(ContextCompat.getColor(context, R.color.cl_33))
                setPadding(0, 40, 0, 40)
                setOnClickListener { v ->
                    dialog.dismiss()
                    // Every row closes the sheet, but only positions below items.size reach the
                    // listener; e.g. with two items, rows 0 and 1 report, and row 2, cancel, only
                    // closes.
                    if (pos < items.size) listener?.onMenuItemClick(v as TextView, pos)
                }
            })
        }
        dialog.setContentView(list)
        dialog.show()
    }
}
