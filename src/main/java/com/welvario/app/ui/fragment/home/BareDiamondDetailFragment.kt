/*
 * Shows the details of one bare diamond and lets the user act on it. initView reads the fragment
 * arguments and the stored entry type, then builds the banner, the params list and the
 * customization dialog, and asks the view model to load the diamond by id. The
 * diamondSearchLiveData observer stores the result in data and fills the banner, price, name,
 * coupons, params, favorite state and embedded web page. The click handlers for cart, share,
 * coupon, customer service and diamond selection all read data. The other observers update the
 * favorite and cart state after view model calls. btnClickable is cleared when a customization
 * type is picked, and an EventBus message sets it again. Banner video is paused or resumed on page
 * changes and when the fragment is hidden.
 */
package com.welvario.app.ui.fragment.home

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.UnreadCountChangeListener
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.DescrJsonArray
import com.welvario.app.bean.DiamondSearchBean
import com.welvario.app.bean.GoodsCardBean
import com.welvario.app.bean.JsonArray
import com.welvario.app.bean.MySection
import com.welvario.app.bean.WebBean
import com.welvario.app.callback.AppBarLayoutListener
import com.welvario.app.callback.NoDoubleClickListener
import com.welvario.app.callback.WebViewJsInterface
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.adapter.DetailBannerNewAdapter
import com.welvario.app.ui.adapter.ParamsDetailAdapter
import com.welvario.app.utils.NoScrollLinearLayoutManager
import com.zhpan.indicator.DrawableIndicator

import app.config.DiamondConfig
import com.store.core.widget.ViewPagerScroller
import app.coupon.dialog.CouponSelectDialog
import com.store.core.widget.dialog.CustomizeTypeDialog
import app.coupon.dialog.ShareDialog
import app.ui.bespeak.DiamondSearchViewModel
import app.util.TheiaStorage
import app.util.observeFresh
import app.util.DeviceInfo
import app.util.IndicatorProvider
import app.util.NavigationHelper
import app.util.ScreenUtils
import app.util.trackGrowingEventWithJson
import app.util.trackTalkingDataEvent
import app.util.openCustomerService
import app.util.openWebPage
import app.util.formatDecimal

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import java.math.BigDecimal

/**
 * Fragment bound to DiamondSearchViewModel through BaseFragment; every server call goes through
 * mViewModel, and each reply comes back through one of the observers registered in setupObservers.
 */
class BareDiamondDetailFragment : BaseFragment<DiamondSearchViewModel>() {
    /**
     * Created again on each initView; the previous instance's video view is released first so only
     * one player stays alive.
     */
    private lateinit var bannerAdapter: DetailBannerNewAdapter

    /**
     * Created in initView and added to ll_main_dot; the diamond observer calls notifyDataChanged
     * on it after the banner list is replaced, so the dots match the new page count.
     */
    private lateinit var mIndicator: DrawableIndicator

    /**
     * Assigned only when a load succeeds. The click handlers, the dialog callback and the share
     * text read it, so they assume a successful load; reading a lateinit before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var data: DiamondSearchBean

    /**
     * Mirrors the selected state of iv_collection; the collection click uses it to choose between
     * cancelling and adding a favorite.
     */
    private var favorite = false

    /**
     * Read from the "diamondType" argument, defaulting to "0".
     */
    private var diamondType = "0"

    /**
     * Set from data.id after a load; used as prodId for the cart and the favorite calls, and as
     * the share id.
     */
    private var goodsId = 0

    /**
     * Comes from the loaded diamond or from a successful add-favorite reply, and is passed to
     * cancelFavorite.
     */
    private var favoriteId = 0

    /**
     * Backing list handed to mParamsDetailAdapter by reference; showParams clears and refills it,
     * then notifies the adapter.
     */
    private val sections = arrayListOf<MySection>()
    private lateinit var mParamsDetailAdapter: ParamsDetailAdapter
    /**
     * Cart count shown in the tv_shop_count badge, taken from the loaded diamond and from
     * add-to-cart replies.
     */
    private var shopCount = 0

    /**
     * Read from the "id" argument (default 0) and copied into the view model before
     * loadDiamondById.
     */
    private var diamondId = 0

    /**
     * Defaults to true; onDetach turns the activity's back intercept on again only when the
     * argument set this to false.
     */
    private var isEnterDetail = true

    /**
     * When true, the bottom action bar is hidden and the compare and service buttons stay hidden.
     */
    private var hideButton = false

    /**
     * Customization type picker; its selection callback navigates to one of two container screens.
     */
    private lateinit var dialog: CustomizeTypeDialog

    /**
     * Gate for the compare, cart, add-to-cart and customization buttons. It is cleared when a
     * customization type is chosen and set again only by the "diamondDetailBtnCanClick" event.
     */
    private var btnClickable = true

    /**
     * Rebuilt on every ll_point click that has securityInfo to show.
     */
    private lateinit var bottomDialog: BottomSheetDialog

