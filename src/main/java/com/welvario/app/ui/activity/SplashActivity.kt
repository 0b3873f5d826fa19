/*
 * Shows a splash screen with a five-second countdown while it fetches promotional activity info,
 * then sends the user onward. Each Handler message lowers countdown and re-enters updateCountdown,
 * which schedules the next tick until it reaches zero. At zero, a first launch goes to
 * PrivacyPolicyActivity; otherwise checkLoginAndNavigate routes by stored login state. The flags
 * navigationPending, countdownRunning, imageLoaded and loadFailed are shared by the timer, the
 * Glide callback and the click listeners, so a later timer tick does not navigate again after a
 * click has already done so.
 */
package com.welvario.app.ui.activity

import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import app.diamond.LoginViewModel
import app.util.ActivityStack
import app.util.DateUtils
import app.util.TheiaStorage
import app.util.hideSystemUi
import app.util.initOneClickLogin
import app.util.openCustomerService
import app.util.openWebPage
import app.util.trackTalkingDataEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.welvario.app.R
import com.welvario.app.base.BaseActivity
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.ActivityInfoBean
import com.welvario.app.callback.NoDoubleClickListener

//欢迎页
class SplashActivity : BaseActivity<LoginViewModel>() {

    /**
     * Set only when the bitmap arrives while the countdown is still running; it gates the skip
     * button and the image click.
     */
    private var imageLoaded = false
    /**
     * Set when the activity fetch returns a code other than "00000"; this shortens the countdown.
     */
    private var loadFailed = false
    var activityInfo: ActivityInfoBean? = null
    /**
     * Cleared when the countdown reaches zero, so images that arrive later are ignored and image
     * clicks stop working.
     */
    private var countdownRunning = true
    /**
     * Once false, updateCountdown returns at once, which stops the tick loop and any second
     * navigation.
     */
    private var navigationPending = true

