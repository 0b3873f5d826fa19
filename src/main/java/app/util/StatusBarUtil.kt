package app.util

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View

/**
 * The status bar: its height, and whether its icons are drawn dark (for a light page) or light
 * (for a dark page). Callers reach it as `StatusBarUtil.x` and as `StatusBarUtil.instance.x`.
 */
object StatusBarUtil {
    @JvmStatic
    val instance: StatusBarUtil get() = this

    @JvmStatic
    fun getStatusBarHeight(context: Context?): Int = ScreenUtils.getStatusBarHeight(context)

    /** Dark icons on a light status bar when [dark], light icons otherwise. */
    @JvmStatic
    fun setStatusBarDarkIcon(activity: Activity, dark: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val decor = activity.window.decorView
        val flags = decor.systemUiVisibility
        decor.systemUiVisibility = if (dark) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}
