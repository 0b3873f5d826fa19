/*
 * Shows a paged list of replies addressed to the user, with pull-to-refresh, load-more and a tap
 * that opens the community detail screen. initView asks the view model for the first page, wires
 * the RecyclerView and adapter, then observes replyToMeLiveData. Each result either replaces the
 * list (when replyPage is 1) or appends to it, and then advances replyPage. Refresh and load-more
 * both call loadRepliesToMe, with true for a fresh load and false for the next page. replyToMeList
 * mirrors the adapter's rows so that a click position can be turned into a feed id.
 */
package com.welvario.app.ui.fragment.find

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.ReplyToMeBean
import com.welvario.app.ui.adapter.NewsAdapter
import app.community.viewmodel.CommunityViewModel
import app.util.NavigationHelper
import app.util.observeFresh
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

class NewsFragment : BaseFragment<CommunityViewModel>() {

    //评论数据源对象
    private lateinit var newsAdapter : NewsAdapter
    /**
     * Holds the rows shown in the adapter. On a non-empty first page it is replaced by the
     * response list itself, and later pages are appended, so item-click positions index into it.
     */
    private var replyToMeList = ArrayList<ReplyToMeBean>()

    override fun layoutId(): Int {
        return R.layout.fragment_news
    }

    override fun initView(rootView: View) {
        requireView().findViewById<Toolbar>(R.id.toolbar)
        requireView().findViewById<TextView>(R.id.toolbar_title).text = "收到的消息"

        //无数据时展示UI
        requireView().findViewById<TextView>(R.id.tv_content).text = "暂无消息"
        requireView().findViewById<ImageView>(R.id.iv_empty_icon).setImageResource(R.mipmap.shop_empty_icon)

        //加载回复我的数据
        mViewModel.loadRepliesToMe(true)

        //初始化适配器
        val replyListView = requireView().findViewById<RecyclerView>(R.id.rv_news)
        replyListView.layoutManager = LinearLayoutManager(context)
        newsAdapter = NewsAdapter(R.layout.news_item)
        requireView().findViewById<RecyclerView>(R.id.rv_news).adapter = newsAdapter

        setupRefresh()
        setupLoadMore()

        //监听回复我的列表
        mViewModel.replyToMeLiveData.observeFresh(viewLifecycleOwner, object : Observer<BaseResultData<ArrayList<ReplyToMeBean>>> {
            override fun onChanged(it: BaseResultData<ArrayList<ReplyToMeBean>>) {
                (requireView().findViewById<SmartRefreshLayout>(R.id.srl_news)).finishRefresh()
                // refreshList turns load-more off while a refresh is pending, so every result,
                // whether success or failure, turns it back on.
                newsAdapter.loadMoreModule.isEnableLoadMore = true

                if (it.code == "00000" && it.data != null) {
                    // Page 1 replaces the list and later pages append to it. replyPage is
                    // incremented after each success below, so even an empty first page moves it
                    // to 2.
                    if (mViewModel.replyPage == 1) {
                        //暂无数据展示
                        if (it.data!!.size > 0) {
                            requireView().findViewById<SmartRefreshLayout>(R.id.srl_news).visibility = View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.GONE
                            newsAdapter.setList(it.data!!)
                            replyToMeList = it.data!!
                        }else {
                            requireView().findViewById<SmartRefreshLayout>(R.id.srl_news).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.ll_empty_view).visibility = View.VISIBLE
                        }
                    } else {
                        newsAdapter.addData(it.data!!)
                        replyToMeList.addAll(it.data!!)
                    }

                    // Only an empty page ends paging; any non-empty page, even one with 3 items,
                    // allows another load. The next request then returns 0 items, which calls
                    // loadMoreEnd.
                    if (it.data!!.size <=0){
                        //没有更多数据，使用默认参数结束加载更多
                        newsAdapter.loadMoreModule.loadMoreEnd()
                    }else {
                        newsAdapter.loadMoreModule.loadMoreComplete()
                    }

                    mViewModel.replyPage ++
                }else {
                    // A code other than "00000", or null data, shows the load-more failure state
                    // and toasts the message. replyPage is not advanced, so a retry asks for the
                    // same page.
                    newsAdapter.loadMoreModule.loadMoreFail()
                    showToast(it.msg)
                }
            }
        })

        newsAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val controller: NavController = NavigationHelper.navController(this@NewsFragment)
                val bundle = Bundle()
                // position indexes replyToMeList, so that list must stay in step with the
                // adapter's data. feedBaseId travels to the detail destination under the key
                // "feedId".
                bundle.putInt("feedId", replyToMeList[position].feedBaseId)
                NavigationHelper.navigateTo(controller, R.id.action_to_CommunityDetailFragment, bundle)
            }
        })
    }

    /**
     * 为列表设置下拉刷新
     */
    private fun setupRefresh() {
        (requireView().findViewById<SmartRefreshLayout>(R.id.srl_news)).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                refreshList()
            }
        })
    }

    /**
     * 刷新列表数据
     */
    private fun refreshList(){
        // Load-more is switched back on in the replyToMeLiveData observer once the refreshed
        // result arrives.
        newsAdapter.loadMoreModule.isEnableLoadMore = false
        mViewModel.loadRepliesToMe(true)
    }

    /**
     * 为列表设置加载更多
     */
    private fun setupLoadMore() {
        newsAdapter.loadMoreModule.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                mViewModel.loadRepliesToMe(false)
            }
        })
        // Loads the next page on reaching the list end, even when the current rows do not fill the
        // screen.
        newsAdapter.loadMoreModule.isAutoLoadMore = true
        newsAdapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
