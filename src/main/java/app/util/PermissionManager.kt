/*
 * One shared instance holds at most one waiting callback. requestPermissions stores the callback
 * only when some permission is missing. onRequestPermissionsResult hands it one answer and then
 * clears it, so a repeated result is heard once.
 */
package app.util

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Asks for runtime permissions: the callback hears onGranted at once when all are held, else after
 * the system's answer, which the screen hands back through onRequestPermissionsResult.
 */
class PermissionManager private constructor() {

    interface PermissionCallback {
        fun onGranted()
        fun onDenied()
    }

    private var callback: PermissionCallback? = null

    fun requestPermissions(activity: Activity, permissions: Array<String>, callback: PermissionCallback) {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            callback.onGranted()
            return
        }
        // A second request made before the answer arrives replaces the earlier callback, which
        // then hears nothing.
        this.callback = callback
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE)
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        // Results with another request code, or with no callback waiting, are ignored.
        val callback = this.callback ?: return
        this.callback = null
        // An empty grantResults counts as denied, as when the request is cancelled. A single
        // refused permission among several makes the whole answer denied.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) callback.onGranted() else callback.onDenied()
    }

    companion object {
        private const val REQUEST_CODE = 1001
        private val instance = PermissionManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
