/*
 * Runs a ring try-on screen: a background photo from the arguments sits under a zoomable ring
 * overlay whose image comes from a wear model loaded through WearModelViewModel. Incoming selected
 * codes are split into a shape, a ring size and other attribute codes and sent to the view model.
 * Each loaded model rebuilds the selectable attribute grid, the carat seek bar range and the
 * overlay bitmap. Tapping a grid item updates selectedMap and reloads the model, and releasing the
 * seek bar swaps the overlay for the matching carat. Users can also save the composed layout as a
 * PNG off the main thread, or replace the background through camera, album and crop results.
 */
package com.welvario.app.ui.fragment.home

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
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
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.MySection
import com.welvario.app.bean.SelectBean
import com.welvario.app.bean.WearModelBean
import com.welvario.app.ui.adapter.GeneralAdapter
import com.welvario.app.view.BottomMenuFragment
import com.welvario.app.view.ZoomImageView
import com.yalantis.ucrop.UCrop
import com.huantansheng.easyphotos.EasyPhotos
import app.util.PhotoFileHelper
import app.ui.bespeak.WearModelViewModel
import app.util.ImageSaver
import app.util.NavigationHelper
import app.util.ScreenUtils
import app.util.ToastUtil
import app.util.formatDecimal
import app.util.startCrop
import app.config.DiamondConfig

