/*
 * Shows a confirm/cancel dialog from start_dialog_layout and reports which of its two buttons was
 * tapped. Callers set the message and optional button labels through chained setters and then call
 * show. The first show runs onCreate, which inflates the layout and copies those fields into the
 * views once, so later setter calls do not change what is displayed. A tap on either button passes
 * the dialog and a confirm flag to the OnCloseListener, if one was given, and then dismisses the
 * dialog.
 */
package com.company.project.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.company.project.R;

public class StartDialog extends Dialog implements View.OnClickListener {

    private String content, positiveName, negativeName;
    private boolean showTitle, showCancel;
    /**
     * Stays null with the one-argument and protected constructors, so button taps then only
     * dismiss the dialog.
     */
    private OnCloseListener listener;
    private Context mContext;
    private TextView contentTxt;
    private TextView titleTxt;
    private TextView submitTxt;
    private TextView cancelTxt;

    public StartDialog(Context context) {
        super(context);
        mContext = context;
    }

    public StartDialog(Context context, OnCloseListener listener) {
        // Uses the common_dialog style instead of a caller-chosen theme, and content stays null
        // until setContent is called.
        super(context, R.style.common_dialog);
        this.mContext = context;
        this.listener = listener;
    }

    public StartDialog(Context context, int themeResId, String content) {
        super(context, themeResId);
        this.mContext = context;
        this.content = content;
    }

    public StartDialog(Context context, int themeResId, String content, OnCloseListener listener) {
        super(context, themeResId);
        this.mContext = context;
        this.content = content;
        this.listener = listener;
    }

    protected StartDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;
    }

    /**
     * The setters only store values and return this for chaining, so they must run before the
     * first show for initView to read them.
     */
    public StartDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public StartDialog setPositiveButton(String name) {
        positiveName = name;
        return this;
    }

    public StartDialog setNegativeButton(String name) {
        negativeName = name;
        return this;
    }

    public StartDialog setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_dialog_layout);
        // A tap outside cancels the dialog without calling the listener, because only the two
        // buttons reach OnCloseListener.
        setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView() {
        contentTxt = (TextView) findViewById(R.id.text_content);
        titleTxt = (TextView) findViewById(R.id.title);
        submitTxt = (TextView) findViewById(R.id.btn_sure);
        submitTxt.setOnClickListener(this);
        cancelTxt = (TextView) findViewById(R.id.btn_cancel);
        cancelTxt.setOnClickListener(this);

        contentTxt.setText(content);
        // A null or empty name keeps the label defined in the layout, while a null content leaves
        // the message empty.
        if (!TextUtils.isEmpty(positiveName)) {
            submitTxt.setText(positiveName);
        }
        if (!TextUtils.isEmpty(negativeName)) {
            cancelTxt.setText(negativeName);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sure:
                if (listener != null) {
                    // The listener runs before dismiss, with true for the submit button and false
                    // for cancel.
                    listener.onClick(this, true);
                }
                dismiss();
                break;
            case R.id.btn_cancel:
                if (listener != null) {
                    listener.onClick(this, false);
                }
                dismiss();
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        getWindow().setWindowAnimations(R.style.dialogWindowAnim);
    }

    /**
     * Receives the dialog itself and whether submit (true) or cancel (false) was tapped.
     */
    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }
}
