/*
 * A two-mode search screen: the popup on tv_name chooses "GIA", which loads diamonds through the
 * view model's loadDiamondList, or "戒托", which loads patterns through search. Typing, the IME
 * search key, a tap on a history entry and pull-to-refresh all read the search_input text and
 * start a first-page query. Both LiveData results are drawn into either the linear GIA list or the
 * two-column pattern grid, with paging through each adapter's loadMoreModule. Search history is
 * read and written through TheiaStorage and shown in a FlowLayout. initView must call setupViews
 * first, because it creates the adapters and drawables that the later setup methods dereference; a
 * lateinit field read before then throws.
 */
package com.welvario.app.ui.fragment.home

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannedString
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.enums.PopupAnimation
import com.lxj.xpopup.impl.AttachListPopupView
import com.lxj.xpopup.interfaces.OnSelectListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.tendcloud.tenddata.TalkingDataSDK
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.DiamondBean
import com.welvario.app.bean.RecommendBean
import com.welvario.app.ui.adapter.DiamondSearchAdapter
import com.welvario.app.ui.adapter.DiamondSelectAdapter
import com.welvario.app.view.FlowLayout

import app.util.NavigationHelper
import app.util.TheiaStorage
import app.util.observeFresh
import app.ui.bespeak.BespeakViewModel

/**
 * Keeps no result data of its own: every list lives in the two adapters, and paging counters live
 * in the view model.
 */
class SearchFragment : BaseFragment<BespeakViewModel>() {

    /**
     * Built in setupViews and shown by tapping tv_name_layout; its selection is the only place the
     * search mode label changes.
     */
    private lateinit var popupView: AttachListPopupView

    /**
     * Grid adapter for the "戒托" mode, filled from searchResultLiveData pages.
     */
    private lateinit var mPatternAdapter: DiamondSelectAdapter

    /**
     * List adapter for the "GIA" mode, filled from diamondResult pages.
     */
    private lateinit var mGiaAdapter: DiamondSearchAdapter

    /**
     * Search icon drawn at the start of the input in every state.
     */
    private lateinit var drawLeft: Drawable

    /**
     * Clear icon, set at the end only while the input is non-empty; onTouch uses its presence to
     * detect a tap on it.
     */
    private lateinit var drawRight: Drawable

    /**
     * 刷新搜索历史记录UI
     */
    private fun refreshSearchHistory() {
        val searchHistory = TheiaStorage.getSearchHistory()
        // removeAllViews comes before addTexts, so entries are not added twice when this runs
        // again.
        val flowLayout = requireView().findViewById<FlowLayout>(R.id.flow_layout)
        flowLayout.removeAllViews()
        flowLayout.addTexts(searchHistory)
    }

    /**
     * 记录搜索词到历史记录
     */
    private fun recordSearch() {
        // Stores the text as typed, not trimmed, and then redraws the history so the new entry
        // appears at once.
        val inputStr = requireView().findViewById<EditText>(R.id.search_input).text.toString()
        TheiaStorage.addSearchHistory(inputStr)
        refreshSearchHistory()
    }

    private fun setupClickListeners() {
        // Clearing storage and then refreshing leaves an empty FlowLayout.
        requireView().findViewById<ImageView>(R.id.iv_delete_search).setOnClickListener {
            TheiaStorage.clearSearchHistory()
            refreshSearchHistory()
        }

        requireView().findViewById<FlowLayout>(R.id.flow_layout).onItemClickListener = object : FlowLayout.OnItemClickListener {
            override fun onItemClick(position: Int, text: String) {
                requireView().findViewById<EditText>(R.id.search_input).setText(text)
                // Only the exact labels "GIA" and "戒托" start a query; any other label text only
                // fills the input. A history tap does not call recordSearch, unlike the IME search
                // path.
                when (requireView().findViewById<TextView>(R.id.tv_name).text) {
                    "GIA" -> {
                        mViewModel.gia = text
                        // diamondType is set to "" before every GIA load in this file.
                        mViewModel.diamondType = ""
                        mViewModel!!.loadDiamondList(true)
                    }

                    "戒托" -> {
                        mViewModel!!.search(true, text)
                    }
                }
                // Hides the keyboard after a history tap; the cursor is hidden too and shown again
                // by the next touch on the input.
                val imm =
                    requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                if (requireView().findViewById<EditText>(R.id.search_input) != null && imm != null) {
                    imm.hideSoftInputFromWindow(
                        requireView().findViewById<EditText>(R.id.search_input).windowToken, 0
                    )
                }
                requireView().findViewById<EditText>(R.id.search_input).isCursorVisible = false
            }
        }

        // Fills the history view once when setup finishes.
        refreshSearchHistory()
    }

