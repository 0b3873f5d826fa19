/*
 * Displays one subject's products in a two-column grid, starting from the list passed to the
 * constructor and appending further pages fetched through the BespeakViewModel. refresh() restarts
 * at page 1, the load-more listener fetches the next page, and a single LiveData observer decides
 * from page whether a response replaces or extends the list. Taps are routed by the item's
 * routeCode to a detail screen. The scroll listener and the EventBus subscription share the
 * default bus: this fragment posts strings to show or hide the customer service widget and reacts
 * to "goTop" by scrolling up.
 */
package com.welvario.app.ui.fragment.home

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ui.bespeak.BespeakViewModel
import app.util.NavigationHelper
import app.util.TheiaStorage
import app.util.trackTalkingDataEvent

import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.RecommendBean
import com.welvario.app.ui.adapter.DiamondSelectAdapter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 专题商品列表TAB
 */
class SubjectPagerFragment(var prodFrontResponse: ArrayList<RecommendBean> = ArrayList(), var subjectId: Long = 0) : BaseFragment<BespeakViewModel>() {
    private var adapter: DiamondSelectAdapter = DiamondSelectAdapter(R.layout.diamond_select_item)
    /**
     * The constructor list counts as page 1, so the first load-more requests page 2; a failed
     * request rolls the number back.
     */
    private var page = 1
    /**
     * Copied from subjectId once at construction and sent as listId with every request.
     */
    private var currentSubjectId: Long = subjectId
    private var isAtTop = true  // RecyclerView是否已经到顶
    private var isAtBottom = false  // RecyclerView是否已经到底
    private var isScrolling = false  // RecyclerView是否正在滑动(滚动)
    private var serviceVisible = true  // 是否显示客服组件
    /**
     * Starts as the constructor list itself, is replaced by the first page of a refresh, and then
     * grows with each later page.
     */
    private var displayedProducts: ArrayList<RecommendBean> = prodFrontResponse

    override fun layoutId() = R.layout.fragment_subject_pager

    /**
     * Registration is guarded by isRegistered because the view, and so initView, can be created
     * again while the fragment and its registration survive; the registration is kept until
     * onDestroy.
     */
    override fun initView(rootView: View) {
        // 注册eventBus接收事件
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)

