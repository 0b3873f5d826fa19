/*
 * Backs the appointment screens with separate network loads, each publishing its outcome to its
 * own LiveData. Each loader builds a parameter map, calls the matching ApiClient.service endpoint
 * inside viewModelScope.launch, runs the request on the io scheduler and observes on the main
 * thread. It then posts either the server's BaseResultData or an error result carrying one fixed
 * message. Mutable fields such as listId, searchPage, the form fields and detailId are read when a
 * request is built, so callers set them before calling the loader. Two LiveData fields are lazy
 * and start their own load on first access.
 */
package app.ui.bespeak

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.diamond.DiamondViewModel
import app.network.ApiClient
import app.network.ResultObserver
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.BespeakDetailBean
import com.welvario.app.bean.HomeBannerNewBean
import com.welvario.app.bean.HomeRecommendData
import com.welvario.app.bean.PageInfo
import com.welvario.app.bean.PageLoadingBean
import com.welvario.app.bean.PayResultBean
import com.welvario.app.bean.RecommendBean
import com.welvario.app.bean.RequestBean
import com.welvario.app.bean.RingShapeBean
import com.welvario.app.bean.StoreAddressBean
import com.welvario.app.bean.SubjectGoodsBean
import kotlinx.coroutines.launch
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class BespeakViewModel : DiamondViewModel() {
    /**
     * Filled by loadRecommend; recommendDataLiveData below is filled by loadHomeRecommend, which
     * uses a different endpoint and element type.
     */
    val recommendLiveData = MutableLiveData<BaseResultData<ArrayList<RecommendBean>>>()
    val bannerLiveData = MutableLiveData<BaseResultData<HomeBannerNewBean>>()
    val recommendDataLiveData = MutableLiveData<BaseResultData<List<HomeRecommendData>>>()

    /**
     * Filled by loadSubjectGoods; pagedRecommendLiveData below is filled by loadPagedRecommend.
     */
    val subjectGoodsLiveData = MutableLiveData<BaseResultData<ArrayList<SubjectGoodsBean>>>()
    val pagedRecommendLiveData = MutableLiveData<BaseResultData<ArrayList<RecommendBean>>>()

    /**
     * Sent as "id" by loadPagedRecommend, so it must be set before that call; otherwise the empty
     * default is sent as is.
     */
    var listId: String = ""

    /**
     * Requests one page of the list named by listId and posts only that page, so a caller showing
     * several pages merges them itself; page 3 becomes currentPage 3 with no offset applied.
     */
    fun loadPagedRecommend(page: Int) {
        val params = HashMap<String, Any>()
        params["id"] = listId
        val pageInfo = PageInfo()
        pageInfo.currentPage = page
        // The coroutine body only builds and subscribes the Rx chain and then returns; the request
        // runs on Schedulers.io() and the observer callbacks run on the main thread.
        viewModelScope.launch {
            ApiClient.service.getSpecialGoodsList(PageLoadingBean(params, 0, pageInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<RecommendBean>>>() {
                    override fun onSuccess(t: BaseResultData<ArrayList<RecommendBean>>) {
                        pagedRecommendLiveData.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        // Any failure, network or not, becomes the same error result; e and
                        // isNetWorkError are not passed on, so observers cannot tell the cases
                        // apart.
                        pagedRecommendLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    /**
     * Sends an empty parameter map, so every call asks for the same subject goods list.
     */
    fun loadSubjectGoods() {
        viewModelScope.launch {
            val params = HashMap<String, Any>()
            ApiClient.service.getSpecialProdList(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<SubjectGoodsBean>>>() {
                    override fun onSuccess(t: BaseResultData<ArrayList<SubjectGoodsBean>>) {
                        subjectGoodsLiveData.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        subjectGoodsLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }
    fun loadHomeRecommend() {
        /*APP首页推荐*/
        viewModelScope.launch {
            val params = HashMap<String, Any>()
            // Differs from loadRecommend only in endpoint, element type and target LiveData; the
            // two results never share a LiveData.
            ApiClient.service.getRecommondProdListNew(RequestBean(params)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(object :
                    ResultObserver<BaseResultData<List<HomeRecommendData>>>() {
                    override fun onSuccess(t: BaseResultData<List<HomeRecommendData>>) {
                        recommendDataLiveData.postValue(t)

                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {

                        recommendDataLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))

                    }

                })
        }
    }

    val ringShapeLiveData = MutableLiveData<BaseResultData<ArrayList<RingShapeBean>>>()

    /**
     * Sends an empty map and posts the full ring shape list in one result, with no paging.
     */
    fun loadRingShapes() {
        val params = HashMap<String, Any>()
        viewModelScope.launch {
            ApiClient.service.queryRingShapeList(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<RingShapeBean>>>() {
                    override fun onSuccess(t: BaseResultData<ArrayList<RingShapeBean>>) {
                        ringShapeLiveData.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        ringShapeLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    fun loadBanner() {
        viewModelScope.launch {
            // A fresh empty map is built for each call, as in the other parameterless loaders.
            ApiClient.service.queryAdListNew(RequestBean(HashMap<String, Any>()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<HomeBannerNewBean>>() {
                    override fun onSuccess(t: BaseResultData<HomeBannerNewBean>) {
                        bannerLiveData.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        bannerLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    /**
     * Requests the recommend list with no paging; each call replaces the value in
     * recommendLiveData.
     */
    fun loadRecommend() {
        val params = HashMap<String, Any>()
        viewModelScope.launch {
            ApiClient.service.getRecommondProdList(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<RecommendBean>>>() {
                    override fun onSuccess(t: BaseResultData<ArrayList<RecommendBean>>) {
                        recommendLiveData.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        recommendLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }

    }

    val payResultLiveData = MutableLiveData<BaseResultData<PayResultBean>>()

    /**
     * The request carries an empty map, so the pay result identifies nothing from this ViewModel.
     */
    fun loadPayResult() {
        val params = HashMap<String, Any>()
        viewModelScope.launch {
            ApiClient.service.queryPayAfter(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<PayResultBean>>() {
                    override fun onSuccess(t: BaseResultData<PayResultBean>) {
                        payResultLiveData.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        payResultLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }


    val searchResultLiveData = MutableLiveData<BaseResultData<ArrayList<RecommendBean>>>()

    /**
     * Page number used by search, starting at 1; only search(true, …) resets it and nothing here
     * increments it, so for a following page the caller raises it before calling search(false,
     * name).
     */
    var searchPage = 1
    /**
     * With searchPage at 4, search(true, "ring") sends currentPage 1; search(false, "ring") sends
     * currentPage 4. The category id is always 1.
     */
    fun search(reset: Boolean, name: String) {
        if (reset) searchPage = 1
        val params = HashMap<String, Any>()
        params["prodCategoryId"] = 1
        params["name"] = name
        val pageInfo = PageInfo()
        pageInfo.currentPage = searchPage
        viewModelScope.launch {
            ApiClient.service.queryProdByCriteria(
                PageLoadingBean(
                    params,
                    0,
                    pageInfo
                )
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<RecommendBean>>?>() {
                    // The observer type is nullable, so a null success body is posted as null and
                    // observers of searchResultLiveData must handle it.
                    override fun onSuccess(t: BaseResultData<ArrayList<RecommendBean>>?) {
                        searchResultLiveData.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        searchResultLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    /**
     * Receives the Int payload returned by applyAppointment, or the fixed error result.
     */
    val submitResultLiveData = MutableLiveData<BaseResultData<Int>>()
    /**
     * These form fields are copied into the request when submitOrder runs; editing them later does
     * not change a request already sent.
     */
    var storeAddress: String = ""
    var appointmentDate: String = ""
    var appointmentTimePart: String = ""
    var userName: String = ""
    var phone: String = ""
    /**
     * Not sent by submitOrder; it is read only by loadBespeakDetail as "id".
     */
    var detailId: Int = 0
    var userContent: String = ""
    /**
     * Snapshots prodId and the form fields into a map at call time. A second call sends a second
     * appointment request, and each result is posted to the same LiveData.
     */
    fun submitOrder() {
        val params = HashMap<String, Any>()
        params["prodId"] = prodId
        params["storeAddress"] = storeAddress
        params["appointmentDate"] = appointmentDate
        params["appointmentTimePart"] = appointmentTimePart
        params["userName"] = userName
        params["phone"] = phone
        params["userContent"] = userContent

        viewModelScope.launch {
            ApiClient.service.applyAppointment(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<Int>>() {
                    override fun onSuccess(t: BaseResultData<Int>) {
                        submitResultLiveData.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        submitResultLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    // The first access starts loading the store addresses.
    val storeAddressLiveData by lazy {
        // The initializer starts the load before returning the LiveData. The callbacks write
        // through storeAddressLiveData, which resolves to the instance returned here because they
        // run later on the main thread.
        val liveData = MutableLiveData<BaseResultData<ArrayList<StoreAddressBean>>>()
        loadStoreAddresses()
        liveData
    }
    /**
     * Private, so store addresses load once per ViewModel, triggered by the first access of
     * storeAddressLiveData.
     */
    private fun loadStoreAddresses() {
        val params = HashMap<String, Any>()
        viewModelScope.launch {
            ApiClient.service.queryAppointStore(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<StoreAddressBean>>>() {
                    override fun onSuccess(t: BaseResultData<ArrayList<StoreAddressBean>>) {
                        storeAddressLiveData.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        storeAddressLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    // The first access starts loading the detail for detailId.
    val bespeakDetailLiveData by lazy {
        // The first request is built on first access, so detailId must already be set then;
        // setting detailId to 42 before observing sends id 42.
        val liveData = MutableLiveData<BaseResultData<BespeakDetailBean>>()
        loadBespeakDetail()
        liveData
    }
    /**
     * Public so a caller can reload with the current detailId into the same LiveData. Calling it
     * before bespeakDetailLiveData was first accessed makes the callback trigger the lazy
     * initializer, which starts a second request.
     */
    fun loadBespeakDetail() {
        val params = HashMap<String, Any>()
        params["id"] = detailId
        viewModelScope.launch {
            ApiClient.service.queryUserAppointmentDetail(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<BespeakDetailBean>>() {
                    override fun onSuccess(t: BaseResultData<BespeakDetailBean>) {
                        bespeakDetailLiveData.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        bespeakDetailLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }
}
