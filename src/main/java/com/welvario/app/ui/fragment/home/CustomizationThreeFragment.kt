/*
 * Restores the engraving fields from TheiaStorage in initView and writes them back in
 * onDestroyView; the placeholder "选择字体" is stored as an empty font, and an empty stored font
 * leaves the placeholder shown. The font menu lists whatever the last successful load delivered.
 * The complete button checks the font and asks for confirmation, and submitPlan then sets every
 * request field on the view model before saveDiy, whose result the observer from initView handles.
 */
package com.welvario.app.ui.fragment.home

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.ui.bespeak.DiamondSearchViewModel
import app.util.NavigationHelper
import app.util.TheiaStorage
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.DIYBean
import com.welvario.app.view.BottomMenuFragment

/**
 * The DIY step of the exclusive (CustomizationContainerFragment) and personalised
 * (IndividuationContainerFragment) customization, shown in their container_item: the engraving
 * font and content, a remark and the plan's name, kept in the flow's DIY data while the steps are
 * switched. Completing saves the plan made of the flow's choices with saveDiy and opens it.
 */
class CustomizationThreeFragment : BaseFragment<DiamondSearchViewModel>() {
    /**
     * Replaced whole by each successful load; until then the menu shows only its cancel row.
     */
    private var fontList = ArrayList<String>()

    override fun layoutId(): Int = R.layout.fragment_customization_three

    /**
     * Looks the view up on each call, so it only works while the view exists.
     */
    private fun field(id: Int): TextView = requireView().findViewById(id)

    override fun initView(rootView: View) {
        val diy = TheiaStorage.getDIYData()!!
        if (diy.font != "") field(R.id.tv_font).text = diy.font
        field(R.id.edit_content).text = diy.content
        field(R.id.edit_name).text = diy.name
        field(R.id.edit_remark).text = diy.remark
        showLoadingDialog()
        mViewModel.loadAttrValueList()
        mViewModel.stringListLiveData.observe(viewLifecycleOwner) {
            dismissLoadingDialog()
            // Any code but "00000" keeps the previous fonts and shows the message.
            if (it.code == "00000") fontList = it.data!! else showToast(it.msg)
        }
        field(R.id.tv_font).setOnClickListener {
            BottomMenuFragment(activity).setMenuItems(fontList)
                .setOnMenuItemClickListener(object : BottomMenuFragment.MenuItemClickListener {
                    override fun onMenuItemClick(v: TextView?, pos: Int) {
                        field(R.id.tv_font).text = fontList[pos]
                    }
                }).showMenu()
        }
        // Closes the dialog opened in submitPlan; on success the returned data is parsed with
        // toInt for the detail page's id, which goes along with the stored customization type and
        // type "1".
        mViewModel.diySaveLiveData.observe(viewLifecycleOwner) {
            dismissLoadingDialog()
            if (it.code == "00000") {
                NavigationHelper.navigateAction(NavigationHelper.nav(this), R.id.action_to_CustomizationDetailFragment,
                    Bundle().apply {
                        putInt("id", it.data!!.toInt())
                        putString("customizationType", TheiaStorage.getCustomizationType())
                        putString("type", "1")
                    })
            } else {
                showToast(it.msg)
            }
        }
        field(R.id.plan_complete).setOnClickListener {
            // As in the guided flow, engraving needs a font ("选择字体" is the placeholder).
            if (field(R.id.edit_content).text.toString() != "" && field(R.id.tv_font).text.toString() == "选择字体") {
                showToast("请先选择字体")
                return@setOnClickListener
            }
            // Reached when the content is empty or a font is chosen; only the confirm button calls
            // submitPlan, and cancel does nothing.
            XPopup.Builder(context).asConfirm("确认生成定制", "是否确认生成定制订单？确认后将无法修改哦～", "取消", "确定",
                OnConfirmListener { submitPlan() }, null, false).show()
        }
    }

    /** Exclusive: the diamond and the setting's sku, ring size and metal; personalised: the pictures, video, size and material. */
    private fun submitPlan() {
        val diamond = TheiaStorage.getDiamondData()
        // With no stored diamond the id is 0.
        mViewModel.diamondId = diamond?.id ?: 0
        if (TheiaStorage.getCustomizationType() == "2") {
            val images = TheiaStorage.getImageData()!!
            mViewModel.isDiy = true
            // Entries whose url is "1" are dropped and the rest are kept in order; e.g. urls a, 1,
            // b give a, b.
            mViewModel.diyImgs = ArrayList(images.image.filter { it.url != "1" }.map { it.url })
            mViewModel.diyVideo = images.video
            mViewModel.extJson = hashMapOf("ringSize" to images.num, "metal" to images.quality)
        } else {
            val sku = TheiaStorage.getPatternSkuData()
            mViewModel.isDiy = false
            // A missing sku gives id 0 and an empty metal.
            mViewModel.ringSkuId = sku?.id ?: 0
            // The setting's spec dialog stores "ringSize-shapeCode-skuCode".
            mViewModel.extJson = hashMapOf("ringSize" to TheiaStorage.getShapeData().substringBefore("-"), "metal" to (sku?.skuName ?: ""))
        }
        val font = field(R.id.tv_font).text.toString()
        // The placeholder becomes an empty font, and content and remark are trimmed, unlike the
        // copies kept by onDestroyView.
        mViewModel.diyExtInfo = hashMapOf(
            "font" to if (font != "选择字体") font else "",
            "diyContent" to field(R.id.edit_content).text.toString().trim(),
            "remark" to field(R.id.edit_remark).text.toString().trim()
        )
        mViewModel.diyName = field(R.id.edit_name).text.toString().trim()
        showLoadingDialog()
        mViewModel.saveDiy()
    }

    override fun onDestroyView() {
        // Read before super.onDestroyView while the view still exists; the values are stored
        // untrimmed, so initView restores exactly what was typed.
        TheiaStorage.setDIYData(DIYBean(field(R.id.tv_font).text.toString().takeIf { it != "选择字体" } ?: "",
            field(R.id.edit_content).text.toString(), field(R.id.edit_name).text.toString(), field(R.id.edit_remark).text.toString()))
        super.onDestroyView()
    }
}
