package com.company.project.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.company.project.R;

/**
 * The one loading dialog of the app: show(context[, text]) puts it up over that activity,
 * dismiss(context) takes it down again. Only one is ever shown; dismiss is safe when nothing is
 * showing or the activity is already gone.
 */
public class LoadDialog extends Dialog {

    /**
     * Static, so one dialog serves the whole app; it holds its activity's context until dismissed.
     */
    private static LoadDialog loadDialog;

    private String tipMsg;

    private LoadDialog(Context context, String tipMsg) {
        super(context, R.style.common_dialog);
        this.tipMsg = tipMsg;
        // Back cancels it; a touch outside does not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_load_dialog);
        if (!TextUtils.isEmpty(tipMsg)) {
            ((TextView) findViewById(R.id.tv_load_msg)).setText(tipMsg);
        }
    }

    public static void show(Context context) {
        show(context, null);
    }

    public static void show(Context context, String message) {
        // A window can't be added over a finishing activity.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        if (loadDialog != null && loadDialog.isShowing()) {
            // One dialog at a time: a second show over the same activity keeps the first.
            if (loadDialog.getContext() == context || loadDialog.getOwnerActivity() == context) {
                return;
            }
            // A dialog from another screen is closed before the new one is made.
            dismiss(loadDialog.getOwnerActivity());
        }
        loadDialog = new LoadDialog(context, message);
        if (context instanceof Activity) {
            loadDialog.setOwnerActivity((Activity) context);
        }
        loadDialog.show();
    }

    public static void dismiss(Context context) {
        try {
            if (loadDialog == null) {
                return;
            }
            Activity owner = loadDialog.getOwnerActivity();
            // With no owner or a non-activity context, whatever dialog is current is dismissed.
            if (owner != null && context instanceof Activity && owner != context) {
                // Another screen's dialog stays up.
                return;
            }
            if (loadDialog.isShowing()) {
                loadDialog.dismiss();
            }
            loadDialog = null;
        } catch (Exception e) {
            // The window may already be gone with its activity.
            loadDialog = null;
        }
    }

    public static boolean isShowingDialog() {
        return loadDialog != null && loadDialog.isShowing();
    }
}
