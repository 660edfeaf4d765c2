package com.company.project.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.company.project.R;

/**
 * Toast with the app's own look: white text on a dark rounded-off box, shown in the middle of the
 * screen. NToast sends every message through here.
 */
public class CustomToast {

    public static Toast makeText(Context context, CharSequence text, int duration) {
        // The application context keeps the toast from holding on to the activity.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        View view = LayoutInflater.from(appContext).inflate(R.layout.layout_custom_toast, null);
        TextView tvToast = (TextView) view.findViewById(R.id.tv_toast);
        tvToast.setText(text);
        Toast toast = new Toast(appContext);
        toast.setView(view);
        toast.setDuration(duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }
}
