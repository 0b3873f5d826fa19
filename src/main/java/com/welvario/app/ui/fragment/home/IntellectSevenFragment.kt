/*
 * Collects engraving text, font, a name and a remark for a customization order and saves it
 * through the view model. initView shows a loading dialog, requests attribute values and registers
 * two observers. The first fills fontList for the bottom font menu. The second handles the save
 * result: it tracks events, clears stored intellect data and opens the detail screen with the
 * returned id. The confirm button opens a confirm popup whose confirm action runs submitPlan,
 * which copies stored intellect data and the current view text into view model fields before
 * calling saveDiy. onAttach turns off back interception on MainActivity and onDetach turns it back
 * on.
 */
package com.welvario.app.ui.fragment.home

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.View.OnFocusChangeListener
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.impl.ConfirmPopupView
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.DIYBean
import com.welvario.app.bean.IntellectDataBean
import com.welvario.app.bean.UserInfoBean
import com.welvario.app.ui.activity.MainActivity
import app.ui.bespeak.DiamondSearchViewModel
import app.util.DeviceInfo
import app.util.NavigationHelper
import app.util.TheiaStorage
import app.util.trackGrowingEvent
import app.util.trackTalkingDataEvent
import com.welvario.app.view.BottomMenuFragment

import com.lxj.xpopup.interfaces.OnConfirmListener
import com.lxj.xpopup.interfaces.XPopupCallback

import java.util.ArrayList
import java.util.HashMap

class IntellectSevenFragment : BaseFragment<DiamondSearchViewModel>() {

    /**
     * Reassigned on every confirm-button tap; onCreated reads it, which works because asConfirm
     * returns and the assignment happens before show() creates the popup.
     */
    lateinit var popupView: ConfirmPopupView
    /**
     * Time in milliseconds of the last accepted font-menu open, used for a 500 ms debounce.
     */
    private var lastClickTime = 0L
    /**
     * Receives field text when a field loses focus and the chosen font, and is persisted only when
     * a font is picked.
     */
    var diyBean = DIYBean()
    /**
     * Stays empty until the font request succeeds; the menu shows whatever this holds at tap time.
     */
    var fontList = ArrayList<String>()


