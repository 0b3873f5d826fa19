/*
 * Lets the user pick one price band, or two adjacent bands, from a two-column grid of six, then
 * turns that pick into a price window for the next search step. The stored intellect data supplies
 * a picture, and on confirm it receives minPrice and maxPrice, each shifted down by its sku's
 * originPrice, before navigation. Selection lives in two places that must stay in step: the
 * adapter items' select flags and selectIndexList, which holds at most two positions in click
 * order. The priceList labels, their position numbers and priceRanges share one index order, so
 * reordering one means reordering all.
 */
package com.welvario.app.ui.fragment.home

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.SelectBean
import com.welvario.app.ui.adapter.PriceRangeAdapter
import app.ui.bespeak.DiamondSearchViewModel
import app.util.NavigationHelper
import app.util.TheiaStorage

class IntellectFourFragment: BaseFragment<DiamondSearchViewModel>()  {

    private lateinit var priceAdapter : PriceRangeAdapter
    /**
     * Kept as a field, so the isEmpty check below fills it only once, and items keep their select
     * flags if the view is rebuilt.
     */
    private val priceList = arrayListOf<SelectBean>()
    /**
     * Positions in click order, never more than two; index 0 is the older pick, and the sliding
     * branches below rely on that order.
     */
    private val selectIndexList = arrayListOf<Int>()

    /**
     * Lower and upper bounds for each position, split on "-" when confirming; the upper text of
     * the last entry is the sentinel checked below to leave maxPrice empty.
     */
    private val priceRanges = arrayListOf(
        "0-15000",
        "15000-25000",
        "25000-40000",
        "40000-60000",
        "60000-80000",
        "80000-无限"
    )

    override fun layoutId() = R.layout.fragment_intellect_four


