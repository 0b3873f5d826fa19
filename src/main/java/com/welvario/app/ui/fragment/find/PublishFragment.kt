/*
 * Builds a post from text, up to five images or a single video, and an optional linked design
 * plan, then submits it through the view model. Picked images go through a 4:5 crop before upload,
 * and videos are uploaded directly. A successful video upload starts a second upload of a frame
 * grabbed from it, and the isNeedToUploadVideo flag marks that next image result as the video's
 * thumbnail. Upload results are inserted into the images list just before its trailing placeholder
 * entry, and the publish button joins their URLs into the view model's fields before submitting. A
 * linked plan arrives over EventBus, possibly while the view is gone, so it is stored and replayed
 * in initView. Back presses are routed from MainActivity to a confirmation dialog.
 */
package com.welvario.app.ui.fragment.find

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.impl.ConfirmPopupView
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.lxj.xpopup.interfaces.XPopupCallback
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.base.BaseResultData
import com.welvario.app.bean.CustomizationBean
import com.welvario.app.bean.ShowImageBean
import com.welvario.app.bean.UploadImageBean
import com.welvario.app.callback.OnBackClickListener
import com.welvario.app.ui.activity.MainActivity
import com.welvario.app.ui.adapter.FeedbackImageAdapter
import com.welvario.app.view.BottomMenuFragment
import com.yalantis.ucrop.UCrop

import app.util.NavigationHelper
import app.util.observeFresh
import app.util.PhotoFileHelper
import app.util.getPathFromUri
import app.util.saveBitmap
import app.util.startCrop
import app.diamond.DiamondViewModel
import app.community.viewmodel.CommunityViewModel

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import java.io.File
import java.util.ArrayList
import java.util.LinkedList

import org.greenrobot.eventbus.ThreadMode
import app.config.DiamondConfig

class PublishFragment : BaseFragment<CommunityViewModel>(), OnBackClickListener {

    /**
     * Picker menu labels: position 0 opens the camera and any other position opens the album.
     */
    private var menuItems = arrayListOf(
        "拍摄",
        "从手机相册选择"
    )

    /**
     * Entries shown in the horizontal strip; the last entry is the placeholder with url "1" that
     * opens the picker, and uploaded items are inserted before it.
     */
    private val images = LinkedList<ShowImageBean>()
    /**
     * Lowered by one for each uploaded item added and raised by one for each item removed,
     * starting from 5.
     */
    private var count = 5 //剩余可选数量

    /**
     * Set once a video has been picked; while it is true, later non-image picks are refused. It is
     * cleared when the video item is removed or a video upload fails.
     */
    private var isSelectVideo = false   //是否选择视频
    /**
     * Tells the upload failure branch whether the latest pick was a video; it is set on a video
     * pick and cleared only when a cropped image upload starts.
     */
    private var isVideo = false //是否为视频
    /**
     * Set when the video upload succeeds and its thumbnail upload starts, so the next image result
     * is stored as the video's thumbnail and the flag is cleared.
     */
    private var isNeedToUploadVideo: Boolean = false

    private lateinit var imageAdapter: FeedbackImageAdapter

    /**
     * Reassigned on each showConfirmDialog call; the onCreated callback reads it to style the
     * buttons.
     */
    private lateinit var permissionPop: ConfirmPopupView

    /**
     * Set together with customizationBean in onGetMessage; publishing sends the plan id only while
     * this is true.
     */
    private var isHasRelevance: Boolean = false
    private var customizationBean: CustomizationBean? = null

    /**
     * Time of the last accepted picker-menu open, used for a 500 ms debounce.
     */
    private var mLastClickTime: Long = 0


    override fun layoutId(): Int {
        return R.layout.fragment_publish
    }

    /**
     * 重置关联数据
     */
    private fun resetRelevance() {
        // Hides the plan card and shows the add button again; customizationBean is kept, but
        // publishing ignores it once the flag is false.
        requireView().findViewById<LinearLayout>(R.id.cl_relevance_result).visibility =
            View.GONE
        requireView().findViewById<ImageView>(R.id.iv_relevance).visibility =
            View.VISIBLE
        this.isHasRelevance = false

    }

