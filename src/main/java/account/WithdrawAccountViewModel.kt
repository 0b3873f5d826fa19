/*
 * Holds the state of a withdraw-account screen and turns each action or data need into one network
 * request whose outcome lands in its own LiveData. Callers set the mutable fields first and then
 * call a method, which copies those fields into a parameter map at that moment. Every request is
 * an RxJava call subscribed on the IO scheduler and observed on the main thread, started inside
 * viewModelScope.launch. Success posts the server's BaseResultData unchanged, and failure posts
 * BaseResultData.error with one fixed text, so observers handle both through the same LiveData.
 * User info, user orders and sales clerk LiveData are lazy and start their first load when first
 * read, while the others fill only when their method is called.
 */
package account

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import app.network.ApiClient
import app.network.ResultObserver

import com.welvario.app.base.BaseResultData
import com.welvario.app.base.BaseViewModel
import com.welvario.app.bean.MyServiceBean
import com.welvario.app.bean.PageInfo
import com.welvario.app.bean.PageLoadingBean
import com.welvario.app.bean.RequestBean
import com.welvario.app.bean.SalesClerkInfoResponse
import com.welvario.app.bean.UserInfoBean
import com.welvario.app.bean.UserOrderBean
import com.welvario.app.bean.WithdrawBean
import com.welvario.app.bean.WithdrawDetailBean

