/*
 * Robolectric UI tests that drive the plans list, a plan's detail, the exclusive, personalised and
 * guided customization flows and post publishing as a logged-in user, checking both what the
 * screens show and what lands in BackendServer.state and its recorded requests. Private helpers
 * open a screen the way a user would and return the MainActivity; each test then taps views and
 * waits with idleUntil, advancing frames so that asynchronous loads, dialogs and navigation can
 * settle. Flows that read earlier choices from TheiaStorage are seeded before the screen opens,
 * because the container or step reads storage when it starts. Plan ids such as 601 and 701,
 * diamond 30002 and setting sku 10701 at 3999 come from the server's preloaded state, and several
 * expected prices are derived from them.
 */
package com.welvario.app

import android.content.Intent
import android.app.Activity
import android.net.Uri
import android.view.KeyEvent
import androidx.recyclerview.widget.RecyclerView
import com.welvario.app.ui.fragment.MainFragment
import com.welvario.app.ui.fragment.find.PublishFragment
import com.yalantis.ucrop.UCrop
import java.io.File
import org.robolectric.Shadows.shadowOf
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.util.NavigationHelper
import app.util.TheiaStorage
import backend.BackendServer
import com.welvario.app.ui.activity.MainActivity
import com.google.gson.Gson
import com.welvario.app.bean.DiamondDialogBean
import com.welvario.app.bean.DiamondSearchBean
import com.welvario.app.bean.DiamondParamBean
import com.welvario.app.bean.IntellectDataBean
import com.welvario.app.bean.SelectBean
import com.welvario.app.ui.adapter.PriceRangeAdapter
import com.welvario.app.bean.SkuList
import com.welvario.app.ui.adapter.GeneralAdapter
import com.welvario.app.ui.fragment.home.BareDiamondDetailFragment
import com.welvario.app.ui.fragment.home.CustomizationContainerFragment
import com.welvario.app.ui.fragment.home.DiamondPatternDetailFragment
import com.welvario.app.ui.fragment.home.IndividuationContainerFragment
import com.welvario.app.ui.fragment.home.IndividuationOneFragment
import backend.LooseDiamond
import com.welvario.app.ui.adapter.RecommendDiamondAdapter
import com.welvario.app.ui.fragment.home.IntellectFiveFragment
import com.welvario.app.ui.fragment.home.IntellectFourFragment
import com.welvario.app.ui.fragment.home.IntellectLoadingFragment
import com.welvario.app.ui.fragment.home.IntellectOneFragment
import com.welvario.app.ui.fragment.home.IntellectSevenFragment
import com.welvario.app.ui.fragment.home.IntellectSixFragment
import com.welvario.app.ui.fragment.home.IntellectThreeFragment
import com.welvario.app.ui.fragment.home.IntellectTwoFragment
import com.welvario.app.ui.fragment.mine.CustomizationDetailFragment
import com.welvario.app.ui.fragment.shop.ConfirmOrderFragment
import com.welvario.app.ui.fragment.shop.OrderDetailFragment
import com.welvario.app.ui.fragment.mine.CustomizationFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Customization: the plans (Mine), a plan's detail, the customization flows and publishing a post. */
class CustomizationTest : AppTest(loggedIn = true) {
    /**
     * Polls one frame at a time until the current fragment is an instance of cls, so a navigation
     * that never happens fails with that class's simple name.
     */
    private fun reach(main: MainActivity, cls: Class<out Fragment>) =
        assertTrue("reaches ${cls.simpleName}", idleUntil { runFrames(1); cls.isInstance(current(main)) })

    /** The home page, once loaded: till then its modal loading dialog keeps a user's taps off it. */
    private fun home(): MainActivity {
        val main = mainScreen()
        // Waits until every shown dialog has been dismissed; taps made earlier would land on the
        // dialog and not on the page.
        assertTrue(idleUntil { runFrames(1); ShadowDialog.getShownDialogs().none { it.isShowing } })
        return main
    }

