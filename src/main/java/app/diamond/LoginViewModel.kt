/*
 * Drives a phone-number and SMS-code login screen and loads two other server results. The UI
 * stores the number and code through the setters, then calls sendVerifyCode and loginByCode, which
 * read those fields when they build their request maps. Every request follows one pattern: build a
 * RequestBean, subscribe on the IO scheduler, observe on the main thread, and post either the
 * server result or an error result with a fixed message into a LiveData the UI reads through the
 * getters. The visit-count LiveData is the exception, since it starts its own request when first
 * read.
 */
package app.diamond

import android.os.Build
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.network.ApiClient
import app.network.ResultObserver
import app.util.DeviceInfo
import com.welvario.app.base.BaseResultData
import com.welvario.app.base.BaseViewModel
import com.welvario.app.bean.ActivityInfoBean
import com.welvario.app.bean.LoginInfoBean
import com.welvario.app.bean.RequestBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch

class LoginViewModel : BaseViewModel() {

    /**
     * Filled only by loginByCode and handed out as the mutable object by getLoginResult.
     */
    private val loginResult = MutableLiveData<BaseResultData<LoginInfoBean>>()
    private val sendCodeResult = MutableLiveData<BaseResultData<LoginInfoBean>>()

    // The first access to this LiveData starts the request that fills it.
    @get:JvmName("lazyMessageResult")
    private val messageResult by lazy {
        // requestMessage runs inside the lazy initializer, but its callback reads messageResult
        // only after delivery on the main thread, by which time the lazy value has been stored.
        MutableLiveData<BaseResultData<String>>().also {
            requestMessage()
        }
    }

    private val activityResult = MutableLiveData<BaseResultData<ActivityInfoBean>>()
    /**
     * Stays at its initial value until setPhoneNumber runs. sendVerifyCode and loginByCode send
     * whatever value is current, so the setters must be called first.
     */
    private var phoneNumber: String = ""
    private var verifyCode: String = ""

    private fun requestMessage() {
        val param = hashMapOf<String, Any>()
        // launch only starts the Rx chain, and the network call itself runs on the IO scheduler.
        viewModelScope.launch {
            ApiClient.service.recordUserVisitCount(
                RequestBean(param)
            ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>() {
                    override fun onSuccess(stringBaseResultData: BaseResultData<String>) {
                        messageResult.postValue(stringBaseResultData)
                    }

                    // Network and other errors are not told apart here: both post the same error
                    // result.
                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        messageResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    fun getActivityResult(): MutableLiveData<BaseResultData<ActivityInfoBean>> = activityResult

    fun getLoginResult(): MutableLiveData<BaseResultData<LoginInfoBean>> = loginResult

    fun getPhoneNumber() = phoneNumber

    fun getVerifyCode() = verifyCode

    fun sendVerifyCode() {
        val param = hashMapOf<String, Any>()
        param["phoneNum"] = phoneNumber
        // This class always sends ip empty.
        param["ip"] = ""
        param["verifyCodeType"] = 1

        viewModelScope.launch {
            ApiClient.service.gainVerifyCode(RequestBean(param)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<LoginInfoBean>>() {
                    override fun onSuccess(t: BaseResultData<LoginInfoBean>) {
                        sendCodeResult.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        sendCodeResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    /**
     * Returns the mutable LiveData itself, so callers can also post into it.
     */
    fun getSendCodeResult() = sendCodeResult

    fun getMessageResult() = messageResult

    /**
     * Sends the stored number and code together with the device id and Build.BRAND as machine
     * type, then posts the outcome to loginResult.
     */
    fun loginByCode() {
        val param = hashMapOf<String, Any>()
        param["phoneNum"] = phoneNumber
        param["verfiyCode"] = verifyCode
        param["ip"] = ""
        param["loginPlatform"] = 3
        param["uniqueId"] = DeviceInfo.getDeviceId()
        param["machineType"] = Build.BRAND

        viewModelScope.launch {
            ApiClient.service.loginRegisterByVerifyCode(RequestBean(param)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<LoginInfoBean>>() {
                    override fun onSuccess(t: BaseResultData<LoginInfoBean>) {
                        loginResult.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        loginResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    /**
     * Unlike messageResult, activityResult is not filled on first read and stays without a value
     * until this method is called.
     */
    fun fetchActivityInfo() {
        val param = hashMapOf<String, Any>()

        viewModelScope.launch {
            ApiClient.service.queryActivityInfo(RequestBean(param)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ActivityInfoBean>>() {
                    override fun onSuccess(t: BaseResultData<ActivityInfoBean>) {
                        activityResult.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, isNetWorkError: Boolean) {
                        activityResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }

    /**
     * Stores the value as given, without validation or trimming, and it is sent exactly so.
     */
    fun setPhoneNumber(phoneNumber: String) {
        this.phoneNumber = phoneNumber
    }

    fun setVerifyCode(verifyCode: String) {
        this.verifyCode = verifyCode
    }
}