    /**
     * Image URL for the guarantee bottom sheet; an empty value makes the ll_point click do
     * nothing.
     */
    private var securityInfo = ""

    /**
     * True when any banner item has type "video"; page changes and hide events control playback
     * only when this is set.
     */
    private var hasVideo = false

    /**
     * The first time the video page is selected, the player is started; after that it is resumed
     * instead.
     */
    private var videoFirstPlay = true

    /**
     * Index of the last banner item whose type is "video", or -1 when there is none. For example,
     * a list of image, video, image gives 1.
     */
    private var videoIndex = -1

    /**
     * Last page selected in the banner; onHiddenChanged resumes the video only when this equals
     * videoIndex.
     */
    private var currentPosition = 0

    /**
     * Passed to Unicorn with true in initView and with false in onDestroy; each change in the
     * unread count updates the red dot.
     */
    private val unreadCountListener = UnreadCountChangeListener { count ->
        updateRedDot(count)
    }

    /**
     * Null or empty coupons hide both the coupon divider and the row. Otherwise one chip per
     * string is rebuilt; two coupons, for example, give two TextViews, each with 7dp side padding
     * and a 10dp left margin.
     */
    private fun renderCoupons(coupons: ArrayList<String>?) {
        if (coupons != null && coupons.size > 0) {
            requireView().findViewById<View>(R.id.view_coupon).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.rl_coupon).visibility =
                View.VISIBLE
            // Old chips are removed first, so a reload replaces the chips instead of adding to
            // them.
            requireView().findViewById<LinearLayout>(R.id.ll_coupon).removeAllViews()
            coupons.forEach { item ->
                val tv = TextView(context)
                tv.text = item
                tv.textSize = 11f
                tv.setTextColor(resources.getColor(R.color.cl_ef4646))
                tv.setBackgroundResource(R.drawable.red_frame_bg)
                tv.setPadding(ScreenUtils.dp2px(context, 7), 0, ScreenUtils.dp2px(context, 7), 0)
                tv.gravity = Gravity.CENTER
                // Chips match the row's height and wrap their text width.
                val params =
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                params.leftMargin = ScreenUtils.dp2px(context, 10)
                tv.layoutParams = params
                requireView().findViewById<LinearLayout>(R.id.ll_coupon).addView(tv)
            }
        } else {
            requireView().findViewById<View>(R.id.view_coupon).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.rl_coupon).visibility =
                View.GONE
        }
    }

    /**
     * Makes the banner a square as wide as the screen, and fades it as the app bar collapses. A
     * 1080px-wide screen, for example, gives a 1080 by 1080 banner.
     */
    private fun setupAppBar() {
        val layoutParams = requireView().findViewById<RelativeLayout>(R.id.rl_banner).layoutParams
        layoutParams.width = ScreenUtils.getScreenWidth(context)
        layoutParams.height = layoutParams.width
        requireView().findViewById<RelativeLayout>(R.id.rl_banner).layoutParams = layoutParams
        requireView().findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(resources.getColor(R.color.transparent_easy_photos))
        requireView().findViewById<AppBarLayout>(R.id.appbar)
            .addOnOffsetChangedListener(object : AppBarLayoutListener {
                override fun onStateChanged(appBarLayout: AppBarLayout?, state: AppBarLayoutListener.State?) {}

                // Only the IDLE state is handled. Banner alpha is 1 - percentage, so 0.25 gives
                // 0.75. Only at exactly 1 does the title appear and the tool layout turn white;
                // any other value hides the title and keeps the layout transparent.
                override fun onOffsetChanged(state: AppBarLayoutListener.State?, percentage: Float) {
                    when (state) {
                        AppBarLayoutListener.State.IDLE -> {
                            requireView().findViewById<TextView>(R.id.tv_title)
                                .visibility = if (percentage == 1F) View.VISIBLE else View.GONE
                            requireView().findViewById<RelativeLayout>(R.id.rl_banner)
                                .alpha = 1 - percentage
                            requireView().findViewById<LinearLayout>(R.id.tool_layout)
                                .setBackgroundColor(
                                    resources.getColor(
                                        if (percentage == 1F) {
                                            R.color.white
                                        } else {
                                            R.color.transparent_easy_photos
                                        }
                                    )
                                )
                        }
                        else -> {
                        }
                    }
                }
            })
    }

    private fun setupClickListeners() {
        requireView().findViewById<ImageView>(R.id.iv_compare).setOnClickListener {
            if (btnClickable) {
                // The reply arrives in booleanLiveData, whose observer opens the comparison web
                // page on success.
                mViewModel.checkDiamondFavorite()
            }
        }
        requireView().findViewById<TextView>(R.id.tv_bespeak).setOnClickListener {
            if (this@BareDiamondDetailFragment.data != null) {
                val controller = NavigationHelper.getNavController(this)
                val bundle = Bundle()
                // Passes the bespeak screen the id, image, the four grading values joined by
                // double spaces, the display name and the formatted price.
                bundle.putInt("goodsId", data.id)
                bundle.putString("goodsImg", data.imageOssLink)
                bundle.putString(
                    "goodsGIA",
                    data.cutGrade + "  " + data.polish + "  " + data.symmetry + "  " + data.fluorescenceIntensity
                )
                bundle.putString(
                    "goodsName",
                    data.shapeName + "  " + data.weight + "克拉" + "  " + data.color + "色" + "  " + data.clarity
                )
                // sellPrice is a String parsed by BigDecimal, so a non-numeric price throws
                // NumberFormatException here.
                bundle.putString("goodsPrice", formatDecimal(BigDecimal(data.sellPrice)))
                NavigationHelper.navigate(
                    controller,
                    R.id.action_to_BespeakFragment,
                    bundle
                )
            }
        }
        requireView().findViewById<TextView>(R.id.diamond_go_shop).setOnClickListener {
            if (btnClickable) {
                val imei = DeviceInfo.getImei(requireContext())
                val phoneNumber = TheiaStorage.getUser()?.phone
                // The cart flag is a "-"-joined list of phone numbers that have already been
                // counted.
                val hasShopFlag = TheiaStorage.getCartFlag()

                // 每个手机号只统计一次，指定设备和手机号每次都统计
                if (imei == "000000000000000" || phoneNumber == "10000000000") {
                    trackTalkingDataEvent(requireContext(), "查看购物车")
                    trackTalkingDataEvent(requireContext(), "_cust2")
                } else {
                    // Counts each phone number once. With flag "" and phone A, both events fire
                    // and the flag becomes "-A". On the next click, split gives ["", "A"], which
                    // contains A, so nothing fires; a new phone B would make it "-A-B".
                    if (phoneNumber != null && (hasShopFlag == "" || (hasShopFlag != "" && !hasShopFlag.split("-")
                            .contains(phoneNumber)))
                    ) {
                        trackTalkingDataEvent(requireContext(), "查看购物车")
                        trackTalkingDataEvent(requireContext(), "_cust2")
                        TheiaStorage.setCartFlag(hasShopFlag + "-" + phoneNumber)
                    }
                }

                // Navigation to the cart happens whether or not tracking fired.
                val controller = NavigationHelper.getNavController(this)
                val bundle = Bundle()
                bundle.putBoolean("showArrow", true)
                NavigationHelper.navigate(
                    controller,
                    R.id.action_to_ShopFragment,
                    bundle
                )
            }
        }
        requireView().findViewById<TextView>(R.id.tv_customization).setOnClickListener {
            NavigationHelper.navigate(
                NavigationHelper.getNavController(this),
                R.id.action_to_CustomizationFragment
            )
        }
        requireView().findViewById<TextView>(R.id.diamond_shop).setOnClickListener {
            if (btnClickable) {
                // addToCart reads count, prodId and prodType from the view model, so these three
                // must be set before the call. The reply is handled by the countResult observer.
                mViewModel.count = 1
                mViewModel.prodId = goodsId
                mViewModel.prodType = 2
                mViewModel.addToCart()

                // The add-to-bag event is sent right after the request, before its reply is known.
                val properties = JSONObject()
                properties.put("diamondWeight", data.weight)
                properties.put("diamondColor", data.color)
                properties.put("diamondClarity", data.clarity)
                properties.put("diamondCut", data.cutGrade)
                properties.put("diamondShape", data.shape)
                properties.put("diamondPrice", data.sellPrice)
                trackGrowingEventWithJson("addToBag_diamondGoodsDetail", properties)
            }
        }
        requireView().findViewById<TextView>(R.id.diamond_customization)
            .setOnClickListener(object : NoDoubleClickListener() {
                override fun onNoDoubleClick(v: View?) {
                    if (btnClickable) {
                        // The dialog opens and the event is sent only when the dialog is not
                        // already showing.
                        if (dialog != null && !dialog.isShowing) {
                            dialog.show()

                            val properties = JSONObject()
                            properties.put("diamondWeight", data.weight)
                            properties.put("diamondColor", data.color)
                            properties.put("diamondClarity", data.clarity)
                            properties.put("diamondCut", data.cutGrade)
                            properties.put("diamondShape", data.shape)
                            properties.put("diamondPrice", data.sellPrice)
                            trackGrowingEventWithJson("getCustomized_diamondGoodsDetail", properties)
                        }
                    }
                }
            })
        requireView().findViewById<ImageView>(R.id.iv_collection).setOnClickListener {
            // Cancelling needs the stored favoriteId, while adding uses goodsId with product type
            // 2. Their replies come back through favoriteResult and productResult.
            if (favorite) {
                mViewModel.favoriteId = favoriteId
                mViewModel.cancelFavorite()
            } else {
                mViewModel.prodId = goodsId
                mViewModel.prodType = 2
                mViewModel.loadProduct()
            }
        }

        requireView().findViewById<ImageView>(R.id.iv_shared)
            .setOnClickListener(object : NoDoubleClickListener() {
                override fun onNoDoubleClick(v: View?) {
                    // The share link is the distribution URL plus "#/diamonds/{id}/diamonds". The
                    // text is the display name followed by the coupon price, and a missing share
                    // image becomes an empty string.
                    ShareDialog(
                        requireActivity(), false, 2,
                        goodsId, "", arrayListOf(),
                        DiamondConfig.getDistributionUrl() + "#/diamonds/" + data.id + "/diamonds",
                        data.shapeName + "  " + data.weight +
                                "克拉" + "  " + data.color + "色" +
                                "  " + data.clarity + "  ¥" + data.couponPrice,
                        getString(R.string.descrtition),
                        data.shareImg ?: ""
                    ).show()
                }
            })
        requireView().findViewById<TextView>(R.id.tv_select_diamond).setOnClickListener {
            // The chosen diamond is stored before the event is posted and the screen pops.
            // tv_select_again clears it first, so listeners can read TheiaStorage.getDiamondData() when
            // they receive either message.
            TheiaStorage.setDiamondData(data)
            // Listeners pick up this string through EventBus; with ThreadMode.MAIN, delivery
            // happens on the main thread.
            EventBus.getDefault().post("钻石下一步")
            NavigationHelper.getNavController(this@BareDiamondDetailFragment).popBackStack()
        }
        requireView().findViewById<TextView>(R.id.tv_select_again).setOnClickListener {
            TheiaStorage.setDiamondData(null)
            EventBus.getDefault().post("重新筛选")
            NavigationHelper.getNavController(this@BareDiamondDetailFragment).popBackStack()
        }

        // Confirm only leaves the screen; it neither stores a diamond nor posts an event.
        requireView().findViewById<TextView>(R.id.tv_select_confirm).setOnClickListener {
            NavigationHelper.getNavController(this@BareDiamondDetailFragment).popBackStack()
        }

        requireView().findViewById<RelativeLayout>(R.id.find_layout).setOnClickListener {
            val controller = NavigationHelper.getNavController(this)
            val bundle = Bundle()
            // isFromDetail tells the community screen it was opened from this detail page.
            bundle.putBoolean("isFromDetail", true)
            NavigationHelper.navigate(
                controller,
                R.id.action_to_CommunityFragment,
                bundle
            )
            trackTalkingDataEvent(requireContext(), "钻石-查看评论-点击")
        }
        requireView().findViewById<RelativeLayout>(R.id.ll_point)
            .setOnClickListener(object : NoDoubleClickListener() {
                override fun onNoDoubleClick(v: View?) {
                    if (securityInfo != "") {
                        // A new dialog and content view are built on each click.
                        bottomDialog = BottomSheetDialog(requireContext())
                        val d: View = LayoutInflater.from(requireActivity())
                            .inflate(R.layout.dialog_bottom_image, null)
                        bottomDialog.setContentView(d)
                        // The sheet is shown only once the bitmap is ready, so a failed image load
                        // leaves nothing on screen.
                        Glide
                            .with(requireContext())
                            .asBitmap() // 强制设置为 bitmap，而不是 gif
                            .load(securityInfo)
                            .into(object : SimpleTarget<Bitmap>() {
                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap?>?
                                ) {
                                    d.findViewById<ImageView>(R.id.iv_guarantee).setImageBitmap(resource)
                                    bottomDialog.show()
                                }
                            })

                        d.findViewById<LinearLayout>(R.id.ll_close).setOnClickListener {
                            bottomDialog.dismiss()
                        }
                    }

                }
            })

        // The go-to-top button appears once the scroll offset passes 2000 px and hides again below
        // that.
        requireView().findViewById<NestedScrollView>(R.id.scrollView)
            .setOnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, _: Int ->
                requireView().findViewById<ImageView>(R.id.go_top).visibility =
                    if (scrollY > 2000) View.VISIBLE else View.GONE
            }
        requireView().findViewById<ImageView>(R.id.go_top).setOnClickListener {
            // Both the scroll view and the app bar are reset, because the banner sits in the
            // collapsible app bar outside the scroll view.
            requireView().findViewById<NestedScrollView>(R.id.scrollView).fullScroll(View.FOCUS_UP)
            requireView().findViewById<AppBarLayout>(R.id.appbar).setExpanded(true)
        }

        requireView().findViewById<RelativeLayout>(R.id.rl_custom_service)
            .setOnClickListener(object : NoDoubleClickListener() {
                override fun onNoDoubleClick(v: View?) {
                    // Same once-per-phone counting as the cart button, kept in a separate service
                    // flag so the two are tracked independently.
                    val imei = DeviceInfo.getImei(requireContext())
                    val phoneNumber = TheiaStorage.getUser()?.phone
                    val hasService = TheiaStorage.getServiceFlag()

                    // 每个手机号只统计一次，指定设备和手机号每次都统计
                    if (imei == "000000000000000" || phoneNumber == "10000000000") {
                        trackTalkingDataEvent(requireContext(), "联系客服")
                        trackTalkingDataEvent(requireContext(), "_cust3")
                    } else {
                        if (phoneNumber != null && (hasService == "" || (hasService != "" && !hasService.split("-")
                                .contains(phoneNumber)))
                        ) {
                            trackTalkingDataEvent(requireContext(), "联系客服")
                            trackTalkingDataEvent(requireContext(), "_cust3")
                            TheiaStorage.setServiceFlag(hasService + "-" + phoneNumber)
                        }
                    }

                    // Builds the product card sent into the customer service session from the
                    // name, channel number, formatted price and image.
                    val goods = GoodsCardBean(
                        data.shapeName + "  " + data.weight +
                                "克拉" + "  " + data.color + "色" +
                                "  " + data.clarity,
                        data.channelNo,
                        formatDecimal(BigDecimal(data.sellPrice)),
                        data.imageOssLink,
                        ""
                    )
                    openCustomerService(
                        context,
                        "detail",
                        "详情页",
                        goods
                    )
                }
            })
        requireView().findViewById<LinearLayout>(R.id.rl_coupon)
            .setOnClickListener(object : NoDoubleClickListener() {
                override fun onNoDoubleClick(v: View?) {
                    // The coupon picker receives the diamond id and sellPrice parsed as a Double;
                    // a non-numeric price throws before the dialog opens.
                    CouponSelectDialog(
                        requireContext(),
                        2,
                        data.id,
                        data.sellPrice.toDouble(),
                        "",
                        0,
                        null,
                        1
                    ).show()

                    // The coupon event fires every time the dialog opens, whether or not a coupon
                    // is taken.
                    val properties = JSONObject()
                    properties.put("diamondWeight", data.weight)
                    properties.put("diamondColor", data.color)
                    properties.put("diamondClarity", data.clarity)
                    properties.put("diamondCut", data.cutGrade)
                    properties.put("diamondShape", data.shape)
                    properties.put("diamondPrice", data.sellPrice)
                    trackGrowingEventWithJson("getCoupon_diamondGoodsDetail", properties)
                }
            })
    }

    /**
     * Each observer is tied to viewLifecycleOwner, so it stops when the view is destroyed and is
     * registered again on the next initView.
     */
    private fun setupObservers() {
        mViewModel.diamondSearchLiveData.observe(viewLifecycleOwner, object : Observer<BaseResultData<DiamondSearchBean>> {
                override fun onChanged(result: BaseResultData<DiamondSearchBean>) {
                    // Closes the loading dialog opened in initView, on success and on failure
                    // alike.
                    dismissLoadingDialog()
                    // Success needs code "00000" and non-null data; anything else shows the
                    // message and leaves the screen.
                    if (result.code == "00000" && result.data != null) {
                        data = result.data!!
                        requireView().findViewById<WebView>(R.id.webview)
                            .loadUrl(DiamondConfig.getH5Url() + data.contentPath)
                        shopCount = data.shoppingCartCount
                        // The badge is only shown here, never hidden, so a count of 0 leaves it as
                        // the layout set it.
                        if (shopCount > 0) {
                            requireView().findViewById<TextView>(R.id.tv_shop_count).visibility =
                                View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tv_shop_count).text =
                                shopCount.toString()
                        }
                        if (data.security != null && data.security != "") {
                            Glide.with(requireContext())
                                .load(data.security)
                                .into(requireView().findViewById(R.id.guarantee_icon))
                        }
                        // A null securityInfo leaves the previous value in place.
                        if (data.securityInfo != null) {
                            securityInfo = data.securityInfo ?: ""
                        }

                        // A different exposure event is sent when there is more than one banner
                        // image.
                        if (data.imageList.size > 1) {
                            trackTalkingDataEvent(requireContext(), "裸钻详情-多张图片-曝光")
                        } else {
                            trackTalkingDataEvent(requireContext(), "裸钻详情-曝光")
                        }

                        // Reset before scanning, so a reload without video does not keep stale
                        // flags.
                        hasVideo = false
                        videoIndex = -1
                        var index = 0
                        data.imageList.forEach {
                            if (it.type == "video") {
                                hasVideo = true
                                videoIndex = index
                            }
                            index++
                        }

                        bannerAdapter.setList(data.imageList)
                        // Setting the limit to the list size keeps every banner page created,
                        // including the video page.
                        requireView().findViewById<ViewPager>(R.id.banner_viewpager).offscreenPageLimit =
                            data.imageList.size
                        mIndicator.notifyDataChanged()
                        requireView().findViewById<TextView>(R.id.tv_price).text =
                            data.sellPrice
                        // The strings are compared as text; only when they differ is the
                        // after-coupon price line shown.
                        if (data.sellPrice != data.couponPrice) {
                            requireView().findViewById<TextView>(R.id.sell_price).visibility =
                                View.VISIBLE
                            requireView().findViewById<TextView>(R.id.sell_price).text =
                                "券后价¥" + data.couponPrice
                        } else {
                            requireView().findViewById<TextView>(R.id.sell_price).visibility =
                                View.GONE
                        }
                        requireView().findViewById<TextView>(R.id.tv_name).text =
                            data.shapeName + "  " + data.weight +
                                    "克拉" + "  " + data.color + "色" +
                                    "  " + data.clarity

                        // 设置商品信息
                        goodsId = data.id
                        // The heart's selected state and favoriteId come from the server here, and
                        // the favorite observers change them afterwards.
                        favorite = data.isFavorite
                        data.favoriteId
                        favoriteId = data.favoriteId

                        requireView().findViewById<ImageView>(R.id.iv_collection)
                            .isSelected = data.isFavorite

                        // 渲染优惠卷
                        renderCoupons(data.couponList)
                        // 展示参数
                        showParams(result.data!!.jsonArray)

                        // Detail-view analytics event with the same six diamond properties used by
                        // the other events.
                        val properties = JSONObject()
                        properties.put("diamondWeight", data.weight)
                        properties.put("diamondColor", data.color)
                        properties.put("diamondClarity", data.clarity)
                        properties.put("diamondCut", data.cutGrade)
                        properties.put("diamondShape", data.shape)
                        properties.put("diamondPrice", data.sellPrice)
                        trackGrowingEventWithJson("View_diamondGoodsDetail", properties)
                    } else {
                        showToast(result.msg)
                        // A failed load leaves the screen, so the handlers that read data are not
                        // reachable without it.
                        NavigationHelper.getNavController(this@BareDiamondDetailFragment).navigateUp()
                    }
                }
            })
        mViewModel.productResult.observeFresh(viewLifecycleOwner, object : Observer<BaseResultData<String>> {
            override fun onChanged(result: BaseResultData<String>) {
                // On success, the reply data is the new favorite id, parsed with toInt; a
                // non-numeric value would throw.
                if (result.code == "00000") {
                    showToast("收藏成功")
                    requireView().findViewById<ImageView>(R.id.iv_collection)
                        .isSelected = true
                    favorite = true
                    if (result.data != null) {
                        favoriteId = result.data!!.toInt()
                    }
                } else {
                    showToast(result.msg)
                }
            }
        })
        mViewModel.favoriteResult.observeFresh(viewLifecycleOwner, object : Observer<BaseResultData<String>> {
            override fun onChanged(result: BaseResultData<String>) {

                // The old favoriteId is kept after cancelling; a later add replaces it with the id
                // from its reply.
                if (result.code == "00000") {
                    showToast("已取消收藏")
                    requireView().findViewById<ImageView>(R.id.iv_collection)
                        .isSelected = false
                    favorite = false
                } else {
                    showToast(result.msg)
                }
            }
        })
        mViewModel.booleanLiveData.observeFresh(viewLifecycleOwner, object : Observer<BaseResultData<Boolean>> {
                override fun onChanged(result: BaseResultData<Boolean>) {
                    if (result.code == "00000") {
                        // A successful compare check opens the user's comparison page at the route
                        // "#/compared/user".
                        openWebPage(
                            requireContext(),
                            "我的对比",
                            "#/compared/user"
                        )
                    } else {
                        showToast(result.msg)
                    }
                }
            })
        mViewModel.countResult.observeFresh(viewLifecycleOwner, object : Observer<BaseResultData<Int>> {
            override fun onChanged(result: BaseResultData<Int>) {
                if (result.code == "00000") {
                    showToast("加入成功")
                    // Only a positive count from the reply updates the badge; null or 0 leaves the
                    // shown count as it was.
                    if (result.data != null && result.data!! > 0) {
                        shopCount = result.data!!
                        if (shopCount > 0) {
                            requireView().findViewById<TextView>(R.id.tv_shop_count).visibility =
                                View.VISIBLE
                        }
                        requireView().findViewById<TextView>(R.id.tv_shop_count).text =
                            shopCount.toString()
                    }
                } else {
                    showToast(result.msg)
                }
            }
        })
    }

    /**
     * Enables JavaScript and DOM storage so the H5 description can run, and exposes a bridge named
     * "androidInjected" that lets the page go back, ask for config and resize itself.
     */
    private fun setupWebView() {
        requireView().findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webview).settings.javaScriptCanOpenWindowsAutomatically = true
        requireView().findViewById<WebView>(R.id.webview).settings.domStorageEnabled = true
        requireView().findViewById<WebView>(R.id.webview).settings.setSupportZoom(true)
        requireView().findViewById<WebView>(R.id.webview).settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        requireView().findViewById<WebView>(R.id.webview).settings.javaScriptCanOpenWindowsAutomatically = true
        var jsInterface = WebViewJsInterface()
        jsInterface.setOnJsListener(
            object : WebViewJsInterface.OnJsListener {
                override fun onBackPressed() {
                    NavigationHelper.getNavController(
                        this@BareDiamondDetailFragment
                    ).popBackStack()
                }

                // Posted to the WebView so evaluateJavascript runs on the UI thread. The page
                // receives a JSON WebBean with the status bar height, the navigation bar height
                // and the token, wrapped in single quotes as the argument to tySendConfig.
                override fun sendData() {
                    view?.findViewById<WebView>(R.id.webview)?.post(Runnable {
                        view?.findViewById<WebView>(R.id.webview)?.evaluateJavascript(
                            "javascript:tySendConfig('" + Gson().toJson(
                                WebBean(
                                    ScreenUtils.getStatusBarHeight(requireContext())
                                        .toString(),
                                    ScreenUtils.getNavigationBarHeight(requireContext())
                                        .toString(),
                                    TheiaStorage.getToken()
                                )
                            )
                                    + "')", null)
                    })
                }

                // The page reports its height in dp, which becomes the WebView height in px. A
                // fractional value is truncated first, so 300.7 is treated as 300 dp. The null
                // checks skip the update once the view is gone, and exceptions are ignored.
                override fun resize(height: Double) {
                    try {
                        if (view?.findViewById<WebView>(R.id.webview) != null) {
                            requireView().findViewById<WebView>(R.id.webview).post(
                                Runnable {
                                    if (view?.findViewById<WebView>(R.id.webview) != null) {
                                        var lp: RelativeLayout.LayoutParams =
                                            requireView().findViewById<WebView>(R.id.webview).layoutParams as RelativeLayout.LayoutParams
                                        if (lp == null) {
                                            lp =
                                                RelativeLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                                    ScreenUtils.dp2px(requireContext(), height.toInt())
                                                )
                                        }
                                        lp.height = ScreenUtils.dp2px(requireContext(), height.toInt())
                                        requireView().findViewById<WebView>(R.id.webview).layoutParams =
                                            lp
                                    }
                                })
                        }
                    } catch (e: Exception) {
                    }
                }
            })
        // The page reaches the listener above through this bridge name.
        requireView().findViewById<WebView>(R.id.webview).addJavascriptInterface(jsInterface, "androidInjected")
    }

    /**
     * Builds one header row followed by one row per label and value pair; three entries, for
     * example, give four sections. A null or empty list hides the RecyclerView and leaves sections
     * unchanged.
     */
    private fun showParams(jsonArray: ArrayList<JsonArray>?) {
        val paramRows = arrayListOf<DescrJsonArray>()
        if (jsonArray != null && jsonArray.size > 0) {
            requireView().findViewById<RecyclerView>(R.id.params_detail).visibility = View.VISIBLE
            for (obj in jsonArray) {
                val label = obj.label
                val value = obj.value
                val tempInfo = DescrJsonArray(label, value)
                paramRows.add(tempInfo)
            }
            sections.clear()
            sections.add(MySection(true, "钻石参数"))
            for (attrItem in paramRows) {
                sections.add(MySection(false, attrItem))
            }
            mParamsDetailAdapter.notifyDataSetChanged()
        } else {
            requireView().findViewById<RecyclerView>(R.id.params_detail).visibility = View.GONE
        }
    }

    /**
     * Uses view? because the Unicorn listener can fire when no view exists.
     */
    private fun updateRedDot(count: Int) {
        view?.findViewById<TextView>(R.id.red_dot)?.visibility =
            if (count > 0) View.VISIBLE else View.GONE
    }

    override fun layoutId(): Int {
        return R.layout.fragment_bare_diamond_detail
    }

    override fun initView(rootView: View) {
        // The view is made again on coming back from a screen this one opened, while the fragment
        // stays registered until onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        // Without arguments, no load is started and no loading dialog is shown.
        if (arguments != null) {
            isEnterDetail = arguments!!.getBoolean("isEnterDetail", true)
            hideButton = arguments!!.getBoolean("hideBtn", false)
            diamondType = arguments!!.getString("diamondType", "0")
            // The diamond observer closes this dialog on success and on failure.
            showLoadingDialog()
            diamondId = arguments!!.getInt("id", 0)
            mViewModel.diamondId = diamondId
            mViewModel.loadDiamondById()
            if (hideButton) {
                requireView().findViewById<RelativeLayout>(R.id.bottom_layout).visibility =
                    View.GONE
            }
        }
        // Entry type "1" with no stored diamond keeps the compare and service buttons, unless
        // hideButton is set. Any other case hides the shop, compare and service controls and shows
        // the customization entry.
        if (TheiaStorage.getDiamondEntryType() == "1" && TheiaStorage.getDiamondData() == null) {
            if (!hideButton) {
                requireView().findViewById<ImageView>(R.id.iv_compare).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.rl_custom_service)
                    .visibility =
                    View.VISIBLE
            }
        } else {
            requireView().findViewById<RelativeLayout>(R.id.rl_shop).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.iv_compare).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rl_custom_service).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.tv_customization).visibility = View.VISIBLE
        }
        // Type "2" swaps the cart and customization buttons for a single select-diamond button.
        // Type "3" shows the ll_select group with the select-again and confirm buttons. Other
        // values leave the layout as it is.
        when (TheiaStorage.getDiamondEntryType()) {
            "2" -> {
                requireView().findViewById<TextView>(R.id.diamond_shop).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.diamond_customization).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.tv_custom_tag).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tv_select_diamond).visibility =
                    View.VISIBLE

            }
            "3" -> {
                requireView().findViewById<TextView>(R.id.diamond_shop).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.diamond_customization).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.tv_custom_tag).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.ll_select).visibility = View.VISIBLE
            }
        }
        // The old adapter's video player is released before a new adapter replaces it.
        if (::bannerAdapter.isInitialized) {
            bannerAdapter.getVideoView()?.release()
        }
        bannerAdapter =
            DetailBannerNewAdapter(requireContext(), requireView().findViewById(R.id.banner_viewpager))
        requireView().findViewById<ViewPager>(R.id.banner_viewpager).adapter = bannerAdapter
        requireView().findViewById<ViewPager>(R.id.banner_viewpager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }
            // The tag records the current page. With videoIndex 1, selecting page 0 pauses the
            // player, the first selection of page 1 starts it, and later selections resume it.
            override fun onPageSelected(position: Int) {
                requireView().findViewById<ViewPager>(R.id.banner_viewpager).tag = position
                currentPosition = position
                if (hasVideo) {
                    var videoView = bannerAdapter.getVideoView()
                    if (videoView != null) {
                        if (position != videoIndex) {
                            videoView.pause()
                        } else {
                            if (videoFirstPlay) {
                                videoFirstPlay = false
                                videoView.start()
                            } else {
                                videoView.resume()
                            }
                        }
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        // Page changes in the banner animate over 1000 ms.
        val mBannerLifecycleObserver = ViewPagerScroller(requireContext())
        mBannerLifecycleObserver.setScrollDuration(1000)
        mBannerLifecycleObserver.attach(requireView().findViewById<ViewPager>(R.id.banner_viewpager))
        mIndicator = IndicatorProvider.createPrimaryIndicator(requireContext())
        requireView().findViewById<LinearLayout>(R.id.ll_main_dot).addView(mIndicator)
        mIndicator.setupWithViewPager(requireView().findViewById<ViewPager>(R.id.banner_viewpager))
        // The list lays out all its rows and has nested scrolling off, so it scrolls with the
        // outer NestedScrollView.
        requireView().findViewById<RecyclerView>(R.id.params_detail).layoutManager =
            NoScrollLinearLayoutManager(requireContext())
        mParamsDetailAdapter =
            ParamsDetailAdapter(R.layout.params_item, R.layout.item_detail, sections)
        requireView().findViewById<RecyclerView>(R.id.params_detail).adapter =
            mParamsDetailAdapter

        requireView().findViewById<RecyclerView>(R.id.params_detail).isNestedScrollingEnabled = false

        dialog = CustomizeTypeDialog(requireContext())

        dialog.setOnSelectListener(object : CustomizeTypeDialog.OnSelectListener {
            // Disables the gated buttons until "diamondDetailBtnCanClick" arrives, and stores the
            // diamond for the next screen. Flag 0 opens the customization container; any other
            // flag opens the individuation container.
            override fun onSelected(flag: Int) {
                btnClickable = false
                TheiaStorage.setDiamondData(data)
                if (flag == 0) {
                    NavigationHelper.navigate(
                        NavigationHelper.getNavController(this@BareDiamondDetailFragment),
                        R.id.action_to_CustomizationContainerFragment
                    )
                } else {
                    NavigationHelper.navigate(
                        NavigationHelper.getNavController(this@BareDiamondDetailFragment),
                        R.id.action_to_IndividuationContainerFragment
                    )
                }
            }
        })
        // Runs after the adapters, indicator and dialog exist, because the observers and click
        // handlers use them.
        setupAppBar()
        setupObservers()
        setupClickListeners()
        setupWebView()
        // The red dot is set from the current unread count at once, without waiting for the first
        // change.
        Unicorn.addUnreadCountChangeListener(unreadCountListener, true)
        updateRedDot(Unicorn.getUnreadCount())
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Back interception is switched off while this screen is attached.
        if (context is MainActivity) {
            context.setBackInterceptEnabled(false)
        }
    }

    /**
     * Undoes what initView set up: the EventBus registration, the Unicorn listener (removed by
     * passing false) and the banner's video player.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        Unicorn.addUnreadCountChangeListener(unreadCountListener, false)
        if (bannerAdapter.getVideoView() != null) {
            bannerAdapter.getVideoView()!!.release()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Back interception is turned on again only when the screen was opened with isEnterDetail
        // set to false.
        if (activity is MainActivity && !isEnterDetail) {
            (activity as MainActivity).setBackInterceptEnabled(true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(msg: String) {
        if (msg == "diamondDetailBtnCanClick") {
            btnClickable = true
        }
    }

    /**
     * Showing the fragment resumes the video only when the current page is the video page; hiding
     * it pauses the video whenever the banner has one.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            if (bannerAdapter.getVideoView() != null && hasVideo && videoIndex == currentPosition) {
                bannerAdapter.getVideoView()!!.resume()
            }
        } else {
            if (bannerAdapter.getVideoView() != null && hasVideo) {
                bannerAdapter.getVideoView()!!.pause()
            }
        }
        super.onHiddenChanged(hidden)
    }
}
