/*
 * Shows a refund application screen for one order and submits the refund request. The order number
 * arrives in the fragment arguments and is handed to the shared OrderViewModel, which then loads
 * the order details. Two LiveData observers drive the UI. One fills either a goods list or a
 * single customization card from the loaded order. The other reacts to the submit result by
 * closing the screen and posting refresh events over EventBus.
 */
package com.welvario.app.ui.fragment.mine

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.OrderBean
import com.welvario.app.ui.adapter.OrderDetailGoodsAdapter
import app.order.viewmodel.OrderViewModel
import app.util.formatDecimal
import app.util.NavigationHelper
import app.util.openCustomerService
import org.greenrobot.eventbus.EventBus
import java.math.BigDecimal

class ApplyRefundFragment : BaseFragment<OrderViewModel>() {
    private lateinit var adapter : OrderDetailGoodsAdapter
    /**
     * Stays empty when no arguments are supplied; in that case no detail load is started, and the
     * apply button still sends this empty value.
     */
    private var orderNo = ""
    override fun initView(rootView: View) {
        val toolbar = requireView().findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        val titleTv = requireView().findViewById<TextView>(R.id.toolbar_title)
        titleTv.text="申请退款"
        val bundle = arguments
        if (bundle!=null){
            // The default argument means a missing "orderNo" key yields an empty string rather
            // than null.
            orderNo = bundle.getString("orderNo","")
            // This dialog is dismissed only by the orderDetailResult observer registered below.
            // Since LiveData delivers the latest value when an observer becomes active, a result
            // posted before observe() is still received.
            showLoadingDialog()
            // loadOrderDetail and requestPayUrl take no order number, so it must be handed to the
            // view model before either is called.
            mViewModel.orderNo = orderNo
            mViewModel.loadOrderDetail()
        }
        val apiOrderRefund = rootView.findViewById<RecyclerView>(R.id.rl_order_refund)
        apiOrderRefund.layoutManager = LinearLayoutManager(context)
        adapter = OrderDetailGoodsAdapter(R.layout.order_detail_item)
        adapter.setHasStableIds(true)
        apiOrderRefund.adapter= adapter


        mViewModel.orderDetailResult.observe(viewLifecycleOwner, object :Observer<BaseResultData<OrderBean>>{
            override fun onChanged(orderResult: BaseResultData<OrderBean>) {
                dismissLoadingDialog()
                // Order data is read only when the code equals "00000"; any other code just shows
                // the server message.
                if (orderResult.code == "00000"){
                    orderResult.data?.let {
                        requireView().findViewById<TextView>(R.id.tv_refund_amount).text="¥${formatDecimal(BigDecimal(it.paidAmount))}"
                        // An orderType of 1 shows the sub-order list; every other value switches
                        // to the single customization card.
                        if (it.orderType==1){
                            // Each row gets the parent order's status copied onto it, so the
                            // adapter can read status per item.
                            for (ii in it.orderSubList){
                                ii.orderStatus = it.orderStatus
                            }
                            adapter.setList(it.orderSubList)
                        }else{
                            // The card is made visible even when orderCustomInfo is null, in which
                            // case its fields are left unfilled.
                            requireView().findViewById<ConstraintLayout>(R.id.cl_customization_item).isVisible=true
                            requireView().findViewById<RecyclerView>(R.id.rl_order_refund).isVisible=false
                            requireView().findViewById<TextView>(R.id.goods_pattern_name).isVisible=false

                            it.orderCustomInfo?.let {customInfo->
                                Glide.with(this@ApplyRefundFragment).load(customInfo.mainImg).into(requireView().findViewById<ImageView>(R.id.goods_icon))
                                // isDiy false selects the exclusive-customization icon, and true
                                // selects the individuation icon.
                                if(!customInfo.isDiy){//独家订制
                                    requireView().findViewById<ImageView>(R.id.customization_icon).setImageResource(R.mipmap.exclusive_customization)
                                }else{//个性化订制
                                    requireView().findViewById<ImageView>(R.id.customization_icon).setImageResource(R.mipmap.individuation_customization)
                                }
                                requireView().findViewById<TextView>(R.id.goods_name).text = customInfo.customName
                                // For example, shapeName "Round", weight 0.5 and color "D" render
                                // as "Round  0.5克拉  D色"; a null diamond shows a not-yet-selected
                                // placeholder.
                                customInfo.diamondsResponse?.let {diamond->
                                    requireView().findViewById<TextView>(R.id.goods_diamond).text = diamond.shapeName+"  "+diamond.weight+"克拉  "+diamond.color+"色"
                                } ?: run{
                                    requireView().findViewById<TextView>(R.id.goods_diamond).text = "暂未选定钻石"
                                }
                                // Covers all four combinations, with "暂无" standing in for
                                // whichever value is blank. For example, ringSize "12" with metal
                                // "" gives "圈号:12  材质:暂无".
                                if (customInfo.extJson.ringSize!=""&&customInfo.extJson.metal!=""){
                                    requireView().findViewById<TextView>(R.id.goods_pattern).text = "圈号:"+customInfo.extJson.ringSize+"  材质:"+customInfo.extJson.metal
                                }else if (customInfo.extJson.ringSize!=""){
                                    requireView().findViewById<TextView>(R.id.goods_pattern).text = "圈号:"+customInfo.extJson.ringSize+"  材质:"+"暂无"
                                }else if (customInfo.extJson.metal!=""){
                                    requireView().findViewById<TextView>(R.id.goods_pattern).text = "圈号:"+"暂无"+"  材质:"+customInfo.extJson.metal
                                }else{
                                    requireView().findViewById<TextView>(R.id.goods_pattern).text = "圈号:暂无  材质:暂无"
                                }
                                // Unlike the refund amount above, this price is shown without the
                                // ¥ prefix.
                                requireView().findViewById<TextView>(R.id.tv_goods_price).text="${formatDecimal(BigDecimal(customInfo.sumPrice))}"
                            }

                        }
                    }
                }else{
                    showToast(orderResult.msg)
                }
            }
        })
        // Success closes this screen first and then posts two string events, so that subscribers
        // can reload order detail and order list data.
        mViewModel.payInfoResult.observe(viewLifecycleOwner, object : Observer<BaseResultData<String>> {
            override fun onChanged(t: BaseResultData<String>) {
                dismissLoadingDialog()
                if(t.code=="00000"){
                    NavigationHelper.nav(this@ApplyRefundFragment).popBackStack()
                    EventBus.getDefault().post("refreshDetail")
                    EventBus.getDefault().post("refreshOrder")
                }else{
                    showToast(t.msg)
                }
            }

        })

        requireView().findViewById<RelativeLayout>(R.id.rl_consult).setOnClickListener {
            // Opens customer service with a "refund" key and a "退款" label.
            openCustomerService(context, "refund", "退款", null)
        }

        // The order number is set again before the submit call, so the request uses this
        // fragment's number even if the shared view model's field was changed. The loading dialog
        // is dismissed by the payInfoResult observer.
        requireView().findViewById<TextView>(R.id.apply_back).setOnClickListener {
            showLoadingDialog()
            mViewModel.orderNo = orderNo
            mViewModel.requestPayUrl()
        }

    }

    /**
     * Inflated layout supplying every view id that initView looks up.
     */
    override fun layoutId(): Int = R.layout.fragment_apply_refund

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