import kotlinx.coroutines.launch
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class WithdrawAccountViewModel : BaseViewModel() {
    /**
     * accountName, account, type and status are read only when addAccount or updateAccount builds
     * its map, so they must be set before the call; whatever they hold at that moment is sent.
     */
    var accountName = ""
    var account = ""
    /**
     * type and status are sent as plain Ints, so if they are never set the request carries 0 for
     * both.
     */
    var type = 0
    var status = 0
    /**
     * Sent as "id" only by updateAccount; addAccount ignores it.
     */
    var withdrawId = 0L
    /**
     * Current page for loadWithdrawDetails, which is the only method here that changes it, and
     * only by resetting it to 1.
     */
    var page = 1

    // The first access starts the request that fills this LiveData
    val userInfoLiveData: MutableLiveData<BaseResultData<UserInfoBean>>
            by lazy {
                // The callbacks in loadUserInfo read userInfoLiveData again, which relies on them
                // arriving through the main-thread scheduler after this initializer has returned
                // and the lazy value is stored.
                val data = MutableLiveData<BaseResultData<UserInfoBean>>()
                // Later explicit calls to loadUserInfo reload into this same instance, so
                // observers attached once keep receiving refreshes.
                loadUserInfo()
                data
            }

    // The first access starts the request that fills this LiveData
    val userOrderLiveData: MutableLiveData<BaseResultData<UserOrderBean>>
            by lazy {
                val data = MutableLiveData<BaseResultData<UserOrderBean>>()
                loadUserOrders()
                data
            }

    /**
     * Not lazy: it stays empty until loadMyService is called.
     */
    val myServiceLiveData = MutableLiveData<BaseResultData<MyServiceBean>>()

    /**
     * Each post replaces the previous value with one page of results; pages are not merged here.
     */
    val withdrawDetailLiveData = MutableLiveData<BaseResultData<ArrayList<WithdrawDetailBean>>>()

    val withdrawListLiveData = MutableLiveData<BaseResultData<ArrayList<WithdrawBean>>>()

    /**
     * Receives the outcome of addAccount.
     */
    val saveResultLiveData = MutableLiveData<BaseResultData<String>>()

    val updateResultLiveData = MutableLiveData<BaseResultData<String>>()

    val deleteResultLiveData = MutableLiveData<BaseResultData<String>>()

    /**
     * Sends the four account fields without an id, unlike updateAccount, and reports through
     * saveResultLiveData.
     */
    fun addAccount() {
        val params = HashMap<String, Any>()
        params.put("name", accountName)
        params.put("account", account)
        params.put("type", type)
        params.put("status", status)
        // launch only starts the Rx chain: subscribe returns at once and the request itself runs
        // on Schedulers.io(), so the coroutine adds no waiting.
        viewModelScope.launch {
            ApiClient.service.addUserFinancial(RequestBean(params))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ResultObserver<BaseResultData<String>>() {
                        // Both the throwable and the responseOnline flag are dropped, so observers
                        // see only the fixed error text whatever the cause.
                        override fun onFailure(e: Throwable?, responseOnline: Boolean) {
                            saveResultLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                        }

                        // The server result is posted as received, with no unwrapping or checks in
                        // this class.
                        override fun onSuccess(t: BaseResultData<String>) {
                            saveResultLiveData.postValue(t)
                        }
                    })
        }
    }

    /**
     * Sends only accountId, through applyTransfer, and reports through deleteResultLiveData; with
     * accountId never set, 0 is sent.
     */
    fun deleteAccount() {
        val params = HashMap<String, Any>()
        params.put("accountId", accountId)
        viewModelScope.launch {
            ApiClient.service.applyTransfer(RequestBean(params))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ResultObserver<BaseResultData<String>>() {
                        override fun onFailure(e: Throwable?, responseOnline: Boolean) {
                            deleteResultLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                        }

                        override fun onSuccess(t: BaseResultData<String>) {
                            deleteResultLiveData.postValue(t)
                        }
                    })
        }
    }

    /**
     * Same fields as addAccount plus withdrawId under "id"; the outcome goes to
     * updateResultLiveData.
     */
    fun updateAccount() {
        val params = HashMap<String, Any>()
        params.put("id", withdrawId)
        params.put("name", accountName)
        params.put("account", account)
        params.put("type", type)
        params.put("status", status)
        viewModelScope.launch {
            ApiClient.service.editUserFinancial(RequestBean(params))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ResultObserver<BaseResultData<String>>() {
                        override fun onFailure(e: Throwable?, responseOnline: Boolean) {
                            updateResultLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                        }

                        override fun onSuccess(t: BaseResultData<String>) {
                            updateResultLiveData.postValue(t)
                        }
                    })
        }
    }

    /**
     * Sends an empty parameter map; of all the failure handlers here, only this one prints the
     * stack trace before posting the error.
     */
    fun loadMyService() {
        val params = HashMap<String, Any>()
        viewModelScope.launch {
            ApiClient.service.getUserService(RequestBean(params))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ResultObserver<BaseResultData<MyServiceBean>>() {
                        override fun onFailure(e: Throwable?, responseOnline: Boolean) {
                            e?.printStackTrace()
                            myServiceLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                        }

                        override fun onSuccess(t: BaseResultData<MyServiceBean>) {
                            myServiceLiveData.postValue(t)
                        }
                    })
        }
    }

    /**
     * Runs on the first read of userInfoLiveData and can be called again to refresh it.
     */
    fun loadUserInfo() {
        val params = HashMap<String, Any>()
        viewModelScope.launch {
            ApiClient.service.queryUserInfoNew(RequestBean(params))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ResultObserver<BaseResultData<UserInfoBean>>() {
                        override fun onFailure(e: Throwable?, responseOnline: Boolean) {
                            userInfoLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                        }

                        override fun onSuccess(t: BaseResultData<UserInfoBean>) {
                            userInfoLiveData.postValue(t)
                        }
                    })
        }
    }

    /**
     * Requests the whole list with an empty map and no paging, unlike loadWithdrawDetails.
     */
    fun loadWithdrawList() {
        val params = HashMap<String, Any>()

        viewModelScope.launch {
            ApiClient.service.queryUserFinancialList(RequestBean(params))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ResultObserver<BaseResultData<ArrayList<WithdrawBean>>>() {
                        override fun onFailure(e: Throwable?, responseOnline: Boolean) {
                            withdrawListLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                        }

                        override fun onSuccess(t: BaseResultData<ArrayList<WithdrawBean>>) {
                            withdrawListLiveData.postValue(t)
                        }
                    })
        }
    }

    /**
     * Refers to salesClerkLiveData, declared further down; that works because the property is lazy
     * and is first resolved when this method's callbacks run.
     */
    fun loadSalesClerkInfo() {
        val params = HashMap<String, Any>()

        viewModelScope.launch {
            ApiClient.service.querySalesInfo(RequestBean(params))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ResultObserver<BaseResultData<SalesClerkInfoResponse>>() {
                        override fun onFailure(e: Throwable?, responseOnline: Boolean) {
                            salesClerkLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                        }

                        override fun onSuccess(t: BaseResultData<SalesClerkInfoResponse>) {
                            salesClerkLiveData.postValue(t)
                        }
                    })
        }
    }

    /**
     * Runs on the first read of userOrderLiveData; calling it again reloads into the same
     * LiveData.
     */
    fun loadUserOrders() {
        val params = HashMap<String, Any>()
        viewModelScope.launch {
            ApiClient.service.queryUserOrderData(RequestBean(params))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ResultObserver<BaseResultData<UserOrderBean>>() {
                        override fun onFailure(e: Throwable?, responseOnline: Boolean) {
                            userOrderLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                        }

                        override fun onSuccess(t: BaseResultData<UserOrderBean>) {
                            userOrderLiveData.postValue(t)
                        }
                    })
        }
    }

    /**
     * With isRefresh true the request always asks for page 1; with false it uses page as the
     * caller left it, e.g. page = 3 and isRefresh = false asks for page 3.
     */
    fun loadWithdrawDetails(isRefresh: Boolean) {
        if (isRefresh) {
            page = 1
        }
        val params = HashMap<String, Any>()
        val pageInfo = PageInfo()
        // The page number is copied into PageInfo now, so changing page after this call does not
        // affect the request already built.
        pageInfo.currentPage = page

        viewModelScope.launch {
            ApiClient.service.transferAll(PageLoadingBean(params, 0, pageInfo))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ResultObserver<BaseResultData<ArrayList<WithdrawDetailBean>>>() {
                        override fun onFailure(e: Throwable?, responseOnline: Boolean) {
                            // A failed page posts the error in place of the list, so the
                            // previously posted page is no longer the current value.
                            withdrawDetailLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                        }

                        override fun onSuccess(t: BaseResultData<ArrayList<WithdrawDetailBean>>) {
                            withdrawDetailLiveData.postValue(t)
                        }
                    })
        }
    }

    // The first access starts the request that fills this LiveData
    val salesClerkLiveData: MutableLiveData<BaseResultData<SalesClerkInfoResponse>>
            by lazy {
                // The initializer starts loadSalesClerkInfo, whose callbacks read this property
                // only after the lazy value has been stored.
                val data = MutableLiveData<BaseResultData<SalesClerkInfoResponse>>()
                loadSalesClerkInfo()
                data
            }

    /**
     * Read only by deleteAccount, so it must be set before that call.
     */
    var accountId: Long = 0L
}
