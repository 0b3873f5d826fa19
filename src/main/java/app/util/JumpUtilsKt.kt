/*
 * Collects app-wide helpers: throttled navigation to web pages, activities and banner targets,
 * keyboard and toolbar setup, analytics calls, the customer-service chat launch, and the one-click
 * phone login flow. Throttling uses separate timestamps. lastClickTime guards
 * openWebPageThrottled, bannerJumpTime guards jumpByBannerCode, and startActivityThrottled uses
 * NavigationHelper's own timestamp, so a tap through one helper never blocks another. Login runs
 * in a fixed order. initOneClickLogin wipes the stored session, builds the token listener, the
 * auth helper and the page config, then asks for a token. A token it accepts goes to
 * loginWithToken, which stores the session, routes to the next screen and ends with fetchUserInfo.
 * The lateinit helper and config must be set by initOneClickLogin or the setters before any getter
 * or loginWithToken reads them.
 */
@file:JvmName("JumpUtilsKt")

package app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.alibaba.fastjson.JSON
import com.growingio.android.sdk.collection.AbstractGrowingIO
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import com.qiyukf.nimlib.sdk.RequestCallback
import com.qiyukf.unicorn.api.ConsultSource
import com.qiyukf.unicorn.api.ProductDetail
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.YSFUserInfo
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tendcloud.tenddata.TalkingDataSDK
import com.welvario.app.App
import com.welvario.app.R
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.FirstRegisterBean
import com.welvario.app.bean.GoodsCardBean
import com.welvario.app.bean.LoginInfoBean
import com.welvario.app.bean.RequestBean
import com.welvario.app.bean.UserInfoBean
import com.welvario.app.ui.activity.ChannelActivity
import com.welvario.app.ui.activity.LoginOtherActivity
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.activity.WebActivity
import app.config.DiamondConfig
import app.login.auth.LoginPageBase
import app.network.ApiClient
import app.network.ResultObserver
import java.math.BigDecimal
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Millisecond time of the last accepted openWebPageThrottled call. Starting at zero lets the first
 * call always pass, since any current time is at least 0 + 500.
 */
private var lastClickTime: Long = 0

/**
 * Lets callers reset or share the web-page throttle window from outside this file.
 */
fun setLastClickTime(time: Long) {
    lastClickTime = time
}

fun getLastClickTime(): Long {
    return lastClickTime
}

/**
 * Millisecond time of the last accepted jumpByBannerCode call. It is kept apart from
 * lastClickTime, so a web-page tap does not block a banner tap made just after it.
 */
private var bannerJumpTime: Long = 0

fun setBannerJumpTime(time: Long) {
    bannerJumpTime = time
}

fun getBannerJumpTime(): Long {
    return bannerJumpTime
}

/**
 * 打开H5页面，防止连续点击
 */
fun openWebPageThrottled(context: Context, title: String?, url: String?) {
    // 获取当前时间
    val clickTime = System.currentTimeMillis()
    // 如果两次点击间隔小于500毫秒，则不作处理
    if (clickTime >= lastClickTime + 500 && url != null) {
        // 更新最后一次点击时间
        lastClickTime = clickTime
        // 执行正常点击事件
        openWebPage(context, title, url)
    }
}

/**
 * 打开H5页面
 */
fun openWebPage(context: Context, title: String?, url: String?, returnMain: Boolean = false) {
    // A null url starts nothing. The url extra is chosen in three steps. Anything containing
    // "http" is passed as is. Otherwise anything containing ".html" is appended to the fixed share
    // host. Anything else is appended to DiamondConfig.getH5Url(). For example, "a/b.html" gets
    // the share host while "detail?id=3" gets the configured base. The checks use contains, so the
    // text may appear anywhere in the string.
    url?.let {
        context.run {
            startActivity(Intent(this, WebActivity::class.java)
                .putExtra("title", title ?: "")
                .putExtra("url", if (it.contains("http")) it else if (url.contains(".html")) "https://h5-share.example/${url}" else DiamondConfig.getH5Url() + url)
                .putExtra("returnMain", returnMain)
            )
        }
    }
}

fun trackTalkingDataEvent(context: Context, eventId: String) {
    // Sends the event with a value of 0.0 and no extra parameters.
    TalkingDataSDK.onEvent(context, eventId, 0.0, null)
}

