/*
 * Walks the first-run path on a fresh app. SplashActivity, PrivacyPolicyActivity and GuideActivity
 * are each built directly with Robolectric. They are driven by clicks or by moving the clock on,
 * and each is checked by the next intent it starts. The splash shows the backend's activity image
 * under a skip countdown, then opens the privacy consent; a failed activity request makes it move
 * on early. The guide's last page clears the first-run flag and opens the one-key login.
 */
package com.welvario.app

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.util.TheiaStorage
import backend.BackendServer
import com.mobile.auth.gatewayauth.LoginAuthActivity
import com.welvario.app.ui.activity.GuideActivity
import com.welvario.app.ui.activity.PrivacyPolicyActivity
import com.welvario.app.ui.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The first run: splash with the backend's activity image, privacy consent, guide. */
class StartTest : AppTest() {
    @Test
    fun firstRunShowsTheActivityImageCountsDownAndOpensThePrivacyConsent() {
        // setup takes the activity through create, start and resume so its views exist.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val image = splash.findViewById<ImageView>(R.id.iv_activity)
        // The image counts as shown once a decoded bitmap has replaced the view's drawable.
        assertTrue("the backend's activity image is shown", idleUntil { image.drawable is BitmapDrawable })
        assertEquals("跳过 5s", splash.findViewById<TextView>(R.id.tv_skip).text.toString())

        advanceClock(2)
        // Two seconds of clock take the countdown from 5s to 3s, with the skip row still visible.
        assertEquals("跳过 3s", splash.findViewById<TextView>(R.id.tv_skip).text.toString())
        assertEquals(View.VISIBLE, splash.findViewById<LinearLayout>(R.id.skip_layout).visibility)
        assertNull("still counting", nextStartedIntent())

        // A fourth second: each tick that lays the splash out moves Robolectric's clock on by a frame, so the last tick can come just after three.
        advanceClock(4)
        assertEquals(PrivacyPolicyActivity::class.java.name, nextStartedIntent()!!.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aFailedActivityRequestCutsTheWaitShort() {
        BackendServer.failing.add("adfront/queryActivityInfo")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Waits for the failed request and then lets half a second pass so the failure is handled
        // before the clock moves.
        idleUntil { BackendServer.requests("adfront/queryActivityInfo").isNotEmpty() }
        idleUntil(500) { false }

        advanceClock(2)
        // After the failure, two seconds are enough to open the consent, well short of the
        // five-second count, and the skip row is hidden.
        assertEquals(PrivacyPolicyActivity::class.java.name, nextStartedIntent()!!.component!!.className)
        assertTrue(splash.isFinishing)
        assertEquals(View.GONE, splash.findViewById<LinearLayout>(R.id.skip_layout).visibility)
    }

    @Test
    fun agreeingToThePrivacyConsentLeadsToTheGuide() {
        val privacy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java).setup().get()
        privacy.findViewById<TextView>(R.id.tv_agree).performClick()
        assertEquals(GuideActivity::class.java.name, nextStartedIntent()!!.component!!.className)
        assertTrue(privacy.isFinishing)
    }

    @Test
    fun theGuideAdvancesAndItsLastPageEndsTheFirstRunWithTheOneKeyLogin() {
        val guide = Robolectric.buildActivity(GuideActivity::class.java).setup().get()
        val pager = guide.findViewById<ViewPager>(R.id.guide_viewpager)
        // Each tap moves the pager on one page; the first two taps leave the first-run flag set.
        page(pager, R.mipmap.welcome_one).performClick()
        assertEquals(1, pager.currentItem)
        page(pager, R.mipmap.welcome_two).performClick()
        assertEquals(2, pager.currentItem)
        assertTrue(TheiaStorage.isFirst())

        page(pager, R.mipmap.welcome_three).performClick()
        // Only the last page's tap clears the flag and starts the login.
        assertFalse(TheiaStorage.isFirst())
        assertEquals(LoginAuthActivity::class.java.name, nextStartedIntent()!!.component!!.className)
    }

    /** The guide page that shows [picture]; the pager adds pages as it lays out. */
    private fun page(pager: ViewPager, picture: Int): View {
        // Moving the main looper's clock on one second lets the pager lay out and add pages.
        // Children are matched by the resource their drawable was created from, since child order
        // need not follow page order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return (0 until pager.childCount).map { pager.getChildAt(it) as ImageView }
            .first { shadowOf(it.drawable).createdFromResId == picture }
    }
}
