/*
 * Inflates layoutId, then creates the view model, and only then calls initView, so subclasses can
 * already use mViewModel there. It also offers one reusable loading dialog and a toast that is
 * reused across messages.
 */
package com.welvario.app.base

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.util.getVmClazz
import com.welvario.app.R

abstract class BaseActivity<VM : BaseViewModel> : AppCompatActivity() {
    var toast: Toast? = null
    lateinit var alertDialog: AlertDialog
    lateinit var mViewModel: VM

    abstract fun layoutId(): Int

    abstract fun initView(savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId())
        // getVmClazz reads VM from the subclass's generic superclass, so a subclass must name a
        // concrete view model type. ViewModelProvider keeps the instance across configuration
        // changes.
        mViewModel = ViewModelProvider(this).get(getVmClazz(this))
        initView(savedInstanceState)
    }

    open fun showLoadingDialog() {
        // A second show while the dialog is already showing does nothing, so repeated calls open
        // only one dialog. Otherwise a new dialog replaces the old reference.
        if (::alertDialog.isInitialized && alertDialog.isShowing) return
        alertDialog = AlertDialog.Builder(this, R.style.CustomProgressDialog).create()
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable())
        // Returning true for the search and back keys consumes them, so neither key closes the
        // dialog.
        alertDialog.setOnKeyListener { _: DialogInterface?, keyCode: Int, _: KeyEvent? -> keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK }
        alertDialog.setView(LayoutInflater.from(this).inflate(R.layout.loading_alert, null))
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
    }

    open fun dismissLoadingDialog() {
        if (::alertDialog.isInitialized && alertDialog.isShowing) {
            alertDialog.dismiss()
        }
    }

    @SuppressLint("ShowToast")
    fun showToast(msg: String?) {
        if (msg == null) return
        if (toast == null) {
            toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        } else {
            toast?.setText(msg)
        }
        toast?.show()
    }
}
