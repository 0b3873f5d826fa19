/*
 * Drives the login flows through Robolectric activities against BackendServer, then checks what
 * TheiaStorage holds and which activity was started next. oneKeyPage sets the phone on
 * PhoneNumberAuthHelper and runs the splash. It moves the clock past the splash and launches the
 * one-key page that the splash started. The SMS tests build LoginOtherActivity directly. The
 * channel test seeds a token and the user info itself. setUp must clear the first-run flag before
 * any activity is built, because oneKeyPage expects a returning device.
 */
package com.welvario.app

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.TheiaStorage
import app.util.fetchUserInfo
import backend.BackendServer
import com.mobile.auth.gatewayauth.LoginAuthActivity
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.welvario.app.ui.activity.ChannelActivity
import com.welvario.app.ui.activity.LoginOtherActivity
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Logging in: the one-key page, the SMS code, and the registration channel. */
class LoginTest : AppTest() {
    @Before
    fun setUp() {
        // Runs before every test, so every splash built in this class sees a device that is not on
        // its first run.
        TheiaStorage.setFirst(false)
    }

    /** The splash of a returning device with no token opens the one-key page; this launches it. */
    private fun oneKeyPage(phone: String): LoginAuthActivity {
        // Set before the splash is built, so the one-key login hands over this number.
        PhoneNumberAuthHelper.phoneNumber = phone
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // A sixth second: each tick that lays the splash out moves Robolectric's clock on by a frame, so the last tick can come just after five.
        advanceClock(6)
        // The splash's next start must be the one-key page. Launching that same intent keeps any
        // extras the splash put on it.
        val intent = nextStartedIntent()!!
        assertEquals(LoginAuthActivity::class.java.name, intent.component!!.className)
        return launch(intent) as LoginAuthActivity
    }

    /**
     * Gives the class name of the next started activity. If nothing was started, the !! throws
     * instead of returning.
     */
    private fun started(): String = nextStartedIntent()!!.component!!.className

    @Test
    fun oneKeyLoginOfANewPhoneRegistersAndLeadsToTheChannelScreen() {
        oneKeyPage("13900001111").loginButton.performClick()
        // Waits on both sides: the backend must have stored a client id and the app must have
        // saved the user. Waiting on only one could let the asserts run before the other lands.
        idleUntil { BackendServer.user("13900001111")?.clientId?.isNotEmpty() == true && TheiaStorage.getUser()?.phone == "13900001111" }

        assertEquals(ChannelActivity::class.java.name, started())
        assertEquals(BackendServer.tokenOf("13900001111"), TheiaStorage.getToken())
        // A one-key login of a phone the backend did not know sets the registered-new flag, and
        // the client id stored on the backend is the app's own cid.
        assertTrue(TheiaStorage.isRegisterNew())
        assertEquals(App.instance.cid, BackendServer.user("13900001111")!!.clientId)
    }

    @Test
    fun oneKeyLoginOfAKnownPhoneOpensTheMainScreen() {
        oneKeyPage("13800138000").loginButton.performClick()
        idleUntil { TheiaStorage.getUser()?.phone == "13800138000" }

        val main = nextStartedIntent()!!
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        // CLEAR_TASK together with NEW_TASK starts the main screen as a fresh task, so the login
        // screens are not left under it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, main.flags)
        assertEquals(BackendServer.tokenOf("13800138000"), TheiaStorage.getToken())
        val home = launch(main)
        // A home subject title on screen shows that the launched main screen rendered the
        // backend's home data.
        assertTrue(idleUntil { "新品推荐" in visibleTexts(home.window.decorView) })
    }

    @Test
    fun backingOutOfTheOneKeyPageOpensTheSmsLogin() {
        // Backing out falls back to the SMS login and must leave no token stored.
        oneKeyPage("13800138000").onBackPressed()
        assertEquals(LoginOtherActivity::class.java.name, started())
        assertEquals("", TheiaStorage.getToken())
    }

