/*
 * Backs the cart, checkout, order detail, logistics and after-sale screens with one network call
 * per public method. Each method copies the current values of the mutable fields into a HashMap
 * keyed by server field names and wraps it in a RequestBean, or in a PageLoadingBean for paging.
 * It then subscribes to the matching ApiClient.service call on the Rx io scheduler and posts the
 * outcome to the MutableLiveData paired with that method. Because the methods read fields rather
 * than arguments, the caller must assign fields such as idList, addressId, orderNo or itemId
 * before invoking the method that sends them. On failure, every call posts BaseResultData.error
 * with the same fixed message in place of a server result.
 */
package app.order.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.network.ApiClient
import app.network.ResultObserver
import app.diamond.DiamondViewModel
import app.util.TheiaStorage
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.AddressBean
import com.welvario.app.bean.ApplyServiceBean
import com.welvario.app.bean.CartPriceBean
import com.welvario.app.bean.ConfirmOrderBean
import com.welvario.app.bean.CustomerServiceTypeBean
import com.welvario.app.bean.GoodsBean
import com.welvario.app.bean.LogisticsInfoBean
import com.welvario.app.bean.OrderAmountResponse
import com.welvario.app.bean.OrderBean
import com.welvario.app.bean.PageInfo
import com.welvario.app.bean.PageLoadingBean
import com.welvario.app.bean.RecommendBean
import com.welvario.app.bean.RequestBean
import com.welvario.app.bean.RingImgInfoBean
import com.welvario.app.bean.SubmitOrderBean
import kotlinx.coroutines.launch
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Extends DiamondViewModel and overrides its loadDiamonds, so the base class's paged loading
 * fetches shopping cart goods. Fields such as prodId, prodType, skuId, count, ringSize and orderNo
 * are read here but not declared in this class.
 */
class OrderViewModel : DiamondViewModel() {
    /**
     * itemId identifies the cart row for both updateCartQuantity and deleteCartItem. quantity is
     * sent as "count" only by updateCartQuantity.
     */
    var itemId = 0
    var quantity = 0
    /**
     * Sent as "type" by applyAfterSale, together with orderId and afterSaleDesc.
     */
    var serviceType = 0

    var totalPages = 0
    /**
     * Sent as userReceiveAddrId by both submitOrder and createOrder. It stays 0 unless the caller
     * assigns it first.
     */
    var addressId = 0

    /**
     * Both loadDiamondRecommendation and loadProdRecommendation post here, so an observer cannot
     * tell which call produced a value. When both are in flight, the response that arrives last is
     * the one that remains.
     */
    val recommendResult = MutableLiveData<BaseResultData<RecommendBean>>()
    /**
     * 1-based page number read by loadDiamonds. A refresh resets it to 1, and nothing in this
     * class increments it.
     */
    var cartPage = 1
    /**
     * useIntegral, cashRecordId, couponRecordIdList, deliverType and selectPayType are sent by
     * both amount calculations and both order submissions. The computed amount and the submitted
     * order therefore use the same values only if these fields are left unchanged between the
     * calls.
     */
    var useIntegral = false//是否使用积分
    var cashRecordId = 0
    /**
     * Sent only by loadDiamondRecommendation, next to prodId.
     */
    var shape = "" //钻石形状


    var afterSaleDesc = ""
    /**
     * A String sent only by applyAfterSale. The detail, logistics and payment calls send orderNo
     * instead.
     */
    var orderId = ""
    var ringSpec = ""
    var couponCode = ""

    var logisticsNo = ""

    /**
     * A String sent as "type" only by loadConfirmOrder. placeOrderType is an Int sent by the
     * confirm, amount and submit calls.
     */
    var cartType = "1"
    var placeOrderType = 1
    /**
     * Sent only by loadConfirmOrder.
     */
    var circleNo = ""
   var remark = ""   //	备注
    var deliverType = 2   //	配送方式
    var selectPayType = 1   //	选择支付方式
    /**
     * Read by loadConfirmOrder, loadOrderAmount and submitOrder. cartIds below is a separate list
     * read only by loadCartPrice, so the caller must fill whichever list the method it calls
     * actually reads.
     */
    var idList = ArrayList<Int>() // 选择的购物车ids
    var couponRecordIdList = ArrayList<Int>()
    var cartIds = ArrayList<Int>()

