/*
 * Shows a two-column grid of rings for one category, with price sorting, an attribute filter in an
 * end-side drawer, pull-to-refresh and paged loading. The male and female tabs switch that
 * category between 5 and 4. initView reads the arguments, copies the category and display position
 * into the DiamondSearchViewModel, then sets up the filter list, ring list, refresh and load-more
 * in that order. Every search goes through searchRecommendations, and one observer on
 * recommendListLiveData renders its results. Filter state lives in two structures: sectionList
 * holds the headers and values that AttrAdapter shows, and selectIndexList holds the sectionList
 * positions currently chosen, so both must be cleared together whenever the sections are rebuilt.
 */
package com.welvario.app.ui.fragment.home

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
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
 * Each state change below writes the view model's query fields (priceSort, prodCategoryId,
 * attrValueCodes, auxiliaryDrill) before calling searchRecommendations.
 */
class TwainRingFragment : BaseFragment<DiamondSearchViewModel>(){

    /**
     * Resolves a tapped grid position to a product, so it is replaced on a first page and appended
     * on later pages to keep the same order as the adapter's rows.
     */
    private var recommendList=ArrayList<RecommendBean>()

    /**
     * attrAdapter is created in initAttrFilter and diamondAdapter in initRingList, so initLoadMore
     * and the click handlers only work after those two have run, as initView orders them.
     */
    private lateinit var attrAdapter : AttrAdapter
    private lateinit var diamondAdapter : DiamondSelectAdapter

    /**
     * Missing arguments leave it at 5; the tab handlers only ever switch it between 5 and 4.
     */
    private var prodCategoryId=5    //4-女戒 5_男戒
    private var displayPosition=1
    /**
     * Cycled by the price header through -1, 0, 1 and back to -1, and copied into priceSort before
     * each search.
     */
    private var priceOrder=-1

    /**
     * Positions in selectIndexList index into this list, so they are valid only for its current
     * contents.
     */
    private val sectionList=ArrayList<MySection>()
    /**
     * Holds at most one position per attrName, because the item click handler replaces a position
     * with the same attrName instead of adding a second one.
     */
    private val selectIndexList=ArrayList<Int>()

    override fun layoutId(): Int {
        return R.layout.fragment_twain_ring
    }

    override fun initView(rootView: View) {
        val bundle = arguments
        bundle?.let {
            // Without arguments, the field defaults of 5 and 1 stay in place.
            prodCategoryId=it.getInt("prodCategoryId",5)
            displayPosition=it.getInt("displayPosition",1)

            // Only category 4 restyles the tabs here; for 5 the tabs keep the styling the layout
            // gives them.
            if(prodCategoryId==4){
                view?.findViewById<TextView>(R.id.female_line)?.visibility=View.VISIBLE
                view?.findViewById<TextView>(R.id.female_name)?.textSize=17f
                view?.findViewById<TextView>(R.id.female_name)?.setTextColor(resources.getColor(R.color.black))
                view?.findViewById<TextView>(R.id.female_name)?.setTypeface(null,Typeface.BOLD)

                view?.findViewById<TextView>(R.id.male_line)?.visibility=View.GONE
                view?.findViewById<TextView>(R.id.male_name)?.textSize=14f
                view?.findViewById<TextView>(R.id.male_name)?.setTextColor(resources.getColor(R.color.cl_33))
                view?.findViewById<TextView>(R.id.male_name)?.setTypeface(null,Typeface.NORMAL)
            }
        }

        var toolbar=view?.findViewById<Toolbar>(R.id.toolbar)
        var toolbarTitle=view?.findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle?.text="对戒"
        toolbar?.inflateMenu(R.menu.shop_menu)
        // The listener keeps the toolbar for its context and the fragment to start the activity
        // from.
        toolbar?.setOnMenuItemClickListener(ShopMenuItemListener(toolbar,this))

        // Text and icon of the empty view that the ring observer shows when a first page comes
        // back empty.
        view?.findViewById<TextView>(R.id.tv_content)?.text="抱歉，未找到相关结果～"
        view?.findViewById<ImageView>(R.id.iv_empty_icon)?.setImageResource(R.mipmap.search_empty_icon)

        var eventJson = JSONObject()
        eventJson.put("home_navigation_name", "对戒")
        trackGrowingEventWithJson("View_goodsList", eventJson)

        //获取属性标签
        mViewModel?.prodCategoryId = prodCategoryId
        // Set before initAttrFilter and initRingList, which issue the first attribute load and the
        // first search.
        mViewModel?.displayPosition = displayPosition
        initAttrFilter()

        //初始化数据
        initRingList()
        //刷新
        initRefresh()
        //添加上拉组件
        initLoadMore()

        initClickListeners()

    }

