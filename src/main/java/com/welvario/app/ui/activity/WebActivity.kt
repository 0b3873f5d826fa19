/*
 * Hosts a web page in a WebView whose URL and toolbar options come from the launching Intent:
 * initView reads the extras, builds the toolbar, then wires settings, URL routing and title
 * handling. The WebViewClient sends custom-scheme and payment links to other apps or to PayHelper,
 * keeping a PayHelper only between a pay URL and its redirect. Pages call back through JsBridge,
 * registered as androidInjected, which casts its context to this activity to navigate, share, or
 * request screen size and token via sendConfigToWeb. The toolbar arrow, the back key and the
 * bridge all step back through WebView history first and only then leave through
 * returnToMainOrFinish.
 */
package com.welvario.app.ui.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.welvario.app.R
import com.welvario.app.base.BaseActivity
import com.welvario.app.base.BaseViewModel
import com.welvario.app.bean.WebBean
import com.welvario.app.view.BottomMenuFragment
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMMin

import app.util.ImageSaver
import app.util.AppLogger
import app.util.ScreenUtils
import app.util.TheiaStorage
import app.coupon.PayHelper
import app.coupon.dialog.ShareDialog
import com.google.gson.Gson

import org.greenrobot.eventbus.EventBus

import org.json.JSONObject

class WebActivity : BaseActivity<BaseViewModel>() {

    /**
     * Start URL from the Intent; also the fallback for sharedUrl and the reference host that
     * sendConfigToWeb compares the current page against.
     */
    var url: String = ""
    var sharedUrl: String = ""
    var pageTitle = ""
    var showRightIcon = false
    var showRightSkip = false
    /**
     * Set from the returnMain extra; when true, leaving the page starts MainActivity on a cleared
     * task instead of just finishing.
     */
    var returnToMain = false
    var rightIconFunction: String? = ""
    lateinit var webView: WebView
    /**
     * Only read by isCurrentUrl.
     */
    var currentUrl: String? = ""
    /**
     * Non-null only while a payment started in shouldOverrideUrlLoading awaits its redirect; the
     * next network URL that is neither a pay URL nor the redirect sets it back to null.
     */
    var payHelper: PayHelper? = null
    /**
     * Single entry of the long-press image menu; the click handler ignores the position, so
     * tapping the entry saves the image.
     */
    private val shareMenuItems = arrayListOf("保存图片")

    override fun layoutId(): Int {
        return R.layout.activity_web
    }

    /**
     * With NEW_TASK and CLEAR_TASK the existing task, this activity included, is cleared before
     * MainActivity starts, so that branch needs no explicit finish().
     */
    private fun returnToMainOrFinish() {
        if (returnToMain) {
            startActivity(
                Intent()
                    .setClass(this, MainActivity::class.java)
                    .putExtra("index", 0)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        } else {
            finish()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView(savedInstanceState: Bundle?) {
        val url1 = intent.getStringExtra("url")
        // A null or empty url extra ends the activity at once; returning here leaves webView
        // unassigned, which is why onDestroy checks isInitialized.
        if (url1.isNullOrEmpty()) {
            finish()
            return
        }
        url = url1
        pageTitle = intent.getStringExtra("title") ?: ""
        showRightIcon = intent.getBooleanExtra("showRightIcon", false)
        showRightSkip = intent.getBooleanExtra("showRightSkip", false)
        rightIconFunction = intent.getStringExtra("rightIconFunction")
        // Without a sharedUrl extra, the share dialog falls back to the page's own start URL.
        sharedUrl = intent.getStringExtra("sharedUrl") ?: url
        returnToMain = intent.getBooleanExtra("returnMain", false)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The share menu is inflated only when the icon is requested and its function is exactly
        // share; any other rightIconFunction value shows no menu.
        if (showRightIcon && rightIconFunction == "share") {
            toolbar.inflateMenu(R.menu.share_menu)
        }
        if (showRightSkip) {
            findViewById<TextView>(R.id.toolbar_right).visibility = View.VISIBLE
            findViewById<TextView>(R.id.toolbar_right).text = "跳过"
            findViewById<TextView>(R.id.toolbar_right).setTextColor(toolbar.resources.getColor(R.color.cl_2f2d3a))
            findViewById<TextView>(R.id.toolbar_right).setOnClickListener {
                // Calls the page's own jumpQuestion function; the lambda reads the webView
                // property at click time, after it has been assigned further down.
                webView.loadUrl("javascript:jumpQuestion()")
            }
        }
        toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.share) {
                ShareDialog(
                    this, true, 0, 0, "", ArrayList<String>(),
                    sharedUrl, findViewById<TextView>(R.id.toolbar_title).text.toString(), getString(R.string.descrtition),
                    R.mipmap.black_logo.toString()
                ).show()
            }
            // Returning true marks every menu click as handled, including items other than share.
            true
        }
        // Same rule as onBackPressed, but run directly instead of being posted to the WebView.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                returnToMainOrFinish()
            }
        }
        val webView = findViewById<WebView>(R.id.web_view)
        this.webView = webView
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true //支持js
        webSettings.javaScriptCanOpenWindowsAutomatically = true //支持通过js打开新窗口
        webSettings.domStorageEnabled = true
        webSettings.setSupportZoom(true) //支持缩放
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN //支持内容重新布局
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        // The bridge is registered before loadUrl, so the first page already finds
        // window.androidInjected.
        webView.addJavascriptInterface(JsBridge(this), "androidInjected")
        webView.loadUrl(url)
        webView.webViewClient = object : WebViewClient() {

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Any certificate error cancels the load rather than proceeding with it.
                handler?.cancel()
            }

