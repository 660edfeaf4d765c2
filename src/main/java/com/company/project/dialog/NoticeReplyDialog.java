/*
 * Collects reply text and passes it to a caller-supplied OnCloseListener. The close and cancel
 * buttons only dismiss. Submit rejects empty input with a toast; otherwise it calls onReply with
 * the text and does not dismiss, so closing after a reply is up to the listener, which receives
 * the dialog for that purpose. show sets the window to full width and content height once the
 * dialog is on screen.
 */
package com.company.project.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.company.project.R;
import com.company.project.view.NToast;

public class NoticeReplyDialog extends Dialog implements View.OnClickListener {

    /**
     * May be null, in which case submitting non-empty text does nothing visible.
     */
    private OnCloseListener listener;
    private Context mContext;
    private EditText contentTxt;

    public NoticeReplyDialog(Context context, OnCloseListener listener) {
        super(context, R.style.MyDialogStyle);
        this.mContext = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notice_reply);
        // A transparent window background lets the layout's own background define the dialog's
        // shape.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCanceledOnTouchOutside(true); // 点击Dialog外部时关闭
        initView();
    }

    private void initView() {
        contentTxt = (EditText) findViewById(R.id.content);

        findViewById(R.id.img_close).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            //关闭
            case R.id.img_close:
                dismiss();
                break;
            //取消
            case R.id.cancel:
                dismiss();
                break;
            case R.id.submit:
                // TextUtils.isEmpty checks only for zero length, so text made up only of spaces is
                // still passed to the listener.
                if (TextUtils.isEmpty(contentTxt.getText().toString())) {
                    NToast.shortToast(mContext, "请输入回复消息！");
                    return;
                }
                // The text is read again here rather than reused from the check; both reads come
                // from the same field.
                if (listener != null) {
                    listener.onReply(this, contentTxt.getText().toString());
                }
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        getWindow().setWindowAnimations(R.style.dialogWindowAnim);

        // The size is applied after super.show() so that it applies to the window once shown;
        // MATCH_PARENT width with WRAP_CONTENT height spans the screen while staying as tall as
        // its content.
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
    }

    /**
     * The single callback hands over the dialog itself so the receiver can dismiss it after
     * handling the reply.
     */
    public interface OnCloseListener {

        void onReply(Dialog dialog, String content);
    }
}
