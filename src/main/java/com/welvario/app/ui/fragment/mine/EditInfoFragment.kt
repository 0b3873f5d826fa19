/*
 * Lets the signed-in user edit nickname, WeChat account and avatar, with the fields filled in from
 * the user held in TheiaStorage. Typed values are copied into the AddressViewModel only on
 * confirm. If a new photo was picked from the camera or album menu, it is uploaded first, and the
 * upload observer stores the returned src as the icon before asking the view model to save. The
 * save observer then writes the view model's username, wechatAccount and icon back into
 * TheiaStorage and closes the screen, so those fields must be set before either request runs.
 */
package com.welvario.app.ui.fragment.mine

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.UserInfoBean
import com.welvario.app.view.BottomMenuFragment
import account.AddressViewModel
import app.util.PhotoFileHelper
import app.util.TheiaStorage
import kotlinx.android.synthetic.main.fragment_edit_info.*
import app.config.DiamondConfig

class EditInfoFragment : BaseFragment<AddressViewModel>() {

    /**
     * Stays empty until onActivityResult stores a picked photo's path. saveUserInfo reads the
     * empty value as "no new avatar" and skips the upload.
     */
    private var avatarPath: String = ""

    /**
     * Order matters: showBottomMenu treats position 0 as the camera and any other position as the
     * album.
     */
    private val menuItems: ArrayList<String> = arrayListOf(
        "拍摄", "从手机相册选择"
    )

    private var lastClickTime: Long = 0

    private fun showBottomMenu(list: ArrayList<String>) {
        val currentTimeMillis = System.currentTimeMillis()
        // Ignores taps that come within 500 ms of the last accepted one. With lastClickTime at
        // 1000, a tap at 1300 is dropped because 1300 < 1500, while a tap at 1500 opens the menu
        // and moves lastClickTime to 1500.
        if (currentTimeMillis >= lastClickTime + 500) {
            lastClickTime = currentTimeMillis
            val bottomMenuFragment = BottomMenuFragment(activity).setMenuItems(list)
                .setOnMenuItemClickListener(object : BottomMenuFragment.MenuItemClickListener{
                    override fun onMenuItemClick(view: TextView?, menuPosition: Int) {
                        // Both entries start with DiamondConfig.requestCodeExtended, so camera and
                        // album results are handled by the same branch in onActivityResult.
                        when(menuPosition){
                            0 -> {
                                EasyPhotos.createCamera(this@EditInfoFragment)
                                    .setFileProviderAuthority("com.theia.fileprovider").start(DiamondConfig.requestCodeExtended);
                            }
                            else ->{
                                EasyPhotos.createAlbum(this@EditInfoFragment,true, PhotoFileHelper.getSavePath())
                                    .setFileProviderAuthority("com.theia.fileprovider").start(DiamondConfig.requestCodeExtended);
                            }
                        }
                    }
                })
            bottomMenuFragment.showMenu()
        }
    }

    override fun layoutId(): Int = R.layout.fragment_edit_info

