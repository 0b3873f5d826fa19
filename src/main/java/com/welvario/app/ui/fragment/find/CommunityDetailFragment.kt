/*
 * Shows one community feed post: a square banner of its video and images with page dots, the
 * author, the text, any linked ring customization, the praise state and a threaded reply list.
 * initView reads feedId from the arguments and asks CommunityViewModel for the detail and the
 * replies. Three LiveData observers then fill the views. Praises, comments and replies all go
 * through the same submitReply call, with the view model's type, replyId and parentGradeId fields
 * set beforehand. A global-layout listener watches the window's visible height to move the reply
 * bar above the soft keyboard and swap the praise row for a send button.
 */
package com.welvario.app.ui.fragment.find

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import xyz.doikki.videoplayer.util.PlayerUtils
import com.sackcentury.shinebuttonlib.ShineButton
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.CustomizationBean
import com.welvario.app.bean.FeedDetailBean
import com.welvario.app.bean.ReplyBean
import com.welvario.app.ui.adapter.CommunityBannerAdapter
import com.welvario.app.ui.adapter.ReplyAdapter
import app.config.DiamondConfig
import app.community.viewmodel.CommunityViewModel
import com.welvario.app.ui.fragment.mine.GlideImageLoader
import app.coupon.dialog.ShareDialog
import app.util.NavigationHelper
import app.util.ScreenUtils
import app.util.toggleKeyboard
import com.lxj.xpopup.XPopup
import org.greenrobot.eventbus.EventBus

class CommunityDetailFragment : BaseFragment<CommunityViewModel>() {
    /**
     * Created in initBannerView; the lifecycle callbacks and page listener read its videoView.
     */
    private lateinit var bannerAdapter: CommunityBannerAdapter
    private lateinit var replyAdapter: ReplyAdapter
    /**
     * Assigned only by the detail observer, so click handlers check isInitialized before reading
     * its id.
     */
    private lateinit var detailData: FeedDetailBean
    /**
     * True once updateBanner has put a video URL at index 0 of imageUrls; gates pause and resume
     * calls on the adapter's video view.
     */
    private var hasVideo: Boolean = false
    //false当前评论的是该条feed信息，true为回复其他reply
    private var replying: Boolean = false

    /**
     * Taken from the "feedId" argument; reused to reload replies and to build the share link.
     */
    private var feedId: Int = 0
    /**
     * Last page selected in the banner; video resumes in onResume only when this is 0, because the
     * video is always the first page.
     */
    private var currentPage: Int = 0
    /**
     * 0 means not praised and 1 means praised; picks type 2 or 3 for the praise request and is
     * flipped by each praise result.
     */
    private var praiseStatus = 0
    /**
     * Cached once by registerKeyboardListener so the keyboard listener keeps changing the
     * bottomMargin of the same object.
     */
    private var replyLayoutParams: LinearLayout.LayoutParams? = null
    /**
     * Last keyboard height measured, in pixels without the status bar; the listener only acts when
     * a new measure differs from it.
     */
    private var keyboardHeight = 0
    private var customization: CustomizationBean? = null

    private var replyNum = 0
    /**
     * Filled from the linked diamond and passed as "DiamondsShape" when opening the customization
     * detail.
     */
    private var diamondShape = ""
    /**
     * Value code of the first ring attribute whose code contains "Material"; passed as "Material"
     * in the navigation bundle.
     */
    private var materialCode = ""
    /**
     * Banner sources in page order: the video, if any, then the images.
     */
    private var imageUrls = ArrayList<String>()
    private var replies = ArrayList<ReplyBean>()
    /**
     * One indicator per banner page; index i matches page i in imageUrls.
     */
    private val dotViews = ArrayList<ImageView>()
    /**
     * Ids of replies the user expanded, so a later reload of the list can keep them expanded.
     */
    private var expandedReplyIds = ArrayList<Int>()

