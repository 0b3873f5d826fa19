/*
 * Shows a paged list of customization plans that either opens a plan's detail screen or, in
 * selection mode, posts the tapped plan on EventBus and pops back. initView reads the arguments,
 * builds the list, requests the first page and observes two results from the view model. Page
 * results fill or extend dataList and advance customizationPage, while delete results remove the
 * plans queued in pendingDeletes. Pull-to-refresh, load-more and the "updateCustomizationInfo" bus
 * message all call loadCustomizations, and EventBus registration lasts from initView until
 * onDestroy.
 */
package com.welvario.app.ui.fragment.mine

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.CustomizationBean
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.adapter.CustomizationAdapter
import com.welvario.app.view.SlideRecyclerView

import kotlinx.android.synthetic.main.fragment_customization.*
import app.util.NavigationHelper
import app.util.observeFresh
import account.UserCenterViewModel

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import org.greenrobot.eventbus.ThreadMode

class CustomizationFragment : BaseFragment<UserCenterViewModel>() {
    /**
     * True makes a tap open the detail screen; false means selection mode, which also controls
     * whether onDetach restores back interception.
     */
    private var enterDetail = true
    /**
     * Copied into mViewModel.type before the first load; stays 2 unless the arguments give another
     * value.
     */
    private var type = 2

    override fun layoutId(): Int {
        return R.layout.fragment_customization
    }

    /**
     * Mirrors the adapter rows so click handlers can look up plans by position; page 1 replaces it
     * and later pages append to it.
     */
    private var dataList = arrayListOf<CustomizationBean>()

    /**
     * Queue of plans whose delete requests are still outstanding, in tap order.
     */
    private val pendingDeletes = mutableListOf<CustomizationBean>()

    private lateinit var adapter: CustomizationAdapter

