/*
 * Lets the user pick a contiguous run of carat ranges in a two-column grid and stores it as one
 * "min-max" string in FilterDataBean.carat. It reuses the shape popup's layout and view ids, with
 * one FilterItemBean per DiamondConfig.caratLabels entry. Each bean's itemType is the matching
 * caratRanges string. On creation and in refreshSelection the stored string is mapped back onto
 * the items. Taps keep the selection contiguous, and confirm merges it into one range, stores it,
 * posts it on the EventBus and dismisses.
 */
package com.welvario.app.ui.dialog

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lxj.xpopup.impl.PartShadowPopupView
import com.welvario.app.R
import com.welvario.app.bean.FilterDataBean
import com.welvario.app.bean.FilterItemBean
import com.welvario.app.ui.adapter.FilterColorAdapter
import app.config.DiamondConfig
import app.util.TheiaStorage
import app.util.ToastUtil
import com.welvario.app.ui.adapter.itemdecoration.GridItemDecoration
import org.greenrobot.eventbus.EventBus

class WeightFilterPopupView(context: Context) : PartShadowPopupView(context) {
    
    private lateinit var weightAdapter: FilterColorAdapter
    private val weightList = ArrayList<FilterItemBean>()
    private var filterData = FilterDataBean()
    
    override fun getImplLayoutId(): Int = R.layout.pop_shape_filter
    
    override fun onCreate() {
        super.onCreate()
        initViews()
    }
    
    private fun initViews() {
        setupRemoveAllListener()
        setupConfirmListener()
        // Loaded before setupRecyclerView, which reads carat to preselect items.
        filterData = TheiaStorage.getFilterData()
        setupRecyclerView()
    }
    
    private fun setupRemoveAllListener() {
        findViewById<TextView>(R.id.filter_removeAll).setOnClickListener {
            // filterData.carat is left as is; it becomes "" only when confirm runs with nothing
            // selected.
            weightList.forEach { it.isSelect = false }
            weightAdapter.notifyDataSetChanged()
        }
    }
    
    private fun setupConfirmListener() {
        findViewById<TextView>(R.id.filter_confirm).setOnClickListener {
            // filter keeps grid order, so the first and last selected items give the range ends.
            val selectedWeights = weightList.filter { it.isSelect }
            
            if (selectedWeights.isNotEmpty()) {
                var minValue = ""
                var maxValue = ""
                var index = 0
                
                // Takes the lower bound of the first selected item and the upper bound of the
                // last; with one item, both come from it. Selecting "0.5-1" and "1-1.5" gives
                // "0.5-1.5"; an open-ended last item with an empty upper bound leaves the max
                // empty.
                for (bean in selectedWeights) {
                    if (index == 0) {
                        minValue = bean.itemType.split("-")[0]
                    }
                    if (index == selectedWeights.size - 1) {
                        maxValue = bean.itemType.split("-")[1]
                    }
                    index++
                }
                filterData.carat = "$minValue-$maxValue"
            } else {
                filterData.carat = ""
            }
            
            TheiaStorage.setFilterData(filterData)
            EventBus.getDefault().post(filterData)
            dismiss()
        }
    }
    
    private fun setupRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.rv_filter_shape)
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        
        weightAdapter = FilterColorAdapter(R.layout.filter_weight_pop_item)
        
        val caratLabels = DiamondConfig.caratLabels
        for (i in caratLabels.indices) {
            val bean = FilterItemBean()
            bean.itemTitle = caratLabels[i]
            // itemType has the form "min-max" with a possibly empty max, and caratRanges needs an
            // entry for every label.
            bean.itemType = DiamondConfig.caratRanges[i]
            bean.isSelect = false
            bean.id = i
            weightList.add(bean)
        }
        
        if (filterData.carat != "") {
            // The stored carat must contain a dash for this destructuring, and its min must parse
            // as a number below.
            val (minValue, maxValue) = filterData.carat.split("-")
            
            for (bean in weightList) {
                val (beanMin, beanMax) = bean.itemType.split("-")
                
                // An item counts as selected when its range lies inside the stored one: an empty
                // stored max takes every item from the min up, open-ended ones included, and the
                // stored value "0.1-" selects nothing. For example, "0.5-1.5" selects "0.5-1" and
                // "1-1.5" but not "1.5-2".
                bean.isSelect = when {
                    filterData.carat == "0.1-" -> false
                    minValue.toDouble() > beanMin.toDouble() -> false
                    maxValue == "" -> true
                    maxValue != "" && beanMax != "" && maxValue.toDouble() >= beanMax.toDouble() -> true
                    else -> false
                }
            }
        }
        
        weightAdapter.setList(weightList)
        weightAdapter.setHasStableIds(true)
        recyclerView.adapter = weightAdapter
        recyclerView.addItemDecoration(GridItemDecoration(10, 2, false))
        
        weightAdapter.setOnItemClickListener { adapter, _, position ->
            if (weightList[position].isSelect) {
                if (position - 1 >= 0 && weightList[position - 1].isSelect && 
                    position + 1 <= weightList.size - 1 && weightList[position + 1].isSelect) {
                    ToastUtil.showToast("选中范围应是连续的")
                    return@setOnItemClickListener
                }
                weightList[position].isSelect = false
            } else {
                // The first selection may be anywhere. Later ones must touch a selected neighbour,
                // so with 1 to 3 selected, 0 or 4 can be added but 5 cannot.
                var hasSelected = false
                for (i in weightList.indices) {
                    if (weightList[i].isSelect) {
                        hasSelected = true
                        break
                    }
                }
                if (hasSelected) {
                    if (position - 1 >= 0 && weightList[position - 1].isSelect || 
                        position + 1 <= weightList.size - 1 && weightList[position + 1].isSelect) {
                        weightList[position].isSelect = true
                    } else {
                        ToastUtil.showToast("选中范围应是连续的")
                        return@setOnItemClickListener
                    }
                } else {
                    weightList[position].isSelect = true
                }
            }
            adapter.notifyDataSetChanged()
        }
    }
    
    /**
     * 根据已保存的筛选条件刷新选中状态
     */
    fun refreshSelection() {
        // Applies the same preselection rule as setupRecyclerView, clearing every item when the
        // stored carat is empty, then redraws the grid.
        filterData = TheiaStorage.getFilterData()
        
        if (filterData.carat != "") {
            val (minValue, maxValue) = filterData.carat.split("-")
            
            for (bean in weightList) {
                val (beanMin, beanMax) = bean.itemType.split("-")

                bean.isSelect = when {
                    filterData.carat == "0.1-" -> false
                    minValue.toDouble() > beanMin.toDouble() -> false
                    maxValue == "" -> true
                    maxValue != "" && beanMax != "" && maxValue.toDouble() >= beanMax.toDouble() -> true
                    else -> false
                }
            }
        } else {
            weightList.forEach { it.isSelect = false }
        }
        weightAdapter.notifyDataSetChanged()
    }
}
