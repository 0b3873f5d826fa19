/*
 * Builds one Retrofit ApiService on the configured base URL, with Gson conversion and RxJava2 call
 * adapters, over an OkHttp client. Each request first passes HeaderInterceptor, which adds client,
 * time and signature headers plus the stored token. It then passes the body-level logger, which
 * writes through HttpLogSink to AppLogger with the token header masked.
 */
package app.network

import app.config.DiamondConfig
import app.util.AppLogger
import app.util.TheiaStorage
import app.util.md5
import app.util.sortChars
import android.os.Build
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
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
     * Built once, when ApiClient is first accessed; createHttpClient runs inside this initializer,
     * so the timeouts and interceptors stay fixed for the life of the process.
     */
    val service: ApiService = Retrofit.Builder()
        .baseUrl(DiamondConfig.ApiConfig.apiBaseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .client(createHttpClient())
        .build()
        .create(ApiService::class.java)

    private fun createHttpClient(): OkHttpClient {
        val logging = HttpLoggingInterceptor(HttpLogSink).apply {
            setLevel(HttpLoggingInterceptor.Level.BODY)
        }

        val headerInterceptor = HeaderInterceptor

        // Interceptors run in the order added, so the logger sees the request after the headers
        // are attached; that is why the token header reaches HttpLogSink.
        return OkHttpClient.Builder()
            .connectTimeout(10000L, TimeUnit.MILLISECONDS)
            .readTimeout(30000L, TimeUnit.MILLISECONDS)
            .writeTimeout(30000L, TimeUnit.MILLISECONDS)
            .addInterceptor(headerInterceptor)
            .addInterceptor(logging)
            .build()
    }

    /**
     * 请求头拦截器
     */
    private object HeaderInterceptor : Interceptor {
        /**
         * A new SimpleDateFormat per call keeps that non-thread-safe class from being shared
         * across concurrent requests; it formats in the device's default time zone, to the second.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            // 生成时间戳
            val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
            val androidVersion = Build.VERSION.SDK_INT.toString()
            val timestamp = Date().time.toString()

            // 生成授权签名
            val signStr = "3.3.3android${androidVersion}${sdf.format(Date())}YOUR_SIGNING_SECRET"
            // Version, client type, SDK level, formatted time and a constant are reordered by
            // sortChars, then hashed by md5, so the value changes at most once per second.
            val authorization = md5(sortChars(signStr))

            val original = chain.request()
            // newBuilder keeps the URL and the caller's headers; addHeader appends, so a
            // same-named header set earlier ends up with two values.
            val request = original.newBuilder()
                .method(original.method(), original.body())
                .addHeader("Content-Type", "application/json")
                .addHeader("token", TheiaStorage.getToken())
                .addHeader("appVersion", "3.3.3")
                .addHeader("clientType", "android")
                .addHeader("osVersion", androidVersion)
                .addHeader("timestamp", timestamp)
                .addHeader("authorization", authorization)
                .build()

            return chain.proceed(request)
        }
    }

    private object HttpLogSink : HttpLoggingInterceptor.Logger {
        override fun log(message: String) {
            // 日志中隐藏 token
            if (message.startsWith("token:", ignoreCase = true)) {
                // Only lines starting with "token:" in any case are masked; all other lines reach
                // AppLogger unchanged.
                AppLogger.logJson("token: ██")
                return
            }
            AppLogger.logJson(message)
        }
    }
}
