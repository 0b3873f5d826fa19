package app.util

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.fragment.app.Fragment
import com.yalantis.ucrop.UCrop
import java.io.File

/**
 * Opens uCrop on the picture at [path] with the aspect ratio [ratioX]:[ratioY]; the cropped copy is
 * written to the cache and comes back to [fragment] under UCrop.REQUEST_CROP (UCrop.getOutput).
 */
fun startCrop(path: String, activity: Activity, context: Context, fragment: Fragment, ratioX: Float, ratioY: Float) {
    val output = File(context.cacheDir, "crop_${System.currentTimeMillis()}.jpg")
    UCrop.of(Uri.fromFile(File(path)), Uri.fromFile(output))
        .withAspectRatio(ratioX, ratioY)
        .start(activity, fragment)
}
