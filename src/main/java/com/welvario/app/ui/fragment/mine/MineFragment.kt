/*
 * Shows the signed-in user's profile page: the user name and avatar, order-status counters, the
 * latest shipment, service shortcuts and a navigation grid, all fed by three LiveData streams from
 * WithdrawAccountViewModel. initView builds the adapters, then wires the app bar, the observers,
 * pull-to-refresh and the click handlers. onResume, pull-to-refresh and string events posted on
 * EventBus each call loadUserInfo, loadUserOrders and/or loadMyService. The observers write each
 * result into the views and into the fields inviteService, userServices and latestOrderNo. The
 * click handlers later read those fields, so clicks that need them do nothing until the matching
 * load has returned a success response.
 */
package com.welvario.app.ui.fragment.mine

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.AppBarLayout
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.MyServiceBean
import com.welvario.app.bean.OrderStatusItemBean
import com.welvario.app.bean.UserService
import com.welvario.app.bean.UserServiceList
import com.welvario.app.callback.AppBarLayoutListener
import com.welvario.app.ui.activity.WebActivity
import com.welvario.app.ui.adapter.MineNavigationAdapter
import com.welvario.app.ui.adapter.MyServiceAdapter
import com.welvario.app.ui.adapter.OrderStatusAdapter
import com.welvario.app.utils.NoScrollGridLayoutManager
import com.welvario.app.utils.NoScrollLinearLayoutManager
import account.WithdrawAccountViewModel
import app.util.DateUtils
import app.util.NavigationHelper
import app.util.ScreenUtils
import app.util.TheiaStorage
import app.util.initOneClickLogin
import app.util.jumpByBannerCode
import app.util.openWebPageThrottled
import app.util.startActivityThrottled
import kotlinx.android.synthetic.main.fragment_mine.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Every screen change goes through NavigationHelper with this fragment's NavController and an
 * action id, and arguments travel as Bundles under keys such as "index", "orderNo" and
 * "enterType".
 */
class MineFragment : BaseFragment<WithdrawAccountViewModel>() {
    private var statusBarHeight = 0

    /**
     * Set only by the my-service observer when the response has a title, and read by the invite
     * banner click, which does nothing while this is null. When a later response has no title, the
     * banner is hidden but this field keeps its previous value.
     */
    private var inviteService: MyServiceBean? = null

    // 三个RecyclerView的Adapter
    private lateinit var serviceAdapter: MyServiceAdapter
    private lateinit var navigationAdapter: MineNavigationAdapter
    private lateinit var orderStatusAdapter: OrderStatusAdapter

    // 数据列表
    private var userServices: ArrayList<UserService> = arrayListOf()
    /**
     * Holds five fixed entries built in initAdapters. The order observer changes these same
     * objects and submits the list again, and the status click looks entries up by position and
     * then dispatches on their name.
     */
    private var orderStatusItems: ArrayList<OrderStatusItemBean> = arrayListOf()
    /**
     * Number of the most recent delivery order, copied from the order response; the logistics card
     * click navigates only once this is no longer empty.
     */
    private var latestOrderNo: String = ""

