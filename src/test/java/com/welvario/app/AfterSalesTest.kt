package com.welvario.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.TheiaStorage
import backend.BackendServer
import com.qiyukf.unicorn.api.Unicorn
import com.yalantis.ucrop.UCrop
import com.welvario.app.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** After-sales (the list, applying for a service, the refund) and the feedback page. */
@RunWith(RobolectricTestRunner::class)
class AfterSalesTest {
    private val phone = "13800138000"

    @Before
    fun setUp() {
        startBackend()
        Unicorn.reset()
        TheiaStorage.setToken(BackendServer.issueToken(phone))
    }

    /** The Mine tab, its row titled [title] tapped. */
    private fun openFromMine(title: String): MainActivity {
        val main = mainScreen(Intent().putExtra("index", 3))
        assertTrue("the mine tab shows $title", idleUntil { runFrames(2); row(main, title) != null })
        tap(row(main, title)!!)
        runFrames()
        return main
    }

    /** A finger's tap, which a view that is not clickable ignores. */
    private fun touch(v: View) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        runFrames()
    }

    @Test
    fun theAfterSalesCellListsTheUsersApplicationsAndTheAdviserOpensAChat() {
        val main = openFromMine("售后")
        assertTrue(shows(main, "修改戒托尺寸"))
        val line = row(main, "修改戒托尺寸")!!
        assertEquals("售后处理中", line.findViewById<TextView>(R.id.service_item_status).text.toString())
        assertEquals("简约 18K黄金男戒", line.findViewById<TextView>(R.id.service_item_name).text.toString())
        assertEquals(1, BackendServer.requests("userfront/getBindSalesClerk").size)

        main.findViewById<View>(R.id.toolbar_right).performClick()
        assertTrue(idleUntil { Unicorn.lastConsultSource != null })
        assertEquals("售后", Unicorn.lastConsultSource.title)
    }

    /** Picks [picture] from the album the app opens on [main], as the system picker answers. */
    private fun pickFromAlbum(main: Activity, picture: File) {
        val started = shadowOf(main).nextStartedActivityForResult
        val album = launch(started.intent)
        val pick = shadowOf(album).nextStartedActivityForResult
        shadowOf(album).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        shadowOf(main).receiveResult(started.intent, shadowOf(album).resultCode, shadowOf(album).resultIntent)
    }

    @Test
    fun feedbackWithACategoryTextAndACroppedPictureIsSentAndKept() {
        val main = openFromMine("意见反馈")
        assertTrue(shows(main, "页面问题"))
        main.findViewById<EditText>(R.id.et_feedback).setText("订单页打不开")
        row(main, "页面问题")!!.performClick()

        main.findViewById<RecyclerView>(R.id.rv_feedback_photo).getChildAt(0).performClick()
        dialogItem("从手机相册选择")!!.performClick()
        pickFromAlbum(main, File.createTempFile("shot", ".png").apply { writeBytes(File("stubs/backend/images/clerk-qrcode.png").readBytes()); deleteOnExit() })
        // uCrop's screen needs real graphics, which the tests do without: it answers here as for a 4:5 crop
        val crop = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(listOf(4f, 5f), listOf(crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f), crop.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f)))
        val cropped = crop.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        File(cropped.path!!).writeBytes(File(crop.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI)!!.path!!).readBytes())
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped))
        assertTrue("the picture is uploaded and shown", idleUntil { main.findViewById<RecyclerView>(R.id.rv_feedback_photo).adapter!!.itemCount == 2 })

        touch(main.findViewById(R.id.toolbar_right))
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "提交成功" })
        val sent = BackendServer.state.feedbacks.single()
        assertEquals(2, sent.categoryId)
        assertEquals("订单页打不开", sent.content)
        assertEquals("1001", sent.userId)
        assertTrue(sent.imgs, Regex("http://127.0.0.1:\\d+/uploads/\\w+/crop_\\d+\\.jpg").matches(sent.imgs))
        assertTrue("back on the mine tab", shows(main, "林晓雨"))
    }

    @Test
    fun feedbackIsNotSentWithoutTextOrWithoutACategory() {
        val main = openFromMine("意见反馈")
        assertTrue(shows(main, "页面问题"))
        val text = main.findViewById<EditText>(R.id.et_feedback)
        val submit = main.findViewById<View>(R.id.toolbar_right)
        text.setText("订单页打不开")
        touch(submit)
        row(main, "页面问题")!!.performClick()
        text.setText("")
        touch(submit)
        assertFalse(submit.isClickable)
        assertTrue(BackendServer.requests("options/subOptions").isEmpty())
        text.setText("订单页打不开")
        touch(submit)
        assertTrue(idleUntil { BackendServer.requests("options/subOptions").size == 1 })
    }
}
