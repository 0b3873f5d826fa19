/*
 * Turns an RxJava Observer into success and failure callbacks. Subscribing fires the loading hook,
 * and onNext or onError hides it and hands off to onSuccess or onFailure. Exceptions thrown by
 * either handler are printed, not propagated.
 */
package app.network

import android.accounts.NetworkErrorException

import com.welvario.app.base.BaseResultData

import io.reactivex.Observer

import io.reactivex.disposables.Disposable

import java.net.ConnectException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

/**
 * 观察者
 */
abstract class ResultObserver<T> : Observer<T> {

    override fun onSubscribe(disposable: Disposable) {
        showLoading()
    }

    override fun onComplete() {

    }

    override fun onError(throwable: Throwable) {
        hideLoading()
        try {
            // isNetworkError is true only for connect, timeout, NetworkErrorException or
            // unknown-host errors; any other throwable gives false.
            onFailure(
                throwable, when (throwable) {
                    is ConnectException,
                    is TimeoutException,
                    is NetworkErrorException,
                    is UnknownHostException,
                    -> true
                    else -> false
                }
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNext(data: T) {
        hideLoading()
        try {
            // An exception from onSuccess is caught here, so it never reaches onError or
            // onFailure.
            onSuccess(data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showLoading() {
        onLoadingShown()
    }

    fun hideLoading() {
        onLoadingHidden()
    }

    fun onLoadingHidden() {}

    fun onLoadingShown() {}

    @Throws(Exception::class)
    fun handleResult(data: BaseResultData<T>?) {}

    @Throws(Exception::class)
    abstract fun onSuccess(data: T)

    @Throws(Exception::class)
    abstract fun onFailure(throwable: Throwable?, isNetworkError: Boolean)
}