/**
 * md5加密
 */
fun md5(string: String): String {
    // Empty input returns "" without hashing, which is the same result as when MD5 is unavailable,
    // so callers cannot tell the two cases apart.
    if (TextUtils.isEmpty(string)) {
        return ""
    }
    val md5: MessageDigest
    return try {
        md5 = MessageDigest.getInstance("MD5")
        // Kotlin's toByteArray uses UTF-8 by default, so the same text always hashes to the same
        // digest.
        val bytes = md5.digest(string.toByteArray())
        val result = StringBuilder()
        for (b in bytes) {
            // Masking with 0xff turns the signed byte into 0..255, so byte -1 becomes "ff" rather
            // than a sign-extended "ffffffff".
            var temp = Integer.toHexString(b.toInt() and 0xff)
            // Single-digit values are left-padded so each byte adds exactly two characters. For
            // example, byte 10 gives "0a", and the result is 32 lowercase hex characters.
            if (temp.length == 1) {
                temp = "0$temp"
            }
            result.append(temp)
        }
        result.toString()
    } catch (e: NoSuchAlgorithmException) {
        e.printStackTrace()
        ""
    }
}

/**
 * 上传clientId
 */
fun uploadClientId(context: Context) {
    // Sends App.instance.cid to the server. Success and failure are both ignored, so this is
    // fire-and-forget and returns before the request finishes.
    val map = hashMapOf<String, Any>("clientId" to App.instance.cid)
    ApiClient.service.bindUserClient(RequestBean(map))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : ResultObserver<BaseResultData<Any>>() {
            override fun onSuccess(it: BaseResultData<Any>) {
            }

            override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {}
        })
}

fun trackGrowingEvent(eventId: String) {
    AbstractGrowingIO.getInstance().track(eventId)
}

fun trackGrowingEventWithJson(eventId: String, json: JSONObject) {
    AbstractGrowingIO.getInstance().track(eventId, json)
}

fun hideSystemUi(activity: Activity) {
    val decorView = activity.window.decorView
    // ORs the flags into the current visibility, so flags already set stay set. Sticky immersive
    // mode lets a swipe show the bars for a while without clearing the flags.
    val option = decorView.systemUiVisibility or (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    decorView.systemUiVisibility = option
}

fun hideSoftKeyboard(activity: Activity?) {
    // Nothing happens for a null activity or when no view has focus, because hiding needs the
    // focused view's window token.
    activity ?: return
    activity.currentFocus?.let {
        val imm: InputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(it.windowToken, 2) // 2 表示 InputMethodManager.HIDE_NOT_ALWAYS
    }
}

fun toggleKeyboard(activity: Activity?) {
    if (activity != null) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // toggleSoftInput flips the keyboard's state, showing it when hidden and hiding it when
        // shown. It only runs when the input manager reports it is active.
        if (imm.isActive) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }
}

/**
 * 初始化toolbar统一样式
 */
fun initToolbar(toolbar: Toolbar, titleStr: String = ""): Toolbar {
    // Sets a white background and the title, then returns the same toolbar so calls can be
    // chained.
    toolbar.setBackgroundColor(toolbar.resources.getColor(R.color.white))
    toolbar.title = titleStr
    return toolbar
}

/**
 * 初始化toolbar回退键以及背景颜色-统一样式
 */
fun initToolbarWithBack(toolbar: Toolbar, back: (Toolbar) -> Unit): Toolbar {
    toolbar.setBackgroundColor(toolbar.resources.getColor(R.color.white))
    toolbar.setNavigationIcon(R.mipmap.back)
    // The callback receives the toolbar, so the caller can navigate back from it without holding
    // its own reference.
    toolbar.setNavigationOnClickListener { back(toolbar) }
    return toolbar
}

/**
 * 分享是否安装微信
 */
fun isWeChatInstalled(context: Context): Boolean {
    // Two checks, either of which is enough. The SDK's own installed check comes first. If it says
    // no, the installed package list is scanned for the WeChat package name, ignoring case.
    val wxApi: IWXAPI =
        WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID")

    // 尝试直接调用 IWXAPI.isWXAppInstalled()
    if (wxApi.isWXAppInstalled) {
        return true
    }

    // 如果失败，则尝试查询应用列表
    val packageInfos = context.packageManager.getInstalledPackages(0)
    if (packageInfos != null) {
        for (i in packageInfos.indices) {
            if (packageInfos[i].packageName
                    .equals("com.tencent.mm", ignoreCase = true)
            ) {
                return true
            }
        }
    }
    return false
}

