/*
 * Shows the user's integral total from stored user data and a paged list of integral records. The
 * view model's integralPage drives the paging: the observer replaces the list, or shows the empty
 * view, on page 1, appends on later pages, and moves to the next page after each successful
 * response. Load-more calls loadIntegral(false), and the status bar icons are switched for as long
 * as the fragment is started.
 */
package com.welvario.app.ui.fragment.mine

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.ui.adapter.IntegralAdapter
import app.util.StatusBarUtil
import app.util.NavigationHelper
import app.util.TheiaStorage
import account.UserCenterViewModel
import com.chad.library.adapter.base.listener.OnLoadMoreListener

class IntegralFragment : BaseFragment<UserCenterViewModel>() {

    private lateinit var mAdapter: IntegralAdapter

    override fun layoutId(): Int = R.layout.fragment_integral

    override fun initView(rootView: View) {
        StatusBarUtil.setStatusBarDarkIcon(requireActivity(), false)
        requireView().findViewById<TextView>(R.id.tv_content).text = "暂无积分"
        requireView().findViewById<ImageView>(R.id.iv_empty_icon)
            .setImageResource(R.mipmap.coupon_empty_icon)

        // With no stored user, the total keeps the text from the layout.
        TheiaStorage.getUser()?.let {
            requireView().findViewById<TextView>(R.id.integral_total).text = "${it.integral}"
        }
        val rvPaths = rootView.findViewById<RecyclerView>(R.id.rv_integral)
        rvPaths.layoutManager = LinearLayoutManager(context)
        mAdapter = IntegralAdapter(R.layout.integral_item)
        rvPaths.adapter = mAdapter

        initLoadMore()

        mViewModel.integralData.observe(viewLifecycleOwner, Observer {
            if (it.code == "00000") {
                val integrals = it.data
                if (mViewModel.integralPage == 1) {
                    // On page 1, a missing or empty data list shows
                    // the empty view instead of the list.
                    if (integrals != null && integrals.size > 0) {
                        requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.GONE
                        mAdapter.setList(integrals)
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.VISIBLE
                    }
                } else {
                    // Later pages only append, and a null list appends nothing.
                    if (integrals != null) {
                        mAdapter.addData(integrals)
                    }
                }

                // A non-empty page lets load-more fire again, while an empty or null one ends
                // paging.
                if (integrals != null && integrals.size > 0) {
                    mAdapter.loadMoreModule.loadMoreComplete()
                } else {
                    mAdapter.loadMoreModule.loadMoreEnd()//没数据结束加载
                }
                // The page counter advances even on an empty page: page 1 with 10 items becomes 2,
                // and then an empty page 2 ends paging and becomes 3.
                mViewModel.integralPage = mViewModel.integralPage + 1
            } else {
                // On failure integralPage is not advanced, so the next response is handled as the
                // same page.
                mAdapter.loadMoreModule.loadMoreFail()
                showToast(it.msg)
            }

        })


        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            NavigationHelper.nav(this).popBackStack()
        }
    }

    override fun onStart() {
        super.onStart()
        // The icons are set again here, because onStop turns them back on.
        StatusBarUtil.setStatusBarDarkIcon(requireActivity(), false)
    }

    override fun onStop() {
        super.onStop()
        // Dark icons are restored for whatever screen shows next.
        StatusBarUtil.setStatusBarDarkIcon(requireActivity(), true)
    }


    private fun initLoadMore() {
        mAdapter.loadMoreModule.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                mViewModel.loadIntegral(false)
            }
        })
        // Load-more fires on its own as the list end is reached, even when the items do not fill
        // the screen.
        mAdapter.loadMoreModule.isAutoLoadMore = true
        mAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
    }
}
