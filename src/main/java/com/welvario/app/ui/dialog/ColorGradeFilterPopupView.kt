/*
 * Shows a vertical list of colour grade ranges from DiamondConfig with toggleable selection, and
 * stores the chosen range types as a dash-joined string in paramColorRange of the shared filter
 * data. Creation wires the clear-all and confirm buttons, loads the saved FilterDataBean and
 * builds the list, preselecting saved ranges. Confirm persists the filter to TheiaStorage,
 * broadcasts it on EventBus and closes the popup. Clear-all changes only the in-memory copy.
 * refreshSelection reloads storage to resync the selection after creation.
 */
package com.welvario.app.ui.dialog

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lxj.xpopup.impl.PartShadowPopupView
import com.welvario.app.R
import com.welvario.app.bean.FilterDataBean
import com.welvario.app.bean.FilterItemBean
import com.welvario.app.ui.adapter.FilterColorAdapter
import app.config.DiamondConfig
import app.util.TheiaStorage
import org.greenrobot.eventbus.EventBus

/**
 * 色彩等级
 */
class ColorGradeFilterPopupView(context: Context) : PartShadowPopupView(context) {

    /**
     * In-memory filter state, replaced from storage on create and in refreshSelection, so
     * unconfirmed edits are lost by a refresh.
     */
    private var filterData = FilterDataBean()

    /**
     * One entry per grade label; the click handler uses the adapter row position as an index into
     * this list.
     */
    private val rangeItems = ArrayList<FilterItemBean>()

    /**
     * Set in setupRangeList, so refreshSelection needs onCreate to have run first or it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var colorRangeAdapter: FilterColorAdapter

    override fun getImplLayoutId(): Int {
        return R.layout.pop_shape_filter
    }

    /**
     * 执行初始化操作，比如：findView，设置点击，或者任何你弹窗内的业务逻辑
     */
    override fun onCreate() {
        super.onCreate()
        initData()
    }

    private fun initData() {
        setupRemoveAllButton()
        setupConfirmButton()
        // Must run before setupRangeList so the saved paramColorRange is applied when the items
        // are built.
        filterData = TheiaStorage.getFilterData()
        setupRangeList()
    }

    private fun setupRangeList() {
        val rangeRecyclerView = findViewById<RecyclerView>(R.id.rv_filter_shape)
        rangeRecyclerView.layoutManager = LinearLayoutManager(context)
        colorRangeAdapter = FilterColorAdapter(R.layout.filter_color_level_pop_item)
        // 色彩范围数据源
        var index = 0
        for ( range in DiamondConfig.colorGradeLabels ) {
            val item = FilterItemBean()
            item.itemTitle = range
            // Types are indexed in parallel with the labels, so colorGradeRanges must have at
            // least as many entries as colorGradeLabels.
            item.itemType = DiamondConfig.colorGradeRanges[index]
            item.isSelect = false
            // The id equals the item's position in rangeItems and in the labels array.
            item.id = index
            rangeItems.add(item)
            index += 1
        }
        // 回显
        filterData.paramColorRange.let {
            if (it != "") {
                for ( item in rangeItems) {
                    // The test is a substring check on the whole saved string, not on its
                    // dash-separated parts.
                    item.isSelect = it.contains(item.itemType)
                }
            }
        }
        // 刷新UI
        colorRangeAdapter.setList(rangeItems)
        colorRangeAdapter.setHasStableIds(true)
        rangeRecyclerView.adapter = colorRangeAdapter
        // Item Click
        colorRangeAdapter.setOnItemClickListener { adapter, _, position ->
            rangeItems[position].isSelect = !rangeItems[position].isSelect
            // A tap only flips the flag in memory; nothing is stored until confirm.
            adapter.notifyDataSetChanged()
        }
    }

    private fun setupRemoveAllButton() {
        val btRemoveAll = findViewById<TextView>(R.id.filter_removeAll)
        btRemoveAll.setOnClickListener {
            for ( item in rangeItems) {
                item.isSelect = false
            }
            colorRangeAdapter.notifyDataSetChanged()
            // Not persisted here; a later refreshSelection reloads the stored value unless confirm
            // runs first.
            filterData.paramColorRange = ""
        }
    }

    private fun setupConfirmButton() {
        val btConfirm = findViewById<TextView>(R.id.filter_confirm)
        btConfirm.setOnClickListener {
            // Joins the itemType of selected items with "-" in list order: if the first and third
            // items are selected with types p and q, the result is "p-q". With none selected the
            // result is empty, which clears the range filter.
            val buffers = StringBuilder()
            var isFirst = true
            for (item in rangeItems) {
                if (item.isSelect) {
                    if (isFirst) {
                        isFirst = false
                        buffers.append(item.itemType)
                    } else {
                        buffers.append("-" + item.itemType)
                    }
                }
            }
            // 回显
            filterData.paramColorRange = buffers.toString()
            // 本地存储
            TheiaStorage.setFilterData(filterData)
            // 通知过滤
            EventBus.getDefault().post(filterData)
            dismiss()
        }
    }

    fun refreshSelection() {
        filterData = TheiaStorage.getFilterData()
        // An empty string means no range filter, so all items are deselected.
        if (filterData.paramColorRange != "") {
            val filterItems = filterData.paramColorRange.split("-")
            // 重置所有item
            for ( item in rangeItems) {
                // Uses the same substring test as the echo step in setupRangeList, so both paths
                // mark the same items for a given stored string.
                item.isSelect = filterData.paramColorRange.contains(item.itemType)
            }
        } else {
            for ( item in rangeItems) {
                item.isSelect = false
            }
        }
        colorRangeAdapter.notifyDataSetChanged()
    }

}
