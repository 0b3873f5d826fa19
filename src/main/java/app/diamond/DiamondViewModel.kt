/*
 * Holds the request fields a screen sets, and turns them into network calls whose replies are
 * published as LiveData. Each action reads the fields at call time into a map, multipart part or
 * paged request. It sends that through ApiClient.service as an Rx stream that is subscribed on the
 * io scheduler and observed on the main thread. A success is posted into that action's own
 * LiveData, and a failure posts BaseResultData.error with the same fixed message. Callers must set
 * the fields before calling an action. The two list loaders share currentPage, which they only
 * reset, so the caller advances it.
 */
package app.diamond

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.network.ApiClient
import app.network.ResultObserver
import com.welvario.app.base.BaseResultData
import com.welvario.app.base.BaseViewModel
import com.welvario.app.bean.BannerBean
import com.welvario.app.bean.DiamondBean
import com.welvario.app.bean.DiamondColordBean
import com.welvario.app.bean.PageInfo
import com.welvario.app.bean.PageLoadingBean
import com.welvario.app.bean.PayOrderBean
import com.welvario.app.bean.RequestBean
import com.welvario.app.bean.UploadImageBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

/**
 * Open, and loadDiamonds is open, so a subclass can replace the coloured-diamond query while
 * keeping the shared fields and LiveData.
 */
open class DiamondViewModel : BaseViewModel() {

    // ── Request parameters ────────────────────────────────────────────────────

    var isCustomized = false
    /**
     * Read only by cancelFavorite.
     */
    var favoriteId = 0
    var prodId = 0
    /**
     * count, prodType, prodId, ringSize and skuId together form the addToCart body; prodId and
     * prodType are also sent by loadProduct.
     */
    var count = 0
    var skuId = 0
    /**
     * isNomilk and isClean are sent only by loadDiamondList.
     */
    var isNomilk = false
    var isClean = false
    /**
     * Sent as "isHavePhoto" by loadDiamonds and as "pic" by loadDiamondList, and is always
     * included by both.
     */
    var hasPhoto = false
    /**
     * Starts at 1; either list loader resets it to 1 when called with refresh = true, and it is
     * never incremented here.
     */
    var currentPage = 1
    var prodType = 1
    var ringSize = ""
    /**
     * Sent unconditionally by both list loaders.
     */
    var diamondType = "2"

    // Filter params
    var paramShape = ""
    /**
     * In loadDiamonds an empty filter string means "not set", so its key is left out;
     * loadDiamondList sends it even when empty.
     */
    var paramColor = ""
    var paramTonal = ""
    var paramColorLevel = ""
    var paramClarity = ""
    var paramCut = ""
    var paramPolish = ""
    var paramSymmetry = ""
    var paramFluorescence = ""
    var gia = ""
    var carat = ""
    var price = ""
    /**
     * Naming the setter setIsCarat keeps the "is" prefix for Java callers, since Kotlin would
     * otherwise name the setter of an is-prefixed property setCarat. loadDiamonds maps "0" to
     * false and any other non-empty value to true, while loadDiamondList sends the raw string as
     * "isCaratNew".
     */
    @set:JvmName("setIsCarat") var isCarat = ""
    /**
     * Handled like isCarat, under the keys "isPrice" and "isPriceNew".
     */
    @set:JvmName("setIsPrice") var isPrice = ""
    /**
     * The local file path that uploadImage sends.
     */
    var imagePath = ""
    /**
     * Used by both requestPay and loadOrderStatus.
     */
    var orderNo = ""
    var payChannel = 1
    var payType = 1
    /**
     * The only parameter of loadBanners.
     */
    var code = ""

    // ── LiveData ──────────────────────────────────────────────────────────────

