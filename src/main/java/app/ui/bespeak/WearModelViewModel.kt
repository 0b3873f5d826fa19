/*
 * Requests a wear-model preview for the inherited prodId with the chosen shape and attrs. It posts
 * the response, or a fixed network-failure error, to wearModelLive. Callers set shape and attrs
 * before calling loadWearModel. The request runs on the io scheduler and its result is observed on
 * the main thread.
 */
package app.ui.bespeak

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import app.network.ApiClient
import app.network.ResultObserver
import app.diamond.DiamondViewModel

import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.RequestBean
import com.welvario.app.bean.WearModelBean

import kotlinx.coroutines.launch
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class WearModelViewModel : DiamondViewModel() {

    var shape = ""
    /**
     * Declared as a read-only List, so new attributes are set by assigning a whole new list.
     */
    var attrs: List<String> = ArrayList()

    val wearModelLive = MutableLiveData<BaseResultData<WearModelBean>>()

    fun loadWearModel() {
        val param = hashMapOf<String, Any>()
        param["prodId"] = prodId
        param["shape"] = shape
        param["attrs"] = attrs

        viewModelScope.launch {
            ApiClient.service.queryProdPreviewByProdAndAttr(RequestBean(param))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResultObserver<BaseResultData<WearModelBean>>() {
                    override fun onSuccess(t: BaseResultData<WearModelBean>) {
                        wearModelLive.postValue(t)
                    }

                    override fun onFailure(e: Throwable?, retry: Boolean) {
                        wearModelLive.postValue(BaseResultData.error("加载失败，请检查网络"))
                    }
                })
        }
    }
}
