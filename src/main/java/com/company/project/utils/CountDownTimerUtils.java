package com.company.project.utils;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.Button;

/**
 * Countdown on the "send code" button: while it runs the button is disabled and shows the seconds
 * left; at the end it is enabled again with its own text.
 */
public class CountDownTimerUtils extends CountDownTimer {

    private final Activity activity;
    private final Button button;
    private final CharSequence text;

    /**
     * countDownInterval is how often the seconds text refreshes; 1000 gives one step per second.
     */
    public CountDownTimerUtils(Activity activity, Button button, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
        this.button = button;
        // The text before the countdown, put back by onFinish.
        this.text = button.getText();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Once the screen is finishing, the button is left alone; onFinish still restores it.
        if (activity.isFinishing()) {
            return;
        }
        button.setClickable(false);
        button.setEnabled(false);
        // rounded up, so a 60 s countdown starts at "60秒后重新获取"
        button.setText((millisUntilFinished + 999) / 1000 + "秒后重新获取");
    }

    @Override
    public void onFinish() {
        button.setText(text);
        button.setClickable(true);
        button.setEnabled(true);
    }
}