    private fun setupInputListeners() {
        requireView().findViewById<EditText>(R.id.search_input).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // An empty input resets the screen to history mode: both adapters are emptied, the
            // empty view is hidden and pull-to-refresh is turned off. Non-empty text shows the
            // clear icon and turns refresh on.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val editText = requireView().findViewById<EditText>(R.id.search_input)
                if (editText!!.text.toString().isEmpty()) {
                    editText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        drawLeft, null, null, null
                    )
                    mPatternAdapter!!.data.clear()
                    mPatternAdapter!!.notifyDataSetChanged()
                    mGiaAdapter!!.data.clear()
                    mGiaAdapter!!.notifyDataSetChanged()
                    requireView().findViewById<RelativeLayout>(R.id.rl_search_his).visibility =
                        View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility =
                        View.GONE
                    requireView().findViewById<SmartRefreshLayout>(R.id.srl_search).setEnabled(false)
                } else {
                    editText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        drawLeft, null, drawRight, null
                    )
                    requireView().findViewById<SmartRefreshLayout>(R.id.srl_search).setEnabled(true)

                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        requireView().findViewById<EditText>(R.id.search_input)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    val editText = requireView().findViewById<EditText>(R.id.search_input)
                    // compoundDrawables is ordered left, top, right, bottom, so index 2 is the
                    // clear icon and is null while the input is empty.
                    val d = editText.compoundDrawables[2]
                    if (d != null) {
                        // Non-UP events return false at once, so the EditText handles them as
                        // usual and the cursor line is skipped.
                        if  (event.action == MotionEvent.ACTION_UP) {
                            val eventX = event.x
                            // 点击右侧清除图标时清空输入内容
                            if (eventX > (requireView().findViewById<EditText>(R.id.search_input)!!.width - requireView().findViewById<EditText>(
                                    R.id.search_input
                                )!!.paddingRight - d.intrinsicWidth)
                            ) {
                                // setText("") also fires onTextChanged, whose empty branch
                                // disables refresh and notifies both adapters.
                                requireView().findViewById<EditText>(R.id.search_input).setText("")
                                requireView().findViewById<EditText>(R.id.search_input)
                                    .setCompoundDrawablesRelativeWithIntrinsicBounds(
                                        drawLeft, null, null, null
                                    )
                                mPatternAdapter!!.data.clear()
                                mGiaAdapter!!.data.clear()
                                requireView().findViewById<RelativeLayout>(R.id.rl_search_his).visibility =
                                    View.VISIBLE
                                requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility =
                                    View.GONE
                            }
                        } else {
                            // Returning false without consuming lets the EditText keep handling
                            // the gesture.
                            return false
                        }
                    }
                    // Reached for every touch when no clear icon is shown, and for ACTION_UP when
                    // one is; false is returned so focus and cursor placement still work.
                    requireView().findViewById<EditText>(R.id.search_input).isCursorVisible = true
                    return false
                }
            })

        requireView().findViewById<EditText>(R.id.search_input)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    // Other editor actions fall through to return false untouched.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        val editText = requireView().findViewById<EditText>(R.id.search_input)
                        // Whitespace-only input is rejected with a toast, and true is returned to
                        // consume the action.
                        if (editText.text.toString().trim().isNullOrEmpty()) {
                            showToast("请输入搜索条件")
                            return true
                        }

                        // The label decides the query, but the untrimmed text is what gets sent.
                        when(requireView().findViewById<TextView>(R.id.tv_name).text) {
                            "GIA" -> {
                                mViewModel!!.gia = editText.text.toString()
                                mViewModel.diamondType = ""
                                mViewModel!!.loadDiamondList(true)
                            }

                            "戒托" -> {
                                mViewModel!!.search(true, editText.text.toString())
                            }

                        }

                        // History is recorded after the query is dispatched, and only on this IME
                        // path.
                        recordSearch()

                        val imm = requireActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE
                        ) as InputMethodManager?
                        if (v != null && imm != null) {
                            imm.hideSoftInputFromWindow(v.windowToken, 0)
                        }
                        requireView().findViewById<EditText>(R.id.search_input).isCursorVisible = false
                    }
                    // Returns false even after handling the search action.
                    return false
                }
            })

        requireView().findViewById<TextView>(R.id.tv_search_cancel).setOnClickListener {
            // Cancel only pops the back stack; no query state is reset here.
            NavigationHelper.navController(this).popBackStack()
        }
        requireView().findViewById<LinearLayout>(R.id.tv_name_layout).setOnClickListener {
            popupView!!.show()
        }

        // Sets the pattern entry type to "1" and clears stored diamond data before navigating to
        // the pattern detail.
        mPatternAdapter!!.setOnItemClickListener { adapter, view, position ->
            TheiaStorage.setPatternEntryType("1")
            TheiaStorage.setDiamondData(null)
            val bundle = Bundle()
            val map: MutableMap<String?, String?> = HashMap()
            val recommendBean = mPatternAdapter!!.data[position]
            if (recommendBean.prodSkuAttrMap != null) {
                // Turns the SKU attributes into attrCode → attrValueCode pairs; when a code
                // repeats, its last value wins.
                for (prodSkuAttrMap in recommendBean.prodSkuAttrMap!!) {
                    map[prodSkuAttrMap.attrCode] = prodSkuAttrMap.attrValueCode
                }
            }
            // The cast holds because the map was created as a HashMap, and putSerializable needs a
            // Serializable.
            bundle.putSerializable("selectMap", map as HashMap<String?, String?>)

            val bu = Bundle()
            // The detail screen gets prodId plus the selection map nested under codeBundle.
            bu.putInt("prodId", recommendBean.id)
            bu.putBundle("codeBundle", bundle)
            NavigationHelper.navigate(
                NavigationHelper.navController(this),
                R.id.action_to_DiamondPatternDetailFragment, bu
            )

        }

        // Sets the diamond entry type to "1" and passes only the item id to the bare diamond
        // detail.
        mGiaAdapter!!.setOnItemClickListener { adapter, view, position ->
            TheiaStorage.setDiamondEntryType("1")
            val bu = Bundle()
            bu.putInt("id", mGiaAdapter!!.data[position].id)
            NavigationHelper.navigate(
                NavigationHelper.navController(this),
                R.id.action_to_BareDiamondDetailFragment, bu
            )


        }
    }

    private fun setupLoadMore() {
        // Load-more passes false, asking for the next page of the current input text instead of a
        // reload.
        mPatternAdapter.loadMoreModule.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                val editText = requireView().findViewById<EditText>(R.id.search_input)
                mViewModel.search(
                    false,
                    editText.text.toString()
                )
            }
        })
        mPatternAdapter.loadMoreModule.isAutoLoadMore = true
        // Lets load-more fire even when the first page does not fill the screen.
        mPatternAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true

        mGiaAdapter.loadMoreModule.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                val editText = requireView().findViewById<EditText>(R.id.search_input)
                // The GIA parameters are set again from the current text on each page, in case the
                // input changed since page one.
                mViewModel.gia = editText.text.toString()
                mViewModel.diamondType = ""
                mViewModel.loadDiamondList(false)
            }
        })
        mGiaAdapter.loadMoreModule.isAutoLoadMore = true
        mGiaAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
    }

    private fun observeViewModel() {
        mViewModel.diamondResult.observeFresh(viewLifecycleOwner, object : Observer<BaseResultData<DiamondBean>> {
            override fun onChanged(diamondBean: BaseResultData<DiamondBean>) {
                // Stops the refresh spinner and turns load-more back on, since loadSearchResults
                // disabled it for the reload.
                requireView().findViewById<SmartRefreshLayout>(R.id.srl_search).finishRefresh()
                mGiaAdapter.loadMoreModule.isEnableLoadMore = true
                // The response counts as a success only when code is "00000" and data is non-null;
                // any other response goes to loadMoreFail and a toast.
                if (diamondBean.code == "00000" && diamondBean.data != null) {
                    val diamondList = diamondBean.data!!.list
                    // On page 1 the history section is hidden and the list is replaced, or the
                    // empty view is shown for zero items. Later pages are appended.
                    if (mViewModel!!.currentPage == 1) {
                        requireView().findViewById<RelativeLayout>(R.id.rl_search_his).visibility =
                            View.GONE
                        if (diamondList!!.size > 0) {
                            requireView().findViewById<SmartRefreshLayout>(R.id.srl_search)
                                .visibility = View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.ll_empty_view)
                                .visibility = View.GONE
                            mGiaAdapter!!.setList(diamondList)
                        } else {
                            requireView().findViewById<SmartRefreshLayout>(R.id.srl_search)
                                .visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility =
                                View.VISIBLE
                        }
                    } else {
                        mGiaAdapter!!.addData(diamondList!!)
                    }

                    // An empty page ends paging; any non-empty page lets the next scroll ask
                    // again.
                    if (diamondList!!.size <= 0) {
                        mGiaAdapter!!.loadMoreModule.loadMoreEnd()
                    } else {
                        mGiaAdapter!!.loadMoreModule.loadMoreComplete()
                    }

                    // Advances after every successful response, even an empty one. For example,
                    // page 1 with 10 items sets currentPage to 2, so the next result is appended.
                    mViewModel!!.currentPage += 1
                } else {
                    // On failure the page counter is not advanced, so a retry asks for the same
                    // page.
                    mGiaAdapter!!.loadMoreModule.loadMoreFail()
                    showToast(diamondBean.msg)
                }
            }
        })

        mViewModel.searchResultLiveData.observeFresh(viewLifecycleOwner, object : Observer<BaseResultData<ArrayList<RecommendBean>>> {
            override fun onChanged(data: BaseResultData<ArrayList<RecommendBean>>) {
                requireView().findViewById<SmartRefreshLayout>(R.id.srl_search).finishRefresh()
                mPatternAdapter.loadMoreModule.isEnableLoadMore = true
                // Same page rules as the diamond observer, but driven by searchPage and the
                // pattern adapter.
                if (data.code == "00000" && data.data != null) {
                    if (mViewModel!!.searchPage == 1) {
                        requireView().findViewById<RelativeLayout>(R.id.rl_search_his).visibility =
                            View.GONE
                        if (data.data!!.size > 0) {
                            requireView().findViewById<SmartRefreshLayout>(R.id.srl_search)
                                .visibility = View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.ll_empty_view)
                                .visibility = View.GONE
                            mPatternAdapter!!.setList(data.data)
                        } else {
                            requireView().findViewById<SmartRefreshLayout>(R.id.srl_search)
                                .visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility =
                                View.VISIBLE
                        }
                    } else {
                        mPatternAdapter!!.addData(data.data!!)
                    }

                    // As with diamonds, an empty page stops further load-more on the grid.
                    if (data.data!!.size <= 0) {
                        mPatternAdapter!!.loadMoreModule.loadMoreEnd()
                    } else {
                        mPatternAdapter!!.loadMoreModule.loadMoreComplete()
                    }

                    // Incremented only on success, in step with the data appended above.
                    mViewModel!!.searchPage += 1
                } else {
                    mPatternAdapter!!.loadMoreModule.loadMoreFail()
                    showToast(data.msg)
                }
            }
        })
    }

    private fun setupRefresh() {
        // Pull-to-refresh always reloads page one of whichever mode the label shows.
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_search).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                loadSearchResults()
            }
        })
    }

    private fun setupViews() {
        // Refresh stays off until the text watcher sees input.
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_search).setEnabled(false)
        drawLeft = resources.getDrawable(R.mipmap.search)
        drawRight = resources.getDrawable(R.mipmap.close)
        // Matched by onPageEnd in onPause under the same page name.
        TalkingDataSDK.onPageBegin(requireContext(), "搜索页面")
        requireView().findViewById<TextView>(R.id.tv_content).text = "抱歉，未找到相关结果～"
        requireView().findViewById<ImageView>(R.id.iv_empty_icon).setImageResource(R.mipmap.search_empty_icon)
        val activity = requireActivity()
        // Pans the window instead of resizing it when the keyboard opens.
        activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        requireView().findViewById<TextView>(R.id.tv_name).paint.setFakeBoldText(true)
        requireView().findViewById<TextView>(R.id.tv_search_cancel).paint.setFakeBoldText(true)
        val ss = SpannableString("请输入完整的GIA编号")
        // A 14dp hint size, set apart from the input's own text size; the same span object is
        // reused for the later hints.
        val ass = AbsoluteSizeSpan(14, true)
        ss.setSpan(ass, 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        requireView().findViewById<EditText>(R.id.search_input).hint = SpannedString(ss)

        val query = TheiaStorage.getSearchHistory()
        // The history section starts hidden when storage holds no entries.
        requireView().findViewById<RelativeLayout>(R.id.rl_search_his).visibility = if (query.isEmpty() || query.size <= 0) View.GONE else View.VISIBLE

        popupView =
            XPopup.Builder(context).atView(requireView().findViewById(R.id.tv_name))
                .isClickThrough(true).isRequestFocus(false).hasShadowBg(false).popupAnimation(PopupAnimation.ScaleAlphaFromCenter)
                .asAttachList(arrayOf("GIA", "戒托"), null,
                    object : OnSelectListener {
                        override fun onSelect(position: Int, text: String?) {
                            // The label is still the old mode here: picking a different mode shows
                            // history, and picking the same one hides it.
                            val recordVisibility = if (text != requireView().findViewById<TextView>(R.id.tv_name).text.toString()) View.VISIBLE else View.GONE
                            requireView().findViewById<RelativeLayout>(R.id.rl_search_his).visibility = recordVisibility
                            requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.GONE
                            // GIA mode hides and empties the pattern grid and shows the diamond
                            // list; any other choice does the reverse. Each branch returns the
                            // matching hint.
                            val ss = if (text == "GIA") {
                                requireView().findViewById<RecyclerView>(R.id.pattern_search).visibility = View.GONE
                                mPatternAdapter!!.data.clear()
                                mPatternAdapter!!.notifyDataSetChanged()
                                requireView().findViewById<RecyclerView>(R.id.gia_search).visibility = View.VISIBLE
                                SpannableString("请输入完整的GIA编号")
                            } else {
                                requireView().findViewById<RecyclerView>(R.id.pattern_search).visibility = View.VISIBLE
                                mGiaAdapter!!.data.clear()
                                mGiaAdapter!!.notifyDataSetChanged()
                                requireView().findViewById<RecyclerView>(R.id.gia_search).visibility = View.GONE
                                SpannableString("请输入完整的戒托名称")
                            }
                            ss.setSpan(ass, 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            requireView().findViewById<EditText>(R.id.search_input).hint = SpannedString(ss)
                            // The label is changed last, so the comparison above still sees the
                            // previous mode.
                            requireView().findViewById<TextView>(R.id.tv_name).text = text
                        }
                    })

        // Pull-to-refresh reloads page one; setupRefresh installs the same behavior again later in
        // initView.
        requireView().findViewById<SmartRefreshLayout>(R.id.srl_search).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                loadSearchResults()
            }
        })

        // The adapters must exist before setupInputListeners and setupLoadMore run, because both
        // call them right away.
        mGiaAdapter = DiamondSearchAdapter(R.layout.customization_diamond_item)
        mPatternAdapter = DiamondSelectAdapter(R.layout.diamond_select_item)
        requireView().findViewById<RecyclerView>(R.id.gia_search).layoutManager = LinearLayoutManager(requireContext())
        // Patterns are shown two per row; GIA results in a single column.
        requireView().findViewById<RecyclerView>(R.id.pattern_search).layoutManager = GridLayoutManager(requireContext(), 2)
        requireView().findViewById<RecyclerView>(R.id.gia_search).adapter = mGiaAdapter
        requireView().findViewById<RecyclerView>(R.id.pattern_search).adapter = mPatternAdapter

        // Focuses the input and asks for the keyboard as soon as the screen opens.
        requireView().findViewById<EditText>(R.id.search_input).isCursorVisible = true
        requireView().findViewById<EditText>(R.id.search_input).requestFocus()
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (requireView().findViewById<EditText>(R.id.search_input) != null && imm != null) {
            imm.showSoftInput(requireView().findViewById<EditText>(R.id.search_input), 0)
        }
    }

    /**
     * 按当前搜索类型重新加载第一页结果
     */
    fun loadSearchResults() {
        val editText = requireView().findViewById<EditText>(R.id.search_input)
        // Empty input only stops the spinner; whitespace-only text is not trimmed here and does
        // start a query.
        if (editText.text.toString().isNullOrEmpty()) {
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_search).finishRefresh()
            return
        }
        // Unlike the listener paths, every label other than "GIA" is treated as pattern mode here.
        when(requireView().findViewById<TextView>(R.id.tv_name).text.toString()) {
            "GIA" -> {
                // Load-more stays off while page one reloads, so it cannot run at the same time;
                // the diamond observer turns it back on.
                mGiaAdapter!!.loadMoreModule.isEnableLoadMore = false
                mViewModel.gia = editText.text.toString()
                mViewModel.diamondType = ""
                mViewModel.loadDiamondList(true)
            }

            else -> {
                // The pattern observer re-enables this once the reload answers.
                mPatternAdapter!!.loadMoreModule.isEnableLoadMore = false
                mViewModel.search(true, editText.text.toString())
            }
        }
    }

    override fun onPause() {
        super.onPause()
        TalkingDataSDK.onPageEnd(requireContext(), "搜索页面")
    }

    /**
     * setupViews comes first; the other setup steps need its adapters, drawables and popup.
     */
    override fun initView(rootView: View) {
        setupViews()
        setupInputListeners()
        observeViewModel()
        setupRefresh()
        setupLoadMore()
        setupClickListeners()
    }

    override fun layoutId(): Int {
        return R.layout.fragment_search
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
