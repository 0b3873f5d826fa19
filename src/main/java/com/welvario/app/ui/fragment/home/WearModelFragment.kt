/*
 * Shows a hand model wearing a ring so the user can preview it, with a grid of attribute options
 * and a slider over the available diamond sizes. Arguments seed the selected attribute codes,
 * which loadData sends to the view model, and wearModelLive returns the size list, images and
 * attribute sections. Clicking an option rewrites selectMap, pushes it back to the view model and
 * reloads, so the observer redraws everything. The slider only reindexes the last response
 * locally, through updateSizeAndImage.
 */
package com.welvario.app.ui.fragment.home

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.tendcloud.tenddata.TalkingDataSDK
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.MySection
import com.welvario.app.bean.SelectBean
import com.welvario.app.bean.WearModelBean
import com.welvario.app.ui.adapter.GeneralAdapter
import app.ui.bespeak.WearModelViewModel
import app.util.NavigationHelper
import app.util.ScreenUtils
import app.util.formatDecimal
import java.math.BigDecimal

class WearModelFragment : BaseFragment<WearModelViewModel>() {

    override fun layoutId() = R.layout.fragment_wear_model

    /**
     * Set from arguments; it picks the male hand background and the zoom offsets in
     * adjustZoomPosition.
     */
    private var isMale = false
    /**
     * When false, options whose header code contains "DiamondsShape" ignore clicks.
     */
    private var canSelectShape = true
    /**
     * Maps an attribute header code to its selected value code, one value per header, and is the
     * source for both the view model request and each option's select flag.
     */
    private var selectMap = hashMapOf<String, String>() // 选中的类型集合
    /**
     * Shape code taken from the argument map and sent as the view model shape on the first load
     * only.
     */
    private var diamondShapeCode = "" // 形状代码
    private var pendingValue: String = ""
    /**
     * Non-shape, non-ring-size value codes from the arguments, used as the first request's attrs.
     */
    private var selectedValues = ArrayList<String>()
    private var wearModelBean: WearModelBean? = null

    /**
     * Assigned in initRecyclerView; the observer calls notifyDataSetChanged on it, so it must
     * exist before a response is delivered.
     */
    private lateinit var generalAdapter : GeneralAdapter
    /**
     * Flat list of header and value rows that the adapter shares by reference, so it is cleared
     * and refilled in place rather than replaced.
     */
    private val sections = arrayListOf<MySection>()

    override fun initView(rootView: View) {

        arguments?.let {
            val prodId = it.getInt("prodId", 0)
            mViewModel.prodId = prodId
            isMale = it.getBoolean("isMale")
            canSelectShape = it.getBoolean("isCanSelectShape")

            val bundle = it.getBundle("codeBundle")
            // The map under "codeBundle" is taken as the initial selection state.
            selectMap = bundle?.getSerializable("selectMap") as HashMap<String, String>

            // Splits the entries: a key containing "DiamondsShape" sets the shape code, "RingSize"
            // entries are dropped from the request, and every other value becomes an attribute
            // code.
            if (selectMap.size > 0) {
                val itr = selectMap.entries.iterator()
                while (itr.hasNext()) {
                    val entry = itr.next()
                    if (entry.key != null) {
                        if (entry.key.contains("DiamondsShape"))
                            diamondShapeCode = entry.value
                        else if (entry.key.contains("RingSize"))
                            continue
                        else
                            selectedValues.add(entry.value)
                    }
                }
            }
        }

        val toolBar = requireView().findViewById<Toolbar>(R.id.toolbar)
        val title = requireView().findViewById<TextView>(R.id.toolbar_title)
        title.text = "模型手预览"

        if (isMale)
            Glide.with(requireContext()).load(R.mipmap.male_hand).into(requireView().findViewById<ImageView>(R.id.img_bg))

        // Registered before loadData so the first response has an observer.
        observeWearModel()

        loadData()

        initRecyclerView()

        initSeekBarListener()

        adjustImageLayout()

        // Paired with onPageEnd in onPause under the same page name.
        TalkingDataSDK.onPageBegin(requireContext(), "手模试戴页面")

        requireView().findViewById<TextView>(R.id.tv_end_material).apply {
            visibility = View.VISIBLE
        }

        // Runs after adjustImageLayout so the offsets apply to the resized zoom image.
        adjustZoomPosition()

        requireView().findViewById<TextView>(R.id.tv_end_material).setOnClickListener {
            NavigationHelper.findNavController(this).navigateUp()
        }
    }

