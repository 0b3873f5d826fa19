/*
 * Lets the user pick a diamond shape from a five-column grid, shows a preview of the chosen
 * shape's picture, and saves the choice into the shared intellect data before moving to
 * IntellectTwoFragment. initView resets that data and requests the diamond parameters through the
 * view model. On a good response it stores them and builds one FilterShapeBean per shape, with the
 * first one selected. The click handler and the resetShape event keep selectedPosition and the
 * isSelect flags in step; that event arrives over EventBus on the main thread.
 */
package com.welvario.app.ui.fragment.home

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.DiamondConfig
import com.welvario.app.ui.adapter.itemdecoration.GridItemDecoration
import app.util.TheiaStorage
import app.util.NavigationHelper
import app.ui.bespeak.DiamondSearchViewModel
import com.bumptech.glide.Glide
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.FilterShapeBean
import com.welvario.app.bean.IntellectDataBean
import com.welvario.app.ui.adapter.FilterShapeAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class IntellectOneFragment : BaseFragment<DiamondSearchViewModel>() {
    /**
     * Has at most one entry with isSelect true, and selectedPosition is the index of that entry.
     */
    val shapeList: ArrayList<FilterShapeBean> = arrayListOf()
    private lateinit var mShapeAdapter: FilterShapeAdapter
    var selectedPosition=0
    override fun layoutId(): Int {
        return R.layout.fragment_intellect_one
    }

    override fun initView(rootView: View) {
        // The check prevents a second registration when the view is rebuilt, since registration is
        // only undone in onDestroy.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        TheiaStorage.setIntellectData(IntellectDataBean())
        val recycler = rootView.findViewById<RecyclerView>(R.id.rv_diamond_shape)
        recycler.layoutManager = GridLayoutManager(context, 5)

        mShapeAdapter = FilterShapeAdapter(R.layout.intellect_shape_item)
        recycler.adapter = mShapeAdapter
        recycler.addItemDecoration(
            GridItemDecoration(
                12,
                5, false
            )
        )
        showLoadingDialog()
        mViewModel.loadDiamondParams()
        // Tied to the view lifecycle so updates stop once the view is gone; the loading dialog
        // shown above is dismissed on every response, good or not.
        mViewModel.diamondParamLiveData.observe(viewLifecycleOwner) { data ->
            dismissLoadingDialog()
            // Only a response whose code equals this literal stores the parameters and rebuilds
            // the list; any other code just shows its message as a toast.
            if (data.code == "00000") {
                TheiaStorage.setDiamondParamData(data.data)
                val shapeParams = data.data!!.paramShape
                if(shapeParams!=null){
                    shapeList.clear()
                    selectedPosition = 0
                    var i = 0
                    shapeParams.forEach {
                        val bean = FilterShapeBean()
                        bean.shapeName = it.name
                        bean.shapeCode = it.value
                        // Icons are chosen by the shape's position in the response, so the order
                        // of the shapes decides which icon each one gets.
                        bean.itemImage = DiamondConfig.shapeIcons[i]
                        bean.itemSelectImage =
                            DiamondConfig.shapeIconsSelected[i]
                        if (i == 0) {
                            Glide.with(this).load(it.pic)
                                .into(requireView().findViewById<ImageView>(R.id.iv_diamond_pic))
                            bean.isSelect = true
                        } else {
                            bean.isSelect = false
                        }
                        bean.diamondPic = it.pic
                        bean.id = i
                        i++
                        shapeList.add(bean)
                    }
                    mShapeAdapter.setList(shapeList)
                }
            } else {
                showToast(data.msg)
            }

        }
        // Tapping the shape that is already selected does nothing; otherwise the old entry is
        // cleared before selectedPosition moves, and the whole list is redrawn.
        mShapeAdapter.setOnItemClickListener { adapter, view, position ->
            if(!shapeList[position].isSelect){
                Glide.with(this).load(shapeList[position].diamondPic).into(requireView().findViewById<ImageView>(R.id.iv_diamond_pic))
                shapeList[selectedPosition].isSelect = false
                shapeList[position].isSelect = true
                adapter.notifyDataSetChanged()
                selectedPosition = position
            }
        }

        rootView.findViewById<LinearLayout>(R.id.ll_next_one).setOnClickListener {
            // If no intellect data is stored, the choice is not saved, but the navigation still
            // happens.
            var intellectData = TheiaStorage.getIntellectData()
            if (intellectData != null) {
                intellectData.shapeName = shapeList[selectedPosition].shapeName
                intellectData.shapeCode = shapeList[selectedPosition].shapeCode
                intellectData.picUrl = shapeList[selectedPosition].diamondPic
                TheiaStorage.setIntellectData(intellectData)
            }
            NavigationHelper.navigate(NavigationHelper.findNavController(this@IntellectOneFragment), R.id.action_to_IntellectTwoFragment)
        }
    }



    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving this screen for good wipes the shape choice from shared storage and stops it
        // from receiving events.
        TheiaStorage.setIntellectData(IntellectDataBean())
        EventBus.getDefault().unregister(this)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(message: String) {
        // resetShape clears the saved choice and moves the selection back to the first shape; it
        // leaves the list untouched if no shapes have loaded.
        when (message) {
            "resetShape" -> {
                TheiaStorage.setIntellectData(IntellectDataBean())
                if(shapeList.size>0){
                    var i=0
                    shapeList.forEach {
                        if (i == 0) {
                            Glide.with(this).load(it.diamondPic)
                                .into(requireView().findViewById<ImageView>(R.id.iv_diamond_pic))
                            it.isSelect = true
                        } else {
                            it.isSelect = false
                        }
                        i++

                    }
                    selectedPosition=0
                    mShapeAdapter.notifyDataSetChanged()
                }

            }
        }
    }
}