    private fun addTextWatchers() {
        // Both watchers only rewrite the counter labels, as length over 50 for the title and over
        // 400 for the content; nothing here stops longer input.
        requireView().findViewById<EditText>(R.id.et_title).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable) {
                    requireView().findViewById<TextView>(R.id.tv_title_num).text =
                        "${s.length}/50"
                }
            })
        requireView().findViewById<EditText>(R.id.et_content).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable) {
                    requireView().findViewById<TextView>(R.id.tv_content_num).text =
                        "${s.length}/400"
                }
            })
    }


    /**
     *显示拍摄和相册选项
     */
    private fun showPickerMenu(menuItems: ArrayList<String>) {
        val nowTime = System.currentTimeMillis()
        // Example: a tap at 1000 ms opens the menu, a tap at 1300 is ignored because 1300 < 1500,
        // and a tap at 1500 opens it again.
        if (nowTime >= mLastClickTime + 500L) {
            mLastClickTime = nowTime
            BottomMenuFragment(activity)
                .setMenuItems(menuItems)
                .setOnMenuItemClickListener(object : BottomMenuFragment.MenuItemClickListener {
                    override fun onMenuItemClick(textView: TextView?, position: Int) {
                        if (position != 0) {
                            // Album pick: one item per pick, with videos and GIFs allowed; the
                            // result comes back in onActivityResult under requestCodeExtended.
                            EasyPhotos.createAlbum(this@PublishFragment, true, PhotoFileHelper)
                                .setFileProviderAuthority("com.theia.fileprovider")
                                .setCount(1)
                                .setVideo(true)
                                .setGif(true)
                                .start(DiamondConfig.requestCodeExtended)
                        }else{
                            EasyPhotos.createCamera(this@PublishFragment)
                                .setFileProviderAuthority("com.theia.fileprovider")
                                .start(DiamondConfig.requestCodeExtended)
                        }
                    }

                }).showMenu()
        }
    }

    /**
     * 显示确认弹窗
     */
    private fun showConfirmDialog(title: String, content: String, otherPage: Boolean) {
        // otherPage true means the confirm button only unlinks the design plan; false means it
        // leaves the page by popping the back stack.
        permissionPop = XPopup.Builder(context)
            .setPopupCallback(object : XPopupCallback {
                override fun onShow(popupView: BasePopupView) {

                }

                override fun onDismiss(popupView: BasePopupView) {

                }

                override fun beforeShow(popupView: BasePopupView) {

                }

                // By the time this runs, permissionPop already holds the popup returned by the
                // builder, because creation happens on show() below.
                override fun onCreated(pv: BasePopupView) {
                    permissionPop.getCancelTextView()
                        .setTextColor(Color.parseColor("#999999"))
                    permissionPop.getConfirmTextView()
                        .setTextColor(Color.parseColor("#333333"))
                    permissionPop.getTitleTextView().paint.isFakeBoldText = true
                    permissionPop.getConfirmTextView().paint.isFakeBoldText = true
                }

                override fun onBackPressed(popupView: BasePopupView): Boolean {
                    return true
                }
            })
            .asConfirm(title, content, "取消", "确定", object : OnConfirmListener {
                override fun onConfirm() {
                    //重置关联数据
                    if (otherPage)
                        resetRelevance()
                    else
                        NavigationHelper.findNavController(this@PublishFragment).popBackStack()
                }
            }, null, false)
        permissionPop.show()
    }

    /**
     * Runs on each view creation. The isRegistered check keeps EventBus from being registered
     * twice, since the fragment stays registered until onDestroy.
     */
    override fun initView(rootView: View) {
        //注册EventBus
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        //设置文案限制数量监听
        addTextWatchers()
        //设置上传图片
        initPhotoList(rootView)
        // Replays a plan that onGetMessage stored while the view was gone; isHasRelevance is only
        // set alongside customizationBean.
        if (isHasRelevance) onGetMessage(customizationBean!!)

        //上传文件结果
        // The view comes back after the plan picker: it hears only the results that come after.
        mViewModel.uploadImageResult.observeFresh(
            viewLifecycleOwner,
            Observer<BaseResultData<UploadImageBean>> { result ->
                if (result.code == "00000") {
                    val data = result.data!!
                    // A video result triggers a second upload of a thumbnail; that second result
                    // comes back through this same observer and takes the image branch.
                    if (data.type == "video") {
                        //视频，上传缩略图。注：视频只能选一个，不需要循环存temp
                        videoUrl = data.src
                        isNeedToUploadVideo = true
                        //获取视频某一帧作为视频视频缩略图
                        val retriever = MediaMetadataRetriever()
                        // Reads the uploaded video from the returned src with empty headers;
                        // frameAtTime takes the retriever's default frame.
                        retriever.setDataSource(data.src, HashMap())
                        val bitmap: Bitmap = retriever.frameAtTime
                        retriever.release()
                        //本地保存视频截取图
                        val filePath = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                            "/sdcard/tempImage/"
                        } else {
                            // Without mounted external storage, the thumbnail goes into the app's
                            // files directory; publish success later clears the same folder.
                            requireContext().filesDir.absolutePath + "/tempImage/"
                        }
                        (mViewModel as DiamondViewModel).apply {
                            // Saves the frame to disk and uploads it as an image; the loading
                            // dialog stays open until that result arrives.
                            this.imagePath = saveBitmap(filePath, bitmap)
                            //上传视频缩略图
                            uploadImage()
                        }

                    } else {
                        //关闭loading
                        dismissLoadingDialog()
                        //图片
                        val bean = ShowImageBean()
                        bean.url = data.src
                        // Consumes the flag so that only the thumbnail result is marked as video.
                        // The publish click then sends that URL as videoThumb rather than among
                        // the image URLs.
                        if (isNeedToUploadVideo) {
                            isNeedToUploadVideo = false
                            bean.isVideo = true
                        } else {
                            bean.isVideo = false
                        }
                        //最后一项是选择图片
                        images.add(images.size - 1, bean)
                        // Example: with four media items plus the placeholder, the new item
                        // becomes index 4 and the placeholder moves to index 5.
                        count -= 1
                        imageAdapter.setList(images)
                    }
                } else {
                    //判断是否为视频
                    if (isVideo) {
                        // This also runs when a thumbnail upload fails, because isVideo stays true
                        // from the video pick, so the whole video is dropped.
                        isSelectVideo = false
                        isNeedToUploadVideo = false
                        videoUrl = ""
                    }
                    //关闭loading
                    dismissLoadingDialog()
                    showToast(result.msg)
                }

            })
        //发布结果
        mViewModel.messageResult.observeFresh(viewLifecycleOwner, Observer<BaseResultData<String>> { result ->
            if (result.code == "00000") {
                // Publish succeeded: the temporary thumbnail folder is emptied and the page
                // closes.
                dismissLoadingDialog()
                showToast("发布成功，待审核通过")
                //删除缓存文件夹内容
                val filePath = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                    "/sdcard/tempImage/"
                } else {
                    requireContext().filesDir.absolutePath + "/tempImage/"
                }
                val file = File(filePath)
                // listFiles returns null when the folder does not exist, and then nothing is
                // deleted; subfolders are left in place.
                val files: Array<File>? = file.listFiles()
                if (files != null) {
                    for (childFile in files) {
                        if (childFile.isFile) {
                            childFile.delete()
                        }
                    }
                }
                NavigationHelper.findNavController(this@PublishFragment).popBackStack()
            } else {
                showToast(result.msg)
                dismissLoadingDialog()
            }
        })
    }

    /**
     * Rebuilt from scratch on each publish tap.
     */
    private var imageUrls = ""
    /**
     * Uploaded video URL, set by the video upload result and cleared when the video fails or is
     * removed.
     */
    private var videoUrl = ""
    /**
     * The images list lives on the fragment, so on view recreation the existing entries, including
     * the placeholder, are reused with a new adapter.
     */
    private fun initPhotoList(rootView: View) {
        //处理RecyclerView
        if (images.size < 1) {
            //添加选择图片的占位项
            val image = ShowImageBean()
            // "1" is the placeholder marker; the publish loop skips entries with this url.
            image.url = "1"
            image.isVideo = false
            images.add(image)
        }
        rootView.findViewById<RecyclerView>(R.id.rv_publish_photo).apply {
            layoutManager = LinearLayoutManager(this@PublishFragment.context, LinearLayoutManager.HORIZONTAL, false)
            imageAdapter = FeedbackImageAdapter(R.layout.feedback_photo_item)
            //图片框可以不刷新
            imageAdapter.setHasStableIds(true)
            imageAdapter.setList(images)
            adapter = imageAdapter
            //item的点击事件用于拍照和从相册获取
            imageAdapter.setOnItemClickListener { _, _, position ->
                if (position == images.size - 1) {
                    // Six entries means five media items plus the placeholder, which is the limit.
                    if (images.size == 6) {
                        showToast("最多只能选择5张图片或视频")
                    } else {
                        showPickerMenu(menuItems)
                    }
                }
            }
            //关闭按钮
            imageAdapter.setOnItemChildClickListener { _, view, position ->
                if (view.id == R.id.iv_feedback_close) {
                    //如果是视频，重置一下参数。视频只能选择一个
                    if (images[position].isVideo) {
                        // Only one video is allowed, so removing it clears the video state and a
                        // new video can be picked.
                        isSelectVideo = false
                        videoUrl = ""
                    }
                    images.removeAt(position)
                    count += 1
                    imageAdapter.setList(images)
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.iv_relevance).setOnClickListener {
            // Opens the plan picker; its choice comes back through EventBus to onGetMessage.
            val navController = NavigationHelper.findNavController(this)
            val bundle = Bundle()
            bundle.putBoolean("isEnterDetail", false)
            bundle.putInt("type", 0)
            NavigationHelper.navigate(navController, R.id.action_to_CustomizationFragment, bundle)
        }

        requireView().findViewById<ImageView>(R.id.iv_garbage).setOnClickListener {
            showConfirmDialog("是否删除设计方案？", "", true)
        }

        // Checks run in order: the content must be non-blank, then at least one image or a video
        // must have been uploaded.
        requireView().findViewById<TextView>(R.id.tv_publish).setOnClickListener {
            //检验内容是否输入
            val ds = requireView().findViewById<EditText>(R.id.et_content).text.toString()
            val content = ds.trim()
            if (content == "") {
                showToast("请先输入分享内容")
                return@setOnClickListener
            }
            //拼接已上传图片的地址
            imageUrls = ""
            // Example: entries [a image, t video thumb, b image, placeholder "1"] give imageUrls
            // "a,b" and videoThumb t.
            images.forEach {
                if (it.url != "1") {
                    if (!it.isVideo) {
                        imageUrls = if (imageUrls == "") {
                            it.url
                        } else {
                            "${imageUrls},${it.url}"
                        }
                    }else{
                        //保存视频的缩略图
                        mViewModel.videoThumb = it.url
                    }
                }
            }
            // Sent even when empty; combined with imageUrls it decides whether anything was
            // uploaded.
            mViewModel.video = videoUrl
            if (imageUrls == "" && videoUrl == "") {
                showToast("请先上传图片或视频")
                return@setOnClickListener
            }
            //保存标题
            mViewModel.msgTitle = requireView().findViewById<EditText>(R.id.et_title).text.toString().trim()
            //保存内容
            mViewModel.msgContent = content
            //保存图片路径
            mViewModel.messageImg = imageUrls
            //保存关联数据
            if (isHasRelevance && customizationBean != null)
                // The plan id is only sent while a plan is linked.
                mViewModel.customizationId = customizationBean!!.id
            //显示loading
            showLoadingDialog()
            //提交发布
            mViewModel.submitMessage()
        }
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            //提示是否退出当前页面，不保存数据
            showConfirmDialog("是否退出当前页面？", "退出后当前编辑的口碑将被删除", false)
        }
    }

    /**
     * Picker results under requestCodeExtended either start a crop for images or upload a video
     * directly; crop results come back under UCrop.REQUEST_CROP and are uploaded as images.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == DiamondConfig.requestCodeExtended) {
                val resultPhotos = data.getParcelableArrayListExtra<Photo>("keyOfEasyPhotosResult")
                resultPhotos!!.forEach { photo ->
                    if (!isSelectVideo) {
                        // The type is decided by a case-insensitive search of the path for image
                        // extensions; any other path is treated as a video.
                        if (photo.path.contains(".jpg", true) || photo.path.contains(
                                ".png", true
                            ) || photo.path.contains(
                                ".bmp", true
                            ) || photo.path.contains(".jpeg", true) || photo.path.contains(
                                ".gif", true
                            ) || photo.path.contains(".webp", true) ||
                                photo.path.contains(".heic", true) || photo.path.contains(".heif", true)
                        ) {
                            //判断是图片时裁剪图片
                            startCrop(
                                photo.path,
                                requireActivity(),
                                this@PublishFragment.requireContext(),
                                this@PublishFragment,
                                4F,
                                5F
                            )
                        } else {
                            //视频要限制大小
                            if (File(photo.path).length() / (1024 * 1024) > 19) {
                                showToast("视频最大可上传20M")
                                return
                            }
                            //当前上传的是视频，最后需要保存缩略图
                            isSelectVideo = true
                            //标记当前上传的是视频
                            isVideo = true
                            //上传视频
                            showLoadingDialog()
                            (mViewModel as DiamondViewModel).apply {
                                this.imagePath = photo.path
                                uploadImage()
                            }
                        }

                    } else {
                        // After a video has been chosen, images are still cropped and uploaded,
                        // but another video is refused.
                        if (photo.path.contains(".jpg", true) || photo.path.contains(
                                ".png", true
                            ) || photo.path.contains(
                                ".bmp", true
                            ) || photo.path.contains(".jpeg", true) || photo.path.contains(
                                ".gif", true
                            ) || photo.path.contains(".webp", true) ||
                                photo.path.contains(".heic", true) || photo.path.contains(".heif", true)
                        ) {
                            //判断是图片时裁剪图片
                            startCrop(
                                photo.path,
                                requireActivity(),
                                this@PublishFragment.requireContext(),
                                this@PublishFragment,
                                4F,
                                5F
                            )
                        } else {
                            showToast("最多选择一条视频")
                        }
                    }

                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                //裁剪完成后返回的路径
                val resultUri = UCrop.getOutput(data)
                // Resolves the cropped output Uri to a file path for the size check and the
                // upload.
                val imagePath = getPathFromUri(requireContext(), resultUri)
                // Measured in MiB with the fraction kept, so anything over 5 MiB is refused.
                if (File(imagePath).length() / (1024.0 * 1024) > 5) {
                    showToast("图片最大可上传5M")
                    return
                }
                // Clears isVideo so that a failure of this upload leaves the existing video state
                // alone.
                isVideo = false //当前上传的是图片，最后不需要保存缩略图
                showLoadingDialog() //上传图片必须要loading
                (mViewModel as DiamondViewModel).apply {
                    this.imagePath = imagePath
                    uploadImage()
                }
            }
        } else if (resultCode == UCrop.RESULT_ERROR && data != null) {
            // Crop failures only show the error text.
            showToast(UCrop.getError(data).toString())
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Routes back presses from MainActivity to onBackClick while this fragment is attached;
        // onDetach undoes this.
        if (context is MainActivity) {
            context.apply {
                setOnBackClickListener(this@PublishFragment)
                setBackInterceptEnabled(true)
            }
        }
    }


    override fun onBackClick() {
        //提示是否退出当前页面，不保存数据
        showConfirmDialog("是否退出当前页面？", "退出后当前编辑的口碑将被删除", false)
    }


    /**
     * Unregistered here rather than with the view, so plan events still arrive while the view is
     * destroyed during plan selection.
     */
    override fun onDestroy() {
        super.onDestroy()
        //卸载EventBus注册的订阅
        EventBus.getDefault().unregister(this)
    }

    override fun onDetach() {
        super.onDetach()
        // Removes the back hook installed in onAttach so that MainActivity stops intercepting back
        // presses.
        if (activity is MainActivity) {
            (activity as MainActivity).setOnBackClickListener(null)
            (activity as MainActivity).setBackInterceptEnabled(false)
        }
    }


    /**
     * Delivered on the main thread. The state is stored before the view check, so initView can
     * show the plan later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetMessage(customizationBean: CustomizationBean) {
        isHasRelevance = true
        this.customizationBean = customizationBean
        // The plan picker answers while this view is gone; initView shows the plan when it is back.
        if (view == null) return
        requireView().findViewById<ImageView>(R.id.iv_relevance).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.cl_relevance_result).visibility =
            View.VISIBLE
        Glide.with(this)
            .load(customizationBean.mainImg)
            .into(requireView().findViewById<ImageView>(R.id.relevance_goods_icon))
        // Without a chosen diamond, the line reads "暂未选定钻石" instead of the diamond parameters.
        if (customizationBean.diamond != null) {
            customizationBean.diamond!!.apply {
                requireView().findViewById<TextView>(R.id.tv_diamond_param).text =
                    "钻石: $shapeName $weight" + "克拉 $color $clarity $cutGrade $polish $symmetry $fluorescenceIntensity"
            }
        } else {
            requireView().findViewById<TextView>(R.id.tv_diamond_param).text =
                "暂未选定钻石"
        }
        // Example: ringName "A" with metal "B" shows "戒托: A B", a null ringName shows only "B",
        // and a missing extJson leaves the metal empty.
        val metalName = if (customizationBean.extJson != null) customizationBean.extJson!!.metal else ""
        val ringName =
            if (customizationBean.ringName != null) "${customizationBean.ringName} $metalName" else metalName
        requireView().findViewById<TextView>(R.id.tv_pattern_param).text = "戒托: $ringName"
    }


}
