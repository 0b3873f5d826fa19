/*
 * Second step of a ring customization flow: it shows the setting chosen earlier (read from
 * TheiaStorage), loads filter attributes through the view model, and lists paged recommendations
 * in a two-column grid. Choosing an option in a filter menu writes a code into the view model and
 * restarts the search from the first page. Pull-to-refresh and load-more call
 * searchRecommendations with true and false, and one observer handles both kinds of result.
 * EventBus is registered in initView and unregistered in onDestroy, and the fragment both posts
 * and receives the "重新选择" string. Tapping the setting card or a grid item opens the detail
 * fragment with a selectMap bundle.
 */
package com.welvario.app.ui.fragment.home

import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.bespeak.DiamondSearchViewModel
import app.util.TheiaStorage
import app.util.NavigationHelper
import app.util.formatDecimal
import com.bumptech.glide.Glide
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.RecommendBean
import com.welvario.app.callback.NoDoubleClickListener
import com.welvario.app.ui.adapter.DiamondSelectAdapter
import com.welvario.app.view.BottomMenuFragment
import java.math.BigDecimal
import kotlinx.android.synthetic.main.fragment_customization_two.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CustomizationTwoFragment : BaseFragment<DiamondSearchViewModel>() {

    private lateinit var mAdapter: DiamondSelectAdapter
    /**
     * Set in initRecyclerView and read by the attribute observer, so a prefilled name is kept only
     * if the flag is already true when the attribute result arrives.
     */
    private var shapePrefilled = false // 已预选形状时，形状筛选项不可修改

    override fun layoutId() = R.layout.fragment_customization_two

    override fun initView(rootView: View) {
        // EventBus throws if the same subscriber is registered twice, and initView can run again
        // for a new view, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)

        val patternData = TheiaStorage.getPatternData()
        val patternSkuData = TheiaStorage.getPatternSkuData()
        // Both stored objects must be non-null before the result panel replaces the select prompt;
        // otherwise the layout's default visibility stays.
        if (patternData != null && patternSkuData != null) {
            ll_pattern_select.visibility = View.GONE
            pattern_select_result.visibility = View.VISIBLE
            ll_customization_two.visibility = View.VISIBLE

            tv_pattern_name.text = "已选戒托"
            tv_name.text = patternData.prodName
            Glide.with(this).load(patternSkuData.frontImg).into(iv_icon)
            // The BigDecimal is built from the value's string form before formatting.
            tv_origin_price.text = formatDecimal(BigDecimal(patternSkuData.originPrice.toString()))
            // The after-coupon line appears only when the two prices differ; equal prices hide it.
            if (patternSkuData.originPrice != patternSkuData.couponPrice) {
                tv_coupon_price.visibility = View.VISIBLE
                tv_coupon_price.text = "券后价¥${formatDecimal(BigDecimal(patternSkuData.couponPrice.toString()))}"
            } else {
                tv_coupon_price.visibility = View.GONE
            }
        }

        cl_pattern_item.setOnClickListener {
            // This path stores entry type "3", while grid item taps store "2".
            TheiaStorage.setPatternEntryType("3")
            val map = HashMap<String, String>()
            // TheiaStorage.getShapeData() is read as "RingSize-DiamondsShape-Material". Only an exact
            // three-part split fills the map; otherwise the detail page gets an empty selectMap.
            val shapeInfo = TheiaStorage.getShapeData().split("-")
            // Example: a stored value "18-RD-PT" gives RingSize 18, DiamondsShape RD and Material
            // PT; a value with two or four parts leaves the map empty.
            if (shapeInfo.size == 3) {
                map["Material"] = shapeInfo[2]
                map["DiamondsShape"] = shapeInfo[1]
                map["RingSize"] = shapeInfo[0]
            }
            val bundle = Bundle()
            bundle.putSerializable("selectMap", map)
            NavigationHelper.navigateTo(NavigationHelper.findNavController(this),
                R.id.action_to_DiamondPatternDetailFragment,
                Bundle().apply {
                    // patternData is the value captured when initView ran, not re-read when the
                    // card is clicked.
                    putInt("prodId", patternData!!.prodId)
                    putBundle("codeBundle", bundle)
                    putBoolean("isCustomization", true)
                }
            )
        }

        tv_content.text = "抱歉，未找到相关结果～"
        iv_empty_icon.setImageResource(R.mipmap.search_empty_icon)

        // These fixed values are set before the first query so every request carries them.
        mViewModel.prodCategoryId = 1
        mViewModel.displayPosition = 0

        mViewModel.loadQueryAttrs()
        // Each value appends one entry to both a name list and its code list, so index i in a menu
        // maps to code i. The lists are never cleared here, so every emission appends again.
        mViewModel.queryAttrLiveData.observe(viewLifecycleOwner) { bean ->
            if (bean.code == "00000") {
                bean.data!!.let { data ->
                    if (data.size > 0) {
                        for (entity in data) {
                            when (entity.attrCode) {
                                "AuxiliaryDrill" -> {
                                    tv_second.text = entity.attrName
                                    for (entity1 in entity.attrValueList) {
                                        secondNames.add(entity1.value)
                                        ringSecondCodeList.add(entity1.code)
                                    }
                                    // Example: values A and B give names [A, B, 不限] and codes [a,
                                    // b, ""], so picking the last item sends an empty code.
                                    secondNames.add("不限")
                                    ringSecondCodeList.add("")
                                }
                                "Material" -> {
                                    tv_quality.text = entity.attrName
                                    for (entity1 in entity.attrValueList) {
                                        qualityNames.add(entity1.value)
                                        ringQualityCodeList.add(entity1.code)
                                    }
                                    qualityNames.add("不限")
                                    ringQualityCodeList.add("")
                                }
                                "DiamondsShape" -> {
                                    // 已预选形状时保留已选形状名称
                                    if (!shapePrefilled) {
                                        tv_shape.text = entity.attrName
                                    }
                                    for (entity1 in entity.attrValueList) {
                                        shapeNames.add(entity1.value)
                                        ringShapeCodeList.add(entity1.code)
                                    }
                                    shapeNames.add("不限")
                                    ringShapeCodeList.add("")
                                }
                            }
                        }
                    }
                }
            } else {
                showToast(bean.msg)
            }
        }
        // initRecyclerView creates mAdapter, so the refresh and load-more setup that uses it must
        // come after that call.
        initFilterClicks()
        initRecyclerView(rootView)
        initRefresh()
        initLoadMore()

        // 重新选择
        select_again.setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(v: View?) {
                tv_pattern_name.text = "选择戒托"
                ll_pattern_select.visibility = View.VISIBLE
                pattern_select_result.visibility = View.GONE
                ll_customization_two.visibility = View.GONE
                // Clears the stored setting and shape, then posts the event; this fragment's own
                // onGetMessage also receives it and repeats the view changes.
                TheiaStorage.setPatternData(null)
                TheiaStorage.setShapeData("")
                EventBus.getDefault().post("重新选择")
            }
        })

        // 下一步
        pattern_next.setOnClickListener(NextStepClickListener())
    }

    // 品质可选项列表
    private var qualityNames = arrayListOf<String>()
    private var ringQualityCodeList = arrayListOf<String>()
    /**
     * Holds the last chosen quality code, which also becomes the only entry in the view model's
     * attrValueCodes.
     */
    private var selectedQualityCode: String = ""
    // 副钻可选项列表
    private var secondNames = arrayListOf<String>()
    private var ringSecondCodeList = arrayListOf<String>()
    // 形状可选项列表
    private var shapeNames = arrayListOf<String>()
    private var ringShapeCodeList = arrayListOf<String>()

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the guarded register in initView.
        EventBus.getDefault().unregister(this)
    }

    private fun initFilterClicks() {
        cl_quality.setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(v: View?) {
                showOptionMenu(1, qualityNames)
            }
        })
        cl_second.setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(v: View?) {
                showOptionMenu(2, secondNames)
            }
        })
        cl_shape.setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(v: View?) {
                showOptionMenu(3, shapeNames)
            }
        })
    }

    private var recommendList = ArrayList<RecommendBean>()

    private fun initRecyclerView(rootView: View) {
        val recyclerView = rootView.findViewById<RecyclerView>(R.id.rl_diamond_select)
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        mAdapter = DiamondSelectAdapter(R.layout.diamond_select_item)
        recyclerView.adapter = mAdapter

        // 已预选形状：锁定形状筛选项并按该形状查询
        val patternData = TheiaStorage.getDiamondData()
        // Despite its name, this local holds getDiamondData(). When a diamond is already chosen,
        // its shape drives the search and the shape filter is locked.
        if (patternData != null) {
            shapePrefilled = true
            tv_shape.text = patternData.shapeName
            tv_shape.setTextColor(resources.getColor(R.color.cl_33))
            tv_shape.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            // Turning off clicks and hiding the arrow stops the shape menu from opening, so
            // mViewModel.shape keeps the preset value.
            cl_shape.isClickable = false
            iv_shape.visibility = View.GONE
            mViewModel.shape = patternData.shape
        }

        showLoadingDialog()
        // Passing true requests the first page; the observer below handles this result and every
        // later refresh or load-more.
        mViewModel.searchRecommendations(true)

        mViewModel.recommendListLiveData.observe(viewLifecycleOwner) {
            dismissLoadingDialog()

            // Load-more is turned back on here because resetLoad turns it off before a refresh.
            mAdapter.loadMoreModule.isEnableLoadMore = true
            swipeLayout.finishRefresh()
            if (it.code == "00000") {
                // pageIndex 1 replaces the list, or shows the empty view if no data came back; any
                // other page is appended.
                if (mViewModel.pageIndex == 1) {
                    if (it.data != null && it.data!!.size > 0) {
                        swipeLayout.visibility = View.VISIBLE
                        ll_empty_view.visibility = View.GONE
                        mAdapter.setList(it.data)
                        // Item clicks index into recommendList, so it must stay in step with the
                        // adapter's positions through both setList and addData.
                        recommendList = it.data!!
                    } else {
                        swipeLayout.visibility = View.GONE
                        ll_empty_view.visibility = View.VISIBLE
                    }
                } else {
                    it.data?.let { page ->
                        mAdapter.addData(page)
                        recommendList.addAll(page)
                    }
                }
                // An empty page ends load-more; null data falls to loadMoreComplete.
                if (it.data != null && it.data!!.size <= 0) {
                    mAdapter.loadMoreModule.loadMoreEnd()
                } else {
                    mAdapter.loadMoreModule.loadMoreComplete()
                }

                // Incremented after every successful response. Example: the first page arrives at
                // 1 and moves it to 2; the next load-more result is appended and moves it to 3.
                mViewModel.pageIndex = mViewModel.pageIndex.plus(1)
            } else {
                mAdapter.loadMoreModule.loadMoreFail()
                showToast(it.msg)
            }
        }

        mAdapter.setOnItemClickListener { adapter, view, position ->
            TheiaStorage.setPatternEntryType("2")

            val bundle = Bundle()
            val map = HashMap<String?, String?>()
            // Builds an attrCode to attrValueCode map for the detail page; a repeated attrCode
            // keeps the last value.
            if (recommendList[position].prodSkuAttrMap !=null) {
                for (prodSkuAttrMapBean in recommendList[position].prodSkuAttrMap) {
                    map[prodSkuAttrMapBean.attrCode] = prodSkuAttrMapBean.attrValueCode
                }
            }
            bundle.putSerializable("selectMap", map)

            NavigationHelper.navigateTo(NavigationHelper.findNavController(this),
                    R.id.action_to_DiamondPatternDetailFragment,
                    Bundle().apply {
                        putInt("prodId", recommendList[position].id)
                        putBundle("codeBundle", bundle)
                        putBoolean("isCustomization", true)
                    }
            )
        }
    }

    private fun initLoadMore() {
        mAdapter.loadMoreModule.setOnLoadMoreListener { mViewModel.searchRecommendations(false) }
        // Lets load-more fire even when the first page does not fill the screen.
        mAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
        mAdapter.loadMoreModule.isAutoLoadMore = true
    }

    // 注册下拉刷新事件
    private fun initRefresh() {
        swipeLayout.setOnRefreshListener { resetLoad() }
    }

    // 重新加载数据
    private fun resetLoad() {
        // Load-more is disabled while the page-one request runs so a second request is not
        // started; the result observer enables it again.
        mAdapter.loadMoreModule.isEnableLoadMore = false
        mViewModel.searchRecommendations(true)
    }

    //抽屉菜单
    private fun showOptionMenu(type: Int, list: ArrayList<String>) {
        BottomMenuFragment(activity)
                .setMenuItems(list)
                .setOnMenuItemClickListener(object : BottomMenuFragment.MenuItemClickListener { override fun onMenuItemClick(menu_item: TextView?, position: Int) {
                    // Type 1 replaces attrValueCodes with the one quality code, type 2 sets
                    // auxiliaryDrill, and type 3 sets shape. position indexes the code list that
                    // matches the names shown.
                    when (type) {
                        1 -> {
                            tv_quality.text = menu_item!!.text.toString()
                            tv_quality.setTextColor(resources.getColor(R.color.cl_33))
                            tv_quality.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                            selectedQualityCode = ringQualityCodeList[position]
                            mViewModel.attrValueCodes.clear()
                            mViewModel.attrValueCodes.add(selectedQualityCode)
                        }
                        2 -> {
                            tv_second.text = menu_item!!.text.toString()
                            tv_second.setTextColor(resources.getColor(R.color.cl_33))
                            tv_second.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                            mViewModel.auxiliaryDrill = ringSecondCodeList[position]
                        }
                        3 -> {
                            tv_shape.text = menu_item!!.text.toString()
                            tv_shape.setTextColor(resources.getColor(R.color.cl_33))
                            tv_shape.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                            mViewModel.shape = ringShapeCodeList[position]
                        }
                    }
                    // Every selection, including "不限" with its empty code, restarts the search
                    // from the first page.
                    resetLoad()
                } })
                .showMenu()
    }

    /**
     * 该方法运行在主线程中
     * @param msg
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(msg: String) {
        // Only the exact string "重新选择" is handled; other String events posted on the bus are
        // ignored.
        if (msg.equals("重新选择")) {
            tv_pattern_name.text = "选择戒托"
            ll_pattern_select.visibility = View.VISIBLE
            pattern_select_result.visibility = View.GONE
            ll_customization_two.visibility = View.GONE
        }
    }

    /**
     * 下一步
     */
    class NextStepClickListener : NoDoubleClickListener() {
        override fun onNoDoubleClick(v: View?) {
            EventBus.getDefault().post("戒托下一步")
        }
    }


}
