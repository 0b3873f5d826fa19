/*
 * Shows a two-column grid of ring-setting styles for one product category, with up to three filter
 * pickers (material, side stone, shape) that the attribute query turns on. initView copies the
 * category and display position from the arguments into the view model, observes the attribute
 * list, wires the filter rows and requests the attributes. It then builds the list,
 * pull-to-refresh and load-more, in that order, because the last two use the adapter the list step
 * creates. Every search goes through mViewModel.searchRecommendations, and results arrive on
 * recommendListLiveData, which fills both the adapter and recommendList. Item taps read
 * recommendList by position to open the detail screen.
 */
package com.welvario.app.ui.fragment.home

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.growingio.android.sdk.autoburry.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.QueryAttrBean
import com.welvario.app.bean.RecommendBean
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.adapter.DiamondSelectAdapter
import com.welvario.app.view.BottomMenuFragment

import app.ui.bespeak.DiamondSearchViewModel
import app.util.NavigationHelper
import app.util.TheiaStorage
import app.util.trackGrowingEventWithJson
import app.util.observeFresh

import org.json.JSONObject

/**
 * 戒托款式
 */
class DiamondPatternFragment : BaseFragment<DiamondSearchViewModel>() {

    /**
     * Time in milliseconds of the last accepted filter tap; showFilterMenu compares against it to
     * drop taps that come within 500 ms. Starting at 0 lets the first tap through.
     */
    var lastClickTime: Long = 0
    /**
     * Created in setupRecyclerView; setupLoadMore and reloadList both use it, so they must run
     * after that method or the lateinit access throws.
     */
    private lateinit var adapter: DiamondSelectAdapter
    /**
     * Mirrors the rows shown in the adapter: replaced by a non-empty first page and appended to on
     * later pages. Item clicks index it with the adapter position, so it must stay in step with
     * the adapter's data.
     */
    private var recommendList:ArrayList<RecommendBean> = arrayListOf()
    /**
     * Keeps 1 only when there are no arguments at all; if arguments exist but lack the key, getInt
     * gives 0.
     */
    private var categoryId = 1
    //形状列表
    private var shapeValues: ArrayList<String> = arrayListOf()
    /**
     * Index-aligned with shapeValues: picker position i maps to shapeCodes[i], so the two lists
     * must always be filled and cleared together.
     */
    private var shapeCodes: ArrayList<String> =  arrayListOf()
    //材质列表
    private var qualityValues: ArrayList<String> =  arrayListOf()
    /**
     * Index-aligned with qualityValues in the same way as the shape lists.
     */
    private var qualityCodes: ArrayList<String> =  arrayListOf()
    //副钻列表
    private var secondValues: ArrayList<String> =  arrayListOf()
    /**
     * Index-aligned with secondValues in the same way as the shape lists.
     */
    private var secondCodes: ArrayList<String> =  arrayListOf()
    override fun layoutId(): Int {
        return R.layout.fragment_diamond_pattern
    }

