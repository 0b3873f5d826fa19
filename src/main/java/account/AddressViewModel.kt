/*
 * Backs the address list, address form, profile form and message-switch screens with one shared
 * view model. Each public method copies the fields it needs into a request map and calls
 * ApiClient.service with the Rx io scheduler for the request and the main thread for callbacks. It
 * then posts either the server result or an error value to the LiveData paired with that method.
 * Screens must set the form fields before calling a save method, because the map is built from
 * their values at call time.
 */
package account

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import app.diamond.DiamondViewModel
import app.network.ApiClient
import app.network.ResultObserver

import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.AddressBean
import com.welvario.app.bean.AreaBean
import com.welvario.app.bean.PageInfo
import com.welvario.app.bean.PageLoadingBean
import com.welvario.app.bean.RequestBean
import com.welvario.app.bean.SwitchBean

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch

class AddressViewModel: DiamondViewModel() {

    //---------完善地址列表所用字段---------
    val addressListLiveData = MutableLiveData<BaseResultData<ArrayList<AddressBean>>>()
    /**
     * Page sent by loadAddresses. A refresh resets it to 1, but nothing here advances it, so a
     * caller paging forward must raise it before calling again.
     */
    var pageNum = 1


    //---------完善地址详情所用字段---------
    val areaListLiveData = MutableLiveData<BaseResultData<ArrayList<AreaBean>>>()
    /**
     * Sent under "id" by loadAreas to choose which area list comes back. It stays 0 until a screen
     * sets it.
     */
    var targetId = 0L
    /**
     * Sent under "id" by saveAddress, together with the form fields below. Each field is sent as
     * it stands, including empty strings and zero ids.
     */
    var addressId = 0
    var receiverName = ""
    var phoneNum = ""
    var provinceId = 0L
    var provinceName = ""
    var cityId = 0L
    var cityName = ""
    var areaId = 0L
    var areaName = ""
    var addrDetail = ""
    /**
     * Receives the Long result of saveAddress, or an error value on failure.
     */
    val saveResultLiveData = MutableLiveData<BaseResultData<Long>>()

    //---------完善个人信息需要使用的字段---------
    var username = ""
    var wechatAccount = ""
    var icon = ""
    val userInfoLiveData = MutableLiveData<BaseResultData<String>>()
    val avatarLiveData = MutableLiveData<BaseResultData<String>>()

    //---------开关设置需要使用的字段---------
    val switchLiveData = MutableLiveData<BaseResultData<SwitchBean>>()
    val openStateLiveData = MutableLiveData<BaseResultData<String>>()
    /**
     * Value sent by saveOpenState. It starts true, so a call made before any screen changes it
     * sends true.
     */
    var isOpen = true

    fun loadAddresses(refresh: Boolean){
        if(refresh)pageNum = 1
        // The map stays empty and only currentPage varies. Example: pageNum 3 with refresh false
        // sends currentPage 3, while refresh true first resets pageNum and sends 1.
        val param = HashMap<String,Any>().run {
            val pageInfo = PageInfo().apply {
                currentPage = pageNum
            }
            PageLoadingBean(this, 0, pageInfo)
        }

        // The coroutine only starts the Rx chain. subscribeOn(io) keeps the request off the main
        // thread, and observeOn delivers the callbacks on the main thread.
        viewModelScope.launch {
            ApiClient.service.queryUserReceiveAddr(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :ResultObserver<BaseResultData<ArrayList<AddressBean>>>(){
                    override fun onFailure(throwable: Throwable?, other: Boolean) {
                        // postValue is used although this runs on the main thread. If several
                        // values are posted before the main thread handles them, observers see
                        // only the last one.
                        addressListLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<ArrayList<AddressBean>>) {
                        addressListLiveData.postValue(t)
                    }
                })
        }
    }

    fun loadAreas(){
        val param = HashMap<String,Any>().run {
            // targetId is read at this moment, so it must be set before loadAreas is called.
            put("id",targetId)
            PageLoadingBean(this, 0, PageInfo())
        }
        viewModelScope.launch {
            ApiClient.service.queryArea(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<ArrayList<AreaBean>>>(){
                    override fun onFailure(throwable: Throwable?, other: Boolean) {
                        areaListLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<ArrayList<AreaBean>>) {
                        areaListLiveData.postValue(t)
                    }
                })
        }
    }
    fun loadSwitchInfo(){
        val param = HashMap<String,Any>().run {
            // No parameters are sent; the empty map is wrapped as it is.
            RequestBean(this)
        }
        viewModelScope.launch {
            ApiClient.service.queryUserMessageSwitch(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<SwitchBean>>(){
                    override fun onFailure(throwable:Throwable?,other:Boolean){
                        switchLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<SwitchBean>) {
                        switchLiveData.postValue(t)
                    }
                })
        }
    }

    fun saveAddress(){

        // Every field is copied without checks. Example: a province chosen but cityId left at 0
        // sends cityId 0 with an empty cityName.
        val param = HashMap<String,Any>().run {
            put("id",addressId)
            put("receiverName",receiverName)
            put("phoneNum",phoneNum)
            put("provinceId",provinceId)
            put("provinceName",provinceName)
            put("cityId",cityId)
            put("cityName",cityName)
            put("areaId",areaId)
            put("areaName",areaName)
            put("addrDetail",addrDetail)
            RequestBean(this)
        }

        viewModelScope.launch {
            ApiClient.service.saveOrUpdateReceiveAddr(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<Long>>(){
                    override fun onFailure(throwable: Throwable?, other: Boolean) {
                        saveResultLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<Long>) {
                        saveResultLiveData.postValue(t)
                    }
                })
        }
    }
    fun saveOpenState(){
        val param = HashMap<String,Any>().run {
            // Sends the Boolean held in isOpen; the result goes to openStateLiveData.
            put("isOpen",isOpen)
            RequestBean(this)
        }
        viewModelScope.launch {
            ApiClient.service.setUserMessageSwitch(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>(){
                    override fun onFailure(throwable: Throwable?, other: Boolean) {
                        openStateLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<String>) {
                        openStateLiveData.postValue(t)
                    }

                })
        }
    }

    fun saveUserInfo(){
        // Sends all three profile fields together, so any field left empty is sent as an empty
        // string.
        val param = HashMap<String,Any>().run {
            put("username",username)
            put("wechatAccount",wechatAccount)
            put("icon",icon)
            RequestBean(this)
        }
        viewModelScope.launch{
            ApiClient.service.updateUserInfo(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>(){
                    override fun onFailure(throwable: Throwable?, other: Boolean) {
                        userInfoLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<String>) {
                        userInfoLiveData.postValue(t)
                    }
                })
        }
    }

    fun fetchAvatar(){
        val param = HashMap<String,Any>().run {
            // An empty request map; the String result of this call is posted to avatarLiveData.
            RequestBean(this)
        }
        viewModelScope.launch {
            ApiClient.service.userCancel(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<String>>(){
                    override fun onFailure(throwable: Throwable?, other: Boolean) {
                        avatarLiveData.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }

                    override fun onSuccess(t: BaseResultData<String>) {
                        avatarLiveData.postValue(t)
                    }
                })
        }
    }

}
