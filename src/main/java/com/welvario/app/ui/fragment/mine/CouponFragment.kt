/*
 * Shows the user's coupons in three status tabs, loading them page by page. Choosing a tab sets
 * the view model's status from the tab position and asks for a fresh load. Results come back
 * through couponData: page 1 replaces the list, and later pages append to it. The page counter
 * goes up after each successful response. mList mirrors the adapter's data in the same order, so a
 * tapped row's routeCode can be found by its position. The toolbar's right button opens a confirm
 * popup with the usage rules.
 */
package com.welvario.app.ui.fragment.mine

import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.tabs.TabLayout
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.CouponBean
import com.welvario.app.ui.adapter.CouponAdapter

import account.UserCenterViewModel

import app.util.jumpByBanner
import app.util.observeFresh

import com.lxj.xpopup.XPopup

import kotlinx.android.synthetic.main.fragment_coupon.*

class CouponFragment : BaseFragment<UserCenterViewModel>(), TabLayout.OnTabSelectedListener {

    private lateinit var mAdapter: CouponAdapter
    private var prodId: Int = 0
    private var skuId: Int = 0
    private var canCallBack: Boolean = false
    // Set only from a non-empty page-1 response, and extended on later pages in the same order as
    // the adapter, so its indices match adapter positions.
    private lateinit var mList: ArrayList<CouponBean>
    // Zero-based tab position; the status sent to the view model is this plus one.
    private var tabIndex = 0
    private var enterType: String = "1"

    private var orderType: String = "1"
    private var placeOrderType: Int = 1
    private var prodType: Int = 1
    private var count: Int = 1
    private var idList = arrayListOf<Int>()

    // Positions 0, 1 and 2 of these titles become status "1", "2" and "3" in setupTabs and
    // onTabSelected.
    private var tabTitles: ArrayList<String> = arrayListOf("未使用", "已使用", "已失效")

    override fun layoutId(): Int = R.layout.fragment_coupon

