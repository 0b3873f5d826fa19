package app.util

import android.widget.Toast
import com.welvario.app.App

/**
 * Shows short toasts with the application context; one Toast is reused.
 */
object ToastUtil {
    private var toast: Toast? = null

    val instance get() = this

    fun instance() = this

    fun showToast(msg: String?) {
        if (msg == null) return
        toast?.cancel()
        toast = Toast.makeText(App.instance, msg, Toast.LENGTH_SHORT).apply { show() }
    }
}
