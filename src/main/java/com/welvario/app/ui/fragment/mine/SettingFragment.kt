/*
 * Shows the settings screen: a profile header filled from the stored user, the app version, rows
 * that open other screens, web pages, logout and an account-deletion confirm, and a
 * push-notification switch. The switch's state comes from the view model. `loadSwitchInfo` answers
 * on `switchLiveData`, each user toggle is saved through `saveOpenState`, and the save result
 * arrives on `openStateLiveData`. The fields `switchLoaded` and `suppressSwitchEvent` connect
 * these observers with the checked-change listener, so that changes made by code are not saved as
 * user actions. Tapping the version row fast enough copies the app's cid to the clipboard.
 */
package com.welvario.app.ui.fragment.mine

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.impl.ConfirmPopupView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.welvario.app.App
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.UserInfoBean
import com.welvario.app.callback.NoDoubleClickListener
import com.welvario.app.ui.activity.WebActivity
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.lxj.xpopup.interfaces.OnSelectListener
import com.lxj.xpopup.interfaces.XPopupCallback
import account.AddressViewModel
import app.util.NavigationHelper
import app.util.observeFresh
import app.util.TheiaStorage
import app.util.ToastUtil
import app.util.initOneClickLogin
import app.util.startActivityThrottled

class SettingFragment : BaseFragment<AddressViewModel>() {

    var environments = arrayOf("dev", "test", "pre", "release")

    private lateinit var popupView: ConfirmPopupView

    /**
     * Becomes true only after a successful `switchLiveData` response. Until then, any toggle is
     * reverted and a toast is shown.
     */
    private var switchLoaded = false
    /**
     * When true, the next checked-change callback is swallowed instead of saved. It is a one-shot
     * flag, set just before code changes `isChecked` in a way that will fire the listener.
     */
    private var suppressSwitchEvent = true

