/*
 * This is the second registration step: it takes the mobile number passed in as an extra and asks
 * for a password twice. When the next button is clicked and validate passes, it hands the password
 * and the mobile number to SignThreeActivity. It makes no request of its own; doInBackground and
 * onSuccess only delegate to BaseActivity.
 */
package com.company.project.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.view.NToast;

/**
 * @类描述：注册 2
 */
public class SignTwoActivity extends BaseActivity implements View.OnClickListener {
    private Button btnNext;
    private EditText editTextPassword, editTextSurePassword;
    /**
     * Read from the "mobile" extra in onCreate and passed on unchanged to the next screen.
     */
    private String mobile;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_two2);
        setTitle("注册账号");
        this.mobile = getIntent().getStringExtra("mobile");
        editTextPassword = findViewById(R.id.edit_password);
        editTextSurePassword = findViewById(R.id.edit_sure_password);
        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        return super.doInBackground(requestCode, id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(int requestCode, Object result) {
        super.onSuccess(requestCode, result);
    }

    /**
     * Checks run in order: empty password, then empty confirmation, then mismatch. The first
     * failure shows its toast and stops, so a mismatch is only reported when both fields have
     * text.
     */
    private boolean validate() {
        String password = editTextPassword.getText().toString();
        String surePassword = editTextSurePassword.getText().toString();
        if (password == null || "".equals(password)) {
            NToast.longToast(this, "密码不能为空");
            return false;
        }
        if (surePassword == null || "".equals(surePassword)) {
            NToast.longToast(this, "确认密码不能为空");
            return false;
        }
        if (!surePassword.equals(password)) {
            NToast.longToast(this, "密码不一致");
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btnNext.getId()) {
            if (!validate())
                return;
            Intent intent  = new Intent(this, SignThreeActivity.class);
            // The password goes forward as the field's current text, which validate has just
            // confirmed equals the confirmation field.
            intent.putExtra("password", editTextPassword.getText().toString());
            intent.putExtra("mobile", mobile);
            startActivity(intent);
        }
    }
}
