/*
 * Collects free-text feedback and posts it as a form along with the current user's name and phone
 * number. The send button only checks that the text is non-empty. A zero result code shows a
 * one-button dialog whose confirm closes the screen; any other code shows the server message.
 */
package com.company.project.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.view.NToast;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText editContent;
    private Button btnSure;

    /**
     * Built once in onCreate, and its text is replaced before it is shown. Only a confirm from the
     * dialog finishes the activity.
     */
    private OrdinaryDialog ordinaryDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitle("意见反馈");
        editContent = findViewById(R.id.edit_content);
        btnSure = findViewById(R.id.btn_sure);
        btnSure.setOnClickListener(this);

        ordinaryDialog = new OrdinaryDialog(this, new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    finish();
                }
            }
        });
        ordinaryDialog.setContent("感谢您的宝贵意见我们会做的更好");
        ordinaryDialog.setShowCancel(false);

        // Multi-line input with text starting at the top and wrapping instead of scrolling
        // sideways.
        editContent.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editContent.setGravity(Gravity.TOP);
        editContent.setSingleLine(false);
        editContent.setHorizontallyScrolling(false);
    }

    @Override
    public Object doInBackground(int code, String parameter) throws Exception {
        if (code == CommConstants.NET_FEED_BACK) {
            // Fields are read on the background thread when the request runs; the user name and
            // phone come from the current logged-in user.
            Map<String, String> map = new HashMap<>();
            map.put("userName", JiMiUserManager.getInstance().getCurrentUser().getUserName());
            map.put("phoneNo", JiMiUserManager.getInstance().getCurrentUser().getPhoneNo());
            map.put("content", editContent.getText().toString());
            return mRequestManager.postResultSyncForm("LocationService/api.Servlet?method=SendFeedback", map, Object.class);
        }
        return super.doInBackground(code, parameter);
    }

    @Override
    public void onSuccess(int code, Object obj) {
        // The base handler runs before the result is inspected.
        super.onSuccess(code, obj);
        if (code == CommConstants.NET_FEED_BACK) {
            ResultJson resultJson = (ResultJson) obj;
            if (resultJson.getCode() == 0) {
                ordinaryDialog.setContent("反馈成功！");
                ordinaryDialog.show();
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        }
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == btnSure.getId()) {
            // Only a fully empty text is refused; spaces alone pass.
            if (editContent.getText() == null || "".equals(editContent.getText().toString())) {
                NToast.shortToast(this, "反馈意见不能为空");
            } else {
                request(CommConstants.NET_FEED_BACK);
            }
        }
    }
}
