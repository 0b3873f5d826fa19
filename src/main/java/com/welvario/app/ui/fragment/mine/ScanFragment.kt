/*
 * Runs a QR scanner screen that accepts only trace-card links and opens them in a web page. Camera
 * permission is requested each time the fragment starts, and the camera and spotting start only
 * once that permission is granted. The camera stops in onStop and the scanner is released in
 * onDestroy. Results come either from the live camera or from a photo picked in the album, and any
 * rejected code shows a hint and resumes spotting.
 */
package com.welvario.app.ui.fragment.mine

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.base.BaseViewModel
import com.welvario.app.ui.activity.WebActivity
import com.huantansheng.easyphotos.EasyPhotos
import app.util.PhotoFileHelper
import app.util.PermissionManager
import app.util.startActivityThrottled

class ScanFragment : BaseFragment<BaseViewModel>(), QRCodeView.Delegate {
    override fun layoutId() = R.layout.fragment_scan
    private lateinit var zxingView: ZXingView

    override fun initView(rootView: View) {
        zxingView = rootView.findViewById(R.id.zxingview)
        // Registers this fragment as the delegate, so scan results and camera errors reach the
        // overrides below.
        zxingView.setDelegate(this)
        rootView.findViewById<ImageView>(R.id.iv_scan_close)
            .setOnClickListener { requireActivity().onBackPressed() }

        rootView.findViewById<ImageView>(R.id.iv_scan_album)
            .setOnClickListener {
                // 打开相册
                EasyPhotos.createAlbum(this, true, PhotoFileHelper)
                    .start(200)
            }
    }

    override fun onStart() {
        super.onStart()
        PermissionManager.getInstance()!!.requestPermissions(requireActivity(), cameraPermissions, permissionCallback)
    }
    private val cameraPermissions = arrayOf(Manifest.permission.CAMERA)
    private val permissionCallback = object  : PermissionManager.PermissionCallback{
        override fun onGranted() {
            // The camera has to be started before spotting, since detection works on the live
            // preview.
            zxingView.startCamera()
            zxingView.startSpotAndShowRect()
        }

        override fun onDenied() {
            Toast.makeText(requireActivity(), "授权失败!", Toast.LENGTH_SHORT).show()
        }

    }

    override fun onStop() {
        // Stopping here pairs with the permission request in onStart, so the camera is reopened on
        // every return to the screen.
        zxingView.stopCamera()
        super.onStop()
    }

    override fun onDestroy() {
        zxingView.onDestroy()
        super.onDestroy()
    }

    override fun onDestroyView() {

        super.onDestroyView()

    }

    override fun onScanQRCodeSuccess(result: String?) {
        // Only traceability card codes are opened in the web page
        if (result != null && isTraceCardUrl(result)) {
            val intent = Intent().setClass(requireActivity(), WebActivity().javaClass)
            intent.putExtra("title", "钻石溯源")
            intent.putExtra("url", result)
            startActivityThrottled(requireActivity(), intent)
            // Leaves the scanner right after launching the page, so it does not keep scanning
            // behind it.
            requireActivity().onBackPressed()
        } else {
            showToast("请扫描追溯卡内二维码")
            // Resumes detection so the user can try another code without reopening the screen.
            zxingView.startSpot()
        }

    }

    private fun isTraceCardUrl(content: String): Boolean {
        val uri = Uri.parse(content.trim())
        val scheme = uri.scheme?.lowercase() ?: return false
        if (scheme != "http" && scheme != "https") return false
        val host = uri.host?.lowercase() ?: return false
        // The leading dot keeps hosts like "fakediamond-trace.example" from matching.
        return host == "diamond-trace.example" || host.endsWith(".diamond-trace.example")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result so that PermissionManager can call onGranted or onDenied.
        PermissionManager.getInstance()!!
            .onRequestPermissionsResult(requireActivity(), requestCode, permissions, grantResults)
    }

    override fun onScanQRCodeOpenCameraError() {
    }

    override fun onCameraAmbientBrightnessChanged(brightDark: Boolean) {}
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled album pick is ignored.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            // 200 must match the request code passed with start(200) in initView.
            200 -> if (data != null) {
                // The non-null assertion throws if the result extra is missing.
                val photos = data.getParcelableArrayListExtra<Photo>("keyOfEasyPhotosResult")!!
                // Only the first selected photo is decoded.
                if (photos.size > 0)
                    zxingView.decodeQRCode(photos[0].path)

            }
        }
    }

}
