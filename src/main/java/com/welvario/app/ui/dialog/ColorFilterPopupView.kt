/*
 * Shows a two-column grid of colour blocks built from DiamondConfig, lets the user toggle any
 * number of them, and stores the choice as a dash-joined string in paramColorDiamond of the shared
 * filter data. onCreate wires the buttons, loads the saved FilterDataBean from TheiaStorage and
 * then builds the list, marking items whose value appears in the saved string. Confirm saves the
 * filter to TheiaStorage, posts it on EventBus and dismisses the popup. Clear-all changes only the
 * in-memory copy until confirm. refreshSelection re-reads storage to resync a popup that was
 * already created.
 */
package com.welvario.app.ui.dialog

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lxj.xpopup.impl.PartShadowPopupView
import com.welvario.app.R
import com.welvario.app.bean.FilterDataBean
import com.welvario.app.bean.FilterDiamondItemBean
import com.welvario.app.ui.adapter.FilterColorDiamondAdapter
import com.welvario.app.ui.adapter.itemdecoration.GridItemDecoration
import app.config.DiamondConfig
import app.util.TheiaStorage
import org.greenrobot.eventbus.EventBus

/**
 * 色彩色块
 */
class ColorFilterPopupView(context: Context) : PartShadowPopupView(context) {

    /**
     * Working copy of the saved filters, replaced from TheiaStorage on create and in
     * refreshSelection, so any edits made before confirm are dropped by a refresh.
     */
    private var filterData = FilterDataBean()

    /**
     * One entry per colour block, in DiamondConfig order; the item click handler uses the adapter
     * row position as an index into this list.
     */
    private val diamondItems = ArrayList<FilterDiamondItemBean>()

    /**
     * Assigned only in setupDiamondList, so refreshSelection throws
     * UninitializedPropertyAccessException if it is called before onCreate.
     */
    lateinit var colorDiamondAdapter: FilterColorDiamondAdapter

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
        // Loaded before the list is built so the echo step sees the saved selection; the button
        // listeners set above only read filterData when clicked.
        filterData = TheiaStorage.getFilterData()
        setupDiamondList()
    }

    private fun setupDiamondList() {
        // 列表
        val diamondRecyclerView = findViewById<RecyclerView>(R.id.rv_filter_shape)
        diamondRecyclerView.layoutManager = GridLayoutManager(context, 2)
        colorDiamondAdapter = FilterColorDiamondAdapter(R.layout.filter_color_diamond_pop_item)

        // 色彩色块列表
        var index = 0
        // colorNames and colorNamesEnglish are read by the same index, so each must have at least
        // as many entries as colorBlockIcons.
        for (colorIcon in DiamondConfig.colorBlockIcons ) {
            val nameNode =  DiamondConfig.colorNames[index]
            val enNameNode = DiamondConfig.colorNamesEnglish[index]
            val item = FilterDiamondItemBean(nameNode,colorIcon,false,index,enNameNode)
            diamondItems.add(item)
            index += 1
        }
        // 回显
        filterData.paramColorDiamond.let {
            if (it != "") {
                // Matches whole tokens: a saved "a-b" selects only the items whose value is
                // exactly "a" or "b".
                val filterItems = it.split("-")
                // 重置所有item
                for ( item in diamondItems) {
                    item.isSelect = filterItems.contains(item.value)
                }
            }
        }
        // 刷新UI
        colorDiamondAdapter.setList(diamondItems)
        colorDiamondAdapter.setHasStableIds(true)
        diamondRecyclerView.adapter = colorDiamondAdapter
        val spanCount = 2 // 列数
        val spacing = 10 // 间距
        val includeEdge = false // 是否包含边缘
        diamondRecyclerView.addItemDecoration(GridItemDecoration(spacing, spanCount, includeEdge))

        // Item Click
        colorDiamondAdapter.setOnItemClickListener { adapter, _, position ->
            diamondItems[position].isSelect = !diamondItems[position].isSelect
            // A tap only flips the flag in memory; nothing is saved until confirm.
            adapter.notifyDataSetChanged()
        }
    }

    private fun setupRemoveAllButton() {
        val btRemoveAll = findViewById<TextView>(R.id.filter_removeAll)
        btRemoveAll.setOnClickListener {
            for ( item in diamondItems) {
                item.isSelect = false
            }
            colorDiamondAdapter.notifyDataSetChanged()
            // Not persisted here, so TheiaStorage keeps the old value and a later refreshSelection
            // restores it unless confirm runs first.
            filterData.paramColorDiamond = ""
        }
    }

    private fun setupConfirmButton() {
        val btConfirm = findViewById<TextView>(R.id.filter_confirm)
        btConfirm.setOnClickListener {
            // Joins the values of selected items with "-" in list order: if items with values x
            // and z are selected, the result is "x-z". With none selected the result is an empty
            // string, which the echo and refresh steps read as no colour filter.
            val buffers = StringBuilder()
            var isFirst = true
            for (item in diamondItems) {
                if (item.isSelect) {
                    if (isFirst) {
                        isFirst = false
                        buffers.append(item.value)
                    } else {
                        buffers.append("-" + item.value)
                    }
                }
            }
            // 回显
            filterData.paramColorDiamond = buffers.toString()
            // 本地存储
            TheiaStorage.setFilterData(filterData)
            // 通知过滤
            EventBus.getDefault().post(filterData)
            dismiss()
        }
    }

    fun refreshSelection() {
        filterData = TheiaStorage.getFilterData()
        // An empty string means no colour filter, so every item is cleared instead of being
        // matched.
        if (filterData.paramColorDiamond != "") {
            val filterItems = filterData.paramColorDiamond.split("-")
            // 重置所有item
            for ( item in diamondItems) {
                item.isSelect = filterItems.contains(item.value)
            }
        } else {
            for ( item in diamondItems) {
                item.isSelect = false
            }
        }
        colorDiamondAdapter.notifyDataSetChanged()
    }

}