    private var countdown = 5
    /**
     * Any message, whatever its what value, counts as one tick.
     */
    private var countdownHandler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            countdown--
            updateCountdown()
            return true
        }
    })

    private fun clearGlideDiskCache() {
        // Glide's clearDiskCache must run off the main thread, so it runs on a plain background
        // thread.
        object : Thread() {
            override fun run() {
                Glide.get(this@SplashActivity).clearDiskCache()
            }
        }.start()
    }

    private fun checkLoginAndNavigate() {
        // A non-empty token means a logged-in user; without one, one-click login starts and this
        // screen stays open.
        if (TheiaStorage.getToken() != "") {
            val browseTime = TheiaStorage.getBrowseTimeFlag()
            // The stored value is in milliseconds, so 65000 is reported as "浏览-65s"; it is then
            // reset so it is reported only once.
            if (browseTime != 0L) {
                trackTalkingDataEvent(this,"浏览-${browseTime.div(1000)}s")
                TheiaStorage.setBrowseTimeFlag(0L)
            }
            val loginInfo = TheiaStorage.getLoginInfo()

            val firstRegisterFlag = TheiaStorage.getFirstRegisterFlag()
            val firstList = firstRegisterFlag?.flag
            if (loginInfo != null && !loginInfo.isRegisterNew && firstList != null) {
                if (firstList.keys.contains(loginInfo.phone)){
                    //当前时间
                    val now = DateUtils.currentMillis()
                    //获取该用户时间
                    val time = firstList[loginInfo.phone]!!
                    // 间隔超过12小时且不足48小时，就发送事件
                    val less = now - time
                    // The window is 12 hours to 48 hours. For example, a registration 20 hours ago
                    // gives 72,000,000 ms, so the event fires and the phone is removed, so it
                    // fires once. Entries outside the window are kept.
                    if (less > 43200000L && less < 172800000L) {
                        trackTalkingDataEvent(this,"用户次留")
                        firstList.remove(loginInfo.phone)
                        //更新首次登录标志
                        TheiaStorage.setFirstRegisterFlag(firstRegisterFlag)
                    }
                }
            }

            if (TheiaStorage.isRegisterNew()) {
                startActivity(Intent(this, ChannelActivity::class.java))
            }else{
                startActivity(Intent(this, MainActivity::class.java))
            }
            finish()
        } else {
            initOneClickLogin(this)
        }
        // Cleared on both branches so that a pending tick cannot navigate again.
        navigationPending = false
    }

    private fun updateCountdown() {
        if (!navigationPending) {
            return
        }
        if (countdown <= 0) {
            countdownRunning = false
            if (TheiaStorage.isFirst()) {
                startActivity(Intent(this, PrivacyPolicyActivity::class.java))
                finish()
            } else {
                checkLoginAndNavigate()
            }
            return
        }
        // After a failed fetch, the countdown jumps to zero when it reaches 3, and the recursive
        // call navigates right away, so the wait is about two seconds.
        if (loadFailed && countdown <= 3) {
            countdown = 0
            updateCountdown()
            return
        }
        findViewById<TextView>(R.id.tv_skip).text = "跳过 ${countdown}s"
        // The skip layout appears only in the last three seconds, and only once an image is
        // showing.
        if (countdown <= 3 && findViewById<LinearLayout>(R.id.skip_layout).visibility != View.VISIBLE && imageLoaded) {
            findViewById<LinearLayout>(R.id.skip_layout).visibility = View.VISIBLE
        }
        countdownHandler.sendEmptyMessageDelayed(0, 1000)
    }

    private fun observeViewModel() {
        mViewModel.getActivityResult().observe(this) {
            // On success, an image load starts only when data is present.
            if (it.code == "00000") {
                activityInfo = it.data
                activityInfo?.let {
                    loadSplashImage(it.routeCode, it.jumpUrl, it.imageAndroid)
                }
            } else {
                loadFailed = true
            }
        }
        mViewModel.getMessageResult().observe(this, ResultCodeObserver.instance)
    }


    private fun requestActivityInfo() {
        mViewModel.fetchActivityInfo()
    }

    private fun loadSplashImage(routeCode: String?, jumpUrl: String?, imageUrl: String?) {
        Glide.with(this)
            .asBitmap()
            .load(imageUrl)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    // Checked because the download may finish after the countdown has already
                    // navigated.
                    if (countdownRunning) {
                        imageLoaded = true
                        findViewById<ImageView>(R.id.iv_activity).setImageBitmap(resource)
                        animateIconAlpha()
                        // If the image arrives after tick 3 has passed, this shows skip at once
                        // instead of waiting for the next tick.
                        if (countdown <= 3) {
                            findViewById<LinearLayout>(R.id.skip_layout).visibility = View.VISIBLE
                        }
                    }
                }
            })
    }

    private fun animateIconAlpha() {
        // Fades the image from 0.2 to full opacity over 200 ms.
        val icon = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iv_activity), "alpha", 0.2f, 1f)
        icon.duration = 200
        icon.start()
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.iv_activity).setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(v: View?) {
                //点击活动图，打开活动页面
                if (imageLoaded && countdownRunning && (TheiaStorage.getToken().isNotEmpty())&&!TheiaStorage.isRegisterNew()&&countdown>0) {
                    // Reached only while the image is shown, the timer has time left, and the user
                    // is logged in and not newly registered. Clearing the flag keeps the timer
                    // from navigating too.
                    navigationPending = false
                    openWebPage(this@SplashActivity, activityInfo!!.activityName, activityInfo!!.jumpUrl, true)

                    finish()
                }


            }
        })


        findViewById<TextView>(R.id.tv_skip).setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(v: View?) {
                // Zeroing the countdown and clearing the flag make any tick still queued do
                // nothing.
                navigationPending = false
                countdown = 0
                if (TheiaStorage.isFirst()) {
                    val intent = Intent(this@SplashActivity, PrivacyPolicyActivity::class.java)
                    startActivity(intent)
                    finish() // 关闭SplashActivity
                } else {
                    checkLoginAndNavigate()
                }

            }
        })

    }


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        parseIntent();
    }

    private fun parseIntent() {
        // 判断是否是通知栏消息推送
        if (intent
                .hasExtra("com.qiyukf.nim.EXTRA.NOTIFY_CONTENT")
        ) {
            // A notification extra opens customer service. The intent is then replaced with an
            // empty one, so a later parse does not open it again.
            openCustomerService(this@SplashActivity, "notification", "通知栏", null)
            // 处理后重置intent
            val startIntent = Intent()
            setIntent(startIntent)
        }
    }


    class ResultCodeObserver<T> : Observer<BaseResultData<String>> {
        override fun onChanged(t: BaseResultData<String>) {
            if (t.code == "00000") {

            }
        }

        companion object {
            val instance = ResultCodeObserver<Any?>()
        }
    }


    override fun layoutId(): Int {
        // Hides the system UI as a side effect of supplying the layout id.
        hideSystemUi(this)
        return R.layout.activity_splash
    }

    override fun initView(savedInstanceState: Bundle?) {
        //通知栏消息推送
        parseIntent();
        val activityStack = ActivityStack.getInstance()
        //页面栈大于1时直接关闭
        if (activityStack.size() > 1) {
            finish()
        } else {
            // Observers are registered before the fetch is triggered, and the first
            // updateCountdown call shows "跳过 5s" and schedules the first tick.
            initListener()
            observeViewModel()
            requestActivityInfo()
            updateCountdown()
            clearGlideDiskCache()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops queued ticks so that none touches views after the activity is destroyed.
        countdownHandler.removeCallbacksAndMessages(null)
    }

}
