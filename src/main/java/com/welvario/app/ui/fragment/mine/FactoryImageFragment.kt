/*
 * Shows the factory drawings and summary of one order. initView reads the order number from the
 * arguments, starts the detail request behind a loading dialog, and observes the result; bindOrder
 * then fills the drawing list and the header views. The click listener reads imageList, which
 * bindOrder refills, so a click only opens an image once a detail response has been bound.
 */
package com.welvario.app.ui.fragment.mine

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.OrderBean
import com.welvario.app.ui.adapter.FactoryImageAdapter
import com.welvario.app.utils.NoScrollLinearLayoutManager
import app.util.formatDecimal
import app.order.viewmodel.OrderViewModel
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.lxj.xpopup.XPopup
import java.math.BigDecimal

class FactoryImageFragment : BaseFragment<OrderViewModel>() {

    /**
     * Taken from the "orderNo" argument, or empty when the key is absent, and copied into the view
     * model before loading.
     */
    private var orderNo = ""
    private lateinit var mAdapter: FactoryImageAdapter
    /**
     * Shared between bindOrder, which refills it, and the click listener, which picks the clicked
     * path from it by position.
     */
    private var imageList = arrayListOf<String>()

    override fun layoutId(): Int = R.layout.fragment_factory_image

    override fun initView(rootView: View) {
        val toolbar: Toolbar = requireView().findViewById(R.id.toolbar)
        requireView().findViewById<TextView>(R.id.toolbar_title).text = "工厂3D图"

        // Without arguments, neither the loading dialog nor the detail request is started.
        arguments?.let {
            orderNo = it.getString("orderNo", "")
            showLoadingDialog()
            mViewModel.orderNo = orderNo
            mViewModel.loadOrderDetail()
        }


        val rvPaths = rootView.findViewById<RecyclerView>(R.id.rv_image)
        rvPaths.layoutManager = NoScrollLinearLayoutManager(requireContext())
        mAdapter = FactoryImageAdapter(R.layout.factory_image_item)
        mAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(
                baseQuickAdapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                // Clicks outside imageList are ignored; with 3 paths, only positions 0 to 2 open
                // the viewer.
                if(imageList.size > 0 && position < imageList.size){
                    val ivImage = baseQuickAdapter.getViewByPosition(
                        position,
                        R.id.iv_image_item
                    ) as ImageView
                    // Opens XPopup's image viewer from the tapped thumbnail, loading the path
                    // through GlideImageLoader, with its save button hidden.
                    XPopup.Builder(context)
                        .asImageViewer(ivImage,imageList[position],GlideImageLoader())
                        .isShowSaveButton(false)
                        .show()
                }
            }

        })
        rvPaths.adapter = mAdapter


        // Because it is tied to viewLifecycleOwner, updates only arrive while the view exists,
        // which the requireView calls in bindOrder need.
        mViewModel.orderDetailResult.observe(viewLifecycleOwner, Observer {
            dismissLoadingDialog()
            // Every response closes the dialog, but only code "00000" with non-null data is bound;
            // any other code shows its msg.
            if (it.code == "00000") {
                it.data?.let {
                    bindOrder(it)
                }

            } else {
                showToast(it.msg)
            }
        })
    }




    private fun bindOrder(order: OrderBean) {
        order.orderCustomInfo?.let {

            // A null drawing list leaves imageList and the adapter as they were; an empty one
            // clears imageList but skips setList.
            it.desginDrawing?.let { drawings ->
                imageList.clear()
                for (path in drawings){
                    imageList.add(path)
                }

                if(imageList.size > 0){
                    mAdapter.setList(imageList)
                }
            }

            Glide.with(this).load(it.mainImg).into(requireView().findViewById<ImageView>(R.id.goods_icon))
            if (!it.isDiy) {
                requireView().findViewById<ImageView>(R.id.customization_icon)
                    .setImageResource(R.mipmap.exclusive_customization)
            } else {
                requireView().findViewById<ImageView>(R.id.customization_icon)
                    .setImageResource(R.mipmap.individuation_customization)
            }
            val goodName = requireView().findViewById<TextView>(R.id.goods_name)
            goodName.text = it.customName
            // Inside the nested lets, it is first orderCustomInfo, then the diamond response, then
            // extJson; the sumPrice line below uses the outer orderCustomInfo again.
            it.diamondsResponse?.let {

                val goodsDiamond = requireView().findViewById<TextView>(R.id.goods_diamond)
                goodsDiamond.text="${it.shapeName}  ${it.weight}克拉  ${it.color}色"
            } ?: let {

                val goodsDiamond = requireView().findViewById<TextView>(R.id.goods_diamond)
                goodsDiamond.text = "暂未选定钻石"
            }

            it.extJson.let {

                // An empty ringSize or metal gets a placeholder, so ringSize "12" with an empty
                // metal takes the second branch.
                if (it.ringSize != "" && it.metal != "") {
                    val goodsPattern = requireView().findViewById<TextView>(R.id.goods_pattern)
                    goodsPattern.text = "圈号:${it.ringSize}  材质:${it.metal}"
                } else if (it.ringSize != "") {
                    val goodsPattern = requireView().findViewById<TextView>(R.id.goods_pattern)
                    goodsPattern.text = "圈号:${it.ringSize}  材质:暂无"
                } else if (it.metal != "") {
                    val goodsPattern = requireView().findViewById<TextView>(R.id.goods_pattern)
                    goodsPattern.text = "圈号:暂无  材质:${it.metal}"
                } else {
                    val goodsPattern = requireView().findViewById<TextView>(R.id.goods_pattern)
                    goodsPattern.text = "圈号:暂无  材质:暂无"
                }
            }

            val tvPrice = requireView().findViewById<TextView>(R.id.tv_goods_price)
            // Going through toString builds the BigDecimal from the printed value; for a floating
            // 0.1 this gives exactly 0.1, not its binary expansion.
            tvPrice.text = formatDecimal(BigDecimal(it.sumPrice.toString()))
        }
    }
}
