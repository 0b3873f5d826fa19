/*
 * Base for screens that inflate layoutId(), then in onViewCreated get a view model of the
 * subclass's type, wire a back-navigating toolbar when the layout has one, and finally call
 * initView. It also offers a blocking loading dialog, one reused toast, and an Rx transformer that
 * subscribes on the io scheduler and observes on the main thread. mViewModel and TAG are lateinit
 * and set only in onViewCreated, so subclasses must not read them earlier.
 */
package com.welvario.app.base

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import app.util.AppLogger
import app.util.getVmClazz
import app.util.initToolbarWithBack
import com.welvario.app.R
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

abstract class BaseFragment<VM : BaseViewModel> : Fragment() {
    var toast: Toast? = null
    /**
     * Set only by showLoadingDialog, so dismissLoadingDialog must not run before the first show.
     */
    lateinit var alertDialog: AlertDialog
    lateinit var mViewModel: VM
    lateinit var TAG : String

    abstract fun layoutId(): Int

    abstract fun initView(rootView: View)

    open fun showLoadingDialog() {
        // A dialog still showing is kept, so dismissLoadingDialog reaches it.
        if (::alertDialog.isInitialized && alertDialog.isShowing) return
        alertDialog = AlertDialog.Builder(activity, R.style.CustomProgressDialog).create()
        // ColorDrawable() with no color is transparent, leaving only the inflated layout visible.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable())
        //点返回键的时候
        alertDialog.setOnKeyListener { _: DialogInterface?, keyCode: Int, _: KeyEvent? -> keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK }
        val view = LayoutInflater.from(activity).inflate(R.layout.loading_alert, null)
        alertDialog.setView(view)
        // With the key listener consuming back and search, the user cannot close the dialog; only
        // dismissLoadingDialog does.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
    }

    open fun dismissLoadingDialog() {
        if (alertDialog.isShowing) {
            alertDialog.dismiss()
        }
    }

    private fun createViewModel(): VM {
        val viewModelClass: Class<VM> = getVmClazz(this)
        // ViewModelProvider(this) scopes the instance to this fragment, so a recreated view gets
        // the same view model.
        return ViewModelProvider(this).get(viewModelClass)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Passing false leaves attaching the view to the fragment manager.
        return inflater.inflate(layoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 创建viewModel
        AppLogger.logErrorWithTag("Enter fragment", javaClass.name)
        mViewModel = createViewModel()
        TAG = javaClass.name
        // The lookup is null when the layout has no toolbar, which skips the back-button setup.
        if(requireView().findViewById<Toolbar>(R.id.toolbar) != null) {
            val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
            initToolbarWithBack(toolbar) {
                view.findViewById<Toolbar>(R.id.toolbar).findNavController()
                    .navigateUp()
            }
        }
        // Runs last, so subclasses can already use mViewModel and TAG.
        initView(view)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
    /**
     * Apply with compose(setThread()) to run upstream work on io and deliver results on the main
     * thread.
     */
    fun <T> setThread(): ObservableTransformer<T, T>? = ObservableTransformer<T, T> {
        it.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    }

    fun showToast(msg: String?) {
        if (msg == null) return
        // One toast is kept and its text replaced, so repeated calls update it instead of queueing
        // more.
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
        } else {
            toast?.setText(msg)
        }
        toast?.show()
    }

    @SuppressLint("ShowToast")
    fun showToast(msg: Int) {
        if (toast == null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
        } else {
            toast?.setText(msg)
        }
        toast?.show()
    }
}
