package app.util

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.os.Environment
import java.io.File
import java.io.FileOutputStream

/**
 * Saves a bitmap as a picture file and announces it to the media scanner.
 */
object ImageSaver {
    fun saveBitmap(context: Context, bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int, recycle: Boolean): File? {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        val ext = if (format == Bitmap.CompressFormat.PNG) "png" else "jpg"
        val file = File(dir, "IMG_${System.currentTimeMillis()}.$ext")
        FileOutputStream(file).use { bitmap.compress(format, quality, it) }
        if (recycle) bitmap.recycle()
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
        return file
    }
}
