/*
 * Shows a two-column grid of recommended items for an intelligent search, filtered by a quality
 * choice and paged by pull-to-refresh and load-more. initView asks the view model for the
 * attribute lists and the first page, then the fragment observes the view model's LiveData.
 * Attribute results fill the quality menu. List results either replace the grid on page 1 or are
 * appended to it. recommendList mirrors the adapter's rows, so a tapped position can be turned
 * into navigation arguments for the detail screen.
 */
package com.welvario.app.ui.fragment.home

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.AttrValue
import com.welvario.app.bean.QueryAttrBean
import com.welvario.app.bean.RecommendBean
import com.welvario.app.ui.adapter.DiamondSelectAdapter
import com.welvario.app.view.BottomMenuFragment

import app.util.TheiaStorage
import app.util.NavigationHelper
import app.util.observeFresh

import app.ui.bespeak.DiamondSearchViewModel

/**
 * 智能搜索3
 */
class IntellectThreeFragment : BaseFragment<DiamondSearchViewModel>()  {
    //recyclerView的adapter
    private lateinit var mAdapter: DiamondSelectAdapter

    //品质防抖时间
    var lastClickTime :Long = 0L
    //列表For条目跳转参数
    private var recommendList = arrayListOf<RecommendBean>()

    //品质数据集合
    private var qualityNames = arrayListOf<String>()
    /**
     * Codes are kept index-aligned with qualityNames, so one menu position picks both the name
     * shown and the code sent to the view model.
     */
    private var qualityCodes = arrayListOf<String>()

    //初始化RecyclerView
    private fun setupRecyclerView(view: View) {
        view.findViewById<RecyclerView>(R.id.rl_diamond_select).apply {
            layoutManager = GridLayoutManager(this@IntellectThreeFragment.context, 2)
            // The also block stores the adapter in the lateinit field, and every later use of
            // mAdapter depends on this having run.
            adapter = DiamondSelectAdapter(R.layout.diamond_select_item).also { this@IntellectThreeFragment.mAdapter = it }
        }
        showLoadingDialog()
        // The shape from the stored intellect data, when present, is copied onto the view model
        // before the first request.
        TheiaStorage.getIntellectData()?.let {
            mViewModel.shape = it.shapeCode
        }
        mViewModel.searchRecommendations(true)

        mViewModel.recommendListLiveData.observeFresh(viewLifecycleOwner, object : Observer<BaseResultData<ArrayList<RecommendBean>>?> {
            override fun onChanged(it: BaseResultData<ArrayList<RecommendBean>>?) {
                dismissLoadingDialog()

                it!!.let {
                    // Load-more is re-enabled on any response, which undoes reloadFirstPage
                    // turning it off while a refresh is pending.
                    mAdapter.loadMoreModule.isEnableLoadMore = true
                    requireView().findViewById<SmartRefreshLayout>(R.id.swipeLayout).finishRefresh()
                    // Only this response code updates the list; any other code marks load-more as
                    // failed and toasts the message.
                    if (it.code == "00000") {
                        // pageIndex decides between replacing and appending. On page 1 the adapter
                        // and recommendList are replaced, or the list is hidden in favour of the
                        // empty view when no items came back. On later pages both are appended to.
                        if (mViewModel.pageIndex == 1) {
                            if (it.data != null && it.data!!.size > 0) {
                                requireView().findViewById<SmartRefreshLayout>(R.id.swipeLayout).visibility = View.VISIBLE
                                requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.GONE
                                mAdapter.setList(it.data)
                                recommendList = it.data!!
                            } else {
                                requireView().findViewById<SmartRefreshLayout>(R.id.swipeLayout).visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.VISIBLE
                            }
                        } else {
                            it.data?.let { page ->
                                mAdapter.addData(page)
                                recommendList.addAll(page)
                            }
                        }

                        //没有更多数据时结束加载更多
                        if (it.data != null && it.data!!.size <= 0) {
                            mAdapter.loadMoreModule.loadMoreEnd()
                        } else {
                            mAdapter.loadMoreModule.loadMoreComplete()
                        }
                        // pageIndex goes up after every response handled under this code, e.g.
                        // after page 1 loads it is 2, so the next load-more result is appended;
                        // this fragment never resets it.
                        mViewModel.pageIndex = mViewModel.pageIndex+1
                    } else {
                        mAdapter.loadMoreModule.loadMoreFail()
                        showToast(it.msg)
                    }
                }
            }
        })

        mAdapter.apply {
            setOnItemClickListener(object :OnItemClickListener{
                override fun onItemClick(
                    adapter: BaseQuickAdapter<*, *>,
                    view: View,
                    position: Int
                ) {
                    //详情前置参数
                    TheiaStorage.setPatternEntryType("4")
                    TheiaStorage.setDiamondData(null)
                    //筛选属性参数
                    var bundle = Bundle()
                    var selectMap  = HashMap<String, String>()
                    // position indexes recommendList, which is kept in step with the adapter rows.
                    // Attribute pairs become attrCode to attrValueCode entries, and a repeated
                    // attrCode keeps the last value.
                    recommendList.get(position).prodSkuAttrMap?.let {
                        for (prodSkuAttr in it) {
                            selectMap[prodSkuAttr.attrCode] = prodSkuAttr.attrValueCode
                        }
                    }
                    bundle.putSerializable("selectMap", selectMap)
                    // The detail screen gets prodId, the attribute map nested under codeBundle,
                    // and isCustomization set to false.
                    val controller = NavigationHelper.findNavController(this@IntellectThreeFragment)
                    var data = Bundle()
                    data.putInt("prodId", recommendList.get(position).id)
                    data.putBundle("codeBundle",bundle)
                    data.putBoolean("isCustomization",false)
                    NavigationHelper.navigateAction(controller, R.id.action_to_DiamondPatternDetailFragment, data)
                }
            } )
        }
    }

