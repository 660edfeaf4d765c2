/*
 * Draws the battery with one reused Paint, scaling every part from the view's size: the stroke is
 * a tenth of the height (at least 1px), the cap is the right tenth of the width, and the fill
 * spans the inner width times power. For 100×40 at power 0.5: stroke 4, body right edge 90, cap
 * 90..100 by 10..30, inset 6, fill 6..45.
 */
package com.company.project.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Battery icon: an outline with a cap on the right and a fill whose width follows the power,
 * 0 (empty) to 1 (full). Values outside that range are held at the nearest end.
 */
public class BatteryView extends View {

    private float power;
    private int drawColor = Color.WHITE;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BatteryView(Context context) {
        super(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPower(float power) {
        // NaN fails both comparisons, so it is mapped to 0 explicitly instead of reaching the fill
        // width.
        if (power < 0f || Float.isNaN(power)) {
            power = 0f;
        } else if (power > 1f) {
            power = 1f;
        }
        this.power = power;
        invalidate();
    }

    public void setDrawColor(int color) {
        this.drawColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        float stroke = Math.max(1f, height / 10f);
        float capWidth = width / 10f;
        float bodyRight = width - capWidth;

        paint.setColor(drawColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        // Inset by half the stroke because strokes straddle their edge; this keeps the outline
        // inside the view.
        RectF body = new RectF(stroke / 2, stroke / 2, bodyRight - stroke / 2, height - stroke / 2);
        canvas.drawRect(body, paint);

        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(bodyRight, height / 4f, width, height * 3 / 4f, paint);

        float inset = stroke * 1.5f;
        float fillWidth = (bodyRight - 2 * inset) * power;
        // Nothing is drawn at power 0.
        if (fillWidth > 0) {
            canvas.drawRect(inset, inset, inset + fillWidth, height - inset, paint);
        }
    }
}