    private fun initClickListeners(){
        //男戒
        view?.findViewById<ConstraintLayout>(R.id.ll_male)?.setOnClickListener {
            // Tapping the already active male tab does nothing; otherwise the tabs, filter button
            // and price sort are reset before a new query.
            if(prodCategoryId!=5){
                prodCategoryId=5
                view?.findViewById<TextView>(R.id.male_line)?.visibility=View.VISIBLE
                view?.findViewById<TextView>(R.id.male_name)?.textSize=17f
                view?.findViewById<TextView>(R.id.male_name)?.setTextColor(resources.getColor(R.color.black))
                view?.findViewById<TextView>(R.id.male_name)?.setTypeface(null,Typeface.BOLD)

                view?.findViewById<TextView>(R.id.female_line)?.visibility=View.GONE
                view?.findViewById<TextView>(R.id.female_name)?.textSize=14f
                view?.findViewById<TextView>(R.id.female_name)?.setTextColor(resources.getColor(R.color.cl_33))
                view?.findViewById<TextView>(R.id.female_name)?.setTypeface(null,Typeface.NORMAL)

                //重置筛选按钮与价格排序
                view?.findViewById<TextView>(R.id.filter_name)?.setTextColor(resources.getColor(R.color.cl_33))
                view?.findViewById<ImageView>(R.id.filter_icon)?.setImageResource(R.mipmap.filter_gary_icon)

                // The price header is restyled only when a sort was active.
                if(priceOrder!=-1){
                    priceOrder=-1
                    view?.findViewById<TextView>(R.id.price_name)?.setTextColor(resources.getColor(R.color.cl_33))
                    view?.findViewById<ImageView>(R.id.price_icon_top)?.setImageResource(R.mipmap.top_triangle_black)
                    view?.findViewById<ImageView>(R.id.price_icon_bottom)?.setImageResource(R.mipmap.bottom_triangle_black)
                }

                mViewModel?.priceSort = priceOrder
                mViewModel?.prodCategoryId = prodCategoryId
                // The new attribute groups arrive in the observer in initAttrFilter, which
                // rebuilds sectionList and clears selectIndexList; the codes are cleared here so
                // the query matches that empty selection.
                mViewModel?.loadQueryAttrs()
                mViewModel?.attrValueCodes?.clear()
                mViewModel?.auxiliaryDrill = ""
                // true is passed for every new query, and false only from load-more.
                mViewModel?.searchRecommendations(true)
            }
        }
        //女戒
        view?.findViewById<ConstraintLayout>(R.id.ll_female)?.setOnClickListener {
            // Acts only when the male category is active; the steps mirror the male handler with 4
            // instead of 5.
            if(prodCategoryId==5){
                prodCategoryId=4
                view?.findViewById<TextView>(R.id.female_line)?.visibility=View.VISIBLE
                view?.findViewById<TextView>(R.id.female_name)?.textSize=17f
                view?.findViewById<TextView>(R.id.female_name)?.setTextColor(resources.getColor(R.color.black))
                view?.findViewById<TextView>(R.id.female_name)?.setTypeface(null,Typeface.BOLD)

                view?.findViewById<TextView>(R.id.male_line)?.visibility=View.GONE
                view?.findViewById<TextView>(R.id.male_name)?.textSize=14f
                view?.findViewById<TextView>(R.id.male_name)?.setTextColor(resources.getColor(R.color.cl_33))
                view?.findViewById<TextView>(R.id.male_name)?.setTypeface(null,Typeface.NORMAL)

                //重置筛选按钮与价格排序
                view?.findViewById<TextView>(R.id.filter_name)?.setTextColor(resources.getColor(R.color.cl_33))
                view?.findViewById<ImageView>(R.id.filter_icon)?.setImageResource(R.mipmap.filter_gary_icon)

                if(priceOrder!=-1){
                    priceOrder=-1
                    view?.findViewById<TextView>(R.id.price_name)?.setTextColor(resources.getColor(R.color.cl_33))
                    view?.findViewById<ImageView>(R.id.price_icon_top)?.setImageResource(R.mipmap.top_triangle_black)
                    view?.findViewById<ImageView>(R.id.price_icon_bottom)?.setImageResource(R.mipmap.bottom_triangle_black)
                }

                mViewModel?.priceSort = priceOrder
                mViewModel?.prodCategoryId = prodCategoryId
                mViewModel?.loadQueryAttrs()
                mViewModel?.attrValueCodes?.clear()
                mViewModel?.auxiliaryDrill = ""
                mViewModel?.searchRecommendations(true)
            }
        }
        //价格排序触发
        view?.findViewById<ConstraintLayout>(R.id.cl_price)?.setOnClickListener {
            // Worked cycle: from -1 a tap gives 0 with the top triangle gold, the next gives 1
            // with the bottom triangle gold, and a third returns to -1 with both black.
            when(priceOrder){
                -1->{
                    priceOrder=0
                    view?.findViewById<TextView>(R.id.price_name)?.setTextColor(resources.getColor(R.color.cl_d3b5a6))
                    view?.findViewById<ImageView>(R.id.price_icon_top)?.setImageResource(R.mipmap.top_triangle_gold)
                    view?.findViewById<ImageView>(R.id.price_icon_bottom)?.setImageResource(R.mipmap.bottom_triangle_black)
                }
                0->{
                    priceOrder=1
                    view?.findViewById<TextView>(R.id.price_name)?.setTextColor(resources.getColor(R.color.cl_d3b5a6))
                    view?.findViewById<ImageView>(R.id.price_icon_top)?.setImageResource(R.mipmap.top_triangle_black)
                    view?.findViewById<ImageView>(R.id.price_icon_bottom)?.setImageResource(R.mipmap.bottom_triangle_gold)
                }
                else->{
                    priceOrder=-1
                    view?.findViewById<TextView>(R.id.price_name)?.setTextColor(resources.getColor(R.color.cl_33))
                    view?.findViewById<ImageView>(R.id.price_icon_top)?.setImageResource(R.mipmap.top_triangle_black)
                    view?.findViewById<ImageView>(R.id.price_icon_bottom)?.setImageResource(R.mipmap.bottom_triangle_black)
                }
            }

            //刷新商品列表
            mViewModel?.priceSort = priceOrder
            // Filter selections are kept; only the sort changes.
            mViewModel?.searchRecommendations(true)
        }

        //打开筛选框
        view?.findViewById<ConstraintLayout>(R.id.cl_filter)?.setOnClickListener {
            view?.findViewById<DrawerLayout>(R.id.drawerLayout)?.openDrawer(Gravity.END)
        }
        //重置
        view?.findViewById<TextView>(R.id.filter_removeAll)?.setOnClickListener {
            // Does nothing when no value is chosen. Otherwise it unmarks every value, because the
            // selected flags live on the AttrValue objects the adapter draws, then searches with
            // no attribute codes and no drill code.
            if(selectIndexList.size>0){
                //清空选择
                selectIndexList.clear()
                sectionList.forEach {
                    if(!it.isHeader){
                        val attrValue=it.`object` as AttrValue
                        attrValue.isSelect=false
                    }
                }
                attrAdapter.notifyDataSetChanged()
                //还原按钮
                view?.findViewById<TextView>(R.id.filter_name)?.setTextColor(resources.getColor(R.color.cl_33))
                view?.findViewById<ImageView>(R.id.filter_icon)?.setImageResource(R.mipmap.filter_gary_icon)
                //刷新
                mViewModel?.attrValueCodes = ArrayList()
                mViewModel?.auxiliaryDrill = ""
                showLoadingDialog()
                mViewModel?.searchRecommendations(true)
            }
        }
        //确认
        view?.findViewById<TextView>(R.id.filter_confirm)?.setOnClickListener {
            // Only closes the drawer, since every tag tap has already run applyFilter.
            view?.findViewById<DrawerLayout>(R.id.drawerLayout)?.closeDrawer(Gravity.END)
        }
    }

