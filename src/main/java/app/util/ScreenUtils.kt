/*
 * Converts between dp, sp and pixels using the display metrics of the given context's resources.
 * It also reads the status and navigation bar heights from framework dimension resources. Each
 * method dereferences the context with !!, so a null context throws.
 */
package app.util

import android.content.Context

/**
 * Screen sizes and dp conversions.
 */
object ScreenUtils {
    @JvmStatic
    fun getScreenWidth(context: Context?): Int = context!!.resources.displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(context: Context?): Int = context!!.resources.displayMetrics.heightPixels

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density 2.75
     * is 27.5, plus 0.5 is 28 px.
     */
    @JvmStatic
    fun dp2px(context: Context?, dp: Int): Int = (dp * context!!.resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun dp2px(context: Context?, dp: Float): Int = (dp * context!!.resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun floatDp2px(context: Context?, dp: Float): Int = dp2px(context, dp)

    @JvmStatic
    fun sp2px(context: Context?, sp: Int): Int = (sp * context!!.resources.displayMetrics.scaledDensity + 0.5f).toInt()

    /**
     * The inverse rounds the same way. For example, 28 px at density 2.75 is about 10.18, plus 0.5
     * truncates to 10 dp.
     */
    @JvmStatic
    fun px2dp(context: Context?, px: Int): Int = (px / context!!.resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun dpToPx(context: Context?, dp: Int): Int = dp2px(context, dp)

    @JvmStatic
    fun getStatusBarHeight(context: Context?): Int {
        val res = context!!.resources
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the resource is absent, and the height is then reported as
        // 0.
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }

    @JvmStatic
    fun getNavigationBarHeight(context: Context?): Int {
        val res = context!!.resources
        val id = res.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (id > 0) res.getDimensionPixelSize(id) else 0
    }
}