    val uploadImageResult   = MutableLiveData<BaseResultData<UploadImageBean>>()
    val orderStatusResult   = MutableLiveData<BaseResultData<String>>()
    val payOrderResult      = MutableLiveData<BaseResultData<PayOrderBean>>()
    val diamondResult       = MutableLiveData<BaseResultData<DiamondBean>>()
    val diamondColorResult  = MutableLiveData<BaseResultData<DiamondColordBean>>()
    val productResult       = MutableLiveData<BaseResultData<String>>()
    val favoriteResult      = MutableLiveData<BaseResultData<String>>()
    val countResult         = MutableLiveData<BaseResultData<Int>>()
    val bannerResult        = MutableLiveData<BaseResultData<ArrayList<BannerBean>>>()

    // ── Actions ───────────────────────────────────────────────────────────────

    fun uploadImage() {
        // The path is read once here, so changing imagePath after the call does not affect this
        // upload.
        val path = imagePath
        val file = File(path)
        val body = RequestBody.create(MediaType.parse("multipart/form-data"), file)
        // The part uses the form field "file" and the file's own name as the upload file name.
        val part = MultipartBody.Part.createFormData("file", file.name, body)
        // Unlike the other actions, this one is not wrapped in viewModelScope.launch. The Rx
        // schedulers alone move the work off the main thread.
        ApiClient.service.uploadUserFile(part)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ResultObserver<BaseResultData<UploadImageBean>>() {
                override fun onSuccess(t: BaseResultData<UploadImageBean>) = uploadImageResult.postValue(t)
                override fun onFailure(throwable: Throwable?, flag: Boolean) {
                    uploadImageResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                }
            })
    }

    fun addToCart() {
        // The body is copied from the fields now, so later field changes do not alter a request
        // already in flight.
        val params = HashMap<String, Any>()
        params["count"]    = count
        params["prodType"] = prodType
        params["prodId"]   = prodId
        params["ringSize"] = ringSize
        params["skuId"]    = skuId
        // The launch block only builds and subscribes the stream, which returns at once. The
        // network work itself runs on the io scheduler, not in the coroutine.
        viewModelScope.launch {
            ApiClient.service.addToShoppingCart(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<Int>>() {
                    override fun onSuccess(t: BaseResultData<Int>) = countResult.postValue(t)
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        countResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    fun loadBanners() {
        val params = HashMap<String, Any>()
        params["code"] = code
        viewModelScope.launch {
            ApiClient.service.queryAdList(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<BannerBean>>>() {
                    override fun onSuccess(data: BaseResultData<ArrayList<BannerBean>>) = bannerResult.postValue(data)
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        bannerResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    /**
     * Builds a sparse filter map, with only non-empty filters and a few forced keys, and requests
     * one page of coloured diamonds into diamondColorResult.
     */
    open fun loadDiamonds(refresh: Boolean) {
        if (refresh) currentPage = 1
        val data = HashMap<String, Any>()
        data["diamondType"] = diamondType
        if (paramShape.isNotEmpty()) data["paramShape"] = paramShape
        if (paramColor.isNotEmpty()) data["paramColor"] = paramColor
        if (paramTonal.isNotEmpty()) data["paramTonal"] = paramTonal
        if (paramColorLevel.isNotEmpty()) data["paramColorLevel"] = paramColorLevel
        if (paramClarity.isNotEmpty()) data["paramClarity"] = paramClarity
        if (paramCut.isNotEmpty()) data["paramCut"] = paramCut
        if (paramPolish.isNotEmpty()) data["paramPolish"] = paramPolish
        if (paramSymmetry.isNotEmpty()) data["paramSymmetry"] = paramSymmetry
        if (paramFluorescence.isNotEmpty()) data["paramFluorescence"] = paramFluorescence
        if (gia.isNotEmpty()) data["gia"] = gia
        if (carat.isNotEmpty()) data["carat"] = carat
        // An empty price is never sent here; the string "1000-" is sent in its place.
        if (price.isNotEmpty()) data["price"] = price else data["price"] = "1000-"
        data["isHavePhoto"] = hasPhoto
        // Example: isPrice "" leaves the key out, "0" sends false, and "1" sends true.
        if (isPrice.isNotEmpty()) data["isPrice"] = (isPrice != "0")
        if (isCarat.isNotEmpty()) data["isCarat"] = (isCarat != "0")

        val pageInfo = PageInfo()
        pageInfo.currentPage = currentPage
        // The map and the PageInfo holding the current page number are wrapped with the fixed
        // middle argument 0.
        val req = PageLoadingBean(data, 0, pageInfo)
        viewModelScope.launch {
            ApiClient.service.getColorDiamondList(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<DiamondColordBean>>() {
                    override fun onSuccess(t: BaseResultData<DiamondColordBean>) = diamondColorResult.postValue(t)
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        diamondColorResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    /**
     * Unlike loadDiamonds, this sends every key even when its value is empty. It omits paramTonal
     * and paramColorLevel, sends price without a default and passes the is-flags as raw strings.
     * Results go to diamondResult.
     */
    fun loadDiamondList(refresh: Boolean) {
        if (refresh) currentPage = 1
        val data = HashMap<String, Any>()
        data["diamondType"] = diamondType
        data["paramShape"] = paramShape
        data["paramColor"] = paramColor
        data["paramClarity"] = paramClarity
        data["paramCut"] = paramCut
        data["paramPolish"] = paramPolish
        data["paramSymmetry"] = paramSymmetry
        data["paramFluorescence"] = paramFluorescence
        data["gia"] = gia
        data["carat"] = carat
        data["price"] = price
        data["isNomilk"] = isNomilk
        data["isClean"] = isClean
        data["pic"] = hasPhoto
        // The raw string goes under the new key names, so "0" arrives as "0" rather than false.
        data["isCaratNew"] = isCarat
        data["isPriceNew"] = isPrice

        val pageInfo = PageInfo()
        pageInfo.currentPage = currentPage
        val req = PageLoadingBean(data, 0, pageInfo)
        viewModelScope.launch {
            ApiClient.service.getDiamondList(req)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<DiamondBean>>() {
                    override fun onSuccess(t: BaseResultData<DiamondBean>) = diamondResult.postValue(t)
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        diamondResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    /**
     * Sends orderNo with the numeric payChannel and payType, which both default to 1, and posts
     * the payment reply to payOrderResult.
     */
    fun requestPay() {
        val params = HashMap<String, Any>()
        params["orderNo"] = orderNo
        params["payChannel"] = payChannel
        params["payType"] = payType
        viewModelScope.launch {
            ApiClient.service.payOrder(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<PayOrderBean>>() {
                    override fun onSuccess(t: BaseResultData<PayOrderBean>) = payOrderResult.postValue(t)
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        payOrderResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    /**
     * Sends prodId and prodType to the service's addFavorite call and posts the reply into
     * productResult.
     */
    fun loadProduct() {
        val params = HashMap<String, Any>()
        params["prodId"] = prodId
        params["prodType"] = prodType
        viewModelScope.launch {
            ApiClient.service.addFavorite(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>() {
                    override fun onSuccess(data: BaseResultData<String>) = productResult.postValue(data)
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        productResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    /**
     * Sends only orderNo to the service's confirmReceive call, and the reply lands in
     * orderStatusResult.
     */
    fun loadOrderStatus() {
        val params = HashMap<String, Any>()
        params["orderNo"] = orderNo
        viewModelScope.launch {
            ApiClient.service.confirmReceive(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>() {
                    override fun onSuccess(t: BaseResultData<String>) = orderStatusResult.postValue(t)
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        orderStatusResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    /**
     * Removes a favourite by favoriteId alone; the reply, or the fixed error on failure, goes to
     * favoriteResult.
     */
    fun cancelFavorite() {
        val params = HashMap<String, Any>()
        params["favoriteId"] = favoriteId
        viewModelScope.launch {
            ApiClient.service.deleteUserFavorite(RequestBean(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>() {
                    override fun onSuccess(data: BaseResultData<String>) = favoriteResult.postValue(data)
                    override fun onFailure(throwable: Throwable?, flag: Boolean) {
                        favoriteResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }
}
