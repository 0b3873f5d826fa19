/*
 * Shows a paged list of diamonds with two tabs, two sort toggles and a filter page, all feeding
 * the same DiamondViewModel query. Each control writes its part of the query into the view model
 * (diamondType, isCarat or isPrice, or the filter fields) and then calls loadDiamondList. Every
 * answer arrives through the single diamondResult observer, which either replaces or appends rows
 * depending on mViewModel.currentPage and then advances that page. Filter choices come back over
 * EventBus, and registration lasts from the first initView until onDestroy.
 */
package com.welvario.app.ui.fragment.home

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.DiamondBean
import com.welvario.app.bean.DiamondSearchBean
import com.welvario.app.bean.FilterDataBean
import com.welvario.app.ui.adapter.DiamondSearchAdapter
import app.util.NavigationHelper
import app.util.TheiaStorage
import app.util.observeFresh
import app.util.trackGrowingEvent
import app.diamond.DiamondViewModel
import kotlinx.android.synthetic.main.fragment_diamond_search.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DiamondSearchFragment : BaseFragment<DiamondViewModel>() {

    /**
     * Starts empty, so the first tap gives "1" (gold bottom arrow), the next "0" (gold top arrow),
     * and it alternates after that; it is sent as isCarat. typeTwoOrder works the same way for
     * isPrice.
     */
    private var typeOneOrder: String = ""
    private var typeTwoOrder: String = ""
    private lateinit var mDiamondAdapter: DiamondSearchAdapter
    /**
     * Holds 1 or 2, matching mViewModel.diamondType "1" or "2"; the load-more listener copies it
     * back into diamondType before each page request.
     */
    private var selectedTab: Int = 2  // 默认选中预定全球钻
    /**
     * Mirrors the adapter rows so a click position can be mapped to a diamond id. It is replaced
     * on page 1 and appended to on later pages.
     */
    private var diamondList: ArrayList<DiamondSearchBean> = ArrayList()
    /**
     * Lives on the fragment rather than the view, so it outlasts the view; it is set by
     * onGetMessage and read in initView to paint the filter icon gold again.
     */
    private var filterActive = false

    override fun layoutId() = R.layout.fragment_diamond_search

    /**
     * The overlay stays up until it is tapped once, and that tap clears TheiaStorage.isSearchSplash
     * so it is not shown again.
     */
    private fun showDecorOverlay() {
        if (TheiaStorage.isSearchSplash()) {
            decor.visibility = View.VISIBLE
            decor.setOnClickListener {
                decor.visibility = View.GONE
                TheiaStorage.setSearchSplash(false)
            }
        }
    }

    override fun initView(rootView: View) {
        // Replaces the stored filter with a fresh FilterDataBean when the search opens. The view is
        // made again on coming back from the filter or a diamond, while the fragment stays
        // registered (until onDestroy) and keeps the filter.
        if (!EventBus.getDefault().isRegistered(this)) {
            TheiaStorage.setFilterData(FilterDataBean())
            EventBus.getDefault().register(this)
        }

        toolbar

        toolbar_title.text = "裸钻搜索"
        tv_content.text = "抱歉，未找到相关结果～"
        iv_empty_icon.setImageResource(R.mipmap.search_empty_icon)
        // The view is rebuilt after returning from the filter page, so the highlighted filter
        // state has to be restored here.
        if (filterActive) {
            type_three_top.setImageResource(R.mipmap.filter_gold_icon)
            type_three_name.setTextColor(resources.getColor(R.color.cl_cdad82))
        }
        rv_search_one.layoutManager = LinearLayoutManager(context)
        mDiamondAdapter = DiamondSearchAdapter(R.layout.customization_diamond_item)
        rv_search_one.adapter = mDiamondAdapter
        showLoadingDialog()
        // Every new view goes back to tab 2 and reloads the first page, while any sort and filter
        // values already in the view model are kept.
        mViewModel.diamondType = "2"
        selectedTab = 2
        mViewModel.loadDiamondList(true)
        trackGrowingEvent("View_diamondList")
        setupRefresh()
        setupLoadMore()

        // Ends the loading dialog and the pull-to-refresh, and turns load-more back on, since
        // loadFirstPage switches it off for the duration of a refresh.
        mViewModel.diamondResult.observeFresh(viewLifecycleOwner, Observer<BaseResultData<DiamondBean>> {
            dismissLoadingDialog()
            srl_search.finishRefresh()
            mDiamondAdapter.loadMoreModule.isEnableLoadMore = true
            // "00000" marks success; any other code marks the pending load-more as failed and
            // shows the server message.
            if (it.code == "00000") {
                val list = it.data!!.list
                // The tab labels show counts only when they are above zero, e.g. globalCount 12
                // gives "预定全球钻12颗" and 0 gives just "预定全球钻".
                destine_diamond.text = if (it.data!!.globalCount > 0) "预定全球钻${it.data!!.globalCount}颗" else "预定全球钻"
                concentration_diamond.text = if (it.data!!.spotCount > 0) "精选现货${it.data!!.spotCount}颗" else "精选现货"

                // Page 1 swaps in a new list, or shows the empty view if the list has no rows;
                // later pages are appended.
                if (mViewModel.currentPage == 1) {
                    if (list.size > 0) {
                        srl_search.visibility = View.VISIBLE
                        ll_empty_view.visibility = View.GONE
                        mDiamondAdapter.setList(list)
                        diamondList = list
                    } else {
                        srl_search.visibility = View.GONE
                        ll_empty_view.visibility = View.VISIBLE
                    }
                } else {
                    mDiamondAdapter.addData(list)
                    diamondList.addAll(list)
                }

                // An empty page stops further load-more. For example, if page 3 returns 0 rows,
                // loadMoreEnd is called and currentPage still moves on to 4.
                if (list.size <= 0) {
                    mDiamondAdapter.loadMoreModule.loadMoreEnd()
                } else {
                    mDiamondAdapter.loadMoreModule.loadMoreComplete()
                }
                // Runs after every successful response, empty ones included, so the next non-first
                // request asks for the following page.
                mViewModel.currentPage += 1
            } else {
                mDiamondAdapter.loadMoreModule.loadMoreFail()
                showToast(it.msg)
            }
        })

        filter_type_one.setOnClickListener {
            typeOneOrder = if (typeOneOrder == "0") {
                "1"
            } else {
                "0"
            }
            if (typeOneOrder == "1") {
                type_one_top.setImageResource(R.mipmap.top_triangle_black)
                type_one_bottom.setImageResource(R.mipmap.bottom_triangle_gold)
            } else {
                type_one_top.setImageResource(R.mipmap.top_triangle_gold)
                type_one_bottom.setImageResource(R.mipmap.bottom_triangle_black)
            }
            // Only one sort is sent at a time: choosing carat clears isPrice and turns both price
            // arrows black, and the price toggle below does the reverse.
            mViewModel.isCarat = typeOneOrder
            mViewModel.isPrice = ""
            type_two_top.setImageResource(R.mipmap.top_triangle_black)
            type_two_bottom.setImageResource(R.mipmap.bottom_triangle_black)
            showLoadingDialog()
            mViewModel.loadDiamondList(true)
        }

        filter_type_two.setOnClickListener {
            typeTwoOrder = if (typeTwoOrder == "0") {
                "1"
            } else {
                "0"
            }
            if (typeTwoOrder == "1") {
                type_two_top.setImageResource(R.mipmap.top_triangle_black)
                type_two_bottom.setImageResource(R.mipmap.bottom_triangle_gold)
            } else {
                type_two_top.setImageResource(R.mipmap.top_triangle_gold)
                type_two_bottom.setImageResource(R.mipmap.bottom_triangle_black)
            }
            mViewModel.isPrice = typeTwoOrder
            mViewModel.isCarat = ""
            type_one_top.setImageResource(R.mipmap.top_triangle_black)
            type_one_bottom.setImageResource(R.mipmap.bottom_triangle_black)
            showLoadingDialog()
            mViewModel.loadDiamondList(true)
        }

        // The filter page sends its result back as a FilterDataBean event, which onGetMessage
        // handles.
        filter_type_three.setOnClickListener {
            NavigationHelper.navigateAction(NavigationHelper.nav(this), R.id.action_to_FilterFragment)
        }

        // 选项卡点击监听
        ll_concentration.setOnClickListener {
            // Restyles both tab labels and underlines, switches diamondType to "1" and reloads
            // from the first page. The current sort and filter stay in place.
            if (selectedTab != 1) {  // 只在非当前选项卡时触发
                concentration_diamond.setTextColor(resources.getColor(R.color.cl_33))
                concentration_diamond.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                destine_diamond.setTextColor(resources.getColor(R.color.cl_99))
                destine_diamond.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                concentration_line.visibility = View.VISIBLE
                destine_line.visibility = View.INVISIBLE
                selectedTab = 1
                mViewModel.diamondType = "1"
                showLoadingDialog()
                mViewModel.loadDiamondList(true)
            }
        }

        ll_destine.setOnClickListener {
            if (selectedTab != 2) {  // 只在非当前选项卡时触发
                destine_diamond.setTextColor(resources.getColor(R.color.cl_33))
                destine_diamond.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                concentration_diamond.setTextColor(resources.getColor(R.color.cl_99))
                concentration_diamond.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                destine_line.visibility = View.VISIBLE
                concentration_line.visibility = View.INVISIBLE
                selectedTab = 2
                mViewModel.diamondType = "2"
                showLoadingDialog()
                mViewModel.loadDiamondList(true)
            }
        }

        // The position indexes diamondList, which matches the adapter rows because both are set or
        // appended together in the observer.
        mDiamondAdapter.setOnItemClickListener { _, _, position ->
            TheiaStorage.setDiamondEntryType("1")
            val controller = NavigationHelper.nav(this)
            val bundle = Bundle()
            bundle.putInt("id", diamondList[position].id)
            NavigationHelper.navigateAction(controller, R.id.action_to_BareDiamondDetailFragment, bundle)
        }

        // Runs last, so the overlay is set up after the list and its listeners.
        showDecorOverlay()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here rather than in onDestroyView keeps filter events arriving while the
        // view is gone, which matches the isRegistered guard in initView.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread because it changes views. The filter page posts while it still
     * covers the list, whose view is gone then: the list loads with the filter when its view is
     * made again (initView).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(filterData: FilterDataBean) {
        // Only the shape turns the literal text "null" into an empty value; every other field is
        // copied as it is.
        mViewModel.paramShape = if (filterData.paramShape == "null") "" else filterData.paramShape
        mViewModel.paramColor = filterData.paramColor
        mViewModel.paramClarity = filterData.paramClarity
        mViewModel.paramCut = filterData.paramCut
        mViewModel.paramPolish = filterData.paramPolish
        mViewModel.paramSymmetry = filterData.paramSymmetry
        mViewModel.paramFluorescence = filterData.paramFluorescence
        mViewModel.price = filterData.price
        mViewModel.carat = filterData.carat
        mViewModel.gia = filterData.gia
        mViewModel.isNomilk = filterData.isNomilk
        mViewModel.isClean = filterData.isClean
        mViewModel.hasPhoto = filterData.pic
        // Set before the view check so that a rebuilt view can still show the filter as active.
        filterActive = true
        if (view == null) return
        type_three_top.setImageResource(R.mipmap.filter_gold_icon)
        type_three_name.setTextColor(resources.getColor(R.color.cl_cdad82))
        showLoadingDialog()
        mViewModel.loadDiamondList(true)
    }

    /**
     * Adds nothing to the base behaviour; the EventBus registration is released only in onDestroy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setupRefresh() {
        // Pull-to-refresh always reloads the first page and keeps the current tab, sort and
        // filter.
        srl_search.setOnRefreshListener {
            loadFirstPage()
        }
    }

    private fun setupLoadMore() {
        // Requests the next page with loadDiamondList(false) and leaves currentPage for the
        // observer to advance.
        mDiamondAdapter.loadMoreModule.setOnLoadMoreListener {
            if (selectedTab == 1) {
                mViewModel.diamondType = "1"
            } else {
                mViewModel.diamondType = "2"
            }
            mViewModel.loadDiamondList(false)
        }
        mDiamondAdapter.loadMoreModule.isAutoLoadMore = true
        // Lets load-more fire even when the first page is too short to fill the screen.
        mDiamondAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
    }

    private fun loadFirstPage() {
        // Turns load-more off so that it cannot run alongside a refresh; the diamondResult
        // observer turns it back on when the response arrives.
        mDiamondAdapter.loadMoreModule.isEnableLoadMore = false
        mViewModel.loadDiamondList(true)
    }

}
