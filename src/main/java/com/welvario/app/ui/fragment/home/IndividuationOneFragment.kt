/*
 * Lets the user attach up to five items, at most one of them a video, and pick a ring size and a
 * material. Every choice is kept in the image data of TheiaStorage, so it survives rebuilding the
 * view. Picks from EasyPhotos arrive in onActivityResult: photos are cropped to 4:5 with UCrop and
 * then uploaded, and a video is uploaded directly. The upload observer inserts each returned url
 * before the trailing add tile, but a finished video upload first triggers a second upload of a
 * frame taken from it. Material options come from the view model's attribute query, and ring-size
 * names come from its ring-size live data.
 */
package com.welvario.app.ui.fragment.home

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.QueryAttrBean
import com.welvario.app.bean.RingSizeBean
import com.welvario.app.bean.ShowImageBean
import com.welvario.app.bean.UploadImageBean
import com.welvario.app.callback.NoDoubleClickListener
import com.welvario.app.ui.adapter.FeedbackImageAdapter
import com.welvario.app.view.BottomMenuFragment
import com.yalantis.ucrop.UCrop

import app.util.TheiaStorage
import app.util.startCrop
import app.util.saveBitmap
import app.util.getPathFromUri
import app.util.PhotoFileHelper
import app.ui.bespeak.DiamondSearchViewModel

import org.greenrobot.eventbus.EventBus

import java.io.File
import java.util.LinkedList
import app.config.DiamondConfig

/**
 * Uses the view model for the attribute query, the upload call and the imagePath that the upload
 * reads from.
 */
class IndividuationOneFragment: BaseFragment<DiamondSearchViewModel>() {
    //选择图片/视频
    private lateinit var imageAdapter: FeedbackImageAdapter
    /**
     * True once a video is restored, being uploaded or shown; while it is set, onActivityResult
     * turns away any further video.
     */
    private var hasVideo = false
    /**
     * Set between a finished video upload and the upload of that video's frame, so the next image
     * result is marked as the video tile.
     */
    private var uploading = false
    /**
     * True when the last upload started was a video; on a failed upload it tells the observer to
     * clear hasVideo again.
     */
    private var pendingVideo = false
    var selectedIndex = -1
    private var remainingCount = 5
    /**
     * Position 0 opens the camera and any other position opens the album, as handled in
     * showSelectionMenu.
     */
    private var menuItems = arrayListOf("拍摄", "从手机相册选择")
    /**
     * Items in display order, with the add tile always last; its size, tile included, drives both
     * the five-item limit and the next-step check.
     */
    private val imageList: LinkedList<ShowImageBean> = LinkedList()
    private val ringSizeNames = ArrayList<String>()
    /**
     * Parallel to qualityCodes index for index; both are refilled from the material attribute and
     * end with a no-limit entry whose code is empty.
     */
    private var qualityNames = ArrayList<String>()
    private var qualityCodes = ArrayList<String>()
    /**
     * Server url of the uploaded video, saved as the stored video field; emptied when the video
     * tile is deleted.
     */
    private var videoPath = ""

    override fun layoutId() = R.layout.fragment_individuation_one