    override fun initView(rootView: View) {
        TheiaStorage.setShapeData("")
        arguments?.let{
            // Both values reach the view model before loadQueryAttrs and the first search are
            // issued further down.
            categoryId =  it.getInt("prodCategoryId")
            mViewModel.prodCategoryId = categoryId
            mViewModel.displayPosition = it.getInt("displayPosition")
        }

        //toolbar
        val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
        val toolbartitle: TextView = requireView().findViewById(R.id.toolbar_title)
        toolbartitle.text=  "戒托款式"
        // The menu listener is a nested class that is given the toolbar and this fragment
        // explicitly.
        toolbar.inflateMenu(R.menu.shop_menu)
        toolbar.setOnMenuItemClickListener(ShopMenuListener(toolbar, this))

        // Text and icon of the empty view are set once here; the recommendation observer only
        // toggles its visibility.
        val tvContent: TextView = requireView().findViewById(R.id.tv_content)
        tvContent.text = "抱歉，未找到相关结果～"
        val ivImage:ImageView = requireView().findViewById(R.id.iv_empty_icon)
        ivImage.setImageResource(R.mipmap.search_empty_icon)
        //Growingio_action统计
        val jsonObject = JSONObject()
        jsonObject.put("home_navigation_name", "戒托")
        trackGrowingEventWithJson("View_goodsList", jsonObject)

        // Each delivery clears and refills the value and code lists of every attribute it carries. An
        // attribute code not matched below is ignored, and its filter stays hidden.
        mViewModel.queryAttrLiveData.observe(viewLifecycleOwner, object : Observer<BaseResultData<ArrayList<QueryAttrBean>>> {
            override fun onChanged(result: BaseResultData<ArrayList<QueryAttrBean>>) {
                // Attributes are read only when the code is "00000"; any other code shows the
                // message as a toast and leaves the previous lists unchanged.
                if (result.code == "00000") {
                    result.data?.let {
                        // A null or empty list changes nothing, so the filter bar keeps the
                        // visibility the layout gives it.
                        if (it.size > 0) {
                            for (queryAttrBean in it) {
                                when(queryAttrBean.attrCode){
                                    //副钻
                                    "AuxiliaryDrill" -> {
                                        // Titles the side-stone row with the attribute name and
                                        // shows the filter bar, its divider and this row.
                                        requireView().findViewById<TextView>(R.id.tv_second).text = queryAttrBean.attrName
                                        //显示筛选项
                                        requireView().findViewById<View>(R.id.ll_filter).setVisibility(View.VISIBLE);
                                        requireView().findViewById<View>(R.id.tv_line).setVisibility(View.VISIBLE)
                                        requireView().findViewById<View>(R.id.ll_second).setVisibility(View.VISIBLE);
                                        // Cleared before the refill so that a repeated delivery
                                        // does not duplicate entries. Example: values [A, B]
                                        // become [A, B, 不限], and the codes get a third entry as
                                        // well, so picker position 2 still has a code.
                                        secondValues.clear()
                                        secondCodes.clear()
                                        for (code in queryAttrBean.attrValueList) {
                                            secondValues.add(code.value)
                                            secondCodes.add(code.code)
                                        }
                                        //"不限"放在末尾
                                        secondValues.add("不限")
                                        // Keeps the code list the same length as the value list,
                                        // which showFilterMenu relies on when it indexes by
                                        // position.
                                        secondCodes.add("")
                                    }
                                    //材质
                                    "Material" -> {
                                        requireView().findViewById<TextView>(R.id.tv_quality).text = queryAttrBean.attrName
                                        //显示筛选项
                                        requireView().findViewById<View>(R.id.ll_filter).setVisibility(View.VISIBLE);
                                        requireView().findViewById<View>(R.id.tv_line).setVisibility(View.VISIBLE)
                                        requireView().findViewById<View>(R.id.ll_quality).setVisibility(View.VISIBLE);
                                        // Same clear-and-refill as the side-stone branch;
                                        // qualityCodes later feeds attrValueCodes when a material
                                        // is picked.
                                        qualityValues.clear()
                                        qualityCodes.clear()
                                        for (code in queryAttrBean.attrValueList) {
                                            qualityValues.add(code.value)
                                            qualityCodes.add(code.code)
                                        }
                                        //"不限"放在末尾
                                        qualityValues.add("不限")
                                        qualityCodes.add("")

                                    }
                                    //形状
                                    "DiamondsShape" -> {
                                        requireView().findViewById<TextView>(R.id.tv_shape).text = queryAttrBean.attrName
                                        //显示筛选项
                                        requireView().findViewById<View>(R.id.ll_filter).setVisibility(View.VISIBLE);
                                        requireView().findViewById<View>(R.id.tv_line).setVisibility(View.VISIBLE)
                                        requireView().findViewById<View>(R.id.ll_shape).setVisibility(View.VISIBLE);
                                        // Same clear-and-refill again; shapeCodes later feeds
                                        // mViewModel.shape when a shape is picked.
                                        shapeValues.clear()
                                        shapeCodes.clear()
                                        for (code in queryAttrBean.attrValueList) {
                                            shapeValues.add(code.value)
                                            shapeCodes.add(code.code)
                                        }
                                        //"不限"放在末尾
                                        shapeValues.add("不限")
                                        shapeCodes.add("")
                                    }
                                }

                            }
                        }
                    }
                } else {
                    showToast(result.msg)
                }

            }
        })
        // The listeners read the value lists at tap time, so they see whatever the latest
        // attribute delivery filled in.
        setupFilterClicks()

        //获取查询字段接口
        mViewModel.prodCategoryId = categoryId
        // The observer above is already attached, so this answer reaches it.
        mViewModel.loadQueryAttrs()
        // 初始化 RecyclerView
        setupRecyclerView(rootView);
        // 初始化下拉刷新
        setupRefresh()
        // 初始化加载更多
        setupLoadMore()
    }