    /** The shown view (a dialog's too) whose text is [text], waited for. */
    private fun visible(main: MainActivity, text: String): View {
        // Searches the activity window first and then the window of each dialog still showing, so
        // a match in the page wins over the same text in a dialog.
        fun look() = (listOf(main.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .firstNotNullOfOrNull { find(it, text) }
        // The search runs again after the wait, so the view returned is the one found once the
        // screen has settled.
        assertTrue("shows $text", idleUntil { runFrames(1); look() != null })
        return look()!!
    }

    /**
     * Depth-first search for a TextView (buttons included) whose text equals the given text
     * exactly, spaces and all; a view that is not VISIBLE hides its whole subtree.
     */
    private fun find(v: View, text: String): View? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text.toString() == text -> v
        v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }

    /**
     * Fails with a null pointer rather than returning empty text when v has no view with that id.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** The plans page, opened from the Mine tab's "我的定制" entry. */
    private fun plans(): MainActivity {
        // The index extra 3 opens the activity on the Mine tab; each poll advances two frames
        // until the entry row appears.
        val main = mainScreen(Intent().putExtra("index", 3))
        assertTrue(idleUntil { runFrames(2); row(main, "我的定制") != null })
        tap(row(main, "我的定制")!!)
        reach(main, CustomizationFragment::class.java)
        assertTrue(shows(main, "我的专属定制"))
        return main
    }

    /** The detail of the plan 我的专属定制, opened from the plans page. */
    private fun planDetail(): MainActivity {
        val main = plans()
        // The plan row is expected to exist; the !! turns a missing row into an immediate failure.
        tap(row(main, "我的专属定制")!!)
        reach(main, CustomizationDetailFragment::class.java)
        assertTrue(shows(main, "皇冠 六爪戒托 18K白金"))
        return main
    }

    @Test
    fun thePlansListShowsEachPlansSettingDiamondAndPriceAndDeletesOne() {
        val main = plans()
        assertTrue(shows(main, "定制方案"))
        val exclusive = row(main, "我的专属定制")!!
        // The expected strings keep the double spaces the item builds between its parts, so any
        // change to the separators fails here.
        assertEquals("皇冠 六爪戒托 18K白金  圈号:12  材质:18K白金", text(exclusive, R.id.customization_pattern_name))
        assertEquals("圆形  0.52克拉  E色", text(exclusive, R.id.customization_diamond_name))
        // 16499 here sits 300 below the 16799 total that the detail page shows for the same plan.
        assertEquals("the setting and the diamond less the best coupon", "¥16499", text(exclusive, R.id.customization_price))
        assertEquals(View.VISIBLE, exclusive.findViewById<View>(R.id.tv_estimate).visibility)
        val unpriced = row(main, "个性化定制方案")!!
        // A plan without a price shows the no-price label and hides the whole price group, not
        // just the amount.
        assertEquals(View.VISIBLE, unpriced.findViewById<View>(R.id.customization_no_price).visibility)
        assertEquals(View.GONE, unpriced.findViewById<View>(R.id.ll_customization_price).visibility)

        // performClick is used because the delete icon is clicked directly and not through tap.
        unpriced.findViewById<View>(R.id.item_delete).performClick()
        assertTrue(idleUntil { runFrames(2); "个性化定制方案" !in visibleTexts(main.window.decorView) })
        // After the delete, only plans 601 and 701 remain for this user, in that order.
        assertEquals(listOf(601, 701), BackendServer.state.plans.filter { it.userId == userId }.map { it.id })
        // The plan linked to an order is still listed after the other one is removed.
        assertTrue(shows(main, "专属定制 六爪钻戒"))
    }

    @Test
    fun aPlanOpensItsDetailAndIsRenamedThere() {
        val main = planDetail()
        val detail = current(main)!!.requireView()
        assertEquals("专属定制", text(detail, R.id.customization_title))
        assertEquals("601", text(detail, R.id.customization_number))
        assertEquals("¥16799", text(detail, R.id.total_price))
        assertEquals("券后价¥16499", text(detail, R.id.coupon_price))
        assertEquals("0.52克拉 E色 VS1", text(detail, R.id.diamond_gia))
        // The font, engraving and remark fields are read in that order.
        assertEquals(listOf("宋体", "L&Y", "暂无"), listOf(R.id.tv_font, R.id.tv_content, R.id.tv_remark).map { text(detail, it) })

        // The edit icon reveals the name input, which is checked as VISIBLE before typing.
        detail.findViewById<View>(R.id.edit_plan_name).performClick()
        val input = detail.findViewById<EditText>(R.id.plan_name_input)
        assertEquals(View.VISIBLE, input.visibility)
        input.setText("订婚戒指")
        // The Done editor action submits the rename; the label changes only once the server has
        // answered.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(idleUntil { text(detail, R.id.plan_name) == "订婚戒指" })
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        assertEquals("订婚戒指", BackendServer.state.plans.first { it.id == 601 }.name)

        // Going back reloads the list; counting the name once proves the list is not shown with a
        // stale or duplicated entry.
        NavigationHelper.navController(current(main)!!).popBackStack()
        reach(main, CustomizationFragment::class.java)
        assertTrue("the list reloads with the new name", shows(main, "订婚戒指"))
        assertEquals(1, visibleTexts(main.window.decorView).count { it == "订婚戒指" })
    }

    @Test
    fun aPlansCardsOpenItsSettingAndDiamondAndAnOrderOpensItsPlan() {
        val main = planDetail()
        tap(main.findViewById(R.id.cl_pattern))
        reach(main, DiamondPatternDetailFragment::class.java)
        // The setting card passes its product id 107 and the diamond card passes diamond id 30002.
        assertEquals(107, current(main)!!.requireArguments().getInt("prodId"))
        main.nav().popBackStack()
        reach(main, CustomizationDetailFragment::class.java)
        tap(main.findViewById(R.id.cl_diamond))
        reach(main, BareDiamondDetailFragment::class.java)
        assertEquals(30002, current(main)!!.requireArguments().getInt("id"))

        // Zeroes NavigationHelper's stored jump time before a second activity is launched with a
        // jump payload.
        NavigationHelper.setLastJumpTime(0)
        // The payload's extUrl carries a push code and the order number, which open that order's
        // detail.
        val order = mainScreen(Intent().putExtra("payload", """{"extUrl":"theia://push?code=1032&id=WO202403150005"}"""))
        assertTrue(shows(order, "专属定制 六爪钻戒"))
        tap(order.findViewById(R.id.cl_customization_item))
        reach(order, CustomizationDetailFragment::class.java)
        assertTrue(shows(order, "材质:18K白金"))
        assertEquals("701", text(current(order)!!.requireView(), R.id.customization_number))
        // The plan detail reached from the order asks the server for plan 701.
        assertEquals(701, BackendServer.lastRequest("order/queryOrderCustomerDetail")!!.data.get("id").asInt)
        // The back key is routed through the activity's onKeyDown and returns to the order detail,
        // not to the plans list.
        order.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        reach(order, OrderDetailFragment::class.java)
    }

    @Test
    fun aPlansBuyButtonConfirmsThePlanAtItsPriceAndSubmittingOrdersItToPay() {
        val main = planDetail()
        tap(main.findViewById(R.id.immediately_buy))
        reach(main, ConfirmOrderFragment::class.java)
        val page = current(main) as ConfirmOrderFragment
        // Submission below waits for both the paid amount and the address to arrive, because the
        // address is loaded separately from the amount.
        assertTrue(idleUntil { text(main.window.decorView, R.id.order_fact_amount).isNotEmpty() && page.mViewModel.addressResult.value != null })
        // The goods price is the plan's 16799 total, while the amount to pay is 16437.
        assertEquals(listOf("我的专属定制", "钻石  0.52克拉 E色", "戒托  圈号:12  材质:18K白金", "16799", "16437"),
            listOf(R.id.goods_name, R.id.goods_diamond, R.id.goods_pattern, R.id.tv_goods_price, R.id.order_fact_amount).map { text(main.window.decorView, it) })

        main.findViewById<View>(R.id.submit_order).performClick()
        // The payment fails, yet the order and the payment attempt are recorded before that, which
        // the lines below check.
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "支付失败" })
        val order = BackendServer.state.orders.last()
        // orderType 2 with status 0 and the custom block naming plan 601 and its name; the amount
        // is stored as a string.
        assertEquals(listOf(2, 0, "16437", 601, "我的专属定制"), listOf(order.orderType, order.orderStatus, order.actualAmount, order.custom!!.id, order.custom!!.customName))
        assertEquals(listOf(order.orderNo, "16437"), BackendServer.state.payments.single().let { listOf(it.orderNo, it.amount) })
    }

    // ── Exclusive customization ────────────────────────────────────────────────────────────

    /** The customization container, opened from the home tile. */
    private fun exclusive(): MainActivity {
        val main = home()
        // The home tile is waited for after the loading dialog closes, frame by frame.
        assertTrue(idleUntil { runFrames(1); main.findViewById<View>(R.id.iv_customization) != null })
        tap(main.findViewById(R.id.iv_customization))
        reach(main, CustomizationContainerFragment::class.java)
        return main
    }

    /** The diamond 30002 and the setting sku 10701 (ring size 12) as their detail pages store them. */
    private fun chooseDiamondAndSetting() {
        // Prices are strings in DiamondSearchBean, as the detail page stores them.
        TheiaStorage.setDiamondData(Gson().fromJson("""{"id":30002,"shape":"ROUND","shapeName":"圆形","weight":0.52,"color":"E","clarity":"VS1","sellPrice":"12800","couponPrice":"12800"}""", DiamondSearchBean::class.java))
        TheiaStorage.setPatternData(DiamondDialogBean(107, "", "皇冠 六爪戒托 18K白金"))
        TheiaStorage.setPatternSkuData(Gson().fromJson("""{"id":10701,"prodId":107,"skuName":"18K白金","originPrice":3999.0,"couponPrice":3999.0}""", SkuList::class.java))
        // The shape data is ring size, shape code and metal joined by dashes; the flow test checks
        // only its "12-ROUND-" prefix.
        TheiaStorage.setShapeData("12-ROUND-18KW")
    }

    @Test
    fun theExclusiveFlowFindsADiamondThenASettingForItsShape() {
        val main = exclusive()
        // Searching with the default shape sends the shape's display name, not its code, as
        // paramShape.
        tap(main.findViewById(R.id.look_result))
        assertTrue(shows(main, "预定全球钻1颗"))
        assertEquals("圆形", BackendServer.lastRequest("diamondsfront/getDiamondList")!!.data.get("paramShape").asString)
        // The 1.01CT row is diamond 30001, the id that storage holds after it is chosen.
        tap(row(main, "1.01CT")!!)
        reach(main, BareDiamondDetailFragment::class.java)
        // A diamond opened from this flow gets diamondType "3".
        assertEquals("3", current(main)!!.requireArguments().getString("diamondType"))
        assertTrue("the diamond has loaded", shows(main, "钻石参数"))
        tap(visible(main, "选择这颗"))

        reach(main, CustomizationContainerFragment::class.java)
        assertTrue(shows(main, "已选钻石"))
        assertEquals(30001, TheiaStorage.getDiamondData()!!.id)
        tap(main.findViewById(R.id.customization_next))
        assertTrue("the settings for a round stone", shows(main, "皇冠 六爪戒托 18K白金"))
        // The settings query sends the stored diamond's shape code, so only settings for a round
        // stone are listed.
        assertEquals("ROUND", BackendServer.lastRequest("prod/queryProdByCriteria")!!.data.get("shape").asString)
        // The first step's label turns into a check mark once a diamond is chosen.
        assertEquals("√", main.findViewById<TextView>(R.id.first_steps).text.toString())

        tap(row(main, "皇冠 六爪戒托 18K白金")!!)
        reach(main, DiamondPatternDetailFragment::class.java)
        // The setting detail knows it was opened from customization, which turns its button into
        // "choose and go on".
        assertTrue(current(main)!!.requireArguments().getBoolean("isCustomization"))
        tap(visible(main, "选择这款戒托，下一步"))
        // The size pick stores sku 10701 and the shape data; confirming returns to the container.
        pickSize(main, "12号")
        tap(visible(main, "确定"))

        reach(main, CustomizationContainerFragment::class.java)
        assertEquals(10701, TheiaStorage.getPatternSkuData()!!.id)
        assertTrue(TheiaStorage.getShapeData().startsWith("12-ROUND-"))
        assertTrue("the chosen diamond is shown again", shows(main, "已选钻石"))
        tap(main.findViewById(R.id.customization_next))
        // The DIY step is recognised by its plan_complete button appearing.
        assertTrue("both chosen: on to the DIY step", idleUntil { runFrames(1); main.findViewById<View>(R.id.plan_complete) != null })
    }

    @Test
    fun aChosenDiamondAndSettingGoStraightToTheDiyStepWhichSavesAndOpensThePlan() {
        // Storage is seeded before the container opens, so it starts with both choices made and
        // the first step already checked.
        chooseDiamondAndSetting()
        val main = exclusive()
        assertTrue(shows(main, "已选钻石"))
        assertEquals("√", main.findViewById<TextView>(R.id.first_steps).text.toString())
        tap(main.findViewById(R.id.customization_next))
        // The DIY step shows a loading dialog while its fonts load; taps before it closes would
        // miss.
        assertTrue("the DIY step, its fonts loaded", idleUntil { runFrames(1); main.findViewById<View>(R.id.plan_complete) != null && ShadowDialog.getShownDialogs().none { it.isShowing } })

        main.findViewById<EditText>(R.id.edit_content).setText("L&Y")
        main.findViewById<EditText>(R.id.edit_name).setText("我们的婚戒")
        tap(main.findViewById(R.id.plan_complete))
        // Completing without a font is refused with a toast and nothing is saved.
        assertEquals("请先选择字体", ShadowToast.getTextOfLatestToast())
        tap(main.findViewById(R.id.tv_font))
        tap(visible(main, "楷体"))
        tap(main.findViewById(R.id.plan_complete))
        // A confirm dialog warns that the plan cannot be changed afterwards; only 确定 saves it.
        assertTrue(shows(main, "是否确认生成定制订单？确认后将无法修改哦～"))
        tap(visible(main, "确定"))

        reach(main, CustomizationDetailFragment::class.java)
        val plan = BackendServer.state.plans.last()
        // The saved plan joins the seeded diamond 30002 and sku 10701 with this user.
        assertEquals(listOf(userId, 30002, 10701), listOf(plan.userId, plan.diamondId, plan.ringSkuId))
        // The ring size is "12" and the metal "18K白金", both from the seeded sku and shape data;
        // isDiy is false for this flow.
        assertEquals(listOf("我们的婚戒", "12", "18K白金", "楷体", "L&Y", false), listOf(plan.name, plan.ringSize, plan.metal, plan.font, plan.diyContent, plan.isDiy))
        assertTrue(shows(main, "我们的婚戒"))
        // The detail opened right after saving hides its back arrow.
        assertEquals(View.GONE, main.findViewById<View>(R.id.iv_back).visibility)
        // customizationType is "1" for this flow, against "3" for the guided one.
        assertEquals("1", current(main)!!.requireArguments().getString("customizationType"))
    }

    // ── Personalised customization ─────────────────────────────────────────────────────────

    @Test
    fun aPersonalisedPlanTakesPicturesSizeAndMaterialSkipsTheDiamondAndAwaitsItsPrice() {
        val main = home()
        assertTrue(idleUntil { runFrames(1); main.findViewById<View>(R.id.iv_individuate) != null })
        tap(main.findViewById(R.id.iv_individuate))
        reach(main, IndividuationContainerFragment::class.java)
        assertTrue(shows(main, "上传图片"))
        tap(main.findViewById(R.id.image_next))
        // The next button refuses to move on before any picture or video is added.
        assertEquals("请先上传图片/视频", ShadowToast.getTextOfLatestToast())

        // A temporary copy of a PNG goes through the album and crop path of addPicture into the
        // photo list of this step.
        val uploaded = addPicture(main, File.createTempFile("idea", ".png").apply { writeBytes(File("stubs/backend/images/clerk-qrcode.png").readBytes()); deleteOnExit() }, R.id.rv_feedback_photo)
        // Reaches into the container's child step for its view model, so the pickers are opened
        // only after sizes and materials have loaded.
        val step = ((current(main) as IndividuationContainerFragment).childFragmentManager.findFragmentById(R.id.container_item) as IndividuationOneFragment).mViewModel
        assertTrue("the sizes and materials to pick from have come", idleUntil { step.ringSizeLiveData.value != null && step.queryAttrLiveData.value != null })
        tap(main.findViewById(R.id.ll_circle_number))
        tap(visible(main, "13号"))
        tap(main.findViewById(R.id.ll_quality))
        tap(visible(main, "18K白金"))
        tap(main.findViewById(R.id.image_next))
        assertTrue(shows(main, "跳过"))
        // The diamond step is skipped, so the plan is saved without a diamond.
        tap(visible(main, "跳过"))
        assertTrue(idleUntil { runFrames(1); main.findViewById<View>(R.id.plan_complete) != null })
        tap(main.findViewById(R.id.plan_complete))
        tap(visible(main, "确定"))

        reach(main, CustomizationDetailFragment::class.java)
        val plan = BackendServer.state.plans.last()
        // A personalised plan has isDiy true, diamond and sku ids of 0, and keeps the size label
        // with its suffix ("13号"), unlike the exclusive flow's "12".
        assertEquals(listOf(true, 0, 0, "13号", "18K白金"), listOf(plan.isDiy, plan.diamondId, plan.ringSkuId, plan.ringSize, plan.metal))
        // The stored image URL ends with the crop output's file name that addPicture returns.
        assertTrue(plan.diyImgs.single().endsWith("/$uploaded"))
        assertTrue(shows(main, "个性化定制"))
        // Without a price, the detail shows the enquiry label in its place.
        assertTrue("no price yet", shows(main, "客服询价中"))
    }

    // ── The guided ("智能") customization ───────────────────────────────────────────────────

    /** Round diamonds on sale besides the stock's: weight, colour, price. */
    private fun moreRoundDiamonds() = listOf(
        Triple(0.5, "F", 11800.0), Triple(0.6, "G", 13800.0), Triple(0.7, "F", 15800.0), Triple(0.8, "H", 17800.0),
        Triple(0.9, "G", 19800.0), Triple(1.0, "F", 20800.0), Triple(0.4, "D", 9800.0)
    ).forEachIndexed { i, (w, c, p) ->
        BackendServer.state.diamonds.add(LooseDiamond(40001 + i, "ROUND", "圆形", w, c, "VS1", "EX", "N", "GIA", "${40001 + i}", p, polish = "EX", symmetry = "EX"))
    }

    @Test
    fun theGuidedWizardTakesShapeFocusSettingBudgetAndQualityThenGroupsTheDiamondsAndSavesThePlan() {
        // Adds seven round diamonds, 40001 to 40007, so the search has enough stones to fill three
        // groups of three.
        moreRoundDiamonds()
        val main = home()
        assertTrue(idleUntil { runFrames(1); main.findViewById<View>(R.id.iv_intellect) != null })
        tap(main.findViewById(R.id.iv_intellect))
        reach(main, IntellectOneFragment::class.java)
        assertTrue(shows(main, "椭圆形"))
        tap(main.findViewById(R.id.ll_next_one))
        reach(main, IntellectTwoFragment::class.java)
        // Leaving step one without a tap still stores the first shape in the list.
        assertEquals("the first shape comes chosen", "ROUND", TheiaStorage.getIntellectData()!!.shapeCode)
        tap(main.findViewById(R.id.ll_next_two))
        // Step two needs a focus picked; the tap on rl_quality stores followType 2.
        assertTrue("nothing picked, no step", current(main) is IntellectTwoFragment)
        tap(main.findViewById(R.id.rl_quality))
        tap(main.findViewById(R.id.ll_next_two))
        reach(main, IntellectThreeFragment::class.java)
        assertEquals(2, TheiaStorage.getIntellectData()!!.followType)

        assertTrue(shows(main, "皇冠 六爪戒托 18K白金"))
        tap(row(main, "皇冠 六爪戒托 18K白金")!!)
        reach(main, DiamondPatternDetailFragment::class.java)
        // Opening a setting from the guided flow records entry type "4", which routes the size
        // confirm on to step four.
        assertEquals("4", TheiaStorage.getPatternEntryType())
        tap(visible(main, "选择这款戒托，下一步"))
        pickSize(main, "12号")
        tap(visible(main, "确定"))

        reach(main, IntellectFourFragment::class.java)
        // The range item is the parent of its label, so the tap goes to the parent view.
        tap(visible(main, "1.5万 - 2.5万").parent as View)
        tap(main.findViewById(R.id.ll_next_four))
        reach(main, IntellectFiveFragment::class.java)
        tap(main.findViewById(R.id.tv_next_five))
        // Step five needs a colour picked before it moves on.
        assertTrue("no grid pick, no step", current(main) is IntellectFiveFragment)
        tap(visible(main, "F-G 优白").parent as View)
        // Emptying the left carat box is stored as a minimum of 0.1, checked below.
        main.findViewById<EditText>(R.id.intellect_weight_left).setText("")
        tap(main.findViewById(R.id.tv_next_five))
        reach(main, IntellectLoadingFragment::class.java)
        assertEquals("an emptied carat box counts as 0.1", 0.1, TheiaStorage.getIntellectData()!!.minCarat, 0.0)

        // The loading step leads on to step six once the search has answered.
        reach(main, IntellectSixFragment::class.java)
        assertTrue(shows(main, "换一批，还可换2次"))
        val search = BackendServer.lastRequest("diamondsfront/getDiamondCustomized")!!.data
        // 15000 and 25000 less the setting's 3999 give 11001 and 21001 as the diamond price
        // bounds.
        assertEquals("the budget less the setting's 3999", listOf(11001.0, 21001.0), listOf(search.get("minPrice").asDouble, search.get("maxPrice").asDouble))
        // The "F-G" pick sends both colours.
        assertEquals(listOf("F", "G"), search.getAsJsonArray("paramColor").map { it.asString })
        val list = main.findViewById<RecyclerView>(R.id.rv_diamond)
        fun shown() = (list.adapter as RecommendDiamondAdapter).data.map { it.id }
        val first = shown()
        // Each group holds three diamonds; the total is the setting's 3999 plus the first
        // diamond's sell price.
        assertEquals(3, first.size)
        val firstPrice = (list.adapter as RecommendDiamondAdapter).data[0].sellPrice.toDouble().toInt()
        assertEquals("the setting and the first diamond", "${3999 + firstPrice}", main.findViewById<TextView>(R.id.tv_total_price).text.toString())
        // Each change lowers the counter from 2 to 1, and then the label drops its count.
        tap(main.findViewById(R.id.tv_change))
        assertTrue(shows(main, "换一批，还可换1次"))
        val second = shown()
        tap(main.findViewById(R.id.tv_change))
        assertTrue(shows(main, "换一批"))
        // The three groups of three never repeat a diamond.
        assertEquals("nine diamonds in three groups", 9, (first + second + shown()).distinct().size)
        // Lays the list out so that getChildAt returns the card at that position.
        runFrames()
        tap(list.getChildAt(1))
        // The card at index 1 of the current group is the diamond the saved plan must carry.
        val chosen = shown()[1]

        tap(main.findViewById(R.id.tv_next_five))
        reach(main, IntellectSevenFragment::class.java)
        main.findViewById<EditText>(R.id.edit_name).setText("智能方案")
        tap(main.findViewById(R.id.plan_complete))
        tap(visible(main, "确定"))
        reach(main, CustomizationDetailFragment::class.java)
        val plan = BackendServer.state.plans.last()
        // The plan joins that diamond with sku 10701 and size "12"; isDiy is false.
        assertEquals(listOf(chosen, 10701, "12", "智能方案", false), listOf(plan.diamondId, plan.ringSkuId, plan.ringSize, plan.name, plan.isDiy))
        assertEquals("3", current(main)!!.requireArguments().getString("customizationType"))
    }

    /** The guided step [action] opened with the choices so far: a round stone and the setting sku 10701 at 3999. */
    private fun guidedStep(action: Int, shape: String = "ROUND"): MainActivity {
        val main = home()
        // Round-trips the server's customized parameters through JSON into DiamondParamBean, the
        // type storage holds.
        TheiaStorage.setDiamondParamData(Gson().fromJson(Gson().toJson(BackendServer.state.customizedParams), DiamondParamBean::class.java))
        // Stands in for steps one to three: the shape, focus 2 and sku 10701 at 3999.
        TheiaStorage.setIntellectData(IntellectDataBean(shapeCode = shape, followType = 2, skuList = Gson().fromJson("""{"id":10701,"prodId":107,"originPrice":3999.0}""", SkuList::class.java)))
        // Navigates straight to the step; home() has already waited out the loading dialog.
        main.nav().navigate(action)
        runFrames()
        return main
    }

    @Test
    fun theBudgetTakesOneRangeOrTwoAdjacentOnesAndLeavesTheSettingsPriceToTheDiamond() {
        val main = guidedStep(R.id.action_to_IntellectFourFragment)
        fun range(text: String) = tap(visible(main, text).parent as View)
        range("1万5以下")
        range("2.5万 - 4万")
        // Two ranges that are not next to each other are refused with a toast, leaving the first
        // one picked.
        assertEquals("请选择相邻的两个区间", ShadowToast.getTextOfLatestToast())
        range("1.5万 - 2.5万")
        range("2.5万 - 4万")
        val picked = (main.findViewById<RecyclerView>(R.id.rv_price).adapter as PriceRangeAdapter).data.filter { it.select }.map { it.value }
        // With a pair already picked, an adjacent third range shifts the pair onto the two newest
        // ranges.
        assertEquals("a third range moves the pair along", listOf("1.5万 - 2.5万", "2.5万 - 4万"), picked)
        tap(main.findViewById(R.id.ll_next_four))
        reach(main, IntellectFiveFragment::class.java)
        // 15000 and 40000 less 3999 give 11001 and 36001, stored as strings.
        assertEquals(listOf("11001.0", "36001.0"), TheiaStorage.getIntellectData()!!.let { listOf(it.minPrice, it.maxPrice) })

        main.nav().popBackStack()
        reach(main, IntellectFourFragment::class.java)
        range("1.5万 - 2.5万")
        range("2.5万 - 4万")
        range("8万以上")
        tap(main.findViewById(R.id.ll_next_four))
        reach(main, IntellectFiveFragment::class.java)
        // 80000 less 3999 gives 76001; the top range leaves the maximum as an empty string.
        assertEquals("the top range has no upper bound", listOf("76001.0", ""), TheiaStorage.getIntellectData()!!.let { listOf(it.minPrice, it.maxPrice) })
        // Skipping the quality step still runs the search and reaches step six.
        tap(main.findViewById(R.id.tv_next_skip))
        reach(main, IntellectSixFragment::class.java)
    }

    @Test
    fun fewDiamondsGiveNoChangeAndNoneCannotGoOn() {
        var main = guidedStep(R.id.action_to_IntellectSixFragment, "PRINCESS")
        reach(main, IntellectSixFragment::class.java)
        // Only one princess diamond exists in the server's stock, so the list holds a single card.
        assertTrue("the one princess diamond", idleUntil { runFrames(1); main.findViewById<RecyclerView>(R.id.rv_diamond).adapter!!.itemCount == 1 })
        // Too few diamonds for another group hides the change button and shows the adviser's
        // offer.
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_change).visibility)
        assertEquals("the adviser's offer", View.VISIBLE, main.findViewById<View>(R.id.rl_point).visibility)
        // guidedStep never stores a colour, so the request carries no paramColor at all.
        assertEquals("quick mode (skipped) sends no colour", null, BackendServer.lastRequest("diamondsfront/getDiamondCustomized")!!.data.get("paramColor"))

        main = guidedStep(R.id.action_to_IntellectSixFragment, "CUSHION")
        reach(main, IntellectSixFragment::class.java)
        // No cushion diamond matches, so the empty view shows.
        assertTrue(idleUntil { runFrames(1); main.findViewById<View>(R.id.ll_empty).visibility == View.VISIBLE })
        // Next on an empty result gives a toast and stays on step six.
        tap(main.findViewById(R.id.tv_next_five))
        assertEquals("没有匹配的钻石，您可以扩大您的参数范围", ShadowToast.getTextOfLatestToast())
        assertTrue(current(main) is IntellectSixFragment)
    }

    /** Picks the ring size [size] in the spec dialog that shows, past its double-tap guard. */
    private fun pickSize(main: MainActivity, size: String) {
        // The spec dialog is the last showing dialog that has the select grid; before it appears
        // this yields null.
        fun grid() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(R.id.select_recycler) != null }?.findViewById<RecyclerView>(R.id.select_recycler)
        // Header rows are skipped; -1 means the dialog or the size is not there yet.
        fun position() = (grid()?.adapter as? GeneralAdapter)?.data?.indexOfFirst { !it.isHeader && (it.`object` as SelectBean).value == size } ?: -1
        assertTrue(idleUntil { runFrames(1); position() >= 0 })
        val opened = System.currentTimeMillis()
        // Scrolls first so the row has a view holder; one off screen would have none.
        grid()!!.scrollToPosition(position())
        runFrames()
        tap(grid()!!.findViewHolderForAdapterPosition(position())!!.itemView)
        // Waits until 500 ms have passed since the dialog was found, so the following 确定 tap is
        // not taken as a double tap.
        idleUntil { System.currentTimeMillis() - opened >= 500 }
    }

    // ── Publishing a post ──────────────────────────────────────────────────────────────────

    /** The publish screen, opened from the community tab's publish button. */
    private fun publish(): MainActivity {
        // Index 1 opens the community tab; a known post title shows once the feed has loaded.
        val main = mainScreen(Intent().putExtra("index", 1))
        assertTrue(shows(main, "终于戴上了他求婚的戒指"))
        tap(main.findViewById(R.id.iv_publish))
        reach(main, PublishFragment::class.java)
        return main
    }

    /**
     * Picks [picture] in the album the add tile offers, crops it as the crop screen would (its output
     * file, named in the request, is what is uploaded) and waits for the upload; answers that name.
     */
    private fun addPicture(main: MainActivity, picture: File, list: Int = R.id.rv_publish_photo): String {
        // The first child of the photo list is the add tile.
        tap(main.findViewById<RecyclerView>(list).getChildAt(0))
        tap(visible(main, "从手机相册选择"))
        // The add tile starts the album activity for a result; launch runs it for real, and that
        // activity in turn asks for a picked file.
        val started = shadowOf(main).nextStartedActivityForResult
        val album = launch(started.intent)
        val pick = shadowOf(album).nextStartedActivityForResult
        // Answers the album's pick with the picture's file URI, then forwards the album's own
        // result code and intent back to the main activity.
        shadowOf(album).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        shadowOf(main).receiveResult(started.intent, shadowOf(album).resultCode, shadowOf(album).resultIntent)
        // The main activity next starts UCrop for a result with an output URI; writing the picture
        // there acts out a successful crop.
        val crop = shadowOf(main).nextStartedActivityForResult
        val output = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        File(output.path!!).writeBytes(picture.readBytes())
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output))
        // Done once an upload request has been recorded and no dialog is still showing.
        val uploaded = idleUntil { BackendServer.requests("uploadFile/user").isNotEmpty() && ShadowDialog.getShownDialogs().none { it.isShowing } }
        // On failure the message lists every recorded request path and the showing dialogs'
        // classes.
        assertTrue("uploaded: " + BackendServer.requests().map { it.path } + ", showing: " + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.javaClass.simpleName }, uploaded)
        // Returns the crop output's file name, which the stored image URLs end with.
        return output.lastPathSegment!!
    }

    @Test
    fun aPostWithAPictureAndALinkedPlanIsPublishedToAwaitApproval() {
        val main = publish()
        main.findViewById<EditText>(R.id.et_title).setText("我的定制婚戒")
        // Content of only spaces counts as empty.
        main.findViewById<EditText>(R.id.et_content).setText("  ")
        tap(main.findViewById(R.id.tv_publish))
        assertEquals("请先输入分享内容", ShadowToast.getTextOfLatestToast())
        main.findViewById<EditText>(R.id.et_content).setText("戒托和钻石都很满意")
        // The counter shows the content's length against 400; the sample is 9 characters.
        assertEquals("9/400", main.findViewById<TextView>(R.id.tv_content_num).text.toString())
        tap(main.findViewById(R.id.tv_publish))
        assertEquals("请先上传图片或视频", ShadowToast.getTextOfLatestToast())

        val picture = File.createTempFile("ring", ".png").apply { writeBytes(File("stubs/backend/images/clerk-qrcode.png").readBytes()); deleteOnExit() }
        val uploaded = addPicture(main, picture)
        // The list's item count rises to 2 once one picture has been added.
        assertEquals(2, main.findViewById<RecyclerView>(R.id.rv_publish_photo).adapter!!.itemCount)

        // The link button opens the plans list; tapping a plan there returns to publishing with
        // that plan attached.
        tap(main.findViewById(R.id.iv_relevance))
        reach(main, CustomizationFragment::class.java)
        assertTrue(shows(main, "我的专属定制"))
        tap(row(main, "我的专属定制")!!)
        reach(main, PublishFragment::class.java)
        // The linked plan's setting line shows the setting name followed by the sku name.
        assertTrue(shows(main, "戒托: 皇冠 六爪戒托 18K白金 18K白金"))
        assertEquals("the picture is kept", 2, main.findViewById<RecyclerView>(R.id.rv_publish_photo).adapter!!.itemCount)

        tap(main.findViewById(R.id.tv_publish))
        // Publishing goes back to the main screen with a toast saying the post awaits approval.
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "发布成功，待审核通过" })
        reach(main, MainFragment::class.java)
        val post = BackendServer.state.feeds.last()
        // The post is saved with customizationId 601 and approved false, so the main feed does not
        // show it yet.
        assertEquals(listOf("我的定制婚戒", "戒托和钻石都很满意", "601", "false"), listOf(post.msgTitle, post.msgContent, "${post.customizationId}", "${post.approved}"))
        assertTrue(post.imgs.single().endsWith("/$uploaded"))
        assertFalse("not in the feed before approval", "我的定制婚戒" in visibleTexts(main.window.decorView))
    }

    @Test
    fun leavingThePublishScreenAsksFirst() {
        val main = publish()
        // The back key asks for confirmation and keeps the publish screen until 确定 is tapped.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(shows(main, "是否退出当前页面？"))
        assertTrue(current(main) is PublishFragment)
        tap(visible(main, "确定"))
        reach(main, MainFragment::class.java)
    }
}
