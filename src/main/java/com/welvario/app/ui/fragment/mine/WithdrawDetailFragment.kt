/*
 * Shows a paged list of withdrawal records with pull-to-refresh and load-more. initView builds the
 * list, wires both gestures, requests the first page and then observes the view model's LiveData,
 * where every response is handled. A response is treated as the first page when the view model's
 * page equals 1: it replaces the list or shows the empty view. Any other response is appended. The
 * view model's page counter advances after each successful response.
 */
package com.welvario.app.ui.fragment.mine

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.WithdrawDetailBean
import com.welvario.app.ui.adapter.WithdrawDetailAdapter

import account.WithdrawAccountViewModel

class WithdrawDetailFragment : BaseFragment<WithdrawAccountViewModel>() {

    override fun layoutId(): Int {
        return R.layout.fragment_withdraw_detail
    }

    lateinit var mAdapter: WithdrawDetailAdapter
    override fun initView(rootView: View) {
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        requireView().findViewById<TextView>(R.id.toolbar_title).text = "提现明细"
        requireView().findViewById<TextView>(R.id.tv_content).text = "还没有提现明细哦～"
        requireView().findViewById<ImageView>(R.id.iv_empty_icon).setImageResource(R.mipmap.order_empty_icon)

        val rvWithdrawDetail = rootView.findViewById<RecyclerView>(R.id.rv_withdraw_detail)
        rvWithdrawDetail.layoutManager = LinearLayoutManager(context)
        mAdapter = WithdrawDetailAdapter(R.layout.withdraw_detail_item)
        rvWithdrawDetail.adapter = mAdapter

        setupRefresh()
        setupLoadMore()

        // 发送请求
        showLoadingDialog()
        // The request goes out before the observer is registered. LiveData hands its latest value
        // to an observer when it becomes active, so an early result is still delivered.
        mViewModel.loadWithdrawDetails(true)

        mViewModel.withdrawDetailLiveData.observe(viewLifecycleOwner, Observer<BaseResultData<ArrayList<WithdrawDetailBean>>> {
            dismissLoadingDialog()
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_withdraw_detail)
                .finishRefresh()
            // Turns load-more back on after refreshData switched it off, so a refresh and a
            // load-more don't run at the same time.
            mAdapter.loadMoreModule.isEnableLoadMore = true
            // Only code "00000" counts as success. Any other code marks the load-more as failed
            // and toasts the server message.
            if (it.code == "00000") {
                if (mViewModel.page == 1) {
                    // Null or empty first-page data swaps the list for the empty view. The
                    // adapter's old items are not cleared in this case.
                    if (it.data != null && it.data.size > 0) {
                        requireView().findViewById<SmartRefreshLayout>(R.id.srl_withdraw_detail).visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.GONE
                        mAdapter.setList(it.data)
                    } else {
                        requireView().findViewById<SmartRefreshLayout>(R.id.srl_withdraw_detail).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.VISIBLE
                    }
                } else {
                    // Later pages are appended; a page with null data adds nothing.
                    it.data?.let { page -> mAdapter.addData(page) }
                }
                // A non-null empty page (0 items) ends paging. A page of 5 items, or null data,
                // only completes this load, so scrolling can request more.
                if (it.data != null && it.data!!.size <= 0) {
                    mAdapter.loadMoreModule.loadMoreEnd()
                } else {
                    mAdapter.loadMoreModule.loadMoreComplete()
                }
                // Advances even after an empty page, so the next request asks for the following
                // page.
                mViewModel.page++
            } else {
                mAdapter.loadMoreModule.loadMoreFail()
                showToast(it.msg)
            }
        })
    }

    private fun setupLoadMore() {
        mAdapter.loadMoreModule.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                mViewModel.loadWithdrawDetails(false)
            }
        })
        mAdapter.loadMoreModule.isAutoLoadMore = true
        // Load-more triggers at the list's end even when the first page doesn't fill the screen.
        mAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
    }

    private fun setupRefresh() {
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_withdraw_detail).setOnRefreshListener(
            object : OnRefreshListener {
                override fun onRefresh(refreshLayout: RefreshLayout) {
                    refreshData()
                }
            })
    }

    private fun refreshData() {
        // Stays off until the refresh response arrives and the observer re-enables it.
        mAdapter.loadMoreModule.isEnableLoadMore = false
        mViewModel.loadWithdrawDetails(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
