package app.util

import com.huantansheng.easyphotos.engine.ImageEngine

/**
 * The picture loader handed to EasyPhotos' album (EditInfoFragment passes getSavePath() as the
 * album's ImageEngine).
 */
object PhotoFileHelper : ImageEngine {
    fun getSavePath(): ImageEngine = this
}
