/*
 * Lets the user edit the diamond-list search filter and hands the result back to the list screen.
 * initView reads the saved FilterDataBean from TheiaStorage and uses it to fill three toggles and
 * a certificate search box. It also fills one shape grid, seven FilterColorAdapter grids and two
 * RangeSeekBar sliders, each paired with a pair of text boxes. Tap handlers change only the bean
 * lists and fields of this fragment. A few of them cross-link grids: the keyboard grid resets the
 * cutting, polishing, symmetry and fluorescence grids, and the shape grid can clear keyboard and
 * cutting choices. Confirm joins every selection into "-"-separated strings, saves a new
 * FilterDataBean, posts it on EventBus and pops the back stack, while a layout listener lifts the
 * scroll view above the soft keyboard.
 */
package com.welvario.app.ui.fragment.home

import android.content.Intent
import android.graphics.Rect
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
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.FilterDataBean
import com.welvario.app.bean.FilterItemBean
import com.welvario.app.bean.FilterShapeBean
import com.welvario.app.ui.activity.WebActivity
import com.welvario.app.ui.adapter.FilterColorAdapter
import com.welvario.app.ui.adapter.FilterShapeAdapter
import app.config.DiamondConfig
import app.ui.bespeak.DiamondSearchViewModel
import app.util.NavigationHelper
import app.util.ScreenUtils
import app.util.StatusBarUtil
import app.util.TheiaStorage
import app.util.hideSoftKeyboard
import app.util.trackGrowingEvent
import com.welvario.app.ui.adapter.itemdecoration.GridItemDecoration
import kotlinx.android.synthetic.main.fragment_filter.*
import kotlinx.android.synthetic.main.fragment_filter.view.*
import org.greenrobot.eventbus.EventBus
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.roundToInt

/**
 * 钻石列表页筛选
 */
class FilterFragment : BaseFragment<DiamondSearchViewModel>(){

    override fun layoutId() = R.layout.fragment_filter

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Runs the setup in a fixed order. It first loads the stored filter into filterData, because
     * every setup method that follows reads its selection from that field.
     */
    override fun initView(rootView: View) {
        toolbar.toolbar_title.text = "筛选"
        // The stored bean is what confirm saved last time, so reopening the screen shows the
        // previous choices.
        filterData = TheiaStorage.getFilterData()
        search_input.setText(filterData.gia)
        // Each toggle's flag and icon are set together from the stored value, so the click
        // handlers in setupSearchAndToggles start from a matching state.
        if (filterData.isNomilk){
            isNomilk = true
            iv_one.setImageResource(R.mipmap.goods_select)
        }else{
            isNomilk = false
            iv_one.setImageResource(R.mipmap.goods_unselect)
        }
        if (filterData.pic){
            isPic = true
            iv_two.setImageResource(R.mipmap.goods_select)
        }else{
            isPic = false
            iv_two.setImageResource(R.mipmap.goods_unselect)
        }
        if (filterData.isClean){
            isClean = true
            iv_three.setImageResource(R.mipmap.goods_select)
        }else{
            isClean = false
            iv_three.setImageResource(R.mipmap.goods_unselect)
        }
        // The four section titles open the same guide page, and only the numeric type differs (2
        // to 5).
        filter_weight_title.setOnClickListener(){ openStrategyPage(2) }
        filter_color_title.setOnClickListener(){ openStrategyPage(3) }
        filter_neatness_title.setOnClickListener(){ openStrategyPage(4) }
        filter_cutting_title.setOnClickListener(){ openStrategyPage(5) }
        // Together with the TextWatcher in setupSearchAndToggles, this makes the end drawable work
        // as a clear button. The watcher shows the close icon only while there is text, and this
        // listener clears the text when that icon is tapped.
        search_input.setOnTouchListener { v, event ->
            val drawable = search_input.compoundDrawables[2]
            if (drawable != null){
                if (event.action != MotionEvent.ACTION_UP){  return@setOnTouchListener false }
                // The hit area is the strip at the right edge as wide as the icon. For example,
                // with a width of 600, paddingRight of 20 and an icon 48 wide, only a release with
                // x > 532 clears the text.
                if (event.x > search_input.width - search_input.paddingRight - drawable.intrinsicWidth){
                    search_input.setText("")
                    search_input.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                }
            }
            // The listener returns false, so the EditText still handles the touch itself, placing
            // the cursor and showing the keyboard.
            search_input.isCursorVisible = true
            false
        }
        // The keyboard grid's click handler uses cuttingItems, polishingItems, symmetryItems and
        // fluorescenceItems, which the later calls fill. This is not a problem because no tap can
        // arrive before initView has finished.
        setupShapeFilter(rootView)
        setupPriceRange()
        setupWeightRange()
        setupColorFilter(rootView)
        setupNeatnessFilter(rootView)
        setupKeyboardFilter(rootView)
        setupCuttingFilter(rootView)
        setupPolishingFilter(rootView)
        setupSymmetryFilter(rootView)
        setupFluorescenceFilter(rootView)
        setupSearchAndToggles(rootView)
    }

    /**
     * Removes the keyboard listener while the fragment is paused, so onGlobalLayout does not run
     * in the background. onResume adds it back.
     */
    override fun onPause() {
        scrollview_filter.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
        super.onPause()
    }

    /**
     * Together with onPause, this keeps at most one registration of globalLayoutListener in place
     * while the fragment is visible.
     */
    override fun onResume() {
        registerLayoutListener()
        super.onResume()
    }
    private lateinit var mShapeAdapter: FilterShapeAdapter //形状筛选
    private val shapeBeans = ArrayList<FilterShapeBean>()
    private lateinit var mColorAdapter: FilterColorAdapter //颜色筛选
    private val colorItems = ArrayList<FilterItemBean>()
    private lateinit var mNeatnessAdapter: FilterColorAdapter //净度筛选
    private val neatnessItems = ArrayList<FilterItemBean>()
    private lateinit var mKeyboardAdapter: FilterColorAdapter //车工筛选
    private val keyboardItems = ArrayList<FilterItemBean>()
    private lateinit var mCuttingAdapter: FilterColorAdapter //切工筛选
    private val cuttingItems = ArrayList<FilterItemBean>()
    private lateinit var mPolishingAdapter: FilterColorAdapter //抛光筛选
    private val polishingItems = ArrayList<FilterItemBean>()
    private lateinit var mSymmetryAdapter: FilterColorAdapter //对称筛选
    private val symmetryItems = ArrayList<FilterItemBean>()
    private lateinit var mFluorescenceAdapter: FilterColorAdapter //荧光筛选
    private val fluorescenceItems = ArrayList<FilterItemBean>()
    /**
     * Scratch list used by the range-selection logic in setupColorGrid. It is cleared and refilled
     * with the ids of the selected items on every tap.
     */
    private val mPosition = ArrayList<Int>()
    /**
     * The "无奶" toggle starts as selected, which matches the default that filter_removeAll
     * restores.
     */
    private var isNomilk = true
    private var isPic = false
    private var isClean = false
    /**
     * Replaced in initView by the stored bean. Confirm never writes to it, because it builds a
     * fresh FilterDataBean instead.
     */
    private var filterData = FilterDataBean()
    /**
     * Index of the keyboard item that was tapped last, or -1 for none. The click handler uses it
     * to clear the previous item, which gives the keyboard grid single-choice behaviour.
     */
    private var keyboardIndex = -1
    /**
     * The last keyboard height that globalLayoutListener computed. A layout pass with the same
     * height leaves the scroll view alone.
     */
    private var scrollMargin = 0
    /**
     * Cached once in registerLayoutListener. The keyboard listener changes its bottomMargin and
     * assigns it back to scrollview_filter.
     */
    private var scrollLayoutParams : LinearLayout.LayoutParams? = null
    /**
     * When false, the next price slider callback does not rewrite the text boxes, and then sets
     * the flag back to true. The text-box handlers clear it before they move the slider, so the
     * slider does not overwrite the value the user typed.
     */
    private var resetPriceRange = true
    private var resetWeightRange = true
    /**
     * Tracks whether the round shape ("圆形") is selected. Together with anyShapeSelected, it blocks
     * cut choices when only non-round shapes are chosen.
     */
    private var circleSelected = true
    /**
     * Recomputed on every shape tap as "at least one shape is selected".
     */
    private var anyShapeSelected = false

