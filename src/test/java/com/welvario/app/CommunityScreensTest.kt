/*
 * Exercises the community tab's feed, a single post's detail and the list of replies addressed to
 * the user, against a backend whose stored feeds, replies and recorded requests the tests read and
 * change. community() opens the main activity on tab index 1 and waits for a known post. openPost
 * builds on it: it scrolls the feed to the post, taps it and waits until the current fragment is a
 * CommunityDetailFragment. Several tests set up ordering races, such as a banner that arrives
 * after the feed or a refresh answered after the post screen is left. Each race is judged by the
 * feed holding every post id exactly once. Requests are counted before an action so that a wait
 * can tell a new request from an earlier one.
 */
package com.welvario.app

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backend.BackendServer
import backend.Feed
import backend.FeedReply
import com.chad.library.adapter.base.BaseQuickAdapter
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.adapter.CommunityAdapter
import com.welvario.app.ui.fragment.find.CommunityDetailFragment
import com.welvario.app.ui.fragment.find.CommunityFragment
import com.welvario.app.ui.fragment.find.NewsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The community's own screens: the replies to me, and a post with its replies, reply box and like. */
class CommunityScreensTest : AppTest(loggedIn = true) {
    private fun community(): MainActivity {
        val main = mainScreen(Intent().putExtra("index", 1))
        assertTrue(shows(main, "终于戴上了他求婚的戒指"))
        return main
    }


    /** The post [title] opened from the community feed. */
    private fun openPost(title: String): Pair<MainActivity, CommunityDetailFragment> {
        // Builds on community(), so the feed and its known first post are already loaded before
        // the scroll.
        val main = community()
        val feed = main.findViewById<RecyclerView>(R.id.rl_find)
        val adapter = feed.adapter as CommunityAdapter
        // The feed adapter can carry a banner header, so headerLayoutCount is added to turn a data
        // index into an adapter position; without it the scroll would fall one row short per
        // header.
        feed.scrollToPosition(adapter.headerLayoutCount + adapter.data.indexOfFirst { it.msgTitle == title })
        runFrames()
        tap(row(main, title)!!)
        // The detail fragment appears only after navigation settles, so frames are run until
        // current() reports it.
        assertTrue(idleUntil { runFrames(1); current(main) is CommunityDetailFragment })
        // The publish line is built from the stored feed's own time, so the check follows whatever
        // the fixture holds.
        assertTrue(shows(main, "发布于" + BackendServer.state.feeds.first { it.msgTitle == title }.time))
        return main to current(main) as CommunityDetailFragment
    }

    /** The texts of each data row of [list], scrolled into view one by one. */
    private fun rows(list: RecyclerView): List<List<String>> = (list.adapter as BaseQuickAdapter<*, *>).data.indices.map {
        // Each row is scrolled to before its holder is read, since an off-screen row has no holder
        // and the !! would throw.
        list.scrollToPosition(it)
        runFrames()
        visibleTexts(list.findViewHolderForAdapterPosition(it)!!.itemView)
    }

    @Test
    fun aBannerAnsweringAfterTheFeedKeepsEachPostInItsRow() {
        // Failing the banner request first lets the feed load without a header; clearing the
        // failure and calling loadBanners afterwards makes the banner arrive last.
        BackendServer.failing.add("adfront/queryAdList")
        val main = community()
        val find = current(main)!!.childFragmentManager.fragments.filterIsInstance<CommunityFragment>().single()
        val feed = main.findViewById<RecyclerView>(R.id.rl_find)
        BackendServer.failing.clear()
        find.mViewModel.loadBanners()
        // Once the header is inserted, the video post's title must still appear exactly once, so
        // no row was duplicated or pushed out of place by the insert.
        assertTrue(idleUntil { runFrames(1); (feed.adapter as CommunityAdapter).headerLayoutCount == 1 })
        assertTrue(shows(main, "终于戴上了他求婚的戒指"))
        assertEquals(1, visibleTexts(feed).count { it == "钻石保养小贴士" })
    }

