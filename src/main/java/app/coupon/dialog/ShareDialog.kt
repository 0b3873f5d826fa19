/*
 * Shows a bottom sheet that shares one item to WeChat, WeChat Moments or WeChat Work through the
 * Umeng share SDK. The constructor copies its arguments into fields in the init block, and
 * onCreate reads them when it sizes the window and wires each button. The WeChat button sends a
 * mini program card whose path carries type, id, shape and the joined attrs, or, when directShare
 * is set, a web link like the other two buttons. Every share path dismisses the dialog after
 * handing the media to ShareAction.
 */
package app.coupon.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView
import app.config.DiamondConfig
import app.util.ScreenUtils
import app.util.ToastUtil
import com.welvario.app.R
import com.umeng.socialize.Config
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMMin
import com.umeng.socialize.media.UMWeb

class ShareDialog(
    context: Activity,
    directShare: Boolean,
    type: Int,
    id: Int,
    shape: String,
    attrs: ArrayList<String>,
    url: String,
    title: String,
    description: String,
    thumb: String
) : Dialog(context, R.style.DialogNoPaddingTheme) {
    /**
     * These are set only by the init block at the end of the class, and onCreate's activity!!
     * relies on that having run.
     */
    private var activity: Activity? = null
    private var thumb: String? = ""
    private var url: String? = ""
    private var title: String? = ""
    private var description: String? = ""
    private var type = 0
    private var id = 0
    private var shape: String? = null
    private var directShare = false
    private var attrs: ArrayList<String>? = null

    /**
     * Start, result and cancel are ignored. An error whose message contains "2008" shows a toast
     * asking the user to install the app first.
     */
    private class WebShareListener : UMShareListener {
        override fun onStart(media: SHARE_MEDIA?) {}
        override fun onResult(media: SHARE_MEDIA?) {}
        override fun onError(media: SHARE_MEDIA?, throwable: Throwable?) {
            val msg = throwable?.message
            if (msg != null && msg.contains("2008")) {
                ToastUtil.instance().showToast("请先安装该应用")
            }
        }

        override fun onCancel(media: SHARE_MEDIA?) {}
    }

    /**
     * Handles mini program shares the same way WebShareListener handles web shares.
     */
    private class MiniProgramShareListener : UMShareListener {
        override fun onStart(media: SHARE_MEDIA?) {}
        override fun onResult(media: SHARE_MEDIA?) {}
        override fun onError(media: SHARE_MEDIA?, throwable: Throwable?) {
            val msg = throwable?.message
            if (msg != null && msg.contains("2008")) {
                ToastUtil.instance().showToast("请先安装该应用")
            }
        }

        override fun onCancel(media: SHARE_MEDIA?) {}
    }

    /**
     * Appends "item," for each entry and cuts the trailing comma, so ["a","b"] gives "a,b". An
     * empty list returns the empty string without using the builder.
     */
    private fun arrToStr(arr: ArrayList<String>): String {
        var str = ""
        if (arr.size > 0) {
            val sb = StringBuilder()
            for (itemStr in arr) {
                sb.append("$itemStr,")
            }
            str = sb.substring(0, sb.length - 1).toString()
        }
        return str
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_share, null)
        setContentView(view)
        val window = window
        window?.setWindowAnimations(R.style.DialogAnim)
        window?.decorView?.setPadding(0, 0, 0, 0)
        val lp = window?.attributes
        if (lp != null) {
            lp.width = ScreenUtils.getScreenWidth(activity!!) //设置宽度
            // The height is 30% of the screen, so a 2000 px tall screen gives a 600 px dialog
            // anchored to the bottom.
            lp.height = (ScreenUtils.getScreenHeight(activity!!) * 0.3f).toInt()
            lp.gravity = Gravity.BOTTOM
            window?.attributes = lp
        }
        findViewById<TextView>(R.id.close_share).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.share_weChat).setOnClickListener {
            if (directShare) {
                share(SHARE_MEDIA.WEIXIN, url!!)
            } else {
                // When the share is not direct, a mini program card is built. A non-empty thumb is
                // loaded from its value, and otherwise the bundled white logo is used.
                val mini = UMMin("https://www.shop.example")
                if (thumb != "") mini.setThumb(UMImage(context, thumb)) else mini.setThumb(UMImage(context, R.mipmap.white_logo))
                mini.title = title
                mini.description = description
                // With type 1, id 5, shape "round" and attrs ["a","b"], the path ends in
                // ?type=1&id=5&shape=round&attrs=a,b.
                mini.path = "/pagesCommodity/details/details?type=${type}&id=${id}&shape=${shape}&attrs=${arrToStr(attrs!!)}"
                // Any environment other than release turns on Umeng's mini program preview before
                // sharing.
                if (DiamondConfig.environment != "release") Config.setMiniPreView()
                mini.userName = "YOUR_MINI_PROGRAM_ID"
                ShareAction(activity)
                    .withMedia(mini)
                    .setPlatform(SHARE_MEDIA.WEIXIN)
                    .setCallback(MiniProgramShareListener())
                    .share()
                dismiss()
            }
        }
        // Moments and WeChat Work always share the web link, whatever directShare holds.
        findViewById<TextView>(R.id.share_wxCircle).setOnClickListener { share(SHARE_MEDIA.WEIXIN_CIRCLE, url!!) }
        findViewById<TextView>(R.id.share_wxWork).setOnClickListener { share(SHARE_MEDIA.WXWORK, url!!) }
    }

    private fun share(share: SHARE_MEDIA, url: String) {
        val web = UMWeb(url)
        web.setTitle(title)
        // When no thumb is given, this falls back to the black logo, not the white one used for
        // mini program cards.
        if (thumb != "") web.setThumb(UMImage(context, thumb)) else web.setThumb(UMImage(context, R.mipmap.black_logo))
        web.setDescription(description)
        ShareAction(activity).withMedia(web).setPlatform(share).setCallback(WebShareListener()).share()
        dismiss()
    }

    /**
     * Runs at construction after the property initializers above, so it must stay below them or
     * their defaults would overwrite these values.
     */
    init {
        this.activity = context
        this.url = url
        this.title = title
        this.description = description
        this.thumb = thumb
        this.type = type
        this.id = id
        this.shape = shape
        this.attrs = attrs
        this.directShare = directShare
    }
}
