/*
 * Shows the user's orders under status tabs, with pull-to-refresh, paging and per-row actions such
 * as paying, confirming receipt, cancelling, and opening the detail, logistics and factory
 * screens. Tab changes, refresh, load-more, action results and EventBus messages all call
 * loadOrders on the view model. One ordersLive observer then either replaces or appends the list,
 * depending on the view model's page, and advances that page after each successful response. Row
 * actions write orderNo, payType and payChannel into the view model before each request. A
 * successful pay request leads to startAlipay, which runs the Alipay SDK on a worker thread and
 * reports back through payHandler.
 */
package com.welvario.app.ui.fragment.mine

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import account.OrderViewModel
import app.util.NavigationHelper
import app.util.observeFresh
import app.util.PayResult
import com.alipay.sdk.app.PayTask
import com.google.android.material.tabs.TabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.OrderBean
import com.welvario.app.callback.OnBackClickListener
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.adapter.OrderAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OrderFragment : BaseFragment<OrderViewModel>(), TabLayout.OnTabSelectedListener,
    OnBackClickListener {

    /**
     * Starting tab position, read from the "index" argument. It must lie in 0..4, because getTabAt
     * returns null outside that range and the later !! would throw.
     */
    private var tabIndex = 0 //索引
    /**
     * A tab's position doubles as the status string sent to the view model, so this order fixes
     * the mapping: position 2 sends "2". Position 0 sends an empty status.
     */
    private val tabTitles = arrayListOf("全部", "待付款", "待发货", "待收货", "已取消")
    private lateinit var orderAdapter: OrderAdapter
    /**
     * Mirrors what the adapter shows so click positions can index it. It is replaced when page 1
     * arrives with data and appended to for later pages.
     */
    private var orderList = arrayListOf<OrderBean>()

    override fun layoutId() = R.layout.fragment_order

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment. Results posted
     * from startAlipay's worker thread are therefore handled there, where dialogs, toasts and
     * navigation can run.
     */
    @SuppressLint("HandlerLeak")
    private val payHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    // obj is the map returned by payV2. PayResult parses it to expose
                    // resultStatus.
                    val payResult = PayResult(msg.obj as Map<String, String>)
                    payResult.parseResult()
                    val resultStatus = payResult.resultStatus
                    when {
                        // On this status the first page is reloaded and the pay-result screen
                        // opens. It receives the orderNo that the row action stored in the view
                        // model before requestPay.
                        TextUtils.equals(resultStatus, "9000") -> {
                            showLoadingDialog()
                            mViewModel.loadOrders(true)
                            showToast("支付成功")
                            NavigationHelper.navigate(
                                NavigationHelper.findNavController(this@OrderFragment),
                                R.id.action_to_PayResultFragment, Bundle().apply {
                                    putString("orderNo", mViewModel.orderNo)
                                }
                            )
                        }
                        // This status only shows a toast and does not reload, so the list keeps
                        // the order's previous state.
                        TextUtils.equals(resultStatus, "8000") -> {
                            showToast("支付结果确认中")
                        }
                        else -> {
                            showToast("支付失败")
                        }
                    }
                }

            }
        }
    }

    /**
     * payV2 blocks until the payment UI finishes, so it runs on a new thread. Its result is handed
     * back as a what=1 message, the only case payHandler acts on.
     */
    private fun startAlipay(orderPay: String) {
        Thread {
            val alipay = PayTask(activity)
            val result: Map<String?, String?> = alipay.payV2(orderPay, true)
            val msg = Message()
            msg.what = 1
            msg.obj = result
            payHandler.sendMessage(msg)
        }.start()
    }

    //加载更多
    private fun initLoadMore() {
        // Passing false asks for the next page, as opposed to the first.
        orderAdapter.loadMoreModule.setOnLoadMoreListener { mViewModel.loadOrders(false) }
        orderAdapter.loadMoreModule.isAutoLoadMore = true
        // Lets load-more fire even when the first page does not fill the screen.
        orderAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
    }

    //刷新页面
    private fun initRefresh() {
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_order)
            .setOnRefreshListener {
                reloadOrders()
            }
    }

    /**
     * Load-more is switched off during a refresh so a scroll cannot request the next page at the
     * same time. The ordersLive observer switches it back on for every response.
     */
    private fun reloadOrders() {
        orderAdapter.loadMoreModule.isEnableLoadMore = false
        mViewModel.loadOrders(true)
    }

    /**
     * Position 0 shows all orders through an empty status; any other position sends its index,
     * e.g. "待收货" at 3 sends "3". Each selection reloads from the first page.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        if (tab!!.position != 0) {
            mViewModel.status = tab.position.toString()
        } else {
            mViewModel.status = ""
        }
        showLoadingDialog()
        mViewModel.loadOrders(true)
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {

    }

    override fun onTabReselected(tab: TabLayout.Tab?) {

    }


    override fun initView(rootView: View) {
        //注册eventbus (once: the view is made again on coming back from a screen this one opened)
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        // Pops back to MainFragment, the same as the intercepted system back in onBackClick.
        requireView().findViewById<ImageView>(R.id.iv_back)
            .setOnClickListener {
                // 获取底部导航的NavGraph中的根Fragment ID
                NavigationHelper.findNavController(this@OrderFragment).popBackStack(R.id.MainFragment, false)
            }

        requireView().findViewById<TextView>(R.id.tv_content).text = "还没有相关订单，去首页逛逛"
        requireView().findViewById<ImageView>(R.id.iv_empty_icon)
            .setImageResource(R.mipmap.order_empty_icon)
        requireView().findViewById<TextView>(R.id.tv_go_home).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_go_home).text = "去逛逛"
        // Clears the task and starts MainActivity afresh with index 0, so the whole back stack is
        // dropped.
        requireView().findViewById<TextView>(R.id.tv_go_home).setOnClickListener {
            startActivity(
                Intent().setClass(requireActivity(), MainActivity::class.java)
                    .putExtra("index", 0)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
        }
        if (arguments != null) {
            tabIndex = requireArguments().getInt("index", 0)
        }


        rootView.findViewById<TabLayout>(R.id.tablayout).apply {
            setTabTextColors(
                ContextCompat.getColor(requireActivity(), R.color.cl_99),
                ContextCompat.getColor(requireActivity(), R.color.cl_33)
            )
            setBackgroundColor(
                ContextCompat.getColor(requireActivity(), R.color.white)
            )
            setSelectedTabIndicatorColor( //设置选中下划线颜色
                ContextCompat.getColor(requireActivity(), R.color.cl_33)
            )
            // Tabs are added before the listener. The first tab becomes selected automatically
            // without triggering a load.
            for (title in tabTitles) { //循环添加默认选项卡数据
                addTab(this.newTab().setText(title))
            }
            this.addOnTabSelectedListener(this@OrderFragment)
            // For a non-zero index, select() fires onTabSelected, which loads that status. Tab 0
            // is already selected, so select() only reaches the empty onTabReselected. The else
            // branch therefore loads the first page itself.
            val tab = this.getTabAt(tabIndex)
            tab!!.select()
            if (tabIndex != 0) {
                mViewModel.status = tabIndex.toString()
            } else {
                mViewModel.status = ""
                showLoadingDialog()
                mViewModel.loadOrders(true)
            }
        }

        // orderAdapter is lateinit. It must be assigned here, before initLoadMore and the click
        // listeners below use it.
        rootView.findViewById<RecyclerView>(R.id.rv_order).apply {
            layoutManager = LinearLayoutManager(this@OrderFragment.context)
            orderAdapter = OrderAdapter(R.layout.order_item)
            adapter = orderAdapter
        }

        initRefresh()
        initLoadMore()
        //获取订单列表
        mViewModel.ordersLive.observeFresh(viewLifecycleOwner) {
            dismissLoadingDialog()
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_order).finishRefresh()
            orderAdapter.loadMoreModule.isEnableLoadMore = true
            if (it.code == "00000") {
                val data = it.data!!
                // Page 1 replaces the list or shows the empty view; later pages append. For
                // example, 10 orders on page 1 fill the list, page becomes 2, and the next
                // load-more appends.
                if (mViewModel.page == 1) {
                    if (data.size > 0) {
                        requireView().findViewById<SmartRefreshLayout>(R.id.srl_order).visibility =
                            View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility =
                            View.GONE
                        orderAdapter.setList(data)
                        orderList = data
                    } else {
                        requireView().findViewById<SmartRefreshLayout>(R.id.srl_order).visibility =
                            View.GONE
                        requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility =
                            View.VISIBLE
                    }
                } else {
                    orderAdapter.addData(data)
                    orderList.addAll(data)
                }
                // An empty page marks the end of loading, yet page still advances below.
                if (data.size <= 0) {
                    orderAdapter.loadMoreModule.loadMoreEnd()
                } else {
                    orderAdapter.loadMoreModule.loadMoreComplete()
                }
                mViewModel.page++
            } else {
                // page stays unchanged on failure, so a retried load-more asks for the same page.
                orderAdapter.loadMoreModule.loadMoreFail()
                showToast(it.msg)
            }

        }

        // Confirm-receipt result. On success the loading dialog stays up until the reload's
        // ordersLive response dismisses it.
        mViewModel.orderStatusResult.observeFresh(viewLifecycleOwner) {
            if (it.code == "00000") {
                //刷新数据列表
                mViewModel.loadOrders(true)
            } else {
                dismissLoadingDialog()
                showToast(it.msg)
            }
        }

        // Cancel-order result, handled the same way as confirm receipt.
        mViewModel.orderNumberLive.observeFresh(viewLifecycleOwner) {
            if (it.code == "00000") {
                //刷新数据列表
                mViewModel.loadOrders(true)
            } else {
                dismissLoadingDialog()
                showToast(it.msg)
            }
        }


        //立即支付
        mViewModel.payOrderResult.observeFresh(viewLifecycleOwner) {
            dismissLoadingDialog()
            //去支付
            if (it.code == "00000") {
                // payStr is the order string passed to the Alipay SDK.
                startAlipay(it.data!!.extraInfo.payStr)
            } else {
                showToast(it.msg)
            }
        }

        //点击查看订单详情
        orderAdapter.setOnItemClickListener { adapter, view, position ->
            NavigationHelper.navigate(
                NavigationHelper.findNavController(this@OrderFragment),
                R.id.action_to_OrderDetailFragment, Bundle().apply {
                    putString("orderNo", orderList[position].orderNo)
                    putBoolean("isOrderEnter", true)
                }
            )
        }

        orderAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                //待支付
                R.id.tv_payment -> {
                    showToast("去支付")
                    // An orderType of 1 pays with type 1 and any other type with type 2. Both row
                    // pay actions use channel 1.
                    if (orderList[position].orderType == 1) {
                        mViewModel.payType = 1
                    } else {
                        mViewModel.payType = 2
                    }
                    mViewModel.orderNo = orderList[position].orderNo
                    mViewModel.payChannel = 1
                    mViewModel.requestPay()
                }
                //以支付类型3发起支付
                R.id.tv_service -> {
                    mViewModel.orderNo = orderList[position].orderNo
                    mViewModel.payChannel = 1
                    mViewModel.payType = 3
                    mViewModel.requestPay()
                }
                // 去工厂溯源
                R.id.goods_origin -> {
                    NavigationHelper.navigate(
                        NavigationHelper.findNavController(this@OrderFragment),
                        R.id.action_to_ScanFragment
                    )
                }
                //查看工厂相关
                R.id.look_factory_img -> {
                    NavigationHelper.navigate(
                        NavigationHelper.findNavController(this@OrderFragment),
                        R.id.action_to_FactoryImageFragment, Bundle().apply {
                            putString("orderNo", orderList[position].orderNo)
                        }
                    )
                }
                // 查看物流
                R.id.look_logistics -> {
                    NavigationHelper.navigate(
                        NavigationHelper.findNavController(this@OrderFragment),
                        R.id.action_to_LogisticsDetailFragment, Bundle().apply {
                            putString("orderNo", orderList[position].orderNo)
                        }
                    )
                }
                // 确认收货
                R.id.confirm_receive -> {
                    // The result arrives in orderStatusResult, observed above.
                    showLoadingDialog()
                    mViewModel.orderNo = orderList[position].orderNo
                    mViewModel.loadOrderStatus()
                }
                // 取消订单
                R.id.cancel_order -> {
                    // The result arrives in orderNumberLive, observed above.
                    showLoadingDialog()
                    mViewModel.orderNo = orderList[position].orderNo
                    mViewModel.loadOrderNumber()
                }
                //申请售后
                R.id.apply_service -> {
                    NavigationHelper.navigate(
                        NavigationHelper.findNavController(this@OrderFragment),
                        R.id.action_to_OrderDetailFragment, Bundle().apply {
                            putString("orderNo", orderList[position].orderNo)
                            putBoolean("isOrderEnter", true)
                        }
                    )
                }

            }
        }

    }

    /**
     * While attached to MainActivity, this fragment takes the back button. onDetach releases it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MainActivity) {
            context.setOnBackClickListener(this)
            context.setBackInterceptEnabled(true)
        }
    }

    override fun onDetach() {
        super.onDetach()
        val activity = activity

        if (activity is MainActivity) {
            activity.setOnBackClickListener(null)
            activity.setBackInterceptEnabled(false)
        }
    }

    /**
     * Reclaims back handling each time the fragment is shown again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        val activity = activity

        if (activity is MainActivity && !hidden) {
            activity.setOnBackClickListener(this)
            activity.setBackInterceptEnabled(true)
        }
    }

    override fun onBackClick() {
        // 获取底部导航的NavGraph中的根Fragment ID
        NavigationHelper.findNavController(this).popBackStack(R.id.MainFragment, false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(message: String) {
        // Only while the list is shown (resumed): a list shown again loads its first page in
        // initView, and the detail it comes back from posts this before the list is resumed.
        if (message == "refreshOrder" && isResumed) {
            //刷新数据列表
            mViewModel.loadOrders(true)
        }
    }
    /**
     * Posting before unregistering still reaches this fragment. A main-thread post to a MAIN
     * subscriber is delivered straight away, but isResumed is false here, so onGetMessage ignores
     * it.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().post("refreshOrder")
        EventBus.getDefault().unregister(this)
    }
}