    //根据已选属性刷新商品
    private fun applyFilter(){
        // Builds the query from selectIndexList in selection order. Example: with positions [3, 9]
        // where 9 belongs to AuxiliaryDrill, attrValueCodes holds only position 3's code and
        // auxiliaryDrill gets position 9's code. If several drill values were chosen, the last one
        // would win.
        var attrCodeList=ArrayList<String>()
        var drillCode=""

        // The filter button turns gold while any value is chosen.
        if(selectIndexList.size>0){
            //按钮变色
            view?.findViewById<TextView>(R.id.filter_name)?.setTextColor(resources.getColor(R.color.cl_d3b5a6))
            view?.findViewById<ImageView>(R.id.filter_icon)?.setImageResource(R.mipmap.filter_gold_icon)
            //遍历
            selectIndexList.forEach {
                val attrValue=sectionList[it].`object` as AttrValue
                if(attrValue.attrCode=="AuxiliaryDrill"){
                    drillCode=attrValue.code
                }else{
                    attrCodeList.add(attrValue.code)
                }
            }
        }else{
            //按钮未选中
            view?.findViewById<TextView>(R.id.filter_name)?.setTextColor(resources.getColor(R.color.cl_33))
            view?.findViewById<ImageView>(R.id.filter_icon)?.setImageResource(R.mipmap.filter_gary_icon)
        }
        //刷新
        mViewModel?.attrValueCodes = attrCodeList
        mViewModel?.auxiliaryDrill = drillCode
        showLoadingDialog()
        mViewModel?.searchRecommendations(true)
    }

