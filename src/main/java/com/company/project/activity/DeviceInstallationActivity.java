/*
 * Runs a landscape form for installing a tracking device on a ship: the user searches stored
 * ships, fills in owner and device fields, takes three photos, adds a signature and submits. Every
 * server call goes through request(code). doInBackground builds that call from the current field
 * text, and onSuccess chains the next step: an existence check, then add or modify, then the image
 * upload. One DateEntry in the dateEntry field carries the chosen type, the image paths and the
 * draft values between the camera, signature, popup and network callbacks. Through DateEntryUtils
 * it is saved as a draft on pause and restored after a delay on start. Search keywords are kept in
 * shared preferences as a history of at most ten entries, newest first.
 */
package com.company.project.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.os.EnvironmentCompat;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.model.DateEntry;
import com.company.project.model.Ship;
import com.company.project.model.ShipType;
import com.company.project.model.jimimodel.UpFile;
import com.company.project.utils.DateEntryUtils;
import com.company.project.utils.DateUtils;
import com.company.project.utils.FileUtils;
import com.company.project.utils.ImageUtil;
import com.company.project.utils.RegularCheckUtils;
import com.company.project.utils.SharedPrefrenceHelper;
import com.company.project.view.EditCollectionPopupWindow;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;
import com.company.project.view.popwindow.SearchListWindow;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 功能：设备安装
 */

public class DeviceInstallationActivity extends BaseActivity implements View.OnClickListener , EasyPermissions.PermissionCallbacks {

    /**
     * Form inputs. doInBackground reads their text directly when it builds a request, so the
     * values sent are whatever is on screen when the request is built.
     */
    private EditText et_search, et_ship_id, et_ship_type, et_name, et_id_card, et_mobile, et_emergency_contact, et_emergency_mobile, et_imei_id;
    private Button btn_add;
    /**
     * iv_install, iv_shipowner and iv_ship_and_shipowner show the photos chosen by selectImgType
     * 0, 1 and 2, and iv_signature shows the signature. The two search icons start a search, and
     * iv_scan opens the code scanner.
     */
    private ImageView iv_search_et, iv_search, iv_scan, iv_install, iv_shipowner, iv_ship_and_shipowner, iv_signature;
    private LinearLayout ll_back, ll_search;
    private TextView tv_complete, tv_date_time;
    /**
     * saveViewToImage renders this layout to a bitmap after a successful add.
     */
    private LinearLayout device_installation_ll;//截屏View

    /**
     * Bound to the main looper, so the restore task that readDataAll posts from its worker thread
     * updates the views on the UI thread.
     */
    private Handler mHandler;
    /**
     * Set in openCamera just before the camera starts. onActivityResult compresses the file at
     * this path when the result is RESULT_OK.
     */
    private String mPhotoPath;//拍照的图片存放位置
    private static final int CAMERA_REQUEST_CODE = 16;
    /**
     * Code used for the runtime camera request made before taking a photo. It is separate from
     * 100, which the scanner uses through EasyPermissions.
     */
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 18;
    /**
     * Set by the tapped image view and read later, in the compress callback, to decide which slot
     * of dateEntry receives the photo.
     */
    private int selectImgType = 0;//0：设备安装照 1：设备号与船舶号 2：船舶与船主图

    /**
     * Request code for the signature screen. Its result carries the saved file path in the
     * "DateSignatureBitmap" extra.
     */
    public static final int RESULERT_SIGNATURE = 1124;

    /**
     * Stays null until the delayed restore, a photo, a signature, a type pick or a reset creates
     * it. complete() treats null as "no ship type chosen".
     */
    private DateEntry dateEntry = null;

    /**
     * Both popups drop down from ll_search. Showing one dismisses the other if it is visible.
     */
    SearchListWindow searchPopWindow, searchHistoryPopWindow;
    /**
     * Cached copy of the stored search keywords, newest first, capped at ten by saveHistorySearch.
     */
    private List<String> histories;

    /**
     * Stays null until the first successful NET_GET_SHIP_TYPE. setShipType uses it to map a type
     * id to its display name.
     */
    private List<ShipType> shipTypeList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {//固定写法
        // The base class receives this new bundle holding "ore" = "1" instead of
        // savedInstanceState. Form contents come back from DateEntryUtils, not from the saved
        // instance state.
        Bundle bundle = new Bundle();
        bundle.putString("ore", "1");
        super.onCreate(bundle);
        // The screen is locked to landscape, and the base toolbar is hidden in favour of the
        // layout's own header.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setToolbarVisibility(View.GONE);
        setContentView(R.layout.activity_device_installation);

        // Must exist before initView, because initView starts readDataAll, which posts to this
        // handler.
        mHandler = new Handler(getMainLooper());
        setTitle("设备安装");

        initView();
    }

    /**
     * Ship number of the search result the user last picked, written by the search popup's
     * selection callback.
     */
    private String selectedShipNo = "";

