/*
 * Receives Getui push callbacks and reports this device's client ID to the server. When a client
 * ID arrives, it is stored on the App and sent through bindUserClient. If that call fails,
 * ClientIdCallback waits 3 seconds and runs onReceiveClientId again, with no limit on retries.
 * Pass-through payloads are decoded and logged; the other callbacks only log or do nothing.
 */
package com.welvario.app.service

import android.content.Context
import android.os.Handler
import app.network.ApiClient
import app.network.ResultObserver
import app.util.AppLogger
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage
import com.welvario.app.App
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.RequestBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.HashMap

/**
 * 继承GTIntentService接收来自个推的消息
 */
class GetuiIntentService : GTIntentService() {
    override fun onReceiveServicePid(context: Context?, pid: Int) {

    }

    /**
     * 消息透传时候的回调
     */
    override fun onReceiveMessageData(context: Context?, msg: GTTransmitMessage?) {
        msg?.payload?.let {
            // Kotlin's String(ByteArray) decodes as UTF-8, and the text is only logged.
            val json = String(it)
            AppLogger.logErrorWithTag("推送", json)
        }
    }

    /**
     * 当前客户端clientid
     */
    override fun onReceiveClientId(context: Context?, clientid: String) {
        //通知服务端，客户端的clientId
        App.getInstance().setCid(clientid)
        val param = HashMap<String, Any>()
        param["clientId"] = clientid
        // The request runs on the io scheduler but its result comes back on the main thread, so
        // ClientIdCallback's Handler is created on the main looper.
        ApiClient.service.bindUserClient(RequestBean(param))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(ClientIdCallback(context, clientid))
    }

    /**
     * 与个推服务端连接状态改变的时候回调
     */
    override fun onReceiveOnlineState(context: Context?, online: Boolean) {
        AppLogger.logErrorWithTag("notify", online.toString())
    }

    /**
     * 个推服务端下发命令的回调
     */
    override fun onReceiveCommandResult(context: Context?, cmdMessage: GTCmdMessage?) {
    }

    override fun onNotificationMessageArrived(
        context: Context?,
        message: GTNotificationMessage?
    ) {
        AppLogger.logErrorWithTag("notify", "doen")
    }

    override fun onNotificationMessageClicked(
        context: Context?,
        message: GTNotificationMessage?
    ) {
        AppLogger.logErrorWithTag("notify", "click")
    }

    inner class ClientIdCallback(
        private val context: Context?,
        private val clientId: String
    ) :
        ResultObserver<BaseResultData<Any>>() {
        override fun onSuccess(t: BaseResultData<Any>) {
        }

        // 上报失败，3秒后重新上报
        override fun onFailure(throwable: Throwable?, flag: Boolean) {
            // Handler() takes the current thread's looper, which is the main thread because of
            // observeOn. Each failure schedules one more full attempt, which also stores the
            // client ID on the App again.
            Handler().postDelayed(RetryClientIdRunnable(), 3000)
        }

        inner class RetryClientIdRunnable : Runnable {
            override fun run() {
                // Calls the outer service's method, so the retry repeats both the storing and the
                // request until a call succeeds.
                onReceiveClientId(context, clientId)
            }
        }
    }
}
