/*
 * Shows one customization plan's detail screen and lets the user rename the plan, open its setting
 * or diamond, or go on to order it. initView reads the navigation arguments, asks
 * UserCenterViewModel to load the detail, and observes three LiveData results: detail, cancel and
 * rename. The detail result is stored in mData and drawn by bindDetail, and the buy click reads
 * mData and the button text that bindDetail sets. The fragment also registers itself with
 * MainActivity as the back handler while attached, and onBackClick picks the back destination from
 * the same entry flag that chose the loader.
 */
package com.welvario.app.ui.fragment.mine

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.lifecycle.Observer

import com.bumptech.glide.Glide
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.CustomizationDetailBean
import com.welvario.app.callback.OnBackClickListener
import com.welvario.app.ui.activity.MainActivity

import account.UserCenterViewModel
import app.util.NavigationHelper
import app.util.TheiaStorage
import app.util.formatDecimal
import app.util.hideSoftKeyboard
import app.util.trackGrowingEvent
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.OnConfirmListener
import org.greenrobot.eventbus.EventBus

import kotlinx.android.synthetic.main.fragment_customization_detail.view.*

import java.math.BigDecimal

class CustomizationDetailFragment : BaseFragment<UserCenterViewModel>(), OnBackClickListener {
    override fun layoutId(): Int = R.layout.fragment_customization_detail
    /**
     * Plan id from the arguments; it is written to mViewModel.id before the detail load and again
     * before each rename.
     */
    private var customizationId = 0
    /**
     * True when the screen was opened from an order; it picks the load-by-id call and makes back
     * pop a single screen instead of returning to MainFragment.
     */
    private var fromOrderEnter = false
    /**
     * Set only on a successful detail response, so code that reads it must check isInitialized
     * first, as the buy click does.
     */
    private lateinit var mData: CustomizationDetailBean
    /**
     * Only "2" changes the title to 个性化定制; any other value gives 专属定制.
     */
    private var customizationType = "1"
    /**
     * "1" keeps the prompt and home button, hides the back arrow and turns on MainActivity's back
     * interception; any other value does the reverse for those views.
     */
    private var planType = "1"
    /**
     * Kept between the rename request and its result so the label can show the submitted name once
     * the server confirms it.
     */
    private var newPlanName = ""
    override fun initView(rootView: View) {
        arguments?.let {
            customizationId = it.getInt("id", 0)
            customizationType = it.getString("customizationType", "1")
            planType = it.getString("type", "1")
            fromOrderEnter = it.getBoolean("isOrderEnter", false)
            requireView().customization_title.text =
                if (customizationType == "2") "个性化定制" else "专属定制"
            if (planType != "1") {
                requireView().tv_prompt.visibility = View.GONE
                requireView().go_home.visibility = View.GONE
            } else {
                requireView().iv_back.visibility = View.GONE
                (activity as? MainActivity)?.setBackInterceptEnabled(true)
            }
            // The detail observer dismisses this dialog on both success and failure.
            showLoadingDialog()
            mViewModel.id = customizationId
            if (fromOrderEnter)
                mViewModel.loadCustomizationDetailById()
            else
                mViewModel.loadCustomizationDetail()
        }
        requireView().iv_back.setOnClickListener {
            NavigationHelper.navController(this).popBackStack()
        }

        mViewModel.customizationDetailData.observe(viewLifecycleOwner, Observer {
            dismissLoadingDialog()
            // "00000" is the success code checked by all three observers.
            if (it.code == "00000") {
                val customizationDetailBean = it.data
                // The !! assumes a successful response always carries data.
                mData = customizationDetailBean!!
                if (mData.isBounced) {
                    // Confirming asks for a consultant to get in touch
                    XPopup.Builder(context)
                        .dismissOnBackPressed(false).dismissOnTouchOutside(false)
                        .isDestroyOnDismiss(true)
                        .asConfirm(
                            "你已完成定制方案",
                            "是否希望专属顾问主动与您联系",
                            "暂时不用",
                            "希望客服联系",
                            object : OnConfirmListener {
                                override fun onConfirm() {
                                    // The confirm handler calls the view model's cancelOrder; its
                                    // result arrives through cancelResult below.
                                    mViewModel.cancelOrder()
                                }
                            }, null, false, R.layout.write_question
                        )
                        .show()
                }
                bindDetail(mData)
            } else {
                showToast(it.msg)
            }
        })

        // Success gives no feedback here; only a failure shows the server message.
        mViewModel.cancelResult.observe(viewLifecycleOwner, Observer {
            if (it.code != "00000") {
                showToast(it.msg)
            }
        })
        mViewModel.updateResult.observe(viewLifecycleOwner, Observer {
            dismissLoadingDialog()
            if (it.code == "00000") {
                showToast("修改成功")
                // The label changes only after the server accepts the name, so a failed rename
                // leaves the old name on the label.
                requireView().plan_name.text = newPlanName
                requireView().plan_name_input.visibility = View.GONE
                requireView().plan_name.visibility = View.VISIBLE
                // Sends a plain string event so that EventBus subscribers elsewhere can refresh
                // their copy of the customization info.
                EventBus.getDefault().post("updateCustomizationInfo")
            } else {
                showToast(it.msg)
            }
        })
        // Tapping outside while editing closes the editor without saving. The typed text stays in
        // the input, but the label keeps its old value.
        requireView().ll_container.setOnClickListener {
            if (requireView().plan_name_input.visibility == View.VISIBLE) {
                requireView().plan_name_input.visibility = View.GONE
                requireView().plan_name.visibility = View.VISIBLE
            }
        }
        requireView().go_home.setOnClickListener {
            // Pops back to MainFragment and keeps it (inclusive = false), which discards every
            // screen above it.
            NavigationHelper.navController(this).popBackStack(R.id.MainFragment, false)
        }
        requireView().immediately_buy.setOnClickListener {
            // Buying needs loaded detail data and depends on the button text. bindDetail replaces it with
            // "已售罄" or "客服询价中", which turns this click into a no-op.
            if (::mData.isInitialized && (requireView().immediately_buy.text.toString() == "立即购买")) {
                val ids = mutableListOf<Int>()
                ids.add(mData.id)
                // The order screen gets a one-element id list holding this plan's id, orderType
                // "1" and placeOrderType 2.
                NavigationHelper.navigateTo(NavigationHelper.navController(this), R.id.action_to_ConfirmOrderFragment,
                    Bundle().apply {
                        this.putIntegerArrayList("idList", ArrayList(ids))
                        this.putString("orderType", "1")
                        this.putInt("placeOrderType", 2)
                    })
                trackGrowingEvent("customized_click_buy")
            }
        }
        requireView().edit_plan_name.setOnClickListener {
            requireView().plan_name_input.visibility = View.VISIBLE
            requireView().plan_name.visibility = View.GONE
            // The input is made focusable before requestFocus, because requestFocus fails on a
            // view that can't take focus.
            requireView().plan_name_input.isFocusable = true
            requireView().plan_name_input.isFocusableInTouchMode = true
            requireView().plan_name_input.requestFocus()
            // Moves the cursor to the end of the current name, so editing starts after the
            // existing text.
            requireView().plan_name_input.setSelection(requireView().plan_name_input.text.length)
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(requireView().plan_name_input, 0)
        }
        // Only the IME "done" action submits the rename, and the other actions are ignored.
        requireView().plan_name_input.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideSoftKeyboard(activity)
                requireView().plan_name_input.visibility = View.GONE
                requireView().plan_name.visibility = View.VISIBLE
                // The id is written again here because the view model's id and name fields are the
                // arguments that updateName reads.
                mViewModel.id = customizationId
                newPlanName = requireView().plan_name_input.text.toString()
                mViewModel.name = newPlanName
                mViewModel.updateName()
            }
            // Returning false lets the editor's default handling of the action still run.
            false
        }
    }

    /**
     * The listener is registered on any MainActivity host, but back interception is turned on only
     * when planType is "1".
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is MainActivity) {
            context.setOnBackClickListener(this)
        }
    }
    override fun onBackClick() {
        if (fromOrderEnter) {
            NavigationHelper.navController(this).popBackStack()
        } else {
            NavigationHelper.navController(this).popBackStack(R.id.MainFragment, false)
        }
    }

    /**
     * Clears both the listener and the interception so MainActivity doesn't call back into a
     * detached fragment.
     */
    override fun onDetach() {
        super.onDetach()
        (activity as? MainActivity)?.apply {
            setOnBackClickListener(null)
            setBackInterceptEnabled(false)
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Draws one detail response into the views. The DIY and non-DIY branches fill different price
     * fields and show different pattern sections, and the diamond and DIY-text sections follow the
     * same way for both.
     */
    private fun bindDetail(customizationDetailBean: CustomizationDetailBean) {
        Glide.with(this).load(customizationDetailBean.mainImg)
            .into(requireView().customization_img)
        requireView().customization_number.text = customizationDetailBean.id.toString()
        requireView().plan_name.text = customizationDetailBean.name
        requireView().plan_name_input.setText(customizationDetailBean.name)
        // The buy click compares the button text with 立即购买, so changing the text here also
        // disables buying.
        if (customizationDetailBean.isFailure) {
            with(requireView()) {
                immediately_buy.setBackgroundColor(Color.parseColor("#ACABB0"))
                immediately_buy.setTextColor(Color.parseColor("#DDDCDE"))
                immediately_buy.text = "已售罄"
            }
        }
        // This check runs after the sold-out check, so a DIY plan with no price that is also sold
        // out ends up showing 客服询价中.
        if (customizationDetailBean.isDiy) {
            if (customizationDetailBean.diyPrice == null) {
                with(requireView()) {
                    immediately_buy.setBackgroundColor(Color.parseColor("#ACABB0"))
                    immediately_buy.setTextColor(Color.parseColor("#DDDCDE"))
                    immediately_buy.text = "客服询价中"
                }

            } else {
                requireView().total_price.text = "¥${customizationDetailBean.diyPrice}"
                // The coupon line appears only when the discounted price differs from the list
                // price. For example, diyPrice 1200 with discountPrice 1000 shows ¥1200 and
                // 券后价¥1000, while equal values hide the line.
                if (!customizationDetailBean.let { it.discountPrice == it.diyPrice }) {
                    with(requireView()) {
                        coupon_price.visibility = View.VISIBLE
                        coupon_price.text =
                            "券后价" + "¥${customizationDetailBean.discountPrice}"
                    }
                } else {
                    requireView().coupon_price.visibility = View.GONE
                }
            }

            requireView().cl_pattern.visibility = View.GONE
            requireView().ll_pattern.visibility = View.VISIBLE
            // Each field is written only when it is non-empty, so an empty string leaves the text
            // view as it was.
            customizationDetailBean.extJson?.let {
                if (it.ringSize != "") {
                    requireView().tv_circle_number.text = it.ringSize
                }
                if (it.metal != "") {
                    requireView().tv_quality.text = it.metal
                }
            }
        } else {
            requireView().total_price.text = "¥${customizationDetailBean.combindPrice}"
            // This uses the same coupon rule as the DIY branch but compares against combindPrice.
            if (!customizationDetailBean.let { it.discountPrice == it.combindPrice }) {
                requireView().coupon_price.visibility = View.VISIBLE
                requireView().coupon_price.text =
                    "券后价" + "¥${customizationDetailBean.discountPrice}"
            } else {
                requireView().coupon_price.visibility = View.GONE
            }



            requireView().cl_pattern.visibility = View.VISIBLE
            requireView().ll_pattern.visibility = View.GONE
            // Without ringInfo, the pattern card stays visible but nothing is bound to it and it
            // gets no click handler.
            customizationDetailBean.ringInfo?.let { ringDetailBean ->
                Glide.with(this)
                    .load(ringDetailBean.frontImg)
                    .error(R.mipmap.diamond)
                    .into(requireView().pattern_icon)
                requireView().pattern_name.text = customizationDetailBean.ringName
                customizationDetailBean.extJson?.let {
                    if (it.ringSize != "") {
                        // The label is kept only when ringSize is non-empty, for example "圈号:12".
                        requireView().pattern_circle_number.text =
                            "圈号:" + it.ringSize
                    }
                    if (it.metal != "") {
                        requireView().pattern_quality.text =
                            "材质:" + it.metal
                    }
                }

                // The price goes through toString before BigDecimal, so the decimal text is used
                // rather than the binary expansion of a floating value.
                requireView().pattern_price.text =
                    "¥" + formatDecimal(BigDecimal(ringDetailBean.originPrice.toString()))

                requireView().cl_pattern.setOnClickListener {
                    // The entry type is stored before navigating so the pattern screen can read it
                    // from TheiaStorage.
                    TheiaStorage.setPatternEntryType("1")
                    val selectMap = HashMap<String, String>()
                    // The map is keyed by substring matches on attrCode. If several attributes
                    // match the same key, the last one wins, and attributes that match neither key
                    // are dropped.
                    ringDetailBean.attrMapList.forEach {
                        if (it.attrCode.contains("Material")) {
                            selectMap["Material"] = it.attrValueCode
                        } else if (it.attrCode.contains("DiamondsShape")) {
                            selectMap["DiamondsShape"] = it.attrValueCode
                        }
                    }
                    NavigationHelper.navigateTo(
                        NavigationHelper.navController(this@CustomizationDetailFragment),
                        R.id.action_to_DiamondPatternDetailFragment,
                        Bundle().apply {
                            putInt("prodId", ringDetailBean.prodId)
                            // The selection map is nested in its own bundle under codeBundle, and
                            // the HashMap travels as a Serializable.
                            putBundle("codeBundle", Bundle().apply {
                                putSerializable("selectMap", selectMap)
                            })
                            putBoolean("isCustomization", false)
                        })
                }
            }
        }
        // The diamond card is shown only when a diamond is attached, and otherwise the run block
        // hides it.
        customizationDetailBean.diamond?.let { diamondDetail ->
            requireView().cl_diamond.visibility = View.VISIBLE
            Glide.with(this)
                .load(diamondDetail.thumbnailImg)
                .into(requireView().diamond_icon)
            requireView().diamond_shape.text = diamondDetail.shapeName
            requireView().diamond_price.text =
                "¥" + formatDecimal(BigDecimal(diamondDetail.sellPrice.toString()))
            // For example, weight 1.01, color D and clarity VS1 give "1.01克拉 D色 VS1".
            requireView().diamond_gia.text =
                diamondDetail.weight.toString() + "克拉 " + diamondDetail.color + "色 " + diamondDetail.clarity
            // The four grading fields are joined with single spaces in the order cut, polish,
            // symmetry, fluorescence.
            requireView().diamond_property.text =
                diamondDetail.cutGrade + " " + diamondDetail.polish + " " + diamondDetail.symmetry + " " + diamondDetail.fluorescenceIntensity
            requireView().cl_diamond.setOnClickListener {
                NavigationHelper.navigateTo(NavigationHelper.navController(this), R.id.action_to_BareDiamondDetailFragment,
                    Bundle().apply {
                        putInt("id", diamondDetail.id)
                    })
            }
        } ?: run {
            requireView().cl_diamond.visibility = View.GONE
        }

        // Each empty DIY text field shows 暂无 in the cl_99 colour, and with no diyExtInfo at all
        // the run block below does this for all three fields.
        customizationDetailBean.diyExtInfo?.let {
            if (it.font != "") {
                requireView().tv_font.text = it.font
            } else {
                requireView().tv_font.text =
                    "暂无"
                requireView().tv_font.setTextColor(resources.getColor(R.color.cl_99))
            }
            if (it.diyContent != "") {
                requireView().tv_content.text = it.diyContent
            } else {
                requireView().tv_content.text =
                    "暂无"
                requireView().tv_content.setTextColor(resources.getColor(R.color.cl_99))
            }
            if (it.remark != "") {
                requireView().tv_remark.text = it.remark
            } else {
                requireView().tv_remark.text =
                    "暂无"
                requireView().tv_remark.setTextColor(resources.getColor(R.color.cl_99))
            }
        } ?: run {
            requireView().tv_font.text =
                "暂无"
            requireView().tv_font.setTextColor(resources.getColor(R.color.cl_99))
            requireView().tv_content.text =
                "暂无"
            requireView().tv_content.setTextColor(resources.getColor(R.color.cl_99))
            requireView().tv_remark.text =
                "暂无"
            requireView().tv_remark.setTextColor(resources.getColor(R.color.cl_99))
        }
    }


}