    override fun layoutId(): Int {
        val window: Activity = requireActivity()
        // Set on the host activity's window when the layout is requested, so the keyboard pans the
        // content instead of resizing it.
        window.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )
        return R.layout.fragment_intellect_seven
    }

    override fun initView(rootView: View) {
        showLoadingDialog()
        // The loading dialog is closed by the stringListLiveData observer on both success and
        // failure.
        mViewModel.loadAttrValueList()
        requireView().findViewById<EditText>(R.id.edit_content).onFocusChangeListener =
            OnFocusChangeListener { _: View?, hasFocus: Boolean ->
                if (!hasFocus) {
                    // Updated only on focus loss, so diyBean can lag behind a field that still has
                    // focus; submitPlan reads the views directly instead.
                    diyBean.content =
                        requireView().findViewById<EditText>(R.id.edit_content).text.toString()
                }
            }

        requireView().findViewById<EditText>(R.id.edit_name).onFocusChangeListener =
            OnFocusChangeListener { _: View?, hasFocus: Boolean ->
                if (!hasFocus) {
                    diyBean.name =
                        requireView().findViewById<EditText>(R.id.edit_name).text.toString()
                }
            }
        requireView().findViewById<EditText>(R.id.edit_remark).onFocusChangeListener =
            OnFocusChangeListener { _: View?, hasFocus: Boolean ->
                if (!hasFocus) {
                    diyBean.remark =
                        requireView().findViewById<EditText>(R.id.edit_remark).text.toString()
                }
            }
        mViewModel.stringListLiveData.observe(viewLifecycleOwner) { it ->
            dismissLoadingDialog()
            if (it.code == "00000") {
                // A success code implies non-null data; a null value here throws.
                fontList = it.data!!
            } else {
                showToast(it.msg)
            }
        }
        mViewModel.diySaveLiveData.observe(viewLifecycleOwner) {
            dismissLoadingDialog()
            if (it.code == "00000") {
                val imei = DeviceInfo.getImei(requireContext())
                val userInfoBean: UserInfoBean? = TheiaStorage.getUser()
                val phone = userInfoBean?.phone
                val submittedPhones = TheiaStorage.getSubmitCustomizationFlag()
                // With neither fixed device or phone value, the two events fire at most once per
                // phone; with either value, they fire on every successful save.
                if (imei != "860000000000000" && phone != "13000000000") {
                    // A null phone skips tracking entirely in this branch.
                    if (phone != null && (submittedPhones == "" || (submittedPhones != "" && !submittedPhones.split("-").contains(phone)))) {
                        trackTalkingDataEvent(requireContext(), "提交定制方案")

                        trackTalkingDataEvent(requireContext(), "_cust1")
                        // Appends to a dash-joined list, e.g. empty then phone P gives "-P", then
                        // phone Q gives "-P-Q", which splits into "", "P" and "Q" for the contains
                        // check.
                        TheiaStorage.setSubmitCustomizationFlag("$submittedPhones-$phone")
                    }
                } else {
                    trackTalkingDataEvent(requireContext(), "提交定制方案")

                    trackTalkingDataEvent(requireContext(), "_cust1")
                }
                // Replaces the stored intellect data with a fresh bean, so a later order does not
                // reuse this order's diamond or sku.
                TheiaStorage.setIntellectData(IntellectDataBean())
                trackGrowingEvent("create_aiCustomized")
                val args = Bundle().apply {
                    // The returned data must be a numeric string, or toInt throws.
                    putInt("id", it.data!!.toInt())
                    putString("customizationType", "3")
                    putString("type", "1")
                }
                NavigationHelper.navigateAction(
                    NavigationHelper.nav(this),
                    R.id.action_to_CustomizationDetailFragment,
                    args
                )
            } else {
                showToast(it.msg)
            }
        }
        requireView().findViewById<TextView>(R.id.plan_complete).setOnClickListener {
            if (requireView().findViewById<EditText>(R.id.edit_content).text.toString() != "") {
                // The font is required only when engraving content is non-empty; the placeholder
                // text means no font has been chosen.
                if (requireView().findViewById<TextView>(R.id.tv_font).text.toString() == "选择字体") {
                    showToast("请先选择字体")
                    return@setOnClickListener
                }
            }
            // A new popup is built on each tap.
            popupView = XPopup.Builder(context).setPopupCallback(object :
                XPopupCallback {
                override fun onCreated(pv: BasePopupView) {
                    popupView.cancelTextView.setTextColor(Color.parseColor("#999999"))
                    popupView.confirmTextView.setTextColor(Color.parseColor("#333333"))
                    popupView.titleTextView.paint.isFakeBoldText = true
                    popupView.confirmTextView.paint.isFakeBoldText = true
                }

                override fun onShow(popupView: BasePopupView) {

                }

                override fun onDismiss(popupView: BasePopupView) {}

                override fun onBackPressed(popupView: BasePopupView): Boolean {
                    return true
                }

                override fun beforeShow(popupView: BasePopupView) {

                }

            }).asConfirm(
                "确认生成定制", "是否确认生成定制订单？确认后将无法修改哦～", "取消",
                "确定", object : OnConfirmListener {
                    override fun onConfirm() {
                        submitPlan()
                    }
                },
                null, false
            )
            popupView.show()
        }

        requireView().findViewById<TextView>(R.id.tv_font).setOnClickListener {
            showFontMenu(fontList)
        }
    }

    private fun submitPlan() {
        val bean = TheiaStorage.getIntellectData()
        // If nothing is stored, diamondId, ringSkuId and extJson keep whatever values the view
        // model already had.
        bean?.let {
            mViewModel.diamondId = it.diamondId
            it.skuList?.let { it1 -> mViewModel.ringSkuId = it1.id }

            val map = HashMap<String, String>()
            map["ringSize"] = it.ringSize
            map["metal"] = it.skuName
            mViewModel.extJson = map
        }
        mViewModel.isDiy = false
        val params: HashMap<String, String> = HashMap()
        var textA: TextView = requireView().findViewById(R.id.tv_font)
        val str_font = textA.text.toString()
        // The placeholder maps to an empty font value.
        if (str_font != "选择字体") {
            params["font"] = str_font
        } else {
            params["font"] = ""
        }

        var editA: EditText = requireView().findViewById(R.id.edit_content)
        // Content, remark and name are trimmed before sending; font is sent as displayed.
        val str_a = editA.text.toString().trim()
        params["diyContent"] = str_a
        editA = requireView().findViewById(R.id.edit_remark)
        val str_b = editA.text.toString().trim()
        params["remark"] = str_b
        mViewModel.diyExtInfo = params
        editA = requireView().findViewById(R.id.edit_name)
        val str_c = editA.text.toString().trim()
        mViewModel.diyName=str_c
        // Dismissed by the diySaveLiveData observer whatever the result code.
        showLoadingDialog()
        mViewModel.saveDiy()
    }

    //显示字体规格
    private fun showFontMenu(arrayList: ArrayList<String>) {
        val time: Long = System.currentTimeMillis()
        // Taps within 500 ms are ignored, e.g. last accepted at 1000 means a tap at 1400 is
        // dropped and one at 1500 opens the menu.
        if (time < lastClickTime + 500) {
            return
        }
        lastClickTime = time
        BottomMenuFragment(activity)
            .setMenuItems(arrayList)
            .setOnMenuItemClickListener(object : BottomMenuFragment.MenuItemClickListener { override fun onMenuItemClick(view: TextView?, i: Int) {
                // Copies the chosen item's text into tv_font and diyBean, persists diyBean, then
                // switches the text color from placeholder styling to black.
                requireView().findViewById<TextView>(R.id.tv_font).text = view!!.text.toString()
                diyBean.font = requireView().findViewById<TextView>(R.id.tv_font).text.toString()
                TheiaStorage.setDIYData(diyBean)
                requireView().findViewById<TextView>(R.id.tv_font).setTextColor(resources.getColor(
                    R.color.black));
            } })
            .showMenu()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Back interception stays off for as long as this fragment is attached.
        if (context is MainActivity) {
            context.setBackInterceptEnabled(false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView();

    }

    override fun onDetach() {
        super.onDetach()
        // Restores back interception, matching the change made in onAttach.
        if (activity is MainActivity) {
            (activity as MainActivity).setBackInterceptEnabled(true)
        }
    }
}