    override fun initView(rootView: View) {
        // Restores earlier choices; the stored list already ends with the add tile, so it is
        // copied as is.
        val data = TheiaStorage.getImageData()
        if (data != null){
            if (data.video.isNotEmpty()) hasVideo = true
            imageList.clear()
            imageList.addAll(data.image)
            remainingCount = 5 - imageList.size
            // An empty stored value keeps the placeholder prompt; otherwise the saved choice is
            // shown in black.
            if (data.num == "") requireView().findViewById<TextView>(R.id.tv_circle_number).text = "选择圈号"
            else {
                requireView().findViewById<TextView>(R.id.tv_circle_number).text = data.num
                requireView().findViewById<TextView>(R.id.tv_circle_number).setTextColor(resources.getColor(R.color.black))
            }
            if (data.quality == "") requireView().findViewById<TextView>(R.id.tv_quality).text = "选择材质"
            else {
                requireView().findViewById<TextView>(R.id.tv_quality).text = data.quality
                requireView().findViewById<TextView>(R.id.tv_quality).setTextColor(resources.getColor(R.color.black))
            }
        }
        setupImageList(rootView)
        //上传图片下一步
        requireView().findViewById<TextView>(R.id.image_next).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The size counts the add tile, so at least one uploaded item is needed before the
                // next-step event is posted.
                if (imageList.size < 2) showToast("请先上传图片/视频") else EventBus.getDefault().post("图片下一步")
            }
        })
        requireView().findViewById<RelativeLayout>(R.id.ll_circle_number).setOnClickListener(object : NoDoubleClickListener() {
            // The menu shows whatever names the ring-size observer has loaded so far, which may be
            // none.
            override fun onNoDoubleClick(v: View?) { showSelectionMenu(ringSizeNames, "number") }
        })
        requireView().findViewById<RelativeLayout>(R.id.ll_quality).setOnClickListener(object : NoDoubleClickListener() {
            override fun onNoDoubleClick(v: View?) { showSelectionMenu(qualityNames, "quality") }
        })
        mViewModel.ringSizeLiveData.observe(viewLifecycleOwner, object : Observer<BaseResultData<ArrayList<RingSizeBean>>>{
            override fun onChanged(result: BaseResultData<ArrayList<RingSizeBean>>) {
                // On the success code the data is assumed non-null.
                if (result.code == "00000") {
                    ringSizeNames.clear()
                    result.data!!.forEach { ringSizeNames.add(it.sizeName) }
                }else{
                    showToast(result.msg)
                }
            }
        })
        // The category is set before the attribute query is started.
        mViewModel.prodCategoryId = 1
        mViewModel.loadQueryAttrs()
        mViewModel.queryAttrLiveData.observe(viewLifecycleOwner, object : Observer<BaseResultData<ArrayList<QueryAttrBean>>>{
            override fun onChanged(result: BaseResultData<ArrayList<QueryAttrBean>>) {
                if (result.code == "00000"){
                    if (result.data != null && result.data.size > 0){
                        for (attrBean in result.data){
                            // Only the material attribute fills the lists; if several match, the
                            // last one wins because each match clears them first.
                            if (attrBean.attrName == "材质") {
                                qualityNames.clear()
                                qualityCodes.clear()
                                for (attrValue in attrBean.attrValueList) {
                                    qualityNames.add(attrValue.value)
                                    qualityCodes.add(attrValue.code)
                                }
                                qualityNames.add("不限")
                                qualityCodes.add("")
                            }
                        }
                    }
                }else{
                    showToast(result.msg)
                }
            }
        })
        // Tied to the fragment rather than the view lifecycle and registered only when the live
        // data has no observer yet, so a rebuilt view does not add a second handler.
        if (!mViewModel.uploadImageResult.hasObservers()) mViewModel.uploadImageResult.observe(this, object : Observer<BaseResultData<UploadImageBean>> {
            override fun onChanged(result: BaseResultData<UploadImageBean>) {
                if (result.code == "00000"){
                    val uploadImageBean = result.data
                    val imageData = TheiaStorage.getImageData()
                    // A video result stores its url and uploads a frame from it as an image; that
                    // frame's result comes back through the else branch.
                    if (uploadImageBean!!.type == "video" && uploadImageBean.src != null){
                        //上传完成后获取视频第一帧图片并保存
                        videoPath = uploadImageBean.src
                        uploading = true
                        // The frame file goes under the external tempImage folder when external
                        // storage is mounted, else under the app's files directory.
                        val tempImagePath = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                            "/sdcard/tempImage/"
                        } else {
                            requireContext().filesDir.absolutePath + "/" + "tempImage/"
                        }
                        // Reading the frame fetches the remote video, so it runs off the main thread.
                        Thread {
                            val mr = MediaMetadataRetriever()
                            // Passing the remote url makes the retriever read the video over the
                            // network.
                            mr.setDataSource(uploadImageBean.src, HashMap<String, String>())
                            val bitmap = mr.frameAtTime
                            mr.release()
                            // The saved frame's path becomes the next upload source, and its
                            // result re-enters this observer.
                            mViewModel.imagePath = saveBitmap(tempImagePath, bitmap)

                            mViewModel.uploadImage()
                        }.start()
                        // These run right away without waiting for the thread, so the video url is
                        // stored before the frame upload ends.
                        imageData!!.video = videoPath
                        TheiaStorage.setImageData(imageData)
                    }else{
                        // Reached for plain images and for a video's frame; the loading dialog
                        // opened before the upload closes here.
                        dismissLoadingDialog()
                        //上传成功，显示到视图
                        val imageBean = ShowImageBean()
                        imageBean.url = uploadImageBean.src
                        // The uploading flag marks this image as the frame of the just-uploaded
                        // video, then is cleared so that later images are not marked.
                        if (uploading){
                            uploading = false
                            imageBean.isVideo = true
                        }else{
                            imageBean.isVideo = false
                        }
                        // Inserted before the add tile so the tile stays last; with one photo plus
                        // the tile (size 2), the new item goes to index 1.
                        imageList.add(imageList.size - 1, imageBean)
                        remainingCount -= 1
                        imageAdapter.setList(imageList)
                        // The whole list is saved with the add tile in it, which is why
                        // setupImageList adds no tile to a restored list.
                        imageData!!.image = imageList
                        TheiaStorage.setImageData(imageData)
                    }
                }else{
                    // The video flag is rolled back only if the failed upload was a video, so
                    // another video can be picked.
                    uploading = false
                    if (pendingVideo){
                        hasVideo = false
                    }
                    dismissLoadingDialog()
                    showToast(result.msg)
                }
            }
        })
    }
    //底部菜单：选择圈号、材质或图片来源
    private fun showSelectionMenu(list: ArrayList<String>, type: String){
        // The type decides how the tapped row is used: number and quality store the row text, and
        // photo uses the row position to choose camera or album.
        BottomMenuFragment(activity).setMenuItems(list).setOnMenuItemClickListener(object : BottomMenuFragment.MenuItemClickListener{
            override fun onMenuItemClick(textView: TextView?, position: Int) {
                val imageData = TheiaStorage.getImageData()
                when(type){
                    "number" -> {
                        requireView().findViewById<TextView>(R.id.tv_circle_number).text = textView!!.text.toString()
                        requireView().findViewById<TextView>(R.id.tv_circle_number).setTextColor(resources.getColor(R.color.black))
                        // The stored value is read back from the label, which now holds the tapped
                        // row text.
                        imageData!!.num = requireView().findViewById<TextView>(R.id.tv_circle_number).text.toString()
                        TheiaStorage.setImageData(imageData)
                    }
                    "photo" -> {
                        if (position == 0){
                            // Both pickers return through onActivityResult with the same request
                            // code.
                            EasyPhotos.createCamera(this@IndividuationOneFragment)
                                .setFileProviderAuthority("com.theia.fileprovider")
                                .start(DiamondConfig.requestCodeExtended)
                        }else{
                            // The album allows one item per pick and offers videos and GIFs as
                            // well.
                            EasyPhotos.createAlbum(this@IndividuationOneFragment, true, PhotoFileHelper)
                                .setFileProviderAuthority("com.theia.fileprovider")
                                .setCount(1)
                                .setVideo(true)
                                .setGif(true)
                                .start(DiamondConfig.requestCodeExtended)
                        }
                    }
                    "quality" -> {
                        requireView().findViewById<TextView>(R.id.tv_quality).text = textView!!.text.toString()
                        requireView().findViewById<TextView>(R.id.tv_quality).setTextColor(resources.getColor(R.color.black))
                        imageData!!.quality = requireView().findViewById<TextView>(R.id.tv_quality).text.toString()
                        TheiaStorage.setImageData(imageData)
                    }
                }
            }
        }).showMenu()
    }
    //显示上传的图片
    private fun setupImageList(view: View) {
        // The list always ends with one add tile (url "1"). A list restored from TheiaStorage was
        // saved with that tile still in it, so a second tile is added only when the list is empty.
        if (imageList.size < 1) {
            val imageBean = ShowImageBean()
            imageBean.url = "1"
            imageBean.isVideo = false
            imageList.add(imageBean)
        }
        view.findViewById<RecyclerView>(R.id.rv_feedback_photo).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        imageAdapter = FeedbackImageAdapter(R.layout.feedback_photo_item)
        imageAdapter.setHasStableIds(true)
        imageAdapter.setList(imageList)
        view.findViewById<RecyclerView>(R.id.rv_feedback_photo).adapter = imageAdapter
        imageAdapter.setOnItemClickListener(object : OnItemClickListener{
            override fun onItemClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                // Only the last cell, the add tile, opens the picker; six entries means five items
                // plus the tile, so the menu is refused.
                if (position == imageList.size -1){
                    if (imageList.size == 6) showToast("最多只能选择5张图片或视频")
                    else showSelectionMenu(menuItems, "photo")//弹出上传选择
                }
            }
        })
        //删除上传的图片
        imageAdapter.setOnItemChildClickListener(object : OnItemChildClickListener{
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                if (view.id == R.id.iv_feedback_close){
                    // Deleting the video tile frees the single video slot and clears its url
                    // before the state is saved.
                    if (imageList[position].isVideo) {
                        hasVideo = false
                        videoPath = ""
                    }
                    // After removal, the adapter and the stored data both get the shortened list.
                    imageList.removeAt(position)
                    remainingCount += 1
                    imageAdapter.setList(imageList)
                    val imageData = TheiaStorage.getImageData()
                    imageData!!.video = videoPath
                    imageData.image = imageList
                    TheiaStorage.setImageData(imageData)
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == DiamondConfig.requestCodeExtended) {
                //剪切图片
                val list = data.getParcelableArrayListExtra<Photo>(EasyPhotos.RESULT_PHOTOS)
                // The result list is assumed non-null after a successful pick.
                for (photo in list!!){
                    // A path counts as an image when it contains a known image extension anywhere,
                    // ignoring case; anything else is treated as a video.
                    val isImage = (
                        photo.path.contains(".jpg", true) ||
                            photo.path.contains(".png", true) ||
                            photo.path.contains(".bmp", true) ||
                            photo.path.contains(".jpeg", true) ||
                            photo.path.contains(".gif", true) ||
                            photo.path.contains(".webp", true) ||
                            photo.path.contains(".heic", true) ||
                            photo.path.contains(".heif", true))
                    if (!hasVideo) {
                        if (!isImage) {
                            val file = File(photo.path)
                            // Whole MiB after integer division, so a 19.9 MiB file gives 19 and
                            // passes while a 20 MiB file gives 20 and is refused; the return also
                            // skips any remaining picks.
                            if (file.length() / (1024L * 1024) > 19L) {
                                showToast("视频最大可上传20M")
                                return
                            } else {
                                // Set as soon as the upload starts, so a second video is refused
                                // even before the first upload finishes.
                                hasVideo = true
                                //上传视频
                                pendingVideo = true
                                showLoadingDialog()
                                mViewModel.imagePath = (photo.path)
                                mViewModel.uploadImage()
                                continue
                            }
                        }
                    }else if (!isImage){
                        // A second video is skipped, while images in the same pick still go on to
                        // cropping.
                        showToast("最多选择一条视频")
                        continue
                    }
                    // Images are cropped at 4:5, and the crop result returns under
                    // UCrop.REQUEST_CROP below.
                    startCrop(photo.path, requireActivity(), requireContext(), this, 4F , 5F)
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                //上传图片
                val resultUrl = UCrop.getOutput(data)
                // The crop output uri becomes a file path so its size can be checked and the view
                // model can upload it.
                val path = getPathFromUri(requireContext(), resultUrl)
                val file = File(path)
                // Measured in MiB with the fraction kept, so anything over 5 MiB is refused.
                if (file.length() / (1024.0 * 1024) > 5) {
                    showToast("图片最大可上传5M")
                    return
                }
                // Marks this upload as an image, so a failure leaves hasVideo unchanged.
                pendingVideo = false
                //上传图片
                showLoadingDialog()
                mViewModel.imagePath = path
                mViewModel.uploadImage()
            }
        } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
            // A crop failure is shown to the user as the error's text.
            val cropError = UCrop.getError(data!!)
            showToast(cropError.toString())
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
