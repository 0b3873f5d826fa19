/*
 * Base view model holding one toast, reused by replacing its text.
 */
package com.welvario.app.base

import android.annotation.SuppressLint
import android.app.Application
import android.widget.Toast
import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel() {
    var toast: Toast? = null

    @SuppressLint("ShowToast")
    fun showToast(activity: Application, msg: String) {
        if (toast == null) {
            // Takes an Application context for the toast.
            toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT)
        } else {
            toast?.setText(msg)
        }
        toast?.show()
    }

}
