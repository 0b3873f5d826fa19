/*
 * Runs a diamond-picking step: it restores the saved choices from TheiaStorage, searches diamonds
 * with them, and lets the user pick one recommended diamond, whose sellPrice is added to the
 * setting's price. initView copies the stored data into the view model and starts the search, then
 * binds the setting summary (which sets originPrice), and subscribeUi observes the result. Up to
 * nine results are split into groups of three, and a batch-change button rotates which group the
 * adapter shows. Each bean's isClick flag keeps the pick for its own group. Continuing writes the
 * picked id back to storage before navigating. Reset and back pop the navigation stack, and the
 * fragment acts as MainActivity's back handler between attach and detach.
 */
package com.welvario.app.ui.fragment.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.impl.ConfirmPopupView
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.IntellectDataBean
import com.welvario.app.bean.DiamondSearchBean
import com.welvario.app.callback.OnBackClickListener
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.adapter.RecommendDiamondAdapter
import app.ui.bespeak.DiamondSearchViewModel
import app.util.TheiaStorage
import app.util.NavigationHelper
import app.util.formatDecimal
import app.util.jumpToWeChat
import com.welvario.app.widget.ListDividerDecoration
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.lxj.xpopup.interfaces.XPopupCallback
import org.greenrobot.eventbus.EventBus
import java.math.BigDecimal

class IntellectSixFragment : BaseFragment<DiamondSearchViewModel>(), OnBackClickListener {

    /**
     * Index of the picked row within the group the adapter is showing, not within the whole
     * result. It is reset to 0 for each new result and re-derived from isClick flags when the
     * batch changes.
     */
    private var selectedPosition: Int = 0
    private lateinit var recommendAdapter: RecommendDiamondAdapter
    /**
     * Number of filled groups of three: 1 for 1–3 results, 2 for 4–6 and 3 for 7–9. It stays 0
     * before any result or when the size is outside those ranges. It is the divisor that rotates
     * batches.
     */
    private var groupMode: Int = 0
    /**
     * Batch changes still advertised on the button; it goes below zero after the last advertised
     * change, and that is when rl_point is shown.
     */
    private var changeRemaining: Int = 0
    /**
     * Setting price taken from the sku; every total shown is this plus the picked diamond's
     * sellPrice. Stays 0.0 when no sku data is stored.
     */
    private var originPrice = 0.0
    /**
     * Id of the picked diamond; tv_next_five stores it in the intellect data as diamondId.
     */
    private var selectedId: Int = 0
    /**
     * Defaults to true. It is overwritten from the "isSkip" argument and copied into
     * mViewModel.quickMode.
     */
    private var skipFlag: Boolean = true
    /**
     * Assigned in showConfirmPopup before show(), because the popup's onCreated callback styles
     * its text views through this field.
     */
    private lateinit var popupView: ConfirmPopupView

    override fun layoutId(): Int = R.layout.fragment_intellect_six

    override fun initView(rootView: View) {
        // A missing bundle and a missing key both give true.
        skipFlag = arguments?.getBoolean("isSkip", true) ?: true

        // When nothing is stored, no search runs and no loading dialog appears, so the list stays
        // empty.
        val model = TheiaStorage.getIntellectData()
        model?.let { payload ->
            Glide.with(requireContext())
                .load(payload.picUrl)
                .into(rootView.findViewById<ImageView>(R.id.iv_diamond_pic))

            // The stored choices are copied into the view model before searchDiamondsByParams
            // reads them.
            mViewModel.quickMode = skipFlag
            mViewModel.followType = payload.followType
            mViewModel.maxPriceText = payload.maxPrice
            mViewModel.minPriceText = payload.minPrice
            mViewModel.maxCarat = payload.maxCarat
            mViewModel.minCarat = payload.minCarat

            // Cleared first so that only this payload's single shape code is searched.
            mViewModel.shapeCodes.clear()
            mViewModel.shapeCodes.add(payload.shapeCode)

            mViewModel.clarityCodes = payload.paramClarity
            mViewModel.colorCodes = payload.paramColor
            mViewModel.paramQualityQuick = payload.paramQualityQuick

            // The observer in subscribeUi dismisses this dialog whatever the result code is.
            showLoadingDialog()
            mViewModel.searchDiamondsByParams()
        }

        // Order matters: setupRecycler creates recommendAdapter, which subscribeUi attaches
        // listeners to, and bindDiamondInfo sets originPrice before any result is priced.
        setupRecycler(rootView)
        bindDiamondInfo(model)
        // Pops back to IntellectFiveFragment, keeping it, which is the same destination as
        // onBackClick.
        rootView.findViewById<ImageView>(R.id.iv_back).setOnClickListener { NavigationHelper.findNavController(this@IntellectSixFragment).popBackStack(R.id.IntellectFiveFragment, false) }
        subscribeUi()
    }