class WearFragment : BaseFragment<WearModelViewModel>() {
    /**
     * Latest successful model from the view model; null until the first response arrives, and
     * loadRing does nothing while it is null.
     */
    private var wearModel: WearModelBean? = null
    private var menuItems = arrayListOf<String>("拍摄", "从手机相册选择")
    /**
     * Maps an attribute header code to the chosen value code, one value per header, so picking a
     * new value under a header replaces the old one.
     */
    private var selectedMap: HashMap<String, String> = hashMapOf()
    /**
     * These three are filled only from the incoming arguments in initView and sent to the view
     * model by initData; later clicks write to mViewModel directly instead.
     */
    var selectedShape: String = ""
    var selectedRingSize: String = ""
    var selectedCodes: ArrayList<String> = arrayListOf()
    var imageUri: Uri? = null
    private lateinit var mGeneralAdapter: GeneralAdapter
    private val sections = ArrayList<MySection>()
    /**
     * Read from the arguments; when false, clicks on items whose header code contains
     * DiamondsShape are ignored.
     */
    private var canSelectShape = true
    override fun initView(rootView: View) {
        arguments?.let {
            imageUri = it.getParcelable("uri")
            mViewModel.prodId = it.getInt("prodId")
            canSelectShape = it.getBoolean("isCanSelectShape")
            Glide.with(this).load(imageUri).into(requireView().findViewById<ImageView>(R.id.img_bg))
            // Keys are classified by substring: a key containing DiamondsShape sets the shape, one
            // containing RingSize sets the ring size, and every other value joins selectedCodes.
            // For example {DiamondsShapeA: s1, RingSizeB: r1, ColorC: c1} yields shape s1, ring
            // size r1 and codes [c1].
            selectedMap = it.getBundle("codeBundle")?.getSerializable("selectMap") as HashMap<String, String>
            if (selectedMap.isNotEmpty()) {
                selectedMap.forEach { entry ->
                    if (entry.key != null) {
                        if (entry.key.contains("DiamondsShape")) {
                            selectedShape = entry.value
                        } else if (entry.key.contains("RingSize")) {
                            selectedRingSize = entry.value
                        } else selectedCodes.add(entry.value)
                    }
                }
            }
        }
        val modeToolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        (requireView().findViewById<TextView>(R.id.toolbar_title)).text = "试戴"
        requireView().findViewById<ZoomImageView>(R.id.zoom)
            .setup(context, R.mipmap.trans_bg)
        // initSelect must run before observeWear and initData, because the observer calls
        // notifyDataSetChanged on the lateinit adapter that initSelect creates.
        initSelect();
        observeWear()
        initData()
        initSB()
        fixImageSize()
        requireView().findViewById<ZoomImageView>(R.id.zoom).setOffset(0, 0)
        requireView().findViewById<ZoomImageView>(R.id.zoom).setNeedPeripher(true)
        requireView().findViewById<ZoomImageView>(R.id.zoom).setEnable(true)
        // The finish button is hidden, so while it stays hidden its navigate-up listener below
        // cannot be reached.
        requireView().findViewById<TextView>(R.id.tv_end_material).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.save_pic).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.again_wear).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.save_pic).setOnClickListener {
            showLoadingDialog()
            // The drawing cache of wear_layout captures the background and the overlay together as
            // one bitmap.
            requireView().findViewById<RelativeLayout>(R.id.wear_layout).isDrawingCacheEnabled = true;
            requireView().findViewById<RelativeLayout>(R.id.wear_layout).buildDrawingCache();
            // copy makes an independent bitmap, which is needed because destroyDrawingCache below
            // releases the cached one before the background thread writes the copy.
            val image: Bitmap? =
                requireView().findViewById<RelativeLayout>(R.id.wear_layout)
                    .getDrawingCache(false)?.copy(Bitmap.Config.ARGB_8888, false);
            val location = IntArray(2)
            requireView().findViewById<ImageView>(R.id.img_bg).getLocationOnScreen(location)
            val view = requireContext()
            requireView().findViewById<RelativeLayout>(R.id.wear_layout).destroyDrawingCache();
            // With no cached bitmap there is nothing to save, and no handler message will arrive,
            // so the dialog is closed here.
            if (image == null) {
                dismissLoadingDialog()
                return@setOnClickListener
            }
            // Saving runs on a plain thread to keep file I/O off the main thread, and results
            // return through handler. Message 0 (toast) goes only when saveBitmap returns
            // non-null, and message 1 (dismiss) always follows, so the dialog closes on success
            // and on failure.
            Thread {
                run {
                    val save = ImageSaver.saveBitmap(
                        view, image, Bitmap.CompressFormat.PNG, 90, true
                    );
                    if (save != null) {
                        handler.sendEmptyMessage(0);
                    }
                    handler.sendEmptyMessage(1);
                };
            }.start()
        }
        requireView().findViewById<TextView>(R.id.again_wear).setOnClickListener {
            showMenu(menuItems)
        }
        requireView().findViewById<TextView>(R.id.tv_end_material).setOnClickListener {
            NavigationHelper.navController(this@WearFragment).navigateUp()
        }
    }

    private var lastClickTime: Long = 0

    /**
     * Ignores calls within 500 ms of the last accepted one: a tap at 1000 ms is accepted, one at
     * 1300 ms is dropped, one at 1500 ms is accepted. Position 0 opens the camera and position 1
     * the album, both with DiamondConfig.requestCodeExtended so onActivityResult can send the
     * picked photo to cropping.
     */
    private fun showMenu(list: ArrayList<String>) {
        val currentClickTime = System.currentTimeMillis()
        if (currentClickTime >= lastClickTime + 500) {
            lastClickTime = currentClickTime
            BottomMenuFragment(activity)
                .setMenuItems(list)
                .setOnMenuItemClickListener(object : BottomMenuFragment.MenuItemClickListener {
                    override fun onMenuItemClick(view: TextView?, position: Int) {
                        when (position) {
                            0 -> {
                                EasyPhotos.createCamera(this@WearFragment)
                                    .setFileProviderAuthority("com.theia.fileprovider")
                                    .start(DiamondConfig.requestCodeExtended);
                            }

                            1 -> {
                                EasyPhotos.createAlbum(this@WearFragment, true, PhotoFileHelper)
                                    .setFileProviderAuthority("com.theia.fileprovider")
                                    .start(DiamondConfig.requestCodeExtended)
                            }
                        }
                    }
                }).showMenu()
        }
    }

    /**
     * The grid has 4 columns and shares the sections list with the adapter, so mutating sections
     * and calling notifyDataSetChanged refreshes it. A tap on a value proceeds only if its code is
     * not already selected and, when shapes are locked, it is not a shape; it then clears the
     * select flag of every item with the same header code, records the new code and rebuilds the
     * request before reloading.
     */
    private fun initSelect() {
        requireView().findViewById<RecyclerView>(R.id.select_recycler).layoutManager =
            GridLayoutManager(context, 4)
        mGeneralAdapter = GeneralAdapter(
            R.layout.item_diamond_dialog,
            R.layout.item_select,
            sections
        )
        requireView().findViewById<RecyclerView>(R.id.select_recycler).adapter = mGeneralAdapter
        mGeneralAdapter.setOnItemClickListener(OnItemClickListener { _, view, position ->
            if (!sections[position].isHeader) {
                val item = sections[position].`object` as SelectBean
                if (selectedMap.containsValue(item.code)) return@OnItemClickListener
                if (!canSelectShape) { // shape options are locked
                    if (item.headerCode.contains("DiamondsShape")) return@OnItemClickListener
                }
                if (selectedMap.containsKey(item.headerCode)) {
                    sections.forEach { section ->
                        if (!section.isHeader) {
                            if ((section.`object` as SelectBean).headerCode == item.headerCode) {
                                (section.`object` as SelectBean).select = false
                            }
                        }
                    }
                }
                selectedMap[item.headerCode] = item.code
                item.select = true
                mGeneralAdapter.notifyDataSetChanged()
                // The request is rebuilt from the whole map: a DiamondsShape entry becomes
                // mViewModel.shape, RingSize entries are dropped, and the rest become attrs. If
                // the map has no shape key, shape keeps its earlier value.
                if (selectedMap.size > 0) {
                    val codeList = ArrayList<String>()
                    selectedMap.iterator().forEach {
                        if (it.key != null) {
                            if (it.key.contains("DiamondsShape")) {
                                mViewModel.shape = it.value
                            } else if (it.key.contains("RingSize")) {
                                // ring size is not passed on
                            } else codeList.add(it.value)
                        }
                    }
                    mViewModel.attrs = codeList
                }
                showLoadingDialog()
                mViewModel.loadWearModel()
            }
        })
    }

    /**
     * Only the end of a drag reloads the ring, so the overlay is fetched once per gesture rather
     * than for every progress step.
     */
    private fun initSB() {
        requireView().findViewById<SeekBar>(R.id.sb_select)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
                }

                override fun onStartTrackingTouch(p0: SeekBar?) {
                }

                override fun onStopTrackingTouch(p0: SeekBar?) {
                    loadRing()
                }
            })
    }

    @SuppressLint("SetTextI18n", "CheckResult")
    private fun observeWear() {
        mViewModel.wearModelLive.observe(viewLifecycleOwner, Observer {
            dismissLoadingDialog()
            if (it.code == "00000") {
                wearModel = it.data
                if (wearModel != null) {
                    if (wearModel?.shapeCarat != null && wearModel!!.shapeCarat!!
                            .isNotEmpty()
                    ) {
                        requireView().findViewById<LinearLayout>(R.id.size_layout).visibility =
                            View.VISIBLE
                        // max is size - 1 so that progress stays a valid index into shapeCarat;
                        // for three carat values progress runs 0..2.
                        requireView().findViewById<SeekBar>(R.id.sb_select).max =
                            wearModel!!.shapeCarat!!.size - 1
                        // Labels show the last and first carat entries: a value below 1 is
                        // multiplied by 100 and truncated with the 分 suffix, so 0.35 becomes 35分,
                        // while 1 or more goes through formatDecimal with the 克拉 suffix.
                        requireView().findViewById<TextView>(R.id.tv_max).text =
                            if (wearModel!!.shapeCarat!!.get(wearModel!!.shapeCarat!!.size - 1)
                                    .toFloat() < 1
                            ) {
                                "" + (wearModel!!.shapeCarat!!.get(wearModel!!.shapeCarat!!.size - 1)
                                    .toFloat() * 100).toInt() + "分"
                            } else "" + formatDecimal(
                                wearModel!!.shapeCarat!!.get(
                                    wearModel!!.shapeCarat!!.size - 1
                                ).toBigDecimal()
                            ) + "克拉"
                        requireView().findViewById<TextView>(R.id.tv_min).text =
                            if (wearModel!!.shapeCarat!!.get(0).toFloat() < 1)
                                "" + (wearModel!!.shapeCarat!!.get(0).toFloat() * 100).toInt() + "分"
                            else "" + formatDecimal(wearModel!!.shapeCarat!!.get(0).toBigDecimal()) + "克拉"
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.size_layout).visibility =
                            View.GONE
                    }
                    // The overlay is refreshed before the grid rebuild, and loadRing reads the
                    // current seek bar progress, which may still be left from the previous model.
                    loadRing()
                    // The grid becomes one header section per attribute followed by its values;
                    // each value gets its header name and code so click handling can group and
                    // deselect by header, and it is marked selected when selectedMap already holds
                    // its code.
                    sections.clear()
                    if (wearModel?.attrItemDetail != null) {
                        wearModel!!.attrItemDetail!!.forEach { item ->
                            sections.add(MySection(true, item.attrName))
                            item.attrValueList?.let {
                                it.forEach { attrItem ->
                                    attrItem.headerValue = item.attrName
                                    attrItem.headerCode = item.attrCode
                                    attrItem.select =
                                        selectedMap.values.contains(attrItem.code)
                                    sections.add(MySection(false, attrItem))
                                }
                            }
                        }
                        mGeneralAdapter.notifyDataSetChanged()
                    }
                }
            } else showToast(it.msg)
        })
    }

    private fun initData() {
        showLoadingDialog()
        // Seeds the first request from the parsed arguments; the observer applies the result.
        mViewModel.attrs = selectedCodes
        mViewModel.shape = selectedShape
        mViewModel.loadWearModel()
    }

    @SuppressLint("CheckResult")
    private fun loadRing() {
        if (wearModel != null && !wearModel!!.shapeCarat.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tv_size).text =
                if (wearModel!!.shapeCarat!![requireView().findViewById<SeekBar>(R.id.sb_select).progress].toFloat() < 1)
                    "" + (wearModel!!.shapeCarat!![requireView().findViewById<SeekBar>(R.id.sb_select).progress].toFloat() * 100).toInt() + "分"
                else "" + wearModel!!.shapeCarat!![requireView().findViewById<SeekBar>(R.id.sb_select).progress].toFloat() + "克拉"
            Glide.with(requireContext())
                .asBitmap()
                .load(wearModel!!.ringImgList?.get(requireView().findViewById<SeekBar>(R.id.sb_select).progress)?.handWholeImg)
                .into(object : SimpleTarget<Bitmap>() {
                    @SuppressLint("CheckResult")
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        // Glide delivers asynchronously, so the fragment may be detached by then;
                        // the isDetached check and the swallowed exception skip the update instead
                        // of crashing when requireView fails.
                        try {
                            if (!isDetached) {
                                requireView().findViewById<ZoomImageView>(R.id.zoom)
                                    .setBitmap(resource, true)
                            }
                        } catch (_: Exception) {
                        }
                    }
                })
        } else if (wearModel != null && wearModel!!.ringImgList != null) {
            if (wearModel!!.ringImgList != null && wearModel!!.ringImgList!!.isNotEmpty()) {
                Glide.with(requireContext())
                    .asBitmap()
                    .load(wearModel!!.ringImgList?.get(0)?.handWholeImg)
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            try {
                                if (!isDetached) {
                                    requireView().findViewById<ZoomImageView>(R.id.zoom)
                                        .setBitmap(resource, true)
                                }
                            } catch (_: Exception) {
                            }
                        }
                    })
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun fixImageSize() {
        val layoutParams = RelativeLayout.LayoutParams(
            ScreenUtils.getScreenWidth(requireContext()),
            ScreenUtils.getScreenWidth(requireContext())
        )
        requireView().findViewById<ImageView>(R.id.img_bg).layoutParams = layoutParams
        requireView().findViewById<ZoomImageView>(R.id.zoom).layoutParams = layoutParams
    }

    /**
     * Created when the fragment is constructed, so it is bound to that thread's looper, and its
     * messages run there. what 0 shows the save toast and what 1 closes the loading dialog;
     * returning false lets the Handler's own handleMessage run as well.
     */
    private var handler = Handler(Handler.Callback { msg ->
        when (msg.what) {
            0 -> {
                ToastUtil.instance.showToast("保存成功")
            }

            1 -> {
                dismissLoadingDialog()
            }
        }
        false
    })


    @SuppressLint("CheckResult", "WrongConstant")
    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == DiamondConfig.requestCodeExtended) {
                val resultPhotos = data.getParcelableArrayListExtra<Photo>("keyOfEasyPhotosResult")
                if (resultPhotos != null) {
                    startCrop(
                        resultPhotos[0].path,
                        requireActivity(),
                        requireContext(),
                        this,
                        1f,
                        1f
                    )
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                val resultUri = UCrop.getOutput(data)
                Glide.with(requireContext()).load(resultUri).into(
                    requireView().findViewById<ImageView>(R.id.img_bg)
                )
            }
        } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
            showToast(UCrop.getError(data).toString())
        }
    }

    override fun layoutId(): Int {
        return R.layout.fragment_wear
    }

}
