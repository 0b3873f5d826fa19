/*
 * Holds the filter state and result streams for a diamond and ring customization screen, and sends
 * each query to the backend through ApiClient.service. A caller first sets the public fields such
 * as diamondId, prodCategoryId, the code lists and the price text, then calls a load, search or
 * save method. That method copies the relevant fields into a request map at call time. It runs the
 * Rx request on the io scheduler and posts the success result, or a fixed network-error result, to
 * the one MutableLiveData tied to that request. The UI observes those live data objects, so a
 * method's output shows up there, never as a return value.
 */
package app.ui.bespeak

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.diamond.DiamondViewModel
import app.network.ApiClient
import app.network.ResultObserver
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.DiamondColoredSearchBean
import com.welvario.app.bean.DiamondParamBean
import com.welvario.app.bean.DiamondSearchBean
import com.welvario.app.bean.PageInfo
import com.welvario.app.bean.PageLoadingBean
import com.welvario.app.bean.QueryAttrBean
import com.welvario.app.bean.RecommendBean
import com.welvario.app.bean.RequestBean
import com.welvario.app.bean.RingImgInfoBean
import com.welvario.app.bean.RingSizeBean
import com.welvario.app.bean.ShapeBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every request method follows one pattern: build a HashMap, wrap it in RequestBean or
 * PageLoadingBean, launch in viewModelScope, subscribe with a ResultObserver and post the outcome
 * to a dedicated live data.
 */
class DiamondSearchViewModel : DiamondViewModel() {

    /**
     * Defaults describe the first, unfiltered query. For example, pageIndex starts at 1, and
     * priceSort at -1 keeps isPrice out of the request.
     */
    var displayPosition = 0
    /**
     * Sent by loadQueryAttrs, updateStats and searchRecommendations, so it must be set before any
     * of them is called.
     */
    var prodCategoryId = 0
    /**
     * Shared id sent under different keys: diamondsId in checkDiamondFavorite, diamondId in
     * saveDiy, skuId in loadShapeBySku, id in loadColoredSearch and loadDiamondById, and prodId in
     * loadSingleRecommend.
     */
    var diamondId = 0
    var stats = 0
    var isDiy = false
    var ringSkuId = 0
    /**
     * When true, searchDiamondsByParams leaves out the clarity, color and quick-quality lists, so
     * only shape, price and carat filter the search.
     */
    var quickMode = false
    var followType = 0
    /**
     * A value of 0 or less keeps maxCarat out of the search request, while minCarat is always
     * sent, even at 0.0.
     */
    var maxCarat = 0.0
    var minCarat = 0.0
    /**
     * Only searchRecommendations reads this field, and it never advances it itself, so the caller
     * must raise it to load the next page.
     */
    var pageIndex = 1
    var auxiliaryDrill = ""
    var priceSort = -1
    var shape = ""
    var attrValueCodes = ArrayList<String>()
    var extJson = HashMap<String, String>()
    var diyExtInfo = HashMap<String, String>()
    var diyImgs = ArrayList<String>()
    var diyVideo = ""
    var diyName = ""
    var maxPriceText = ""
    var minPriceText = ""
    var shapeCodes = ArrayList<String>()
    var clarityCodes = ArrayList<String>()
    var colorCodes = ArrayList<String>()
    /**
     * Sent with the color and clarity lists only outside quickMode.
     */
    var paramQualityQuick = ArrayList<Int>()