    override fun initView(rootView: View) {
        // The guard matters because EventBus rejects registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        requireView().findViewById<TextView>(R.id.toolbar_title).text = "定制方案"
        requireView().findViewById<TextView>(R.id.tv_content).text = "没有方案，去定制您专属的婚戒吧"
        requireView().findViewById<TextView>(R.id.tv_go_home).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_go_home).text = "去定制"
        requireView().findViewById<ImageView>(R.id.iv_empty_icon).setImageResource(R.mipmap.order_empty_icon)
        requireView().findViewById<TextView>(R.id.tv_go_home).setOnClickListener {
            // Clearing the task restarts MainActivity with index 0.
            startActivity(Intent().setClass(requireActivity(), MainActivity::class.java)
                .putExtra("index", 0).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        if (arguments != null) {
            enterDetail = requireArguments().getBoolean("isEnterDetail", true)
            type = requireArguments().getInt("type", 2)
        }
        val recyclerView = rootView.findViewById<SlideRecyclerView>(R.id.rv_customization)
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = CustomizationAdapter(R.layout.customization_item)
        recyclerView.adapter = adapter
        // Dismissed by the first customizationData emission, whether it succeeds or fails.
        showLoadingDialog()
        mViewModel.type = type
        mViewModel.loadCustomizations(true)
        adapter.setOnItemClickListener { _, _, position ->
            if (enterDetail) {
                val controller = NavigationHelper.findNavController(this@CustomizationFragment)
                val bundle = Bundle()
                bundle.putInt("id", dataList[position].id)
                // A DIY plan is sent as "2"; any other plan is sent as "1".
                bundle.putString("customizationType", if (dataList[position].isDiy) "2" else "1")
                bundle.putString("type", "2")
                NavigationHelper.navigateAction(controller, R.id.action_to_CustomizationDetailFragment, bundle)
            } else {
                // Opened for selection: hand the chosen plan back to the previous screen
                EventBus.getDefault().post(dataList[position])
                NavigationHelper.findNavController(this@CustomizationFragment).popBackStack()
            }
        }
        adapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.item_delete -> {
                    // Remembered so the row can be removed once the delete succeeds
                    pendingDeletes.add(dataList[position])
                    // The view model holds a single id, so each delete uses the id set just before
                    // the call.
                    mViewModel.id = dataList[position].id
                    mViewModel.deleteCollection()
                }
            }
        }
        initRefresh()
        initLoadMore()
        mViewModel.customizationData.observeFresh(viewLifecycleOwner) {
            dismissLoadingDialog()
            srl_customization.finishRefresh()
            // Turns load-more back on after loadFirstPage turned it off for the refresh.
            adapter.loadMoreModule.isEnableLoadMore = true
            // "00000" counts as success; any other code marks load-more as failed and shows the
            // message.
            if (it.code == "00000") {
                // While the page counter is 1, the result replaces the list; an empty first page
                // shows the empty view and leaves dataList as it was.
                if (mViewModel.customizationPage == 1) {
                    if (it.data!!.isNotEmpty()) {
                        srl_customization.visibility = View.VISIBLE
                        ll_empty_view.visibility = View.GONE
                        adapter.setList(it.data!!)
                        dataList = it.data!!
                    } else {
                        srl_customization.visibility = View.GONE
                        ll_empty_view.visibility = View.VISIBLE
                    }
                } else {
                    adapter.addData(it.data!!)
                    dataList.addAll(it.data!!)
                }
                // An empty page stops further load-more requests, but the page counter still
                // advances below.
                if (it.data!!.isEmpty())
                    adapter.loadMoreModule.loadMoreEnd()
                else
                    adapter.loadMoreModule.loadMoreComplete()
                // For example, after the first page succeeds the counter becomes 2, so the next
                // result is appended.
                mViewModel.customizationPage++
            } else {
                adapter.loadMoreModule.loadMoreFail()
                showToast(it.msg)
            }
        }
        mViewModel.deleteResult.observeFresh(viewLifecycleOwner) {
            // Dequeued on failure too, so the next result still pairs with the next pending plan.
            val removed = pendingDeletes.removeFirstOrNull()
            if (it.code == "00000") {
                // Each result belongs to the oldest pending delete, so the plan captured at that
                // tap is removed by identity rather than by a shared index.
                if (removed != null) dataList.remove(removed)
                // Once the last row is gone, the list is hidden and the empty view is shown.
                if (dataList.size > 0) {
                    adapter.setList(dataList)
                } else {
                    srl_customization.visibility = View.GONE
                    ll_empty_view.visibility = View.VISIBLE
                }
            } else showToast(it.msg)
        }
    }

    private fun initLoadMore() {
        adapter.loadMoreModule.setOnLoadMoreListener {
            mViewModel.loadCustomizations(false)
        }
        adapter.loadMoreModule.isAutoLoadMore = true
        // Allows load-more to fire even when the first page does not fill the screen.
        adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
    }

    private fun initRefresh() {
        srl_customization.setOnRefreshListener { loadFirstPage() }
    }

    private fun loadFirstPage() {
        // Off while refreshing so a load-more cannot run beside the first-page request.
        adapter.loadMoreModule.isEnableLoadMore = false
        mViewModel.loadCustomizations(true)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MainActivity) {
            // Back interception stays off while this fragment is attached to MainActivity.
            context.setBackInterceptEnabled(false)
        }
    }

    public override fun onDetach() {
        super.onDetach()
        // Restored only in selection mode; in detail mode it stays off.
        if (activity is MainActivity && !enterDetail)
            (activity as MainActivity).setBackInterceptEnabled(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posted before unregistering, so other subscribers can refresh once this list is gone.
        EventBus.getDefault().post("refreshUserAndService")
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread. Only "updateCustomizationInfo" triggers a first-page reload, and only
     * while the list is shown (resumed): a list shown again loads its first page in initView.
     * Other strings are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onGetMessage(msg: String) {
        when (msg) {
            "updateCustomizationInfo" -> if (isResumed) {
                mViewModel.loadCustomizations(true)
            }
        }
    }
}
