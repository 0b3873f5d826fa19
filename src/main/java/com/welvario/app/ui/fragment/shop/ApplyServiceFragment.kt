/*
 * Shows one order or sub-order that another screen placed in TheiaStorage and lets the user file
 * an after-sale request for it. initView reads the "type" argument, takes the matching order from
 * storage and fills the product card. It then asks OrderViewModel for the service types, whose
 * result fills the names shown in the bottom menu. On commit, the chosen name is mapped back to
 * its type code, the request fields are set on the view model and applyAfterSale runs; success
 * pops back, and onDestroy clears the shared orders.
 */
package com.welvario.app.ui.fragment.shop

import android.content.Intent
import android.view.View

import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.CustomerServiceTypeBean
import com.welvario.app.bean.ExtJson
import com.welvario.app.bean.OrderBean
import com.welvario.app.bean.OrderSubList
import com.welvario.app.ui.activity.WebActivity
import com.welvario.app.view.BottomMenuFragment

import app.order.viewmodel.OrderViewModel
import app.util.TheiaStorage
import app.util.NavigationHelper
import app.util.startActivityThrottled

import kotlinx.android.synthetic.main.fragment_apply_service.*

import org.json.JSONArray

class ApplyServiceFragment : BaseFragment<OrderViewModel>() {

    /**
     * Only one of orderData and subData is assigned in initView, depending on the type argument;
     * the other stays uninitialized.
     */
    private lateinit var orderData: OrderBean
    private lateinit var subData: OrderSubList
    /**
     * Time of the last accepted tap on the service-type row, used by showServiceTypeDialog.
     */
    private var lastClickTime: Long = 0
    /**
     * Replaced by each successful type load; serviceTypeNames is refilled from it in the same
     * order.
     */
    private var serviceTypes = arrayListOf<CustomerServiceTypeBean>()
    private var serviceTypeNames = arrayListOf<String>()
    /**
     * Stays empty when the fragment has no arguments, and is then sent as the orderId.
     */
    private var orderNo: String = ""

    /**
     * Fills the card for a parent order; when orderCustomInfo is null nothing is bound, not even
     * the price.
     */
    private fun bindOrderData(bean: OrderBean) {
        val list = bean.orderCustomInfo
        list?.let {
            goods_diamond_temp.text = "钻石:"
            goods_pattern_temp.text = "戒托:"
            Glide.with(this).load(list.mainImg).into(goods_icon)
            if (!list.isDiy) {
                customization_icon.setImageResource(R.mipmap.exclusive_customization)
            } else {
                customization_icon.setImageResource(R.mipmap.individuation_customization)
            }
            goods_name.text = list.customName
            val diamondList = list.diamondsResponse
            if (diamondList != null) {
                goods_diamond.text =
                    diamondList.shapeName + "  " + diamondList.weight + "克拉  " + diamondList.color + "色"
            } else {
                goods_diamond.text = "暂未选定钻石"
            }
            val ringInfo = list.extJson
            goods_pattern.text =
                "圈号:${ringInfo.ringSize}" + "  " + "材质:" + ringInfo.metal
            tv_goods_price.text = bean.totalAmount
        }
    }

    /**
     * Fills the card for a sub-order; which fields show depends on prodType.
     */
    private fun bindSubOrderData(list: OrderSubList) {
        Glide.with(this).load(list.frontImg)
            .error(R.mipmap.diamond).into(goods_icon)
        customization_icon.visibility = View.GONE
        goods_pattern_temp.visibility = View.GONE
        goods_pattern.visibility = View.GONE
        goods_diamond.text = list.prodName


        // Builds the spec line: ring size from extJson first, then each attribute from attrJson.
        val sb = StringBuilder()
        if (list.extJson != null && list.extJson != ""){
            val ringInfo = Gson().fromJson(list.extJson,ExtJson::class.java)
            sb.append("圈号:"+ringInfo.ringSize)
        }
        if (list.attrJson != null && list.attrJson != "") {
            // attrJson must be a JSON array of objects that each have attrName and attrValueName;
            // a missing key makes getString throw JSONException.
            val dataArray = JSONArray(list.attrJson)
            val dataCount = dataArray.length()
            for (i in 0 until dataCount) {
                val dataObj = dataArray.getJSONObject(i)
                val attrName = dataObj.getString("attrName")
                val attrValueName = dataObj.getString("attrValueName")
                // The first entry has no separator and each later one is prefixed by two spaces,
                // e.g. "A:1" then "A:1  B:2".
                if (sb.isEmpty()) sb.append("$attrName:$attrValueName")
                else sb.append("  $attrName:$attrValueName")
            }
        }

        // For prodType 2 the spec line is dropped and goods_diamond keeps prodName from above; for
        // prodType 3 it is cleared below.
        if (list.prodType != 2 && list.prodType != 3) {
            goods_diamond.text = sb
        }
        // prodType 3 shows the colored-diamond details: shape and weight as the name, grades in
        // the category line, and the quantity.
        if (list.prodType == 3) {
            val diamondList = list.colorDiamondsResponse
            goods_name.text =
                diamondList.shapeName + " " + diamondList.weight + "克拉"
            goods_diamond_temp.text =
                list.categoryName + " " + diamondList.color + "色 " + diamondList.clarity + "净度 " + diamondList.cutGrade + "切工 " + diamondList.fluorescenceIntensity + "荧光"
            goods_diamond.text = ""
            tv_diamond_number.text = "×" + list.num
        } else {
            goods_diamond_temp.text = list.categoryName
            goods_name.text = list.prodName
        }
        tv_goods_price.text = list.amount
    }