    @Test
    fun backFromAPostTheFeedShowsEachPostOnceUnderOneBanner() {
        val main = community()
        assertTrue("the banner shows", idleUntil { runFrames(1); (main.findViewById<RecyclerView>(R.id.rl_find).adapter as CommunityAdapter).headerLayoutCount == 1 })
        tap(row(main, "终于戴上了他求婚的戒指")!!)
        assertTrue(idleUntil { runFrames(1); current(main) is CommunityDetailFragment })
        // Counting feed requests before going back lets the wait below see the reload that
        // returning to the feed triggers.
        val loads = BackendServer.requests("feedfront/queryFeedList").size
        main.onBackPressed()
        assertTrue(idleUntil { runFrames(1); BackendServer.requests("feedfront/queryFeedList").size > loads })
        awaitRequests()
        val adapter = main.findViewById<RecyclerView>(R.id.rl_find).adapter as CommunityAdapter
        assertTrue(idleUntil { runFrames(1); adapter.data.isNotEmpty() })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.srl_find).visibility)
        // Sorted id lists compare as multisets: a post listed twice fails while order is ignored;
        // a header layout with one child rules out a second banner.
        assertEquals(BackendServer.state.feeds.map { it.id }.sorted(), adapter.data.map { it.id }.sorted())
        assertEquals(1, adapter.headerLayout!!.childCount)
    }

    @Test
    fun backFromLikingAPostBeforeTheFeedsRefreshIsAnsweredTheFeedListsEachPostOnce() {
        val (main, detail) = openPost("对戒刻字求建议")
        detail.requireView().findViewById<View>(R.id.praise_image).performClick()
        // The like is answered, but its answer (which posts the refresh) waits on the main looper.
        while (BackendServer.requests("feedfront/replyFeed").isEmpty()) Thread.sleep(10)
        awaitRequests()
        // send() is called only after going back, so whatever holdRequests keeps back lands once
        // the feed screen is showing again.
        val send = holdRequests()
        assertTrue(idleUntil { detail.requireView().findViewById<TextView>(R.id.tv_zan).text.toString() == "1" })
        main.onBackPressed()
        assertTrue(idleUntil { runFrames(1); main.findViewById<RecyclerView>(R.id.rl_find) != null })
        send()
        runFrames()
        val adapter = main.findViewById<RecyclerView>(R.id.rl_find).adapter as CommunityAdapter
        assertEquals(BackendServer.state.feeds.map { it.id }.sorted(), adapter.data.map { it.id }.sorted())
    }

    @Test
    fun pullingTheFeedDownAsksForPageOneAgainAndShowsAPostApprovedSinceItLoaded() {
        // The post is stored unapproved so the first load leaves it out; approving it afterwards
        // means only a reload can bring it in.
        val post = Feed(600, userId, "刚通过审核的钻戒", "求婚成功", time = "2024-05-01 10:00:00", approved = false)
        BackendServer.state.feeds.add(post)
        val main = community()
        val adapter = main.findViewById<RecyclerView>(R.id.rl_find).adapter as CommunityAdapter
        assertTrue(adapter.data.none { it.id == 600 })
        post.approved = true
        val loads = BackendServer.requests("feedfront/queryFeedList").size
        val pulled = main.findViewById<View>(R.id.srl_find)
        val t = SystemClock.uptimeMillis()
        val x = pulled.width / 2f
        // A drag by hand: down at y 10, then twenty moves 40 px apart at 16 ms steps, which end at
        // y 810 (10 + 20 × 40), far enough for the header to show its release text.
        pulled.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
        for (i in 1..20) pulled.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 10f + i * 40, 0))
        runFrames(1)
        // Taken from the refresh library's own resources, so the check matches whichever string it
        // shows.
        val release = main.getString(com.scwang.smart.refresh.header.classics.R.string.srl_header_release)
        assertTrue("the pulled feed shows its header", release in visibleTexts(pulled))
        // Lifting at the last move's point and time ends the pull and starts the refresh.
        pulled.dispatchTouchEvent(MotionEvent.obtain(t, t + 340, MotionEvent.ACTION_UP, x, 810f, 0))
        assertTrue(idleUntil { runFrames(1); BackendServer.requests("feedfront/queryFeedList").size > loads })
        // The refresh asks for page 1 again, read from the request body's page object.
        assertEquals(1, BackendServer.lastRequest("feedfront/queryFeedList")!!.body.getAsJsonObject("page").get("currentPage").asInt)
        // The newly approved post comes first in the reloaded list.
        assertTrue(idleUntil { runFrames(1); adapter.data.firstOrNull()?.id == 600 })
        assertTrue(shows(main, "刚通过审核的钻戒"))
    }

    @Test
    fun theMessageIconListsTheRepliesToMeNewestFirstAndMarksThemRead() {
        val main = community()
        // The red dot marks unread replies before the list is opened.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.iv_new_red).visibility)
        main.findViewById<View>(R.id.iv_find_news).performClick()
        assertTrue(idleUntil { runFrames(1); current(main) is NewsFragment })
        assertTrue(shows(main, "收到的消息"))
        assertTrue(shows(main, "好美！请问是多少分的？"))

        val list = current(main)!!.requireView().findViewById<RecyclerView>(R.id.rv_news)
        val rows = rows(list)
        // Each row's second-to-last text is its reply content; the expected order is newest first.
        assertEquals(listOf("恭喜恭喜～", "好美！请问是多少分的？", "可以定制同款，私信我哦", "链子是多长的？"), rows.map { it[it.size - 2] })
        // The first row holds the name, the action, the content and the date, in that order.
        assertEquals(listOf("设计师小周", "评论了你的口碑", "恭喜恭喜～", "2024-04-30"), rows[0])
        assertEquals("an answer to my reply", "回复了你的评论", rows[2][1])
        assertEquals("the phone of a user without a name", "13912345678", rows[1][0])
        val me = BackendServer.user(phone)!!
        // Opening the list marks every reply by someone else as read in the backend; the user's
        // own replies are left out of the check.
        assertTrue(BackendServer.state.feedReplies.filter { it.userId != me.id }.all { it.read })
    }

    @Test
    fun aMessageOpensThePostItRepliesTo() {
        val main = community()
        main.findViewById<View>(R.id.iv_find_news).performClick()
        assertTrue(shows(main, "可以定制同款，私信我哦"))
        tap(row(main, "可以定制同款，私信我哦")!!)
        assertTrue(idleUntil { runFrames(1); current(main) is CommunityDetailFragment })
        assertTrue(shows(main, "今天给客户设计的缠绕戒托，主石 1 克拉椭圆形，大家觉得怎么样？"))
        // The detail gets the post id as the feedId argument; this message belongs to post 502.
        assertEquals(502, current(main)!!.requireArguments().getInt("feedId"))
    }

    @Test
    fun theMessagesLoadTheNextPageAtTheEndOfTheList() {
        val me = BackendServer.user(phone)!!.id
        // Adds 25 replies to post 505 from user 1002, their minutes stamped 00 to 24; with the
        // four fixture replies this makes 29, more than one page of 20.
        repeat(25) { BackendServer.state.feedReplies.add(FeedReply(900 + it, 505, 1002, "第${it}条", "2024-05-01 10:%02d:00".format(it))) }
        val main = community()
        main.findViewById<View>(R.id.iv_find_news).performClick()
        assertTrue(shows(main, "第24条"))
        val list = current(main)!!.requireView().findViewById<RecyclerView>(R.id.rv_news)
        val adapter = list.adapter as BaseQuickAdapter<*, *>
        assertEquals(20, adapter.data.size)
        // Scrolling to the last item triggers the next page; reaching 29 means page 2 brought the
        // remaining 9.
        list.scrollToPosition(adapter.itemCount - 1)
        assertTrue(idleUntil { runFrames(1); adapter.data.size == 29 })
        assertEquals(2, BackendServer.lastRequest("feedfront/replyToMe")!!.body.getAsJsonObject("page").get("currentPage").asInt)
        // The oldest fixture reply ends the list once both pages are in.
        assertEquals("链子是多长的？", rows(list).last().let { it[it.size - 2] })
        assertTrue(BackendServer.state.feedReplies.filter { it.userId != me }.all { it.read })
    }

    @Test
    fun noRepliesToMeShowTheEmptyView() {
        // With no replies at all, the refresh layout is hidden and only the empty text shows.
        BackendServer.state.feedReplies.clear()
        val main = community()
        main.findViewById<View>(R.id.iv_find_news).performClick()
        assertTrue(shows(main, "暂无消息"))
        assertEquals(View.GONE, current(main)!!.requireView().findViewById<View>(R.id.srl_news).visibility)
    }

    @Test
    fun aPostShowsItsPicturesTextAuthorAndReplies() {
        val (main, detail) = openPost("终于戴上了他求婚的戒指")
        val view = detail.requireView()
        val pager = view.findViewById<ViewPager>(R.id.banner_viewpager)
        // Two pictures give two pager pages and two dots.
        assertEquals(2, pager.adapter!!.count)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.ll_main_dot).visibility)
        assertEquals(2, (view.findViewById<View>(R.id.ll_main_dot) as android.view.ViewGroup).childCount)
        // A reply row shows its content, two spaces and its date.
        assertTrue(shows(main, "好美！请问是多少分的？  2024-04-30"))
        assertTrue("a reply under a reply", shows(main, "50 分的，谢谢～  2024-04-30"))
        val texts = visibleTexts(view)
        listOf("林晓雨", "终于戴上了他求婚的戒指", "六爪的火彩真的绝了，在阳光下一直闪。", "3", "2").forEach { assertTrue(it, it in texts) }
        assertTrue("newest first", texts.indexOf("恭喜恭喜～  2024-04-30") < texts.indexOf("好美！请问是多少分的？  2024-04-30"))
    }

    @Test
    fun aVideoPostShowsItsVideoFirst() {
        val (_, detail) = openPost("钻石保养小贴士")
        val pager = detail.requireView().findViewById<ViewPager>(R.id.banner_viewpager)
        assertEquals(1, pager.adapter!!.count)
        // The pager's first child is the video player itself, compared by its exact class.
        assertEquals(xyz.doikki.videoplayer.player.VideoView::class.java, pager.getChildAt(0).javaClass)
        assertEquals(View.GONE, detail.requireView().findViewById<View>(R.id.ll_main_dot).visibility)
        assertTrue(shows(detail.requireActivity(), "暂无评论，快来抢沙发吧"))
    }

    @Test
    fun aReplyIsSentAndThenListed() {
        val (main, detail) = openPost("对戒刻字求建议")
        val view = detail.requireView()
        assertEquals("no pictures and no video: no banner", View.GONE, view.findViewById<View>(R.id.banner_viewpager).visibility)
        assertTrue(shows(main, "暂无评论，快来抢沙发吧"))
        view.findViewById<TextView>(R.id.tv_send_reply).performClick()
        // An empty box is refused with a toast, and no reply request is sent.
        assertEquals("请先填写评论", ShadowToast.getTextOfLatestToast())
        assertTrue(BackendServer.requests("feedfront/replyFeed").isEmpty())

        // Leading and trailing spaces are trimmed before sending: the stored content has none,
        // while the row still appends two spaces and today's date.
        view.findViewById<EditText>(R.id.reply_input).setText("  刻了彼此名字的缩写  ")
        view.findViewById<TextView>(R.id.tv_send_reply).performClick()
        assertTrue(shows(main, "刻了彼此名字的缩写  " + java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())))
        val sent = BackendServer.state.feedReplies.last()
        assertEquals(503, sent.feedId)
        assertEquals(BackendServer.user(phone)!!.id, sent.userId)
        assertEquals("刻了彼此名字的缩写", sent.content)
        // After sending, the box is cleared, the reply count becomes 1 and the empty view hides.
        assertEquals("", view.findViewById<EditText>(R.id.reply_input).text.toString())
        assertEquals("1", view.findViewById<TextView>(R.id.discuss_num).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.ll_empty).visibility)
    }

    @Test
    fun aReplyToAReplyIsListedUnderIt() {
        val (main, detail) = openPost("终于戴上了他求婚的戒指")
        val list = detail.requireView().findViewById<RecyclerView>(R.id.srv_discuss)
        assertTrue(shows(main, "好美！请问是多少分的？  2024-04-30"))
        val row = row(main, "好美！请问是多少分的？  2024-04-30")!!
        row.performClick()
        // Tapping a reply makes it the target of the next reply; the hint names its author by
        // phone, because that user has no name.
        assertEquals("回复 13912345678", detail.requireView().findViewById<EditText>(R.id.reply_input).hint.toString())
        detail.requireView().findViewById<EditText>(R.id.reply_input).setText("是 50 分")
        detail.requireView().findViewById<TextView>(R.id.tv_send_reply).performClick()
        assertTrue(idleUntil { BackendServer.state.feedReplies.any { it.content == "是 50 分" } })
        val sent = BackendServer.state.feedReplies.first { it.content == "是 50 分" }
        // The new reply points at reply 801 both as the reply it answers and as its top-level
        // parent.
        assertEquals(801, sent.replyId)
        assertEquals(801, sent.parentGradeId)
        // With two replies under 801, the second is folded behind an expand row, so the new text
        // is not yet in the list.
        assertTrue("two replies under it: the second is folded", shows(main, "展开1条回复"))
        assertTrue("是 50 分  " + java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date()) !in visibleTexts(list))

        // Expanding shows the folded reply and removes the expand row.
        row(main, "展开1条回复")!!.findViewById<View>(R.id.tv_spread).performClick()
        assertTrue(shows(main, "是 50 分  " + java.text.SimpleDateFormat("yyyy-MM-dd").format(java.util.Date())))
        assertTrue("展开1条回复" !in visibleTexts(list))
    }

    @Test
    fun theLikeCountsOnTheBackendAndCanBeTakenBack() {
        val (_, detail) = openPost("对戒刻字求建议")
        val view = detail.requireView()
        val feed = BackendServer.state.feeds.first { it.id == 503 }
        // With no likes, the placeholder label shows instead of a count.
        assertEquals("点赞", view.findViewById<TextView>(R.id.tv_zan).text.toString())
        view.findViewById<View>(R.id.praise_image).performClick()
        assertTrue(idleUntil { view.findViewById<TextView>(R.id.tv_zan).text.toString() == "1" })
        assertEquals(listOf(BackendServer.user(phone)!!.id), feed.zanUserIds)
        // temp_img hides while the post is liked and shows again once the like is taken back.
        assertEquals(View.GONE, view.findViewById<View>(R.id.temp_img).visibility)

        view.findViewById<View>(R.id.praise_image).performClick()
        assertTrue(idleUntil { view.findViewById<TextView>(R.id.tv_zan).text.toString() == "点赞" })
        assertTrue(feed.zanUserIds.isEmpty())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.temp_img).visibility)
    }
}
