/*
 * Shows a loading GIF taken from the stored diamond parameters, plays it once, and then moves on
 * to IntellectSixFragment, passing along the isSkip flag it received. initView starts a Glide GIF
 * load whose listener decides when to navigate. On success it reaches into Glide's GifDrawable
 * internals through reflection, sums every frame's delay and posts the navigation after that many
 * milliseconds. On failure it posts the navigation at once. While attached to MainActivity it
 * turns the activity's back interception on, and it turns it off again on detach.
 */
package com.welvario.app.ui.fragment.home

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import app.util.TheiaStorage
import app.util.NavigationHelper
import app.ui.bespeak.DiamondSearchViewModel
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.welvario.app.R
import com.welvario.app.base.BaseFragment
import com.welvario.app.ui.activity.MainActivity
import java.lang.reflect.InvocationTargetException

class IntellectLoadingFragment : BaseFragment<DiamondSearchViewModel>() {
    /**
     * Passed on unchanged to the next screen under the same key; it is true by default here and
     * also when the argument is missing.
     */
    var skip = true
    override fun layoutId(): Int {
        return R.layout.fragment_intellect_loading
    }

    override fun initView(rootView: View) {
        arguments?.let { it ->
            skip = it.getBoolean("isSkip",true) }
        // When no parameter data has been stored (IntellectOneFragment stores it after a
        // successful load), no GIF is loaded and this screen makes no navigation of its own.
        TheiaStorage.getDiamondParamData()?.let {
            Glide.with(this)
                .asGif()
                .load(it.loadingGif)
                .listener(object : RequestListener<GifDrawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<GifDrawable>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide handle the failure itself; navigation still
                        // goes ahead right away on failure.
                        requireView().findViewById<ImageView>(R.id.iv_bg).post {
                            // Posting to the image view runs the navigation from the view's
                            // message queue rather than inside the Glide callback; throttle is
                            // turned off here, while the success path uses the helper's default.
                            val navController = NavigationHelper.findNavController(this@IntellectLoadingFragment)
                            val bundle = Bundle()
                            bundle.putBoolean("isSkip",skip)
                            NavigationHelper.navigate(navController, R.id.action_to_IntellectSixFragment,bundle, throttle = false)
                        }
                        return false
                    }

                    override fun onResourceReady(
                        resource: GifDrawable,
                        model: Any,
                        target: Target<GifDrawable>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Follows GifDrawable.state, then its frameLoader, then that loader's
                        // gifDecoder through private fields, so that the decoder's getDelay(int)
                        // can be called for each frame.
                        var gifState: Any? = null
                        try {
                            val gifDrawableClass: Class<*> = GifDrawable::class.java
                            val gifStateField =
                                gifDrawableClass.getDeclaredField("state")
                            gifStateField.isAccessible = true
                            val gifStateClass =
                                Class.forName("com.bumptech.glide.load.resource.gif.GifDrawable\$GifState")
                            val gifFrameLoadField =
                                gifStateClass.getDeclaredField("frameLoader")
                            gifFrameLoadField.isAccessible = true
                            val gifFrameLoaderClass =
                                Class.forName("com.bumptech.glide.load.resource.gif.GifFrameLoader")
                            val gifDecoderField =
                                gifFrameLoaderClass.getDeclaredField("gifDecoder")
                            gifDecoderField.isAccessible = true
                            gifState = gifStateField[resource]
                            val frameLoader = gifFrameLoadField[gifState]
                            val gifDecoder = gifDecoderField[frameLoader]
                            val gifDecoderClass =
                                Class.forName("com.bumptech.glide.gifdecoder.GifDecoder")
                            val getDelayMethod = gifDecoderClass.getDeclaredMethod(
                                "getDelay",
                                Int::class.javaPrimitiveType
                            )
                            getDelayMethod.isAccessible = true
                            // Playing a single loop makes the GIF finish at about the moment the
                            // summed delay below runs out.
                            resource.setLoopCount(1)
                            val frameCount: Int = resource.getFrameCount()
                            // 计算动画时长
                            var duration = 0L
                            // Glide's decoder gives each frame delay in milliseconds; for example,
                            // three frames of 100, 100 and 200 give a 400 ms wait before
                            // navigating.
                            for (i in 0 until frameCount) {
                                val delay = getDelayMethod.invoke(gifDecoder, i) as Int
                                duration += delay
                            }
                            requireView().findViewById<ImageView>(R.id.iv_bg).postDelayed(object :Runnable{
                                override fun run() {
                                    val navController = NavigationHelper.findNavController(this@IntellectLoadingFragment)
                                    var bundle = Bundle()
                                    bundle.putBoolean("isSkip",skip)
                                    NavigationHelper.navigate(navController, R.id.action_to_IntellectSixFragment,bundle)
                                }
                            },duration)
                        } catch (e: NoSuchFieldException) {
                            e.printStackTrace()
                        } catch (e: ClassNotFoundException) {
                            e.printStackTrace()
                        } catch (e: IllegalAccessException) {
                            e.printStackTrace()
                        } catch (e: NoSuchMethodException) {
                            e.printStackTrace()
                        } catch (e: InvocationTargetException) {
                            e.printStackTrace()
                        }
                        return false
                    }
                })
                .into(requireView().findViewById<ImageView>(R.id.iv_bg))
        }
    }
    /**
     * Back interception is turned on only when the host is MainActivity, so any other host is left
     * alone; onDetach turns it off under the same check.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(context is MainActivity){
            context.setBackInterceptEnabled(true)
        }
    }
    override fun onDetach() {
        super.onDetach()
        if(activity is MainActivity){
            (activity as MainActivity).setBackInterceptEnabled(false)
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        try {
            // Glide's clearMemory must be called on the main thread, so it runs only when the
            // current looper is the main one; any exception is swallowed so teardown carries on.
            val looper: Looper? = Looper.myLooper()
            val uiLooper: Looper = Looper.getMainLooper()
            if (looper == uiLooper) Glide.get(requireContext()).clearMemory()
        } catch (e: Exception) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
