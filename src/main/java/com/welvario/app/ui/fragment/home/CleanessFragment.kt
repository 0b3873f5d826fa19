/*
 * Shows where one tab's clarity value falls on a diamond clarity scale, as a row of six bubble
 * images with the matching group marked and a list of six clarity descriptions with the matching
 * entries checked. initView hands the root view to initRecyclerViews, which rebuilds both bean
 * lists from index-parallel arrays: clarityGroups pairs with resIdList, and clarityTypes pairs
 * with descList. Every match reads the tab value from the fragment arguments and casts it to
 * String.
 */
package com.welvario.app.ui.fragment.home

import android.graphics.Color
import android.view.View
import androidx.core.os.bundleOf

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.BubbleBean
import com.welvario.app.bean.InfoBean
import com.welvario.app.bean.TabBean
import com.welvario.app.ui.adapter.BubbleAdapter
import com.welvario.app.ui.adapter.InfoAdapter
import app.ui.bespeak.DiamondSearchViewModel
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration
import com.welvario.app.view.BubbleView

class CleanessFragment() : BaseFragment<DiamondSearchViewModel>() {

    // The tab is kept in the arguments, so a page that the system restores still has it.
    constructor(tabBean: TabBean) : this() { arguments = bundleOf("tabBean" to tabBean) }
    /**
     * Reads the arguments on each access, so it throws if the fragment has no arguments or if the
     * stored value is not a TabBean.
     */
    val tabBean get() = requireArguments().getSerializable("tabBean") as TabBean

    lateinit var mBubbleAdapter: BubbleAdapter
    lateinit var mInfoAdapter: InfoAdapter

    private val bubbleBeans = arrayListOf<BubbleBean>()
    private val infoBeans = arrayListOf<InfoBean>()

    /**
     * Each entry is split on commas and matched exactly against the tab value. The index also
     * picks the image from resIdList, so the two lists must keep the same order and length.
     */
    private val clarityGroups = arrayListOf("FL,IF", "VVS1,VVS2", "VS1,VS2", "SI1,SI2", "I1", "I2,I3")
    private val descList = arrayListOf(
        "完美无暇钻，为GIA钻石中级中的最佳品质在10倍放大镜下也看不出任何内含物。",
        "内部无暇级别，也是非常美丽稀有的钻石，用10倍放大镜也只能看到极小几乎不可见的表面特征内含物。",
        "含有非常轻微的内含物，即使在10倍放大镜下也需要非常仔细才能看得到。",
        "含有少量内含物，并且要用10倍放大镜才能看得到，并不被肉眼所见。",
        "在10倍放大镜的观察下可看见内含物，肉眼可见但不明显。",
        "比较明显的瑕疵，只适合作为配饰使用"
    )

    /**
     * Index-parallel with descList, and each entry is split on "-" before matching.
     */
    private val clarityTypes = arrayListOf("FL", "IF", "WS1-WS2", "VS1-VS2", "SI1-SI2", "I1-I3")
    private val resIdList = arrayListOf(
        R.mipmap.ic_cleaness_01,
        R.mipmap.ic_cleaness_02,
        R.mipmap.ic_cleaness_03,
        R.mipmap.ic_cleaness_04,
        R.mipmap.ic_cleaness_05,
        R.mipmap.ic_cleaness_06
    )

    override fun initView(rootView: View) {
        initRecyclerViews(rootView)
    }

    private fun initRecyclerViews(rootView: View) {
        rootView.findViewById<RecyclerView>(R.id.recycler_images).apply {
            // The span count equals the group count, so all six bubbles fit in one row.
            layoutManager = GridLayoutManager(this@CleanessFragment.context, clarityGroups.size)
            mBubbleAdapter = BubbleAdapter(R.layout.cut_bubble_item)
            // If no group contains the tab value, position stays null and the BubbleView is left
            // untouched. If several groups match, the last one wins.
            var itemValue = ""
            var position: Int? = null
            bubbleBeans.clear()
            clarityGroups.forEachIndexed { index, s ->
                var list = s.split(",")
                // For example, the value "VS2" splits "VS1,VS2" into ["VS1","VS2"] and matches, so
                // index 2 is marked.
                var use = list.contains(tabBean.value as String)
                bubbleBeans.add(BubbleBean().apply {
                    itemTitle = tabBean.value as String
                    resId = resIdList[index]
                    isShow = use
                })
                if (use) {
                    itemValue = tabBean.value as String
                    position = index
                }
            }
            if (position != null) {
                // For "VS2" this passes "VS2", 2 and 6. The BubbleView is looked up through
                // requireView, so the fragment's view must already be set.
                requireView().findViewById<BubbleView>(R.id.bubbleView).setContent(
                    itemValue,
                    position!!,
                    clarityGroups.size
                )
            }
            mBubbleAdapter.setList(bubbleBeans)
            // RecyclerView rejects changes to stable ids once an adapter has observers, so this
            // must run before the adapter is attached.
            mBubbleAdapter.setHasStableIds(true)
            this.adapter = mBubbleAdapter
        }

        rootView.findViewById<RecyclerView>(R.id.recycler_info).apply {
            layoutManager = LinearLayoutManager(this@CleanessFragment.context)
            mInfoAdapter = InfoAdapter(R.layout.info_cleaness_item)
            infoBeans.clear()
            // A type is checked when one of its "-" parts equals the tab value with "VV" replaced
            // by "W", so "VVS1" becomes "WS1" and matches "WS1-WS2". "I1-I3" only splits into I1
            // and I3, so I2 is matched by the explicit extra case.
            clarityTypes.forEachIndexed { index, s ->
                infoBeans.add(InfoBean().apply {
                    this.type = s
                    this.desc = descList[index]
                    // the info list spells "VVS" as "WS"
                    isChecked = s.split("-").contains((tabBean.value as String).replace("VV", "W")) ||
                        (s == "I1-I3" && tabBean.value as String == "I2")
                })
            }
            mInfoAdapter.setList(infoBeans)
            mInfoAdapter.setHasStableIds(true)
            adapter = mInfoAdapter
            // Draws a 1 px grey divider between info rows.
            addItemDecoration(
                HorizontalDividerItemDecoration.Builder(this@CleanessFragment.context)
                    .color(Color.parseColor("#DCDEE5"))
                    .size(1)
                    .build()
            )
        }
    }

    override fun layoutId(): Int = R.layout.fragment_cleaness

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
