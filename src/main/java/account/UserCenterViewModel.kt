/*
 * Backs the user-center screens by turning public fields into request parameters, sending them
 * through ApiClient.service, and posting each response, or an error result with a fixed network
 * message, to a MutableLiveData. A caller first sets the fields a method reads (id, name, status,
 * type, the page counters and so on), then calls the method and observes the matching LiveData.
 * Each request is started inside viewModelScope.launch, subscribes on the RxJava io scheduler and
 * delivers its callbacks on the main thread. Some LiveData objects are shared by several methods,
 * so they hold whichever response was posted last. The integral, collection and options lists are
 * lazy and start their first load when they are first read.
 */
package account

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import app.diamond.DiamondViewModel
import app.network.ApiClient
import app.network.ResultObserver
import app.util.TheiaStorage
import app.util.ToastUtil

import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.CollectionBean
import com.welvario.app.bean.CouponBean
import com.welvario.app.bean.CustomizationBean
import com.welvario.app.bean.CustomizationDetailBean
import com.welvario.app.bean.IntegralBean
import com.welvario.app.bean.OptionsCategoryBean
import com.welvario.app.bean.PageInfo
import com.welvario.app.bean.PageLoadingBean
import com.welvario.app.bean.RequestBean

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.launch

class UserCenterViewModel : DiamondViewModel() {

    /**
     * Sent as the categoryId parameter by submitComment, so set it before that call.
     */
    var categoryId = 0

    /**
     * Filter for loadCustomizations: any value other than 2 is sent as the type parameter, while 2
     * leaves the type key out entirely.
     */
    var type = 0

    /**
     * Receives a redeemDiamonds response only when its code equals "00000". Every other outcome is
     * shown as a toast, so observers of this LiveData never see a failure here.
     */
    val redeemResult: MutableLiveData<BaseResultData<Boolean>> =
        MutableLiveData<BaseResultData<Boolean>>()

    /**
     * Sent as placeOrderType by loadCoupons, together with idList.
     */
    var placeOrderType = 1

    var name = ""

    /**
     * Coupon status filter for loadCouponsByStatus. It is kept as a String and sent unchanged.
     */
    var status = "1"

    /**
     * Sent with categoryId by submitComment. imgs is passed through as one string, with no
     * splitting.
     */
    var content = ""

    var imgs = ""

    /**
     * Record id shared by updateName, deleteCollection and both detail loaders, so it must hold
     * the right record before each of those calls.
     */
    var id = 0

    /**
     * Page counters start at 1. A loader sets its counter back to 1 when called with reset = true
     * and otherwise sends the current value. For example, with collectionPage = 3,
     * loadCollections(false) asks for page 3 and loadCollections(true) asks for page 1.
     */
    var couponPage = 1

    var integralPage = 1

    var customizationPage = 1

    var collectionPage = 1

    /**
     * Shared by loadCoupons, loadCouponsByStatus and createOrder. LiveData keeps only the latest
     * value, so overlapping calls leave whichever response was posted last.
     */
    val couponData = MutableLiveData<BaseResultData<java.util.ArrayList<CouponBean>>>()

    // Fetched on first access.
    val integralData: MutableLiveData<BaseResultData<java.util.ArrayList<IntegralBean>>> by lazy {
        // The first read of integralData creates the LiveData and at once requests page 1, so an
        // observer needs no separate load call. The request's callback later posts into this same
        // instance.
        MutableLiveData<BaseResultData<java.util.ArrayList<IntegralBean>>>().also { loadIntegral(true) }
    }

    val customizationData = MutableLiveData<BaseResultData<java.util.ArrayList<CustomizationBean>>>()

    val removeFavoriteResult = MutableLiveData<BaseResultData<String>>()

    /**
     * List sent by loadCoupons. The parameter map holds this same list object, not a copy.
     */
    var idList = java.util.ArrayList<Int>()

    // Fetched on first access.
    val collectionData: MutableLiveData<BaseResultData<java.util.ArrayList<CollectionBean>>> by lazy {
        // The first read starts loadCollections(true), so page 1 begins loading as soon as a
        // screen reads the list.
        MutableLiveData<BaseResultData<java.util.ArrayList<CollectionBean>>>().also { loadCollections(true) }
    }

    // Fetched on first access.
    val optionsData: MutableLiveData<BaseResultData<java.util.ArrayList<OptionsCategoryBean>>> by lazy {
        // loadOptions is private and is called only from here, so the category list is requested
        // once per ViewModel instance, on first read.
        MutableLiveData<BaseResultData<java.util.ArrayList<OptionsCategoryBean>>>().also { loadOptions() }
    }

    val submitResult = MutableLiveData<BaseResultData<String>>()

    val updateResult = MutableLiveData<BaseResultData<String>>()

    val deleteResult = MutableLiveData<BaseResultData<String>>()

    /**
     * Shared by loadCustomizationDetail and loadCustomizationDetailById. They call different
     * endpoints but post the same bean type, so the last response wins.
     */
    val customizationDetailData = MutableLiveData<BaseResultData<CustomizationDetailBean>>()

    val cancelResult = MutableLiveData<BaseResultData<String>>()