            // Decides per URL: theia links go out as an Intent, Alipay links to that app,
            // non-network weixin pay links to PayHelper or a VIEW intent, network URLs through the
            // payment state, and anything else returns false so the WebView loads it itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("theia")) {
                    startActivity(
                        Intent().apply {
                            data = Uri.parse(url)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                    )
                    return true
                }
                // Both prefixes are always consumed; when no app can open the link, the catch
                // shows a prompt whose positive button opens the Alipay download page.
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        startActivity(
                            Intent(
                                "android.intent.action.VIEW",
                                Uri.parse(url)
                            )
                        )
                    } catch (e: Exception) {
                        AlertDialog.Builder(this@WebActivity)
                            .setMessage("未检测到支付宝客户端，请安装后重试。")
                            .setPositiveButton("立即安装") { dialog, which ->
                                val alipayIntent = Intent(
                                    "android.intent.action.VIEW",
                                    Uri.parse("https://d.alipay.com")
                                )
                                startActivity(alipayIntent)
                            }.setNegativeButton("取消", null)
                            .show()
                    }
                    return true
                }
                if (url.startsWith("weixin://wap/pay?") || URLUtil.isNetworkUrl(url)) {
                    if (!URLUtil.isNetworkUrl(url)) {
                        // A pending PayHelper gets the first chance to handle the link; otherwise
                        // it goes to the system as a VIEW intent and a failure is only logged.
                        if (payHelper?.shouldIntercept(url) == true) {
                            payHelper!!.intercept(view, url)
                        } else {
                            try {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        return true
                    }
                    // A pay URL starts a fresh PayHelper, replacing any earlier one, and its
                    // startPay result decides whether the WebView skips this load.
                    if (PayHelper.isPayUrl(url)) {
                        payHelper = PayHelper()
                        return payHelper!!.startPay(url)
                    }
                    // Example: after a pay URL, the redirect URL returns finishPay() and clears
                    // payHelper; an unrelated https page instead just clears it and falls through
                    // to the default handling.
                    if (payHelper != null) {
                        if (payHelper!!.isRedirectUrl(url)) {
                            val isFinish = payHelper!!.finishPay()
                            payHelper = null
                            return isFinish
                        }

                        payHelper = null
                    }
                    return super.shouldOverrideUrlLoading(view, url)
                }
                return false
            }

        }
        webView.webChromeClient = object : WebChromeClient() {

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                if (title != null) {
                    if (title.contains("theia") || title.contains("http") || title.contains(".")) {
                        return
                    }
                    findViewById<TextView>(R.id.toolbar_title)?.text = title
                    // Group 0 is the default group that menu items without a group id fall into;
                    // it is hidden on these product, order and address pages and shown on all
                    // others.
                    if (title.contains("商品详情") || title.contains("确认订单")|| title.contains("编辑地址")|| title.contains("收货地址")) {
                        findViewById<Toolbar>(R.id.toolbar).menu.setGroupVisible(0,false)
                    } else {
                        findViewById<Toolbar>(R.id.toolbar).menu.setGroupVisible(0,true)
                    }
                } else {
                    // A null title falls back to a fixed default name.
                    findViewById<TextView>(R.id.toolbar_title)?.text = "全球搜钻"
                }
            }
        }
        // 长按图片弹出保存菜单
        webView.setOnLongClickListener {
            val result = webView.hitTestResult
            // Only a hit on an image with a non-null extra, the image URL or data URI, opens the
            // save menu.
            if (result != null && result.type == WebView.HitTestResult.IMAGE_TYPE) {
                if (result.extra != null) {
                    val menuFragment = BottomMenuFragment(this)
                    menuFragment.setMenuItems(shareMenuItems)
                        .setOnMenuItemClickListener(object : BottomMenuFragment.MenuItemClickListener {
                            override fun onMenuItemClick(
                                v: TextView?,
                                pos: Int
                            ) {
                                saveImage(result)
                            }
                        }).showMenu()
                }
            }
            // Returning false leaves the long press unconsumed, so the WebView's own handling
            // still runs.
            false
        }
    }

    override fun onBackPressed() {
        // Posting to the WebView runs the history check on the UI thread, also when tyGetBack
        // calls this from the JavaScript bridge thread.
        webView.post {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                returnToMainOrFinish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // webView is unassigned when initView returned early, so teardown runs only if it was set.
        if (this::webView.isInitialized) {
            try {
                // The WebView is detached from its parent before being destroyed; any exception
                // during teardown is swallowed.
                val parent = webView.parent
                parent?.run {
                    (parent as ViewGroup).removeView(webView)
                }
                webView.stopLoading()
                webView.settings.javaScriptEnabled = false
                webView.clearHistory()
                webView.clearView()
                webView.removeAllViews()
                webView.destroy()
            } catch (e: Exception) {
            }
        }
        // After teardown, the toolbar title picks the EventBus event: a title containing 预约 posts
        // refreshService, otherwise one containing 对比 posts refreshUser, and any other title posts
        // nothing.
        if (findViewById<TextView>(R.id.toolbar_title).text.toString().contains("预约")) {
            EventBus.getDefault().post("refreshService")
        } else if (findViewById<TextView>(R.id.toolbar_title).text.toString().contains("对比")) {
            EventBus.getDefault().post("refreshUser")
        }

    }

    /**
     * Shows a loading dialog, then saves either an image fetched by Glide, when extra contains
     * http, or an inline data URI decoded from Base64; every path dismisses the dialog on the UI
     * thread with a success or failure toast.
     */
    private fun saveImage(hitTestResult: WebView.HitTestResult) {
        showLoadingDialog()
        if (hitTestResult.extra!!.contains("http")) {
            Glide.with(this)
                .asBitmap()
                .load(hitTestResult.extra)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        // The file write moves off the Glide callback to a plain thread, and
                        // results come back to the UI thread through webView.post.
                        Thread(Runnable {
                            try {
                                ImageSaver.saveBitmap(
                                    this@WebActivity,
                                    resource, Bitmap.CompressFormat.PNG, 90, false
                                )
                                webView.post(Runnable {
                                    dismissLoadingDialog()
                                    showToast("保存成功")
                                })
                            } catch (e: Exception) {
                                e.printStackTrace()
                                webView.post(Runnable {
                                    dismissLoadingDialog()
                                    showToast("保存失败")
                                })
                            }
                        }).start()
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        // Load failures need no thread hop, so the dialog is dismissed directly
                        // here.
                        dismissLoadingDialog()
                        showToast("保存失败")
                    }
                })
        } else {
            // 非网络图片按 base64 数据解码保存
            Thread(Runnable {
                try {
                    AppLogger.logError(hitTestResult.extra!!)
                    // Takes the text after the first comma of a data URI, e.g.
                    // data:image/png;base64,AAAA gives AAAA; a value without a comma throws on the
                    // index and ends in the failure toast.
                    val bytes =
                        Base64.decode(hitTestResult.extra!!.split(",")[1], Base64.DEFAULT)
                    ImageSaver.saveBitmap(
                        this@WebActivity,
                        BitmapFactory.decodeByteArray(
                            bytes,
                            0,
                            bytes.size
                        ), Bitmap.CompressFormat.PNG, 90, true
                    )
                    webView.post(Runnable {
                        dismissLoadingDialog()
                        showToast("保存成功")
                    })
                } catch (e: Exception) {
                    e.printStackTrace()
                    webView.post(Runnable {
                        dismissLoadingDialog()
                        showToast("保存失败")
                    })
                }
            }).start()
        }
    }

    class JsBridge(var context: Context) {

        @JavascriptInterface
        fun toWithdrawal() {
            (context as WebActivity).openWithdrawal()
        }

        @JavascriptInterface
        fun sharedApplets(data: String) {
            AppLogger.logError(data)
            // data must be a JSON object string or JSONObject throws; missing keys become empty
            // strings through optString.
            val json = JSONObject(data)
            // Builds a WeChat mini program share whose fixed web URL is the fallback link, then
            // sends it straight to WeChat without a platform picker.
            UMMin("https://www.shop.example").apply {
                setThumb(UMImage(context, json.optString("thumb", "")))
                setTitle(json.optString("title", ""))
                setDescription(json.optString("description", ""))
                setPath(json.optString("path", ""))
                setUserName(json.optString("userName", ""))

            }.let {
                ShareAction(context as WebActivity)
                    .withMedia(it)
                    .setPlatform(SHARE_MEDIA.WEIXIN)
                    .share()
            }
        }

        @JavascriptInterface
        fun questionFinish() {
            (context as WebActivity).apply {
                // Clears the stored show-question flag once the page reports the questionnaire
                // done.
                resetUserFlag()
            }
        }

        @JavascriptInterface
        fun tyGetConfigData() {
            (context as WebActivity).apply {
                // Only triggers the reply; the data reaches the page later through its
                // tySendConfig function.
                sendConfigToWeb()
            }
        }

        @JavascriptInterface
        fun tyGetClose() {
            (context as WebActivity).apply {
                returnToMainOrFinish()
            }
        }

        @JavascriptInterface
        fun tyGetBack() {
            (context as WebActivity).apply {
                // Reuses the back-key logic, so the page can step back through history or leave
                // the activity.
                onBackPressed()
            }
        }
    }

    /**
     * Starts MainActivity on a cleared task with index 0 and code withdrawal, then finishes this
     * activity.
     */
    fun openWithdrawal() {
        startActivity(
            Intent()
                .setClass(this, MainActivity::class.java)
                .putExtra("index", 0)
                .putExtra("code", "withdrawal")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        finish()
    }

    fun isCurrentUrl(url: String): Boolean {
        // Empty input never matches, even when currentUrl is empty as well.
        if (TextUtils.isEmpty(url)) {
            return false
        }
        return url == currentUrl
    }

    fun resetUserFlag() {
        TheiaStorage.setShowQuestion(false)
    }

    fun sendConfigToWeb() {
        // Posted because evaluateJavascript must run on the UI thread, while the bridge call
        // arrives on another thread.
        webView.post {
            // The token goes only to a page on the host that the app opened, not to one that a
            // link led to.
            if (Uri.parse(webView.url ?: "").host != Uri.parse(url).host) return@post
            // Gson serializes screen width, height and the stored token into JSON, passed as a
            // single-quoted string to the page's tySendConfig; the null callback means no result
            // is read back.
            webView.evaluateJavascript(
                "javascript:tySendConfig('${Gson().toJson(
                    WebBean(
                        ScreenUtils.getScreenWidth(this@WebActivity).toString(),
                        ScreenUtils.getScreenHeight(this@WebActivity).toString(),
                        TheiaStorage.getToken()
                    )
                )}')",
                null
            )
        }
    }
}
