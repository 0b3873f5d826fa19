/*
 * Loads order-related data from ApiClient.service and publishes each result through its own
 * LiveData for the UI to observe. Each load method builds a parameter map, runs the Rx request on
 * the io scheduler and observes it on the main thread. It then posts either the server response or
 * a fixed network-failure error, so observers get failures as values rather than exceptions. Order
 * and after-sales lists share the page counter, and loadOrders also reads status, so callers set
 * these before loading. The adviser LiveData starts its own request the first time it is read.
 */
package account

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import app.network.ApiClient
import app.network.ResultObserver
import app.diamond.DiamondViewModel

import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.AdviserInfoBean
import com.welvario.app.bean.CustomerServiceBean
import com.welvario.app.bean.OrderBean
import com.welvario.app.bean.PageInfo
import com.welvario.app.bean.PageLoadingBean
import com.welvario.app.bean.RequestBean

import kotlinx.coroutines.launch
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class OrderViewModel : DiamondViewModel() {

    /**
     * Page number sent by both list loaders; only a reset call changes it here, so any other page
     * is whatever the caller last assigned.
     */
    var page: Int = 1

    /**
     * Status filter read by loadOrders only; loadServices always sends an empty status instead.
     */
    var status = ""

    val ordersLive = MutableLiveData<BaseResultData<ArrayList<OrderBean>>>()

    val serviceLive = MutableLiveData<BaseResultData<ArrayList<CustomerServiceBean>>>()

    val orderNumberLive = MutableLiveData<BaseResultData<String>>()

    // The adviser info is requested on first access.
    val adviserLive by lazy {
        MutableLiveData<BaseResultData<AdviserInfoBean>>().also {
            loadAdviserInfo()
        }
    }

    /**
     * Sends the inherited orderNo to the service's cancelOrder call and posts the String result,
     * or the failure message, to orderNumberLive.
     */
    fun loadOrderNumber() {
        val param = hashMapOf<String, Any>()
        param["orderNo"] = orderNo

        viewModelScope.launch {
            ApiClient.service.cancelOrder(RequestBean(param))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>() {

                    override fun onSuccess(t: BaseResultData<String>) {
                        orderNumberLive.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, retry: Boolean) {
                        orderNumberLive.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    /**
     * Sends an empty parameter map; the first read of adviserLive calls this, and each later call
     * posts a fresh result to the same LiveData.
     */
    fun loadAdviserInfo() {
        val param = hashMapOf<String, Any>()
        viewModelScope.launch {
            ApiClient.service.getBindSalesClerk(RequestBean(param))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<AdviserInfoBean>>() {
                    override fun onSuccess(t: BaseResultData<AdviserInfoBean>) {
                        adviserLive.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, retry: Boolean) {
                        adviserLive.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    fun loadOrders(reset: Boolean) {
        // For example, with page at 3, loadOrders(true) requests page 1, while loadOrders(false)
        // requests page 3 again unless the caller changed it.
        if (reset) page = 1

        val request = hashMapOf<String, Any>()
        request["status"] = status

        val pageInfo = PageInfo()
        pageInfo.currentPage = page

        viewModelScope.launch {
            ApiClient.service.queryOrderByCriteria(PageLoadingBean(request, 0, pageInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<OrderBean>>>() {
                    override fun onSuccess(t: BaseResultData<ArrayList<OrderBean>>) {
                        ordersLive.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, retry: Boolean) {
                        ordersLive.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }

    }

    fun loadServices(reset: Boolean) {
        // Resets the same page field that loadOrders uses, so orders and services share one
        // counter.
        if (reset) page = 1

        val request = hashMapOf<String, Any>()
        request["status"] = ""

        val pageInfo = PageInfo()
        pageInfo.currentPage = page

        viewModelScope.launch {

            ApiClient.service.queryOrderAfterServiceByCriteria(PageLoadingBean(request, 0, pageInfo))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<CustomerServiceBean>>>() {
                    override fun onSuccess(t: BaseResultData<ArrayList<CustomerServiceBean>>) {
                        serviceLive.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, retry: Boolean) {
                        // This loader also prints the stack trace before posting the error.
                        e?.printStackTrace()
                        serviceLive.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                })
        }
    }
}
