package com.company.project.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.adapter.CrewReportAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.model.CrewReport;
import com.company.project.utils.FileUtils;
import com.company.project.utils.JsonUtils;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.utils.Utils;
import com.company.project.utils.baidu.BaseResult;
import com.company.project.utils.baidu.FaceMatch;
import com.company.project.view.EditCrewReportDialog;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

public class CrewReportActivity extends BaseActivity implements View.OnClickListener, EditCrewReportDialog.OnCloseListener, BaseQuickAdapter.OnItemChildClickListener, EasyPermissions.PermissionCallbacks {
    /**
     * Intent extra key for the in/out-port id that every server call is scoped to.
     */
    public static final String IN_OUT_PORT_ID = "IN_OUT_PORT_ID";

    private RecyclerView rv_list;
    private String inOutPortId;

    private CrewReportAdapter mAdapter;

    private EditCrewReportDialog mDialog;

    public static final int RC_CAMERA = 101;

    /**
     * Both permissions must be granted before the camera is launched, because the photo is written
     * to a file.
     */
    public static final String[] camera_file_pers = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Adapter position of the last item whose edit or remove button was tapped. -1 means none.
     */
    private int updatePos = -1;

    /**
     * Pending edit state, written by the dialog callback and read after the photo round-trip. The
     * three strings are reset to "" once they have been applied to updateReport.
     */
    private CrewReport updateReport;
    private String newId;
    private String newName;
    private String newPhone;

