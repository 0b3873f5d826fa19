/*
 * Reports each click to VdsAgent, then dismisses the AlertDialog passed in at construction, so any
 * number of views can reuse one instance.
 */
package com.welvario.app.ui.fragment.home

import android.app.AlertDialog
import android.view.View
import com.growingio.android.sdk.autoburry.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented

class DialogDismissListener(private val dialog: AlertDialog) : View.OnClickListener {
    @Instrumented
    override fun onClick(v: View?) {
        VdsAgent.onClick(this, v)
        dialog.dismiss()
    }
}