    //加载更多
    private fun setupLoadMore() {
        mAdapter.loadMoreModule.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                //加载更多
                mViewModel.searchRecommendations(false)
            }
        })
        // Load-more fires automatically near the end of the list, even when the first page does
        // not fill the screen.
        mAdapter.loadMoreModule.isAutoLoadMore=true
        //当不满一页时，是否打开自动加载
        mAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage=true
    }

    //刷新
    private fun setupRefresh() {
        requireView().findViewById<SmartRefreshLayout>(R.id.swipeLayout).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                reloadFirstPage()

            }
        })
    }

    //刷新第一页
    private fun reloadFirstPage() {
        // Disabling load-more keeps a load-more request from starting during the refresh; the list
        // observer turns it back on.
        mAdapter.loadMoreModule.isEnableLoadMore=false
        mViewModel.searchRecommendations(true)
    }

    //展示底下品质栏
    private fun showQualityMenu(items: ArrayList<String>) {
        // Debounce: a tap counts only 500 ms or more after the last accepted one, e.g. after a tap
        // accepted at 1000 ms, a tap at 1400 ms is ignored and one at 1500 ms opens the menu.
        val curClickTime = System.currentTimeMillis()
        if (curClickTime >= (lastClickTime + 500)){
            //不小于500毫秒 认定为非快速点击事件
            lastClickTime = curClickTime
            BottomMenuFragment(activity)
                .setMenuItems(items) // 设置要显示的选项文字
                .setOnMenuItemClickListener(object : BottomMenuFragment.MenuItemClickListener {
                    override fun onMenuItemClick(tv: TextView?, pos: Int) {
                        // The chosen name is shown on the quality bar in bold, in the dark text
                        // colour.
                        requireView().findViewById<TextView>(R.id.tv_quality).setText(tv!!.text.toString())
                        requireView().findViewById<TextView>(R.id.tv_quality).setTextColor(resources.getColor(R.color.cl_33))
                        //粗体
                        requireView().findViewById<TextView>(R.id.tv_quality).typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                        //设置查询参数
                        mViewModel.attrValueCodes.clear()
                        mViewModel.attrValueCodes.add(qualityCodes[pos])
                        //显示加载框
                        showLoadingDialog()
                        //刷新数据
                        mViewModel.searchRecommendations(true)
                    }
                })
                .showMenu()
        }
    }


    override fun layoutId(): Int {
        return R.layout.fragment_intellect_three
    }

    override fun initView(rootView: View) {
        //空数据
        requireView().findViewById<TextView>(R.id.tv_content).setText("抱歉，未找到相关结果～")
        requireView().findViewById<ImageView>(R.id.iv_empty_icon).setImageResource(R.mipmap.search_empty_icon)




        // Each Material attribute in the result rebuilds both quality lists from its values and
        // appends "不限" at the end, which keeps names and codes the same length.
        mViewModel.queryAttrLiveData.observe(viewLifecycleOwner,object :Observer<BaseResultData<ArrayList<QueryAttrBean>>>{
            override fun onChanged(it: BaseResultData<ArrayList<QueryAttrBean>>?) {
                it!!.let {
                    if (it.code == "00000") {
                        if (it.data != null && it.data!!.size > 0) {
                            for(queryAttr:QueryAttrBean in it.data!!){
                                when (queryAttr.attrCode) {
                                    "Material" -> {//品质
                                        qualityNames.clear()
                                        qualityCodes.clear()
                                        for(attrValue:AttrValue in queryAttr.attrValueList){
                                            qualityNames.add(attrValue.value)
                                            qualityCodes.add(attrValue.code)
                                        }
                                        qualityNames.add("不限")
                                        qualityCodes.add("")

                                    }
                                }
                            }
                        }
                    } else {
                        showToast(it.msg)
                    }
                }
            }
        })

        requireView().findViewById<RelativeLayout>(R.id.rl_quality).setOnClickListener {
            showQualityMenu(qualityNames)
        }

        // The category id is set just before the attribute request and the first list load.
        mViewModel.prodCategoryId = 1
        mViewModel.loadQueryAttrs()
        // This must come before setupRefresh and setupLoadMore, because it assigns mAdapter, which
        // they use.
        setupRecyclerView(rootView)
        //下拉刷新
        setupRefresh()
        //加载更多
        setupLoadMore()

    }



    override fun onDestroyView() {
        super.onDestroyView()

    }
}
