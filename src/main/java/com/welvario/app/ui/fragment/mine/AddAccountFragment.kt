/*
 * A form for adding a withdrawal account, with a name field and an account field, each paired with
 * a clear icon. Pressing confirm strips spaces from both values and checks that neither is empty.
 * It then shows a loading dialog and passes the values to WithdrawAccountViewModel.addAccount. The
 * saveResultLiveData observer always closes that dialog. On code "00000" it toasts, posts
 * "refreshAccount" on the EventBus and pops back; any other code toasts the message the server
 * returned.
 */
package com.welvario.app.ui.fragment.mine

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import app.util.NavigationHelper
import account.WithdrawAccountViewModel
import org.greenrobot.eventbus.EventBus

class AddAccountFragment : BaseFragment<WithdrawAccountViewModel>() {
    override fun layoutId(): Int {
        return R.layout.fragment_add_account
    }

    override fun initView(rootView: View) {
        requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)

        val toolbarTitle: TextView = requireView().findViewById(R.id.toolbar_title)
        toolbarTitle.text = "添加支付宝账号"

        requireView().findViewById<EditText>(R.id.et_name).setHintTextColor(resources.getColor(R.color.cl_dcdee5))
        requireView().findViewById<EditText>(R.id.et_account).setHintTextColor(resources.getColor(R.color.cl_dcdee5))

        setupTextWatchers()
        setupClickListeners()

        // The observer is bound to viewLifecycleOwner, so it stops receiving results once this
        // view is destroyed. The dismiss runs first, so the dialog closes on success and on
        // failure alike.
        mViewModel.saveResultLiveData.observe(viewLifecycleOwner) {
            dismissLoadingDialog()
            if (it.code == "00000") {
                showToast("添加成功")
                // Posts the plain string "refreshAccount" on the default EventBus before popping,
                // so any subscriber to String events hears about the new account.
                EventBus.getDefault().post("refreshAccount")
                NavigationHelper.findNavController(this@AddAccountFragment)
                    .popBackStack()
            } else {
                showToast(it.msg)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun setupTextWatchers() {
        requireView().findViewById<EditText>(R.id.et_name).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The clear icon follows the text length: typing "a" shows it, and deleting back
                // to length 0 hides it again.
                requireView().findViewById<ImageView>(R.id.iv_name_close).visibility = if (s.length > 0) View.VISIBLE else View.GONE
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        // Gaining focus shows the icon only when the field already holds text. Losing focus always
        // hides it, so only the focused field offers a clear button.
        requireView().findViewById<EditText>(R.id.et_name).onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                if (requireView().findViewById<EditText>(R.id.et_name).text.toString() != "") {
                    requireView().findViewById<ImageView>(R.id.iv_name_close).visibility = View.VISIBLE
                }
            } else {
                requireView().findViewById<ImageView>(R.id.iv_name_close).visibility = View.GONE
            }
        }

        requireView().findViewById<EditText>(R.id.et_account).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                requireView().findViewById<ImageView>(R.id.iv_account_close).visibility = if (s.length > 0) View.VISIBLE else View.GONE
            }

            override fun afterTextChanged(s: Editable) {
            }
        })

        requireView().findViewById<EditText>(R.id.et_account).onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                if (requireView().findViewById<EditText>(R.id.et_account).text.toString() != "") {
                    requireView().findViewById<ImageView>(R.id.iv_account_close).visibility = View.VISIBLE
                }
            } else {
                requireView().findViewById<ImageView>(R.id.iv_account_close).visibility = View.GONE
            }
        }
    }

    private fun setupClickListeners() {
        // Clearing the text fires onTextChanged with length 0, which hides the icon this click
        // came from.
        requireView().findViewById<ImageView>(R.id.iv_name_close).setOnClickListener {
            requireView().findViewById<EditText>(R.id.et_name).setText("")
        }

        requireView().findViewById<ImageView>(R.id.iv_account_close).setOnClickListener {
            requireView().findViewById<EditText>(R.id.et_account).setText("")
        }

        requireView().findViewById<TextView>(R.id.confirm_add).setOnClickListener {
            // Every space is removed, not just the ends. For example, " Li Ming " becomes
            // "LiMing", and "   " becomes "" and fails the empty check below.
            val name = requireView().findViewById<EditText>(R.id.et_name).text.toString().replace(" ", "")
            val account = requireView().findViewById<EditText>(R.id.et_account).text.toString().replace(" ", "")
            // The name is checked first, so when both fields are empty only the name prompt is
            // shown.
            if (name.isEmpty()) {
                showToast("请先填写姓名")
            } else if (account.isEmpty()) {
                showToast("请先填写账号")
            } else {
                showLoadingDialog()

                // All three view model fields are set before addAccount is called. The loading
                // dialog shown above is closed only by the saveResultLiveData observer.
                mViewModel.accountName = name
                mViewModel.account = account
                mViewModel.type = 0
                mViewModel.addAccount()
            }
        }
    }

}
