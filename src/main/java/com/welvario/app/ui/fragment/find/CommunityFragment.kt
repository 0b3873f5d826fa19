/*
 * Shows the community feed as a two-column staggered grid with an optional banner header, and
 * handles pull-to-refresh, paging, like toggling and navigation to detail, publish and news
 * screens. initView builds the list first, then observes the view model's feed, banner and reply
 * results. feedList mirrors the adapter's data and is the list that item clicks and like updates
 * index into. The fragment also listens on EventBus for a refresh request and adds each visit's
 * on-screen time to a stored running total.
 */
package com.welvario.app.ui.fragment.find

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.growingio.android.sdk.autoburry.VdsAgent
import com.growingio.android.sdk.instrumentation.Instrumented
import com.tendcloud.tenddata.TalkingDataSDK
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.BannerBean
import com.welvario.app.bean.FeedDetailBean
import com.welvario.app.ui.adapter.AdvertisementAdapter
import com.welvario.app.ui.adapter.CommunityAdapter
import app.community.viewmodel.CommunityViewModel
import app.config.DiamondConfig
import app.util.DateUtils
import app.util.NavigationHelper
import app.util.TheiaStorage
import app.util.initOneClickLogin
import app.util.jumpByBanner
import app.util.observeFresh
import app.util.trackGrowingEventWithJson

