/*
 * Runs a feedback form: the user picks a category from a three-column grid, types text and
 * attaches up to five images or one video, and submitting is offered only once a category is
 * chosen and the text is non-empty. Attachments flow from a picker menu through onActivityResult.
 * Images are cropped and then uploaded, while videos are uploaded directly. The uploadImageResult
 * observer then appends each result before the trailing add button. A video upload triggers a
 * second upload of its first frame, and isVideoPending marks that thumbnail result as the video's
 * entry. On submit, URLs are joined with ";", the stored videoSrc replaces the thumbnail, and
 * success clears temporary images and navigates back.
 */
package com.welvario.app.ui.fragment.mine

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.bean.OptionsCategoryBean
import com.welvario.app.bean.ShowImageBean
import com.welvario.app.ui.adapter.FeedbackClassifyAdapter
import com.welvario.app.ui.adapter.FeedbackImageAdapter
import com.welvario.app.view.BottomMenuFragment
import com.yalantis.ucrop.UCrop

import com.welvario.app.ui.adapter.itemdecoration.GridItemDecoration
import app.util.PhotoFileHelper
import app.util.NavigationHelper
import app.util.getPathFromUri
import app.util.saveBitmap
import app.util.startCrop
import account.UserCenterViewModel

import java.io.File
import java.util.LinkedList
import app.config.DiamondConfig

/**
 * Shares state between the picker result handler, the view-model observers and both adapters;
 * imageList ends with the add-button sentinel whenever it is non-empty.
 */
class FeedbackFragment : BaseFragment<UserCenterViewModel>() {

    private lateinit var classifyAdapter: FeedbackClassifyAdapter

    private lateinit var imageAdapter: FeedbackImageAdapter

    //是否正在选择视频
    private var isVideoSelecting = false

    //上传的是否为视频首帧图
    private var isVideoPending = false

    //是否正在上传视频
    private var isVideoUpload = false

    /**
     * Stays -1 until a category is tapped; submitFeedback indexes categories with it, and submit
     * is wired up only when it is not -1.
     */
    var selectedPosition = -1

    //剩余可选数量
    private var remainingSlots = 5

    /**
     * Time of the last accepted picker-menu open, used by the 500 ms debounce in showPickerMenu.
     */
    private var lastClickTime: Long = 0

    /**
     * Order matters: showPickerMenu treats index 0 as the camera and any other index as the album.
     */
    private var menuOptions = arrayListOf("拍摄", "从手机相册选择")

    /**
     * Attachments are inserted before the sentinel entry whose url is "1", so a size of 6 means
     * five attachments plus the sentinel.
     */
    private val imageList = LinkedList<ShowImageBean>()

    /**
     * Replaced wholesale by the optionsData observer and read by position in submitFeedback.
     */
    private var categories = ArrayList<OptionsCategoryBean>()

    /**
     * Server address of the uploaded video; the list entry shows its thumbnail URL instead, so
     * submitFeedback substitutes this value.
     */
    private var videoSrc = ""


