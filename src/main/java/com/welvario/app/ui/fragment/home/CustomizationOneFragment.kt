/*
 * Shows either a summary of a diamond already stored in TheiaStorage or a filter form, and runs
 * searches from that form. The form's shape grid, grade grids, price and weight sliders with their
 * paired text fields, certificate input and three option toggles all keep their state in this
 * fragment's fields. The search button copies every selection into the view model's parameters and
 * calls loadDiamondList; the diamondResult observer then fills or extends the result list,
 * switches between list and empty view, and drives paging. The sliders and text fields write into
 * each other, guarded by the priceInputEnabled and weightInputEnabled flags, while the
 * cut-parameter grid, the shape grid and the cut, polish, symmetry and fluorescence grids
 * overwrite each other's selections. EventBus string messages link this screen to other
 * subscribers for refilter and reset, and a global layout listener, attached in onResume and
 * removed in onPause, lifts the filter area above the soft keyboard.
 */
package com.welvario.app.ui.fragment.home

import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.SpannedString
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.impl.ConfirmPopupView
import com.lxj.xpopup.interfaces.XPopupCallback
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.welvario.app.App
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.DiamondSearchBean
import com.welvario.app.bean.FilterItemBean
import com.welvario.app.bean.FilterShapeBean
import com.welvario.app.ui.adapter.DiamondSearchAdapter
import com.welvario.app.ui.adapter.FilterColorAdapter
import com.welvario.app.ui.adapter.FilterShapeAdapter
import com.welvario.app.view.DecimalEditText

import app.config.DiamondConfig
import app.util.TheiaStorage
import app.util.ScreenUtils
import app.util.NavigationHelper
import app.util.StatusBarUtil
import app.util.hideSoftKeyboard
import app.util.openWebPageThrottled
import com.welvario.app.ui.adapter.itemdecoration.GridItemDecoration
import app.ui.bespeak.DiamondSearchViewModel

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.ArrayList

import kotlin.math.roundToInt

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * mViewModel, showLoadingDialog, dismissLoadingDialog and showToast are not declared here and come
 * from BaseFragment, which is typed with DiamondSearchViewModel; layoutId supplies the layout and
 * initView receives the inflated root.
 */
class CustomizationOneFragment : BaseFragment<DiamondSearchViewModel>() {

    /**
     * Backs the five-column shape grid; it is assigned in initShapeFilter and later read by
     * clearAllSelections, so the reset handlers only work after initView has run.
     */
    private lateinit var shapeAdapter: FilterShapeAdapter

    /**
     * One FilterColorAdapter per grade grid, each assigned by its own init method; the
     * cut-parameter click handler and clearAllSelections call notifyDataSetChanged on several of
     * them at once, so every one must be assigned before the first click arrives.
     */
    private lateinit var colorAdapter: FilterColorAdapter
    private lateinit var neatnessAdapter: FilterColorAdapter
    private lateinit var keyboardAdapter: FilterColorAdapter
    private lateinit var cuttingAdapter: FilterColorAdapter
    private lateinit var polishingAdapter: FilterColorAdapter
    private lateinit var symmetryAdapter: FilterColorAdapter
    private lateinit var fluorescenceAdapter: FilterColorAdapter

    /**
     * Backing lists of the grids: each item's id equals its index, the adapters render these same
     * objects, and the search button reads their isSelect flags to build the query.
     */
    private val shapeList = ArrayList<FilterShapeBean>() //形状
    private val colorList = ArrayList<FilterItemBean>() //颜色
    private val neatnessList = ArrayList<FilterItemBean>() //净度
    /**
     * Cut-parameter items; clicking one of them rewrites the cut, polish, symmetry and
     * fluorescence selections in the click handler set up by initKeyboardFilter.
     */
    private val keyboardList = ArrayList<FilterItemBean>() //切工参数
    private val cuttingList = ArrayList<FilterItemBean>() //切工
    private val polishingList = ArrayList<FilterItemBean>() //抛光
    private val symmetryList = ArrayList<FilterItemBean>() //对称
    private val fluorescenceList = ArrayList<FilterItemBean>() //荧光

    /**
     * The three option toggles, sent as isNomilk, hasPhoto and isClean when a search starts;
     * clearAllSelections returns them to these defaults, first on, second and third off.
     */
    private var isOptionOneChecked = true
    private var isOptionTwoChecked = false
    private var isOptionThreeChecked = false
    /**
     * Index of the last clicked cut-parameter item, or -1 for none; the keyboard click handler
     * uses it to keep that grid to one selection, and onKeyboardSelectionChanged and the reset
     * popup set it again.
     */
    private var selectedPosition = -1
    /**
     * Stored shape data read in initShapeFilter; while it is non-empty the shape grid ignores
     * clicks, and resetAllFilters empties it to unlock the grid.
     */
    private var shapeSelection = ""
    /**
     * True while at least one shape is selected; recomputed after each shape click and combined
     * with roundSelected to refuse cut settings for a selection without round.
     */
    private var shapeSelected = false //形状选中
    /**
     * Renders search results; its rows line up with diamondList so the item click can read ids by
     * position.
     */
    private lateinit var diamondAdapter: DiamondSearchAdapter
    /**
     * 2 stands for the global-reservation tab and 1 for the spot-stock tab; tab clicks only reload
     * when the value changes, and load-more copies it into the view model's diamondType.
     */
    private var searchType = 2
    /**
     * Copy of the adapter's rows for position lookups, replaced on a non-empty first page and
     * extended on later pages.
     */
    private var diamondList = ArrayList<DiamondSearchBean>()
    /**
     * Scratch list refilled on each click in a multi-select grid with the ids of its selected
     * items in list order, so element 0 is the lowest and the last element the highest.
     */
    private val selectedPositions = ArrayList<Int>()
    /**
     * Lowered before a typed price is pushed into the slider; if the slider reports that change,
     * its callback skips rewriting the text fields and sets the flag back to true.
     */
    private var priceInputEnabled = true //滑动条变化时同步价格输入框
    /**
     * Same role as priceInputEnabled for the weight slider and its two decimal fields.
     */
    private var weightInputEnabled = true //滑动条变化时同步克重输入框
    /**
     * Whether the round shape counts as selected; true on a fresh grid and after
     * clearAllSelections, and within shape clicks it changes only when the round shape itself is
     * clicked.
     */
    private var roundSelected = true //圆形选中

    override fun layoutId(): Int = R.layout.fragment_customization_one