    @Test
    fun smsLoginChecksThePhoneAndTheTermsThenLogsInWithTheIssuedCode() {
        val login = Robolectric.buildActivity(LoginOtherActivity::class.java).setup().get()
        val phone = login.findViewById<EditText>(R.id.et_phone)
        val code = login.findViewById<EditText>(R.id.et_code)
        val getCode = login.findViewById<TextView>(R.id.tv_getCode)
        val loginButton = login.findViewById<TextView>(R.id.tv_login_self)

        // The code button checks the phone locally. An empty field is refused first, then a
        // 7-digit number. Each gets its own toast, and no gainVerifyCode request is sent.
        getCode.performClick()
        assertEquals("请先输入手机号", ShadowToast.getTextOfLatestToast())
        phone.setText("1390000")
        getCode.performClick()
        assertEquals("手机号输入有误", ShadowToast.getTextOfLatestToast())
        assertTrue(BackendServer.requests("userfront/gainVerifyCode").isEmpty())

        phone.setText("13900002222")
        getCode.performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "发送成功" })
        // After a successful send, the button stays disabled while it counts down, and login is
        // not yet clickable without a code.
        assertFalse("counting down", getCode.isEnabled)
        assertFalse(loginButton.isClickable)
        // Types the code the backend issued for this phone, which is what makes login clickable.
        code.setText(BackendServer.verifyCode("13900002222"))
        assertTrue("11 digits and a code", loginButton.isClickable)

        loginButton.performClick()
        // The terms are checked before anything else on login. After ticking them, 12900002222
        // still has 11 digits but is refused, so the format check is more than a length test. No
        // login request leaves in either case.
        assertEquals("请同意服务条款", ShadowToast.getTextOfLatestToast())
        login.findViewById<android.view.View>(R.id.protocol_select).performClick()
        phone.setText("12900002222")
        loginButton.performClick()
        assertEquals("手机号输入有误", ShadowToast.getTextOfLatestToast())
        assertTrue(BackendServer.requests("userfront/loginRegisterByVerifyCode").isEmpty())

        phone.setText("13900002222")
        loginButton.performClick()
        idleUntil { TheiaStorage.getToken().isNotEmpty() }
        // The stored token must be the exact one the backend issued for this phone. The next
        // screen is the channel picker.
        assertEquals(BackendServer.tokenOf("13900002222"), TheiaStorage.getToken())
        assertEquals(ChannelActivity::class.java.name, started())
    }

    @Test
    fun aWrongSmsCodeIsRefusedByTheBackend() {
        val login = Robolectric.buildActivity(LoginOtherActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_phone).setText("13900003333")
        login.findViewById<TextView>(R.id.tv_getCode).performClick()
        idleUntil { BackendServer.verifyCode("13900003333") != null }
        // Picks a code sure to differ from the issued one: if the backend issued 000000 the test
        // types 111111, otherwise it types 000000.
        val wrong = if (BackendServer.verifyCode("13900003333") == "000000") "111111" else "000000"
        login.findViewById<EditText>(R.id.et_code).setText(wrong)
        login.findViewById<android.view.View>(R.id.protocol_select).performClick()
        login.findViewById<TextView>(R.id.tv_login_self).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" })
        assertEquals("", TheiaStorage.getToken())
    }

    @Test
    fun pickingAChannelStoresItOnTheUserAndOpensTheMainScreen() {
        val phone = "13800138000"
        // Sets up a just-registered, logged-in user without the login screens: a backend token,
        // the registered-new flag, and user info fetched into storage.
        TheiaStorage.setToken(BackendServer.issueToken(phone))
        TheiaStorage.setRegisterNew(true)
        fetchUserInfo(RuntimeEnvironment.getApplication(), false)
        idleUntil { TheiaStorage.getUser()?.phone == phone }

        val channel = Robolectric.buildActivity(ChannelActivity::class.java).setup().get()
        val list = channel.findViewById<RecyclerView>(R.id.rl_in)
        idleUntil { list.adapter?.itemCount == BackendServer.channels().size }
        assertTrue(list.adapter?.itemCount == BackendServer.channels().size)
        // Lays the list out so that getChildAt returns row views that can be tapped.
        runFrames()
        val before = BackendServer.user(phone)!!.channelType
        // The picked channel differs from the user's current one and from the first entry, so the
        // later equality can only hold if this tap was saved.
        val pick = BackendServer.channels().indexOfFirst { it.channelType != before && it != BackendServer.channels()[0] }
        list.getChildAt(pick).performClick()
        channel.findViewById<TextView>(R.id.tv_shop).performClick()
        idleUntil { channel.isFinishing }

        assertEquals(BackendServer.channels()[pick].channelType, BackendServer.user(phone)!!.channelType)
        // Exactly one channel update is sent. The registered-new flag is cleared, and the main
        // screen comes next.
        assertEquals(1, BackendServer.requests("userfront/updateUserChannel").size)
        assertFalse(TheiaStorage.isRegisterNew())
        assertEquals(MainActivity::class.java.name, started())
    }
}
