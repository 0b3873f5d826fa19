/*
 * Shows the user's saved items in a paged, pull-to-refresh list backed by UserCenterViewModel.
 * Refresh and load-more both call loadCollections, and the responses arrive through
 * collectionData. Page 1 replaces the list or shows the empty view, later pages are appended, and
 * the view model's collectionPage is advanced after each successful response. Delete taps are
 * queued in pendingDeletes and matched in order to removeFavoriteResult events. Item taps open a
 * detail screen chosen by prodType and routeCode, and the compare button calls redeemDiamonds and
 * opens a web page when redeemResult fires.
 */
package com.welvario.app.ui.fragment.mine

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.CollectionBean
import com.welvario.app.ui.adapter.CollectionAdapter
import com.welvario.app.view.SlideRecyclerView

import kotlinx.android.synthetic.main.fragment_collection.*

import app.util.NavigationHelper
import app.util.TheiaStorage
import app.util.observeFresh
import app.util.openWebPageThrottled
import account.UserCenterViewModel

import org.greenrobot.eventbus.EventBus

/**
 * 收藏
 */
class CollectionFragment : BaseFragment<UserCenterViewModel>() {
    override fun layoutId(): Int = R.layout.fragment_collection

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posts the plain string "refreshUser" on the default EventBus each time this fragment is
        // destroyed.
        EventBus.getDefault().post("refreshUser")
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Reloads with true, the same argument that pull-to-refresh uses, whenever the fragment is
        // shown again after being hidden.
        if (!hidden) {
            //页面重新显示时刷新数据
            mViewModel.loadCollections(true)
        }
    }

    private lateinit var mAdapter: CollectionAdapter

    /**
     * First-in, first-out queue of the rows whose delete request is in flight, in click order.
     */
    private val pendingDeletes = mutableListOf<CollectionBean>()

    override fun initView(rootView: View) {
        val titleBar: Toolbar = toolbar
        toolbar_title.text = "我的收藏"
        tv_content.text = "还没有收藏过商品哟，快去看看吧～"
        iv_empty_icon.setImageResource(R.mipmap.shop_empty_icon)
        /**
         * 列表初始化
         */
        val recyclerView = rootView.findViewById<SlideRecyclerView>(R.id.rv_collection)
        recyclerView.layoutManager = LinearLayoutManager(context)
        mAdapter = CollectionAdapter(R.layout.collection_item)
        recyclerView?.adapter = mAdapter
        // mData is a fragment field, so it outlives the view, and a recreated view starts with the
        // rows that were loaded earlier.
        mAdapter.setList(mData)
        // 增加下拉刷新
        initRefresh()
        // 添加分页
        initLoadMore()
        mViewModel.collectionData.observeFresh(viewLifecycleOwner, {
            srl_collection.finishRefresh()     //完成刷新
            // Load-more is re-enabled on every response, because reloadCollection turns it off
            // while a refresh is running.
            mAdapter.loadMoreModule.isEnableLoadMore = true
            if (it.code == "00000" && it.data != null) {
                // collectionPage is 1 only before the first successful response after a reset. For
                // example, a refresh result replaces the list, the page then becomes 2, and the
                // next load-more result is appended.
                if (mViewModel.collectionPage == 1) {
                    if (it.data!!.size > 0) {
                        srl_collection.visibility = View.VISIBLE    //显示列表

                        ll_empty_view.visibility = View.GONE
                        mAdapter.setList(it.data)
                        mData = it.data!!
                    } else {// 数据为空时显示
                        srl_collection.visibility = View.GONE    //隐藏列表

                        ll_empty_view.visibility = View.VISIBLE
                    }
                } else {
                    mAdapter.addData(it.data!!)
                    mData.addAll(it.data!!)
                }
                // Any empty page ends paging. A non-empty page only completes, so a short last
                // page still triggers one more request, and that request returns empty.
                if (it.data!!.size <= 0) {
                    // 没有更多数据了
                    mAdapter.loadMoreModule.loadMoreEnd()
                } else {
                    mAdapter.loadMoreModule.loadMoreComplete()
                }
                // Advanced on every successful response, including empty ones.
                mViewModel.collectionPage += 1
            } else {
                // 加载失败
                mAdapter.loadMoreModule.loadMoreFail()
                showToast(it.msg)
            }
        })

        mViewModel.removeFavoriteResult.observeFresh(viewLifecycleOwner, {
            // The oldest entry is dequeued before the code is checked, so a failed delete still
            // uses up its entry and does not shift the matching for later results.
            val removed = pendingDeletes.removeFirstOrNull()
            if (it.code == "00000") {
                // Each result belongs to the oldest pending delete, so the row captured at that
                // click is removed by identity rather than by a shared index.
                if (removed != null) mData.remove(removed)
                // After a successful removal, the adapter is rebound to the full remaining list.
                // If nothing is left, the empty placeholder is shown instead.
                if (mData.size > 0) {
                    mAdapter.setList(mData)
                } else {
                    srl_collection.visibility = View.GONE    //隐藏列表
                    ll_empty_view.visibility = View.VISIBLE
                }
            } else {
                showToast(it.msg)
            }
        })

        // position indexes mData, so this relies on mData holding the rows in the same order as
        // the adapter.
        mAdapter.setOnItemClickListener { _, _, position ->
            val bean = mData[position]

            if (bean.isFailure) {
                showToast("当前商品已失效")
                return@setOnItemClickListener
            }
            // These storage entries are reset before every navigation that passes the invalid-item
            // check.
            TheiaStorage.setPatternEntryType("1")
            TheiaStorage.setDiamondEntryType("1")
            TheiaStorage.setDiamondData(null)
            // prodType 1 routes by routeCode. prodType 3 opens the colored-diamond detail, and any
            // other type opens the bare-diamond detail with the key "id".
            if (bean.prodType == 1) {
                bean.prod?.let {
                    val routeCode = bean.routeCode
                    val prodSkuAttrMap = it.prodSkuAttrMap
                    val bundle = Bundle()
                    val data = hashMapOf<String, String>()
                    // Flattens the SKU attributes into an attrCode to attrValueCode map. The map
                    // is sent as "selectMap" inside "codeBundle" to the pattern and general detail
                    // screens. Route 1014 receives only the id, any other routeCode does nothing,
                    // and a null prod also does nothing.
                    prodSkuAttrMap?.forEach {
                        data[it.attrCode] = it.attrValueCode
                    }
                    bundle.putSerializable("selectMap", data)
                    when (routeCode) {
                        1014 -> { //裸钻详情
                            NavigationHelper.navigate(
                                    NavigationHelper.findNavController(this@CollectionFragment),
                                    R.id.action_to_BareDiamondDetailFragment,
                                            Bundle().apply {
                                                putInt("id", bean.prodId)
                                            }
                                    )
                        }
                        1016 -> {    //钻石款式详情
                            NavigationHelper.navigate(
                                    NavigationHelper.findNavController(this@CollectionFragment),
                                    R.id.action_to_DiamondPatternDetailFragment,
                                            Bundle().apply {
                                                putInt("prodId", bean.prodId)
                                                putBundle("codeBundle", bundle)
                                            }
                                    )
                        }
                        10113 -> {    //通用详情
                            NavigationHelper.navigate(
                                    NavigationHelper.findNavController(this@CollectionFragment),
                                    R.id.action_to_GeneralDetailFragment,
                                            Bundle().apply {
                                                putInt("prodId", bean.prodId)
                                                putBundle("codeBundle", bundle)
                                            }
                                    )
                        }
                    }
                }
            } else if (bean.prodType == 3) {
                //彩色钻
                NavigationHelper.navigate(
                                    NavigationHelper.findNavController(this@CollectionFragment),
                                    R.id.action_to_ColoredDiamondDetailFragment,
                                Bundle().apply {
                                    putInt("id", bean.prodId)
                                }
                        )
            } else {
                //裸钻、钻石
                NavigationHelper.navigate(
                                    NavigationHelper.findNavController(this@CollectionFragment),
                                    R.id.action_to_BareDiamondDetailFragment,
                                Bundle().apply {
                                    putInt("id", bean.prodId)
                                }
                        )
            }
        }

        mAdapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.item_delete -> {
                    // The bean is queued before the request is sent, so its entry already exists
                    // when the matching result is observed.
                    pendingDeletes.add(mAdapter.data[position] as CollectionBean)
                    // The id comes from the adapter's list, and the removal on success takes the
                    // same bean out of mData.
                    mViewModel.favoriteId = (mAdapter.data[position] as CollectionBean).id
                    mViewModel.removeFavorite()
                }
                R.id.collection_join_contrast -> {
                    // Uses prodId, not the favorite id used for deletion. The response is handled
                    // by the redeemResult observer below.
                    mViewModel.redeemDiamonds((mAdapter.data[position] as CollectionBean).prodId)

                }
            }
        }

        mViewModel.redeemResult.observeFresh(viewLifecycleOwner, {
            // Opens the comparison web page on every redeemResult event, whatever the response
            // contains.
            openWebPageThrottled(requireContext(), "我的对比", "#/compared/user")

        })
    }

    /**
     * The single list that backs click lookups, deletions and page appends. It is replaced
     * whenever a non-empty first page arrives.
     */
    private var mData = arrayListOf<CollectionBean>()


    private fun initRefresh() {
        srl_collection.setOnRefreshListener {
            reloadCollection()
        }
    }

    private fun reloadCollection() {
        // Turning load-more off here stops a page request from running alongside the reload. The
        // collectionData observer turns it back on.
        mAdapter.loadMoreModule.isEnableLoadMore = false
        mViewModel.loadCollections(true)

    }

    private fun initLoadMore() {
        mAdapter.loadMoreModule.setOnLoadMoreListener {
            // Passes false to ask for the next page, as opposed to true for the reload used by
            // refresh and re-show.
            mViewModel.loadCollections(false)

        }
        /**
         * 开启自动加载更多
         */
        mAdapter.loadMoreModule.isAutoLoadMore = true
        /**
         * 当自动加载开启，同时数据不满一屏时，是否继续执行自动加载更多(默认为true)
         */
        mAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
    }
}
