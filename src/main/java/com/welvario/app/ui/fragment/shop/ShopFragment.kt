/*
 * Shows the shopping cart: goods from the server are split into a purchasable list and a lapsed
 * list, and the user can change quantities, delete rows, select rows and go on to order
 * confirmation. Taps set fields on the shared OrderViewModel (itemId, quantity, cartIds) and start
 * a request, and the results come back through LiveData observers registered in initView, which
 * update the list, the counters and the summary bar. selectedCount, totalCount and allSelected are
 * kept in step by hand across selection, quantity changes and deletions, and each successful
 * reload resets them. The cart reloads on resume, on pull-to-refresh, on a "refreshCart" EventBus
 * message and after lapsed goods are cleared.
 */
package com.welvario.app.ui.fragment.shop

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.GoodsBean
import com.welvario.app.ui.adapter.LoseShopAdapter
import com.welvario.app.ui.adapter.ShopAdapter
import com.welvario.app.view.SlideRecyclerView

import app.config.DiamondConfig
import app.order.viewmodel.OrderViewModel
import app.util.NavigationHelper
import app.util.TheiaStorage
import app.util.initOneClickLogin
import app.util.trackGrowingEvent
import app.util.trackTalkingDataEvent
import app.util.observeFresh

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import org.greenrobot.eventbus.ThreadMode

class ShopFragment : BaseFragment<OrderViewModel>() {

    /**
     * Mirrors the all-select icon. It becomes true only when selectedCount reaches list.size, and
     * any single deselect or reload sets it back to false.
     */
    private var allSelected = false
    /**
     * Read from the "showArrow" argument. It only controls whether the back arrow is visible.
     */
    private var showArrow = false
    /**
     * Number of checked rows in list. It is updated step by step rather than recounted, and reset
     * to 0 on each successful list load.
     */
    private var selectedCount = 0
    /**
     * Sum of count over the checked rows, shown in the pay button label. For example, checked rows
     * with counts 2 and 3 give 5.
     */
    private var totalCount = 0
    private lateinit var shopAdapter: ShopAdapter
    private lateinit var loseAdapter: LoseShopAdapter
    /**
     * Saved when the delete is requested and read when the remove result arrives. Delete taps in
     * between are ignored, so it still points at the same row.
     */
    private var deletePosition = 0
    /**
     * Set when a delete request starts and cleared when removeResult arrives, whatever its code.
     * While it is set, further delete taps are ignored.
     */
    private var deletePending = false
    /**
     * Does the same for quantity +/- taps and is cleared in the cartUpdateResult observer. This
     * stops a second request from overwriting quantity or clickPosition before the first result
     * arrives.
     */
    private var updatePending = false
    /**
     * Row of the quantity update in flight. It stays on that row because updatePending ignores
     * other +/- taps until the result comes back.
     */
    private var clickPosition = 0

    /**
     * Purchasable goods, in the order shopAdapter shows them. Positions from the adapter callbacks
     * index straight into this list, so the two must stay in the same order.
     */
    private var list = ArrayList<GoodsBean>()
    /**
     * Goods that failed the purchasable test. They are shown in the lapsed section.
     */
    private val loseList = ArrayList<GoodsBean>()

