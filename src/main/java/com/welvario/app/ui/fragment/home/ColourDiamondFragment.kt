/*
 * Pages through recommendations for category 6, using pull-to-refresh and load-more, and lets the
 * user toggle praise on each item. initView wires the views, sends the first request with
 * pageIndex 1 and observes recommendListLiveData. That observer uses pageIndex to choose between
 * replacing and appending the list, and advances it after each successful response. A praise click
 * stores praisePosition and isZan before calling updateStats, and the statsLiveData observer reads
 * those fields to patch the affected row. Because these fields hold only the latest click, a
 * response is always applied to the most recent click's row.
 */
package com.welvario.app.ui.fragment.home

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.RecommendBean
import com.welvario.app.ui.adapter.ColourDiamondAdapter
import app.ui.bespeak.DiamondSearchViewModel
import app.util.openCustomerService

class ColourDiamondFragment : BaseFragment<DiamondSearchViewModel>() {
    /**
     * Mirrors the adapter contents: it is replaced by a non-empty first page and extended by each
     * later page.
     */
    private var recommendList: ArrayList<RecommendBean> = arrayListOf()
    //需要知道点赞或撤销的是哪一个item
    private var praisePosition = -1
    /**
     * The clicked item's praise state before the request, used by the stats observer to pick the
     * icon visibility and the new item state.
     */
    private var isZan = false
    private lateinit var mAdapter: ColourDiamondAdapter

    override fun initView(rootView: View) {

        val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
        val toolbarTitle: TextView = requireView().findViewById(R.id.toolbar_title)
        toolbarTitle.text = "稀有钻石鉴赏"
        val tvContent: TextView = requireView().findViewById(R.id.tv_content)
        tvContent.text = "暂无数据"
        val ivEmptyIcon: ImageView = requireView().findViewById(R.id.iv_empty_icon)
        ivEmptyIcon.setImageResource(R.mipmap.search_empty_icon)
        val recyclerView : RecyclerView = rootView.findViewById(R.id.rv_colour_diamond)
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = ColourDiamondAdapter(R.layout.colour_diamond_item)
        recyclerView.adapter = mAdapter

        initRefresh()
        initLoadMore()
        // The dialog is dismissed by the list observer on every response, whether it succeeds or
        // fails.
        showLoadingDialog()
        mViewModel.prodCategoryId = 6//稀有钻石鉴赏
        // Setting pageIndex to 1 makes the first response take the replace branch below.
        mViewModel.pageIndex = 1
        mViewModel.searchRecommendations(true)

        mViewModel.recommendListLiveData.observe(viewLifecycleOwner, Observer {
            dismissLoadingDialog()
            // Load-more is turned back on here because loadData turns it off while a refresh is in
            // flight.
            mAdapter.loadMoreModule.isEnableLoadMore = true
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_colour).finishRefresh()
            // "00000" is the only code treated as success. Anything else marks load-more as failed
            // and shows the message, and pageIndex is not advanced.
            if (it.code == "00000") {
                if (mViewModel.pageIndex == 1) {
                    // A first page that is null or empty hides the refresh layout and shows the
                    // empty view instead.
                    if (it.data != null && it.data.size > 0) {
                        requireView().findViewById<SmartRefreshLayout>(R.id.srl_colour).visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.GONE
                        mAdapter.setList(it.data)
                        recommendList = it.data
                    }else {
                        //没有数据的时候
                        requireView().findViewById<SmartRefreshLayout>(R.id.srl_colour).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.VISIBLE
                    }

                } else {
                    // A later page with null data adds nothing.
                    it.data?.let { page ->
                        mAdapter.addData(page)
                        recommendList.addAll(page)
                    }
                }
                // Only a non-null empty page ends paging. A null page or one with items leaves
                // load-more available, for example a later page with 10 items calls
                // loadMoreComplete.
                if (it.data != null && it.data.size <= 0) {
                    mAdapter.loadMoreModule.loadMoreEnd()
                } else {
                    mAdapter.loadMoreModule.loadMoreComplete()
                }
                // This runs after every successful response, empty pages included, so after the
                // first page pageIndex is 2 and the next response is appended.
                mViewModel.pageIndex = mViewModel.pageIndex + 1
            } else {
                mAdapter.loadMoreModule.loadMoreFail()
                showToast(it.msg)
            }

        })

        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.iv_click_inquiry -> {//点击询价
                   // The inquiry button opens customer service with a fixed colour-diamond source
                   // and label.
                   openCustomerService(requireActivity(),"colourDiamond","彩钻",null)
                }
            }
        }
        mAdapter.setOnPraiseClickListener(object : ColourDiamondAdapter.OnPraiseClickListener {
            // The adapter passes in the row position i, which is kept so the result observer can
            // find the row again.
            override fun onPraiseClick(bean: RecommendBean, i: Int) {
                praisePosition = i
                isZan = bean.isZan
                mViewModel.prodId = bean.id
                mViewModel.prodCategoryId = bean.categoryId
                // stats is derived from the current state: an item with isZan false sends 0, and
                // one with isZan true sends 1.
                mViewModel.stats = if (isZan) 1 else 0
                mViewModel.updateStats()
            }
        })
        // On success with an old isZan of false, the icon is hidden, the count text becomes the
        // returned data and the item flips to true. An old value of true shows the icon and flips
        // to false.
        mViewModel.statsLiveData.observe(viewLifecycleOwner, Observer {
            if (it.code == "00000"){
                // The row at praisePosition may no longer be bound, in which case the views are
                // null and only the item state is updated.
                val ivPraise = mAdapter.getViewByPosition(praisePosition, R.id.iv_praise) as? ImageView
                val zanCount = mAdapter.getViewByPosition(praisePosition, R.id.zan_count) as? TextView
                ivPraise?.visibility = if (isZan) View.VISIBLE else View.GONE
                zanCount?.text = it.data
                // getItemOrNull returns null for a position outside the list, which skips the
                // state flip.
                mAdapter.getItemOrNull(praisePosition)?.isZan = !isZan
            }else {
                showToast(it.msg)
            }

        })

    }

    private fun initRefresh() {
        // Pulling to refresh goes through loadData, which stops load-more from running during the
        // refresh.
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_colour).setOnRefreshListener {
            loadData()
        }
    }

    private fun initLoadMore() {
        // Load-more requests pass false, where the first load and refresh pass true.
        mAdapter.loadMoreModule.setOnLoadMoreListener {
            mViewModel.searchRecommendations(false)
        }
        mAdapter.loadMoreModule.isAutoLoadMore = true
        // Load-more can also fire when the first page does not fill the screen.
        mAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
    }

    private fun loadData() {
        mAdapter.loadMoreModule.isEnableLoadMore = false
        mViewModel.searchRecommendations(true)
    }

    override fun layoutId(): Int = R.layout.fragment_colour_diamond

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
