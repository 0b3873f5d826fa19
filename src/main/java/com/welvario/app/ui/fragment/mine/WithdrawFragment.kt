/*
 * Lists the user's withdrawal accounts and lets the user select one, delete a row through a
 * confirm popup, or start a withdrawal from the selected row. loadWithdrawList feeds the
 * withdrawListLiveData observer, which redraws the list and clears the selection. A successful
 * updateResultLiveData result reloads the list, and a successful deleteResultLiveData result turns
 * withdrawals off and opens the detail screen. selectedPosition and canWithdraw are shared by the
 * item click handler, the confirm button and onHiddenChanged, which decide the button colour and
 * whether a withdrawal may start.
 */
package com.welvario.app.ui.fragment.mine

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.impl.ConfirmPopupView
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.lxj.xpopup.interfaces.XPopupCallback
import app.util.NavigationHelper
import app.util.observeFresh
import app.util.trackTalkingDataEvent
import account.WithdrawAccountViewModel
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.WithdrawBean
import com.welvario.app.ui.adapter.WithdrawAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WithdrawFragment : BaseFragment<WithdrawAccountViewModel>() {

    /**
     * Holds the list from the last successful load, so indexes here match adapter positions. The
     * adapter list is filled with these same WithdrawBean objects, so changing isSelect here is
     * what the adapter redraws.
     */
    private var accounts = ArrayList<WithdrawBean>()
    private lateinit var mAdapter: WithdrawAdapter
    /**
     * -1 means nothing is selected. It is reset to -1 after every successful load and every
     * successful update, because old positions may point at a different account.
     */
    private var selectedPosition = -1
    /**
     * Only ever set to false, after a successful withdraw result. From then on the confirm button
     * ignores taps for the rest of this fragment's life.
     */
    private var canWithdraw = true

    override fun layoutId(): Int {
        return R.layout.fragment_withdraw
    }

    override fun initView(rootView: View) {
        // The view is made again on coming back from a screen this one opened, while the fragment
        // stays registered until onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)

        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        requireView().findViewById<TextView>(R.id.toolbar_title).text = "提现"
        requireView().findViewById<TextView>(R.id.toolbar_right).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.toolbar_right).text = "提现明细"
        requireView().findViewById<TextView>(R.id.toolbar_right).setTextColor(toolbar.resources.getColor(R.color.cl_33))
        requireView().findViewById<TextView>(R.id.toolbar_right).setOnClickListener {
            NavigationHelper.navigate(NavigationHelper.nav(this), R.id.action_to_WithdrawDetailFragment)
        }

        mAdapter = WithdrawAdapter(R.layout.withdraw_item)
        rootView.findViewById<RecyclerView>(R.id.rv_account).apply {
            layoutManager = LinearLayoutManager(this@WithdrawFragment.context)
            adapter = mAdapter
        }

        showLoadingDialog()
        mViewModel.loadWithdrawList()

        // 观察结果
        mViewModel.withdrawListLiveData.observe(viewLifecycleOwner, { result ->
            dismissLoadingDialog()
            if (result.code == "00000") {
                val list = ArrayList<WithdrawBean>()
                // The !! throws if a success code arrives with null data.
                accounts = result.data!!
                if (accounts.size > 0) {
                    requireView().findViewById<TextView>(R.id.confirm_withdraw).visibility =
                        View.VISIBLE
                    for (account in accounts) {
                        account.isSelect = false
                        list.add(account)
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.confirm_withdraw).visibility =
                        View.GONE
                }
                mAdapter.setList(list)
                selectedPosition = -1
                requireView().findViewById<TextView>(R.id.confirm_withdraw)
                    .setBackgroundColor(resources.getColor(R.color.cl_dcdee5))
            } else {
                showToast(result.msg)
            }
        })

        mViewModel.updateResultLiveData.observe(viewLifecycleOwner, { result ->
            if (result.code == "00000") {
                showToast("删除成功")
                selectedPosition = -1;
                requireView().findViewById<TextView>(R.id.confirm_withdraw)
                    .setBackgroundColor(resources.getColor(R.color.cl_dcdee5))
                // No dismissLoadingDialog on success: the dialog stays up through the reload and
                // is dismissed by the list observer.
                mViewModel.loadWithdrawList()
            } else {
                dismissLoadingDialog()
                showToast(result.msg)
            }
        })

        // 提现结果
        mViewModel.deleteResultLiveData.observeFresh(viewLifecycleOwner, { result ->
            dismissLoadingDialog()
            if (result.code == "00000") {
                canWithdraw = false
                NavigationHelper.navigate(NavigationHelper.nav(this), R.id.action_to_WithdrawDetailFragment)
            } else {
                showToast(result.msg)
            }
        })

        bindClickListeners()
    }

    private fun bindClickListeners() {
        // For example, with nothing selected, tapping row 2 darkens the button, sets
        // accounts[2].isSelect and clears all others. Tapping row 2 again does nothing. Tapping
        // row 0 later moves the mark without touching the colour, which is already dark.
        mAdapter.setOnItemClickListener { _, _, position ->
            if (selectedPosition == -1) {
                requireView().findViewById<TextView>(R.id.confirm_withdraw)
                    .setBackgroundColor(resources.getColor(R.color.cl_2f2d3a))
            }
            if (selectedPosition != position) {
                var index = 0
                for (account in accounts) {
                    if (index == position) {
                        account.isSelect = true
                        selectedPosition = position;
                    } else {
                        account.isSelect = false
                    }
                    index++
                }
                mAdapter.notifyDataSetChanged()
            }
        }

        mAdapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.delete_account -> {
                    // Deletes the tapped row's account, which need not be the selected one.
                    showConfirmPopup(1, "账号删除确认", "是否删除选中的支付宝账号", "删除", position)
                }
            }
        }

        requireView().findViewById<LinearLayout>(R.id.ll_add_account).setOnClickListener {
            NavigationHelper.navigate(NavigationHelper.nav(this), R.id.action_to_AddAccountFragment)
        }

        requireView().findViewById<TextView>(R.id.confirm_withdraw).setOnClickListener {
            // Taps are ignored until a row is selected, and permanently after a withdrawal has
            // succeeded.
            if (selectedPosition == -1 || !canWithdraw) return@setOnClickListener
            showConfirmPopup(2, "提现确认", "确认提现后，预计最快3个工作日到账", "确定", selectedPosition)
        }
    }

    private fun deleteAccount(position: Int) {
        showLoadingDialog()
        // The view model's updateAccount sends this id with status 9, and its answer comes back on
        // updateResultLiveData.
        mViewModel.withdrawId = accounts[position].id
        mViewModel.status = 9
        mViewModel.updateAccount()
    }

    private fun requestWithdraw(position: Int) {
        showLoadingDialog()
        // The view model's deleteAccount sends this id, and its answer comes back on
        // deleteResultLiveData, whose observer disables further withdrawals.
        mViewModel.accountId = accounts[position].id
        mViewModel.deleteAccount()
    }

    private lateinit var popupView: ConfirmPopupView

    private fun showConfirmPopup(type: Int, title: String, content: String, confirmText: String, position: Int) {
        // onCreated styles the buttons through the popupView field, which is assigned here before
        // show() is called.
        popupView = XPopup.Builder(context).setPopupCallback(object : XPopupCallback {
            override fun onCreated(pv: BasePopupView) {
                popupView.cancelTextView.setTextColor(Color.parseColor("#999999"))
                popupView.confirmTextView.setTextColor(Color.parseColor("#333333"))
                popupView.titleTextView.paint.setFakeBoldText(true)
                popupView.confirmTextView.paint.setFakeBoldText(true)
            }

            override fun onBackPressed(popupView: BasePopupView): Boolean {
                return true
            }

            override fun onShow(popupView: BasePopupView) {
            }

            override fun onDismiss(popupView: BasePopupView) {
            }

            override fun beforeShow(popupView: BasePopupView) {
            }
        }).asConfirm(title, content, "取消", confirmText,
            object : OnConfirmListener {
                override fun onConfirm() {
                    // Type 1 deletes the row at position and type 2 withdraws from it. Any other
                    // type does nothing on confirm.
                    if (type == 1) {
                        deleteAccount(position)
                    } else if (type == 2) {
                        trackTalkingDataEvent(requireContext(), "提现-点击")
                        requestWithdraw(position)
                    }
                }

            }, null, false)
        popupView.show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(message: String) {
        // Any other string posted on the bus is ignored. This handler runs on the main thread
        // because of ThreadMode.MAIN.
        if (message == "refreshAccount") {
            showLoadingDialog()
            mViewModel.loadWithdrawList()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Being hidden and shown again does not rerun initView, so the button colour is rebuilt
        // here from state. After a successful withdrawal it stays grey even with a row selected.
        if (!hidden) {
            if (canWithdraw && selectedPosition != -1) {
                requireView().findViewById<TextView>(R.id.confirm_withdraw)
                    .setBackgroundColor(resources.getColor(R.color.cl_2f2d3a))
            } else {
                requireView().findViewById<TextView>(R.id.confirm_withdraw)
                    .setBackgroundColor(resources.getColor(R.color.cl_dcdee5))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the conditional register in initView.
        EventBus.getDefault().unregister(this)
    }
}