    //监听软键盘显示与收起
    private val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener{
        // Reused on each layout pass to receive the visible display frame, so no new Rect is
        // created every time.
        private val rect = Rect()
        override fun onGlobalLayout() {
            // Any exception, for example requireActivity() throwing while the fragment is
            // detached, is swallowed, and that layout pass is skipped.
            try {
                requireActivity().window.decorView.getWindowVisibleDisplayFrame(rect) //获取显示范围
                //根视图高度减去显示范围高度、状态栏高度和底部留白，得到软键盘占用的高度
                val rootHeight = requireActivity().window.decorView.rootView.height - (rect.bottom - rect.top) - StatusBarUtil.getStatusBarHeight(requireContext()) - ScreenUtils.dp2px(context, 60)
                val status = rootHeight > 200 //高度差200以上判断为软键盘显示
                // Example: a root height of 2000, a visible frame of 1200, a status bar of 60 and
                // 60dp equal to 180px give 560, which is over 200, so bottomMargin becomes 560.
                // With the keyboard hidden and a visible frame of 1940, the result is -180, so the
                // margin is reset to 0.
                if (rootHeight != scrollMargin){
                    scrollMargin = rootHeight
                    scrollLayoutParams?.let {
                        if (status){
                            it.bottomMargin = rootHeight
                        }else{
                            it.bottomMargin = 0
                        }
                        scrollview_filter.layoutParams = it
                    }
                    // The listener removes itself and then registers again after it changes the
                    // layout params. registerLayoutListener reuses the cached params at that
                    // point, so only the listener is added back.
                    scrollview_filter.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    registerLayoutListener()
                }
            }catch (e : Exception){ }
        }
    }

    /**
     * The type number is appended to the page's URL fragment, so type 3 makes the fragment end in
     * strategy_03.
     */
    private fun openStrategyPage(type: Int){
        startActivity(Intent(requireContext(), WebActivity::class.java).putExtra("title", "选择攻略").putExtra("url", "https://h5-share.example/strategy.html#strategy_0$type"))
    }