/**
 * 跳转微信
 */
fun jumpToWeChat(context: Context) {
    try {
        val isInstall = isWeChatInstalled(context)
        if (isInstall) {
            val uri: Uri = Uri.parse("weixin://")
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } else {
            ToastUtil.instance.showToast("未安装微信")
        }
    } catch (e: java.lang.Exception) {
        AppLogger.logErrorWithTag("jumpWeChatError", e.toString())
    }
}

/**
 * 打开客服
 */
fun openCustomerService(
    context: Context?,
    shopId: String,
    shopName: String,
    goods: GoodsCardBean?
) {
    // The source carries shopId and shopName. When goods is given, a product card is attached,
    // built from its title, desc, note prefixed with ¥ and picture, and set to always send.
    val source = ConsultSource("$shopId", shopName, "")
    if (null != goods) {
        Log.e("ProductDetail", goods.title)
        val product = ProductDetail.Builder()
            .setTitle(goods.title)
            .setDesc(goods.desc)
            .setNote("¥${goods.note}")
            .setPicture(goods.picture)
            .setAlwaysSend(true)
            .build()
        source.productDetail = product
    }
    val ysfUserInfo = YSFUserInfo()
    val userInfo: UserInfoBean? = TheiaStorage.getUser()
    val loginInfoBean = TheiaStorage.getLoginInfo()
    // A user with a non-zero id sends their profile first, and the chat opens once that call
    // returns; on failure or exception it opens without the profile. Guests open the chat directly.
    if (userInfo != null && userInfo.id != 0) {
        // The profile is sent as a JSON array of key/value entries. real_name falls back to the
        // phone when username is an empty string. email is sent hidden with no value. reg_date and
        // last_login carry indexes 5 and 6 and their own labels.
        ysfUserInfo.userId = "${userInfo.id}" // 用户ID
        val jsonArray = JSONArray()
        jsonArray.put(
            JSONObject().put("key", "real_name")
                .put("value", if (userInfo.username != "") userInfo.username else userInfo.phone)
        )
        jsonArray.put(JSONObject().put("key", "mobile_phone").put("value", userInfo.phone))
        jsonArray.put(JSONObject().put("key", "email").put("hidden", true))
        jsonArray.put(JSONObject().put("key", "avatar").put("value", userInfo.icon))
        jsonArray.put(
            JSONObject().put("index", 5).put("key", "reg_date")
                .put("label", "注册日期")
                .put("value", loginInfoBean?.ctime)
        )
        jsonArray.put(
            JSONObject().put("index", 6).put("key", "last_login")
                .put("label", "上次登录时间")
                .put("value", userInfo.lastLoginTime)
        )
        ysfUserInfo.data = jsonArray.toString()
        Unicorn.setUserInfo(ysfUserInfo, object : RequestCallback<Void> {
            override fun onSuccess(p0: Void?) {
                // The click event is tracked only on this success path and in the guest branch,
                // not after onFailed or onException.
                trackTalkingDataEvent(context!!, "客服咨询-点击")
                Unicorn.openServiceActivity(
                    context,
                    "专属定制顾问",  /*会话窗口的名字*/
                    source /*会话的发起来源，包括发起客服的URL，title，描述等*/
                )
            }

            override fun onFailed(p0: Int) {
                Unicorn.openServiceActivity(context!!, "专属定制顾问", source)
            }

            override fun onException(p0: Throwable?) {
                Unicorn.openServiceActivity(context!!, "专属定制顾问", source)
            }
        })
    } else {
        // Guests, meaning a null user or a user with id 0, skip the profile call and open the chat
        // at once.
        trackTalkingDataEvent(context!!, "客服咨询-点击")
        Unicorn.openServiceActivity(
            context,
            "专属定制顾问",  /*会话窗口的名字*/
            source /*会话的发起来源，包括发起客服的URL，title，描述等*/
        )
    }
}

/**
 * 判断是否安装某个包
 */