    /**
     * With a 500 ms window, taps at 1000 and 1300 ms open one menu, and a tap at 1500 ms opens
     * another.
     */
    private fun showServiceTypeDialog(list: ArrayList<String>) {
        val nowClickTime: Long = System.currentTimeMillis()
        // ignore repeated taps within 500 ms
        if (nowClickTime >= lastClickTime + 500) {
            lastClickTime = nowClickTime
            val bottomMenu =
                BottomMenuFragment(activity).setMenuItems(list)

            // Writes the chosen item's text into tv_service_type, which commit later matches
            // against typeDesc.
            bottomMenu.setOnMenuItemClickListener(BottomMenuFragment.MenuItemClickListener { view, position ->
                tv_service_type.text = view!!.text.toString()
            }).showMenu()
        }
    }

    override fun initView(rootView: View) {
        arguments?.let {
            // With no "type" key the fragment treats the order as a parent order.
            val type = it.getInt("type", 2)//1:子订单 2：父订单
            if (type == 1){
                // Throws if nothing was stored before this screen opened.
                subData = TheiaStorage.getOrderSubList()!!
                orderNo = subData.orderNo
                bindSubOrderData(subData)
            }else{
                orderData = TheiaStorage.getOrderBean()!!
                orderNo = orderData.orderNo
                bindOrderData(orderData)
            }
        }
        val toolbar: Toolbar = this.toolbar
        val title = toolbar_title
        title.text = "申请售后"
        showLoadingDialog()
        mViewModel.loadServiceTypes()
        mViewModel.serviceTypesResult.observe(viewLifecycleOwner,{
            dismissLoadingDialog()
            // Success is the string code "00000"; anything else shows the server message.
            if (it.code == "00000"){
                // Throws if a success response carries no data.
                serviceTypes = it.data!!
                serviceTypeNames.clear()
                serviceTypes.forEach {
                    serviceTypeNames.add(it.typeDesc)
                }
            }else{
                showToast(it.msg)
            }
        })
        mViewModel.applyServiceResult.observe(viewLifecycleOwner,{
            dismissLoadingDialog()
            if (it.code == "00000"){
                showToast("申请成功")
                NavigationHelper.getNavController(this@ApplyServiceFragment).popBackStack()
            }else{
                showToast(it.msg)
            }
        })
        commit_service.setOnClickListener {
            val type = tv_service_type.text.toString()
            // Blocks the commit while the label still shows the placeholder, i.e. no type has been
            // picked.
            if (type == "请选择"){
                showToast("请先选择售后类型")
                return@setOnClickListener
            }
            // The chosen text is matched back to its code by typeDesc. With no match
            // serviceType is never set; with duplicate descriptions the last match wins.
            for (i in serviceTypes.indices) {
                if (type == serviceTypes[i].typeDesc) {
                    mViewModel.serviceType = serviceTypes[i].type
                }
            }
            // Sets the request fields on the view model before the call; the applyServiceResult
            // observer dismisses the loading dialog.
            mViewModel.afterSaleDesc = edit_service_content.text.toString()
            mViewModel.orderId = orderNo
            showLoadingDialog()
            mViewModel.applyAfterSale()
        }
        // Shows an empty menu until the service types have loaded.
        ll_service_type.setOnClickListener {
            showServiceTypeDialog(serviceTypeNames)
        }
        rl_instruction.setOnClickListener{
            // Opens WebActivity with a title and a URL passed as extras.
            val intent = Intent().setClass(requireContext(), WebActivity().javaClass)
            intent.putExtra("title", "售后说明")
            intent.putExtra("url", "https://h5-share.store.example/afterSale.html")
            startActivityThrottled(requireActivity(), intent)
        }

    }

    override fun layoutId(): Int = R.layout.fragment_apply_service

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared order so a later visit can't show a stale one; initView relies on the
        // caller setting TheiaStorage again before each visit, because it unwraps with !!.
        TheiaStorage.setOrderSubList(null)
        TheiaStorage.setOrderBean(null)
    }
}
