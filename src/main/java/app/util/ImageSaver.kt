package app.util

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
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

/** Saves [bitmap] as a JPEG in the folder [path] (made if missing) and returns the file's path. */
fun saveBitmap(path: String, bitmap: Bitmap): String {
    val file = File(path, "IMG_${System.currentTimeMillis()}.jpg")
    file.parentFile?.mkdirs()
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    return file.absolutePath
}

/** The file path behind [uri]: a file uri's own path, or the media store's for a content uri. */
fun getPathFromUri(context: Context, uri: Uri?): String {
    if (uri?.scheme == ContentResolver.SCHEME_CONTENT) {
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            if (it.moveToFirst()) return it.getString(0)
        }
    }
    return uri?.path ?: ""
}
