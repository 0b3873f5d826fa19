/*
 * Shows a product detail screen for an item that is not a loose diamond. It reads the product id
 * and the pre-selected attribute codes from the arguments and asks DiamondSkuViewModel for the
 * detail. From the result it fills the banner images and video, prices, coupon chips, an attribute
 * grid, a parameter list and an optional HTML section. Tapping an attribute chip, or picking a SKU
 * in the spec dialog, changes the selection, pushes the shape and attribute codes into the view
 * model and rebinds the SKU through bindSkuDetails. hasVideo, videoPosition, currentPosition and
 * videoAutoStart are shared by the pager listener, the SKU binding and onHiddenChanged to decide
 * when the banner video starts, pauses or resumes. Photos taken or picked for try-on return
 * through onActivityResult, are cropped to a square and are then handed to the wear screen
 * together with the current selection.
 */
package com.welvario.app.ui.fragment.home

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebSettings
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.UnreadCountChangeListener
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.DiamondDetailBean
import com.welvario.app.bean.GoodsCardBean
import com.welvario.app.bean.MySection
import com.welvario.app.bean.Module
import com.welvario.app.bean.ProdDescInfo
import com.welvario.app.bean.SelectBean
import com.welvario.app.bean.SkuList
import com.welvario.app.bean.WebBean
import com.welvario.app.callback.AppBarLayoutListener
import com.welvario.app.callback.NoDoubleClickListener
import com.welvario.app.callback.WebViewJsInterface
import com.welvario.app.ui.adapter.DetailBannerNewAdapter
import com.welvario.app.ui.adapter.GeneralAdapter
import com.welvario.app.ui.adapter.ParamsDetailAdapter
import com.welvario.app.utils.NoScrollLinearLayoutManager
import com.yalantis.ucrop.UCrop
import com.zhpan.indicator.DrawableIndicator

import app.config.DiamondConfig
import app.util.DeviceInfo
import app.util.IndicatorProvider
import app.util.TheiaStorage
import app.util.ScreenUtils
import app.util.formatDecimal
import app.util.NavigationHelper
import app.util.openCustomerService
import app.util.openWebPageThrottled
import app.util.startCrop
import app.util.trackGrowingEventWithJson
import app.util.trackTalkingDataEvent
import app.ui.bespeak.DiamondSkuViewModel
import app.util.PhotoFileHelper
import app.coupon.dialog.CouponSelectDialog
import app.coupon.dialog.GoodsSpecDialog
import app.coupon.dialog.ShareDialog

import kotlinx.android.synthetic.main.dialog_bottom_image.view.*
import kotlinx.android.synthetic.main.fragment_general_detail.*

import java.math.BigDecimal

import org.json.JSONObject

/**
 * The fragment works through mViewModel, which holds the product id, the shape and attribute
 * filters and the favourite state that every load and favourite call uses.
 */
class GeneralDetailFragment : BaseFragment<DiamondSkuViewModel>() {

    /**
     * Cart badge count. It is set from the detail and replaced by the count reported when an item
     * is added from the spec dialog.
     */
    private var shopCount = 0

    private lateinit var mIndicator: DrawableIndicator
    private lateinit var bottomDialog: BottomSheetDialog
    private lateinit var mGeneralAdapter: GeneralAdapter
    /**
     * Assigned only by the detail observer. The share, cart, coupon and service handlers read it,
     * so they depend on the detail having loaded.
     */
    private lateinit var currentData: DiamondDetailBean
    private lateinit var mParamsDetailAdapter: ParamsDetailAdapter
    private lateinit var detailBannerNewAdapter: DetailBannerNewAdapter

    private var hasVideo = false
    /**
     * Index of the last "video" entry in the current image list, or -1 when the list has no video.
     */
    private var videoPosition: Int = -1
    private var categoryId: Int = 0
    /**
     * Banner page that was last selected. It starts at 0, so a video at index 0 counts as the
     * current page before any swipe.
     */
    private var currentPosition = 0
    /**
     * Both are taken from selectMap keys that contain "DiamondsShape" or "RingSize". Only
     * diamondsShape is passed on, to the view model.
     */
    private var diamondsShape = ""
    private var ringSize = ""
    /**
     * Image URL shown in the guarantee bottom sheet. While it stays empty, tapping the guarantee
     * row does nothing.
     */
    private var guaranteeInfo = ""
    /**
     * Maps an attribute header code to the selected value code. The chip grid keeps one entry per
     * header, because a new pick overwrites the header's key.
     */
    private var selectMap = hashMapOf<String,String>()
    /**
     * True until the pager first lands on the video page. That first landing calls start() and
     * later landings call resume(). bindSkuDetails sets it back to true after releasing the video.
     */
    private var videoAutoStart = true
    /**
     * Value codes of the selection, leaving out the shape and ring-size keys. This list becomes
     * mViewModel.attrs and is passed to the share dialog.
     */
    private var selectedValues = arrayListOf<String>()


