/*
 * Builds a cut-grade page for one diamond search tab: a single-row grid of five grade bubbles and
 * a vertical list of four grade descriptions. The tab's value, read from the fragment arguments,
 * decides which bubble is shown, which description goes into the bubble view, and which list row
 * is checked. The tab must be in the arguments before initView runs, because every read goes
 * through requireArguments.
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
import kotlinx.android.synthetic.main.fragment_cut.*

class CutFragment() : BaseFragment<DiamondSearchViewModel>() {

    // The tab is kept in the arguments, so a page that the system restores still has it.
    constructor(tabBean: TabBean) : this() { arguments = bundleOf("tabBean" to tabBean) }
    // requireArguments throws if no arguments were set, and the cast fails if the stored value is
    // not a TabBean.
    val tabBean get() = requireArguments().getSerializable("tabBean") as TabBean

    private lateinit var mBubbleAdapter: BubbleAdapter
    private lateinit var mInfoAdapter: InfoAdapter
    private val bubbleBeans = ArrayList<BubbleBean>()
    private val infoBeans = ArrayList<InfoBean>()

    // 数据集合
    private val qualityLevels = arrayListOf("极好", "非常好", "好", "一般", "差")
    // Four descriptions for five grades: F and FR share the last one.
    private val descList = arrayListOf(
        "极好切工（EXCELLENT）：代表只有3%\u603c一流高质量钻石才能达到的标准，这种切工使钻石几乎反射了所有进入钻石的光线。",
        "非常好切工（VERYGOOD）：代表大约15%的钻石切工，可以使钻石反射出标准等级切工的光芒。",
        "好（GOOD）：不影响钻石的美观和火影，但是反射光线远不及VG切工。",
        "一般\\差（FAIR\\POOR）：这包含所有没有符合一般切工标准的钻石，这些钻石的切工要么深而窄要么浅而易于让光线从边部或底部溢出。"
    )
    // Each entry holds the grade values that check the matching list row, comma-separated, so
    // "F,FR" lets either value check the fourth row.
    private val gradeGroups = arrayListOf("EX", "VG", "G", "F,FR")
    private val typeStrList = arrayListOf("EX", "VG", "GD", "FR")
    private val resIdList = arrayListOf(
        R.mipmap.ic_cut_01, R.mipmap.ic_cut_02, R.mipmap.ic_cut_03,
        R.mipmap.ic_cut_04, R.mipmap.ic_cut_05
    )
    // Index-aligned with qualityLevels and resIdList; the tab value is compared with these to pick
    // a bubble.
    private val gradeValues = arrayListOf("EX", "VG", "G", "F", "FR")

    override fun layoutId() = R.layout.fragment_cut

    override fun initView(rootView: View) {
        setupRecyclerViews(rootView)
    }

    private fun setupRecyclerViews(view: View) {
        // 气泡 RecyclerView
        val recyclerImages = view.findViewById<RecyclerView>(R.id.recycler_images)
        // The span count equals the number of levels, so all five bubbles share one row.
        recyclerImages.layoutManager = GridLayoutManager(context, qualityLevels.size)

        mBubbleAdapter = BubbleAdapter(R.layout.cut_bubble_item)

        // Both stay null when the tab value matches no grade, and then the bubble view is left
        // untouched.
        var content: String? = null
        var bubblePosition: Int? = null
        // The lists are fragment fields that outlive the view, so they are cleared before a
        // recreated view refills them.
        bubbleBeans.clear()
        qualityLevels.forEachIndexed { index, title ->
            val item = BubbleBean().apply {
                itemTitle = title
                resId = resIdList[index]
                isShow = tabBean.value == gradeValues[index]
            }
            bubbleBeans.add(item)

            if (tabBean.value == gradeValues[index]) {
                // The last description covers both F and FR
                content = descList[minOf(index, descList.size - 1)]
                bubblePosition = index
            }
        }
        mBubbleAdapter.apply {
            setList(bubbleBeans)
            setHasStableIds(true)
        }
        recyclerImages.adapter = mBubbleAdapter

        // bubblePosition and content are set in the same branch, so content is non-null here.
        if (bubblePosition!=null){
            bubbleView.setContent(content!!,bubblePosition!!,qualityLevels.size)
        }

        // 信息 RecyclerView
        val recyclerInfo = view.findViewById<RecyclerView>(R.id.recycler_info)
        recyclerInfo.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerInfo.addItemDecoration(
            HorizontalDividerItemDecoration.Builder(context).color(Color.parseColor("#DCDEE5")).size(1).build()
        )

        mInfoAdapter = InfoAdapter(R.layout.info_item)

        infoBeans.clear()
        gradeGroups.forEachIndexed { index, groups ->

            val infoItem = InfoBean().apply {
                type = typeStrList[index]
                desc = descList[index]
                // Example: value "F" splits "F,FR" into [F, FR], which checks the fourth row.
                isChecked = groups.split(",").contains(tabBean.value as String)
            }
            infoBeans.add(infoItem)
        }

        mInfoAdapter.apply {
            setList(infoBeans)
            setHasStableIds(true)


        }
        recyclerInfo.adapter = mInfoAdapter

    }


    override fun onDestroyView() {
        super.onDestroyView()

    }
}
