/*
 * Shows a product detail screen for a ring pattern item, driven by DiamondSkuViewModel. It reads
 * the entry arguments into selectMap, asks the view model for the detail, and fills a square
 * banner pager (which may hold a video), prices, coupon chips, an attribute grid, a parameter list
 * and a web content view. Tapping grid cells or confirming a GoodsSpecDialog changes the selection
 * and pushes the shape and attribute codes to the view model, and bindSkuDetail redraws the
 * banner, prices and parameters from the returned SKU. Handlers share selectMap, selectSections,
 * sku, currentData and the video tracking fields. currentData is lateinit and only assigned when
 * the detail response succeeds, so handlers that read it need the detail loaded first.
 */
package com.welvario.app.ui.fragment.home

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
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
import com.welvario.app.bean.IntellectDataBean
import com.welvario.app.bean.MySection
import com.welvario.app.bean.ProdDescInfo
import com.welvario.app.bean.SelectBean
import com.welvario.app.bean.SkuList
import com.welvario.app.bean.WebBean
import com.welvario.app.callback.AppBarLayoutListener
import com.welvario.app.callback.NoDoubleClickListener
import com.welvario.app.callback.WebViewJsInterface
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.adapter.DetailBannerNewAdapter
import com.welvario.app.ui.adapter.GeneralAdapter
import com.welvario.app.ui.adapter.ParamsDetailAdapter
import com.welvario.app.utils.NoScrollLinearLayoutManager
import com.yalantis.ucrop.UCrop
import com.zhpan.indicator.DrawableIndicator

import app.ui.bespeak.DiamondSkuViewModel
import app.config.DiamondConfig
import app.coupon.dialog.CouponSelectDialog
import app.coupon.dialog.GoodsSpecDialog
import app.coupon.dialog.ShareDialog
import app.util.*

import kotlinx.android.synthetic.main.fragment_pattern_diamond_detail.*

import org.greenrobot.eventbus.EventBus

import org.json.JSONObject

import java.math.BigDecimal
import java.util.ArrayList
import java.util.HashMap

/**
 * mViewModel comes from BaseFragment typed to DiamondSkuViewModel. The synthetic import gives
 * direct property access to views in fragment_pattern_diamond_detail, and those properties resolve
 * against the fragment's current view.
 */
class DiamondPatternDetailFragment : BaseFragment<DiamondSkuViewModel>() {
    /**
     * Flat list rendered by mGeneralAdapter: a header MySection for each attribute, followed by
     * one non-header MySection wrapping a SelectBean per value. The click handler indexes it with
     * adapter positions, so its order must match what the adapter shows.
     */
    private val selectSections = ArrayList<MySection>()
    private lateinit var mGeneralAdapter: GeneralAdapter
    /**
     * Same header/item layout as selectSections but for the parameter list. It is cleared and
     * refilled on each detail load and on each SKU rebinding.
     */
    private val detailSections: ArrayList<MySection> = ArrayList<MySection>()
    private lateinit var mParamsDetailAdapter: ParamsDetailAdapter
    private lateinit var detailBannerNewAdapter: DetailBannerNewAdapter
    private lateinit var mIndicator: DrawableIndicator
    /**
     * Holds every selected value code except those under keys containing DiamondsShape or
     * RingSize. It is handed to mViewModel.attrs and to the share dialog.
     */
    private var selectedValues = ArrayList<String>()// 用于存储选中的值
    private lateinit var bottomDialog: BottomSheetDialog
    private lateinit var wearDialog: AlertDialog
    /**
     * Position of the video entry in the current image list, or -1 when there is none. With
     * [image, video, image] it becomes 1; when several entries are videos, the last one's index
     * wins because the scan keeps overwriting it.
     */
    private var videoIndex:Int = -1
    /**
     * SKU currently shown. It is set from the detail response, from skuListLive and from dialog
     * callbacks, and it stays null until the first of these arrives.
     */
    private var sku: SkuList? = null
    /**
     * Maps an attribute header code to the value code chosen under it, so each header holds at
     * most one value. It is seeded from the codeBundle argument and copied into bundles for the 3D
     * model and try-on screens.
     */
    private var selectMap: HashMap<String, String> = HashMap()
    /**
     * Only assigned when the detail response succeeds. The share, design, cart, coupon and label
     * code read it and depend on that load having finished.
     */
    private lateinit var currentData: DiamondDetailBean
    /**
     * When set by the caller, the whole bottom action bar is hidden right after the arguments are
     * read.
     */
    private var hideBtn = false
    private var hasVideo = false
    private var isCustomization = false
    /**
     * Defaults to true; onDetach reads it to decide whether MainActivity's back interception is
     * turned back on.
     */
    private var isEnterDetail = true
    /**
     * True until the banner video has been started once. bindSkuDetail sets it back to true after
     * releasing the player, so the next visit to the video page calls start rather than resume.
     */
    private var videoNeedsStart = true
    /**
     * Banner page last reported by onPageSelected, starting at 0. It is compared with videoIndex
     * to decide whether a fresh or re-shown video should play.
     */
    private var currentPosition:Int = 0
    /**
     * False when the shape is fixed by an earlier step. Shape taps in the grid are then ignored,
     * and the flag is forwarded to every spec dialog and to the 3D model and try-on screens.
     */
    private var canSelectShape = true
    /**
     * Receives the value stored under a RingSize key in the arguments; that key never enters
     * selectedValues.
     */
    private var ringSize: String =""

    override fun layoutId(): Int {
        return R.layout.fragment_pattern_diamond_detail
    }

