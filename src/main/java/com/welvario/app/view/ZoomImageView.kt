/*
 * Draws its bitmap through one Matrix that every change edits and then hands to the view through
 * apply(). setBitmap with fit sets the starting scale and position once the view has a size;
 * without fit the matrix is left as it was. Afterwards, when touch is enabled and an image is set,
 * one-finger drags add translations and pinches add scaling around the pinch focus.
 */
package com.welvario.app.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.doOnLayout

/**
 * The try-on canvas: a ring picture over the photo below it. With touch enabled the ring is moved
 * with one finger and scaled with two.
 */
class ZoomImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private val ringMatrix = Matrix()
    /**
     * Read when the fit runs, which may be after setBitmap returns if the view is not laid out
     * yet.
     */
    private var offsetX = 0
    private var offsetY = 0
    private var enable = false
    private var lastX = 0f
    private var lastY = 0f
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // scaleFactor is the change since the previous event, so posting it each time
            // compounds into the whole pinch.
            ringMatrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            apply()
            return true
        }
    })

    fun setup(context: Context?, @DrawableRes background: Int) {
        scaleType = ScaleType.MATRIX
        setBackgroundResource(background)
    }

    fun setOffset(x: Int, y: Int) {
        offsetX = x
        offsetY = y
    }

    fun setNeedPeripher(needPeripher: Boolean) {
    }

    fun setEnable(enable: Boolean) {
        this.enable = enable
    }

    /** Shows [bitmap]; [fit] scales it into the view, centred and moved by the offset. */
    fun setBitmap(bitmap: Bitmap, fit: Boolean) {
        setImageBitmap(bitmap)
        if (fit) doOnLayout {
            // e.g. a 1000×800 view and a 500×500 bitmap give scale min(2, 1.6) = 1.6, an 800×800
            // picture moved by (100, 0) plus the offset.
            val scale = minOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
            ringMatrix.setScale(scale, scale)
            ringMatrix.postTranslate((width - bitmap.width * scale) / 2 + offsetX, (height - bitmap.height * scale) / 2 + offsetY)
            apply()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!enable || drawable == null) return false
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // The position continues from the finger that stays: index 0 lifting keeps index
                // 1, otherwise index 0 is kept, so the next drag does not jump.
                val keep = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(keep)
                lastY = event.getY(keep)
            }
            MotionEvent.ACTION_MOVE -> if (event.pointerCount == 1 && !scaleDetector.isInProgress) {
                ringMatrix.postTranslate(event.x - lastX, event.y - lastY)
                apply()
                lastX = event.x
                lastY = event.y
            }
        }
        return true
    }

    private fun apply() {
        imageMatrix = ringMatrix
    }
}