    /**
     * Requests option categories with no parameters and posts either the server result or an error
     * result built from the fixed message.
     */
    private fun loadOptions() {
        viewModelScope.launch {
            ApiClient.service.getOptionsCategory().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<OptionsCategoryBean>>>() {
                    // A failure becomes a BaseResultData error value instead of an exception, so
                    // observers must check the wrapped result. The methods below follow the same
                    // pattern.
                    override fun onFailure(throwable: Throwable?, isRetry: Boolean) {
                        optionsData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<ArrayList<OptionsCategoryBean>>) {
                        optionsData.postValue(data)
                    }
                })
        }
    }

    fun submitComment() {
        // The map is filled before launch, so field values are captured when the method is called.
        // Changing a field afterwards does not alter a request already made.
        val params: HashMap<String, Any> = HashMap()
        params["categoryId"] = categoryId
        // With no stored user, an empty string is sent as userId instead of failing. getUser is
        // read twice: once for the check and once for the id.
        params["userId"] = if (TheiaStorage.getUser() == null) "" else TheiaStorage.getUser()!!.id
        params["content"] = content
        params["imgs"] = imgs
        viewModelScope.launch {
            ApiClient.service.subOptions(RequestBean(params)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>() {
                    override fun onFailure(throwable: Throwable?, isRetry: Boolean) {
                        submitResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<String>) {
                        submitResult.postValue(data)
                    }
                })
        }
    }

    /**
     * Sends diamondsId through addCompare. A response with code "00000" goes to redeemResult, any
     * other code shows data.msg as a toast, and a network failure shows the fixed toast.
     */
    fun redeemDiamonds(diamondsId: Int) {
        val params: HashMap<String, Any> = HashMap()
        params["diamondsId"] = diamondsId
        viewModelScope.launch {
            ApiClient.service.addCompare(RequestBean(params)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<Boolean>>() {
                    override fun onFailure(throwable: Throwable?, isRetry: Boolean) {
                        ToastUtil.showToast("加载失败，请检查网络")
                    }

                    override fun onSuccess(data: BaseResultData<Boolean>) {
                        // Non-matching codes never reach redeemResult, so an observer that waits
                        // on it gets no signal for those cases.
                        if (data.code == "00000") redeemResult.postValue(data) else ToastUtil.showToast(data.msg)
                    }
                })
        }
    }

    /**
     * Sends the current id and name, then posts the response, or an error result, to updateResult.
     */
    fun updateName() {
        val params: HashMap<String, Any> = HashMap()
        params["id"] = id
        params["name"] = name
        viewModelScope.launch {
            ApiClient.service.updateCustomizationCartInfo(RequestBean(params)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>() {
                    override fun onFailure(throwable: Throwable?, isRetry: Boolean) {
                        updateResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<String>) {
                        updateResult.postValue(data)
                    }
                })
        }
    }

    /**
     * No field of this class goes into the request. The response, or an error result on failure,
     * is posted to cancelResult.
     */
    fun cancelOrder() {
        val params: HashMap<String, Any> = HashMap()
        viewModelScope.launch {
            ApiClient.service.cancelOrder(RequestBean(params)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>() {
                    override fun onFailure(throwable: Throwable?, isRetry: Boolean) {
                        cancelResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<String>) {
                        cancelResult.postValue(data)
                    }
                })
        }
    }

    /**
     * Sends favoriteId and posts the outcome to removeFavoriteResult.
     */
    fun removeFavorite() {
        val params: HashMap<String, Any> = HashMap()
        params["favoriteId"] = favoriteId
        viewModelScope.launch {
            ApiClient.service.deleteFavorite(RequestBean(params)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>() {
                    override fun onFailure(throwable: Throwable?, isRetry: Boolean) {
                        removeFavoriteResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<String>) {
                        removeFavoriteResult.postValue(data)
                    }
                })
        }
    }

    /**
     * Deletes by id through deleteCustomizationCartInfo and posts the outcome to deleteResult.
     */
    fun deleteCollection() {
        val params: HashMap<String, Any> = HashMap()
        params["id"] = id
        viewModelScope.launch {
            ApiClient.service.deleteCustomizationCartInfo(RequestBean(params)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>() {
                    override fun onFailure(throwable: Throwable?, isRetry: Boolean) {
                        deleteResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<String>) {
                        deleteResult.postValue(data)
                    }
                })
        }
    }

    /**
     * With reset = true this sets couponPage to 1. The request itself carries only placeOrderType
     * and idList.
     */
    fun loadCoupons(reset: Boolean) {
        if (reset) couponPage = 1
        val params: HashMap<String, Any> = HashMap()
        params["placeOrderType"] = placeOrderType
        params["idList"] = idList
        viewModelScope.launch {
            ApiClient.service.queryUserAvailableCoupon(RequestBean(params)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<CouponBean>>>() {
                    override fun onFailure(throwable: Throwable?, isRetry: Boolean) {
                        couponData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<ArrayList<CouponBean>>) {
                        couponData.postValue(data)
                    }
                })
        }
    }

    fun loadCollections(reset: Boolean) {
        if (reset) collectionPage = 1
        val params: HashMap<String, Any> = HashMap()
        // Only currentPage is filled from collectionPage. The parameter map stays empty, so the
        // request carries no filter.
        val pageInfo = PageInfo()
        pageInfo.currentPage = collectionPage
        viewModelScope.launch {
            ApiClient.service.queryUserFavorite(PageLoadingBean(params, 0, pageInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<java.util.ArrayList<CollectionBean>>>() {
                    override fun onFailure(throwable: Throwable?, isRetry: Boolean) {
                        collectionData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<java.util.ArrayList<CollectionBean>>) {
                        collectionData.postValue(data)
                    }
                })
        }
    }

    /**
     * Sends status as a filter along with couponPage. The result replaces whatever couponData
     * held, including lists from loadCoupons or createOrder.
     */
    fun loadCouponsByStatus(reset: Boolean) {
        if (reset) couponPage = 1
        val params: HashMap<String, Any> = HashMap()
        params["status"] = status
        val pageInfo = PageInfo()
        pageInfo.currentPage = couponPage
        viewModelScope.launch {
            ApiClient.service.queryCouponByCriteria(PageLoadingBean(params, 0, pageInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<java.util.ArrayList<CouponBean>>>() {
                    override fun onFailure(throwable: Throwable?, isRetry: Boolean) {
                        couponData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<java.util.ArrayList<CouponBean>>) {
                        couponData.postValue(data)
                    }
                })
        }
    }

    fun loadCustomizations(reset: Boolean) {
        if (reset) customizationPage = 1
        val params: HashMap<String, Any> = HashMap()
        // For example, type = 0 sends {type: 0}, while type = 2 sends an empty map.
        if (type != 2) params["type"] = type
        val pageInfo = PageInfo()
        pageInfo.currentPage = customizationPage
        viewModelScope.launch {
            ApiClient.service.queryCustomizationCart(PageLoadingBean(params, 0, pageInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<java.util.ArrayList<CustomizationBean>>>() {
                    override fun onFailure(throwable: Throwable?, isRetry: Boolean) {
                        customizationData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<java.util.ArrayList<CustomizationBean>>) {
                        customizationData.postValue(data)
                    }
                })
        }
    }

    /**
     * Loads integral records for integralPage with an empty filter map. The lazy integralData
     * initializer calls this with reset = true.
     */
    fun loadIntegral(reset: Boolean) {
        if (reset) integralPage = 1
        val params: HashMap<String, Any> = HashMap()
        val pageInfo = PageInfo()
        pageInfo.currentPage = integralPage
        viewModelScope.launch {
            ApiClient.service.queryUserIntegralRecord(PageLoadingBean(params, 0, pageInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<java.util.ArrayList<IntegralBean>>>() {
                    override fun onFailure(throwable: Throwable?, isRetry: Boolean) {
                        integralData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<java.util.ArrayList<IntegralBean>>) {
                        integralData.postValue(data)
                    }
                })
        }
    }

    /**
     * Sends prodType, prodId, skuId, count and the stored user's id (an empty string if there is
     * none) to queryUserAvailableCouponOrder. The resulting coupon list is posted to the shared
     * couponData.
     */
    fun createOrder(reset: Boolean) {
        if (reset) couponPage = 1
        val params: HashMap<String, Any> = HashMap()
        params["prodType"] = prodType
        params["prodId"] = prodId
        params["skuId"] = skuId
        params["count"] = count
        params["userId"] = if (TheiaStorage.getUser() == null) "" else TheiaStorage.getUser()!!.id
        viewModelScope.launch {
            ApiClient.service.queryUserAvailableCouponOrder(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<java.util.ArrayList<CouponBean>>>() {
                    override fun onFailure(throwable: Throwable?, isRetry: Boolean) {
                        couponData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<java.util.ArrayList<CouponBean>>) {
                        couponData.postValue(data)
                    }
                })
        }
    }

    /**
     * Fetches one customization by id through queryCustomizationCartByIdBody into
     * customizationDetailData.
     */
    fun loadCustomizationDetail() {
        val params: HashMap<String, Any> = HashMap()
        params["id"] = id
        viewModelScope.launch {
            ApiClient.service.queryCustomizationCartByIdBody(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<CustomizationDetailBean>>() {
                    override fun onFailure(throwable: Throwable?, isRetry: Boolean) {
                        customizationDetailData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<CustomizationDetailBean>) {
                        customizationDetailData.postValue(data)
                    }
                })
        }
    }

    /**
     * Same id and target LiveData as loadCustomizationDetail, but through
     * queryOrderCustomerDetail. Calling both leaves whichever response arrives last.
     */
    fun loadCustomizationDetailById() {
        val params: HashMap<String, Any> = HashMap()
        params["id"] = id
        viewModelScope.launch {
            ApiClient.service.queryOrderCustomerDetail(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<CustomizationDetailBean>>() {
                    override fun onFailure(throwable: Throwable?, isRetry: Boolean) {
                        customizationDetailData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<CustomizationDetailBean>) {
                        customizationDetailData.postValue(data)
                    }
                })
        }
    }
}
