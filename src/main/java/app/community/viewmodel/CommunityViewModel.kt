/*
 * Holds the inputs and results for a community feed screen. Callers set the public var fields,
 * then call a load or submit method. That method builds a parameter map from the fields, sends it
 * through ApiClient.service on an IO thread, and posts the outcome to one matching LiveData. Any
 * failure becomes an error result carrying one fixed message, so observers get success and failure
 * on the same stream. Fields must be set before the call, because each method reads them only when
 * it builds its map.
 */
package app.community.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.CommunityBean
import com.welvario.app.bean.FeedDetailBean
import com.welvario.app.bean.PageInfo
import com.welvario.app.bean.PageLoadingBean
import com.welvario.app.bean.ReplyBean
import com.welvario.app.bean.ReplyToMeBean
import com.welvario.app.bean.RequestBean

import app.diamond.DiamondViewModel
import app.network.ApiClient
import app.network.ResultObserver

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.launch

class CommunityViewModel : DiamondViewModel() {
    /**
     * Read by loadFeedDetail, loadReplies and submitReply, and sent as 0 if no caller sets it
     * first.
     */
    var feedId = 0
    var customizationId = 0
    var type = 0
    var replyId = 0
    var parentGradeId = 0
    /**
     * Sent as PageInfo.currentPage by loadRepliesToMe; a refresh resets it to 1, and otherwise
     * whatever value it holds is sent unchanged.
     */
    var replyPage = 1
    /**
     * The paging counter for loadCommunity, handled the same way as replyPage but kept separate so
     * the two lists page independently.
     */
    var communityPage = 1
    /**
     * msgTitle through videoThumb, together with customizationId, are read only by submitMessage.
     */
    var msgTitle = ""
    var msgContent = ""
    var messageImg = ""
    var video = ""
    var videoThumb = ""

    /**
     * Read only by submitReply, together with type, replyId and parentGradeId.
     */
    var content = ""

    /**
     * Each of these LiveData fields is written by exactly one method, so an observer receives only
     * the result of the request it cares about.
     */
    val communityLiveData = MutableLiveData<BaseResultData<CommunityBean>>()
    val feedDetailLiveData = MutableLiveData<BaseResultData<FeedDetailBean>>()
    val replyListLiveData = MutableLiveData<BaseResultData<ArrayList<ReplyBean>>>()
    val replyToMeLiveData = MutableLiveData<BaseResultData<ArrayList<ReplyToMeBean>>>()
    val messageResult = MutableLiveData<BaseResultData<String>>()
    val replyResult = MutableLiveData<BaseResultData<String>>()

    /**
     * For example, with replyPage at 3, a refresh sends page 1 and leaves replyPage at 1, while a
     * non-refresh call sends page 3; params stays empty, so the page info is all that changes
     * between calls.
     */
    fun loadRepliesToMe(isRefresh: Boolean) {
        if (isRefresh) replyPage = 1
        val params = hashMapOf<String, Any>()
        val pageInfo = PageInfo()
        pageInfo.currentPage = replyPage
        viewModelScope.launch {
            ApiClient.service.replyToMe(PageLoadingBean(params, 0, pageInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<ReplyToMeBean>>>() {
                    override fun onSuccess(t: BaseResultData<ArrayList<ReplyToMeBean>>) {
                        // The result is passed on as received, with no unwrapping or merging with
                        // earlier pages.
                        replyToMeLiveData.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        // Both e and isNetWorkError are ignored, so a network error and any other
                        // failure produce the same error result.
                        replyToMeLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    /**
     * Follows the same steps as loadRepliesToMe, but uses communityPage and queryFeedList and
     * posts to communityLiveData.
     */
    fun loadCommunity(isRefresh: Boolean) {
        if (isRefresh) communityPage = 1
        val params = hashMapOf<String, Any>()
        val pageInfo = PageInfo()
        pageInfo.currentPage = communityPage
        viewModelScope.launch {
            ApiClient.service.queryFeedList(PageLoadingBean(params, 0, pageInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<CommunityBean>>() {
                    override fun onSuccess(t: BaseResultData<CommunityBean>) {
                        communityLiveData.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        communityLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    /**
     * Sends a single request keyed only on feedId, with no paging.
     */
    fun loadFeedDetail() {
        val params = hashMapOf<String, Any>()
        params["feedId"] = feedId
        viewModelScope.launch {
            ApiClient.service.getFeedDetail(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<FeedDetailBean>>() {
                    override fun onSuccess(t: BaseResultData<FeedDetailBean>) {
                        feedDetailLiveData.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        feedDetailLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    /**
     * Fetches the reply list for feedId in one request and, unlike loadRepliesToMe, sends no page
     * info.
     */
    fun loadReplies() {
        val params = hashMapOf<String, Any>()
        params["feedId"] = feedId
        viewModelScope.launch {
            ApiClient.service.queryReplyList(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<ReplyBean>>>() {
                    override fun onSuccess(t: BaseResultData<ArrayList<ReplyBean>>) {
                        replyListLiveData.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        replyListLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    /**
     * All six fields are sent on every call, and any field left at its default goes out as it
     * stands.
     */
    fun submitMessage() {
        val params = hashMapOf<String, Any>()
        params["msgTitle"] = msgTitle
        params["msgContent"] = msgContent
        params["messageImg"] = messageImg
        params["video"] = video
        params["videoThumb"] = videoThumb
        params["customizationId"] = customizationId
        viewModelScope.launch {
            ApiClient.service.publishFeed(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>() {
                    override fun onSuccess(t: BaseResultData<String>) {
                        messageResult.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        messageResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    /**
     * replyId and parentGradeId are sent alongside feedId and type; if the caller never sets them
     * they are sent as 0.
     */
    fun submitReply() {
        val params = hashMapOf<String, Any>()
        params["feedId"] = feedId
        params["type"] = type
        params["content"] = content
        params["replyId"] = replyId
        params["parentGradeId"] = parentGradeId
        viewModelScope.launch {
            ApiClient.service.replyFeed(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>() {
                    override fun onSuccess(t: BaseResultData<String>) {
                        replyResult.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        // A failed submission posts the same fixed message the load methods use.
                        replyResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }
}