    override fun initView(rootView: View) {

        // getUser may return null, in which case the fields stay blank and the view model keeps
        // its defaults.
        val bean = TheiaStorage.getUser()
        bean?.let {
            // An empty username falls back to the phone number, so the field and the view model
            // hold the phone value, and confirming without editing saves it as the nickname.
            if (it.username != "") { //设置用户名
                et_userName.setText(it.username)
                mViewModel.username = it.username
            }else{ //如果无用户名时 设置用户名为手机号
                et_userName.setText(it.phone)
                mViewModel.username = it.phone
            }

            Glide.with(this).load(it.icon).apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(iv_edit_head) //设置头像

            et_weChat.setText(it.wechatAccount) //设置微信号
            mViewModel.wechatAccount = it.wechatAccount
            // Copying the stored icon keeps mViewModel.icon set when no new avatar is picked,
            // since only the upload observer replaces it.
            mViewModel.icon = it.icon
        }

        et_userName
            .addTextChangedListener(object: TextWatcher {
            // 在字符改变之前做什么
            override fun beforeTextChanged(
                s: CharSequence, start: Int, count: Int,
                after: Int
            ) {
            }

            // 字符改变后做的事情
            override fun onTextChanged(
                s: CharSequence, start: Int, before: Int,
                count: Int
            ) {
                // The clear button follows the text. It shows for any non-empty content and hides
                // once the field is empty, including after the button's own setText("").
                iv_name_close.visibility = if (s.isNotEmpty()) View.VISIBLE else View.GONE
            }

            // 在字符改变之后做什么
            override fun afterTextChanged(s: Editable) {
            }
        })


        // Losing focus hides the clear button even if text remains. Regaining focus shows it again
        // only when the field is not empty.
        et_userName.onFocusChangeListener = object : View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    if (et_userName.text.toString() != "") iv_name_close.visibility = View.VISIBLE
                } else {
                    iv_name_close.visibility = View.GONE
                }
            }
        }


        et_weChat
            .addTextChangedListener(object: TextWatcher {
                // 在字符改变之前做什么
                override fun beforeTextChanged(
                    s: CharSequence, start: Int, count: Int,
                    after: Int
                ) {
                }

                // 字符改变后做的事情
                override fun onTextChanged(
                    s: CharSequence, start: Int, before: Int,
                    count: Int
                ) {
                    iv_weChat_close.visibility = if (s.isNotEmpty()) View.VISIBLE else View.GONE
                }

                // 在字符改变之后做什么
                override fun afterTextChanged(s: Editable) {
                }
            })


        // Same focus rule as the nickname field, applied to the WeChat clear button.
        et_weChat.onFocusChangeListener = object : View.OnFocusChangeListener{
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    if (et_weChat.text.toString() != "") iv_weChat_close.visibility = View.VISIBLE
                } else {
                    iv_weChat_close.visibility = View.GONE
                }
            }
        }

        iv_name_close.setOnClickListener {
            et_userName.setText("")
        }
        iv_weChat_close.setOnClickListener {
            et_weChat.setText("")
        }

        tv_cancel.setOnClickListener { requireActivity().onBackPressed() }
        tv_confirm.setOnClickListener {
            saveUserInfo()
        }

        iv_edit_head.setOnClickListener {
            this@EditInfoFragment.showBottomMenu(this@EditInfoFragment.menuItems)
        }

        // On code "00000" the stored user is updated from the view model rather than from the text
        // fields. The two match because saveUserInfo copies the fields in before any request
        // starts.
        mViewModel.userInfoLiveData.observe(this, Observer {
            if (it.code == "00000"){
                showToast("更新成功")
                //更新本地存储的用户信息
                val user: UserInfoBean = TheiaStorage.getUser()!!
                user.username = mViewModel.username
                user.wechatAccount = mViewModel.wechatAccount
                user.icon = mViewModel.icon
                TheiaStorage.setUser(user)

                requireActivity().onBackPressed()
            }else{
                showToast(it.msg)
            }
        })

        // Upload and save are chained. A matching code stores the returned src as the icon and
        // then starts the profile save, whose result arrives at userInfoLiveData. Any other code
        // stops with a toast and nothing is saved.
        mViewModel.uploadImageResult.observe(this,Observer{
            if (it.code == "00000"){
                mViewModel.icon = it.data!!.src
                mViewModel.saveUserInfo()
            }else{
                showToast(it.msg)
            }
        })
    }

    private fun saveUserInfo(){
        val et_userName: String = et_userName.text.toString()
        val et_weChat: String = et_weChat.text.toString()
        // Both fields are required. The nickname is checked first, so if both are empty only the
        // nickname toast appears.
        if (et_userName == ""){
            showToast("请先填写昵称")
            return
        }
        if (et_weChat == ""){
            showToast("请先填写微信号")
            return
        }

        mViewModel.username = et_userName
        mViewModel.wechatAccount = et_weChat

        // A picked avatar goes through uploadImage and reaches saveUserInfo through the upload
        // observer; otherwise the save runs directly.
        if (avatarPath != ""){
            //有修改头像时上传头像
            mViewModel.imagePath = avatarPath
            mViewModel.uploadImage()
        }else{
            mViewModel.saveUserInfo()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the shared picker request code is handled, and only on RESULT_OK, so a cancelled
        // pick leaves avatarPath and the preview unchanged.
        if (resultCode == RESULT_OK && requestCode == DiamondConfig.requestCodeExtended) {

                val resultPhotos = data!!.getParcelableArrayListExtra<Photo>("keyOfEasyPhotosResult")
                //获得图片上传到后台的地址
                val path = resultPhotos!![0].path
                // Only the first returned photo is used. Its local path is shown as a circular
                // preview and kept for the upload on confirm.
                avatarPath = path

                Glide.with(this).load(resultPhotos[0].path).apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .into(iv_edit_head) //设置头像

                data.getBooleanExtra("keyOfEasyPhotosResultSelectedOriginal", false)

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
