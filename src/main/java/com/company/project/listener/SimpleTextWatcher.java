/*
 * Debounces edits to a text field: each change cancels the runnable pending on the handler, and
 * each finished edit reposts it with a one-second delay, so it runs once typing pauses.
 */
package com.company.project.listener;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

public class SimpleTextWatcher implements TextWatcher {
    private Runnable delayRun;
    private Handler mHandler;

    public SimpleTextWatcher(Handler mHandler, Runnable delayRun) {
        this.delayRun = delayRun;
        this.mHandler = mHandler;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (null != delayRun && null != mHandler) {
            mHandler.removeCallbacks(delayRun);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (null != mHandler) {
            // Typing at 0, 400 and 900 ms reposts it each time, so the runnable fires once, at
            // 1900 ms.
            mHandler.postDelayed(delayRun, 1000);
        }
    }
}
