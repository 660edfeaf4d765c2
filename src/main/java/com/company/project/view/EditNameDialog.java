/*
 * Dialog for renaming a group: it shows the group's current name in an edit field, and cancel or
 * submit pass the group and the field's text to OnCloseListener with false or true. setGroupInfo
 * returns the dialog for chaining and must be called before the dialog is first shown, since
 * initView reads it during onCreate.
 */
package com.company.project.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.company.project.R;
import com.company.project.model.GroupInfo;

/**
 * Describe:群名编辑信息
 */
public class EditNameDialog extends Dialog implements View.OnClickListener {
    private EditText contentTxt;
    private OnCloseListener listener;
    private Context mContext;
    private GroupInfo groupInfo;
    public interface OnCloseListener {
        void onClick(Dialog dialog, GroupInfo groupInfo,String name, boolean confirm);
    }
    public EditNameDialog(Context context, OnCloseListener listener) {
        super(context, R.style.MyDialogStyle);
        this.mContext = context;
        this.listener = listener;
    }
    public EditNameDialog setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
        return this;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_editname);
        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView() {
        contentTxt = (EditText) findViewById(R.id.content);
        findViewById(R.id.img_close).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);
        // Without a group the field starts empty.
        if (groupInfo!=null){
            contentTxt.setText(groupInfo.getGroupName());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                if (listener != null) {
                    listener.onClick(this, groupInfo,contentTxt.getText().toString(), false);
                }
                dismiss();
                break;
            case R.id.img_close:
                // The close icon only dismisses, and only when a listener exists; it makes no
                // callback.
                if (listener != null) {
                    dismiss();
                }
                break;
            case R.id.submit:
                // Submit rejects an empty name with a toast and keeps the dialog open.
                if (TextUtils.isEmpty(contentTxt.getText().toString())){
                    NToast.shortToast(mContext,"名称不可为空！");
                    return;
                }
                if (listener != null) {
                    // Submit does not dismiss; the listener decides when to close the dialog.
                    listener.onClick(this,groupInfo, contentTxt.getText().toString(), true);
                }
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
