/*
 * Drives the white-diamond detail screen and the screens it opens, checking both the views and the
 * BackendServer state or requests each action leaves behind. Most tests begin with detail(), which
 * opens diamond 30001 from a notification payload and waits until its name is drawn, so later
 * lookups run against a loaded page. The booking tests share booking(), pickDay() and pickSlot().
 * The pickers only work once the booking form is showing, because they click its day and time
 * fields and then act on the latest dialog. The last test reaches the same detail from the home
 * page, the cart tab and the favourites.
 */
package com.welvario.app

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.config.DiamondConfig
import app.util.NavigationHelper
import app.coupon.dialog.CouponSelectDialog
import app.util.TheiaStorage
import backend.BackendServer
import backend.CartItem
import com.qiyukf.unicorn.api.Unicorn
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMMin
import com.welvario.app.callback.WebViewJsInterface
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.activity.ShowActivity
import com.welvario.app.ui.activity.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar

/** A white diamond's detail page, what it opens (booking, coupons, share) and the routes that reach it. */
class DiamondDetailTest : AppTest(loggedIn = true) {
    /**
     * Title of diamond 30001 as the detail draws it, with two spaces between parts; list rows
     * elsewhere use single spaces, as the route test's row texts show.
     */
    private val name = "圆形  1.01克拉  D色  VVS1"

    /** The detail of diamond [id], as a notification with code 1014 opens it. */
    private fun detail(id: Int = 30001): MainActivity {
        // Resets the last-jump time to 0 on every call, so the second detail() in the
        // customization test starts from the same navigation state as the first.
        NavigationHelper.setLastJumpTime(0)
        // $id is interpolated into the raw JSON string, so another id opens a different diamond
        // through the same code.
        val main = mainScreen(Intent().putExtra("payload", """{"extUrl":"theia://push?code=1014&id=$id"}"""))
        // The safe calls make a missing tv_name count as not ready, so frames keep running until
        // the page exists and its name is filled.
        assertTrue(idleUntil { runFrames(1); main.findViewById<TextView>(R.id.tv_name)?.text?.isNotEmpty() == true })
        return main
    }

    /**
     * Lets each call pick the view type at the call site, as in view<TextView>(R.id.tv_name); a
     * wrong type argument fails with a cast error there.
     */
    private fun <T : View> MainActivity.view(id: Int): T = findViewById(id)

