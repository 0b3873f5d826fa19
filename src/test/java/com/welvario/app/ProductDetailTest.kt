/*
 * Robolectric tests for the product pages, the ring setting (prod 107) and the finished ring (prod
 * 101), driven against the in-memory BackendServer. Tests check the chosen specs, the requests
 * sent, the navigation arguments passed and the shares and consults recorded by the Unicorn and
 * ShareAction test objects. ringSetting() and finishedRing() open each page from the home screen.
 * chosen(), pickInDialog() and dialogShows() read and drive the spec grid and its dialog. setUp
 * clears the recorded consults and shares before each test, so checks on them see only that test's
 * calls.
 */
package com.welvario.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.qiyukf.unicorn.api.Unicorn
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMMin
import app.coupon.dialog.CouponSelectDialog
import com.welvario.app.bean.SelectBean
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.adapter.DiamondSelectAdapter
import com.welvario.app.ui.adapter.GeneralAdapter
import com.welvario.app.view.ZoomImageView
import com.yalantis.ucrop.UCrop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A ring setting's and a finished product's pages: specs, cart, favourite, buying, try-on, the routes to them. */
class ProductDetailTest : AppTest(loggedIn = true) {
    @Before
    fun setUp() {
        Unicorn.reset()
        ShareAction.shared.clear()
    }

    /**
     * The current back stack entry of the host's NavController; tests read its destination id and
     * the arguments passed to it.
     */
    private fun destination(main: MainActivity) = nav(main).navController.currentBackStackEntry!!

    private fun nav(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.host_fragment) as NavHostFragment

    /** The ring settings list, then a tap on the crown setting. */
    private fun ringSetting(): MainActivity {
        val main = homeCategory("戒托")
        // 圈号 showing means the spec grid has loaded.
        tapText(main, "皇冠 六爪戒托 18K白金")
        assertTrue(shows(main, "圈号"))
        return main
    }