    private fun observeWearModel() {
        mViewModel.wearModelLive.observe(viewLifecycleOwner, Observer {
            dismissLoadingDialog()
            // Only this exact code is treated as success; any other response just shows its msg.
            if (it.code == "00000") {
                wearModelBean = it.data
                wearModelBean?.let { bean ->
                    if (bean.shapeCarat.isNullOrEmpty()) {
                        requireView().findViewById<LinearLayout>(R.id.size_layout).visibility = View.GONE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.size_layout).visibility = View.VISIBLE
                        requireView().findViewById<SeekBar>(R.id.sb_select).apply {
                            // The slider progress is used directly as an index, so a list of 5
                            // sizes gives max 4 and positions 0..4.
                            max = bean.shapeCarat!!.size - 1
                        }

                        // Sizes below 1 are multiplied by 100 and truncated, so "0.255" shows 25
                        // with the first suffix; sizes of 1 or more go through formatDecimal with
                        // the second suffix.
                        requireView().findViewById<TextView>(R.id.tv_max).text =
                                if (bean.shapeCarat!![bean.shapeCarat!!.size - 1].toFloat() < 1) "${(bean.shapeCarat!![bean.shapeCarat!!.size - 1].toFloat() * 100).toInt()}分"
                                else "${formatDecimal(BigDecimal(bean.shapeCarat!![bean.shapeCarat!!.size - 1]))}克拉"

                        requireView().findViewById<TextView>(R.id.tv_min).text =
                                if (bean.shapeCarat!![0].toFloat() < 1) "${(bean.shapeCarat!![0].toFloat() * 100).toInt()}分"
                                else "${formatDecimal(BigDecimal(bean.shapeCarat!![0]))}克拉"
                    }

                    // Refreshes the size label and zoom image for the current slider position
                    // against the new response.
                    updateSizeAndImage()

                    sections.clear()
                    bean.attrItemDetail?.let {
                        for (item in bean.attrItemDetail!!) {
                            sections.add(MySection(true, item.attrName))
                            if (item.attrValueList != null) {
                                for (value in item.attrValueList!!) {
                                    value.headerValue = item.attrName
                                    value.headerCode = item.attrCode
                                    // A value is marked selected only if its code is one of the
                                    // selected codes, which rebuilds the highlight from selectMap
                                    // after each reload.
                                    value.select = selectMap.values.contains(value.code)
                                    sections.add(MySection(false, value))
                                }
                            }
                        }

                        generalAdapter.notifyDataSetChanged()
                    }
                }
            } else {
                showToast(it.msg)
            }
        })
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.multiple_recycler).apply {
            layoutManager = GridLayoutManager(this@WearModelFragment.context, 4)
        }
        generalAdapter = GeneralAdapter(R.layout.item_diamond_dialog, R.layout.item_select, sections)

        requireView().findViewById<RecyclerView>(R.id.multiple_recycler).adapter = generalAdapter
        // Header rows ignore clicks; only value rows carry a SelectBean.
        generalAdapter.setOnItemClickListener { _, view, position ->
            if (!sections[position].isHeader) {
                val clickItem = sections[position].`object` as SelectBean

                // Clicking a value that is already selected does nothing and triggers no reload.
                if (selectMap.containsValue(clickItem.code))
                    return@setOnItemClickListener

                // 不能选中形状
                if (!canSelectShape && clickItem.headerCode.contains("DiamondsShape"))
                    return@setOnItemClickListener

                // Clears the flag on every row under the same header so only the new choice stays
                // highlighted.
                if (selectMap.containsKey(clickItem.headerCode)) {
                    // 同一分类下只允许选中一个
                    for (selectItem in sections) {
                        if (!selectItem.isHeader) {
                            (selectItem.`object` as SelectBean).apply {
                                if (headerCode == clickItem.headerCode) {
                                    select = false
                                }
                            }
                        }
                    }
                }

                // Overwrites any earlier value for this header, keeping one value per header.
                selectMap[clickItem.headerCode] = clickItem.code
                clickItem.select = true

                generalAdapter.notifyDataSetChanged()

                // Rebuilds the request from the whole map; shape is only reassigned when a shape
                // key is present, otherwise the earlier shape stays in the view model.
                if (selectMap.size > 0) {
                    val strList = arrayListOf<String>()
                    val itr = selectMap.entries.iterator()
                    while (itr.hasNext()) {
                        val entry = itr.next()
                        if (entry.key != null)
                            if (entry.key.contains("DiamondsShape"))
                                mViewModel.shape = entry.value
                            else if (entry.key.contains("RingSize")) {
                            } else
                                strList.add(entry.value)
                    }
                    mViewModel.attrs = strList
                }

                // The observer dismisses this dialog when the response arrives.
                showLoadingDialog()
                mViewModel.loadWearModel()
            }
        }
    }

    private fun initSeekBarListener() {
        requireView().findViewById<SeekBar>(R.id.sb_select).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            // Acting on release rather than on each progress change means only one image load per
            // drag.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                updateSizeAndImage()
            }
        })
    }

    private fun loadData() {
        showLoadingDialog()
        mViewModel.attrs = selectedValues
        mViewModel.shape = diamondShapeCode
        mViewModel.loadWearModel()
    }

    private fun adjustImageLayout() {
        // A square the width of the screen; giving the background and zoom images the same params
        // keeps the ring image over the hand, and replacing the params drops any rules or margins
        // from the layout XML.
        val layoutParams = RelativeLayout.LayoutParams(
            ScreenUtils.getScreenWidth(requireContext()),
            ScreenUtils.getScreenWidth(requireContext())
        )

        requireView().findViewById<ImageView>(R.id.img_bg).layoutParams = layoutParams
        requireView().findViewById<ImageView>(R.id.zoom).layoutParams = layoutParams
    }

    /**
     * Shifts are added to the current position in dp, male by 6 right and 40 down, female by 10
     * left and 30 down, so each call moves the view again.
     */
    private fun adjustZoomPosition() {
        if (isMale) {
            requireView().findViewById<ImageView>(R.id.zoom).apply {
                x += ScreenUtils.dp2px(
                    requireContext(),
                    6
                )
                y += ScreenUtils.dp2px(
                    requireContext(),
                    40
                )
            }
        } else {
            requireView().findViewById<ImageView>(R.id.zoom).apply {
                x -= ScreenUtils.dp2px(
                    requireContext(),
                    10
                )
                y += ScreenUtils.dp2px(
                    requireContext(),
                    30
                )
            }
        }
    }

    private fun updateSizeAndImage() {
        // 按滑块位置显示克拉数和对应的手模图片
        wearModelBean?.let {
            if (!it.shapeCarat.isNullOrEmpty()) {
                requireView().findViewById<TextView>(R.id.tv_size).apply {
                    // Uses the same under-1 rule as the min and max labels, but values of 1 or
                    // more show the raw float without formatDecimal.
                    text = if (it.shapeCarat!![requireView().findViewById<SeekBar>(R.id.sb_select).progress].toFloat() < 1) {
                        "${(it.shapeCarat!![requireView().findViewById<SeekBar>(R.id.sb_select).progress].toFloat() * 100).toInt()}分"
                    } else {
                        "${(it.shapeCarat!![requireView().findViewById<SeekBar>(R.id.sb_select).progress].toFloat())}克拉"
                    }
                }

                // The image at the slider index of ringImgList is used, so that list is expected
                // to line up with shapeCarat.
                Glide.with(requireContext())
                    .asBitmap()
                    .load(it.ringImgList?.get(requireView().findViewById<SeekBar>(R.id.sb_select).progress)?.handWholeImg)
                    .into(requireView().findViewById<ImageView>(R.id.zoom))

                return
            }
        }

        // Reached only when there is no size list; the first ring image is shown, and nothing
        // changes if there are no images.
        wearModelBean?.let {
            if (!it.ringImgList.isNullOrEmpty()) {
                Glide.with(requireContext())
                    .asBitmap()
                    .load(it.ringImgList!![0]?.handWholeImg)
                    .into(requireView().findViewById<ImageView>(R.id.zoom))

                return
            }
        }
    }

    override fun onPause() {
        // Ends the page timing started in initView.
        TalkingDataSDK.onPageEnd(requireContext(), "手模试戴页面")
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
