/*
 * Shows a paged list of colored diamonds with two sort toggles, four quick-filter popups anchored
 * at the filter bar, and a link to a full filter screen. initView sets up the views, starts the
 * first load through DiamondSearchViewModel and observes diamondColorResult, whose observer fills
 * the adapter or shows the empty view and advances currentPage. Filter choices live in
 * TheiaStorage, which is reset when the fragment first registers on EventBus. The full filter
 * screen posts a FilterDataBean event, and onGetMessage copies it into the view model, reloads the
 * list and rebuilds the labels and popups from TheiaStorage. Popups are created on first tap and
 * dropped in onDestroyView, because they are tied to the current view.
 */
package com.welvario.app.ui.fragment.home

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.DiamondColordBean
import com.welvario.app.bean.DiamondColoredSearchBean
import com.welvario.app.bean.FilterDataBean
import com.welvario.app.ui.adapter.ColoredDiamondSearchAdapter
import com.welvario.app.ui.dialog.ColorFilterPopupView
import com.welvario.app.ui.dialog.ColorGradeFilterPopupView
import com.welvario.app.ui.dialog.ShapeFilterPopupView
import com.welvario.app.ui.dialog.WeightFilterPopupView
import com.lxj.xpopup.interfaces.SimpleCallback
import app.config.DiamondConfig
import app.ui.bespeak.DiamondSearchViewModel
import app.util.NavigationHelper
import app.util.TheiaStorage
import app.util.observeFresh
import app.util.trackGrowingEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/*
* 彩钻界面
* */
@Suppress("DEPRECATION")
class ColoredDiamondSearchFragment : BaseFragment<DiamondSearchViewModel>() {
    /**
     * Created in initView, so touching it before initView runs throws because it is lateinit.
     */
    private lateinit var diamondColoredAdapter: ColoredDiamondSearchAdapter
    /**
     * The filter bar that all four popups are positioned against.
     */
    private lateinit var layoutFilter: LinearLayout
    /**
     * Each popup stays null until its first tap and is reset to null in onDestroyView.
     * onGetMessage refreshes only the popups that exist.
     */
    private var shapeFilterPopup: ShapeFilterPopupView? = null
    private var colorFilterPopup: ColorFilterPopupView? = null
    private var colorGradeFilterPopup: ColorGradeFilterPopupView? = null
    private var weightFilterPopup: WeightFilterPopupView? = null
    /**
     * Layout inflated by BaseFragment for this screen.
     */
    override fun layoutId(): Int {
        return R.layout.fragment_colored_diamond_search
    }

    /**
     * Mirrors the rows in the adapter so the item click can read a diamond id by position. It is
     * replaced when the first page arrives and appended to on later pages.
     */
    var diamondList: ArrayList<DiamondColoredSearchBean> = arrayListOf()
    //价格排序
    private var typeOneValue = ""
    //折扣排序
    private var typeTwoValue = ""

    /**
     * The last filter snapshot read from TheiaStorage. It is replaced by each update function except
     * updateCaratText, which only reads it.
     */
    private var filterData: FilterDataBean = FilterDataBean()

