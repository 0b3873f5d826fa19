package app.coupon

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebView

/**
 * WeChat H5 payment inside the web page: remembers the redirect address of a pay page, hands the
 * weixin:// pay link to WeChat, and recognises the return to the merchant page.
 */
class PayHelper {
    private var redirectUrl: String? = null

    companion object {
        @JvmStatic
        fun isPayUrl(url: String): Boolean = url.contains("wx.tenpay.com") && url.contains("checkmweb")
    }

    fun startPay(url: String): Boolean {
        redirectUrl = Uri.parse(url).getQueryParameter("redirect_url")
        return false
    }

    fun shouldIntercept(url: String): Boolean = url.startsWith("weixin://wap/pay?")

    fun intercept(view: WebView, url: String) {
        try {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            // No app on the device handles the pay link; stay on the page.
        }
    }

    fun isRedirectUrl(url: String): Boolean = redirectUrl?.let { url.startsWith(it) } ?: false

    fun finishPay(): Boolean {
        redirectUrl = null
        return false
    }
}
