/*
 * A RecyclerView that lets the user drag one row sideways to reveal a hidden area, then settles
 * that row fully open or shut. dispatchTouchEvent keeps the last touch point in lastPos and, on
 * the first move past touch slop that is mostly horizontal, picks the row under the press point as
 * mSwipeTargetView. handleScroll then moves that row's content by the finger's x delta, clamped to
 * 0..scrollRange, where scrollRange is the width of the row's item_delete child. On release,
 * animateSwipe drives the shared scroller animator, and all touches are swallowed while animating
 * is true. A press outside an open row closes it, and requestLayout or detaching resets the open
 * row.
 */
package com.welvario.app.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.OvershootInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welvario.app.R
import java.util.HashMap

class SlideRecyclerView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null, defStyle: Int = 0) : RecyclerView(context!!, attrs, defStyle) {

    /**
     * Row being swiped or left open; null whenever every row is closed.
     */
    var mSwipeTargetView: View? = null
    /**
     * Ensures the direction test runs only once per gesture; cleared on each down.
     */
    var firstCheckMoved = false
    var scrollRange = 0
    /**
     * Set once a move travels past slop horizontally; it makes the following up event be consumed,
     * so the row gets no click.
     */
    var horScrolled = false
    /**
     * Set when a press closes another open row; onInterceptTouchEvent then keeps that gesture away
     * from the children.
     */
    var clickOtherItem = false

    private var animating = false
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Multiplier on the settle animation's duration.
     */
    var speed = 1
    /**
     * Goes false after a move past slop that found no swipe row, so the remaining moves reach
     * RecyclerView untouched until the next up.
     */
    var shouldCheckTouch = true


    var lastPos: FloatArray = floatArrayOf(0f, 0f)
    var scroller: ValueAnimator = ValueAnimator()
    var touchSlop = 0
    init {
        // The overshoot tension of 5 makes the row pass its target before settling, and
        // onAnimationEnd snaps it to the exact value.
        scroller.interpolator = OvershootInterpolator(5f)
        layoutManager = LinearLayoutManager(context)
        val conf = ViewConfiguration.get(context)
        touchSlop = conf.scaledTouchSlop
    }

    override fun setLayoutManager(layout: LayoutManager?) {
        // findSwipeTargetView casts the manager to LinearLayoutManager, so any other kind is
        // replaced.
        if (layout is LinearLayoutManager) super.setLayoutManager(layout) else super.setLayoutManager(LinearLayoutManager(context))
    }


    fun clearViewCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    /**
     * Results stay cached until clearViewCache is called. A null lookup is stored, but it is
     * searched again next time because get returns null.
     */
    fun findCachedView(idTempView: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!!.get(idTempView)
        if (view == null) {
            view = findViewById(idTempView)
            viewCache!!.put(idTempView, view)
        }
        return view
    }

