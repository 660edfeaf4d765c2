/*
 * Keeps every stroke in one Path that only grows, and redraws the whole path after each touch
 * event. Down starts a new subpath, each move adds a quadratic curve with the previous point as
 * control and the midpoint to the new point as end, and up draws a straight line to the lift
 * point; isTouched becomes true on the first move or lift, so a plain tap counts as signed.
 */
package com.company.project.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: finger strokes are drawn as lines; getTouched() tells whether anything has been
 * signed yet. The strokes are drawn in onDraw, so drawing the view into a bitmap captures them.
 */
public class LinePathView extends View {

    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY;
    private boolean isTouched = false;

    public LinePathView(Context context) {
        super(context);
        init();
    }

    public LinePathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LinePathView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Round caps and joins keep the short curve segments from showing corners.
     */
    private void init() {
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // From last (10,20) to touch (30,40) this curves through control (10,20) to
                // (20,30), which smooths finger jitter.
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                isTouched = true;
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                isTouched = true;
                break;
            default:
                break;
        }
        invalidate();
        // Returning true on ACTION_DOWN is what makes the view receive the rest of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    /**
     * True once a stroke has been drawn.
     */
    public boolean getTouched() {
        return isTouched;
    }
}
