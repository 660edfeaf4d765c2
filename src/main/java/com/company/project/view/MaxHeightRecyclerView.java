/*
 * Caps a RecyclerView's measured height at a pixel size read from the maxHeight styleable
 * attribute at inflation. onMeasure swaps the parent's height spec for an AT_MOST spec of that
 * size, and a cap of zero or less leaves measuring untouched.
 */
package com.company.project.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.company.project.R;

/**
 * RecyclerView whose measured height is capped by the maxHeight layout attribute.
 */
public class MaxHeightRecyclerView extends RecyclerView {

    /**
     * Cap in pixels. It stays 0, which disables the cap, when the view is built in code or the
     * attribute is absent.
     */
    private int mMaxHeight;

    public MaxHeightRecyclerView(Context context) {
        super(context);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.MaxHeightRecyclerView);
        // getLayoutDimension returns negative values for match_parent and wrap_content, so those
        // also fail the positive check in onMeasure.
        mMaxHeight = typedArray.getLayoutDimension(
                R.styleable.MaxHeightRecyclerView_maxHeight,
                mMaxHeight);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: with maxHeight 200px and a parent spec of EXACTLY 500px, the spec becomes
        // AT_MOST 200, so the list measures at most 200px. Whenever a cap is set, the parent's
        // height spec is dropped.
        super.onMeasure(widthMeasureSpec,
                mMaxHeight > 0 ? MeasureSpec.makeMeasureSpec(mMaxHeight,
                        MeasureSpec.AT_MOST) : heightMeasureSpec);
    }
}