    /**
     * Receives each page returned by loadDiamonds. The same LiveData serves both refreshes and
     * later pages, so the observer decides whether to replace or append based on the page it
     * requested.
     */
    val goodsListResult = MutableLiveData<BaseResultData<ArrayList<GoodsBean>>>()
    val removeResult = MutableLiveData<BaseResultData<String>>()
    val cartUpdateResult = MutableLiveData<BaseResultData<String>>()
    val serviceTypesResult = MutableLiveData<BaseResultData<ArrayList<CustomerServiceTypeBean>>>()
    val applyServiceResult = MutableLiveData<BaseResultData<ApplyServiceBean>>()
    val logisticsResult = MutableLiveData<BaseResultData<LogisticsInfoBean>>()
    val addressResult = MutableLiveData<BaseResultData<AddressBean>>()
    val confirmOrderResult = MutableLiveData<BaseResultData<ConfirmOrderBean>>()
    /**
     * loadOrderAmount, which works from a list of ids, posts to orderAmountResult.
     * calculateOrderAmount, which works from a single product, posts to payAmountResult. Both
     * carry OrderAmountResponse, so observers distinguish them only by which LiveData they watch.
     */
    val orderAmountResult = MutableLiveData<BaseResultData<OrderAmountResponse>>()
    val payAmountResult = MutableLiveData<BaseResultData<OrderAmountResponse>>()
    /**
     * submitOrder posts to submitResult and createOrder posts to createOrderResult, even though
     * both call the same submitOrder endpoint.
     */
    val submitResult = MutableLiveData<BaseResultData<SubmitOrderBean>>()
    val createOrderResult = MutableLiveData<BaseResultData<SubmitOrderBean>>()
    val orderDetailResult = MutableLiveData<BaseResultData<OrderBean>>()

    val confirmReceiptResult = MutableLiveData<BaseResultData<String>>()
    val ringImageResult = MutableLiveData<BaseResultData<RingImgInfoBean>>()
    val payInfoResult = MutableLiveData<BaseResultData<String>>()
    val cartPriceResult = MutableLiveData<BaseResultData<CartPriceBean>>()



    /**
     * 购物车更新商品数量
     */
    fun updateCartQuantity() {
        // Values are typed as Any so that Ints, Strings, Booleans and lists can share one map.
        // Each key is the field name the endpoint receives.
        val params = HashMap<String, Any>()
        params["count"] = quantity
        params["id"] = itemId
        // The coroutine only starts the Rx chain and then ends. The request itself runs on
        // Schedulers.io(), and the observer callbacks run on the main thread.
        viewModelScope.launch {
            ApiClient.service.updateShoppingCartInfo(RequestBean(params))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>() {
                    // Every failure, network or not, becomes one BaseResultData.error with a fixed
                    // message. Both e and isNetworkError are dropped, so observers cannot tell the
                    // failure causes apart.
                    override fun onFailure(e: Throwable?, isNetworkError: Boolean) {
                        cartUpdateResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    // The server's result is posted as received, including any non-success status
                    // it carries, so observers must check it themselves.
                    override fun onSuccess(t: BaseResultData<String>) {
                        cartUpdateResult.postValue(t)
                    }
                })
        }
    }