    //初始化筛选属性标签
    private fun initAttrFilter(){
        // Tags are laid out in three columns.
        view?.findViewById<RecyclerView>(R.id.rv_filter)?.layoutManager= GridLayoutManager(context,3)
        attrAdapter=AttrAdapter(R.layout.attr_item,R.layout.attr_item_item,sectionList)
        view?.findViewById<RecyclerView>(R.id.rv_filter)?.adapter=attrAdapter
        // Taps on header rows change no selection, but applyFilter still runs below.
        attrAdapter.setOnItemClickListener{
                _, _, position ->
            if(!sectionList[position].isHeader){
                val attrValue=sectionList[position].`object` as AttrValue
                //是否包含该index
                if(selectIndexList.contains(position)){
                    selectIndexList.remove(position)
                    attrValue.isSelect=!attrValue.isSelect
                }else{
                    if(selectIndexList.size==0){
                        //直接加入
                        selectIndexList.add(position)
                        attrValue.isSelect=!attrValue.isSelect
                    }else{
                        //检查分类是否相同
                        var index=0
                        // A list iterator lets the old position be removed and the new one added
                        // in its slot during the loop. Example: selectIndexList [4] for group A,
                        // then a tap on 6 in group A gives [6], with 4 unmarked and 6 marked.
                        // index counts replacements.
                        val iterator=selectIndexList.listIterator()
                        while (iterator.hasNext()){
                            val parentIndex=iterator.next()
                            val parentItem=sectionList[parentIndex].`object` as AttrValue
                            if(parentItem.attrName==attrValue.attrName){
                                //替换该标签
                                iterator.remove()
                                iterator.add(position)
                                // parentItem was selected, so this flip unmarks it.
                                parentItem.isSelect=!parentItem.isSelect
                                attrValue.isSelect=!attrValue.isSelect
                                index++
                            }
                        }
                        // No chosen value shares this attrName, so it is added as a new group's
                        // choice.
                        if(index==0){
                            //若新分类，不能替换任何原有标签，那么直接添加本次选中
                            selectIndexList.add(position)
                            attrValue.isSelect=!attrValue.isSelect  //选中
                        }
                    }
                }
                //刷新
                attrAdapter.notifyDataSetChanged()
            }

            //刷新商品展示
            applyFilter()
        }

        //获取属性标签
        mViewModel?.loadQueryAttrs()
        mViewModel?.queryAttrLiveData?.observe(viewLifecycleOwner, Observer {
            // Any other code shows the message and leaves the current sections and selection as
            // they are.
            if (it.code == "00000") {
                it.data?.let {it2->
                    sectionList.clear()
                    selectIndexList.clear() //清空筛选
                    // A group with two values yields four rows: its header, the two values, then
                    // the extra entry. A group with a null attrValueList yields only its header.
                    it2.forEach {it3->
                        sectionList.add(MySection(true,it3.attrName))
                        it3.attrValueList?.let { it4 ->
                            it4.forEach { it5 ->
                                it5.attrName=it3.attrName
                                // Copying the group's name and code onto each value lets the click
                                // handler compare attrName and lets applyFilter check attrCode.
                                it5.attrCode=it3.attrCode
                                sectionList.add(MySection(false,it5))
                            }
                            //增加是否限制
                            val attrValue=AttrValue("","不限",it3.attrName,it3.attrCode,false)
                            sectionList.add(MySection(false,attrValue))
                        }
                    }
                    attrAdapter.notifyDataSetChanged()
                }
            }else{
                showToast(it.msg)
            }
        })
    }

