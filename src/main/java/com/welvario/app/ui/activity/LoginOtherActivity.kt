/*
 * Runs the SMS-code login screen: the user enters a phone number, requests a code, accepts the
 * service terms and logs in through the view model. Text watchers enable or disable the login
 * button, and click handlers validate the phone number before calling the view model. Two LiveData
 * observers registered in initView handle the results. A successful login saves the session,
 * records registration and next-day-return analytics in TheiaStorage, and then routes to
 * ChannelActivity or MainActivity.
 */
package com.welvario.app.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.view.View
import androidx.lifecycle.Observer
import com.welvario.app.R
import com.welvario.app.base.BaseActivity
import com.welvario.app.bean.FirstRegisterBean
import com.welvario.app.bean.LoginInfoBean
import com.welvario.app.callback.NoDoubleClickListener
import app.util.AppLogger
import app.diamond.LoginViewModel
import app.util.DateUtils
import app.util.TheiaStorage
import app.util.fetchUserInfo
import app.util.hideSoftKeyboard
import app.util.openCustomerService
import app.util.startActivityThrottled
import app.util.trackGrowingEventWithJson
import app.util.trackTalkingDataEvent
import app.util.uploadClientId
import com.welvario.app.widget.CountDownTimerButton
import kotlinx.android.synthetic.main.activity_login_other.*
import org.json.JSONObject
import java.util.HashMap
import java.util.regex.Pattern

class LoginOtherActivity : BaseActivity<LoginViewModel>() {

    // 服务条款勾选状态（默认未勾选）
    private var protocolChecked = false

    // 手机号正则表达式
    private val phonePattern = Pattern.compile("^[1][3,4,5,6,7,8,9][0-9]{9}$")