    /**
     * The output URI handed to the camera, kept because the camera result often carries no data
     * URI.
     */
    private Uri imgUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crew_report);
        initView();
        // NET_GET_IN_OUT_PORT_CREW loads the crew list. Code 49 runs face detection and then
        // uploads. NET_MATCH_PHOTO compares faces. NET_SAVE_IN_OUT_PORT_CREW,
        // NET_DELETE_IN_OUT_PORT_CREW and NET_MODIFY_IN_OUT_PORT_CREW add, delete and modify.
        request(CommConstants.NET_GET_IN_OUT_PORT_CREW);
    }

    private void initView() {

        inOutPortId = getIntent().getStringExtra(IN_OUT_PORT_ID);
        setTitle("船员报备");
        setHeadRightText("提交");
        setHeadRightTextVisibility(View.VISIBLE);
        rv_list = (RecyclerView) findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new CrewReportAdapter();
        rv_list.setAdapter(mAdapter);
        // A missing in/out-port id shows a toast and finishes the screen before any click
        // listeners are attached.
        if (TextUtils.isEmpty(inOutPortId)) {
            NToast.shortToast(this, "进出港信息不存在！");
            this.finish();
            return;
        }
        findViewById(R.id.img_add_crew).setOnClickListener(this);
        mAdapter.setOnItemChildClickListener(this);

        mHeadRightText.setOnClickListener(this);
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        // id carries the request's parameter. It is a photo file path for 49, a JSON map for
        // NET_MATCH_PHOTO, the "certNo,name,phone;" list for save, a certificate number for
        // delete, and a prebuilt query suffix for modify.
        if (requestCode == CommConstants.NET_GET_IN_OUT_PORT_CREW) {
            return mRequestManager.getResultListSync("LocationService/api.Servlet?method=GetInOutPortCrew&id=" + encodeParam(inOutPortId), CrewReport.class);
        }else if(requestCode == 49){
            BaseResult baseResult = FaceMatch.detect(Utils.encodeBase64FileNOWAP(id));
            // A non-zero error code means the detector rejected the photo. The error is wrapped in
            // a ResultJson so onSuccess can cast the 49 result the same way whether or not an
            // upload happened.
            if( baseResult.getError_code() == 0 ){
                return mRequestManager.uploadFile("LocationService/UploadImgs",id,String.class);
            }else{
                ResultJson resultJson = new ResultJson();
                resultJson.setCode(baseResult.getError_code());
                resultJson.setMessage(baseResult.getError_msg());
                resultJson.setData("");
                return resultJson;
            }
        }else if(requestCode == CommConstants.NET_MATCH_PHOTO){
            // For NET_MATCH_PHOTO, id holds a JSON map with "url" (the stored photo) and "base64"
            // (the new photo).
            Map map = JsonUtils.jsonToBean(id,Map.class);
            return FaceMatch.faceMatch((String) map.get("url"),(String) map.get("base64"));
        }else if (requestCode == CommConstants.NET_SAVE_IN_OUT_PORT_CREW) {
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=AddInOutPortCrew&id=" + encodeParam(inOutPortId) + "&crewInfo=" + encodeParam(id), Object.class);
        } else if (requestCode == CommConstants.NET_DELETE_IN_OUT_PORT_CREW) {
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=DeleteInOutPortCrew&id=" + encodeParam(inOutPortId) + "&certNo=" + encodeParam(id), Object.class);
        } else if (requestCode == CommConstants.NET_MODIFY_IN_OUT_PORT_CREW) {
            // The suffix already starts with "&id=" and has each value encoded by encodeParam, so
            // it is appended as it is.
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=ModifyInOutPortCrew" + id, Object.class);
        }
        return super.doInBackground(requestCode, id);
    }

    /**
     * String.valueOf turns a null value into the text "null" before encoding, so for example "a
     * b&c" becomes "a+b%26c". UTF-8 is a charset every JVM must support, so the empty-string
     * fallback does not occur in practice.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        super.onSuccess(requestCode, result);
        if (requestCode == CommConstants.NET_GET_IN_OUT_PORT_CREW) {
            ResultListJson resultListJson = (ResultListJson) result;
            if (resultListJson.getCode() == 0) {
                mAdapter.setNewData(resultListJson.getData());
            } else {
                NToast.shortToast(this, resultListJson.getMessage());
            }
        }else if(requestCode == 49){
            // Closes the edit dialog whatever the result, so a failed upload makes the user reopen
            // it to retry.
            mDialog.dismiss();
            ResultJson resultJson = (ResultJson) result;
            if( resultJson.getCode() == 0 ){
                // The photo URL is derived from the certificate number. With newId "X1" it ends in
                // "LocationService/upload/imgs/X1.jpg" under the "upload.url" system property or
                // its default.
                String url = System.getProperty("upload.url", "https://www.tracker.example/") + "LocationService/upload/imgs/" + newId +".jpg";
                updateReport.setImgUrl(url);
                updateReport.setCertNo(newId);
                updateReport.setCrewName(newName);
                updateReport.setPhoneNo(newPhone);

                // A new report is appended once and its add flag cleared. An edited report is
                // already in the list, so a refresh is enough.
                if(updateReport.isAdd()){
                    mAdapter.addData(updateReport);
                    updateReport.setAdd(false);
                }else{
                    mAdapter.notifyDataSetChanged();
                }

                newId = "";
                newName = "";
                newPhone = "";
                // Only reports that already have a server-side crew id are modified right away.
                // New ones stay local until the header "提交" button sends them.
                if (!TextUtils.isEmpty(updateReport.getCrewId())) {
                    request("&id=" + encodeParam(updateReport.getCrewId()) + "&certNo=" + encodeParam(updateReport.getCertNo()) + "&name=" + encodeParam(updateReport.getCrewName()) + "&phoneNo=" + encodeParam(updateReport.getPhoneNo()), CommConstants.NET_MODIFY_IN_OUT_PORT_CREW);
                }
            }else{
                NToast.shortToast(this,resultJson.getMessage());
            }
        }else if( requestCode == CommConstants.NET_MATCH_PHOTO){
            mDialog.dismiss();
            BaseResult baseResult = (BaseResult) result;
            if( baseResult.getError_code() == 0 ){
                // A similarity score of at least 80 (the face API scores 0-100) accepts the new photo as the same person.
                if( baseResult.getResult().getScore() >= 80){
                    String url = System.getProperty("upload.url", "https://www.tracker.example/") + "LocationService/upload/imgs/" + newId +".jpg";
                    updateReport.setImgUrl(url);
                    updateReport.setCertNo(newId);
                    updateReport.setCrewName(newName);
                    updateReport.setPhoneNo(newPhone);

                    if(updateReport.isAdd()){
                        mAdapter.addData(updateReport);
                        updateReport.setAdd(false);
                    }else{
                        mAdapter.notifyDataSetChanged();
                    }

                    newId = "";
                    newName = "";
                    newPhone = "";
                    if (!TextUtils.isEmpty(updateReport.getCrewId())) {
                        request("&id=" + encodeParam(updateReport.getCrewId()) + "&certNo=" + encodeParam(updateReport.getCertNo()) + "&name=" + encodeParam(updateReport.getCrewName()) + "&phoneNo=" + encodeParam(updateReport.getPhoneNo()), CommConstants.NET_MODIFY_IN_OUT_PORT_CREW);
                    }
                }else{
                    NToast.shortToast(this, "图片比对失败！");
                }

            }else{
                NToast.shortToast(this, "图片比对失败！");
            }
        }else if (requestCode == CommConstants.NET_SAVE_IN_OUT_PORT_CREW) {
            ResultJson resultJson = (ResultJson) result;
            if (resultJson.getCode() == 0) {
                NToast.shortToast(this, "保存成功");
                this.finish();
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        } else if (requestCode == CommConstants.NET_DELETE_IN_OUT_PORT_CREW) {
            ResultJson resultJson = (ResultJson) result;
            if (resultJson.getCode() == 0) {
                NToast.shortToast(this, "删除成功");
                // Removes the row only if the stored position is still inside the list, then
                // clears it so a later result cannot remove a second row.
                if (updatePos != -1 && updatePos < mAdapter.getItemCount()) {
                    mAdapter.remove(updatePos);
                }
                updatePos = -1;
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        } else if (requestCode == CommConstants.NET_MODIFY_IN_OUT_PORT_CREW) {
            ResultJson resultJson = (ResultJson) result;
            if (resultJson.getCode() == 0) {
                NToast.shortToast(this, "修改成功");
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_add_crew) {
            mDialog = new EditCrewReportDialog(this, this);
            CrewReport report = new CrewReport();
            report.setAdd(true);
            mDialog.setData(report);
            mDialog.show();
        } else if (v.getId() == R.id.text_right) {
            // Collects only reports without a crew id, each as "certNo,name,phone;". Two new crew
            // give "X1,Li,555;Y2,Wang,556;". If none are new, nothing is sent.
            List<CrewReport> reports = mAdapter.getData();
            String info = "";
            if (reports != null && reports.size() > 0) {
                for (CrewReport report : reports) {
                    if (TextUtils.isEmpty(report.getCrewId())) {
                        info += report.getCertNo() + "," + report.getCrewName() + "," + report.getPhoneNo() + ";";
                    }
                }
            }
            if (!TextUtils.isEmpty(info)) {
                LoadDialog.show(this);
                request(info, CommConstants.NET_SAVE_IN_OUT_PORT_CREW);
            } else {
                NToast.shortToast(this, "暂无新增船员报备提交！");
            }

        }
    }

    @Override
    public void onClick(Dialog dialog, CrewReport report, final String id, String name, String phone, boolean isConfirm) {
        if (isConfirm) {
            updateReport = report;
            newId = id;
            newName = name;
            newPhone = phone;
            EasyPermissions.requestPermissions(this, "获取文件读取与相机权限", RC_CAMERA, camera_file_pers);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //接收相机权限回调操作
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == RC_CAMERA) {
            // onPermissionsGranted can report a partial grant, so the camera is launched only when
            // both permissions are held.
            if (EasyPermissions.hasPermissions(this, CrewReportActivity.camera_file_pers)) {
                imgUri = takePhoto(RC_CAMERA);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == RC_CAMERA && resultCode == Activity.RESULT_OK) {
            try {
                // Uses a URI returned by the camera when there is one. Otherwise it falls back to
                // the EXTRA_OUTPUT URI stored by takePhoto.
                if ( intent != null && intent.getData() != null){
                    imgUri = intent.getData();
                }
                Bitmap bit = MediaStore.Images.Media.getBitmap(getContentResolver(), imgUri);
                // The bitmap is saved under the newId name. An empty path skips the upload, and
                // any exception here is only logged, so the pending edit is never applied.
                String path = FileUtils.saveBitmap(CrewReportActivity.this, "photo", bit, newId);
                if (!TextUtils.isEmpty(path)) {
                    uploadPhoto(path);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void uploadPhoto(final String path) {
        if (!TextUtils.isEmpty(updateReport.getImgUrl())) {
            // an existing photo is compared with the new one, otherwise the new one is uploaded
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The existence check uses the URL for the new certificate number rather than
                    // the report's stored imgUrl. If that file is reachable, the new photo is
                    // face-matched against it. Otherwise the photo is detected and uploaded as
                    // new.
                    String tmpUrl = System.getProperty("upload.url", "https://www.tracker.example/") + "LocationService/upload/imgs/"+ newId + ".jpg";
                    if( getRource(tmpUrl) ){
                        try{
                            String bs =  Utils.encodeBase64FileNOWAP(path);
                            Map map = new HashMap();
                            map.put("url",tmpUrl);
                            map.put("base64",bs);
                            request(JsonUtils.beanToJson(map),CommConstants.NET_MATCH_PHOTO);
                        }catch (Exception e){
                            e.printStackTrace();
                            NToast.shortToast(CrewReportActivity.this, "比对失败");
                        }
                    }else{
                        request(path, 49);
                    }
                }
            }).start();
        } else {
            request(path, 49);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == RC_CAMERA) {
            if (!EasyPermissions.hasPermissions(this, CrewReportActivity.camera_file_pers)) {
                NToast.shortToast(this, "无相关权限");
            }
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        try {
            // Recorded before the item is read so the delete result can find the row to remove.
            updatePos = position;
            final CrewReport crewReport = mAdapter.getItem(position);
            if (view.getId() == R.id.btn_edit) {
                mDialog = new EditCrewReportDialog(this, this);
                // Marks the report as existing so a confirmed edit refreshes it in place instead
                // of appending a copy.
                crewReport.setAdd(false);
                mDialog.setData(crewReport);
                mDialog.show();
            } else if (view.getId() == R.id.btn_remove) {
                new OrdinaryDialog(this, new OrdinaryDialog.OnCloseListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean isConfirm) {
                        if (isConfirm) {
                            // The server deletes the crew member by certificate number within the
                            // current in/out-port record.
                            request(crewReport.getCertNo(), CommConstants.NET_DELETE_IN_OUT_PORT_CREW);
                        }
                    }
                }).setContent("移除船员“" + crewReport.getCrewName() + "”的报备吗?").setShowCancel(true).show();
            }
        } catch (Exception e) {

        }
    }

    public Uri takePhoto(int requestCode) {
        try {
            File img = new File(FileUtils.getCacheDirectory(this, "upload_img"), newId + ".jpg");
            Uri imgUri;
            if (Build.VERSION.SDK_INT >= 24) {
                imgUri = FileProvider.getUriForFile(this, "com.company.project.fileprovider", img);
            } else {
                imgUri = Uri.fromFile(img);
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra("camerasensortype", 2);// 调用前置摄像头
            intent.putExtra("autofocus", true); // 自动对焦
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
            startActivityForResult(intent, requestCode);
            return imgUri;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true when a connection opens and its input stream can be read. Any exception, such
     * as an HTTP error status or no network, returns false. The stream is closed only when the
     * connection's final URL equals the requested one.
     */
    public boolean getRource(String url) {
        URL url_son;
        try {
            url_son = new URL(url);
            URLConnection conn = url_son.openConnection();
            InputStream instr= conn.getInputStream();
            if(url.equalsIgnoreCase(conn.getURL().toString())) instr.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