    /**
     * Cart checkout. It sends the selected cart ids in idList plus the discount, delivery, remark,
     * address and payment fields. createOrder uses the same endpoint for a single product instead.
     */
    fun submitOrder() {
        val params = HashMap<String, Any>()
        params["placeOrderType"] = placeOrderType
        params["idList"] = idList
        params["couponRecordIdList"] = couponRecordIdList
        params["cashRecordId"] = cashRecordId
        params["useIntegral"] = useIntegral
        params["deliverType"] = deliverType
        params["remark"] = remark
        params["userReceiveAddrId"] = addressId
        params["selectPayType"] = selectPayType

        viewModelScope.launch {
            ApiClient.service.submitOrder(RequestBean(params))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<SubmitOrderBean>>() {
                    override fun onFailure(e: Throwable?, isNetworkError: Boolean) {
                        submitResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<SubmitOrderBean>) {
                        submitResult.postValue(t)
                    }
                })
        }
    }

    /**
     * 获取地址
     */
    fun loadAddresses() {
        // No parameters: the request carries an empty map, and the default receive address comes
        // back in addressResult.
        val params = HashMap<String, Any>()
        viewModelScope.launch {
            ApiClient.service.queryDefaultReceiveAddr(RequestBean(params))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<AddressBean>>() {
                    override fun onFailure(e: Throwable?, isNetworkError: Boolean) {
                        addressResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<AddressBean>) {
                        addressResult.postValue(t)
                    }
                })
        }
    }

    fun loadServiceTypes() {
        // The after-sale service type list is requested with an empty map and posted to
        // serviceTypesResult.
        val params = HashMap<String, Any>()
        viewModelScope.launch {
            ApiClient.service.queryOrderAfterServiceTypeList(RequestBean(params))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :
                    ResultObserver<BaseResultData<ArrayList<CustomerServiceTypeBean>>>() {
                    override fun onFailure(e: Throwable?, isNetworkError: Boolean) {
                        serviceTypesResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<ArrayList<CustomerServiceTypeBean>>) {
                        serviceTypesResult.postValue(t)
                    }
                })
        }
    }

    /**
     * 删除购物车
     */
    fun deleteCartItem() {
        // Only itemId is sent. quantity is ignored here.
        val params = HashMap<String, Any>()
        params["id"] = itemId
        viewModelScope.launch {
            ApiClient.service.deleteShoppingCartInfo(RequestBean(params))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>() {
                    override fun onFailure(e: Throwable?, isNetworkError: Boolean) {
                        removeResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<String>) {
                        removeResult.postValue(t)
                    }
                })
        }
    }

    fun confirmReceipt() {
        val params = HashMap<String, Any>()
        viewModelScope.launch {
            ApiClient.service.deleteFailureShoppingCart(RequestBean(params))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>() {
                    override fun onFailure(e: Throwable?, isNetworkError: Boolean) {
                        confirmReceiptResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<String>) {
                        confirmReceiptResult.postValue(t)
                    }
                })
        }
    }

    /**
     * Shape and sku come in as arguments rather than fields, so this call does not depend on the
     * shape field. The result goes to ringImageResult.
     */
    fun loadRingImage(diamondsShape: String, skuId: Int) {
        val params = HashMap<String, Any>()
        params["diamondsShape"] = diamondsShape
        params["skuId"] = skuId

        viewModelScope.launch {
            ApiClient.service.queryRingImgInfo(RequestBean(params))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<RingImgInfoBean>>() {
                    override fun onFailure(e: Throwable?, isNetworkError: Boolean) {
                        ringImageResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<RingImgInfoBean>) {
                        ringImageResult.postValue(t)
                    }
                })
        }
    }

    fun loadConfirmOrder() {
        val params = HashMap<String, Any>()

        // Sends both list-based input (idList) and single-product input (prodType, count,
        // circleNo). The keys that apply depend on cartType and placeOrderType, so all of these
        // fields must be set before this call.
        params["type"] = cartType
        params["placeOrderType"] = placeOrderType
        params["prodType"] = prodType
        params["count"] = count
        params["circleNo"] = circleNo
        params["idList"] = idList

        viewModelScope.launch {
            ApiClient.service.confirmOrder(RequestBean(params))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ConfirmOrderBean>>() {
                    override fun onFailure(e: Throwable?, isNetworkError: Boolean) {
                        confirmOrderResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<ConfirmOrderBean>) {
                        confirmOrderResult.postValue(t)
                    }
                })
        }
    }

    fun loadDiamondRecommendation() {

        val params = HashMap<String, Any>()
        // Sends the prodId property plus shape to queryProdDetail. loadProdRecommendation calls
        // the same endpoint without shape.
        params["prodId"] = prodId
        params["shape"] = shape

        viewModelScope.launch {
            ApiClient.service.queryProdDetail(RequestBean(params))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<RecommendBean>>() {
                    override fun onFailure(e: Throwable?, isNetworkError: Boolean) {
                        recommendResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<RecommendBean>) {
                        recommendResult.postValue(t)
                    }
                })
        }
    }
    // 获取商品推荐
    fun loadProdRecommendation(prodId: Int) {

        val params = HashMap<String, Any>()
        // Here prodId is the method parameter, which shadows the prodId property, so the argument
        // is what gets sent. No shape key is included.
        params["prodId"] = prodId

        viewModelScope.launch {
            ApiClient.service.queryProdDetail(RequestBean(params))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<RecommendBean>>() {
                    override fun onFailure(e: Throwable?, isNetworkError: Boolean) {
                        recommendResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<RecommendBean>) {
                        recommendResult.postValue(t)
                    }
                })
        }
    }
    //计算订单金额
    fun calculateOrderAmount() {

        // Amount calculation for a single product. It sends prodType, prodId, skuId and count
        // instead of idList, and the result goes to payAmountResult rather than orderAmountResult.
        val params = HashMap<String, Any>()
        params["selectPayType"] = selectPayType
        params["prodType"] = prodType
        params["prodId"] = prodId
        params["skuId"] = skuId
        params["count"] = count
        params["couponRecordIdList"] = couponRecordIdList
        params["cashRecordId"] = cashRecordId
        params["useIntegral"] = useIntegral
        params["deliverType"] = deliverType
        // getUser is called twice, once for the null check and once for the id. With no stored
        // user, userId is sent as an empty String rather than being omitted. The Any-typed map
        // accepts either an id or "".
        params["userId"] = if (TheiaStorage.getUser() != null) TheiaStorage.getUser()!!.id else ""

        viewModelScope.launch {
            ApiClient.service.computePromptlyOrderAmount(RequestBean(params))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<OrderAmountResponse>>() {
                    override fun onFailure(e: Throwable?, isNetworkError: Boolean) {
                        payAmountResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<OrderAmountResponse>) {
                        payAmountResult.postValue(t)
                    }
                })
        }
    }

    fun loadCartPrice() {
        val params = HashMap<String, Any>()

        // Uses cartIds, not idList, so selections kept in idList have no effect on the cart price
        // shown in cartPriceResult.
        params["ids"] = cartIds

        viewModelScope.launch {
            ApiClient.service.calculateShoppingCart(RequestBean(params))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<CartPriceBean>>() {
                    override fun onFailure(e: Throwable?, isNetworkError: Boolean) {
                        cartPriceResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<CartPriceBean>) {
                        cartPriceResult.postValue(t)
                    }
                })
        }
    }

    /**
     * 计算订单金额
     */
    fun loadOrderAmount() {

        val params = HashMap<String, Any>()
        // Sends the same keys as submitOrder except remark and userReceiveAddrId, so the amount
        // can be computed before an address is chosen.
        params["placeOrderType"] = placeOrderType
        params["idList"] = idList
        params["couponRecordIdList"] = couponRecordIdList
        params["cashRecordId"] = cashRecordId
        params["useIntegral"] = useIntegral
        params["deliverType"] = deliverType
        params["selectPayType"] = selectPayType

        viewModelScope.launch {
            ApiClient.service.computeOrderAmount(RequestBean(params))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<OrderAmountResponse>>() {
                    override fun onFailure(e: Throwable?, isNetworkError: Boolean) {
                        orderAmountResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<OrderAmountResponse>) {
                        orderAmountResult.postValue(t)
                    }
                })
        }
    }

    /**
     * 获取订单详情
     */
    fun loadOrderDetail() {
        val params = HashMap<String, Any>()
        // orderNo is also sent by loadLogistics and requestPayUrl. All three read the same field,
        // so it must be set before any of them is called.
        params["orderNo"] = orderNo
        viewModelScope.launch {
            ApiClient.service.queryOrderDetail(RequestBean(params))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<OrderBean>>() {
                    override fun onFailure(e: Throwable?, isNetworkError: Boolean) {
                        // This is the only failure handler that prints the stack trace before
                        // posting the generic error.
                        e?.printStackTrace()
                        orderDetailResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<OrderBean>) {
                        orderDetailResult.postValue(t)
                    }
                })
        }
    }

    fun loadLogistics() {
        val params = HashMap<String, Any>()
        params["orderNo"] = orderNo

        viewModelScope.launch {
            ApiClient.service.queryOrderLogisticsInfo(RequestBean(params))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<LogisticsInfoBean>>() {
                    override fun onFailure(e: Throwable?, isNetworkError: Boolean) {
                        logisticsResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<LogisticsInfoBean>) {
                        // The logistics result is posted to logisticsResult.
                        logisticsResult.postValue(t)
                    }
                })
        }
    }

    /**
     * 请求支付
     */
    fun requestPayUrl() {
        val params = HashMap<String, Any>()
        params["orderNo"] = orderNo
        viewModelScope.launch {
            ApiClient.service.executeRefund(RequestBean(params))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>() {
                    override fun onFailure(e: Throwable?, isNetworkError: Boolean) {
                        payInfoResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<String>) {
                        payInfoResult.postValue(t)
                    }
                })
        }
    }

    /**
     * With isRefresh true the page goes back to 1. Otherwise cartPage is sent as it stands,
     * because this method never advances it; the caller must raise it before asking for the next
     * page of 50.
     */
    override fun loadDiamonds(isRefresh: Boolean) {
        if (isRefresh) {
            // Resetting here means a refresh always asks for page 1, whatever page was loaded
            // before.
            cartPage = 1
        }

        val params = HashMap<String, Any>()

        // With cartPage = 3, the request asks for currentPage 3 with pageSize 50. If the caller
        // never raises cartPage, repeated non-refresh calls fetch the same page again.
        val pageInfo = PageInfo().apply {
            pageSize = 50
            currentPage = cartPage
        }
        viewModelScope.launch {
            // The parameter map is empty, so the query is defined only by pageInfo and the 0
            // passed to PageLoadingBean.
            ApiClient.service.queryShoppingCart(PageLoadingBean(params, 0, pageInfo))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<GoodsBean>>>() {
                    override fun onFailure(e: Throwable?, isNetworkError: Boolean) {
                        goodsListResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<ArrayList<GoodsBean>>) {
                        goodsListResult.postValue(t)
                    }
                })
        }
    }

    fun applyAfterSale() {
        val params = HashMap<String, Any>()

        // orderId is sent as a String. afterSaleDesc is sent under the key "desc", and serviceType
        // under "type".
        params["orderId"] = orderId
        params["desc"] = afterSaleDesc         // 提交售后的描述

        params["type"] = serviceType
        viewModelScope.launch {
            ApiClient.service.applyForOrderAfterService(RequestBean(params))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ApplyServiceBean>>() {
                    override fun onFailure(e: Throwable?, isNetworkError: Boolean) {
                        applyServiceResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<ApplyServiceBean>) {
                        applyServiceResult.postValue(t)
                    }
                })
        }
    }

    /**
     * Single-product purchase. It sends product, sku, ringSize and count instead of idList, plus
     * userId. It shares submitOrder's endpoint but posts to createOrderResult.
     */
    fun createOrder() {
        val params = HashMap<String, Any>()
        params["placeOrderType"] = placeOrderType
        params["prodType"] = prodType
        params["skuId"] = skuId
        params["prodId"] = prodId
        params["ringSize"] = ringSize
        params["count"] = count //	购买数量
        params["couponRecordIdList"] = couponRecordIdList
        params["cashRecordId"] = cashRecordId
        params["useIntegral"] = useIntegral
        params["deliverType"] = deliverType
        params["remark"] = remark
        params["userReceiveAddrId"] = addressId
        params["selectPayType"] = selectPayType
        // Same rule as in calculateOrderAmount: with no stored user, userId is sent as an empty
        // String.
        params["userId"] = if (TheiaStorage.getUser() != null) TheiaStorage.getUser()!!.id else ""

        viewModelScope.launch {
            ApiClient.service.submitOrder(RequestBean(params))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<SubmitOrderBean>>() {
                    override fun onFailure(e: Throwable?, isNetworkError: Boolean) {
                        createOrderResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<SubmitOrderBean>) {
                        createOrderResult.postValue(t)
                    }
                })
        }
    }

}