    override fun initView(view: View) {

        val intellectData = TheiaStorage.getIntellectData()
        // Skips loading when there is no stored data or the URL is empty, which leaves the
        // layout's own image in place.
        if (intellectData != null && intellectData.picUrl != "") {
            Glide.with(requireContext()).load(intellectData.picUrl).into(view.findViewById<ImageView>(R.id.iv_diamond_pic))
        }

        view.findViewById<RecyclerView>(R.id.rv_price).apply {
            layoutManager = GridLayoutManager(this@IntellectFourFragment.context, 2)
            priceAdapter = PriceRangeAdapter(R.layout.price_range_item)
            adapter = priceAdapter
        }

        if (priceList.isEmpty()) {
            priceList.add(SelectBean(false, "1万5以下", 0, ""))
            priceList.add(SelectBean(false, "1.5万 - 2.5万", 1, ""))
            priceList.add(SelectBean(false, "2.5万 - 4万", 2, ""))
            priceList.add(SelectBean(false, "4万 - 6万", 3, ""))
            priceList.add(SelectBean(false, "6万 - 8万", 4, ""))
            priceList.add(SelectBean(false, "8万以上", 5, ""))
        }

        priceAdapter.setList(priceList)

        // Size 0 starts a pick, size 1 extends to a neighbour or clears, and size 2 slides the
        // pair one step or drops one. Adjacency goes by position number, so 1 and 2 count as
        // neighbours even though they sit on different grid rows.
        priceAdapter.setOnItemClickListener { adapter, itemView, position ->

            when (selectIndexList.size) {
                0 -> {
                    // 第一次选择，无论点击哪个都直接添加/选中
                    selectIndexList.add(position)
                    toggleSelect(position) // 切换选中状态
                    view.findViewById<LinearLayout>(R.id.ll_next_four)
                        .setBackgroundResource(R.color.cl_2f2d3a)
                }
                1 -> {
                    // 已经有一个选中项
                    if (selectIndexList.contains(position - 1) || selectIndexList.contains(position + 1)) {
                        // 点击的是相邻项，可以添加
                        selectIndexList.add(position)
                        toggleSelect(position)
                    } else if (selectIndexList.contains(position)) {
                        // 取消选中当前唯一选中项（会变回空）
                        selectIndexList.remove(position)
                        toggleSelect(position)
                        view.findViewById<LinearLayout>(R.id.ll_next_four)
                            .setBackgroundColor(Color.parseColor("#C7C6CE"))
                    } else {
                        showToast("请选择相邻的两个区间")
                        // A click on a non-neighbour only shows the toast and leaves the state
                        // unchanged.
                        return@setOnItemClickListener
                    }
                }
                2 -> {
                    // 已经有两个选中项，只能取消选中或点击另一个相邻项
                    val firstIndex = selectIndexList[0]
                    val secondIndex = selectIndexList[1]
                    // A positive diff means the older pick is the higher position, e.g. [3,2]
                    // gives 1; [2,3] gives -1.
                    val diff = firstIndex - secondIndex

                    // 检查点击的是否是已选中项的相邻项（排除另一个选中项）
                    if (diff > 0 && selectIndexList[1] == position + 1) {
                        // 点击了第二个选中项外侧的相邻项
                        priceAdapter.getItem(selectIndexList[0]).select = !priceAdapter.getItem(selectIndexList[0]).select // 取消第一个选中项
                        // Example: with [3,2], a click on 1 clears the flag on 3 and leaves [2,1].
                        // The flag flip here skips notify, and the toggleSelect call after it
                        // redraws both items.
                        selectIndexList.removeAt(0)
                        selectIndexList.add(position)
                        toggleSelect(position)
                    } else if (diff < 0 && selectIndexList[1] == position - 1) {
                        // 点击了第二个选中项外侧的相邻项
                        priceAdapter.getItem(selectIndexList[0]).select = !priceAdapter.getItem(selectIndexList[0]).select // 取消第一个选中项
                        // Example: with [2,3], a click on 4 clears 2 and leaves [3,4].
                        selectIndexList.removeAt(0)
                        selectIndexList.add(position)
                        toggleSelect(position)
                    } else if (diff > 0 && selectIndexList[0] == position - 1) {
                        // 点击了第一个选中项外侧的相邻项
                        priceAdapter.getItem(selectIndexList[1]).select = !priceAdapter.getItem(selectIndexList[1]).select // 取消第二个选中项
                        // Example: with [3,2], a click on 4 clears 2 and leaves [3,4]; the newer
                        // pick is dropped because it lies on the far side from the click.
                        selectIndexList.removeAt(1)
                        selectIndexList.add(position)
                        toggleSelect(position)
                    } else if (diff < 0 && selectIndexList[0] == position + 1) {
                        // 点击了第一个选中项外侧的相邻项
                        priceAdapter.getItem(selectIndexList[1]).select = !priceAdapter.getItem(selectIndexList[1]).select // 取消第二个选中项
                        // Example: with [2,3], a click on 1 clears 3 and leaves [2,1].
                        selectIndexList.removeAt(1)
                        selectIndexList.add(position)
                        toggleSelect(position)
                    } else if (selectIndexList.contains(position)) {
                        // 取消选中当前项
                        selectIndexList.remove(position)
                        // Leaves a single pick, so the button background is not reset.
                        toggleSelect(position)

                    } else {
                        showToast("请选择相邻的两个区间")
                    }
                }
            }
        }

        view.findViewById<LinearLayout>(R.id.ll_next_four).setOnClickListener {

            // With nothing picked, the click is ignored. With no stored data, navigation still
            // happens. If skuList is null, the data is saved back with its prices unchanged.
            if (selectIndexList.size > 0) {

                TheiaStorage.getIntellectData()?.apply {
                    skuList?.let { sku ->
                        if (selectIndexList.size == 1) {
                            // 单个选择 - 使用选中项的完整范围
                            minPrice = (priceRanges[selectIndexList[0]].split("-")[0].toDouble() - sku.originPrice).toString()
                            // Example: position 1 with originPrice 3000 gives minPrice "12000.0"
                            // and maxPrice "22000.0", since Double.toString keeps the decimal.
                            if (priceRanges[selectIndexList[0]].split("-")[1] != "无限") {
                                maxPrice = (priceRanges[selectIndexList[0]].split("-")[1].toDouble() - sku.originPrice).toString()
                            } else {
                                maxPrice = ""
                            }
                        } else if (selectIndexList.size == 2) {
                            // 范围选择
                            if (selectIndexList[0] > selectIndexList[1]) {
                                // The pair may be in either click order, so the lower position
                                // supplies the minimum and the higher position the maximum; e.g.
                                // [5,4] gives minPrice from 60000 and an empty maxPrice.
                                minPrice = (priceRanges[selectIndexList[1]].split("-")[0].toDouble() - sku.originPrice).toString()
                                if (priceRanges[selectIndexList[0]].split("-")[1] != "无限") {
                                    maxPrice = (priceRanges[selectIndexList[0]].split("-")[1].toDouble() - sku.originPrice).toString()
                                } else {
                                    maxPrice = ""
                                }
                            } else {
                                minPrice = (priceRanges[selectIndexList[0]].split("-")[0].toDouble() - sku.originPrice).toString()
                                if (priceRanges[selectIndexList[1]].split("-")[1] != "无限") {
                                    maxPrice = (priceRanges[selectIndexList[1]].split("-")[1].toDouble() - sku.originPrice).toString()
                                } else {
                                    maxPrice = ""
                                }
                            }
                        }
                    }
                    // Runs only when stored data existed.
                    TheiaStorage.setIntellectData(this)
                }

                NavigationHelper.navigateAction(NavigationHelper.nav(this), R.id.action_to_IntellectFiveFragment)
            }
        }
    }

    /**
     * Flips one item and refreshes the whole grid, which also shows the flags that the sliding
     * branches above changed directly.
     */
    private fun toggleSelect(position: Int) {
        // 更新数据源中的选中状态
        priceAdapter.getItem(position).select = !priceAdapter.getItem(position).select
        // 通知适配器刷新UI
        priceAdapter.notifyDataSetChanged()
    }
}
