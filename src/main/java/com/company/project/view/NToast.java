/*
 * Static helpers show short or long toasts through CustomToast, from a string resource, a message
 * or an exception. Every path ends in showToast(Context, String, int). That method drops the call
 * when the context is null, the context is a finishing Activity, or the text is empty or only
 * whitespace.
 */
package com.company.project.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

public class NToast {

    /**
     * Duration.SHORT toast
     *
     * @param resId
     */
    public static void shortToast(final Context context, int resId) {
        showToast(context, resId, Toast.LENGTH_SHORT);
    }

    /**
     * Duration.SHORT toast
     *
     * @param msg
     */
    public static void shortToast(final Context context, String msg) {
        // Blank and whitespace-only messages are dropped here, and showToast checks again for
        // callers that reach it directly.
        if (!TextUtils.isEmpty(msg) && !"".equals(msg.trim())) {
            showToast(context, msg, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Duration.LONG toast
     *
     * @param resId
     */
    public static void longToast(final Context context, int resId) {
        showToast(context, resId, Toast.LENGTH_LONG);
    }

    /**
     * Duration.LONG toast
     *
     * @param msg
     */
    public static void longToast(final Context context, String msg) {
        if (!TextUtils.isEmpty(msg) && !"".equals(msg.trim())) {
            showToast(context, msg, Toast.LENGTH_LONG);
        }
    }

    public static void showToast(final Context context, int resId, int duration) {
        if(context == null)
            return;

        // isFinishing() on the Activity stops a toast from being created for a screen that is
        // already closing.
        if (context != null
                && context instanceof Activity
                && ((Activity) context).isFinishing()) {
            return;
        }
        // The resource is resolved to text first, so the blank-message check in the String
        // overload applies to it as well.
        showToast(context, context.getString(resId), duration);
    }

    public static void showToast(final Context context, String msg, int duration) {
        if(context == null)
            return;

        if (context != null
                && context instanceof Activity
                && ((Activity) context).isFinishing()) {
            return;
        }
        if (!TextUtils.isEmpty(msg) && !"".equals(msg.trim()))
            CustomToast.makeText(context, msg, duration).show();
    }

    /**
     * Exception的 toast , Duration.SHORT
     *
     * @param exception
     */
    public static void shortToast(final Context context, Exception exception) {
        // Timeouts and connection failures get fixed messages. Any other exception shows its own
        // message if it is not blank. A null exception, or one with a blank message, gets the
        // fixed unknown-error text.
        if (exception instanceof SocketTimeoutException) {
            showToast(context, "连接超时,请稍后重试", Toast.LENGTH_SHORT);
        } else if (exception instanceof ConnectException) {
            showToast(context, "连接远程服务器失败，请稍后重试", Toast.LENGTH_SHORT);
        } else if (exception != null
                && !TextUtils.isEmpty(exception.getMessage())
                && !"".equals(exception.getMessage().trim())) {
            showToast(context, exception.getMessage(), Toast.LENGTH_SHORT);
        } else {
            showToast(context, "未知错误", Toast.LENGTH_SHORT);
        }
    }
}
