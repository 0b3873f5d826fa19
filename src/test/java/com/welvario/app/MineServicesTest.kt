/*
 * Exercises the Mine tab's service pages inside MainActivity against BackendServer data. These are
 * coupons and their tabs, points, favourites, withdrawal with its accounts and confirm popups, and
 * the counselor QR page. openFromMine opens the Mine tab at index 3 and waits for the named row to
 * appear. It then sets NavigationHelper's last jump time to 0 and taps the row. withdrawal()
 * instead opens its page from the withdrawal code. Tests often edit BackendServer.state for the
 * logged-in user first. They then check the shown texts, toasts and backend records after each
 * tap. settled waits until a paged list reports no more pages, and tests call it before switching
 * tabs or comparing list contents.
 */
package com.welvario.app

import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.DiamondConfig
import app.util.NavigationHelper
import backend.BackendServer
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.google.android.material.tabs.TabLayout
import com.lxj.xpopup.impl.ConfirmPopupView
import com.welvario.app.bean.CollectionBean
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.activity.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The Mine tab's services: coupons, points, favourites, withdrawal and the exclusive counselor. */
class MineServicesTest : AppTest(loggedIn = true) {
    /** Opens the Mine tab and taps its entry titled [title], as a person would. */
    private fun openFromMine(title: String): MainActivity {
        val main = mainScreen(Intent().putExtra("index", 3))
        // Frames are run on every poll, since the Mine rows appear only once the tab has been laid
        // out.
        assertTrue("the mine tab lists $title", idleUntil { runFrames(2); row(main, title) != null })
        // Set to 0 right before the tap, as before every navigation tap in these tests.
        NavigationHelper.setLastJumpTime(0)
        row(main, title)!!.performClick()
        runFrames()
        return main
    }

    /**
     * A typed findViewById; the call site's type argument chooses T.
     */
    private fun <T : View> MainActivity.view(id: Int): T = findViewById(id)

    /** Waits until the list [id] has loaded all its pages (its load-more says there is no more). */
    private fun settled(activity: MainActivity, id: Int) = assertTrue(idleUntil {
        // A frame is run on each poll so that the adapter's load-more status can move on to End.
        runFrames(1)
        (activity.view<RecyclerView>(id).adapter as BaseQuickAdapter<*, *>).loadMoreModule.loadMoreStatus == LoadMoreStatus.End
    })

    private fun toast() = ShadowToast.getTextOfLatestToast()

    // ── Coupons ──────────────────────────────────────────────────────────────────────────────

