/*
 * Signs a user in with the name and password typed on screen. It also offers links to
 * registration, password recovery and two agreement pages. A login tap first checks that neither
 * field is empty, then sends the user id in the query and the password in a form body. On a
 * successful reply, the returned user, with the typed password attached, replaces every stored
 * user and the main screen opens. On failure, the server's message is shown as a toast.
 */
package com.company.project.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.model.jimimodel.JiMiUser;
import com.company.project.view.NToast;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 登陆activity
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private Button btnLogin;

    private EditText editUsername;

    private EditText editPassword;

    private TextView textSign;

    private TextView textForgetPassword;

    private TextView textShiYongXieYi;

    private TextView textYinSiXieYi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarVisibility(View.GONE);
        setContentView(R.layout.activity_login);
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        btnLogin = (Button) findViewById(R.id.btn_login);
        editUsername = (EditText) findViewById(R.id.edit_username);
        editPassword = (EditText) findViewById(R.id.edit_password);
        textSign = (TextView) findViewById(R.id.text_sign_account);
        textForgetPassword = (TextView) findViewById(R.id.text_forget_password);
        textShiYongXieYi = (TextView) findViewById(R.id.text_shiyong_xieyi);
        textYinSiXieYi = (TextView) findViewById(R.id.text_yin_si_xieyi);

        btnLogin.setOnClickListener(this);
        textSign.setOnClickListener(this);
        textShiYongXieYi.setOnClickListener(this);
        textYinSiXieYi.setOnClickListener(this);
        textForgetPassword.setOnClickListener(this);
    }

    /**
     * 验证填写内容
     */
    private boolean validate() {
        String username = editUsername.getText().toString();
        String password = editPassword.getText().toString();
        // Only empty strings are rejected, so a name or password made of spaces passes and goes to
        // the server. The username is checked first, so at most one toast shows.
        if (username == null || "".equals(username)) {
            NToast.longToast(LoginActivity.this, "用户名不能为空");
            return false;
        }
        if (password == null || "".equals(password)) {
            NToast.longToast(LoginActivity.this, "密码不能为空");
            return false;
        }
        return true;
    }

    @Override
    public Object doInBackground(int requestType, String pars) throws Exception {
        if (requestType == CommConstants.NET_USER_LOGIN) {
            // The password goes in the form body, not in the address.
            Map<String, String> map = new HashMap<>();
            map.put("userPwd", editPassword.getText().toString());
            // The user id is URL-encoded as UTF-8, while the registration id from the user manager
            // is appended as it is.
            return mRequestManager.postResultSyncForm("LocationService/api.Servlet?" + "method=Login&userId=" + URLEncoder.encode(editUsername.getText().toString(), "UTF-8")
                    + "&registrationId=" + JiMiUserManager.getInstance().getRegistrationID(), map, JiMiUser.class);
        }
        return super.doInBackground(requestType, pars);
    }

    @Override
    public void onSuccess(int requestType, Object result) {
        super.onSuccess(requestType, result);
        // The cast does not check requestType, because NET_USER_LOGIN is the only request this
        // screen issues.
        ResultJson<JiMiUser> resultJson = (ResultJson<JiMiUser>) result;
        if (resultJson.getCode() == 0) {
            JiMiUser jiMiUser = resultJson.getData();
            // The password is read from the field here, before the fields are cleared below, so
            // the stored user keeps the password just used.
            jiMiUser.setPassword(editPassword.getText().toString());
            // Signing out and removing stored users before setting the new one leaves the
            // just-logged-in user as the only one held by the manager.
            JiMiUserManager.getInstance().signOut();
            JiMiUserManager.getInstance().removeUsers();
            JiMiUserManager.getInstance().setCurrentUser(jiMiUser);
            Intent signInIntent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(signInIntent);
            // The fields are cleared after the main screen starts, so returning to this screen
            // shows empty inputs.
            editUsername.setText("");
            editPassword.setText("");
        } else {
            NToast.longToast(LoginActivity.this, resultJson.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        // Each branch compares a field's id with the clicked view's id, then either starts the
        // login request or opens a different screen.
        if (btnLogin.getId() == view.getId()) {
            if (validate()) {
                request(CommConstants.NET_USER_LOGIN);
            }
        } else if (textSign.getId() == view.getId()) {
            Intent signAccountIntent = new Intent(LoginActivity.this, SignActivity.class);
            startActivity(signAccountIntent);
        } else if (textForgetPassword.getId() == view.getId()) {
            Intent forgetPasswordIntent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
            startActivity(forgetPasswordIntent);
        } else if (textYinSiXieYi.getId() == view.getId()) {
            // Both agreement links open the same web view screen and differ only in the title
            // extra and the page address passed under WEB_URL.
            Intent webViewIntent = new Intent(LoginActivity.this, WebViewActivity.class);
            webViewIntent.putExtra("title", "隐私协议");
            webViewIntent.putExtra(CommConstants.WEB_URL, "http://www.shiptrack.example/LocationService/sysfiles/jmpolicy.htm");
            startActivity(webViewIntent);
        } else if (textShiYongXieYi.getId() == view.getId()) {
            Intent webViewIntent = new Intent(LoginActivity.this, WebViewActivity.class);
            webViewIntent.putExtra("title", "使用协议");
            webViewIntent.putExtra(CommConstants.WEB_URL, "http://www.shiptrack.example/LocationService/sysfiles/agreement.html");
            startActivity(webViewIntent);
        }
    }
}
