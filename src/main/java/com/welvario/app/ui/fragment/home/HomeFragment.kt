/*
 * Builds and drives the home screen: a collapsing app bar with a head banner, two horizontal
 * navigation strips, three customization tiles and a middle banner, above a tab strip and a
 * ViewPager2 of subject goods pages. initView wires every view first, then attaches the LiveData
 * observers of BespeakViewModel, and only then asks it to load, so each answer lands on adapters
 * that already exist. The banner answer fills the banner and strip areas by their site codes and
 * may open a coupon dialog. The subject goods answer rebuilds the tabs. A floating
 * customer-service panel slides in and out with app bar movement and EventBus strings, and a red
 * dot follows the Unicorn unread count.
 */
package com.welvario.app.ui.fragment.home

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.qiyukf.unicorn.api.Unicorn
import com.qiyukf.unicorn.api.UnreadCountChangeListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.BannerBean
import com.welvario.app.bean.CouponBean
import com.welvario.app.bean.HomeBannerNewBean
import com.welvario.app.bean.IntellectDataBean
import com.welvario.app.bean.RecommendBean
import com.welvario.app.bean.RingShapeBean
import com.welvario.app.bean.SubjectGoodsBean
import com.welvario.app.callback.AppBarLayoutListener
import com.welvario.app.callback.AppBarLayoutListener.State
import com.welvario.app.callback.NoDoubleClickListener
import com.welvario.app.ui.activity.WebActivity
import com.welvario.app.ui.adapter.CouponDialogAdapter
import com.welvario.app.ui.adapter.HomeBannerAdapter
import com.welvario.app.ui.adapter.HomeNavigation1Adapter
import com.welvario.app.ui.adapter.HomeNavigation2Adapter
import com.welvario.app.ui.adapter.ImageResourceAdapter
import com.welvario.app.ui.adapter.ImageResourceViewHolder
import com.welvario.app.ui.adapter.SubjectPagerAdapter
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.indicator.DrawableIndicator
import app.config.DiamondConfig
import app.ui.bespeak.BespeakViewModel
import app.util.TheiaStorage
import app.util.DeviceInfo
import app.util.IndicatorProvider
import app.util.ScreenUtils
import app.util.UpdateManager
import app.util.NavigationHelper
import app.util.initOneClickLogin
import app.util.jumpByBanner
import app.util.jumpByBannerCode
import app.util.observeFresh
import app.util.openCustomerService
import app.util.trackGrowingEvent
import app.util.trackGrowingEventWithJson
import app.util.trackTalkingDataEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import java.util.ArrayList

/**
 * Registers itself on the tab strip as the OnTabSelectedListener, so the tab styling methods near
 * the end of the class run for tabs made by the TabLayoutMediator; it is also an EventBus
 * subscriber from initView until onDestroy.
 */
class HomeFragment : BaseFragment<BespeakViewModel>(), TabLayout.OnTabSelectedListener {

    private lateinit var subjectPagerAdapter: SubjectPagerAdapter
    /**
     * Set again by showCouponDialog on each call; the receive button's handler reads whichever
     * dialog was built last.
     */
    private lateinit var couponDialog: AlertDialog
    private lateinit var couponAdapter: CouponDialogAdapter
    private lateinit var bannerAdapter: HomeBannerAdapter
    private lateinit var indicator: DrawableIndicator
    /**
     * Assigned in setupBanner; the site "1" branch and the head banner click handler both read its
     * data.
     */
    private lateinit var bannerViewPager: BannerViewPager<BannerBean, ImageResourceViewHolder>
    private lateinit var navigation1Adapter: HomeNavigation1Adapter
    private lateinit var navigation2Adapter: HomeNavigation2Adapter
    /**
     * Records which way the custom_service panel was last sent, true after showCustomService and
     * false after hideCustomService; callers check it so an animation is not restarted toward
     * where the panel already is.
     */
    private var customServiceShown: Boolean = false
    /**
     * Stays false until a resume that the channel-entry flag does not consume; only after that can
     * onResume show the questionnaire popup.
     */
    private var firstResumeDone: Boolean = false
    /**
     * Holds the middle banner's items and is replaced in place by the site "5" branch; its size is
     * also the modulus used for the middle banner's click position.
     */
    private var bannerList = ArrayList<BannerBean>()
    override fun layoutId(): Int {
        return R.layout.fragment_home
    }

    /**
     * Replaced by each successful subject goods answer (assigned, so it is the answer's own list
     * object); onConfigureTab reads tab titles from it by position, so it must match what
     * subjectPagerAdapter was given.
     */
    private var subjectGoodsList = ArrayList<SubjectGoodsBean>()
    /**
     * Last offset reported by the app bar listener; each delayed check compares its own offset
     * with this one to learn whether the bar moved again. Starts at -1 before any report.
     */
    private var scrollOffset = -1F
    /**
     * The no-argument constructor ties it to the looper of the thread that creates the fragment;
     * onDestroy drops every callback still pending on it.
     */
    private var handler = Handler()
    /**
     * Set from each successful banner answer that carries data, and used as the url of the
     * questionnaire page; empty until then.
     */
    private var questionnaireUrl = ""
    /**
     * Null until the first successful subject goods answer; kept so the previous mediator can be
     * detached before the next one is attached.
     */
    private var tabMediator: TabLayoutMediator? = null