    /**
     * Builds the whole screen in order: empty-state texts, EventBus registration, the
     * stored-diamond summary, every filter section, the result list and paging, then the observer
     * that consumes search results.
     */
    override fun initView(rootView: View) {
        // Both writes go to the empty-state view that the observer shows when a first page comes
        // back with no rows.
        requireView().findViewById<TextView>(R.id.tv_content).text = "抱歉，未找到相关结果～"
        requireView().findViewById<ImageView>(R.id.iv_empty_icon).setImageResource(R.mipmap.search_empty_icon)
        // EventBus rejects registering the same subscriber twice, so the check keeps a recreated
        // view from registering again; the matching unregister is in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)

        //查询数据转显示页面
        val diamondData = TheiaStorage.getDiamondData()
        // A stored diamond switches the screen to summary mode: the filter scroll area, result
        // area and filter buttons are hidden and the selected-diamond panel is filled from the
        // stored fields.
        if (diamondData != null) {
            requireView().findViewById<TextView>(R.id.tv_filter_name).text = "已选钻石"
            requireView().findViewById<NestedScrollView>(R.id.scrollview_filter).isVisible = false
            requireView().findViewById<LinearLayout>(R.id.filter_result).isVisible = false
            requireView().findViewById<LinearLayout>(R.id.ll_filter_btn).isVisible = false
            requireView().findViewById<LinearLayout>(R.id.select_result).isVisible = true
            requireView().findViewById<LinearLayout>(R.id.ll_customization_first).isVisible = true

            // The weight is shown as its toString followed by CT; the grades below are copied as
            // stored.
            requireView().findViewById<TextView>(R.id.search_diamond_weight).text =
                diamondData.weight.toString() + "CT"
            requireView().findViewById<TextView>(R.id.search_diamond_color).text = diamondData.color
            requireView().findViewById<TextView>(R.id.search_diamond_neatness).text =
                diamondData.clarity
            requireView().findViewById<TextView>(R.id.search_diamond_cutting).text =
                diamondData.cutGrade
            requireView().findViewById<TextView>(R.id.search_diamond_symmetry).text =
                diamondData.symmetry
            requireView().findViewById<TextView>(R.id.search_diamond_polishing).text =
                diamondData.polish
            requireView().findViewById<TextView>(R.id.search_diamond_fluorescence).text =
                diamondData.fluorescenceIntensity

            requireView().findViewById<TextView>(R.id.diamond_origin_price).text =
                diamondData.sellPrice
            // The coupon line is shown only when the coupon price string differs from the sell
            // price, with its label and a yuan sign in front; equal strings hide it.
            if (diamondData.couponPrice != diamondData.sellPrice) {
                requireView().findViewById<TextView>(R.id.diamond_coupon_price).isVisible = true
                requireView().findViewById<TextView>(R.id.diamond_coupon_price).text =
                    "券后价¥" + diamondData.couponPrice
            } else {
                requireView().findViewById<TextView>(R.id.diamond_coupon_price).isVisible = false
            }
            // The milk label is visible only when milky and shade both equal the string 0; any
            // other value of either one hides it.
            requireView().findViewById<TextView>(R.id.search_diamond_milk).isVisible =
                diamondData.milky == "0" && diamondData.shade == "0"

            // Glide is given the application instance rather than this fragment, so the image
            // request is not bound to the fragment's lifecycle.
            Glide.with(App.instance)
                .load(diamondData.thumbnailImg)
                .into(requireView().findViewById<ImageView>(R.id.search_diamond_icon))
        }
        // Tapping the summary card opens the detail screen for the stored diamond; with no stored
        // diamond at click time the click only records the entry type.
        requireView().findViewById<ConstraintLayout>(R.id.cl_select_diamond)
            .setOnClickListener {
                // The diamond detail's entry type is "3" when opening the chosen diamond (reselect or
                // confirm) and "2" when opening a search result (select it). Both pass diamondType "3".
                TheiaStorage.setDiamondEntryType("3")
                // The current TheiaStorage value is checked on each click, but the id comes from the
                // diamondData read at the start of initView.
                if (TheiaStorage.getDiamondData() != null) {
                    val navController = NavigationHelper.getNavController(this@CustomizationOneFragment)
                    val bundle = Bundle().apply {
                        putInt("id", diamondData!!.id)
                        putString("diamondType", "3")
                    }
                    NavigationHelper.navigate(
                        navController,
                        R.id.action_to_BareDiamondDetailFragment,
                        bundle
                    )
                }
            }

        // The skip link is made visible only for customization type 2 with no stored diamond;
        // onGetMessage repeats this check after a refilter.
        if (TheiaStorage.getCustomizationType() == "2" && diamondData == null) {
            requireView().findViewById<TextView>(R.id.tv_jump).isVisible = true
        }

        // The listener is attached even while the link is hidden; SkipClickListener is declared
        // outside this class.
        requireView().findViewById<TextView>(R.id.tv_jump).setOnClickListener(SkipClickListener)

        // Each filter section builds its grid and adapter here; the cut-parameter click touches
        // the cut, polish, symmetry and fluorescence adapters, which are assigned later in this
        // sequence but before any click can arrive.
        initShapeFilter(rootView)
        initPriceFilter()
        initWeightFilter()
        initColorFilter(rootView)
        initNeatnessFilter(rootView)
        initKeyboardFilter(rootView)
        initCuttingFilter(rootView)
        initPolishingFilter(rootView)
        initSymmetryFilter(rootView)
        initFluorescenceFilter(rootView)
        initSearchInput()
        initActionButtons()
        // The result list scrolls vertically; its adapter must exist before initRefresh and
        // initLoadMore, which both use diamondAdapter.
        requireView().findViewById<RecyclerView>(R.id.rl_customization_one).layoutManager =
            LinearLayoutManager(context)
        diamondAdapter = DiamondSearchAdapter(R.layout.customization_diamond_item)
        requireView().findViewById<RecyclerView>(R.id.rl_customization_one).adapter = diamondAdapter
        // Item taps record entry type 2 and open the detail screen with the row's id from
        // diamondList, so that list has to stay aligned with the adapter rows.
        diamondAdapter.setOnItemClickListener { adapter, view, position ->
            TheiaStorage.setDiamondEntryType("2")
            val navController = NavigationHelper.getNavController(this@CustomizationOneFragment)
            val bundle = Bundle().apply {
                putInt("id", diamondList[position].id)
                putString("diamondType", "3")
            }
            NavigationHelper.navigate(
                navController,
                R.id.action_to_BareDiamondDetailFragment,
                bundle
            )
        }
        // Refresh and load-more are wired once the adapter exists; both call loadDiamondList, with
        // true for a reload from the first page and false for the next page.
        initRefresh()
        initLoadMore()
        // Runs for each search response, whether it came from the search button, a tab switch,
        // pull-to-refresh or load-more; it first closes the loading dialog, ends the refresh
        // animation and re-enables load-more, which reloadFirstPage switches off.
        mViewModel.diamondResult.observe(viewLifecycleOwner, Observer {
            dismissLoadingDialog()
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_customization_one).finishRefresh()
            diamondAdapter.loadMoreModule.isEnableLoadMore = true
            // A code of 00000 is success. The two tab labels then show their counts, for example a
            // globalCount of 12 gives the global label with 12 and the counter word appended,
            // while a count of 0 shows the bare label.
            if (it.code == "00000") {
                //预订全球钻和现货钻
                requireView().findViewById<TextView>(R.id.destine_diamond).text =
                    if (it.data?.globalCount!! > 0) "预定全球钻" + it.data.globalCount + "颗" else "预定全球钻"
                requireView().findViewById<TextView>(R.id.concentration_diamond).text =
                    if (it.data.spotCount > 0) "精选现货" + it.data.spotCount + "颗" else "精选现货"
                // currentPage 1 means a first page: rows replace the list, or when none come back
                // the list hides and the empty view shows. Any later page appends to both the
                // adapter and diamondList.
                val dataList = it.data.list
                if (mViewModel.currentPage == 1) {
                    if (dataList.size > 0) {
                        requireView().findViewById<SmartRefreshLayout>(R.id.srl_customization_one).isVisible =
                            true
                        requireView().findViewById<LinearLayout>(R.id.ll_empty_view).isVisible =
                            false
                        diamondAdapter.setList(dataList)
                        // diamondList now holds the response list itself, not a copy, for later
                        // position lookups.
                        diamondList = dataList
                    } else {
                        requireView().findViewById<SmartRefreshLayout>(R.id.srl_customization_one).isVisible =
                            false
                        requireView().findViewById<LinearLayout>(R.id.ll_empty_view).isVisible =
                            true
                    }
                } else {
                    diamondAdapter.addData(dataList)
                    diamondList.addAll(dataList)
                }
                // An empty page tells the load-more module that the end is reached, so automatic
                // loading stops; a page with rows marks the load complete and allows the next one.
                if (dataList.size <= 0) {
                    diamondAdapter.loadMoreModule.loadMoreEnd()
                } else {
                    diamondAdapter.loadMoreModule.loadMoreComplete()
                }
                // The page counter advances after every successful response, including an empty
                // one; a failure leaves it unchanged.
                mViewModel.currentPage = mViewModel.currentPage + 1
            } else {
                // On failure the load-more footer shows its failed state and the server message
                // appears as a toast.
                if (searchType == 1) {
                    diamondAdapter.loadMoreModule.loadMoreFail()
                } else {
                    diamondAdapter.loadMoreModule.loadMoreFail()
                }
                showToast(it.msg)
            }
        })
    }

    /**
     * Paired with the guarded register in initView; messages keep arriving until the fragment
     * itself is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread for any String posted on EventBus; only the refilter message is
     * handled, returning the screen from summary or results to the filter form. The filter_again
     * button here posts that message after clearing the stored diamond, so the stored-diamond
     * check below can then show the skip link.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(msg: String) {
        if (msg == "重新筛选") {
            requireView().findViewById<TextView>(R.id.tv_filter_name).text = "筛选钻石"
            requireView().findViewById<LinearLayout>(R.id.filter_result).isVisible = false
            requireView().findViewById<NestedScrollView>(R.id.scrollview_filter).isVisible = true
            requireView().findViewById<LinearLayout>(R.id.ll_customization_first).isVisible = false
            requireView().findViewById<LinearLayout>(R.id.select_result).isVisible = false
            requireView().findViewById<TextView>(R.id.tv_filter_again).isVisible = false
            requireView().findViewById<LinearLayout>(R.id.ll_filter_btn).isVisible = true
            val diamondData = TheiaStorage.getDiamondData()
            if (TheiaStorage.getCustomizationType() == "2" && diamondData == null) {
                requireView().findViewById<TextView>(R.id.tv_jump).isVisible = true
            }
        }
    }

    /**
     * Watches layout passes to detect the soft keyboard and pushes the filter scroll area up by
     * the keyboard's height through the bottom margin in filterLayoutParams.
     */
    private val keyboardLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        private val rect = Rect()
        override fun onGlobalLayout() {
            // Any exception thrown inside, for example from requireActivity when the fragment is
            // no longer attached, is caught and dropped, so a failed measurement leaves the margin
            // as it was.
            try {
                requireActivity().window.decorView.getWindowVisibleDisplayFrame(rect)
                // Root height minus visible frame height; for example a 2400 px root and a 1500 px
                // visible frame give 900.
                val heightDifference =
                    requireActivity().window.decorView.rootView.height - (rect.bottom - rect.top)
                // The status bar height and 60 dp are taken off. Continuing the example with an 80
                // px status bar and 60 dp at 180 px, realDifferent is 640. With the keyboard
                // hidden and a 2320 px frame the same steps give 2400 - 2320 - 80 - 180 = -180.
                val realDifferent =
                    heightDifference - StatusBarUtil.instance.getStatusBarHeight(requireContext()) -
                        ScreenUtils.dp2px(
                            context,
                            60
                        )
                // Anything above 200 px counts as an open keyboard; smaller or negative results
                // set the margin back to 0.
                val isKeyboardShown = realDifferent > 200
                // keyboardHeight keeps the last measured value, so the margin and layout params
                // are written only when the measurement changes, not on every layout pass.
                if (realDifferent != keyboardHeight) {
                    keyboardHeight = realDifferent
                    filterLayoutParams?.apply {
                        bottomMargin = if (isKeyboardShown) realDifferent else 0
                        requireView().findViewById<NestedScrollView>(R.id.scrollview_filter)
                            .layoutParams = this
                    }
                    // After the params are reassigned the listener is taken off and registered
                    // again through addKeyboardLayoutListener, which also makes sure
                    // filterLayoutParams is set.
                    requireView().findViewById<NestedScrollView>(R.id.scrollview_filter)
                        .viewTreeObserver.removeOnGlobalLayoutListener(this)
                    addKeyboardLayoutListener()
                }
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Layout params of the filter scroll area, captured once by addKeyboardLayoutListener and then
     * changed in place for the keyboard margin.
     */
    private var filterLayoutParams: LinearLayout.LayoutParams? = null
    /**
     * Last realDifferent value seen by the keyboard listener; starts at 0, so the first nonzero
     * measurement always counts as a change.
     */
    private var keyboardHeight: Int = 0
    /**
     * The keyboard listener is attached only between onResume and onPause, so the margin stops
     * following the keyboard while the fragment is paused.
     */
    override fun onPause() {
        requireView().findViewById<NestedScrollView>(R.id.scrollview_filter)
            .viewTreeObserver.removeOnGlobalLayoutListener(keyboardLayoutListener)
        super.onPause()
    }

    /**
     * Attaches the listener each time the fragment resumes; the first call also captures
     * filterLayoutParams.
     */
    override fun onResume() {
        addKeyboardLayoutListener()
        super.onResume()
    }

    /**
     * On the first call it takes the scroll area's layout params, a cast that requires its parent
     * to be a LinearLayout, with match-parent width and wrap-content height (-1 and -2) as the
     * fallback; it then registers keyboardLayoutListener on the scroll area's view tree observer.
     */
    private fun addKeyboardLayoutListener() {
        if (filterLayoutParams == null) {
            filterLayoutParams = requireView().findViewById<NestedScrollView>(R.id.scrollview_filter)
                .layoutParams as LinearLayout.LayoutParams
            if (filterLayoutParams == null) {
                filterLayoutParams = LinearLayout.LayoutParams(-1, -2)
            }
        }
        requireView().findViewById<NestedScrollView>(R.id.scrollview_filter)
            .viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener)
    }

    /**
     * Assigned in the reset click just before show(); the popup's onCreated callback styles it
     * through this field.
     */
    private lateinit var popupView: ConfirmPopupView
    /**
     * Wires the reset, search, back-to-filter, next and tab controls; it has to run after the
     * grids exist because these handlers read and rewrite their lists.
     */
    private fun initActionButtons() {
        requireView().findViewById<TextView>(R.id.filter_remove).setOnClickListener {
            //重置按钮
            //清空钻石选型遗留数据
            if (TheiaStorage.getCustomizationType() == "1") {
                // For customization type 1 the reset asks for confirmation, and the confirmed
                // path, resetAllFilters, also clears the stored diamond, pattern, shape and search
                // history; other types only clear the on-screen selections, with no popup.
                popupView = XPopup.Builder(context)
                    .setPopupCallback(object : XPopupCallback {
                        // onCreated reads the popupView field rather than its parameter; that
                        // works because the builder result is stored in the field before show()
                        // creates the popup.
                        override fun onCreated(pv: BasePopupView) {
                            //设置取消按钮的颜色
                            popupView.cancelTextView.setTextColor(Color.parseColor("#999999"))
                            //设置确认按钮的颜色
                            popupView.confirmTextView.setTextColor(Color.parseColor("#333333"))
                            popupView.titleTextView.paint.isFakeBoldText = true
                            popupView.confirmTextView.paint.isFakeBoldText = true
                            // Opening the popup already forgets the last cut-parameter click, even
                            // if the reset is then cancelled.
                            selectedPosition = -1
                        }

                        override fun beforeShow(popupView: BasePopupView) {
                        }

                        override fun onShow(popupView: BasePopupView) {
                        }

                        override fun onDismiss(popupView: BasePopupView) {
                        }

                        // The back-press callback returns true for this popup; the other callbacks
                        // are left empty.
                        override fun onBackPressed(popupView: BasePopupView) = true
                    })
                    .asConfirm("确认要重置？", "重置将清空已选钻石和戒托信息", "取消", "确认重置", {
                        //清空钻石选型遗留数据
                        resetAllFilters()
                    }, null, false)
                //显示弹窗
                popupView.show()
            } else {
                // Only the visible selections are cleared; stored diamond, shape data and history
                // stay.
                clearAllSelections()
            }
        }
        // The search button turns every selection into view-model parameters, starts a first-page
        // search and swaps the filter form for the result area.
        requireView().findViewById<TextView>(R.id.look_result).setOnClickListener {
            // Each grid's selected entries are joined with dashes in list order with no leading
            // dash. For example shapes selected with names A and B give A-B, and no selection
            // gives an empty string. Shapes send shapeName, the grade grids send itemType.
            val shapeName = StringBuilder()
            var isFirst = true
            for (shape in shapeList) {
                if (shape.isSelect) {
                    if (isFirst) {
                        shapeName.append(shape.shapeName)
                        isFirst = false
                    } else {
                        shapeName.append("-" + shape.shapeName)
                    }
                }
            }
            val colorName = StringBuilder()
            isFirst = true
            for (color in colorList) {
                if (color.isSelect) {
                    if (isFirst) {
                        colorName.append(color.itemType)
                        isFirst = false
                    } else {
                        colorName.append("-" + color.itemType)
                    }
                }
            }
            val neatnessName = StringBuilder()
            isFirst = true
            for (neatness in neatnessList) {
                if (neatness.isSelect) {
                    if (isFirst) {
                        neatnessName.append(neatness.itemType)
                        isFirst = false
                    } else {
                        neatnessName.append("-" + neatness.itemType)
                    }
                }
            }
            // The cut-parameter grid itself is not read here; it reaches the query only through
            // the cut, polish, symmetry and fluorescence selections its clicks set.
            val cuttingName = StringBuilder()
            isFirst = true
            for (cutting in cuttingList) {
                if (cutting.isSelect) {
                    if (isFirst) {
                        cuttingName.append(cutting.itemType)
                        isFirst = false
                    } else {
                        cuttingName.append("-" + cutting.itemType)
                    }
                }
            }
            val polishingName = StringBuilder()
            isFirst = true
            for (polishing in polishingList) {
                if (polishing.isSelect) {
                    if (isFirst) {
                        polishingName.append(polishing.itemType)
                        isFirst = false
                    } else {
                        polishingName.append("-" + polishing.itemType)
                    }
                }
            }
            val symmetryName = StringBuilder()
            isFirst = true
            for (symmetry in symmetryList) {
                if (symmetry.isSelect) {
                    if (isFirst) {
                        symmetryName.append(symmetry.itemType)
                        isFirst = false
                    } else {
                        symmetryName.append("-" + symmetry.itemType)
                    }
                }
            }
            val fluorescenceNames = StringBuilder()
            isFirst = true
            for (fluorescence in fluorescenceList) {
                if (fluorescence.isSelect) {
                    if (isFirst) {
                        fluorescenceNames.append(fluorescence.itemType)
                        isFirst = false
                    } else {
                        fluorescenceNames.append("-" + fluorescence.itemType)
                    }
                }
            }
            // The four range fields are read as text, so the values are whatever the slider,
            // editor and focus handlers last wrote, including the unlimited marker in the right
            // fields.
            val priceLeft = requireView().findViewById<EditText>(R.id.filter_price_left).text.toString()
            val priceRight = requireView().findViewById<EditText>(R.id.filter_price_right).text.toString()
            val weightLeft = requireView().findViewById<DecimalEditText>(R.id.filter_weight_left).text.toString()
            val weightRight = requireView().findViewById<DecimalEditText>(R.id.filter_weight_right).text.toString()
            mViewModel.paramShape = shapeName.toString()
            mViewModel.paramColor = colorName.toString()
            mViewModel.paramClarity = neatnessName.toString()
            mViewModel.paramCut = cuttingName.toString()
            mViewModel.paramPolish = polishingName.toString()
            mViewModel.paramSymmetry = symmetryName.toString()
            mViewModel.paramFluorescence = fluorescenceNames.toString()
            // The unlimited marker becomes an empty upper bound: 1000 to unlimited gives 1000-,
            // while 1000 to 5000 gives 1000-5000. The weight range below works the same way, for
            // example 0.1-.
            mViewModel.price =
                priceLeft + "-" + if (priceRight == "无限") "" else priceRight
            mViewModel.carat =
                weightLeft + "-" + if (weightRight == "无限") "" else weightRight
            // The certificate number typed in search_input goes out as gia, empty when nothing was
            // entered.
            mViewModel.gia = requireView().findViewById<EditText>(R.id.search_input).text.toString()
            mViewModel.isNomilk = isOptionOneChecked
            mViewModel.hasPhoto = isOptionTwoChecked
            mViewModel.isClean = isOptionThreeChecked

            // The loading dialog is closed again by the diamondResult observer.
            showLoadingDialog()
            mViewModel.loadDiamondList(true)
            // Results and the return link replace the filter form and its buttons.
            requireView().findViewById<LinearLayout>(R.id.filter_result).isVisible = true
            requireView().findViewById<NestedScrollView>(R.id.scrollview_filter).isVisible = false
            requireView().findViewById<TextView>(R.id.tv_filter_again).isVisible = true
            requireView().findViewById<LinearLayout>(R.id.ll_filter_btn).isVisible = false
        }
        // Goes back from results to the filter form and keeps the stored diamond and every
        // selection, so the next search starts from the same filters.
        requireView().findViewById<TextView>(R.id.tv_filter_again).setOnClickListener {
            requireView().findViewById<TextView>(R.id.tv_filter_name).text = "筛选钻石"
            requireView().findViewById<LinearLayout>(R.id.filter_result).isVisible = false
            requireView().findViewById<NestedScrollView>(R.id.scrollview_filter).isVisible = true
            requireView().findViewById<TextView>(R.id.filter_again).isVisible = false
            requireView().findViewById<LinearLayout>(R.id.select_result).isVisible = false
            requireView().findViewById<TextView>(R.id.customization_next).isVisible = false
            requireView().findViewById<TextView>(R.id.tv_filter_again).isVisible = false
            requireView().findViewById<LinearLayout>(R.id.ll_filter_btn).isVisible = true
        }
        // Leaves the selected-diamond summary: it hides the summary, clears the stored diamond and
        // posts the refilter message, which this fragment's own onGetMessage receives as well.
        requireView().findViewById<TextView>(R.id.filter_again).setOnClickListener {
            requireView().findViewById<TextView>(R.id.tv_filter_name).text = "筛选钻石"
            requireView().findViewById<LinearLayout>(R.id.filter_result).isVisible = false
            requireView().findViewById<NestedScrollView>(R.id.scrollview_filter).isVisible = true
            requireView().findViewById<TextView>(R.id.filter_again).isVisible = false
            requireView().findViewById<LinearLayout>(R.id.select_result).isVisible = false
            requireView().findViewById<TextView>(R.id.customization_next).isVisible = false
            requireView().findViewById<LinearLayout>(R.id.ll_filter_btn).isVisible = true
            requireView().findViewById<LinearLayout>(R.id.ll_customization_first).isVisible = false
            // Clearing before posting matters, because onGetMessage checks for a stored diamond
            // when deciding whether to show the skip link.
            TheiaStorage.setDiamondData(null)
            EventBus.getDefault().post("重新筛选")
        }
        // NextClickListener is declared outside this class.
        requireView().findViewById<TextView>(R.id.customization_next)
            .setOnClickListener(NextClickListener)
        // Switching to the global-reservation tab restyles both labels and underlines, sets
        // searchType and diamondType to 2 and reloads from the first page; tapping the tab that is
        // already active does nothing.
        requireView().findViewById<LinearLayout>(R.id.ll_destine).setOnClickListener {
            if (searchType != 2) {
                //切换为预定全球钻
                requireView().findViewById<TextView>(R.id.destine_diamond)
                    .setTextColor(resources.getColor(R.color.cl_33))
                requireView().findViewById<TextView>(R.id.concentration_diamond)
                    .setTextColor(resources.getColor(R.color.cl_99))
                requireView().findViewById<TextView>(R.id.destine_diamond).typeface =
                    Typeface.defaultFromStyle(Typeface.BOLD)
                requireView().findViewById<TextView>(R.id.concentration_diamond).typeface =
                    Typeface.defaultFromStyle(Typeface.NORMAL)
                requireView().findViewById<TextView>(R.id.destine_line).isVisible = true
                requireView().findViewById<TextView>(R.id.concentration_line).visibility = View.INVISIBLE
                searchType = 2
                mViewModel.diamondType = "2"
                showLoadingDialog()
                mViewModel.loadDiamondList(true)
            }
        }
        // Same switch for the spot-stock tab, using value 1.
        requireView().findViewById<LinearLayout>(R.id.ll_concentration).setOnClickListener {
            if (searchType != 1) {
                //切换为精选现货
                requireView().findViewById<TextView>(R.id.concentration_diamond)
                    .setTextColor(resources.getColor(R.color.cl_33))
                requireView().findViewById<TextView>(R.id.concentration_diamond).typeface =
                    Typeface.defaultFromStyle(Typeface.BOLD)
                requireView().findViewById<TextView>(R.id.destine_diamond).typeface =
                    Typeface.defaultFromStyle(Typeface.NORMAL)
                requireView().findViewById<TextView>(R.id.destine_diamond)
                    .setTextColor(resources.getColor(R.color.cl_99))
                requireView().findViewById<TextView>(R.id.concentration_line).isVisible = true
                requireView().findViewById<TextView>(R.id.destine_line).visibility = View.INVISIBLE
                searchType = 1
                mViewModel.diamondType = "1"
                showLoadingDialog()
                mViewModel.loadDiamondList(true)
            }
        }
    }

    /**
     * Full reset behind the confirmation popup: on-screen selections first, then the stored
     * diamond, search history, pattern and shape data, and last a reset message on EventBus for
     * other subscribers; onGetMessage in this fragment does not act on that message.
     */
    private fun resetAllFilters() {
        //全部数据重置为初始状态
        clearAllSelections()
        TheiaStorage.setDiamondData(null)
        TheiaStorage.clearSearchHistory()
        TheiaStorage.setPatternData(null)
        TheiaStorage.setShapeData("")
        // Emptying shapeSelection unlocks the shape grid for clicks now that the stored shape is
        // gone.
        shapeSelection = ""
        EventBus.getDefault().post("重置")
    }

    /**
     * Returns every filter control to its starting state without touching storage: first shape
     * only, grade grids cleared, certificate text empty, option toggles on, off, off, and both
     * sliders at full range.
     */
    private fun clearAllSelections() {
        //删除已选
        shapeList.forEach { it.isSelect = it === shapeList[0] }
        shapeAdapter.notifyDataSetChanged()
        // roundSelected true with shapeSelected false matches the state initShapeFilter builds on
        // a fresh view.
        roundSelected = true
        shapeSelected = false
        colorList.forEach { it.isSelect = false }
        colorAdapter.notifyDataSetChanged()
        neatnessList.forEach { it.isSelect = false }
        neatnessAdapter.notifyDataSetChanged()
        keyboardList.forEach { it.isSelect = false }
        keyboardAdapter.notifyDataSetChanged()
        cuttingList.forEach { it.isSelect = false }
        cuttingAdapter.notifyDataSetChanged()
        polishingList.forEach { it.isSelect = false }
        polishingAdapter.notifyDataSetChanged()
        symmetryList.forEach { it.isSelect = false }
        symmetryAdapter.notifyDataSetChanged()
        fluorescenceList.forEach { it.isSelect = false }
        fluorescenceAdapter.notifyDataSetChanged()
        // Setting empty text also fires the text watcher, which removes the clear icon.
        requireView().findViewById<EditText>(R.id.search_input).setText("")
        // 更新三个选项的选中状态
        if (!isOptionOneChecked) {
            // Icons are rewritten only for toggles that differ from their default.
            isOptionOneChecked = true
            requireView().findViewById<ImageView>(R.id.iv_one).setImageResource(R.mipmap.goods_select)
        }
        if (isOptionTwoChecked) {
            isOptionTwoChecked = false
            requireView().findViewById<ImageView>(R.id.iv_two).setImageResource(R.mipmap.goods_unselect)
        }
        if (isOptionThreeChecked) {
            isOptionThreeChecked = false
            requireView().findViewById<ImageView>(R.id.iv_three).setImageResource(R.mipmap.goods_unselect)
        }
        //滑动条清除进度
        requireView().findViewById<RangeSeekBar>(R.id.sb_range_price).setProgress(0F, 100F)
        // At full range 0 to 100 the slider callbacks, when their flags are up, write 1000 and the
        // unlimited marker into the price fields and 0.1 and the unlimited marker into the weight
        // fields.
        requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setProgress(0F, 100F)
    }

    /**
     * Builds the shape grid from DiamondConfig.shapeNames, applies any stored shape selection, and
     * installs the click rule that keeps roundSelected, shapeSelected and the cut-parameter grid
     * in step.
     */
    private fun initShapeFilter(view: View) {
        val shapeView = view.findViewById<RecyclerView>(R.id.rv_filter_shape)
        shapeView.layoutManager = GridLayoutManager(context, 5)
        shapeAdapter = FilterShapeAdapter(R.layout.filter_shape_item)
        // A view made again for this fragment builds the list afresh.
        shapeList.clear()
        // shapeId is both the item id and the index into the two icon lists, so those lists need
        // at least as many entries as shapeNames. Only id 0 starts selected.
        var shapeId = 0
        DiamondConfig.shapeNames.forEach { shapeNames ->
            val shapeBean = FilterShapeBean()
            shapeBean.shapeName = shapeNames
            shapeBean.itemImage = DiamondConfig.shapeIcons.get(shapeId)
            shapeBean.itemSelectImage = DiamondConfig.shapeIconsSelected.get(shapeId)
            shapeBean.isSelect = shapeId == 0
            shapeBean.id = shapeId
            shapeList.add(shapeBean)
            shapeId++
        }

        // The stored value is split on dashes and used only when it has three parts: the middle
        // part is looked up in DiamondConfig.lookupCache, and each shape is then selected exactly
        // when its name equals the result, replacing the default first-shape selection. An empty
        // cache keeps the default.
        shapeSelection = TheiaStorage.getShapeData()
        if (shapeSelection.isNotEmpty()) {
            val split = shapeSelection.split("-") as ArrayList<String>
            if (split.size == 3) {
                if (DiamondConfig.lookupCache.size > 0) {
                    val code = DiamondConfig.lookupCache[split[1]] as String
                    for (shapeName in shapeList) {
                        shapeName.isSelect = code == shapeName.shapeName
                    }
                }
            }
        }

        // The grid uses five columns and the same item decoration as the grade grids.
        shapeAdapter.setList(shapeList)
        shapeAdapter.setHasStableIds(true)
        shapeView.adapter = shapeAdapter
        shapeView.addItemDecoration(GridItemDecoration(10, 5, false))
        // Clicks toggle one shape at a time and are ignored entirely while shapeSelection holds a
        // stored shape.
        shapeAdapter.setOnItemClickListener { adapter, view, position ->
            //没有已确定的形状时才可修改形状
            if (shapeSelection.isEmpty() || shapeSelection == "") {
                shapeList[position].isSelect = !shapeList[position].isSelect
                adapter.notifyDataSetChanged()
                // shapeSelected is recomputed over the whole list, so it stays true whenever any
                // shape remains selected after this toggle.
                shapeSelected = false
                shapeList.forEach {
                    if (it.isSelect) {
                        shapeSelected = true
                    }
                }
                //切工参数逻辑
                if (shapeList[position].shapeName == "圆形") { //点击形状是圆形
                    if (shapeList[position].isSelect) {//点击形状之后是选中状态
                        // roundSelected follows the round shape's own state; clicks on other
                        // shapes leave it as it is, and deselecting a non-round shape changes
                        // nothing else here.
                        roundSelected = true
                    } else { //点击形状之后是未选中状态
                        //圆形切工参数清空
                        roundSelected = false
                        // Cut-parameter item 0 and every cut grade are cleared only when round is
                        // deselected while other shapes remain; with nothing selected the cut
                        // settings stay.
                        if (shapeSelected) {
                            onKeyboardSelectionChanged()
                        }
                    }
                } else if (shapeList[position].isSelect) {
                    //点击形状不是圆钻，选中切工参数清除
                    onKeyboardSelectionChanged()
                }
            }
        }
    }

    /**
     * Price range: slider positions 0 to 100 map to steps of 1000, and the two text fields clamp,
     * order and push their values back into the slider, with priceInputEnabled keeping the two
     * sides from overwriting each other.
     */
    private fun initPriceFilter() {
        requireView().findViewById<RangeSeekBar>(R.id.sb_range_price).setProgress(0F, 100F)
        requireView().findViewById<RangeSeekBar>(R.id.sb_range_price)
            .setOnRangeChangedListener(object : OnRangeChangedListener {
                override fun onRangeChanged(
                    view: RangeSeekBar,
                    leftValue: Float,
                    rightValue: Float,
                    isFromUser: Boolean
                ) {
                    if (priceInputEnabled) {
                        // Position to price is (1 + rounded position) * 1000. For example
                        // positions 4.2 and 9.6 give 5000 and 11000; position 99 gives 100000, and
                        // 100 gives 101000, shown as 100000 on the left or as the unlimited marker
                        // on the right.
                        val left = (1 + leftValue.roundToInt()) * 1000
                        val right = (1 + rightValue.roundToInt()) * 1000
                        // When the thumbs cross or meet, the smaller value still goes into the
                        // left field.
                        if (left < right) {
                            requireView().findViewById<EditText>(R.id.filter_price_left)
                                .setText(if (left <= 100000) ("" + left) else "100000")
                            requireView().findViewById<EditText>(R.id.filter_price_right)
                                .setText(if (right <= 100000) ("" + right) else "无限")
                        } else {
                            requireView().findViewById<EditText>(R.id.filter_price_left)
                                .setText(if (right <= 100000) ("" + right) else "100000")
                            requireView().findViewById<EditText>(R.id.filter_price_right)
                                .setText(if (left <= 100000) ("" + left) else "无限")
                        }
                    } else {
                        // A change arriving while the flag is down came from a typed value the
                        // fields already hold, so the flag is only restored.
                        priceInputEnabled = true
                    }
                }

                override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
                }

                override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {

                }
            })

        // Touches on the filter area pull focus out of the text fields, which runs their
        // focus-loss normalisation; returning false leaves the touch to the layout's normal
        // handling.
        requireView().findViewById<LinearLayout>(R.id.ll_filter)
            .setOnTouchListener { v, event ->
                clearFilterFocus()
                false
            }


        // Done on the lower price: focus moves away and the keyboard closes, then the value is
        // clamped to 1000..100000, swapped with the upper one if larger, and written to the
        // slider.
        requireView().findViewById<EditText>(R.id.filter_price_left)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {

                    //软键盘点完成后，光标消失
                    clearFilterFocus()
                    //关闭软键盘
                    hideSoftKeyboard(activity)

                    // The flag drops before setProgress so a slider callback cannot rewrite the
                    // fields just normalised. Moving focus above already runs the focus-loss
                    // listener of the field that had it, so the same steps may run twice with the
                    // same result.
                    priceInputEnabled = false
                    var priceLeft =
                        requireView().findViewById<EditText>(R.id.filter_price_left).text.toString()
                    var priceRight =
                        requireView().findViewById<EditText>(R.id.filter_price_right).text.toString()
                    // Empty or below 1000 becomes 1000 and above 100000 becomes 100000; for
                    // example 500 reads back as 1000 and 250000 as 100000.
                    if (priceLeft == "" || Integer.parseInt(priceLeft) < 1000) {
                        //输入小于1000，按1000处理
                        requireView().findViewById<EditText>(R.id.filter_price_left).setText("1000")
                        priceLeft =
                            requireView().findViewById<EditText>(R.id.filter_price_left).text.toString()
                    } else if (Integer.parseInt(priceLeft) > 100000) {
                        //输入大于100000，按100000处理
                        requireView().findViewById<EditText>(R.id.filter_price_left)
                            .setText("100000")
                        priceLeft =
                            requireView().findViewById<EditText>(R.id.filter_price_left).text.toString()
                    }
                    // The swap applies only to a numeric upper bound; for example 8000 and 3000
                    // become 3000 and 8000, while the unlimited marker is left in place.
                    if (priceRight != "无限") {
                        //如果起始金额大于终止金额，起止金额互换
                        if (Integer.parseInt(priceLeft) > Integer.parseInt(priceRight)) {
                            requireView().findViewById<EditText>(R.id.filter_price_left)
                                .setText(priceRight)
                            requireView().findViewById<EditText>(R.id.filter_price_right)
                                .setText(priceLeft)
                            priceLeft =
                                requireView().findViewById<EditText>(R.id.filter_price_left).text.toString()
                            priceRight =
                                requireView().findViewById<EditText>(R.id.filter_price_right).text.toString()
                        }
                    }
                    if (priceRight != "无限") {
                        // This is the inverse of the price slider's mapping: position = price / 1000
                        // - 1. For example, 1000 gives 0, 5000 gives 4 and 100000 gives 99. An
                        // open upper bound uses 100.
                        requireView().findViewById<RangeSeekBar>(R.id.sb_range_price).setProgress(
                            (priceLeft.toDouble() / 1000 - 1).toFloat(),
                            (priceRight.toDouble() / 1000 - 1).toFloat()
                        )
                    } else {
                        requireView().findViewById<RangeSeekBar>(R.id.sb_range_price).setProgress(
                            (priceLeft.toDouble() / 1000 - 1).toFloat(),
                            100F
                        )
                    }
                    // Returning false leaves the editor action to the default handling.
                    return false
                }
            })
        // Losing focus on the lower price field runs the same clamp, swap and slider update as the
        // Done key; gaining focus does nothing.
        requireView().findViewById<EditText>(R.id.filter_price_left)
            .setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(p0: View?, hasFocus: Boolean) {
                    if (!hasFocus) {
                        priceInputEnabled = false
                        var priceLeft =
                            requireView().findViewById<EditText>(R.id.filter_price_left).text.toString()
                        var priceRight =
                            requireView().findViewById<EditText>(R.id.filter_price_right).text.toString()
                        if (priceLeft == "" || Integer.parseInt(priceLeft) < 1000) {
                            //输入小于1000，按1000处理
                            requireView().findViewById<EditText>(R.id.filter_price_left)
                                .setText("1000")
                            priceLeft = requireView().findViewById<EditText>(R.id.filter_price_left)
                                .text
                                .toString()
                        } else if (Integer.parseInt(priceLeft) > 100000) {
                            //输入大于100000，按100000处理
                            requireView().findViewById<EditText>(R.id.filter_price_left)
                                .setText("100000")
                            priceLeft = requireView().findViewById<EditText>(R.id.filter_price_left)
                                .text
                                .toString()
                        }
                        if (priceRight != "无限") {
                            //如果起始金额大于终止金额，起止金额互换
                            if (Integer.parseInt(priceLeft) > Integer.parseInt(priceRight)) {
                                requireView().findViewById<EditText>(R.id.filter_price_left)
                                    .setText(priceRight)
                                requireView().findViewById<EditText>(R.id.filter_price_right)
                                    .setText(priceLeft)
                                priceLeft =
                                    requireView().findViewById<EditText>(R.id.filter_price_left).text.toString()
                                priceRight =
                                    requireView().findViewById<EditText>(R.id.filter_price_right).text.toString()
                            }
                        }

                        if (priceRight != "无限") {
                            requireView().findViewById<RangeSeekBar>(R.id.sb_range_price).setProgress(
                                (priceLeft.toDouble() / 1000 - 1).toFloat(),
                                (priceRight.toDouble() / 1000 - 1).toFloat()
                            )
                        } else {
                            requireView().findViewById<RangeSeekBar>(R.id.sb_range_price).setProgress(
                                (priceLeft.toDouble() / 1000 - 1).toFloat(),
                                100F
                            )
                        }
                    }
                }
            })
        // Done on the upper price: empty or above 100000 turns into the unlimited marker and below
        // 1000 into 1000, then the pair is swapped if needed and written to the slider, with
        // position 100 standing for unlimited.
        requireView().findViewById<EditText>(R.id.filter_price_right)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {

                    //软键盘点完成后，光标消失
                    clearFilterFocus()
                    //关闭软键盘
                    hideSoftKeyboard(activity)

                    priceInputEnabled = false
                    var priceLeft =
                        requireView().findViewById<EditText>(R.id.filter_price_left).text.toString()
                    var priceRight =
                        requireView().findViewById<EditText>(R.id.filter_price_right).text.toString()
                    if (priceRight != "无限") {
                        // For example 150000 becomes the unlimited marker and 600 becomes 1000;
                        // the lower field is not clamped on this path.
                        if (priceRight == "" || Integer.parseInt(priceRight) > 100000) {
                            //输入大于100000，按无限处理
                            requireView().findViewById<EditText>(R.id.filter_price_right)
                                .setText("无限")
                            priceRight =
                                requireView().findViewById<EditText>(R.id.filter_price_right).text.toString()
                        } else if (Integer.parseInt(priceRight) < 1000) {
                            //输入小于1000，按1000处理
                            requireView().findViewById<EditText>(R.id.filter_price_right)
                                .setText("1000")
                            priceRight =
                                requireView().findViewById<EditText>(R.id.filter_price_right).text.toString()
                        }
                    }
                    if (priceRight != "无限") {
                        //如果起始金额大于终止金额，起止金额互换
                        if (Integer.parseInt(priceLeft) > Integer.parseInt(priceRight)) {
                            requireView().findViewById<EditText>(R.id.filter_price_left)
                                .setText(priceRight)
                            requireView().findViewById<EditText>(R.id.filter_price_right)
                                .setText(priceLeft)
                            priceLeft =
                                requireView().findViewById<EditText>(R.id.filter_price_left).text.toString()
                            priceRight =
                                requireView().findViewById<EditText>(R.id.filter_price_right).text.toString()
                        }
                    }
                    // After normalisation a numeric upper value is at most 100000, so the first
                    // branch covers every numeric case and the second the marker.
                    if (priceRight != "无限" && priceRight.toDouble() <= 100000) {
                        requireView().findViewById<RangeSeekBar>(R.id.sb_range_price).setProgress(
                            (priceLeft.toDouble() / 1000 - 1).toFloat(),
                            (priceRight.toDouble() / 1000 - 1).toFloat()
                        )
                    } else {
                        requireView().findViewById<RangeSeekBar>(R.id.sb_range_price).setProgress(
                            (priceLeft.toDouble() / 1000 - 1).toFloat(),
                            100F
                        )
                    }
                    return false
                }
            })
        // Losing focus normalises as the Done key does. Gaining focus clears the unlimited marker
        // so the user types into an empty field; leaving it empty brings the marker back on the
        // next focus loss.
        requireView().findViewById<EditText>(R.id.filter_price_right)
            .setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(p0: View?, hasFocus: Boolean) {
                    var priceLeft =
                        requireView().findViewById<EditText>(R.id.filter_price_left).text.toString()
                    var priceRight =
                        requireView().findViewById<EditText>(R.id.filter_price_right).text.toString()
                    if (!hasFocus) {
                        priceInputEnabled = false
                        if (priceRight != "无限") {
                            if (priceRight == "" || Integer.parseInt(priceRight) > 100000) {
                                //输入大于100000，按无限处理
                                requireView().findViewById<EditText>(R.id.filter_price_right)
                                    .setText("无限")
                                priceRight =
                                    requireView().findViewById<EditText>(R.id.filter_price_right).text.toString()
                            } else if (Integer.parseInt(priceRight) < 1000) {
                                //输入小于1000，按1000处理
                                requireView().findViewById<EditText>(R.id.filter_price_right)
                                    .setText("1000")
                                priceRight =
                                    requireView().findViewById<EditText>(R.id.filter_price_right).text.toString()
                            }
                        }
                        if (priceRight != "无限") {
                            //如果起始金额大于终止金额，起止金额互换
                            if (Integer.parseInt(priceLeft) > Integer.parseInt(priceRight)) {
                                requireView().findViewById<EditText>(R.id.filter_price_left)
                                    .setText(priceRight)
                                requireView().findViewById<EditText>(R.id.filter_price_right)
                                    .setText(priceLeft)
                                priceLeft =
                                    requireView().findViewById<EditText>(R.id.filter_price_left).text.toString()
                                priceRight =
                                    requireView().findViewById<EditText>(R.id.filter_price_right).text.toString()
                            }
                        }

                        if (priceRight != "无限" && priceRight.toDouble() <= 100000) {
                            requireView().findViewById<RangeSeekBar>(R.id.sb_range_price).setProgress(
                                (priceLeft.toDouble() / 1000 - 1).toFloat(),
                                (priceRight.toDouble() / 1000 - 1).toFloat()
                            )
                        } else {
                            requireView().findViewById<RangeSeekBar>(R.id.sb_range_price).setProgress(
                                (priceLeft.toDouble() / 1000 - 1).toFloat(),
                                100F
                            )
                        }
                    } else {
                        //右侧输入框获得焦点
                        if (priceRight == "无限") {
                            requireView().findViewById<EditText>(R.id.filter_price_right).setText("")
                        }
                    }
                }
            })
    }

    /**
     * Weight range: slider positions 0 to 100 map to carats through position / 33 + 0.1 with one
     * decimal, and the text fields clamp to 0.1..3.0 with an open upper end.
     */
    private fun initWeightFilter() {
        requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setProgress(0F, 100F)
        requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight)
            .setOnRangeChangedListener(object : OnRangeChangedListener {
                override fun onRangeChanged(
                    view: RangeSeekBar,
                    leftValue: Float,
                    rightValue: Float,
                    isFromUser: Boolean
                ) {
                    if (weightInputEnabled) {
                        // For example position 0 gives 0.1, 33 gives 1.1, 96 gives about 3.009
                        // shown as 3.0, and 99 or 100 give 3.1, the cutoff. US symbols keep a dot
                        // as separator so the text parses and compares the same on every locale.
                        val left = DecimalFormat("0.0", DecimalFormatSymbols(Locale.US)).format(leftValue / 33 + 0.1)
                        val right = DecimalFormat("0.0", DecimalFormatSymbols(Locale.US)).format(rightValue / 33 + 0.1)

                        // The strings are compared as text; with one digit on each side of the
                        // dot, as this formula always produces, text order matches numeric order.
                        // A value of 3.1 shows as 3.0 on the left and as the unlimited marker on
                        // the right.
                        if (left < right) {
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_left)
                                .setText(if (left < "3.1") left else "3.0")
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_right)
                                .setText(if (right < "3.1") right else "无限")
                        } else {
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_left)
                                .setText(if (right < "3.1") right else "3.0")
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_right)
                                .setText(if (left < "3.1") left else "无限")
                        }
                    } else {
                        // As for price, a change arriving while the flag is down only restores it.
                        weightInputEnabled = true
                    }
                }

                override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {

                }

                override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
                }

            })
        requireView().findViewById<DecimalEditText>(R.id.filter_weight_left)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, p1: Int, event: KeyEvent?): Boolean {
                    clearFilterFocus()
                    //关闭软键盘
                    hideSoftKeyboard(activity)
                    // Lowered before the slider is set from the fields, for the same reason as in
                    // the price handlers.
                    weightInputEnabled = false
                    var weightLeft =
                        requireView().findViewById<DecimalEditText>(R.id.filter_weight_left).text.toString()
                    var weightRight =
                        requireView().findViewById<DecimalEditText>(R.id.filter_weight_right).text.toString()

                    //如果是“1.”
                    if (weightLeft.contains(".") && weightLeft.split(".")[1] == "") {
                        // A value ending in a dot is tidied first: 2. becomes 2, while 0. or a
                        // lone dot becomes 0.1.
                        if ((weightLeft.split(".")[0].toIntOrNull() ?: 0) > 0) {
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_left)
                                .setText(weightLeft.split(".")[0])
                        } else {
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_left)
                                .setText("0.1")
                        }
                        weightLeft =
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_left).text.toString()
                    }
                    // Then empty, zero or below 0.1 becomes 0.1 and above 3 becomes 3.0; for
                    // example 0.05 reads back as 0.1 and 4.5 as 3.0.
                    if (weightLeft == "" || weightLeft.toDouble() == 0.0 || weightLeft.toDouble() < 0.1) {
                        //默认按0.1处理
                        requireView().findViewById<DecimalEditText>(R.id.filter_weight_left)
                            .setText("0.1")
                        weightLeft =
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_left).text.toString()
                    } else if (weightLeft.toDouble() > 3) {
                        //大于3按3.0处理
                        requireView().findViewById<DecimalEditText>(R.id.filter_weight_left)
                            .setText("3.0")
                        weightLeft =
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_left).text.toString()
                    }

                    // Swapping works as for price, for example 2.0 and 0.5 become 0.5 and 2.0; an
                    // unlimited upper end is left alone.
                    if (weightRight != "无限") {
                        //如果起始值大于终止值，起止值互换
                        if (weightLeft.toDouble() > weightRight.toDouble()) {
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_left)
                                .setText(weightRight)
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_right)
                                .setText(weightLeft)
                            weightLeft =
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_left).text.toString()
                            weightRight =
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_right).text.toString()
                        }
                    }
                    if (weightRight != "无限") {
                        // Weights go back to slider positions as (weight - 0.1) * 33. For example,
                        // 1.0 gives 29.7 and 3.0 gives 95.7. An open upper bound uses 100.
                        requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setProgress(
                            ((weightLeft.toDouble() - 0.1) * 33).toFloat(),
                            ((weightRight.toDouble() - 0.1) * 33).toFloat()
                        )
                    } else {
                        requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setProgress(
                            ((weightLeft.toDouble() - 0.1) * 33).toFloat(),
                            100F
                        )
                    }
                    return false
                }
            })
        requireView().findViewById<DecimalEditText>(R.id.filter_weight_left)
            .setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(p0: View?, hasFocus: Boolean) {
                    // The flag drops on both focus gain and loss, so after the field is focused
                    // the next slider change only restores the flag instead of rewriting the
                    // fields.
                    weightInputEnabled = false
                    if (!hasFocus) {
                        var weightLeft =
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_left).text.toString()
                        var weightRight =
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_right).text.toString()

                        //如果是“1.”
                        if (weightLeft.contains(".") && weightLeft.split(".")[1] == "") {
                            if ((weightLeft.split(".")[0].toIntOrNull() ?: 0) > 0) {
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_left)
                                    .setText(weightLeft.split(".")[0])
                            } else {
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_left)
                                    .setText("0.1")
                            }
                            weightLeft =
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_left).text.toString()
                        }
                        if (weightLeft == "" || weightLeft.toDouble() == 0.0 || weightLeft.toDouble() < 0.1) {
                            //默认按0.1处理
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_left)
                                .setText("0.1")
                            weightLeft =
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_left).text.toString()
                        } else if (weightLeft.toDouble() > 3) {
                            //大于3按3.0处理
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_left)
                                .setText("3.0")
                            weightLeft =
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_left).text.toString()
                        }
                        if (weightRight != "无限") {
                            //如果起始值大于终止值，起止值互换
                            if (weightLeft.toDouble() > weightRight.toDouble()) {
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_left)
                                    .setText(weightRight)
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_right)
                                    .setText(weightLeft)
                                weightLeft =
                                    requireView().findViewById<DecimalEditText>(R.id.filter_weight_left).text.toString()
                                weightRight =
                                    requireView().findViewById<DecimalEditText>(R.id.filter_weight_right).text.toString()
                            }
                        }

                        if (weightRight != "无限") {
                            requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setProgress(
                                ((weightLeft.toDouble() - 0.1) * 33).toFloat(),
                                ((weightRight.toDouble() - 0.1) * 33).toFloat()
                            )
                        } else {
                            requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setProgress(
                                ((weightLeft.toDouble() - 0.1) * 33).toFloat(),
                                100F
                            )
                        }
                    }
                }
            })

        requireView().findViewById<DecimalEditText>(R.id.filter_weight_right)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                // Done on the upper weight: same trailing-dot tidy as the lower field, then the
                // open end and the 0.1 floor, then swap and slider update.
                override fun onEditorAction(v: TextView?, p1: Int, event: KeyEvent?): Boolean {
                    clearFilterFocus()
                    //关闭软键盘
                    hideSoftKeyboard(activity)
                    weightInputEnabled = false
                    var weightLeft =
                        requireView().findViewById<DecimalEditText>(R.id.filter_weight_left).text.toString()
                    var weightRight =
                        requireView().findViewById<DecimalEditText>(R.id.filter_weight_right).text.toString()
                    //如果是“1.”
                    if (weightRight.contains(".") && weightRight.split(".")[1] == "") {
                        if ((weightRight.split(".")[0].toIntOrNull() ?: 0) > 0) {
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_right)
                                .setText(weightRight.split(".")[0])
                        } else {
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_right)
                                .setText("0.1")
                        }
                        weightRight =
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_right).text.toString()
                    }
                    if (weightRight != "无限") {
                        // Empty or above 3 turns into the unlimited marker and zero or below 0.1
                        // into 0.1; for example 3.5 becomes the marker and 0.05 becomes 0.1.
                        if (weightRight == "" || weightRight.toDouble() > 3) {
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_right)
                                .setText("无限")
                            weightRight =
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_right).text.toString()
                        } else if (weightRight.toDouble() == 0.0 || weightRight.toDouble() < 0.1) {
                            //默认按0.1处理
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_right)
                                .setText("0.1")
                            weightRight =
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_right).text.toString()
                        }
                    }
                    if (weightRight != "无限") {
                        //如果起始值大于终止值，起止值互换
                        if (weightLeft.toDouble() > weightRight.toDouble()) {
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_left)
                                .setText(weightRight)
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_right)
                                .setText(weightLeft)
                            weightLeft =
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_left).text.toString()
                            weightRight =
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_right).text.toString()
                        }
                    }
                    // After these steps a numeric upper weight is at most 3, so the second branch
                    // serves the unlimited marker.
                    if (weightRight != "无限" && weightRight.toDouble() <= 3) {
                        requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setProgress(
                            ((weightLeft.toDouble() - 0.1) * 33).toFloat(),
                            ((weightRight.toDouble() - 0.1) * 33).toFloat()
                        )
                    } else {
                        requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setProgress(
                            ((weightLeft.toDouble() - 0.1) * 33).toFloat(),
                            100F
                        )
                    }
                    return false
                }
            })
        requireView().findViewById<DecimalEditText>(R.id.filter_weight_right)
            .setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    // As on the lower field, the flag drops on focus gain as well as loss.
                    weightInputEnabled = false
                    var weightLeft =
                        requireView().findViewById<DecimalEditText>(R.id.filter_weight_left).text.toString()
                    var weightRight =
                        requireView().findViewById<DecimalEditText>(R.id.filter_weight_right).text.toString()

                    if (!hasFocus) {
                        //如果是“1.”
                        if (weightRight.contains(".") && weightRight.split(".")[1] == "") {
                            if ((weightRight.split(".")[0].toIntOrNull() ?: 0) > 0) {
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_right)
                                    .setText(weightRight.split(".")[0])
                            } else {
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_right)
                                    .setText("0.1")
                            }
                            weightRight =
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_right).text.toString()
                        }
                        if (weightRight != "无限") {
                            if (weightRight == "" || weightRight.toDouble() > 3) {
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_right)
                                    .setText("无限")
                                weightRight =
                                    requireView().findViewById<DecimalEditText>(R.id.filter_weight_right).text.toString()
                            } else if (weightRight.toDouble() == 0.0 || weightRight.toDouble() < 0.1) {
                                //默认按0.1处理
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_right)
                                    .setText("0.1")
                                weightRight =
                                    requireView().findViewById<DecimalEditText>(R.id.filter_weight_right).text.toString()
                            }
                        }

                        if (weightRight != "无限") {
                            //如果起始值大于终止值，起止值互换
                            if (weightLeft.toDouble() > weightRight.toDouble()) {
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_left)
                                    .setText(weightRight)
                                requireView().findViewById<DecimalEditText>(R.id.filter_weight_right)
                                    .setText(weightLeft)
                                weightLeft =
                                    requireView().findViewById<DecimalEditText>(R.id.filter_weight_left).text.toString()
                                weightRight =
                                    requireView().findViewById<DecimalEditText>(R.id.filter_weight_right).text.toString()
                            }
                        }
                        if (weightRight != "无限" && weightRight.toDouble() <= 3) {
                            requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setProgress(
                                ((weightLeft.toDouble() - 0.1) * 33).toFloat(),
                                ((weightRight.toDouble() - 0.1) * 33).toFloat()
                            )
                        } else {
                            requireView().findViewById<RangeSeekBar>(R.id.sb_range_weight).setProgress(
                                ((weightLeft.toDouble() - 0.1) * 33).toFloat(),
                                100F
                            )
                        }
                    } else {
                        //右侧输入框获得焦点
                        if (weightRight == "无限") {
                            // Gaining focus clears the unlimited marker so the field starts empty;
                            // losing focus while it is still empty restores the marker.
                            requireView().findViewById<DecimalEditText>(R.id.filter_weight_right)
                                .setText("")
                        }
                    }
                }
            })

        //点击”克重“标题摁钮链接跳转
        requireView().findViewById<TextView>(R.id.filter_weight_title).setOnClickListener {
            // The weight title opens strategy section 2; the colour, clarity and cut titles use 3,
            // 4 and 5.
            openStrategyPage(2)
        }
    }

    /**
     * Colour grid, multi-select with range filling through setupFilterGrid.
     */
    private fun initColorFilter(view: View) {
        val colorView = view.findViewById<RecyclerView>(R.id.rv_filter_color)
        colorAdapter = FilterColorAdapter(R.layout.filter_color_item)
        // The white diamond's colour grades and names (colorNames are the coloured diamonds' hues);
        // the grades are the codes sent, as for clarity below.
        val colorNames = DiamondConfig.whitenessGrades
        val colorGrades = DiamondConfig.colorGrades
        // setupFilterGrid indexes the name list by each grade's position, so colorNames needs at
        // least as many entries as colorGrades.
        setupFilterGrid("color", colorView, colorGrades, colorNames, colorList, colorAdapter, true)
        //点击颜色标题摁钮链接跳转
        requireView().findViewById<TextView>(R.id.filter_color_title).setOnClickListener {
            openStrategyPage(3)
        }
    }

    /**
     * Clarity grid, also multi-select with range filling.
     */
    private fun initNeatnessFilter(view: View) {
        val clarityView = view.findViewById<RecyclerView>(R.id.rv_filter_neatness)
        neatnessAdapter = FilterColorAdapter(R.layout.filter_color_item)
        val clarityNames = DiamondConfig.clarityNames
        val clarityGrades = DiamondConfig.clarityGrades
        setupFilterGrid(
            "neatness",
            clarityView,
            clarityGrades,
            clarityNames,
            neatnessList,
            neatnessAdapter,
            true
        )
        //点击净度标题摁钮链接跳转
        requireView().findViewById<TextView>(R.id.filter_neatness_title).setOnClickListener {
            openStrategyPage(4)
        }
    }

    /**
     * Cut-parameter grid built directly instead of through setupFilterGrid: titles from
     * DiamondConfig.shapeTypes and codes from DiamondConfig.cutGrades at the same index, none
     * selected, five columns.
     */
    private fun initKeyboardFilter(view: View) {
        val keyboardView = view.findViewById<RecyclerView>(R.id.rv_filter_keyboard)
        keyboardAdapter = FilterColorAdapter(R.layout.filter_color_item)
        keyboardView.layoutManager = GridLayoutManager(context, 5)
        var keyboardId = 0
        for (keyboardTypes in DiamondConfig.cutGrades) {
            val keyboardBean = FilterItemBean()
            keyboardBean.itemTitle = DiamondConfig.shapeTypes.get(keyboardId)
            keyboardBean.itemType = keyboardTypes
            keyboardBean.isSelect = false
            keyboardBean.id = keyboardId
            keyboardList.add(keyboardBean)
            keyboardId++
        }
        keyboardAdapter.setList(keyboardList)
        keyboardAdapter.setHasStableIds(true)
        keyboardView.adapter = keyboardAdapter
        keyboardView.addItemDecoration(GridItemDecoration(10, 5, false))
        // Item 0 is refused with a toast when shapes are selected but round is not. Otherwise the
        // grid stays single-choice and the click rewrites the dependent grids.
        keyboardAdapter.setOnItemClickListener { adapter, view, position ->
            if (!roundSelected && shapeSelected && position == 0) {
                showToast("切工参数仅适用于圆钻")
            } else {
                // selectedPosition tracks the last clicked keyboard item, and that item, if it is
                // another one, is cleared before the new one is flipped.
                if (selectedPosition != -1 && selectedPosition != position) {
                    keyboardList[selectedPosition].isSelect =
                        false
                }
                selectedPosition = position
                keyboardList[position].isSelect = !keyboardList[position].isSelect
                // Item 1 clears every cut grade. Item 0 keeps only cut grade 0, and the cut grade reset
                // below then turns that grade on.
                if (position == 1) {
                    for (i in cuttingList.indices) {
                        cuttingList[i].isSelect = false
                    }
                } else if (position == 0) {
                    for (i in cuttingList.indices) {
                        if (i == 0) {
                            continue
                        }
                        cuttingList[i].isSelect = false
                    }
                }
                // Polish, symmetry and fluorescence are reduced to their first grade, whatever
                // item was clicked and whether it was switched on or off.
                for (i in polishingList.indices) {
                    if (i == 0) {
                        continue
                    }
                    polishingList[i].isSelect = false
                }
                for (i in symmetryList.indices) {
                    if (i == 0) {
                        continue
                    }
                    symmetryList[i].isSelect = false
                }
                for (i in fluorescenceList.indices) {
                    if (i == 0) {
                        continue
                    }
                    fluorescenceList[i].isSelect = false
                }
                // Cut grade 0 ends up selected only for item 0; for any other item it is cleared
                // while grades kept by the rules above stay. For example clicking item 2 keeps cut
                // grades from index 1 up as they were and clears grade 0.
                cuttingList[0].isSelect = position == 0
                polishingList[0].isSelect = true
                symmetryList[0].isSelect = true
                fluorescenceList[0].isSelect = true
                // All five grids are redrawn because the click changed their lists directly.
                adapter.notifyDataSetChanged()
                cuttingAdapter.notifyDataSetChanged()
                polishingAdapter.notifyDataSetChanged()
                symmetryAdapter.notifyDataSetChanged()
                fluorescenceAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Called from shape clicks once round is no longer part of the selection: item 0 and every cut
     * grade are cleared while item 1 keeps its state, and selectedPosition points at item 1 if it
     * is still on, otherwise -1.
     */
    private fun onKeyboardSelectionChanged() {
        if (keyboardList[1].isSelect) {
            selectedPosition = 1
        } else {
            selectedPosition = -1
        }
        keyboardList[0].isSelect = false
        cuttingList.forEach { it.isSelect = false }
        keyboardAdapter.notifyDataSetChanged()
        cuttingAdapter.notifyDataSetChanged()
    }

    /**
     * Cut grid with single toggles; clicks are refused with a toast while shapes are selected
     * without round.
     */
    private fun initCuttingFilter(view: View) {
        val cuttingView = view.findViewById<RecyclerView>(R.id.rv_filter_cutting)
        cuttingAdapter = FilterColorAdapter(R.layout.filter_color_item)
        val cutGrades = DiamondConfig.polishGrades
        val symmetry = DiamondConfig.conditionGrades
        // The cut, polish and symmetry grids all take codes from polishGrades and titles from
        // conditionGrades, so the three show the same items.
        setupFilterGrid("cutting", cuttingView, cutGrades, symmetry, cuttingList, cuttingAdapter, false)
        //点击切工标题摁钮链接跳转
        requireView().findViewById<TextView>(R.id.filter_cutting_title).setOnClickListener {
            openStrategyPage(5)
        }
    }

    private fun initPolishingFilter(view: View) {
        val polishingView = view.findViewById<RecyclerView>(R.id.rv_filter_polishing)
        polishingAdapter = FilterColorAdapter(R.layout.filter_color_item)
        val cutGrades = DiamondConfig.polishGrades
        val symmetry = DiamondConfig.conditionGrades
        setupFilterGrid("polishing", polishingView, cutGrades, symmetry, polishingList, polishingAdapter,false)
    }

    private fun initSymmetryFilter(view: View) {
        val symmetryView = view.findViewById<RecyclerView>(R.id.rv_filter_symmetry)
        symmetryAdapter = FilterColorAdapter(R.layout.filter_color_item)
        val cutGrades = DiamondConfig.polishGrades
        val symmetry = DiamondConfig.conditionGrades
        setupFilterGrid("symmetry", symmetryView, cutGrades, symmetry, symmetryList, symmetryAdapter,false)
    }

    /**
     * Fills resultList from gradeList with titles from GradeNameList at the same index, ids equal
     * to indices and nothing selected, attaches the adapter in a five-column grid and installs the
     * click rule: multi-select grids keep a range, the others toggle single items.
     */
    private fun setupFilterGrid(
        category: String,
        view: RecyclerView,
        gradeList: ArrayList<String>,
        GradeNameList: ArrayList<String>,
        resultList: ArrayList<FilterItemBean>,
        adapter: FilterColorAdapter,
        multiSelect: Boolean
    ) {
        view.layoutManager = GridLayoutManager(context, 5)
        // Clearing first keeps a recreated view from doubling the entries.
        resultList.clear()
        var gradeId = 0
        for (grade in gradeList) {
            val gradeBean = FilterItemBean()
            gradeBean.itemTitle = GradeNameList[gradeId]
            gradeBean.itemType = grade
            gradeBean.isSelect = false
            // Ids equal to list indices let the click rule compare stored ids with the clicked
            // position directly.
            gradeBean.id = gradeId
            resultList.add(gradeBean)
            gradeId++
        }
        adapter.setList(resultList)
        adapter.setHasStableIds(true)
        view.adapter = adapter
        view.addItemDecoration(GridItemDecoration(10, 5, false))
        adapter.setOnItemClickListener { adapter, view, position ->
            if (category == "cutting" && !roundSelected && shapeSelected) {
                // Only the cut grid is guarded here; its clicks are refused while shapes are
                // selected and round is not.
                showToast("切工参数仅适用于圆钻")
            } else {
                if (multiSelect) {
                    // Collect the currently selected ids in ascending order; the cases below
                    // depend on how many there are.
                    selectedPositions.clear()
                    resultList.forEach {
                        if (it.isSelect) {
                            selectedPositions.add(it.id)
                        }
                    }
                    // With one selected item, clicking it again turns it off and clicking another
                    // fills the range between them. For example with 2 selected, clicking 5
                    // selects 2, 3, 4 and 5, and clicking 0 selects 0, 1 and 2.
                    if (selectedPositions.size == 1) {
                        if (selectedPositions[0] != null && selectedPositions[0] == position) {
                            //再次选中之前选中的那个，取反
                            resultList[position].isSelect = !resultList[position].isSelect
                        } else {
                            if (position > selectedPositions[0]) {
                                for (i in 0 until resultList.size) {
                                    if (i >= selectedPositions[0] && i <= position) {
                                        resultList[i].isSelect = true
                                    }
                                }
                            } else {
                                for (i in 0 until resultList.size) {
                                    if (i >= position && i <= selectedPositions[0]) {
                                        resultList[i].isSelect = true
                                    }
                                }
                            }
                        }
                    } else {
                        if (selectedPositions.size > 1) {
                            // With several selected, clicking a selected one turns only that one
                            // off, which can leave a gap: 2 to 5 with 3 clicked leaves 2, 4 and 5.
                            if (selectedPositions.contains(position)) {
                                //取消当前选中
                                resultList[position].isSelect = false
                            } else {
                                //判断在选中区间左侧还是右侧
                                if (position < selectedPositions[0]) {
                                    // Clicking left of the lowest extends from the click to the
                                    // highest; for example 2, 4 and 5 with 0 clicked gives 0 to 5.
                                    for (i in 0 until resultList.size) {
                                        if (i >= position && i <= selectedPositions[selectedPositions.size - 1]) {
                                            resultList[i].isSelect = true
                                        }
                                    }
                                } else if (position > selectedPositions[selectedPositions.size - 1]) {
                                    // Clicking right of the highest extends from the lowest to the
                                    // click.
                                    for (i in 0 until resultList.size) {
                                        if (i >= selectedPositions[0] && i <= position) {
                                            resultList[i].isSelect = true
                                        }
                                    }
                                } else {
                                    // Clicking an unselected item inside the span fills everything
                                    // from lowest to highest, closing every gap.
                                    for (i in 0 until resultList.size) {
                                        if (i >= selectedPositions[0] && i <= selectedPositions[selectedPositions.size - 1]) {
                                            resultList[i].isSelect = true
                                        }
                                    }
                                }
                            }
                        } else {
                            //第一次选中
                            resultList[position].isSelect = true
                        }
                    }
                } else {
                    // With multiSelect false each click flips only the clicked item, so several
                    // items can still be on at once.
                    resultList[position].isSelect = !resultList[position].isSelect
                }
                // The whole grid is redrawn since a range click can change many items.
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Fluorescence grid with codes from fluorescenceGrades and titles from lusterGrades, single
     * toggles.
     */
    private fun initFluorescenceFilter(view: View) {
        val fluorescenceView = view.findViewById<RecyclerView>(R.id.rv_filter_fluorescence)
        fluorescenceAdapter = FilterColorAdapter(R.layout.filter_color_item)

        setupFilterGrid(
            "fluorescence",
            fluorescenceView,
            DiamondConfig.fluorescenceGrades,
            DiamondConfig.lusterGrades,
            fluorescenceList,
            fluorescenceAdapter,
            false
        )
    }

    /**
     * Sets up the certificate field, its clear icon and the three option toggles.
     */
    private fun initSearchInput() {
        val ss = SpannableString("请输入证书编号")
        // The hint carries a 12 dp absolute size span over its whole text, so it renders at that
        // size regardless of the field's text size.
        ss.setSpan(AbsoluteSizeSpan(12, true), 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<EditText>(R.id.search_input).hint = SpannedString(ss)

        //搜索键盘事件监听
        requireView().findViewById<EditText>(R.id.search_input).setOnEditorActionListener(
            object : TextView.OnEditorActionListener {
                override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                    //键盘完成键
                    if (p1 == EditorInfo.IME_ACTION_DONE) {
                        // Done only closes the keyboard; the certificate text is read when the
                        // search button is pressed.
                        hideSoftKeyboard(activity)
                    }
                    return false
                }
            }
        )

        //监听证书输入框内容文字
        requireView().findViewById<EditText>(R.id.search_input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {


            }

            // The close icon sits at the end of the field only while the field has text.
            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                if (requireView().findViewById<EditText>(R.id.search_input).text.toString().isEmpty()) {
                    requireView().findViewById<EditText>(R.id.search_input).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                } else {
                    requireView().findViewById<EditText>(R.id.search_input).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, resources.getDrawable(R.mipmap.close), null)
                }
            }

            override fun afterTextChanged(s: Editable) {

            }

        })

        //点击右侧图标清空输入
        requireView().findViewById<EditText>(R.id.search_input).setOnTouchListener(object : View.OnTouchListener {
            // A finger lifted over the end icon clears the text. The hit test is x greater than
            // width minus right padding minus icon width; for example width 600, padding 20 and a
            // 40 px icon react to x above 540.
            override fun onTouch(p0: View, event: MotionEvent): Boolean {
                val drawable = requireView().findViewById<EditText>(R.id.search_input).compoundDrawables[2]
                //如果右侧有图
                if (drawable != null) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        var x = event.x
                        if (x > requireView().findViewById<EditText>(R.id.search_input).width - requireView().findViewById<EditText>(R.id.search_input).paddingRight - drawable.intrinsicWidth) {
                            requireView().findViewById<EditText>(R.id.search_input).setText("")
                            requireView().findViewById<EditText>(R.id.search_input).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                        }
                    } else {
                        // While the icon is shown, events other than a lift return false at once
                        // without touching the cursor.
                        return false
                    }
                }
                // Returning false keeps the field's own touch handling, so it still takes focus
                // and places the cursor.
                requireView().findViewById<EditText>(R.id.search_input).isCursorVisible = true
                return false
            }
        })

        //按钮点击事件监听
        requireView().findViewById<ImageView>(R.id.iv_one).setOnClickListener {
            // Each toggle flips its flag and swaps the icon; the search button reads the flags.
            isOptionOneChecked = !isOptionOneChecked
            if (isOptionOneChecked) {
                requireView().findViewById<ImageView>(R.id.iv_one).setImageResource(R.mipmap.goods_select)
            } else {
                requireView().findViewById<ImageView>(R.id.iv_one).setImageResource(R.mipmap.goods_unselect)
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_two).setOnClickListener {
            isOptionTwoChecked = !isOptionTwoChecked
            if (isOptionTwoChecked) {
                requireView().findViewById<ImageView>(R.id.iv_two).setImageResource(R.mipmap.goods_select)
            } else {
                requireView().findViewById<ImageView>(R.id.iv_two).setImageResource(R.mipmap.goods_unselect)
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_three).setOnClickListener {
            isOptionThreeChecked = !isOptionThreeChecked
            if (isOptionThreeChecked) {
                requireView().findViewById<ImageView>(R.id.iv_three).setImageResource(R.mipmap.goods_select)
            } else {
                requireView().findViewById<ImageView>(R.id.iv_three).setImageResource(R.mipmap.goods_unselect)
            }
        }
    }

    /**
     * Makes the filter container focusable and gives it focus, which takes focus from whichever
     * text field had it and so fires that field's focus-loss normalisation.
     */
    private fun clearFilterFocus() {
        //焦点移到筛选区域，使输入框失去焦点
        requireView().findViewById<LinearLayout>(R.id.ll_filter).isFocusable = true
        requireView().findViewById<LinearLayout>(R.id.ll_filter).isFocusableInTouchMode = true
        requireView().findViewById<LinearLayout>(R.id.ll_filter).requestFocus()
    }

    /**
     * Opens the strategy page under a fixed title with the number appended to the anchor
     * strategy_0, for example 2 gives strategy_02.
     */
    private fun openStrategyPage(position: Int) {
        openWebPageThrottled(
            this@CustomizationOneFragment.requireContext(),
            "选择攻略", "strategy.html#strategy_0" + position
        )
    }

    /**
     * Load-more re-applies the active tab to diamondType and asks for the next page with false.
     */
    private fun initLoadMore() {
        diamondAdapter.loadMoreModule.setOnLoadMoreListener {
            mViewModel.diamondType = if (searchType == 1) "1" else "2"
            mViewModel.loadDiamondList(false)
        }
        // Automatic loading is on, also when the first page does not fill the screen.
        diamondAdapter.loadMoreModule.isAutoLoadMore = true
        diamondAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
    }

    /**
     * Pull-to-refresh reloads from the first page.
     */
    private fun initRefresh() {
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_customization_one)
            .setOnRefreshListener {
                reloadFirstPage()
            }
    }

    /**
     * Load-more is switched off during the reload so it cannot start alongside it; the
     * diamondResult observer turns it back on and ends the refresh. diamondType is not set here
     * because the tab clicks already keep it current.
     */
    private fun reloadFirstPage() {
        //从第一页重新加载
        diamondAdapter.loadMoreModule.isEnableLoadMore = false
        mViewModel.loadDiamondList(true)
    }
}