    /**
     * Runs every time the view is built. It wires the views and listeners, starts the first page
     * load, and ends by syncing the filter labels with TheiaStorage.
     */
    override fun initView(rootView: View) {
        // Once for the fragment: its view is built again when the screen comes back (from the
        // full filter or a diamond), and the filter stays.
        if (!EventBus.getDefault().isRegistered(this)) {
            //初始化标记为空
            TheiaStorage.setFilterData(FilterDataBean())
            //初始化EventBus
            EventBus.getDefault().register(this)
        }
        // The title TextView is looked up from the root view, not from the toolbar, so the outer
        // run block only gives it scope.
        requireView().findViewById<Toolbar>(R.id.toolbar).run {
            requireView().findViewById<TextView>(R.id.toolbar_title).run {
                text = "彩钻"
            }
        }
        // Message for the empty view, which the observer shows when the first page comes back with
        // no rows.
        requireView().findViewById<TextView>(R.id.tv_content).run {
            text = "抱歉，未找到相关结果～"
        }
        // Icon for that same empty view.
        requireView().findViewById<ImageView>(R.id.iv_empty_icon).run { setImageResource(R.mipmap.search_empty_icon) }
        // Saved in a field because the popup builders need it later as their anchor.
        layoutFilter = rootView.findViewById<LinearLayout>(R.id.layout_filter)
        // The loading dialog opened here is closed by the diamondColorResult observer when the
        // response arrives.
        requireView().findViewById<RecyclerView>(R.id.rv_search_one).run {
            layoutManager = LinearLayoutManager(this@ColoredDiamondSearchFragment.context)
            diamondColoredAdapter = ColoredDiamondSearchAdapter(R.layout.customization_diamond_colored_item)
            adapter = diamondColoredAdapter
            showLoadingDialog()
            // The type is set before this load and before each load-more request. The sort clicks,
            // reloadList and onGetMessage reuse whatever value is already set.
            mViewModel.diamondType = "1"
            mViewModel.loadDiamonds(true)
        }
        //打点
        trackGrowingEvent("View_diamondList")

        //1.下拉刷新
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_search).apply {
            // Pull-to-refresh goes through reloadList, which turns off load-more first so a page
            // append cannot overlap the reload.
            setOnRefreshListener {
                reloadList()
            }
        }
        //2.加载更多
        diamondColoredAdapter.loadMoreModule.setOnLoadMoreListener {
            // Requests the next page. The observer appends it because currentPage is no longer 1
            // by then.
            mViewModel.diamondType = "1"
            mViewModel.loadDiamonds(false)
        }
        // Load-more fires on its own when the list is scrolled near the end.
        diamondColoredAdapter.loadMoreModule.isAutoLoadMore = true
        // Allows load-more even when the first page does not fill the screen.
        diamondColoredAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
        //请求钻石接口
        (mViewModel as DiamondSearchViewModel).run {
            // Bound to viewLifecycleOwner, so each rebuilt view registers its own observer and the
            // old one ends with the old view.
            diamondColorResult.observeFresh(viewLifecycleOwner, object : Observer<BaseResultData<DiamondColordBean>?> {
                override fun onChanged(baseResultData: BaseResultData<DiamondColordBean>?) {
                    // Every response, success or failure, closes the loading dialog, stops the
                    // refresh spinner and turns load-more back on after reloadList disabled it.
                    dismissLoadingDialog()
                    //保证结束
                    requireView().findViewById<SmartRefreshLayout>(R.id.srl_search).finishRefresh()
                    diamondColoredAdapter.loadMoreModule.isEnableLoadMore = true
                    // "00000" is the success code checked here. baseResultData!! throws if the
                    // result is null.
                    if (baseResultData!!.code == "00000") {
                        val pageList = baseResultData.data!!.list
                        //第一次加载数据
                        if (mViewModel.currentPage == 1) {
                            if (pageList.size > 0) {
                                requireView().findViewById<SmartRefreshLayout>(R.id.srl_search).visibility = View.VISIBLE
                                requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.GONE
                                diamondColoredAdapter.setList(pageList)
                                diamondList = pageList
                            } else {
                                requireView().findViewById<SmartRefreshLayout>(R.id.srl_search).visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.VISIBLE
                            }
                        } else {
                            // Later pages are appended to both the adapter and diamondList, so
                            // item positions keep matching.
                            diamondColoredAdapter.addData(pageList)
                            diamondList!!.addAll(pageList)
                        }
                        //分页逻辑
                        if (pageList.size <= 0) {
                            diamondColoredAdapter.loadMoreModule.loadMoreEnd()
                        } else {
                            diamondColoredAdapter.loadMoreModule.loadMoreComplete()
                        }
                        // Incremented after every successful response, including an empty one.
                        mViewModel.currentPage = mViewModel.currentPage + 1
                    } else {
                        // On failure currentPage is not advanced, so the next load-more asks for
                        // the same page again. The server message is shown as a toast.
                        diamondColoredAdapter.loadMoreModule.loadMoreFail()
                        showToast(baseResultData.msg)
                    }
                }
            })
        }
        //价格排序
        requireView().findViewById<ConstraintLayout>(R.id.filter_type_one).run {
            setOnClickListener {
                // Toggles between "0" and "1". Starting from "", the first tap gives "0" (gold top
                // triangle), the second gives "1" (gold bottom triangle), and so on.
                typeOneValue = if (typeOneValue == "0") {
                    "1"
                } else {
                    "0"
                }
                if (typeOneValue == "1") {
                    //图标更新
                    requireView().findViewById<ImageView>(R.id.type_one_top).setImageResource(R.mipmap.top_triangle_black)
                    requireView().findViewById<ImageView>(R.id.type_one_bottom).setImageResource(R.mipmap.bottom_triangle_gold)
                } else {
                    //图标更新
                    requireView().findViewById<ImageView>(R.id.type_one_top).setImageResource(R.mipmap.top_triangle_gold)
                    requireView().findViewById<ImageView>(R.id.type_one_bottom).setImageResource(R.mipmap.bottom_triangle_black)
                }
                // Only one sort is active at a time: the discount sort is cleared and its icons
                // turn black. typeTwoValue itself is kept, so the next discount tap continues from
                // its last value.
                mViewModel.isPrice = typeOneValue
                mViewModel.isCarat = ""
                requireView().findViewById<ImageView>(R.id.type_two_top).setImageResource(R.mipmap.top_triangle_black)
                requireView().findViewById<ImageView>(R.id.type_two_bottom).setImageResource(R.mipmap.bottom_triangle_black)
                // A fresh first-page load is started with the new sort. The observer closes this
                // dialog.
                showLoadingDialog()
                mViewModel.loadDiamonds(true)
            }
        }
        //折扣排序
        requireView().findViewById<ConstraintLayout>(R.id.filter_type_two).run {
            setOnClickListener {
                // Same "" → "0" → "1" → "0" toggle as the price sort.
                typeTwoValue = if (typeTwoValue == "0") {
                    "1"
                } else {
                    "0"
                }
                if (typeTwoValue == "1") {
                    //图标更新
                    requireView().findViewById<ImageView>(R.id.type_two_top).setImageResource(R.mipmap.top_triangle_black)
                    requireView().findViewById<ImageView>(R.id.type_two_bottom).setImageResource(R.mipmap.bottom_triangle_gold)
                } else {
                    //图标更新
                    requireView().findViewById<ImageView>(R.id.type_two_top).setImageResource(R.mipmap.top_triangle_gold)
                    requireView().findViewById<ImageView>(R.id.type_two_bottom).setImageResource(R.mipmap.bottom_triangle_black)
                }
                // This sort writes its value into isCarat and clears isPrice, so the price sort's
                // icons are reset to black.
                mViewModel.isCarat = typeTwoValue
                mViewModel.isPrice = ""
                requireView().findViewById<ImageView>(R.id.type_one_top).setImageResource(R.mipmap.top_triangle_black)
                requireView().findViewById<ImageView>(R.id.type_one_bottom).setImageResource(R.mipmap.bottom_triangle_black)
                showLoadingDialog()
                mViewModel.loadDiamonds(true)
            }
        }
        //筛选
        requireView().findViewById<ConstraintLayout>(R.id.filter_type_three).run {
            setOnClickListener {
                // Opens the full filter screen. Its result comes back as a FilterDataBean event
                // handled by onGetMessage.
                NavigationHelper.navigateTo(NavigationHelper.getNavController(this@ColoredDiamondSearchFragment), R.id.action_to_FilterColorFragment)
            }
        }
        //详情页
        diamondColoredAdapter.setOnItemClickListener { adapter, view, position ->
            TheiaStorage.setDiamondEntryType("1")
            // The id comes from diamondList by adapter position, so diamondList must stay in the
            // same order as the adapter rows.
            val navController = NavigationHelper.getNavController(this@ColoredDiamondSearchFragment)
            val bundle = Bundle()
            // The detail screen receives the diamond id under the key "id".
            bundle.putInt("id", diamondList!![position].id)
            NavigationHelper.navigateTo(navController, R.id.action_to_ColoredDiamondDetailFragment, bundle)
        }
        //点击形状
        requireView().findViewById<LinearLayout>(R.id.ll_shape).setOnClickListener {
            //弹框
            if (shapeFilterPopup == null) {
                // Each popup is built on the first tap and reused afterwards, so its listener and
                // content persist for the view's lifetime.
                shapeFilterPopup = XPopup.Builder(context).atView(layoutFilter).isClickThrough(true)
                    .setPopupCallback(object : SimpleCallback() {
                        // While the popup is open, the shape label turns gold and its arrow points
                        // up.
                        override fun onShow(popupView: BasePopupView) {
                            requireView().findViewById<TextView>(R.id.tv_filter_shape).run { setTextColor(Color.parseColor("#D3B5A6")) }
                            requireView().findViewById<ImageView>(R.id.iv_filter_shape).run { setImageResource(R.mipmap.top_triangle_gold) }
                        }

                        // On close, a label still showing the placeholder "形状" goes back to black.
                        // Any other text means a selection is active, so the text keeps its color
                        // and the arrow turns gold and points down.
                        override fun onDismiss(popupView: BasePopupView) {
                            if (requireView().findViewById<TextView>(R.id.tv_filter_shape).text == "形状") {
                                requireView().findViewById<TextView>(R.id.tv_filter_shape).run { setTextColor(Color.parseColor("#000000")) }
                                requireView().findViewById<ImageView>(R.id.iv_filter_shape).run { setImageResource(R.mipmap.bottom_triangle_black) }
                            } else {
                                requireView().findViewById<ImageView>(R.id.iv_filter_shape).run { setImageResource(R.mipmap.bottom_triangle_gold) }
                            }
                        }
                    })
                    .asCustom(context?.let { ShapeFilterPopupView(it) }) as ShapeFilterPopupView
            }
            // Opens the popup if it is closed and closes it if it is open. The same instance is
            // reused on later taps.
            shapeFilterPopup!!.toggle()
        }

