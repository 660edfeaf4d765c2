/*
 * Shows the privacy agreement screen with an empty title, using the layout
 * activity_privacy_agreement and nothing else.
 */
package com.company.project.activity;

import android.os.Bundle;

import com.company.project.R;
import com.company.project.base.BaseActivity;

public class PrivacyAgreementActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        setContentView(R.layout.activity_privacy_agreement);

    }
}
