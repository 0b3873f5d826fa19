/*
 * Hosts the app's navigation graph and turns launch data into a starting screen. On creation it
 * parses an optional JSON "payload" extra into a NotifyBean, then routes first by the plain "code"
 * extra and then by the "code" query parameter of the bean's extUrl. A route can push a fragment,
 * open a web page or customer service, or restart this activity. The "index" extra is then written
 * into the graph as a default argument so destinations can read the requested tab. A new intent
 * carrying a payload restarts the activity in a fresh task so this launch path runs again, and
 * fragments can switch on back-key interception and supply the listener that receives the press.
 */
package com.welvario.app.ui.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import androidx.navigation.NavArgument
import androidx.navigation.fragment.NavHostFragment
import app.util.ActivityStack
import app.util.NavigationHelper
import app.util.openCustomerService
import app.util.openWebPageThrottled
import app.util.trackTalkingDataEvent
import com.google.gson.Gson
import com.lxj.xpopup.impl.ConfirmPopupView
import com.qiyukf.unicorn.api.Unicorn
import com.welvario.app.R
import com.welvario.app.base.BaseActivity
import com.welvario.app.base.BaseViewModel
import com.welvario.app.bean.NotifyBean
import com.welvario.app.callback.OnBackClickListener

class MainActivity : BaseActivity<BaseViewModel>() {
    /**
     * Tab requested by the "index" extra, defaulting to 0; copied into the nav graph at the end of
     * initView.
     */
    private var tabIndex = 0

    private var backClickListener:OnBackClickListener? = null

    private var backInterceptEnabled: Boolean = false       //返回键拦截
    private var confirmPopup: ConfirmPopupView? = null   //确认框
    /**
     * Raw JSON text of the push payload; stays empty unless the launching intent carried a
     * "payload" extra.
     */
    private var payload = ""
    /**
     * Parsed payload; replaced by a fresh bean once dispatchExtUrl has finished routing it.
     */
    private var notifyBean  = NotifyBean()
    // 存储读写权限
    private val permissions = arrayOf(
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
    )

    /**
     * 根据 code 跳转
     */
    private fun navigateByCode(code: String?) {
        // Only "withdrawal" is handled; any other code, including null, does nothing.
        when (code) {
            "withdrawal" -> {
                val navController = (supportFragmentManager.findFragmentById(R.id.host_fragment) as NavHostFragment).navController
                NavigationHelper.navigate(navController, R.id.action_to_WithdrawFragment, null, 500L, false)
            }
        }
    }

    /**
     * 推送跳转地址
     */
    private fun dispatchExtUrl(extUrl:String?,title:String?, h5Url: String?) {
        // A null or empty extUrl skips routing entirely, but the bean is still reset below.
        if(null!=extUrl&&extUrl.isNotEmpty()) {
            val uri = Uri.parse(extUrl)
            // The route key comes from the query string, e.g. an extUrl ending in
            // ?code=1031&id=A12 opens logistics detail with orderNo "A12".
            val code=uri.getQueryParameter("code")
             when (code) {
                 "1011" -> {
                 }
                 "1012" -> {
                 }
                 "1013" -> {
                 }
                 // 裸钻详情:1014
                 "1014" -> {
                     val id = uri.getQueryParameter("id")
                        // A missing id skips navigation; the id must be numeric because it is
                        // stored as an Int argument.
                        if (id != null) {
                            val navController =
                                (supportFragmentManager.findFragmentById(R.id.host_fragment) as NavHostFragment).navController
                            val bundle = Bundle()
                            bundle.putInt("id", id.toInt())
                            NavigationHelper.navigate(navController, R.id.action_to_BareDiamondDetailFragment, bundle)
                        }
                 }
                 "1015" -> {

                 }
                 "1016" -> {

                 }
                 "1017" -> {
                 }
                 "1018" -> {
                 }
                 "1019" -> {

                 }
                // 物流详情:1031
                 "1031" -> {
                     // Here the id is not checked and is passed on as a possibly null orderNo.
                     val id = uri.getQueryParameter("id")
                     val navController =
                         (supportFragmentManager.findFragmentById(R.id.host_fragment) as NavHostFragment).navController
                     val bundle = Bundle()
                     bundle.putString("orderNo", id)
                     NavigationHelper.navigate(navController, R.id.action_to_LogisticsDetailFragment, bundle)
                 }
                // 订单:1032
                 "1032" -> {
                     val id = uri.getQueryParameter("id")
                     val navController =
                         (supportFragmentManager.findFragmentById(R.id.host_fragment) as NavHostFragment).navController
                     val bundle = Bundle()
                     bundle.putString("orderNo", id)
                     NavigationHelper.navigate(navController, R.id.action_to_OrderDetailFragment, bundle)
                 }
                 // 工厂图片跳转:1033
                 "1033" -> {
                     // The id is stored under the "orderNo" key, the same key used by the
                     // logistics and order routes.
                     val id = uri.getQueryParameter("id")
                     val navController =
                         (supportFragmentManager.findFragmentById(R.id.host_fragment) as NavHostFragment).navController
                     val bundle = Bundle()
                     bundle.putString("orderNo", id)
                     NavigationHelper.navigate(navController, R.id.action_to_FactoryImageFragment, bundle)
                 }
                // 定制寻钻:1041
                 "1041" -> {
                     val navController =
                         (supportFragmentManager.findFragmentById(R.id.host_fragment) as NavHostFragment).navController
                     NavigationHelper.navigate(navController, R.id.action_to_CustomizationFragment)
                 }
                // 我的藏品:1042
                 "1042" -> {
                     val navController =
                         (supportFragmentManager.findFragmentById(R.id.host_fragment) as NavHostFragment).navController
                     NavigationHelper.navigate(navController, R.id.action_to_CollectionFragment)
                 }
                 //我的预约: 1045
                 "1045" -> {
                     openWebPageThrottled(
                             this,
                             "我的预约",
                             "#/reservation/list"
                     )

                 }
                //h5链接: 108
                 "108" -> {
                    // This return leaves dispatchExtUrl early, so notifyBean is not reset when a
                    // 108 push has no h5Url.
                    if(h5Url == null){
                            return
                    }
                    startActivity(Intent(this, WebActivity::class.java)
                        .putExtra("url", h5Url)
                        .putExtra("title", title))
                 }
                // 首页: 102
                 "102" -> startActivity(
                         Intent().setClass(this, MainActivity::class.java)
                             .putExtra("index", 1)
                             .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                 )

                 // 客服系统 :106
                 "106" -> {
                     openCustomerService(this, "push", "推送", null)

                 }
                 else -> {
                 }
             }
        }
        // Clearing here means a later call sees an empty bean rather than the push just handled.
        notifyBean = NotifyBean()
    }