        //点击颜色
        requireView().findViewById<LinearLayout>(R.id.ll_color).setOnClickListener {
            //弹框
            if (colorFilterPopup == null) {
                // Built once on first tap, following the same show and dismiss styling as the
                // shape popup, but for the color label.
                colorFilterPopup = XPopup.Builder(context).atView(layoutFilter).isClickThrough(true)
                    .setPopupCallback(object : SimpleCallback() {
                        override fun onShow(popupView: BasePopupView) {
                            requireView().findViewById<TextView>(R.id.tv_filter_color).run { setTextColor(Color.parseColor("#D3B5A6")) }
                            requireView().findViewById<ImageView>(R.id.iv_filter_color).run { setImageResource(R.mipmap.top_triangle_gold) }
                        }

                        override fun onDismiss(popupView: BasePopupView) {
                            // The placeholder "颜色" decides whether the label goes back to black on
                            // dismiss.
                            if (requireView().findViewById<TextView>(R.id.tv_filter_color).text == "颜色") {
                                requireView().findViewById<TextView>(R.id.tv_filter_color).run { setTextColor(Color.parseColor("#000000")) }
                                requireView().findViewById<ImageView>(R.id.iv_filter_color).run { setImageResource(R.mipmap.bottom_triangle_black) }
                            } else {
                                requireView().findViewById<ImageView>(R.id.iv_filter_color).run { setImageResource(R.mipmap.bottom_triangle_gold) }
                            }
                        }
                    })
                    .asCustom(context?.let { ColorFilterPopupView(it) }) as ColorFilterPopupView
            }
            // Shows or hides the reused color popup.
            colorFilterPopup!!.toggle()
        }
        //点击颜色等级
        requireView().findViewById<LinearLayout>(R.id.ll_colorRank).setOnClickListener {
            //弹框
            if (colorGradeFilterPopup == null) {
                // Same lazy build for the color grade popup, styled through the colorRange label
                // and icon.
                colorGradeFilterPopup = XPopup.Builder(context).atView(layoutFilter).isClickThrough(true)
                    .setPopupCallback(object : SimpleCallback() {
                        override fun onShow(popupView: BasePopupView) {
                            requireView().findViewById<TextView>(R.id.tv_filter_colorRange).run { setTextColor(Color.parseColor("#D3B5A6")) }
                            requireView().findViewById<ImageView>(R.id.iv_filter_colorRange).run { setImageResource(R.mipmap.top_triangle_gold) }
                        }

                        override fun onDismiss(popupView: BasePopupView) {
                            // The placeholder "颜色等级" marks no selection.
                            if (requireView().findViewById<TextView>(R.id.tv_filter_colorRange).text == "颜色等级") {
                                requireView().findViewById<TextView>(R.id.tv_filter_colorRange).run { setTextColor(Color.parseColor("#000000")) }
                                requireView().findViewById<ImageView>(R.id.iv_filter_colorRange).run { setImageResource(R.mipmap.bottom_triangle_black) }
                            } else {
                                requireView().findViewById<ImageView>(R.id.iv_filter_colorRange).run { setImageResource(R.mipmap.bottom_triangle_gold) }
                            }
                        }
                    })
                    .asCustom(context?.let { ColorGradeFilterPopupView(it) }) as ColorGradeFilterPopupView
            }
            // Shows or hides the reused color grade popup.
            colorGradeFilterPopup!!.toggle()
        }
        //点击克拉
        requireView().findViewById<LinearLayout>(R.id.ll_carat).setOnClickListener {
            //弹框
            if (weightFilterPopup == null) {
                // Same lazy build for the carat popup.
                weightFilterPopup = XPopup.Builder(context).atView(layoutFilter).isClickThrough(true)
                    .setPopupCallback(object : SimpleCallback() {
                        override fun onShow(popupView: BasePopupView) {
                            requireView().findViewById<TextView>(R.id.tv_filter_carat).run { setTextColor(Color.parseColor("#D3B5A6")) }
                            requireView().findViewById<ImageView>(R.id.iv_filter_carat).run { setImageResource(R.mipmap.top_triangle_gold) }
                        }

                        override fun onDismiss(popupView: BasePopupView) {
                            // The placeholder "克拉" marks no carat selection.
                            if (requireView().findViewById<TextView>(R.id.tv_filter_carat).text == "克拉") {
                                requireView().findViewById<TextView>(R.id.tv_filter_carat).run { setTextColor(Color.parseColor("#000000")) }
                                requireView().findViewById<ImageView>(R.id.iv_filter_carat).run { setImageResource(R.mipmap.bottom_triangle_black) }
                            } else {
                                requireView().findViewById<ImageView>(R.id.iv_filter_carat).run { setImageResource(R.mipmap.bottom_triangle_gold) }
                            }
                        }
                    })
                    .asCustom(context?.let { WeightFilterPopupView(it) }) as WeightFilterPopupView
            }
            // Shows or hides the reused carat popup.
            weightFilterPopup!!.toggle()
        }

