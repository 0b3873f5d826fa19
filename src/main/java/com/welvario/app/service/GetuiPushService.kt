/*
 * Extends the Getui push service so that each start also initialises OPPO (Heytap) push. When that
 * push is supported, a task posted 5 seconds later asks for notification permission. The pending
 * task is cleared when the service is destroyed.
 */
package com.welvario.app.service

import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import com.heytap.msp.push.HeytapPushManager
import com.igexin.sdk.PushService

class GetuiPushService : PushService() {
    val handler = Handler()
    val permissionTask: Runnable = PermissionRequestTask

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending callback, so a queued permission request cannot run
        // after the service is gone.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        //OPPO push 注册
        HeytapPushManager.init(applicationContext, false)
        // 支持推送时延迟5秒请求通知权限弹窗
        if (HeytapPushManager.isSupportPush()) {
            // Each start command posts one more task, so several starts within 5 seconds queue
            // several permission checks.
            handler.postDelayed(permissionTask, 5000L)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    object PermissionRequestTask : Runnable {
        override fun run() {
            // If the ID is null or empty, nothing is requested and the task is not rescheduled.
            val registerID = HeytapPushManager.getRegisterID()
            //获取到RegisterID后才申请通知权限
            if (!TextUtils.isEmpty(registerID)) {
                HeytapPushManager.requestNotificationPermission()
            }
        }
    }
}