    /**
     * 初始化适配器
     */
    private fun initAdapters() {
        // 订单状态
        rv_logistics.layoutManager = GridLayoutManager(context, 5)
        // Five grid columns, so the five status entries fill one row.
        orderStatusAdapter = OrderStatusAdapter(R.layout.order_status_item)
        rv_logistics.adapter = orderStatusAdapter

        // 订单状态项目
        orderStatusItems.clear()
        // Each entry starts with count 0 and haveNews false. The name strings act as keys: the
        // click listener and the order observer both match on them, so renaming one here needs the
        // same change in both places.
        orderStatusItems.add(OrderStatusItemBean(R.mipmap.daifukuan, "待付款", 0, false))
        orderStatusItems.add(OrderStatusItemBean(R.mipmap.daifahuo, "待发货", 0, false))
        orderStatusItems.add(OrderStatusItemBean(R.mipmap.daishouhuo, "待收货", 0, false))
        orderStatusItems.add(OrderStatusItemBean(R.mipmap.cancel_order, "已取消", 0, false))
        orderStatusItems.add(OrderStatusItemBean(R.mipmap.service, "售后", 0, false))
        orderStatusAdapter.setList(orderStatusItems)

        // 订单状态点击
        orderStatusAdapter.setOnItemClickListener { adapter, view, position ->
            val orderStatus = orderStatusItems[position]
            // The first four entries pass index 1 to 4 to OrderFragment, while tv_check_order
            // passes 0. The fifth entry, "售后", falls to else and opens CustomerServiceFragment
            // with no arguments.
            when (orderStatus.name) {
                "待付款" -> {
                    val bundle = bundleOf("index" to 1)
                    NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_OrderFragment, bundle)
                }
                "待发货" -> {
                    val bundle = bundleOf("index" to 2)
                    NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_OrderFragment, bundle)
                }
                "待收货" -> {
                    val bundle = bundleOf("index" to 3)
                    NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_OrderFragment, bundle)
                }
                "已取消" -> {
                    val bundle = bundleOf("index" to 4)
                    NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_OrderFragment, bundle)
                }
                else -> {
                    NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_CustomerServiceFragment)
                }
            }
        }

        // 我的服务
        val serviceLayoutManager = NoScrollLinearLayoutManager(requireContext())
        rv_service.layoutManager = serviceLayoutManager
        serviceAdapter = MyServiceAdapter(R.layout.item_my_service)
        rv_service.adapter = serviceAdapter

        // 导航列表
        navigationAdapter = MineNavigationAdapter()
        // Four-column grid for the navigation items. The status list is filled at once with local
        // entries, but the service and navigation lists stay empty until their responses arrive.
        rv_navigation.layoutManager = NoScrollGridLayoutManager(requireContext(), 4)
        rv_navigation.adapter = navigationAdapter
    }

    override fun initView(rootView: View) {
        // Registered once per initView and unregistered in onDestroy; the view is made again when
        // the user comes back from a screen it opened, while the fragment stays registered.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        // 初始化适配器
        initAdapters()
        // initAdapters above must run before these calls, because the observers and
        // setupClickListeners use the lateinit adapters, and reading one before it is assigned
        // throws UninitializedPropertyAccessException.
        setupAppBar()
        observeViewModel()
        setupRefresh()
        setupClickListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initView, so the bus drops its reference to this
        // fragment.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so the handlers touch views directly. Any message not listed
     * below is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(message: String) {
        when (message) {
            "refreshUser" -> {
                mViewModel.loadUserInfo()
            }

            "refreshUserAndService" -> {
                mViewModel.loadUserInfo()
                mViewModel.loadMyService()
            }

            "refreshOrder" -> {
                mViewModel.loadUserOrders()
            }

            "refreshService" -> {
                mViewModel.loadMyService()
            }

            "updateUserInfo" -> {
                // Reads the user that the user-info observer stored with TheiaStorage.setUser; the
                // !! throws if nothing has been stored yet. An empty username falls back to the
                // phone number, the same rule the observer uses.
                val userBean = TheiaStorage.getUser()!!
                if (userBean.username != "") {
                    tv_name.text = userBean.username
                } else {
                    tv_name.text = userBean.phone
                }

                // 使用Glide加载圆形图片
                Glide.with(this)
                    .load(userBean.icon)
                    .error(R.mipmap.default_head)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(iv_icon_tool)

                // Both avatars, in the header and in the collapsed toolbar, get the same circular
                // image and fall back to default_head on failure; the user-info observer sets no
                // such error image.
                Glide.with(this)
                    .load(userBean.icon)
                    .error(R.mipmap.default_head)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(iv_icon)
            }
        }
    }

    /**
     * 设置下拉刷新
     */
    private fun setupRefresh() {
        // Reloads all three streams. The user-info observer calls finishRefresh on every response,
        // and the order observer calls it only if the spinner is still running.
        swipeLayout.setOnRefreshListener {
            refreshAll()
        }
    }

    /**
     * 刷新所有数据
     */
    private fun refreshAll() {
        mViewModel.loadUserInfo()
        mViewModel.loadUserOrders()
        mViewModel.loadMyService()
    }

    override fun onResume() {
        super.onResume()
        // The loading dialog is dismissed only in the my-service observer, so it stays up until
        // loadMyService answers, whether the other two loads finish before or after it.
        showLoadingDialog()
        mViewModel.loadMyService()
        mViewModel.loadUserOrders()
        mViewModel.loadUserInfo()
    }

    override fun layoutId(): Int = R.layout.fragment_mine

    /**
     * 设置AppBar和滚动效果
     */
    private fun setupAppBar() {
        statusBarHeight = ScreenUtils.getStatusBarHeight(requireContext())

        // onStateChanged is empty and onOffsetChanged handles only the IDLE state, so every scroll
        // effect below runs on IDLE callbacks alone.
        appbar.addOnOffsetChangedListener(object : AppBarLayoutListener {
            override fun onStateChanged(layout: AppBarLayout?, state: AppBarLayoutListener.State?) {
            }

            // verticalOffset is used directly as an alpha, so the code treats it as a fraction
            // from 0 to 1. At 0 the toolbar is hidden and pull-to-refresh is enabled; at 1 the
            // toolbar avatar is shown.
            override fun onOffsetChanged(state: AppBarLayoutListener.State?, verticalOffset: Float) {
                when (state) {
                    AppBarLayoutListener.State.IDLE -> {
                        val ivLocation1 = IntArray(2)
                        iv_scan.getLocationOnScreen(ivLocation1)
                        val ivLocation2 = IntArray(2)
                        iv_scan_tool.getLocationOnScreen(ivLocation2)

                        val totalScrollRange = ScreenUtils.dp2px(requireContext(), 33)
                        // Example: if dp2px returns 99 for 33 dp and the offset is 0.5,
                        // currentScrollRange is 49 (49.5 truncated). iv_icon then gets 24 px
                        // padding at top and bottom and 49 px on the right, which narrows the area
                        // its image is drawn in.
                        val currentScrollRange = (totalScrollRange * verticalOffset).toInt()

                        // 根据滚动偏移量控制刷新器的启用状态
                        swipeLayout.isEnabled = (verticalOffset == 0F)

                        // 设置工具栏的透明度
                        toolbar_home.alpha = verticalOffset
                        iv_status.alpha = verticalOffset
                        iv_icon.setPadding(0, currentScrollRange / 2, currentScrollRange, currentScrollRange / 2)

                        // Compares on-screen y positions. Once iv_scan sits higher than
                        // iv_scan_tool, the toolbar copies of the scan and settings icons are
                        // shown and the header copies are hidden, so only one pair is visible at a
                        // time.
                        if (ivLocation1[1] < ivLocation2[1]) {
                            iv_scan_tool.visibility = View.VISIBLE
                            iv_setting_tool.visibility = View.VISIBLE
                            iv_setting.visibility = View.GONE
                            iv_scan.visibility = View.GONE
                        } else {
                            iv_scan_tool.visibility = View.GONE
                            iv_setting_tool.visibility = View.GONE
                            iv_setting.visibility = View.VISIBLE
                            iv_scan.visibility = View.VISIBLE
                        }

                        // 根据完全展开或折叠状态来设置工具栏的可见性
                        when {
                            // At exactly 1, only iv_icon_tool is changed, and the toolbar keeps
                            // the visibility the middle branch gave it. At exactly 0, the toolbar
                            // and status view are hidden but iv_icon_tool keeps its last
                            // visibility. Any value in between shows the toolbar and status view
                            // and hides the toolbar avatar.
                            verticalOffset == 1F -> {
                                iv_icon_tool.visibility = View.VISIBLE
                            }
                            verticalOffset == 0F -> {
                                toolbar_home.visibility = View.GONE
                                iv_status.visibility = View.GONE
                            }
                            else -> {
                                toolbar_home.visibility = View.VISIBLE
                                iv_status.visibility = View.VISIBLE
                                iv_icon_tool.visibility = View.GONE
                            }
                        }
                    }

                    else -> {}
                }
            }
        })
    }

    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        // 导航栏 Adapter
        navigationAdapter.setOnItemClickListener { adapter, view, position ->
            val service = adapter.data[position] as UserServiceList
            (navigationAdapter.data[position] as UserServiceList).messageInfoNum = 0
            // Clears the item's badge count and redraws that row before navigating, so the badge
            // disappears at once. A later user-info response replaces the whole list with the
            // server's values.
            navigationAdapter.notifyItemChanged(position)
            // routeCode picks the destination: 1041, 1042, 1043 and 1046 go to fragment actions,
            // and 108 opens routeUrl as a web page titled with the item title. Any other code only
            // clears the badge.
            when (service.routeCode) {
                1041 -> {
                    NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_CustomizationFragment)
                }

                1042 -> {
                    NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_CollectionFragment)
                }

                1043 -> {
                    // The coupon screen receives enterType "1", an empty idList and canCallBack
                    // false; the service list builds the same arguments for 1043.
                    val bundleOf = Bundle().apply {
                        putString("enterType", "1")
                        putIntegerArrayList("idList", arrayListOf())
                        putBoolean("canCallBack", false)
                    }
                    NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_CouponFragment, bundleOf)
                }

                1046 -> {
                    NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_IntegralFragment)
                }

                108 -> {
                    openWebPageThrottled(requireContext(), service.title, service.routeUrl)
                }
            }
        }
        // 我的服务 Adapter
        serviceAdapter.setOnItemClickListener { _, _, position ->
            (serviceAdapter.data[position] as UserService).messageInfoNum = 0
            // Positions in userServices match the serviceAdapter rows because the my-service
            // observer sets both from the same userServiceResponseList.
            serviceAdapter.notifyItemChanged(position)
            val item = userServices[position]

            // A title containing "招商" takes precedence over routeCode and always opens WebActivity
            // with the item's title and url through the throttled starter.
            if (item.title.contains("招商")) {
                val intent = Intent().setClass(requireActivity(), WebActivity().javaClass)
                intent.putExtra("title", item.title)
                intent.putExtra("url", item.routeUrl)
                startActivityThrottled(requireActivity(), intent)
            } else {
                // Uses the same routes as the navigation grid, plus 1048 and 1044. 1081 opens
                // WebActivity with showRightSkip true and starts it with plain startActivity
                // rather than the throttled helper.
                when (item.routeCode) {
                    1041 -> {
                        NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_CustomizationFragment)
                    }

                    1042 -> {
                        NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_CollectionFragment)
                    }

                    1043 -> {
                        val bundleOf = Bundle().apply {
                            putString("enterType", "1")
                            putIntegerArrayList("idList", arrayListOf())
                            putBoolean("canCallBack", false)
                        }
                        NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_CouponFragment, bundleOf)
                    }

                    1046 -> {
                        NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_IntegralFragment)
                    }

                    1048 -> {
                        NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_ExclusiveCounselorFragment)
                    }

                    1044 -> {
                        NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_FeedbackFragment)
                    }

                    1081 -> {
                        startActivity(
                            Intent(requireContext(), WebActivity::class.java)
                                .putExtra("title", item.title)
                                .putExtra("url", item.routeUrl)
                                .putExtra("showRightSkip", true)
                        )
                    }

                    108 -> {
                        openWebPageThrottled(requireContext(), item.title, item.routeUrl)
                    }
                }
            }
        }
        // 点击头像进入设置
        iv_icon.setOnClickListener {
            // Both avatars and the settings icon lead to the same SettingFragment action.
            NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_SettingFragment)
        }
        iv_icon_tool.setOnClickListener {
            NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_SettingFragment)
        }
        // 点击设置进入设置
        iv_setting.setOnClickListener {
            NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_SettingFragment)
        }
        // 点击扫码
        iv_scan.setOnClickListener {
            NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_ScanFragment)
        }
        // 查看订单
        tv_check_order.setOnClickListener {
            // Index 0 here, against 1 to 4 from the status grid.
            val bundle = bundleOf("index" to 0)
            NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_OrderFragment, bundle)
        }
        // 邀请有礼服务
        iv_invite.setOnClickListener {
            if (inviteService != null) {
                // The !! reads are needed because a mutable property cannot be smart-cast after
                // the null check. A click before any my-service response with a title does
                // nothing.
                jumpByBannerCode(
                    this@MineFragment,
                    inviteService!!.routeUrl,
                    inviteService!!.title,
                    inviteService!!.routeCode,
                    inviteService!!.shareUrl
                )
            }
        }
        // 物流跟踪
        new_logistics_layout.setOnClickListener {
            // Does nothing until the order observer has stored an order number.
            if (latestOrderNo != "") {
                val bundle = bundleOf("orderNo" to latestOrderNo)
                NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_LogisticsDetailFragment, bundle)
            }
        }
        // 点击进入定制
        custom_layout.setOnClickListener {
            // Hides the unread dot locally; the next user-info response sets it again from
            // customerService.messageInfoNum.
            iv_custom_dot.visibility = View.GONE
            NavigationHelper.navigate(NavigationHelper.getNavController(this@MineFragment), R.id.action_to_CustomizationFragment)
        }
    }

    /**
     * 观察LiveData数据变化
     */
    private fun observeViewModel() {
        // 观察用户信息
        mViewModel.userInfoLiveData.observe(viewLifecycleOwner, Observer { data ->
            // 结束刷新动画
            swipeLayout.finishRefresh()
            // "00000" is the success code. The spinner is stopped before this check, so it also
            // ends on errors. The !! on data.data lets the later reads go through smart-cast, and
            // a success response without data throws there.
            if (data.code == "00000") {
                // 设置用户基本信息
                if (data.data!!.username != "") {
                    tv_name.text = data.data.username
                } else {
                    tv_name.text = data.data.phone
                }
                // The user level image loads with no transformation and no error image.
                Glide.with(this)
                    .load(data.data.userLevel)
                    .into(iv_user_level)

                // 使用Glide加载头像
                Glide.with(this)
                    .load(data.data.icon)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(iv_icon)

                Glide.with(this)
                    .load(data.data.icon)
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(iv_icon_tool)

                // 导航栏
                data.data.userServiceList?.let {
                    // The navigation list is replaced only when userServiceList is not null; a
                    // null list leaves the earlier items in place.
                    navigationAdapter.setList(it)
                }

                // 设置联系客户信息
                data.data.customerService?.let {
                    // Fills the count on the card that custom_layout opens, and shows the dot only
                    // for a positive messageInfoNum.
                    tv_custom_count.text = data.data.customerService.count.toString()
                    iv_custom_dot.visibility = if (data.data.customerService.messageInfoNum > 0) View.VISIBLE else View.GONE
                }

                // 保存用户信息
                TheiaStorage.setUser(data.data)
            } else if (data.code == "-2" || data.code == "-1") {
                // For codes -1 and -2, the stored token is overwritten with an empty string,
                // initOneClickLogin starts a new login, and the server message is shown.
                TheiaStorage.setToken("")
                initOneClickLogin(requireContext())
                showToast(data.msg)
            } else {
                showToast(data.msg)
            }
        })

        // 观察我的服务
        mViewModel.myServiceLiveData.observe(viewLifecycleOwner, Observer { data ->
            dismissLoadingDialog()
            // Any response, success or failure, closes the dialog opened in onResume.
            if (data.code == "00000") {
                data.data?.let {
                    // A non-null title decides the invite banner: it shows picUrl in iv_invite and
                    // keeps the whole response in inviteService, while a null title hides the
                    // banner.
                    it.title?.let {
                        iv_invite.visibility = View.VISIBLE
                        Glide.with(requireContext()).load(data.data.picUrl).into(iv_invite)
                        inviteService = data.data
                    } ?: kotlin.run {
                        iv_invite.visibility = View.GONE
                    }
                    rv_service.visibility = View.VISIBLE
                    // 更新服务列表
                    serviceAdapter.setList(data.data.userServiceResponseList)
                    // Kept alongside the adapter list for the service click handler, which reads
                    // items by position from here.
                    userServices = data.data.userServiceResponseList
                }
            } else {
                showToast(data.msg)
            }
        })

        // 观察订单数据
        mViewModel.userOrderLiveData.observe(viewLifecycleOwner, Observer { data ->
            if (swipeLayout.isRefreshing) {
                swipeLayout.finishRefresh()
            }
            // Only entries whose name matches are touched, and "已取消" has no counter in this
            // response, so it keeps the values set in initAdapters. A zero count only clears
            // haveNews. Example: toPayORderNum 3 gives "待付款" haveNews true and newsNumber 3; a
            // later 0 sets haveNews false and leaves newsNumber at 3.
            if (data.code == "00000") {
                data.data?.let {
                    // 更新订单状态数量
                    val items = orderStatusItems
                    for (item in items) {
                        if (item.name == "待付款") {
                            if (it.toPayORderNum > 0) {
                                item.haveNews = true
                                item.newsNumber = it.toPayORderNum
                            } else {
                                item.haveNews = false
                            }
                        }
                        if (item.name == "待发货") {
                            if (it.toDeliveryNum > 0) {
                                item.haveNews = true
                                item.newsNumber = it.toDeliveryNum
                            } else {
                                item.haveNews = false
                            }
                        }
                        if (item.name == "待收货") {
                            if (it.toReceivedNum > 0) {
                                item.haveNews = true
                                item.newsNumber = it.toReceivedNum
                            } else {
                                item.haveNews = false
                            }
                        }
                        if (item.name == "售后") {
                            if (it.doingAfterServiceNum > 0) {
                                item.haveNews = true
                                item.newsNumber = it.doingAfterServiceNum
                            } else {
                                item.haveNews = false
                            }
                        }
                    }
                }
                // Submits the same changed objects again so the adapter redraws the badges.
                orderStatusAdapter.setList(orderStatusItems)

                // 更新物流跟踪
                val order = data.data!!.recentlyDeliveryOrder
                // With no recent delivery order the logistics card is hidden. latestOrderNo keeps
                // its previous value, but the card cannot be clicked while hidden.
                if (order != null) {
                    latestOrderNo = order.orderNo
                    order.expressschdule?.let { expressschdule ->
                        new_logistics_layout.visibility = View.VISIBLE

                        // 加载物流图片
                        if (expressschdule.frontImg != "" && !expressschdule.frontImg.contains(".pdf")) {
                            // An empty URL or any URL containing ".pdf" skips the network load and
                            // shows the diamond image, and a failed network load falls back to the
                            // same image.
                            Glide.with(this)
                                .load(expressschdule.frontImg)
                                .error(R.mipmap.diamond)
                                .into(iv_icon_logistics)
                        } else {
                            Glide.with(this)
                                .load(R.mipmap.diamond)
                                .into(iv_icon_logistics)
                        }

                        // 设置物流状态
                        val type = expressschdule.type
                        // The type picks a label and icon: "2", "3", "5" and "7" each have their
                        // own. Any other non-null value, for example "4", gets the guoneipeisong
                        // icon with "在途中". A null type hides the whole card even though it was
                        // just made visible.
                        if (type != null) {
                            val drawable: Drawable?
                            val stateName: String = when (type) {
                                "2" -> {
                                    drawable = resources.getDrawable(R.mipmap.guoneipeisong)
                                    "国内配送中"
                                }
                                "3" -> {
                                    drawable = resources.getDrawable(R.mipmap.yiqianshou)
                                    "已签收"
                                }
                                "5" -> {
                                    drawable = resources.getDrawable(R.mipmap.yixiadan)
                                    "已下单"
                                }
                                "7" -> {
                                    drawable = resources.getDrawable(R.mipmap.guojiyunshu)
                                    "国际运输中"
                                }
                                else -> {
                                    drawable = resources.getDrawable(R.mipmap.guoneipeisong)
                                    "在途中"
                                }
                            }

                            tv_logistics_status.text = stateName
                            drawable?.let {
                                tv_logistics_status.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
                            }
                        } else {
                            new_logistics_layout.visibility = View.GONE
                        }

                        // 设置物流详情
                        expressschdule.status?.let {
                            // Status and time update only when present; otherwise the views keep
                            // their earlier text. The time is reformatted to "MM-dd" by
                            // DateUtils.reformatDate.
                            tv_new_logistics_content.text = it
                        }

                        // 设置时间
                        expressschdule.time?.let {
                            tv_time.text = DateUtils.reformatDate(it, "MM-dd")
                        }
                    }
                } else {
                    new_logistics_layout.visibility = View.GONE
                }
            } else {
                // A failure shows the message and leaves the counters and logistics card
                // unchanged.
                showToast(data.msg)
            }
        })
    }
}
