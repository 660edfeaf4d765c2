/*
 * Shows the device replacement screen from its layout with the title "设备拆换", and holds no logic of
 * its own.
 */
package com.company.project.activity;

import android.os.Bundle;
import android.os.PersistableBundle;

import com.company.project.R;
import com.company.project.base.BaseActivity;

/**
 * 设备拆换
 */
public class DeivceInstallActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_install);
        setTitle("设备拆换");
    }


    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }
}