    /**
     * Slides the panel 72 dp to the right over 200 ms. The flag is cleared before the animation
     * starts, so a second call within those 200 ms already sees the new state.
     */
    private fun hideCustomService() {
        customServiceShown = false
        ObjectAnimator.ofFloat(
            view?.findViewById<LinearLayout>(R.id.custom_service),
            "translationX",
            ScreenUtils.dpToPx(context, 72).toFloat()
        ).apply { duration = 200 }.start()
    }
    /**
     * Wires the go-top button, lets the app bar be dragged at all times, and listens to its offset
     * to control pull-to-refresh, the toolbar, the go-top button and the service panel.
     */
    private fun setupAppBar() {
        // Posts the plain "goTop" string on EventBus for other subscribers and expands the bar
        // here; this fragment's own onGetMessage also receives that string and ignores it.
        requireView().findViewById<ImageView>(R.id.go_top).setOnClickListener {
            EventBus.getDefault().post("goTop")
            requireView().findViewById<AppBarLayout>(R.id.appbar).setExpanded(true)
        }
        // Posted so it runs after a layout pass, by which time the CoordinatorLayout has resolved
        // the AppBarLayout.Behavior that the cast below expects.
        requireView().findViewById<AppBarLayout>(R.id.appbar).post {
            val appbarParams =
                requireView().findViewById<AppBarLayout>(R.id.appbar).layoutParams as CoordinatorLayout.LayoutParams
            (appbarParams.behavior as AppBarLayout.Behavior).setDragCallback(object :
                AppBarLayout.Behavior.DragCallback() {
                // Returning true allows the bar itself to be dragged whatever the state of the
                // scrolling content below it.
                override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                    return true
                }
            })
        }
        requireView().findViewById<AppBarLayout>(R.id.appbar).addOnOffsetChangedListener(object :
            AppBarLayoutListener {
            override fun onStateChanged(appBarLayout: AppBarLayout?, state: State?) {}

            // Each report stores the offset and schedules a check 200 ms later: if another report
            // changed scrollOffset in the meantime the panel hides, and once the offset has rested
            // for 200 ms it shows again. Example: reports 0.3 and then 0.5 in quick succession;
            // the first check sees 0.5 ≠ 0.3 and hides, the second sees 0.5 = 0.5 and shows.
            override fun onOffsetChanged(state: State?, float: Float) {
                scrollOffset = float
                handler.postDelayed(Runnable {
                    if (float != scrollOffset) {
                        if (customServiceShown) {
                            hideCustomService()
                        }
                    } else {
                        if (!customServiceShown) {
                            showCustomService()
                        }
                    }
                }, 200)
                // Only the IDLE state changes the views below; other states leave refresh, toolbar
                // and go-top as they were.
                when (state) {
                    State.IDLE -> {
                        // Pull-to-refresh is enabled only at an offset of exactly 0, so a partly
                        // collapsed bar cannot start a reload.
                        requireView().findViewById<SmartRefreshLayout>(R.id.swipe_home).setEnabled(float == 0F)
                        // The toolbar shows above 0.2. At or below 0.2 it is INVISIBLE, so it
                        // keeps its space.
                        if (float > 0.2f) {
                            requireView().findViewById<Toolbar>(R.id.toolbar_home).visibility = View.VISIBLE
                        } else {
                            requireView().findViewById<Toolbar>(R.id.toolbar_home).visibility = View.INVISIBLE
                        }
                        // The go-top button shows only at exactly 1 and is GONE otherwise.
                        requireView().findViewById<ImageView>(R.id.go_top)
                            .setVisibility(if (float == 1F) View.VISIBLE else View.GONE)
                    }
                    else -> {}
                }
            }
        })
    }

    /**
     * Slides the panel back to translationX 0 over 200 ms, undoing hideCustomService.
     */
    private fun showCustomService() {
        customServiceShown = true
        ObjectAnimator.ofFloat(
            view?.findViewById<LinearLayout>(R.id.custom_service),
            "translationX",
            0f
        ).apply { duration = 200 }.start()
    }

    /**
     * Sizes and configures both banners: the head BannerViewPager, and the middle plain ViewPager
     * with its own dot indicator.
     */
    private fun setupBanner(rootView: View) {
        // Integer math: the banner is two thirds of the screen width high, and the content block
        // starts 20 dp above its bottom. Example: width 1080 px at density 3 gives 1080 / 3 * 2 =
        // 720, minus 60 = a 660 px top margin, overlapping the 720 px banner by 60 px.
        val statusHeight: Int = ScreenUtils.getScreenWidth(context) / 3 * 2 - ScreenUtils.dpToPx(context, 20)
        val linearParams = CollapsingToolbarLayout.LayoutParams(
            CollapsingToolbarLayout.LayoutParams.MATCH_PARENT,
            CollapsingToolbarLayout.LayoutParams.WRAP_CONTENT
        )
        // The constraint block gets brand-new layout params, so any margin it had in XML other
        // than this top margin becomes 0.
        linearParams.topMargin = statusHeight
        rootView.findViewById<ConstraintLayout>(R.id.constraint).layoutParams = linearParams
        bannerViewPager = rootView.findViewById(R.id.home_banner)
        val params: ViewGroup.LayoutParams = bannerViewPager.layoutParams
        // The same two-thirds height as above, without the 20 dp subtraction.
        params.height = ScreenUtils.getScreenWidth(context) / 3 * 2
        bannerViewPager.layoutParams = params

        // Configures the head banner with a 5000 ms interval, ties it to the fragment lifecycle
        // through setLifecycleRegistry and gives it an ImageResourceAdapter; its items arrive
        // later through refreshData in the site "1" branch.
        bannerViewPager.setIndicatorView(IndicatorProvider.createSecondaryIndicator(requireContext()))
            .setIndicatorSlideMode(0)
            .setIndicatorVisibility(0)
            .setIndicatorMargin(0, 0, 0, ScreenUtils.dpToPx(context, 35))
            .setIndicatorGravity(0)
            .setInterval(5000)
            .setLifecycleRegistry(lifecycle)
            .setAdapter(ImageResourceAdapter(0))
            .setOnPageClickListener(BannerViewPager.OnPageClickListener { position ->
                trackTalkingDataEvent(requireContext(), "头部banner-点击-" + (position + 1))
                // The click reports a 1-based position (position 0 becomes suffix 1) and sends the
                // item name to the growing tracker. It then navigates through jumpByBannerCode
                // with the item's jumpUrl, name and routeCode, plus the jumpUrl with "?type=share"
                // appended as the last argument.
                val homeBannerLogParams : JSONObject = JSONObject()
                homeBannerLogParams.put("home_headBanner_name", bannerViewPager.data[position].name)
                trackGrowingEventWithJson("home_click_headBanner", homeBannerLogParams)
                jumpByBannerCode(
                    this@HomeFragment,
                    bannerViewPager.data[position].jumpUrl,
                    bannerViewPager.data[position].name,
                    bannerViewPager.data[position].routeCode,
                    bannerViewPager.data[position].jumpUrl + "?type=share"
                )
            })
            .create()

        // The middle banner is a plain ViewPager backed by HomeBannerAdapter; its clicks come back
        // through the adapter's own listener.
        bannerAdapter = HomeBannerAdapter(requireContext())
        requireView().findViewById<ViewPager>(R.id.home_banner2).adapter = bannerAdapter
        bannerAdapter.setImageViewClickListener(object :HomeBannerAdapter.OnImageViewClickListener{
            override fun onImageClick(position: Int,link :String?,name :String?,routeCode :String?) {
                // The position is reduced modulo the list size before it is made 1-based, so with
                // 3 items position 7 is reported as 7 % 3 + 1 = 2.
                trackTalkingDataEvent(requireContext(), "中间banner-点击-" + (position%bannerList.size+1))
                val homeBannerLogParams : JSONObject = JSONObject()
                homeBannerLogParams.put("home_midBanner_name", name)
                trackGrowingEventWithJson("home_click_midBanner", homeBannerLogParams)
                // The link is passed both as the jump target and in the last slot, where the head
                // banner passes its share url.
                jumpByBannerCode(this@HomeFragment, link, name, routeCode!!, link)
            }

        })

        // A separate indicator instance placed in ll_main_dot and bound to the middle ViewPager;
        // the site "5" branch calls notifyDataChanged on it after new items arrive.
        indicator = IndicatorProvider.createSecondaryIndicator(requireContext())
        requireView().findViewById<LinearLayout>(R.id.ll_main_dot).addView(indicator)
        indicator.setupWithViewPager(requireView().findViewById<ViewPager>(R.id.home_banner2))

    }


    /**
     * Wires the two search entries, sizes the three customization tiles from the screen width, and
     * sets the click handlers of the tiles and of the customer-service panel.
     */
    private fun setupQuickEntries() {
        // The text field and the icon send the same growing event and navigate to the same search
        // action.
        requireView().findViewById<TextView>(R.id.tv_search).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                trackGrowingEvent("home_click_search")
                NavigationHelper.navigateAction(NavigationHelper.findNavController(this@HomeFragment), R.id.action_to_SearchFragment)
            }
        })
        requireView().findViewById<ImageView>(R.id.iv_search).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                trackGrowingEvent("home_click_search")
                NavigationHelper.navigateAction(NavigationHelper.findNavController(this@HomeFragment), R.id.action_to_SearchFragment)
            }
        })
        val paramsCustomization: ViewGroup.LayoutParams = requireView().findViewById<ImageView>(R.id.iv_customization).layoutParams
        val paramsIndividuate: ViewGroup.LayoutParams  = requireView().findViewById<ImageView>(R.id.iv_individuate).layoutParams
        val paramsIntellect: ViewGroup.LayoutParams = requireView().findViewById<ImageView>(R.id.iv_intellect).layoutParams

        // The customization tile is a square: half the screen width less 35 dp. The other two
        // tiles take its width, and half of it less 5 dp as their height. Example: 1080 px at
        // density 3 gives (1080 - 105) / 2 = 487 px for the square and (487 - 15) / 2 = 236 px for
        // the lower tiles.
        paramsCustomization.height = (ScreenUtils.getScreenWidth(context) -  ScreenUtils.dpToPx(context, 35)) / 2
        paramsCustomization.width = paramsCustomization.height
        requireView().findViewById<ImageView>(R.id.iv_customization).layoutParams = paramsCustomization
        paramsIndividuate.width = paramsCustomization.width
        paramsIndividuate.height = (paramsCustomization.width - ScreenUtils.dpToPx(context, 5)) / 2
        requireView().findViewById<ImageView>(R.id.iv_individuate).layoutParams = paramsIndividuate
        paramsIntellect.width = paramsCustomization.width
        paramsIntellect.height = (paramsCustomization.width - ScreenUtils.dpToPx(context, 5)) / 2
        requireView().findViewById<ImageView>(R.id.iv_intellect).layoutParams = paramsIntellect
        requireView().findViewById<ImageView>(R.id.iv_customization).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Worked case for the stored flag: "-A-B" splits into "", "A" and "B". Phone "B"
                // sends nothing, while phone "C" sends the visit event and stores "-A-B-C". With
                // no logged-in phone and neither fixed value matched, no visit event is sent, but
                // the growing event and the navigation still run.
                val imei = DeviceInfo.getImei(requireContext())
                val user = TheiaStorage.getUser()
                var phone = user?.phone
                var customizationFlag  = TheiaStorage.getCustomizationFlag()
                // 已统计过的手机号以"-"拼接保存，每个号码只统计一次；指定设备和号码每次都统计
                if(imei == "860000000000000" || phone == "13000000000" ){
                    trackTalkingDataEvent(requireContext(), "定制页访问")
                }else if(phone != null && (customizationFlag == "" || (customizationFlag != "" && !customizationFlag.split("-").contains(phone)))){
                    trackTalkingDataEvent(requireContext(), "定制页访问")
                    TheiaStorage.setCustomizationFlag(customizationFlag + "-" + phone)
                }

                trackGrowingEvent("home_click_customized")
                NavigationHelper.navigateAction(NavigationHelper.findNavController(this@HomeFragment), R.id.action_to_CustomizationContainerFragment)
            }
        })

        requireView().findViewById<ImageView>(R.id.iv_individuate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Reads and writes the same customization flag as the other two tiles, so a phone
                // counted on any one of them is not counted again on another; only the growing
                // event and the destination differ.
                val imei = DeviceInfo.getImei(requireContext())
                val user = TheiaStorage.getUser()
                var phone = user?.phone
                var customizationFlag  = TheiaStorage.getCustomizationFlag()
                if(imei == "860000000000000" || phone == "13000000000" ){
                    trackTalkingDataEvent(requireContext(), "定制页访问")
                }else if(phone != null && (customizationFlag == "" || (customizationFlag != "" && !customizationFlag.split("-").contains(phone)))){
                    trackTalkingDataEvent(requireContext(), "定制页访问")
                    TheiaStorage.setCustomizationFlag(customizationFlag + "-" + phone)
                }
                trackGrowingEvent("home_click_personalCustomized")
                NavigationHelper.navigateAction(NavigationHelper.findNavController(this@HomeFragment), R.id.action_to_IndividuationContainerFragment)
            }
        })
        requireView().findViewById<ImageView>(R.id.iv_intellect).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The same visit counting as the two tiles above, on the shared customization
                // flag, before navigating to the intellect flow.
                val imei = DeviceInfo.getImei(requireContext())
                val user = TheiaStorage.getUser()
                var phone = user?.phone
                var customizationFlag  = TheiaStorage.getCustomizationFlag()

                if(imei == "860000000000000" || phone == "13000000000"){
                    trackTalkingDataEvent(requireContext(), "定制页访问")
                }else if(phone != null && (customizationFlag == "" || (customizationFlag != "" && !customizationFlag.split("-").contains(phone)))){
                    trackTalkingDataEvent(requireContext(), "定制页访问")
                    TheiaStorage.setCustomizationFlag(customizationFlag + "-" + phone)

                }
                trackGrowingEvent("home_click_aiCustomized")
                NavigationHelper.navigateAction(NavigationHelper.findNavController(this@HomeFragment), R.id.action_to_IntellectOneFragment)
            }
        })
        // Keeps its own service flag rather than the customization one. A counted click sends two
        // TalkingData events under the same per-phone rule, and the service screen opens with
        // source "home" whether or not anything was counted.
        requireView().findViewById<LinearLayout>(R.id.custom_service).setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(v: View?) {
                val imei = DeviceInfo.getImei(requireContext())
                val user  = TheiaStorage.getUser()
                var phone = user?.phone
                var serviceFlag  = TheiaStorage.getServiceFlag()
                if(imei == "860000000000000" || phone == "13000000000" ){
                    trackTalkingDataEvent(requireContext(), "联系客服")
                    trackTalkingDataEvent(requireContext(), "_cust3")
                }else if(phone != null && (serviceFlag == "" || (serviceFlag != "" && !serviceFlag.split("-").contains(phone)))){
                    trackTalkingDataEvent(requireContext(), "联系客服")
                    trackTalkingDataEvent(requireContext(), "_cust3")
                    TheiaStorage.setServiceFlag(serviceFlag + "-" + phone)
                }
                trackGrowingEvent("home_click_service")
                openCustomerService(context, "home", "首页",null)
            }

        })
    }

    /**
     * 观察ViewModel里的数据
     */
    private fun observeViewModel() {
        // Success code "00000" fills the page from the list of site entries. "-1" and "-2" clear
        // the token and start one-click login. Any other code shows the message as a toast.
        mViewModel.bannerLiveData.observe(viewLifecycleOwner, Observer<BaseResultData<HomeBannerNewBean>> {
            if (it.code == "00000") {
                if (it.data != null) questionnaireUrl = it.data.questionnaireUrl
                if (it.data != null && it.data.list != null) {
                    // Each entry is handled by its site code: "1" head banner, "2" first strip,
                    // "4" second strip, "5" middle banner. A site missing from the list leaves its
                    // view as it was. A site present with a null list hides its view, except site
                    // "1", which is then left alone.
                    if(!isDetached) {
                        for(item in it.data.list){
                            if(item.site == "1"&& item.adInfoResponse != null && item.adInfoResponse.size > 0){
                                // Only a non-empty list replaces the head banner data and clears
                                // the placeholder background of home_banner.
                                bannerViewPager.refreshData(item.adInfoResponse)
                                requireView().findViewById<BannerViewPager<*, *>>(R.id.home_banner).background = null
                            }
                            if(item.site == "2" && item.adInfoResponse != null){
                                // Clears and notifies before addData, so the strip holds only this
                                // answer's items; the second strip gets the same result from a
                                // single setList call.
                                if(navigation1Adapter.data.isNotEmpty()){
                                    navigation1Adapter.data.clear()
                                    navigation1Adapter.notifyDataSetChanged()
                                }
                                navigation1Adapter.addData(item.adInfoResponse)
                                (requireView().findViewById<RecyclerView>(R.id.rv_navigation)).visibility = View.VISIBLE
                            }else if(item.site == "2" && item.adInfoResponse == null){
                                (requireView().findViewById<RecyclerView>(R.id.rv_navigation)).visibility = View.GONE
                            }
                            if(item.site == "4" && item.adInfoResponse != null){
                                navigation2Adapter.setList(item.adInfoResponse)
                                (requireView().findViewById<RecyclerView>(R.id.rv_navigation2)).visibility = View.VISIBLE
                            }else if(item.site == "4" && item.adInfoResponse == null){
                                (requireView().findViewById<RecyclerView>(R.id.rv_navigation2)).visibility = View.GONE
                            }
                            if(item.site == "5" && item.adInfoResponse != null){
                                // Refills the field in place, so bannerAdapter and the
                                // click-position modulus see the new items; the indicator is told
                                // afterwards so its dots match.
                                bannerList.clear()
                                bannerList.addAll(item.adInfoResponse)
                                bannerAdapter.update(bannerList)
                                indicator.notifyDataChanged()
                                (requireView().findViewById<ViewPager>(R.id.home_banner2)).visibility = View.VISIBLE
                            }else if(item.site == "5" && item.adInfoResponse == null){
                                (requireView().findViewById<ViewPager>(R.id.home_banner2)).visibility = View.GONE
                            }
                        }

                        // A non-null coupon list opens a new dialog on every such answer, even
                        // when the list is empty.
                        if(it.data.userCouponResponses != null){
                            showCouponDialog(it.data.userCouponResponses)
                        }
                        // With clerk info present, the channel config takes its meiqiaId when that
                        // is set. Without clerk info, the middle banner gets a 15 dp top margin
                        // instead.
                        if(it.data.salesClerkInfoResponse != null){
                            if(it.data.salesClerkInfoResponse.meiqiaId != null){
                                DiamondConfig.channel = it.data.salesClerkInfoResponse.meiqiaId
                            }
                        }else{
                            val params : ConstraintLayout.LayoutParams  = (requireView().findViewById<ViewPager>(R.id.home_banner2).layoutParams as ConstraintLayout.LayoutParams)
                                ?: ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(requireContext(), 90))
                            params.topMargin = ScreenUtils.dpToPx(requireContext(), 15)
                            requireView().findViewById<ViewPager>(R.id.home_banner2).layoutParams = params
                        }

                    }
                }
            } else if (it.code == "-2" || it.code == "-1"){
                // Empties the stored token before starting login again.
                TheiaStorage.setToken("")
                initOneClickLogin(requireContext())
            }else{
                showToast(it.msg)
            }
        })

        // Observed fresh: a tab made again from the subjects kept from before asked for its page 2 at once,
        // and the fresh answer's refresh then let that empty page replace the tab's list.
        mViewModel.subjectGoodsLiveData.observeFresh(viewLifecycleOwner, Observer<BaseResultData<ArrayList<SubjectGoodsBean>>> {
            // Runs for every answer, success or not: it ends the pull-to-refresh spinner and
            // closes the loading dialog opened in initView.
            requireView().findViewById<SmartRefreshLayout>(R.id.swipe_home).finishRefresh()
            dismissLoadingDialog()
            // A stored expanded flag collapses the app bar once and is then cleared, so later
            // answers do not collapse it again.
            if (TheiaStorage.isExpanded()) {
                requireView().findViewById<AppBarLayout>(R.id.appbar).setExpanded(false)
                TheiaStorage.setExpanded(false)
            }

            if (it.code == "00000") {
                if (it.data != null) {
                    subjectGoodsList = it.data
                    // Builds two lists in the order of the subjects, one id and one recommendation
                    // list per subject, so page i of subjectPagerAdapter and tab i describe the
                    // same subject.
                    val ids = ArrayList<Long>()
                    val recommendList = ArrayList<ArrayList<RecommendBean>?>()
                    subjectGoodsList.forEach {
                        ids.add(it.id)
                        recommendList.add(it.prodFrontResponse)
                    }
                    subjectPagerAdapter.update(ids, recommendList)
                    // A new mediator is attached on every successful load, in place of the last
                    // one, rebuilding the tabs from the current list.
                    tabMediator?.detach()
                    tabMediator = TabLayoutMediator(requireView().findViewById<TabLayout>(R.id.tab_layout), requireView().findViewById<ViewPager2>(R.id.viewPager), object:
                        TabLayoutMediator.TabConfigurationStrategy {
                        // Called for each position when the mediator attaches; the title comes
                        // from subjectGoodsList, which was set from the same answer just above.
                        override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
                            tab.setCustomView(R.layout.tablayout_item)
                            val tabTextView = tab.customView!!.findViewById<TextView>(R.id.item_name)
                            tabTextView.text = subjectGoodsList[position].title

                        }
                    }).apply { attach() }
                    // Selects the first tab when there is at least one, so a reload shows the
                    // first subject; an empty answer leaves no tabs to select.
                    if (requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(0) != null) {
                        requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(0)!!.select()
                    }

                }
            } else {
                showToast(it.msg)
            }

        })
        // The ring shape observer is the singleton declared below, so the cache it fills outlives
        // this fragment.
        mViewModel.ringShapeLiveData.observe(viewLifecycleOwner,RingShapeObserver)
    }


    /**
     * Styles the tab strip, creates the subject pager adapter and both horizontal navigation
     * strips, and wires their clicks; observeViewModel relies on these lateinit adapters, so this
     * must run before it.
     */
    private fun setupTabsAndNavigation() {
        requireView().findViewById<TabLayout>(R.id.tab_layout).setTabTextColors(ContextCompat.getColor(requireActivity(), R.color.cl_99), ContextCompat.getColor(requireActivity(), R.color.cl_33))
        requireView().findViewById<TabLayout>(R.id.tab_layout).setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.white) )
        requireView().findViewById<TabLayout>(R.id.tab_layout).setSelectedTabIndicatorColor(ContextCompat.getColor(requireActivity(), R.color.cl_33))
        // Passes the fragment itself, so onTabSelected and onTabUnselected style every tab.
        requireView().findViewById<TabLayout>(R.id.tab_layout).addOnTabSelectedListener(this)
        subjectPagerAdapter = SubjectPagerAdapter(this)
        requireView().findViewById<ViewPager2>(R.id.viewPager).adapter = subjectPagerAdapter
        navigation1Adapter = HomeNavigation1Adapter(R.layout.item_navigation1)
        // Both strips also have nested scrolling turned off, so their horizontal scrolls stay out
        // of the coordinated nested scrolling of the app bar.
        requireView().findViewById<RecyclerView>(R.id.rv_navigation).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_navigation).adapter = navigation1Adapter
        (requireView().findViewById<RecyclerView>(R.id.rv_navigation)).isNestedScrollingEnabled = false
        navigation2Adapter = HomeNavigation2Adapter(R.layout.item_imageview)
        requireView().findViewById<RecyclerView>(R.id.rv_navigation2).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_navigation2).adapter = navigation2Adapter
        (requireView().findViewById<RecyclerView>(R.id.rv_navigation2)).isNestedScrollingEnabled = false
        navigation1Adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Sends a TalkingData event made of the item name plus a suffix and one fixed
                // growing event, then navigates with the item's jumpUrl, name and routeCode.
                trackTalkingDataEvent(requireContext(), navigation1Adapter.data.get(position).name  + "-点击" )

                trackGrowingEvent("home_click_guarantee")
                jumpByBanner(this@HomeFragment, navigation1Adapter.data.get(position).jumpUrl , navigation1Adapter.data.get(position).name, navigation1Adapter.data.get(position).routeCode  )
            }
        })
        navigation2Adapter.setOnItemClickListener(object : OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Each of the five item names has its own stored flag and visit event. For a
                // logged-in phone, only the branch matching the item name can fire, and only while
                // that flag does not yet hold the phone. Other names send no visit event, but the
                // growing event and the navigation below run for every item.
                val imei = DeviceInfo.getImei(requireContext())
                val user = TheiaStorage.getUser()
                var phone = user?.phone
                var diamondFlag  = TheiaStorage.getDiamondFlag()
                var colorDiamondFlag  = TheiaStorage.getColoredDiamondFlag()
                var patternFlag = TheiaStorage.getPatternFlag()
                var ringFlag = TheiaStorage.getRingFlag()
                var adornmentFlag = TheiaStorage.getAdornmentFlag()

                var itemName = navigation2Adapter.data.get(position).name
                // For the fixed device id or phone, the matching event is sent on every click and
                // no flag is written.
                if(imei == "860000000000000" || phone == "13000000000"){
                    if(itemName == "裸钻"){
                        trackTalkingDataEvent(requireContext(), "裸钻页访问")
                    }else if (itemName == "彩钻"){
                        trackTalkingDataEvent(requireContext(), "彩钻页访问")
                    }else if (itemName == "戒托"){
                        trackTalkingDataEvent(requireContext(), "戒托页访问")
                    }else if (itemName == "对戒"){
                        trackTalkingDataEvent(requireContext(), "对戒页访问")
                    }else if (itemName == "饰品"){
                        trackTalkingDataEvent(requireContext(), "饰品页访问")
                    }
                }else if (phone != null) {
                    // The same "-" joined rule as the customization tiles: send the event, then
                    // append "-" and the phone to that item's flag.
                    if(itemName == "裸钻" && (diamondFlag == "" || ((diamondFlag != "" && !diamondFlag.split("-").contains(phone)))))  {
                        trackTalkingDataEvent(requireContext(), "裸钻页访问")
                        TheiaStorage.setDiamondFlag(diamondFlag + "-" + phone)
                    }else if(itemName == "彩钻" && (colorDiamondFlag == "" || (colorDiamondFlag != "" && !colorDiamondFlag.split("-").contains(phone)))){
                        trackTalkingDataEvent(requireContext(), "彩钻页访问")
                        TheiaStorage.setColoredDiamondFlag(colorDiamondFlag + "-" + phone)
                    }else if(itemName == "戒托" && (patternFlag == "" || (patternFlag != "" && !patternFlag.split("-").contains(phone)))){
                        trackTalkingDataEvent(requireContext(), "戒托页访问")
                        TheiaStorage.setPatternFlag(patternFlag + "-" + phone)
                    }else if(itemName == "对戒" && (ringFlag == "" || (ringFlag != "" && !ringFlag.split("-").contains(phone)))){
                        trackTalkingDataEvent(requireContext(), "对戒页访问")
                        TheiaStorage.setRingFlag(ringFlag + "-" + phone)
                    }else if(itemName == "饰品" && (adornmentFlag == "" || (adornmentFlag != "" && !adornmentFlag.split("-").contains(phone)))){
                        trackTalkingDataEvent(requireContext(), "饰品页访问")
                        TheiaStorage.setAdornmentFlag(adornmentFlag + "-" + phone)
                    }
                }
                // 将参数构成Json对象
                val navigationParams : JSONObject = JSONObject()
                navigationParams.put("home_navigation_name", navigation2Adapter.data.get(position).name)
                trackGrowingEventWithJson("home_click_navigation", navigationParams)
                jumpByBanner(this@HomeFragment, navigation2Adapter.data.get(position).jumpUrl, navigation2Adapter.data.get(position).name, navigation2Adapter.data.get(position).routeCode)
            }

        })
    }

    /**
     * Sends the banner request and the subject goods request together; each answer is handled by
     * its own observer.
     */
    private fun loadData() {
        mViewModel.loadBanner()
        mViewModel.loadSubjectGoods()
    }

    /**
     * A pull reloads both requests. Only the subject goods observer calls finishRefresh, so the
     * spinner stops when that answer arrives.
     */
    private fun setupRefresh() {
        requireView().findViewById<SmartRefreshLayout>(R.id.swipe_home).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                loadData()
            }
        })
    }

    /**
     * Builds a new dialog for the given coupons on each call and stores it in couponDialog in
     * place of the previous one.
     */
    private fun showCouponDialog(list: ArrayList<CouponBean>) {

        couponDialog = AlertDialog.Builder(activity).create()
        // A ColorDrawable made without arguments has color 0, which is transparent, so only the
        // layout's own background shows.
        couponDialog.window!!.setBackgroundDrawable(ColorDrawable())
        couponDialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                // Because BACK and SEARCH are consumed, the dialog closes only through a touch
                // outside it or the receive button.
                return if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) { //拦截返回事件和搜索事件
                    true
                } else false
            }
        })
        // show() comes before setContentView because AlertDialog installs its own content when it
        // is first created during show; a content view set earlier would be replaced.
        couponDialog.show()
        couponDialog.setContentView(R.layout.coupon_dialog)
        couponDialog.setCanceledOnTouchOutside(true)
        val window = couponDialog.window
        val couponRlv = window!!.findViewById<RecyclerView>(R.id.rl_coupon)
        couponRlv.layoutManager = LinearLayoutManager(context)
        couponAdapter = CouponDialogAdapter(R.layout.coupon_dialog_item)
        couponAdapter.setHasStableIds(true)
        couponRlv.adapter = couponAdapter
        // The listener is never removed, so it runs on every layout pass. With more than 2 coupons
        // it caps the list at 190 dp; otherwise the list keeps its layout height.
        couponRlv.getViewTreeObserver()
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (couponAdapter.itemCount > 2) {
                        var layoutParams = couponRlv.layoutParams
                        layoutParams.height =
                             TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190F,
                            resources.displayMetrics
                        ).toInt()
                        couponRlv.layoutParams = layoutParams
                    }
                }
            })
        // The items are set after the listener is attached, so the first layout that contains them
        // already applies the cap.
        couponAdapter.setList(list)
        window.findViewById<ImageView>(R.id.iv_receive_coupon).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                // Only a dialog that is still showing is dismissed.
                if (couponDialog == null || !couponDialog.isShowing) return
                couponDialog.dismiss()
            }
        })
    }

    /**
     * Receives the root view. It resets the stored selections, shows the loading dialog, then sets
     * up views, observers and requests in an order where each step needs the ones before it.
     */
    override fun initView(rootView: View) {
        // Registers only when not already registered, because EventBus rejects a second
        // registration of the same subscriber and unregistration waits until onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        // Sets the entry sources to "1" and clears the stored diamond, ring, colored diamond,
        // customization, pattern and service conditions and the intellect data, so these
        // selections start empty each time the home view is set up.
        TheiaStorage.setChannelSource("1")
        TheiaStorage.setQuestionSource("1")
        TheiaStorage.setDiamondCondition(null)
        TheiaStorage.setRingCondition(null)
        TheiaStorage.setColoredDiamondCondition(null)
        TheiaStorage.setCustomizationCondition(null)
        TheiaStorage.setPatternCondition(null)
        TheiaStorage.setServiceCondition("")
        TheiaStorage.setIntellectData(IntellectDataBean())
        // Dismissed by the subject goods observer when that answer arrives.
        showLoadingDialog()
        // Requested before observeViewModel attaches the observer; a value set earlier still
        // reaches it, since LiveData hands its current value to a newly attached observer.
        mViewModel.loadRingShapes()
        setupAppBar()
        // setupTabsAndNavigation and setupBanner create the adapters, banner and indicator that
        // the observers use, so both must come before observeViewModel.
        setupTabsAndNavigation()
        setupBanner(rootView)
        setupQuickEntries()
        observeViewModel()
        loadData()
        setupRefresh()
        UpdateManager.checkUpdate(requireContext())

        // The exposure event fires once while the config flag is set, and the flag is then
        // cleared, so later home views do not repeat it.
        if(DiamondConfig.enableLogin){
            trackTalkingDataEvent(requireContext(), "首页-曝光")
            DiamondConfig.enableLogin = false
        }
        // Register a listener to observe the unread count
        Unicorn.addUnreadCountChangeListener(unreadListener, true)

// Update the red dot with the current unread count
        updateRedDot(Unicorn.getUnreadCount())

    }

    /**
     * Undoes what initView registered: EventBus, the delayed handler checks, and the unread
     * listener, which is passed with false where initView passed true.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Drops any delayed show or hide check still queued from app bar movement.
        handler.removeCallbacksAndMessages(null)
        Unicorn.addUnreadCountChangeListener(unreadListener, false)
    }

    /**
     * Receives every String posted on EventBus, on the main thread. Only "showCustomService" and
     * "hideCustomService" act, each guarded by the flag, so a repeated message does not animate
     * again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(message: String) {
        if (message == "showCustomService") {
            if (!customServiceShown) {
                showCustomService()
            }
        } else if (message == "hideCustomService") {
            if (customServiceShown) {
                hideCustomService()
            }
        }
    }

    /**
     * The questionnaire popup can appear only after the first counted resume. On a first resume
     * with the channel-entry flag set, that flag is cleared and firstResumeDone stays false, so
     * the next resume is also treated as a first one.
     */
    override fun onResume() {
        super.onResume()

        if (firstResumeDone) {
            // The show-question flag is cleared before the popup appears, so the popup shows once
            // each time the flag is set.
            if (TheiaStorage.isShowQuestion()) {
                TheiaStorage.setShowQuestion(false)
                val str = SpannableString("填写问卷可获得无门槛100元现金抵用券")
                // Colors the text from character 10 to its end, that is, everything after the
                // first ten characters.
                str.setSpan(ForegroundColorSpan(Color.parseColor("#D65454")), 10, str.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                XPopup.Builder(context)
                    .dismissOnBackPressed(false)
                    .dismissOnTouchOutside(false)
                    .isDestroyOnDismiss(true)
                    .asConfirm("示例珠宝邀请您填写问卷", str, "暂时不用", "完成问卷",
                        OnConfirmListener {
                           // The confirm button opens the web page with questionnaireUrl as set by
                           // the latest successful banner answer. Back presses and outside touches
                           // do not dismiss the popup, so only its buttons close it.
                           startActivity(
                                Intent(requireContext(), WebActivity::class.java).putExtra(
                                    "title",
                                    "新人问卷"
                                ).putExtra("url", questionnaireUrl).putExtra("showRightSkip", true)
                            )
                        }, null, false, R.layout.write_question).show()
            }
        }else{
            if (TheiaStorage.isChannelEnter()) {
                TheiaStorage.setChannelEnter(false)
            }else{
                firstResumeDone = true
            }
        }
    }
    /**
     * Looks the dot up through the nullable view, so a count that arrives when no view exists
     * changes nothing.
     */
    private fun updateRedDot(unreadCount: Int) {
       // 更新红点的显示状态
        view?.findViewById<ImageView>(R.id.red_news)?.setVisibility(if(unreadCount > 0) View.VISIBLE else View.GONE)
    }

    // 创建一个监听器来监听未读消息计数
    private val unreadListener = object : UnreadCountChangeListener {
        // The Unicorn SDK calls this when the unread count changes; initView also applies the
        // current count once, right after registering.
        override fun onUnreadCountChange(unreadCount: Int) {
            updateRedDot(unreadCount)
        }
    }

    /**
     * Enlarges, bolds and blackens the selected tab's title, shows its underline view and sends
     * the title to the growing tracker; tabs without a custom view are skipped.
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        if (tab.customView != null) {
            val tabTextView = tab.customView!!.findViewById<TextView>(R.id.item_name)
            tabTextView.textSize = 16F
            tabTextView.setTextColor(getResources().getColor(R.color.black))
            tabTextView.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            tab.customView!!.findViewById<View>(R.id.view_line).visibility = View.VISIBLE
            val specialParams : JSONObject = JSONObject()
            specialParams.put("home_special_name", tabTextView.text.toString())
            trackGrowingEventWithJson("home_click_special", specialParams)

        }
    }

    /**
     * Returns the title to 14 sp, normal weight and cl_33, and hides the underline, the state that
     * onTabSelected reverses.
     */
    override fun onTabUnselected(tab: TabLayout.Tab) {
        if (tab.customView != null) {
            val tabTextView = tab.customView!!.findViewById<TextView>(R.id.item_name)
            tabTextView.textSize = 14F
            tabTextView.setTextColor(getResources().getColor(R.color.cl_33))
            tabTextView.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            tab.customView!!.findViewById<View>(R.id.view_line).visibility = View.GONE
        }
    }

    /**
     * Reselecting the current tab does nothing.
     */
    override fun onTabReselected(tab: TabLayout.Tab) {

    }
}

/**
 * A singleton observer, so every fragment that attaches it updates the same shared
 * DiamondConfig.lookupCache, a map from shape code to shape name.
 */
object RingShapeObserver : Observer<BaseResultData<ArrayList<RingShapeBean>>>{
    override fun onChanged(value: BaseResultData<ArrayList<RingShapeBean>>) {
        // A failed answer or null data leaves the cache as it was.
        if(value.code == "00000" && value.data != null){
            // Clearing before refilling removes shapes missing from the new answer. Example: a
            // cache holding codes A and B, and an answer with B and C, leaves B and C.
            if(DiamondConfig.lookupCache.size > 0){
                DiamondConfig.lookupCache.clear()
            }
            value.data.forEach{
                // A shape code that appears twice keeps the name from its last occurrence.
                DiamondConfig.lookupCache[it.shapeCode] = it.shapeName
            }
        }
    }
}