    /**
     * Image URL for the guarantee bottom sheet, filled from currentData.securityInfo. While it
     * stays empty, tapping ll_point does nothing.
     */
    private var securityInfo = ""
    /**
     * Value found under a DiamondsShape key in the arguments; it becomes the view model's starting
     * shape.
     */
    private var shapeCode = ""
    /**
     * Arguments are applied to the view model before anything loads. The adapters are created in
     * initRecyclerViews before observeViewModel registers observers and before loadDetail starts
     * the request, because the observers write into those adapters.
     */
    override fun initView(rootView: View) {
        getArguments()?.let {
            isEnterDetail = it.getBoolean("isEnterDetail", true)
            hideBtn = it.getBoolean("hideBtn", false)
            mViewModel.prodId = it.getInt("prodId", 0)
            isCustomization = it.getBoolean("isCustomization", false)
            // 获取传递的数据
            val bundle: Bundle? = arguments?.getBundle("codeBundle")
            // The caller must pass a codeBundle holding a serializable selectMap; the unchecked
            // cast gives the HashMap that all later selection code shares.
            selectMap = bundle?.getSerializable("selectMap") as HashMap<String, String>
            // Splits the incoming map. For example {DiamondsShape: "R1", RingSize: "12", Metal:
            // "PT"} gives shapeCode "R1", ringSize "12" and selectedValues ["PT"]. Keys are
            // matched with contains, so any key that includes these words is treated the same way.
            if (selectMap.size > 0) {
                for ((key, value) in selectMap) {
                    if (key != null) {
                        if (key.contains("DiamondsShape")) {
                            shapeCode = value
                            continue
                        }
                        if (key.contains("RingSize")) {
                            ringSize = value
                            continue
                        }
                        selectedValues.add(value)
                    }
                }
            }
            mViewModel.shape = shapeCode
            mViewModel.attrs = selectedValues
            // The product type is fixed at 1 for every request made from this screen.
            mViewModel.prodType = 1
            // Shape selection is locked either when a customization flow already holds diamond
            // data, or when stored intellect data carries a non-empty shape name.
            val intellectDataBean: IntellectDataBean? = TheiaStorage.getIntellectData()
            if ((isCustomization && TheiaStorage.getDiamondData() != null) || (intellectDataBean != null && (intellectDataBean.shapeName != ""))) {
                canSelectShape = false
            }
        }
        if (hideBtn) {
            bottom_layout.visibility = View.GONE
        }
        // Entry type decides which bottom buttons exist, so it runs before the click listeners are
        // bound.
        updateServiceLayout()
        initBanner()
        initRecyclerViews()
        observeViewModel()
        bindClickListeners()
        loadDetail()
        initWebView()
        trackTalkingDataEvent(requireContext(), "戒托详情-曝光")

        // 🎯 监听七鱼未读消息数变化
        Unicorn.addUnreadCountChangeListener(unreadListener, true)
        // Sets the red dot from the current count at once, instead of waiting for the next change
        // callback.
        updateRedDot(Unicorn.getUnreadCount())
    }
    /**
     * Entry types "2" and "4" get the same layout: only tv_enter, with fixed text. Type "3" also
     * shows tv_retry and leaves tv_enter's text as the layout defines it. Any other value keeps
     * the default purchase layout.
     */
    private fun updateServiceLayout()
    {
        when(TheiaStorage.getPatternEntryType())
        {
            "2" ->{
                rl_custom_service.visibility = View.GONE
                buy_layout.visibility = View.GONE
                custom_layout.visibility = View.VISIBLE
                tv_enter.visibility = View.VISIBLE
                tv_retry.visibility = View.GONE
                tv_enter.text = "选择这款戒托，下一步"
                tv_shop.visibility = View.GONE
                tv_custom.visibility = View.GONE
                tv_custom_tag.visibility = View.GONE
            }
            "3" ->{
                rl_custom_service.visibility = View.GONE
                buy_layout.visibility = View.GONE
                custom_layout.visibility = View.VISIBLE
                tv_retry.visibility = View.VISIBLE
                tv_enter.visibility = View.VISIBLE
                tv_shop.visibility = View.GONE
                tv_custom.visibility = View.GONE
                tv_custom_tag.visibility = View.GONE
            }
            "4" ->{
                rl_custom_service.visibility = View.GONE
                buy_layout.visibility = View.GONE
                custom_layout.visibility = View.VISIBLE
                tv_enter.visibility = View.VISIBLE
                tv_retry.visibility = View.GONE
                tv_enter.text = "选择这款戒托，下一步"
                tv_shop.visibility = View.GONE
                tv_custom.visibility = View.GONE
                tv_custom_tag.visibility = View.GONE
            }
        }
    }

    /**
     * Makes the banner square at full screen width; a 1080 px screen gives a 1080 x 1080 banner.
     * The toolbar starts transparent so the images show through it.
     */
    private fun initBanner() {
        val layoutParams = rl_banner.layoutParams
        layoutParams.width = ScreenUtils.getScreenWidth(context)
        layoutParams.height = layoutParams.width
        rl_banner.layoutParams = layoutParams
        toolbar.setBackgroundColor(
            resources.getColor(
                R.color.transparent_easy_photos
            )
        )

        appbar.addOnOffsetChangedListener(object : AppBarLayoutListener {
            override fun onStateChanged(appBarLayout: AppBarLayout?, state: AppBarLayoutListener.State?) {
            }
            // Only the IDLE state changes anything. Banner alpha is 1 - slideOffset, so an offset
            // of 0.4 gives 0.6. The title and white bar background appear only when slideOffset is
            // exactly 1, and the transparent background returns otherwise.
            override fun onOffsetChanged(state: AppBarLayoutListener.State?, slideOffset: Float) {
                when (state) {
                    AppBarLayoutListener.State.IDLE -> {
                        banner_viewpager.alpha = 1 - slideOffset
                        tv_title.visibility = if (slideOffset == 1f) View.VISIBLE else View.GONE
                        tool_layout.setBackgroundColor(
                            resources.getColor(
                                if (slideOffset == 1f) R.color.white else R.color.transparent_easy_photos
                            )
                        )
                    }
                    else -> {

                    }
                }
            }
        })

        // 初始化指示器
        val indicatorView = IndicatorProvider.createPrimaryIndicator(requireContext())
        // Kept so that notifyDataChanged can be called whenever the banner list is replaced.
        mIndicator = indicatorView

        // 添加到 ViewPager 下方
        ll_main_dot.addView(indicatorView)

        // 绑定 ViewPager
        indicatorView.setupWithViewPager(banner_viewpager)

    }

