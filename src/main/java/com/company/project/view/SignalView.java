/*
 * Draws totalNum vertical bars from left to right as a signal indicator. The first signalIntensity
 * bars are filled with the selected color and the rest with the default color. Heights rise in
 * equal steps unless isIncrease is false, in which case numArray sets each bar's top. Setters only
 * store values (the color setters also update their paints) and call no invalidate, so changes
 * appear on the next draw.
 */
package com.company.project.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.company.project.R;

public class SignalView extends View {
    private Paint mPaint, mTextPaint;

    /**
     * Any value at or above totalNum colors every bar; zero or less colors none.
     */
    private int signalIntensity = 4;
    private int totalNum = 5;
    /**
     * When false, onDraw indexes numArray for every bar, so it must then be non-null with at least
     * totalNum entries.
     */
    private Boolean isIncrease = true;
    private int[] numArray;
    private int mDefaultColor; // 默认颜色
    private int mSelectedColor; // 选中颜色
    private Context context;

    public SignalView(Context context) {
        this(context, null);
    }

    public SignalView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaint();
    }

    private void initPaint() {
        mDefaultColor = context.getResources().getColor(R.color.signal_view_default);
        mSelectedColor = context.getResources().getColor(R.color.signal_view);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mDefaultColor);
        mPaint.setStrokeWidth(5f);

        // Paints the active bars; nothing in this view draws text.
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(mSelectedColor);
        mTextPaint.setStrokeWidth(5f);
    }

    /**
     * With totalNum 5, the width is cut into 14 units: ten for the bars and four for the gaps
     * between them. Example: w 280, h 100 gives oneW 20, oneH 20, sw 40 and step 60, so the bars
     * start at x 0, 60, 120, 180 and 240, with tops at y 80, 60, 40, 20 and 0.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        int oneH = h / totalNum;
        int oneW = w / 14;

        // oneW * 10 / totalNum uses integer division before widening to float.
        float sw = oneW * 10 / totalNum;
        float sa = sw + oneW;
        float xt = 0;
        for (int i = 0; i < totalNum; i++) {
            float y = (totalNum - (i + 1)) * oneH;
            if (!isIncrease) {
                // The top sits (4 - numArray[i]) rows down: 4 gives a full-height bar at y 0, and
                // 0 gives y = 4 * oneH.
                int yn = 4 - numArray[i];
                y = yn * oneH;
            }

            if (i < signalIntensity) {
                canvas.drawRect(xt, y, xt + sw, h, mTextPaint);
            } else {
                canvas.drawRect(xt, y, xt + sw, h, mPaint);
            }

            // Advances by the bar width plus a one-unit gap.
            xt += sa;
        }
    }

    public int getSignalIntensity() {
        return signalIntensity;
    }

    public void setSignalIntensity(int signalIntensity) {
        this.signalIntensity = signalIntensity;
    }

    public Boolean getIncrease() {
        return isIncrease;
    }

    public void setIncrease(Boolean increase) {
        isIncrease = increase;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public int[] getNumArray() {
        return numArray;
    }

    public void setNumArray(int[] numArray) {
        this.numArray = numArray;
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }

    public void setSelectedColor(int selectedColor) {
        this.mSelectedColor = selectedColor;
        mTextPaint.setColor(mSelectedColor);
    }

    public int getmDefaultColor() {
        return mDefaultColor;
    }

    public void setmDefaultColor(int defaultColor) {
        this.mDefaultColor = defaultColor;
        mPaint.setColor(mDefaultColor);
    }
}
