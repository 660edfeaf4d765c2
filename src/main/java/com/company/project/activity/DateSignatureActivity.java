/*
 * Shows a landscape screen where the user draws a signature on a LinePathView. The header text
 * "下一步" triggers the save. If the view was touched, it is rendered to a bitmap and written under
 * FileUtils.initPath()/photos with a timestamped name. The file path then goes back to the caller
 * with result code DateTableActivity.RESULERT_SIGNATURE, and the activity finishes. If the view
 * was not touched, only a toast appears.
 */
package com.company.project.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.utils.FileUtils;
import com.company.project.utils.ImageUtil;
import com.company.project.view.LinePathView;
import com.company.project.view.NToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 签名
 */
public class DateSignatureActivity extends BaseActivity {

    private boolean isEdit = false;
    private LinePathView lpv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle saveInstanceState = new Bundle();
        saveInstanceState.putString("ore","1");
        super.onCreate(saveInstanceState);
        // Forces landscape so the drawing area spans the wide side of the screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_date_signature);
        try {
            // Stays false when the caller did not put a DateEntryEdit extra.
            isEdit = getIntent().getBooleanExtra("DateEntryEdit",isEdit);
        } catch (Exception e) {
            e.printStackTrace();
            isEdit = false;
        }
        setTitle("船主签名");
        initView();
    }

    @Override
    protected boolean isShowToolbar() {
        return true;
    }

    private void initView() {
        mHeadRightText.setText("下一步");
        mHeadRightText.setVisibility(View.VISIBLE);
        lpv = findViewById(R.id.date_signature_lpv);
        mHeadRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSignatureToImg();
            }
        });
    }

    /**
     * 保存签名
     */
    private void saveSignatureToImg() {
        // Nothing is saved until the LinePathView reports that it was touched.
        if(lpv.getTouched()){
            try {
                // 将控件转化成图片
                Bitmap signatureBitmap = ImageUtil.changeViewToBitmap(lpv);
                // 保存图片
                String sigImgLoc = FileUtils.savePhoto(
                        signatureBitmap,
                      FileUtils.initPath()+"/photos" + File.separator
                        , "DateSignatureBitmap" + "-" + getNowDay("yyyyMMddHHmmss"));
                Intent intent=new Intent();
                intent.putExtra("DateSignatureBitmap",sigImgLoc);
                // The caller picks up the saved image path from the "DateSignatureBitmap" extra.
                setResult(DateTableActivity.RESULERT_SIGNATURE,intent);
                finish();
            } catch (Exception e) {
                // On failure no result is set and the screen stays open, so the user can try
                // again.
                e.printStackTrace();
            }
        }else{
            NToast.shortToast(this,"您还没有签名");
        }
    }
    private String getNowDay(String format) {
        try {
            // Formats the current time with the given pattern in the default locale.
            SimpleDateFormat sim = new SimpleDateFormat(format);
            Date date = new Date(System.currentTimeMillis());
            return sim.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "yyyyMMdd";
    }

}