    override fun initView(rootView: View) {
        // A view built again (coming back to this screen) starts as the first one did: its switch
        // waits for its own load, and the change that load makes is not sent back.
        switchLoaded = false
        suppressSwitchEvent = true
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        val toolbarTitle = requireView().findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle.text = "设置"

        val userInfo: UserInfoBean? = TheiaStorage.getUser()
        if (userInfo != null) {
            // An empty username falls back to the phone number. With no stored user, the name,
            // avatar and last-login views keep their layout defaults.
            if (userInfo.username != "") {
                val tvSettingName = requireView().findViewById<TextView>(R.id.tv_setting_name)
                tvSettingName.text = userInfo.username
            } else {
                val tvSettingName = requireView().findViewById<TextView>(R.id.tv_setting_name)
                tvSettingName.text = userInfo.phone
            }
            // `Glide.with(this)` ties the load to this fragment's lifecycle, and `CircleCrop`
            // shows the icon as a circle.
            Glide.with(this).load(userInfo.icon).apply(RequestOptions.bitmapTransform(CircleCrop())).into(
                requireView().findViewById<ImageView>(R.id.iv_setting_head))
            val tvSettingTime = requireView().findViewById<TextView>(R.id.tv_setting_time)
            tvSettingTime.text = "上次登录:" + userInfo.lastLoginTime
        }
        val packageInfo =
            requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
        val versionName = packageInfo.versionName
        val tvVersion = requireView().findViewById<TextView>(R.id.tv_version)
        tvVersion.text = "版本$versionName"

        // The result is handled by the `switchLiveData` observer further down. Until it succeeds,
        // `switchLoaded` stays false.
        mViewModel.loadSwitchInfo()

        requireView().findViewById<LinearLayout>(R.id.ll_setting_edit).setOnClickListener {
            NavigationHelper.navigate(
                NavigationHelper.findNavController(this),
                R.id.action_to_EditInfoFragment
            )
        }

        requireView().findViewById<RelativeLayout>(R.id.rl_address).setOnClickListener {
            val bundle = Bundle()
            bundle.putBoolean("canCallBack", false)
            NavigationHelper.navigate(
                NavigationHelper.findNavController(this),
                R.id.action_to_AddressFragment,
                bundle
            )
        }

        requireView().findViewById<RelativeLayout>(R.id.rl_policy)
            .setOnClickListener(object : NoDoubleClickListener() {
                override fun onNoDoubleClick(v: View?) {
                    // Opens `WebActivity` with the page title and URL as extras. The throttled
                    // starter and `NoDoubleClickListener` guard against repeated taps.
                    val intent =
                        Intent().setClass(requireActivity(), WebActivity().javaClass)
                            .putExtra(
                                "title",
                                "隐私政策"
                            )
                            .putExtra(
                                "url",
                                "https://h5-share.brand.example/privacy.html"
                            )
                    startActivityThrottled(requireActivity(), intent)
                }

            })

        requireView().findViewById<RelativeLayout>(R.id.rl_protocol)
            .setOnClickListener(object : NoDoubleClickListener() {
                override fun onNoDoubleClick(v: View?) {
                    val intent =
                        Intent().setClass(requireActivity(), WebActivity().javaClass)
                            .putExtra(
                                "title",
                                "用户协议"
                            )
                            .putExtra(
                                "url",
                                "https://h5-share.brand.example/agreement.html"
                            )
                    startActivityThrottled(requireActivity(), intent)
                }

            })

        requireView().findViewById<RelativeLayout>(R.id.rl_logout)
            .setOnClickListener(object : NoDoubleClickListener() {
                override fun onNoDoubleClick(view: View?) {
                    // The field is replaced on every tap. `onCreated` below reads the field, not
                    // its `pv` parameter, so it styles the popup just built, while the other
                    // callbacks shadow the name with their own parameter.
                    popupView = XPopup.Builder(context)
                        .setPopupCallback(object : XPopupCallback {
                            override fun onDismiss(popupView: BasePopupView) {}
                            override fun onCreated(pv: BasePopupView) {
                                popupView.cancelTextView.setTextColor(Color.parseColor("#999999"))
                                popupView.confirmTextView.setTextColor(Color.parseColor("#333333"))
                                popupView.titleTextView.paint.isFakeBoldText = true
                                popupView.confirmTextView.paint.isFakeBoldText = true
                            }

                            override fun beforeShow(popupView: BasePopupView) {}
                            override fun onShow(popupView: BasePopupView) {}
                            override fun onBackPressed(popupView: BasePopupView): Boolean {
                                return true
                            }
                        })
                        .asConfirm(
                            "注销账户","注销后您的全部信息将从系统中删除，您确定要注销么？","取消","确定",object :
                                OnConfirmListener {
                                override fun onConfirm() {
                                    // Confirming calls `fetchAvatar`, and its answer is handled by
                                    // the `avatarLiveData` observer as the deletion result. No
                                    // cancel listener is passed, so cancelling only closes the
                                    // popup.
                                    mViewModel.fetchAvatar()
                                }
                            },null, false);
                    popupView.show()
                }

            })

        //---------------通知开关----------------
        requireView().findViewById<SwitchCompat>(R.id.push_switch)
            .setOnCheckedChangeListener { _, checked ->
                // 开关状态未查询成功时，提示并撤销本次切换
                if (!switchLoaded) {
                    showToast("查询推送通知开关状态异常，请检查网络")
                    // Because `CompoundButton` does not re-notify for a `setChecked` made while it
                    // is already notifying, this revert does not loop back into the listener.
                    requireView().findViewById<SwitchCompat>(R.id.push_switch).isChecked = !checked
                    return@setOnCheckedChangeListener
                }
                // 忽略首次回调，避免被视为手动操作
                if (suppressSwitchEvent) {
                    // Example: the switch shows off and the server reports on. The observer sets
                    // this flag to true and then checks the switch, so this callback is consumed
                    // here and nothing is saved.
                    suppressSwitchEvent = false
                    return@setOnCheckedChangeListener
                }
                // The requested state is kept in the view model before saving. The
                // `openStateLiveData` observer reads it back to pick its toast or to revert the
                // switch.
                mViewModel.isOpen = checked
                mViewModel.saveOpenState()
            }

        requireView().findViewById<TextView>(R.id.tv_logout).setOnClickListener {
            // Logout only clears the stored token and starts one-click login. No server call is
            // made here.
            TheiaStorage.setToken("")
            initOneClickLogin(requireContext())
        }

        requireView().findViewById<RelativeLayout>(R.id.rl_version).setOnClickListener {
            copyCidToClipboard()
        }

        mViewModel.avatarLiveData.observeFresh(viewLifecycleOwner, Observer {
            // `"00000"` is the success code used by all three observers. On success the token is
            // cleared just as for logout, and any other code shows the server message.
            if (it.code == "00000") {
                showToast("注销成功")
                TheiaStorage.setToken("")
                initOneClickLogin(requireContext())
            } else {
                showToast(it.msg)
            }
        })
        mViewModel.switchLiveData.observeFresh(viewLifecycleOwner, Observer {
            if (it.code == "00000") {
                // Example: the switch is unchecked and `isOpen` is true. The flag becomes true,
                // the assignment fires the listener once, and that call is swallowed. If the
                // switch already matched, the flag is false and no callback is expected.
                switchLoaded = true
                // A loaded state the switch already shows fires no change for the flag to take.
                suppressSwitchEvent = requireView().findViewById<SwitchCompat>(R.id.push_switch).isChecked != it.data!!.isOpen
                requireView().findViewById<SwitchCompat>(R.id.push_switch).isChecked =
                    it.data!!.isOpen
            } else {
                showToast(it.msg)
            }
        })
        mViewModel.openStateLiveData.observeFresh(viewLifecycleOwner, Observer {
            if (it.code == "00000") {
                // `isOpen` holds the value set by the last toggle, so the toast reports the state
                // that was just saved.
                if (mViewModel.isOpen) {
                    showToast("开启成功")
                } else {
                    showToast("关闭成功")
                }
            } else {
                // A failed save puts the switch back to the state before the requested change,
                // without that change being sent back to the server.
                suppressSwitchEvent = requireView().findViewById<SwitchCompat>(R.id.push_switch).isChecked != !mViewModel.isOpen
                // Example: turning the switch on fails while it shows on. The flag becomes true,
                // setting it to off fires one callback, and that callback is swallowed.
                requireView().findViewById<SwitchCompat>(R.id.push_switch).isChecked =
                    !mViewModel.isOpen
                showToast(it.msg)
            }
        })
    }