    /**
     * Returns true for any non-null event, even with no row, so callers that return its result
     * consume the move. Example: scrollX 40, finger goes from x=300 to x=280, distance -20,
     * scrollTo 60, which clamps to 50 if scrollRange is 50.
     */
    private fun handleScroll(ev: MotionEvent?): Boolean {
        ev?.let {
            if (mSwipeTargetView != null) {
                if (isHorizontalSwipe(ev.x, ev.y)) {
                    val distance: Int = (ev.x - lastPos[0]).toInt()
                    var scrollTo = mSwipeTargetView!!.scrollX - distance
                    // keep the item between closed and fully opened
                    if (scrollTo >= scrollRange) {
                        scrollTo = scrollRange
                    } else if (scrollTo < 0) {
                        scrollTo = 0
                    }
                    mSwipeTargetView?.scrollTo(scrollTo, 0)
                }
                lastPos[0] = ev.x
                lastPos[1] = ev.y
            }
            return true
        }
        return false
    }


    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (animating) {
            return true
        }
        when (ev?.action) {
            1 -> {
                shouldCheckTouch = true
                if (mSwipeTargetView != null) {
                    animateSwipe(false)
                    // A horizontal drag ends here without passing the up event on, so no click
                    // fires.
                    if (horScrolled) {
                        horScrolled = false
                        return true
                    }
                    return super.dispatchTouchEvent(ev)
                }
                return super.dispatchTouchEvent(ev)
            }

            2 -> {
                if (shouldCheckTouch) {
                    ev?.let {
                        // Distance is measured from lastPos. With no row chosen, lastPos still
                        // holds the down point, so small moves add up until they pass slop.
                        if (Math.hypot(
                                (ev.x - lastPos[0]).toDouble(),
                                (ev.y - lastPos[1]).toDouble()
                            ) > this.touchSlop
                        ) {
                            if (!firstCheckMoved) {
                                // The row is looked up at the stored down point, not the current
                                // position.
                                if (isHorizontalSwipe(ev.x, ev.y) && mSwipeTargetView == null) {
                                    mSwipeTargetView = findSwipeTargetView(
                                        lastPos.get(0).toInt(),
                                        lastPos.get(1).toInt()
                                    )
                                }
                                firstCheckMoved = true
                            }
                            if (mSwipeTargetView != null) {
                                if ((Math.abs(ev.x - lastPos[0]) > touchSlop)) {
                                    horScrolled = true
                                }
                                return if (handleScroll(ev)) true else super.dispatchTouchEvent(
                                    ev
                                )
                            }
                            // The move is vertical or hit no row, so the gesture is left to normal
                            // RecyclerView scrolling.
                            lastPos[0] = ev.x
                            lastPos[1] = ev.y
                            shouldCheckTouch = false
                            return super.dispatchTouchEvent(ev)
                        } else {
                            // Moves under slop are consumed here and never reach RecyclerView.
                            return handleScroll(ev)
                        }
                    }
                    return super.dispatchTouchEvent(ev)
                }
                return super.dispatchTouchEvent(ev)
            }

            0 -> {
                clickOtherItem = false
                horScrolled = false
                firstCheckMoved = false
                ev?.let {
                    lastPos[0] = ev.x
                    lastPos[1] = ev.y
                    return if (mSwipeTargetView != null) {
                        val hitRect = Rect()
                        mSwipeTargetView!!.getHitRect(hitRect)
                        // A press outside the open row starts closing it.
                        if (!hitRect.contains(ev.x.toInt(), ev.y.toInt())) {
                            animateSwipe(true)
                            firstCheckMoved = false
                            shouldCheckTouch = true
                            clickOtherItem = true
                            super.dispatchTouchEvent(ev)
                        } else {
                            super.dispatchTouchEvent(ev)
                        }
                    } else super.dispatchTouchEvent(ev)
                }
                return super.dispatchTouchEvent(ev)
            }

            else -> return super.dispatchTouchEvent(ev)
        }
    }

    /**
     * True when the horizontal travel is more than twice the vertical. Example: dx 30, dy 10 gives
     * 20 < 30, true; dy 15 gives 30 < 30, false.
     */
    fun isHorizontalSwipe(x: Float, y: Float): Boolean {
        val absX = Math.abs(x - lastPos[0])
        return (Math.abs(y - lastPos[1])) * 2 < absX
    }

    /**
     * Picks the first visible child whose hit rect holds the point and takes scrollRange from its
     * item_delete width.
     */
    fun findSwipeTargetView(x: Int, y: Int): View? {
        var target: View? = null
        if ((layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() >= 0) {
            val count: Int = childCount
            val rect = Rect()
            var child: View?

            for (i in 0 until count) {
                child = getChildAt(i)
                if (child != null) {
                    if (child.visibility != View.VISIBLE) continue
                    child.getHitRect(rect)

                    if (rect.contains(x, y)) {
                        target = child
                        break
                    }
                }
            }

            if (target != null) {
                val front: View = target!!.findViewById<View>(R.id.item_delete)
                scrollRange = front.width
            }
        }

        return target
    }



    /**
     * mSwipeTargetView is cleared first, so the end listener fired by cancel only resets
     * animating.
     */
    override fun onDetachedFromWindow() {
        mSwipeTargetView = null
        scroller.cancel()
        scroller.removeAllUpdateListeners()
        scroller.removeAllListeners()
        super.onDetachedFromWindow()
    }

    override fun onInterceptTouchEvent(e: MotionEvent?): Boolean {
        return super.onInterceptTouchEvent(e) || clickOtherItem
    }

    /**
     * Any layout request snaps the open row shut and forgets it, so no row stays scrolled across a
     * layout pass.
     */
    override fun requestLayout() {
        super.requestLayout()
        if (mSwipeTargetView != null) {
            mSwipeTargetView?.scrollTo(0, 0)
            mSwipeTargetView = null
            firstCheckMoved = false
            shouldCheckTouch = true
        }
    }

    /**
     * Example with scrollRange 120: scrollX 70 gives 140 >= 120, so the row opens to 120. scrollX
     * 50 gives 100 < 120, so it closes to 0. A reversed swipe always closes.
     */
    fun animateSwipe(isReversedSwipe: Boolean = false) {
        mSwipeTargetView?.let {
            // open fully once dragged past half of the range, otherwise close
            val value =
                if (!isReversedSwipe) {
                    if (scrollRange <= it.scrollX * 2) scrollRange
                    else 0
                }
                else {
                    0
                }
            // The row is already at the target, so it does not animate. A closed row is also
            // forgotten.
            if (it.scrollX == value) {
                if(value == 0) {
                    mSwipeTargetView = null
                }
                return
            }
            scroller.setIntValues(it.scrollX, value)
            // Listeners are added on each run and removed in onAnimationEnd, so they never pile
            // up.
            scroller.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    mSwipeTargetView?.let {
                        val value = animation.animatedValue as Int
                        it.scrollTo(value, 0)
                    }
                }

            })
            scroller.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    mSwipeTargetView?.scrollTo(value, 0)
                    if(value == 0) {
                        mSwipeTargetView = null
                    }
                    scroller.removeAllUpdateListeners()
                    scroller.removeAllListeners()
                    animating = false
                }
            })
            // Example: scrollRange 120 and speed 1 give 60 ms.
            scroller.duration = (Math.abs(scrollRange) / 2).toLong() * speed
            scroller.start()
            // While this is true, dispatchTouchEvent swallows every event until onAnimationEnd
            // clears it.
            animating = true
        }
    }

}