    /**
     * Backs recycler_detail. Each parameter group adds a header section holding the group title,
     * followed by one item section per parameter.
     */
    private val paramsSections = ArrayList<MySection>()
    /**
     * Backs the chip grid. Each attribute adds a header section with its name, followed by one
     * item per value, each holding a SelectBean.
     */
    private val mainSections = ArrayList<MySection>()
    /**
     * Latest SKU. It comes first from the detail and is then replaced by SKU reload results and by
     * SKUs picked in the spec dialog.
     */
    private var skuList: SkuList? = null

    /**
     * Keeps the red dot on the service entry in step with the unread count. It is registered in
     * initView and detached in onDestroyView.
     */
    private val unreadCountListener = UnreadCountChangeListener {
        updateRedDot(it)
    }

    /**
     * Runs first in initView, so the view model already has its filters when loadDetail fires.
     * Example: keys "DiamondsShape"→"S1", "RingSize"→"R1" and "Color"→"C1" give shape "S1" and
     * attrs ["C1"]; "R1" stays only in ringSize.
     */
    private fun readArguments() {
        arguments?.let {
            //商品Id
            mViewModel.prodId = it.getInt("prodId", 0)
            categoryId = it.getInt("categoryId", 0)


            val bundle = it.getBundle("codeBundle")

            // The cast targets a non-null HashMap, so callers must pass a "codeBundle" that holds
            // a "selectMap" entry.
            selectMap = bundle?.getSerializable("selectMap") as HashMap<String, String>

            if (selectMap.isNotEmpty()) {
                for (entry in selectMap.entries) {
                    // The keys come from a deserialized map, so a null key is skipped here rather
                    // than trusting the declared type.
                    if (entry.key == null) continue
                    when {
                        // Matching is by substring, so any key containing the word counts, and
                        // when several keys match, the last one seen wins.
                        entry.key.contains("DiamondsShape") -> diamondsShape = entry.value
                        entry.key.contains("RingSize") -> ringSize = entry.value
                        else -> selectedValues.add(entry.value)
                    }
                }
            }
            mViewModel.shape = diamondsShape
            mViewModel.attrs = selectedValues
            // prodType is fixed at 1 for this screen and is sent with every request the view model
            // makes.
            mViewModel.prodType = 1
        }
    }

    /**
     * Sizes the banner as a square of the screen width, so 1080 px gives 1080×1080. It also links
     * the dot indicator to the pager.
     */
    private fun initBannerAndAppBar() {
        //设置轮播Banner
        val lp = rl_banner.layoutParams
        val width: Int = ScreenUtils.getScreenWidth(context)
        lp.height = width
        lp.width = width
        rl_banner.layoutParams = lp
        //悬浮编辑栏
        toolbar.setBackgroundColor(resources.getColor(R.color.transparent_easy_photos))
        // Only the IDLE state is acted on. The code treats offSet as a 0..1 fraction: 0.25 sets
        // the banner alpha to 0.75. Only exactly 1.0f shows the title and paints the toolbar
        // white; any other value hides the title and makes the bar transparent.
        appbar.addOnOffsetChangedListener(object : AppBarLayoutListener {
            override fun onStateChanged(appBarLayout: AppBarLayout?, state: AppBarLayoutListener.State?) {
            }

            override fun onOffsetChanged(state: AppBarLayoutListener.State?, offSet: Float) {
                state?.let {
                    when (it) {
                        AppBarLayoutListener.State.IDLE -> {
                            tv_title.visibility = if (offSet == 1.0f) View.VISIBLE else View.GONE
                            rl_banner.alpha = 1 - offSet
                            tool_layout.setBackgroundColor(resources.getColor(if (offSet == 1.0f) R.color.white else R.color.transparent_easy_photos))
                        }
                        else -> {}
                    }
                }
            }
        })

        // The indicator reads the pager's adapter, so every later setList on the banner adapter is
        // followed by notifyDataChanged.
        mIndicator = IndicatorProvider.createPrimaryIndicator(requireContext())
        ll_main_dot.addView(mIndicator)
        mIndicator.setupWithViewPager(banner_viewpager)
    }

