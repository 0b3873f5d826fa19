/*
 * Holds the state for picking a registration channel: loadChannels fetches every channel and
 * updateChannel saves the user's choice, each posting to its own LiveData. Both build a request
 * map and send it through ApiClient on the io scheduler, then observe on the main thread. On
 * success they post the server result, and on failure they post a fixed error result. The caller
 * must set registerChannel before calling updateChannel, because it is sent as it stands.
 */
package app.diamond

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.network.ApiClient
import app.network.ResultObserver
import app.util.TheiaStorage
import com.welvario.app.base.BaseResultData
import com.welvario.app.base.BaseViewModel
import com.welvario.app.bean.ChannelBean
import com.welvario.app.bean.RequestBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch

class ChannelViewModel : BaseViewModel() {
    var channelListResult = MutableLiveData<BaseResultData<List<ChannelBean>>>()
    var registerResult = MutableLiveData<BaseResultData<Any>>()
    var registerChannel = ""

    /**
     * The coroutine only starts the Rx subscription; the request runs on the io scheduler with an
     * empty map wrapped in RequestBean.
     */
    fun loadChannels() {
        viewModelScope.launch {
            val requestMap: HashMap<String, Any> = HashMap()
            ApiClient.service
                    .getAllRegisterChannel(RequestBean(requestMap))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .safeSubscribe(object : ResultObserver<BaseResultData<List<ChannelBean>>>() {
                        override fun onSuccess(t: BaseResultData<List<ChannelBean>>) {
                            channelListResult.postValue(t)
                        }

                        // Every failure, whether from the network or not, becomes the same error
                        // result, and isNetWorkError is not read.
                        override fun onFailure(throwable: Throwable?, isNetWorkError: Boolean) {
                            channelListResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                        }
                    })
        }
    }

    fun updateChannel(channelType: String) {
        viewModelScope.launch {
            val requestMap: HashMap<String, Any> = HashMap()
            // A stored user is required; without one, an error result is posted and no
            // request is sent.
            requestMap["id"] = TheiaStorage.getUser()?.id ?: run {
                registerResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                return@launch
            }
            // channelType comes from the argument, while registerChannel is whatever the field
            // holds at call time, the empty string by default.
            requestMap["channelType"] = channelType
            requestMap["registerChannel"] = registerChannel
            ApiClient.service
                    .updateUserChannel(RequestBean(requestMap))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .safeSubscribe(object : ResultObserver<BaseResultData<Any>>() {
                        override fun onSuccess(t: BaseResultData<Any>) {
                            registerResult.postValue(t)
                        }

                        // As in loadChannels, any failure posts the same fixed error result to
                        // registerResult.
                        override fun onFailure(throwable: Throwable?, isNetWorkError: Boolean) {
                            registerResult.postValue(BaseResultData.error("加载失败，请检查网络"))
                        }
                    })
        }
    }
}
