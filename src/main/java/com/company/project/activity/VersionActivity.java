package com.company.project.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;

/**
 * 关于App / 版本检查, told apart by the extra "title" (MineFragment). Both show the installed
 * version; 版本检查 also shows what Bugly's upgrade module, started with Bugly at launch, has
 * learned: a newer published version, or that this one is the latest.
 */
public class VersionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        String title = getIntent().getStringExtra("title");
        setTitle(title);
        TextView textVersion = (TextView) findViewById(R.id.text_version);
        TextView textCheck = (TextView) findViewById(R.id.text_version_check);

        String versionName = "";
        // If the lookup fails, the code stays 0, so any known upgrade counts as newer.
        int versionCode = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        textVersion.setText("当前版本：V" + versionName);

        // The exact title decides the mode; any other title, including null, hides the check line.
        if ("版本检查".equals(title)) {
            textCheck.setVisibility(View.VISIBLE);
            UpgradeInfo upgradeInfo = Beta.getUpgradeInfo();
            // Versions are compared by versionCode; the name is only shown. Without upgrade info
            // from Bugly, the app counts as the latest.
            if (upgradeInfo != null && upgradeInfo.versionCode > versionCode) {
                textCheck.setText("发现新版本：V" + upgradeInfo.versionName);
            } else {
                textCheck.setText("已是最新版本");
            }
        } else {
            textCheck.setVisibility(View.GONE);
        }
    }
}
