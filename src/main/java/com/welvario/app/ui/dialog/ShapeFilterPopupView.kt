/*
 * Lets the user pick diamond shapes in a five-column grid and saves the choice as one dash-joined
 * string. On creation it reads the stored FilterDataBean and builds one FilterShapeBean per
 * DiamondConfig.shapeNamesOrdered entry. It then marks the beans whose names occur in paramShape.
 * Taps toggle marks only in memory; confirm writes paramShape, stores the bean through
 * TheiaStorage, posts it on the EventBus and dismisses. refreshSelection must run after onCreate,
 * since it uses the adapter built there.
 */
package com.welvario.app.ui.dialog

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lxj.xpopup.impl.PartShadowPopupView
import com.welvario.app.R
import com.welvario.app.bean.FilterDataBean
import com.welvario.app.bean.FilterShapeBean
import com.welvario.app.ui.adapter.FilterShapeAdapter
import app.config.DiamondConfig
import app.util.TheiaStorage
import com.welvario.app.ui.adapter.itemdecoration.GridItemDecoration
import org.greenrobot.eventbus.EventBus

class ShapeFilterPopupView(context: Context) : PartShadowPopupView(context) {
    
    private lateinit var shapeAdapter: FilterShapeAdapter
    private val shapeList = ArrayList<FilterShapeBean>()
    /**
     * Replaced by the stored bean in initViews and refreshSelection; confirm saves this whole
     * bean, so its other fields are written back as they were loaded.
     */
    private var filterData = FilterDataBean()
    
    override fun getImplLayoutId(): Int = R.layout.pop_shape_filter
    
    override fun onCreate() {
        super.onCreate()
        initViews()
    }
    
    private fun initViews() {
        setupRemoveAllListener()
        setupConfirmListener()
        // Must be loaded before setupRecyclerView, which reads paramShape to preselect items; the
        // listeners read filterData only when clicked.
        filterData = TheiaStorage.getFilterData()
        setupRecyclerView()
    }
    
    private fun setupRemoveAllListener() {
        findViewById<TextView>(R.id.filter_removeAll).setOnClickListener {
            shapeList.forEach { it.isSelect = false }
            shapeAdapter.notifyDataSetChanged()
            // Nothing is saved here; the stored filter changes only when confirm is pressed.
            filterData.paramShape = ""
        }
    }
    
    private fun setupConfirmListener() {
        findViewById<TextView>(R.id.filter_confirm).setOnClickListener {
            val combinedShapes = StringBuilder()
            var isFirst = true
            
            // Joins selected names in grid order, so selected "A" and "C" give "A-C"; with nothing
            // selected the result is an empty string, which the restore code treats as no filter.
            for (bean in shapeList) {
                if (bean.isSelect) {
                    if (isFirst) {
                        combinedShapes.append(bean.shapeName)
                        isFirst = false
                    } else {
                        combinedShapes.append("-${bean.shapeName}")
                    }
                }
            }
            
            filterData.paramShape = combinedShapes.toString()
            TheiaStorage.setFilterData(filterData)
            EventBus.getDefault().post(filterData)
            dismiss()
        }
    }
    
    private fun setupRecyclerView() {
        val recyclerView = findViewById<RecyclerView>(R.id.rv_filter_shape)
        recyclerView.layoutManager = GridLayoutManager(context, 5)
        
        shapeAdapter = FilterShapeAdapter(R.layout.filter_shape_item)
        
        val shapeNames = DiamondConfig.shapeNamesOrdered
        for (i in shapeNames.indices) {
            val bean = FilterShapeBean()
            bean.shapeName = shapeNames[i]
            // The three DiamondConfig arrays are read at the same index, so each must be at least
            // as long as shapeNamesOrdered.
            bean.itemImage = DiamondConfig.shapeIconsOrdered[i]
            bean.itemSelectImage = DiamondConfig.shapeIconsOrderedSelected[i]
            bean.isSelect
            bean.id = i
            shapeList.add(bean)
        }
        
        if (filterData.paramShape != "") {
            // Names must match the dash-split parts exactly, so "A-C" marks only A and C.
            val selectedShapes = filterData.paramShape.split("-")
            for (bean in shapeList) {
                bean.isSelect = selectedShapes.contains(bean.shapeName)
            }
        }

        shapeAdapter.setList(shapeList)
        shapeAdapter.setHasStableIds(true)
        recyclerView.adapter = shapeAdapter
        recyclerView.addItemDecoration(GridItemDecoration(10, 5, false))
        
        shapeAdapter.setOnItemClickListener { adapter, _, position ->
            shapeList[position].isSelect = !shapeList[position].isSelect
            adapter.notifyDataSetChanged()
        }
    }
    
    /**
     * 根据已保存的筛选条件刷新选中状态
     */
    fun refreshSelection() {
        filterData = TheiaStorage.getFilterData()
        
        if (filterData.paramShape != "") {
            val selectedShapes = filterData.paramShape.split("-")
            for (bean in shapeList) {
                bean.isSelect = selectedShapes.contains(bean.shapeName)
            }
        } else {
            for (bean in shapeList) {
                bean.isSelect = false
            }
        }
        
        shapeAdapter.notifyDataSetChanged()
    }
}
