/*
 * Draws a weight gauge: a bubble bitmap showing the weight and a "TC" label, an arrow bitmap under
 * it, and two rule bitmaps below, one at each side. The constructor decodes all four bitmaps
 * through their lazy sizes and derives the default size and the rules' y position from them.
 * setWeight checks the value, has updateTipLayout turn it into x positions for the arrow and
 * bubble, then calls invalidate. onMeasure sets the right rule's x from the measured width. onDraw
 * only reads the position fields that these two write.
 */
package com.welvario.app.view

import android.content.Context
import android.graphics.Bitmap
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

class WeightRuleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        const val TAG = "WeightRuleView"
        const val MIN_WEIGHT = 0f
        const val MAX_WEIGHT = 4f

        /**
         * Number of equal segments the left rule's width is split into when placing the arrow.
         */
        const val RULE_DIVISIONS = 16

        const val WEIGHT_STEP = 0.25f

    }

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
        typeface = Typeface.DEFAULT_BOLD
    }

    private var defaultWidth = 0
    private var defaultHeight = 0

    /**
     * Each bitmap is decoded on first access; the init block reads their sizes, so decoding
     * happens during construction.
     */
    private val tipBodyBitmap: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.mipmap.icon_tip_body) }
    private val tipArrowBitmap: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.mipmap.icon_tip_arrow) }
    private val leftRuleBitmap: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.mipmap.icon_left_rule) }
    private val rightRuleBitmap: Bitmap by lazy { BitmapFactory.decodeResource(resources, R.mipmap.icon_right_rule) }

    private val tipBodyWidth: Int by lazy { tipBodyBitmap.width }
    private val tipBodyHeight: Int by lazy { tipBodyBitmap.height }

    private val tipArrowWidth: Int by lazy { tipArrowBitmap.width }
    private val tipArrowHeight: Int by lazy { tipArrowBitmap.height }

    private val leftRuleWidth: Int by lazy { leftRuleBitmap.width }
    private val leftRuleHeight: Int by lazy { leftRuleBitmap.height }

    private val rightRuleWidth: Int by lazy { rightRuleBitmap.width }
    private val rightRuleHeight: Int by lazy { rightRuleBitmap.height }

    private var leftRuleX = 0f
    private var leftRuleY = 0f

    private var rightRuleX = 0f
    private var rightRuleY = 0f

    /**
     * Only logged; drawing does not read it.
     */
    private var ruleSpace = 0

    /**
     * Stays 0 until setWeight runs, so a fresh view draws the bubble and arrow at the left edge
     * with the text "0.0".
     */
    private var tipBodyX = 0f
    private var tipArrowX = 0f
    private var weight: Float = 0f
    private var weightTextX = 0f
    private var weightTextY = 0f
    private var tcTextX = 0f
    private var tcTextY = 0f
    /**
     * Reused by drawWeightText on every draw to hold the measured text bounds.
     */
    private var weightBounds = Rect()
    private var tcBounds = Rect()


    private fun measureWidth(widthMeasureSpec: Int): Int {
        val mode = MeasureSpec.getMode(widthMeasureSpec)

        val width: Int

        val specSize = MeasureSpec.getSize(widthMeasureSpec)

        Log.d(TAG, "measureWidth mode:$mode size:$specSize defaultWidth:$defaultWidth")

        width = if(mode == MeasureSpec.EXACTLY) {
            //精确值模式或匹配父窗体
            specSize
        } else if(mode == MeasureSpec.AT_MOST) {
            //此种模式下也就是wrap_content的模式。
            minOf(defaultWidth, specSize)
        } else {
            // UNSPECIFIED mode, which imposes no limit, so the bitmap-based default is used.
            defaultWidth
        }

        return width
    }

    private fun measureHeight(heightMeasureSpec: Int): Int {
        val mode = MeasureSpec.getMode(heightMeasureSpec)

        val height: Int

        val specSize = MeasureSpec.getSize(heightMeasureSpec)

        Log.d(TAG, "measureHeight mode:$mode size:$specSize defaultHeight:$defaultHeight")

        height = if(mode == MeasureSpec.EXACTLY) {
            //精确值模式或match_parent
            specSize
        } else if(mode == MeasureSpec.AT_MOST) {
            //wrap_content的模式
            minOf(defaultHeight, specSize)
        } else {
            // UNSPECIFIED mode falls back to the bitmap-based default height.
            defaultHeight
        }

        return height
    }

    init {
        // Default width is both rule widths plus a 28dp gap; default height is the taller rule
        // plus the bubble, the arrow and 30px.
        defaultWidth = leftRuleWidth + ScreenUtils.dp2px(context, 28f) + rightRuleWidth
        defaultHeight = maxOf(
            leftRuleHeight, rightRuleHeight
        ) + tipBodyHeight + tipArrowHeight + 30

        // Rules sit under the bubble and arrow with a 5sp gap; leftRuleX stays 0.
        leftRuleY = tipBodyHeight.toFloat() + tipArrowHeight + ScreenUtils.sp2px(context, 5).toFloat()
        rightRuleY = leftRuleY
    }

    /**
     * Recycles only the two rule bitmaps; the bubble and arrow bitmaps are kept.
     */
    fun recycleBitmaps() {
        leftRuleBitmap.recycle()
        rightRuleBitmap.recycle()
    }

    private fun updateTipLayout() {
        // 0~0.25 落在首段，0.25~2 按 7 等分落在中间区域，2~4 落在末段
        val arrowHalfWidth = (tipArrowWidth / 2).toFloat()
        // Example: leftRuleWidth 320 gives segPx 20. The middle step is (320 - 40) / 7 = 40, so
        // weight 1 maps to 20 + 3 × 40 = 140, and weight 2 maps to 300.
        val segPx = (leftRuleWidth * 1.0 / RULE_DIVISIONS).toFloat()
        val subH = ScreenUtils.dp2px(context, 1.5f)
        tipArrowX = if(weight <= 0.25f) {
            // The first segment maps 0..0.25 linearly onto 0..segPx. Near the left edge the arrow
            // is pinned to 0 instead of being centred.
            val arrowX = (weight / 0.25f) * segPx
            when {
                arrowX < arrowHalfWidth -> 0f
                else -> (arrowX - arrowHalfWidth - subH).coerceAtLeast(0f)
            }
        } else if(weight > 2f) {
            // Above 2, the last segment spans 2..4. With segPx 20, weight 4 maps to 300 + 20 = 320
            // minus the half arrow width.
            leftRuleWidth - segPx + (weight - 2f) / 2f * segPx -
                    if(weight >= 3) arrowHalfWidth else 0f
        } else {
            segPx + ((weight - 0.25f) / 0.25f) * ((leftRuleWidth -  2f * segPx) / 7) - arrowHalfWidth -
                    if(weight >= 1.25f) 0 else subH
        }
        // The bubble is centred on the arrow once the arrow passes half the bubble width. It is
        // clamped so its right edge stays within leftRuleWidth.
        if(tipArrowX > tipBodyWidth / 2) {
            tipBodyX = tipArrowX - tipBodyWidth / 2 + arrowHalfWidth

            if((tipBodyX + tipBodyWidth) > leftRuleWidth) {
                tipBodyX = (leftRuleWidth - tipBodyWidth).toFloat()
            }
        } else {
            tipBodyX = 0f
        }
    }

    fun setWeight(weight: Float) {
        // Both limits are inclusive, so 0 and 4 are accepted.
        if(weight > MAX_WEIGHT || weight < MIN_WEIGHT) {
            throw IllegalArgumentException("weight须大于0并且小于等于4")
        }

        this.weight = weight

        updateTipLayout()
        invalidate()
    }

    private fun drawWeightText(canvas: Canvas?) {
        // Text is measured at 24sp for the number and 10sp for "TC". The size is set again before
        // each drawText because the paint is shared.
        paint.textSize = ScreenUtils.sp2px(context, 24).toFloat()
        val weightText = weight.toString()
        paint.getTextBounds(weightText, 0, weightText.length, weightBounds)

        weightTextY = weightBounds.height().toFloat() + ScreenUtils.sp2px(context, 18).toFloat()

        paint.textSize = ScreenUtils.sp2px(context, 10).toFloat()
        paint.getTextBounds("TC", 0, 2, tcBounds)

        // Both baselines use the number's height, so "TC" sits on the same baseline as the number.
        tcTextY = weightBounds.height().toFloat() + ScreenUtils.sp2px(context, 18).toFloat()
        
        val weightTotalWidth = weightBounds.width() + tcBounds.width()

        val intervalSpace = ScreenUtils.sp2px(context, 4)
        // Centres the number, a 4sp gap and "TC" as one block inside the bubble width, offset by
        // the bubble's x.
        val startX = (tipBodyWidth - weightTotalWidth - intervalSpace) / 2

        weightTextX = tipBodyX + startX.toFloat()

        tcTextX = weightTextX + weightBounds.width() + intervalSpace
        paint.textSize = ScreenUtils.sp2px(context, 24).toFloat()
        canvas?.drawText(weightText, weightTextX, weightTextY, paint)
        paint.textSize = ScreenUtils.sp2px(context, 10).toFloat()
        canvas?.drawText("TC", tcTextX, tcTextY, paint)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // A negative arrow x skips all drawing, including the rules.
        if(tipArrowX < 0) {
            Log.d(TAG, "no rendering...")
            return
        }

        canvas?.run {
            // The text is drawn right after the bubble, so it lies on top of the bubble bitmap.
            drawBitmap(tipBodyBitmap, tipBodyX, 0f, paint)
            drawWeightText(this)
            drawBitmap(tipArrowBitmap, tipArrowX, tipBodyHeight.toFloat(), paint)
            drawBitmap(leftRuleBitmap, leftRuleX, leftRuleY, paint)
            drawBitmap(rightRuleBitmap, rightRuleX, rightRuleY, paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val measureWidth = measureWidth(widthMeasureSpec)

        val measureHeight = measureHeight(heightMeasureSpec)

        // Right-aligns the right rule within the measured width. Each measure pass updates it
        // before the next draw.
        rightRuleX = (measureWidth - rightRuleWidth).toFloat()

        ruleSpace = measureWidth - leftRuleWidth - rightRuleWidth

        Log.d(TAG, "rule space:$ruleSpace")

        setMeasuredDimension(measureWidth, measureHeight)

    }
}
