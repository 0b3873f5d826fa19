// Stand-in for Jay-Goo RangeSeekBar's com.jaygoo.widget.RangeSeekBar (library not served here):
// a two-thumb slider over 0..100. It keeps the two values, draws the track and thumbs, moves the
// thumb nearest to a touch and reports every change to its OnRangeChangedListener (from the user
// or from setProgress).
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {
    private static final float MAX = 100f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float leftValue = 0f;
    private float rightValue = MAX;
    private boolean draggingLeft;
    private OnRangeChangedListener listener;

    /**
     * The stub reads none of the library's rsb_ layout attributes and has no setRange. Values
     * always run 0..100, whereas the library takes its range and mode from those attributes.
     */
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public void setProgress(float leftValue, float rightValue) {
        this.leftValue = clamp(leftValue);
        this.rightValue = clamp(rightValue);
        invalidate();
        if (listener != null) listener.onRangeChanged(this, this.leftValue, this.rightValue, false);
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(MAX, v));
    }

    private float trackWidth() {
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float value = clamp((event.getX() - getPaddingLeft()) / trackWidth() * MAX);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            draggingLeft = Math.abs(value - leftValue) <= Math.abs(value - rightValue);
            if (listener != null) listener.onStartTrackingTouch(this, draggingLeft);
        }
        // The dragged thumb may pass the other one here, so leftValue can end above rightValue. In
        // the library's range mode the thumbs cannot cross.
        if (draggingLeft) leftValue = value; else rightValue = value;
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, leftValue, rightValue, true);
            if (event.getAction() == MotionEvent.ACTION_UP) listener.onStopTrackingTouch(this, draggingLeft);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float x0 = getPaddingLeft();
        float left = x0 + leftValue / MAX * trackWidth();
        float right = x0 + rightValue / MAX * trackWidth();
        paint.setStrokeWidth(y / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(x0, y, x0 + trackWidth(), y, paint);
        paint.setColor(Color.parseColor("#CDAD82"));
        canvas.drawLine(left, y, right, y, paint);
        canvas.drawCircle(left, y, y * 0.8f, paint);
        canvas.drawCircle(right, y, y * 0.8f, paint);
    }
}