    /**
     * Finds all views, routes clicks to onClick, attaches blur validation, starts the ship-type
     * fetch and the delayed draft restore, and sets input filters.
     */
    private void initView() {
        // The header's right-hand text is shown as the finish action and routed to onClick.
        mHeadRightText.setVisibility(View.VISIBLE);
        mHeadRightText.setText("完成");
        mHeadRightText.setOnClickListener(this);

        device_installation_ll = (LinearLayout) findViewById(R.id.device_installation_ll);
        ll_back = (LinearLayout) findViewById(R.id.device_installation_ll_back);
        et_search = (EditText) findViewById(R.id.device_installation_et_search);
        ll_search = (LinearLayout) findViewById(R.id.ll_search);
        iv_search_et = (ImageView) findViewById(R.id.device_installation_iv_search_et);
        btn_add = (Button) findViewById(R.id.device_installation_btn_add);
        tv_complete = (TextView) findViewById(R.id.device_installation_tv_complete);

        et_ship_id = (EditText) findViewById(R.id.device_installation_et_ship_id);
        et_ship_type = (EditText) findViewById(R.id.device_installation_et_ship_type);
        et_name = (EditText) findViewById(R.id.device_installation_et_name);
        et_id_card = (EditText) findViewById(R.id.device_installation_et_id_card);
        et_mobile = (EditText) findViewById(R.id.device_installation_et_mobile);
        et_emergency_contact = (EditText) findViewById(R.id.device_installation_et_emergency_contact);
        et_emergency_mobile = (EditText) findViewById(R.id.device_installation_et_emergency_mobile);
        et_imei_id = (EditText) findViewById(R.id.device_installation_et_imei_id);
        iv_install = (ImageView) findViewById(R.id.device_installation_iv_install);
        iv_shipowner = (ImageView) findViewById(R.id.device_installation_iv_shipowner);
        iv_ship_and_shipowner = (ImageView) findViewById(R.id.device_installation_iv_ship_and_shipowner);
        iv_signature = (ImageView) findViewById(R.id.device_installation_iv_signature);
        tv_date_time = (TextView) findViewById(R.id.device_installation_tv_date_time);
        iv_search = (ImageView) findViewById(R.id.device_installation_iv_search);
        iv_scan = (ImageView) findViewById(R.id.device_installation_iv_scan);

        //选择类型不可编辑
        et_ship_type.setFocusable(false);
        // The type field cannot receive focus, but tapping it still reaches onClick, which
        // refetches types and opens the picker.
        et_ship_type.setFocusableInTouchMode(false);

        ll_back.setOnClickListener(this);
        iv_search_et.setOnClickListener(this);
        btn_add.setOnClickListener(this);
        tv_complete.setOnClickListener(this);
        iv_install.setOnClickListener(this);
        et_ship_type.setOnClickListener(this);
        iv_shipowner.setOnClickListener(this);
        iv_ship_and_shipowner.setOnClickListener(this);
        iv_signature.setOnClickListener(this);
        iv_search.setOnClickListener(this);
        iv_scan.setOnClickListener(this);

        // Every free-text field except the search box shares one listener that checks its format
        // when focus leaves the field.
        et_ship_id.setOnFocusChangeListener(focusChangeListener);
        et_name.setOnFocusChangeListener(focusChangeListener);
        et_id_card.setOnFocusChangeListener(focusChangeListener);
        et_mobile.setOnFocusChangeListener(focusChangeListener);
        et_emergency_contact.setOnFocusChangeListener(focusChangeListener);
        et_emergency_mobile.setOnFocusChangeListener(focusChangeListener);
        et_imei_id.setOnFocusChangeListener(focusChangeListener);

        // Pressing the keyboard's send action or Enter runs the same search path as the search
        // icons.
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // For IME actions the event can be null, so it is checked before reading its key
                // code.
                if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    //搜索
                    LoadDialog.show(DeviceInstallationActivity.this);
                    // The keyword is stored before the request, so it enters the history even if
                    // the search fails.
                    saveHistorySearch(et_search.getText().toString());
                    request(CommConstants.NET_GET_SHIP_INFO);//搜索船舶
                    // Done after the request is queued, so closing the keyboard does not delay the
                    // search.
                    DeviceInstallationActivity.hintKbOne(mContext);
                    return true;
                }
                return false;
            }
        });

        // Tapping the search box shows the history list, reloaded from storage, unless it is
        // already open.
        et_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchHistoryPopWindow ==null || !searchHistoryPopWindow.isShowing()){
                    initHistoryData(true);
                }
            }
        });

        // At this point shipTypeList is null, so onSuccess only builds the list and does not open
        // the picker popup.
        request(CommConstants.NET_GET_SHIP_TYPE);//获取船舶类型

        // readDataAll only posts to mHandler, so the restore itself runs on the main thread after
        // a one-second delay.
        new Thread(new Runnable() {
            @Override
            public void run() {
                readDataAll();
            }
        }).start();

        // ID card input is capped at 18 characters, made of digits and ASCII letters.
        et_id_card.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18), DigitsKeyListener.getInstance("1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM")});
        // Phone inputs are capped at 11 characters, digits only. Format is checked on blur and
        // again in complete().
        et_mobile.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11), DigitsKeyListener.getInstance("1234567890")});
        et_emergency_mobile.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11), DigitsKeyListener.getInstance("1234567890")});
        // IMEI is capped at 19 digits. The blur check below also requires at least 13, but
        // complete() does not check the length.
        et_imei_id.setFilters(new InputFilter[]{new InputFilter.LengthFilter(19), DigitsKeyListener.getInstance("1234567890")});
    }

    /**
     * Moves the caret to the end of the field, and when focus is lost checks the field's format.
     * It only shows a toast; it never clears the field or blocks input.
     */
    EditText.OnFocusChangeListener focusChangeListener = new EditText.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            try {
                // The field is looked up by the id of the view that changed focus, so the same
                // listener serves every field it is attached to.
                EditText editText = ((EditText) findViewById(v.getId()));
                editText.setSelection(editText.getText().length());

                String value = editText.getText().toString();
                // Empty fields are skipped here, so leaving a blank field raises no warning.
                // Required fields are enforced in complete().
                if (!hasFocus) {
                    if (v.getId() == et_id_card.getId() && !TextUtils.isEmpty(value) && !RegularCheckUtils.isLegalId(value)) {
                        NToast.shortToast(DeviceInstallationActivity.this, "身份证号格式不正确，请重新输入");
                    }
                    if (v.getId() == et_mobile.getId() && !TextUtils.isEmpty(value) && !RegularCheckUtils.isMobileNO(value)) {
                        NToast.shortToast(DeviceInstallationActivity.this, "联系电话格式不正确，请重新输入");
                    }
                    if (v.getId() == et_emergency_mobile.getId() && !TextUtils.isEmpty(value) && !RegularCheckUtils.isMobileNO(value)) {
                        NToast.shortToast(DeviceInstallationActivity.this, "紧急联系电话格式不正确，请重新输入");
                    }
                    // For example, a 12-digit value toasts, while 15 or 19 digits pass. Anything
                    // over 19 cannot be typed because of the length filter.
                    if (v.getId() == et_imei_id.getId() && !TextUtils.isEmpty(value) && (value.length() < 13 || value.length() > 19)) {
                        NToast.shortToast(DeviceInstallationActivity.this, "设备IMEI格式不正确，请重新输入");
                    }
                }
            } catch (Exception e) {
                // Any exception from the lookup or the checks is only logged, and focus handling
                // continues.
                e.printStackTrace();
            }
        }
    };

    /**
     * Static helper that works on any context. It acts only when the input method manager reports
     * that it is active.
     */
    public static void hintKbOne(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            // toggleSoftInput flips the state, so it opens the keyboard if it is hidden and
            // isActive still returns true.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Central click handler for every view registered with this listener in initView.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.device_installation_ll_back:
                onBackPressed();
                break;

            // Both search icons run the same search as the keyboard action, with a loading dialog,
            // a history save and NET_GET_SHIP_INFO.
            case R.id.device_installation_iv_search_et:
            case R.id.device_installation_iv_search:
                LoadDialog.show(this);
                saveHistorySearch(et_search.getText().toString());
                request(CommConstants.NET_GET_SHIP_INFO);//搜索船舶
                break;

            // Clears the form locally through cleanData. No network request is made.
            case R.id.device_installation_btn_add:
                cleanData();
                break;

            // Validation and the submit chain start in complete().
            case R.id.device_installation_tv_complete:
                complete();
                break;

            // Types are refetched on every tap. onSuccess opens the picker only when shipTypeList
            // was already loaded by an earlier fetch.
            case R.id.device_installation_et_ship_type:
                request(CommConstants.NET_GET_SHIP_TYPE);//获取船舶类型
                break;

            // selectImgType is assigned after the camera is started. The photo comes back later in
            // onActivityResult, so the value is already set when the compress callback reads it.
            case R.id.device_installation_iv_install:
                checkPermissionAndCamera();
                selectImgType = 0;
                break;

            case R.id.device_installation_iv_shipowner:
                checkPermissionAndCamera();
                selectImgType = 1;
                break;

            case R.id.device_installation_iv_ship_and_shipowner:
                checkPermissionAndCamera();
                selectImgType = 2;
                break;

            // The signature screen returns a file path that onActivityResult stores in dateEntry
            // and shows in iv_signature.
            case R.id.device_installation_iv_signature:
                startActivityForResult(new Intent(mContext, DateSignatureActivity.class), RESULERT_SIGNATURE);
                break;

            case R.id.device_installation_iv_scan:
                // With camera permission the scanner opens with "type" = 1. Without it,
                // EasyPermissions asks under code 100, and onPermissionsGranted opens the scanner
                // once the permission is granted.
                if (EasyPermissions.hasPermissions(DeviceInstallationActivity.this, Manifest.permission.CAMERA)) {
                    Intent intent = new Intent(DeviceInstallationActivity.this, ScanCodeActivity.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, CommConstants.REQUEST_SCAN_CODE);
                } else {
                    EasyPermissions.requestPermissions(DeviceInstallationActivity.this, "需要使用您的相机权限", 100, Manifest.permission.CAMERA);
                }
                break;
        }
    }

    /**
     * The base class calls this with the code passed to request(). The returned object is
     * delivered to onSuccess under the same code. The add call sends the ship field text as both
     * shipNo and shipName, and only the add call carries logUserId. Both add and modify read
     * dateEntry.getTypeId(), which complete() ensures is set. Unknown codes fall through to the
     * parent.
     */
    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        // NET_GET_SHIP_INFO searches by keyword, NET_GET_SHIP_INFO_BY_SHIP_NO checks whether the
        // ship number exists, NET_ADD_SHIP_INFO adds, NET_AMEND_SHIP_INFO modifies,
        // NET_GET_SHIP_TYPE loads ship types and NET_UPLOAD_IMG_DEVICE_INSTALL uploads images.
        // Typed field values are URL-encoded into the query string.
        if (requestCode == CommConstants.NET_GET_SHIP_INFO) {
            //搜索船舶
            return mRequestManager.postResultListSyncNoHead("LocationService/api.Servlet?method=GetShips&keyword=" + URLEncoder.encode(et_search.getText().toString(), "UTF-8") + "&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId(), "", Ship.class);

        } else if (requestCode == CommConstants.NET_GET_SHIP_INFO_BY_SHIP_NO) {
            //检测船舶是否存在
            return mRequestManager.postResultListSyncNoHead("LocationService/api.Servlet?method=GetShips&shipNo=" + URLEncoder.encode(et_ship_id.getText().toString(), "UTF-8") + "&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId(), "", Ship.class);

        } else if (requestCode == CommConstants.NET_ADD_SHIP_INFO) {
            //添加船舶
            return mRequestManager.postResultSyncNoHead("LocationService/api.Servlet?method=AddShip" + "&shipNo=" + URLEncoder.encode(et_ship_id.getText().toString(), "UTF-8") + "&shipName=" + URLEncoder.encode(et_ship_id.getText().toString(), "UTF-8") + "&shipOwner=" + URLEncoder.encode(et_name.getText().toString(), "UTF-8") + "&phoneNo=" + URLEncoder.encode(et_mobile.getText().toString(), "UTF-8") + "&deviceId=" + URLEncoder.encode(et_imei_id.getText().toString(), "UTF-8") + "&identityCardNo=" + URLEncoder.encode(et_id_card.getText().toString(), "UTF-8") + "&contacts=" + URLEncoder.encode(et_emergency_contact.getText().toString(), "UTF-8") + "&contactsPhoneNo=" + URLEncoder.encode(et_emergency_mobile.getText().toString(), "UTF-8") + "&typeId=" + dateEntry.getTypeId() + "&logUserId=" + JiMiUserManager.getInstance().getCurrentUseUserId(), "", Object.class);

        } else if (requestCode == CommConstants.NET_AMEND_SHIP_INFO) {
            //修改船舶
            return mRequestManager.postResultSyncNoHead("LocationService/api.Servlet?method=ModifyShip" + "&shipNo=" + URLEncoder.encode(et_ship_id.getText().toString(), "UTF-8") + "&shipName=" + URLEncoder.encode(et_ship_id.getText().toString(), "UTF-8") + "&shipOwner=" + URLEncoder.encode(et_name.getText().toString(), "UTF-8") + "&phoneNo=" + URLEncoder.encode(et_mobile.getText().toString(), "UTF-8") + "&deviceId=" + URLEncoder.encode(et_imei_id.getText().toString(), "UTF-8") + "&identityCardNo=" + URLEncoder.encode(et_id_card.getText().toString(), "UTF-8") + "&contacts=" + URLEncoder.encode(et_emergency_contact.getText().toString(), "UTF-8") + "&contactsPhoneNo=" + URLEncoder.encode(et_emergency_mobile.getText().toString(), "UTF-8") + "&typeId=" + dateEntry.getTypeId(), "", Object.class);

        } else if (requestCode == CommConstants.NET_GET_SHIP_TYPE) {
            //获取船舶类型
            return mRequestManager.postResultSyncNoHead("LocationService/api.Servlet?method=GetShipType", "", Object.class);

        } else if (requestCode == CommConstants.NET_UPLOAD_IMG_DEVICE_INSTALL) {
            //上传设备安装图片
            List<UpFile> files = new ArrayList<>();

            // Only local paths are uploaded. Values starting with "http" are already server URLs,
            // either from an earlier upload or from a ship's appendix. The IMG0_ to IMG3_ prefixes
            // are the same keys setShip parses from the appendix.
            if (!TextUtils.isEmpty(dateEntry.getInstallImg()) && !dateEntry.getInstallImg().startsWith("http")) {
                files.add(new UpFile(dateEntry.getInstallImg(), "IMG0_"));//设备安装照片
            }
            if (!TextUtils.isEmpty(dateEntry.getShipownerImg()) && !dateEntry.getShipownerImg().startsWith("http")) {
                files.add(new UpFile(dateEntry.getShipownerImg(), "IMG1_"));//设备号码与船舶编号
            }
            if (!TextUtils.isEmpty(dateEntry.getAndImg()) && !dateEntry.getAndImg().startsWith("http")) {
                files.add(new UpFile(dateEntry.getAndImg(), "IMG2_"));//船舶与船主合照
            }
            if (!TextUtils.isEmpty(dateEntry.getSignatureImg()) && !dateEntry.getSignatureImg().startsWith("http")) {
                files.add(new UpFile(dateEntry.getSignatureImg(), "IMG3_"));//联系人签名图
            }

            // IMG4_ is the form screenshot. Only saveViewToImage sets it, in the add branch, and a
            // successful upload clears it again.
            if (!TextUtils.isEmpty(dateEntry.getAllImg())) {
                files.add(new UpFile(dateEntry.getAllImg(), "IMG4_"));//所有照片
            }

            // When there is nothing to upload, a locally built result with code 200 is returned
            // and no network call is made.
            if (files.size() > 0) {
                // Files are uploaded under the ship field's text, so the server stores them per
                // ship.
                return mRequestManager.uploadDeviceInstallFile("LocationService/UploadShipImgs", et_ship_id.getText().toString(), files, String.class);
            } else {
                ResultJson<Map<String, String>> resultJson = new ResultJson<>();
                resultJson.setCode(200);
                return resultJson;
            }
        }
        // Request codes not handled above are delegated to the base class.
        return super.doInBackground(requestCode, id);//记得执行父方法
    }

    @Override
    public void onSuccess(int requestCode, Object result) {//在主线程里
        // The parent handles the result first, then each request code is handled below.
        super.onSuccess(requestCode, result);
        if (requestCode == CommConstants.NET_GET_SHIP_INFO) {
            ResultListJson<Ship> resultListJson = (ResultListJson<Ship>) result;

            // For these endpoints, code 0 means success. Any other code shows the server's
            // message.
            if (resultListJson.getCode() == 0) {
                showShipList(resultListJson.getData());

            } else {
                NToast.shortToast(mContext, resultListJson.getMessage());
            }

        } else if (requestCode == CommConstants.NET_GET_SHIP_INFO_BY_SHIP_NO) {
            //检测船舶是否存在
            ResultListJson<Ship> resultListJson = (ResultListJson<Ship>) result;

            // Step two of saving: complete() sends NET_GET_SHIP_INFO_BY_SHIP_NO, and only the
            // answer here decides between modify (NET_AMEND_SHIP_INFO) and add (NET_ADD_SHIP_INFO).
            if (resultListJson.getCode() == 0) {
                // Any ship returned for this shipNo counts as existing. An empty or null list
                // means the ship is new.
                if (resultListJson.getData() != null && resultListJson.getData().size() > 0) {
                    //已存在，执行修改
                    request(CommConstants.NET_AMEND_SHIP_INFO);
                } else {
                    //不存在，执行添加
                    request(CommConstants.NET_ADD_SHIP_INFO);
                }
            } else {
                NToast.shortToast(mContext, resultListJson.getMessage());
            }

        } else if (requestCode == CommConstants.NET_ADD_SHIP_INFO) {
            //添加
            ResultJson<Object> resultJson = (ResultJson<Object>) result;

            // On a successful add the form is saved as a screenshot before the upload starts.
            if (resultJson.getCode() == 0) {
                NToast.shortToast(mContext, "设备安装成功");
                // The screenshot is taken before the image upload so that getAllImg is already set
                // when doInBackground builds the file list. Only the add branch captures it; modify
                // does not.
                saveViewToImage();
                request(CommConstants.NET_UPLOAD_IMG_DEVICE_INSTALL);//图片上传
            } else {
                NToast.shortToast(mContext, resultJson.getMessage());
            }
        } else if (requestCode == CommConstants.NET_AMEND_SHIP_INFO) {
            //修改
            ResultJson<Object> resultJson = (ResultJson<Object>) result;

            // Modify skips the screenshot and goes straight to uploading any local images.
            if (resultJson.getCode() == 0) {
                NToast.shortToast(mContext, "设备修改成功");
                request(CommConstants.NET_UPLOAD_IMG_DEVICE_INSTALL);//图片上传
            } else {
                NToast.shortToast(mContext, resultJson.getMessage());
            }
        } else if (requestCode == CommConstants.NET_UPLOAD_IMG_DEVICE_INSTALL) {
            //图片上传
            ResultJson<String> resultJson = (ResultJson<String>) result;

            // After a successful upload, each uploaded local path is replaced by its server URL.
            // The URL is built from the "upload.url" system property (with a built-in default),
            // the shipImgs path, dateEntry's ship id and the prefixed file name. Later saves and
            // uploads then treat these slots as already uploaded.
            if (resultJson.getCode() == 0) {
                //上传成功
                if (!TextUtils.isEmpty(dateEntry.getInstallImg()) && !dateEntry.getInstallImg().startsWith("http")) {
                    // For example, a local path ending in "/JPEG_x.jpg" becomes the base URL, then
                    // "/LocationService/upload/shipImgs/", then the ship id, then
                    // "IMG0_JPEG_x.jpg".
                    dateEntry.setInstallImg(System.getProperty("upload.url", "https://www.tracker-service.example/") + "/LocationService/upload/shipImgs/" + dateEntry.getShipId() + getNameByPath(dateEntry.getInstallImg(), "IMG0_"));
                }
                if (!TextUtils.isEmpty(dateEntry.getShipownerImg()) && !dateEntry.getShipownerImg().startsWith("http")) {
                    dateEntry.setShipownerImg(System.getProperty("upload.url", "https://www.tracker-service.example/") + "/LocationService/upload/shipImgs/" + dateEntry.getShipId() + getNameByPath(dateEntry.getShipownerImg(), "IMG1_"));
                }
                if (!TextUtils.isEmpty(dateEntry.getAndImg()) && !dateEntry.getAndImg().startsWith("http")) {
                    dateEntry.setAndImg(System.getProperty("upload.url", "https://www.tracker-service.example/") + "/LocationService/upload/shipImgs/" + dateEntry.getShipId() + getNameByPath(dateEntry.getAndImg(), "IMG2_"));
                }
                if (!TextUtils.isEmpty(dateEntry.getSignatureImg()) && !dateEntry.getSignatureImg().startsWith("http")) {
                    dateEntry.setSignatureImg(System.getProperty("upload.url", "https://www.tracker-service.example/") + "/LocationService/upload/shipImgs/" + dateEntry.getShipId() + getNameByPath(dateEntry.getSignatureImg(), "IMG3_"));
                }

                // The screenshot path is emptied, so the next upload does not send it again.
                if (!TextUtils.isEmpty(dateEntry.getAllImg())) {
                    dateEntry.setAllImg("");
                }
            } else {
                //上传失败
                NToast.shortToast(mContext, resultJson.getMessage());
            }
        } else if (requestCode == CommConstants.NET_GET_SHIP_TYPE) {
            //类型数据
            ResultJson<Object> resultListJson = (ResultJson<Object>) result;

            // The data is read in its toString form, a map such as "{a=Fishing, b=Cargo}". The
            // outer braces are cut off, entries are split on "," and pairs on "=". Spaces are
            // removed from ids only, so the result is ids "a" and "b" and names "Fishing" and
            // "Cargo". A name containing "," or "=" would split wrongly.
            if (resultListJson.getCode() == 0) {
                // The picker opens only when types were loaded before, which is true for taps on
                // the type field but not for the first fetch in initView. showShipType parses the
                // raw string itself.
                if (shipTypeList != null) {
                    showShipType(resultListJson.getData().toString());
                }

                // The cached list is rebuilt from every successful response.
                shipTypeList = new ArrayList<>();
                String shipType = resultListJson.getData().toString();
                shipType = shipType.substring(1, shipType.length() - 1);

                String[] typeName = shipType.split(",");
                for (String s : typeName) {
                    String[] strings = s.split("=");
                    ShipType type = new ShipType();
                    type.setId(strings[0].replace(" ", ""));
                    type.setName(strings[1]);
                    shipTypeList.add(type);
                }

                // Re-maps the current type id to its display name now that names are available.
                if (dateEntry != null && !TextUtils.isEmpty(dateEntry.getTypeId())) {
                    setShipType(dateEntry.getTypeId());
                }
            } else {
                NToast.shortToast(mContext, resultListJson.getMessage());
            }
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // Failures of the search request make the header's right-hand text clickable again before
        // the base class handles the failure.
        if (requestCode == CommConstants.NET_GET_SHIP_INFO)
            mHeadRightText.setClickable(true);
        super.onFailure(requestCode, state, result);
    }


    /**
     * Returns the prefix plus the part after the last "/". For example, "/a/b/c.jpg" with "IMG1_"
     * gives "IMG1_c.jpg". A path with no "/" gives lastIndexOf -1, so the whole trimmed path is
     * kept.
     */
    private String getNameByPath(String filePath, String prefix) {
        filePath = filePath.trim();
        int lastIndexOf = filePath.lastIndexOf("/");
        return prefix + filePath.substring(lastIndexOf + 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, DeviceInstallationActivity.this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only code 100, the scanner request, is acted on after a grant.
        if (requestCode == 100) {
            Intent intent = new Intent(DeviceInstallationActivity.this, ScanCodeActivity.class);
            intent.putExtra("type", 1);
            startActivityForResult(intent, CommConstants.REQUEST_SCAN_CODE);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Any denial, whatever its code, shows the same toast.
        NToast.shortToast(mContext, "授权被拒绝无法执行");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAMERA_REQUEST_CODE) {
            // 拍照
            try {
                // Luban compresses the photo into a "photos" folder under FileUtils' root. Files
                // under 100 KB are not compressed. The filter also leaves empty paths and .gif
                // files uncompressed.
                if (resultCode == RESULT_OK && mPhotoPath != null) {
                    Luban.with(DeviceInstallationActivity.this).load(mPhotoPath).ignoreBy(100).setTargetDir(FileUtils.initPath(FileUtils.initPath() + "/photos")).filter(new CompressionPredicate() {
                        @Override
                        public boolean apply(String path) {
                            return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                        }
                    }).setCompressListener(new OnCompressListener() { //设置回调
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(File file) {
                            // The compressed file's path, not the original camera file, is what
                            // gets stored and later uploaded.
                            String path = file.getPath();
                            // dateEntry can still be null if a photo arrives before the delayed
                            // restore has run.
                            if (dateEntry == null) {
                                dateEntry = new DateEntry();
                            }

                            // Slot 0 is the install photo and slot 1 the shipowner photo. Any
                            // other value, in practice 2, goes to the combined photo.
                            if (selectImgType == 0) {
                                dateEntry.setInstallImg(path);
                                ImageUtil.setImageShowNoCache(mContext, path, iv_install);
                            } else if (selectImgType == 1) {
                                dateEntry.setShipownerImg(path);
                                ImageUtil.setImageShowNoCache(mContext, path, iv_shipowner);
                            } else {
                                dateEntry.setAndImg(path);
                                ImageUtil.setImageShowNoCache(mContext, path, iv_ship_and_shipowner);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On a compression error nothing is stored, and the slot keeps its
                            // previous image.
                            NToast.shortToast(mContext, "压缩图片时出错，请重试");
                        }
                    }).launch();//启动压缩
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (requestCode == RESULERT_SIGNATURE) {
            try {
                // 签名
                if (data != null) {
                    // The signature path is stored as given, and the upload later treats it as
                    // local unless it starts with "http".
                    String filePath = data.getStringExtra("DateSignatureBitmap");

                    if (dateEntry == null) {
                        dateEntry = new DateEntry();
                    }
                    dateEntry.setSignatureImg(filePath);
                    ImageUtil.setImageShowNoCache(mContext, filePath, iv_signature);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (resultCode == CommConstants.RESULT_SCAN_CODE_IMEI && data != null) {
            // 扫码返回的值
            String value = data.getStringExtra("value");
            // Matched on the result code alone, so any screen returning RESULT_SCAN_CODE_IMEI with
            // data fills the IMEI field.
            et_imei_id.setText(value);
        }
    }

    /**
     * 权限检查
     */
    private void checkPermissionAndCamera() {
        // Checks the camera permission through the support library. If it is missing, the
        // permission is requested under code 18.
        int hasCameraPermission = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.CAMERA);
        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {//没有权限，申请权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
        }
    }

    /***
     * 功能：启动照相机
     */
    private void openCamera() {
        // Does nothing when no camera app can handle the capture intent or when no file could be
        // created.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = this.createImageFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            if (photoFile != null) {
                mPhotoPath = photoFile.getAbsolutePath();
                // The authority is the package name plus ".fileprovider", so it must match the
                // provider declared for this app. The write grant lets the camera app save the
                // full image into that file.
                Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
            }
        }
    }

    /**
     * 创建图片存放文件，存储不可用时返回null
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // Names use local time down to the second, so two shots taken in the same second get the
        // same name.
        String fileName = String.format("JPEG_%s.jpg", time);

        // Files go in the shared public Pictures directory. mkdir creates only the last missing
        // level.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }

        File photoFile = new File(storageDir, fileName);
        String storageState = EnvironmentCompat.getStorageState(photoFile);
        // Returns null when that storage is not mounted, and openCamera then starts no camera.
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            return null;
        }
        return photoFile;
    }

    /**
     * Parses the raw type string the same way as onSuccess and shows the result as a drop-down
     * under the type field.
     */
    private void showShipType(String json) {
        try {
            if (TextUtils.isEmpty(json)) {
                NToast.shortToast(this, "未获取到船舶类型");
                return;
            }

            List<ShipType> list = new ArrayList<>();
            String shipType = json;
            shipType = shipType.substring(1, shipType.length() - 1);

            String[] typeName = shipType.split(",");
            for (String s : typeName) {
                String[] strings = s.split("=");
                ShipType type = new ShipType();
                type.setId(strings[0].replace(" ", ""));
                type.setName(strings[1]);
                list.add(type);
            }

            // Any open picker is dismissed first, through the class's static method, so only one
            // is shown at a time.
            EditCollectionPopupWindow.setDismiss();
            EditCollectionPopupWindow collection = new EditCollectionPopupWindow(mContext, getResources().getDimension(R.dimen.dp_180), getResources().getDimension(R.dimen.dp_120), 1);
            collection.setAdapterNewData(list);
            // Picking an item stores both the type id and its name in dateEntry. complete() needs
            // at least one of them to be set.
            collection.setAdapterLister((popType, position, o) -> {//选择类型
                ShipType item = (ShipType) o;

                if (dateEntry == null) {
                    dateEntry = new DateEntry();
                }
                dateEntry.setTypeId(item.getId());
                dateEntry.setShipTypeName(item.getName());

                et_ship_type.setText(item.getName());
                EditCollectionPopupWindow.setDismiss();
            });
            collection.showAsDropDown(et_ship_type);//显示事件列表

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the form from a chosen search result. The ship name goes into the ship-id field, and
     * other fields are overwritten only when the server value is non-empty, so blank server fields
     * keep what was typed.
     */
    private void setShip(Ship item) {
        if (item != null) {
            et_ship_id.setText(item.getShipName());
            if (!TextUtils.isEmpty(item.getShipOwner())) et_name.setText(item.getShipOwner());
            if (!TextUtils.isEmpty(item.getPhoneNo())) et_mobile.setText(item.getPhoneNo() + "");

            if (!TextUtils.isEmpty(item.getDeviceId())) et_imei_id.setText(item.getDeviceId());
            if (!TextUtils.isEmpty(item.getIdentityCardNo()))
                et_id_card.setText(item.getIdentityCardNo());
            if (!TextUtils.isEmpty(item.getContacts()))
                et_emergency_contact.setText(item.getContacts());
            if (!TextUtils.isEmpty(item.getContactsPhoneNo()))
                et_emergency_mobile.setText(item.getContactsPhoneNo());

            // The type is applied only when the ship has both a name and a type id.
            if (!TextUtils.isEmpty(item.getShipName()) && !TextUtils.isEmpty(item.getTypeId())) {
                setShipType(item.getTypeId());
            }

            // Reads the saved list and re-saves its first entry as the current single draft. The
            // loop stops after one item.
            List<DateEntry> dateEntries = DateEntryUtils.readDateEntryListInfo(mContext);
            if (dateEntries != null && dateEntries.size() > 0) {
                for (DateEntry dateEntry : dateEntries) {
                    DateEntryUtils.saveDateEntryInfo(mContext, dateEntry);
                    break;
                }
            }

            //清空图片
            if (dateEntry == null)
                dateEntry = new DateEntry();
            // All four image slots are cleared, so the appendix below is the only source of images
            // for this ship.
            dateEntry.setInstallImg("");
            dateEntry.setShipownerImg("");
            dateEntry.setAndImg("");
            dateEntry.setSignatureImg("");

            Map<String, String> appendix = item.getAppendix();
            // Backgrounds are reset to white before any server images from the appendix are
            // loaded.
            iv_install.setBackgroundResource(R.color.white);
            iv_shipowner.setBackgroundResource(R.color.white);
            iv_ship_and_shipowner.setBackgroundResource(R.color.white);
            iv_signature.setBackgroundResource(R.color.white);

            // Appendix keys are matched by the IMG0_ to IMG3_ prefixes used by the upload. Values
            // are URLs and are loaded with the cached loader. An empty key returns from setShip,
            // so the entries after it are not read.
            if (appendix != null && appendix.size() > 0) {

                for (Map.Entry<String, String> stringStringEntry : appendix.entrySet()) {
                    if (TextUtils.isEmpty(stringStringEntry.getKey()))
                        return;

                    if (stringStringEntry.getKey().startsWith("IMG0_")) {
                        dateEntry.setInstallImg(stringStringEntry.getValue());
                        ImageUtil.setImageShow(DeviceInstallationActivity.this, stringStringEntry.getValue(), iv_install);

                    } else if (stringStringEntry.getKey().startsWith("IMG1_")) {
                        dateEntry.setShipownerImg(stringStringEntry.getValue());
                        ImageUtil.setImageShow(DeviceInstallationActivity.this, stringStringEntry.getValue(), iv_shipowner);

                    } else if (stringStringEntry.getKey().startsWith("IMG2_")) {
                        dateEntry.setAndImg(stringStringEntry.getValue());
                        ImageUtil.setImageShow(DeviceInstallationActivity.this, stringStringEntry.getValue(), iv_ship_and_shipowner);

                    } else if (stringStringEntry.getKey().startsWith("IMG3_")) {
                        dateEntry.setSignatureImg(stringStringEntry.getValue());
                        ImageUtil.setImageShow(DeviceInstallationActivity.this, stringStringEntry.getValue(), iv_signature);
                    }
                }
            }
        }
    }

    /**
     * Shows the raw id first and replaces it with the name when shipTypeList has a match. If types
     * are not loaded yet, the field shows the id itself.
     */
    private void setShipType(String typeId) {
        if (dateEntry == null)
            dateEntry = new DateEntry();
        dateEntry.setTypeId(typeId);
        et_ship_type.setText(typeId);

        if (shipTypeList != null && shipTypeList.size() > 0) {
            for (ShipType type : shipTypeList) {
                if (type.getId().equals(typeId)) {
                    et_ship_type.setText(type.getName());

                    // The name is copied back from the field, so dateEntry's type name matches
                    // what is displayed.
                    dateEntry.setShipTypeName(et_ship_type.getText().toString());
                    break;
                }
            }
        }
    }

    /**
     * Formats the current time with the given pattern. If the pattern throws, the fallback literal
     * pattern text itself is returned, not a date.
     */
    private String getNowDay(String format) {
        String s = "yyyy年MM月dd日";
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
            s = simpleDateFormat.format(new Date(System.currentTimeMillis()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Checks are made in order, and the first one that fails shows a toast and returns. Only when
     * all pass does the save chain start.
     */
    private void complete() {
        String imeiId = et_imei_id.getText().toString();
        String shipId = et_ship_id.getText().toString();
        String account = et_name.getText().toString();
        String cardId = et_id_card.getText().toString();
        String mobile = et_mobile.getText().toString();
        String contact = et_emergency_contact.getText().toString();
        String contactMobile = et_emergency_mobile.getText().toString();

        if (TextUtils.isEmpty(imeiId)) {
            NToast.shortToast(this, "请输入IMEI码");
            return;
        }

        if (TextUtils.isEmpty(shipId)) {
            NToast.shortToast(this, "请输入船名号");
            return;
        }

        // A null dateEntry means no type, photo or signature has been set yet, so it is reported
        // as a missing ship type.
        if (dateEntry == null) {
            NToast.shortToast(this, "请选择船舶类型");
            return;
        }

        // Passes when either the type id or the type name is set.
        if (dateEntry != null && TextUtils.isEmpty(dateEntry.getTypeId()) && TextUtils.isEmpty(dateEntry.getShipTypeName())) {
            NToast.shortToast(this, "请选择船舶类型");
            return;
        }

        // For every type id other than the three listed, owner name, ID card, phone, emergency
        // contact and emergency phone are required. For those three types they are optional, but
        // they are still format-checked below when filled.
        if (!dateEntry.getTypeId().equals("1002") && !dateEntry.getTypeId().equals("1007") && !dateEntry.getTypeId().equals("1008")) {
            if (TextUtils.isEmpty(account)) {
                NToast.shortToast(this, "请输入船主姓名");
                return;
            }

            if (TextUtils.isEmpty(cardId)) {
                NToast.shortToast(this, "请输入身份证号码");
                return;
            }

            if (TextUtils.isEmpty(mobile)) {
                NToast.shortToast(this, "请输入联系方式");
                return;
            }

            if (TextUtils.isEmpty(contact)) {
                NToast.shortToast(this, "请输入紧急联系人");
                return;
            }

            if (TextUtils.isEmpty(contactMobile)) {
                NToast.shortToast(this, "请输入紧急联系电话");
                return;
            }
        }

        // Format checks run whenever the field is non-empty, whatever the ship type.
        if (!TextUtils.isEmpty(cardId) && !RegularCheckUtils.isLegalId(cardId)) {
            NToast.shortToast(this, "身份证号格式不正确，请重新输入");
            return;
        }

        if (!TextUtils.isEmpty(mobile) && !RegularCheckUtils.isMobileNO(mobile)) {
            NToast.shortToast(this, "联系电话格式不正确，请重新输入");
            return;
        }

        if (!TextUtils.isEmpty(contactMobile) && !RegularCheckUtils.isMobileNO(contactMobile)) {
            NToast.shortToast(this, "紧急联系电话格式不正确，请重新输入");
            return;
        }

        // All three photos and the signature are required, and each check accepts a local path or
        // a server URL.
        if (TextUtils.isEmpty(dateEntry.getInstallImg())) {
            NToast.shortToast(this, "请拍摄船主与设备照");
            return;
        }

        if (TextUtils.isEmpty(dateEntry.getShipownerImg())) {
            NToast.shortToast(this, "请拍摄设备号与船舶号");
            return;
        }

        if (TextUtils.isEmpty(dateEntry.getAndImg())) {
            NToast.shortToast(this, "请拍摄设备安装照");
            return;
        }

        if (TextUtils.isEmpty(dateEntry.getSignatureImg())) {
            NToast.shortToast(this, "请进行船主签名");
            return;
        }

        // The loading dialog stays up while onSuccess walks the chain: existence check, add or
        // modify, then upload.
        LoadDialog.show(this);
        request(CommConstants.NET_GET_SHIP_INFO_BY_SHIP_NO);//监测是否已有船id

    }

    /**
     * 显示所有模糊匹配的船名
     */
    private void showShipList(List<Ship> entities) {
        try {
            // Null or empty results only show a toast, and any existing popup is left as it is.
            if (entities == null || entities.size() == 0) {
                NToast.shortToast(this, "未获取到船舶信息");
                return;
            }

            // Created once, sized to ll_search's width at that moment. Picking a ship fills the
            // form through setShip and shows the ship name in the search box.
            if (searchPopWindow == null)
                searchPopWindow = new SearchListWindow(this, ll_search.getWidth(), new SearchListWindow.OnSelectListener() {
                    @Override
                    public void onSelectItem(Object entity) {
                        Ship ship = (Ship) entity;
                        selectedShipNo = ship.getShipNo();
                        setShip(ship);
                        et_search.setText(ship.getShipName());
                    }
                });

            // The same popup is refilled with each new result list.
            searchPopWindow.setNewList(entities);
            searchPopWindow.showAsDropDown(ll_search);

            // The history popup is closed so the two lists do not overlap.
            if (searchHistoryPopWindow != null && searchHistoryPopWindow.isShowing()) {
                searchHistoryPopWindow.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 保存view 到 Image
     */
    private void saveViewToImage() {
        try {
            // Screenshots go into a folder named after today's date (yyyy-MM-dd) under FileUtils'
            // root.
            String picPath = FileUtils.initPath(FileUtils.initPath() + File.separator + getNowDay("yyyy-MM-dd")) + File.separator;
            Bitmap viewBitmap = ImageUtil.changeViewToBitmap(device_installation_ll);

            // The name is the stored allName (ship text, "—", owner), then "-" and the current
            // time in milliseconds, so each capture gets a new file.
            String fileName = dateEntry.getAllName() + "-" + DateUtils.getNowTime().getTime();
            String filePath = FileUtils.savePhoto(viewBitmap, picPath, fileName);

            // saveImage records the path in dateEntry and persists it. Both calls here then start
            // a media scan.
            saveImage(filePath);
            scanFile(new File(filePath));

        } catch (Exception e) {
            e.printStackTrace();
            NToast.shortToast(mContext, "生成图片失败，请重试");
        }
    }


    /**
     * Scans every file in the screenshot's folder. Each scan completion posts a toast with the
     * folder and calls finish() on the UI thread. If anything throws, a toast with the file path
     * is shown and the screen finishes at once.
     */
    private void scanFile(File f) {
        try {
            File parentFile = f.getParentFile();
            if (parentFile.isDirectory()) {
                File[] files = parentFile.listFiles();
                String[] paths = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    paths[i] = files[i].getAbsolutePath();
                }
                MediaScannerConnection.scanFile(mContext, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                NToast.longToast(mContext, "图片已保存到" + f.getParentFile());
                                finish();
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();

            NToast.longToast(mContext, "系统图库更新失败，请到" + f.getAbsolutePath() + "查看");
            finish();
        }
    }


    /**
     * Sets the screenshot path on dateEntry, removes stored entries for the same ship, appends the
     * current entry and persists the list. If the stored list is null, add throws and
     * saveViewToImage's catch shows its failure toast.
     */
    private void saveImage(String filePath) {
        dateEntry.setAllImg(filePath);
        List<DateEntry> dateEntries = DateEntryUtils.readDateEntryListInfo(mContext);
        coverSameShipId(dateEntries, dateEntry);

        dateEntries.add(dateEntry);
        boolean result = DateEntryUtils.saveDateEntryListInfo(mContext, dateEntries);
        if (result)
            scanFile(new File(filePath));
        else
            NToast.longToast(mContext, "保存图片失败，请重试");
    }


    /**
     * Removes every stored entry whose ship id equals the ship field's text. An old entry's
     * screenshot file is deleted when its path differs from the new one. Any exception, such as a
     * null field, stops the loop and is only logged.
     */
    private void coverSameShipId(List<DateEntry> dateEntries, DateEntry dateEntry) {
        try {
            String shipId = et_ship_id.getText().toString();

            if (dateEntries != null && dateEntries.size() > 0) {
                for (Iterator<DateEntry> iterator = dateEntries.iterator(); iterator.hasNext(); ) {
                    DateEntry savedEntry = iterator.next();
                    if (savedEntry.getShipId().equals(shipId)) {
                        iterator.remove();
                        //返回删除的 真实路径文件
                        if (!savedEntry.getAllImg().equals(dateEntry.getAllImg())) {
                            File file = new File(savedEntry.getAllImg());
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One second after being posted, loads the four images of the given entry, or of the stored
     * draft if the entry is null, and copies their paths into the activity's dateEntry.
     */
    private void readData(final DateEntry dateEntry) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    //设备安装
                    //读取时，多读取一次
                    DateEntry item = dateEntry;
                    if (item == null)
                        item = DateEntryUtils.readDateEntryInfo(DeviceInstallationActivity.this);
                    // With no entry at all, nothing is loaded.
                    if (item == null)
                        return;

                    String installImg = item.getInstallImg();
                    String shipownerImg = item.getShipownerImg();
                    String andImg = item.getAndImg();
                    String signatureImg = item.getSignatureImg(); //联系人签名图

                    if (!TextUtils.isEmpty(installImg)) {
                        // Server URLs go through the caching loader. Local files use the no-cache
                        // loader, so a file that was replaced shows its new content.
                        if (installImg.startsWith("http"))
                            ImageUtil.setImageShow(DeviceInstallationActivity.this, installImg, iv_install);
                        else
                            ImageUtil.setImageShowNoCache(DeviceInstallationActivity.this, installImg, iv_install);
                    }

                    if (!TextUtils.isEmpty(shipownerImg)) {
                        if (shipownerImg.startsWith("http"))
                            ImageUtil.setImageShow(DeviceInstallationActivity.this, shipownerImg, iv_shipowner);
                        else
                            ImageUtil.setImageShowNoCache(DeviceInstallationActivity.this, shipownerImg, iv_shipowner);
                    }

                    if (!TextUtils.isEmpty(andImg)) {
                        if (andImg.startsWith("http"))
                            ImageUtil.setImageShow(DeviceInstallationActivity.this, andImg, iv_ship_and_shipowner);
                        else
                            ImageUtil.setImageShowNoCache(DeviceInstallationActivity.this, andImg, iv_ship_and_shipowner);
                    }

                    if (!TextUtils.isEmpty(signatureImg)) {
                        if (signatureImg.startsWith("http"))
                            ImageUtil.setImageShow(DeviceInstallationActivity.this, signatureImg, iv_signature);
                        else
                            ImageUtil.setImageShowNoCache(DeviceInstallationActivity.this, signatureImg, iv_signature);
                    }


                    //入库保存的是真实路径
                    DeviceInstallationActivity.this.dateEntry.setInstallImg(item.getInstallImg());
                    DeviceInstallationActivity.this.dateEntry.setShipownerImg(item.getShipownerImg());
                    DeviceInstallationActivity.this.dateEntry.setAndImg(item.getAndImg());
                    DeviceInstallationActivity.this.dateEntry.setSignatureImg(item.getSignatureImg()); //联系人签名图

                } catch (Exception e) {
                }
            }

        }, 1000);
    }

    /**
     * Posts a one-second delayed task that loads the saved draft, or a new entry, into dateEntry,
     * fills the text fields, and then calls readData for the images, which adds another second.
     */
    private void readDataAll() {
        try {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dateEntry = DateEntryUtils.readDateEntryInfo(DeviceInstallationActivity.this);

                    if (dateEntry == null)
                        dateEntry = new DateEntry();

                    et_imei_id.setText(dateEntry.getImeiId());
                    et_ship_id.setText(dateEntry.getShipId());
                    et_name.setText(dateEntry.getAccount());
                    et_id_card.setText(dateEntry.getCardId());
                    et_mobile.setText(dateEntry.getMobile());
                    et_emergency_contact.setText(dateEntry.getContact());
                    et_emergency_mobile.setText(dateEntry.getContactMobile());
                    tv_date_time.setText(dateEntry.getDateTime());
                    et_ship_type.setText(dateEntry.getShipTypeName());
                    readData(dateEntry);

                }

            }, 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //重置输入框
    private void cleanData() {
        // A new entry drops the type, images and draft values. The stored draft is overwritten on
        // the next onPause by saveData.
        dateEntry = new DateEntry();

        //清空数据
        et_imei_id.setText("");
        et_ship_id.setText("");
        et_name.setText("");
        et_id_card.setText("");
        et_mobile.setText("");
        et_emergency_contact.setText("");
        et_emergency_mobile.setText("");
        tv_date_time.setText("");
        et_ship_type.setText("");

        // Image views are reset to plain white.
        iv_install.setImageResource(R.color.white);
        iv_shipowner.setImageResource(R.color.white);
        iv_ship_and_shipowner.setImageResource(R.color.white);
        iv_signature.setImageResource(R.color.white);
    }

    /**
     * Copies the text fields into dateEntry and stores it as the single current draft. allName,
     * the ship text and owner joined by "—", is later used as the screenshot file name.
     */
    private void saveData() {
        try {
            String imeiId = et_imei_id.getText().toString();
            String shipId = et_ship_id.getText().toString();
            String account = et_name.getText().toString();
            String cardId = et_id_card.getText().toString();
            String mobile = et_mobile.getText().toString();
            String contact = et_emergency_contact.getText().toString();
            String contactMobile = et_emergency_mobile.getText().toString();

            // If dateEntry is still null, this throws, and the exception is only logged.
            dateEntry.setImeiId(imeiId);
            dateEntry.setShipId(shipId);
            dateEntry.setAccount(account);
            dateEntry.setCardId(cardId);
            dateEntry.setMobile(mobile);
            dateEntry.setContact(contact);
            dateEntry.setContactMobile(contactMobile);
            dateEntry.setAllName(et_ship_id.getText() + "—" + et_name.getText());
            dateEntry.setDateTime(tv_date_time.getText().toString());

            DateEntryUtils.saveDateEntryInfo(mContext, dateEntry);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Leaving the screen saves the draft and clears Glide's memory cache. Errors are
            // ignored.
            saveData();
            Glide.get(mContext).clearMemory();
        } catch (Exception e) {
        }
    }

    private void initHistoryData(boolean show) {
        // Reloads the history from the "DeviceInstallSearch" preference each time, starting with
        // an empty list if none is stored.
        histories = SharedPrefrenceHelper.getListStringValue(this,"DeviceInstallSearch");
        if (histories == null)
            histories = new ArrayList<>();

        // Created once. Choosing a history item puts it in the search box and runs the search
        // through onClick(iv_search_et).
        if (searchHistoryPopWindow == null)
            searchHistoryPopWindow = new SearchListWindow(this, ll_search.getWidth(), new SearchListWindow.OnSelectListener() {
                @Override
                public void onSelectItem(Object entity) {
                    et_search.setText(entity.toString());
                    onClick(iv_search_et);
                }

            },"DeviceInstallSearch");


        searchHistoryPopWindow.setNewList(histories);
        // With show false only the popup's list is refreshed, which is what saveHistorySearch
        // needs.
        if (show){
            searchHistoryPopWindow.showAsDropDown(ll_search);
            if (searchPopWindow !=null && searchPopWindow.isShowing())
                searchPopWindow.dismiss();
        }
    }

    /**
     * Moves the keyword to the front, without duplicates, and keeps at most ten entries. For
     * example, [b, a, c] with "a" becomes [a, b, c]. With ten stored entries and a new keyword,
     * the eleventh, the oldest, is dropped. Empty keywords are ignored.
     */
    private void saveHistorySearch(String searchContent) {
        if (TextUtils.isEmpty(searchContent))
            return;
        if (histories == null)
            histories = new ArrayList<>();
        List<String> newHistory = new ArrayList<>();
        for (String s : histories) {
            if (!s.equals(searchContent))
                newHistory.add(s);
        }
        newHistory.add(0, searchContent);
        if (newHistory.size() > 10)
            newHistory.remove(10);

        // The stored list is replaced and then reloaded into histories and the popup by
        // initHistoryData.
        SharedPrefrenceHelper.storeListStringValue(this,"DeviceInstallSearch",newHistory);

        initHistoryData(false);
    }

}