    /**
     * Wires every view listener; it must run after the views exist, so initView calls it.
     */
    private fun initListener() {
        // 监听edittext变化，改变登录按钮颜色
        et_phone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only the changed field arrives as s, so the other field is read directly. The
                // check is length only, so a typed 11-character number enables the button even if
                // it is not valid; doLogin checks the pattern later.
                if (s.length >= 11 && et_code.text.length > 0) {
                    tv_login_self.isClickable = true
                    tv_login_self.setBackgroundColor(resources.getColor(R.color.cl_2f2d3a))
                } else {
                    tv_login_self.isClickable = false
                    tv_login_self.setBackgroundColor(
                        resources.getColor(
                            R.color.cl_dcdee5
                        )
                    )
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        et_code.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Mirrors the phone watcher so the button state is the same whichever field the
                // user edits last.
                if (s.isNotEmpty() && et_phone.text.length >= 11) {
                    tv_login_self.isClickable = true
                    tv_login_self.setBackgroundColor(resources.getColor(R.color.cl_2f2d3a))
                } else {
                    tv_login_self.isClickable = false
                    tv_login_self.setBackgroundColor(
                        resources.getColor(
                            R.color.cl_dcdee5
                        )
                    )
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // 发送验证码
        tv_getCode.setOnClickListener { sendVerifyCode() }

        // 切换选择已读服务条款
        protocol_select.setOnClickListener {
            // Flips protocolChecked and swaps the icon so the image always matches the flag the
            // login click reads.
            if (protocolChecked) {
                protocolChecked = false
                protocol_select.setImageResource(R.mipmap.goods_unselect)
            } else {
                protocolChecked = true
                protocol_select.setImageResource(R.mipmap.goods_select)
            }
        }

        // 登录
        tv_login_self.setOnClickListener {
            // Login is refused with a toast until the terms icon has been toggled on.
            if (protocolChecked) {
                val phone = et_phone.text.toString()
                val code = et_code.text.toString()
                doLogin(phone, code)
            } else {
                showToast("请同意服务条款")
            }
        }

        tv_user_protocol.setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(v: View?) {
                // Opens the in-app web page with a title and URL; NoDoubleClickListener and
                // startActivityThrottled guard against repeated taps.
                startActivityThrottled(
                    this@LoginOtherActivity, Intent().setClass(
                        this@LoginOtherActivity,
                        WebActivity().javaClass
                    ).apply {
                        putExtra("title", "用户协议")
                        putExtra("url", "https://h5.shop.example/agreement.html")
                    }
                )
            }
        })

        tv_policy.setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(v: View?) {
                startActivityThrottled(
                    this@LoginOtherActivity, Intent().setClass(
                        this@LoginOtherActivity,
                        WebActivity().javaClass
                    ).apply {
                        putExtra("title", "隐私政策")
                        putExtra("url", "https://h5.shop.example/privacy.html")
                    }
                )
            }
        })

        ll_custom_service.setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(v: View?) {
                // Passes "login" and a screen label so the customer-service entry knows where it
                // was opened from.
                openCustomerService(this@LoginOtherActivity, "login", "其他手机号登录", null)
            }
        })
    }

    /**
     * 校验手机号并发送验证码
     */
    private fun sendVerifyCode() {
        val phone = et_phone.text.toString()
        // An empty field gets its own message; any other non-matching input gets the generic
        // format error.
        if (phone == "") {
            showToast("请先输入手机号")
        } else if (!phonePattern.matcher(phone).matches()) {
            showToast("手机号输入有误")
        } else {
            // A 60,000 ms countdown ticking every 1,000 ms starts on the button before the request
            // is sent, whatever the send result.
            val countDownTimer =
                CountDownTimerButton(tv_getCode, (60 * 1000).toLong(), 1000)
            countDownTimer.start()
            // 发送验证码
            mViewModel.setPhoneNumber(phone)
            // The phone number must be set on the view model before sendVerifyCode, which takes no
            // arguments.
            mViewModel.sendVerifyCode()
        }
    }

    /**
     * 执行登录
     * @param phone
     * @param code
     */
    private fun doLogin(phone: String, code: String) {
        // phonePattern needs exactly 11 characters starting with 1. For example, 13812345678
        // passes, but 12812345678 fails because 2 is outside the second-character class.
        if (!phonePattern.matcher(phone).matches()) {
            showToast("手机号输入有误")
            return
        }
        hideSoftKeyboard(this)
        // The loading dialog stays up until the login-result observer dismisses it.
        showLoadingDialog()
        // 登录
        mViewModel.setPhoneNumber(phone)
        mViewModel.setVerifyCode(code)
        // Phone and code are set first because loginByCode takes no arguments.
        mViewModel.loginByCode()
    }

    /**
     * Overridden with an empty body, so the back key does nothing on this screen.
     */
    override fun onBackPressed() {}

    override fun layoutId() = R.layout.activity_login_other

    override fun initView(savedInstanceState: Bundle?) {
        et_phone.paint.isFakeBoldText = true
        et_code.paint.isFakeBoldText = true
        tv_getCode.paint.isFakeBoldText = true
        tv_code_title.paint.isFakeBoldText = true
        tv_phone_title.paint.isFakeBoldText = true

        val span1 = SpannableString("请输入手机号")
        val span2 = SpannableString("请输入验证码")
        // With true the size is in dip. The same span instance styles both hints at 16dip, and
        // only the hint text is resized.
        val ab: AbsoluteSizeSpan = AbsoluteSizeSpan(16, true)
        span1.setSpan(ab, 0, span1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span2.setSpan(ab, 0, span2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        et_phone.hint = SpannedString(span1)
        et_code.hint = SpannedString(span2)
        // Listeners and both observers are set up once per view creation; the observers are bound
        // to this activity's lifecycle.
        initListener()
        mViewModel.getLoginResult().observe(this@LoginOtherActivity, Observer {
            // Runs for every result, success or not, so the dialog from doLogin never stays open.
            dismissLoadingDialog()
            if (it.code == "00000") {
                AppLogger.debug = false
                showToast("登录成功")
                // data is force-unwrapped here, so a success code with null data throws.
                TheiaStorage.setToken(it.data!!.token)
                TheiaStorage.setLoginInfo(it.data)
                TheiaStorage.setShowQuestion(it.data!!.isQuestion)
                uploadClientId(this)

                //用户登录时立即上传浏览时长
                val browseTimeFlag = TheiaStorage.getBrowseTimeFlag()
                // A stored value of 0 means nothing is reported. Otherwise milliseconds become
                // whole seconds, e.g. 45,500 gives "浏览-45s".
                if (browseTimeFlag != 0L) {
                    trackTalkingDataEvent(
                        this@LoginOtherActivity,
                        "浏览-" + browseTimeFlag / 1000 + "s"
                    )
                }

                // Read back after setLoginInfo, so it reflects the data just saved.
                val loginBean: LoginInfoBean? = TheiaStorage.getLoginInfo()
                var registerFlag: FirstRegisterBean? = TheiaStorage.getFirstRegisterFlag()

                //上报首次注册用户信息
                if (it.data!!.isRegisterNew) {
                    // Missing fields are sent as empty strings so the event always carries all
                    // four keys.
                    val registerProperties = JSONObject()
                    registerProperties.put("userId", loginBean?.userId ?: "")
                    registerProperties.put("userPhone", loginBean?.phone ?: "")
                    registerProperties.put("userCtime", loginBean?.ctime ?: "")
                    registerProperties.put("salesName", loginBean?.salesName ?: "")
                    trackGrowingEventWithJson("registerSuccess", registerProperties)
                    //记录注册成功用户
                    if (registerFlag?.flag != null) {
                        registerFlag.flag!!.put(loginBean!!.phone!!, DateUtils.currentMillis())
                        TheiaStorage.setFirstRegisterFlag(registerFlag)
                    } else {
                        val map = HashMap<String, Long>()
                        map[loginBean!!.phone!!] = DateUtils.currentMillis()
                        registerFlag = FirstRegisterBean(map)
                        TheiaStorage.setFirstRegisterFlag(registerFlag)
                    }
                } else {
                    //注册后12至48小时内再次登录的用户记为次留
                    if (registerFlag?.flag != null && registerFlag.flag!!.keys
                            .contains(loginBean?.phone)
                    ) {
                        val now: Long = DateUtils.currentMillis()
                        val sub = now - registerFlag.flag!![loginBean?.phone]!!
                        // Counts a return between 12 h (43,200,000 ms) and 48 h (172,800,000 ms)
                        // after registration, with both ends excluded. For example, 20 h gives
                        // 72,000,000, which is tracked; 5 h is not tracked and the entry is kept.
                        if (sub > 12 * 60 * 60 * 1000 && sub < (2 * 24 * 60 * 60 * 1000)) {
                            //用户次留
                            trackTalkingDataEvent(
                                this@LoginOtherActivity,
                                "用户次留"
                            )
                            // Removing the phone means the return event fires at most once per
                            // recorded registration.
                            registerFlag.flag!!.remove(loginBean?.phone)
                            TheiaStorage.setFirstRegisterFlag(registerFlag)
                        }
                    }
                }

                //新用户或注册用户跳转到渠道界面
                if (it.data!!.isRegister!!) {
                    // Users flagged isRegister go to the channel screen, and the flag is also
                    // saved to storage.
                    startActivity(Intent().setClass(this@LoginOtherActivity, ChannelActivity().javaClass))
                    TheiaStorage.setRegisterNew(it.data!!.isRegister!!)
                } else {
                    // Other users go to the main screen at tab 0. CLEAR_TASK with NEW_TASK drops
                    // this login screen and the rest of the back stack.
                    startActivity(
                        Intent().setClass(this@LoginOtherActivity, MainActivity().javaClass)
                            .putExtra("index", 0)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }

                // Called after navigation starts in both branches, passing whether the account was
                // newly registered.
                fetchUserInfo(this, it.data!!.isRegisterNew)
            } else {
                showToast(it.msg)
            }
        });
        mViewModel.getSendCodeResult().observe(this@LoginOtherActivity, Observer {
            // Only reports the send result; the countdown already started in sendVerifyCode is not
            // stopped on failure.
            if (it.code == "00000") {
                showToast("发送成功")
            } else {
                showToast(it.msg)
            }
        });
    }

}
