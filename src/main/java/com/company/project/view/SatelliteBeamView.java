/*
 * Draws a bar chart in the left 60% of the view, with one bar per value of numArray, an L-shaped
 * axis, the labels 1 to 6 under the bars and a five-line text legend to the right. initView builds
 * the three paints once from resource colors. draw recomputes every position from the measured
 * size on each pass, and setNumArray swaps the data and asks for a redraw.
 */
package com.company.project.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.company.project.R;
import com.company.project.utils.DensityUtil;

public class SatelliteBeamView extends View {
    private Paint textPaint;
    private Paint linePaint;

    private Paint columnarPaint;
    private int firstColor;
    private int secondColor;
    private int thirdColor;
    private int textColor;
    private int lineColor;
    /**
     * Bar values, each scaled against 4, so a value of 4 fills the whole plot height.
     */
    private float[] numArray = {1, 2, 0, 4, 3, 2};
    private String[] strArray = {">-152dBW", "-152~-153dBW", "-154~-155dBW", "-156~-157dBW", "<-158dBW"};

    public SatelliteBeamView(Context context) {
        super(context);
        initView();
    }

    public SatelliteBeamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SatelliteBeamView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        firstColor = getResources().getColor(R.color.color_first);
        secondColor = getResources().getColor(R.color.color_second);
        thirdColor = getResources().getColor(R.color.color_thrid);
        textColor = getResources().getColor(R.color.text_home_normal);
        lineColor = getResources().getColor(R.color.color_line);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(5);

        columnarPaint = new Paint();
        columnarPaint.setAntiAlias(true);
        columnarPaint.setStyle(Paint.Style.FILL);
        columnarPaint.setColor(firstColor);
        columnarPaint.setStrokeWidth(1);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setStrokeWidth(14);
        textPaint.setTextSize(DensityUtil.sp2px(getContext(), 11));
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Sizes use integer maths: for a 700 px wide view, chart_width is 420, basic 30, textStep
        // 42 (300/7), columnarWidth 68 (410/6) and zeroInit 15.
        int chart_width = (int) (getMeasuredWidth() * 0.6);
        int chart_height = getMeasuredHeight();

        int basic = chart_width / 7 / 2;
        float textStep = basic * 2 * 5 / 7;
        float columnarWidth = (chart_width - 10) / 6;
        float columnarInit = basic;
        float columnarTextInit = columnarInit + textStep;
        //基点
        float zeroInit = chart_width / 7 / 4;
        // The bottom 30 px is kept for the number labels, so the x axis and every bar base sit at
        // chart_height - 30.
        float zeroTextHeight = chart_height - 30;
        float topTextHeight = chart_height + 0 - 30;

        canvas.drawLine(0, 0, 0, topTextHeight, linePaint);
        canvas.drawLine(0, topTextHeight, 0 + chart_width, topTextHeight, linePaint);

        for (int i = 0; i < 6; i += 1) {
            // Labels step by basic + textStep, giving x = 30, 102, 174 and so on in the example,
            // and are placed apart from the bars.
            canvas.drawText(i + 1 + "", columnarInit + i * columnarTextInit, chart_height, textPaint);
        }

        float columnLeft = zeroInit;
        for (int i = 0; i < numArray.length; i += 1) {

            // A value of 2 gives half the plot height, and values above 4 make chartStartY
            // negative, so the bar runs past the top edge.
            float baifenbi = numArray[i] / 4;
            float rectHeight = (chart_height - 30) * baifenbi;


            float chartStartY = zeroTextHeight - rectHeight + 0;

            // Values from 0 to 1 use firstColor and 2 to 3 use secondColor; any other value, such
            // as 1.5 or 5, falls to thirdColor.
            if (numArray[i] >= 0 && numArray[i] <= 1) {
                columnarPaint.setColor(firstColor);
            } else if (numArray[i] >= 2 && numArray[i] <= 3) {
                columnarPaint.setColor(secondColor);
            } else {
                columnarPaint.setColor(thirdColor);
            }

            Log.v("SatelliteBeamView", "chartStartY:" + chartStartY + ",baifenbi:" + baifenbi + ",rectHeight:" + rectHeight);

            canvas.drawRect(columnLeft, chartStartY, columnLeft + columnarWidth, chart_height - 30, columnarPaint);

            // Bars sit side by side with no gap, starting at zeroInit.
            columnLeft = columnLeft + columnarWidth;
        }


        // Legend lines land at 20%, 40% and so on of the plot height, so the fifth lands on the x
        // axis.
        float legendY = 0.2f * (chart_height - 30) + 0;
        for (String s : strArray) {
            canvas.drawText(s, chart_width + 20, legendY, textPaint);
            legendY = legendY + 0.2f * (chart_height - 30);
        }

    }

    public float[] getNumArray() {
        return numArray;
    }

    public void setNumArray(float[] numArray) {
        // The caller's array is kept itself, not copied, and invalidate schedules the redraw.
        this.numArray = numArray;
        invalidate();
    }
}