    /**
     * Stores the chosen text as the environment only for indexes 0 to 3. Higher indexes are
     * ignored.
     */
    object Callback : OnSelectListener {
        override fun onSelect(which: Int, text: String) {
            if (which < 4) {
                TheiaStorage.setEnvironment(text)
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When the fragment is shown again, name and avatar are reread from storage so edits made
        // elsewhere appear. The last-login time and the switch are not refreshed here.
        if (!hidden) {
            val userInfo: UserInfoBean? = TheiaStorage.getUser()
            if (userInfo != null) {
                if (userInfo.username != "") {
                    val tvSettingName = requireView().findViewById<TextView>(R.id.tv_setting_name)
                    tvSettingName.text = userInfo.username
                } else {
                    val tvSettingName = requireView().findViewById<TextView>(R.id.tv_setting_name)
                    tvSettingName.text = userInfo.phone
                }
                Glide.with(this).load(userInfo.icon).apply(RequestOptions.bitmapTransform(
                    CircleCrop()
                )).into(requireView().findViewById<ImageView>(R.id.iv_setting_head))
            }
        }
    }

    override fun layoutId(): Int {
        return R.layout.fragment_setting
    }

    /**
     * Tap counter and the time of the previous tap, used only by `copyCidToClipboard`.
     */
    private var clickCount = 0
    private var lastClickTime = 0L

    // 连续快速点击 8 次后复制 cid
    private fun copyCidToClipboard() {
        val now = System.currentTimeMillis()
        // The gap is measured from the previous tap, not from the first one, because
        // `lastClickTime` is updated on every call. A pause of over 500 ms restarts the count at
        // 1.
        if (now - lastClickTime > 500) {
            clickCount = 1
        } else {
            clickCount++
            if (clickCount == 8) {
                val clipboard =
                    requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(
                    "cid", App.getInstance().cid
                )
                clipboard.setPrimaryClip(clip)
                // The copy always happens. The confirmation toast is shown only outside the
                // `"release"` environment.
                if (TheiaStorage.getEnvironment() != "release")
                    ToastUtil.instance.showToast("已复制 ${App.getInstance().cid}")
            }
        }
        lastClickTime = now
    }
}
