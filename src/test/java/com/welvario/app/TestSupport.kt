package com.welvario.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.config.DiamondConfig
import app.util.ActivityStack
import app.util.NavigationHelper
import app.util.TheiaStorage
import app.util.setBannerJumpTime
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.welvario.app.ui.activity.MainActivity
import backend.BackendServer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor

/** Runs the main looper until [done] or [timeoutMs]: background threads post results to it. */
fun idleUntil(timeoutMs: Long = 20000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return done()
}

/** Runs [frames] display frames, so views lay out (a list shows its rows). */
fun runFrames(frames: Int = 10) = repeat(frames) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17)) }

/** Lets [seconds] of the app's clock pass on the main looper. */
fun advanceClock(seconds: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}

/** The threads of Rx's io scheduler, on which the app sends each request and waits for its answer. */
private val io = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } } as ThreadPoolExecutor

/**
 * Waits (20 s at most) until none of the app's requests is under way. Each test ends so: an answer
 * coming between two tests would reach the main looper while the next test's app is being made.
 */
fun awaitRequests() {
    val end = System.currentTimeMillis() + 20000
    while (io.activeCount > 0 && System.currentTimeMillis() < end) Thread.sleep(10)
}

/** Holds each request the app sends from now on, in the order they were made. */
fun holdRequests() = HeldRequests().also { held -> RxJavaPlugins.setIoSchedulerHandler { Schedulers.from(Executor { held.add(it) }) } }

class HeldRequests : ArrayList<Runnable>() {
    /** Sends [request] (the first held one) on and waits for its answer; the main looper has not handled it yet. */
    fun answer(request: Runnable = removeAt(0)) {
        io.submit(request).get()
    }

    /** Stops holding and sends the held requests on in order, each answered and its answer handled on the main looper before the next. */
    operator fun invoke() {
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.from(io) }
        forEach { io.submit(it).get(); shadowOf(Looper.getMainLooper()).idle() }
    }
}

/**
 * Starts the backend stand-in (once), reloads its seed data and points the app at it; a new test
 * also starts with no activities on the app's stack and no navigation throttle pending. The seed is
 * reloaded once the last test's requests are answered: answered later, they would find their
 * session gone, and the last test's screens, still observing, would log the new test out.
 */
fun startBackend() {
    RxJavaPlugins.setIoSchedulerHandler { Schedulers.from(io) }
    awaitRequests()
    DiamondConfig.ApiConfig.apiBaseUrl = BackendServer.start()
    BackendServer.reset()
    ActivityStack.activityStack?.clear()
    NavigationHelper.setLastJumpTime(0)
    setBannerJumpTime(0)
}

/**
 * What every test class shares: the user of [phone] (signed in when [loggedIn]), the backend stand-in
 * started afresh before each test, and each test ending once the app's requests are answered.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest(private val loggedIn: Boolean = false) {
    protected val phone = "13800138000"
    protected val userId get() = BackendServer.user(phone)!!.id

    @Before
    fun startApp() {
        startBackend()
        if (loggedIn) TheiaStorage.setToken(BackendServer.issueToken(phone))
    }

    @After
    fun finish() = awaitRequests()
}

/** MainActivity launched with [intent] (extras such as "index"), laid out. */
fun mainScreen(intent: Intent = Intent()): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)).setup().get()
    runFrames()
    return activity
}

/** The innermost list row (a direct child of a RecyclerView) that shows [text], or null. */
fun row(activity: Activity, text: String): View? = row(activity.window.decorView, text)

/** The same within [root] (a dialog's window, say). */
fun row(root: View, text: String): View? {
    fun find(v: View): View? = when {
        v.visibility != View.VISIBLE -> null
        v is RecyclerView -> (0 until v.childCount).map { v.getChildAt(it) }.filter { text in visibleTexts(it) }
            .firstNotNullOfOrNull { (if (it is ViewGroup) (0 until it.childCount).firstNotNullOfOrNull { i -> find(it.getChildAt(i)) } else null) ?: it }
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    return find(root)
}

/** Whether [text] shows on the screen within the wait, frames running. */
fun shows(activity: Activity, text: String) = idleUntil {
    runFrames(2)
    text in visibleTexts(activity.window.decorView)
}

/** A tap that opens another screen, past the 500 ms double-tap guard of the last one. */
fun tap(view: View) {
    NavigationHelper.setLastJumpTime(0)
    setBannerJumpTime(0)
    view.performClick()
}

/** Taps what shows [text] (in the showing dialogs first, then the screen), or its clickable parent, once it shows. */
fun tapText(activity: Activity, text: String) {
    fun find(v: View): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    fun target(): View? {
        val windows = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().map { it.window!!.decorView } + activity.window.decorView
        var v = windows.firstNotNullOfOrNull { find(it) } ?: return null
        while (!v.isClickable && v.parent is View) v = v.parent as View
        return v
    }
    if (!idleUntil { runFrames(1); target() != null }) throw AssertionError("nothing shows $text")
    NavigationHelper.setLastJumpTime(0)
    target()!!.performClick()
    runFrames()
}

/** The home tab, then a tap on its category entry named [name] (the entry's banner code picks the screen). */
fun homeCategory(name: String): MainActivity {
    val main = mainScreen()
    val nav = main.findViewById<RecyclerView>(R.id.rv_navigation2)
    idleUntil { runFrames(1); (nav.adapter?.itemCount ?: 0) > 0 }
    val position = (nav.adapter as com.welvario.app.ui.adapter.HomeNavigation2Adapter).data.indexOfFirst { it.name == name }
    setBannerJumpTime(0)
    nav.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    runFrames()
    return main
}

/** The next activity the app asked to start, or null. */
fun nextStartedIntent(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** Launches the activity that [intent] names, as the system would. */
fun launch(intent: Intent): Activity {
    val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(cls, intent).setup().get()
}

/** The texts a person sees on the screen, in layout order. */
fun visibleTexts(v: View, out: MutableList<String> = mutableListOf()): List<String> {
    if (v.visibility != View.VISIBLE) return out
    if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
    if (v is ViewGroup) for (i in 0 until v.childCount) visibleTexts(v.getChildAt(i), out)
    return out
}

/** The first visible TextView within [root] that shows [text], or null. */
fun textView(root: View, text: String): TextView? {
    fun find(v: View): TextView? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    return find(root)
}

/** The view showing [text] in the dialog on top, once the dialog shows it (a bottom menu's item). */
fun dialogItem(text: String): View? {
    idleUntil { runFrames(1); ShadowDialog.getLatestDialog()?.let { it.isShowing && textView(it.window!!.decorView, text) != null } == true }
    return ShadowDialog.getLatestDialog()?.window?.decorView?.let { textView(it, text) }
}

/** The screen the app's navigation shows. */
fun current(main: MainActivity): Fragment? =
    main.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment

/** The app's navigation controller. */
fun MainActivity.nav() = (supportFragmentManager.findFragmentById(R.id.host_fragment) as NavHostFragment).navController
