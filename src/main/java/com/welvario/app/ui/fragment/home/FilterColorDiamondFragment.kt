/*
 * Builds the diamond filter screen. Each choice group (shape, coloured diamond, colour grade,
 * clarity, keyboard, cut, polish, symmetry, fluorescence) is a grid RecyclerView fed from an item
 * list held in this fragment. Price and carat each pair two text fields with a RangeSeekBar, and
 * the two are kept in step both ways. initView loads the stored FilterDataBean before any init
 * method runs, because each of them reads its fields to preselect items or fill text. Taps only
 * flip isSelect flags; the confirm button reads all flags and fields, stores a new bean, posts it
 * on EventBus and pops the screen, while a layout listener active between onResume and onPause
 * pads the scroll view above the soft keyboard.
 */
package com.welvario.app.ui.fragment.home

import android.content.Intent
import android.graphics.Rect
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jaygoo.widget.RangeSeekBar
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.FilterDataBean
import com.welvario.app.bean.FilterDiamondItemBean
import com.welvario.app.bean.FilterItemBean
import com.welvario.app.bean.FilterShapeBean
import com.welvario.app.ui.activity.WebActivity
import com.welvario.app.ui.adapter.FilterColorAdapter
import com.welvario.app.ui.adapter.FilterColorDiamondAdapter
import com.welvario.app.ui.adapter.FilterShapeAdapter
import com.welvario.app.view.DecimalEditText
import app.config.DiamondConfig
import app.ui.bespeak.DiamondSearchViewModel
import app.util.NavigationHelper
import app.util.ScreenUtils
import app.util.StatusBarUtil
import app.util.TheiaStorage
import app.util.hideSoftKeyboard
import app.util.trackGrowingEvent
import com.welvario.app.ui.adapter.itemdecoration.GridItemDecoration
import com.jaygoo.widget.OnRangeChangedListener
import org.greenrobot.eventbus.EventBus

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import kotlin.math.roundToInt

/**
 * Diamond filter screen. It restores earlier choices from TheiaStorage.getFilterData() and builds a new
 * FilterDataBean on confirm. Each multi-choice group is sent as its selected values joined by "-",
 * so no value may contain "-", or the split("-") used on restore will cut it apart.
 */
