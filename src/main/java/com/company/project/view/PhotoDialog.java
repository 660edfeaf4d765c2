/*
 * Bottom-anchored dialog offering three choices: take a photo, pick one, or cancel. It reports the
 * choice to an OnCloseListener. On Android 6.0+, a choice whose runtime permissions are missing
 * requests them and dismisses without a callback, so the host must handle request codes 101 and
 * 102. The host then calls takePhoto or selectPhoto. Results go to the Fragment if one was given,
 * otherwise to the Activity.
 */
package com.company.project.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.company.project.R;
import com.company.project.utils.FileUtils;

import java.io.File;

/**
 * 拍照或相册
 */
public class PhotoDialog extends Dialog implements OnClickListener {

    public static final int TAKE_PHOTO = 1;
    public static final int SELECT_PHOTO = 2;
    public static final int CANCEL = 3;

    /**
     * The host's onRequestPermissionsResult compares these codes to tell a camera-plus-storage
     * request from a storage-only one.
     */
    public static final int REQUEST_CODE_ASK_PERMISSIONS = 101;
    public static final int REQUEST_CODE_ASK_PERMISSIONS_STORAGE = 102;

    /*
    拍照权限:CAMERA打开照相机,WRITE_EXTERNAL_STORAGE 6.0以上的系统看成读写分别授权
     */
    private String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private TextView tv_take_photo;
    private TextView tv_select_photo;
    private TextView tv_photo_cancel;
    private OnCloseListener listener;
    private Activity activity;
    private Fragment mFragment;

    public PhotoDialog(Fragment fragment,OnCloseListener listener) {
        this(fragment.getActivity(), fragment);
        this.listener = listener;
    }

    public PhotoDialog(Activity activity, OnCloseListener listener) {
        this(activity, (Fragment) null);
        this.listener = listener;
    }

    /**
     * No listener is set here, so button taps only dismiss the dialog.
     */
    public PhotoDialog(Activity context, Fragment fragment) {
        super(context, R.style.common_dialog);
        this.activity = context;
        this.mFragment = fragment;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.dialog_bottom_photo_type);

        this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.getWindow().setGravity(Gravity.BOTTOM);
        // A touch outside cancels the dialog without calling the listener, unlike the Cancel
        // button.
        this.setCanceledOnTouchOutside(true);

        initView();
    }

    private void initView() {

        tv_take_photo = (TextView) findViewById(R.id.text_take_photo);
        tv_select_photo = (TextView) findViewById(R.id.text_select_photo);
        tv_photo_cancel = (TextView) findViewById(R.id.btn_cancel);

        tv_take_photo.setOnClickListener(this);
        tv_select_photo.setOnClickListener(this);
        tv_photo_cancel.setOnClickListener(this);

        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.text_take_photo) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasCameraPermission = ContextCompat.checkSelfPermission(activity,
                        permissions[0]);
                int hasStoragePermission = ContextCompat.checkSelfPermission(activity,
                        permissions[1]);

                // If either permission is missing, both are requested together under code 101.
                if (hasCameraPermission != PackageManager.PERMISSION_GRANTED || hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    // The dialog closes after the request and the listener is not called, so the
                    // host must start the action again once permission arrives.
                    startRequestPermission(0);
                    dismiss();
                    return;
                }
            }

            if (listener != null) {
                listener.onClick(this, TAKE_PHOTO);
            }

            dismiss();

        } else if (v.getId() == R.id.text_select_photo) {

            //如果6.0以上，检查权限是否申请，如果没有，转到申请界面
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int hasStoragePermission = ContextCompat.checkSelfPermission(activity,
                        storagePermissions[0]);
                // Picking needs only storage access, so only that permission is requested, under
                // code 102.
                if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
                    startRequestPermission(1);
                    dismiss();
                    return;
                }
            }

            if (listener != null)
                listener.onClick(this, SELECT_PHOTO);

            dismiss();

        } else if (v.getId() == R.id.btn_cancel) {

            if (listener != null)
                listener.onClick(this, CANCEL);

            dismiss();
        }
    }

    //申请权限
    private void startRequestPermission(int code) {
        // Code 0 asks for both permissions. Any other code asks for storage alone.
        // Fragment.requestPermissions delivers the result to that Fragment's
        // onRequestPermissionsResult instead of the Activity's.
        if (code == 0) {
            if (mFragment != null) {
                mFragment.requestPermissions(permissions, REQUEST_CODE_ASK_PERMISSIONS);
            } else {
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            if (mFragment != null) {
                mFragment.requestPermissions(storagePermissions, REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
            } else {
                ActivityCompat.requestPermissions(activity, storagePermissions, REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
            }
        }
    }

    public void show() {
        super.show();
        this.getWindow().setWindowAnimations(R.style.AnimBottomToTop);
    }

    /**
     * 拍照
     */
    public Uri takePhoto(int requestCode) {
        // Any exception, including the one thrown for a null Activity, is caught and logged, and
        // null is returned. Callers must check for null.
        try {
            //用于保存调用相机拍照后所生成的文件
            File mediaFile = new File(FileUtils.getCacheDirectory(activity,
                    "upload_img"), "image.jpg");

            Uri uri;

            if (activity != null) {
                //适配7.0
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(activity.getApplicationContext(), "com.company.project.fileprovider", mediaFile);
                } else {
                    uri = Uri.fromFile(mediaFile);
                }

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra("autofocus", true);
                // The camera writes the full image to this URI, which is returned so the caller
                // can read it after the result arrives.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                if (mFragment != null) {
                    mFragment.startActivityForResult(intent, requestCode);
                } else {
                    activity.startActivityForResult(intent, requestCode);
                }
                return uri;
            } else {
                throw new NullPointerException();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Opens a picker over external-storage images. The chosen image's URI comes back as the data
     * of the result Intent.
     */
    public void selectPhoto(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        if (mFragment != null) {
            mFragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Called before dismiss. It is not called when a permission request interrupts the action, or
     * when the dialog is cancelled by an outside touch.
     */
    public static interface OnCloseListener {
        void onClick(PhotoDialog dialog, int type);
    }

}
