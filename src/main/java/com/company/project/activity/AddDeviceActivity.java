/*
 * Screen that binds a device to the current user by IMEI and S/N. Each value can be typed or
 * filled by ScanCodeActivity, started with type 1 for IMEI or 2 for S/N once the camera permission
 * is held or granted through EasyPermissions. The add button validates both fields, then
 * NET_ADD_DEVICE sends them as a BindDevice request. On server code 0 a dialog appears, and
 * confirming it sets RESULT_ADD_DEVICE and finishes.
 */
package com.company.project.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.view.NToast;

import java.net.URLEncoder;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class AddDeviceActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    private ImageView imgImeiScan;
    private ImageView imgSnScan;
    private EditText editImie;
    private EditText editSn;
    private Button btnAdd;
    /**
     * Confirming sets the result and finishes; cancelling only closes the dialog and leaves the
     * screen as it was.
     */
    private OrdinaryDialog ordinaryDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        setTitle("添加设备");
        initView();
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        if (requestCode == CommConstants.NET_ADD_DEVICE) {
            // The EditText contents are URL-encoded, so both reach the server as typed or scanned.
            return mRequestManager.getResultSync("LocationService/api.Servlet?" + "method=BindDevice&userId=" + JiMiUserManager.getInstance().getCurrentUser().getUserId()
                    + "&deviceId=" + URLEncoder.encode(editImie.getText().toString(), "UTF-8")
                    + "&extraCode=" + URLEncoder.encode(editSn.getText().toString(), "UTF-8"), Object.class);
        }
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result){
        super.onSuccess(requestCode, result);
        // Only code 0 counts as success; any other code shows the server's message and keeps the
        // fields for another try.
        if (requestCode == CommConstants.NET_ADD_DEVICE) {
            ResultJson resultJson = (ResultJson)result;
            if(resultJson.getCode() == 0){
                ordinaryDialog.show();
            }else {
                NToast.shortToast(this,resultJson.getMessage());
            }
        }
    }

    private void initView() {
        imgImeiScan = (ImageView) findViewById(R.id.img_imei_scan);
        imgSnScan = (ImageView) findViewById(R.id.img_sn_scan);
        editImie = (EditText) findViewById(R.id.edit_imei);
        editSn = (EditText) findViewById(R.id.edit_sn);
        btnAdd = (Button) findViewById(R.id.btn_add);

        btnAdd.setOnClickListener(this);
        imgImeiScan.setOnClickListener(this);
        imgSnScan.setOnClickListener(this);

        ordinaryDialog = new OrdinaryDialog(this, new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                // A cancel tap arrives with confirm false and does nothing here.
                if (confirm){
                    setResult(CommConstants.RESULT_ADD_DEVICE);
                    finish();
                }
            }
        });
        ordinaryDialog.setContent("添加设备成功！");
        ordinaryDialog.setShowCancel(true);
        ordinaryDialog.setTipContainerSure(true);
    }

    private boolean validate(){
        // getText() is checked for null before toString(); only the empty string is rejected, so
        // spaces pass. IMEI is checked before S/N, so only one toast shows at a time.
        if (editImie.getText() == null || "".equals(editImie.getText().toString())){
            NToast.shortToast(this,"imei不能为空");
            return false;
        }else if (editSn.getText() == null || "".equals(editSn.getText().toString())){
            NToast.shortToast(this,"S/N码不能为空");
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:
                if (validate()){
                    request(CommConstants.NET_ADD_DEVICE);
                }
                break;
            case R.id.img_imei_scan:
                // Permission request code 100 marks an IMEI scan and 101 an S/N scan;
                // onPermissionsGranted maps them back to types 1 and 2.
                String perms = android.Manifest.permission.CAMERA;
                if (EasyPermissions.hasPermissions(this, perms)) {
                    // 已经得到授权，可以打开相机了
                    Intent intent = new Intent(AddDeviceActivity.this, ScanCodeActivity.class);
                    // onActivityResult picks the field by resultCode, not by this extra, so the
                    // reply must come back as RESULT_SCAN_CODE_IMEI or RESULT_SCAN_CODE_SN.
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, CommConstants.REQUEST_SCAN_CODE);
                } else {
                    // 没有拍照权限，进行权限请求
                    EasyPermissions.requestPermissions(this, "需要使用您的相机权限", 100 , perms);
                }
                break;
            case R.id.img_sn_scan:
                String permsCamera = android.Manifest.permission.CAMERA;
                if (EasyPermissions.hasPermissions(this, permsCamera)) {
                    // 已经得到授权，可以打开相机了
                    Intent intent = new Intent(AddDeviceActivity.this, ScanCodeActivity.class);
                    intent.putExtra("type", 2);
                    startActivityForResult(intent, CommConstants.REQUEST_SCAN_CODE);
                } else {
                    // 没有拍照权限，进行权限请求
                    EasyPermissions.requestPermissions(this, "需要使用您的相机权限", 101 , permsCamera);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on resultCode only; requestCode is not checked. The scanned text comes in the
        // value extra, and a missing extra leaves the field empty.
        if (resultCode == CommConstants.RESULT_SCAN_CODE_IMEI) {
            if (data != null) {
                editImie.setText(data.getStringExtra("value"));
            }
        }else if (resultCode == CommConstants.RESULT_SCAN_CODE_SN){
            if (data != null) {
                editSn.setText(data.getStringExtra("value"));
            }
        }

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == 100) {
            Intent intent = new Intent(AddDeviceActivity.this, ScanCodeActivity.class);
            intent.putExtra("type", 1);
            startActivityForResult(intent, CommConstants.REQUEST_SCAN_CODE);
        }else if (requestCode == 101) {
            Intent intent = new Intent(AddDeviceActivity.this, ScanCodeActivity.class);
            intent.putExtra("type", 2);
            startActivityForResult(intent, CommConstants.REQUEST_SCAN_CODE);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Covers both 100 and 101; the user must tap the scan icon again to retry.
        NToast.shortToast(this,"授权被拒绝无法执行");
    }
}
