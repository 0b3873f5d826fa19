/*
 * A paged list of delivery addresses with an empty state, pull-to-refresh and load-more. Every
 * request goes through AddressViewModel.loadAddresses: true for the first load, for refresh and
 * for re-showing; false for load-more. A single addressListLiveData observer handles every reply.
 * It replaces the list when pageNum is 1 and appends otherwise, then advances pageNum. The
 * toolbar's right text opens EditAddressFragment with type "0". Tapping an item's child view opens
 * it with type "1" and that address. When the fragment is opened with canCallBack, tapping an item
 * posts that address on the EventBus and pops back.
 */
package com.welvario.app.ui.fragment.mine

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.AddressBean
import com.welvario.app.ui.adapter.AddressAdapter
import app.util.NavigationHelper
import app.util.observeFresh
import account.AddressViewModel
import org.greenrobot.eventbus.EventBus

class AddressFragment : BaseFragment<AddressViewModel>() {

    /**
     * Read from the arguments in initView. It stays false when there are no arguments or no key,
     * and then tapping an item does nothing.
     */
    private var canCallBack = false
    lateinit var mAdapter: AddressAdapter
    /**
     * Holds the same items as the adapter, so click positions index the right address. It is
     * assigned from a non-empty page-1 reply, and later pages are appended to it.
     */
    lateinit var mList: ArrayList<AddressBean>

    override fun layoutId(): Int {
        return R.layout.fragment_address
    }

    override fun initView(rootView: View) {
        val args = arguments
        if (args != null) {
            canCallBack = args.getBoolean("canCallBack", false)
        }

        requireView().findViewById<Toolbar>(R.id.toolbar)
        val toolbarTitle: TextView = requireView().findViewById(R.id.toolbar_title)
        toolbarTitle.text = "收货地址"
        val toolbarRight: TextView = requireView().findViewById(R.id.toolbar_right)
        toolbarRight.visibility = View.VISIBLE
        val toolbarRightText: TextView = requireView().findViewById(R.id.toolbar_right)
        toolbarRightText.text = "新增地址"

        requireView().findViewById<TextView>(R.id.toolbar_right).setOnClickListener {
            val bundle = Bundle()
            bundle.putString("type", "0")
            NavigationHelper.navigate(NavigationHelper.findNavController(this@AddressFragment), R.id.action_to_EditAddressFragment, bundle)
        }

        requireView().findViewById<TextView>(R.id.tv_content).text = "您还没有收货地址哦～"
        requireView().findViewById<ImageView>(R.id.iv_empty_icon).setImageResource(R.mipmap.address_empty_icon)
        initRecyclerView(rootView)
        initRefresh()
        initLoadMore()
    }

    private fun initRecyclerView(view: View) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_address)
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = AddressAdapter(R.layout.address_item)
        recyclerView.adapter = mAdapter
        // The dialog is closed by the addressListLiveData observer when the reply arrives.
        showLoadingDialog()
        mViewModel.loadAddresses(true)

        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            val bundle = Bundle()
            bundle.putString("type", "1")
            bundle.putParcelable("AddressBean", mList[position])
            NavigationHelper.navigate(NavigationHelper.findNavController(this@AddressFragment), R.id.action_to_EditAddressFragment, bundle)
        }

        mAdapter.setOnItemClickListener { adapter, view, pos ->
            if (canCallBack){
                EventBus.getDefault().post(mList[pos])
                NavigationHelper.findNavController(this@AddressFragment).popBackStack()
            }
        }

        // Every reply, success or failure, first closes the dialog, ends the refresh animation and
        // re-enables load-more, which resetPaging had switched off.
        mViewModel.addressListLiveData.observeFresh(viewLifecycleOwner) {
            dismissLoadingDialog()
            requireView().findViewById<SmartRefreshLayout>(R.id.swipeLayout).finishRefresh()
            mAdapter.loadMoreModule.isEnableLoadMore = true
            if (it.code == "00000") {
                // pageNum is tested before it is incremented below. For example, the first reply
                // at page 1 sets the list and moves to 2; the next load-more reply appends and
                // moves to 3.
                if (mViewModel.pageNum == 1) {
                    if (it.data!!.size > 0) {
                        requireView().findViewById<SmartRefreshLayout>(R.id.swipeLayout).visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.GONE

                        mAdapter.setList(it.data)
                        mList = it.data
                    } else {
                        // An empty first page hides the list and shows the empty view.
                        requireView().findViewById<SmartRefreshLayout>(R.id.swipeLayout).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.VISIBLE
                    }
                } else {
                    mAdapter.addData(it.data!!)
                    mList.addAll(it.data)
                }
                // Only an empty reply ends load-more. Any non-empty page, even a short one, marks
                // the load complete, so another page can still be requested.
                if (it.data.size <= 0) {
                    mAdapter.loadMoreModule.loadMoreEnd()
                } else {
                    mAdapter.loadMoreModule.loadMoreComplete()
                }
                // Advances after every successful reply, including an empty one. On failure it
                // stays unchanged.
                mViewModel.pageNum ++
            } else {
                mAdapter.loadMoreModule.loadMoreFail()
                showToast(it.msg)
            }
        }
    }

    private fun initLoadMore() {
        // fetch the next page on load-more
        mAdapter.loadMoreModule.setOnLoadMoreListener {
            mViewModel.loadAddresses(false)
        }

        // Together these let load-more fire automatically, even when the first page does not fill
        // the screen.
        mAdapter.loadMoreModule.isAutoLoadMore = true
        mAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true

    }

    private fun initRefresh() {
        // pull-to-refresh reloads the list
        requireView().findViewById<SmartRefreshLayout>(R.id.swipeLayout).setOnRefreshListener { refreshLayout ->
            resetPaging()
        }
    }

    private fun resetPaging() {
        // Load-more is switched off while the refresh is in flight, so a next-page request can't
        // interleave with the reload. The observer switches it back on.
        mAdapter.loadMoreModule.isEnableLoadMore = false
        mViewModel.loadAddresses(true)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Calls loadAddresses(true) each time the fragment is un-hidden. Unlike resetPaging, it
        // shows no dialog and leaves load-more enabled.
        if (!hidden) {
            mViewModel.loadAddresses(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
