package com.company.project.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

/**
 * File viewer on TBS's reader (TbsReaderView from the X5 SDK): show() asks the owner for the file
 * through OnGetFilePathListener, displayFile(file) opens it in the reader, onStopDisplay() closes
 * the reader. The reader is made on first use, so the view can be laid out before the X5 core is
 * ready.
 */
public class SuperFileView2 extends FrameLayout implements TbsReaderView.ReaderCallback {

    private static final String TAG = "SuperFileView2";

    private TbsReaderView mTbsReaderView;
    private final Context context;
    private OnGetFilePathListener mOnGetFilePathListener;

    public SuperFileView2(Context context) {
        this(context, null, 0);
    }

    public SuperFileView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperFileView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public void setOnGetFilePathListener(OnGetFilePathListener mOnGetFilePathListener) {
        this.mOnGetFilePathListener = mOnGetFilePathListener;
    }

    /**
     * Made on the first call and added once; later calls reuse it.
     */
    private TbsReaderView getTbsReaderView() {
        if (mTbsReaderView == null) {
            mTbsReaderView = new TbsReaderView(context, this);
            addView(mTbsReaderView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return mTbsReaderView;
    }

    public void displayFile(File mFile) {
        if (mFile == null || TextUtils.isEmpty(mFile.toString())) {
            Log.e(TAG, "文件路径无效！");
            return;
        }
        // The reader keeps its working files in TbsReaderTemp and fails to open without it.
        File tempDir = new File(Environment.getExternalStorageDirectory(), "TbsReaderTemp");
        // A failed mkdirs is only logged, and opening is still tried.
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            Log.d(TAG, "创建TbsReaderTemp失败");
        }
        Bundle bundle = new Bundle();
        bundle.putString(TbsReaderView.KEY_FILE_PATH, mFile.toString());
        bundle.putString(TbsReaderView.KEY_TEMP_PATH, tempDir.getPath());
        TbsReaderView reader = getTbsReaderView();
        // preOpen takes the extension, e.g. "pdf" for "report.PDF"; on false nothing is opened.
        if (reader.preOpen(getFileType(mFile.toString()), false)) {
            reader.openFile(bundle);
        } else {
            Log.e(TAG, "不支持的文件类型：" + mFile);
        }
    }

    /**
     * The extension without the dot, lower case; "" when the name has none.
     */
    private String getFileType(String path) {
        int dotIndex = path.lastIndexOf('.');
        // A trailing dot also gives "", since "name." has no extension.
        if (dotIndex <= -1 || dotIndex == path.length() - 1) {
            return "";
        }
        return path.substring(dotIndex + 1).toLowerCase();
    }

    public void show() {
        if (mOnGetFilePathListener != null) {
            mOnGetFilePathListener.onGetFilePath(this);
        }
    }

    @Override
    public void onCallBackAction(Integer integer, Object o, Object o1) {
        Log.d(TAG, "onCallBackAction " + integer);
    }

    public void onStopDisplay() {
        if (mTbsReaderView != null) {
            // Nothing to stop when no file was ever displayed.
            mTbsReaderView.onStop();
        }
    }

    public interface OnGetFilePathListener {
        void onGetFilePath(SuperFileView2 mSuperFileView2);
    }
}
