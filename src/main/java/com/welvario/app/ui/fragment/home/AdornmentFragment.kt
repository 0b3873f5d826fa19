/*
 * Shows a two-column product grid for one category, with category tabs, a three-state price sort
 * and an attribute filter drawer. Every user choice is copied onto DiamondSearchViewModel fields,
 * and then searchRecommendations(true) asks for page one. searchRecommendations(false) fetches the
 * next page. Results come back through recommendListLiveData. There the view model's pageIndex
 * decides whether the grid is replaced or appended to, and the observer advances that index on
 * success. Filter options come back through queryAttrLiveData and are flattened into attrSections,
 * which the drawer's adapter and the selection list share. initView must set the view model's
 * category and display position before its init calls, because those calls start the first
 * requests.
 */
package com.welvario.app.ui.fragment.home

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.AttrValue
import com.welvario.app.bean.MySection
import com.welvario.app.bean.RecommendBean
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.adapter.AttrAdapter
import com.welvario.app.ui.adapter.DiamondSelectAdapter
import app.ui.bespeak.DiamondSearchViewModel
import app.util.NavigationHelper
import app.util.trackGrowingEventWithJson
import app.util.observeFresh
import org.json.JSONObject

/**
 * mViewModel is not declared here, so it comes from BaseFragment. Every request this screen makes
 * goes through it.
 */
class AdornmentFragment : BaseFragment<DiamondSearchViewModel>() {

  /**
   * Assigned in initDiamondList. initLoadMore and reloadAttrList use it, so initDiamondList has to
   * run before them.
   */
  private lateinit var mAdapter: DiamondSelectAdapter

  /**
   * Mirrors the rows in mAdapter so that item clicks can look up a product by position. It is
   * replaced when page one arrives and appended to for later pages.
   */
  private var recommendList = ArrayList<RecommendBean>()

  /**
   * Defaults to 9 when no argument is passed. initView restyles the tabs only when the id differs
   * from 9, so for 9 the ear tab's look is whatever the layout starts with.
   */
  private var categoryId = 9//9是耳环 7是项链

  //展示位
  private var displayPosition = 1

  /**
   * Cycles -1 → 0 → 1 → -1 on price taps. 0 turns the top triangle gold and 1 turns the bottom
   * triangle gold. It is copied to mViewModel.priceSort before every search that depends on it.
   */
  private var priceSort: Int = -1


  override fun layoutId(): Int {
    return R.layout.fragment_adornment
  }

  /**
   * Reads the arguments, styles the tabs, then sets up the toolbar, the empty view and the
   * tracking event. It pushes category and display position into the view model before the init
   * calls run, because initAttrFilter and initDiamondList issue their first requests at once.
   */
  override fun initView(rootView: View) {
    // With no arguments, categoryId stays 9 and displayPosition stays 1.
    arguments?.let {
      categoryId = it.getInt("prodCategoryId", 9)

      displayPosition = it.getInt("displayPosition", 1)

      // Moves the highlight off the ear tab: hides its underline, uses 14sp text, the cl_33 colour
      // and a normal typeface.
      if (categoryId != 9) {
        rootView.findViewById<TextView>(R.id.ear_line).visibility = View.GONE
        rootView.findViewById<TextView>(R.id.ear_name).textSize = 14F
        rootView.findViewById<TextView>(R.id.ear_name)
                .setTextColor(resources.getColor(R.color.cl_33))
        rootView.findViewById<TextView>(R.id.ear_name).setTypeface(null, Typeface.NORMAL)


        // Only 8 and 7 get a highlight here. Any other non-9 id leaves every tab unhighlighted.
        when (categoryId) {
          8 -> {
            rootView.findViewById<TextView>(R.id.finesse_line).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.finesse_name).textSize = 17F
            rootView.findViewById<TextView>(R.id.finesse_name)
                    .setTextColor(resources.getColor(R.color.black))
            rootView.findViewById<TextView>(R.id.finesse_name).setTypeface(null, Typeface.BOLD)
          }
          7 -> {
            rootView.findViewById<TextView>(R.id.neck_line).visibility = View.VISIBLE
            rootView.findViewById<TextView>(R.id.neck_name).textSize = 17F
            rootView.findViewById<TextView>(R.id.neck_name)
                    .setTextColor(resources.getColor(R.color.black))
            rootView.findViewById<TextView>(R.id.neck_name).setTypeface(null, Typeface.BOLD)

          }
        }
      }

    }

