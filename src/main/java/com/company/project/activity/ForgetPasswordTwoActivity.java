/*
 * Second step of password recovery: takes a new password twice and posts it for the phone number
 * received in the mobile extra. A zero result shows a long toast and opens the login screen;
 * otherwise the server message is shown.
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
import com.company.project.global.ResultJson;
import com.company.project.view.NToast;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ForgetPasswordTwoActivity extends BaseActivity implements View.OnClickListener {

    private EditText editTextPassword;
    private EditText editSurePassword;
    private Button btnNext;

    /**
     * Comes from the mobile extra that ForgetPasswordActivity sets after a passing PIN check; it
     * is URL-encoded into the reset address, so this screen depends on that extra being present.
     */
    private String mobile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password_two);
        mobile = getIntent().getStringExtra("mobile");
        setTitle("忘记密码");
        initView();
    }


    private void initView() {
        editTextPassword = findViewById(R.id.edit_password);
        editSurePassword = findViewById(R.id.edit_sure_password);
        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);

    }


    /**
     * Checks in order that the password is present, the confirmation is present and both are
     * equal; the first failure shows its toast and stops.
     */
    private boolean validate() {
        if (editTextPassword.getText() == null || "".equals(editTextPassword.getText().toString())) {
            NToast.shortToast(this, "密码不能为空");
            return false;
        } else if (editSurePassword.getText() == null || "".equals(editSurePassword.getText().toString())) {
            NToast.shortToast(this, "确认密码不能为空");
            return false;
        } else if (!editSurePassword.getText().toString().equals(editTextPassword.getText().toString())) {
            NToast.shortToast(this, "密码不一致");
            return false;
        }

        return true;
    }

    @Override
    public Object doInBackground(int requestCode, String method) throws Exception {
        if (requestCode == CommConstants.NET_FORGET_PASSWORD) {
            // The password goes in the form body, not in the address.
            Map<String, String> map = new HashMap<>();
            map.put("userPwd", editTextPassword.getText().toString());
            // The phone number goes into the query string, encoded as UTF-8.
            return mRequestManager.postResultSyncForm("LocationService/api.Servlet?method=ResetPassword" + "&phoneNo=" + URLEncoder.encode(mobile, "UTF-8"), map, Object.class);
        }
        return super.doInBackground(requestCode, method);
    }

    @Override
    public void onSuccess(int requestCode, Object obj) {
        // The base handler runs first, and then the reset result is checked.
        super.onSuccess(requestCode, obj);
        // 重置密码
        if (requestCode == CommConstants.NET_FORGET_PASSWORD) {
            ResultJson resultJson = (ResultJson) obj;
            if (resultJson.getCode() == 0) {
                NToast.longToast(this, "重置密码成功，请重新登录");
                startActivity(new Intent(ForgetPasswordTwoActivity.this, LoginActivity.class));
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }

        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == btnNext.getId()) {
            // Nothing is sent unless validate() passes.
            if (validate()) {
                request(CommConstants.NET_FORGET_PASSWORD);
            }
        }
    }
}