        // Syncs the four labels with TheiaStorage, so a rebuilt view shows the filter that is
        // still stored.
        refreshFilterTexts()
    }

    /**
     * 关闭加载更多并重新请求列表
     */
    private fun reloadList() {
        // Load-more stays disabled until the observer handles the reload's response and turns it
        // back on.
        diamondColoredAdapter.loadMoreModule.isEnableLoadMore = false
        mViewModel.loadDiamonds(true)
    }

    /**
     * 刷新展示的筛选文案
     */
    private fun refreshFilterTexts() {
        // Order matters: the first three calls refresh filterData from TheiaStorage, and
        // updateCaratText relies on that.
        updateShapeText()
        updateColorText()
        updateColorRangeText()
        updateCaratText()
    }

    /**
     * Splits the stored shape string on "-" and walks DiamondConfig.shapeNames, so labels follow
     * the config's order, not the stored order. For example, stored "X-Y" with shapeNames ordering
     * Y before X builds "Y,X," and displays "Y,X". An empty string or no match shows the black
     * placeholder.
     */
    private fun updateShapeText() {
        filterData = TheiaStorage.getFilterData()
        val mBuffer = StringBuffer()
        if (filterData.paramShape == "") {
        } else {
            // Each split entry has to equal a config name exactly to count.
            val shapeList = filterData.paramShape.split("-")
            DiamondConfig.shapeNames.forEach {
                if (shapeList.contains(it)) {
                    mBuffer.append(it)
                    mBuffer.append(",")
                }
            }
        }
        if (mBuffer.isEmpty()) {
            requireView().findViewById<TextView>(R.id.tv_filter_shape).setText("形状")
            requireView().findViewById<ImageView>(R.id.iv_filter_shape).setImageResource(R.mipmap.bottom_triangle_black)
            requireView().findViewById<TextView>(R.id.tv_filter_shape).setTextColor(Color.parseColor("#000000"))
        } else {
            // The buffer always ends in "," in this branch, so cutting at lastIndexOf(',') removes
            // only that trailing comma.
            requireView().findViewById<TextView>(R.id.tv_filter_shape).text = mBuffer.toString().substring(0, mBuffer.toString().lastIndexOf(','))
            requireView().findViewById<ImageView>(R.id.iv_filter_shape).setImageResource(R.mipmap.bottom_triangle_gold)
            requireView().findViewById<TextView>(R.id.tv_filter_shape).setTextColor(Color.parseColor("#D3B5A6"))
        }
    }

    /**
     * Stored values are matched against colorNamesEnglish, but the label uses colorNames at the
     * same index, so the two lists must stay aligned by index.
     */
    private fun updateColorText() {
        filterData = TheiaStorage.getFilterData()
        val mBuffer = StringBuffer()
        if (filterData.paramColorDiamond == "") {
        } else {
            val colorList = filterData.paramColorDiamond.split("-")
            DiamondConfig.colorNamesEnglish.forEachIndexed { index, s ->
                if (colorList.contains(s)) {
                    // The displayed name is taken by index from the matched English entry.
                    mBuffer.append(DiamondConfig.colorNames[index])
                    mBuffer.append(",")
                }
            }
        }
        if (mBuffer.isEmpty()) {
            requireView().findViewById<TextView>(R.id.tv_filter_color).setText("颜色")
            requireView().findViewById<ImageView>(R.id.iv_filter_color).setImageResource(R.mipmap.bottom_triangle_black)
            requireView().findViewById<TextView>(R.id.tv_filter_color).setTextColor(Color.parseColor("#000000"))
        } else {
            requireView().findViewById<TextView>(R.id.tv_filter_color).text = mBuffer.toString().substring(0, mBuffer.toString().lastIndexOf(','))
            requireView().findViewById<ImageView>(R.id.iv_filter_color).setImageResource(R.mipmap.bottom_triangle_gold)
            requireView().findViewById<TextView>(R.id.tv_filter_color).setTextColor(Color.parseColor("#D3B5A6"))
        }
    }

    /**
     * Unlike shape and color, the stored string is not split. Each range entry is tested with
     * contains on the whole string, and the label comes from colorGradeLabels at the same index.
     */
    private fun updateColorRangeText() {
        filterData = TheiaStorage.getFilterData()
        val mBuffer = StringBuffer()
        if (filterData.paramColorRange == "") {
        } else {
            DiamondConfig.colorGradeRanges.forEachIndexed { index, s ->
                if (filterData.paramColorRange.contains(s)) {
                    // colorGradeLabels must have an entry for every index in colorGradeRanges.
                    mBuffer.append(DiamondConfig.colorGradeLabels[index])
                    mBuffer.append(",")
                }
            }
        }
        // No matched range shows the black "颜色等级" placeholder.
        if (mBuffer.isEmpty()) {
            requireView().findViewById<TextView>(R.id.tv_filter_colorRange).setText("颜色等级")
            requireView().findViewById<ImageView>(R.id.iv_filter_colorRange).setImageResource(R.mipmap.bottom_triangle_black)
            requireView().findViewById<TextView>(R.id.tv_filter_colorRange).setTextColor(Color.parseColor("#000000"))
        } else {
            requireView().findViewById<TextView>(R.id.tv_filter_colorRange).text = mBuffer.toString().substring(0, mBuffer.toString().lastIndexOf(','))
            requireView().findViewById<ImageView>(R.id.iv_filter_colorRange).setImageResource(R.mipmap.bottom_triangle_gold)
            requireView().findViewById<TextView>(R.id.tv_filter_colorRange).setTextColor(Color.parseColor("#D3B5A6"))
        }
    }

    /**
     * The carat value is shown as is. Null or empty shows the black "克拉" placeholder.
     */
    private fun updateCaratText() {
        // Reads the filterData snapshot left by the previous update calls instead of reloading it
        // from TheiaStorage, so it must run after at least one of them.
        if (filterData.carat.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tv_filter_carat).setText("克拉")
            requireView().findViewById<ImageView>(R.id.iv_filter_carat).setImageResource(R.mipmap.bottom_triangle_black)
            requireView().findViewById<TextView>(R.id.tv_filter_carat).setTextColor(Color.parseColor("#000000"))
        } else {
            requireView().findViewById<TextView>(R.id.tv_filter_carat).text = filterData.carat
            requireView().findViewById<ImageView>(R.id.iv_filter_carat).setImageResource(R.mipmap.bottom_triangle_gold)
            requireView().findViewById<TextView>(R.id.tv_filter_carat).setTextColor(Color.parseColor("#D3B5A6"))
        }
    }

    /**
     * Unregistered only when the fragment itself is destroyed, matching the single registration
     * guarded in initView. The fragment therefore keeps receiving events while its view is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * 筛选类型返回
     *
     * @param filterData 筛选类型实体类
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(filterData: FilterDataBean) {
        // Every criterion is pushed to the view model before loadDiamonds(true) below, so
        // the first page is requested with the full set.
        mViewModel.paramShape = filterData.paramShape
        // Field names differ between the bean and the view model: paramColorRange feeds
        // paramColorLevel, paramColorDiamond feeds paramTonal, and pic feeds hasPhoto.
        mViewModel.paramColorLevel = filterData.paramColorRange
        mViewModel.paramTonal = filterData.paramColorDiamond
        mViewModel.paramClarity = filterData.paramClarity
        mViewModel.paramCut = filterData.paramCut
        mViewModel.paramPolish = filterData.paramPolish
        mViewModel.paramSymmetry = filterData.paramSymmetry
        mViewModel.paramFluorescence = filterData.paramFluorescence
        // Price and carat are copied unchanged from the event.
        mViewModel.price = filterData.price
        mViewModel.carat = filterData.carat
        mViewModel.gia = filterData.gia
        mViewModel.isNomilk = filterData.isNomilk
        mViewModel.isClean = filterData.isClean
        mViewModel.hasPhoto = filterData.pic
        // The full filter posts this while it is still on top and this screen has no view; the view
        // comes back through initView, which loads with the fields above and shows the labels.
        if (view == null) return
        // The gold filter icon and text mark that the full filter was applied.
        requireView().findViewById<ImageView>(R.id.type_three_top).setImageResource(R.mipmap.filter_gold_icon)
        requireView().findViewById<TextView>(R.id.type_three_name).setTextColor(resources.getColor(R.color.cl_cdad82))
        showLoadingDialog()
        // Reloads from the first page with all the criteria set above. The observer closes the
        // dialog.
        mViewModel.loadDiamonds(true)
        // The labels are rebuilt from TheiaStorage, not from the event parameter.
        refreshFilterTexts()
        // Popups not yet built are skipped. They pick up the stored state when created on their
        // next tap.
        shapeFilterPopup?.refreshSelection()
        colorFilterPopup?.refreshSelection()
        colorGradeFilterPopup?.refreshSelection()
        weightFilterPopup?.refreshSelection()
    }

    /**
     * Runs when the view is torn down, for example when the full filter or a detail screen is
     * opened, while the fragment itself lives on.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // The popups are placed at this view's filter bar: a view built again gets new ones.
        shapeFilterPopup = null
        colorFilterPopup = null
        colorGradeFilterPopup = null
        weightFilterPopup = null
    }

}
