/*
 * Covers the logged-in main screen. This includes tab choice from the index extra, routes from
 * notification payloads, banners and codes, and the web and 360 pages. It also covers customer
 * service, the cart, feed likes, the new-user coupon popup and the update check. Most tests build
 * the screen through mainScreen with extras that choose the tab or route. They then compare the
 * next started intent or the shown views with BackendServer data. Unicorn is reset before each
 * test so that its last consult source and unread count reflect only this test's calls. Several
 * tests edit BackendServer.state before building the screen to set up their case.
 */
package com.welvario.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.config.DiamondConfig
import app.util.NavigationHelper
import app.util.TheiaStorage
import app.util.openWebPage
import backend.BackendServer
import com.qiyukf.unicorn.api.Unicorn
import com.welvario.app.callback.OnBackClickListener
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.activity.ShowActivity
import com.welvario.app.ui.activity.WebActivity
import com.zhpan.bannerview.BannerViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The main screen: its tabs, the routes from a notification and a banner, web pages, customer service. */
class MainScreenTest : AppTest(loggedIn = true) {
    @Before
    fun setUp() {
        Unicorn.reset()
    }

    /**
     * Gives the next started intent. If the screen started nothing, the !! throws.
     */
    private fun started(): Intent = nextStartedIntent()!!

    @Test
    fun theMainScreenOpensOnTheTabTheIndexNamesAndEachTabShowsTheBackendsData() {
        // Index 2 opens the pager on the cart page. Tapping the home tab later brings the pager
        // back to item 0.
        val main = mainScreen(Intent().putExtra("index", 2))
        assertEquals(2, main.findViewById<ViewPager2>(R.id.vp).currentItem)
        assertTrue("the cart lists the user's lines", shows(main, "经典六爪 18K白金钻戒 50分"))

        main.findViewById<View>(R.id.navigation_find).performClick()
        assertTrue("the community feed", shows(main, "终于戴上了他求婚的戒指"))
        main.findViewById<View>(R.id.navigation_mine).performClick()
        assertTrue("the user's own page", shows(main, "林晓雨"))
        main.findViewById<View>(R.id.navigation_home).performClick()
        assertTrue("the home subjects", shows(main, "新品推荐"))
        assertEquals(0, main.findViewById<ViewPager2>(R.id.vp).currentItem)
    }

    @Test
    fun aNotificationPayloadOpensTheScreenItsCodeNames() {
        // The code sits in the query of the payload's extUrl. Code 108 opens WebActivity with the
        // payload's own h5Url and title.
        mainScreen(Intent().putExtra("payload", """{"extUrl":"theia://push?code=108","title":"周年庆","h5Url":"https://m.welvario.example/anniversary"}"""))
        val web = started()
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("https://m.welvario.example/anniversary", web.getStringExtra("url"))
        assertEquals("周年庆", web.getStringExtra("title"))

        mainScreen(Intent().putExtra("payload", """{"extUrl":"theia://push?code=1045"}"""))
        // Code 1045 needs no URL in the payload: the page URL is a fixed hash path under the
        // configured H5 base.
        assertEquals(DiamondConfig.getH5Url() + "#/reservation/list", started().getStringExtra("url"))

        mainScreen(Intent().putExtra("payload", """{"extUrl":"theia://push?code=106"}"""))
        // Code 106 starts a customer-service consult whose source title marks it as coming from a
        // push.
        assertEquals("推送", Unicorn.lastConsultSource.title)
    }

    @Test
    fun aBannerCodeRoutesToItsDestination() {
        val main = mainScreen()
        val banner = main.findViewById<BannerViewPager<*, *>>(R.id.home_banner)
        assertTrue(idleUntil { banner.data.isNotEmpty() })
        // Layout has to run first so that the banner's inner ViewPager2 has a RecyclerView with a
        // view holder at position 0 to click.
        runFrames()
        val pages = (banner.getChildAt(0) as ViewPager2).getChildAt(0) as RecyclerView
        pages.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        val web = started()
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("https://m.welvario.example/topic/classic", web.getStringExtra("url"))
        // The shared URL is the page URL with type=share added, and the right icon is switched on
        // for sharing.
        assertEquals("https://m.welvario.example/topic/classic?type=share", web.getStringExtra("sharedUrl"))
        assertTrue(web.getBooleanExtra("showRightIcon", false))
    }