    private val labelList = arrayListOf<String>()
    private var topGroup = arrayListOf<DiamondSearchBean>()
    private var middleGroup = arrayListOf<DiamondSearchBean>()
    private var bottomGroup = arrayListOf<DiamondSearchBean>()
    private var changeIndex = 1

    private fun setupRecycler(root: View) {
        root.findViewById<RecyclerView>(R.id.rv_diamond).apply {
            layoutManager = LinearLayoutManager(requireContext())
            recommendAdapter = RecommendDiamondAdapter(R.layout.recommend_diamond_item).apply {
                setHasStableIds(true)
            }
            adapter = recommendAdapter
            addItemDecoration(ListDividerDecoration(requireContext(), LinearLayout.VERTICAL).apply {
                setDrawable(
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.divider
                    )
                )
            })
        }
    }

    private fun subscribeUi() {
        // Each successful result rebuilds the groups from scratch and resets the batch counter and
        // the selection. Any code other than "00000" only shows the message and leaves the current
        // list as it is.
        mViewModel.diamondSearchListLiveData.observe(viewLifecycleOwner) { result ->
            dismissLoadingDialog()
            if (result.code == "00000") {
                topGroup.clear()
                middleGroup.clear()
                bottomGroup.clear()
                groupMode = 0
                changeIndex = 1
                selectedPosition = 0
                result.data.let { payload ->
                    if (payload == null || payload.size <= 0) {
                        requireView().findViewById<LinearLayout>(R.id.ll_diamond).visibility =
                            View.GONE
                        requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility =
                            View.VISIBLE
                        requireView().findViewById<RelativeLayout>(R.id.rl_point).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tv_total_price).text =
                            formatDecimal(
                                BigDecimal(originPrice.toString())
                            )
                        return@observe
                    }
                    // Splits results into groups of three by index. Example: 8 items give top 0–2,
                    // middle 3–5 and bottom 6–7, with groupMode 3 and two changes. More than nine
                    // items match no branch, so all groups stay empty.
                    when (payload.size) {
                        in 1..3 -> {
                            groupMode = 1
                            changeRemaining = 0
                            topGroup.addAll(payload)
                            requireView().findViewById<RelativeLayout>(R.id.rl_point).visibility = View.VISIBLE
                        }

                        in 4..6 -> {
                            groupMode = 2
                            changeRemaining = 1
                            payload.forEachIndexed { index, bean ->
                                if (index < 3) {
                                    topGroup.add(bean)
                                } else {
                                    middleGroup.add(bean)
                                }
                            }
                        }

                        in 7..9 -> {
                            groupMode = 3
                            changeRemaining = 2
                            payload.forEachIndexed { index, bean ->
                                if (index < 3) {
                                    topGroup.add(bean)
                                } else if (index in 3..5) {
                                    middleGroup.add(bean)
                                } else {
                                    bottomGroup.add(bean)
                                }
                            }
                        }
                    }

                    // The first diamond of each group starts picked, but only the top group sets
                    // selectedId and the total, since it is shown first. Example: originPrice
                    // 1200.0 and sellPrice 3000 give BigDecimal("4200.0") for formatting.
                    topGroup.forEachIndexed { index, diamond ->
                        if (index == 0) {
                            diamond.isClick = true
                            selectedId = diamond.id
                            requireView().findViewById<TextView>(R.id.tv_total_price).text =
                                formatDecimal(
                                    BigDecimal((originPrice + diamond.sellPrice.toDouble()).toString())
                                )
                        } else {
                            diamond.isClick = false
                        }
                    }

                    // Middle and bottom picks are preset so that switching to them has a selection
                    // to restore.
                    middleGroup.forEachIndexed { index, diamond ->
                        diamond.isClick = index == 0
                    }

                    bottomGroup.forEachIndexed { index, diamond ->
                        diamond.isClick = index == 0
                    }

                    recommendAdapter.setList(topGroup)

                    // The button is hidden when there are three or fewer results, so groupMode 1
                    // is never rotated.
                    if (changeRemaining > 0) {
                        requireView().findViewById<TextView>(R.id.tv_change).apply {
                            visibility = View.VISIBLE
                            text = "换一批，还可换${changeRemaining}次"
                        }
                    } else {
                        requireView().findViewById<TextView>(R.id.tv_change).visibility = View.GONE
                    }
                }
            } else {
                showToast(result.msg)
            }
        }

        // Moves the isClick flag within the shown group, so the pick survives later batch changes.
        // Tapping the row that is already picked does nothing.
        recommendAdapter.setOnItemClickListener { _, _, position ->
            if (selectedPosition != position) {
                selectedId = recommendAdapter.getItem(position).id
                recommendAdapter.getItem(selectedPosition).isClick = false
                recommendAdapter.getItem(position).isClick = true
                selectedPosition = position
                // A full refresh redraws both the old and the new row's selection state.
                recommendAdapter.notifyDataSetChanged()

                requireView().findViewById<TextView>(R.id.tv_total_price).text = formatDecimal(
                    BigDecimal((originPrice + recommendAdapter.getItem(position).sellPrice.toDouble()).toString())
                )
            }
        }

        // The look_detail view inside a row opens that diamond's detail page with hideBtn true and
        // isEnterDetail false.
        recommendAdapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.look_detail -> {
                    TheiaStorage.setDiamondEntryType("1")
                    NavigationHelper.navigateAction(NavigationHelper.findNavController(this@IntellectSixFragment), R.id.action_to_BareDiamondDetailFragment, bundleOf(
                            "id" to recommendAdapter.getItem(position).id,
                            "isEnterDetail" to false,
                            "hideBtn" to true,
                        )
                    )
                }
            }
        }
        requireView().findViewById<TextView>(R.id.tv_reset).apply {
            setOnClickListener {
                // Type 1 makes the confirm button run resetFlow.
                showConfirmPopup("重置定制方案", "重置后所有选择将被清空", "重置方案", 1)
            }
        }

        requireView().findViewById<TextView>(R.id.iv_add).apply {
            setOnClickListener {
                // The adviser's WeChat account is copied to the clipboard before the popup
                // appears, and confirming with type 2 opens WeChat. Without salesClerkInfo only a
                // toast is shown.
                val salesClerkInfo = TheiaStorage.getDiamondParamData()?.salesClerkInfo
                salesClerkInfo?.let { item ->
                    val clipboard =
                        requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("wechat", item.wechatAccount)
                    clipboard.setPrimaryClip(clip)
                    showConfirmPopup("", "已复制${item.salesName}的微信", "去添加", 2)
                } ?: showToast("获取顾问信息失败")
            }
        }

        requireView().findViewById<TextView>(R.id.tv_next_five).apply {
            setOnClickListener {
                // An empty top group means there was no usable result, so continuing is blocked.
                if (topGroup.size == 0) {
                    showToast("没有匹配的钻石，您可以扩大您的参数范围")
                    return@setOnClickListener
                }
                // The pick is saved by reading, changing and writing back the whole stored bean.
                // If nothing is stored, navigation still happens without saving.
                TheiaStorage.getIntellectData()?.let { current ->
                    current.diamondId = selectedId
                    TheiaStorage.setIntellectData(current)
                }
                NavigationHelper.navigateAction(NavigationHelper.findNavController(this@IntellectSixFragment), R.id.action_to_IntellectSevenFragment)
            }
        }

        requireView().findViewById<TextView>(R.id.tv_change).apply {
            setOnClickListener {
                // Each tap advances the batch counter and spends one change. Taps still work after
                // the count reaches zero and keep rotating through the groups.
                changeIndex += 1
                changeRemaining -= 1
                if (changeRemaining > 0) {
                    requireView().findViewById<TextView>(R.id.tv_change).text =
                        "换一批，还可换${changeRemaining}次"
                } else {
                    requireView().findViewById<TextView>(R.id.tv_change).text = "换一批"
                    // Only a tap after the last advertised change drives the count below zero and
                    // reveals rl_point.
                    if (changeRemaining < 0) {
                        requireView().findViewById<RelativeLayout>(R.id.rl_point).visibility =
                            View.VISIBLE
                    }
                }

                // 按批次序号轮换显示的分组
                when (changeIndex % groupMode) {
                    0 -> {
                        when (groupMode) {
                            2 -> {
                                // Restores the picked row, id and total from this group's isClick
                                // flag, so each group keeps its own pick across rotations.
                                middleGroup.forEachIndexed { index, diamond ->
                                    if (diamond.isClick) {
                                        selectedPosition = index
                                        selectedId = diamond.id
                                        requireView().findViewById<TextView>(R.id.tv_total_price).text =
                                            formatDecimal(
                                                BigDecimal(
                                                    (originPrice + diamond.sellPrice.toDouble()).toString()
                                                )
                                            )
                                    }
                                }
                                recommendAdapter.setList(middleGroup)
                            }

                            3 -> {
                                bottomGroup.forEachIndexed { index, diamond ->
                                    if (diamond.isClick) {
                                        selectedPosition = index
                                        selectedId = diamond.id
                                        requireView().findViewById<TextView>(R.id.tv_total_price).text =
                                            formatDecimal(
                                                BigDecimal(
                                                    (originPrice + diamond.sellPrice.toDouble()).toString()
                                                )
                                            )
                                    }
                                }
                                recommendAdapter.setList(bottomGroup)
                            }
                        }
                    }

                    1 -> {
                        when (groupMode) {
                            2 -> {
                                // Remainder 1 returns to the top group in both two- and
                                // three-group modes.
                                topGroup.forEachIndexed { index, diamond ->
                                    if (diamond.isClick) {
                                        selectedPosition = index
                                        selectedId = diamond.id
                                        requireView().findViewById<TextView>(R.id.tv_total_price).text =
                                            formatDecimal(
                                                BigDecimal(
                                                    (originPrice + diamond.sellPrice.toDouble()).toString()
                                                )
                                            )
                                    }
                                }
                                recommendAdapter.setList(topGroup)
                            }

                            3 -> {
                                topGroup.forEachIndexed { index, diamond ->
                                    if (diamond.isClick) {
                                        selectedPosition = index
                                        selectedId = diamond.id
                                        requireView().findViewById<TextView>(R.id.tv_total_price).text =
                                            formatDecimal(
                                                BigDecimal(
                                                    (originPrice + diamond.sellPrice.toDouble()).toString()
                                                )
                                            )
                                    }
                                }
                                recommendAdapter.setList(topGroup)
                            }
                        }
                    }

                    // Remainder 2 occurs only with groupMode 3.
                    2 -> {
                        middleGroup.forEachIndexed { index, diamond ->
                            if (diamond.isClick) {
                                selectedPosition = index
                                selectedId = diamond.id
                                requireView().findViewById<TextView>(R.id.tv_total_price).text =
                                    formatDecimal(
                                        BigDecimal(
                                            (originPrice + diamond.sellPrice.toDouble()).toString()
                                        )
                                    )
                            }
                        }
                        recommendAdapter.setList(middleGroup)
                    }
                }
            }
        }
    }

    /** 重置 */
    private fun resetFlow() {
        // Pops back to IntellectOneFragment and keeps it, then posts the plain string event
        // "resetShape" on the default EventBus.
        NavigationHelper.findNavController(this@IntellectSixFragment).popBackStack(R.id.IntellectOneFragment, false)
        EventBus.getDefault().post("resetShape")
    }

    private fun bindDiamondInfo(model: IntellectDataBean?) {
        // Hides the selection icon and hint on the setting summary.
        requireView().findViewById<ImageView>(R.id.iv_item_select).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.diamond_hint).visibility = View.INVISIBLE

        model?.let { payload ->
            val info = payload.patternInfo
            // Image and price come only from skuList; without it, originPrice keeps its earlier
            // value.
            payload.skuList?.let { sku ->
                Glide.with(requireContext())
                    .load(sku.frontImg)
                    .into(requireView().findViewById<ImageView>(R.id.iv_diamond_icon))

                originPrice = sku.originPrice
                requireView().findViewById<TextView>(R.id.recommend_diamond_price).text =
                    formatDecimal(
                        BigDecimal(
                            originPrice.toString()
                        )
                    )
            }

            info?.let {
                requireView().findViewById<TextView>(R.id.param_one).text =
                    "名称: ${it.prodName}"
                val sb = StringBuilder()
                // An empty or "0" ring size shows a pending label instead of a number. Material is
                // appended only when skuName is non-empty.
                if (payload.ringSize == "" || payload.ringSize == "0") {
                    sb.append("圈号: 待确认  ")
                } else {
                    sb.append("圈号: ${payload.ringSize}号  ")
                }
                if (payload.skuName != "") {
                    sb.append("材质: ${payload.skuName}")
                }
                requireView().findViewById<TextView>(R.id.param_two).text = sb
            }
            // The look_detail view found from the fragment root opens the setting's pattern
            // detail. It passes material, shape and ring size as selectMap inside codeBundle.
            requireView().findViewById<TextView>(R.id.look_detail).setOnClickListener {
                val selectMap = hashMapOf<String, String?>()
                selectMap["Material"] = payload.skuCode
                selectMap["DiamondsShape"] = payload.shapeCode
                selectMap["RingSize"] = payload.ringSize

                NavigationHelper.navigateAction(NavigationHelper.findNavController(this@IntellectSixFragment), R.id.action_to_DiamondPatternDetailFragment, bundleOf(
                        "prodId" to info!!.prodId,
                        "codeBundle" to bundleOf("selectMap" to selectMap),
                        "isCustomization" to false,
                        "isEnterDetail" to false,
                        "hideBtn" to true
                    )
                )
            }
        }
    }

    /** 创建确认弹窗 */
    private fun showConfirmPopup(
        target: String,
        message: String,
        confirm: String,
        type: Int
    ) {
        // Builds a confirm popup whose confirm action depends on type. The cancel listener is null
        // and the cancel button is not hidden.
        val dialog = XPopup.Builder(context)
            .setPopupCallback(object : XPopupCallback {
                override fun onCreated(pop: BasePopupView) {
                    // Makes the cancel text grey and the confirm text dark, and bolds the confirm
                    // and title text.
                    popupView.cancelTextView.setTextColor(Color.parseColor("#999999"))
                    popupView.confirmTextView.apply {
                        setTextColor(Color.parseColor("#333333"))
                        paint.isFakeBoldText = true
                    }
                    popupView.titleTextView.apply {
                        paint.isFakeBoldText = true
                    }
                }

                // Returning true consumes the back press in the popup callback.
                override fun onBackPressed(pop: BasePopupView): Boolean = true

                override fun onShow(pop: BasePopupView) {
                }

                override fun onDismiss(pop: BasePopupView) {
                }

                override fun beforeShow(pop: BasePopupView) {
                }
            }).asConfirm(
                target,
                message,
                "取消",
                confirm,
                OnConfirmListener {
                    // Type 1 resets the flow; every other type opens WeChat.
                    if (type == 1) {
                        resetFlow()
                    } else {
                        jumpToWeChat(requireContext())
                    }
                }, null, false
            )
        popupView = dialog
        popupView.show()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        (context as? MainActivity)?.apply {
            setOnBackClickListener(this@IntellectSixFragment)
            setBackInterceptEnabled(true)
        }
    }

    override fun onBackClick() {
        NavigationHelper.findNavController(this@IntellectSixFragment).popBackStack(R.id.IntellectFiveFragment, false)
    }

    override fun onDetach() {
        super.onDetach()
        // 取消引用
        (activity as? MainActivity)?.apply {
            setOnBackClickListener(null)
            setBackInterceptEnabled(false)
        }
    }
}
