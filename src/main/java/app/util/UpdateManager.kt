/*
 * Checks the server for a newer app build and, when one is reported, walks the user from a prompt
 * through the download to the system installer. checkUpdate sends the request, and
 * UpdateCheckCallback handles the reply on the main thread. It shows showUpdateDialog only for a
 * forced update whose version beats the fixed current version "3.3.3". The dialog's update button
 * passes through UpdateClickListener's storage-permission check to startDownloadDialog. That
 * method downloads the APK with FileDownloader and then hands the file to launchInstaller.
 */
package app.util

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.config.DiamondConfig
import app.network.ApiClient
import app.network.ResultObserver
import com.welvario.app.R
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.RequestBean
import com.welvario.app.bean.UpdateBean
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.dialog_download.view.*
import kotlinx.android.synthetic.main.dialog_update.view.*
import java.io.File

object UpdateManager {
    fun checkUpdate(context: Context) {
        val paramsMap = hashMapOf<String, Any>()
        paramsMap["plateformType"] = "ANDROID"
        // The reply is observed on the main thread because UpdateCheckCallback shows dialogs and
        // toasts directly.
        ApiClient.service.queryClientForUpdate(RequestBean(paramsMap))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(UpdateCheckCallback(context))
    }

    /**
     * 判断最新版与当前版本是否是新版本
     */
    fun isNewerVersion(recentVersion: String): Boolean {
        try {
            val recent = recentVersion.split(".").map { it.toInt() }
            val current = "3.3.3".split(".").map { it.toInt() }
            for (i in 0 until maxOf(recent.size, current.size)) {
                val r = recent.getOrElse(i) { 0 }
                val c = current.getOrElse(i) { 0 }
                if (r != c) return r > c
            }
            return false
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * 是否强制更新，强制更新不可点击返回键
     */
    fun showUpdateDialog(
        context: Context,
        force: Boolean,
        reason: String,
        code: String,
        url: String
    ) {
        //弹窗
        val dialog = AlertDialog.Builder(context).create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable())
        // A forced update can only be cancelled outside the "release" environment. Non-forced
        // dialogs are always cancellable.
        dialog.setCancelable(!force || DiamondConfig.environment != "release")
        dialog.show()
        val inflater = LayoutInflater.from(context)
        val v = inflater.inflate(R.layout.dialog_update, null)
        v.tv_title.text = "版本更新"
        v.tv_update.text = reason
        v.tv_current_code.text = "3.3.3"
        v.tv_current_code.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
        v.tv_update_code.text = " --> $code"
        if (!force || DiamondConfig.environment != "release") {
            v.btn_cancel.setOnClickListener(CancelClickListener(dialog))
        }
        v.btn_update.setOnClickListener(UpdateClickListener(context, url, code))
        dialog.setContentView(v)
        // Touching outside is governed by force alone, unlike back-key cancelling.
        dialog.setCanceledOnTouchOutside(!force)
        var lp: WindowManager.LayoutParams? = dialog.window?.attributes!!
        if (lp == null) lp = WindowManager.LayoutParams()
        lp.gravity = Gravity.CENTER
        // The width is the screen width less 100 dp as converted by ScreenUtils.dp2px, and the
        // dialog stays centred.
        lp.width = ScreenUtils.getScreenWidth(context) - ScreenUtils.dp2px(context, 100)
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = lp
    }

    private class UpdateCheckCallback(private val context: Context) :
        ResultObserver<BaseResultData<UpdateBean>>() {
        override fun onSuccess(it: BaseResultData<UpdateBean>) {
            // Only the response code "00000" counts as success. Any other code shows the server
            // message instead.
            if (it.code == "00000") {
                // This throws if a successful response carries no data.
                it.data!!.let {
                    if (isNewerVersion(it.recentVersion)) {
                        // A newer but non-forced version produces no dialog at all.
                        if (it.isForce) {
                            showUpdateDialog(
                                context,
                                it.isForce,
                                it.updateContent,
                                it.recentVersion,
                                it.packageUrl
                            )
                        }
                    }
                }
            } else {
                ToastUtil.showToast(it.msg)
            }
        }

        override fun onFailure(t: Throwable?, isNetwork: Boolean) {
            ToastUtil.showToast("检测更新失败")
        }
    }

    private class CancelClickListener(private val dialog: AlertDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }

    private class UpdateClickListener(
        private val context: Context,
        private val url: String,
        private val code: String
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Both read and write storage permissions must already be granted. Nothing requests
            // them here; the user only gets a toast and the download does not start.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ToastUtil.showToast("请先打开存储权限")
                return
            }
            startDownloadDialog(context, url, code)
        }
    }

    /**
     * 下载进度弹窗
     */
    private fun startDownloadDialog(context: Context, url: String, code: String) {
        //弹窗
        val dialog = AlertDialog.Builder(context).create()
        dialog.window!!.setBackgroundDrawable(ColorDrawable())
        // The download dialog cannot be dismissed by the user. Only the error and success
        // callbacks close it.
        dialog.setCancelable(false)
        dialog.show()
        val inflater = LayoutInflater.from(context)
        @SuppressLint("InflateParams")
        val v = inflater.inflate(R.layout.dialog_download, null)
        dialog.setContentView(v)
        dialog.setCanceledOnTouchOutside(false)
        //获得进度条
        val pb = v.pb_download
        // The bar starts at 1 so that some progress is visible before the first onProgress call.
        pb.progress = 1
        var lp: WindowManager.LayoutParams? = dialog.window?.attributes!!
        if (lp == null) lp = WindowManager.LayoutParams()
        lp.gravity = Gravity.CENTER
        lp.width = ScreenUtils.getScreenWidth(context) - ScreenUtils.dp2px(context, 40)
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        dialog.window!!.attributes = lp
        //下载APP
        FileDownloader.getInstance().downloadFile(
            url, Environment.getExternalStorageDirectory().toString() + "/全球搜钻", "全球搜钻_$code.apk",
            object : FileDownloader.DownloadCallback {
                override fun onProgress(progress: Int) {
                    pb.progress = progress
                }

                override fun onError(exception: Exception?) {
                    dialog.dismiss()
                    ToastUtil.showToast("下载失败")
                }

                override fun onSuccess(file: File) {
                    dialog.dismiss()
                    // The dialog is closed before the installer starts so that it does not linger
                    // behind the install screen.
                    launchInstaller(context, file)
                }
            })
    }

    private fun launchInstaller(context: Context, file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK lets startActivity work when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val type = "application/vnd.android.package-archive"
        val uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.theia.fileprovider", file)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            uri = Uri.fromFile(file)
        }
        intent.setDataAndType(uri, type)
        context.startActivity(intent)
    }
}