    @Test
    fun aWebPageOpensWithTheUrlTheRuleBuilds() {
        val context = mainScreen()
        // Three cases of the URL rule: an absolute URL passes through unchanged, and a relative
        // share path is resolved against a separate share host.
        openWebPage(context, "活动", "https://m.welvario.example/a")
        assertEquals("https://m.welvario.example/a", started().getStringExtra("url"))
        openWebPage(context, "分享", "share/ring.html")
        assertEquals("https://h5-share.example/share/ring.html", started().getStringExtra("url"))
        // The third case: a path starting with # is appended to the configured H5 base.
        openWebPage(context, "对比", "#/compared/user")
        val intent = started()
        assertEquals(DiamondConfig.getH5Url() + "#/compared/user", intent.getStringExtra("url"))

        val web = launch(intent)
        // Launching the built intent must load exactly its url extra into the WebView.
        assertEquals(intent.getStringExtra("url"), shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun theHomeCustomerServiceShowsUnreadMessagesAndOpensAChatWithTheUser() {
        // The user info is fetched first, so that the chat opened later can carry the user's id.
        app.util.fetchUserInfo(RuntimeEnvironment.getApplication(), false)
        idleUntil { TheiaStorage.getUser() != null }
        val main = mainScreen()
        val dot = main.findViewById<ImageView>(R.id.red_news)
        // The red dot starts hidden and shows once Unicorn reports 3 unread messages.
        assertEquals(View.GONE, dot.visibility)
        Unicorn.setUnreadCount(3)
        idleUntil { dot.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, dot.visibility)

        main.findViewById<LinearLayout>(R.id.custom_service).performClick()
        idleUntil { Unicorn.lastConsultSource != null }
        // The consult is tagged with the home source title. The chat's user id is the backend id
        // of the logged-in phone, written as a string.
        assertEquals("首页", Unicorn.lastConsultSource.title)
        assertEquals("${BackendServer.user(phone)!!.id}", Unicorn.userInfo.userId)
    }

    @Test
    fun theBackKeyGoesToTheScreenThatInterceptsIt() {
        val main = mainScreen()
        var backs = 0
        // With back interception enabled, the back key goes to the listener exactly once and the
        // activity does not finish.
        main.setBackInterceptEnabled(true)
        main.setOnBackClickListener(object : OnBackClickListener {
            override fun onBackClick() {
                backs++
            }
        })
        main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(1, backs)
        assertFalse(main.isFinishing)
    }

    /** The shown dialog whose content holds [id], or null. */
    private fun dialogWith(id: Int) = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }

    @Test
    fun aUsersFirstHomeHandsOutTheNewUserCouponsInAPopupOnce() {
        // Marking the coupons as not yet granted makes this home visit count as the user's first.
        BackendServer.user(phone)!!.couponsGranted = false
        mainScreen()
        assertTrue(idleUntil { dialogWith(R.id.rl_coupon) != null })
        val popup = dialogWith(R.id.rl_coupon)!!
        val names = BackendServer.state.newUserCoupons.map { it.name }
        assertTrue(names.isNotEmpty())
        // Each coupon name is awaited separately, with frames run on every poll, because the
        // popup's list fills after the popup is shown.
        names.forEach { assertTrue(it, idleUntil { runFrames(2); it in visibleTexts(popup.window!!.decorView) }) }

        popup.dismiss()
        mainScreen()
        // A condition that never holds lets pending work run for the whole wait. Only then is the
        // absence of a popup on the second visit checked.
        idleUntil(1500) { false }
        assertEquals(null, dialogWith(R.id.rl_coupon))
    }

    @Test
    fun theUpdateCheckShowsOnlyANewerForcedVersion() {
        // Taken together, the cases need the running version to compare as 3.3.3. A newer version
        // that is not forced shows no dialog.
        BackendServer.state.version.recentVersion = "3.4.0"
        mainScreen()
        idleUntil { BackendServer.requests("client/queryClientForUpdate").isNotEmpty() }
        idleUntil(1000) { false }
        assertEquals("a newer optional version is not shown", null, dialogWith(R.id.tv_update_code))

        BackendServer.state.version.forceUpdate = 1
        mainScreen()
        assertTrue(idleUntil { dialogWith(R.id.tv_update_code) != null })
        // The dialog text is the target version after an arrow prefix, " --> 3.4.0".
        assertEquals(" --> 3.4.0", dialogWith(R.id.tv_update_code)!!.findViewById<TextView>(R.id.tv_update_code).text.toString())
        dialogWith(R.id.tv_update_code)!!.dismiss()

        // Compared part by part, 3.4 against 3.3.3 is decided at the second part, 4 over 3, so the
        // shorter string must still count as newer.
        BackendServer.state.version.recentVersion = "3.4"
        mainScreen()
        assertTrue("3.4 is newer than 3.3.3", idleUntil { dialogWith(R.id.tv_update_code) != null })
        dialogWith(R.id.tv_update_code)!!.dismiss()

        BackendServer.state.version.recentVersion = "3.3.3"
        mainScreen()
        idleUntil(1000) { false }
        assertEquals("the same version is not newer", null, dialogWith(R.id.tv_update_code))
    }

    @Test
    fun theWebPageTakesThePagesTitleHandsAppLinksOnAndAnswersItsScript() {
        val web = launch(Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java)
            .putExtra("url", "https://m.welvario.example/topic").putExtra("title", "活动")
            .putExtra("showRightIcon", true).putExtra("rightIconFunction", "share")) as WebActivity
        val view = web.findViewById<WebView>(R.id.web_view)
        val title = web.findViewById<TextView>(R.id.toolbar_title)
        val share = web.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.share)
        val chrome = shadowOf(view).webChromeClient