    /**
     * Builds the chip grid, the parameter list and the banner pager. observeViewModel must run
     * after this, because its observers write into these adapters.
     */
    private fun initRecyclerViews() {

        recycler_main.layoutManager = GridLayoutManager(context, 4)
        mGeneralAdapter = GeneralAdapter(R.layout.item_diamond_dialog, R.layout.item_select, mainSections)
        recycler_main.adapter = mGeneralAdapter
        mGeneralAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Header sections only label a group and ignore taps.
                if (!mainSections[position].isHeader) {
                    val bean = mainSections[position].`object` as SelectBean

                    // Returns if the tapped code is already selected under any header. Because of
                    // this, tapping a selected chip never deselects it.
                    if (selectMap.containsValue(bean.code)) return

                    //同一属性下已有选项时，先取消之前的选中
                    if (selectMap.containsKey(bean.headerCode)) {
                        // Clears every chip of the same header before the tapped one is marked, so
                        // at most one chip per attribute looks selected.
                        for (section in mainSections) {
                            if (!section.isHeader) {
                                val bean1 = section.`object` as SelectBean
                                if (bean1.headerCode == bean.headerCode) {
                                    bean1.select = false
                                }
                            }
                        }
                    }

                    selectMap[bean.headerCode] = bean.code
                    bean.select = true
                    mGeneralAdapter.notifyDataSetChanged()
                    if (selectMap.size > 0) {
                        val list = arrayListOf<String>()
                        // Rebuilds the filters from the whole selection. A shape key updates
                        // mViewModel.shape, ring-size keys are skipped, and every other value goes
                        // into attrs.
                        loop@ for (entry in selectMap.entries) {
                            when {
                                entry.key == null -> continue@loop
                                entry.key.contains("DiamondsShape") -> mViewModel.shape = entry.value
                                entry.key.contains("RingSize") -> continue@loop
                                else -> list.add(entry.value)
                            }
                        }
                        selectedValues = list
                        mViewModel.attrs = selectedValues
                    }
                    // The loading dialog is closed by the skuListLive observer, whether or not the
                    // reload succeeds.
                    showLoadingDialog()
                    mViewModel.loadSkuList()
                }
            }
        })

        // The list does not scroll on its own and nested scrolling is off, so it scrolls as part
        // of the outer NestedScrollView.
        recycler_detail.layoutManager = NoScrollLinearLayoutManager(requireContext())
        mParamsDetailAdapter = ParamsDetailAdapter(R.layout.params_item, R.layout.item_detail, paramsSections)
        recycler_detail.adapter = mParamsDetailAdapter
        recycler_detail.isNestedScrollingEnabled = false

        // When the view is rebuilt while the fragment instance survives, this releases the old
        // adapter's video before a new adapter replaces it.
        if (::detailBannerNewAdapter.isInitialized) {
            detailBannerNewAdapter.videoView?.release()
        }
        detailBannerNewAdapter = DetailBannerNewAdapter(requireContext(),banner_viewpager)
        banner_viewpager.adapter = detailBannerNewAdapter
        banner_viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            // Leaving the video page pauses the video. Landing on the video page starts it the
            // first time and resumes it on later visits. Pages are ignored when there is no video
            // or no video view.
            override fun onPageSelected(i: Int) {
                banner_viewpager.tag = i
                currentPosition = i
                if (hasVideo && detailBannerNewAdapter.videoView != null) {
                    if (i != videoPosition) {
                        detailBannerNewAdapter.videoView.pause()
                    } else {
                        if (videoAutoStart) {
                            videoAutoStart = false
                            detailBannerNewAdapter.videoView.start()
                        } else {
                            detailBannerNewAdapter.videoView.resume()
                        }
                    }
                }
            }

            override fun onPageScrolled(i: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

        })
    }

    /**
     * All four observers are bound to viewLifecycleOwner, so they stop once the view is destroyed.
     * Responses whose code is "00000" are handled as success.
     */
    private fun observeViewModel() {

        mViewModel.diamondDetailLive.observe(viewLifecycleOwner, {
            dismissLoadingDialog()
            // A failed or empty detail response shows its message and leaves the screen, so
            // nothing below ever runs with a missing detail.
            if (it.code != "00000" || it.data == null) {
                showToast(it.msg)
                NavigationHelper.nav(this).navigateUp()
                return@observe
            }

            currentData = it.data ?: return@observe
            // skuList is assigned before applyModuleVisibility because that method reads its
            // parameter groups.
            skuList = currentData.sku

            applyModuleVisibility(currentData)

            tv_name.text = currentData.name

            tv_origin_price.text = formatDecimal(BigDecimal(skuList?.originPrice.toString()))

            //有优惠券,就显示原价和优惠券价格,否则就只显示一种原价
            if (skuList?.originPrice != skuList?.couponPrice) {
                tv_sell_price.visibility = View.VISIBLE
                // Example: an original price of 1999 and a coupon price of 1799 show both prices,
                // with the formatted 1799 after the prefix. Equal prices hide this line.
                tv_sell_price.text = "券后价¥".plus(formatDecimal(BigDecimal(skuList?.couponPrice.toString())))
            } else {
                tv_sell_price.visibility = View.GONE
            }

            shopCount = currentData.shoppingCartCount
            // A count of 0 leaves the badge's visibility unchanged here. Only the join-cart
            // callback hides it.
            if (shopCount > 0) {
                tv_shop_count.visibility = View.VISIBLE
                tv_shop_count.text = shopCount.toString()
            }

            updateCoupons(skuList)


            // The scan is reset first so a new image list without a video clears any earlier video
            // index.
            hasVideo = false
            videoPosition = -1

            //设置轮播图
            for ((i,bean) in (skuList?.imageList ?: emptyList()).withIndex()) {
                if (bean.type == "video") {
                    hasVideo = true
                    videoPosition = i
                }
            }

            if (skuList?.imageList != null) {
                detailBannerNewAdapter.setList(skuList?.imageList)
                // Setting the limit to the image count keeps every page alive, so the video page
                // is not destroyed when the user swipes away from it.
                banner_viewpager.offscreenPageLimit = skuList?.imageList!!.size
                mIndicator.notifyDataChanged()
            }

            // isCustomized and favoriteId decide whether the heart icon removes or adds a
            // favourite.
            mViewModel.isCustomized = currentData.isFavorite
            mViewModel.favoriteId = currentData.favoriteId
            iv_collection.isSelected = mViewModel.isCustomized

            //设置属性
            mainSections.clear()
            // Rebuilds the grid from scratch. Each value records its header name and code, and it
            // is marked selected when its code is among the selected values.
            if (currentData.attrItemList != null) {
                for (i in currentData.attrItemList!!) {
                    mainSections.add(MySection(true, i.attrName))
                    if (i.attrValueList != null) {
                        for (code in i.attrValueList) {
                            code.headerValue = i.attrName
                            code.headerCode = i.attrCode
                            // Example: when selectMap holds "Color"→"C1", only the value whose
                            // code is "C1" starts selected, whatever its header.
                            code.select = selectMap.values.contains(code.code)
                            mainSections.add(MySection(false, code))
                        }
                    }
                }
                mGeneralAdapter.notifyDataSetChanged()
            }

            //growingIO埋点
            val jsonObject = JSONObject()
            // Analytics event recording the category and the product name for this detail view.
            jsonObject.put("prodCategory", categoryId)
            jsonObject.put("prodName", currentData.name)
            trackGrowingEventWithJson("View_commonGoodsDetail", jsonObject)

        })

        // Result of adding a favourite. On success the returned id, parsed as an Int, becomes
        // favoriteId.
        mViewModel.productResult.observe(viewLifecycleOwner, {
            if ("00000" == it.code) {
                showToast("收藏成功")
                iv_collection.isSelected = true
                mViewModel.isCustomized = true
                if (it.data != null) mViewModel.favoriteId = it.data.toInt()
            } else {
                showToast(it.msg)
            }
        })

        // Result of removing a favourite. On success favoriteId goes back to 0 and the icon is
        // unselected.
        mViewModel.favoriteResult.observe(viewLifecycleOwner, {
            if ("00000" == it.code) {
                showToast("已取消收藏")
                iv_collection.isSelected = false
                mViewModel.isCustomized = false
                mViewModel.favoriteId = 0
            } else {
                showToast(it.msg)
            }
        })

        // A failed SKU reload only closes the loading dialog, and the previous SKU stays on
        // screen.
        mViewModel.skuListLive.observe(viewLifecycleOwner, {
            dismissLoadingDialog()
            if ("00000" == it.code) {
                skuList = it.data

                bindSkuDetails(it.data)

            }
        })
    }

    /**
     * Shows each optional section whose module flag equals 1. No section is hidden here, and a
     * missing module shows none of them.
     */
    private fun applyModuleVisibility(bean: DiamondDetailBean) {

        val module: Module? = bean.module

        if (module != null) {
            if (module.guarantee == 1) {
                //保障
                view_guarantee.visibility = View.VISIBLE
                rl_guarantee.visibility = View.VISIBLE

                // The guarantee icon is loaded only when a non-empty URL is present.
                if (bean.security != null && bean.security != "") {
                    Glide.with(requireContext())
                        .load(bean.security)
                        .into(guarantee_icon)
                }

                // Stores the image that the guarantee row later opens in its bottom sheet.
                if (bean.securityInfo != null) {
                    guaranteeInfo = bean.securityInfo!!
                }
            }
            if (module.commit == 1) {
                //评论
                view_comment.visibility = View.VISIBLE
                rl_comment.visibility = View.VISIBLE
            }
            if (module.modelHand == 1) {
                //试佩美化模块
                ll_wear.visibility = View.VISIBLE
            }
            if (module.detailAttr == 1) {
                //详细信息
                recycler_detail.visibility = View.VISIBLE

                paramsSections.clear()
                // Reads the SKU's parameter groups, so skuList must already be set for the new
                // detail.
                val prodDescInfo: ArrayList<ProdDescInfo>? = skuList?.prodDescInfo //prodId对应的详情参数列表
                if (prodDescInfo != null && prodDescInfo.size > 0) {
                    for (info in prodDescInfo) {
                        paramsSections.add(MySection(true, info.title))
                        if (info.info != null) {
                            for (param in info.info) {
                                paramsSections.add(MySection(false, param))
                            }
                        }
                    }
                    mParamsDetailAdapter.notifyDataSetChanged()
                }
            }
            if (module.detailWeb == 1) {
                //详细信息Html
                webview.visibility = View.VISIBLE
                // The page address is the H5 base URL with the content path appended.
                webview.loadUrl(DiamondConfig.getH5Url() + bean.contentPath)
            }
        }
    }

    /**
     * Rebinds everything that depends on the SKU: banner, prices, parameters and coupons. It first
     * releases the old video and re-arms auto-start. If the SKU or its image list is null, nothing
     * beyond that release changes.
     */
    private fun bindSkuDetails(list: SkuList?) {

        if (detailBannerNewAdapter.videoView != null) {
            detailBannerNewAdapter.videoView.release()
            videoAutoStart = true
        }

        if (list != null && list.imageList != null) {
            hasVideo = false
            videoPosition = -1

            //设置轮播图
            for ((index,bean) in list.imageList!!.withIndex()) {
                if (bean.type == "video") {
                    hasVideo = true
                    videoPosition = index
                }
            }

            detailBannerNewAdapter.setList(list.imageList)
            banner_viewpager.offscreenPageLimit = list.imageList!!.size

            mIndicator.notifyDataChanged()

            // Starts the video straight away only when the pager already sits on its index, for
            // example a video at 0 with currentPosition 0. Otherwise the next onPageSelected
            // starts it, because videoAutoStart is true again.
            if (hasVideo && detailBannerNewAdapter.videoView != null && videoPosition == currentPosition) {

                detailBannerNewAdapter.videoView.start()
            }

            tv_origin_price.text = formatDecimal(BigDecimal(list.originPrice.toString()))

            if (list.originPrice != list.couponPrice) {
                tv_sell_price.visibility = View.VISIBLE
                tv_sell_price.text = "券后价¥".plus(formatDecimal(BigDecimal(list.couponPrice.toString())))
            } else {
                tv_sell_price.visibility = View.GONE
            }

            // Here the list's visibility follows the presence of data, whatever the module flag
            // says.
            paramsSections.clear()
            val prodDescInfo = list.prodDescInfo //prodId对应的详情参数列表
            if (prodDescInfo != null) {

                recycler_detail.visibility = View.VISIBLE
                for (info in prodDescInfo) {
                    paramsSections.add(MySection(true, info.title))
                    if (info.info != null) {
                        for (param in info.info) {
                            paramsSections.add(MySection(false, param))
                        }
                    }
                }
                mParamsDetailAdapter.notifyDataSetChanged()
            } else {

                recycler_detail.visibility = View.GONE
            }

            updateCoupons(list)
        }
    }

    /**
     * Rebuilds the coupon chips from the SKU's coupon texts. removeAllViews keeps repeated binds
     * from stacking chips. Each chip gets 7 dp of horizontal padding and a 10 dp left margin. With
     * no coupons the row and its divider are hidden.
     */
    private fun updateCoupons(list: SkuList?) {

        if (list != null && list.couponList != null && list.couponList.size > 0) {
            view_coupon.visibility = View.VISIBLE
            rl_coupon.visibility = View.VISIBLE

            ll_coupon.removeAllViews()

            for (s in list.couponList) {
                val textView = TextView(context)
                textView.text = s
                textView.textSize = 11f
                textView.setTextColor(resources.getColor(R.color.cl_ef4646))
                textView.setBackgroundResource(R.drawable.red_frame_bg)
                textView.setPadding(ScreenUtils.dp2px(context, 7), 0, ScreenUtils.dp2px(context, 7), 0)
                textView.gravity = Gravity.CENTER
                val lp = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                lp.leftMargin = ScreenUtils.dp2px(context, 10)
                textView.layoutParams = lp
                ll_coupon.addView(textView)
            }
        } else {
            view_coupon.visibility = View.GONE
            rl_coupon.visibility = View.GONE
        }
    }

    /**
     * Wires every tap target on the screen. Several targets read currentData or skuList, which are
     * filled by the detail observer.
     */
    private fun bindClickListeners() {
        tv_buy.setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View?) {
                // Opens the spec dialog seeded with the current selection. When the user confirms,
                // the chosen SKU, id list, count and circleNo are sent to the confirm-order screen
                // along with the fixed order-type values below.
                GoodsSpecDialog(requireContext(), 4099, mViewModel.prodId, 3, selectMap)
                    .setOnBuyCallBack(object : GoodsSpecDialog.OnBuyCallBack {

                        override fun onBuy(skuId: Int, idList: ArrayList<Int>, count: Int, circleNo: String) {

                            val bundle = Bundle().apply {
                                putString("orderType", "2")
                                putInt("placeOrderType", 1)
                                putInt("prodType", 1)
                                putInt("skuId", skuId)
                                putIntegerArrayList("idList", idList)
                                putInt("count", count)
                                putString("circleNo", circleNo)
                                putInt("prodId", mViewModel.prodId)
                            }
                            NavigationHelper.navigateAction(NavigationHelper.nav(this@GeneralDetailFragment), R.id.action_to_ConfirmOrderFragment, bundle)
                        }
                    })
                    .setOnSkuCallBack(object : GoodsSpecDialog.OnSkuCallBack {
                        // A SKU picked inside the dialog updates this screen through onSkuChanged.
                        override fun onSkuSelected(sku: SkuList, selectMap: HashMap<String, String>) {
                            onSkuChanged(sku, selectMap)
                        }
                    })
                    .show()
            }
        })

        // Opens the same spec dialog in its add-to-cart mode. After an add, the badge shows the
        // returned count and is hidden at 0.
        tv_shop.setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View?) {
                GoodsSpecDialog(requireContext(), 4099, mViewModel.prodId, 1, selectMap)
                    .setOnJoinShopClickListener(object : GoodsSpecDialog.OnJoinShopClickListener {
                        override fun onJoinShopClick(count: Int) {
                            shopCount = count
                            tv_shop_count.text = shopCount.toString()
                            tv_shop_count.visibility = if (count == 0) View.GONE else View.VISIBLE
                        }
                    })
                    .setOnSkuCallBack(object : GoodsSpecDialog.OnSkuCallBack {
                        override fun onSkuSelected(sku: SkuList, selectMap: HashMap<String, String>) {
                            onSkuChanged(sku, selectMap)
                        }
                    })
                    .show()
                // This event fires on every tap that opens the dialog, whether or not anything is
                // then added.
                val jsonObject = JSONObject()
                jsonObject.put("prodCategory", categoryId)
                jsonObject.put("prodName", currentData.name)
                trackGrowingEventWithJson("addToBag_commonGoodsDetail", jsonObject)
            }
        })

        // Logs the cart event either for the fixed device or phone match, or once per phone. Each
        // logged phone is appended to a "-"-joined flag. Example: flag "" and phone P logs the
        // event and stores "-P"; the next tap splits that into ["", "P"], finds P and logs
        // nothing. Navigation to the cart happens either way.
        tv_go_shop.setOnClickListener {
            val imei = DeviceInfo.getImei(requireContext())
            val phone = TheiaStorage.getUser()?.phone

            val flag =  TheiaStorage.getCartFlag()

            if (imei == "860000000000000" || phone == "13800000000"){
                trackTalkingDataEvent(requireContext(), "查看购物车")
                trackTalkingDataEvent(requireContext(), "_cust2")
            }else if (phone != null && (flag == "" || (flag != "" && !flag.split("-").contains(phone)))){
                trackTalkingDataEvent(requireContext(), "查看购物车")
                trackTalkingDataEvent(requireContext(), "_cust2")
                TheiaStorage.setCartFlag("$flag-$phone")
            }

            val bundle = Bundle().apply { putBoolean("showArrow", true) }
            NavigationHelper.navigateAction(NavigationHelper.nav(this), R.id.action_to_ShopFragment, bundle)
        }

        // Toggles the favourite based on the current state. The icon changes only when the
        // productResult or favoriteResult observer reports success.
        iv_collection.setOnClickListener {
            if (mViewModel.isCustomized) {
                mViewModel.cancelFavorite()
            } else {
                mViewModel.loadProduct()
            }
        }

        iv_shared.setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View?) {
                // The share link is the distribution URL plus "#/diamonds/", the product id and
                // "/maleRing". The title is the product name followed by the formatted coupon
                // price.
                val dialog = ShareDialog(requireActivity(),false,currentData.categoryId,
                    mViewModel.prodId,mViewModel.shape,selectedValues,
                    (DiamondConfig.getDistributionUrl() + "#/diamonds/" + mViewModel.prodId + "/maleRing"),
                    tv_name.text.toString() + "  ¥" + formatDecimal(BigDecimal(skuList?.couponPrice.toString())),
                    getString(R.string.descrtition),
                    if (skuList?.shareImg != null) skuList?.shareImg !!  else ""
                )
                dialog.show()
            }
        })

        rl_guarantee.setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View?) {
                // Each tap builds a new bottom sheet. It is shown only once Glide delivers the
                // bitmap, so a failed load shows no sheet.
                if (guaranteeInfo != "") {
                    bottomDialog = BottomSheetDialog(requireContext())
                    val dialogView = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_bottom_image, null)
                    bottomDialog.setContentView(dialogView)
                    Glide.with(requireContext())
                        .asBitmap()
                        .load(guaranteeInfo)
                        .into(object : SimpleTarget<Bitmap>() {
                            @SuppressLint("InflateParams")
                            override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                                dialogView.iv_guarantee.setImageBitmap(bitmap)
                                bottomDialog.show()
                            }
                        })
                    dialogView.ll_close.setOnClickListener { bottomDialog.dismiss() }
                }
            }
        })

        rl_comment.setOnClickListener {
            val bundle = Bundle().apply { putBoolean("isFromDetail", true) }
            NavigationHelper.navigateAction(NavigationHelper.nav(this), R.id.action_to_CommunityFragment, bundle)
            trackTalkingDataEvent(requireContext(), "饰品-查看评论-点击")
        }

        // The back-to-top button appears once the content has scrolled more than 2000 px.
        scrollView.setOnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, _: Int ->
            go_top.visibility = if (scrollY > 2000) View.VISIBLE else View.GONE
        }

        go_top.setOnClickListener {
            // Scrolls the content to the top and expands the app bar, which brings the banner back
            // as well.
            scrollView.fullScroll(NestedScrollView.FOCUS_UP)
            appbar.setExpanded(true)
        }

        rl_coupon.setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View?) {

                //growingIO埋点
                val jsonObject = JSONObject()
                jsonObject.put("prodCategory", currentData.categoryId)
                jsonObject.put("prodName", currentData.name)
                trackGrowingEventWithJson("getCoupon_commonGoodsDetail", jsonObject)

                // Relies on skuList being set, since its product id is read with a non-null
                // assertion.
                CouponSelectDialog(requireContext(), currentData.categoryId, skuList!!.prodId, currentData.originPrice,"",0,null,1).show()

            }
        })

        rl_custom_service.setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(view: View?) {

                // Uses the same once-per-phone logging scheme as the cart button, but keeps its
                // own service flag.
                val imei = DeviceInfo.getImei(requireContext())
                val phone = TheiaStorage.getUser()?.phone

                val flag =  TheiaStorage.getServiceFlag()

                if (imei == "860000000000000" || phone == "13800000000"){
                    trackTalkingDataEvent(requireContext(), "联系客服")
                    trackTalkingDataEvent(requireContext(), "_cust3")
                }else if (phone != null && (flag == "" || (flag != "" && !flag.split("-").contains(phone)))){
                    trackTalkingDataEvent(requireContext(), "联系客服")
                    trackTalkingDataEvent(requireContext(), "_cust3")
                    TheiaStorage.setServiceFlag("$flag-$phone")
                }

                // The product card sent to customer service carries the name, the formatted
                // original price and the SKU's front image.
                val sensorsData = GoodsCardBean(
                    currentData.name,
                    "",
                    formatDecimal(BigDecimal(skuList?.originPrice.toString())),
                    skuList!!.frontImg,
                    ""
                )
                openCustomerService(context, "detail","详情页",sensorsData)
            }
        })

        wear_layout.setOnClickListener {
           createWearDialog()
        }

        model_layout.setOnClickListener {
            val bundle = Bundle()
            // Copies the selection into a new HashMap so the next screen gets its own map, not
            // this fragment's.
            val map = hashMapOf<String,String>()
            for (entry in selectMap.entries){
                map[entry.key] = entry.value
            }
            bundle.putSerializable("selectMap",map)
            NavigationHelper.navigateAction(NavigationHelper.nav(this), R.id.action_to_WearModelFragment, Bundle().apply {
                putInt("prodId", mViewModel.prodId)
                putBundle("codeBundle", bundle)
                // isMale is true only when categoryId is 5.
                putBoolean("isMale", categoryId == 5)
            })
        }
    }

    /**
     * The loading dialog opened here is closed by the diamondDetailLive observer.
     */
    private fun loadDetail() {
        showLoadingDialog()
        mViewModel.loadDiamondDetail()
    }

    /**
     * 初始化Webview的一些设置
     */
    @SuppressLint("AddJavascriptInterface", "SetJavaScriptEnabled")
    private fun initWebView() {
        val webSettings = webview.settings
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true
        webSettings.setSupportZoom(true)

        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

        //js与android 交互
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        val jsInterface = WebViewJsInterface()
        jsInterface.setOnJsListener(object : WebViewJsInterface.OnJsListener {
            // The page reports its content height in dp. The height is converted to px on the UI
            // thread, and the WebView is checked again inside the post because the view may be
            // gone by then. Any exception is swallowed.
            override fun resize(height: Double) {
                try {
                    if (webview != null) {
                        webview.post {
                            if (webview != null) {
                                var layoutParams = webview.layoutParams as RelativeLayout.LayoutParams
                                if (layoutParams == null) {
                                    // Fallback params of full width and the reported height, used
                                    // when the WebView has none.
                                    layoutParams = RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ScreenUtils.dp2px(requireContext(), height.toInt())
                                    )
                                }
                                layoutParams.height =
                                    ScreenUtils.dp2px(requireContext(), height.toInt())
                                webview.layoutParams = layoutParams
                            }
                        }
                    }
                } catch (e: Exception) {
                }
            }

            // Calls the page's tySendConfig with a JSON object holding the screen width, the
            // screen height and the stored token, passed as a single-quoted string.
            override fun sendData() {
                webview
                    ?.post {
                        webview?.evaluateJavascript(
                            "javascript:tySendConfig('" + Gson().toJson(
                                WebBean(
                                    ScreenUtils.getScreenWidth(
                                        requireContext()
                                    ).toString()
                                    , ScreenUtils.getScreenHeight(requireContext())
                                        .toString()
                                    , TheiaStorage.getToken()
                                )
                            ) + "')", null
                        )
                    }
            }

            override fun onBackPressed() {
                // The page's back request pops this fragment off the navigation stack.
                NavigationHelper.nav(this@GeneralDetailFragment).popBackStack()
            }
        })
        webview.addJavascriptInterface(jsInterface, "androidInjected")
    }

    /**
     * Applies a SKU chosen in the spec dialog. Chips under each header named in the map are marked
     * selected when their code is one of the map's values. The SKU is then rebound, and the view
     * model filters are rebuilt from the map using the same key rules as a chip tap.
     */
    private fun onSkuChanged(sku: SkuList, map: HashMap<String, String>) {
        skuList = sku
        for (section in mainSections) {
            if (!section.isHeader) {
                val bean = section.`object` as SelectBean
                // Headers missing from the dialog's map keep their current chip state.
                if (map.containsKey(bean.headerCode)) {
                    bean.select = map.containsValue(bean.code)
                }
                mGeneralAdapter.notifyDataSetChanged()
            }
        }
        bindSkuDetails(sku)
        if (map.isNotEmpty()) {
            val list = arrayListOf<String>()
            loop@ for (entry in map.entries) {
                when {
                    entry.key == null -> continue@loop
                    entry.key.contains("DiamondsShape") -> mViewModel.shape = entry.value
                    entry.key.contains("RingSize") -> continue@loop
                    else -> list.add(entry.value)
                }
            }
            selectedValues = list
            mViewModel.attrs = selectedValues
        }
    }

    private fun createWearDialog(){
        // The content is set after show(), and the buttons are then found through the dialog
        // window. The ColorDrawable is transparent, so only the custom layout is drawn.
        val dialog: AlertDialog = AlertDialog.Builder(activity).create()
        val window: Window = dialog.window!!
        window.setBackgroundDrawable(ColorDrawable())
        dialog.show()
        dialog.setContentView(R.layout.wear_dialog)
        dialog.setCanceledOnTouchOutside(false)
        window.findViewById<TextView>(R.id.tv_take_photo).setOnClickListener{
            // The camera and the album use the same request code, so onActivityResult handles both
            // in one branch.
            EasyPhotos.createCamera(this@GeneralDetailFragment).setFileProviderAuthority("com.theia.fileprovider").start(DiamondConfig.requestCodeExtended)
            dialog.dismiss()
        }
        window.findViewById<TextView>(R.id.tv_album).setOnClickListener{
            //选择照片
            EasyPhotos.createAlbum(this@GeneralDetailFragment, true, PhotoFileHelper).setFileProviderAuthority("com.theia.fileprovider").start(DiamondConfig.requestCodeExtended)
            dialog.dismiss()

        }
        // Opens the try-on introduction page without closing the dialog.
        window.findViewById<View>(R.id.look_introduce).setOnClickListener{
            openWebPageThrottled(requireContext(), "试戴介绍",
                DiamondConfig.getH5Url() + "#/Introduce/try")
        }
        window.findViewById<TextView>(R.id.cancel).setOnClickListener(DialogDismissListener(dialog))
    }

    /**
     * Static nested listener that closes the dialog it was given. Here it is used for the cancel
     * button.
     */
    class DialogDismissListener(private val dialog: Dialog) : View.OnClickListener {

        override fun onClick(v: View?) {

            dialog.dismiss()

        }
    }

    /**
     * Order matters: the arguments set the filters, views and adapters exist before the observers
     * that fill them, and the listeners are bound before the detail load starts.
     */
    override fun initView(rootView: View) {

        readArguments()

        initBannerAndAppBar()
        initRecyclerViews()
        observeViewModel()
        bindClickListeners()


        loadDetail()
        initWebView()
        // Registers for unread-message updates and sets the dot from the current count right away,
        // so it is correct before the first change.
        Unicorn.addUnreadCountChangeListener(unreadCountListener, true)
        updateRedDot(Unicorn.getUnreadCount())

    }

    /**
     * Two steps. A captured or picked photo is cropped to a 1:1 aspect, and the crop result is
     * then sent to the wear screen with its uri and a copy of the selection. Only the first
     * returned photo is used. A crop error shows its message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == DiamondConfig.requestCodeExtended) {
                val photos = data.getParcelableArrayListExtra<Photo>("keyOfEasyPhotosResult")
                if (photos != null) {
                    val path = photos[0].path
                    startCrop(path,requireActivity(), requireContext(),this, 1.0f, 1.0f)
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                val output = UCrop.getOutput(data)
                val bundle = Bundle()
                val map = hashMapOf<String,String>()
                for (entry in selectMap.entries){
                    map[entry.key] = entry.value
                }
                bundle.putSerializable("selectMap",map)
                NavigationHelper.navigateAction(NavigationHelper.nav(this), 
                    R.id.action_to_WearFragment, Bundle().apply {
                        putInt("prodId", mViewModel.prodId)
                        putParcelable("uri", output)
                        putBundle("codeBundle", bundle)
                    }
                )
            }
        } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
            showToast(UCrop.getError(data).toString())
        }
    }

    /**
     * Shows the red dot only while at least one message is unread.
     */
    private fun updateRedDot(count : Int){
       red_dot.visibility = if (count > 0) View.VISIBLE else View.GONE

    }

    /**
     * Also detaches the unread listener and releases the banner video. The adapter field is set
     * once initView has run.
     */
    override fun onDestroy() {
        super.onDestroy()

        Unicorn.addUnreadCountChangeListener(unreadCountListener, false)

        if (detailBannerNewAdapter.videoView != null) {
            detailBannerNewAdapter.videoView.release()
        }
    }

    /**
     * Handles show and hide transactions. Hiding pauses the video. Showing resumes it only when
     * the pager still sits on the video page.
     */
    override fun onHiddenChanged(hidden: Boolean) {

        if (hidden) {
            if (detailBannerNewAdapter.videoView != null && hasVideo) {
                detailBannerNewAdapter.videoView.pause()
            }
        } else {
            if (detailBannerNewAdapter.videoView != null && hasVideo && videoPosition == currentPosition) {
                detailBannerNewAdapter.videoView.resume()
            }
        }
        super.onHiddenChanged(hidden)
    }

    /**
     * Layout that BaseFragment inflates for this screen.
     */
    override fun layoutId(): Int = R.layout.fragment_general_detail

    override fun onDestroyView() {
        // Detaches the unread listener before the view goes away, because the listener writes to
        // red_dot.
        Unicorn.addUnreadCountChangeListener(unreadCountListener, false)
        super.onDestroyView()
    }
}
