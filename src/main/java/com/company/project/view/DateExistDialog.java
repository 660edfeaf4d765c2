/*
 * Shows a confirm/cancel prompt asking whether to leave the editing page and reports the choice
 * through OnCloseListener. The constructor stores the listener, onCreate inflates the layout and
 * wires the two buttons, and onClick passes true for the confirm button and false for the cancel
 * button before closing the dialog.
 */
package com.company.project.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.company.project.R;

/**
 * Describe:提示对话框
 */
public class DateExistDialog extends Dialog implements View.OnClickListener {

    private TextView titleTxt;//标题
    private TextView contentTxt;//内容
    private TextView submitTxt;//确定按钮
    private TextView cancelTxt;//取消按钮

    /**
     * May be null; the buttons then only dismiss the dialog.
     */
    private OnCloseListener listener;
    private Context mContext;

    public interface OnCloseListener {

        void onClick(Dialog dialog, boolean confirm);
    }

    public DateExistDialog(Context mContext, OnCloseListener listener) {
        super(mContext);
        this.mContext = mContext;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_dialog_layout);
        // Tapping outside closes the dialog without calling the listener, because only the two
        // buttons reach onClick.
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
        // The message text is fixed here, so every caller gets the same prompt.
        contentTxt.setText("是否退出编辑页面");

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                if (listener != null) {
                    listener.onClick(this, false);
                }
                // Dismissal comes after the callback, so the listener runs while the dialog is
                // still showing.
                dismiss();
                break;

            case R.id.btn_sure:
                if (listener != null) {
                    listener.onClick(this, true);
                }
                dismiss();
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        //设置窗口弹出动画
        getWindow().setWindowAnimations(R.style.dialogWindowAnim);
    }
}