    /**
     * Keeps the reply bar above the soft keyboard and switches the bar between input mode and
     * praise mode.
     */
    private val keyboardListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        private val rect = Rect()

        // Any exception, for example when requireView fails after the view is gone, is caught and
        // ignored.
        override fun onGlobalLayout() {
            try {
                // 获取 decorView 可视区域，根据区域高度，跟屏幕高度，计算出差值从而判断键盘的显示或隐藏状态
                requireActivity().window.decorView.getWindowVisibleDisplayFrame(rect)
                // The part of the root view not inside the visible frame. Example: a root height
                // of 2400 and a visible frame of 1500 give 900.
                val heightDiff =
                    requireActivity().window.decorView.rootView.height - (rect.bottom - rect.top)

                // Removes the status bar from the difference. Example: 900 minus an 80 px status
                // bar gives 820; with the keyboard closed this comes to about 0.
                val recHeight = heightDiff - ScreenUtils.getStatusBarHeight(requireContext())
                // More than 200 px of hidden height is treated as the keyboard being open; smaller
                // values count as closed.
                val className = recHeight > 200
                // Only a change in height does any work, so repeated layout passes at the same
                // height do nothing.
                if (recHeight != keyboardHeight) {
                    keyboardHeight = recHeight
                    //设置新的高度
                    if (replyLayoutParams != null) {
                        //根据键盘是否显示切换评论点赞布局
                        if (className) {
                            //如果键盘显示
                            if (!replying) {
                                // Only the plain comment hint is set here; when replying, the "回复
                                // name" hint set by the reply click stays in place.
                                requireView().findViewById<EditText>(R.id.reply_input).hint = "我来说两句…"
                                requireView().findViewById<EditText>(R.id.reply_input).isCursorVisible = true
                            }
                            requireView().findViewById<TextView>(R.id.tv_send_reply).visibility = View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.ll_discuss_praise).visibility = View.GONE
                            // Lifts the bar by exactly the keyboard height, e.g. 820 px in the
                            // example above.
                            replyLayoutParams!!.bottomMargin = keyboardHeight
                        } else {
                            requireView().findViewById<EditText>(R.id.reply_input).hint = "说点什么吧…"
                            requireView().findViewById<EditText>(R.id.reply_input).isCursorVisible = false
                            requireView().findViewById<TextView>(R.id.tv_send_reply).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.ll_discuss_praise).visibility = View.VISIBLE
                            replyLayoutParams!!.bottomMargin = 0
                        }
                        requireView().findViewById<LinearLayout>(R.id.ll_reply).layoutParams = replyLayoutParams
                    }
                    // The listener is removed and then added again through
                    // registerKeyboardListener, which also caches the layout params if they are
                    // still null.
                    requireView().findViewById<LinearLayout>(R.id.ll_reply)
                        .viewTreeObserver.removeOnGlobalLayoutListener(this)
                    registerKeyboardListener()
                }

            } catch (e: Exception) {
            }
        }
    }

    /**
     * Loading starts only when arguments exist. Observers are attached with viewLifecycleOwner, so
     * results are only delivered while the view is active.
     */
    override fun initView(rootView: View) {
        if (arguments != null) {
            feedId = arguments!!.getInt("feedId")
            mViewModel.feedId = feedId
            mViewModel.loadFeedDetail()
            mViewModel.loadReplies()
        }

        observeViewModel()
        initBannerView()
        setupReplyList()
        setupClickListeners()
    }

    /**
     * Releases the banner's video player when the fragment itself is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (bannerAdapter.videoView != null) {
            bannerAdapter.videoView.release()
        }
    }

    /**
     * Stops keyboard tracking and pauses any video while the fragment is not in front.
     */
    override fun onPause() {
        requireView().findViewById<LinearLayout>(R.id.ll_reply)
            .viewTreeObserver.removeOnGlobalLayoutListener(keyboardListener)
        if (bannerAdapter.videoView != null && hasVideo) {
            bannerAdapter.videoView.pause()
        }
        super.onPause()
    }

    /**
     * Restarts keyboard tracking; video resumes only if page 0, the video page, is showing.
     */
    override fun onResume() {
        registerKeyboardListener()
        if (bannerAdapter.videoView != null && hasVideo && currentPage == 0) {
            bannerAdapter.videoView.resume()
        }
        super.onResume()
    }

    /**
     * Sets the banner height to the display width, which makes it square, then attaches the
     * adapter and a page listener that updates the dots and plays the video only on page 0.
     */
    private fun initBannerView() {
        val layoutParams = requireView().findViewById<ViewPager>(R.id.banner_viewpager).layoutParams
        val wm = PlayerUtils.getWindowManager(context)
        val display = wm.defaultDisplay
        layoutParams.height = display.width
        requireView().findViewById<ViewPager>(R.id.banner_viewpager).layoutParams = layoutParams
        bannerAdapter = CommunityBannerAdapter(requireContext())
        requireView().findViewById<ViewPager>(R.id.banner_viewpager).adapter = bannerAdapter
        requireView().findViewById<ViewPager>(R.id.banner_viewpager).currentItem = 0
        requireView().findViewById<ViewPager>(R.id.banner_viewpager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(p0: Int) {
                }

                override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
                }

                // The page index is stored as the pager's tag. p0 modulo imageUrls.size picks the
                // dot to highlight, and leaving page 0 pauses the video.
                override fun onPageSelected(p0: Int) {
                    requireView().findViewById<ViewPager>(R.id.banner_viewpager).tag = p0
                    highlightDot(p0 % imageUrls.size)
                    currentPage = p0
                    if (hasVideo) {
                        val videoView = bannerAdapter.videoView
                        if (p0 != 0) {
                            videoView.pause()
                        } else {
                            videoView.resume()
                        }
                    }
                }
            })
        bannerAdapter.setViewListener(object : CommunityBannerAdapter.OnImageViewClickListener {
            // Video entries (".mp4") open nothing. For an image, the viewer gets only the images,
            // so the position is mapped again. Example: for [a.mp4, b.jpg, c.jpg], tapping
            // position 2 gives the list [b, c] and index 1.
            override fun onImageClick(pos: Int, view: ImageView) {
                val s = bannerAdapter.imgUrls[pos]
                if (!s.contains(".mp4")) {
                    val imgList: MutableList<Any> = ArrayList()
                    val select = bannerAdapter.imgUrls[pos]
                    for (i in bannerAdapter.imgUrls) {
                        if (!i.contains(".mp4")) {
                            imgList.add(i)
                        }
                    }
                    var index = imgList.indexOf(select)
                    // Falls back to the first image if the selected URL is not found in the
                    // filtered list.
                    if (index == -1) index = 0
                    XPopup.Builder(requireContext())
                        .asImageViewer(view, index, imgList, null, GlideImageLoader())
                        .isShowSaveButton(false)
                        .show()
                }
            }
        })
    }

    /**
     * Wires the praise, back, share, linked-product, comment and scroll actions. Several of them
     * depend on fields that bindDetail fills.
     */
    private fun setupClickListeners() {
        requireView().findViewById<ShineButton>(R.id.praise_image).init(activity)
        // Praise and unpraise are sent through submitReply with type 2 or 3 depending on
        // praiseStatus. The replyResult observer then flips the state.
        requireView().findViewById<ShineButton>(R.id.praise_image).setOnClickListener {
            if (::detailData.isInitialized) {
                mViewModel.feedId = detailData.id
                if (praiseStatus == 0) {
                    mViewModel.type = 2
                } else {
                    mViewModel.type = 3
                }
                mViewModel.submitReply()
            }

        }
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            //返回
            NavigationHelper.findNavController(this).popBackStack()
        }
        // The share link is the distribution URL followed by "#/comment/" and the feed id.
        requireView().findViewById<ImageView>(R.id.iv_share).setOnClickListener {
            ShareDialog(
                requireActivity(), true, 0, 0, "",
                ArrayList(), DiamondConfig.getDistributionUrl() + "#/comment/" + feedId,
                "我在“示例商城”发布了一篇文章，快来瞧瞧！",
                getString(R.string.descrtition), R.mipmap.black_logo.toString()
            ).show()
        }
        // Does nothing until bindDetail has set customization. It opens the ring detail with its
        // ringId and the Material and DiamondsShape codes collected in bindDetail.
        requireView().findViewById<LinearLayout>(R.id.cl_relevance_result).setOnClickListener {
            customization?.let {
                val bundle2 = Bundle()
                val map = HashMap<String, String>()
                map["Material"] = materialCode
                map["DiamondsShape"] = diamondShape
                bundle2.putSerializable("selectMap", map)
                NavigationHelper.navigateAction(NavigationHelper.findNavController(this), R.id.action_to_DiamondPatternDetailFragment,
                    Bundle().apply {
                        putInt("prodId", it.ringId)
                        putBundle("codeBundle", bundle2)
                        putBoolean("isCustomization", false)
                    })
            }

        }
        // Focuses the input and toggles the keyboard; the keyboard listener then switches the bar
        // into input mode.
        requireView().findViewById<TextView>(R.id.tv_discuss).setOnClickListener {
            requireView().findViewById<EditText>(R.id.reply_input).isCursorVisible = true
            requireView().findViewById<EditText>(R.id.reply_input).requestFocus()
            toggleKeyboard(activity)
        }
        requireView().findViewById<LinearLayout>(R.id.ll_discuss).setOnClickListener {
            //获取rl_reply的顶部距离
            val scrollY = requireView().findViewById<RelativeLayout>(R.id.rl_reply).top
            requireView().findViewById<NestedScrollView>(R.id.scrollView).smoothScrollTo(0, scrollY)
        }
    }

    /**
     * Rebuilds imageUrls and the dot row from the detail. The banner is hidden when there is no
     * video and imgs is null. Dots are 15x15 px with a 20 px right gap, shown only for more than
     * one page, and the first dot starts black.
     */
    private fun updateBanner(bean: FeedDetailBean?) {
        imageUrls.clear()
        dotViews.clear()
        requireView().findViewById<LinearLayout>(R.id.ll_main_dot).removeAllViews()
        bean?.let {
            if (bean.video == "" && bean.imgs == null) {
                requireView().findViewById<ViewPager>(R.id.banner_viewpager).visibility = View.GONE
            } else {
                // The video is added before the images, so it is always page 0.
                if (bean.video != "") {
                    imageUrls.add(bean.video)
                    hasVideo = true
                }
                if (bean.imgs != null && bean.imgs.size > 0) {
                    imageUrls.addAll(bean.imgs)
                }
            }
            val layoutParams = LinearLayout.LayoutParams(15, 15)
            layoutParams.rightMargin = 20
            if (imageUrls.size > 1) {
                requireView().findViewById<LinearLayout>(R.id.ll_main_dot).visibility =
                    View.VISIBLE
                for (i in imageUrls.indices) {
                    val image = ImageView(context)
                    image.layoutParams = layoutParams
                    if (i == 0) {
                        image.setImageResource(R.drawable.radiu_black)
                    } else {
                        image.setImageResource(R.drawable.radiu_gray)
                    }
                    dotViews.add(image)
                    requireView().findViewById<LinearLayout>(R.id.ll_main_dot).addView(image)
                }
            } else {
                requireView().findViewById<LinearLayout>(R.id.ll_main_dot).visibility = View.GONE
            }
            // The video thumbnail goes to the adapter along with the URL list.
            bannerAdapter.update(imageUrls, bean.videoThumb)
            bannerAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Marks the dot at position black and every other dot gray.
     */
    private fun highlightDot(position: Int) {
        for (i in dotViews.indices) {
            if (i == position) {
                dotViews[i].setImageResource(R.drawable.radiu_black)
            } else {
                dotViews[i].setImageResource(R.drawable.radiu_gray)
            }
        }
    }

    /**
     * Sets up the reply list and the input. The replying flag and the view model's replyId and
     * parentGradeId decide whether a sent text is a comment on the feed or a reply to someone.
     */
    private fun setupReplyList() {
        requireView().findViewById<RecyclerView>(R.id.srv_discuss).layoutManager =
            LinearLayoutManager(activity)
        replyAdapter = ReplyAdapter(R.layout.reply_item)
        // Stable ids let the list keep item views in place when the adapter refreshes.
        replyAdapter.setHasStableIds(true)
        requireView().findViewById<RecyclerView>(R.id.srv_discuss).adapter = replyAdapter
        // Tapping the input while it is empty goes back to commenting on the feed itself.
        requireView().findViewById<EditText>(R.id.reply_input).setOnClickListener {
            if (requireView().findViewById<EditText>(R.id.reply_input).text.toString().trim() == "") {
                replying = false
            }
        }

        // Empty or blank text only shows a toast. A send uses type 1. When not replying, replyId
        // and parentGradeId are set to 0; otherwise they keep the values set by the last reply
        // tap.
        requireView().findViewById<TextView>(R.id.tv_send_reply).setOnClickListener {
            val content = requireView().findViewById<EditText>(R.id.reply_input).text.toString()
                .trim()
            if (content != "") {
                if (!::detailData.isInitialized) return@setOnClickListener
                if (!replying) {
                    mViewModel.replyId = 0
                    mViewModel.parentGradeId = 0
                }
                mViewModel.feedId = detailData.id
                mViewModel.type = 1
                mViewModel.content = content
                mViewModel.submitReply()
            } else {
                showToast("请先填写评论")
            }
        }

        // Tapping a reply row targets that reply. Both parentGradeId and replyId get its
        // feedReplyId, and the hint shows the name taken from the row's view.
        replyAdapter.setOnItemClickListener { adapter, _, position ->
            replying = true
            requireView().findViewById<EditText>(R.id.reply_input).isCursorVisible = true
            requireView().findViewById<EditText>(R.id.reply_input).requestFocus()
            toggleKeyboard(activity)
            val topArea = adapter.getViewByPosition(position, R.id.reply_item_name) as TextView
            requireView().findViewById<EditText>(R.id.reply_input).hint = "回复 " + topArea.text
            mViewModel.parentGradeId = replyAdapter.getItem(position).feedReplyId
            mViewModel.replyId = replyAdapter.getItem(position).feedReplyId
        }

        // A tap on a nested reply passes both ids from the adapter, so the new reply is filed
        // under the given parent.
        replyAdapter.setReplyClickListener(object : ReplyAdapter.OnReplyClickListener {
            override fun onReplyClick(position: Int, feedReplyId: Int, parentGradeId: Int, toWho: String) {
                replying = true
                requireView().findViewById<EditText>(R.id.reply_input).isCursorVisible = true
                requireView().findViewById<EditText>(R.id.reply_input).requestFocus()
                toggleKeyboard(activity)
                requireView().findViewById<EditText>(R.id.reply_input).hint = "回复 $toWho"
                mViewModel.parentGradeId = parentGradeId
                mViewModel.replyId = feedReplyId
            }
        })
        // Expands one reply in place and records its id, so the observer can restore the expanded
        // state after a reload.
        replyAdapter.setSpreadClickListener(object : ReplyAdapter.OnSpreadClickListener {
            override fun onSpreadClick(position: Int) {
                replies[position].isSpread = true
                expandedReplyIds.add(replies[position].feedReplyId) //记录已展开的回复，重新加载时保持展开
                replyAdapter.notifyItemChanged(position)
            }
        })
    }

    /**
     * Three observers. The detail observer fills the header and banner, the list observer fills
     * the replies, and the result observer handles both comment and praise responses.
     */
    private fun observeViewModel() {
        mViewModel.feedDetailLiveData.observe(viewLifecycleOwner, Observer {
            // Only a code of "00000" with non-null data updates the screen; anything else shows
            // msg as a toast.
            if (it.code == "00000" && (it.data != null)) {
                detailData = it.data!!
                praiseStatus = detailData.isZan
                replyNum = detailData.replyNum
                requireView().findViewById<TextView>(R.id.discuss_num).text =
                    if (replyNum == 0) "评论" else replyNum.toString()
                updateBanner(it.data)
                bindDetail(it.data)
            } else {
                showToast(it.msg)
            }
        })
        // A list result of "00000" with one or more items shows the list and the end marker. With
        // no items it shows the empty view instead.
        mViewModel.replyListLiveData.observe(viewLifecycleOwner, Observer {
            if (it.code == "00000") {
                if (it.data != null && it.data!!.size > 0) {
                    requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.ll_end).visibility = View.VISIBLE
                    replies = it.data!!
                    for (k in replies.indices) {
                        // Only the final item gets isLastOne; each reload recomputes isSpread from
                        // expandedReplyIds.
                        replies[k].isLastOne = k == replies.size - 1
                        if (expandedReplyIds != null) {
                            replies[k].isSpread = expandedReplyIds.contains(replies[k].feedReplyId) //每次重新加载判断一下是否列表已展开
                        }
                    }
                    replyAdapter.setList(replies)
                } else {
                    requireView().findViewById<LinearLayout>(R.id.ll_empty).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.ll_end).visibility = View.GONE

                }
            } else {
                showToast(it.msg)
            }
        })
        // replying is cleared on every result, so the next send goes to the feed unless a reply is
        // tapped again.
        mViewModel.replyResult.observe(viewLifecycleOwner, Observer {
            replying = false
            if (it.code == "00000") {
                if (it.data != null) {
                    //判断点赞还是评论
                    if (it.data == "true") {
                        //评论或回复
                        requireView().findViewById<EditText>(R.id.reply_input).setText("")
                        requireView().findViewById<EditText>(R.id.reply_input).hint = "说点什么吧…"
                        mViewModel.feedId = feedId
                        mViewModel.loadReplies()
                        replyNum++
                        requireView().findViewById<TextView>(R.id.discuss_num).text =
                            replyNum.toString()
                    } else {
                        // Posts "refreshCommunityData" on the default EventBus after a praise
                        // change.
                        EventBus.getDefault().post("refreshCommunityData")
                        if (praiseStatus == 0) {
                            praiseStatus = 1
                            requireView().findViewById<ImageView>(R.id.temp_img).visibility =
                                View.GONE
                            requireView().findViewById<ShineButton>(R.id.praise_image)
                                .isChecked = true
                        } else {
                            praiseStatus = 0
                            requireView().findViewById<ImageView>(R.id.temp_img).visibility =
                                View.VISIBLE
                            requireView().findViewById<ShineButton>(R.id.praise_image)
                                .isChecked = false
                        }
                        // Example: data "5" shows 5; data "0" shows the "点赞" label.
                        if (it.data!!.toInt() > 0) {
                            requireView().findViewById<TextView>(R.id.tv_zan).text = it.data
                        } else {
                            requireView().findViewById<TextView>(R.id.tv_zan).text = "点赞"
                        }
                    }
                }
            } else {
                showToast(it.msg)
            }
        })
    }

    /**
     * Fills the author, time, title, content, linked customization and praise state from the
     * detail; does nothing for null.
     */
    private fun bindDetail(bean: FeedDetailBean?) {
        if (bean == null) return
        bean.userInfoBase?.let { info ->
            Glide.with(this)
                .load(bean.userInfoBase.icon)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(requireView().findViewById<ImageView>(R.id.iv_header))
            // An empty username falls back to the phone number.
            if (bean.userInfoBase.username != "") {
                requireView().findViewById<TextView>(R.id.tv_name).text =
                    bean.userInfoBase.username
            } else {
                requireView().findViewById<TextView>(R.id.tv_name).text = bean.userInfoBase.phone
            }
        }
        requireView().findViewById<TextView>(R.id.community_item_time).text = "发布于" + bean.time
        // The title view is made visible only for a non-empty title.
        if (bean.msgTitle != null && bean.msgTitle != "") {
            requireView().findViewById<TextView>(R.id.community_item_title).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.community_item_title).text =
                bean.msgTitle.trim()
        }
        if (bean.msgContent != null && bean.msgContent != "") {
            requireView().findViewById<TextView>(R.id.community_item_content).text =
                bean.msgContent.trim()
        }
        // Stored so the linked-product click can read ringId; the product card is shown only when
        // it is non-null.
        customization = bean.customizationCartInfo
        customization?.let {
            requireView().findViewById<LinearLayout>(R.id.cl_relevance_result).visibility =
                View.VISIBLE
            Glide.with(this).load(it.mainImg).into(requireView().findViewById<ImageView>(R.id.relevance_goods_icon))
            val diamond = it.diamond
            // A null diamond shows "暂未选定钻石". Otherwise diamondShape is stored for navigation and
            // the diamond's fields are joined with spaces.
            if (diamond != null) {
                diamondShape = diamond.shape
                requireView().findViewById<TextView>(R.id.tv_diamond_param).text = "钻石: " + diamond.shapeName +
                        " " + diamond.weight +
                        "克拉 " + diamond.color +
                        " " + diamond.clarity +
                        " " + diamond.cutGrade +
                        " " + diamond.polish +
                        " " + diamond.symmetry +
                        " " + diamond.fluorescenceIntensity
            } else {
                requireView().findViewById<TextView>(R.id.tv_diamond_param).text =
                    "暂未选定钻石"
            }
            var attr = ""
            // Takes the first attribute whose code contains "Material" and stops there; the label
            // text becomes the SKU name.
            if (it.ringInfo.attrJsonArray != null) {
                for (attrBean in it.ringInfo.attrMapList) {
                    if(attrBean.attrCode.contains("Material")){
                        materialCode = attrBean.attrValueCode
                        break
                    }
                }

                attr = it.ringInfo.skuName
            }
            // The ring name, when present, goes in front, e.g. ringName "A" and SKU "B" give "戒托:
            // A B".
            if (it.ringName != null) {
                attr = "${it.ringName} $attr"
            }
            requireView().findViewById<TextView>(R.id.tv_pattern_param).text =
                "戒托: $attr"
        }
        // The praise icon and temp_img always show opposite states: when praised, the checked
        // ShineButton shows and temp_img is hidden.
        praiseStatus = bean.isZan
        if (praiseStatus == 1) {
            requireView().findViewById<ImageView>(R.id.temp_img).visibility = View.GONE
            requireView().findViewById<ShineButton>(R.id.praise_image).isChecked = true
        } else {
            requireView().findViewById<ImageView>(R.id.temp_img).visibility = View.VISIBLE
            requireView().findViewById<ShineButton>(R.id.praise_image).isChecked = false
        }
        if (bean.zanNum > 0) {
            requireView().findViewById<TextView>(R.id.tv_zan).text = bean.zanNum.toString()
        } else {
            requireView().findViewById<TextView>(R.id.tv_zan).text = "点赞"
        }
    }

    override fun layoutId(): Int {
        return R.layout.fragment_community_detail
    }

    /**
     * The layout params are cached on first call only. Later calls just attach the listener again,
     * and onPause removes it.
     */
    private fun registerKeyboardListener() {
        if (replyLayoutParams == null) {
            replyLayoutParams =
                requireView().findViewById<LinearLayout>(R.id.ll_reply).layoutParams as LinearLayout.LayoutParams
                    ?: LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ScreenUtils.dp2px(requireContext(), 68)
                    )
        }
        requireView().findViewById<LinearLayout>(R.id.ll_reply)
            .viewTreeObserver.addOnGlobalLayoutListener(keyboardListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