    /**
     * Only the latest toast is read, so a check right after a click relies on that click having
     * shown a message of its own.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun aNotificationOpensTheDiamondWithItsPricesParametersCouponsBannerAndWebPart() {
        val main = detail()
        assertEquals(name, main.view<TextView>(R.id.tv_name).text.toString())
        assertEquals("52800", main.view<TextView>(R.id.tv_price).text.toString())
        // Worked number: the list price 52800 minus 300 off the user's over-3000 coupon gives the
        // after-coupon price 52500.
        assertEquals("the user's 满3000减300 coupon", "券后价¥52500", main.view<TextView>(R.id.sell_price).text.toString())
        assertTrue(shows(main, "钻石参数"))
        assertEquals("GIA 2141438171", row(main, "证书")!!.findViewById<TextView>(R.id.tv_value).text.toString())
        assertTrue(shows(main, "裸钻满减券"))
        assertTrue("a favourite already", main.view<ImageView>(R.id.iv_collection).isSelected)
        // Five is the seeded cart line count; the cart test expects 6 after adding this diamond.
        assertEquals("the cart's lines", "5", main.view<TextView>(R.id.tv_shop_count).text.toString())

        val web = main.view<WebView>(R.id.webview)
        assertEquals(DiamondConfig.getH5Url() + "#/diamonds/30001/detail", shadowOf(web).lastLoadedUrl)
        (shadowOf(web).getJavascriptInterface("androidInjected") as WebViewJsInterface).tyGetConfigData()
        // Calling tyGetConfigData on the androidInjected bridge asks for the config. The reply
        // must come back as evaluated JavaScript containing the stored token, so the wait checks
        // that text rather than a return value.
        assertTrue(idleUntil { shadowOf(web).lastEvaluatedJavascript?.contains(TheiaStorage.getToken()) == true })

        val banner = main.view<ViewPager>(R.id.banner_viewpager)
        assertEquals(3, banner.adapter!!.count)
        // The first WebView among the banner's attached children is taken as the 360 view.
        val view360 = (0 until banner.childCount).map { banner.getChildAt(it) }.first { it is WebView }
        // A down at 0 ms and an up at 10 ms on the same point make a tap rather than a drag, and
        // that tap starts ShowActivity.
        view360.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40f, 40f, 0))
        view360.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 40f, 40f, 0))
        val show = nextStartedIntent()!!
        assertEquals(ShowActivity::class.java.name, show.component!!.className)
        // The viewer gets type 360d, a video title, and a URL carrying the same diamond id 30001.
        assertEquals(listOf("360d", "视频", "https://m.welvario.example/vision360.html?id=30001"),
            listOf(show.getStringExtra("type"), show.getStringExtra("title"), show.getStringExtra("url")))
    }

    @Test
    fun theDiamondIsUnfavouredAndFavouredAgainPutInTheCartAndCompared() {
        val main = detail()
        val favourite = main.view<ImageView>(R.id.iv_collection)
        // The diamond starts as a favourite, so the first click removes it; the test waits for the
        // icon to deselect before reading the toast and the backend list.
        favourite.performClick()
        assertTrue(idleUntil { !favourite.isSelected })
        assertEquals("已取消收藏", toast())
        assertFalse(BackendServer.state.favoriteDiamonds.any { it.userId == userId && it.diamondId == 30001 })
        favourite.performClick()
        assertTrue(idleUntil { favourite.isSelected })
        assertEquals("收藏成功", toast())
        assertTrue(BackendServer.state.favoriteDiamonds.any { it.userId == userId && it.diamondId == 30001 })

        main.view<View>(R.id.diamond_shop).performClick()
        // Adding to the cart raises the badge from 5 to 6.
        assertTrue(idleUntil { main.view<TextView>(R.id.tv_shop_count).text.toString() == "6" })
        assertEquals("加入成功", toast())
        // prodType 2 with prodId 30001 picks out this diamond's line; single() also fails if the
        // add produced two lines.
        assertEquals(1, BackendServer.cart(userId).single { it.prodType == 2 && it.prodId == 30001 }.count)

        main.view<View>(R.id.iv_compare).performClick()
        // nextStartedIntent() hands out each started intent once, so the loop keeps the first
        // non-null one in web instead of asking again and losing it.
        var web: Intent? = null
        assertTrue(idleUntil { if (web == null) web = nextStartedIntent(); web != null })
        assertEquals(WebActivity::class.java.name, web!!.component!!.className)
        assertEquals(DiamondConfig.getH5Url() + "#/compared/user", web!!.getStringExtra("url"))
        assertTrue(BackendServer.state.compares.any { it.userId == userId && it.diamondId == 30001 })
    }

    @Test
    fun theDetailOpensCustomerServiceWithTheDiamondCardTheCartTheCommentsAndTheCustomizationTypes() {
        val main = detail()
        main.view<View>(R.id.rl_custom_service).performClick()
        // Opening customer service records a consult source whose title names the detail page and
        // whose product card carries the diamond's title.
        assertEquals("详情页", Unicorn.lastConsultSource.title)
        assertEquals(name, Unicorn.lastConsultSource.productDetail.title)

        tap(main.view(R.id.diamond_go_shop))
        // The shop and community pages receive the flags showArrow and isFromDetail in their
        // arguments, and back from each must return to this detail.
        assertTrue(idleUntil { main.nav().currentDestination!!.id == R.id.ShopFragment })
        assertTrue(main.nav().currentBackStackEntry!!.arguments!!.getBoolean("showArrow"))
        main.onBackPressed()
        assertTrue(shows(main, name))
        tap(main.view(R.id.find_layout))
        assertTrue(idleUntil { main.nav().currentDestination!!.id == R.id.CommunityFragment })
        assertTrue(main.nav().currentBackStackEntry!!.arguments!!.getBoolean("isFromDetail"))
        main.onBackPressed()
        assertTrue(shows(main, name))

        tap(main.view(R.id.diamond_customization))
        // The latest dialog is the customization type chooser; the exclusive type opens the
        // customization flow and stores this diamond in TheiaStorage.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_type_exclusive))
        assertTrue(idleUntil { main.nav().currentDestination!!.id == R.id.CustomizationContainerFragment })
        assertEquals("the diamond goes with it", 30001, TheiaStorage.getDiamondData()!!.id)
        assertTrue(shows(main, "已选钻石"))

        // A second detail() is needed because the first activity now sits inside the customization
        // flow; the individuation type then opens its own container.
        val second = detail()
        tap(second.view(R.id.diamond_customization))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_type_individuation))
        assertTrue(idleUntil { second.nav().currentDestination!!.id == R.id.IndividuationContainerFragment })
    }

    // ── Booking a viewing ────────────────────────────────────────────────────────────────────

    private fun booking(): MainActivity {
        val main = detail()
        tap(main.view(R.id.tv_bespeak))
        // The address shown is the first seeded store's; with no stores the field stays empty, as
        // the no-store test checks.
        assertTrue(shows(main, "深圳市南山区海岸城购物中心 3 楼 W 钻石体验店"))
        return main
    }

    /**
     * Calendar.add rolls over month and year ends, so day(1) on the last day of a month falls on
     * the first of the next.
     */
    private fun day(plusDays: Int): Calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, plusDays) }

    /** Picks the day [plusDays] from today in the booking's date picker. */
    private fun MainActivity.pickDay(plusDays: Int) {
        view<View>(R.id.bespeak_day).performClick()
        val picker = ShadowDialog.getLatestDialog().window!!.decorView
        // Searches the dialog's view tree depth-first and returns the first DatePicker found, or
        // null if the tree holds none.
        fun find(v: View): DatePicker? = v as? DatePicker ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val date = day(plusDays)
        // Calendar.MONTH is zero-based, as is updateDate's month argument, so the values pass
        // straight through.
        find(picker)!!.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
        textView(picker, "确定")!!.performClick()
    }

    private fun MainActivity.pickSlot(slot: String) {
        view<View>(R.id.bespeak_time).performClick()
        // Slots are matched by their exact text in the latest dialog, such as 14点-15点.
        textView(ShadowDialog.getLatestDialog().window!!.decorView, slot)!!.performClick()
    }

    @Test
    fun aViewingIsBookedForTheDiamondAtTheFirstStore() {
        val main = booking()
        assertEquals(name, main.view<TextView>(R.id.bespeak_diamond_attr).text.toString())
        assertEquals("¥52800", main.view<TextView>(R.id.bespeak_diamond_price).text.toString())
        main.pickDay(1)
        main.pickSlot("14点-15点")
        main.view<EditText>(R.id.bespeak_name).setText("林晓雨")
        main.view<EditText>(R.id.bespeak_tel).setText("13800138000")
        main.view<EditText>(R.id.bespeak_remark).setText("想看看火彩")
        main.view<View>(R.id.commit_bespeak).performClick()

        assertTrue(shows(main, "约看订单"))
        // single() also proves that only one appointment was stored.
        val booked = BackendServer.state.appointments.single()
        // The stored date is tomorrow formatted yyyy-MM-dd; prodId is turned into a string so the
        // whole record compares as one list.
        assertEquals(listOf("30001", "深圳市南山区海岸城购物中心 3 楼 W 钻石体验店", SimpleDateFormat("yyyy-MM-dd").format(day(1).time), "14点-15点", "林晓雨", "13800138000", "想看看火彩"),
            listOf("${booked.prodId}", booked.storeAddress, booked.appointmentDate, booked.appointmentTimePart, booked.userName, booked.phone, booked.userContent))

        tap(main.view(R.id.look_bespeak))
        // The look button opens the reservation list web page, and continue returns to the home
        // destination.
        assertEquals(DiamondConfig.getH5Url() + "#/reservation/list", nextStartedIntent()!!.getStringExtra("url"))
        main.view<View>(R.id.continue_bespeak).performClick()
        assertTrue(idleUntil { main.nav().currentDestination!!.id == R.id.MainFragment })
    }

    @Test
    fun withNoStoreTheBookingOpensWithoutAnAddress() {
        // Clearing the stores before the detail opens leaves the store query with nothing to
        // return.
        BackendServer.state.stores.clear()
        val main = detail()
        tap(main.view(R.id.tv_bespeak))
        assertTrue(idleUntil { BackendServer.requests("appointment/queryAppointStore").isNotEmpty() })
        // Waits first for the store query to be sent and then for outstanding requests to finish,
        // so the empty address is read after the reply has been handled.
        awaitRequests()
        assertTrue(shows(main, "¥52800"))
        assertEquals("", main.view<TextView>(R.id.bespeak_address_name).text.toString())
    }

    @Test
    fun theBookingAsksForADayFromTomorrowThenASlotANameAndAPhoneInThatOrder() {
        val main = booking()
        val commit = main.view<View>(R.id.commit_bespeak)
        // Each refusal is read from the latest toast; every message differs, so a stale toast from
        // the previous step fails the check.
        fun refused(message: String) {
            commit.performClick()
            assertEquals(message, toast())
        }
        refused("请先选择预约日期")
        main.pickDay(0)
        // Today is refused with its own message, so the day check rejects dates before tomorrow
        // and not only a missing date.
        refused("预约日期不能早于明天")
        main.pickDay(1)
        refused("请先选择预约时段")
        main.pickSlot("10点-11点")
        refused("请先填写预约人")
        main.view<EditText>(R.id.bespeak_name).setText("林晓雨")
        // The phone is never filled in, so the form never passes and no apply request may reach
        // the backend.
        refused("请先填写联系方式")
        assertTrue(BackendServer.requests("appointment/applyAppointment").isEmpty())
    }

    // ── Coupons and sharing ──────────────────────────────────────────────────────────────────

    @Test
    fun theCouponsOfTheDiamondAreListedAndOneIsClaimed() {
        val main = detail()
        tap(main.view(R.id.rl_coupon))
        // The dialog appears only after the coupon list loads, so the wait checks the dialog's
        // type rather than accepting any latest dialog.
        assertTrue("shown once loaded", idleUntil { ShadowDialog.getLatestDialog() is CouponSelectDialog })
        val request = BackendServer.lastRequest("coupon/queryProdCouponList")!!.data
        assertEquals(listOf(2, 30001), listOf(request.get("categoryId").asInt, request.get("id").asInt))
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        fun coupon(title: String) = row(dialog, title)!!
        assertTrue(textView(dialog, "店铺优惠券") != null && textView(dialog, "全场优惠券") != null)
        // A visible label marks a coupon the user already holds; the diamond coupon starts without
        // one.
        assertEquals("claimed before", View.VISIBLE, coupon("会员满减券").findViewById<View>(R.id.coupon_item_label).visibility)
        assertEquals(View.GONE, coupon("裸钻满减券").findViewById<View>(R.id.coupon_item_label).visibility)

        coupon("裸钻满减券").findViewById<View>(R.id.coupon_item_receive).performClick()
        assertTrue(idleUntil { runFrames(1); coupon("裸钻满减券").findViewById<View>(R.id.coupon_item_label).visibility == View.VISIBLE })
        // Claiming adds a user coupon from template 601 with status 0, and the row's label becomes
        // visible after a redraw.
        assertTrue(BackendServer.state.userCoupons.any { it.userId == userId && it.templateId == 601 && it.couponStatus == 0 })
    }

    @Test
    fun theDiamondIsSharedAsAMiniProgramPage() {
        val main = detail()
        tap(main.view(R.id.iv_shared))
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.share_weChat).performClick()
        val mini = ShareAction.shared.last()
        assertEquals(SHARE_MEDIA.WEIXIN, mini.platform)
        // The mini-program path carries type 2 and id 30001, with shape and attrs left empty.
        assertEquals("/pagesCommodity/details/details?type=2&id=30001&shape=&attrs=", (mini.media as UMMin).path)
        // The title joins the name and the after-coupon price 52500, not the list price 52800.
        assertEquals("$name  ¥52500", (mini.media as UMMin).title)
    }

    // ── Routes to the detail ─────────────────────────────────────────────────────────────────

    @Test
    fun aDiamondOnTheHomeSubjectsInTheCartAndAmongTheFavouritesOpensItsDetail() {
        fun opens(main: MainActivity, text: String, detailName: String) {
            // Rows are bound only after frames run, so each poll draws one frame before looking
            // for the text.
            assertTrue(idleUntil { runFrames(1); row(main, text) != null })
            tap(row(main, text)!!)
            assertTrue(shows(main, detailName))
            assertEquals(R.id.BareDiamondDetailFragment, main.nav().currentDestination!!.id)
        }
        opens(mainScreen(), "圆形 0.52克拉 E色 VS1", "圆形  0.52克拉  E色  VS1")

        // A cart line is added so that the cart tab, at index 2, lists the 0.52 carat diamond.
        BackendServer.state.cart.add(CartItem(3100, userId, 2, 30002, 0, 1, "", "", "2099-01-01 00:00:00"))
        opens(mainScreen(Intent().putExtra("index", 2)), "圆形 0.52克拉", "圆形  0.52克拉  E色  VS1")

        val mine = mainScreen(Intent().putExtra("index", 3))
        // Index 3 opens the Mine tab, whose favourites row leads to the list that holds diamond
        // 30001.
        assertTrue(idleUntil { runFrames(1); row(mine, "收藏") != null })
        tap(row(mine, "收藏")!!)
        opens(mine, "圆形 1.01克拉", name)
    }
}
