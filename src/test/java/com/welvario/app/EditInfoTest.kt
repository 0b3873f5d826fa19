/*
 * Exercises the profile editor reached through the Mine tab and the settings header, checking that
 * edits reach BackendServer's user record and the user kept in TheiaStorage. editor() logs in by
 * storing a token issued for a phone before opening the Mine tab, then waits until the stored user
 * has that phone, so each test starts from a loaded profile. Tests change fields, tap confirm, and
 * check toasts, backend state and recorded requests. The avatar test also drives an album pick
 * through Robolectric's activity-result shadows.
 */
package com.welvario.app

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.util.NavigationHelper
import app.util.TheiaStorage
import backend.BackendServer
import com.welvario.app.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The profile editor, opened from the settings header: nickname, WeChat id and avatar. */
class EditInfoTest : AppTest() {
    /** Mine tab (which stores the user) → settings → the header, which opens the editor. */
    private fun editor(phone: String = "13800138000"): Activity {
        // Login happens here, through a token issued for the given phone, because this class is
        // built without loggedIn.
        TheiaStorage.setToken(BackendServer.issueToken(phone))
        val main = mainScreen(Intent().putExtra("index", 3))
        // Waiting for the stored user's phone ensures the editor opens on that user.
        assertTrue(idleUntil { TheiaStorage.getUser()?.phone == phone })
        tap(main.findViewById(R.id.iv_setting))
        assertTrue(shows(main, "设置"))
        tap(main.findViewById(R.id.ll_setting_edit))
        assertTrue(shows(main, "编辑资料"))
        return main
    }



    private fun field(activity: Activity, id: Int) = activity.findViewById<EditText>(id)

    @Test
    fun theNicknameAndWeChatAreSavedAndTheSettingsShowThem() {
        val main = editor()
        assertEquals("林晓雨", field(main, R.id.et_userName).text.toString())
        assertEquals("lin_xiaoyu", field(main, R.id.et_weChat).text.toString())
        field(main, R.id.et_userName).setText("晓雨同学")
        field(main, R.id.et_weChat).setText("xiaoyu_2024")
        main.findViewById<View>(R.id.tv_confirm).performClick()

        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "更新成功" })
        // After saving, the new name must appear on the settings page, in the backend record and
        // in the stored user.
        assertTrue("back on the settings, with the new name", shows(main, "晓雨同学"))
        val user = BackendServer.user("13800138000")!!
        assertEquals("晓雨同学", user.username)
        assertEquals("xiaoyu_2024", user.wechatAccount)
        assertEquals("晓雨同学", TheiaStorage.getUser()!!.username)
    }

    @Test
    fun bothFieldsAreRequiredAndANamelessUserStartsWithThePhone() {
        val main = editor("13912345678")
        // A user with no nickname sees the phone number prefilled as the name.
        assertEquals("13912345678", field(main, R.id.et_userName).text.toString())
        main.findViewById<View>(R.id.tv_confirm).performClick()
        assertEquals("请先填写微信号", ShadowToast.getTextOfLatestToast())

        field(main, R.id.et_userName).requestFocus()
        // The clear icon shows while the name field has focus and empties the field when clicked.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.iv_name_close).visibility)
        main.findViewById<View>(R.id.iv_name_close).performClick()
        assertEquals("", field(main, R.id.et_userName).text.toString())
        field(main, R.id.et_weChat).setText("chen_wx")
        main.findViewById<View>(R.id.tv_confirm).performClick()
        assertEquals("请先填写昵称", ShadowToast.getTextOfLatestToast())
        // Neither refused save sends an update request.
        assertTrue(BackendServer.requests("userfront/updateUserInfo").isEmpty())
    }

    @Test
    fun aPickedAvatarIsUploadedAndSavedWithTheProfile() {
        val main = editor()
        main.findViewById<View>(R.id.iv_edit_head).performClick()
        // The chooser is checked after frames run, and the wait also requires that it shows the
        // album option.
        assertTrue(idleUntil { runFrames(1); ShadowDialog.getLatestDialog()?.let { it.isShowing && "从手机相册选择" in visibleTexts(it.window!!.decorView) } == true })
        fun find(v: View): View? = when {
            v is TextView && v.text.toString() == "从手机相册选择" -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        find(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick()

        // The avatar click starts an activity for result, launched here, which in turn starts the
        // ACTION_PICK album; the results are passed back along that chain by hand.
        val started = shadowOf(main).nextStartedActivityForResult
        val album = launch(started.intent)
        val pick = shadowOf(album).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A temporary PNG copied from an image file in the source tree is picked, so that the
        // uploaded name can be matched.
        val picture = File.createTempFile("avatar", ".png").apply { writeBytes(File("stubs/backend/images/clerk-qrcode.png").readBytes()); deleteOnExit() }
        shadowOf(album).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        shadowOf(main).receiveResult(started.intent, shadowOf(album).resultCode, shadowOf(album).resultIntent)
        main.findViewById<View>(R.id.tv_confirm).performClick()

        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "更新成功" })
        val icon = BackendServer.user("13800138000")!!.icon
        // The backend keeps an icon path ending with the picked file's name, and the stored user
        // gets the same path.
        assertTrue(icon, icon.endsWith("/" + picture.name))
        assertEquals(icon, TheiaStorage.getUser()!!.icon)
        assertTrue("the settings show the uploaded avatar", idleUntil { main.findViewById<ImageView>(R.id.iv_setting_head).drawable is BitmapDrawable })
        // Exactly one upload request is made, alongside the profile save.
        assertEquals(1, BackendServer.requests("uploadFile/user").size)
    }
}
