/*
 * Shows shipment tracking for one order. initView reads an "orderNo" argument, gives it to the
 * shared OrderViewModel, calls loadLogistics and observes logisticsResult. On code "00000" the
 * tracking entries are flagged first or last and handed to LogisticsInfoAdapter, then
 * showLogisticsInfo fills the carrier and goods header. Any other code shows the server message as
 * a toast. The loading dialog opened before the request is dismissed whenever a result arrives,
 * and tapping the rl_stick row copies the tracking number to the clipboard.
 */
package com.welvario.app.ui.fragment.shop

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.LogisticsInfoBean
import com.welvario.app.bean.RemakeList
import com.welvario.app.ui.adapter.LogisticsInfoAdapter
import app.order.viewmodel.OrderViewModel

class LogisticsDetailFragment: BaseFragment<OrderViewModel>() {
    /**
     * Empty until initView reads the "orderNo" argument, and stays empty when there are no
     * arguments or the key is absent.
     */
    private var orderNo = ""
    private lateinit var adapter: LogisticsInfoAdapter
    override fun layoutId(): Int = R.layout.fragment_logistics_detail

    override fun initView(rootView: View) {
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        val title = requireView().findViewById<TextView>(R.id.toolbar_title)
        title.text = "物流详情"

        val arguments = arguments
        if (arguments != null) {
            orderNo = arguments.getString("orderNo","")
        }

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.rl_logistics_info)
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = LogisticsInfoAdapter(R.layout.logistics_item)
        recyclerView.adapter = adapter
        showLoadingDialog()
        // The order number is assigned before loadLogistics is called, so it is already in place
        // when loading starts.
        mViewModel.orderNo = orderNo
        mViewModel.loadLogistics()
        // The observer is tied to viewLifecycleOwner and registered right after the load is
        // started.
        mViewModel.logisticsResult.observe(viewLifecycleOwner){
            dismissLoadingDialog()
            if (it.code == "00000"){
                val data = it.data!!
                data.remakeList?.let {list ->
                    val resultList = ArrayList<RemakeList>()
                    // For a three-entry list, index 0 gets isFirst, index 2 gets isLast and index
                    // 1 gets neither. A single entry gets both flags.
                    for ((index, item) in list.withIndex()) {
                        item.isFirst = index == 0
                        item.isLast = index == (list.size-1)
                        resultList.add(item)
                    }
                    // setList runs only when remakeList is non-null, so a null list leaves the
                    // adapter's current rows as they are.
                    adapter.setList(resultList)
                }
                showLogisticsInfo(data)
            }else{
                showToast(it.msg)
            }
        }

        // Copies whatever text logistics_num shows at click time. showLogisticsInfo sets this row
        // to VISIBLE only for a non-empty number.
        requireView().findViewById<RelativeLayout>(R.id.rl_stick).setOnClickListener {
            val clip = ClipData.newPlainText("logistics", requireView().findViewById<TextView>(R.id.logistics_num).text)
            val clipboardManager = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.setPrimaryClip(clip)
            showToast("物流单号复制成功")
        }
    }

    private fun showLogisticsInfo(bean: LogisticsInfoBean) {
        val logistics = bean.logisticsInfo
        val goods = bean.goodsInfo

        logistics?.let {
            val logisticsName = requireView().findViewById<TextView>(R.id.logistics_name)
            logisticsName.text = logistics.expressName
            // Only type "1" gets the international label and the logistics_two icon. Every other
            // value gets the domestic label and logistics_one.
            if (logistics.logisticsType == "1"){
                requireView().findViewById<TextView>(R.id.logistics_type).text = "国际件"
                requireView().findViewById<ImageView>(R.id.logistics_type_icon).setImageResource(R.mipmap.logistics_two)
            }else{
                requireView().findViewById<TextView>(R.id.logistics_type).text = "国内件"
                requireView().findViewById<ImageView>(R.id.logistics_type_icon).setImageResource(R.mipmap.logistics_one)
            }
            val logisticsNum = requireView().findViewById<TextView>(R.id.logistics_num)
            logisticsNum.text = logistics.expressNo
            // The check uses the text just set on the view. An empty number leaves the row's
            // visibility unchanged, because this code never hides it.
            if (logisticsNum.text.toString() != ""){
                requireView().findViewById<RelativeLayout>(R.id.rl_stick).visibility = View.VISIBLE
            }
            val logisticsStatus = requireView().findViewById<TextView>(R.id.logistics_status)
            logisticsStatus.text = getStatusText(logistics.logisticsStatus)
        }

        goods?.let {
            requireView().findViewById<ImageView>(R.id.goods_icon).setBackgroundResource(R.drawable.gray_frame_item_bg)
            // Type "0" takes the ordinary-goods path. Every other type is treated as customized.
            when (goods.type){
                "0" -> {
                    //普通商品
                    val d = goods.ordinary
                    d?.let {
                        // Only the first ordinary item is shown. The count badge appears only when
                        // its num is above 1, so num 3 shows "共3件", while num 1 leaves the badge
                        // as the layout has it.
                        if (d.size > 0) {
                            requireView().findViewById<TextView>(R.id.goods_pattern).visibility =
                                View.GONE
                            Glide.with(this).load(d[0].img)
                                .error(R.mipmap.diamond)
                                .into(requireView().findViewById<ImageView>(R.id.goods_icon))
                            requireView().findViewById<TextView>(R.id.goods_name).text =
                                d[0].goodsName
                            requireView().findViewById<TextView>(R.id.goods_diamond_attr).text =
                                d[0].info
                            if (d[0].num > 1) {
                                requireView().findViewById<RelativeLayout>(R.id.goods_num_bg).visibility = View.VISIBLE
                                requireView().findViewById<TextView>(R.id.goods_num).text =
                                    "共${d[0].num}件"
                            }
                        }
                    }
                }
                else -> {
                    //定制类型
                    requireView().findViewById<ImageView>(R.id.customization_icon).visibility = View.VISIBLE
                    // "1" selects the exclusive badge. Any other non-"0" type gets the
                    // individuation badge.
                    if (goods.type == "1"){
                        Glide.with(this).load(R.mipmap.exclusive_customization)
                            .into(requireView().findViewById<ImageView>(R.id.customization_icon))
                    }else{
                        Glide.with(this).load(R.mipmap.individuation_customization)
                            .into(requireView().findViewById<ImageView>(R.id.customization_icon))
                    }

                    // Unlike the ordinary path, which hides goods_pattern, the custom path writes
                    // the rings info into it.
                    val d = goods.customGoods

                    d?.let {
                        Glide.with(this).load(d.customImg)
                            .into(requireView().findViewById<ImageView>(R.id.goods_icon))
                        requireView().findViewById<TextView>(R.id.goods_name).text =
                            d.goodsName
                        requireView().findViewById<TextView>(R.id.goods_diamond_attr).text =
                            d.diamondsInfo
                        requireView().findViewById<TextView>(R.id.goods_pattern).text =
                            d.ringsInfo
                    }
                }
            }
        }
    }

    /**
     * Maps status codes "0" through "4" to their labels. Any other string, including an empty one,
     * falls through to "派送失败".
     */
    private fun getStatusText(s: String): String {
        return when(s){
            "0" -> "待发货"
            "1" -> "在途中"
            "2" -> "派件中"
            "3" -> "已签收"
            "4" -> "问题件"
            else -> "派送失败"
        }
    }
}