fun isAppInstalled(fragment: Fragment, packageName: String): Boolean {
    // A missing package shows up as NameNotFoundException and gives false.
    // Packages that were removed but kept their data are not matched.
    return try {
        // getApplicationInfo throws NameNotFoundException for a missing package. requireContext
        // throws if the fragment is not attached.
        fragment.requireContext().packageManager.getApplicationInfo(
            packageName,
            0
        )
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

/**
 * 两个浮点数相加
 */
fun addDoubles(d1: Double, d2: Double): Double {
    // Going through toString keeps the short decimal form of each double, so 0.1 + 0.2 gives 0.3
    // instead of 0.30000000000000004.
    return BigDecimal(d1.toString()).add(BigDecimal(d2.toString())).toDouble()
}

/**
 * 判断数据是否小数点后全为0
 */
fun formatDecimal(bigDecimal: BigDecimal): String {
    // The value is converted to a double, then compared with its rounded form. For example, 12.00
    // gives "12" and 12.50 gives "12.5".
    val doubleValue = bigDecimal.toDouble()
    return if (doubleValue.roundToInt().toDouble() - doubleValue == 0.0) {
        doubleValue.toInt().toString()
    } else {
        doubleValue.toString()
    }
}

/**
 * 将字符串中的字符按升序排列
 */
fun sortChars(str: String): String {
    // The characters are copied into an array, sorted by char code and rebuilt. For example, "cab"
    // gives "abc", and "bA" gives "Ab" because uppercase codes are lower than lowercase ones.
    val charArray = CharArray(str.length)

    // Initializing StringBuilder class
    val stringBuilder : StringBuilder = StringBuilder()

    // Copy character by character into array
    for (i in 0 until str.length) {
        charArray[i] = str[i]
    }
    charArray.sort()
    for (i in charArray.indices) {
        stringBuilder.append(charArray[i])
    }
    return stringBuilder.toString()
}

/**
 * 跳转淘宝
 */
fun jumpToTaobao(fragment: Fragment, url: String?) {
    // The intent is only built when the package checked here is installed. Otherwise a toast asks
    // the user to download the app.
    val isInstalled = isAppInstalled(fragment, "com.taobao.taobao")
    if (isInstalled) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        val uri: Uri = Uri.parse(url)
        intent.data = uri
        // 设置跳转到详情页的 ClassName
        intent.setClassName("com.taobao.taobao", "com.taobao.tao.detail.activity.DetailActivity")
        // The explicit class name pins the view intent to that package's detail activity instead
        // of letting the system pick a handler.
        fragment.startActivity(intent)
    } else {
        ToastUtil.instance.showToast("请下载淘宝app在进行商品的购买!")
    }
}

/**
 * 跳转Activity
 */
fun startActivityThrottled(activity: Activity, intent: Intent, interval:Long = 500) {
    // 获取当前时间
    val clickTime = System.currentTimeMillis()
    // 如果两次点击间隔小于interval毫秒，则不作处理
    if (clickTime >= NavigationHelper.getLastJumpTime() + interval) {
        // 更新最后一次点击时间
        NavigationHelper.setLastJumpTime(clickTime)
        // 执行正常点击事件
        activity.startActivity(intent)
    }
}

/**
 * fragment banner跳转
 */
fun jumpByBanner(fragment: Fragment, url: String?, title: String?, code: String) {
    // Logs the three arguments, then delegates with no shared url, so banner web pages never get
    // the share icon.
    AppLogger.logError("url:$url" + "  " + "title:$title" + "  " + "code:$code")
    jumpByBannerCode(fragment, url, title, code, null)
}

/**
 * 根据 code 进行跳转
 */
fun jumpByBannerCode(fragment: Fragment, url: String?, title: String?, code: String, sharedUrl: String?) {
    // 获取当前时间
    val clickTime = System.currentTimeMillis()
    // 如果两次点击间隔小于500毫秒，则不作处理
    if (clickTime >= bannerJumpTime + 500) {
        // 更新最后一次点击时间
        bannerJumpTime = clickTime
        // Each code maps to one destination. Codes 101, 102, 103 and 104 restart MainActivity with
        // index 0, 1, 2 and 3. Codes with empty bodies and any unlisted code do nothing. They
        // still use up the 500 ms window, because bannerJumpTime was updated before this when.
        when (code) {
            "105" -> jumpToTaobao(fragment, url)
            "108" -> jumpToH5(fragment, url, title, sharedUrl)
            "1012" -> NavigationHelper.navigate(NavigationHelper.navController(fragment), R.id.action_to_DiamondPatternFragment, Bundle().apply {
                putInt("prodCategoryId", 1)
                putInt("displayPosition", 0)
            })
            "1019" -> NavigationHelper.navigate(NavigationHelper.navController(fragment), R.id.action_to_TwainRingFragment, Bundle().apply {
                putInt("prodCategoryId", 5)
                putInt("displayPosition", 1)
            })
            "10110" -> NavigationHelper.navigate(NavigationHelper.navController(fragment), R.id.action_to_TwainRingFragment, Bundle().apply {
                putInt("prodCategoryId", 4)
                putInt("displayPosition", 1)
            })
            "1041" -> NavigationHelper.navigate(NavigationHelper.navController(fragment), R.id.action_to_CustomizationFragment)
            "1011" -> NavigationHelper.navigate(NavigationHelper.navController(fragment), R.id.action_to_DiamondSearchFragment)
            "10111" -> {

            }
            "10112" -> NavigationHelper.navigate(NavigationHelper.navController(fragment), R.id.action_to_TwainRingFragment)
            "10114" -> NavigationHelper.navigate(NavigationHelper.navController(fragment), R.id.action_to_ColoredDiamondSearchFragment)
            "10113" -> NavigationHelper.navigate(NavigationHelper.navController(fragment), R.id.action_to_ColoredDiamondSearchFragment)
            "1013" -> NavigationHelper.navigate(NavigationHelper.navController(fragment), R.id.action_to_AdornmentFragment)
            "1031", "1032" -> {

            }
            "1042" -> NavigationHelper.navigate(NavigationHelper.navController(fragment), R.id.action_to_CollectionFragment)
            "1043" -> NavigationHelper.navigate(NavigationHelper.navController(fragment), R.id.action_to_CouponFragment, Bundle().apply {
                putString("enterType", "1")
                // The coupon destination gets enterType "1", an empty id list and canCallBack
                // false.
                putIntegerArrayList("idList", arrayListOf())
                putBoolean("canCallBack", false)
            })
            "1044" -> NavigationHelper.navigate(NavigationHelper.navController(fragment), R.id.action_to_FeedbackFragment)
            "1045" -> {

            }
            "1046" -> {

            }
            "1014" -> {

            }
            "1015" -> {

            }
            "1016" -> {

            }
            "1017" -> {

            }
            "102" -> fragment.startActivity(Intent().setClass(fragment.requireContext(), MainActivity::class.java).putExtra("index", 1).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            "101" -> fragment.startActivity(Intent().setClass(fragment.requireContext(), MainActivity::class.java).putExtra("index", 0).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            "104" -> fragment.startActivity(Intent().setClass(fragment.requireContext(), MainActivity::class.java).putExtra("index", 3).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            "103" -> fragment.startActivity(Intent().setClass(fragment.requireContext(), MainActivity::class.java).putExtra("index", 2).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            "106" -> openCustomerService(fragment.requireActivity(), "banner", "轮播图", null)
            "10120" -> NavigationHelper.navigate(NavigationHelper.navController(fragment), R.id.action_to_ColourDiamondFragment) // 彩色钻石
            "10130" -> {
                // Restarts MainActivity as the root of a fresh task with index 0. The expanded
                // flag is written to storage right after the start call is issued.
                fragment.startActivity(Intent().setClass(fragment.requireContext(), MainActivity::class.java).putExtra("index", 0).setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                TheiaStorage.setExpanded(true)
            }
        }
    }
}

fun jumpToH5(
    fragment: Fragment,
    url: String?,
    title: String?,
    sharedUrl: String?
) {
    // A null or empty url does nothing. The share icon is shown whenever sharedUrl is non-null,
    // even when it is empty, and its function is then "share".
    if (url != null && url.isNotEmpty()) {
        fragment.startActivity(
            Intent(
                fragment.requireContext(),
                WebActivity::class.java
            ).putExtra("title", title)
                .putExtra("url", url)
                .putExtra("rightIconFunction", if (sharedUrl != null) "share" else "")
                .putExtra("showRightIcon", sharedUrl != null)
                .putExtra("sharedUrl", sharedUrl ?: "")
        )
    }
}

// 一键登录
private lateinit var tokenResultListener: TokenResultListener
/**
 * Reading these lateinit fields before initOneClickLogin or the setters run throws
 * UninitializedPropertyAccessException.
 */
private lateinit var phoneAuthHelper : PhoneNumberAuthHelper
private lateinit var uiConfig: LoginPageBase

/**
 * Returns the helper that initOneClickLogin built, or the one passed to setAuthHelper, whichever
 * was set last.
 */
fun getAuthHelper(): PhoneNumberAuthHelper {
    return phoneAuthHelper
}

fun getUiConfig(): LoginPageBase {
    return uiConfig
}

fun setUiConfig(config: LoginPageBase) {
    uiConfig = config
}

fun setAuthHelper(authHelper: PhoneNumberAuthHelper) {
    phoneAuthHelper = authHelper
}

/**
 * 一键登录初始化
 */
fun initOneClickLogin(context: Context) {
    // Wipes any prior session before a token is requested. It logs out of the chat, removes the
    // register flag, stores an empty LoginInfoBean and UserInfoBean, and clears the GrowingIO user
    // id. AppLogger.debug is set to true here and back to false only after a successful login.
    Unicorn.logout()
    AppLogger.debug = true
    // 重置注册首次注册
    TheiaStorage.removeRegisterNew()
    TheiaStorage.setLoginInfo(LoginInfoBean())
    TheiaStorage.setUser(UserInfoBean())
    AbstractGrowingIO.getInstance().clearUserId()
    tokenResultListener = object : TokenResultListener {
        // On failure, the auth page is closed, LoginOtherActivity is opened and an Activity
        // context is finished. Errors from starting it are printed, and the page config is
        // released either way.
        override fun onTokenFailed(p0: String) {
            getAuthHelper().quitLoginPage()
            try {
                context.startActivity(Intent(context, LoginOtherActivity::class.java))
                if (context is Activity) {
                    context.finish()
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            getUiConfig().release()

        }

        override fun onTokenSuccess(p0: String) {
            try {
                // The token result is parsed from JSON. Only the code compared below leads to
                // loginWithToken. Other codes are ignored, and parse errors are printed.
                val tokenRet: TokenRet = JSON.parseObject(
                    p0, TokenRet::class.java
                )
                if ("600000" == tokenRet.code) {
                    val token: String? = tokenRet.token
                    loginWithToken(context, token!!)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }
    phoneAuthHelper =
        PhoneNumberAuthHelper.getInstance(context, tokenResultListener)
    // The context must be an Activity, or this cast throws. The page config is applied before the
    // token request so the login page uses it.
    uiConfig = LoginPageBase.create(context as Activity, phoneAuthHelper)
    uiConfig.applyConfig()
    // Asks for the login token with a 5000 ms timeout. The result arrives in tokenResultListener.
    getAuthHelper().getLoginToken(context, 5000)
}

fun loginWithToken(context: Context, token: String) {
    // The auth page's loading indicator is hidden before the server request starts.
    phoneAuthHelper.hideLoginLoading()
    val map = hashMapOf<String, Any>(
        "token" to token,
        "registerPlatform" to 3,
        "ip" to DeviceInfo.getIpAddress(context),
        "machineVersion" to Build.BRAND,
        "uniqueId" to DeviceInfo.getDeviceId())
    ApiClient.service.loginByAli(RequestBean(map))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : ResultObserver<BaseResultData<LoginInfoBean>>() {
            override fun onSuccess(it: BaseResultData<LoginInfoBean>) {
                // Only the code compared here counts as success. Any other code shows the server's
                // msg, and a request failure shows a network toast.
                if (it.code == "00000") {
                    AppLogger.debug = false
                    ToastUtil.instance.showToast("登录成功")
                    // 每次登录后更新token
                    TheiaStorage.setToken(it.data!!.token)
                    TheiaStorage.setLoginInfo(it.data)
                    TheiaStorage.setShowQuestion(it.data.isQuestion)
                    // 上传设备id
                    uploadClientId(context)
                    // 关闭一键登录页面
                    getAuthHelper().quitLoginPage()
                    if (context is Activity) {
                        context.finish()
                    }
                    // The stored browse time is in milliseconds and is reported in seconds. For
                    // example, 45000 gives the event "浏览-45s", and 0 sends nothing.
                    val currentTime = TheiaStorage.getBrowseTimeFlag()
                    if (currentTime != 0L) {
                        trackTalkingDataEvent(context, "浏览-${currentTime/1000}s")
                    }

                    val loginInfo = TheiaStorage.getLoginInfo() // 获取存储数据
                    // The first-register flag holds a map from phone number to registration time
                    // in milliseconds.
                    val registerToDay = TheiaStorage.getFirstRegisterFlag()
                    val dataToRegister = registerToDay?.flag

                    // A new registration records the current time under the phone number. An
                    // existing map is updated in place; otherwise a new FirstRegisterBean is
                    // created.
                    if (it.data.isRegisterNew) {
                        trackGrowingEventWithJson("registerSuccess", JSONObject().apply {
                            put("userId", loginInfo?.userId ?: "")
                            put("userPhone", loginInfo?.phone ?: "")
                            put("userCtime", loginInfo?.ctime ?: "")
                            put("salesName", loginInfo?.salesName ?: "")
                        })
                        val currentTime = DateUtils.currentMillis()
                        if (dataToRegister != null) {
                            dataToRegister[loginInfo!!.phone] = currentTime
                            TheiaStorage.setFirstRegisterFlag(registerToDay)
                        } else {
                            val dataMap = hashMapOf(loginInfo!!.phone to currentTime)
                            TheiaStorage.setFirstRegisterFlag(FirstRegisterBean(dataMap))
                        }
                    } else if (dataToRegister != null) {
                        // A returning user whose phone is in the map fires the retention event if
                        // more than 12 h (43,200,000 ms) and less than 48 h (172,800,000 ms) have
                        // passed. The phone is then removed, so the event fires once. For example,
                        // 20 h fires; 6 h or 50 h fire nothing and keep the entry.
                        val setOfKey: Set<String?> = dataToRegister.keys
                        if (setOfKey.contains(loginInfo?.phone)) {
                            val currentTime = DateUtils.currentMillis()
                            dataToRegister[loginInfo?.phone]!!.let {
                                if (currentTime - it > 12 * 60 * 60 * 1000 && currentTime - it < 24 * 60 * 60 * 1000 * 2) {
                                    trackTalkingDataEvent(context, "用户次留")
                                    dataToRegister.remove(loginInfo?.phone)
                                    TheiaStorage.setFirstRegisterFlag(registerToDay)
                                }
                            }

                        }
                    }

                    // 判断是否注册
                    if (it.data.isRegister) {
                        context.startActivity(Intent().setClass(context, ChannelActivity::class.java))
                        TheiaStorage.setRegisterNew(it.data.isRegister)
                    } else {
                        context.startActivity(Intent().setClass(context, MainActivity::class.java).putExtra("index", 0).setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    // The page config is released after routing, then the user profile is fetched
                    // with the new-registration flag.
                    getUiConfig().release()
                    fetchUserInfo(context = context, isRegisterNew = it.data.isRegisterNew)
                } else {
                    ToastUtil.instance.showToast(it.msg)
                }
            }

            override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                ToastUtil.instance.showToast("加载失败，请检查网络")
            }
        })
}

/**
 * 获取userInfo
 */
fun fetchUserInfo(context: Context, isRegisterNew: Boolean) {
    ApiClient.service.queryUserInfo(RequestBean(hashMapOf()))
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(object : ResultObserver<BaseResultData<UserInfoBean>>() {
            override fun onSuccess(it: BaseResultData<UserInfoBean>) {
                // The response data is stored, then read back from storage for the GrowingIO user
                // id. The TalkingData registration uses the id from the response and runs only for
                // a new registration. A failed request changes nothing.
                TheiaStorage.setUser(it.data)

                if (TheiaStorage.getUser() != null) {
                    AbstractGrowingIO.getInstance().setUserId("${TheiaStorage.getUser()?.id}")

                    // TD注册
                    if (isRegisterNew) {
                        TalkingDataSDK.onRegister("${it.data?.id}", null, "")
                    }
                }
            }

            override fun onFailure(e: Throwable?, isNetwork: Boolean) {
            }
        })
}
