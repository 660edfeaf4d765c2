/*
 * Lets a user look up a ship by keyword, pick it from a dropdown, and then either replace its
 * device with a new one or remove it. A search from the keyboard or the search icon fetches ships
 * in the background and shows them in a popup. Picking a ship stores its number in shipNo and
 * fills the name and current-device views. The radio group sets isChange, which decides whether
 * the new-device field, scan icon and photo are active, and whether the final request sends
 * operateFlag 1 with a device id or operateFlag 0. Replacing needs a typed or scanned device
 * number and a camera photo before complete() sends the request; a success result closes the
 * screen.
 */
package com.company.project.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.os.EnvironmentCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.model.Ship;
import com.company.project.utils.ImageUtil;
import com.company.project.view.EditCollectionPopupWindow;
import com.company.project.view.NToast;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

public class EquipmentDisassemblyActivity extends BaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, EasyPermissions.PermissionCallbacks {


    /**
     * Passed to ActivityCompat.requestPermissions by the photo button; onPermissionsGranted acts
     * only on code 100, so a grant under this code opens nothing and the user taps the photo
     * again.
     */
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 18;
    /**
     * Matched in onActivityResult to tell a camera return from a scan return; any other request
     * code is handled as a scan.
     */
    private static final int CAMERA_REQUEST_CODE = 16;
    private EditText et_search;
    private ImageView iv_search, iv_scan, iv_photo;
    private RadioGroup rg;
    private RadioButton rb_change, rb_delete;
    private TextView tv_name, tv_last;
    private EditText et_new;
    private Button btn_complete;
    /**
     * Set just before the camera starts and reset to null when the camera returns without
     * RESULT_OK; complete() requires it when replacing.
     */
    private String mPhotoPath;   // 照片地址
    /**
     * Null until a ship is picked; setShipInfo sets it together with tv_name, so the name check in
     * complete() guards its use in the dismantle request.
     */
    private String shipNo;   // 选中船舶的船号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equipment_disassembly);
        setTitle("设备拆换");
        initView();
    }

    private void initView() {
        et_search = (EditText) findViewById(R.id.equipment_disassembly_et_search);
        iv_search = (ImageView) findViewById(R.id.equipment_disassembly_iv_search);
        rg = (RadioGroup) findViewById(R.id.equipment_disassembly_rg);
        rb_change = (RadioButton) findViewById(R.id.equipment_disassembly_rb_change);
        rb_delete = (RadioButton) findViewById(R.id.equipment_disassembly_rb_delete);
        tv_name = (TextView) findViewById(R.id.equipment_disassembly_tv_name);
        tv_last = (TextView) findViewById(R.id.equipment_disassembly_tv_last);
        et_new = (EditText) findViewById(R.id.equipment_disassembly_et_new);
        iv_scan = (ImageView) findViewById(R.id.equipment_disassembly_iv_scan);
        iv_photo = (ImageView) findViewById(R.id.equipment_disassembly_iv_photo);
        btn_complete = (Button) findViewById(R.id.equipment_disassembly_btn_complete);
        iv_search.setOnClickListener(this);
        iv_scan.setOnClickListener(this);
        iv_photo.setOnClickListener(this);
        btn_complete.setOnClickListener(this);
        // The listener is attached before the check call below so that onCheckedChanged runs once
        // at start-up and applies the replace-mode enable and visibility state.
        rg.setOnCheckedChangeListener(this);
        //默认选择了设备拆换
        rg.check(R.id.equipment_disassembly_rb_change);

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires on the keyboard send action or on an Enter key; event can be null for
                // editor actions, hence the check. Returning true consumes the action.
                if(actionId == EditorInfo.IME_ACTION_SEND || (event!=null && event.getKeyCode()== KeyEvent.KEYCODE_ENTER)) {
                    request(CommConstants.NET_GET_SHIP_INFO);
                    EquipmentDisassemblyActivity.hintKbOne(mContext);
                    return true;
                }
                return false;
            }
        });
    }
    /**
     * Static and takes any Context; it only acts while the input method manager reports itself
     * active.
     */
    public static void hintKbOne(Context context) {
        //隐藏软键盘
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm.isActive()){//如果开启
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);//关闭软键盘，开启方法相同，这个方法是切换开启与关闭状态的
        }
    }

    /**
     * Runs off the UI thread for each request code. The ship search reads the search field at call
     * time, URL-encodes it as UTF-8 (a keyword "A B" is sent as "A+B") and appends the current
     * user id; unknown codes go to the base class.
     */
    @Override
    public Object doInBackground(int code, String parameter) throws Exception {
        if (code == CommConstants.NET_GET_SHIP_INFO)
            return mRequestManager.postResultListSyncNoHead("LocationService/api.Servlet?method=GetShips" + "&keyword=" + URLEncoder.encode(et_search.getText().toString(), "UTF-8") + "&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId(), "", Ship.class);
        if (code == CommConstants.NET_DISMANTLE_DEVICE) {
            String url = "LocationService/api.Servlet?method=DismantleDevice" + "&shipNo=" + URLEncoder.encode(shipNo, "UTF-8") + "&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId();
            // Replacing adds operateFlag=1 and the new device id read from et_new; removing sends
            // operateFlag=0 and no device id.
            url = isChange ? url + "&operateFlag=1&deviceId=" + URLEncoder.encode(et_new.getText().toString(), "UTF-8") : url + "&operateFlag=0";
            return mRequestManager.postResultSyncNoHead(url, "", Object.class);
        }
        return super.doInBackground(code, parameter);
    }

    @Override
    public void onSuccess(int code, Object obj) {
        // A non-zero code on the ship search shows nothing; a failed dismantle shows the server
        // message and keeps the screen open.
        if (code == CommConstants.NET_GET_SHIP_INFO) {
            ResultListJson resultListJson = (ResultListJson) obj;
            if (resultListJson.getCode() == 0) {
                showShipList(resultListJson.getData());
            }
        } else if (code == CommConstants.NET_DISMANTLE_DEVICE) {
            ResultJson resultJson = (ResultJson) obj;
            if (resultJson.getCode() == 0) {
                NToast.shortToast(mContext, "拆换设备成功");
                finish();
            } else {
                NToast.shortToast(mContext, resultJson.getMessage());
            }
        }
        // The base handler runs after the branches above, including after finish() on success.
        super.onSuccess(code, obj);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.equipment_disassembly_btn_complete:
                complete();
                break;
            case R.id.equipment_disassembly_iv_photo:
                checkPermissionAndCamera();
                break;
            // Checked through EasyPermissions and requested with code 100, the code
            // onPermissionsGranted answers by opening the scanner; type 1 is passed to
            // ScanCodeActivity as is.
            case R.id.equipment_disassembly_iv_scan: {
                if (EasyPermissions.hasPermissions(EquipmentDisassemblyActivity.this, Manifest.permission.CAMERA)) {
                    Intent intent = new Intent(this, ScanCodeActivity.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, CommConstants.REQUEST_SCAN_CODE);
                } else {
                    EasyPermissions.requestPermissions(EquipmentDisassemblyActivity.this, "需要使用您的相机权限", 100, Manifest.permission.CAMERA);
                }
            }

            break;
            case R.id.equipment_disassembly_iv_search:
                request(CommConstants.NET_GET_SHIP_INFO);
                break;

        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        switch (checkedId) {
            case R.id.equipment_disassembly_rb_change:
                isChange = true;
                break;
            // Removal clears any typed device number; the photo view becomes INVISIBLE, so it
            // keeps its layout space.
            case R.id.equipment_disassembly_rb_delete:
                isChange = false;
                et_new.setText("");
                break;
        }
        // Applied after either branch so both modes leave the field and scan icon in step with
        // isChange.
        et_new.setEnabled(isChange);
        iv_scan.setEnabled(isChange);
        if (isChange) {
            iv_photo.setVisibility(View.VISIBLE);
        } else {
            iv_photo.setVisibility(View.INVISIBLE);
        }
    }

    // 设置当前设备信息
    private void setShipInfo(Ship ship) {
        // A null ship clears shipNo and both views together, so the name view stays a reliable
        // sign of whether a ship is chosen.
        if (ship != null) {
            shipNo = ship.getShipNo();
            tv_name.setText(ship.getShipName());
            tv_last.setText(ship.getDeviceId());
        } else {
            shipNo = null;
            tv_name.setText("");
            tv_last.setText("");
        }
    }

    /**
     * Starts true to match the replace button checked in initView; read on the background thread
     * when the dismantle request is built.
     */
    boolean isChange = true;

    /**
     * Checks run in order and stop at the first failure with a toast: a ship must be shown, and
     * when replacing, a new device number and a photo path are also required. Removal needs only
     * the ship.
     */
    private void complete() {

        if (TextUtils.isEmpty(tv_name.getText())) {
            NToast.shortToast(mContext, "请先选择设备");
            return;
        }

        if (isChange) {

            if (TextUtils.isEmpty(et_new.getText())) {
                NToast.shortToast(mContext, "请输入新设备号");
                return;
            }

            if (TextUtils.isEmpty(mPhotoPath)) {
                NToast.shortToast(mContext, "拆换时需要拍照拆换现场");
                return;
            }

        }

        request(CommConstants.NET_DISMANTLE_DEVICE);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 必须重写 不然回调接口EasyPermissions.PermissionCallbacks 不会走
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == 100) {
            //授权成功之后的回调，打开扫码页面
            Intent intent = new Intent(this, ScanCodeActivity.class);
            intent.putExtra("type", 1);
            startActivityForResult(intent, CommConstants.REQUEST_SCAN_CODE);
        }
    }

    /**
     * Reached for any request code routed through EasyPermissions, so a camera refusal from either
     * button shows the same toast.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        //用户禁止授权之后的的回调，提示该功能无法使用
        NToast.shortToast(mContext, "授权被拒绝无法执行");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Exceptions while showing the photo or filling the field are caught and only logged.
        try {

            if (requestCode == CAMERA_REQUEST_CODE) {
                // 设置照片
                if (resultCode == Activity.RESULT_OK) {
                    // The image is loaded from the path stored in openCamera, since the camera
                    // wrote to the output Uri rather than returning the picture in data.
                    if (mPhotoPath != null) {
                        ImageUtil.setImageShowNoCache(mContext, mPhotoPath, iv_photo);
                    }
                } else {
                    // 取消拍照，没有照片
                    mPhotoPath = null;
                }


            } else {
                // 扫描
                if (resultCode == CommConstants.RESULT_SCAN_CODE_IMEI) {
                    // Any non-camera request code lands here; only the IMEI scan result that
                    // carries an intent puts its value into the new-device field.
                    if (null != data) {
                        String value = data.getStringExtra("value");
                        et_new.setText(value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the camera permission directly; with it the camera opens at once, and without it the
     * system dialog is shown under code 18.
     */
    private void checkPermissionAndCamera() {
        int hasCameraPermission = ContextCompat.checkSelfPermission(getApplication(),
                Manifest.permission.CAMERA);
        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
            //有调起相机拍照。
            openCamera();
        } else {
            //没有权限，申请权限。
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    PERMISSION_CAMERA_REQUEST_CODE);
        }
    }


    /**
     * Does nothing when no app can take the picture or no file could be made. The path is stored
     * before launch so onActivityResult can find the image, and the FileProvider Uri (authority is
     * the package name plus .fileprovider) lets the camera app write to it under the granted write
     * flag.
     */
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 调用照相机
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                mPhotoPath = photoFile.getAbsolutePath(); // 保存照片路径
                Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);  // 指定照片存储路径
                //添加FLAG_GRANT_WRITE_URI_PERMISSION标签，用于写入
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
            }
        }

    }

    // 根据时间戳生成照片文件
    private File createImageFile() throws IOException {
        // Create an image file name
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        // The name is JPEG_ followed by the time in yyyyMMdd_HHmmss form and .jpg, so two photos
        // taken within the same second share a name.
        long currentTime = System.currentTimeMillis();
        Date date = new Date(currentTime);
        String timeStamp = dateFormat.format(date);
        String imageFileName = String.format("JPEG_%s.jpg", timeStamp);
        // Stored in the shared public Pictures directory, which is created if absent.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }
        File tempFile = new File(storageDir, imageFileName);
        // Returns null when that storage is not mounted, which openCamera treats as no file.
        if (!Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(tempFile))) {
            return null;
        }
        return tempFile;
    }

    // 显示船舶选择列表
    private void showShipList(List<Ship> list) {
        try {
            // A null or empty result only shows a toast and opens no popup.
            if (list == null || list.size() == 0) {
                NToast.shortToast(this, "未获取到船舶信息");
                return;
            }
            // Closes any popup left from an earlier search before building a new one anchored
            // below the search field.
            EditCollectionPopupWindow.setDismiss();
            final EditCollectionPopupWindow editCollectionPopupWindow = new EditCollectionPopupWindow(mContext, getResources().getDimension(R.dimen.dp_180), getResources().getDimension(R.dimen.dp_120),1);
            editCollectionPopupWindow.setAdapterNewData(list);
            editCollectionPopupWindow.setAdapterLister(new EditCollectionPopupWindow.OnClickGetObject() {
                @Override
                public void clickGetObject(int popType, int position, Object object) {
                    // Picking a ship fills shipNo and the info views, puts the ship name into the
                    // search field and closes the popup.
                    Ship ship = (Ship) object;
                    setShipInfo(ship);
                    et_search.setText(ship.getShipName());
                    EditCollectionPopupWindow.setDismiss();
                }
            });
            editCollectionPopupWindow.showAsDropDown(et_search);
        } catch (Exception e) {
            // Errors while building or showing the popup are only logged.
            e.printStackTrace();
        }

    }
}