    private fun initRecyclerViews() {

        // The grid uses four columns for the attribute cells built from selectSections.
        recycler_main.layoutManager = GridLayoutManager(context,4)
        mGeneralAdapter =
            GeneralAdapter(
                R.layout.item_diamond_dialog,
                R.layout.item_select,
                selectSections
            )
        recycler_main.adapter = mGeneralAdapter
        // Header rows are ignored. A tap is also dropped when its code is already a value anywhere
        // in selectMap, or when it is a shape option while the shape is locked. Otherwise the
        // other values under the same header are unselected, the tapped one is stored and marked,
        // the shape and attribute lists are rebuilt and a new SKU list is requested.
        mGeneralAdapter.setOnItemClickListener { adapter, view, position ->
            if (selectSections[position].isHeader) {
                return@setOnItemClickListener
            }
            val selectBean: SelectBean = selectSections[position].`object` as SelectBean
            // 如果相同，直接退出函数，不执行后续代码
            if (selectMap.containsValue(selectBean.code)) {
                return@setOnItemClickListener
            }
            // 不允许选择形状时忽略形状选项
            if (!canSelectShape && selectBean.headerCode.contains("DiamondsShape")) {
                return@setOnItemClickListener
            }
            // 如果当前标题下还有其他选中的值，则先取消其他选中值的状态
            if (selectMap.containsKey(selectBean.headerCode)) {
                for (i in 0 until selectSections.size) {
                    val mySection: MySection = selectSections.get(i)
                    if (!mySection.isHeader) {
                        val bean: SelectBean = mySection.`object` as SelectBean
                        if (bean.headerCode == selectBean.headerCode) {
                            bean.select = false
                        }
                    }
                }
            }
            selectMap[selectBean.headerCode] = selectBean.code
            // 更新当前点击项的选中状态
            selectBean.select = true
            // 刷新列表
            mGeneralAdapter.notifyDataSetChanged()

            // Rebuilds the request parameters from the whole map. A DiamondsShape entry becomes
            // mViewModel.shape, RingSize entries are skipped, and every other value goes into
            // attrs.
            if (selectMap.size > 0) {
                val list = ArrayList<String>()
                for ((key, value) in selectMap) {
                    if (key != null) {
                        if (key.contains("DiamondsShape")) {
                            mViewModel.shape = value
                            continue
                        }
                        if (key.contains("RingSize")) {
                            continue
                        }
                        list.add(value)
                    }
                }
                selectedValues = list
                mViewModel.attrs = selectedValues
            }
            // The loading dialog is closed by the skuListLive observer when loadSkuList answers.
            showLoadingDialog()
            mViewModel.loadSkuList()
        }

        recycler_detail.layoutManager = NoScrollLinearLayoutManager(requireContext())
        mParamsDetailAdapter =
            ParamsDetailAdapter(R.layout.params_item, R.layout.item_detail, detailSections)
        recycler_detail.adapter = mParamsDetailAdapter
        recycler_detail.isNestedScrollingEnabled = false
        // When the view is recreated on the same fragment instance, the previous adapter's player
        // is released before the adapter is replaced.
        if (::detailBannerNewAdapter.isInitialized) {
            detailBannerNewAdapter.videoView?.release()
        }
        detailBannerNewAdapter = DetailBannerNewAdapter(requireContext(), banner_viewpager)
        // 设置 Adapter
        banner_viewpager.adapter = detailBannerNewAdapter

        // 设置 OnPageChangeListener
        banner_viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // The page index is stored both in the pager tag and in currentPosition. Leaving the
            // video page pauses the player; arriving on it starts the player the first time after
            // a load and resumes it on later visits.
            override fun onPageSelected(position: Int) {
                banner_viewpager.tag = position
                currentPosition = position

                // 只有存在视频时才处理
                if (hasVideo) {
                    detailBannerNewAdapter.videoView?.let { videoView ->
                        if (position != videoIndex) {
                            videoView.pause()  // 离开视频页暂停
                        } else {
                            if (videoNeedsStart) {
                                videoNeedsStart = false
                                videoView.start()  // 首次进入
                            } else {
                                videoView.resume()  // 返回视频页恢复
                            }
                        }
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

    }

    /**
     * Wires every button on the screen. Several handlers read currentData or sku, which only exist
     * after the detail response.
     */
    private fun bindClickListeners() {
        // 进入定制
        tv_enter.setOnClickListener {
            // The dialog's fourth argument is 5 when the entry type is "4" and 4 otherwise;
            // tv_custom passes 2 and tv_shop passes 1. The custom callback result is handled by
            // navigateByAction.
            val goodsSpecDialog: GoodsSpecDialog = GoodsSpecDialog(requireContext(), 4098, mViewModel.prodId,if(TheiaStorage.getPatternEntryType() == "4") 5 else 4, selectMap)
                .setOnCustomCallBack(object : GoodsSpecDialog.OnCustomCallBack{
                    override fun onCustomResult(result: Int) {
                        navigateByAction(result)
                    }
                })
                .setOnSkuCallBack(object : GoodsSpecDialog.OnSkuCallBack{
                    // The parameter selectMap shadows the field, so the cell flags here come from
                    // the dialog's map. applySelectionResult then repeats the sync and rebinds the
                    // SKU.
                    override fun onSkuSelected(sku: SkuList, selectMap: java.util.HashMap<String, String>) {
                        for (i in 0 until selectSections.size){
                            val mySection: MySection = selectSections[i]
                            if (!mySection.isHeader){
                                val bean: SelectBean = mySection.`object` as SelectBean
                                if (selectMap.containsKey(bean.headerCode)){
                                    // Only cells under headers that appear in the dialog's map
                                    // change. Their flag becomes whether their code appears
                                    // anywhere among that map's values.
                                    bean.select = selectMap.containsValue(bean.code)
                                }
                                mGeneralAdapter.notifyDataSetChanged()
                            }
                        }
                        applySelectionResult(sku, selectMap)
                    }

                })
            goodsSpecDialog.setAllowSelect(canSelectShape)
            goodsSpecDialog.show()
        }
        // Clears the stored pattern and shape, posts a string event on the default EventBus for
        // subscribers elsewhere, and pops back to the previous screen.
        tv_retry.setOnClickListener {
            TheiaStorage.setPatternData(null)
            TheiaStorage.setShapeData("")
            EventBus.getDefault().post("重新选择")
            NavigationHelper.getNavController(this).popBackStack()
        }
        // 进入定制
        custom_layout.setOnClickListener {
            NavigationHelper.navigateAction(NavigationHelper.getNavController(this),R.id.action_to_CustomizationFragment)
        }
        // 开始设计气泡按钮
        tv_custom.setOnClickListener(object : NoDoubleClickListener(){
            // Same dialog flow as tv_enter with mode 2. A tracking event carrying the product name
            // follows, which needs currentData to be loaded.
            override fun onNoDoubleClick(v: View?) {
                val goodsSpecDialog: GoodsSpecDialog = GoodsSpecDialog(requireContext(), 4098, mViewModel.prodId,2, selectMap)
                    .setOnCustomCallBack(object : GoodsSpecDialog.OnCustomCallBack {
                        override fun onCustomResult(result: Int) {
                            navigateByAction(result)
                        }
                    })
                    .setOnSkuCallBack(object : GoodsSpecDialog.OnSkuCallBack {
                        override fun onSkuSelected(
                            sku: SkuList,
                            selectMap: java.util.HashMap<String, String>
                        ) {
                            applySelectionResult(sku, selectMap)
                        }
                    })
                goodsSpecDialog.setAllowSelect(canSelectShape)
                goodsSpecDialog.show()
                val eventObject: JSONObject = JSONObject()
                eventObject.put("prodName", currentData.name)
                trackGrowingEventWithJson( "getCustomized_ringGoodsDetail",  eventObject)
            }
        })
        // 加入购物车气泡按钮
        tv_shop.setOnClickListener(object : NoDoubleClickListener(){
            override fun onNoDoubleClick(v: View?) {
                val goodsSpecDialog: GoodsSpecDialog = GoodsSpecDialog(requireContext(), 4098, mViewModel.prodId,1, selectMap)
                    .setOnJoinShopClickListener(object : GoodsSpecDialog.OnJoinShopClickListener{
                        // The dialog reports the new cart count; a count of 0 hides the badge and
                        // any other count shows it.
                        override fun onJoinShopClick(count: Int) {
                            tv_shop_count.text = count.toString()
                            tv_shop_count.visibility = if (count == 0) View.GONE else View.VISIBLE
                        }
                    })
                    .setOnSkuCallBack(object : GoodsSpecDialog.OnSkuCallBack{
                        override fun onSkuSelected(sku: SkuList, selectMap: java.util.HashMap<String, String>) {
                            applySelectionResult(sku, selectMap)
                        }
                    })
                goodsSpecDialog.setAllowSelect(canSelectShape)
                goodsSpecDialog.show()
                val eventObject: JSONObject = JSONObject()
                eventObject.put("prodName", currentData.name)
                trackGrowingEventWithJson( "addToBag_ringGoodsDetail",  eventObject)
            }
        })
        // 收藏按钮
        iv_collection.setOnClickListener {
            // mViewModel.isCustomized holds the favorite state, first taken from
            // currentData.isFavorite. A tap removes a favorite that exists and adds one that does
            // not; the observers below update the icon.
            if (mViewModel.isCustomized){
                mViewModel.cancelFavorite()
            }else{
                mViewModel.loadProduct()
            }
        }
        // 分享按钮
        iv_shared.setOnClickListener(object : NoDoubleClickListener(){
            override fun onNoDoubleClick(v: View?) {
                // The share link is the distribution URL plus "#/diamonds/{prodId}/normal". The
                // title is the product name followed by "  ¥" and the formatted coupon price, and
                // the image is the SKU's shareImg, or "" when missing.
                val shareDialog = ShareDialog(requireActivity(),false,currentData.categoryId, mViewModel.prodId,mViewModel.shape, selectedValues,DiamondConfig.getDistributionUrl() + "#/diamonds/${mViewModel.prodId}/normal",tv_name.text.toString() + "  ¥" + formatDecimal(BigDecimal(sku?.couponPrice.toString())),getString(R.string.descrtition),sku?.shareImg?:"")
                shareDialog.show()
            }
        })
        // 试戴按钮
        wear_layout.setOnClickListener {
            createWearDialog()
        }
        // 查看3D模型按钮
        model_layout.setOnClickListener {
            // The selection is copied into a fresh HashMap and wrapped under codeBundle/selectMap,
            // the same keys initView reads, so the next screen can rebuild the selection. prodId
            // and isCanSelectShape are sent with it.
            val bundle: Bundle = Bundle()
            val map:HashMap<String,String> = java.util.HashMap();
            for ( (key,value) in selectMap){
                map.put(key,value)
            }
            bundle.putSerializable("selectMap",map)
            NavigationHelper.navigateAction(NavigationHelper.getNavController(this),R.id.action_to_WearModelFragment,Bundle().apply {
                putInt("prodId",mViewModel.prodId)
                putBundle("codeBundle",bundle)
                putBoolean("isCanSelectShape",canSelectShape)
            })
        }
        tv_go_shop.setOnClickListener {
            // Each of these events is recorded once per phone. Seen phones are stored in cartFlag
            // as "-" separated entries, so "" becomes "-A" and then "-A-B". Without a phone
            // nothing is sent or stored. When the device id or phone equals the listed constants, the
            // events are sent on every tap and the flag is left untouched.
            val imei = DeviceInfo.getImei(requireContext())
            val userBean = TheiaStorage.getUser()
            val phone = userBean?.phone
            val cartFlag = TheiaStorage.getCartFlag()
            if(imei == "860000000000000" || phone == "13900000000")
            {
                trackTalkingDataEvent(requireContext(), "查看购物车")
                trackTalkingDataEvent(requireContext(), "_cust2")
            }else if (phone != null) {
                if(cartFlag == ""){
                    trackTalkingDataEvent(requireContext(), "查看购物车")
                    trackTalkingDataEvent(requireContext(), "_cust2")
                    TheiaStorage.setCartFlag(cartFlag + "-" + phone)
                }else{
                    val arrayList = cartFlag.split("-")
                    if(!(arrayList.contains(phone))){
                        trackTalkingDataEvent(requireContext(), "查看购物车")
                        trackTalkingDataEvent(requireContext(), "_cust2")
                        TheiaStorage.setCartFlag(cartFlag + "-" + phone)
                    }
                }
            }
            // Navigation to the cart runs after the tracking check, whichever branch was taken.
            NavigationHelper.navigateAction(NavigationHelper.getNavController(this),R.id.action_to_ShopFragment, bundleOf("showArrow" to true))
        }
        // 质保按钮
        ll_point.setOnClickListener(object : NoDoubleClickListener(){
            // A new bottom sheet is built on each tap. It is shown only from Glide's
            // onResourceReady, so if the image never loads no sheet appears. The close button
            // listener is attached right away.
            override fun onNoDoubleClick(v: View?) {
                if (securityInfo != ""){
                    bottomDialog = BottomSheetDialog(requireContext())
                    // 从XML布局文件中引入视图
                    val view: View = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_bottom_image, null)
                    // 设置底部弹窗内容
                    bottomDialog.setContentView(view)

                    // 使用 Glide 加载 Bitmap
                    Glide.with(requireContext())
                        .asBitmap()
                        .load(securityInfo)
                        .into(object : SimpleTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                val imageView = view.findViewById<ImageView>(R.id.iv_guarantee)
                                // 设置 Bitmap 到 ImageView
                                imageView.setImageBitmap(resource)
                                // 显示对话框
                                bottomDialog.show()
                            }
                        })

                    // 设置关闭按钮的点击事件
                    view.findViewById<LinearLayout>(R.id.ll_close).setOnClickListener {
                        bottomDialog.dismiss()
                    }
                }
            }
        })
        // 查看评论按钮
        find_layout.setOnClickListener {
            NavigationHelper.navigateAction(NavigationHelper.getNavController(this), R.id.action_to_CommunityFragment, bundleOf("isFromDetail" to true))
            trackTalkingDataEvent(requireContext(), "戒托-查看评论-点击")
        }
        scrollView.setOnScrollChangeListener(object : NestedScrollView.OnScrollChangeListener{
            override fun onScrollChange(
                v: NestedScrollView?,
                scrollX: Int,
                scrollY: Int,
                oldScrollX: Int,
                oldScrollY: Int
            ) {
                // 滚动超过 2000 时显示回到顶部按钮
                go_top.isVisible = scrollY > 2000
            }

        })
        // Scrolling the NestedScrollView alone leaves the collapsed app bar in place, so the bar
        // is expanded as well to bring the banner back.
        go_top.setOnClickListener {
            scrollView.fullScroll(View.FOCUS_UP)
            appbar.setExpanded(true)
        }
        rl_coupon.setOnClickListener(object : NoDoubleClickListener(){
            override fun onNoDoubleClick(v: View?) {
                // The coupon dialog gets the category, product id and currentData.originPrice; the
                // remaining arguments are fixed values.
                val couponSelectDialog = CouponSelectDialog(requireContext(),currentData.categoryId,mViewModel.prodId,currentData.originPrice,"",0,null,1)
                couponSelectDialog.show()

                val eventObject: JSONObject = JSONObject()
                eventObject.put("prodName", currentData.name)
                trackGrowingEventWithJson( "getCoupon_ringGoodsDetail",  eventObject)
            }
        })

        rl_custom_service.setOnClickListener(object : NoDoubleClickListener(){
            override fun onNoDoubleClick(v: View?) {
                // Applies the once-per-phone rule used by the cart button, but stores seen phones
                // in serviceFlag and sends the _cust3 event.
                val imei = DeviceInfo.getImei(requireContext())
                val userBean = TheiaStorage.getUser()
                val phone = userBean?.phone
                val serviceFlag = TheiaStorage.getServiceFlag()
                if(imei == "860000000000000" || phone == "13900000000")
                {
                    trackTalkingDataEvent(requireContext(), "联系客服")
                    trackTalkingDataEvent(requireContext(), "_cust3")
                }else if (phone != null) {
                    if(serviceFlag == ""){
                        trackTalkingDataEvent(requireContext(), "联系客服")
                        trackTalkingDataEvent(requireContext(), "_cust3")
                        TheiaStorage.setServiceFlag(serviceFlag + "-" + phone)
                    }else{
                        val arrayList = serviceFlag.split("-")
                        if(!(arrayList.contains(phone))){
                            trackTalkingDataEvent(requireContext(), "联系客服")
                            trackTalkingDataEvent(requireContext(), "_cust3")
                            TheiaStorage.setServiceFlag(serviceFlag + "-" + phone)
                        }
                    }
                }
                // The chat goods card uses the product name, the formatted SKU origin price and
                // the SKU front image; sku must already be loaded for the non-null assertion to
                // pass.
                val goodsCardBean = GoodsCardBean(currentData.name,"",formatDecimal(BigDecimal(sku?.originPrice.toString())),sku!!.frontImg,"")
                openCustomerService(context,"detail","详情页", goodsCardBean)
            }
        })
    }