    /**
     * Keeps the toolbar only for its context and the fragment only to start the activity.
     */
    class ShopMenuListener(private val toolbar: Toolbar, private val fragment: DiamondPatternFragment) : Toolbar.OnMenuItemClickListener {
        @Instrumented
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            // The VdsAgent calls report the click to the GrowingIO SDK; returning true marks every
            // item as handled, including ids other than R.id.shop.
            VdsAgent.onMenuItemClick(this, item)
            // item!! throws if the toolbar ever passes a null item.
            when (item!!.itemId) {
                R.id.shop -> {
                    val intent = Intent()
                    // NEW_TASK together with CLEAR_TASK ends the current task, this screen
                    // included, and starts MainActivity fresh with the extra index set to 2.
                    fragment.startActivity(intent.setClass(toolbar.context, MainActivity::class.java)
                        .putExtra("index", 2)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    )
                }
            }
            VdsAgent.handleClickResult(true)
            return true
        }
    }

    private fun setupRecyclerView(view: View) {
        // 设置 RecyclerView 的布局为 2 列
        // 设置 RecyclerView 的布局管理器
        val layoutManager = GridLayoutManager(context, 2)
        val recyclerView: RecyclerView = requireView().findViewById(R.id.rv_diamond_select)
        recyclerView.layoutManager = layoutManager
        // Every later use of adapter, in this method and the setup methods, depends on this line
        // having run.
        adapter = DiamondSelectAdapter(R.layout.diamond_select_item)
        val recyclerView1: RecyclerView = requireView().findViewById(R.id.rv_diamond_select)
        recyclerView1.adapter = adapter

        // The first page is requested before the observer below is attached: its answer comes
        // later and is still delivered, while the answer kept from an earlier view is not.
        showLoadingDialog()
        mViewModel.searchRecommendations(true)
        // The listener below reads only the original list contents to build the selection map.
        mViewModel.recommendListLiveData.observeFresh(viewLifecycleOwner, object : Observer<BaseResultData<ArrayList<RecommendBean>>> {
            override fun onChanged(result: BaseResultData<ArrayList<RecommendBean>>) {
                //隐藏加载框
                dismissLoadingDialog()
                //更新加载中状态，且无需再次回调上拉加载更多
                adapter.loadMoreModule.isEnableLoadMore = true

                val swipeLayout: SmartRefreshLayout = requireView().findViewById(R.id.swipeLayout)
                // The refresh animation ends on every answer, whatever its code.
                swipeLayout.finishRefresh()

                if(result.code == "00000") {
                    val list = result.data

                    // pageIndex 1 marks a first page: rows replace the list, or the empty view
                    // shows when there are none. Any other page is appended.
                    if (mViewModel.pageIndex == 1) {
                        if ((list?.size ?: 0) > 0) {
                            requireView().findViewById<View>(R.id.swipeLayout).setVisibility(View.VISIBLE)
                            requireView().findViewById<View>(R.id.ll_empty_view).setVisibility(View.GONE)

                            adapter.setList(list)
                            //缓存当前列表
                            recommendList = list!!
                        }else {
                            requireView().findViewById<View>(R.id.swipeLayout).setVisibility(View.GONE)
                            requireView().findViewById<View>(R.id.ll_empty_view).setVisibility(View.VISIBLE)
                        }

                    } else {

                        // A null page adds nothing, yet below it still counts as complete and
                        // advances pageIndex.
                        val list = result.data
                        if (list != null) {
                            adapter.addData(list)     // 添加新数据到适配器中
                            recommendList.addAll(list)
                        }
                    }
                    // Example: a first page of 10 rows gives loadMoreComplete and pageIndex goes
                    // from 1 to 2; a later page of 0 rows gives loadMoreEnd.
                    if(list != null && list.size <= 0) { //返回空列表时不再加载更多
                        adapter.loadMoreModule.loadMoreEnd()
                    }else {
                        adapter.loadMoreModule.loadMoreComplete()
                    }
                    //更新页码
                    mViewModel.pageIndex++
                }else {
                    // Marks the load-more footer as failed in addition to showing the message.
                    adapter.loadMoreModule.loadMoreFail()
                    showToast(result.msg)
                }
            }
        })

        adapter.setOnItemClickListener(object: OnItemClickListener{
            // i is the adapter position, used directly as an index into recommendList.
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
                //设置入口类型
                TheiaStorage.setPatternEntryType("1")
                //清空钻石缓存
                TheiaStorage.setDiamondData(null)
                // selectMap maps each attribute code of the tapped item to its value code; a
                // repeated attribute code keeps its last value, and a null prodSkuAttrMap leaves
                // the map empty.
                val bundle = Bundle()
                //请求接口参数
                val selectMap = HashMap<String, String>()
                //属性组装
                recommendList[i].prodSkuAttrMap?.let {
                    for(attrMap in  it) {
                        selectMap[attrMap.attrCode] = attrMap.attrValueCode
                    }
                }
                bundle.putSerializable("selectMap", selectMap)
                // The detail screen receives the product id, the attribute map nested under
                // codeBundle, and isCustomization set to false.
                NavigationHelper.navigateTo(NavigationHelper.getNavController(this@DiamondPatternFragment), R.id.action_to_DiamondPatternDetailFragment, Bundle().apply {
                    putInt("prodId", recommendList[i].id)
                    putBundle("codeBundle", bundle)
                    //是否是定制
                    putBoolean("isCustomization", false)
                })
            }
        })
    }
    /**
     * Type numbers 1, 2 and 3 decide which TextView and which view-model field showFilterMenu
     * updates.
     */
    private fun setupFilterClicks(){
        requireView().findViewById<LinearLayout>(R.id.ll_quality).setOnClickListener{
            showFilterMenu(1, qualityValues)
        }
        requireView().findViewById<LinearLayout>(R.id.ll_second).setOnClickListener{
            showFilterMenu(2, secondValues)
        }
        requireView().findViewById<LinearLayout>(R.id.ll_shape).setOnClickListener{
            showFilterMenu(3, shapeValues)
        }
    }

    // 设置加载更多功能
    private fun setupLoadMore() {
        adapter.loadMoreModule.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                //执行加载更多方法，当前未完全展示RecyclerView 时也会执行加载更多方法
                mViewModel.searchRecommendations(false)
            }
        })

        // 初始化默认为可加载更多的状态
        adapter.loadMoreModule.isAutoLoadMore = true
        //true：如果当前页面未充满，会自动加载下一页, false：需要手动滚动才会加载下一页
        adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
    }
    private fun setupRefresh() {
        // A pull runs reloadList, and the recommendation observer calls finishRefresh when the
        // answer comes back.
        requireView().findViewById<SmartRefreshLayout>(R.id.swipeLayout).setOnRefreshListener {
            //监听下拉刷新事件
            reloadList()
        }
    }

    private fun reloadList() {
        //禁止上拉加载
        adapter.loadMoreModule.isEnableLoadMore = false
        mViewModel.searchRecommendations(true)
    }

    /**
     * Opens a bottom picker over values; the picked position indexes the matching code list, which
     * works because each value list and its code list have the same length.
     */
    private fun showFilterMenu(type: Int, values: ArrayList<String>) {
        val currentTime = System.currentTimeMillis()
        // 500ms 内重复点击不处理
        if (currentTime < lastClickTime + 500) {
            return
        }
        lastClickTime = currentTime
        val bottomMenuFragment = BottomMenuFragment(activity)
        bottomMenuFragment.setMenuItems(values).setOnMenuItemClickListener(object : BottomMenuFragment.MenuItemClickListener {
            override fun onMenuItemClick(v: TextView?, position: Int) {
                // Each choice shows the picked text in bold, in colour cl_33, on its row.
                when(type) {
                    1 -> {
                        //设置新指标
                        requireView().findViewById<TextView>(R.id.tv_quality).text = v!!.text.toString()
                        requireView().findViewById<TextView>(R.id.tv_quality).setTextColor(resources.getColor(R.color.cl_33));
                        requireView().findViewById<TextView>(R.id.tv_quality).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
                        //设置code
                        mViewModel.attrValueCodes.clear()
                        mViewModel.attrValueCodes.add(qualityCodes[position])

                    }
                    2 -> {
                        requireView().findViewById<TextView>(R.id.tv_second).text = v!!.text.toString()
                        requireView().findViewById<TextView>(R.id.tv_second).setTextColor(resources.getColor(R.color.cl_33));
                        requireView().findViewById<TextView>(R.id.tv_second).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
                        //设置副钻
                        mViewModel.auxiliaryDrill = secondCodes[position]
                    }
                    3 -> {
                        requireView().findViewById<TextView>(R.id.tv_shape).text = v!!.text.toString()
                        requireView().findViewById<TextView>(R.id.tv_shape).setTextColor(resources.getColor(R.color.cl_33));
                        requireView().findViewById<TextView>(R.id.tv_shape).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
                        //设置形状
                        mViewModel.shape = shapeCodes[position]
                    }
                }
                // Any choice, including the last catch-all entry, starts a new search with true
                // under a loading dialog, which the recommendation observer dismisses.
                showLoadingDialog()
                mViewModel.searchRecommendations(true)

            }
        }).showMenu()
    }
}
