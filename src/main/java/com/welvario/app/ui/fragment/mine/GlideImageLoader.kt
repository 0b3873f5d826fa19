/*
 * Lets XPopup's viewer load images through Glide at original size and fetch the image file through
 * Glide's download cache.
 */
package com.welvario.app.ui.fragment.mine

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.lxj.xpopup.interfaces.XPopupImageLoader
import java.io.File

class GlideImageLoader : XPopupImageLoader {
    override fun loadImage(position: Int, url: Any, imageView: ImageView) {

        Glide.with(imageView).load(url).apply(
            RequestOptions()
                .override(Target.SIZE_ORIGINAL)
        ).into(imageView)

    }

    override fun getImageFile(context: Context, uri: Any): File? {
        var file :File?=null
        try {
            // Blocks until the download finishes; any exception is printed and null is returned.
            file = Glide.with(context).downloadOnly().load(uri).submit().get()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return file
    }
}