    override fun layoutId(): Int {
        return R.layout.activity_main
    }

    override fun initView(savedInstanceState: Bundle?) {
        Unicorn.initSdk()

        // The payload must be JSON that Gson can map onto NotifyBean; malformed text makes
        // fromJson throw.
        if(this.intent.hasExtra("payload")){
            // 从通知拉起来的
            trackTalkingDataEvent(this@MainActivity,"推送活动-点击")
            // 销毁其他页面
            ActivityStack.getInstance().finishOthers(this@MainActivity)
            payload = this.intent.getStringExtra("payload")
            notifyBean= Gson().fromJson(payload, NotifyBean::class.java)
        }


        // 从通知拉取过来的
        navigateByCode(intent.getStringExtra("code"))

        // Both routes can run on one launch: the "code" extra first, then the payload's extUrl.
        val title = notifyBean.title
        val h5Url = notifyBean.h5Url

        dispatchExtUrl(notifyBean.extUrl,title,h5Url)
        // Read after routing; e.g. the 102 route restarts this activity with index 1, which
        // becomes the graph's default "index" argument.
        tabIndex = intent.getIntExtra("index", 0)
        // 初始化NavController的arguments参数
        val navController = (supportFragmentManager.findFragmentById(R.id.host_fragment) as NavHostFragment).navController
        val navGraph = navController.graph
        val argument =
            NavArgument.Builder().setDefaultValue(tabIndex).build()
        // Adding the argument to the graph gives its destinations an "index" default without each
        // navigate call passing it.
        navGraph.addArgument("index", argument)
    }

    /**
     * 需要拦截返回键时交给 [backClickListener] 处理
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back presses are intercepted only while enabled: with a listener the press goes to it
        // and false is returned, without one true is returned so the key is consumed; either way
        // super is not called.
        if (keyCode == KeyEvent.KEYCODE_BACK && isBackInterceptEnabled()) {//点击返回键且需要拦截
            return if (backClickListener != null) {
                backClickListener!!.onBackClick()
                false
            } else {
                true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /** Permission answers come to the activity: the screen that asked (ScanFragment) hears them. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // After the default handling, the same arguments go to the host's
        // primaryNavigationFragment; if there is none, nothing more happens.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        (supportFragmentManager.findFragmentById(R.id.host_fragment) as NavHostFragment).childFragmentManager
            .primaryNavigationFragment?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only intents with a payload are acted on: the activity relaunches itself in a cleared
        // task so initView parses and routes the new payload, while other new intents are ignored.
        if(null!=intent&&intent.hasExtra("payload")){
            payload = intent.getStringExtra("payload")
            startActivity(
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("payload", payload)
            )
        }
    }


    /**
     * 设置是否拦截返回键
     */
    fun setBackInterceptEnabled(backInterceptEnabled: Boolean) {
        this.backInterceptEnabled = backInterceptEnabled
    }

    private fun isBackInterceptEnabled( ): Boolean {
        return this.backInterceptEnabled
    }

    /**
     * 设置用户按了手机返回键需要拦截的事件
     */
    fun setOnBackClickListener(listener: OnBackClickListener?) {
        this.backClickListener = listener
    }



}
