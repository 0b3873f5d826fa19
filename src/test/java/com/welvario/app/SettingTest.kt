/*
 * Checks the settings screen of a logged-in app, reached from the mine tab, against the fake
 * backend: header, push switch, privacy page, logout, account cancellation and the version row.
 * settings opens MainActivity on tab index 3, waits for the user's name and then taps the settings
 * icon. The push-switch tests then wait in loaded until the switch state has been queried and
 * shows as on. Backend state sets up each case, through the user's messageOpen flag and the
 * failing endpoint set. The recorded request lists show which saves the screen actually sent.
 */
package com.welvario.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.util.TheiaStorage
import backend.BackendServer
import com.mobile.auth.gatewayauth.LoginAuthActivity
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.activity.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The settings screen, opened from the mine tab: header, push switch, web pages, logout, account cancellation. */
class SettingTest : AppTest(loggedIn = true) {
    /** The mine tab (which stores the user), then the settings icon. */
    private fun settings(): Activity {
        // Waiting for the user's name ensures the mine tab has stored the user before settings is
        // opened.
        val main = mainScreen(Intent().putExtra("index", 3))
        assertTrue(shows(main, "林晓雨"))
        tap(main.findViewById(R.id.iv_setting))
        assertTrue(shows(main, "设置"))
        return main
    }

    private fun switch(activity: Activity) = activity.findViewById<SwitchCompat>(R.id.push_switch)

    /**
     * Holds only once the state query has gone out and the switch shows on, so it only suits a
     * user whose push setting starts on.
     */
    private fun loaded(activity: Activity) = idleUntil { BackendServer.requests("pushmessage/queryUserMessageSwitch").isNotEmpty() && switch(activity).isChecked }

    @Test
    fun theHeaderShowsTheStoredUserAndTheVersion() {
        val main = settings()
        val user = BackendServer.user(phone)!!
        // The header joins a fixed label with the backend user's last login time.
        assertTrue(shows(main, "上次登录:" + user.lastLoginTime))
        assertEquals("版本3.3.3", main.findViewById<TextView>(R.id.tv_version).text.toString())
    }