    private fun registerLayoutListener(){
        // The params are read only the first time. Later calls, from onResume or from the listener
        // re-adding itself, reuse the same object.
        if (scrollLayoutParams == null){
            scrollLayoutParams = (scrollview_filter.layoutParams as LinearLayout.LayoutParams) ?: LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        scrollview_filter.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
    }

    /**
     * Symmetry uses the same polishGrades and conditionGrades lists as cutting and polishing. It
     * is a plain toggle grid (isFilter false), and the keyboard grid can reset it so that only its
     * first item is selected.
     */
    private fun setupSymmetryFilter(rootView : View) {  //对称筛选
        val mRecyclerView = rootView.rv_filter_symmetry
        mSymmetryAdapter = FilterColorAdapter(R.layout.filter_color_item)
        val typeArray = DiamondConfig.polishGrades
        val itemText = DiamondConfig.conditionGrades
        setupColorGrid("symmetry", mRecyclerView,typeArray, itemText, symmetryItems, mSymmetryAdapter, filterData.paramSymmetry, false)
    }

    /**
     * Fluorescence is a plain toggle grid built from fluorescenceGrades and lusterGrades. The
     * keyboard grid resets it to its first item as well.
     */
    private fun setupFluorescenceFilter(rootView: View) {   //荧光筛选
        val mRecyclerView = rootView.rv_filter_fluorescence
        mFluorescenceAdapter = FilterColorAdapter(R.layout.filter_color_item)
        val typeArray = DiamondConfig.fluorescenceGrades
        val itemText = DiamondConfig.lusterGrades
        setupColorGrid("fluorescence", mRecyclerView,typeArray, itemText, fluorescenceItems, mFluorescenceAdapter, filterData.paramFluorescence, false)
    }

    /**
     * The only grid whose taps setupColorGrid blocks, because the "cutting" type string is checked
     * there against the shape state.
     */
    private fun setupCuttingFilter(rootView: View) {//切工筛选
        val mRecyclerView = rootView.rv_filter_cutting
        mCuttingAdapter = FilterColorAdapter(R.layout.filter_color_item)
        val cutTypeArray = DiamondConfig.polishGrades
        val cutItemText = DiamondConfig.conditionGrades
        setupColorGrid("cutting", mRecyclerView,cutTypeArray, cutItemText, cuttingItems, mCuttingAdapter, filterData.paramCut, false)
    }

    /**
     * Color uses range selection (isFilter true). Tapping a second grade selects every grade
     * between the two.
     */
    private fun setupColorFilter(rootView: View) {    //颜色筛选
        val mRecyclerView = rootView.rv_filter_color
        mColorAdapter = FilterColorAdapter(R.layout.filter_color_item)
        val colorArray = DiamondConfig.colorGrades
        val colorText = DiamondConfig.whitenessGrades
        setupColorGrid("color", mRecyclerView,colorArray, colorText, colorItems, mColorAdapter, filterData.paramColor, true)
    }

    /**
     * Builds one bean per entry in DiamondConfig.shapeNames, taking the icons at the same index.
     * This means shapeIcons and shapeIconsSelected must be at least as long as shapeNames.
     */
    private fun setupShapeFilter(rootView: View) {    //形状筛选
        val mRecyclerView = rootView.rv_filter_shape
        mRecyclerView.layoutManager = GridLayoutManager(context, 5)
        mShapeAdapter = FilterShapeAdapter(R.layout.filter_shape_item)
        DiamondConfig.shapeNames.forEachIndexed { ix, s ->
            val bean = FilterShapeBean()
            bean.shapeName = s
            bean.itemImage = DiamondConfig.shapeIcons[ix]
            bean.itemSelectImage = DiamondConfig.shapeIconsSelected[ix]
            // Without a stored shape, the first shape starts selected, the same default that
            // filter_removeAll restores.
            bean.isSelect = ix == 0
            bean.id = ix
            shapeBeans.add(bean)
        }
        // The stored value is a "-"-joined list of shape names, as written by confirm. Every bean
        // is set from it, so the default first-shape selection is replaced. A stored "null"
        // matches no name and leaves every shape unselected.
        if (filterData.paramShape != ""){
            val shapes = filterData.paramShape.split("-")
            shapeBeans.forEach {
                it.isSelect = shapes.contains(it.shapeName)
            }
        }
        mShapeAdapter.setList(shapeBeans)
        // Stable ids come from bean.id, which equals the list index.
        mShapeAdapter.setHasStableIds(true)
        mRecyclerView.adapter = mShapeAdapter
        mRecyclerView.addItemDecoration(GridItemDecoration(10,5,false))
        mShapeAdapter.setOnItemClickListener { adapter, _, position ->
            shapeBeans[position].isSelect = !shapeBeans[position].isSelect
            adapter.notifyDataSetChanged()
            // Recomputed from all beans, so deselecting the last selected shape sets it back to
            // false.
            anyShapeSelected = false
            shapeBeans.forEach {
                if (it.isSelect) anyShapeSelected = true
            }
            // Only a tap on the round shape changes circleSelected. Deselecting it clears the cut
            // choices only if some other shape is still selected.
            if (shapeBeans[position].shapeName == "圆形"){
                if (!shapeBeans[position].isSelect){
                    circleSelected = false
                    if (anyShapeSelected) clearKeyboardSelection()
                }else{
                    circleSelected = true
                }
            }
            else if (shapeBeans[position].isSelect){
                clearKeyboardSelection()
            }
        }
    }

    /**
     * Clears the cut-related selections that apply only to round stones. It reads keyboardItems[1]
     * and the cutting list, so both must already be filled, which initView guarantees before any
     * tap.
     */
    private fun clearKeyboardSelection(){
        // Only item 0 of the keyboard grid is cleared, so keyboardIndex stays 1 when item 1 is
        // selected and becomes -1 otherwise.
        keyboardIndex = if (keyboardItems[1].isSelect) 1 else -1
        keyboardItems[0].isSelect = false
        // All cutting grades are cleared, including item 0, which the keyboard click handler may
        // have set.
        cuttingItems.forEach {
            it.isSelect = false
        }
        mKeyboardAdapter.notifyDataSetChanged()
        mCuttingAdapter.notifyDataSetChanged()
    }

    /**
     * Clarity uses range selection (isFilter true), with clarityGrades as the stored values and
     * clarityNames as the labels.
     */
    private fun setupNeatnessFilter(rootView: View) {   //NEATNESS FILTER
        val mRecyclerView = rootView.rv_filter_neatness
        mNeatnessAdapter = FilterColorAdapter(R.layout.filter_color_item)
        val cutTypeArray = DiamondConfig.clarityGrades
        val cutItemText = DiamondConfig.clarityNames
        setupColorGrid("neatness", mRecyclerView, cutTypeArray, cutItemText, neatnessItems, mNeatnessAdapter, filterData.paramClarity, true)
    }

    /**
     * Builds the keyboard grid by hand instead of calling setupColorGrid, because its selection is
     * single-choice and linked to the other cut grids.
     */
    private fun setupKeyboardFilter(rootView: View) {   //keyboard FILTER
        val mRecyclerView = rootView.rv_filter_keyboard
        mKeyboardAdapter = FilterColorAdapter(R.layout.filter_color_item)
        mRecyclerView.layoutManager = GridLayoutManager(context, 5)
        DiamondConfig.cutGrades.forEachIndexed { ix, s ->
            val bean = FilterItemBean()
            // The titles come from DiamondConfig.shapeTypes at the same index as cutGrades, so
            // that list must be at least as long.
            bean.itemTitle = DiamondConfig.shapeTypes[ix]
            bean.itemType = s
            bean.isSelect = false
            bean.id = ix
            keyboardItems.add(bean)
        }
        // The stored keyboard value is a single itemType, not a joined list. The matching item is
        // selected, and keyboardIndex points at it.
        if (filterData.paramKeyboard != ""){
            keyboardItems.forEachIndexed { ix, itemsBean ->
                if (filterData.paramKeyboard == itemsBean.itemType){
                    itemsBean.isSelect = true
                    keyboardIndex = ix
                }
            }
        }
        mKeyboardAdapter.setList(keyboardItems)
        mKeyboardAdapter.setHasStableIds(true)
        mRecyclerView.adapter = mKeyboardAdapter
        mRecyclerView.addItemDecoration(GridItemDecoration(10,5,false))
        mKeyboardAdapter.setOnItemClickListener { adapter, _, position ->
            if (!circleSelected && anyShapeSelected && position == 0) {
                showToast("切工参数仅适用于圆钻")
            }else{
                // The previously tapped item, if it is another one, is cleared first, then
                // keyboardIndex moves to the tapped position.
                if (keyboardIndex != -1 && keyboardIndex != position) keyboardItems[keyboardIndex].isSelect = false
                keyboardIndex = position
                // Tapping the current item again turns it off, but keyboardIndex still points at
                // it.
                keyboardItems[position].isSelect = !keyboardItems[position].isSelect
                // Picking item 0 selects cutting item 0, and any other pick deselects it. Example:
                // tapping item 0 leaves the cutting grid as [true, false, false, …].
                cuttingItems[0].isSelect = position == 0
                // Item 1 clears the whole cutting grid. Item 0 keeps only cutting item 0, and any
                // higher item leaves cutting items 1 and up as they were.
                if (position == 1) cuttingItems.forEach { it.isSelect = false }
                else if (position == 0) cuttingItems.forEachIndexed { index, bean -> if (index != 0) bean.isSelect = false }
                // Whatever the keyboard item, the polishing, symmetry and fluorescence grids are
                // reduced to their first item. This needs each of those lists to have at least one
                // entry.
                polishingItems.forEachIndexed { index, bean -> if (index != 0) bean.isSelect = false }
                symmetryItems.forEachIndexed { index, bean -> if (index != 0) bean.isSelect = false }
                fluorescenceItems.forEachIndexed { index, bean -> if (index != 0) bean.isSelect = false }
                // The first items are selected after the loops, which skipped index 0, have
                // cleared the rest.
                polishingItems[0].isSelect = true
                symmetryItems[0].isSelect = true
                fluorescenceItems[0].isSelect = true
                adapter.notifyDataSetChanged()
                mCuttingAdapter.notifyDataSetChanged()
                mPolishingAdapter.notifyDataSetChanged()
                mSymmetryAdapter.notifyDataSetChanged()
                mFluorescenceAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Fills itemList from the two parallel arrays, restores the stored selection and installs the
     * click rule. With isFilter, taps extend or fill a contiguous range; without it, each tap
     * toggles one item. The type string matters only for the "cutting" guard.
     */
    private fun setupColorGrid(type: String, mRecyclerView: RecyclerView, altTypeArray: ArrayList<String>,
                               altItemText: ArrayList<String>, itemList: ArrayList<FilterItemBean>, altAdapter: FilterColorAdapter,
                               selectData: String, isFilter: Boolean){
        mRecyclerView.layoutManager = GridLayoutManager(context, 5)
        altTypeArray.forEachIndexed { ix, s ->
            val bean = FilterItemBean()
            // Labels come from altItemText at the same index, so it must be at least as long as
            // altTypeArray.
            bean.itemTitle = altItemText[ix]
            bean.itemType = s
            bean.isSelect = false
            bean.id = ix
            itemList.add(bean)
        }
        // The stored value is "-"-joined itemType codes, as built by confirm. An empty string
        // keeps everything unselected.
        if (selectData != ""){
            val items = selectData.split("-")
            itemList.forEachIndexed { _, bean ->
                if (items.contains(bean.itemType)) {
                    bean.isSelect = true
                }
            }
        }
        altAdapter.setList(itemList)
        altAdapter.setHasStableIds(true)
        mRecyclerView.adapter = altAdapter
        mRecyclerView.addItemDecoration(GridItemDecoration(10,5,false))
        altAdapter.setOnItemClickListener { adapter, _, position ->
            if (type == "cutting" && !circleSelected && anyShapeSelected){
                showToast("切工参数仅适用于圆钻")
            }
            else{
                if (isFilter){
                    //记录当前已选中的位置，按区间连续选中
                    mPosition.clear()
                    // The ids equal the list indexes and are added in list order, so mPosition is
                    // ascending. mPosition[0] is the lowest selected index and the last entry is
                    // the highest.
                    itemList.forEach {
                        if (it.isSelect) mPosition.add(it.id)
                    }
                    // With one selected item, tapping another item selects everything between
                    // them. Example: if {2} is selected and 5 is tapped, 2 to 5 are selected; if 0
                    // is tapped, 0 to 2 are selected. Tapping the selected item again turns it
                    // off.
                    if (mPosition.size == 1){
                        if (mPosition[0] != position){
                            if (position > mPosition[0]){
                                itemList.forEachIndexed { index, filterItemBean ->
                                    if (index >= mPosition[0] && index <= position){
                                        itemList[index].isSelect = true
                                    }
                                }
                            }
                            else if (position < mPosition[0]){
                                itemList.forEachIndexed { index, filterItemBean ->
                                    if (index >= position && index <= mPosition[0]){
                                        itemList[index].isSelect = true
                                    }
                                }
                            }
                        }
                        else{
                            itemList[position].isSelect = !itemList[position].isSelect
                        }
                    }
                    else{
                        // With two or more selected items, tapping one of them deselects just that
                        // item, which can leave a gap. Example: with {2,3,4} selected, tapping 3
                        // leaves {2,4}.
                        if (mPosition.size > 1){
                            if (mPosition.contains(position)){
                                itemList[position].isSelect = false
                            }
                            else{
                                // A tap below the lowest selected index extends the range down to
                                // it. Example: with {2,3,4} selected, tapping 0 selects 0 to 4.
                                if (position < mPosition[0]){
                                    itemList.forEachIndexed { index, filterItemBean ->
                                        if (index >= position && index <= mPosition[mPosition.size - 1]){
                                            itemList[index].isSelect = true
                                        }
                                    }
                                }
                                else if (position > mPosition[mPosition.size - 1]){
                                    itemList.forEachIndexed { index, filterItemBean ->
                                    if (index >= mPosition[0] && index <= position){
                                            itemList[index].isSelect = true
                                        }
                                    }
                                }
                                else if(position > mPosition[0] && position < mPosition[mPosition.size - 1]){
                                    itemList.forEachIndexed { index, filterItemBean ->
                                        if (index >= mPosition[0] && index <= mPosition[mPosition.size - 1]){
                                            itemList[index].isSelect = true
                                        }
                                    }
                                }
                            }
                        }
                        else{
                            // With nothing selected, the tapped item becomes the first selected
                            // item.
                            itemList[position].isSelect = true
                        }
                    }
                }
                else{
                    // Plain grids toggle the tapped item on its own, with no link to the others.
                    itemList[position].isSelect = !itemList[position].isSelect
                }
                // Only this grid is refreshed. Links to other grids are handled in the keyboard
                // and shape click handlers.
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Polishing is a plain toggle grid. The keyboard grid resets it to its first item.
     */
    private fun setupPolishingFilter(rootView: View) {   //抛光筛选
        val mRecyclerView = rootView.rv_filter_polishing
        mPolishingAdapter = FilterColorAdapter(R.layout.filter_color_item)
        val cutTypeArray = DiamondConfig.polishGrades
        val cutItemText = DiamondConfig.conditionGrades
        setupColorGrid("polishing",mRecyclerView, cutTypeArray, cutItemText, polishingItems, mPolishingAdapter, filterData.paramPolish, false)
    }

    /**
     * The price slider works in units where value v stands for (v + 1) × 1000, so 0 is 1000 and 99
     * is 100000. Slider 100 stands for the unbounded top shown as "无限".
     */
    private fun setupPriceRange(){
        if (filterData.price != ""){
            // The stored price is "low-high", and an empty high means no upper limit. Example:
            // "5000-20000" gives progress 4 and 19, and "5000-" gives 4 and 100.
            val prices = filterData.price.split("-")
            filter_price_left.setText(prices[0])
            if (prices[1] != ""){
                filter_price_right.setText(prices[1])
                sb_range_price.setProgress((prices[0].toDouble() / 1000 - 1).toFloat(), (prices[1].toDouble() / 1000 - 1).toFloat())
            }
            else{
                sb_range_price.setProgress((prices[0].toDouble() / 1000 - 1).toFloat(), 100f)
            }
        }
        else{
            // With no stored price, the slider covers its whole range.
            sb_range_price.setProgress(0f, 100f)
        }
        sb_range_price.setOnRangeChangedListener(object : OnRangeChangedListener{
            override fun onRangeChanged(rangeSeekBar: RangeSeekBar, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                // The callback is skipped once after a text-box handler has cleared
                // resetPriceRange, so the value the user typed is kept. The skip also sets the
                // flag back to true.
                if (resetPriceRange){
                    // Values are rounded to the nearest step of 1000. Example: left 4.4 gives
                    // 5000, and right 99.6 rounds to 100, which gives 101000 and is shown as "无限".
                    val priceLeft = (leftValue.roundToInt() + 1) * 1000
                    val priceRight = (rightValue.roundToInt() + 1) * 1000
                    val maxValueStr = "100000"
                    val maxValue = "无限"
                    // When the thumbs cross or meet, the else branch writes the two values into
                    // the boxes the other way round, so the left box still holds the smaller one.
                    if (priceLeft < priceRight){
                        filter_price_left.setText(
                            if (priceLeft <= maxValueStr.toInt()) {
                                priceLeft.toString()
                            } else { maxValueStr }
                        )
                        filter_price_right.setText(
                            if (priceRight <= maxValueStr.toInt()) {
                                priceRight.toString()
                            } else { maxValue }
                        )
                    }
                    else{
                        filter_price_left.setText(
                            if (priceRight <= maxValueStr.toInt()) {
                                priceRight.toString()
                            } else { maxValueStr }
                        )
                        filter_price_right.setText(
                            if (priceLeft <= maxValueStr.toInt()) {
                                priceLeft.toString()
                            } else { maxValue }
                        )
                    }
                }
                else{ resetPriceRange = true }
            }

            override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) { }

            override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) { }
        })

        // Touching the form moves focus to ll_filter. The price and weight boxes then lose focus,
        // and their focus listeners clamp and apply the typed value. The listener returns false,
        // so the touch still reaches its target.
        ll_filter.setOnTouchListener { _, _ ->
            ll_filter.isFocusable = true
            ll_filter.isFocusableInTouchMode = true
            ll_filter.requestFocus()
            false
        }
        // When the left price box confirms input, it hands focus to the form and hides the
        // keyboard. It then clamps the value to 1000 to 100000, swaps the two bounds if they are
        // in the wrong order and moves the slider.
        filter_price_left.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                ll_filter.isFocusable = true
                ll_filter.isFocusableInTouchMode = true
                ll_filter.requestFocus()
                hideSoftKeyboard(activity)
                resetPriceRange = false
                var priceLow = filter_price_left.text.toString()
                var priceHigh = filter_price_right.text.toString()
                // Empty input and values under 1000 become 1000, and values over 100000 become
                // 100000. Example: typing 500 shows 1000.
                if (priceLow == "" || priceLow.toInt() < 1000){
                    filter_price_left.setText("1000")
                    priceLow = filter_price_left.text.toString()
                }
                else if (priceLow.toInt() > 100000){
                    filter_price_left.setText("100000")
                    priceLow = filter_price_left.text.toString()
                }
                // An unbounded high skips the comparison. Otherwise a low above the high swaps the
                // boxes. Example: a low of 30000 and a high of 20000 become 20000 and 30000, which
                // is progress 19 and 29.
                if (priceHigh != "无限" && priceLow.toInt() > priceHigh.toInt()){
                    filter_price_left.setText(priceHigh)
                    filter_price_right.setText(priceLow)
                    priceLow = filter_price_left.text.toString()
                    priceHigh = filter_price_right.text.toString()
                }
                // An unbounded high puts the right thumb at 100, the slider value for "无限".
                if (priceHigh != "无限"){
                    sb_range_price.setProgress((priceLow.toDouble() / 1000 - 1).toFloat(),
                        (priceHigh.toDouble() / 1000 - 1).toFloat())
                }
                else{
                    sb_range_price.setProgress((priceLow.toDouble() / 1000 - 1).toFloat(), 100f)
                }
                // Returning false leaves the editor action unconsumed.
                return false
            }

        })
        // Applies the same clamp, swap and slider update as the editor action, but when focus
        // leaves the left price box. Focus moves there, for example, through the ll_filter touch
        // handler.
        filter_price_left.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                if (!hasFocus){
                    resetPriceRange = false
                    var priceLow = filter_price_left.text.toString()
                    var priceHigh = filter_price_right.text.toString()
                    if (priceLow == "" || priceLow.toInt() < 1000){
                        filter_price_left.setText("1000")
                        priceLow = filter_price_left.text.toString()
                    }
                    else if (priceLow.toInt() > 100000){
                        filter_price_left.setText("100000")
                        priceLow = filter_price_left.text.toString()
                    }
                    if (priceHigh != "无限" && priceLow.toInt() > priceHigh.toInt()){
                        filter_price_left.setText(priceHigh)
                        filter_price_right.setText(priceLow)
                        priceLow = filter_price_left.text.toString()
                        priceHigh = filter_price_right.text.toString()
                    }
                    if (priceHigh != "无限"){
                        sb_range_price.setProgress((priceLow.toDouble() / 1000 - 1).toFloat(),
                            (priceHigh.toDouble() / 1000 - 1).toFloat())
                    }
                    else{
                        sb_range_price.setProgress((priceLow.toDouble() / 1000 - 1).toFloat(), 100f)
                    }
                }
            }

        // The right price box allows "无限" as its top value. Empty input or anything above 100000
        // becomes "无限", and values under 1000 become 1000.
        filter_price_right.setOnEditorActionListener(object : TextView.OnEditorActionListener{

            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                ll_filter.isFocusable = true
                ll_filter.isFocusableInTouchMode = true
                ll_filter.requestFocus()
                hideSoftKeyboard(activity)
                resetPriceRange = false
                var priceLow = filter_price_left.text.toString()
                var priceHigh = filter_price_right.text.toString()
                if (priceHigh != "无限"){
                    if (priceHigh == "" || priceHigh.toInt() > 100000){
                        filter_price_right.setText("无限")
                        priceHigh = filter_price_right.text.toString()
                    }
                    else if (priceHigh.toInt() < 1000){
                        filter_price_right.setText("1000")
                        priceHigh = filter_price_right.text.toString()
                    }

                }

                if (priceHigh != "无限" && priceLow.toInt() > priceHigh.toInt()){
                    filter_price_left.setText(priceHigh)
                    filter_price_right.setText(priceLow)
                    priceLow = filter_price_left.text.toString()
                    priceHigh = filter_price_right.text.toString()
                }
                // "无限" puts the right thumb at 100. A numeric high, already clamped to at most
                // 100000, maps to (high / 1000 − 1).
                if (priceHigh != "无限" && priceHigh.toDouble() <= 100000){
                    sb_range_price.setProgress((priceLow.toDouble() / 1000 - 1).toFloat(),
                        (priceHigh.toDouble() / 1000 - 1).toFloat())
                }
                else{
                    sb_range_price.setProgress((priceLow.toDouble() / 1000 - 1).toFloat(), 100f)
                }
                return false
            }

        })
        // When focus is lost, this handler normalizes the box like the editor action. When focus
        // is gained, it clears "无限" so the user can type a number straight away.
        filter_price_right.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                var priceLow = filter_price_left.text.toString()
                var priceHigh = filter_price_right.text.toString()
                if (!hasFocus){
                    resetPriceRange = false
                    if (priceHigh != "无限"){
                        if (priceHigh == "" || priceHigh.toInt() > 100000){
                            filter_price_right.setText("无限")
                            priceHigh = filter_price_right.text.toString()
                        }
                        else if (priceHigh.toInt() < 1000){
                            filter_price_right.setText("1000")
                            priceHigh = filter_price_right.text.toString()
                        }

                    }

                    if (priceHigh != "无限" && priceLow.toInt() > priceHigh.toInt()){
                        filter_price_left.setText(priceHigh)
                        filter_price_right.setText(priceLow)
                        priceLow = filter_price_left.text.toString()
                        priceHigh = filter_price_right.text.toString()
                    }
                    if (priceHigh != "无限" && priceHigh.toDouble() <= 100000){
                        sb_range_price.setProgress((priceLow.toDouble() / 1000 - 1).toFloat(),
                            (priceHigh.toDouble() / 1000 - 1).toFloat())
                    }
                    else{
                        sb_range_price.setProgress((priceLow.toDouble() / 1000 - 1).toFloat(), 100f)
                    }
                }
                else if (priceHigh == "无限"){
                    // Clearing the text makes the box empty. If the user leaves it empty, losing
                    // focus turns it back into "无限".
                    filter_price_right.setText("")
                }
            }
    }

    /**
     * The weight slider units are (carats - 0.1) * 33. For example, 1.5 ct becomes 46.2, and a slider
     * value of 100 is about 3.13 ct. The listener maps back with value / 33 + 0.1, rounded to one
     * decimal.
     */
    private fun setupWeightRange(){
        // The stored carat is "low-high" like the price, and an empty high means no upper limit.
        // Example: "0.5-" gives progress 13.2 on the left and 100 on the right.
        if (filterData.carat != ""){
            val weights = filterData.carat.split("-")
            filter_weight_left.setText(weights[0])
            if (weights[1] != ""){
                filter_weight_right.setText(weights[1])
                sb_range_weight.setProgress(((weights[0].toDouble() - 0.1) * 33).toFloat(), ((weights[1].toDouble() - 0.1) * 33).toFloat())
            }
            else{
                sb_range_weight.setProgress(((weights[0].toDouble() - 0.1) * 33).toFloat(), 100f)
            }
        }
        else{
            sb_range_weight.setProgress(0f, 100f)
        }
        sb_range_weight.setOnRangeChangedListener(object : OnRangeChangedListener{
            override fun onRangeChanged(rangeSeekBar: RangeSeekBar, leftValue: Float, rightValue: Float, isFromUser: Boolean) {
                if (resetWeightRange){
                    val weightLeft = DecimalFormat("0.0", DecimalFormatSymbols(Locale.US)).format(leftValue / 33 + 0.1)
                    val weightRight = DecimalFormat("0.0", DecimalFormatSymbols(Locale.US)).format(rightValue / 33 + 0.1)
                    val maxValue = "3.0"
                    val maxValueStr = "3.1"
                    val noLimit = "无限"
                    // These are string comparisons. For slider values between 0 and 100, every
                    // formatted value has one digit, a point and one decimal, so string order
                    // matches numeric order.
                    if (weightLeft < weightRight){
                        filter_weight_left.setText(
                            if (weightLeft < maxValueStr) {
                                weightLeft
                            } else { maxValue }
                        )
                        filter_weight_right.setText(
                            if (weightRight < maxValueStr) {
                                weightRight
                            } else { noLimit }
                        )
                    }
                    else{
                        filter_weight_left.setText(
                            if (weightRight < maxValueStr) {
                                weightRight
                            } else { maxValue }
                        )
                        filter_weight_right.setText(
                            if (weightLeft < maxValueStr) {
                                weightLeft
                            } else { noLimit }
                        )
                    }
                }
                else{ resetWeightRange = true }
            }
            override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) { }
            override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) { }
        })

        // When the left weight box confirms input, it hands focus to the form, hides the keyboard,
        // normalizes the value, swaps the bounds if they are out of order and moves the slider.
        filter_weight_left.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                ll_filter.isFocusable = true
                ll_filter.isFocusableInTouchMode = true
                ll_filter.requestFocus()
                hideSoftKeyboard(activity)
                resetWeightRange = false
                var weightLow = filter_weight_left.text.toString()
                var weightHigh = filter_weight_right.text.toString()
                // A value ending in a bare point is cut back to its whole number. Example: "2."
                // becomes "2", while "0." or "." becomes "0.1".
                if (weightLow.contains(".") && weightLow.split(".")[1] == ""){
                    if ((weightLow.split(".")[0].toIntOrNull() ?: 0) > 0){
                        filter_weight_left.setText(weightLow.split(".")[0])
                    }else{
                        filter_weight_left.setText("0.1")
                    }
                    weightLow = filter_weight_left.text.toString()
                }
                // Zero, empty input and values below 0.1 become 0.1, and values above 3.0 become
                // 3.0, keeping the low end inside the slider's range.
                if (weightLow == "" || weightLow.toDouble() == 0.toDouble() || weightLow.toDouble() < 0.1){
                    filter_weight_left.setText("0.1")
                    weightLow = filter_weight_left.text.toString()
                }
                else if (weightLow.toDouble() > 3.0){
                    filter_weight_left.setText("3.0")
                    weightLow = filter_weight_left.text.toString()
                }
                // When the high is a number below the low, the two boxes swap, so the slider
                // always gets its smaller value on the left.
                if (weightHigh != "无限" && weightLow.toDouble() > weightHigh.toDouble()){
                    filter_weight_left.setText(weightHigh)
                    filter_weight_right.setText(weightLow)
                    weightLow = filter_weight_left.text.toString()
                    weightHigh = filter_weight_right.text.toString()
                }
                if (weightHigh != "无限"){
                    // For example, 0.5 ct becomes 13.2 and 2.0 ct becomes 62.7 in slider units.
                    sb_range_weight.setProgress(((weightLow.toDouble() - 0.1) * 33).toFloat(),
                        ((weightHigh.toDouble() - 0.1) * 33).toFloat())
                }
                else{
                    sb_range_weight.setProgress(((weightLow.toDouble() - 0.1) * 33).toFloat(), 100f)
                }
                return false
            }

        })
        filter_weight_left.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                resetWeightRange = false
                // resetWeightRange is cleared on both focus gain and focus loss. The next weight
                // slider callback after either one leaves the text boxes unchanged.
                if (!hasFocus){
                    var weightLow = filter_weight_left.text.toString()
                    var weightHigh = filter_weight_right.text.toString()
                    if (weightLow.contains(".") && weightLow.split(".")[1] == ""){
                        if ((weightLow.split(".")[0].toIntOrNull() ?: 0) > 0){
                            filter_weight_left.setText(weightLow.split(".")[0])
                        }else{
                            filter_weight_left.setText("0.1")
                        }
                        weightLow = filter_weight_left.text.toString()
                    }
                    if (weightLow == "" || weightLow.toDouble() == 0.toDouble() || weightLow.toDouble() < 0.1){
                        filter_weight_left.setText("0.1")
                        weightLow = filter_weight_left.text.toString()
                    }
                    else if (weightLow.toDouble() > 3.0){
                        filter_weight_left.setText("3.0")
                        weightLow = filter_weight_left.text.toString()
                    }
                    if (weightHigh != "无限" && weightLow.toDouble() > weightHigh.toDouble()){
                        filter_weight_left.setText(weightHigh)
                        filter_weight_right.setText(weightLow)
                        weightLow = filter_weight_left.text.toString()
                        weightHigh = filter_weight_right.text.toString()
                    }
                    if (weightHigh != "无限"){
                        sb_range_weight.setProgress(((weightLow.toDouble() - 0.1) * 33).toFloat(),
                            ((weightHigh.toDouble() - 0.1) * 33).toFloat())
                    }
                    else{
                        sb_range_weight.setProgress(((weightLow.toDouble() - 0.1) * 33).toFloat(), 100f)
                    }
                }
            }

        // The right weight box allows "无限". Empty input or anything above 3.0 becomes "无限", and
        // values below 0.1 become 0.1, after the same trailing-point handling as the left box.
        filter_weight_right.setOnEditorActionListener(object : TextView.OnEditorActionListener{

            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                ll_filter.isFocusable = true
                ll_filter.isFocusableInTouchMode = true
                ll_filter.requestFocus()
                hideSoftKeyboard(activity)
                resetWeightRange = false
                var weightLow = filter_weight_left.text.toString()
                var weightHigh = filter_weight_right.text.toString()
                if (weightHigh.contains(".") && weightHigh.split(".")[1] == ""){
                    if ((weightHigh.split(".")[0].toIntOrNull() ?: 0) > 0){
                        filter_weight_right.setText(weightHigh.split(".")[0])
                    }else{
                        filter_weight_right.setText("0.1")
                    }
                    weightHigh = filter_weight_right.text.toString()
                }
                if (weightHigh != "无限"){
                    if (weightHigh == "" || weightHigh.toDouble() > 3.0){
                        filter_weight_right.setText("无限")
                        weightHigh = filter_weight_right.text.toString()
                    }
                    else if (weightHigh.toDouble() == 0.toDouble() ||  weightHigh.toDouble() < 0.1){
                        filter_weight_right.setText("0.1")
                        weightHigh = filter_weight_right.text.toString()
                    }

                }

                if (weightHigh != "无限" && weightLow.toDouble() > weightHigh.toDouble()){
                    filter_weight_left.setText(weightHigh)
                    filter_weight_right.setText(weightLow)
                    weightLow = filter_weight_left.text.toString()
                    weightHigh = filter_weight_right.text.toString()
                }
                // The extra check of at most 3.0 is guaranteed here by the clamp above. "无限" sends
                // the right thumb to 100.
                if (weightHigh != "无限" && weightHigh.toDouble() <= 3.0){
                    sb_range_weight.setProgress(((weightLow.toDouble() - 0.1) * 33).toFloat(),
                        ((weightHigh.toDouble() - 0.1) * 33).toFloat())
                }
                else{
                    sb_range_weight.setProgress(((weightLow.toDouble() - 0.1) * 33).toFloat(), 100f)
                }
                return false
            }

        })
        // Like the price box, this handler normalizes the value when focus is lost and clears "无限"
        // when focus is gained.
        filter_weight_right.onFocusChangeListener =
            View.OnFocusChangeListener { _, hasFocus ->
                resetWeightRange = false
                var weightLow = filter_weight_left.text.toString()
                var weightHigh = filter_weight_right.text.toString()
                if (!hasFocus){
                    if (weightHigh.contains(".") && weightHigh.split(".")[1] == ""){
                        if ((weightHigh.split(".")[0].toIntOrNull() ?: 0) > 0){
                            filter_weight_right.setText(weightHigh.split(".")[0])
                        }else{
                            filter_weight_right.setText("0.1")
                        }
                        weightHigh = filter_weight_right.text.toString()
                    }
                    if (weightHigh != "无限"){
                        if (weightHigh == "" || weightHigh.toDouble() > 3.0){
                            filter_weight_right.setText("无限")
                            weightHigh = filter_weight_right.text.toString()
                        }
                        else if (weightHigh.toDouble() == 0.toDouble() ||  weightHigh.toDouble() < 0.1){
                            filter_weight_right.setText("0.1")
                            weightHigh = filter_weight_right.text.toString()
                        }

                    }

                    if (weightHigh != "无限" && weightLow.toDouble() > weightHigh.toDouble()){
                        filter_weight_left.setText(weightHigh)
                        filter_weight_right.setText(weightLow)
                        weightLow = filter_weight_left.text.toString()
                        weightHigh = filter_weight_right.text.toString()
                    }
                    if (weightHigh != "无限" && weightHigh.toDouble() <= 3.0){
                        sb_range_weight.setProgress(((weightLow.toDouble() - 0.1) * 33).toFloat(),
                            ((weightHigh.toDouble() - 0.1) * 33).toFloat())
                    }
                    else{
                        sb_range_weight.setProgress(((weightLow.toDouble() - 0.1) * 33).toFloat(), 100f)
                    }
                }
                else if (weightHigh == "无限"){
                    // An empty right box that is left without typing becomes "无限" again, through
                    // the focus-loss branch.
                    filter_weight_right.setText("")
                }

            }
    }

    /**
     * Sets up the certificate search box, the three toggles, the reset button and the confirm
     * button. Confirm is the only place where the selections leave this fragment.
     */
    private fun setupSearchAndToggles(rootView: View) {
        //search
        val ss = SpannableString("请输入证书编号")//定义hint的值
        val ass = AbsoluteSizeSpan(12, true)//设置字体大小 true表示单位是dp
        ss.setSpan(ass, 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        search_input.hint = SpannedString(ss)
        // Only IME_ACTION_DONE hides the keyboard. Returning false lets the EditText carry out its
        // default handling as well.
        search_input.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                when(actionId){
                    EditorInfo.IME_ACTION_DONE -> {
                        hideSoftKeyboard(activity)
                    }
                }
                return false
            }
        })
        //TextWatcher输入框监听
        search_input.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) { }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            //输入框变动
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The close icon is shown only while the box has text. The touch listener in
                // initView clears the box only when this icon is present.
                if (search_input.text.toString().isEmpty()){
                    search_input.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                }
                else{
                    search_input.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                        null, resources.getDrawable(R.mipmap.close), null)
                }
            }

        })

        // Each toggle flips its flag and swaps its icon together, so the flag that confirm saves
        // matches what is shown.
        iv_one.setOnClickListener {
            isNomilk = !isNomilk
            if (isNomilk) {
                iv_one.setImageResource(R.mipmap.goods_select)
            } else {
                iv_one.setImageResource(R.mipmap.goods_unselect)
            }
        }

        iv_two.setOnClickListener {
            isPic = !isPic
            if (isPic) {
                iv_two.setImageResource(R.mipmap.goods_select)
            } else {
                iv_two.setImageResource(R.mipmap.goods_unselect)
            }
        }

        iv_three.setOnClickListener {
            isClean = !isClean
            if (isClean) {
                iv_three.setImageResource(R.mipmap.goods_select)
            } else {
                iv_three.setImageResource(R.mipmap.goods_unselect)
            }
        }

        // Reset returns every control to its default. The first shape is selected, every grid is
        // cleared, the search box is emptied and the "无奶" toggle is turned on while the other two
        // are turned off.
        filter_removeAll.setOnClickListener {
            //形状筛选
            shapeBeans.forEachIndexed { index, filterShapeBean ->
                filterShapeBean.isSelect = index == 0
            }
            // Unlike a keyboard tap, which keeps the first polishing, symmetry and fluorescence
            // items, reset leaves those grids completely empty.
            mShapeAdapter.notifyDataSetChanged()
            //颜色筛选
            colorItems.forEach {
                it.isSelect = false
            }
            mColorAdapter.notifyDataSetChanged()
            //净度筛选
            neatnessItems.forEach {
                it.isSelect = false
            }
            mNeatnessAdapter.notifyDataSetChanged()
            //车工筛选
            keyboardItems.forEach {
                it.isSelect = false
            }
            mKeyboardAdapter.notifyDataSetChanged()
            //切工筛选
            cuttingItems.forEach {
                it.isSelect = false
            }
            mCuttingAdapter.notifyDataSetChanged()
            //抛光筛选
            polishingItems.forEach {
                it.isSelect = false
            }
            mPolishingAdapter.notifyDataSetChanged()
            //对称筛选
            symmetryItems.forEach {
                it.isSelect = false
            }
            mSymmetryAdapter.notifyDataSetChanged()
            //荧光筛选
            fluorescenceItems.forEach {
                it.isSelect = false
            }
            mFluorescenceAdapter.notifyDataSetChanged()
            // Clearing the text also fires the TextWatcher, which removes the close icon.
            search_input.setText("")
            // The toggles are changed only when they differ from the defaults, with each icon
            // updated together with its flag.
            if (!isNomilk){
                isNomilk = true
                iv_one.setImageResource(R.mipmap.goods_select)
            }
            if (isPic){
                isPic = false
                iv_two.setImageResource(R.mipmap.goods_unselect)
            }
            if (isClean){
                isClean = false
                iv_three.setImageResource(R.mipmap.goods_unselect)
            }
            // Both sliders go back to their full range, the same positions as when nothing is
            // stored.
            sb_range_price.setProgress(0f, 100f)
            sb_range_weight.setProgress(0f, 100f)
            // The cut-related state goes back to its initial values, as if no shape had ever been
            // tapped.
            keyboardIndex = -1
            circleSelected = true
            anyShapeSelected = false
        }

        // Confirm joins each grid's selected itemType codes (shape names for shapes) with "-" in
        // list order. Example: if colors D, E and F are selected, paramColor is "D-E-F". These
        // strings are the format that the setup methods split when restoring.
        filter_confirm.setOnClickListener {
            val shape = StringBuilder()
            var isFirst = true
            shapeBeans.forEach {
                if (it.isSelect){
                    if (isFirst){
                        shape.append(it.shapeName)
                        isFirst = false
                    }else{
                        shape.append("-${it.shapeName}")
                    }
                }
            }
            // Only the shape list gets the literal "null" when nothing is selected. On restore it
            // matches no shape, so all shapes stay unselected. Every other empty grid is saved as
            // "".
            if (shape.isEmpty()){
                shape.append("null")
            }
            val color = StringBuilder()
            isFirst = true
            colorItems.forEach {
                if (it.isSelect){
                    if (isFirst){
                        color.append(it.itemType)
                        isFirst = false
                    }else{
                        color.append("-${it.itemType}")
                    }
                }
            }
            val neatness = StringBuilder()
            isFirst = true
            neatnessItems.forEach {
                if (it.isSelect){
                    if (isFirst){
                        neatness.append(it.itemType)
                        isFirst = false
                    }else{
                        neatness.append("-${it.itemType}")
                    }
                }
            }
            // The keyboard value is a single code. If more than one item were selected, the last
            // one in list order would win.
            var keyboard = ""
            keyboardItems.forEach {
                if (it.isSelect){
                    keyboard = it.itemType
                }
            }
            val cutting = StringBuilder()
            isFirst = true
            cuttingItems.forEach {
                if (it.isSelect){
                    if (isFirst){
                        cutting.append(it.itemType)
                        isFirst = false
                    }else{
                        cutting.append("-${it.itemType}")
                    }
                }
            }
            val polishing = StringBuilder()
            isFirst = true
            polishingItems.forEach {
                if (it.isSelect){
                    if (isFirst){
                        polishing.append(it.itemType)
                        isFirst = false
                    }else{
                        polishing.append("-${it.itemType}")
                    }
                }
            }
            val symmetry = StringBuilder()
            isFirst = true
            symmetryItems.forEach {
                if (it.isSelect){
                    if (isFirst){
                        symmetry.append(it.itemType)
                        isFirst = false
                    }else{
                        symmetry.append("-${it.itemType}")
                    }
                }
            }
            val fluorescence = StringBuilder()
            isFirst = true
            fluorescenceItems.forEach {
                if (it.isSelect){
                    if (isFirst){
                        fluorescence.append(it.itemType)
                        isFirst = false
                    }else{
                        fluorescence.append("-${it.itemType}")
                    }
                }
            }
            var priceLeft = filter_price_left.text.toString()
            var priceRight = filter_price_right.text.toString()
            var weightLeft = filter_weight_left.text.toString()
            var weightRight = filter_weight_right.text.toString()
            val noLimit = "无限"
            // "无限" is saved as an empty upper bound. setupPriceRange and setupWeightRange read
            // that back as slider value 100.
            if (priceRight == noLimit){
                priceRight = ""
            }
            if (weightRight == noLimit){
                weightRight = ""
            }
            val filter = FilterDataBean()
            filter.paramShape = shape.toString()
            filter.paramColor = color.toString()
            filter.paramClarity = neatness.toString()
            filter.paramKeyboard = keyboard
            filter.paramCut = cutting.toString()
            filter.paramPolish = polishing.toString()
            filter.paramSymmetry = symmetry.toString()
            filter.paramFluorescence = fluorescence.toString()
            // Example: a left box of 5000 and a right box of "无限" store "5000-". A weight range
            // from 0.5 to 2.0 stores "0.5-2.0".
            filter.price = "$priceLeft-$priceRight"
            filter.carat = "$weightLeft-$weightRight"
            filter.gia = search_input.text.toString()
            filter.isNomilk = isNomilk
            filter.pic = isPic
            filter.isClean = isClean
            // Saving the filter here is what lets the next initView restore all of these
            // selections.
            TheiaStorage.setFilterData(filter)
            // The bean is posted only after it has been stored, and before the fragment leaves the
            // back stack.
            EventBus.getDefault().post(filter)
            // Leaves the filter screen by popping the back stack. The tracking event is sent after
            // the navigation call.
            NavigationHelper.findNavController(this@FilterFragment).popBackStack()
            trackGrowingEvent("diamondList_click_result")
        }
    }
}
