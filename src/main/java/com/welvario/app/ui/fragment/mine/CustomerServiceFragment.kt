/*
 * Shows a paged list of after-sales items inside a pull-to-refresh layout, with an empty-state
 * view and a toolbar action that opens customer service. initView wires the list and adapter,
 * shows a loading dialog and requests the first page. It then registers refresh and load-more
 * listeners, both of which call the view model's loadServices. Every result comes back through
 * serviceLive, whose observer replaces or appends rows depending on the view model's page and then
 * advances it. adviserLive responses only store a wechat account or toast the error.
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
import com.lxj.xpopup.impl.ConfirmPopupView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import app.util.openCustomerService
import account.OrderViewModel
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.ui.adapter.CustomerServiceAdapter

class CustomerServiceFragment : BaseFragment<OrderViewModel>() {
    private var confirmPopup: ConfirmPopupView? = null

    private lateinit var adapter: CustomerServiceAdapter
    private var wechatAccount: String? = ""

    override fun layoutId(): Int {
        return R.layout.fragment_customer_service
    }

    override fun initView(rootView: View) {
        requireView().findViewById<Toolbar>(R.id.toolbar).apply {
            requireView().findViewById<TextView>(R.id.toolbar_title).text = "售后"
            requireView().findViewById<TextView>(R.id.toolbar_right).visibility = View.VISIBLE

            requireView().findViewById<TextView>(R.id.toolbar_right).text = "咨询顾问"
            requireView().findViewById<TextView>(R.id.toolbar_right)
                .setTextColor(resources.getColor(R.color.cl_33))
            requireView().findViewById<TextView>(R.id.toolbar_right).setOnClickListener {
                openCustomerService()
            }
        }
        requireView().findViewById<TextView>(R.id.tv_content).text = "暂无售后"
        (requireView().findViewById<ImageView>(R.id.iv_empty_icon)).setImageResource(R.mipmap.order_empty_icon)
        rootView.findViewById<RecyclerView>(R.id.rv_customer_service).apply {
            layoutManager = LinearLayoutManager(this@CustomerServiceFragment.context)
            // Inside apply, adapter names the RecyclerView's property, so also copies the instance
            // into the lateinit field that the observer and initLoadMore use; initLoadMore must
            // run after this line or the field access throws.
            adapter = CustomerServiceAdapter(R.layout.customer_service_item).also {
                this@CustomerServiceFragment.adapter = it
            }
        }


        // The observer below dismisses this dialog on every response, success or failure.
        showLoadingDialog()

        mViewModel.loadServices(true)
        initRefresh()
        initLoadMore()

        mViewModel.serviceLive.observe(viewLifecycleOwner, Observer {
            dismissLoadingDialog()

            // finishes the pull-to-refresh animation
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_customer_service).finishRefresh()
            // Turns load-more back on after loadFirstPage disabled it for a refresh.
            adapter.loadMoreModule.isEnableLoadMore = true

            // Any code other than this one goes to the failure branch.
            if (it.code == "00000") {

                // Page 1 replaces the whole list; an empty first page hides the list and shows the
                // empty view instead. data!! throws if a successful first page has null data.
                if (mViewModel?.page == 1) {
                    if (it.data!!.size > 0) {
                        requireView().findViewById<SmartRefreshLayout>(R.id.srl_customer_service).visibility =
                            View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility =
                            View.GONE
                        adapter.setList(it.data!!)
                    } else {
                        requireView().findViewById<SmartRefreshLayout>(R.id.srl_customer_service).visibility =
                            View.GONE
                        requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility =
                            View.VISIBLE
                    }
                } else {
                    // Later pages are appended only when data is present.
                    if (it?.data != null) {
                        adapter?.addData(it?.data!!)
                    }

                }

                // load-more: complete when data arrived, otherwise end
                if (it?.data != null && it?.data?.size!! > 0) {
                    adapter?.loadMoreModule?.loadMoreComplete()
                } else {
                    adapter?.loadMoreModule?.loadMoreEnd()
                }

                // Incremented only on success, so a failed load-more leaves page unchanged for the
                // next attempt.
                mViewModel.page++
            } else {
                // load-more failed
                adapter.loadMoreModule.loadMoreFail()
                showToast(it.msg)
            }

        })

        mViewModel.adviserLive.observe(viewLifecycleOwner, Observer {
            if (it.code == "00000") {
                if (it.data != null) {
                    wechatAccount = it.data?.wechatAccount
                }
            } else {
                showToast(it.msg)
            }

        })
    }

    private fun initRefresh() {
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_customer_service)
            .setOnRefreshListener {
                loadFirstPage()
            }
    }

    private fun loadFirstPage() {
        // Disabled so a load-more cannot start while the refresh is pending; the serviceLive
        // observer re-enables it.
        adapter?.loadMoreModule?.isEnableLoadMore = false
        mViewModel.loadServices(true)
    }


    private fun initLoadMore() {
        adapter.loadMoreModule.setOnLoadMoreListener {
            mViewModel.loadServices(false)
        }
        // Loads automatically at the list's end, even when the first page does not fill the
        // screen.
        adapter.loadMoreModule.isAutoLoadMore = true
        adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
    }

    private fun openCustomerService() {
        // Resolves to the imported four-argument openCustomerService, not this parameterless one,
        // so it does not recurse.
        openCustomerService(requireActivity(), "service", "售后", null)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