    @Test
    fun thePushSwitchShowsAndStoresTheUsersChoice() {
        val main = settings()
        assertTrue(loaded(main))

        switch(main).performClick()
        // Each tap writes the new state to the backend user, and a toast confirms each direction.
        assertTrue(idleUntil { !BackendServer.user(phone)!!.messageOpen })
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "关闭成功" })
        switch(main).performClick()
        assertTrue(idleUntil { BackendServer.user(phone)!!.messageOpen })
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "开启成功" })
    }

    @Test
    fun theFirstToggleOfASwitchThatLoadsOffIsSaved() {
        // The user starts with push off, so the first tap has to turn it on.
        BackendServer.user(phone)!!.messageOpen = false
        val main = settings()
        assertTrue(idleUntil { BackendServer.requests("pushmessage/queryUserMessageSwitch").isNotEmpty() })
        // The condition never holds, so this just lets a second pass before the tap. The tap must
        // still be saved after the loaded state has settled.
        idleUntil(1000) { false }
        switch(main).performClick()
        assertTrue(idleUntil { BackendServer.user(phone)!!.messageOpen })
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "开启成功" })
    }

    @Test
    fun theSwitchIsUndoneWhenItsStateCouldNotBeLoadedOrSaved() {
        // With the state query failing, the screen never learns the real setting.
        BackendServer.failing.add("pushmessage/queryUserMessageSwitch")
        val main = settings()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "加载失败，请检查网络" })
        switch(main).performClick()
        // A tap after the failed load is refused at once with a toast. The switch stays off and no
        // save is sent.
        assertEquals("查询推送通知开关状态异常，请检查网络", ShadowToast.getTextOfLatestToast())
        assertFalse(switch(main).isChecked)
        assertTrue(BackendServer.requests("pushmessage/setUserMessageSwitch").isEmpty())

        BackendServer.failing.clear()
        // The second half: loading works but saving fails.
        BackendServer.failing.add("pushmessage/setUserMessageSwitch")
        // A new settings screen, so the switch state is queried again.
        val again = settings()
        assertTrue(loaded(again))
        switch(again).performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "加载失败，请检查网络" })
        // The failed save turns the switch back on, and the stored value stays true.
        assertTrue(switch(again).isChecked)
        assertTrue(BackendServer.user(phone)!!.messageOpen)
    }

    @Test
    fun comingBackFromTheAddressesDoesNotSaveTheSwitchAgain() {
        val main = settings()
        assertTrue(loaded(main))
        // Going to addresses and back reloads the switch. Re-applying the loaded state must not
        // count as a user toggle.
        tap(main.findViewById(R.id.rl_address))
        assertTrue(shows(main, "新增地址"))
        main.onBackPressed()
        assertTrue(shows(main, "设置"))
        assertTrue(loaded(main))
        idleUntil(1000) { false }
        assertTrue(BackendServer.requests("pushmessage/setUserMessageSwitch").isEmpty())
        // The round trip shows no toast at all.
        assertNull("no error about the switch", ShadowToast.getTextOfLatestToast())

        switch(main).performClick()
        assertTrue(idleUntil { !BackendServer.user(phone)!!.messageOpen })

        tap(main.findViewById(R.id.rl_address))
        assertTrue(shows(main, "新增地址"))
        main.onBackPressed()
        assertTrue(shows(main, "设置"))
        idleUntil(1000) { false }
        // The second return neither repeats the earlier save nor flips the state back, so the one
        // tap gives exactly one save.
        assertEquals(1, BackendServer.requests("pushmessage/setUserMessageSwitch").size)
        assertFalse(BackendServer.user(phone)!!.messageOpen)
        assertFalse(switch(main).isChecked)
    }

    @Test
    fun thePrivacyPolicyOpensAsAWebPage() {
        val main = settings()
        tap(main.findViewById(R.id.rl_policy))
        val policy = nextStartedIntent()!!
        assertEquals(WebActivity::class.java.name, policy.component!!.className)
        assertEquals("隐私政策", policy.getStringExtra("title"))
        assertEquals("https://h5-share.brand.example/privacy.html", policy.getStringExtra("url"))
    }

    @Test
    fun loggingOutClearsTheTokenAndOpensTheOneKeyLogin() {
        val main = settings()
        main.findViewById<View>(R.id.tv_logout).performClick()
        // Logout only empties the stored token and opens the login; the backend account is kept.
        assertEquals("", TheiaStorage.getToken())
        assertEquals(LoginAuthActivity::class.java.name, nextStartedIntent()!!.component!!.className)
        assertTrue("the account itself stays", BackendServer.user(phone) != null)
    }

    @Test
    fun cancellingTheAccountAsksFirstThenRemovesItAndLogsOut() {
        val main = settings()
        main.findViewById<View>(R.id.rl_logout).performClick()
        assertTrue(shows(main, "注销后您的全部信息将从系统中删除，您确定要注销么？"))
        val confirm = main.window.decorView.findViewById<TextView>(R.id.tv_confirm)
        assertEquals("确定", confirm.text.toString())
        confirm.performClick()

        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "注销成功" })
        // Confirming deletes the backend user, empties the token and opens the one-key login.
        assertNull(BackendServer.user(phone))
        assertEquals("", TheiaStorage.getToken())
        assertEquals(LoginAuthActivity::class.java.name, nextStartedIntent()!!.component!!.className)
    }

    @Test
    fun eightFastTapsOnTheVersionCopyThePushId() {
        val main = settings()
        // The push id is set after the screen opens, and it is this value that ends up copied.
        App.getInstance().cid = "cid-42"
        val row = main.findViewById<View>(R.id.rl_version)
        // Seven taps in a row copy nothing; the eighth puts the id on the clipboard.
        repeat(7) { row.performClick() }
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertFalse(clipboard.hasPrimaryClip())
        row.performClick()
        assertEquals("cid-42", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
