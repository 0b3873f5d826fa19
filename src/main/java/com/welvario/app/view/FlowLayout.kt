/*
 * Wraps children left to right into rows, starting a new row when the next child plus margins
 * would pass the available width. onMeasure sums row heights and takes the widest row, and
 * onLayout repeats the wrapping to build rows and rowHeights and place each child. addText and
 * addTexts create styled TextViews whose clicks report their position in texts.
 */
package com.welvario.app.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.welvario.app.R

import app.util.ScreenUtils

class FlowLayout : ViewGroup {
    /**
     * Rebuilt on every onLayout; each entry pairs with the same index in rowHeights.
     */
    private val rows = ArrayList<MutableList<View>>()
    private val rowHeights = ArrayList<Int>()
    lateinit var onItemClickListener: OnItemClickListener
    /**
     * Labels in add order; click handlers look positions up here.
     */
    private var texts = ArrayList<String>()

    constructor(context: Context?):this(context, null)


    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0){

    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle){

    }

    /**
     * Only the one-argument addView gets these fixed 4dp margins; generateLayoutParams gives XML
     * children MarginLayoutParams, since both passes cast every child's params to that type.
     */
    override fun addView(child: View?) {
        super.addView(child, MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(ScreenUtils.dp2px(context,4), ScreenUtils.dp2px(context,4),
                    ScreenUtils.dp2px(context,4),  ScreenUtils.dp2px(context,4))
        })
    }


    /**
     * The label is recorded in texts before its view is added. Clicks do nothing until
     * onItemClickListener is set, and indexOf returns the first match, so duplicate labels all
     * report the first one's position.
     */
    fun addText(text: String){
        texts.add(text)
        TextView(context).apply {
            setBackgroundColor(context.resources.getColor(R.color.cl_f5))
            textSize = 13f
            setPadding(ScreenUtils.dp2px(context,8), ScreenUtils.dp2px(context,8),
                    ScreenUtils.dp2px(context,8), ScreenUtils.dp2px(context,8))
            setTextColor(context.resources.getColor(R.color.cl_1c))

        }.apply {
            this.text = text
            setOnClickListener {
                if(this@FlowLayout::onItemClickListener.isInitialized){
                    onItemClickListener.onItemClick(texts.indexOf(text),text)
                }
            }



        }.also {
            addView(it)
        }
    }
    fun addTexts(texts: ArrayList<String>){
        this.texts.addAll(texts)
        texts.forEach { text->
            TextView(context).apply {
                setBackgroundColor(context.resources.getColor(R.color.cl_f5))
                textSize = 13f
                setPadding(ScreenUtils.dp2px(context,8), ScreenUtils.dp2px(context,8),
                        ScreenUtils.dp2px(context,8), ScreenUtils.dp2px(context,8))
                setTextColor(context.resources.getColor(R.color.cl_1c))
            }.apply {
                this.text = text
                setOnClickListener {
                    if(this@FlowLayout::onItemClickListener.isInitialized){
                        onItemClickListener.onItemClick(this@FlowLayout.texts.indexOf(text),text)
                    }
                }
            }.also{
                addView(it)
            }
        }

    }
    override fun generateLayoutParams(attributeSet: AttributeSet?): LayoutParams {
        return MarginLayoutParams(context, attributeSet)
    }

    /**
     * The first pass groups children into rows with the same overflow test as onMeasure but
     * against the laid-out width; the second places each child at its left and top margins within
     * its row. Example: width 300 and three children each 120 wide with margins: 120 and 240 fit,
     * 360 exceeds 300, so the rows hold two and one.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        rows.clear()
        rowHeights.clear()
        val width = width
        var rowWidth = 0
        var rowHeight = 0
        var rowViews: MutableList<View> = ArrayList()
        val cCount = childCount
        for (k in 0 until cCount) {
            val child = getChildAt(k)
            val childLp = child.layoutParams as MarginLayoutParams
            val cWidth = child.measuredWidth
            val cHeight = child.measuredHeight
            if (rowWidth + cWidth + childLp.leftMargin + childLp.rightMargin > width) {
                rowHeights.add(rowHeight)
                rows.add(rowViews)
                rowHeight = childLp.topMargin + cHeight + childLp.bottomMargin
                rowWidth = 0
                rowViews = ArrayList()
            }
            rowWidth += cWidth + childLp.leftMargin + childLp.rightMargin
            rowHeight = Math.max(rowHeight, cHeight + childLp.topMargin + childLp.bottomMargin)
            rowViews.add(child)
        }
        // The last row is never closed inside the loop, so it is added here.
        rowHeights.add(rowHeight)
        rows.add(rowViews)
        var top = 0
        var left = 0
        val rowCount = rows.size
        for (j in 0 until rowCount) {
            rowViews = rows[j]
            rowHeight = rowHeights[j]
            val viewNum = rowViews.size
            left = 0
            for (k in 0 until viewNum) {
                val child = rowViews[k]
                if (child.visibility == GONE) {
                    continue
                }
                val lp = child.layoutParams as MarginLayoutParams
                val lc = left + lp.leftMargin
                val tc = top + lp.topMargin
                val rc = lc + child.measuredWidth
                val bc = tc + child.measuredHeight
                child.layout(lc, tc, rc, bc)
                left += child.measuredWidth + lp.leftMargin + lp.rightMargin
            }
            top += rowHeight
        }
    }

    /**
     * Measures each child with the parent's specs, then adds a row's width and height to the
     * totals when the row wraps or the last child is reached. With no children both totals stay 0.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var widthMeasureSpec = widthMeasureSpec
        var heightMeasureSpec = heightMeasureSpec
        var width = 0
        var height = 0
        var rowWidth = 0
        var rowHeight = 0
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val cCount = childCount
        for (i in 0 until cCount) {
            val child = getChildAt(i)
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            val lp = child.layoutParams as MarginLayoutParams
            val childWidth = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val childHeight = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // A child that would overflow closes the current row and begins the next.
            if (rowWidth + childWidth > widthSize) {
                width = Math.max(width, rowWidth)
                rowWidth = childWidth
                height += rowHeight
                rowHeight = childHeight
            } else {
                rowWidth += childWidth
                rowHeight = Math.max(rowHeight, childHeight)
            }
            if (i == cCount - 1) {
                width = Math.max(width, rowWidth)
                height += rowHeight
            }
        }
        // EXACTLY keeps the given size; otherwise the content size is used, which can exceed an
        // AT_MOST limit when one child is wider than it.
        widthMeasureSpec = if (widthMode == MeasureSpec.EXACTLY) widthSize else width
        heightMeasureSpec = if (heightMode == MeasureSpec.EXACTLY) heightSize else height
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Keeps texts in step with the children so click positions restart from zero.
     */
    override fun removeAllViews() {
        super.removeAllViews()
        texts.clear()
    }

    interface OnItemClickListener{
        fun onItemClick(position: Int,value: String)
    }

}