    /** The home tab's new arrivals, then a tap on the six-claw ring (route code 10113). */
    private fun finishedRing(): MainActivity {
        val main = mainScreen()
        tapText(main, "经典六爪 18K白金钻戒 50分")
        // The finished ring opens GeneralDetailFragment, not the ring-setting page.
        assertEquals(R.id.GeneralDetailFragment, destination(main).destination.id)
        assertTrue(shows(main, "材质"))
        return main
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Whether a showing dialog shows [text] within the wait. */
    private fun dialogShows(text: String) = idleUntil { runFrames(1); ShadowDialog.getShownDialogs().any { it.isShowing && text in visibleTexts(it.window!!.decorView) } }

    /** The values marked in the spec grid [id]. */
    private fun chosen(main: Activity, id: Int = R.id.recycler_main) =
        (main.findViewById<RecyclerView>(id).adapter as GeneralAdapter).data.filter { !it.isHeader }.map { it.`object` as SelectBean }.filter { it.select }.map { it.value }

    /** Scrolls the spec dialog's grid to [value] and taps it. */
    private fun pickInDialog(value: String) {
        // Picks the last showing dialog that has a select_recycler. If the value is missing, the
        // position is -1, no holder is found and the !! fails.
        val grid = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.select_recycler) != null }.findViewById<RecyclerView>(R.id.select_recycler)
        val position = (grid.adapter as GeneralAdapter).data.indexOfFirst { !it.isHeader && (it.`object` as SelectBean).value == value }
        grid.scrollToPosition(position)
        // Frames run after scrolling so the row's holder is bound before it is clicked.
        runFrames()
        grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        runFrames()
    }

    /** Waits out the 500 ms (real time) a spec dialog button ignores a second tap for, as a person would. */
    private fun later(since: Long) = idleUntil { System.currentTimeMillis() - since >= 500 }

    @Test
    fun aRingSettingShowsItsSpecsAndGoesToTheCartWithTheRingSizeItNeeds() {
        val main = ringSetting()
        assertTrue(shows(main, "3999"))
        // The setting opens with 18K白金, 圆形 and 无副钻 already chosen.
        assertEquals("the list's spec comes chosen", listOf("18K白金", "圆形", "无副钻"), chosen(main))
        tapText(main, "公主方")
        // Choosing 公主方 asks querySkuByProdAndAttr for the PRINCESS shape.
        assertTrue(idleUntil { BackendServer.lastRequest("prod/querySkuByProdAndAttr")?.data?.get("shape")?.asString == "PRINCESS" })
        assertEquals(listOf("18K白金", "公主方", "无副钻"), chosen(main))

        tapText(main, "加入购物车")
        assertTrue(dialogShows("已选 18K白金；公主方；无副钻"))
        // The second tap lands in the spec dialog. With no ring size chosen it gives 请选择圈号 and
        // sends no cart request.
        tapText(main, "加入购物车")
        val first = System.currentTimeMillis()
        assertEquals("请选择圈号", toast())
        assertTrue(BackendServer.requests("userShoppingCart/addToShoppingCart").isEmpty())
        pickInDialog("12号")
        // Waits 500 ms of real time from the refused tap, so the next tap on the same button is
        // not ignored.
        later(first)
        tapText(main, "加入购物车")
        assertTrue(idleUntil { toast() == "加入成功" })
        val line = BackendServer.cart(userId).last()
        // The cart line holds prod 107, the princess sku 10702, prodType 1 and a count of 1, with
        // ring size "12" taken from 12号.
        assertEquals(listOf(107, 10702, 1, 1), listOf(line.prodId, line.skuId, line.prodType, line.count))
        assertEquals("12", line.ringSize)
        // The cart badge shows the user's whole cart size.
        assertEquals("${BackendServer.cart(userId).size}", main.findViewById<TextView>(R.id.tv_shop_count).text.toString())
    }

    @Test
    fun aRingSettingIsFavouredAndUnfavouredItsCouponClaimedSharedAskedAboutAndItsCommentsAndLabelOpen() {
        val main = ringSetting()
        val favourite = main.findViewById<View>(R.id.iv_collection)
        // Favouriting toggles the icon's selected state and adds a favourites record for the user;
        // the second click removes it again.
        favourite.performClick()
        assertTrue(idleUntil { toast() == "收藏成功" })
        assertTrue(favourite.isSelected)
        assertTrue(BackendServer.state.favorites.any { it.userId == userId && it.prodId == 107 })
        favourite.performClick()
        assertTrue(idleUntil { toast() == "已取消收藏" })
        assertFalse(BackendServer.state.favorites.any { it.userId == userId && it.prodId == 107 })

        assertEquals(listOf("戒托立减券", "会员满减券"), visibleTexts(main.findViewById(R.id.ll_coupon)))
        main.findViewById<View>(R.id.rl_coupon).performClick()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog() is CouponSelectDialog })
        // The coupon dialog asks for the product's coupons with category 1 and id 107. Claiming
        // one records template 602 for the user.
        assertEquals(listOf(1, 107), BackendServer.lastRequest("coupon/queryProdCouponList")!!.data.let { listOf(it.get("categoryId").asInt, it.get("id").asInt) })
        row(ShadowDialog.getLatestDialog().window!!.decorView, "戒托立减券")!!.findViewById<View>(R.id.coupon_item_receive).performClick()
        assertTrue(idleUntil { BackendServer.state.userCoupons.any { it.userId == userId && it.templateId == 602 } })
        ShadowDialog.getLatestDialog().dismiss()

        main.findViewById<View>(R.id.iv_shared).performClick()
        tapText(main, "微信")
        val mini = ShareAction.shared.last().media as UMMin
        assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.shared.last().platform)
        // Sharing to WeChat sends a mini-program page whose path starts with type 1, id 107 and
        // the ROUND shape.
        assertTrue(mini.path, mini.path.startsWith("/pagesCommodity/details/details?type=1&id=107&shape=ROUND&attrs="))

        main.findViewById<View>(R.id.rl_custom_service).performClick()
        // The service button opens a consult whose source is titled 详情页 and carries the product's
        // title.
        assertEquals("详情页", Unicorn.lastConsultSource.title)
        assertEquals("皇冠 六爪戒托 18K白金", Unicorn.lastConsultSource.productDetail.title)

        tapText(main, "查看评论")
        assertEquals(R.id.CommunityFragment, destination(main).destination.id)
        // 查看评论 opens CommunityFragment with isFromDetail set.
        assertTrue(destination(main).arguments!!.getBoolean("isFromDetail"))
        main.onBackPressed()
        runFrames()
        // The label checked is the last child of price_layout; it must be an image, and tapping it
        // opens AdornmentFragment.
        val label = main.findViewById<ViewGroup>(R.id.price_layout).let { it.getChildAt(it.childCount - 1) }
        assertTrue(label is ImageView)
        tap(label)
        assertTrue(idleUntil { destination(main).destination.id == R.id.AdornmentFragment })
    }

    @Test
    fun theSpecDialogCountStopsAtTheStockUnlessItIsUnlimitedAndNeverGoesBelowOne() {
        val main = ringSetting()
        tapText(main, "加入购物车")
        assertTrue(dialogShows("已选 18K白金；圆形；无副钻"))
        val dialog = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.iv_add) != null }
        val count = dialog.findViewById<TextView>(R.id.tv_count)
        // Pressing minus at 1 leaves the count at 1.
        dialog.findViewById<View>(R.id.iv_delete).performClick()
        assertEquals("1", count.text.toString())
        // The round setting stocks 2, so the second add stops at 2 with a toast.
        repeat(2) { dialog.findViewById<View>(R.id.iv_add).performClick() }
        assertEquals("the round setting has 2 in stock", "2", count.text.toString())
        assertEquals("超出库存上限啦~", toast())

        tapText(main, "公主方")
        assertTrue(idleUntil { "公主方" in chosen(main) })
        // Changing spec keeps the count: 2 plus three adds gives 5, because the princess setting
        // has no stock limit.
        repeat(3) { dialog.findViewById<View>(R.id.iv_add).performClick() }
        assertEquals("the princess setting is made to order", "5", count.text.toString())
        // Five minus presses from 5 reach 1 on the fourth press, and the fifth leaves it at 1.
        repeat(5) { dialog.findViewById<View>(R.id.iv_delete).performClick() }
        assertEquals("1", count.text.toString())
    }

    @Test
    fun aFinishedRingIsBoughtNowWithItsSpecAndIdOrAddedToTheCart() {
        val main = finishedRing()
        assertTrue(shows(main, "经典六爪 18K白金钻戒 50分"))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.rl_comment).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ll_wear).visibility)
        assertTrue(shows(main, "商品参数"))

        tapText(main, "立即购买")
        assertTrue(dialogShows("已选 18K白金；12号；50分"))
        // The dialog's 立即购买 opens ConfirmOrderFragment with the arguments checked below.
        tapText(main, "立即购买")
        assertTrue(idleUntil { destination(main).destination.id == R.id.ConfirmOrderFragment })
        val order = destination(main).arguments!!
        assertEquals("2", order.getString("orderType"))
        // placeOrderType 1, prodType 1, sku 10101, count 1 and prod 101; idList holds only the
        // sku, and the ring size travels as circleNo "12".
        assertEquals(listOf(1, 1, 10101, 1, 101), listOf(order.getInt("placeOrderType"), order.getInt("prodType"), order.getInt("skuId"), order.getInt("count"), order.getInt("prodId")))
        assertEquals(arrayListOf(10101), order.getIntegerArrayList("idList"))
        assertEquals("12", order.getString("circleNo"))
        assertTrue("the order shows the ring", shows(main, "经典六爪 18K白金钻戒 50分"))

        main.onBackPressed()
        tapText(main, "加入购物车")
        assertTrue(dialogShows("已选 18K白金；12号；50分"))
        // One add raises the count to 2, which is what the cart request must carry.
        ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.iv_add) != null }.findViewById<View>(R.id.iv_add).performClick()
        tapText(main, "加入购物车")
        assertTrue(idleUntil { toast() == "加入成功" })
        val add = BackendServer.lastRequest("userShoppingCart/addToShoppingCart")!!.data
        // Cart request: prod 101, sku 10101, count 2, prodType 1, with ringSize "12".
        assertEquals(listOf(101, 10101, 2, 1), listOf("prodId", "skuId", "count", "prodType").map { add.get(it).asInt })
        assertEquals("12", add.get("ringSize").asString)
    }

    @Test
    fun aRingIsTriedOnAPhotoCroppedSquareInAnotherSizeAndSpecAndTheResultIsSaved() {
        val main = ringSetting()
        tapText(main, "虚拟试戴")
        tapText(main, "从手机相册选择")
        // The album screen is started for a result, and it starts the picker. A temporary copy of
        // a stub image is fed back as the chosen photo.
        val album = shadowOf(main).nextStartedActivityForResult
        val picker = launch(album.intent)
        val pick = shadowOf(picker).nextStartedActivityForResult
        val photo = File.createTempFile("hand", ".png").apply { writeBytes(File("stubs/backend/images/clerk-qrcode.png").readBytes()); deleteOnExit() }
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        shadowOf(main).receiveResult(album.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        val crop = shadowOf(main).nextStartedActivityForResult
        // The crop request asks for a 1:1 square.
        assertEquals(listOf(1f, 1f), listOf(crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f), crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f)))
        // uCrop's screen needs real graphics: it answers here as it would, with the square it wrote
        val picked = File(crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI)!!.path!!)
        val square = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        File(square.path!!).writeBytes(picked.readBytes())
        // Answering the crop with its output uri opens WearFragment with that same uri.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, square))
        assertTrue(idleUntil { destination(main).destination.id == R.id.WearFragment })
        assertEquals(square, destination(main).arguments!!.getParcelable<Uri>("uri"))
        assertTrue(shows(main, "试戴"))
        assertTrue("the photo is the background", idleUntil { main.findViewById<ImageView>(R.id.img_bg).drawable != null })
        val zoom = main.findViewById<ZoomImageView>(R.id.zoom)
        assertTrue("the ring lies over it", idleUntil { zoom.drawable != null })
        // The ring preview is asked for prod 107 in the ROUND shape; the size labels read 30分, 1克拉
        // and 30分.
        assertEquals(listOf(107, "ROUND"), BackendServer.lastRequest("prod/queryProdPreviewByProdAndAttr")!!.data.let { listOf(it.get("prodId").asInt, it.get("shape").asString) })
        assertEquals(listOf("30分", "1克拉", "30分"), listOf(R.id.tv_min, R.id.tv_max, R.id.tv_size).map { main.findViewById<TextView>(it).text.toString() })

        val size = main.findViewById<SeekBar>(R.id.sb_select)
        val small = zoom.drawable
        size.progress = 2
        // Setting progress in code does not call onStopTrackingTouch, so the listener is called as
        // a drag release would call it. That call swaps the ring image and shows 1.0克拉.
        shadowOf(size).onSeekBarChangeListener.onStopTrackingTouch(size)
        assertTrue(idleUntil { zoom.drawable !== small })
        assertEquals("1.0克拉", main.findViewById<TextView>(R.id.tv_size).text.toString())

        tapText(main, "公主方")
        // Choosing 公主方 on the try-on screen asks for a PRINCESS preview and shows 50分.
        assertTrue(idleUntil { BackendServer.lastRequest("prod/queryProdPreviewByProdAndAttr")!!.data.get("shape").asString == "PRINCESS" })
        assertTrue(shows(main, "50分"))

        tapText(main, "保存图片")
        assertTrue(idleUntil { toast() == "保存成功" })
    }

    @Test
    fun aFinishedRingIsShownOnAModelHandInTheChosenSpec() {
        val main = finishedRing()
        tapText(main, "模型手试戴")
        assertTrue(shows(main, "模型手预览"))
        // isMale is false, so the woman's hand is used.
        assertFalse("a woman's ring is shown on the woman's hand", destination(main).arguments!!.getBoolean("isMale"))
        assertTrue(idleUntil { main.findViewById<ImageView>(R.id.zoom).drawable != null })
        assertEquals(101, BackendServer.lastRequest("prod/queryProdPreviewByProdAndAttr")!!.data.get("prodId").asInt)
        assertEquals("50分", main.findViewById<TextView>(R.id.tv_size).text.toString())
        // The model-hand page starts with the product's spec: 18K白金, 12号 and 50分.
        assertEquals(listOf("18K白金", "12号", "50分"), chosen(main, R.id.multiple_recycler))

        val previews = BackendServer.requests("prod/queryProdPreviewByProdAndAttr").size
        tapText(main, "14号")
        // Choosing 14号 sends exactly one more preview request and moves the selection off 12号.
        assertTrue(idleUntil { BackendServer.requests("prod/queryProdPreviewByProdAndAttr").size == previews + 1 })
        assertTrue(idleUntil { "14号" in chosen(main, R.id.multiple_recycler) })
        assertFalse("12号" in chosen(main, R.id.multiple_recycler))
    }

    @Test
    @Config(qualifiers = "h1200dp")
    fun backHomeFromASubjectsProductTheSubjectsTabListsItsProductsAgain() {
        // Three products: the tab's end shows, so it asks for page 2 as soon as it is laid out.
        BackendServer.state.subjects.first { it.title == "新品推荐" }.prodIds.retainAll(listOf(101, 105, 104))
        val main = mainScreen()
        fun listed() = (main.findViewById<RecyclerView>(R.id.rv_pager)?.adapter as DiamondSelectAdapter?)?.data?.map { it.id }
        // The list of product ids before leaving home; it must be the same after returning.
        assertTrue(idleUntil { runFrames(1); listed()?.contains(101) == true })
        val shown = listed()
        tapText(main, "经典六爪 18K白金钻戒 50分")
        assertTrue(shows(main, "材质"))

        val held = holdRequests()
        main.onBackPressed()
        runFrames()
        // Held: home's loads, then the last one made, which a tab made from subjects kept from before sends
        // for its page 2. That one is answered last: the fresh subjects first make the tab ask for page 1,
        // and both pages' answers come in together.
        val last = held.removeAt(held.lastIndex)
        // held.size is read once, so the loop answers the requests held before it. The main looper
        // idles after each answer so its reply is handled before the next one. The next answer()
        // and then answer(last) send page 1 before page 2.
        repeat(held.size) { held.answer(); shadowOf(Looper.getMainLooper()).idle() }
        held.answer()
        held.answer(last)
        held()
        runFrames()
        // After the two pages arrive together, the tab lists the same products as before.
        assertEquals(shown, listed())
    }

    @Test
    fun theHomeSubjectsTheCartAndTheFavouritesOpenThePageTheirRouteCodeNames() {
        // Waits for the page, checks the prodId argument, then waits for tv_name to show the
        // product's name.
        fun opened(main: MainActivity, page: Int, prodId: Int, name: String) {
            assertTrue(idleUntil { destination(main).destination.id == page })
            assertEquals(prodId, destination(main).arguments!!.getInt("prodId"))
            assertTrue(idleUntil { main.findViewById<TextView>(R.id.tv_name)?.text?.toString() == name })
        }
        val home = mainScreen()
        // 戒托定制 on the home tab leads to the 108 setting's pattern page.
        tapText(home, "戒托定制")
        tapText(home, "缠绕 铂金戒托")
        opened(home, R.id.DiamondPatternDetailFragment, 108, "缠绕 铂金戒托")

        // Index 2 opens the cart tab. A setting line opens the pattern page and a finished ring
        // opens the general page, each in a fresh MainActivity.
        val cart = mainScreen(Intent().putExtra("index", 2))
        tapText(cart, "皇冠 六爪戒托 18K白金")
        opened(cart, R.id.DiamondPatternDetailFragment, 107, "皇冠 六爪戒托 18K白金")
        val cart2 = mainScreen(Intent().putExtra("index", 2))
        tapText(cart2, "经典六爪 18K白金钻戒 50分")
        opened(cart2, R.id.GeneralDetailFragment, 101, "经典六爪 18K白金钻戒 50分")

        val mine = mainScreen(Intent().putExtra("index", 3))
        // The Mine tab's 收藏 list opens the necklace, prod 105, on the general page.
        tapText(mine, "收藏")
        tapText(mine, "心形粉钻项链")
        opened(mine, R.id.GeneralDetailFragment, 105, "心形粉钻项链")
    }
}
