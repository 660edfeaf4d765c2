/*
 * Shows a splash image that fades from half to full opacity over three seconds, then either goes
 * straight to MainActivity or shows a swipeable guide with an agreement dialog. isFirst makes that
 * choice by comparing the stored version name and agreement flag in the "config" preferences; a
 * changed version clears the agreement, so the dialog returns after each upgrade. The skip and
 * start buttons only move on once the in-memory agreement flag is true, which the dialog's confirm
 * button sets. toMain saves that flag, opens the main screen, starts third-party SDK setup on a
 * background thread and finishes. Guide pages and dots are built only on the guide path.
 */
package com.company.project.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.adapter.GuidePageAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.global.ProjectApplication;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.view.NToast;
import com.tencent.bugly.Bugly;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StartUpActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ViewPager viewPager;
    /**
     * The order of these images is the guide page order; the array length sets both the page count
     * and the dot count, and its last index is the page that shows the start button.
     */
    int[] resIds = new int[]{R.mipmap.yindaoye1, R.mipmap.yindaoye2,
            R.mipmap.yindaoye3};
    private int pageCount;
    private LinearLayout idotLayout;
    /**
     * Index of the dot that is highlighted now; onPageSelected uses it to turn the previous dot
     * back to the inactive image, so it starts at 0 to match the dot highlighted in setOvalLayout.
     */
    private int curIndex = 0;
    private ImageView btn_start, img_start, img_skip;
    private TextView textShiYongXieYi, textYinSiXieYi;
    private RelativeLayout rl_guide;
    private AlphaAnimation mHideAnimation;
    private SharedPreferences sp;
    private List<View> mPagerList;
    GuidePageAdapter mAdapter;
    private OrdinaryDialog toolTipDialog;
    /**
     * Agreement flag in memory: isFirst and the animation end handler reload it from preferences,
     * the dialog's confirm button sets it to true, and toMain writes it back.
     */
    private boolean isAgareeXieYi = false;

    @Override
    protected boolean isShowToolbar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_up);
        sp = getSharedPreferences("config", Context.MODE_PRIVATE);
        initView();
        // The end listener of this animation drives all later navigation; the dialog is built
        // further down in onCreate, which returns before the animation can end, so toolTipDialog
        // exists when that listener shows it.
        setHideAnimation(img_start, 3000);

        toolTipDialog = new OrdinaryDialog(StartUpActivity.this, new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                // Declining closes the whole screen; confirming only sets the flag in memory, and
                // it is saved when toMain runs.
                if (confirm) {
                    isAgareeXieYi = true;
                } else {
                    finish();
                }
            }
        });
        toolTipDialog.setContent("请您阅读隐私协议与使用协议，\n点击阅读后及代表同意该协议\n才可使用App服务。");
        toolTipDialog.setShowCancel(true);
        toolTipDialog.setShowXieYi(true);
        toolTipDialog.setNegativeButton("拒绝");
        toolTipDialog.setPositiveButton("同意");
    }

    private void initView() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        textShiYongXieYi = (TextView) findViewById(R.id.text_shiyong_xieyi);
        textYinSiXieYi = (TextView) findViewById(R.id.text_yin_si_xieyi);
        idotLayout = (LinearLayout) findViewById(R.id.ll_dot);
        btn_start = (ImageView) findViewById(R.id.btn_start);
        img_skip = (ImageView) findViewById(R.id.img_skip);
        img_start = (ImageView) findViewById(R.id.img_start);
        rl_guide = (RelativeLayout) findViewById(R.id.rl_guide);
        // The splash shows first with the guide hidden; onAnimationEnd swaps them only on the
        // guide path.
        img_start.setVisibility(View.VISIBLE);
        rl_guide.setVisibility(View.GONE);

        img_skip.setOnClickListener(this);
        btn_start.setOnClickListener(this);
        textShiYongXieYi.setOnClickListener(this);
        textYinSiXieYi.setOnClickListener(this);
    }

    private void initValues() {
        // Each page is a full-size ImageView whose image is stretched with FIT_XY.
        pageCount = resIds.length;
        mPagerList = new ArrayList<View>();
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < pageCount; i++) {
            ImageView mImageView = new ImageView(StartUpActivity.this);
            mImageView.setLayoutParams(mParams);
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            mImageView.setImageResource(resIds[i]);
            mPagerList.add(mImageView);
        }
        mAdapter = new GuidePageAdapter(mPagerList);
        // Dots are added before the adapter is set; each call appends another pageCount dots, so
        // initValues must run only once per activity.
        setOvalLayout();
        viewPager.setAdapter(mAdapter);
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * 设置圆点
     */
    public void setOvalLayout() {
        for (int i = 0; i < pageCount; i++) {
            idotLayout.addView(LayoutInflater.from(mContext).inflate(R.layout.view_dot, null));
        }
        // The first dot is highlighted to match curIndex starting at 0.
        idotLayout.getChildAt(0).findViewById(R.id.img_dot).setBackgroundResource(R.mipmap.lunbodian1);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mAdapter.notifyDataSetChanged();
        // The old dot gets the inactive image and the new one the active image; for example,
        // moving from page 1 to page 2 resets dot 1, highlights dot 2 and stores 2.
        idotLayout.getChildAt(curIndex).findViewById(R.id.img_dot).setBackgroundResource(R.mipmap.lunbodian2);
        idotLayout.getChildAt(position).findViewById(R.id.img_dot).setBackgroundResource(R.mipmap.lunbodian1);
        curIndex = position;
        // With three images only index 2 shows the start button, and the dots are hidden there.
        if (position == resIds.length - 1) {
            btn_start.setVisibility(View.VISIBLE);
            idotLayout.setVisibility(View.GONE);
        } else {
            btn_start.setVisibility(View.GONE);
            idotLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setHideAnimation(View view, int duration) {
        // A null view or a negative duration starts no animation, so no navigation happens either.
        if (null == view || duration < 0) {
            return;
        }
        // The earlier animation is cancelled so that only one end listener stays in effect.
        if (mHideAnimation != null) {
            mHideAnimation.cancel();
        }
        // Despite the name, this fades in from half to full opacity; fillAfter keeps the final
        // alpha after it ends.
        mHideAnimation = new AlphaAnimation(0.5f, 1.0f);
        mHideAnimation.setDuration(duration);
        mHideAnimation.setFillAfter(true);

        mHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // isFirst also writes to preferences: it saves the current version and may clear
                // the saved agreement.
                if (isFirst()) {
                    img_start.setVisibility(View.GONE);
                    rl_guide.setVisibility(View.VISIBLE);
                    initValues();
                    // The flag is read again because isFirst may have just set it to false after a
                    // version change.
                    isAgareeXieYi = sp.getBoolean("isAgareeXieYi", false);
                    if (!isAgareeXieYi) {
                        toolTipDialog.show();
                    }
                } else {
                    toMain();
                }
            }
        });
        view.startAnimation(mHideAnimation);
    }

    @Override
    public void onClick(View v) {
        try {
            // Skip and start share one gate: without agreement they show a toast and reopen the
            // dialog instead of leaving.
            if (v.getId() == R.id.img_skip || v.getId() == R.id.btn_start) {
                if (!isAgareeXieYi) {
                    NToast.shortToast(this, "请同意协议才可进入App");
                    toolTipDialog.show();
                    return;
                }
                toMain();
            } else if (v.getId() == R.id.text_shiyong_xieyi) {
                // Both agreement links open WebViewActivity with a title and a page address passed
                // as extras.
                Intent webViewIntent = new Intent(mContext, WebViewActivity.class);
                webViewIntent.putExtra("title", "使用协议");
                webViewIntent.putExtra(CommConstants.WEB_URL, "http://www.shiptrack.example/LocationService/sysfiles/agreement.html");
                startActivity(webViewIntent);
            } else if (v.getId() == R.id.text_yin_si_xieyi) {
                Intent webViewIntent = new Intent(mContext, WebViewActivity.class);
                webViewIntent.putExtra("title", "隐私协议");
                webViewIntent.putExtra(CommConstants.WEB_URL, "http://www.shiptrack.example/LocationService/sysfiles/jmpolicy.htm");
                startActivity(webViewIntent);
            }
        } catch (Exception e) {
        }
    }

    private void toMain() {
        Intent intent = new Intent(mContext, MainActivity.class);
        // commit writes synchronously before the main screen starts, so the next launch's isFirst
        // sees the saved agreement.
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isAgareeXieYi", isAgareeXieYi);
        editor.commit();
        startActivity(intent);
        // SDK setup begins only on the way to the main screen, on its own thread, so finish does
        // not wait for it.
        initOtherSDk();
        finish();
    }

    private void initOtherSDk() {
        // 进行线程的启动
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Bugly is set up first, then JPush, then the TBS settings map is applied
                    // before initX5Environment; any exception is printed and ends the thread.
                    Bugly.init(StartUpActivity.this.getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
                    JPushInterface.setDebugMode(true); //设置开启日志,发布时请关闭日志
                    JPushInterface.init(ProjectApplication.getInstance().getApplicationContext());  //初始化 JPush

                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("use_speedy_classloader", true);
                    map.put("use_dexloader_service", true);
                    QbSdk.initTbsSettings(map);

                    QbSdk.initX5Environment(ProjectApplication.getInstance().getApplicationContext(), new QbSdk.PreInitCallback() {
                        @Override
                        public void onViewInitFinished(boolean isX5Core) {
                        }

                        @Override
                        public void onCoreInitFinished() {

                        }
                    });
                    QbSdk.setTbsListener(new TbsListener() {

                        @Override
                        public void onInstallFinish(int i) {
                        }

                        @Override
                        public void onDownloadProgress(int i) {

                        }

                        @Override
                        public void onDownloadFinish(int i) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 是否欢迎页面
     */
    private boolean isFirst() {
        String currentVersion = getVersionName();
        // The default "0.0001" makes a fresh install differ from the app's version name, unless
        // that happens to be the version name.
        String saveVersion = sp.getString("versionname", "0.0001");
        isAgareeXieYi = sp.getBoolean("isAgareeXieYi", false);
        // On a version change the saved agreement is cleared, but the local flag keeps its old
        // value; the check below still returns true because the versions differ.
        if (!currentVersion.equals(saveVersion)) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("isAgareeXieYi", false);
            editor.commit();
        }
        // Returns false, so the guide is skipped, only when the version matches and agreement was
        // saved. Example: saved "1.0" and current "1.1" clears the agreement, saves "1.1" and
        // shows the guide; the next launch after agreeing sees equal versions and true, and goes
        // to main.
        if (currentVersion.equals(saveVersion) && isAgareeXieYi) {
            return false;
        } else {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("versionname", currentVersion);
            editor.commit();
            return true;
        }
    }

    private String getVersionName() {
        //获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = null;
        // If the package lookup fails, an empty string is returned and compared as is.
        String version = "";
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(),0);
            version = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
}
