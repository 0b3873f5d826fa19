/*
 * Shows the outcome of a payment: on view creation it reads the order number and entry flag from
 * the arguments, starts a pay-result request on the BespeakViewModel behind a loading dialog, and
 * renders the returned text when the LiveData answers. When the result carries an order window,
 * its image is fetched first and the dialog opens only after that. The toolbar arrow, the detail
 * button and, while attached to MainActivity, the system back press all go through onBackClick,
 * which routes back according to fromDetail.
 */
package com.welvario.app.ui.fragment.home

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import app.ui.bespeak.BespeakViewModel
import app.util.AppLogger
import app.util.NavigationHelper
import com.shop.app.widget.dialog.OrderWindowDialog

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.OrderWindow
import com.welvario.app.callback.OnBackClickListener
import com.welvario.app.ui.activity.MainActivity

import org.greenrobot.eventbus.EventBus

/**
 * 支付结果页
 */
class PayResultFragment : BaseFragment<BespeakViewModel>(), OnBackClickListener {

    var orderNo: String? = null
    var fromDetail: Boolean = false

    override fun layoutId() = R.layout.fragment_pay_result

    /**
     * Order matters: the arguments must be read before onBackClick can use orderNo or fromDetail,
     * and the observer is attached after the request starts because LiveData still passes its
     * latest value to a newly active observer.
     */
    override fun initView(rootView: View) {
        readArguments()
        setupToolbar()
        loadPayResult()
        setupButtons()
        observePayResult()
    }

    /**
     * Without arguments both fields keep their defaults (null and false); with arguments but no
     * orderNo key, orderNo becomes an empty string.
     */
    private fun readArguments() {
        arguments?.let {
            orderNo = it.getString("orderNo", "")
            fromDetail = it.getBoolean("isFromDetail", false)
            AppLogger.logError(orderNo)
        }
    }

    private fun setupToolbar() {
        val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
        val toolbarTitle: TextView = requireView().findViewById(R.id.toolbar_title)
        toolbarTitle.text = "订单详情"
        toolbar.setNavigationOnClickListener {
            onBackClick()
        }
    }

    private fun setupButtons() {
        requireView().findViewById<TextView>(R.id.tv_home).setOnClickListener {
            // 跳转首页
            startActivity(Intent(requireContext(), MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        requireView().findViewById<TextView>(R.id.tv_detail).setOnClickListener {
            onBackClick()
        }
    }

    private fun observePayResult() {
        mViewModel.payResultLiveData.observe(viewLifecycleOwner, { data ->
            dismissLoadingDialog()
            // Only the code 00000 renders content; any other code still closes the loading dialog
            // and shows data.msg as a toast.
            if (data.code == "00000") {
                data.data?.let {
                    val tvPayContent: TextView = requireView().findViewById(R.id.tv_pay_content)
                    tvPayContent.text = it.orderPayDoc
                    it.orderWindow?.let { window -> showWindowDialog(window) }
                }
            } else {
                showToast(data.msg)
            }
        })
    }

    private fun loadPayResult() {
        showLoadingDialog()
        mViewModel.loadPayResult()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Back presses are only intercepted when the host is MainActivity; other hosts get no
        // interception from here.
        if (activity is MainActivity) {
            (activity as MainActivity).setOnBackClickListener(this)
            (activity as MainActivity).setBackInterceptEnabled(true)
        }
    }

    override fun onBackClick() {
        // Coming from the detail page, the detail is told over EventBus to reload and this page is
        // popped. Otherwise this page is popped first and the order detail is opened with orderNo,
        // so this page is no longer on the back stack beneath it.
        if (fromDetail) {
            EventBus.getDefault().post("refreshDetail")
            NavigationHelper.nav(this).popBackStack()
        } else {
            NavigationHelper.nav(this).popBackStack()
            NavigationHelper.navigateAction(
                NavigationHelper.nav(this), R.id.action_to_OrderDetailFragment,
                Bundle().apply { putString("orderNo", orderNo) }
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clears the listener set in onAttach so the activity stops routing back presses to a
        // detached fragment.
        if (activity is MainActivity) {
            (activity as MainActivity).setOnBackClickListener(null)
            (activity as MainActivity).setBackInterceptEnabled(false)
        }
    }

    /**
     * The bitmap is only loaded to learn that the image is available; it is not handed to the
     * dialog, which receives the OrderWindow itself. If the load fails, the loading dialog closes
     * and no window is shown.
     */
    private fun showWindowDialog(orderWindow: OrderWindow) {
        showLoadingDialog()
        Glide.with(this)
            .asBitmap()
            .load(orderWindow.imgUrl)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    dismissLoadingDialog()
                    OrderWindowDialog(orderWindow, requireContext()).show()
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    dismissLoadingDialog()
                    super.onLoadFailed(errorDrawable)
                }
            })
    }
}
