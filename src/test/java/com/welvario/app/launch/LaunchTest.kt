package com.welvario.app.launch

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.mobile.auth.gatewayauth.LoginAuthActivity
import com.welvario.app.R
import com.welvario.app.advanceClock
import com.welvario.app.idleUntil
import com.welvario.app.launch
import com.welvario.app.nextStartedIntent
import com.welvario.app.startBackend
import com.welvario.app.ui.activity.GuideActivity
import com.welvario.app.ui.activity.PrivacyPolicyActivity
import com.welvario.app.ui.activity.SplashActivity
import com.welvario.app.visibleTexts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start: launches SplashActivity as the launcher would, with the backend stand-in up, lets the
 * clock run and does what a first-time user does on each screen (agree, page through the guide,
 * log in with the one-key page), printing what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
open class LaunchTest {

    @Test
    fun launch() {
        startBackend()
        var intent: Intent? = Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
        var last: Activity? = null
        while (intent != null) {
            val activity = launch(intent)
            idleUntil(2000) { false }
            show(activity)
            last = activity
            when (activity) {
                // A sixth second: each tick that lays the splash out moves Robolectric's clock on by a frame, so the last tick can come just after five.
                is SplashActivity -> advanceClock(6)
                is PrivacyPolicyActivity -> activity.findViewById<TextView>(R.id.tv_agree).performClick()
                is GuideActivity -> repeat(3) {
                    val pager = activity.findViewById<ViewPager>(R.id.guide_viewpager)
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                    val shown = listOf(R.mipmap.welcome_one, R.mipmap.welcome_two, R.mipmap.welcome_three)[pager.currentItem]
                    (0 until pager.childCount).map { pager.getChildAt(it) as ImageView }
                        .first { shadowOf(it.drawable).createdFromResId == shown }.performClick()
                }
                is LoginAuthActivity -> {
                    activity.loginButton.performClick()
                    idleUntil { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
                }
            }
            idleUntil(1000) { false }
            intent = nextStartedIntent()
        }
        last?.let { snapshot(it) }
    }

    private fun show(activity: Activity) {
        println("=== ${activity.javaClass.simpleName} ===")
        visibleTexts(activity.window.decorView).forEach { println("  $it") }
    }

    /** Draws the screen into target/launch/<screen>.png where real drawing is on (NATIVE graphics). */
    private fun snapshot(activity: Activity) {
        if (!javaClass.isAnnotationPresent(GraphicsMode::class.java)) return
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/launch/${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to $file")
    }
}

/** The same start with real drawing, so the last screen is written as a PNG (x86_64 only). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeLaunchTest : LaunchTest()