    rootView.findViewById<Toolbar>(R.id.toolbar).apply {
      rootView.findViewById<TextView>(R.id.toolbar_title).text = "饰品"

      inflateMenu(R.menu.shop_menu)

      // Returns true for every menu item, so all clicks are consumed. Only the shop item acts.
      setOnMenuItemClickListener {
        if (it.itemId == R.id.shop) {

          // Restarts MainActivity in a new, cleared task with extra "index" = 2, which drops this
          // screen's back stack.
          startActivity(Intent().setClass(context, MainActivity::class.java).putExtra("index", 2).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))

        }
        true
      }
    }

    // The empty view is set up once here. The list observer shows it only when page one comes back
    // empty.
    rootView.findViewById<TextView>(R.id.tv_content).text = "抱歉，未找到相关结果～"
    rootView.findViewById<ImageView>(R.id.iv_empty_icon).setImageResource(R.mipmap.search_empty_icon)

    val params = JSONObject()
    params.put("home_navigation_name", "饰品")
    trackGrowingEventWithJson("View_goodsList", params)


    // Must come before the init calls below, because loadQueryAttrs and searchRecommendations read
    // these fields.
    mViewModel.prodCategoryId = categoryId

    mViewModel.displayPosition = displayPosition

    initAttrFilter()

    initDiamondList()

    initRefresh()

    initLoadMore()

    initCategoryTabs()
  }

  /**
   * Each of the three tabs follows the same steps, and tapping the tab already selected does
   * nothing. A change clears shape, restyles the three tabs, greys the filter label and resets any
   * price sort. It then reloads the attribute options for the new category, clears the other
   * filter fields and searches page one.
   */
  private fun initCategoryTabs() {
    requireView().findViewById<ConstraintLayout>(R.id.cl_ear).setOnClickListener {
      if (categoryId != 9) {
        categoryId = 9
        mViewModel.shape = ""

        requireView().findViewById<TextView>(R.id.ear_line).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.ear_name).textSize = 17F
        requireView().findViewById<TextView>(R.id.ear_name)
                .setTextColor(resources.getColor(R.color.black))
        requireView().findViewById<TextView>(R.id.ear_name).setTypeface(null, Typeface.BOLD)

        requireView().findViewById<TextView>(R.id.neck_line).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.neck_name).textSize = 14F
        requireView().findViewById<TextView>(R.id.neck_name)
                .setTextColor(resources.getColor(R.color.cl_33))
        requireView().findViewById<TextView>(R.id.neck_name).setTypeface(null, Typeface.NORMAL)

        requireView().findViewById<TextView>(R.id.finesse_line).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.finesse_name).textSize = 14F
        requireView().findViewById<TextView>(R.id.finesse_name)
                .setTextColor(resources.getColor(R.color.cl_33))
        requireView().findViewById<TextView>(R.id.finesse_name).setTypeface(null, Typeface.NORMAL)

        //恢复所有 选项
        requireView().findViewById<TextView>(R.id.filter_name)
                .setTextColor(resources.getColor(R.color.cl_33))
        requireView().findViewById<ImageView>(R.id.filter_icon)
                .setImageResource(R.mipmap.filter_gary_icon)

        //恢复价格排序
        if (priceSort != -1) {
          priceSort = -1
          requireView().findViewById<TextView>(R.id.price_name)
                  .setTextColor(resources.getColor(R.color.cl_33))

          requireView().findViewById<ImageView>(R.id.price_icon_top)
                  .setImageResource(R.mipmap.top_triangle_black)

          requireView().findViewById<ImageView>(R.id.price_icon_bottom)
                  .setImageResource(R.mipmap.bottom_triangle_black)
        }
        // Written even when priceSort was already -1, so the view model always matches the reset
        // state.
        mViewModel.priceSort = priceSort

        mViewModel.prodCategoryId = categoryId
        // Filter options for the new category arrive through queryAttrLiveData. That observer also
        // clears selectIndexList, so drawer selections are dropped only when that response
        // succeeds.
        mViewModel.loadQueryAttrs()
        // Clears the existing list in place, where "remove all" assigns a new list.
        mViewModel.attrValueCodes.clear()
        mViewModel.auxiliaryDrill = ""
        mViewModel.searchRecommendations(true)
      }

    }

    // Same steps as the ear tab, with 7 as the target id and the neck tab highlighted.
    requireView().findViewById<ConstraintLayout>(R.id.cl_neck).setOnClickListener {
      if (categoryId != 7) {
        categoryId = 7
        mViewModel.shape = ""

        requireView().findViewById<TextView>(R.id.neck_line).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.neck_name).textSize = 17F
        requireView().findViewById<TextView>(R.id.neck_name)
                .setTextColor(resources.getColor(R.color.black))
        requireView().findViewById<TextView>(R.id.neck_name).setTypeface(null, Typeface.BOLD)

        requireView().findViewById<TextView>(R.id.finesse_line).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.finesse_name).textSize = 14F
        requireView().findViewById<TextView>(R.id.finesse_name)
                .setTextColor(resources.getColor(R.color.cl_33))
        requireView().findViewById<TextView>(R.id.finesse_name).setTypeface(null, Typeface.NORMAL)

        requireView().findViewById<TextView>(R.id.ear_line).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.ear_name).textSize = 14F
        requireView().findViewById<TextView>(R.id.ear_name)
                .setTextColor(resources.getColor(R.color.cl_33))
        requireView().findViewById<TextView>(R.id.ear_name).setTypeface(null, Typeface.NORMAL)

        //恢复所有 选项
        requireView().findViewById<TextView>(R.id.filter_name)
                .setTextColor(resources.getColor(R.color.cl_33))
        requireView().findViewById<ImageView>(R.id.filter_icon)
                .setImageResource(R.mipmap.filter_gary_icon)

        //恢复价格排序
        if (priceSort != -1) {
          priceSort = -1
          requireView().findViewById<TextView>(R.id.price_name)
                  .setTextColor(resources.getColor(R.color.cl_33))

          requireView().findViewById<ImageView>(R.id.price_icon_top)
                  .setImageResource(R.mipmap.top_triangle_black)

          requireView().findViewById<ImageView>(R.id.price_icon_bottom)
                  .setImageResource(R.mipmap.bottom_triangle_black)
        }
        mViewModel.priceSort = priceSort

        mViewModel.prodCategoryId = categoryId
        mViewModel.loadQueryAttrs()
        mViewModel.attrValueCodes.clear()
        mViewModel.auxiliaryDrill = ""
        mViewModel.searchRecommendations(true)
      }
    }

    // Same steps as the ear tab, with 8 as the target id and the finesse tab highlighted.
    requireView().findViewById<ConstraintLayout>(R.id.cl_finesse).setOnClickListener {
      if (categoryId != 8) {
        categoryId = 8
        mViewModel.shape = ""

        requireView().findViewById<TextView>(R.id.finesse_line).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.finesse_name).textSize = 17F
        requireView().findViewById<TextView>(R.id.finesse_name)
                .setTextColor(resources.getColor(R.color.black))
        requireView().findViewById<TextView>(R.id.finesse_name).setTypeface(null, Typeface.BOLD)


        requireView().findViewById<TextView>(R.id.ear_line).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.ear_name).textSize = 14F
        requireView().findViewById<TextView>(R.id.ear_name)
                .setTextColor(resources.getColor(R.color.cl_33))
        requireView().findViewById<TextView>(R.id.ear_name).setTypeface(null, Typeface.NORMAL)

        requireView().findViewById<TextView>(R.id.neck_line).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.neck_name).textSize = 14F
        requireView().findViewById<TextView>(R.id.neck_name)
                .setTextColor(resources.getColor(R.color.cl_33))
        requireView().findViewById<TextView>(R.id.neck_name).setTypeface(null, Typeface.NORMAL)


        //恢复所有 选项
        requireView().findViewById<TextView>(R.id.filter_name)
                .setTextColor(resources.getColor(R.color.cl_33))
        requireView().findViewById<ImageView>(R.id.filter_icon)
                .setImageResource(R.mipmap.filter_gary_icon)

        //恢复价格排序
        if (priceSort != -1) {
          priceSort = -1
          requireView().findViewById<TextView>(R.id.price_name)
                  .setTextColor(resources.getColor(R.color.cl_33))

          requireView().findViewById<ImageView>(R.id.price_icon_top)
                  .setImageResource(R.mipmap.top_triangle_black)

          requireView().findViewById<ImageView>(R.id.price_icon_bottom)
                  .setImageResource(R.mipmap.bottom_triangle_black)
        }
        mViewModel.priceSort = priceSort

        mViewModel.prodCategoryId = categoryId
        mViewModel.loadQueryAttrs()
        mViewModel.attrValueCodes.clear()
        mViewModel.auxiliaryDrill = ""
        mViewModel.searchRecommendations(true)
      }
    }


    //排序。初始 是 非常规
    requireView().findViewById<ConstraintLayout>(R.id.cl_price).setOnClickListener {
      // Example: the first tap sets 0 with a gold top icon, the second sets 1 with a gold bottom
      // icon, and the third returns to -1 with both icons black and grey text.
      when (priceSort) {
        -1 -> {
          priceSort = 0

          requireView().findViewById<TextView>(R.id.price_name)
                  .setTextColor(resources.getColor(R.color.cl_d3b5a6))

          requireView().findViewById<ImageView>(R.id.price_icon_top)
                  .setImageResource(R.mipmap.top_triangle_gold)

          requireView().findViewById<ImageView>(R.id.price_icon_bottom)
                  .setImageResource(R.mipmap.bottom_triangle_black)
        }
        0 -> {
          priceSort = 1

          requireView().findViewById<TextView>(R.id.price_name)
                  .setTextColor(resources.getColor(R.color.cl_d3b5a6))

          requireView().findViewById<ImageView>(R.id.price_icon_top)
                  .setImageResource(R.mipmap.top_triangle_black)

          requireView().findViewById<ImageView>(R.id.price_icon_bottom)
                  .setImageResource(R.mipmap.bottom_triangle_gold)
        }
        else -> {
          priceSort = -1

          requireView().findViewById<TextView>(R.id.price_name)
                  .setTextColor(resources.getColor(R.color.cl_33))

          requireView().findViewById<ImageView>(R.id.price_icon_top)
                  .setImageResource(R.mipmap.top_triangle_black)

          requireView().findViewById<ImageView>(R.id.price_icon_bottom)
                  .setImageResource(R.mipmap.bottom_triangle_black)
        }
      }
      // Every tap restarts at page one. Unlike filter changes, no loading dialog is shown here.
      mViewModel.priceSort = priceSort
      mViewModel.searchRecommendations(true)
    }

    requireView().findViewById<ConstraintLayout>(R.id.cl_filter).setOnClickListener {
      requireView().findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.END)
    }

    // Acts only when something is selected. It clears isSelect on every value row, not just the
    // listed positions, so no stale highlight remains. It then resets the label and all three
    // view-model filter fields and searches page one.
    requireView().findViewById<TextView>(R.id.filter_removeAll).setOnClickListener {
      if (selectIndexList.size > 0) {
        selectIndexList.clear()

        attrSections.forEach {
          if (!it.isHeader) {
            (it.`object` as AttrValue).isSelect = false
          }
        }
        mAttrAdapter.notifyDataSetChanged()

        requireView().findViewById<TextView>(R.id.filter_name)
                .setTextColor(resources.getColor(R.color.cl_33))
        requireView().findViewById<ImageView>(R.id.filter_icon)
                .setImageResource(R.mipmap.filter_gary_icon)
        mViewModel.attrValueCodes = ArrayList()
        mViewModel.shape = ""
        mViewModel.auxiliaryDrill = ""
        showLoadingDialog()
        mViewModel.searchRecommendations(true)
      }
    }

    // Only closes the drawer, because each item tap has already started its own search.
    requireView().findViewById<TextView>(R.id.filter_confirm).setOnClickListener {
      requireView().findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.END)
    }
  }


  /**
   * Builds the filter drawer as a three-column grid over attrSections, which holds header rows and
   * value rows. An item tap updates the selection, recomputes the query fields from the whole
   * selection and searches page one.
   */
  private fun initAttrFilter() {
    requireView().findViewById<RecyclerView>(R.id.rv_filter).apply {
      layoutManager =
              GridLayoutManager(context, 3)
      mAttrAdapter = AttrAdapter(
              R.layout.attr_item,
              R.layout.attr_item_item, attrSections
      )
      adapter = mAttrAdapter
      // At most one value per attrName stays selected. Tapping a selected value deselects it.
      // Tapping a new value replaces any selected value from the same attribute, or is added when
      // there is none.
      mAttrAdapter.setOnItemClickListener { adapter, view, position ->
        if (!attrSections[position].isHeader) {

          var lastItem = attrSections[position].`object` as AttrValue

          if (selectIndexList.contains(position)) {
            selectIndexList.remove(position)
            lastItem.isSelect = !lastItem.isSelect
          } else {
            if (selectIndexList.size == 0) {
              selectIndexList.add(position)
              lastItem.isSelect = !lastItem.isSelect
            } else {
              // Example: position 4 (attrName A) is selected and position 6 (also A) is tapped.
              // The iterator finds 4, removes it, inserts 6, then turns 4 off and 6 on, and
              // sameCateCount becomes 1.
              var sameCateCount = 0
              selectIndexList.listIterator().let {
                while (it.hasNext()) {
                  val index = it.next()
                  val item = attrSections[index].`object` as AttrValue
                  if (item.attrName == lastItem.attrName) {
                    it.remove()
                    it.add(position)
                    item.isSelect = !item.isSelect
                    lastItem.isSelect = !lastItem.isSelect
                    sameCateCount++
                  }
                }
              }
              // No selected value shares this attrName, so the tap simply adds the position.
              if (sameCateCount == 0) {
                selectIndexList.add(position)
                lastItem.isSelect = !lastItem.isSelect
              }

            }
          }


          mAttrAdapter.notifyDataSetChanged()
        }


        // Rebuilt from the whole selection on every click, including header clicks, which skip the
        // toggle above but still resubmit the current selection.
        var attrValueCodes = ArrayList<String>()
        var shapeCode = ""
        var auxiliaryDrill = ""

        if (selectIndexList.size > 0) {
          requireView().findViewById<TextView>(R.id.filter_name)
                  .setTextColor(resources.getColor(R.color.cl_d3b5a6))

          requireView().findViewById<ImageView>(R.id.filter_icon)
                  .setImageResource(R.mipmap.filter_gold_icon)

          // Routes each selected value by its attrCode. A code containing "AuxiliaryDrill" goes to
          // auxiliaryDrill, one containing "DiamondsShape" goes to shape, and all others join
          // attrValueCodes. A later match overwrites an earlier one for the two single-value
          // fields.
          selectIndexList.forEach {
            val valueItem = attrSections[it].`object` as (AttrValue)
            if (valueItem.attrCode.contains("AuxiliaryDrill")) {
              auxiliaryDrill = valueItem.code
            } else if (valueItem.attrCode.contains("DiamondsShape")) {
              shapeCode = valueItem.code
            } else {
              attrValueCodes.add(valueItem.code)
            }
          }

        } else {
          requireView().findViewById<TextView>(R.id.filter_name)
                  .setTextColor(resources.getColor(R.color.cl_33))

          requireView().findViewById<ImageView>(R.id.filter_icon)
                  .setImageResource(R.mipmap.filter_gary_icon)
        }

        mViewModel.attrValueCodes = attrValueCodes
        mViewModel.shape = shapeCode
        mViewModel.auxiliaryDrill = auxiliaryDrill
        showLoadingDialog()

        mViewModel.searchRecommendations(true)
      }
    }

    // Starts the first attribute request before observing. The observer rebuilds the sections on
    // code "00000" with data, leaves them unchanged when data is null, and shows msg as a toast
    // otherwise.
    mViewModel.loadQueryAttrs()
    mViewModel.queryAttrLiveData.observe(viewLifecycleOwner, Observer {
      if (it.code == "00000") {
        if (it.data != null) {
          attrSections.clear()
          // Positions in selectIndexList index into attrSections, so they must be cleared whenever
          // the sections are rebuilt.
          selectIndexList.clear()

          for (i in it.data!!) {
            // Each attribute becomes a header row named by attrName, followed by its value rows.
            attrSections.add(MySection(true, i.attrName))
            // An attribute with a null attrValueList gets a header and no rows, not even the extra
            // option.
            i.attrValueList?.let {
              for (attrItem in it) {
                // The click handler groups by attrName and routes by attrCode, so every value row
                // is stamped with its parent's values.
                attrItem.attrName = i.attrName
                attrItem.attrCode = i.attrCode
                attrSections.add(MySection(false, attrItem))
              }

              // An extra option labelled "不限" is appended to each attribute's group and carries
              // the group's attrName and attrCode. Selecting it counts as that group's one
              // selected value.
              val notLimitAttr = AttrValue("", "不限", i.attrName, i.attrCode, false)

              attrSections.add(MySection(false, notLimitAttr))
            }

          }
          mAttrAdapter.notifyDataSetChanged()
        }
      } else {
        showToast(it.msg)
      }
    })
  }

  /**
   * Assigned in initAttrFilter. The "remove all" handler in initCategoryTabs uses it too, so
   * initAttrFilter must run first.
   */
  private lateinit var mAttrAdapter: AttrAdapter

  /**
   * The same list instance is handed to AttrAdapter and mutated in place before each notify, so it
   * must not be reassigned.
   */
  private val attrSections = ArrayList<MySection>()

  //筛选
  private val selectIndexList = ArrayList<Int>()

  /**
   * Sets up the product grid, makes the first page request with the loading dialog shown, and
   * observes results. Item clicks open the detail screen with the product's attribute selections.
   */
  private fun initDiamondList() {
    requireView().findViewById<RecyclerView>(R.id.rv_adornment).apply {
      layoutManager =
              GridLayoutManager(context, 2)

      mAdapter = DiamondSelectAdapter(R.layout.diamond_select_item)

      adapter = mAdapter
    }

    showLoadingDialog()

    mViewModel.priceSort = priceSort
    mViewModel.searchRecommendations(true)

    mViewModel.recommendListLiveData.observeFresh(viewLifecycleOwner, Observer {
      // Runs for success and failure alike. It closes the dialog, re-enables load-more
      // (reloadAttrList disables it during a pull refresh) and ends the refresh animation.
      dismissLoadingDialog()
      mAdapter.loadMoreModule.isEnableLoadMore = true

      requireView().findViewById<SmartRefreshLayout>(R.id.srl_adornment).finishRefresh()

      if (it.code == "00000") {
        // The page counter is read before this observer advances it, so 1 means this response is
        // the first page. The list then scrolls back to the top.
        if (mViewModel.pageIndex == 1) {
          requireView().findViewById<RecyclerView>(R.id.rv_adornment).smoothScrollToPosition(0)

          if (it.data != null && it.data.size > 0) {
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_adornment).visibility =
                    View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tv_line).visibility = View.VISIBLE
            mAdapter.setList(it.data)
            recommendList = it.data
          } else {
            requireView().findViewById<SmartRefreshLayout>(R.id.srl_adornment).visibility =
                    View.GONE
            requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_line).visibility = View.GONE
          }

        } else {
          // A null page after the first is added as an empty one and ends loading below.
          mAdapter.addData(it.data ?: ArrayList())
          recommendList.addAll(it.data ?: ArrayList())

        }

        // An empty or null page marks the end of loading. Otherwise the page completes load-more
        // so the next page can be fetched.
        if (it.data == null || it.data.size <= 0) {
          mAdapter.loadMoreModule.loadMoreEnd()
        } else {
          mAdapter.loadMoreModule.loadMoreComplete()
          mAdapter.loadMoreModule.checkDisableLoadMoreIfNotFullPage()
        }


        // Advanced only on success, so after a failed page the next request uses the same index.
        mViewModel.pageIndex += 1
      } else {
        // Marks load-more as failed and shows the server's msg as a toast.
        mAdapter.loadMoreModule.loadMoreFail()
        showToast(it.msg)
      }
    })

    // Looks products up in recommendList by adapter position, so the two must hold the same rows.
    // The SKU attributes become an attrCode → attrValueCode map passed as "selectMap" inside
    // "codeBundle", and a null prodSkuAttrMap gives an empty map.
    mAdapter.setOnItemClickListener { adapter, view, position ->

      val bundle = Bundle()
      val params = HashMap<String, String>()
      if (recommendList[position].prodSkuAttrMap != null) {
        for (i in recommendList[position].prodSkuAttrMap) {
          params.put(i.attrCode, i.attrValueCode)
        }
      }
      bundle.putSerializable("selectMap", params)
      NavigationHelper.navigateAction(NavigationHelper.getNavController(this), R.id.action_to_GeneralDetailFragment, Bundle().apply {
        putInt("prodId", recommendList[position].id)
        putInt("categoryId", recommendList[position].categoryId)
        putBundle("codeBundle", bundle)
      })
    }

  }

  /**
   * Each load-more trigger asks for the next page through searchRecommendations(false). Auto-load
   * is on, and a partly filled page can still trigger it, although the observer may turn it off
   * through checkDisableLoadMoreIfNotFullPage.
   */
  private fun initLoadMore() {


    mAdapter.loadMoreModule.setOnLoadMoreListener {
      mViewModel.searchRecommendations(false)
    }

    mAdapter.loadMoreModule.isAutoLoadMore = true
    mAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
  }

  /**
   * A pull to refresh reloads only the product list.
   */
  private fun initRefresh() {

    requireView().findViewById<SmartRefreshLayout>(R.id.srl_adornment).setOnRefreshListener {
      reloadAttrList()
    }
  }
  /**
   * Turns off load-more first so a load-more cannot run alongside the page-one request. The list
   * observer turns it back on when any response arrives. Attribute options are not requested again
   * here.
   */
  private fun reloadAttrList() {
    mAdapter.loadMoreModule.isEnableLoadMore = false
    mViewModel.searchRecommendations(true)
  }
}
