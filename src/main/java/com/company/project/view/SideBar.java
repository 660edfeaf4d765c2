/*
 * Draws 27 labels, A to Z then "#", in equal slices of the view's height and maps a touch's y back
 * to a slice. choose holds the highlighted slice, -1 for none; the listener is called only when
 * the finger enters a different slice, and lifting or cancelling clears the highlight without a
 * callback.
 */
package com.company.project.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A-Z index bar beside the contact list: touching or sliding over a letter reports that letter, so
 * the list can jump to the first contact filed under it.
 */
public class SideBar extends View {

    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    private int choose = -1;
    private final Paint paint = new Paint();

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        // Integer division: a height of 540 gives slots of 20px, so each baseline sits at the
        // bottom of its slot (A at 20, B at 40).
        int singleHeight = height / LETTERS.length;
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < LETTERS.length; i++) {
            // Reset for each letter so the bold typeface of the chosen letter does not carry over
            // to the next one.
            paint.reset();
            paint.setAntiAlias(true);
            paint.setTextSize(11 * density);
            paint.setColor(i == choose ? Color.parseColor("#1E88E5") : Color.parseColor("#666666"));
            if (i == choose) {
                paint.setTypeface(Typeface.DEFAULT_BOLD);
            }
            float xPos = width / 2f - paint.measureText(LETTERS[i]) / 2f;
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(LETTERS[i], xPos, yPos, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int height = getHeight();
        // For height 540 and y 100, 100/540×27 = 5, the letter F. The zero-height guard matters
        // because y/0 is infinite or NaN, and NaN casts to 0, which would report A.
        int index = height > 0 ? (int) (event.getY() / height * LETTERS.length) : -1;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            invalidate();
            return true;
        }
        if (index != choose && index >= 0 && index < LETTERS.length) {
            if (onTouchingLetterChangedListener != null) {
                onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
            }
            choose = index;
            invalidate();
        }
        // Every event is consumed so the bar keeps receiving moves for the whole slide.
        return true;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }
}