    /**
     * Each live data receives results from exactly one method; success and failure both land on
     * the same object, failure as BaseResultData.error with a fixed message asking the user to
     * check the network.
     */
    val recommendListLiveData = MutableLiveData<BaseResultData<ArrayList<RecommendBean>>>()
    val diamondSearchLiveData = MutableLiveData<BaseResultData<DiamondSearchBean>>()
    val coloredSearchLiveData = MutableLiveData<BaseResultData<DiamondColoredSearchBean>>()
    val recommendSingleLiveData = MutableLiveData<BaseResultData<RecommendBean>>()
    /**
     * Filled by loadAttrValueList.
     */
    val stringListLiveData = MutableLiveData<BaseResultData<ArrayList<String>>>()
    /**
     * Filled by loadQueryAttrs.
     */
    val queryAttrLiveData = MutableLiveData<BaseResultData<ArrayList<QueryAttrBean>>>()
    val shapeLiveData = MutableLiveData<BaseResultData<ShapeBean>>()
    val diySaveLiveData = MutableLiveData<BaseResultData<String>>()
    // Ring sizes are requested the first time this live data is accessed
    val ringSizeLiveData by lazy {
        // The lazy initializer creates the live data and then starts loadRingSizes, so the first
        // access fires a single request. The callbacks inside loadRingSizes touch ringSizeLiveData
        // only when the response arrives, which is after the initializer has returned, so they do
        // not re-enter it.
        MutableLiveData<BaseResultData<ArrayList<RingSizeBean>>>().also { loadRingSizes() }
    }
    /**
     * Filled by checkDiamondFavorite.
     */
    val booleanLiveData = MutableLiveData<BaseResultData<Boolean>>()
    val ringImgLiveData = MutableLiveData<BaseResultData<RingImgInfoBean>>()
    val statsLiveData = MutableLiveData<BaseResultData<String>>()
    val diamondParamLiveData = MutableLiveData<BaseResultData<DiamondParamBean>>()
    /**
     * Filled by searchDiamondsByParams.
     */
    val diamondSearchListLiveData = MutableLiveData<BaseResultData<ArrayList<DiamondSearchBean>>>()

