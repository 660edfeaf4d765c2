package com.company.project.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * adjustResize does not work on a screen drawn under a transparent status bar (Android issue
 * 5497): the keyboard then covers the input. This shrinks the screen's content to the part of the
 * window the keyboard leaves visible, and gives it back its height when the keyboard goes.
 */
public class WindowSoftModeAdjustResizeExecutor {

    private final View content;
    private final int originalHeight;
    private int visibleBottomPrevious;

    public static void assistActivity(Activity activity) {
        FrameLayout frame = (FrameLayout) activity.findViewById(android.R.id.content);
        if (frame == null || frame.getChildCount() == 0) {
            return;
        }
        // Nothing keeps this instance but the layout listener it registers on the content.
        new WindowSoftModeAdjustResizeExecutor(frame.getChildAt(0));
    }

    private WindowSoftModeAdjustResizeExecutor(View content) {
        this.content = content;
        // The layout param, not a measured size, so MATCH_PARENT (-1) is restored as MATCH_PARENT.
        this.originalHeight = content.getLayoutParams().height;
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeContent();
            }
        });
    }

    private void possiblyResizeContent() {
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        int visibleBottom = visible.bottom;
        // Global layout fires on every pass, including the one requestLayout below causes;
        // stopping on an unchanged bottom ends that loop.
        if (visibleBottom == visibleBottomPrevious) {
            return;
        }
        visibleBottomPrevious = visibleBottom;
        int rootHeight = content.getRootView().getHeight();
        ViewGroup.LayoutParams params = content.getLayoutParams();
        // more than a quarter of the window hidden means the keyboard is up
        if (rootHeight - visibleBottom > rootHeight / 4) {
            int[] location = new int[2];
            content.getLocationInWindow(location);
            // From the content's top to the bottom of the visible frame, so the content ends just
            // above the keyboard.
            params.height = visibleBottom - location[1];
        } else {
            params.height = originalHeight;
        }
        content.requestLayout();
    }
}