    /**
     * Result 2 pops back, 3 opens IntellectFourFragment and 1 opens
     * CustomizationContainerFragment. Any other value leaves the screen as it is.
     */
    private fun navigateByAction(action: Int) {
        // 实现导航逻辑
        if (action == 2) {
            NavigationHelper.getNavController(this).popBackStack()
        } else if (action == 3) {
            NavigationHelper.navigateAction(NavigationHelper.getNavController(this), R.id.action_to_IntellectFourFragment)
        } else if (action == 1) {
            NavigationHelper.navigateAction(NavigationHelper.getNavController(this), R.id.action_to_CustomizationContainerFragment)
        }
    }

    /**
     * All observers are bound to viewLifecycleOwner, so they stop when the view is destroyed.
     */
    private fun observeViewModel() {
        mViewModel.diamondDetailLive.observe(viewLifecycleOwner, Observer {
            dismissLoadingDialog()
            // A response counts as success only with code "00000" and non-null data. Any other
            // response shows its message and navigates up.
            if (it.code == "00000" && it.data != null) {
                currentData = it.data
                sku = currentData.sku
                // The web content URL is the H5 base URL joined directly with contentPath.
                val url = DiamondConfig.getH5Url() + currentData.contentPath
                webview.loadUrl(url)
                tv_name.text = currentData.name
                tv_origin_price.text = formatDecimal(BigDecimal(sku?.originPrice.toString()))
                // The coupon price line appears only when the two prices differ. Origin 5999 with
                // coupon price 5499 shows both; equal prices hide the line.
                if (sku?.originPrice != sku?.couponPrice) {
                    tv_sell_price.visibility = View.VISIBLE
                    tv_sell_price.text = "券后价¥" + formatDecimal(BigDecimal(sku?.couponPrice.toString()))
                } else {
                    tv_sell_price.visibility = View.GONE
                }
                if (currentData.security != null && currentData.security != ""){
                    Glide.with(requireContext()).load(currentData.security).into(guarantee_icon)
                }
                if (currentData.securityInfo != null){
                    securityInfo = currentData.securityInfo
                }

                val designTitle: String? = currentData.designTitle
                val designContent: String? = currentData.designContent
                if (designTitle != null && designContent != null && designTitle != "" && designContent != "") {
                    tv_language_title.text = designTitle
                    tv_language_content.text = designContent
                } else {
                    ll_language.visibility = View.GONE
                }
                // Reset before the scan so that data without a video clears the old state. The
                // scan needs a non-null sku and imageList.
                hasVideo = false;
                videoIndex = -1;  // 重置索引
                for ((index, bean) in sku!!.imageList!!.withIndex()){

                    if (bean.type == "video"){
                        hasVideo = true;
                        videoIndex = index
                    }
                }
                detailBannerNewAdapter.setList(sku?.imageList)
                // The limit equals the page count, so every page stays alive while swiping and the
                // video page's view is kept.
                banner_viewpager.offscreenPageLimit = sku!!.imageList!!.size
                mIndicator.notifyDataChanged()
                showCoupons(sku)
                // Appends a label image for each entry of prodLabelPicList to price_layout.
                loadProdLabels()
                tv_shop_count.text = currentData.shoppingCartCount.toString()
                tv_shop_count.visibility = if (currentData.shoppingCartCount == 0) View.GONE else {View.VISIBLE}
                // The favorite state and favoriteId live in the view model so the collection
                // button can decide between adding and cancelling.
                mViewModel.isCustomized = currentData.isFavorite
                mViewModel.favoriteId = currentData.favoriteId
                iv_collection.isSelected = mViewModel.isCustomized
                // For each attribute, a header row with attrName is added, then one row per value.
                // Each value is tagged with its header name and code and marked selected when its
                // code is among selectMap's values.
                selectSections.clear()
                if (currentData.attrItemList != null) {
                    for (i in 0 until currentData.attrItemList!!.size) {
                        val bean = currentData.attrItemList!!.get(i)
                        selectSections.add(MySection(true, bean.attrName))
                        if (bean.attrValueList != null) {
                            for (j in 0 until bean.attrValueList!!.size) {
                                val attrItem = bean.attrValueList!!.get(j)
                                attrItem.headerValue = bean.attrName
                                attrItem.headerCode = bean.attrCode
                                // 判断这个选项是否是已选中的项
                                attrItem.select = selectMap.values.contains(attrItem.code)
                                selectSections.add(MySection(false, attrItem))
                            }
                        }
                    }
                    mGeneralAdapter.notifyDataSetChanged()
                }
                // Each parameter group adds a title row and then its entries. With no groups the
                // list is hidden entirely.
                detailSections.clear()
                val proDecs: ArrayList<ProdDescInfo>? = currentData.sku?.prodDescInfo
                if (proDecs != null && proDecs.size > 0) {
                    recycler_detail.visibility = View.VISIBLE
                    for (niceBean in proDecs) {
                        detailSections.add(MySection(true, niceBean.title))
                        if (niceBean.info != null) {
                            for (attrItem in niceBean.info) {
                                detailSections.add(MySection(false, attrItem))
                            }
                        }
                    }
                    mParamsDetailAdapter.notifyDataSetChanged()
                } else {
                    recycler_detail.visibility = View.GONE // 隐藏整个 RecyclerView
                }

                val eventObject: JSONObject = JSONObject()
                eventObject.put("prodName", currentData.name)
                trackGrowingEventWithJson( "View_ringGoodsDetail",  eventObject)
            } else {
                showToast(it.msg)
                NavigationHelper.getNavController(this).navigateUp() // 使用 navigateUp 返回上一页
            }
        })
        // Adding a favorite succeeded: the icon and state are switched on, and the id comes from
        // the response data when present.
        mViewModel.productResult.observe(viewLifecycleOwner, Observer {
            if (it.code == "00000") {
                showToast("收藏成功")
                iv_collection.isSelected = true
                mViewModel.isCustomized = true
                if (it.data != null) {
                    mViewModel.favoriteId = Integer.parseInt(it.data)
                }
            } else {
                showToast(it.msg)
            }
        })
        // Cancelling succeeded: the state is cleared and favoriteId is reset to 0.
        mViewModel.favoriteResult.observe(viewLifecycleOwner, Observer {
            if (it.code == "00000") {
                showToast("已取消收藏")
                iv_collection.isSelected = false
                mViewModel.isCustomized = false
                mViewModel.favoriteId = 0
            } else {
                showToast(it.msg)
            }
        })

        // Replaces the current SKU with the one matching the latest grid selection and rebinds
        // banner, prices, parameters and coupons.
        mViewModel.skuListLive.observe(viewLifecycleOwner, Observer {
            dismissLoadingDialog()
            if (it.code == "00000") {
                this.sku = it.data
                bindSkuDetail(it.data)
            } else {
                showToast(it.msg)
            }
        })
    }