    /**
     * Requests the attribute filters for the current prodCategoryId; it reads the field when
     * called, so it must be set first.
     */
    fun loadQueryAttrs() {
        val params = HashMap<String, Any>()
        params["prodCategoryId"] = prodCategoryId
        val requestBean = RequestBean(requestData = params)
        // The coroutine only hosts the subscribe call, which returns at once. The network work
        // runs on Schedulers.io(), and the observer callbacks run on the Android main thread.
        viewModelScope.launch {
            ApiClient.service.queryAttrOnListByCategory(requestBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<QueryAttrBean>>>() {
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        // postValue hands the value to the main thread, and if several posts
                        // happen before it is delivered, observers see only the last one.
                        queryAttrLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<ArrayList<QueryAttrBean>>) {
                        queryAttrLiveData.postValue(data)
                    }
                })
        }
    }

    /**
     * Sends an empty request map; the result goes to stringListLiveData.
     */
    fun loadAttrValueList() {
        val params = HashMap<String, Any>()
        val requestBean = RequestBean(requestData = params)
        viewModelScope.launch {
            ApiClient.service.queryFontList(requestBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<String>>>() {
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        stringListLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<ArrayList<String>>) {
                        stringListLiveData.postValue(data)
                    }
                })
        }
    }

    /**
     * Takes shape and sku as arguments instead of reading the fields, so it does not depend on the
     * view model state.
     */
    fun loadRingImage(diamondsShape: String, skuId: Int) {
        val params = HashMap<String, Any>()
        params["diamondsShape"] = diamondsShape
        params["skuId"] = skuId
        val requestBean = RequestBean(requestData = params)
        viewModelScope.launch {
            ApiClient.service.queryRingImgInfo(requestBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<RingImgInfoBean>>() {
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        ringImgLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<RingImgInfoBean>) {
                        ringImgLiveData.postValue(data)
                    }
                })
        }
    }

    /**
     * Sends diamondId as diamondsId to addCompare and posts the Boolean result to booleanLiveData.
     */
    fun checkDiamondFavorite() {
        val params = HashMap<String, Any>()
        params["diamondsId"] = diamondId
        val requestBean = RequestBean(requestData = params)
        viewModelScope.launch {
            ApiClient.service.addCompare(requestBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<Boolean>>() {
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        booleanLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<Boolean>) {
                        booleanLiveData.postValue(data)
                    }
                })
        }
    }

    /**
     * Private, and reached only through the ringSizeLiveData lazy initializer, so it runs at most
     * once per view model unless that changes.
     */
    private fun loadRingSizes() {
        val params = HashMap<String, Any>()
        val requestBean = RequestBean(requestData = params)
        viewModelScope.launch {
            ApiClient.service.queryRingSizeList(requestBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<RingSizeBean>>>() {
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        ringSizeLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<ArrayList<RingSizeBean>>) {
                        ringSizeLiveData.postValue(data)
                    }
                })
        }
    }

    /**
     * Bundles the whole customization (isDiy, diamondId, ringSkuId, extJson, images, video, extra
     * info and name) into one request. The collections are placed in the map by reference, not
     * copied, at the moment of the call.
     */
    fun saveDiy() {
        val params = HashMap<String, Any>()
        params["isDiy"] = isDiy
        params["diamondId"] = diamondId
        params["ringSkuId"] = ringSkuId
        params["extJson"] = extJson
        params["diyImgs"] = diyImgs
        params["diyVideo"] = diyVideo
        params["diyExtInfo"] = diyExtInfo
        params["name"] = diyName
        val requestBean = RequestBean(requestData = params)
        viewModelScope.launch {
            ApiClient.service.addToCustomizationCart(requestBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>() {
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        diySaveLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<String>) {
                        diySaveLiveData.postValue(data)
                    }
                })
        }
    }

    /**
     * Reads diamondId and sends it under the key skuId to queryRingShapeInfo.
     */
    fun loadShapeBySku() {
        val params = HashMap<String, Any>()
        params["skuId"] = diamondId
        val requestBean = RequestBean(requestData = params)
        viewModelScope.launch {
            ApiClient.service.queryRingShapeInfo(requestBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ShapeBean>>() {
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        shapeLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<ShapeBean>) {
                        shapeLiveData.postValue(data)
                    }
                })
        }
    }

    /**
     * Sends prodId together with prodCategoryId and stats to editProdZan; stats should be set to
     * the wanted value before calling.
     */
    fun updateStats() {
        val params = HashMap<String, Any>()
        params["prodId"] = prodId
        params["prodCategoryId"] = prodCategoryId
        params["stats"] = stats
        val requestBean = RequestBean(requestData = params)
        viewModelScope.launch {
            ApiClient.service.editProdZan(requestBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>() {
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        statsLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<String>) {
                        statsLiveData.postValue(data)
                    }
                })
        }
    }

    /**
     * The request map is filled conditionally. followType, paramShape and minCarat are always
     * present, while the price bounds and maxCarat appear only when set. Three more lists appear
     * only outside quickMode.
     */
    fun searchDiamondsByParams() {
        val params = HashMap<String, Any>()
        params["followType"] = followType
        params["paramShape"] = shapeCodes
        if (maxPriceText != "") {
            // A parsed value of 0 or below, or NaN, becomes 0.0. For example, "1200" sends 1200.0
            // and "-5" sends 0.0.
            params["maxPrice"] = maxPriceText.toDouble().takeIf { it > 0 } ?: 0.0
        }
        if (minPriceText != "") {
            params["minPrice"] = minPriceText.toDouble().takeIf { it > 0 } ?: 0.0
        }
        if (maxCarat > 0) {
            params["maxCarat"] = maxCarat
        }
        params["minCarat"] = minCarat
        if (!quickMode) {
            params["paramClarity"] = clarityCodes
            params["paramColor"] = colorCodes
            params["paramQualityQuick"] = paramQualityQuick
        }
        // A page size of 9 is fixed here and no current page is set, so this search does not use
        // pageIndex.
        val pageLoadingBean = PageLoadingBean(
            requestData = params,
            page = PageInfo().also { it.pageSize = 9 },
            userId = 0
        )
        viewModelScope.launch {
            ApiClient.service.getDiamondCustomized(pageLoadingBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<DiamondSearchBean>>>() {
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        diamondSearchListLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<ArrayList<DiamondSearchBean>>) {
                        diamondSearchListLiveData.postValue(data)
                    }
                })
        }
    }

    /**
     * Fetches the option values for the diamond search filters with an empty request map.
     */
    fun loadDiamondParams() {
        val params = HashMap<String, Any>()
        val requestBean = RequestBean(requestData = params)
        viewModelScope.launch {
            ApiClient.service.getDiamondCustomizedParam(requestBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<DiamondParamBean>>() {
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        diamondParamLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<DiamondParamBean>) {
                        diamondParamLiveData.postValue(data)
                    }
                })
        }
    }

    /**
     * diamondId is captured in params before the delay, so changing the field during the pause
     * does not change this request.
     */
    fun loadColoredSearch() {
        val params = HashMap<String, Any>()
        params["id"] = diamondId
        val requestBean = RequestBean(requestData = params)
        viewModelScope.launch {
            // Short pause before the request is sent
            delay(200)
            // If viewModelScope is cancelled during the 200 ms delay, this line is never reached
            // and no request is sent.
            ApiClient.service.getColorDiamondByID(requestBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<DiamondColoredSearchBean>>() {
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        coloredSearchLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<DiamondColoredSearchBean>) {
                        coloredSearchLiveData.postValue(data)
                    }
                })
        }
    }

    /**
     * Posts to diamondSearchLiveData, the single-item stream, unlike searchDiamondsByParams, which
     * posts a list to diamondSearchListLiveData.
     */
    fun loadDiamondById() {
        val params = HashMap<String, Any>()
        params["id"] = diamondId
        val requestBean = RequestBean(requestData = params)
        viewModelScope.launch {
            ApiClient.service.getDiamondByID(requestBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<DiamondSearchBean>>() {
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        diamondSearchLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<DiamondSearchBean>) {
                        diamondSearchLiveData.postValue(data)
                    }
                })
        }
    }

    /**
     * Passing reset as true restarts at page 1, as for a new filter. Passing false reuses the
     * current pageIndex, which the caller must already have advanced.
     */
    fun searchRecommendations(reset: Boolean) {
        if (reset) {
            pageIndex = 1
        }
        val params = HashMap<String, Any>()
        // The page number is sent twice: as pageIndex in the criteria map and as currentPage in
        // PageInfo.
        params["pageIndex"] = pageIndex
        params["prodCategoryId"] = prodCategoryId
        params["displayPosition"] = displayPosition
        params["attrValueCodeList"] = attrValueCodes
        params["shape"] = shape
        params["auxiliaryDrill"] = auxiliaryDrill
        // The -1 sentinel omits sorting. For example, priceSort 0 or 1 is sent as isPrice, while
        // -1 sends no isPrice key.
        if (priceSort != -1) {
            params["isPrice"] = priceSort
        }
        val pageLoadingBean = PageLoadingBean(
            requestData = params,
            page = PageInfo().also { it.currentPage = pageIndex },
            userId = 0
        )
        viewModelScope.launch {
            ApiClient.service.queryProdByCriteria(pageLoadingBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<RecommendBean>>>() {
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        recommendListLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<ArrayList<RecommendBean>>) {
                        recommendListLiveData.postValue(data)
                    }
                })
        }
    }

    /**
     * Sends diamondId as prodId along with the current shape, and posts the detail to
     * recommendSingleLiveData.
     */
    fun loadSingleRecommend() {
        val params = HashMap<String, Any>()
        params["prodId"] = diamondId
        params["shape"] = shape
        val requestBean = RequestBean(requestData = params)
        viewModelScope.launch {
            ApiClient.service.queryProdDetail(requestBean)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<RecommendBean>>() {
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        recommendSingleLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(data: BaseResultData<RecommendBean>) {
                        recommendSingleLiveData.postValue(data)
                    }
                })
        }
    }
}
