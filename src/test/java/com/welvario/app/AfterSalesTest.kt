package com.welvario.app

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.util.TheiaStorage
import backend.BackendServer
import com.qiyukf.unicorn.api.Unicorn
import com.welvario.app.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
}
