package app.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/** The path of the picture a file uri names (uCrop answers with one). */
fun getPathFromUri(context: Context, uri: Uri?): String = uri?.path ?: ""

/** Saves [bitmap] as a JPEG in the folder [path] (made when missing); answers the file's path. */
fun saveBitmap(path: String, bitmap: Bitmap): String {
    val file = File(File(path).apply { mkdirs() }, "IMG_${System.currentTimeMillis()}.jpg")
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return file.path
}