    private fun initRingList(){
        view?.findViewById<RecyclerView>(R.id.rv_ring)?.layoutManager=GridLayoutManager(context,2)
        diamondAdapter=DiamondSelectAdapter(R.layout.diamond_select_item)
        view?.findViewById<RecyclerView>(R.id.rv_ring)?.adapter=diamondAdapter

        // The loading dialog is dismissed by the observer on any response.
        showLoadingDialog()
        mViewModel?.priceSort = priceOrder
        mViewModel?.searchRecommendations(true)
        //观察获取到的戒指列表
        mViewModel?.recommendListLiveData?.observeFresh(viewLifecycleOwner, Observer {
            dismissLoadingDialog()
            // Re-enables the load-more that resetLoadMore turns off during a pull refresh.
            diamondAdapter.loadMoreModule.isEnableLoadMore=true
            view?.findViewById<SmartRefreshLayout>(R.id.swipeLayout)?.finishRefresh()
            if(it.code== "00000"){
                // When pageIndex is 1 at delivery, the response replaces the grid and scrolls back
                // to the top. Any other page is appended.
                if(mViewModel?.pageIndex==1){
                    view?.findViewById<RecyclerView>(R.id.rv_ring)?.smoothScrollToPosition(0)

                    // An empty or null first page swaps the list for the empty view.
                    if(it.data!=null&&it.data.size>0){
                        view?.findViewById<SmartRefreshLayout>(R.id.swipeLayout)?.visibility=View.VISIBLE
                        view?.findViewById<LinearLayout>(R.id.ll_empty_view)?.visibility=View.GONE
                        view?.findViewById<TextView>(R.id.tv_line)?.visibility=View.VISIBLE

                        diamondAdapter.setList(it.data)
                        recommendList=it.data
                    }else{
                        view?.findViewById<SmartRefreshLayout>(R.id.swipeLayout)?.visibility=View.GONE
                        view?.findViewById<LinearLayout>(R.id.ll_empty_view)?.visibility=View.VISIBLE
                        view?.findViewById<TextView>(R.id.tv_line)?.visibility=View.GONE
                    }
                }else{
                    it.data?.let { page -> diamondAdapter.addData(page) }
                    it.data?.let { page -> recommendList.addAll(page) }   //为了点击事件
                }

                // Example: a successful empty page ends load-more, while a successful page with
                // null data counts as complete.
                if (it.data!=null && it.data.size<=0)
                    diamondAdapter.loadMoreModule?.loadMoreEnd()
                else
                    diamondAdapter.loadMoreModule?.loadMoreComplete()

                // Advanced after every successful response, including empty ones; a failure leaves
                // it unchanged.
                mViewModel?.let { it1 ->
                    it1.pageIndex = it1.pageIndex+1
                }
            }else{
                diamondAdapter.loadMoreModule?.loadMoreFail()
                showToast(it.msg)
            }
        })
        //点击事件
        diamondAdapter.setOnItemClickListener{ _,_,position->
            val bundle= Bundle()
            val selectMap=HashMap<String,String>()
            recommendList[position].prodSkuAttrMap?.forEach {
                selectMap.put(it.attrCode,it.attrValueCode)
            }
            bundle.putSerializable("selectMap",selectMap)
            NavigationHelper.navigateAction(NavigationHelper.nav(this@TwainRingFragment), R.id.action_to_GeneralDetailFragment, bundleOf("prodId" to recommendList[position].id,
                "categoryId" to recommendList[position].categoryId,"codeBundle" to bundle))
        }
    }

    //初始化上拉组件
    private fun initLoadMore() {
        // Load-more asks for the next page by passing false.
        diamondAdapter.loadMoreModule.setOnLoadMoreListener {
            mViewModel?.searchRecommendations(false)
        }
        // Loads automatically near the end, even when the first page does not fill the screen.
        diamondAdapter.loadMoreModule?.isAutoLoadMore=true //自动加载更多
        diamondAdapter.loadMoreModule?.isEnableLoadMoreIfNotFullPage=true
    }
    //下拉刷新时重置
    private fun resetLoadMore(){
        //刷新期间关闭加载更多
        diamondAdapter.loadMoreModule?.isEnableLoadMore=false
        //重新开始
        mViewModel?.searchRecommendations(true)
    }

    //刷新
    private fun initRefresh() {
        // A pull refresh turns load-more off and restarts from a first page; the ring observer
        // re-enables it and calls finishRefresh.
        view?.findViewById<SmartRefreshLayout>(R.id.swipeLayout)?.setOnRefreshListener{
            resetLoadMore()
        }
    }

    /**
     * Handles the toolbar menu inflated in initView. It keeps the toolbar for its context and the
     * fragment to start the activity from.
     */
    class ShopMenuItemListener(private val toolbar: Toolbar,private val fragment: TwainRingFragment): Toolbar.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            when(item!!.itemId){
                R.id.shop->{
                    // The two flags clear the current task and start MainActivity as the root of a
                    // new one, with index 2 passed as an extra.
                    fragment.startActivity(Intent().setClass(toolbar.context, MainActivity::class.java)
                        .putExtra("index", 2)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    )

                }
            }

            // Returns true for any item, so every menu click counts as handled.
            return true
        }
    }
}