    /**
     * The matching dismissLoadingDialog call is in the diamondDetailLive observer.
     */
    private fun loadDetail() {
        // 可以加载详情数据
        showLoadingDialog()
        mViewModel.loadDiamondDetail()
    }

    /**
     * JavaScript and DOM storage are enabled, and the bridge is exposed under "androidInjected".
     * The page can call resize, onBackPressed and sendData on it.
     */
    private fun initWebView() {
        val webSettings = webview.settings
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true
        webSettings.setSupportZoom(true)
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        val jsInterface = WebViewJsInterface().apply {
            setOnJsListener(object : WebViewJsInterface.OnJsListener {
                // The page reports its content height in dp. It is converted to pixels and applied
                // as the web view's height on the UI thread through post, and any exception is
                // swallowed.
                override fun resize(height: Double) {
                    try {
                        if (webview != null) {
                            webview.post(Runnable {
                                if (webview != null) {
                                    val layoutParams =
                                        webview.layoutParams as RelativeLayout.LayoutParams
                                            ?: RelativeLayout.LayoutParams(
                                                -1,
                                                ScreenUtils.dp2px(requireContext(), height.toInt())
                                            )
                                    layoutParams.height = (ScreenUtils.dp2px(
                                        requireContext(), height.toInt()
                                    ))
                                    webview.layoutParams = layoutParams
                                }
                            })
                        }
                    } catch (e: Exception) {
                    }
                }

                // Lets the page close this screen by popping the navigation back stack.
                override fun onBackPressed() {
                    NavigationHelper.getNavController(this@DiamondPatternDetailFragment).popBackStack()
                }

                // Calls the page's tySendConfig with a single-quoted JSON string. The JSON holds
                // the status bar height, the navigation bar height and the stored token, built
                // with Gson from a WebBean.
                override fun sendData() {
                    webview?.post(Runnable {
                        webview?.evaluateJavascript(
                            "javascript:tySendConfig(" + "'${
                                Gson().toJson(
                                    WebBean(
                                        ScreenUtils.getStatusBarHeight(
                                            requireContext()
                                        ).toString(),
                                        ScreenUtils.getNavigationBarHeight(requireContext())
                                            .toString(),
                                        TheiaStorage.getToken()
                                    )
                                )
                            }'" + ")", null
                        )
                    })
                }
            })
        }
        webview.addJavascriptInterface(jsInterface, "androidInjected")
    }
    /**
     * Takes a SKU and selection chosen in a spec dialog. The parameter shadows the field
     * selectMap, so the field is not replaced here. Cell flags are synced, the SKU is rebound, and
     * the shape and attribute request values are rebuilt from the given map.
     */
    private fun applySelectionResult(sku: SkuList?, selectMap: HashMap<String, String>) {
        this.sku = sku

        // 同步 UI 状态
        for (i in selectSections.indices) {
            val mySection = selectSections[i]
            if (!mySection.isHeader) {
                val selectBean = mySection.`object` as SelectBean
                if (selectMap.containsKey(selectBean.headerCode)) {
                    selectBean.select = selectMap.containsValue(selectBean.code)
                }
                mGeneralAdapter.notifyDataSetChanged()
            }
        }

        // 刷新详情页面绑定
        bindSkuDetail(sku)

        // 更新 shape
        if (selectMap != null && selectMap.size > 0) {
            val list = ArrayList<String>()
            for ((key, value) in selectMap) {
                if (key != null) {
                    if (key.contains("DiamondsShape")) {
                        mViewModel.shape = value
                        continue
                    }
                    if (key.contains("RingSize")) {
                        continue
                    }
                    list.add(value)
                }
            }
            selectedValues = list
            mViewModel.attrs = selectedValues
        }
    }

    // 按所选 SKU 刷新轮播图、价格、参数和优惠券
    private fun bindSkuDetail(sku: SkuList?) {
        // The old player is released before the list changes, and videoNeedsStart marks that the
        // next visit to the video page must start it again.
        if (detailBannerNewAdapter.videoView != null) {
            detailBannerNewAdapter.videoView?.release()
            videoNeedsStart = true
        }
        // With a null sku or null imageList, nothing below changes, although the player has
        // already been released.
        if (sku?.imageList != null) {
            hasVideo = false
            videoIndex = -1
            for ((index, bean) in sku.imageList!!.withIndex()) {
                if (bean.type == "video") {
                    hasVideo = true
                    videoIndex = index
                }
            }
            detailBannerNewAdapter.setList(sku.imageList)
            banner_viewpager.offscreenPageLimit = sku.imageList!!.size
            mIndicator.notifyDataChanged()
            // When the user is already on the video page, for example currentPosition 1 and
            // videoIndex 1, playback starts at once because onPageSelected will not fire.
            if (detailBannerNewAdapter.videoView != null && hasVideo && videoIndex == currentPosition) {
                detailBannerNewAdapter.videoView?.start()
            }
            tv_origin_price.text = formatDecimal(BigDecimal(sku.originPrice.toString()))
            if (sku.originPrice != sku.couponPrice) {
                tv_sell_price.visibility = View.VISIBLE
                tv_sell_price.text = "券后价¥" + formatDecimal(BigDecimal(sku.couponPrice.toString()))
            } else {
                tv_sell_price.visibility = View.GONE
            }
            detailSections.clear()
            val prodDescInfo: ArrayList<ProdDescInfo>? = sku.prodDescInfo
            // Unlike the detail load, the list's visibility is left as it was; it is only refilled
            // when prodDescInfo is not null.
            if (prodDescInfo != null) {
                for (info in prodDescInfo) {
                    detailSections.add(MySection(true, info.title))
                    if (info.info != null) {
                        for (attrItem in info.info) {
                            detailSections.add(MySection(false, attrItem))
                        }
                    }
                }
                mParamsDetailAdapter.notifyDataSetChanged()
            }
            showCoupons(sku)
        }
    }

    /**
     * Each coupon name becomes a red bordered chip, 11sp, with 7dp horizontal padding and a 10dp
     * left margin. The chips fill ll_coupon, which is cleared first. A null or empty list hides
     * the coupon row and its divider.
     */
    private fun showCoupons(sku: SkuList?) {
        if (sku?.couponList != null && sku.couponList.size > 0){
            view_coupon.visibility = View.VISIBLE
            rl_coupon.visibility = View.VISIBLE
            // 清空之前的优惠券内容，防止 View 重复叠加
            ll_coupon.removeAllViews()

            for (couponName in sku.couponList) {
                val tv_coupon_name = TextView(context)
                tv_coupon_name.text = couponName
                tv_coupon_name.textSize = 11f
                tv_coupon_name.setTextColor(resources.getColor(R.color.cl_ef4646))
                tv_coupon_name.setBackgroundResource(R.drawable.red_frame_bg) // 使用背景资源而不是颜色值
                tv_coupon_name.setPadding(ScreenUtils.dp2px(context, 7), 0, ScreenUtils.dp2px(context, 7), 0)
                tv_coupon_name.gravity = Gravity.CENTER

                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                params.leftMargin = ScreenUtils.dp2px(context, 10)
                tv_coupon_name.layoutParams = params

                ll_coupon.addView(tv_coupon_name)
            }
        } else {
            view_coupon.visibility = View.GONE
            rl_coupon.visibility = View.GONE
        }
    }

    /**
     * Builds the try-on chooser. show is called before setContentView so that the custom layout
     * replaces the content the AlertDialog sets up when shown. Camera and album both return
     * through onActivityResult with requestCodeExtended.
     */
    private fun createWearDialog(){
        wearDialog = AlertDialog.Builder(activity).create()
        wearDialog.window!!.setBackgroundDrawable(ColorDrawable())
        wearDialog.show()
        wearDialog.setContentView(R.layout.wear_dialog)
        wearDialog.setCanceledOnTouchOutside(false)
        wearDialog.window!!.findViewById<TextView>(R.id.tv_take_photo).setOnClickListener {
            EasyPhotos.createCamera(this)
                .setFileProviderAuthority("com.theia.fileprovider")
                .start(DiamondConfig.requestCodeExtended)
            wearDialog.dismiss()
        }
        wearDialog.window!!.findViewById<TextView>(R.id.tv_album).setOnClickListener {
            // The album picker gets PhotoFileHelper as its image engine and the same file provider
            // authority as the camera.
            EasyPhotos.createAlbum(this, true, PhotoFileHelper)
                .setFileProviderAuthority("com.theia.fileprovider")
                .start(DiamondConfig.requestCodeExtended)
            wearDialog.dismiss()
        }
        wearDialog.window!!.findViewById<View>(R.id.look_introduce).setOnClickListener {
            // Opens the try-on introduction page; the dialog stays open behind it.
            openWebPageThrottled(requireContext(),"试戴介绍","#/Introduce/try")
        }
        wearDialog.window!!.findViewById<TextView>(R.id.cancel).setOnClickListener {
            // 取消按钮的单击事件逻辑
            wearDialog.dismiss() // 关闭对话框
        }
    }

    /**
     * Back interception is turned on again only for screens opened with isEnterDetail false;
     * onAttach always turns it off for MainActivity.
     */
    override fun onDetach() {
        super.onDetach()
        if (activity is MainActivity) {
            if (!isEnterDetail) {
                (activity as MainActivity).setBackInterceptEnabled(true)
            }
        }
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MainActivity) {
            context.setBackInterceptEnabled(false)
        }
    }

    /**
     * Removes the unread listener with the view, so updateRedDot is not called once red_dot's view
     * is gone.
     */
    override fun onDestroyView() {
        Unicorn.addUnreadCountChangeListener(unreadListener, false)
        super.onDestroyView()
    }

    /**
     * The listener is removed again, and the banner player is released when the fragment itself is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 🎯 移除七鱼未读监听
        Unicorn.addUnreadCountChangeListener(unreadListener, false)
        detailBannerNewAdapter.videoView?.release()
    }

    // 处理 Fragment 显示/隐藏
    override fun onHiddenChanged(hidden: Boolean) {
        // Playback is paused while hidden and resumed on return only when the visible page is the
        // video page.
        if (hidden) {
            // Fragment 被隐藏时暂停视频
            if (detailBannerNewAdapter.videoView != null && hasVideo) {
                detailBannerNewAdapter.videoView?.pause()
            }
        } else {
            // 只有当前显示的是视频页时才恢复
            if (detailBannerNewAdapter.videoView != null && hasVideo && videoIndex == currentPosition) {
                detailBannerNewAdapter.videoView?.resume()
            }
        }
        super.onHiddenChanged(hidden)
    }
    /**
     * Try-on flow: a picked photo goes to cropping, and a crop result opens WearFragment. Failed
     * or cancelled results with no data do nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == DiamondConfig.requestCodeExtended) {
                val resultPhotos: java.util.ArrayList<Photo>? = data.getParcelableArrayListExtra("keyOfEasyPhotosResult")
                if (resultPhotos != null) {
                    // Only the first returned photo is cropped; the two 1.0f arguments are passed
                    // through to startCrop.
                    startCrop(resultPhotos[0].path, requireActivity(), requireContext(), this, 1.0f, 1.0f)
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                // The cropped image URI is sent with prodId, a copy of selectMap under codeBundle,
                // and the shape lock flag, using the keys the 3D model screen receives.
                val resultUri = UCrop.getOutput(data)
                val bundle: Bundle = Bundle()
                val map:HashMap<String,String> = java.util.HashMap();
                for ( (key,value) in selectMap){
                    map.put(key,value)
                }
                bundle.putSerializable("selectMap",map)
                NavigationHelper.navigateAction(
                    NavigationHelper.getNavController(this),
                    R.id.action_to_WearFragment,
                    bundleOf(
                        "prodId" to mViewModel.prodId,
                        "uri" to resultUri,
                        "codeBundle" to bundle,
                        "isCanSelectShape" to canSelectShape
                    )
                )
            }
        } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
            // A crop error shows the error's text as a toast.
            showToast(UCrop.getError(data).toString())
        }
    }
    // 七鱼未读消息监听器
    private val unreadListener = object : UnreadCountChangeListener {
        override fun onUnreadCountChange(count: Int) {
            updateRedDot(count)
        }
    }

    /**
     * Each label image is 17dp tall with a 5dp left margin. A tap hands its redirectUrl and
     * clientCode to jumpByBanner.
     */
    private fun loadProdLabels(){
        for (bean in currentData.prodLabelPicList){
            val imageView= ImageView(requireContext())
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                ScreenUtils.dp2px(requireContext(), 17)
            )
            params.leftMargin = ScreenUtils.dp2px(requireContext(), 5)
            price_layout.addView(imageView,params)
            Glide.with(requireContext()).load(bean.labelUrl).into(imageView)
            imageView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View) {
                    jumpByBanner(this@DiamondPatternDetailFragment, bean.redirectUrl, "", bean.clientCode)
                }
            })
        }

    }
    // 更新小红点
    private fun updateRedDot(count: Int) {
        // Any positive unread count shows the dot; 0 or a negative count hides it.
        red_dot.visibility = if (count > 0) View.VISIBLE else View.GONE
    }
}
