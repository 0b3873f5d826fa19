/*
 * Draws a speech-bubble tip: a body bitmap with bold white text and an arrow bitmap below it,
 * pointing at one of tipCount equal-width slots across the view. setContent supplies the text,
 * slot index and count, and onMeasure stores the width in tipWidth. onDraw then runs layoutTips to
 * turn these into the arrow and body x positions before drawing.
 */
package com.welvario.app.view

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.View

import com.welvario.app.R

import app.util.ScreenUtils

import kotlin.jvm.JvmOverloads

class BubbleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    companion object{
        const val TAG = "BubbleView"
    }

    /**
     * Measured view width, split into equal slots by layoutTips.
     */
    private var tipWidth = 0f

    // 第几个tip
    private var tipIndex = 0
    // 一共有几个tip
    private var tipCount = 0

    private var tipTextX = 0f
    private var tipTextY = 0f
    private var tipTextContent = ""

    private val tipTextRegion = Rect()

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
        typeface = Typeface.DEFAULT_BOLD

    }
    /**
     * Bitmap sizes in pixels; reading any of them decodes its bitmap on first use.
     */
    private val tipBodyWidth by lazy {
        tipBodyBitmap.width
    }
    private val tipBodyHeight by lazy {
        tipBodyBitmap.height
    }
    private val tipArrowWidth by lazy {
        tipArrowBitmap.width
    }
    private val tipArrowHeight by lazy {
        tipArrowBitmap.height
    }

    private val tipBodyBitmap by lazy {
        BitmapFactory.decodeResource(resources, R.mipmap.icon_tip_body)
    }

    private val tipArrowBitmap by lazy {
        BitmapFactory.decodeResource(resources, R.mipmap.icon_tip_arrow)
    }


    /**
     * Centers the arrow on slot tipIndex and centers the body over it, pinning the first or last
     * body to the view edge when half a slot is narrower than half the body. Example: tipWidth
     * 300, tipCount 3, arrow 20, body 80 gives slot 100, arrowX 140 and bodyX 110 for index 1. The
     * when tests 0 before tipCount - 1, so a single tip uses the left rule.
     */
    private fun layoutTips() {
        val tipBlockWidth = tipWidth/tipCount
        arrowX = if (tipIndex==0) (tipBlockWidth/2-tipArrowWidth/2)
        else tipBlockWidth*tipIndex+tipBlockWidth/2-tipArrowWidth/2

        bodyX = when (tipIndex) {
            0 -> {
                val x = tipBlockWidth / 2
                if (x < tipBodyWidth / 2) 0f
                else x - tipBodyWidth / 2
            }
            tipCount - 1 -> {
                val x = tipBlockWidth / 2
                if (x < tipBodyWidth / 2) tipWidth - tipBodyWidth
                else tipWidth - (tipBlockWidth / 2) - tipBodyWidth / 2
            }
            else -> {
                tipBlockWidth*tipIndex +tipBlockWidth/2-tipBodyWidth/2
            }
        }

        Log.d(TAG, "$tipIndex ," +
                "$tipCount ," +
                "${arrowX} , " +
                "${bodyX}")
    }

    /**
     * Baseline sits at the text's bound height plus 18dp; x centers the text across the body width
     * less 4dp, with integer division.
     */
    private fun drawText(canvas: Canvas) {
        mPaint.textSize = ScreenUtils.dp2px(context,15).toFloat()
        mPaint.getTextBounds(tipTextContent, 0, tipTextContent.length, tipTextRegion)
        tipTextY = (tipTextRegion.height()+ScreenUtils.dp2px(context,18)).toFloat()
        val offset  = (tipBodyWidth-tipTextRegion.width()- ScreenUtils.dp2px(context,4))/2
        tipTextX = bodyX+offset
        canvas.drawText(tipTextContent, tipTextX, tipTextY, mPaint)
    }

    /**
     * EXACTLY keeps the spec size, AT_MOST caps it at defaultHeight, and UNSPECIFIED uses
     * defaultHeight.
     */
    private fun measureHeight(spec:Int):Int {
        val mode = MeasureSpec.getMode(spec)
        var height = MeasureSpec.getSize(spec)

        Log.d(TAG, "measureHeight mode:$mode size:$height defaultHeight:$defaultHeight")
        if ( mode != MeasureSpec.EXACTLY) {
            if (mode == MeasureSpec.AT_MOST) {//wrap_content
                height = height.coerceAtMost(defaultHeight)
            } else {
                height = defaultHeight
            }
        }

        return height
    }


    /**
     * Same rule with defaultWidth: an AT_MOST spec of 400px with 28dp at 3x density (84px) gives
     * 84.
     */
    private fun measureWidth(spec:Int):Int {
        val mode = MeasureSpec.getMode(spec)
        var width = MeasureSpec.getSize(spec)
        Log.d(TAG, "measureWidth mode:$mode size:$width defaultWidth:$defaultWidth")
        if (mode != MeasureSpec.EXACTLY) {

            if (mode == MeasureSpec.AT_MOST) {//wrap_content
                width = width.coerceAtMost(defaultWidth)
            } else {
                width = defaultWidth
            }

        }
        return width
    }

    /**
     * Stores values only; the next onDraw recomputes positions from them.
     */
    fun setContent(content: String, idx:Int, tipCount: Int){
        this.tipTextContent = content
        this.tipIndex = idx
        this.tipCount = tipCount
    }


    private var defaultWidth = 0
    private var defaultHeight = 0

    /**
     * Must follow the lazy bitmap properties, since reading tipBodyHeight here decodes both
     * bitmaps during construction.
     */
    init {
        defaultWidth = ScreenUtils.floatDp2px(context,28f)
        defaultHeight = tipBodyHeight+ tipArrowHeight
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        layoutTips()

        // A negative arrow position, such as an arrow wider than its slot, skips drawing entirely.
        if (arrowX < 0) {
            Log.d(TAG, "no rendering...")
            return
        }

        canvas?.run {

            // The body is drawn before the text so the text lands on top; the arrow hangs directly
            // below the body.
            drawBitmap(tipBodyBitmap, bodyX, 0f, mPaint)

            drawText(this)

            drawBitmap(tipArrowBitmap, arrowX, tipBodyHeight.toFloat(), mPaint)


        }

    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measureWidth(widthMeasureSpec).let {
            tipWidth = it.toFloat()
            setMeasuredDimension(it, measureHeight(heightMeasureSpec))
        }

    }

    /**
     * 横坐标
     */
    private var arrowX = 0f

    /**
     * 横坐标
     */
    private var bodyX = 0f
}
