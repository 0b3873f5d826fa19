/*
 * Fetches the SKU list and the product detail for one product, using shape and attrs to pick the
 * variant. Callers set shape and attrs, then call either loader. Each loader subscribes on the io
 * scheduler, observes on the main thread, and posts the response or a fixed network-failure error
 * to its LiveData. The subscriptions are made directly, without a coroutine.
 */
package app.ui.bespeak

import androidx.lifecycle.MutableLiveData

import app.network.ApiClient
import app.network.ResultObserver
import app.diamond.DiamondViewModel

import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.DiamondDetailBean
import com.welvario.app.bean.RequestBean
import com.welvario.app.bean.SkuList
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class DiamondSkuViewModel : DiamondViewModel() {

    var clarity = ""
    var color = ""
    var shape = ""
    var attrs = ArrayList<String>()

    val diamondDetailLive = MutableLiveData<BaseResultData<DiamondDetailBean>>()

    val skuListLive = MutableLiveData<BaseResultData<SkuList>>()

    fun loadSkuList() {
        val param = hashMapOf<String, Any>()
        param["prodId"] = prodId
        // The same attrs list goes under the key "attrs" here but under "attrValueCodeList" in
        // loadDiamondDetail.
        param["attrs"] = attrs
        param["shape"] = shape

        ApiClient.service.querySkuByProdAndAttr(RequestBean(param))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ResultObserver<BaseResultData<SkuList>>() {
                override fun onSuccess(t: BaseResultData<SkuList>) {
                    skuListLive.postValue(t)
                }

                override fun onFailure(e: Throwable?, retry: Boolean) {
                    // Prints the trace first, then posts the error so observers still receive a
                    // value.
                    e?.printStackTrace()
                    skuListLive.postValue(BaseResultData.error("加载失败，请检查网络"))
                }
            })
    }

    fun loadDiamondDetail() {
        val param = hashMapOf<String, Any>()
        param["prodId"] = prodId
        param["shape"] = shape
        param["attrValueCodeList"] = attrs

        ApiClient.service.queryProdInfoById(RequestBean(param))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : ResultObserver<BaseResultData<DiamondDetailBean>>() {
                override fun onSuccess(t: BaseResultData<DiamondDetailBean>) {
                    diamondDetailLive.postValue(t)
                }

                override fun onFailure(e: Throwable?, retry: Boolean) {
                    e?.printStackTrace()
                    diamondDetailLive.postValue(BaseResultData.error("加载失败，请检查网络"))
                }
            })

    }

}
