/*
 * Lets a signed-in user change their password. validate checks that all three fields are filled
 * and that the new password and its confirmation match. The click then sends a RenewPassword
 * request, with the user ID in the URL and both passwords as form fields. On success the user is
 * signed out and sent to the login screen.
 */
package com.company.project.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.utils.ActivityCollector;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

import java.util.HashMap;
import java.util.Map;

public class EditPasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText editOldPassword;
    private EditText editNewPassword;
    private EditText editSurePassword;
    private Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_password);
        setTitle("修改密码");
        initView();
    }

    private void initView() {
        editOldPassword = (EditText) findViewById(R.id.edit_old_password);
        editNewPassword = (EditText) findViewById(R.id.edit_new_password);
        editSurePassword = (EditText) findViewById(R.id.edit_suer_password);
        btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
    }

    /**
     * 验证
     */
    private boolean validate() {
        if (editOldPassword.getText() == null || "".equals(editOldPassword.getText().toString())) {
            NToast.shortToast(this, "原始密码不能为空");
            return false;
        }
        if (editNewPassword.getText() == null || "".equals(editNewPassword.getText().toString())) {
            NToast.shortToast(this, "新密码不能为空");
            return false;
        }
        if (editSurePassword.getText() == null || "".equals(editSurePassword.getText().toString())) {
            NToast.shortToast(this, "确认密码不能为空");
            return false;
        }
        if (!editNewPassword.getText().toString().equals(editSurePassword.getText().toString())) {
            NToast.shortToast(this, "新密码不一致");
            return false;
        }
        return true;
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        // Uses the current user's ID, so a user must be signed in when this runs.
        if (requestCode == CommConstants.NET_EDIT_PASSWORD) {
            // The passwords go in the form body, not in the address.
            Map<String, String> map = new HashMap<>();
            map.put("oldPwd", editOldPassword.getText().toString());
            map.put("newPwd", editNewPassword.getText().toString());
            return mRequestManager.postResultSyncForm("LocationService/api.Servlet?method=RenewPassword&userId="
                    + JiMiUserManager.getInstance().getCurrentUser().getUserId(), map, Object.class);
        }
        // Any other request code is handled by the base class.
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int what, Object result) {
        super.onSuccess(what, result);
        if (what == CommConstants.NET_EDIT_PASSWORD) {
            ResultJson<Object> resultJson = (ResultJson<Object>) result;
            if (resultJson.getCode() == 0) {
                NToast.shortToast(this, "修改密码成功,请重新登录");
                // Signs out before the login screen opens, so the old session is gone when it
                // appears.
                JiMiUserManager.getInstance().signOut();
                // If no login screen is open, the user-info and main screens are closed before a
                // new login screen starts; in both branches a login screen is started.
                if (!ActivityCollector.isActivityExist(LoginActivity.class)) {
                    ActivityCollector.getActivity(UserInfoActivity.class).finish();
                    ActivityCollector.getActivity(MainActivity.class).finish();
                    startActivity(new Intent(EditPasswordActivity.this, LoginActivity.class));
                } else {
                    startActivity(new Intent(EditPasswordActivity.this, LoginActivity.class));
                }
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_next) {
            if (validate()) {
                // The loading dialog is shown before the request is sent and covers the wait for
                // the result.
                LoadDialog.show(this);
                request(CommConstants.NET_EDIT_PASSWORD);
            }
        }
    }
}