    @Test
    fun theCouponsTabsListTheUsersUnusedUsedAndExpiredCoupons() {
        val mine = mainScreen(Intent().putExtra("index", 3))
        // The Mine row's number must be 2, the count of usable coupons for this user.
        assertTrue("the mine tab counts the usable coupons", idleUntil { runFrames(2); row(mine, "优惠券")?.findViewById<TextView>(R.id.tv_num)?.text?.toString() == "2" })
        val main = openFromMine("优惠券")
        assertTrue(shows(main, "我的优惠券"))
        assertTrue(shows(main, "会员满减券"))
        assertTrue(shows(main, "生日红包"))
        // A coupon past its last day is not listed under the unused tab; it turns up under the
        // third tab instead.
        assertFalse("a coupon past its last day is not usable", "春季满减券" in visibleTexts(main.window.decorView))
        settled(main, R.id.rv_coupon)

        val tabs = main.view<TabLayout>(R.id.coupon_tab)
        assertEquals(listOf("未使用", "已使用", "已失效"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        (tabs.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        assertTrue(shows(main, "新人无门槛券"))
        assertFalse("会员满减券" in visibleTexts(main.window.decorView))
        settled(main, R.id.rv_coupon)
        (tabs.getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        assertTrue(shows(main, "春季满减券"))
        // Each tab sends queryCouponByCriteria with its own status, in tab order 1, 2 and 3.
        assertEquals(listOf("1", "2", "3"), BackendServer.requests("coupon/queryCouponByCriteria").map { it.data.get("status").asString }.distinct())
    }

    @Test
    fun aCouponShowsItsValueAndConditionUnfoldsItsRuleAndItsUseButtonGoesWhereItsCodeSays() {
        val main = openFromMine("优惠券")
        assertTrue(shows(main, "生日红包"))
        val fullReduction = row(main, "会员满减券")!!
        // The full-reduction coupon shows the amount 300 and a 3000 minimum, along with its range
        // and its period.
        assertEquals("300", fullReduction.findViewById<TextView>(R.id.coupon_item_amount).text.toString())
        assertEquals("满3000可用", fullReduction.findViewById<TextView>(R.id.coupon_item_requirement).text.toString())
        assertEquals("适用范围：全场通用", fullReduction.findViewById<TextView>(R.id.coupon_item_range).text.toString())
        assertEquals("2024-04-01-2099-12-31", fullReduction.findViewById<TextView>(R.id.coupon_item_time).text.toString())
        // A coupon with no minimum shows the no-threshold text in place of a minimum.
        assertEquals("无门槛", row(main, "生日红包")!!.findViewById<TextView>(R.id.coupon_item_requirement).text.toString())

        val rule = fullReduction.findViewById<TextView>(R.id.coupon_item_rule)
        // The rule text starts GONE. One tap unfolds it, and a second tap on the row, looked up
        // again, folds it.
        assertEquals(View.GONE, rule.visibility)
        fullReduction.findViewById<View>(R.id.ll_use_rule).performClick()
        runFrames()
        assertTrue(shows(main, "满 3000 元可用"))
        row(main, "会员满减券")!!.findViewById<View>(R.id.ll_use_rule).performClick()
        runFrames()
        assertFalse("a second tap folds it", "满 3000 元可用" in visibleTexts(main.window.decorView))

        // The use button routes by the coupon's code, and for this coupon it starts MainActivity.
        row(main, "生日红包")!!.findViewById<View>(R.id.coupon_item_use).performClick()
        val home = nextStartedIntent()!!
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertEquals("code 101 is the home tab", 0, home.getIntExtra("index", -1))
    }

    @Test
    fun theUsedAndExpiredCouponsCannotBeUsedAndTheInstructionsOpenFromTheToolbar() {
        val main = openFromMine("优惠券")
        assertTrue(shows(main, "会员满减券"))
        settled(main, R.id.rv_coupon)
        val tabs = main.view<TabLayout>(R.id.coupon_tab)
        (tabs.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        assertTrue(shows(main, "新人无门槛券"))
        val used = row(main, "新人无门槛券")!!
        // In the used tab, the use button is hidden and the used label shows instead.
        assertEquals(View.GONE, used.findViewById<View>(R.id.coupon_item_use).visibility)
        assertEquals(View.VISIBLE, used.findViewById<View>(R.id.coupon_item_label).visibility)

        // toolbar_right opens the instructions, whose numbered rules are checked by their first
        // prefix.
        main.view<TextView>(R.id.toolbar_right).performClick()
        assertTrue(shows(main, "使用说明"))
        assertTrue(visibleTexts(main.window.decorView).any { it.startsWith("1、一笔订单") })
    }

    @Test
    fun aUserWithNoCouponsOfAKindSeesTheEmptyText() {
        // Drops the user's coupons with couponStatus 1. The first tab still lists a coupon, while
        // the used tab is left empty.
        BackendServer.state.userCoupons.removeAll { it.userId == userId && it.couponStatus == 1 }
        val main = openFromMine("优惠券")
        assertTrue(shows(main, "会员满减券"))
        settled(main, R.id.rv_coupon)
        ((main.view<TabLayout>(R.id.coupon_tab)).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        assertTrue(shows(main, "暂无已用优惠券～"))
    }

    // ── Points ───────────────────────────────────────────────────────────────────────────────

    @Test
    fun thePointsPageShowsTheTotalAndEachChangeWithItsSign() {
        val main = openFromMine("积分")
        assertTrue(shows(main, "订单完成"))
        assertEquals("1200", main.view<TextView>(R.id.integral_total).text.toString())
        // Gains show with a plus sign and spends with a minus sign.
        assertEquals("+1000", row(main, "订单完成")!!.findViewById<TextView>(R.id.tv_integral_number).text.toString())
        assertEquals("-200", row(main, "积分兑换")!!.findViewById<TextView>(R.id.tv_integral_number).text.toString())
        val list = main.view<RecyclerView>(R.id.rv_integral)
        // The first row is the newest record, the points exchange.
        assertEquals("newest first", "积分兑换", visibleTexts(list.getChildAt(0))[0])
        // The adapter holds one row more than the user's point records.
        assertEquals(BackendServer.state.integralRecords.count { it.userId == userId }, list.adapter!!.itemCount - 1)

        // Back from the points page returns to the Mine tab.
        main.view<View>(R.id.iv_back).performClick()
        assertTrue("back on the mine tab", shows(main, "林晓雨"))
    }

    @Test
    fun theTabsComeBackFromAServicePageOnceTheHomeTabWasShown() {
        val main = mainScreen()
        // Waits until the home tab has loaded its special product list. Only then does it switch
        // to Mine and open points with a tap, checking that back still lands on the Mine tab.
        assertTrue(idleUntil { BackendServer.requests("prod/getSpecialProdList").isNotEmpty() })
        main.view<View>(R.id.navigation_mine).performClick()
        assertTrue(idleUntil { runFrames(2); row(main, "积分") != null })
        tap(row(main, "积分")!!)
        assertTrue(shows(main, "订单完成"))
        main.view<View>(R.id.iv_back).performClick()
        assertTrue("back on the mine tab", shows(main, "林晓雨"))
    }

    @Test
    fun aUserWithoutPointsChangesSeesTheEmptyText() {
        // With no point records at all, the empty text shows.
        BackendServer.state.integralRecords.clear()
        val main = openFromMine("积分")
        assertTrue(shows(main, "暂无积分"))
    }

    // ── Favourites ───────────────────────────────────────────────────────────────────────────

    @Test
    fun theFavouritesListTheUsersProductsAndMarkTheOnesOffSale() {
        val main = openFromMine("收藏")
        assertTrue(shows(main, "我的收藏"))
        assertTrue(shows(main, "心形粉钻项链"))
        assertTrue(shows(main, "誓约 铂金对戒"))
        val lapsed = row(main, "2023 限定 雪花钻戒")!!
        // A favourite that is off sale shows the lapsed mark and hides its price. Tapping it gives
        // the lapsed toast.
        assertEquals(View.VISIBLE, lapsed.findViewById<View>(R.id.collection_lose_efficacy).visibility)
        assertEquals(View.GONE, lapsed.findViewById<View>(R.id.ll_collection_price).visibility)

        lapsed.performClick()
        assertEquals("当前商品已失效", toast())
    }

    @Test
    fun deletingAFavouriteRemovesItOnTheBackendAndFromTheList() {
        val main = openFromMine("收藏")
        assertTrue(shows(main, "心形粉钻项链"))
        val before = BackendServer.state.favorites.count { it.userId == userId }

        // Deleting removes the row from view and product 105 from the user's backend favourites,
        // and leaves the other favourites listed.
        row(main, "心形粉钻项链")!!.findViewById<View>(R.id.item_delete).performClick()
        assertTrue(idleUntil { runFrames(2); "心形粉钻项链" !in visibleTexts(main.window.decorView) })
        assertEquals(before - 1, BackendServer.state.favorites.count { it.userId == userId })
        assertFalse(BackendServer.state.favorites.any { it.userId == userId && it.prodId == 105 })
        assertTrue(shows(main, "誓约 铂金对戒"))
    }

    @Test
    fun afterADeleteAnotherFavouritesDetailComesBackToTheRest() {
        val main = openFromMine("收藏")
        settled(main, R.id.rv_collection)
        row(main, "心形粉钻项链")!!.findViewById<View>(R.id.item_delete).performClick()
        assertTrue(idleUntil { runFrames(2); "心形粉钻项链" !in visibleTexts(main.window.decorView) })
        // Captures the product ids that remain after the delete. After visiting another
        // favourite's detail and backing out, the reloaded list must hold exactly those ids, so
        // the deleted one does not return.
        val list = { (main.view<RecyclerView>(R.id.rv_collection).adapter as BaseQuickAdapter<*, *>).data.map { (it as CollectionBean).prodId } }
        val rest = list()

        tap(row(main, "誓约 铂金对戒")!!)
        assertTrue(idleUntil { main.nav().currentDestination!!.id == R.id.GeneralDetailFragment })
        main.onBackPressed()
        assertTrue(shows(main, "我的收藏"))
        settled(main, R.id.rv_collection)
        assertEquals(rest, list())
        assertTrue(shows(main, "誓约 铂金对戒"))
    }

    @Test
    fun aFavouriteDiamondJoinsTheComparisonAndOpensTheComparisonPage() {
        val main = openFromMine("收藏")
        assertTrue(shows(main, "圆形 1.01克拉"))
        val diamond = row(main, "圆形 1.01克拉")!!
        // The diamond row joins colour, clarity, cut and fluorescence into one line and shows its
        // price. Only diamond rows show the compare button.
        assertEquals("D色 VVS1净度 EX切工 N荧光", diamond.findViewById<TextView>(R.id.collection_content).text.toString())
        assertEquals("52800", diamond.findViewById<TextView>(R.id.collection_price).text.toString())
        assertEquals("only a diamond can be compared", View.GONE, row(main, "誓约 铂金对戒")!!.findViewById<View>(R.id.collection_join_contrast).visibility)

        diamond.findViewById<View>(R.id.collection_join_contrast).performClick()
        var web: Intent? = null
        // The started intent is polled rather than read at once, and the first one found is kept.
        assertTrue(idleUntil { if (web == null) web = nextStartedIntent(); web != null })
        assertEquals(WebActivity::class.java.name, web!!.component!!.className)
        assertEquals(DiamondConfig.getH5Url() + "#/compared/user", web!!.getStringExtra("url"))
        assertEquals("我的对比", web!!.getStringExtra("title"))
        // The tap adds diamond 30001 to the user's comparisons and opens the comparison page under
        // the H5 base.
        assertEquals(listOf(30001), BackendServer.state.compares.filter { it.userId == userId }.map { it.diamondId })
    }

    @Test
    fun aUserWithoutFavouritesSeesTheEmptyText() {
        // Both the product favourites and the diamond favourites are cleared before the empty text
        // can show.
        BackendServer.state.favorites.removeAll { it.userId == userId }
        BackendServer.state.favoriteDiamonds.removeAll { it.userId == userId }
        val main = openFromMine("收藏")
        assertTrue(shows(main, "还没有收藏过商品哟，快去看看吧～"))
    }

    // ── Withdrawal ───────────────────────────────────────────────────────────────────────────

    /** The withdrawal page, as the web page's toWithdrawal link opens it. */
    private fun withdrawal(): MainActivity {
        val main = mainScreen(Intent().putExtra("code", "withdrawal"))
        // The page counts as ready once the user's account row shows.
        assertTrue(shows(main, "lin.xiaoyu@example.com"))
        return main
    }

    /** The confirm popup on the screen, or null. */
    private fun popup(activity: MainActivity) = activity.findViewById<ViewGroup>(android.R.id.content).let { root ->
        (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<ConfirmPopupView>().lastOrNull()
    }

    @Test
    fun aWithdrawalSendsTheBalanceToTheChosenAccountAndOpensTheRecords() {
        val main = withdrawal()
        assertTrue(shows(main, "提现"))
        val confirm = main.view<TextView>(R.id.confirm_withdraw)
        // With accounts listed but none chosen, confirm shows no popup.
        assertEquals(View.VISIBLE, confirm.visibility)
        confirm.performClick()
        assertEquals("no account chosen, no popup", null, popup(main))

        // Choosing the account row and confirming the popup moves to the records page, which shows
        // the applied amount 268.5 and a -120 record.
        row(main, "林晓雨")!!.performClick()
        runFrames()
        confirm.performClick()
        val ask = popup(main)!!
        assertEquals("提现确认", ask.titleTextView.text.toString())
        NavigationHelper.setLastJumpTime(0)
        ask.confirmTextView.performClick()
        assertTrue(shows(main, "申请提现"))
        assertTrue(shows(main, "¥268.5"))
        assertTrue(shows(main, "-120"))

        // The new transfer goes to account 8001 for the whole 268.5, and the user's balance drops
        // to 0.
        val applied = BackendServer.state.transfers.last()
        assertEquals(8001L, applied.accountId)
        assertEquals(268.5, applied.amount, 0.001)
        assertEquals(0.0, BackendServer.state.withdrawBalances.first { it.userId == userId }.amount, 0.001)

        NavigationHelper.setLastJumpTime(0)
        // Back from the records returns to the withdrawal page. The title is checked only after a
        // full 1000 wait, to show that it stays there.
        main.onBackPressed()
        idleUntil(1000) { false }
        assertEquals("back on the withdrawal, and there it stays", "提现", main.view<TextView>(R.id.toolbar_title).text.toString())
    }

    @Test
    fun aWithdrawalWithNothingToWithdrawIsRefusedAndTheRecordsStayEmpty() {
        // With no balance and no transfers, confirming ends in a refusal toast and records
        // nothing.
        BackendServer.state.withdrawBalances.clear()
        BackendServer.state.transfers.clear()
        val main = withdrawal()
        row(main, "林晓雨")!!.performClick()
        main.view<TextView>(R.id.confirm_withdraw).performClick()
        popup(main)!!.confirmTextView.performClick()
        assertTrue(idleUntil { toast() == "暂无可提现金额" })
        assertTrue(BackendServer.state.transfers.isEmpty())

        NavigationHelper.setLastJumpTime(0)
        // toolbar_right opens the records page, which here shows its empty text.
        main.view<TextView>(R.id.toolbar_right).performClick()
        assertTrue(shows(main, "还没有提现明细哦～"))
    }

    @Test
    fun addingAnAccountChecksTheFieldsDropsTheSpacesAndListsTheNewAccount() {
        val main = withdrawal()
        row(main, "林晓雨")!!.performClick()
        NavigationHelper.setLastJumpTime(0)
        main.view<View>(R.id.ll_add_account).performClick()
        assertTrue(shows(main, "添加支付宝账号"))
        val name = main.view<EditText>(R.id.et_name)
        val account = main.view<EditText>(R.id.et_account)
        val add = main.view<TextView>(R.id.confirm_add)

        // The fields are checked in order, name first and then account, each with its own toast.
        add.performClick()
        assertEquals("请先填写姓名", toast())
        name.setText("张 三 ")
        assertEquals(View.VISIBLE, main.view<View>(R.id.iv_name_close).visibility)
        add.performClick()
        assertEquals("请先填写账号", toast())
        account.setText("wrong")
        // Each field's close icon clears that field.
        main.view<View>(R.id.iv_account_close).performClick()
        assertEquals("", account.text.toString())
        // Spaces are dropped from both fields: a name with spaces between its characters and an
        // account with a leading space are stored without them.
        account.setText(" zhang.san@example.com")
        add.performClick()

        assertTrue(idleUntil { toast() == "添加成功" })
        val added = BackendServer.state.financialAccounts.last()
        assertEquals("张三", added.name)
        assertEquals("zhang.san@example.com", added.account)
        assertEquals(userId, added.userId)
        // After a successful add, the page reloads with the new account. The reloaded list again
        // has no account chosen, so confirm shows no popup.
        assertTrue("back on the withdrawal page, reloaded", shows(main, "zhang.san@example.com"))
        main.view<TextView>(R.id.confirm_withdraw).performClick()
        assertEquals("the reloaded list has no account chosen, no popup", null, popup(main))
    }

    @Test
    fun deletingAnAccountAsksFirstThenRemovesIt() {
        val main = withdrawal()
        // Deleting asks through a confirm popup first.
        row(main, "林晓雨")!!.findViewById<View>(R.id.delete_account).performClick()
        val ask = popup(main)!!
        assertEquals("账号删除确认", ask.titleTextView.text.toString())
        ask.confirmTextView.performClick()

        assertTrue(idleUntil { toast() == "删除成功" })
        // On confirm, the backend account 8001 stays in the list with status 9. With no account
        // left, the confirm button hides and the account row is gone.
        assertEquals(9, BackendServer.state.financialAccounts.first { it.id == 8001L }.status)
        assertTrue(idleUntil { runFrames(1); main.view<TextView>(R.id.confirm_withdraw).visibility == View.GONE })
        assertFalse("lin.xiaoyu@example.com" in visibleTexts(main.window.decorView))
    }

    // ── Exclusive counselor ──────────────────────────────────────────────────────────────────

    @Test
    fun theCounselorPageShowsTheClerksQrCodeAndSavesItAsAPicture() {
        val main = openFromMine("专属顾问")
        assertTrue(shows(main, "保存二维码"))
        val code = main.view<ImageView>(R.id.code_img)
        // The page queries the clerk exactly once and shows the QR code as the image's drawable.
        assertTrue("the QR code of the user's clerk is shown", idleUntil { code.drawable != null })
        assertEquals(1, BackendServer.requests("userfront/querySalesInfo").size)

        // Saving writes to the app's external pictures directory, or to filesDir when that is
        // null.
        val pictures = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: main.filesDir
        val before = pictures.listFiles()?.size ?: 0
        main.view<View>(R.id.save_code).performClick()
        // The save is given a longer wait of 10000, and must leave exactly one more file than
        // before.
        assertTrue(idleUntil(10000) { toast() == "保存成功" })
        assertEquals(before + 1, pictures.listFiles()!!.size)
    }

    @Test
    fun aCounselorPageWithoutAClerkHasNothingToSave() {
        // A salesId of 0 leaves the user without a clerk.
        BackendServer.user(phone)!!.salesId = 0
        val main = openFromMine("专属顾问")
        assertTrue(shows(main, "保存二维码"))
        // After the query, the short waits let any load or save finish. Then no image is set and
        // the save tap gives no success toast.
        assertTrue(idleUntil { BackendServer.requests("userfront/querySalesInfo").isNotEmpty() })
        idleUntil(500) { false }
        main.view<View>(R.id.save_code).performClick()
        idleUntil(500) { false }
        assertEquals(null, main.view<ImageView>(R.id.code_img).drawable)
        assertFalse(ShadowToast.getTextOfLatestToast() == "保存成功")
    }
}