    /**
     * Sets up the views, both adapters, every result observer and every click listener. Any later
     * state change happens in these callbacks.
     */
    override fun initView(rootView: View) {
        // EventBus throws if the same subscriber registers twice, so the check keeps a repeated
        // initView from failing.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        // Both flags are cleared here so that taps are not blocked by a flag left set from an
        // earlier view.
        deletePending = false
        updatePending = false

        rootView.findViewById<TextView>(R.id.tv_content).text = "还没有购买过商品哟，快去看看吧～"
        rootView.findViewById<ImageView>(R.id.iv_empty_icon).setImageResource(R.mipmap.shop_empty_icon)

        arguments?.let {
            showArrow = it.getBoolean("showArrow", false)
        }
        if (showArrow) {
            rootView.findViewById<ImageView>(R.id.shop_arrow).visibility = View.VISIBLE
        }
        // Pops the back stack. If DiamondConfig.enablePay is set, one tracking event is sent and
        // the flag is cleared, so the event fires once for each time the flag is set.
        rootView.findViewById<ImageView>(R.id.shop_arrow).setOnClickListener {
            NavigationHelper.nav(this@ShopFragment).popBackStack()
            if (DiamondConfig.enablePay) {
                trackTalkingDataEvent(requireContext(), "购物车-曝光")
                DiamondConfig.enablePay = false
            }
        }

        val goodsRecyclerView = rootView.findViewById<SlideRecyclerView>(R.id.srv_goods)
        goodsRecyclerView.layoutManager = LinearLayoutManager(context)
        shopAdapter = ShopAdapter(R.layout.goods_item)
        shopAdapter.setHasStableIds(true)
        goodsRecyclerView.adapter = shopAdapter

        val loseRecyclerView = rootView.findViewById<RecyclerView>(R.id.srv_lose_goods)
        loseRecyclerView.layoutManager = LinearLayoutManager(context)
        loseAdapter = LoseShopAdapter(R.layout.lose_goods_item)
        loseAdapter.setHasStableIds(true)
        loseRecyclerView.adapter = loseAdapter

        // This dialog is dismissed by the goodsListResult observer once the first load returns.
        showLoadingDialog()
        setRefreshListener()

        // On code "00000", the selection counters and the summary bar (pay label, price, discount
        // row) are reset before the lists are rebuilt, because the new list starts with nothing
        // counted.
        mViewModel.goodsListResult.observe(viewLifecycleOwner, Observer {
            dismissLoadingDialog()
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_shop).finishRefresh()
            if (it.code == "00000") {
                selectedCount = 0
                totalCount = 0
                allSelected = false
                Glide.with(this@ShopFragment).load(R.mipmap.goods_unselect).into(requireView().findViewById<ImageView>(R.id.all_select_icon))
                requireView().findViewById<LinearLayout>(R.id.ll_preferential_price).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.shop_to_pay).text = "结算"
                requireView().findViewById<TextView>(R.id.shop_to_pay).setBackgroundColor(resources.getColor(R.color.cl_dcdee5))
                requireView().findViewById<TextView>(R.id.shop_real_price).text = "¥0"
                requireView().findViewById<TextView>(R.id.shop_real_price).setTextColor(resources.getColor(R.color.cl_2f2d3a))

                // Both lists are rebuilt from scratch. An item goes into list only if isSold and
                // stockIsEnough are both true, so an item that is sold but out of stock goes into
                // loseList.
                list.clear()
                loseList.clear()

                if (it.data!!.size > 0) {
                    requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.GONE
                    it.data?.forEach {
                        if (it.isSold && it.stockIsEnough) {
                            list.add(it)
                        } else {
                            loseList.add(it)
                        }
                    }
                    // The lapsed section and its count label are shown only when loseList is not
                    // empty.
                    if (loseList.size > 0) {
                        requireView().findViewById<ConstraintLayout>(R.id.cl_lose_goods).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.shop_lose_number).text = "失效商品 (${loseList.size})"
                    } else {
                        requireView().findViewById<ConstraintLayout>(R.id.cl_lose_goods).visibility = View.GONE
                    }
                } else {
                    // Empty data shows the empty view and hides the lapsed section.
                    requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.cl_lose_goods).visibility = View.GONE
                }
                shopAdapter.setList(list)
                loseAdapter.setList(loseList)
                // Load-more completes when data came back, and ends when data is empty or null.
                if (it!!.data != null && it!!.data!!.size > 0) {
                    shopAdapter.loadMoreModule.loadMoreComplete()
                } else {
                    shopAdapter.loadMoreModule.loadMoreEnd()
                }
            } else {
                // On any other code, load-more fails and the lapsed section is hidden. Codes "-2"
                // and "-1" also clear the stored token and start one-click login, and then the
                // message is shown as a toast.
                shopAdapter.loadMoreModule.loadMoreFail()
                requireView().findViewById<ConstraintLayout>(R.id.cl_lose_goods).visibility = View.GONE
                if (it.code == "-2" || it.code == "-1") {
                    TheiaStorage.setToken("")
                    initOneClickLogin(requireContext())
                }
                showToast(it.msg)
            }
        })

        // Shows shoppingCartAmount after a "¥" sign. A discount that is null, "" or "0" hides the
        // discount row and uses the cl_2f2d3a colour. Any other value, such as "12.5", shows the
        // row and uses the cl_ef4646 colour for the price.
        mViewModel.cartPriceResult.observe(viewLifecycleOwner, Observer {
            if (it.code == "00000" && it.data != null) {
                requireView().findViewById<TextView>(R.id.shop_real_price).text = "¥" + it!!.data!!.shoppingCartAmount
                if (it.data!!.shoppingCartDiscountAmount == null || it.data!!.shoppingCartDiscountAmount == "" || it.data!!.shoppingCartDiscountAmount == "0") {
                    requireView().findViewById<TextView>(R.id.shop_real_price).setTextColor(resources.getColor(R.color.cl_2f2d3a))
                    requireView().findViewById<LinearLayout>(R.id.ll_preferential_price).visibility = View.GONE
                } else {
                    requireView().findViewById<TextView>(R.id.shop_real_price).setTextColor(resources.getColor(R.color.cl_ef4646))
                    requireView().findViewById<LinearLayout>(R.id.ll_preferential_price).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.shop_preferential_price).text = it.data!!.shoppingCartDiscountAmount
                }

            } else {
                showToast(it.msg)
            }
        })

        mViewModel.removeResult.observeFresh(viewLifecycleOwner, Observer {
            // Cleared before the code is checked, so a failed delete does not block later delete
            // taps.
            deletePending = false
            if (it.code == "00000") {
                removeDeletedGoods()
            } else {
                showToast(it.msg)
            }
        })

        // Result of clearing the lapsed goods. On success, the cart reloads and the loading dialog
        // stays up until goodsListResult dismisses it. On failure, the dialog is dismissed here.
        mViewModel.confirmReceiptResult.observeFresh(viewLifecycleOwner, Observer {
            if (it.code == "00000") {
                showToast("删除成功")
                mViewModel.loadDiamonds(true)
            } else {
                dismissLoadingDialog()
                showToast(it.msg)
            }
        })

        // The quantity change reaches the UI only after the server succeeds. If the row is
        // checked, totalCount moves by the difference: with totalCount 5, a change from 2 to 3
        // gives 6, and the price is requested again for the checked ids.
        mViewModel.cartUpdateResult.observeFresh(viewLifecycleOwner, Observer {
            updatePending = false
            if (it.code == "00000") {
                var tvCount = shopAdapter.getViewByPosition(clickPosition, R.id.goods_number) as TextView
                // The old count is read from list before it is overwritten below, because the
                // difference depends on it.
                val originalCount = list[clickPosition].count
                val newCount = mViewModel.quantity
                if (list[clickPosition].isCheck) {
                    if (originalCount > newCount) {
                        totalCount -= (originalCount - newCount)
                    } else {
                        totalCount += (newCount - originalCount)
                    }
                    if (totalCount > 0) {
                        requireView().findViewById<TextView>(R.id.shop_to_pay).text = "结算($totalCount)"
                        requireView().findViewById<TextView>(R.id.shop_to_pay)
                            .setBackgroundColor(resources.getColor(R.color.cl_2f2d3a))
                    } else {
                        requireView().findViewById<TextView>(R.id.shop_to_pay).text =
                            "结算"
                        requireView().findViewById<TextView>(R.id.shop_to_pay)
                            .setBackgroundColor(resources.getColor(R.color.cl_dcdee5))
                    }
                    val cartIds = ArrayList<Int>()
                    list.forEach {
                        if (it.isCheck) {
                            cartIds.add(it.id)
                        }
                    }
                    mViewModel.cartIds = cartIds
                    mViewModel.loadCartPrice()
                }
                // The row label and the list count are updated whether or not the row is checked.
                // This happens last, after the difference has been applied to totalCount.
                tvCount.text = mViewModel.quantity.toString()
                list[clickPosition].count = mViewModel.quantity
            } else {
                showToast(it.msg)
            }
        })

        // Before navigating, sets both entry types to "1" and clears the stored diamond data. A
        // non-null diamondsResponse goes to the bare-diamond detail, a non-null
        // colorDiamondsResponse goes to the coloured-diamond detail, and otherwise routeCode picks
        // the screen.
        shopAdapter.setOnItemClickListener { adapter, _, position ->
            val diamond = list[position].diamondsResponse
            val colorDiamond = list[position].colorDiamondsResponse
            val routeCode = list[position].routeCode
            val prodId = list[position].prodId
            TheiaStorage.setDiamondEntryType("1")
            TheiaStorage.setPatternEntryType("1")
            TheiaStorage.setDiamondData(null)

            if (diamond != null) {
                val bundle = Bundle().apply {
                    putInt("id", prodId)
                }
                NavigationHelper.navigateAction(NavigationHelper.nav(this@ShopFragment),R.id.action_to_BareDiamondDetailFragment, bundle)
            } else if (colorDiamond != null) {
                val bundle = Bundle().apply {
                    putInt("id", prodId)
                }
                NavigationHelper.navigateAction(NavigationHelper.nav(this@ShopFragment),R.id.action_to_ColoredDiamondDetailFragment, bundle)
            } else {
                // Builds selectMap from prodSkuAttrMap as attrCode to attrValueCode. Route codes
                // 1016 and 10113 pass it as "codeBundle" with "prodId". Route code 1014 passes
                // only "id". Any other route code navigates nowhere.
                val bundle = Bundle()
                val map = HashMap<String, String>()
                list[position].prodSkuAttrMap?.forEach {
                    map[it.attrCode] = it.attrValueCode
                }
                bundle.putSerializable("selectMap", map)
                when (routeCode) {
                    1014 -> {
                        val bundle = Bundle().apply {
                            putInt("id", prodId)
                        }
                        NavigationHelper.navigateAction(NavigationHelper.nav(this@ShopFragment),R.id.action_to_BareDiamondDetailFragment, bundle)

                    }
                    1016 -> {
                        val bundle2 = Bundle().apply {
                            putInt("prodId", prodId)
                            putBundle("codeBundle", bundle)
                        }
                        NavigationHelper.navigateAction(NavigationHelper.nav(this@ShopFragment),R.id.action_to_DiamondPatternDetailFragment, bundle2)
                    }
                    10113 -> {
                        val bundle2 = Bundle().apply {
                            putInt("prodId", prodId)
                            putBundle("codeBundle", bundle)
                        }
                        NavigationHelper.navigateAction(NavigationHelper.nav(this@ShopFragment),R.id.action_to_GeneralDetailFragment, bundle2)
                    }
                }
            }

        }

        shopAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                // Reads the current count from the row's label and requests that count plus one,
                // so a label of "2" sends quantity 3. The label itself changes only when
                // cartUpdateResult reports success.
                R.id.goods_add -> {
                    if (updatePending) return@setOnItemChildClickListener
                    val tvCount = adapter.getViewByPosition(position, R.id.goods_number) as TextView
                    val currentCount = tvCount.text.toString().toInt()
                    val newCount = currentCount + 1
                    updatePending = true
                    clickPosition = position
                    mViewModel.quantity = newCount
                    mViewModel.itemId = list[position].id
                    mViewModel.updateCartQuantity()
                }

                R.id.goods_sub -> {
                    if (updatePending) return@setOnItemChildClickListener
                    val tvCount = adapter.getViewByPosition(position, R.id.goods_number) as TextView
                    val currentCount = tvCount.text.toString().toInt()
                    // The count cannot drop below 1. At 1, a toast is shown and no request is
                    // sent.
                    if (currentCount > 1) {
                        val newCount = currentCount - 1
                        updatePending = true
                        clickPosition = position
                        mViewModel.quantity = newCount
                        mViewModel.itemId = list[position].id
                        mViewModel.updateCartQuantity()
                    } else {
                        showToast("最低数量为1")
                    }
                }

                // The row stays in list until removeResult succeeds. Then removeDeletedGoods
                // removes the row at deletePosition.
                R.id.item_delete -> {
                    if (deletePending) return@setOnItemChildClickListener
                    deletePending = true
                    deletePosition = position
                    mViewModel.itemId = list[position].id
                    mViewModel.deleteCartItem()
                }

                // Flips isCheck on the row, then adds or subtracts the row's count from totalCount
                // and 1 from selectedCount. Checking the last unchecked row sets allSelected, and
                // any uncheck clears it.
                R.id.rl_goods_select -> {
                    list[position].isCheck = !list[position].isCheck
                    shopAdapter.notifyDataSetChanged()
                    if (list[position].isCheck) {
                        selectedCount += 1
                        if (selectedCount == list.size) {
                            allSelected = true
                            Glide.with(this@ShopFragment).load(R.mipmap.goods_select).into(requireView().findViewById<ImageView>(R.id.all_select_icon))
                        }
                        totalCount += list[position].count
                    } else {
                        selectedCount -= 1
                        allSelected = false
                        Glide.with(this@ShopFragment).load(R.mipmap.goods_unselect).into(requireView().findViewById<ImageView>(R.id.all_select_icon))
                        totalCount -= list[position].count
                    }
                    // When totalCount is above zero, the label shows the count with the cl_2f2d3a
                    // background. At zero, it shows the plain label with the cl_dcdee5 background.
                    if (totalCount > 0) {
                        requireView().findViewById<TextView>(R.id.shop_to_pay).text = "结算($totalCount)"
                        requireView().findViewById<TextView>(R.id.shop_to_pay).setBackgroundColor(resources.getColor(R.color.cl_2f2d3a))
                    } else {
                        requireView().findViewById<TextView>(R.id.shop_to_pay).text = "结算"
                        requireView().findViewById<TextView>(R.id.shop_to_pay).setBackgroundColor(resources.getColor(R.color.cl_dcdee5))
                    }
                    // cartIds is rebuilt from every checked row, so the price request always
                    // covers the whole current selection.
                    val cartIds = ArrayList<Int>()
                    list.forEach { item ->
                        if (item.isCheck) {
                            cartIds.add(item.id)
                        }
                    }
                    mViewModel.cartIds = cartIds
                    mViewModel.loadCartPrice()
                }
            }
        }

        // Sets every row's isCheck to the new state. Selecting recomputes totalCount from scratch
        // and requests the price. Deselecting resets the counters and the price display locally,
        // without a price request.
        requireView().findViewById<LinearLayout>(R.id.rl_all_select).setOnClickListener {
            allSelected = !allSelected
            list.forEach { item ->
                item.isCheck = allSelected
            }
            shopAdapter.notifyDataSetChanged()
            totalCount = 0
            if (allSelected) {
                selectedCount = list.size
                Glide.with(this@ShopFragment).load(R.mipmap.goods_select)
                    .into(requireView().findViewById<ImageView>(R.id.all_select_icon))
                val cartIds = ArrayList<Int>()
                list.forEach { item ->
                    cartIds.add(item.id)
                    totalCount += item.count
                }
                mViewModel.cartIds = cartIds
                mViewModel.loadCartPrice()
                if (totalCount > 0) {
                    requireView().findViewById<TextView>(R.id.shop_to_pay).text = "结算($totalCount)"
                    requireView().findViewById<TextView>(R.id.shop_to_pay)
                        .setBackgroundColor(resources.getColor(R.color.cl_2f2d3a))
                } else {
                    requireView().findViewById<TextView>(R.id.shop_to_pay).text = "结算"
                    requireView().findViewById<TextView>(R.id.shop_to_pay)
                        .setBackgroundColor(resources.getColor(R.color.cl_dcdee5))
                }
            } else {
                selectedCount = 0
                Glide.with(this@ShopFragment).load(R.mipmap.goods_unselect)
                    .into(requireView().findViewById<ImageView>(R.id.all_select_icon))
                requireView().findViewById<LinearLayout>(R.id.ll_preferential_price).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.shop_to_pay).text = "结算"
                requireView().findViewById<TextView>(R.id.shop_to_pay)
                    .setBackgroundColor(resources.getColor(R.color.cl_dcdee5))
                requireView().findViewById<TextView>(R.id.shop_real_price).text = "¥0"
                requireView().findViewById<TextView>(R.id.shop_real_price)
                    .setTextColor(resources.getColor(R.color.cl_2f2d3a))
            }
        }

        // Clears the lapsed goods through confirmReceipt. The result is handled by the
        // confirmReceiptResult observer.
        requireView().findViewById<TextView>(R.id.delete_lose_goods).setOnClickListener {
            // On success the goods list is reloaded, and its observer dismisses this dialog. On
            // failure the confirmReceiptResult observer dismisses it.
            showLoadingDialog()
            mViewModel.confirmReceipt()
        }

        // Collects the checked ids. If none are checked, a toast is shown. Otherwise the screen
        // goes to order confirmation with idList, orderType "1" and placeOrderType 1, and a
        // tracking event is sent.
        requireView().findViewById<TextView>(R.id.shop_to_pay).setOnClickListener {
            val cartIds = ArrayList<Int>()
            list.forEach { item ->
                if (item.isCheck) {
                    cartIds.add(item.id)
                }
            }
            if (cartIds.size == 0) {
                showToast("请先勾选商品")
            } else {
                val bundle = Bundle().apply {
                    putIntegerArrayList("idList", cartIds)
                    putString("orderType", "1")
                    putInt("placeOrderType", 1)
                }
                NavigationHelper.navigateAction(NavigationHelper.nav(this@ShopFragment),R.id.action_to_ConfirmOrderFragment, bundle)
                trackGrowingEvent("shopping_buy")
            }
        }
    }

    /**
     * The spinner started by the pull is stopped by finishRefresh in the goodsListResult observer.
     */
    private fun setRefreshListener() {
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_shop).setOnRefreshListener {
            refreshData()
        }
    }

    /**
     * Runs only after the server confirms the delete. If the row was checked, its count is
     * subtracted and the price is requested for the remaining checked ids before the row is
     * removed.
     */
    private fun removeDeletedGoods() {
        val item = list[deletePosition]
        if (item.isCheck) {
            selectedCount--
            totalCount -= item.count
            val cartIds = ArrayList<Int>()
            // The deleted row is still in list at this point, so it is skipped by index rather
            // than by removal.
            list.forEachIndexed { index, it ->
                if (index != deletePosition) {
                    if (it.isCheck) {
                        cartIds.add(it.id)
                    }
                }
            }
            mViewModel.cartIds = cartIds
            mViewModel.loadCartPrice()
            if (totalCount > 0) {
                requireView().findViewById<TextView>(R.id.shop_to_pay).text =
                    "结算($totalCount)"
                requireView().findViewById<TextView>(R.id.shop_to_pay)
                    .setBackgroundColor(resources.getColor(R.color.cl_2f2d3a))
            } else {
                requireView().findViewById<TextView>(R.id.shop_to_pay).text =
                    "结算"
                requireView().findViewById<TextView>(R.id.shop_to_pay)
                    .setBackgroundColor(resources.getColor(R.color.cl_dcdee5))
            }
        }

        // Removal comes after the price ids are built, because deletePosition must still point at
        // the deleted row while they are collected.
        list.removeAt(deletePosition)
        shopAdapter.setList(list)

        // The size check keeps an emptied list from counting as all selected, where 0 would equal
        // 0. For example, with 3 rows, 2 of them checked, deleting the unchecked one leaves 2 rows
        // with selectedCount 2, so allSelected becomes true.
        if (list.size > 0 && selectedCount == list.size) {
            allSelected = true
            Glide.with(this@ShopFragment).load(R.mipmap.goods_select).into(requireView().findViewById<ImageView>(R.id.all_select_icon))
        } else {
            allSelected = false
            Glide.with(this@ShopFragment).load(R.mipmap.goods_unselect).into(requireView().findViewById<ImageView>(R.id.all_select_icon))
        }

        // The empty view is shown only when both the purchasable list and the lapsed list are
        // empty.
        if (list.size == 0 && loseList.size == 0) {
            requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.VISIBLE
        }
    }

    /**
     * Turns load-more off on loadMoreModule before reloading the list.
     */
    private fun refreshData() { //下拉刷新
        shopAdapter.loadMoreModule.isEnableLoadMore = false
        mViewModel.loadDiamonds(true)
    }

    /**
     * Undoes the EventBus registration made in initView.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delivered on the main thread, so the viewmodel call runs there. Only the message
     * "refreshCart" triggers a reload, and any other string is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(message: String) {
        if (message == "refreshCart") {
            mViewModel.loadDiamonds(true)
        }
    }

    override fun layoutId(): Int {
        return R.layout.fragment_shop
    }

    /**
     * The cart reloads on every resume, so returning from another screen shows the server's
     * current cart.
     */
    override fun onResume() {
        super.onResume()
        mViewModel.loadDiamonds(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
