/*
 * First step of password recovery: sends a PIN to the entered phone number, then checks the typed
 * PIN and moves on to the next screen with that number. Both calls show a load dialog and go
 * through request(), and doInBackground reads the phone and PIN fields at call time. A successful
 * send starts a countdown on the code button. A successful check opens SignTwoActivity when this
 * instance is a SignActivity and ForgetPasswordTwoActivity otherwise. Any non-zero result shows
 * the server message.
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
import com.company.project.utils.CountDownTimerUtils;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText editTextMobile;
    private EditText editCode;
    private Button btnCode;

    private Button btnNext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        setTitle("忘记密码");
        initView();
    }

    @Override
    public Object doInBackground(int requestCode, String method) throws Exception {
        if (requestCode == CommConstants.NET_SEND_PIN) {
            // expireTm=180 is sent as is; the phone number and PIN are appended exactly as typed.
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=SendPIN" + "&phoneNo=" + editTextMobile.getText().toString() + "&expireTm=180", Object.class);
        } else if (requestCode == CommConstants.NET_CHECKED_PIN) {
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=CheckPIN" + "&phoneNo=" + editTextMobile.getText().toString() + "&pin=" + editCode.getText().toString(), Object.class);
        }
        return super.doInBackground(requestCode, method);
    }

    @Override
    public void onSuccess(int requestCode, Object obj) {
        super.onSuccess(requestCode, obj);
        // 验证码
        if (requestCode == CommConstants.NET_SEND_PIN) {
            ResultJson resultJson = (ResultJson) obj;
            if (resultJson.getCode() == 0) {
                // A new countdown bound to btnCode is created for each successful send and started
                // with 60000 and 1000.
                CountDownTimerUtils mCountDownTimerUtils = new CountDownTimerUtils(ForgetPasswordActivity.this, btnCode, 60000, 1000);
                mCountDownTimerUtils.start();
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        } else if (requestCode == CommConstants.NET_CHECKED_PIN) {
            ResultJson resultJson = (ResultJson) obj;
            if (resultJson.getCode() == 0) {
                // The mobile extra is what ForgetPasswordTwoActivity reads to reset the password.
                Intent intent = new Intent(ForgetPasswordActivity.this, this instanceof SignActivity ? SignTwoActivity.class : ForgetPasswordTwoActivity.class);
                intent.putExtra("mobile", editTextMobile.getText().toString());
                startActivity(intent);
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }

        }
    }

    private void initView() {
        editTextMobile = findViewById(R.id.edit_mobile);
        editCode = findViewById(R.id.edit_code);
        btnCode = findViewById(R.id.btn_code);

        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
        btnCode.setOnClickListener(this);
    }


    /**
     * Checks the phone, then the PIN; only the first missing field is reported.
     */
    private boolean validate() {
        if (editTextMobile.getText() == null || "".equals(editTextMobile.getText().toString())) {
            NToast.shortToast(this, "手机号不能为空");
            return false;
        } else if (editCode.getText() == null || "".equals(editCode.getText().toString())) {
            NToast.shortToast(this, "验证码不能为空");
            return false;
        }
        return true;
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == btnCode.getId()) {
            // Sending the PIN needs only the phone number, so this branch has its own check
            // instead of validate().
            if (editTextMobile.getText() == null || "".equals(editTextMobile.getText().toString())) {
                NToast.shortToast(this, "手机号不能为空");
                return;
            }
            LoadDialog.show(this);
            request(CommConstants.NET_SEND_PIN);
        } else if (view.getId() == btnNext.getId()) {
            if (validate()) {
                LoadDialog.show(this);
                request(CommConstants.NET_CHECKED_PIN);
            }
        }
    }
}