class FilterColorDiamondFragment : BaseFragment<DiamondSearchViewModel>() {
    /**
     * True while at least one shape is selected. The shape click handler recomputes it after every
     * tap, and reset sets it to false. The keyboard click guard reads it together with
     * roundShapeSelected.
     */
    private var shapeSelected = false
    private lateinit var shapeAdapter: FilterShapeAdapter
    private lateinit var colorAdapter: FilterColorAdapter
    private lateinit var colorDiamondAdapter: FilterColorDiamondAdapter
    private lateinit var neatnessAdapter: FilterColorAdapter
    private lateinit var keyboardAdapter: FilterColorAdapter
    private lateinit var cuttingAdapter: FilterColorAdapter
    private lateinit var polishingAdapter: FilterColorAdapter
    private lateinit var symmetryAdapter: FilterColorAdapter
    private lateinit var fluorescenceAdapter: FilterColorAdapter
    /**
     * Watches every layout pass of the scroll view to estimate the soft keyboard height, and
     * applies that height as the scroll view's bottom margin so the lower input fields can scroll
     * into view. Any exception is caught and ignored, including the one requireActivity or
     * requireView throws when the fragment is detached.
     */
    private val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        private val visibleFrame = Rect()
        // Last value applied as the margin. It starts at 0, so the first pass applies a margin
        // only if the measured value is nonzero.
        private var keyboardHeight = 0
        override fun onGlobalLayout() {
            try {
                requireActivity().window.decorView.getWindowVisibleDisplayFrame(visibleFrame)
                // Screen height minus visible height. For example, a 2400 px root with a visible
                // frame from 0 to 1500 gives a difference of 900.
                val heightDiff =
                    requireActivity().window.decorView.rootView.height - (visibleFrame.bottom - visibleFrame.top)
                // Subtracts the status bar and a fixed 60 dp so that only the keyboard is left.
                // Continuing the example, with an 80 px status bar and 60 dp equal to 180 px, 900
                // becomes 640.
                val keyboardModified =
                    heightDiff - StatusBarUtil.getStatusBarHeight(requireContext()) - ScreenUtils.dp2px(
                        context,
                        60
                    )
                // Values of 200 px or less count as no keyboard, and they set the margin to 0
                // rather than to a small leftover amount.
                val keyboardIsShowing: Boolean = keyboardModified > 200
                // Acts only when the value changes. Setting layout params starts another layout
                // pass, which calls this listener again, and the same value then falls through
                // without further work.
                if (keyboardModified != keyboardHeight) {
                    keyboardHeight = keyboardModified
                    if (scrollLayoutParams != null) {
                        scrollLayoutParams!!.bottomMargin =
                            (if (keyboardIsShowing) keyboardModified else 0)
                        requireView().findViewById<NestedScrollView>(R.id.scrollview_filter)
                            .setLayoutParams(scrollLayoutParams)
                    }
                    // Takes the listener off and adds it back through registerLayoutListener,
                    // which keeps the cached params and re-adds this same listener object.
                    requireView().findViewById<NestedScrollView>(R.id.scrollview_filter)
                        .viewTreeObserver.removeOnGlobalLayoutListener(this)
                    registerLayoutListener()
                }
            } catch (e: Exception) {

            }

        }


    }
    /**
     * Layout params of the scroll view, read once in registerLayoutListener and then edited in
     * place. The bottom margin written by the layout listener lives here.
     */
    private var scrollLayoutParams: LinearLayout.LayoutParams? = null
    /**
     * One list per choice group. Click handlers change isSelect in these lists and then notify the
     * matching adapter, and the confirm handler reads the flags back in list order to build each
     * parameter string.
     */
    private val shapeBeans: ArrayList<FilterShapeBean> = ArrayList()
    private val colorDiamondItems: ArrayList<FilterDiamondItemBean> = ArrayList()
    private val colorRangeItems: ArrayList<FilterItemBean> = ArrayList()
    private val neatnessItems: ArrayList<FilterItemBean> = ArrayList()
    private val keyboardItems: ArrayList<FilterItemBean> = ArrayList()
    private val cuttingItems: ArrayList<FilterItemBean> = ArrayList()
    private val polishingItems: ArrayList<FilterItemBean> = ArrayList()
    private val symmetryItems: ArrayList<FilterItemBean> = ArrayList()
    private val fluorescenceItems: ArrayList<FilterItemBean> = ArrayList()
    private val selectedIds = arrayListOf<Int>()
    private var picSelected = true //是否含图
    private var filterData = FilterDataBean()
    /**
     * Position of the single selected keyboard item, or -1 when there is none. It is restored from
     * the stored filter, changed by taps, kept or cleared by resetKeyboardSelection, and set to -1
     * by reset.
     */
    private var selectedKeyboardIndex = -1
    /**
     * While true, slider moves rewrite the price text fields. Text handlers set it to false before
     * they call setProgress, so the next slider callback is skipped once and the flag turns true
     * again. This keeps a normalized typed value from being replaced by a value rounded to the
     * 1000 step.
     */
    private var priceRangeChanging = true
    /**
     * Same one-shot skip as priceRangeChanging, for the carat slider and its fields.
     */
    private var weightRangeChanging = true
    /**
     * False only after the user deselects the shape named 圆形. With a shape still selected, this
     * blocks the first keyboard item. Reset sets it back to true.
     */
    private var roundShapeSelected = true

    /**
     * The colour diamond group uses four columns. Its items are matched on restore and sent on
     * confirm by their English colour name, not by their title.
     */
    private fun initColorDiamondList(rootView: View) {
        val view = rootView.findViewById<RecyclerView>(R.id.rv_filter_color)
        colorDiamondAdapter = FilterColorDiamondAdapter(R.layout.filter_color_diamond_item)
        setupColorDiamondRecycler(
            "color",
            view,
            DiamondConfig.colorBlockIcons,
            DiamondConfig.colorNames,
            colorDiamondItems,
            colorDiamondAdapter,
            filterData.paramColorDiamond,
            true
        )
    }

    /**
     * Colour grade group in three columns. Values that contain spaces are stored with underscores,
     * both when matched on restore and when sent on confirm.
     */
    private fun initColorRangeList(rootView: View) {
        val view = rootView.findViewById<RecyclerView>(R.id.rv_filter_colorRange)
        colorAdapter = FilterColorAdapter(R.layout.filter_color_level_item)
        setupFilterRecycler(
            "color",
            view,
            DiamondConfig.colorGradesEnglish,
            DiamondConfig.fancyIntensityNames,
            colorRangeItems,
            colorAdapter,
            filterData.paramColorRange,
            true,
            3
        )
    }

    /**
     * The cut group uses the same value and title lists as the polish and symmetry groups. The
     * keyboard click handler also writes to its first item.
     */
    private fun initCuttingList(rootView: View) {
        val view = rootView.findViewById<RecyclerView>(R.id.rv_filter_cutting)
        cuttingAdapter = FilterColorAdapter(R.layout.filter_color_item)
        setupFilterRecycler(
            "cutting",
            view,
            DiamondConfig.polishGrades,
            DiamondConfig.conditionGrades,
            cuttingItems,
            cuttingAdapter,
            filterData.paramCut,
            false,
            5,
        )
    }

    /**
     * Fluorescence group. After every keyboard tap, the keyboard handler forces its first item to
     * be the only one selected.
     */
    private fun initFluorescenceList(rootView: View) {
        val view = rootView.findViewById<RecyclerView>(R.id.rv_filter_fluorescence)
        fluorescenceAdapter = FilterColorAdapter(R.layout.filter_color_item)
        setupFilterRecycler(
            "fluorescence",
            view,
            DiamondConfig.fluorescenceGrades,
            DiamondConfig.lusterGrades,
            fluorescenceItems,
            fluorescenceAdapter,
            filterData.paramFluorescence,
            false,
            5
        )
    }

    /**
     * Makes the outer container focusable and gives it focus. This takes focus away from whichever
     * price or weight field had it, so that field's focus-change listener runs and normalizes the
     * typed value.
     */
    private fun focusFilterLayout() {
        requireView().findViewById<LinearLayout>(R.id.ll_filter).isFocusable =
            true
        requireView().findViewById<LinearLayout>(R.id.ll_filter).isFocusableInTouchMode =
            true
        requireView().findViewById<LinearLayout>(R.id.ll_filter)
            .requestFocus()
    }

    /**
     * Runs when a non-round shape takes part in the selection. Keyboard item 1 stays selected if
     * it was, and item 0 and every cut item are cleared. The index check expects at least two
     * keyboard items.
     */
    private fun resetKeyboardSelection() {
        selectedKeyboardIndex = if (keyboardItems[1].isSelect) {
            1
        } else {
            -1
        }
        keyboardItems[0].isSelect = false
        for (item in cuttingItems) item.isSelect = false
        keyboardAdapter.notifyDataSetChanged()
        cuttingAdapter.notifyDataSetChanged()
    }

    /**
     * The keyboard group is single-select and is coupled to the other grade groups. Picking an
     * item resets the cut, polish, symmetry and fluorescence groups as coded below.
     */
    private fun initKeyboardList(rootView: View) {
        val view = rootView.findViewById<RecyclerView>(R.id.rv_filter_keyboard)
        keyboardAdapter = FilterColorAdapter(R.layout.filter_color_item)
        view.layoutManager = GridLayoutManager(context, 5)
        // Values come from cutGrades and titles from shapeTypes at the same index, so shapeTypes
        // must hold at least as many entries as cutGrades.
        for ((index, i) in DiamondConfig.cutGrades.withIndex()) {
            keyboardItems.add(
                FilterItemBean(
                    itemTitle = DiamondConfig.shapeTypes[index],
                    itemType = i,
                    isSelect = false,
                    id = index
                )
            )
        }
        // The stored value is a single item, not a "-" joined list, so an exact match selects at
        // most one item and records its index.
        if (filterData.paramKeyboard != "") {
            for ((index, item) in keyboardItems.withIndex()) {
                if (filterData.paramKeyboard == item.itemType) {
                    item.isSelect = true
                    selectedKeyboardIndex = index
                }
            }
        }
        keyboardAdapter.setList(keyboardItems)
        keyboardAdapter.setHasStableIds(true)
        view.adapter = keyboardAdapter
        view.addItemDecoration(GridItemDecoration(10, 5, false))
        keyboardAdapter.setOnItemClickListener { adapter, _, position ->
            if (!roundShapeSelected && shapeSelected && position == 0)
                showToast("切工参数仅适用于圆钻")
            else {
                // The keyboard group is single-select. The previous choice, if it is another one,
                // is cleared before the tapped one flips.
                if (selectedKeyboardIndex != -1 && selectedKeyboardIndex != position) keyboardItems[selectedKeyboardIndex].isSelect =
                    false
                selectedKeyboardIndex = position
                keyboardItems[position].isSelect = !keyboardItems[position].isSelect
                // Keyboard item 0 selects cut item 0, and any other keyboard position deselects
                // cut item 0. This uses the position, not the item's new flag, so tapping item 0 a
                // second time to deselect it still leaves cut item 0 selected.
                cuttingItems[0].isSelect = position == 0
                when (position) {
                    // Position 1 clears the whole cut group, and position 0 keeps only cut item 0.
                    // Other positions leave the remaining cut items as they are.
                    1 -> for (item in cuttingItems) {
                        item.isSelect = false
                    }
                    0 -> for ((index, item) in cuttingItems.withIndex()) {
                        if (index != 0) item.isSelect = false
                    }
                }
                // Polish, symmetry and fluorescence all return to only their first item selected
                // after every accepted keyboard tap.
                for ((index, item) in polishingItems.withIndex()) {
                    if (index != 0) item.isSelect = false
                }
                for ((index, item) in symmetryItems.withIndex()) {
                    if (index != 0) item.isSelect = false
                }
                for ((index, item) in fluorescenceItems.withIndex()) {
                    if (index != 0) item.isSelect = false
                }
                polishingItems[0].isSelect = true
                symmetryItems[0].isSelect = true
                fluorescenceItems[0].isSelect = true
                // Every affected adapter is refreshed, because this handler changes five lists.
                // Those adapters are lateinit fields created after this method runs, and they
                // exist before any tap can arrive.
                adapter.notifyDataSetChanged()
                cuttingAdapter.notifyDataSetChanged()
                polishingAdapter.notifyDataSetChanged()
                symmetryAdapter.notifyDataSetChanged()
                fluorescenceAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Caches the scroll view's params on the first call only, then attaches the keyboard listener.
     * Both onResume and the listener's own re-registration call this method.
     */
    private fun registerLayoutListener() {
        if (scrollLayoutParams == null) {
            scrollLayoutParams =
                requireView().findViewById<NestedScrollView>(R.id.scrollview_filter).layoutParams as LinearLayout.LayoutParams
                    ?: LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
        }
        requireView().findViewById<NestedScrollView>(R.id.scrollview_filter).viewTreeObserver.addOnGlobalLayoutListener(
            globalLayoutListener
        )
    }

    private fun initNeatnessList(rootView: View) {
        val view = rootView.findViewById<RecyclerView>(R.id.rv_filter_neatness)
        neatnessAdapter = FilterColorAdapter(R.layout.filter_color_item)
        setupFilterRecycler(
            "neatness",
            view,
            DiamondConfig.clarityGrades,
            DiamondConfig.clarityNames,
            neatnessItems,
            neatnessAdapter,
            filterData.paramClarity,
            true,
            5
        )
    }

    /**
     * Wires the picture toggle, reset and confirm buttons. It must run after every init method,
     * because its handlers touch all adapters and item lists.
     */
    private fun initActionListeners(rootView: View) {
        val s: SpannableString = SpannableString("请输入证书编号")
        val ns = AbsoluteSizeSpan(12, true)
        s.setSpan(ns, 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Flips picSelected and shows the matching icon. The confirm handler copies picSelected
        // into the bean's pic field.
        requireView().findViewById<ImageView>(R.id.iv_one).setOnClickListener {
            picSelected = !picSelected
            if (picSelected) {
                requireView().findViewById<ImageView>(R.id.iv_one)
                    .setImageResource(R.mipmap.goods_select)
            } else {
                requireView().findViewById<ImageView>(R.id.iv_one)
                    .setImageResource(R.mipmap.goods_unselect)
            }
        }
//重置——————————————————————————————————————————————————————————————————————————————————————————————————————————————
        requireView().findViewById<TextView>(R.id.filter_removeAll).setOnClickListener {
            // shape
            for (item in shapeBeans) item.isSelect = false
            shapeAdapter.notifyDataSetChanged()
            // With no shape selected, round counts as allowed again, so the keyboard guard lets
            // item 0 through.
            shapeSelected = false
            roundShapeSelected = true
            // color diamond
            for (item in colorDiamondItems) item.isSelect = false
            colorDiamondAdapter.notifyDataSetChanged()
            // color
            for (item in colorRangeItems) item.isSelect = false
            colorAdapter.notifyDataSetChanged()
            // neatness
            for (item in neatnessItems) item.isSelect = false
            neatnessAdapter.notifyDataSetChanged()
            // keyboard
            for (item in keyboardItems) item.isSelect = false
            keyboardAdapter.notifyDataSetChanged()
            // cutting
            for (item in cuttingItems) item.isSelect = false
            cuttingAdapter.notifyDataSetChanged()
            // polishing
            for (item in polishingItems) item.isSelect = false
            polishingAdapter.notifyDataSetChanged()
            // symmetry
            for (item in symmetryItems) item.isSelect = false
            symmetryAdapter.notifyDataSetChanged()
            // fluorescence
            for (item in fluorescenceItems) item.isSelect = false
            fluorescenceAdapter.notifyDataSetChanged()
            // 图片
            if (!picSelected) {
                picSelected = true
                requireView().findViewById<ImageView>(R.id.iv_one)
                    .setImageResource(R.mipmap.goods_select)
            }
            // 价格
            requireView().findViewById<RangeSeekBar>(R.id.sb_range_price)
                .setProgress(0f, 100f)
            // 重量
            requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight)
                .setProgress(0f, 100f)
            // Without this reset, the next keyboard tap would try to clear an item that reset
            // already cleared.
            selectedKeyboardIndex = -1
        }
        //确定钻石筛选——————————————————————————————————————————————————————————————————————————————————————————————————————————————
        requireView().findViewById<TextView>(R.id.filter_confirm).setOnClickListener {
            // Builds each multi-choice parameter from the selected items in list order. An empty
            // group gives an empty string, which the restore code treats as nothing selected.
            var paramShape = StringBuilder()
            var paramColorRange = StringBuilder()
            var carat = ""
            var paramKeyboard = ""
            var paramFluorescence = StringBuilder()
            var paramSymmetry = StringBuilder()
            var paramPolish = StringBuilder()
            var paramCut = StringBuilder()
            var paramColorDiamond = StringBuilder()
            var paramClarity = StringBuilder()

            // The flag marks the first selected item, so "-" goes only between values. Selecting
            // values A, C and E gives "A-C-E".
            var flag = true
            for (item in shapeBeans) {
                if (item.isSelect) {
                    if (flag) {
                        paramShape.append(item.shapeName)
                        flag = false
                    } else paramShape.append("-" + item.shapeName )
                }
            }

            flag = true
            for (item in colorRangeItems) {
                if (item.isSelect) {
                    if (flag) {
                        // Spaces become underscores here. The colour grade restore in
                        // setupFilterRecycler applies the same replacement before it compares, so
                        // the two sides match.
                        paramColorRange.append(item.itemType.replace(" ", "_"))
                        flag = false
                    } else paramColorRange.append("-" + item.itemType.replace(" ", "_") )
                }
            }
            flag = true
            for (item in colorDiamondItems) {
                if (item.isSelect) {
                    if (flag) {
                        paramColorDiamond.append(item.value)
                        flag = false
                    } else paramColorDiamond.append("-" + item.value )
                }
            }
            flag = true
            for (item in neatnessItems) {
                if (item.isSelect) {
                    if (flag) {
                        paramClarity.append(item.itemType)
                        flag = false
                    } else paramClarity.append("-" + item.itemType)
                }
            }

            // If several items were selected, the last one in list order wins. The click handler
            // keeps the group to at most one selection.
            for (item in keyboardItems) if (item.isSelect) paramKeyboard = item.itemType
            flag = true
            for (item in cuttingItems) {
                if (item.isSelect) {
                    if (flag) {
                        paramCut.append(item.itemType)
                        flag = false
                    } else paramCut.append("-" + item.itemType)
                }

            }
            flag = true
            for (item in polishingItems) {
                if (item.isSelect) {
                    if (flag) {
                        paramPolish.append(item.itemType)
                        flag = false

                    } else paramPolish.append("-" + item.itemType)
                }
            }
            flag = true
            for (item in symmetryItems) {
                if (item.isSelect) {
                    if (flag) {
                        paramSymmetry.append(item.itemType)
                        flag = false
                    } else paramSymmetry.append("-" + item.itemType)
                }
            }
            flag = true
            for (item in fluorescenceItems) {
                if (item.isSelect) {
                    if (flag) {
                        paramFluorescence.append(item.itemType)
                        flag = false
                    } else paramFluorescence.append("-" + item.itemType)
                }
            }
            var priceLeft = requireView().findViewById<EditText>(R.id.filter_price_left).text
                .toString()
            var priceRight = requireView().findViewById<EditText>(R.id.filter_price_right).text
                .toString()
            var weightLeft =
                requireView().findViewById<DecimalEditText>(R.id.filter_weight_left).text
                    .toString()
            var weightRight =
                requireView().findViewById<DecimalEditText>(R.id.filter_weight_right).text
                    .toString()
            // An open upper bound is sent as an empty string. Fields "5000" and "无限" give a price
            // of "5000-", and weights "0.5" and "无限" give a carat of "0.5-".
            if (priceRight == "无限") priceRight = ""
            if (weightRight != "无限") carat = weightRight
            var bean = FilterDataBean()

            bean.paramShape = paramShape.toString()
            bean.paramColorRange = paramColorRange.toString()
            bean.paramColorDiamond = paramColorDiamond.toString()
            bean.paramClarity = paramClarity.toString()
            bean.paramKeyboard = paramKeyboard
            bean.paramCut = paramCut.toString()
            bean.paramPolish = paramPolish.toString()
            bean.paramSymmetry = paramSymmetry.toString()
            bean.paramFluorescence = paramFluorescence.toString()
            // The format is low-high with "-" between them. initPriceRange and initWeightRange
            // split on "-" and read indices 0 and 1, so both parts must be present.
            bean.price = "$priceLeft-$priceRight"
            bean.carat = "$weightLeft-$carat"
            bean.pic = picSelected
            //进行暂存操作
            TheiaStorage.setFilterData(bean)
            //筛选
            EventBus.getDefault().post(bean)
            //关闭当前页面
            NavigationHelper.findNavController(this@FilterColorDiamondFragment).popBackStack()
            // The tracking event is sent after the back stack has been popped, inside the same
            // click handler.
            trackGrowingEvent("diamondList_click_result")
        }
    }

    /**
     * Creates one item per icon, with the title and English value taken at the same index, so
     * titleList and colorNamesEnglish must be at least as long as coverList. Restore then selects
     * every item whose value appears in the "-" joined string.
     */
    private fun setupColorDiamondRecycler(
        key: String,
        view: RecyclerView,
        coverList: ArrayList<Int>,
        titleList: ArrayList<String>,
        items: ArrayList<FilterDiamondItemBean>,
        adapter: FilterColorDiamondAdapter,
        selectString: String,
        multiSelect: Boolean
    ) {

        view.layoutManager = GridLayoutManager(context, 4)
        for ((index, color) in coverList.withIndex()) {
            items.add(
                FilterDiamondItemBean(
                    titleList[index],
                    color,
                    false,
                    index,
                    DiamondConfig.colorNamesEnglish[index]
                )
            )
        }
        // An empty string means no stored choice, and the whole group stays unselected.
        if (selectString != "") {
            var strItem = selectString.split("-")
            for (item in items) {
                if (strItem.contains(item.value)) {
                    item.isSelect = true
                }
            }
        }
        adapter.setList(items)
        adapter.setHasStableIds(true)
        view.adapter = adapter
        view.addItemDecoration(GridItemDecoration(10, 4, false))
        // A tap only toggles the tapped item. Several items can be selected at once.
        adapter.setOnItemClickListener { clickedAdapter, _, position ->
            items[position].isSelect = !items[position].isSelect
            clickedAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Shared builder for the grade groups. It pairs each value with the title at the same index,
     * preselects stored values, and installs a toggle-on-tap handler that lets several items be
     * selected.
     */
    private fun setupFilterRecycler(
        key: String,
        view: RecyclerView,
        itemTypeList: ArrayList<String>,
        titleList: ArrayList<String>,
        items: ArrayList<FilterItemBean>,
        adapter: FilterColorAdapter,
        selectString: String,
        multiSelect: Boolean,
        spanCount: Int,
    ) {
        view.layoutManager = GridLayoutManager(context, spanCount)
        for ((index, i) in itemTypeList.withIndex()) {
            items.add(
                FilterItemBean(
                    itemTitle = titleList[index],
                    itemType = i,
                    isSelect = false,
                    id = index
                )
            )
        }
        if (selectString != "") {
            var strItem = selectString.split("-")
            for (item in items) {
                // Values are compared after spaces are replaced with underscores, the form the
                // confirm handler uses for the colour grade group.
                if (strItem.contains(item.itemType.replace(" ", "_"))) {
                    item.isSelect = true
                }
            }
        }
        adapter.setList(items)
        adapter.setHasStableIds(true)
        view.adapter = adapter
        view.addItemDecoration(GridItemDecoration(10, spanCount, false))
        adapter.setOnItemClickListener { clickedAdapter, _, position ->
            items[position].isSelect = !items[position].isSelect
            clickedAdapter.notifyDataSetChanged()
        }
    }

    private fun initPolishingList(rootView: View) {
        val view = rootView.findViewById<RecyclerView>(R.id.rv_filter_polishing)
        polishingAdapter = FilterColorAdapter(R.layout.filter_color_item)
        setupFilterRecycler(
            "polishing",
            view,
            DiamondConfig.polishGrades,
            DiamondConfig.conditionGrades,
            polishingItems,
            polishingAdapter,
            filterData.paramPolish,
            false,
            5
        )
    }

    /**
     * Maps prices to slider positions with price / 1000 - 1 and back with (round(p) + 1) * 1000. A
     * position of 99 gives 100000, and 100 gives 101000, which is shown as 无限.
     */
    private fun initPriceRange() {
        val priceLeft = requireView().findViewById<EditText>(R.id.filter_price_left)
        val priceRight = requireView().findViewById<EditText>(R.id.filter_price_right)
        val seekBar = requireView().findViewById<RangeSeekBar>(R.id.sb_range_price)
        if (filterData.price != "") {
            // A stored "5000-" splits into "5000" and an empty string. That puts the left thumb at
            // 4 and the right thumb at the end, and leaves the right field as it was.
            val strItem = filterData.price.split("-")
            priceLeft.setText(strItem[0])
            if (strItem[1] != "") {
                priceRight.setText(strItem[1])
                seekBar.setProgress(
                    (strItem[0].toDouble() / 1000 - 1).toFloat(),
                    (strItem[1].toDouble() / 1000 - 1).toFloat()
                )
            } else seekBar.setProgress(
                (strItem[0].toDouble() / 1000 - 1).toFloat(),
                100f
            )
        } else {
            seekBar.setProgress(0f, 100f)
        }
        seekBar.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(
                rangeSeekBar: RangeSeekBar,
                leftValue: Float,
                rightValue: Float,
                isFromUser: Boolean
            ) {
                if (priceRangeChanging) {
                    // Positions 3.4 and 7.6 round to 3 and 8, which give 4000 and 9000.
                    var left = ((leftValue.roundToInt() + 1) * 1000)
                    var right = ((rightValue.roundToInt() + 1) * 1000)
                    // The thumbs may cross. The smaller value always goes into the left field, and
                    // anything above 100000 becomes 100000 on the left or 无限 on the right.
                    if (left < right) {
                        priceLeft.setText(if (left <= 100000) left.toString() else "100000")
                        priceRight.setText(if (right <= 100000) right.toString() else "无限")
                    } else {
                        priceLeft.setText(if (right <= 100000) right.toString() else "100000")
                        priceRight.setText(if (left <= 100000) left.toString() else "无限")
                    }
                } else priceRangeChanging = true
            }

            override fun onStartTrackingTouch(view: RangeSeekBar?, isFromUser: Boolean) {

            }

            override fun onStopTrackingTouch(view: RangeSeekBar?, isFromUser: Boolean) {

            }
        })
        // Any touch on the container pulls focus off the text fields, which runs their
        // normalization. Returning false lets the touch continue to child views.
        requireView().findViewById<LinearLayout>(R.id.ll_filter)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    focusFilterLayout()
                    return false
                }
            })
        // The editor action (Done) hides the keyboard and normalizes the left price. The same
        // steps are repeated in the focus listener below.
        priceLeft.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, i: Int, event: KeyEvent?): Boolean {
                focusFilterLayout()
                hideSoftKeyboard(activity)
                priceRangeChanging = false
                var left = priceLeft.text.toString()
                var right = priceRight.text.toString()
                // The left value is clamped to 1000..100000. Typing "500" gives 1000, and "250000"
                // gives 100000.
                if (left == "" || left.toInt() < 1000) {
                    priceLeft.setText("1000")
                    left = priceLeft.text.toString()
                } else {
                    if (left.toInt() > 100000) {
                        priceLeft.setText("100000")
                        left = priceLeft.text.toString()
                    }
                }
                // If left is now above a finite right value, the fields swap. Left 8000 with right
                // 3000 becomes 3000 and 8000, and the thumbs move to 2 and 7.
                if (right != "无限") {
                    if (left.toInt() > right.toInt()) {
                        priceLeft.setText(right)
                        priceRight.setText(left)
                        left = priceLeft.text.toString()
                        right = priceRight.text.toString()
                    }
                }
                // The skip flag was armed above, so this thumb move does not overwrite the texts
                // that were just set.
                if (right != "无限") seekBar.setProgress(
                    (left.toDouble() / 1000 - 1).toFloat(),
                    (right.toDouble() / 1000 - 1).toFloat()
                )
                else
                    seekBar.setProgress((left.toDouble() / 1000 - 1).toFloat(), 100.0f)

                return false
            }

        })
        // The left price is normalized when focus is lost. Focus goes away on container touches as
        // well as through focusFilterLayout.
        priceLeft.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    priceRangeChanging = false
                    var left = priceLeft.text.toString()
                    var right = priceRight.text.toString()

                    if (left == "" || left.toInt() < 1000) {
                        priceLeft.setText("1000")
                        left = priceLeft.text.toString()
                    } else {
                        if (left.toInt() > 100000) {
                            priceLeft.setText("100000")
                            left = priceLeft.text.toString()

                        }
                    }
                    if (right != "无限") {
                        if (left.toInt() > right.toInt()) {
                            priceLeft.setText(right)
                            priceRight.setText(left)
                            left = priceLeft.text.toString()
                            right = priceRight.text.toString()
                        }
                    }
                    if (right != "无限") seekBar.setProgress(
                        (left.toDouble() / 1000 - 1).toFloat(),
                        (right.toDouble() / 1000 - 1).toFloat()
                    )
                    else
                        seekBar.setProgress((left.toDouble() / 1000 - 1).toFloat(), 100.0f)
                }
            }
        })

        // An empty right price, or one above 100000, becomes 无限. Values below 1000 become 1000.
        // The left and right values then swap if they are out of order.
        priceRight.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, i: Int, event: KeyEvent?): Boolean {
                focusFilterLayout()
                hideSoftKeyboard(activity)
                priceRangeChanging = false
                var left = priceLeft.text.toString()
                var right = priceRight.text.toString()
                if (right != "无限") {
                    if (right == "" || right.toInt() > 100000) {
                        priceRight.setText("无限")
                        right = priceRight.text.toString()
                    } else {
                        if (right.toInt() < 1000) {
                            priceRight.setText("1000")
                            right = priceRight.text.toString()
                        }
                    }
                }
                if (right != "无限") {
                    if (left.toInt() > right.toInt()) {
                        priceLeft.setText(right)
                        priceRight.setText(left)
                        left = priceLeft.text.toString()
                        right = priceRight.text.toString()
                    }
                }
                // A finite right value puts the right thumb at its mapped position, and 无限 puts it
                // at 100.
                if (right != "无限" && right.toDouble() <= 100000) seekBar.setProgress(
                    (left.toDouble() / 1000 - 1).toFloat(),
                    (right.toDouble() / 1000 - 1).toFloat()
                )
                else
                    seekBar.setProgress((left.toDouble() / 1000 - 1).toFloat(), 100.0f)
                return false
            }
        })

        priceRight.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                var left = priceLeft.text.toString()
                var right = priceRight.text.toString()
                if (!hasFocus) {
                    priceRangeChanging = false
                    if (right != "无限") {
                        if (right == "" || right.toInt() > 100000) {
                            priceRight.setText("无限")
                            right = priceRight.text.toString()
                        } else {
                            if (right.toInt() < 1000) {
                                priceRight.setText("1000")
                                right = priceRight.text.toString()
                            }
                        }
                    }
                    if (right != "无限") {
                        if (left.toInt() > right.toInt()) {
                            priceLeft.setText(right)
                            priceRight.setText(left)
                            left = priceLeft.text.toString()
                            right = priceRight.text.toString()
                        }
                    }
                    if (right != "无限" && right.toDouble() <= 100000) seekBar.setProgress(
                        (left.toDouble() / 1000 - 1).toFloat(),
                        (right.toDouble() / 1000 - 1).toFloat()
                    )
                    else
                        seekBar.setProgress((left.toDouble() / 1000 - 1).toFloat(), 100.0f)

                } else {
                    // On gaining focus, the 无限 text is cleared so the user can type a number
                    // straight away.
                    if (right == "无限") priceRight.setText("")
                }
            }
        })
    }

    /**
     * Builds one item per ordered shape name with its normal and selected icons. Unlike the other
     * groups, restore assigns each flag directly from whether the name appears in the stored
     * string.
     */
    private fun initShapeList(rootView: View) {
        val view = rootView.findViewById<RecyclerView>(R.id.rv_filter_shape)
        view.layoutManager = GridLayoutManager(context, 5)
        shapeAdapter = FilterShapeAdapter(R.layout.filter_shape_item)
        for ((index, i) in DiamondConfig.shapeNamesOrdered.withIndex()) {
            val bean = FilterShapeBean()
            bean.shapeName = i
            bean.itemImage = DiamondConfig.shapeIconsOrdered[index]
            bean.itemSelectImage = DiamondConfig.shapeIconsOrderedSelected[index]
            bean.isSelect = false
            bean.id = index
            shapeBeans.add(bean)
        }
        if (filterData.paramShape != "") {
            val strItem = filterData.paramShape.split("-")
            for (item in shapeBeans) {
                item.isSelect = strItem.contains(item.shapeName)
            }
        }
        shapeAdapter.setList(shapeBeans)
        shapeAdapter.setHasStableIds(true)
        view.adapter = shapeAdapter
        view.addItemDecoration(GridItemDecoration(10, 5, false))
        // A tap toggles the shape and recomputes shapeSelected. Its effect on the keyboard group
        // depends on whether the shape is 圆形 and on its new state.
        shapeAdapter.setOnItemClickListener { adapter, _, position ->
            shapeBeans[position].isSelect = !shapeBeans[position].isSelect
            adapter.notifyDataSetChanged()
            shapeSelected = false
            for (item in shapeBeans) if (item.isSelect) shapeSelected = true
            // Deselecting 圆形 while other shapes stay selected resets the keyboard group. Selecting
            // any other shape always resets it. Selecting 圆形 only marks round as allowed.
            if (shapeBeans[position].shapeName == "圆形") {
                if (!shapeBeans[position].isSelect) {
                    roundShapeSelected = false
                    if (shapeSelected) resetKeyboardSelection()
                } else roundShapeSelected = true
            } else {
                if (shapeBeans[position].isSelect) resetKeyboardSelection()
            }
        }
    }

    /**
     * Opens the guide in WebActivity. Index 3, used by both colour titles, has its own page. Other
     * indices are written after a 0 in the page anchor, so 5 gives a suffix of 05.
     */
    private fun openStrategyPage(index: Int) {
        if (index == 3)
            startActivity(
                Intent(
                    requireContext(),
                    WebActivity::class.java
                ).putExtra("title", "选择攻略").putExtra(
                    "url",
                    "https://assets.example/html/20220330163848.html "
                )
            )
        else
            startActivity(Intent(requireContext(), WebActivity::class.java).putExtra("title", "选择攻略").putExtra(
                "url",
                "https://pages.example/strategy.html#strategy_0${index}"
            ))
    }

    private fun initSymmetryList(rootView: View) {
        val view = rootView.findViewById<RecyclerView>(R.id.rv_filter_symmetry)
        symmetryAdapter = FilterColorAdapter(R.layout.filter_color_item)
        setupFilterRecycler(
            "symmetry",
            view,
            DiamondConfig.polishGrades,
            DiamondConfig.conditionGrades,
            symmetryItems,
            symmetryAdapter,
            filterData.paramSymmetry,
            false,
            5
        )
    }

    /**
     * Maps carats to slider positions with (c - 0.1) * 33 and back with p / 33 + 0.1. Position 0
     * gives 0.1, and 100 gives 3.13, which is shown as 无限 on the right or 3.0 on the left.
     */
    private fun initWeightRange() {
        val weightLeft = requireView().findViewById<DecimalEditText>(R.id.filter_weight_left)
        val weightRight = requireView().findViewById<DecimalEditText>(R.id.filter_weight_right)
        val seekBar = requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight)
        if (filterData.carat != "") {
            // A stored "3.0-" puts the left thumb at 95.7 and the right thumb at 100.
            val strItem = filterData.carat.split("-")
            weightLeft.setText(strItem[0])
            if (strItem[1] != "") {
                weightRight.setText(strItem[1])
                seekBar.setProgress(
                    ((strItem[0].toDouble() - 0.1) * 33).toFloat(),
                    ((strItem[1].toDouble() - 0.1) * 33).toFloat()
                )
            } else seekBar.setProgress(
                ((strItem[0].toDouble() - 0.1) * 33).toFloat(),
                100f
            )
        } else {
            seekBar.setProgress(0f, 100f)
        }
        seekBar.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(rangeSeekBar: RangeSeekBar, l: Float, r: Float, b: Boolean) {
                if (weightRangeChanging) {
                    // Both values are formatted to one decimal with a period. Every result lies
                    // between "0.1" and "3.1" and has one integer digit, so comparing the strings
                    // orders them like numbers.
                    var left = DecimalFormat("0.0", DecimalFormatSymbols(Locale.US)).format(l / 33 + 0.1)
                    var right = DecimalFormat("0.0", DecimalFormatSymbols(Locale.US)).format(r / 33 + 0.1)
                    // "3.1" can only come from the top end of the slider, so it stands for no
                    // upper bound.
                    if (left.compareTo(right) < 0) {
                        weightLeft.setText(if (left.compareTo("3.1") < 0) left.toString() else "3.0")
                        weightRight.setText(if (right.compareTo("3.1") < 0) right.toString() else "无限")
                    } else {
                        weightLeft.setText(if (right.compareTo("3.1") < 0) right.toString() else "3.0")
                        weightRight.setText(if (left.compareTo("3.1") < 0) left.toString() else "无限")
                    }
                } else weightRangeChanging = true
            }

            override fun onStartTrackingTouch(view: RangeSeekBar?, isFromUser: Boolean) {

            }

            override fun onStopTrackingTouch(view: RangeSeekBar?, isFromUser: Boolean) {

            }
        })
        // The editor action (Done) normalizes the left weight, clamps it to 0.1..3.0, swaps it
        // with a smaller finite right value, and then moves the thumbs.
        weightLeft.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, i: Int, event: KeyEvent?): Boolean {
                focusFilterLayout()
                hideSoftKeyboard(activity)
                weightRangeChanging = false
                var left = weightLeft.text.toString()
                var right = weightRight.text.toString()
                // A trailing dot is removed. "2." becomes "2", and "0." or "." becomes "0.1".
                if (left.contains(".")) {
                    if (left.split(".")[1] == "") {
                        if ((left.split(".")[0].toIntOrNull() ?: 0) > 0) weightLeft.setText(left.split(".")[0])
                        else weightLeft.setText("0.1")
                        left = weightLeft.text.toString()
                    }
                }
                // Empty or below 0.1 gives 0.1, and above 3.0 gives 3.0. Typing "5" shows 3.0,
                // with the thumb at 95.7.
                if (left == "" || left.toDouble() == 0.0 || left.toDouble() < 0.1) {
                    weightLeft.setText("0.1")
                    left = weightLeft.text.toString()
                } else {
                    if (left.toDouble() > 3.0) {
                        weightLeft.setText("3.0")
                        left = weightLeft.text.toString()
                    }
                }
                if (right != "无限") {
                    if (left.toDouble() > right.toDouble()) {
                        weightLeft.setText(right)
                        weightRight.setText(left)
                        left = weightLeft.text.toString()
                        right = weightRight.text.toString()
                    }
                }
                // Inverse of the weight mapping: (carats - 0.1) * 33, so 1.5 places the thumb at 46.2.
                if (right != "无限") seekBar.setProgress(
                    ((left.toDouble() - 0.1) * 33).toFloat(),
                    ((right.toDouble() - 0.1) * 33).toFloat()
                )
                else
                    seekBar.setProgress(((left.toDouble() - 0.1) * 33).toFloat(), 100.0f)
                return false
            }

        })

        // The skip flag is armed on both gaining and losing focus, so the first slider callback
        // after focus enters the field is also skipped.
        weightLeft.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                weightRangeChanging = false
                if (!hasFocus) {
                    var left = weightLeft.text.toString()
                    var right = weightRight.text.toString()
                    if (left.contains(".")) {
                        if (left.split(".")[1] == "") {
                            if ((left.split(".")[0].toIntOrNull() ?: 0) > 0) weightLeft.setText(left.split(".")[0])
                            else weightLeft.setText("0.1")
                            left = weightLeft.text.toString()
                        }
                    }
                    if (left == "" || left.toDouble() == 0.0 || left.toDouble() < 0.1) {
                        weightLeft.setText("0.1")
                        left = weightLeft.text.toString()
                    } else {
                        if (left.toDouble() > 3.0) {
                            weightLeft.setText("3.0")
                            left = weightLeft.text.toString()
                        }
                    }
                    if (right != "无限") {
                        if (left.toDouble() > right.toDouble()) {
                            weightLeft.setText(right)
                            weightRight.setText(left)
                            left = weightLeft.text.toString()
                            right = weightRight.text.toString()
                        }
                    }
                    if (right != "无限") seekBar.setProgress(
                        ((left.toDouble() - 0.1) * 33).toFloat(),
                        ((right.toDouble() - 0.1) * 33).toFloat()
                    )
                    else
                        seekBar.setProgress(((left.toDouble() - 0.1) * 33).toFloat(), 100.0f)
                }
            }
        })

        // The right weight follows the same trailing-dot rule. Empty or above 3.0 becomes 无限,
        // below 0.1 becomes 0.1, and the fields swap if they are out of order.
        weightRight.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, i: Int, event: KeyEvent?): Boolean {
                focusFilterLayout()
                hideSoftKeyboard(activity)
                weightRangeChanging = false
                var left = weightLeft.text.toString()
                var right = weightRight.text.toString()
                if (right.contains(".")) {
                    if (right.split(".")[1] == "") {
                        if ((right.split(".")[0].toIntOrNull() ?: 0) > 0) weightRight.setText(right.split(".")[0])
                        else weightRight.setText("0.1")
                        right = weightRight.text.toString()
                    }
                }
                if (right != "无限") {
                    if (right == "" || right.toDouble() > 3.0) {
                        weightRight.setText("无限")
                        right = weightRight.text.toString()
                    } else {
                        if (right.toDouble() == 0.0 || right.toDouble() < 0.1) {
                            weightRight.setText("0.1")
                            right = weightRight.text.toString()
                        }
                    }
                }
                if (right != "无限") {
                    if (left.toDouble() > right.toDouble()) {
                        weightLeft.setText(right)
                        weightRight.setText(left)
                        left = weightLeft.text.toString()
                        right = weightRight.text.toString()
                    }
                }
                // A finite right value that is at most 3.0 sets the mapped thumb. 无限 puts the
                // thumb at 100.
                if (right != "无限" && right.toDouble() <= 3.0) seekBar.setProgress(
                    ((left.toDouble() - 0.1) * 33).toFloat(),
                    ((right.toDouble() - 0.1) * 33).toFloat()
                )
                else
                    seekBar.setProgress(((left.toDouble() - 0.1) * 33).toFloat(), 100.0f)

                return false
            }

        })

        // The right weight is normalized when focus is lost. When focus is gained, 无限 is cleared
        // for typing.
        weightRight.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                weightRangeChanging = false
                var left = weightLeft.text.toString()
                var right = weightRight.text.toString()
                if (!hasFocus) {
                    if (right.contains(".")) {
                        if (right.split(".")[1] == "") {
                            if ((right.split(".")[0].toIntOrNull() ?: 0) > 0) weightRight.setText(right.split(".")[0])
                            else weightRight.setText("0.1")
                            right = weightRight.text.toString()
                        }
                    }
                    if (right != "无限") {
                        if (right == "" || right.toDouble() > 3.0) {
                            weightRight.setText("无限")
                            right = weightRight.text.toString()
                        } else {
                            if (right.toDouble() == 0.0 || right.toDouble() < 0.1) {
                                weightRight.setText("0.1")
                                right = weightRight.text.toString()
                            }
                        }
                    }
                    if (right != "无限") {
                        if (left.toDouble() > right.toDouble()) {
                            weightLeft.setText(right)
                            weightRight.setText(left)
                            left = weightLeft.text.toString()
                            right = weightRight.text.toString()
                        }
                    }
                    if (right != "无限" && right.toDouble() <= 3.0) seekBar.setProgress(
                        ((left.toDouble() - 0.1) * 33).toFloat(),
                        ((right.toDouble() - 0.1) * 33).toFloat()
                    )
                    else
                        seekBar.setProgress(((left.toDouble() - 0.1) * 33).toFloat(), 100.0f)
                } else {
                    if (right == "无限") weightRight.setText("")
                }
            }
        })
    }

    /**
     * The order matters. filterData must be loaded before the init calls that read it, and
     * initActionListeners must run last, after every adapter exists.
     */
    override fun initView(rootView: View) {
        requireView().findViewById<Toolbar>(R.id.toolbar)
        requireView().findViewById<TextView>(R.id.toolbar_title).text = "筛选"
        // The values read here come from the last confirmed filter. Every init method below uses
        // them for its preselection.
        filterData = TheiaStorage.getFilterData()
        // Shows the picture toggle in its stored state before any click handler is attached.
        if (filterData.pic) {
            picSelected = true
            requireView().findViewById<ImageView>(R.id.iv_one)
                .setImageResource(R.mipmap.goods_select)

        } else {
            picSelected = false
            requireView().findViewById<ImageView>(R.id.iv_one)
                .setImageResource(R.mipmap.goods_unselect)
        }
        requireView().findViewById<TextView>(R.id.filter_weight_title).setOnClickListener {
            openStrategyPage(2)
        }
        requireView().findViewById<TextView>(R.id.filter_neatness_title).setOnClickListener {
            openStrategyPage(4)
        }
        requireView().findViewById<TextView>(R.id.filter_cutting_title).setOnClickListener {
            openStrategyPage(5)
        }
        requireView().findViewById<TextView>(R.id.filter_color_title).setOnClickListener {
            openStrategyPage(3)
        }
        requireView().findViewById<TextView>(R.id.filter_colorRange_title).setOnClickListener {
            openStrategyPage(3)
        }
        // The keyboard group is built before the cut, polish, symmetry and fluorescence groups.
        // Its click handler uses their lists and adapters, which exist by the time a tap can
        // happen.
        initShapeList(rootView)
        initPriceRange()
        initWeightRange()
        initColorDiamondList(rootView)
        initColorRangeList(rootView)
        initNeatnessList(rootView)
        initKeyboardList(rootView)
        initCuttingList(rootView)
        initPolishingList(rootView)
        initSymmetryList(rootView)
        initFluorescenceList(rootView)
        initActionListeners(rootView)
    }

    /**
     * Removes the keyboard listener while the screen is paused. onResume adds it back, so the
     * listener is attached once per resumed period.
     */
    override fun onPause() {
        requireView().findViewById<NestedScrollView>(R.id.scrollview_filter).viewTreeObserver.removeOnGlobalLayoutListener(
            globalLayoutListener
        )
        super.onPause()
    }

    /**
     * Attaches the keyboard listener each time the screen becomes active. The scroll params are
     * read on the first call only.
     */
    override fun onResume() {
        registerLayoutListener()
        super.onResume()
    }

    override fun layoutId(): Int = R.layout.fragment_colored_diamond_filter

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
