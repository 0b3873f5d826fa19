/*
 * Shows a remote PDF or a web page chosen by a type value, taking type, url and title from the
 * launching URI's query string or, without a URI, from intent extras. initView fills these fields,
 * then asks createViewer for a view, finishing with a toast when the type is empty or not
 * recognised. For PDFs, RemotePDFViewPager downloads the file and its listener attaches a
 * PDFPagerAdapter once the local path is known; onDestroy closes that adapter. For "360d" a
 * JavaScript-enabled WebView loads the url, sometimes with extra parameters appended.
 */
package com.welvario.app.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.util.ScreenUtils
import app.util.ToastUtil
import com.welvario.app.R
import com.welvario.app.base.BaseActivity
import com.welvario.app.base.BaseViewModel
import es.voghdev.pdfviewpager.library.RemotePDFViewPager
import es.voghdev.pdfviewpager.library.adapter.PDFPagerAdapter
import es.voghdev.pdfviewpager.library.remote.DownloadFile
import java.io.IOException

class ShowActivity : BaseActivity<BaseViewModel>() {
    /**
     * Created in createViewer and read back in the download listener, which sets its adapter.
     */
    private  var pdfViewPager: RemotePDFViewPager? = null
    private var type:String = ""
    /**
     * Lateinit; assigned in initView before createViewer reads it.
     */
    private lateinit var url: String
    private var title: String = ""
    /**
     * Set only after a successful download; stays null if loading fails or the activity closes
     * first, so the close in onDestroy is skipped.
     */
    private var adapter: PDFPagerAdapter? = null

    override fun layoutId(): Int {
        return R.layout.activity_show
    }

    override fun initView(savedInstanceState: Bundle?) {
        val intent = intent
        val uri = intent.data

        findViewById<ImageView>(R.id.iv_close).setOnClickListener { finish() }

        if (uri != null) {
            // A missing query parameter becomes the empty string for type but the text "null" for
            // url and title through toString.
            type = if(null != uri.getQueryParameter("type")) uri.getQueryParameter("type").toString() else ""
            url = uri.getQueryParameter("url").toString()
            title = uri.getQueryParameter("title").toString()
        } else {
            type = intent.getStringExtra("type")
            url = intent.getStringExtra("url")
            title = intent.getStringExtra("title")
        }
        // Compared with "null" because a title missing from the URI arrives as that text.
        if(title != "null"){
            findViewById<TextView>(R.id.toolbar_title).text=title
        }
        // An empty type ends the screen before any viewer is built.
        if (type.isEmpty()){
            ToastUtil.showToast("资源无效")
            finish()
            return
        }
        // createViewer returns null for unrecognised types and when building the PDF viewer throws
        // IOException.
        val child=createViewer()
        if(child==null) {
            ToastUtil.showToast("资源无效")
            finish()
            return
        }
        findViewById<LinearLayout>(R.id.root_view).addView(child);

    }

    override fun onDestroy() {
        super.onDestroy()
        adapter?.close()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createViewer(): View? {
        when (type) {
            "pdf","4" -> {
                // Types "pdf" and "4" share this path; the view is returned at once and pages
                // appear only after the download listener runs.
                try {
                    val loadCallback = object: DownloadFile.Listener {
                        override fun onSuccess(url: String?, destinationPath: String?) {
                            // destinationPath is the downloaded file; the adapter built from it is
                            // kept so onDestroy can close it.
                            adapter = PDFPagerAdapter(
                                this@ShowActivity,
                                destinationPath
                            )
                            pdfViewPager?.adapter = adapter
                        }
                        override fun onFailure(e: Exception?) {
                            // 加载失败时提示用户
                            e?.printStackTrace()
                            // On failure the pager keeps no adapter, so it stays empty behind the
                            // toast.
                            ToastUtil.showToast("加载失败")
                        }
                        override fun onProgressUpdate(progress: Int, total: Int) {}
                    }
                    pdfViewPager = RemotePDFViewPager(this, url,loadCallback)
                    val layoutParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    pdfViewPager?.layoutParams = layoutParams
                    return pdfViewPager
                } catch (e: IOException) {
                    e.printStackTrace()
                    return null
                }
            }
            "360d" -> {
                //创建WebView
                val webView = WebView(this)
                with(webView.settings) {
                    javaScriptEnabled = true
                    setSupportZoom(true)
                    layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
                }
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to a browser.
                webView.webViewClient = WebViewClient()
                val layoutParams = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                webView.layoutParams = layoutParams
                var webUrl = url
                if(url.contains("vision360.html")){
                    // Screen width and height go through ScreenUtils.px2dp and are scaled by 0.84
                    // and 0.58, e.g. 360 and 780 give width and height of about 302.4 and 452.4;
                    // the parameters start with &, so the url is expected to already carry a query
                    // string.
                    webUrl = "$url&width=${ScreenUtils.px2dp(this, ScreenUtils.getScreenWidth(this)) * 0.84}&height=${ScreenUtils.px2dp(this, ScreenUtils.getScreenHeight(this)) * 0.58}&config=true"
                } else {
                    // Here the parameter starts with ?, so a matching url is expected to carry no
                    // query string yet.
                    if(url.contains("https://oss-test.shop.example/video/imaged/")){
                        webUrl = "$url?play=1"
                    }
                }
                webView.loadUrl(webUrl)
                return webView
            }
            else -> {
            }
        }
        return null
    }
}
