/*
 * Collects a name and an identity card number on the last registration screen, checks the form,
 * and sends a RegisterUser request. The request also carries the mobile number and password handed
 * over as intent extras by the previous screen. A click on the next button runs validate, shows
 * the load dialog and issues a request with NET_SIGN_ACCOUNT; doInBackground builds the call for
 * that code and onSuccess reads the ResultJson it yields. A zero code shows a success toast and
 * opens LoginActivity, while any other code shows the server's message. The two agreement texts
 * open pages in WebViewActivity.
 */
package com.company.project.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

/**
 * @类描述：注册 3
 */
public class SignThreeActivity extends BaseActivity implements View.OnClickListener {
    private Button btnNext;
    private EditText editTextName, editTextCardNum;
    private TextView tv_privacy_agreement, tv_user_agreement;
    private CheckBox ck_privacy_agreement, ck_user_agreement;
    /**
     * Set once in onCreate from the "password" and "mobile" extras; either stays null if the
     * starting intent lacks it.
     */
    private String password, mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_three);
        setTitle("注册账号");
        this.password = getIntent().getStringExtra("password");
        this.mobile = getIntent().getStringExtra("mobile");
        editTextName = findViewById(R.id.edit_name);
        editTextCardNum = findViewById(R.id.edit_card);
        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
        tv_privacy_agreement = findViewById(R.id.tv_privacy_agreement);
        tv_user_agreement = findViewById(R.id.tv_user_agreement);
        tv_privacy_agreement.setOnClickListener(this);
        tv_user_agreement.setOnClickListener(this);
        ck_privacy_agreement = findViewById(R.id.ck_privacy_agreement);
        ck_user_agreement = findViewById(R.id.ck_user_agreement);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        switch (requestCode) {
            case CommConstants.NET_SIGN_ACCOUNT:
                // Defaults to empty so identityCardNo is still sent when the field has no text.
                String cardNum = "";
                if (editTextCardNum.getText() != null) {
                    cardNum = editTextCardNum.getText().toString();// 身份证号
                }
                // The password goes in the form body, not in the address.
                Map<String, String> map = new HashMap<>();
                map.put("userPwd", password);
                // Phone, name, card number and push registration ID each pass through encodeParam,
                // so characters such as & or = in them cannot split the query string; any other
                // request code falls through to the base class below.
                return mRequestManager.postResultSyncForm("LocationService/api.Servlet" + "?" + "method=RegisterUser&" +
                                "phoneNo=" + encodeParam(mobile) + "&userName=" + encodeParam(editTextName.getText().toString()) +
                                "&identityCardNo=" + encodeParam(cardNum) +
                                "&registrationId=" + encodeParam(JiMiUserManager.getInstance().getRegistrationID()),
                        map, Object.class);
        }
        return super.doInBackground(requestCode, id);
    }

    /**
     * String.valueOf turns null into the text "null" before UTF-8 percent encoding, so a null
     * value does not throw here; the checked exception only arises for an unsupported charset
     * name.
     */
    private static String encodeParam(Object value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(int requestCode, Object result) {
        switch (requestCode) {
            case CommConstants.NET_SIGN_ACCOUNT: {
                // The cast assumes the result for this request code is a ResultJson; code 0 is the
                // only value treated as success.
                ResultJson resultJson = (ResultJson) result;
                if (resultJson.getCode() == 0) {
                    NToast.shortToast(this, "注册成功!");
                    startActivity(new Intent(SignThreeActivity.this, LoginActivity.class));
                } else {
                    NToast.shortToast(this, resultJson.getMessage());
                }
                break;
            }
        }
        // Runs for every request code, after the registration branch has handled its own.
        super.onSuccess(requestCode, result);
    }

    /**
     * Only the name and the two agreement boxes are checked, and the card number is not; an empty
     * name is reported first, so a user with both problems sees only that message.
     */
    private boolean validate() {
        String name = editTextName.getText().toString();
        String idNumber = editTextCardNum.getText().toString();
        if (name == null || "".equals(name)) {
            NToast.longToast(this, "名字不能为空");
            return false;
        }
        if (!ck_user_agreement.isChecked() || !ck_privacy_agreement.isChecked()) {
            NToast.longToast(this, "请同意协议才可注册");
            return false;
        }
        return true;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == btnNext.getId()) {
            if (!validate()) {
                return;
            }
            // The dialog appears only after validation passes, because a failed check returns
            // before this point.
            LoadDialog.show(this);
            request(CommConstants.NET_SIGN_ACCOUNT);
        } else if (v.getId() == R.id.tv_privacy_agreement) {
            // The title extra and the WEB_URL extra are what WebViewActivity is given to show the
            // privacy page; the user agreement branch below follows the same pattern.
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", "隐私协议");
            intent.putExtra(CommConstants.WEB_URL, "http://www.locator.example/LocationService/sysfiles/policy.htm");
            startActivity(intent);
        } else if (v.getId() == R.id.tv_user_agreement) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", "使用协议");
            intent.putExtra(CommConstants.WEB_URL, "http://www.locator.example/LocationService/sysfiles/agreement.html");
            startActivity(intent);
        }
    }
}