import kotlinx.android.synthetic.main.fragment_community.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class CommunityFragment : BaseFragment<CommunityViewModel>() {


    private lateinit var bannerAdapter: AdvertisementAdapter

    private lateinit var adapter: CommunityAdapter

    /**
     * Set from the "isFromDetail" argument; when true the toolbar is shown and the back-to-top and
     * publish buttons are hidden.
     */
    private var fromDetail = false
    /**
     * Becomes true only when a non-empty banner list arrives; it tells like clicks that the header
     * takes adapter position 0.
     */
    private var hasBanner = false
    private var resumeTime = 0L
    private var pauseTime = 0L

    /**
     * Replaced by the first page's list and extended by later pages, so its indices match the
     * adapter's feed rows.
     */
    private var feedList = ArrayList<FeedDetailBean>()

    /**
     * Feed index of the post whose like was last tapped; it stays -1 until a like is tapped and is
     * read when the reply result comes back.
     */
    private var clickedIndex = -1

    override fun layoutId(): Int {
        return R.layout.fragment_community
    }

    /**
     * Called from the banner observer, so it runs only after setupFeedList has created adapter; it
     * also creates bannerAdapter, which is lateinit until then.
     */
    private fun setupBanner() {
        val headView: View =
            layoutInflater.inflate(R.layout.item_banner, rl_find, false)
        adapter.addHeaderView(headView)
        val rvBanner: RecyclerView = headView.findViewById(R.id.rv_banner)
        rvBanner.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        bannerAdapter = AdvertisementAdapter(R.layout.advertisement_item)
        bannerAdapter.setHasStableIds(true)
        rvBanner.adapter = bannerAdapter
        bannerAdapter.setOnItemClickListener { _, _, position ->
            val bean: BannerBean = bannerAdapter.data[position]
            // A banner is opened only when its URL, name and route code are all present; otherwise
            // the tap does nothing.
            if (bean.jumpUrl != null && bean.name != null && bean.routeCode != null) {
                jumpByBanner(this, bean.jumpUrl, bean.name, bean.routeCode)
            }
        }
    }


    private fun setupFeedList() {


        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        // With gap handling off the grid does not rearrange items by itself;
        // StaggeredScrollListener recomputes the span assignments on each scroll state change.
        layoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE


        rl_find.layoutManager = layoutManager
        rl_find.setHasFixedSize(true)
        rl_find.itemAnimator = null
        rl_find.addOnScrollListener(StaggeredScrollListener(layoutManager))
        adapter = CommunityAdapter(R.layout.item_community)
        rl_find.adapter = adapter



        setupRefresh()
        setupLoadMore()

        showLoadingDialog()
        // Starts the first-page load behind a loading dialog; the dialog is dismissed by the feed
        // observer in initView.
        mViewModel.loadCommunity(true)
        adapter.setOnItemClickListener { _, _, position ->


            //Growing
            val feedKey = "postID"
            val json = JSONObject()
            json.put(feedKey, feedList[position].id)
            trackGrowingEventWithJson("find_click_post", json)

            // The post id from feedList at the tapped position is passed to the detail screen as
            // "feedId".
            val feedId: Int = feedList[position].id
            val navController = NavigationHelper.navController(this)
            NavigationHelper.navigate(navController, R.id.action_to_CommunityDetailFragment, Bundle().apply {
                this.putInt("feedId", feedId)
            })
        }

        adapter.setOnPraiseClickListener(object : CommunityAdapter.OnPraiseClickListener {
            override fun onPraiseClick(bean: FeedDetailBean, position: Int) {
                // With a banner header every feed row sits one adapter position later, so position
                // 3 maps to feedList[2].
                clickedIndex = if (hasBanner) position - 1 else position
                mViewModel.feedId = bean.id
                // An unliked post (isZan 0) sends type 2 and a liked one sends type 3; the result
                // is handled by the replyResult observer.
                if (bean.isZan == 0) {
                    mViewModel.type = 2
                } else {
                    mViewModel.type = 3
                }
                mViewModel.submitReply()
            }
        })
    }

    private fun setupLoadMore() {
        adapter.loadMoreModule.setOnLoadMoreListener {
            mViewModel.loadCommunity(false)
        }
        adapter.loadMoreModule.isEnableLoadMore = true
        // enableLoadMoreEndClick lets the end-of-list footer take clicks.
        adapter.loadMoreModule.enableLoadMoreEndClick = true
    }

    private fun setupRefresh() {
        //下拉刷新
        srl_find.setOnRefreshListener {
            requestFeeds()
        }

    }



    private fun requestFeeds() {
        mViewModel.loadCommunity(true)
    }


    override fun initView(rootView: View) {

        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)


        arguments?.let {
            fromDetail = it.getBoolean("isFromDetail",false)
        }
        if (fromDetail) {
            include_tool.visibility = View.VISIBLE
            go_top.visibility = View.GONE
            toolbar_title.text = "热门评论"
            iv_publish.visibility = View.GONE
        } else {
            include_tool.visibility = View.GONE
            go_top.visibility = View.VISIBLE
            // The exposure event is sent once and the flag is cleared, so later views send nothing
            // until the flag is set again.
            if (DiamondConfig.enableShare) {
                TalkingDataSDK.onEvent(requireContext(), "发现-曝光", 0.0, null)
                DiamondConfig.enableShare = false
            }
        }

        go_top.setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View) {
                VdsAgent.onClick(this, v)
                rl_find.smoothScrollToPosition(0)
            }
        })


        // The code is set before loadBanners so that the banner request uses it.
        mViewModel.code = "feed"
        mViewModel.loadBanners()
        // Must run before the observers below fire, because setupBanner and the feed observer use
        // adapter, which is created here.
        setupFeedList()


        mViewModel.communityLiveData.observeFresh(viewLifecycleOwner, Observer {


            dismissLoadingDialog()
            srl_find.finishRefresh()
            val data = it.data
            // Only the "00000" code with non-null data counts as success; any other result marks
            // load-more as failed and shows the message.
            if (it.code == "00000" && data != null) {
                iv_new_red.visibility = if (data.messageNum > 0) View.VISIBLE else View.GONE
                val temp = data.feedDetailResponses
                if (temp != null) {
                    // Page 1 replaces the list, or hides the refresh layout if it is empty; later
                    // pages append. An empty page ends load-more, and every non-null page
                    // increments communityPage.
                    if (mViewModel.communityPage == 1) {
                        if (temp.size > 0) {
                            srl_find.visibility = View.VISIBLE
                            feedList = temp
                            adapter.setList(feedList)
                        } else {
                            srl_find.visibility = View.GONE
                        }
                    } else {
                        feedList.addAll(temp)
                        adapter.setList(feedList)
                    }

                    if (temp.size <= 0) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.loadMoreModule.loadMoreComplete()
                    }

                    mViewModel.communityPage++
                }
            } else {
                adapter.loadMoreModule.loadMoreFail()
                // Codes "-2" and "-1" clear the stored token and start one-click login before the
                // message is shown.
                if ("-2" == it.code || "-1" == it.code) {
                    TheiaStorage.setToken("")
                    initOneClickLogin(requireContext())
                }
                showToast(it.msg)

            }
        })


        /**
         * 广告位
         */
        mViewModel.bannerResult.observeFresh(viewLifecycleOwner, Observer {
            if (it.code == "00000") {
                val data = it.data
                if (data != null) {
                    if (data.size > 0) {
                        hasBanner = true
                        setupBanner()
                        bannerAdapter.setList(data)
                    }
                }
            } else {
                showToast(it.msg)
            }
        })

        /**
         * 点赞接口
         */
        mViewModel.replyResult.observe(viewLifecycleOwner, Observer {
            if (it.code == "00000") {
                val data = it.data
                if (data != null) {
                    // A reply of "true" changes nothing; any other value is parsed as the new like
                    // count, e.g. "5" on an unliked post sets zanNum 5 and isZan 1.
                    if (data != "true") {
                        val dataBean = feedList[clickedIndex]
                        dataBean.zanNum = data.toInt()
                        dataBean.isZan = if (dataBean.isZan == 1) 0 else 1
                        adapter.notifyDataSetChanged()
                    }
                }
            } else {
                showToast(it.msg)
            }
        })




        iv_publish.setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View) {
                VdsAgent.onClick(this, v)
                NavigationHelper.navigate(NavigationHelper.navController(this@CommunityFragment), R.id.action_to_PublishFragment)
            }
        })

        iv_find_news.setOnClickListener(object : View.OnClickListener {
            @Instrumented
            override fun onClick(v: View) {
                VdsAgent.onClick(this, v)
                iv_new_red.visibility = View.GONE
                NavigationHelper.navigate(NavigationHelper.navController(this@CommunityFragment), R.id.action_to_NewsFragment)
            }
        })

    }



    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in initView, which is guarded so that a recreated view does
        // not register twice.
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(message: String) {
        // Only this message reloads the first page, and only while the feed is shown (resumed): a
        // feed shown again loads its first page in initView. Other strings are ignored.
        if (message == "refreshCommunityData" && isResumed) {
            mViewModel.loadCommunity(true)
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    //最近一次停留的时长
    override fun onPause() {
        super.onPause()
        pauseTime = DateUtils.currentMillis()
        // Adds this visit's time to the stored total, e.g. resumed at 1000 and paused at 4000 adds
        // 3000.
        TheiaStorage.setBrowseTimeFlag(TheiaStorage.getBrowseTimeFlag() + pauseTime - resumeTime);
    }

    override fun onResume() {
        super.onResume()
        resumeTime = DateUtils.currentMillis()
    }

}