    override fun initView(rootView: View) {
        toolbar.apply {
            toolbar_title.text = "我的优惠券"
            toolbar_right.text = "使用说明"
            toolbar_right.visibility = View.VISIBLE
            toolbar_right.setTextColor(resources.getColor(R.color.cl_33))
        }

        tv_content.text = "暂无可用优惠券～"
        iv_empty_icon.setImageResource(R.mipmap.coupon_empty_icon)

        // The string, int and boolean reads fall back to the given default when the key is absent;
        // for example, a missing "count" leaves 1.
        arguments?.apply {
            enterType = getString("enterType", "1")
            orderType = getString("orderType", "1")
            placeOrderType = getInt("placeOrderType", 1)
            prodType = getInt("prodType", 1)
            count = getInt("count", 1)
            prodId = getInt("prodId", 0)
            skuId = getInt("skuId", 0)
            idList = getIntegerArrayList("idList")!!
            canCallBack = getBoolean("canCallBack", false)
        }

        toolbar_right.setOnClickListener {
            // Per the XPopup asConfirm parameters, the empty cancel text and the true flag hide
            // the cancel button, and the rules are shown in the custom coupon_use_instruction
            // layout.
            XPopup.Builder(context).isDestroyOnDismiss(true)
                .asConfirm(
                    "使用说明",
                    "1、一笔订单，同品类优惠券，通用券，红包券分别可以使用一张。\n" +
                            "2、仅适用于专题的品类券不可跨平台使用。\n" +
                            "3、个性化定制方案不可使用优惠券，只能使用红包券。\n" +
                            "4、保价运费不参与订单优惠。\n" +
                            "5、优惠券金额大于订单应付 ，差额不予退回。\n" +
                            "6、订单付款后退款，优惠券不予退回。\n" +
                            "7、如果因出现技术故障/人为失误原因，错发优惠券。平台有权收回优惠券，并取消已生成的订单。",
                    "",
                    "确认",
                    InstructionDismissListener, null, true,
                    R.layout.coupon_use_instruction
                )
                .show()
        }

        setupTabs()
        rv_coupon.layoutManager = LinearLayoutManager(context)
        mAdapter = CouponAdapter(R.layout.coupon_item)
        rv_coupon.adapter = mAdapter
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.ll_use_rule -> {
                    // Comparing with true makes a null flag count as collapsed, so null or false
                    // becomes true and true becomes false.
                    mAdapter.getItem(position).isShowDescribe =
                        mAdapter.getItem(position).isShowDescribe != true
                    // Redraws every row so the toggled rule text shows or hides.
                    mAdapter.notifyDataSetChanged()
                }
                R.id.coupon_item_use -> {
                    // The route comes from mList at the tapped position, which lines up with the
                    // adapter row.
                    jumpByBanner(
                        this@CouponFragment,
                        "",
                        "",
                        mList[position].routeCode
                    )
                }
            }
        }

        setupLoadMore()

        mViewModel.couponData.observeFresh(viewLifecycleOwner, Observer {
            dismissLoadingDialog()
            if (it.code == "00000") {
                it.data.let { it1 ->
                    if (it1 != null) {
                        // The first page replaces whatever the previous tab showed; any other page
                        // is appended.
                        if (mViewModel.couponPage == 1) {
                            if (it1.size > 0) {
                                ll_empty_view.visibility = View.GONE
                                rv_coupon.visibility = View.VISIBLE
                                for (couponBean in it1) {
                                    // New items start with their rule text collapsed.
                                    couponBean.isShowDescribe = false
                                }
                                mAdapter.setList(it1)
                                mList = it1
                            } else {
                                // An empty first page hides the list and shows the tab-specific
                                // empty text.
                                ll_empty_view.visibility = View.VISIBLE
                                rv_coupon.visibility = View.GONE
                            }
                        } else {
                            for (couponBean in it1) {
                                couponBean.isShowDescribe = false
                            }
                            mAdapter.addData(it1)
                            mList.addAll(it1)
                        }
                    }
                }

                // An empty page ends load-more; a null or non-empty page only completes this
                // round.
                if (it.data != null && it.data.size <= 0) {
                    mAdapter.loadMoreModule.loadMoreEnd()
                } else {
                    mAdapter.loadMoreModule.loadMoreComplete()
                }
                // Advanced after every successful response, even an empty one.
                mViewModel.couponPage = mViewModel.couponPage + 1

            } else {
                // A failure code marks load-more as failed, so the user can retry, and shows the
                // server message.
                mAdapter.loadMoreModule.loadMoreFail()
                showToast(it.msg)
            }
        })
    }

    /**
     * 加载更多
     */
    private fun setupLoadMore() {
        mAdapter.loadMoreModule.setOnLoadMoreListener {
            // Passes false for the next page, whereas tab loads pass true.
            mViewModel.loadCouponsByStatus(false)
        }
        mAdapter.loadMoreModule.isAutoLoadMore = true
        // Load-more may fire even when the first page does not fill the screen.
        mAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
    }

    private fun setupTabs() {
        coupon_tab.setTabTextColors(
            ContextCompat.getColor(requireActivity(), R.color.cl_99),
            ContextCompat.getColor(
                requireActivity(),
                R.color.cl_33
            )
        )
        coupon_tab.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.white))
        coupon_tab.setSelectedTabIndicatorColor(ContextCompat.getColor(requireActivity(), R.color.cl_33))

        for (title in tabTitles) {
            coupon_tab.addTab(coupon_tab.newTab().setText(title))
        }
        coupon_tab.addOnTabSelectedListener(this)
        // The first tab added is already selected before the listener is registered, so this
        // select only reaches the empty onTabReselected; the next three lines therefore run the
        // initial load themselves.
        coupon_tab.getTabAt(tabIndex)!!.select()
        mViewModel.status = (tabIndex + 1).toString()
        showLoadingDialog()
        mViewModel.loadCouponsByStatus(true)
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // Hidden until the new tab's first page decides whether the list is empty.
        ll_empty_view.visibility = View.GONE
        when (tab!!.position) {
            0 -> {
                tv_content.text = "暂无可用优惠券～"
            }
            1 -> {
                tv_content.text = "暂无已用优惠券～"
            }
            else -> {
                tv_content.text = "暂无失效优惠券～"
            }
        }
        tabIndex = tab.position
        // For example, the third tab (position 2) sends status "3".
        mViewModel.status = (tabIndex + 1).toString()
        showLoadingDialog()
        mViewModel.loadCouponsByStatus(true)
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
