package app.network

import app.config.DiamondConfig
import app.util.Logger
import app.util.UserStorage
import app.util.md5
import app.util.sortChars
import android.os.Build
import h.c0
import h.f0
import h.j0
import l.u
import l.z.a.h_2
import okhttp3.logging.HttpLoggingInterceptor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * API 客户端配置
 * 集成日志拦截器和请求头拦截器
 */
object ApiClient {
    /**
     * Built once, when ApiClient is first used; every caller shares this service and its HTTP
     * client.
     */
    val service: ApiService = u.b()
        .c(DiamondConfig.ApiConfig.apiBaseUrl)
        .b(l.a0.a.a.a())
        .a(h_2.d())
        .j(createHttpClient())
        .f()
        .g(ApiService::class.java)

    private fun createHttpClient(): f0 {
        val logging = HttpLoggingInterceptor(HttpLogSink).apply {
            // BODY level logs headers and bodies, so every header passes through HttpLogSink.
            e(HttpLoggingInterceptor.Level.BODY)
        }

        val headerInterceptor = HeaderInterceptor

        return f0.b()
            .i(10000L, TimeUnit.MILLISECONDS)
            .C(30000L, TimeUnit.MILLISECONDS)
            .I(30000L, TimeUnit.MILLISECONDS)
            .a(headerInterceptor)
            .a(logging)
            .d()
    }

    /**
     * 请求头拦截器
     */
    private object HeaderInterceptor : c0 {
        override fun a(chain: c0.a): j0 {
            // 生成时间戳
            val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
            // The same SDK string is sent as osVersion and signed, so both always match.
            val androidVersion = Build.VERSION.SDK_INT.toString()
            // Epoch milliseconds, separate from the formatted local time that goes into the
            // signature.
            val timestamp = Date().time.toString()

            // 生成授权签名
            val signStr = "3.3.3android${androidVersion}${sdf.format(Date())}YOUR_SIGNING_SECRET"
            // The signature covers the version, platform, SDK level and the time to the second,
            // with the characters sorted before hashing.
            val authorization = md5(sortChars(signStr))

            val original = chain.request()
            val request = original.h()
                .j(original.g(), original.a())
                .a("Content-Type", "application/json")
                .a("token", UserStorage.getToken())
                .a("appVersion", "3.3.3")
                .a("clientType", "android")
                .a("osVersion", androidVersion)
                .a("timestamp", timestamp)
                .a("authorization", authorization)
                .b()

            return chain.e(request)
        }
    }

    private object HttpLogSink : HttpLoggingInterceptor.a {
        override fun log(message: String) {
            // 日志中隐藏 token
            if (message.startsWith("token:", ignoreCase = true)) {
                // Only lines starting with "token:" in any case are masked; all other lines reach
                // Logger unchanged.
                Logger.logJson("token: ██")
                return
            }
            Logger.logJson(message)
        }
    }
}