    /**
     * Selecting a category resets the previously selected cell's colors, highlights the tapped
     * one, then re-checks whether submit may be offered.
     */
    private fun initClassifyView(rootView: View) {
        val feedbackClassifyRv: RecyclerView = rootView.findViewById(R.id.rv_feedback_classify)
        feedbackClassifyRv.layoutManager = GridLayoutManager(context, 3)
        classifyAdapter = FeedbackClassifyAdapter(R.layout.feedback_classify_item)
        classifyAdapter.setHasStableIds(true)
        feedbackClassifyRv.adapter = classifyAdapter
        feedbackClassifyRv.addItemDecoration(GridItemDecoration(10, 3, false))
        classifyAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                //不为第一次点击
                if (selectedPosition != -1) {
                    val group = feedbackClassifyRv.getChildAt(selectedPosition) as LinearLayout
                    val nameTv = adapter.getViewByPosition(
                        selectedPosition,
                        R.id.feedback_classify_name
                    ) as TextView
                    nameTv.setTextColor(resources.getColor(R.color.cl_33))
                    group.setBackgroundResource(R.drawable.gray_frame_item_bg)
                }
                selectedPosition = position
                view.setBackgroundColor(resources.getColor(R.color.cl_33))
                val nameTextView =
                    adapter.getViewByPosition(position, R.id.feedback_classify_name) as TextView
                nameTextView.setTextColor(resources.getColor(R.color.white))
                adapter.notifyDataSetChanged()
                val contentText: EditText = requireView().findViewById(R.id.et_feedback)
                // Same enabling rule as the text watcher: non-empty text plus a chosen category.
                if (contentText.text.toString() == "" || selectedPosition == -1) {
                    requireView().findViewById<TextView>(R.id.toolbar_right)
                        .setTextColor(resources.getColor(R.color.cl_dcdee5))
                    requireView().findViewById<TextView>(R.id.toolbar_right).isClickable = false
                } else {
                    requireView().findViewById<TextView>(R.id.toolbar_right)
                        .setTextColor(resources.getColor(R.color.cl_33))
                    requireView().findViewById<TextView>(R.id.toolbar_right)
                        .setOnClickListener {
                            submitFeedback()
                        }
                }
            }
        })
    }

    /**
     * Re-evaluates the submit button on every edit, so clearing the text disables it again even
     * after a category is chosen.
     */
    private fun initTextWatcher() {
        requireView().findViewById<EditText>(R.id.et_feedback)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    if (s.isNotEmpty() && selectedPosition != -1) {
                        requireView().findViewById<TextView>(R.id.toolbar_right)
                            .setTextColor(resources.getColor(R.color.cl_33))
                        requireView().findViewById<TextView>(R.id.toolbar_right)
                            .setOnClickListener {
                                submitFeedback()
                            }
                    } else {
                        requireView().findViewById<TextView>(R.id.toolbar_right)
                            .setTextColor(resources.getColor(R.color.cl_dcdee5))
                        requireView().findViewById<TextView>(R.id.toolbar_right).isClickable = false
                    }
                }

                override fun afterTextChanged(s: Editable) {
                }
            })
    }

    private fun showPickerMenu(options: ArrayList<String>) {
        val currentTimeMillis = System.currentTimeMillis()
        // Debounce: with lastClickTime 1000, a tap at 1300 is ignored while a tap at 1500 opens
        // the menu and becomes the new lastClickTime.
        if (currentTimeMillis >= lastClickTime + 500) {
            lastClickTime = currentTimeMillis
            BottomMenuFragment(activity).setMenuItems(options).setOnMenuItemClickListener(object : BottomMenuFragment.MenuItemClickListener {
                override fun onMenuItemClick(textView: TextView?, position: Int) {
                    when (position) {
                        0 -> {
                            // Camera and album both return through onActivityResult under
                            // DiamondConfig.requestCodeExtended.
                            EasyPhotos.createCamera(this@FeedbackFragment)
                                .setFileProviderAuthority("com.theia.fileprovider")
                                .start(DiamondConfig.requestCodeExtended)
                        }
                        else -> {
                            // Album picks a single item, with videos and GIFs allowed alongside
                            // still images.
                            EasyPhotos.createAlbum(this@FeedbackFragment, true, PhotoFileHelper)
                                .setFileProviderAuthority("com.theia.fileprovider")
                                .setCount(1)
                                .setVideo(true)
                                .setGif(true)
                                .start(DiamondConfig.requestCodeExtended)
                        }
                    }
                }

            }).showMenu()
        }
    }

    override fun layoutId(): Int {
        return R.layout.fragment_feedback
    }

    /**
     * Builds a ";"-joined attachment string. For example, [image A, video thumbnail T, sentinel]
     * with videoSrc V gives "A;V". It then hands the category, text and URLs to the view model.
     */
    private fun submitFeedback() {
        val stringBuilder = StringBuilder()
        val urls: String
        for (i in imageList) {
            // Skips the add-button sentinel.
            if (i.url != "1") {
                if (!i.isVideo) {
                    // Adds the separator only when something is already in the builder, so the
                    // string never starts with ";".
                    if (stringBuilder.toString() == "") {
                        stringBuilder.append(i.url)
                    } else {
                        stringBuilder.append(";").append(i.url)
                    }
                } else {
                    if (stringBuilder.toString() == "") {
                        stringBuilder.append(videoSrc)
                    } else {
                        stringBuilder.append(";").append(videoSrc)
                    }
                }

            }
        }
        urls = stringBuilder.toString()
        showLoadingDialog()
        // Requires the category list to be loaded, since selectedPosition indexes it directly.
        mViewModel.categoryId = categories[selectedPosition].id
        mViewModel.content = requireView().findViewById<EditText>(R.id.et_feedback).text.toString()
        mViewModel.imgs = urls
        mViewModel.submitComment()
    }

    /**
     * Wires the horizontal attachment strip; the sentinel is added only when the list is empty, so
     * attachments kept in the field survive the view being rebuilt.
     */
    private fun initPhotoList(rootView: View) {
        //url为"1"的项是末尾的添加按钮
        if (imageList.size < 1) {
            val showImageBean = ShowImageBean()
            showImageBean.url = "1"
            showImageBean.isVideo = false
            imageList.add(showImageBean)
        }
        val rv: RecyclerView = rootView.findViewById(R.id.rv_feedback_photo)
        val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        rv.layoutManager = layoutManager
        imageAdapter = FeedbackImageAdapter(R.layout.feedback_photo_item)
        imageAdapter.setHasStableIds(true)
        imageAdapter.setList(imageList)
        rv.adapter = imageAdapter

        imageAdapter.setOnItemClickListener(object : OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Only the last cell, the add button, opens the picker.
                if (position == imageList.size - 1) {
                    // Six entries means five attachments plus the sentinel, which is the cap.
                    if (imageList.size == 6) {
                        showToast("最多只能选择5张图片或视频")
                    } else {
                        showPickerMenu(menuOptions)
                    }
                }
            }

        })
        imageAdapter.setOnItemChildClickListener(object : OnItemChildClickListener{
            override fun onItemChildClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                // Removing the video clears isVideoSelecting and videoSrc, so another video may be
                // picked and submit no longer sends the old one.
                if (view.id == R.id.iv_feedback_close) {
                    if (imageList[position].isVideo) {
                        isVideoSelecting = false
                        videoSrc = ""
                    }
                    imageList.removeAt(position)
                    // remainingSlots mirrors the attachment count: raised here and lowered when an
                    // upload is appended.
                    remainingSlots++
                    imageAdapter.setList(imageList)
                }
            }

        })
    }

    /**
     * Views and adapters are set up before the observers, because the observers write into
     * classifyAdapter and imageAdapter.
     */
    override fun initView(rootView: View) {
        val toolbar: Toolbar = rootView.findViewById(R.id.toolbar)
        rootView.findViewById<TextView>(R.id.toolbar_title).text = "意见反馈"
        rootView.findViewById<TextView>(R.id.toolbar_right).apply {
            visibility = View.VISIBLE
            text = "提交"
            setTextColor(toolbar.resources.getColor(R.color.cl_dcdee5))
        }
        initClassifyView(rootView)
        initTextWatcher()
        initPhotoList(rootView)
        mViewModel.optionsData.observe(this, {
            if (it.code == "00000") {
                classifyAdapter.setList(it.data)
                // Assumes a successful response carries non-null data; submitFeedback later
                // indexes this list.
                categories = it.data!!
            } else {
                showToast(it.msg)
            }
        })
        // Handles two kinds of results: a video result starts a thumbnail upload, and any other
        // result appends an entry to the strip.
        mViewModel.uploadImageResult.observe(this, {
            if (it.code == "00000") {
                val data = it.data!!
                // The loading dialog stays open here; it is dismissed only when the thumbnail's
                // own result arrives.
                if (data.type == "video") {
                    videoSrc = data.src
                    isVideoPending = true
                    val retriever = MediaMetadataRetriever()
                    // Reads from data.src with an empty header map, so the frame comes from the
                    // uploaded copy rather than the local file.
                    retriever.setDataSource(data.src, HashMap())
                    val bitmap = retriever.frameAtTime
                    retriever.release()

                    // Temporary directory for the extracted frame; the submit-success observer
                    // empties the same directory.
                    val path: String = if (Environment.getExternalStorageState()==
                        Environment.MEDIA_MOUNTED
                    ) {
                        "/sdcard/tempImage/"
                    } else {
                        requireContext().filesDir.absolutePath+"/tempImage/"
                    }
                    mViewModel.imagePath = saveBitmap(path,bitmap)
                    // This second upload re-enters the observer with a non-video type and lands in
                    // the else branch below.
                    mViewModel.uploadImage()
                } else {
                    dismissLoadingDialog()
                    val showImageBean = ShowImageBean()
                    showImageBean.url = data.src
                    // A pending flag means this image is the video's thumbnail, so the entry is
                    // marked as the video and the flag is reset for later images.
                    if (isVideoPending) {
                        isVideoPending = false
                        showImageBean.isVideo = true
                    }else {
                        showImageBean.isVideo = false
                    }
                    // Inserts before the sentinel: [A, sentinel] becomes [A, new, sentinel].
                    imageList.add(imageList.size - 1, showImageBean)
                    remainingSlots--
                    imageAdapter.setList(imageList)
                }
            } else {
                // isVideoUpload is still true during the thumbnail upload, so a failure of either
                // the video or its thumbnail re-allows video picking, while a failed image upload
                // leaves it unchanged.
                if (isVideoUpload) {
                    isVideoSelecting = false
                }
                isVideoPending = false
                dismissLoadingDialog()
                showToast(it.msg)
            }
        })
        mViewModel.submitResult.observe(this,{
            if (it.code == "00000") {
                dismissLoadingDialog()
                showToast("提交成功")



                // Same directory choice as the thumbnail save, so the saved frames are removed
                // here.
                val path: String = if (Environment.getExternalStorageState()== Environment.MEDIA_MOUNTED) {
                    "/sdcard/tempImage/"
                } else {
                    requireContext().filesDir.absolutePath+"/tempImage/"
                }
                val file = File(path)
                // listFiles returns null when the directory does not exist; the let then skips
                // cleanup, and only plain files are deleted, not subdirectories.
                val listFiles = file.listFiles()

                listFiles?.let { list->
                    for (i in list) {
                        if (i.isFile) {
                            File(i.path).delete()
                        }
                    }
                }



                // Leaves the form only after a successful submit; a failure keeps the entered text
                // and attachments.
                NavigationHelper.nav(this).popBackStack()
            } else {
                showToast(it.msg)
                dismissLoadingDialog()
            }
        })
    }

    /**
     * Routes picker results to cropping or a direct video upload, and cropped images to upload; a
     * UCrop error result is shown as a toast.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == DiamondConfig.requestCodeExtended) {
                val resultPhotoList = data.getParcelableArrayListExtra<Photo>(EasyPhotos.RESULT_PHOTOS)
                for (i in resultPhotoList) {
                    // No video attached yet: images go to cropping, and any other file is treated
                    // as a video.
                    if (!isVideoSelecting) {
                        // The extension test is a case-insensitive substring match anywhere in the
                        // path, not only at its end.
                        if (i.path.contains(".jpg",true) || i.path.contains(".png",true) || i.path.contains(".bmp",true) ||
                            i.path.contains(".jpeg",true) || i.path.contains(".gif",true) || i.path.contains(".webp",true) ||
                            i.path.contains(".heic",true) || i.path.contains(".heif",true)) {
                            // Images are cropped first; the cropped output is uploaded in the
                            // UCrop.REQUEST_CROP branch.
                            startCrop(i.path,requireActivity(),requireContext(),this,4f,5f)
                        } else {
                            val f = File(i.path)
                            //计算文件大小
                            val size = f.length() / 1048576
                            if (size > 19) {
                                showToast("视频最大可上传20M")
                                // Returning skips the rest of the picked items as well.
                                return
                            }
                            isVideoUpload = true
                            // Set before uploading, so a second video is refused until this one is
                            // removed or its upload fails.
                            isVideoSelecting = true
                            showLoadingDialog()
                            mViewModel.imagePath = i.path
                            mViewModel.uploadImage()
                        }
                    } else {
                        if (i.path.contains(".jpg",true) || i.path.contains(".png",true) || i.path.contains(".bmp",true) ||
                            i.path.contains(".jpeg",true) || i.path.contains(".gif",true) || i.path.contains(".webp",true) ||
                            i.path.contains(".heic",true) || i.path.contains(".heif",true)) {
                            startCrop(i.path,requireActivity(),requireContext(),this,4f,5f)
                        } else {
                            // A video is already attached, so only images are accepted.
                            showToast("最多选择一条视频")
                        }
                    }
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                val resultUri = UCrop.getOutput(data)
                val path = getPathFromUri(requireContext(),resultUri)
                val f = File(path)
                //计算文件大小
                val size = f.length() / 1048576.0
                if (size > 5) {
                    showToast("图片最大可上传5M")
                    return
                }
                // Marks the upload as an image, so a failure does not reset isVideoSelecting.
                isVideoUpload = false
                showLoadingDialog()
                mViewModel.imagePath = path
                mViewModel.uploadImage()
            }
        } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
            showToast("${UCrop.getError(data)}")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