        // The toolbar follows page titles. The share item hides on the product-detail title. A
        // title that looks like an address is ignored, so the previous title stays.
        chrome.onReceivedTitle(view, "钻石小课堂")
        assertEquals("钻石小课堂", title.text.toString())
        assertTrue(share.isVisible)
        chrome.onReceivedTitle(view, "商品详情")
        assertFalse("no share on a product page", share.isVisible)
        chrome.onReceivedTitle(view, "m.welvario.example/topic")
        assertEquals("an address is not a title", "商品详情", title.text.toString())

        // A theia link is claimed by the web view client, which returns true, and handed on as the
        // data of a started intent.
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "theia://show?type=pdf"))
        assertEquals("theia://show?type=pdf", started().dataString)

        // The script bridge answers only for a page on the app's own host. After loading another
        // host, no JavaScript is evaluated within 500. After loading the app host, the evaluated
        // script carries the stored token.
        view.loadUrl("https://elsewhere.example/page")
        WebActivity.JsBridge(web).tyGetConfigData()
        assertFalse("a page a link led to gets no token", idleUntil(500) { shadowOf(view).lastEvaluatedJavascript != null })
        view.loadUrl("https://m.welvario.example/topic")
        WebActivity.JsBridge(web).tyGetConfigData()
        idleUntil { shadowOf(view).lastEvaluatedJavascript != null }
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains(TheiaStorage.getToken()))
        // toWithdrawal routes back to MainActivity with the withdrawal code.
        WebActivity.JsBridge(web).toWithdrawal()
        val main = started()
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("withdrawal", main.getStringExtra("code"))

        // Without a title extra the page still stays open and loads its url.
        val untitled = launch(Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java).putExtra("url", "https://m.welvario.example/a"))
        assertFalse("a page without a title opens", untitled.isFinishing)
        assertEquals("https://m.welvario.example/a", shadowOf(untitled.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun aTheiaLinkShowsThe360ViewSizedToTheScreenAndRefusesAnUnknownType() {
        // The inner url is encoded so that its own query survives inside the theia link.
        val link = "theia://show?type=360d&title=360°&url=" + Uri.encode("https://m.welvario.example/vision360.html?id=7")
        val show = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), ShowActivity::class.java))
        assertEquals("360°", show.findViewById<TextView>(R.id.toolbar_title).text.toString())
        // The 360 WebView is taken as the last child of root_view.
        val view = show.findViewById<LinearLayout>(R.id.root_view).let { it.getChildAt(it.childCount - 1) as WebView }
        val loaded = shadowOf(view).lastLoadedUrl
        // ShowActivity keeps the inner url, then adds a width parameter and config=true at the
        // end.
        assertTrue(loaded, loaded.startsWith("https://m.welvario.example/vision360.html?id=7&width=") && loaded.endsWith("&config=true"))

        // An unknown type is refused with a toast, and the activity finishes.
        val refused = launch(Intent(Intent.ACTION_VIEW, Uri.parse("theia://show?type=zip&url=x&title=t")).setClass(RuntimeEnvironment.getApplication(), ShowActivity::class.java))
        assertEquals("资源无效", ShadowToast.getTextOfLatestToast())
        assertTrue(refused.isFinishing)
    }

    @Test
    fun theCartChangesCountsDeletesLinesTotalsTheChosenOnesAndClearsTheInvalidOnes() {
        val userId = BackendServer.user(phone)!!.id
        val main = mainScreen(Intent().putExtra("index", 2))
        val list = main.findViewById<RecyclerView>(R.id.srv_goods)
        assertTrue(idleUntil { (list.adapter?.itemCount ?: 0) > 1 })
        runFrames()
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView
        // Row 0 is expected to be the line with the newest ctime, and its count is the base for
        // the checks that follow.
        val first = BackendServer.cart(userId).sortedByDescending { it.ctime }.first()
        val count = first.count

        // The plus button must raise the count both in the row and on the backend, for example
        // from 1 to 2.
        row(0).findViewById<View>(R.id.goods_add).performClick()
        assertTrue(idleUntil { runFrames(1); row(0).findViewById<TextView>(R.id.goods_number).text.toString() == "${count + 1}" })
        assertEquals(count + 1, BackendServer.cart(userId).first { it.id == first.id }.count)

        // Choosing the line makes the pay button show its count. The calculate request carries
        // only that line's id, and its JSON numbers are read as doubles.
        row(0).findViewById<View>(R.id.rl_goods_select).performClick()
        assertEquals("结算(${count + 1})", main.findViewById<TextView>(R.id.shop_to_pay).text.toString())
        assertTrue(idleUntil { main.findViewById<TextView>(R.id.shop_real_price).text.toString() != "¥0" })
        assertEquals(listOf(first.id.toDouble()), BackendServer.lastRequest("userShoppingCart/calculateShoppingCart")!!.data.get("ids").asJsonArray.map { it.asDouble })

        val valid = list.adapter!!.itemCount
        // Deleting row 1 shortens the adapter by exactly one.
        row(1).findViewById<View>(R.id.item_delete).performClick()
        assertTrue(idleUntil { list.adapter!!.itemCount == valid - 1 })
        val lines = BackendServer.cart(userId).size

        // Select-all followed by the clear-invalid button leaves the backend with as many lines as
        // the list held after the single delete, valid - 1.
        main.findViewById<View>(R.id.rl_all_select).performClick()
        main.findViewById<TextView>(R.id.delete_lose_goods).performClick()
        assertTrue(idleUntil { BackendServer.cart(userId).size < lines })
        assertEquals(valid - 1, BackendServer.cart(userId).size)
        // The reloaded lines start unchosen, so the button text has no count. Choosing all again
        // shows the sum of every line's count.
        assertTrue("the reloaded lines are not chosen", idleUntil { main.findViewById<TextView>(R.id.shop_to_pay).text.toString() == "结算" })
        main.findViewById<View>(R.id.rl_all_select).performClick()
        assertEquals("结算(${BackendServer.cart(userId).sumOf { it.count }})", main.findViewById<TextView>(R.id.shop_to_pay).text.toString())

        val deletes = BackendServer.requests("userShoppingCart/deleteShoppingCartInfo").size
        val last = list.adapter!!.itemCount - 1
        runFrames()
        // Between holdRequests and the call of what it returned, the last row's delete is tapped
        // twice. The row must go, and only one delete request must be sent for both taps.
        val held = holdRequests()
        repeat(2) { row(last).findViewById<View>(R.id.item_delete).performClick() }
        held()
        assertTrue("the last line goes", idleUntil { list.adapter!!.itemCount == last })
        assertEquals("one delete is sent for the two taps", deletes + 1, BackendServer.requests("userShoppingCart/deleteShoppingCartInfo").size)
    }

    @Test
    fun aLikeOnTheFeedCountsOnTheBackendAndInTheRowAndCanBeTakenBack() {
        val main = mainScreen(Intent().putExtra("index", 1))
        assertTrue(shows(main, "终于戴上了他求婚的戒指"))
        val feed = BackendServer.state.feeds.first { it.msgTitle == "终于戴上了他求婚的戒指" }
        val likes = feed.zanUserIds.size
        fun row() = row(main, "终于戴上了他求婚的戒指")!!

        // A like raises the row count and adds the user's id to the feed's liked ids.
        row().findViewById<View>(R.id.ll_praise).performClick()
        assertTrue(idleUntil { runFrames(1); row().findViewById<TextView>(R.id.zan_count).text.toString() == "${likes + 1}" })
        assertTrue(BackendServer.user(phone)!!.id in feed.zanUserIds)

        // A second tap takes the like back, so both the row and the backend return to the starting
        // count.
        row().findViewById<View>(R.id.ll_praise).performClick()
        assertTrue(idleUntil { runFrames(1); row().findViewById<TextView>(R.id.zan_count).text.toString() == "$likes" })
        assertEquals(likes, feed.zanUserIds.size)
    }

    @Test
    fun aNotificationCodeOrTheWithdrawalCodeOpensItsScreenInTheGraph() {
        // Reads the current destination of the nav controller in host_fragment.
        fun destination(main: MainActivity) =
            (main.supportFragmentManager.findFragmentById(R.id.host_fragment) as NavHostFragment).navController.currentDestination!!.id
        // Code 1042 in a payload lands on CollectionFragment.
        assertEquals(R.id.CollectionFragment, destination(mainScreen(Intent().putExtra("payload", """{"extUrl":"theia://push?code=1042"}"""))))
        // NavigationHelper's last jump time is set to 0 before the next navigation, as these tests
        // do before each navigation they need to go through.
        NavigationHelper.setLastJumpTime(0)
        assertEquals(R.id.WithdrawFragment, destination(mainScreen(Intent().putExtra("code", "withdrawal"))))
    }
}
