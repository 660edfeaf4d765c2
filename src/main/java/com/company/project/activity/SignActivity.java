package com.company.project.activity;

import android.os.Bundle;

/**
 * @类描述：注册 1
 * Registration step 1 is the same flow as ForgetPasswordActivity (phone number, SMS PIN sent by
 * SendPIN and checked by CheckPIN); once the PIN is accepted it goes on to SignTwoActivity with
 * the extra "mobile".
 */
public class SignActivity extends ForgetPasswordActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets up the whole flow; only the title is replaced afterwards.
        super.onCreate(savedInstanceState);
        setTitle("注册账号");
    }
}
