package com.welvario.app.callback

import android.webkit.JavascriptInterface

/**
 * The bridge "androidInjected" of the detail pages' H5 part. As with WebActivity's bridge, the page
 * asks for the app's config with tyGetConfigData (answered through tySendConfig) and goes back
 * with tyGetBack; resize reports the page's content height in dp. Calls arrive on the WebView's
 * JavaScript thread and are handed to the listener as they come.
 */
class WebViewJsInterface {
    private var listener: OnJsListener? = null

    fun setOnJsListener(listener: OnJsListener) {
        this.listener = listener
    }

    @JavascriptInterface
    fun tyGetBack() {
        listener?.onBackPressed()
    }

    @JavascriptInterface
    fun tyGetConfigData() {
        listener?.sendData()
    }

    @JavascriptInterface
    fun resize(height: Double) {
        listener?.resize(height)
    }

    interface OnJsListener {
        fun onBackPressed()
        fun sendData()
        fun resize(height: Double)
    }
}
