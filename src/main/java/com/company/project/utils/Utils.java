package com.company.project.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Small helpers of the screens: phone check, file to Base64, status bar height, network state and
 * the message list's time text.
 */
public class Utils {

    /**
     * An 11-digit mainland mobile number, the same rule as {@link RegularCheckUtils#isMobileNO}.
     */
    public static boolean checkCellphone(String cellphone) {
        return RegularCheckUtils.isMobileNO(cellphone);
    }

    /**
     * The file's bytes as one line of Base64 (no line breaks), as the face API takes it.
     */
    public static String encodeBase64FileNOWAP(String path) throws IOException {
        // Closed in finally, so the file is released even when a read throws.
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // NO_WRAP matters: the default flag would insert a line break every 76 characters.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } finally {
            in.close();
        }
    }

    /**
     * @return the system status bar height in pixels, 0 if the system does not say
     */
    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the platform has no such dimen, which gives the 0 result.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Time text of a conversation: "HH:mm" today, "昨天 HH:mm" yesterday, "MM-dd" earlier this
     * year, "yyyy-MM-dd" before that; "" for no date.
     */
    public static String transDateShow(Date date) {
        if (date == null) {
            return "";
        }
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar today = Calendar.getInstance();
        // today becomes midnight at the start of the current day, and yesterday one calendar day
        // earlier.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);

        String pattern;
        // Anything from midnight on, a time later than now included, shows as HH:mm.
        if (!then.before(today)) {
            pattern = "HH:mm";
        } else if (!then.before(yesterday)) {
            pattern = "昨天 HH:mm";
        } else if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            pattern = "MM-dd";
        } else {
            pattern = "yyyy-MM-dd";
        }
        // SimpleDateFormat is not thread-safe, so a new one is made per call instead of sharing
        // one.
        return new SimpleDateFormat(pattern).format(date);
    }
}