        requireView().findViewById<RecyclerView>(R.id.rv_pager).layoutManager = GridLayoutManager(context, 2)
        requireView().findViewById<RecyclerView>(R.id.rv_pager).adapter = adapter
        adapter.setList(displayedProducts)
        // Load-more stays off until the observer below receives its first response, so paging only
        // begins after refresh() or another emission of pagedRecommendLiveData.
        adapter.loadMoreModule.isEnableLoadMore = false
        setupLoadMore()
        mViewModel.pagedRecommendLiveData.observe(viewLifecycleOwner, { data ->
            adapter.loadMoreModule.isEnableLoadMore = true
            when (data.code) {
                "00000" -> {
                    data.data?.let {
                        // page still holds the number that was requested, so a refresh response
                        // replaces the list and a load-more response is appended.
                        if (page == 1) {
                            adapter.setList(it)
                            displayedProducts = it
                        } else {
                            adapter.addData(it)
                            displayedProducts.addAll(it)
                        }
                    }
                    // An empty page ends paging; a null data field counts as complete, so
                    // load-more can fire again.
                    if (data.data != null && data.data!!.size <= 0) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.loadMoreModule.loadMoreComplete()
                    }
                }
                else -> {
                    adapter.loadMoreModule.loadMoreFail()
                    // Undoes the increment so a retry asks for the same page: page 3 fails, drops
                    // to 2, and the next load-more requests 3 again. Page 1 is never lowered.
                    if (page > 1) page--
                    showToast(data.msg)
                }
            }
        })
        adapter.setOnItemClickListener { _, _, position ->
            val queryCategoryId = adapter.getItem(position).categoryId
            val routeCode = adapter.getItem(position).routeCode
            val skuAttrMap = adapter.getItem(position).prodSkuAttrMap
            val codeBundle = Bundle()
            // Maps each SKU attribute code to its value code, and a repeated code keeps the last
            // value. The map goes into codeBundle, which only the 1016 and 10113 routes pass on.
            val mMap = HashMap<String?, String?>()
            if (skuAttrMap != null) {
                for (map in skuAttrMap) {
                    val key = map.attrCode
                    val value = map.attrValueCode
                    mMap[key] = value
                }
            }
            codeBundle.putSerializable("selectMap", mMap)
            // Any other routeCode does nothing on tap.
            when (routeCode) {
                1014 -> { // 商品裸钻
                    trackTalkingDataEvent(requireContext(), "商品裸钻-点击")
                    // 设置入口类型
                    TheiaStorage.setDiamondEntryType("1")
                    NavigationHelper.navigateAction(NavigationHelper.nav(this), R.id.action_to_BareDiamondDetailFragment, Bundle().apply { putInt("id", adapter.getItem(position).id) })
                }
                1016 -> { // 商品戒托
                    trackTalkingDataEvent(requireContext(), "商品戒托-点击")
                    // 设置入口类型
                    TheiaStorage.setPatternEntryType("1")
                    TheiaStorage.setDiamondData(null)
                    NavigationHelper.navigateAction(NavigationHelper.nav(this),
                            R.id.action_to_DiamondPatternDetailFragment,
                            Bundle().apply {
                                putInt("prodId", adapter.getItem(position).id)
                                putBundle("codeBundle", codeBundle)
                            }
                    )
                }
                10113 -> { // 商品特价成品
                    // The category only picks which tracking event is logged; the navigation is
                    // the same for all of them.
                    when (queryCategoryId) {
                        4 -> trackTalkingDataEvent(requireContext(), "商品女戒-点击")
                        5 -> trackTalkingDataEvent(requireContext(), "商品男戒-点击")
                        else -> trackTalkingDataEvent(requireContext(), "商品特价成品-点击")
                    }
                    NavigationHelper.navigateAction(NavigationHelper.nav(this),
                            R.id.action_to_GeneralDetailFragment,
                            Bundle().apply {
                                putInt("prodId", adapter.data[position].id)
                                putBundle("codeBundle", codeBundle)
                            }
                    )
                }
                10115 -> { // 商品彩钻
                    TheiaStorage.setDiamondEntryType("1")
                    NavigationHelper.navigateAction(NavigationHelper.nav(this),
                            R.id.action_to_ColoredDiamondDetailFragment,
                            Bundle().apply {
                                putInt("id", adapter.getItem(position).id)
                            }
                    )
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rv_pager).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    // 当屏幕停止滚动时
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        isScrolling = false
                        // 需要显示
                        if (!serviceVisible) {
                            EventBus.getDefault().post("showCustomService")
                        }
                        serviceVisible = true
                    }
                    // 由于用户的操作，屏幕产生滚动状态
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        // Hides the widget only when the gesture starts away from both ends,
                        // judged from the flags set by the last onScrolled call; dragging while at
                        // the top or bottom leaves it shown. isScrolling stops a following settle
                        // from posting again.
                        if (!isScrolling && !isAtBottom && !isAtTop) {
                            isScrolling = true
                            if (serviceVisible) {
                                EventBus.getDefault().post("hideCustomService")
                            }
                            serviceVisible = false
                        }
                    }
                    // 惯性滑动时
                    RecyclerView.SCROLL_STATE_SETTLING -> {
                        if (!isScrolling && !isAtBottom && !isAtTop) {
                            isScrolling = true
                            if (serviceVisible) {
                                EventBus.getDefault().post("hideCustomService")
                            }
                            serviceVisible = false
                        }
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(1) returning false means the list cannot go further down,
                // and (-1) returning false means it cannot go further up.
                isAtBottom = !recyclerView.canScrollVertically(1)
                isAtTop = !recyclerView.canScrollVertically(-1)
            }
        })
    }

    /**
     * 设置加载更多
     */
    private fun setupLoadMore() {
        // Runs only while load-more is enabled; listId is set before each call because
        // loadPagedRecommend receives only the page.
        adapter.loadMoreModule.setOnLoadMoreListener {
            page++
            mViewModel.listId = currentSubjectId.toString()
            mViewModel.loadPagedRecommend(page)
        }
        // 不满一屏时也可加载更多
        adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
        // 自动加载更多
        adapter.loadMoreModule.isAutoLoadMore = true
    }

    /**
     * 刷新数据
     */
    fun refresh() {
        // Resetting page to 1 makes the observer replace the list instead of appending to it.
        page = 1
        mViewModel.listId = currentSubjectId.toString()
        mViewModel.loadPagedRecommend(page)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * 收到goTop时回到顶部
     * @param msg
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(msg: String) {
        // Every String posted on the default bus arrives here, including this fragment's own show
        // and hide posts; only "goTop" acts.
        if (msg == "goTop") {
            requireView().findViewById<RecyclerView>(R.id.rv_pager).smoothScrollToPosition(0)
        }
    }

}
