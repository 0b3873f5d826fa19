/*
 * Shows a QR code image taken from the response delivered to salesClerkLiveData and lets the user
 * save it to the device. The observer stores the image URL in qrCodeUrl and loads it into
 * code_img. The save button requests that URL again as a bitmap through Glide and hands the result
 * to ImageSaver on a new thread, posting the outcome back to the UI thread. A loading dialog opens
 * before the bitmap request and closes when saving finishes or the load fails.
 */
package com.welvario.app.ui.fragment.mine

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import app.util.ImageSaver
import account.WithdrawAccountViewModel
import kotlinx.android.synthetic.main.fragment_exclusive_counselor.*

class ExclusiveCounselorFragment : BaseFragment<WithdrawAccountViewModel>(){

    // Stays empty until a response carries a non-null qrcodeImg, and the save button does nothing
    // while it is empty.
    private var qrCodeUrl: String? = ""



    override fun layoutId(): Int = R.layout.fragment_exclusive_counselor

    override fun initView(rootView: View) {
        val toolbar = toolbar
        toolbar_title.text="专属顾问"


        // Bound to viewLifecycleOwner, so the observer is removed with the view. A response
        // without qrcodeImg keeps the previous URL and loads it again.
        mViewModel.salesClerkLiveData.observe(viewLifecycleOwner, Observer {
            if (it.code == "00000"){

                if (it.data?.qrcodeImg != null) {
                    qrCodeUrl = it.data?.qrcodeImg
                }

                Glide.with(this).load(qrCodeUrl).into(code_img)

            }else{
                showToast(it.msg)
            }
        })

        save_code.setOnClickListener {
            if (qrCodeUrl != "") {
                showLoadingDialog()
                // Loads the URL as a Bitmap separately from the displayed image, so saving repeats
                // the request instead of reading code_img.
                Glide.with(this).asBitmap().load(qrCodeUrl).into(object : SimpleTarget<Bitmap?>() {

                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap?>?
                    ) {
                        // The activity is captured before the thread starts. If the fragment is no
                        // longer attached, nothing is saved.
                        val act = activity ?: return
                        // Saving runs off the main thread, and each outcome is posted through
                        // runOnUiThread because the dialog and toast touch views.
                        Thread(Runnable {
                            try {
                                ImageSaver.saveBitmap(act, resource, Bitmap.CompressFormat.PNG, 90, false);
                                act.runOnUiThread(Runnable {
                                    // The fragment may have been removed while the thread ran, so
                                    // the UI update is skipped when isAdded is false.
                                    if (!isAdded) return@Runnable
                                    dismissLoadingDialog()
                                    showToast("保存成功")
                                })

                            } catch (e: Exception) {
                                e.printStackTrace()
                                act.runOnUiThread(Runnable {
                                    if (!isAdded) return@Runnable
                                    dismissLoadingDialog()
                                    showToast("保存失败")
                                })

                            }

                        }).start()
                    }

                    // A failed bitmap load ends the save with a failure toast and never starts the
                    // saving thread.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        dismissLoadingDialog()
                        showToast("保存失败")
                    }

                })
            }
        }

    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


}
