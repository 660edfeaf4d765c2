/*
 * A landscape form for entering one ship record. The user types the text fields, picks a ship type
 * from a server list and a build date from a picker, takes three photos and a signature, and can
 * scan an IMEI code. The draft DateEntry is written to storage by saveData in onPause and after
 * every activity result, and readData restores it in onResume. Tapping the header button runs
 * saveDate, which validates the form and then either looks the ship up and adds or modifies it, or
 * in edit mode modifies it directly. On server success, startSave renders the form to an image,
 * replaces any saved entry with the same ship number, appends the new entry and finishes after a
 * media scan.
 */
package com.company.project.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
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
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.os.EnvironmentCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bumptech.glide.Glide;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.model.DateEntry;
import com.company.project.model.Ship;
import com.company.project.model.ShipType;
import com.company.project.utils.DateEntryUtils;
import com.company.project.utils.DateUtils;
import com.company.project.utils.FileUtils;
import com.company.project.utils.ImageUtil;
import com.company.project.utils.RegularCheckUtils;
import com.company.project.view.DateExistDialog;
import com.company.project.view.EditCollectionPopupWindow;
import com.company.project.view.NToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 数据录入表格
 */
public class DateTableActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Read from the "DateEntryEdit" extra. When true, onCreate loads the stored entry, setGone
     * keeps the ship number locked, and saveDate skips the lookup and sends a modify request.
     */
    private boolean isEdit = false;
    /**
     * Chooses which photo slot the compressed camera result fills: 0 is the install photo, 1 the
     * shipowner photo, and any other value the combined photo. It is assigned just after the
     * camera is launched, which is still before the result callback reads it.
     */
    private int selectImgType = 0;
    private LinearLayout date_table_ll;
    private EditText et_head;
    private EditText et_imei_id;
    private EditText et_ship_id;
    private EditText et_name;
    private EditText et_id_card;
    private EditText et_mobile;
    private EditText et_emergency_contact;
    private EditText et_emergency_mobile;
    private ImageView iv_scan;
    private TextView tv_date_time;
    /**
     * The draft being edited. readData replaces it with the stored draft on every onResume, so
     * several callbacks recreate it when it is null.
     */
    private DateEntry dateEntry = null;
    private EditText et_ship_type;
    private EditText et_build_date;
    private ImageView iv_install;
    private ImageView iv_shipowner;
    private ImageView iv_ship_and_shipowner;
    private ImageView iv_signature;
    private ImageView iv_search;
    private Handler mHandler;
    /**
     * Decides between add and modify after a save-triggered lookup. saveDate resets it to true,
     * and a matching lookup result sets it to false.
     */
    private boolean isNewShip = true;
    /**
     * True only between saveDate and the NET_GET_SHIP_INFO response. It tells a save lookup apart
     * from a lookup started by typing, and it is cleared after each successful lookup.
     */
    private boolean isSave = false;
    /**
     * The ship-number text that last triggered a lookup. It stops repeated lookups for unchanged
     * text, and it is the value onSuccess matches against the returned ship numbers.
     */
    private String lastShioNo = "";

    /**
     * Request code for the signature screen. Its result carries an image path in the
     * "DateSignatureBitmap" extra.
     */
    public static final int RESULERT_SIGNATURE = 1124;

    /**
     * Absolute path of the file handed to the camera as EXTRA_OUTPUT. onActivityResult compresses
     * it when the capture succeeds.
     */
    private String mPhotoPath;
    private static final int CAMERA_REQUEST_CODE = 16;
    /**
     * Used with ActivityCompat for the photo slots. The result passes through EasyPermissions, and
     * onPermissionsGranted only acts on code 100, so once access is granted the next tap on a slot
     * opens the camera.
     */
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 18;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class receives a fresh bundle carrying "ore"="1" instead of savedInstanceState,
        // so any saved instance state is not passed on.
        Bundle bundle = new Bundle();
        bundle.putString("ore", "1");
        super.onCreate(bundle);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_date_table);
        mHandler = new Handler();
        // Falls back to the current value (false) when the extra is absent, and also when reading
        // it throws.
        try {
            isEdit = getIntent().getBooleanExtra("DateEntryEdit", isEdit);
        } catch (Exception e) {
            e.printStackTrace();
            isEdit = false;
        }
        setTitle("填写资料");
        // Views must be bound before initEdit writes into them.
        initView();
        // Edit mode loads the stored entry; otherwise an empty entry is created. initData then
        // sets today's date and, for new entries only, the header.
        if (isEdit) {
            initEdit();
        } else {
            dateEntry = new DateEntry();
        }
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unlocks the inputs, which startSave may have left locked, before reloading the draft.
        setGone(false);
        try {
            // Reloads the stored draft into the fields. This is how camera, signature and scan
            // results persisted by onActivityResult reappear on screen.
            readData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Persists the current field values as the draft so that onResume can restore them.
            // Glide's memory cache is then cleared.
            saveData();
            Glide.get(mContext).clearMemory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back only leaves the screen after the dialog is confirmed; the draft is still stored by
        // onPause.
        new DateExistDialog(mContext, new DateExistDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                dialog.dismiss();
                if (confirm) {
                    finish();
                }
            }
        }).show();
    }

    private void initView() {
        // The header's right text acts as the save button; onClick handles it through
        // R.id.text_right.
        mHeadRightText.setVisibility(View.VISIBLE);
        mHeadRightText.setText("完成");
        mHeadRightText.setOnClickListener(this);
        date_table_ll = findViewById(R.id.date_table_ll);
        et_head = findViewById(R.id.date_table_et_head);
        et_ship_id = findViewById(R.id.date_table_et_ship_id);
        et_ship_type = findViewById(R.id.date_table_et_ship_type);
        et_build_date = findViewById(R.id.date_table_et_create_time);
        et_name = findViewById(R.id.date_table_et_name);
        et_id_card = findViewById(R.id.date_table_et_id_card);
        et_mobile = findViewById(R.id.date_table_et_mobile);
        et_emergency_contact = findViewById(R.id.date_table_et_emergency_contact);
        et_emergency_mobile = findViewById(R.id.date_table_et_emergency_mobile);
        et_imei_id = findViewById(R.id.date_table_et_imei_id);
        iv_install = findViewById(R.id.date_table_iv_install);
        iv_shipowner = findViewById(R.id.date_table_iv_shipowner);
        iv_ship_and_shipowner = findViewById(R.id.date_table_iv_ship_and_shipowner);
        iv_signature = findViewById(R.id.date_table_iv_signature);
        tv_date_time = findViewById(R.id.date_table_tv_date_time);
        iv_search = findViewById(R.id.date_table_iv_search);
        iv_scan = findViewById(R.id.date_table_iv_scan);
        // Ship type and build date cannot take focus, so a tap opens the type popup or the date
        // picker instead of the keyboard.
        et_ship_type.setFocusable(false);
        et_ship_type.setFocusableInTouchMode(false);
        et_build_date.setFocusable(false);
        et_build_date.setFocusableInTouchMode(false);
        iv_install.setOnClickListener(this);
        et_ship_type.setOnClickListener(this);
        et_build_date.setOnClickListener(this);
        iv_shipowner.setOnClickListener(this);
        iv_ship_and_shipowner.setOnClickListener(this);
        iv_signature.setOnClickListener(this);
        iv_search.setOnClickListener(this);
        iv_scan.setOnClickListener(this);
        et_ship_id.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String str = s.toString();
                    if (!lastShioNo.equals(str)) {
                        // The lookup runs on each changed character. A lookup only fills the form
                        // when a returned ship number equals the full text, compared in onSuccess.
                        request(CommConstants.NET_GET_SHIP_INFO);
                        lastShioNo = str;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Each text field moves its cursor to the end when it gains focus.
        et_head.setOnFocusChangeListener(focusChangeListener);
        et_ship_id.setOnFocusChangeListener(focusChangeListener);
        et_name.setOnFocusChangeListener(focusChangeListener);
        et_id_card.setOnFocusChangeListener(focusChangeListener);
        et_mobile.setOnFocusChangeListener(focusChangeListener);
        et_emergency_contact.setOnFocusChangeListener(focusChangeListener);
        et_emergency_mobile.setOnFocusChangeListener(focusChangeListener);

    }

    /**
     * Looks the view up again by its id and places the cursor after the last character. A failed
     * lookup or cast is caught and ignored.
     */
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            try {
                EditText editText = findViewById(v.getId());
                editText.setSelection(editText.getText().length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    @Override
    public void onClick(View v) {
        // Each photo slot starts the camera, or the permission request, and records which slot the
        // result belongs to.
        switch (v.getId()) {
            case R.id.date_table_iv_install://添加船主与设备安装图片
                checkPermissionAndCamera();
                selectImgType = 0;
                break;
            case R.id.date_table_et_ship_type:
                // The type list is fetched again on every tap, and showShipType opens the popup
                // when the list arrives.
                request(CommConstants.NET_GET_SHIP_TYPE);
                break;
            case R.id.date_table_iv_shipowner://添加设备与船只安装图片
                checkPermissionAndCamera();
                selectImgType = 1;
                break;
            case R.id.date_table_iv_ship_and_shipowner://添加设备与船主安装图片
                checkPermissionAndCamera();
                selectImgType = 2;
                break;
            case R.id.date_table_iv_signature://添加船主签名
                startActivityForResult(new Intent(mContext, DateSignatureActivity.class), RESULERT_SIGNATURE);
                break;
            case R.id.text_right://点击保存数据
                saveDate();
                break;
            case R.id.date_table_et_create_time://选择建成日期
                // The chosen date is written as yyyy-MM-dd into the build-date field; saveData and
                // saveDate copy it from there into the entry.
                TimePickerBuilder timePickerBuilder = new TimePickerBuilder(mContext, new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {//选中事件回调
                        et_build_date.setText(DateUtils.dateToStrLong(date, "yyyy-MM-dd"));
                    }
                });
                timePickerBuilder.build().show();
                break;
            case R.id.date_table_iv_scan://扫码获取IMEI号
                // The scanner uses EasyPermissions with request code 100, and onPermissionsGranted
                // starts the same scan intent once access is granted.
                if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
                    Intent intent = new Intent(this, ScanCodeActivity.class);
                    intent.putExtra("type", 1);
                    // REQUEST_SCAN_CODE is not matched in onActivityResult. The scan result is
                    // recognised there by RESULT_SCAN_CODE_IMEI.
                    startActivityForResult(intent, CommConstants.REQUEST_SCAN_CODE);
                } else {
                    EasyPermissions.requestPermissions(this, "需要使用您的相机权限", 100, Manifest.permission.CAMERA);
                }
                break;
            case R.id.date_table_iv_search:
                // Forces a lookup even when the text is unchanged. lastShioNo is not updated here,
                // so the result is matched against the last text the watcher saw.
                request(CommConstants.NET_GET_SHIP_INFO);
                break;
        }
    }

    @Override
    public Object doInBackground(int what, String action) throws Exception {
        // NET_GET_SHIP_INFO looks up ships by number, NET_ADD_SHIP_INFO adds a ship,
        // NET_AMEND_SHIP_INFO modifies a ship, NET_GET_SHIP_TYPE lists ship types. The field values
        // are read at the moment the request runs.
        if (what == CommConstants.NET_GET_SHIP_INFO) {//查询船舶
            // The ship number is URL-encoded as UTF-8 into the query, and the body is empty; the
            // result is parsed as a list of Ship.
            return mRequestManager.postResultListSyncNoHead("LocationService/api.Servlet?method=GetShips&shipNo=" + URLEncoder.encode(et_ship_id.getText().toString(), "UTF-8"), "", Ship.class);
        } else if (what == CommConstants.NET_ADD_SHIP_INFO) {//新增船舶
            // Add and modify send the same parameters and differ only in the method name. Every
            // text value is URL-encoded, while typeId comes unencoded from dateEntry, as set by
            // the type popup.
            return mRequestManager.postResultSyncNoHead("LocationService/api.Servlet?method=AddShip&shipNo=" + URLEncoder.encode(et_ship_id.getText().toString(), "UTF-8") +
                            "&shipOwner=" + URLEncoder.encode(et_name.getText().toString(), "UTF-8") + "&phoneNo=" + URLEncoder.encode(et_mobile.getText().toString(), "UTF-8") +
                            "&deviceId=" + URLEncoder.encode(et_imei_id.getText().toString(), "UTF-8") + "&identityCardNo=" + URLEncoder.encode(et_id_card.getText().toString(), "UTF-8") +
                            "&contacts=" + URLEncoder.encode(et_emergency_contact.getText().toString(), "UTF-8") + "&contactsPhoneNo=" + URLEncoder.encode(et_emergency_mobile.getText().toString(), "UTF-8")
                            + "&buildDate=" + URLEncoder.encode(et_build_date.getText().toString(), "UTF-8") + "&typeId=" + dateEntry.getTypeId(),
                    "", Object.class);
        } else if (what == CommConstants.NET_AMEND_SHIP_INFO) {//修改船舶
            return mRequestManager.postResultSyncNoHead("LocationService/api.Servlet?method=ModifyShip&shipNo=" + URLEncoder.encode(et_ship_id.getText().toString(), "UTF-8") +
                            "&shipOwner=" + URLEncoder.encode(et_name.getText().toString(), "UTF-8") + "&phoneNo=" + URLEncoder.encode(et_mobile.getText().toString(), "UTF-8") +
                            "&deviceId=" + URLEncoder.encode(et_imei_id.getText().toString(), "UTF-8") + "&identityCardNo=" + URLEncoder.encode(et_id_card.getText().toString(), "UTF-8") +
                            "&contacts=" + URLEncoder.encode(et_emergency_contact.getText().toString(), "UTF-8") + "&contactsPhoneNo=" + URLEncoder.encode(et_emergency_mobile.getText().toString(), "UTF-8")
                            + "&buildDate=" + URLEncoder.encode(et_build_date.getText().toString(), "UTF-8") + "&typeId=" + dateEntry.getTypeId(),
                    "", Object.class);
        } else if (what == CommConstants.NET_GET_SHIP_TYPE) {//查询船舶类型
            // The reply's data is turned into text by onSuccess and parsed by showShipType.
            return mRequestManager.postResultSyncNoHead("LocationService/api.Servlet?method=GetShipType", "", Object.class);
        }
        // Any other request code is left to the base class.
        return super.doInBackground(what, action);
    }

    @Override
    public void onSuccess(int what, Object o) {
        super.onSuccess(what, o);
        if (what == CommConstants.NET_GET_SHIP_INFO) {
            ResultListJson resultListJson = (ResultListJson) o;
            // A non-zero server code ends the lookup, and clearing isSave also abandons a pending
            // save.
            if (resultListJson.getCode() != 0) {
                NToast.shortToast(mContext, resultListJson.getMessage());
                isSave = false;
                return;
            }
            // An empty or missing list counts as "not found". When saving, isNewShip then stays
            // true and the ship is added with NET_ADD_SHIP_INFO.
            if (resultListJson.getData() != null && resultListJson.getData().size() > 0) {
                List<Ship> ships = resultListJson.getData();
                boolean isFound = false;
                Ship foundShip = null;
                for (Ship ship : ships) {
                    // Only an exact match counts. For example, typing "A1" returns "A1" and "A12";
                    // the form fills from "A1" only.
                    if (ship.getShipNo().equals(lastShioNo)) {
                        isFound = true;
                        foundShip = ship;
                        break;
                    }
                }
                if (isFound) {
                    if (isSave) {
                        isNewShip = false;
                    } else {
                        NToast.shortToast(mContext, "信息获取成功");
                        // When the user is typing, the form is filled from the exactly matching
                        // ship.
                        setShip(foundShip);
                    }
                }
            }
            // Example: while saving "A1", a reply that contains "A1" leads to modify, and a reply
            // with only "A12" leads to add.
            if (isSave) {
                if (isNewShip) {
                    request(CommConstants.NET_ADD_SHIP_INFO);
                } else {
                    request(CommConstants.NET_AMEND_SHIP_INFO);
                }
            }
            isSave = false;
        } else if (what == CommConstants.NET_ADD_SHIP_INFO) {
            ResultJson resultJson = (ResultJson) o;
            // Only a zero code continues to the local save; otherwise the server message is shown
            // and the form stays editable.
            if (resultJson.getCode() == 0) {
                startSave();
            } else {
                NToast.shortToast(mContext, resultJson.getMessage());
            }
        } else if (what == CommConstants.NET_AMEND_SHIP_INFO) {
            ResultJson resultJson = (ResultJson) o;
            if (resultJson.getCode() == 0) {
                startSave();
            } else {
                NToast.shortToast(mContext, resultJson.getMessage());
            }
        } else if (what == CommConstants.NET_GET_SHIP_TYPE) {
            ResultJson resultJson = (ResultJson) o;
            if (resultJson.getCode() == 0) {
                // The data's text form is parsed, so it must look like {id=name, id=name}.
                showShipType(resultJson.getData().toString());
            } else {
                NToast.shortToast(mContext, resultJson.getMessage());
            }
        }
    }


    @Override
    public void onFailure(int what, int statusCode, Object o) {
        if (what == CommConstants.NET_GET_SHIP_INFO) {
            // Makes the save button clickable again when a lookup fails; other failures are left
            // to the base class.
            mHeadRightText.setClickable(true);
        }
        super.onFailure(what, statusCode, o);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions then calls onPermissionsGranted or onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Only the scanner request (code 100) acts on a grant.
        if (requestCode == 100) {
            Intent intent = new Intent(this, ScanCodeActivity.class);
            intent.putExtra("type", 1);
            startActivityForResult(intent, CommConstants.REQUEST_SCAN_CODE);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Shown for any denied request, including the camera request made for photos.
        NToast.shortToast(mContext, "授权被拒绝无法执行");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == CAMERA_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK
                        && mPhotoPath != null) {
                    // Luban compresses the captured file into a "photos" folder under the app base
                    // path. Files of 100 KB or less are not compressed, and the filter excludes
                    // empty paths and .gif files.
                    Luban.with(this)
                            .load(mPhotoPath)
                            .ignoreBy(100)
                            .setTargetDir(FileUtils.initPath(FileUtils.initPath() + "/photos"))
                            .filter(new CompressionPredicate() {
                                @Override
                                public boolean apply(String path) {
                                    return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                                }
                            })
                            .setCompressListener(new OnCompressListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onSuccess(File file) {
                                    // Compression finishes asynchronously. The path is set on the
                                    // current dateEntry and its preview, and the next saveData
                                    // persists it.
                                    String path = file.getPath();
                                    if (dateEntry == null) {
                                        dateEntry = new DateEntry();
                                    }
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
                                    NToast.shortToast(mContext, "压缩图片时出错，请重试");
                                }
                            }).launch();
                }
            } else if (requestCode == RESULERT_SIGNATURE) {
                // A cancelled signature screen may return no data, and then the slot is left
                // unchanged.
                if (data != null) {
                    String path = data.getStringExtra("DateSignatureBitmap");
                    if (dateEntry == null) {
                        dateEntry = new DateEntry();
                    }
                    dateEntry.setSignatureImg(path);
                    ImageUtil.setImageShowNoCache(mContext, path, iv_signature);
                }
            } else {
                // The scanner reports success with RESULT_SCAN_CODE_IMEI and puts the code in the
                // "value" extra, which becomes the IMEI.
                if (resultCode == CommConstants.RESULT_SCAN_CODE_IMEI) {
                    if (null != data) {
                        String result = data.getStringExtra("value");
                        et_imei_id.setText(result);
                    }
                }
            }
            // onResume, which follows, reloads the draft: store the result in it first.
            saveData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkPermissionAndCamera() {
        // With permission the camera opens at once. Without it, access is requested and the user
        // has to tap again after granting.
        int hasCameraPermission = ContextCompat.checkSelfPermission(getApplication(),
                Manifest.permission.CAMERA);
        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            //没有权限，申请权限。
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    PERMISSION_CAMERA_REQUEST_CODE);
        }
    }

    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens when no camera app can handle the intent.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // When the file cannot be made, for example because storage is not mounted, the camera
            // does not start and mPhotoPath keeps its previous value.
            if (photoFile != null) {
                mPhotoPath = photoFile.getAbsolutePath();
                // The authority is the package name plus ".fileprovider", which has to match the
                // provider declared for the app. Write permission lets the camera app save into
                // the file.
                Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
            }
        }
    }

    //创建用于保存拍照后照片的文件，外部存储未挂载时返回null
    private File createImageFile() throws IOException {
        // The name is "JPEG_" plus a yyyyMMdd_HHmmss timestamp plus ".jpg", so two captures in the
        // same second get the same file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date());
        String imageFileName = String.format("JPEG_%s.jpg", timeStamp);
        // Uses the shared public Pictures folder; mkdir creates only that last folder level.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }
        File tempFile = new File(storageDir, imageFileName);
        // Returns null when external storage holding the file is not mounted.
        if (Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(tempFile))) {
            return tempFile;
        } else {
            return null;
        }
    }

    /**
     * Parses the map-like text and shows it as a drop-down under the type field.
     */
    private void showShipType(@NonNull String value) {
        try {
            if (TextUtils.isEmpty(value)) {
                NToast.shortToast(this, "未获取到船舶类型");
                return;
            }
            List<ShipType> shipTypes = new ArrayList<>();
            // Example: "{10=Alpha, 20=Beta}" loses its braces and splits on commas into "10=Alpha"
            // and " 20=Beta". Ids become "10" and "20" once spaces are removed, and names keep
            // their text after "=".
            String[] strings = value.substring(1, value.length() - 1).split(",");
            for (String str : strings) {
                String[] oItem = str.split("=");
                ShipType shipType = new ShipType();
                shipType.setId(oItem[0].replace(" ", ""));
                shipType.setName(oItem[1]);
                shipTypes.add(shipType);
            }
            // Closes any popup that is still open, through the static method, before creating a
            // new one.
            EditCollectionPopupWindow.setDismiss();
            EditCollectionPopupWindow pop = new EditCollectionPopupWindow(mContext, getResources().getDimension(R.dimen.dp_180),
                    getResources().getDimension(R.dimen.dp_120), 1);
            pop.setAdapterNewData(shipTypes);
            pop.setAdapterLister(new EditCollectionPopupWindow.OnClickGetObject() {
                @Override
                public void clickGetObject(int popType, int position, Object obj) {
                    ShipType shipType = (ShipType) obj;
                    if (dateEntry == null) {
                        dateEntry = new DateEntry();
                    }
                    // Picking an entry sets both the type id that add and modify send and the name
                    // shown in the field.
                    dateEntry.setTypeId(shipType.getId());
                    dateEntry.setShipTypeName(shipType.getName());
                    et_ship_type.setText(shipType.getName());
                    EditCollectionPopupWindow.setDismiss();
                }
            });
            pop.showAsDropDown(et_ship_type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setShip(Ship showShip) {
        if (showShip != null) {
            // Setting the text fires the watcher, but it equals lastShioNo after a match, so no
            // new lookup starts.
            et_ship_id.setText(showShip.getShipNo());
            // Empty server values do not overwrite what the user already typed.
            if (!TextUtils.isEmpty(showShip.getShipOwner())) {
                et_name.setText(showShip.getShipOwner());
            }
            if (!TextUtils.isEmpty(showShip.getPhoneNo())) {
                et_mobile.setText("" + showShip.getPhoneNo());
            }
            if (!TextUtils.isEmpty(showShip.getDeviceId())) {
                et_imei_id.setText(showShip.getDeviceId());
            }
            if (!TextUtils.isEmpty(showShip.getIdentityCardNo())) {
                et_id_card.setText(showShip.getIdentityCardNo());
            }
            if (!TextUtils.isEmpty(showShip.getContacts())) {
                et_emergency_contact.setText(showShip.getContacts());
            }
            if (!TextUtils.isEmpty(showShip.getContactsPhoneNo())) {
                et_emergency_mobile.setText(showShip.getContactsPhoneNo());
            }
            // Only the displayed type text changes; the type id and name on dateEntry stay as they
            // were.
            if (!TextUtils.isEmpty(showShip.getShipName()) && !TextUtils.isEmpty(showShip.getTypeId())) {
                et_ship_type.setText(showShip.getShipName());
            }
        } else {
            NToast.shortToast(this, "未获取到该编号船舶信息");
        }
    }

    private String getNowDay(String pattern) {
        try {
            // Formats the current time with the default locale. If formatting throws, the fixed
            // pattern text itself is returned.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            return format.format(new Date(System.currentTimeMillis()));
        } catch (Exception e) {
            e.printStackTrace();
            return "yyyy年MM月dd日";
        }
    }

    private void initData() {
        try {
            // Replaces any date initEdit wrote with today's; readData in onResume later shows the
            // stored draft's date instead.
            tv_date_time.setText(getNowDay("yyyy年MM月dd日"));
            if (!isEdit) {
                // A new form takes its header from the last entry in the saved list, so
                // consecutive records share a header.
                List<DateEntry> list = DateEntryUtils.readDateEntryListInfo(mContext);
                if (list != null && list.size() > 0) {
                    DateEntry lastHeadDataEntry = list.get(list.size() - 1);
                    et_head.setText(lastHeadDataEntry.getHead());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     获取即将修改的实体对象
    * */
    private void initEdit() {
        try {
            // Reads the single stored draft, the same one saveData writes, not an item of the
            // saved list. If there is none, the screen closes.
            dateEntry = DateEntryUtils.readDateEntryInfo(this);
            if (dateEntry == null) {
                NToast.shortToast(mContext, "未获取到将修改的数据，请重试");
                finish();
                return;
            }
            et_imei_id.setText(dateEntry.getImeiId());
            et_ship_id.setText(dateEntry.getShipId());
            et_name.setText(dateEntry.getAccount());
            et_id_card.setText(dateEntry.getCardId());
            et_mobile.setText(dateEntry.getMobile());
            et_emergency_contact.setText(dateEntry.getContact());
            et_emergency_mobile.setText(dateEntry.getContactMobile());
            et_head.setText(dateEntry.getHead());
            tv_date_time.setText(dateEntry.getDateTime());
            et_ship_type.setText(dateEntry.getShipTypeName());
            et_build_date.setText(dateEntry.getBuildDate());
            ImageUtil.setImageShowNoCache(this, dateEntry.getInstallImg(), iv_install);
            ImageUtil.setImageShowNoCache(this, dateEntry.getShipownerImg(), iv_shipowner);
            ImageUtil.setImageShowNoCache(this, dateEntry.getAndImg(), iv_ship_and_shipowner);
            ImageUtil.setImageShowNoCache(this, dateEntry.getSignatureImg(), iv_signature);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order, and the first one that fails shows its message and stops the save.
     */
    private void saveDate() {
        String head = et_head.getText().toString();
        String imeiId = et_imei_id.getText().toString();
        String shipId = et_ship_id.getText().toString();
        String build_date = et_build_date.getText().toString();
        String name = et_name.getText().toString();
        String cardId = et_id_card.getText().toString();
        String mobile = et_mobile.getText().toString();
        String emergency_contact = et_emergency_contact.getText().toString();
        String emergency_mobile = et_emergency_mobile.getText().toString();
        if (TextUtils.isEmpty(head)) {
            NToast.shortToast(this, "请输入表头");
        } else if (TextUtils.isEmpty(imeiId)) {
            NToast.shortToast(this, "请输入IMEI码");
        } else if (TextUtils.isEmpty(shipId)) {
            NToast.shortToast(this, "请输入船名号");
        } else if (dateEntry == null || TextUtils.isEmpty(dateEntry.getTypeId()) && TextUtils.isEmpty(dateEntry.getShipTypeName())) {
            NToast.shortToast(this, "请选择船舶类型");
        } else if (TextUtils.isEmpty(build_date)) {
            NToast.shortToast(this, "请选择建成日期");
        } else if (!dateEntry.getTypeId().equals("1002") && !dateEntry.getTypeId().equals("1007") && !dateEntry.getTypeId().equals("1008") && TextUtils.isEmpty(name)) {
            NToast.shortToast(this, "请输入船主姓名");
        } else if (!dateEntry.getTypeId().equals("1002") && !dateEntry.getTypeId().equals("1007") && !dateEntry.getTypeId().equals("1008") && TextUtils.isEmpty(cardId)) {
            NToast.shortToast(this, "请输入身份证号码");
        } else if (!dateEntry.getTypeId().equals("1002") && !dateEntry.getTypeId().equals("1007") && !dateEntry.getTypeId().equals("1008") && TextUtils.isEmpty(mobile)) {
            NToast.shortToast(this, "请输入联系方式");
        } else if (!dateEntry.getTypeId().equals("1002") && !dateEntry.getTypeId().equals("1007") && !dateEntry.getTypeId().equals("1008") && TextUtils.isEmpty(emergency_contact)) {
            NToast.shortToast(this, "请输入紧急联系人");
        } else if (!dateEntry.getTypeId().equals("1002") && !dateEntry.getTypeId().equals("1007") && !dateEntry.getTypeId().equals("1008") && TextUtils.isEmpty(emergency_mobile)) {
            NToast.shortToast(this, "请输入紧急联系电话");
        } else if (!TextUtils.isEmpty(cardId) && !RegularCheckUtils.isLegalId(cardId)) {
            NToast.shortToast(this, "身份证号格式不正确，请重新输入");
        } else if (!TextUtils.isEmpty(mobile) && !RegularCheckUtils.isMobileNO(mobile)) {
            NToast.shortToast(this, "联系电话格式不正确，请重新输入");
        } else if (!TextUtils.isEmpty(emergency_mobile) && !RegularCheckUtils.isMobileNO(emergency_mobile)) {
            NToast.shortToast(this, "紧急联系电话格式不正确，请重新输入");
        } else if (TextUtils.isEmpty(dateEntry.getInstallImg())) {
            NToast.shortToast(this, "请拍摄船主与设备照");
        } else if (TextUtils.isEmpty(dateEntry.getShipownerImg())) {
            NToast.shortToast(this, "请拍摄设备号与船舷号");
        } else if (TextUtils.isEmpty(dateEntry.getAndImg())) {
            NToast.shortToast(this, "请拍摄设备安装照");
        } else if (TextUtils.isEmpty(dateEntry.getSignatureImg())) {
            NToast.shortToast(this, "请进行船主签名");
        } else {
            NToast.shortToast(mContext, "正在保存数据，请稍后");
            dateEntry.setImeiId(imeiId);
            dateEntry.setShipId(shipId);
            dateEntry.setAccount(name);
            dateEntry.setCardId(cardId);
            dateEntry.setMobile(mobile);
            dateEntry.setContact(emergency_contact);
            dateEntry.setContactMobile(emergency_mobile);
            // The combined name joins the ship number and owner with "—", for example "A12—X".
            // saveDateToList uses it as the saved image file name.
            dateEntry.setAllName(et_ship_id.getText() + "—" + et_name.getText());
            dateEntry.setHead(head);
            dateEntry.setDateTime(tv_date_time.getText().toString());
            dateEntry.setBuildDate(build_date);
            isSave = true;
            // A new save assumes a new ship until the NET_GET_SHIP_INFO lookup finds a match.
            isNewShip = true;
            // Edit mode sends a modify straight away. A new record looks the ship up first, and
            // onSuccess then picks add or modify.
            if (isEdit) {
                request(CommConstants.NET_AMEND_SHIP_INFO);
            } else {
                request(CommConstants.NET_GET_SHIP_INFO);
            }
        }
    }

    private void startSave() {
        // Locks the inputs and hides the scan icon before the form is rendered, so the icon, being
        // GONE, is not drawn in the image.
        setGone(true);
        saveDateToList();
    }

    private void saveDateToList() {
        try {
            // Renders the form layout to a bitmap and saves it in a folder named after today's
            // yyyy-MM-dd date, using the entry's combined name as the file name.
            Bitmap bitmap = ImageUtil.changeViewToBitmap(date_table_ll);
            String imagePath = FileUtils.initPath(FileUtils.initPath() + File.separator + getNowDay("yyyy-MM-dd")) + File.separator;
            imagePath = FileUtils.savePhoto(bitmap, imagePath, dateEntry.getAllName());
            saveImage(imagePath);
        } catch (Exception e) {
            e.printStackTrace();
            // The counter lives as long as this activity. Failures 1 to 3 ask for a retry, and the
            // fourth and later suggest freeing phone memory.
            if (++createImageError > 3) {
                NToast.shortToast(mContext, "多次生成图片失败，请优化手机内存后重新生成图片");
            } else {
                NToast.shortToast(mContext, "生成图片失败，请重试");
            }
            // A failure unlocks the form and makes the save button clickable again.
            setGone(false);
            mHeadRightText.setClickable(true);
        }
    }

    private void saveImage(String imagePath) {
        // Reads the saved list, drops entries with the same ship number and appends this entry, so
        // each ship number appears once after a save.
        dateEntry.setAllImg(imagePath);
        List<DateEntry> list = DateEntryUtils.readDateEntryListInfo(mContext);
        coverSameShipId(list, dateEntry);
        list.add(dateEntry);
        boolean isSuccess = DateEntryUtils.saveDateEntryListInfo(mContext, list);
        // On success the media scan finishes the activity. On failure the form stays locked until
        // the next onResume unlocks it.
        if (isSuccess) {
            scanFile(new File(imagePath));
        } else {
            NToast.longToast(mContext, "保存图片失败，请重试");
        }
    }


    /**
     * True makes the form read-only for saving; false makes it editable again.
     */
    private void setGone(boolean isSaveData) {
        if (!isSaveData) {
            iv_scan.setVisibility(View.VISIBLE);
        } else {
            iv_scan.setVisibility(View.GONE);
        }
        setEditInput(et_head, !isSaveData);
        setEditInput(et_imei_id, !isSaveData);
        setEditInput(et_ship_id, !isSaveData);
        setEditInput(et_name, !isSaveData);
        setEditInput(et_id_card, !isSaveData);
        setEditInput(et_mobile, !isSaveData);
        setEditInput(et_emergency_contact, !isSaveData);
        setEditInput(et_emergency_mobile, !isSaveData);
        if (!isSaveData) {
            // setEditInput switches editable fields to plain text, so the phone fields get their
            // numeric keyboard back.
            et_mobile.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            et_emergency_mobile.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // In edit mode the ship number stays locked, because modify and the same-number
        // replacement both depend on it.
        if (isEdit) {
            setEditInput(et_ship_id, false);
        }
    }

    /**
     * Here isSave means the field should be editable; false also sets TYPE_NULL so no keyboard
     * appears.
     */
    private void setEditInput(EditText editText, boolean isSave) {
        editText.setFocusable(isSave);
        editText.setFocusableInTouchMode(isSave);
        editText.setLongClickable(isSave);
        editText.setInputType(isSave ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
    }

    /**
     * In edit mode, a name equal to the one at the entry's own list position is not a duplicate.
     * Otherwise any saved entry with the same combined name counts as one.
     */
    private boolean isDuplicationOfName() {
        try {
            List<DateEntry> list = DateEntryUtils.readDateEntryListInfo(mContext);
            if (isEdit) {
                if (dateEntry.getAllName().equals(list.get(dateEntry.getInListPosition()).getAllName())) {
                    return false;
                }
                for (DateEntry one : list) {
                    if (one.getAllName().equals(dateEntry.getAllName())) {
                        return true;
                    }
                }
                return false;
            } else {
                for (DateEntry one : list) {
                    if (one.getAllName().equals(dateEntry.getAllName())) {
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Counts failed image renders for the message choice in saveDateToList.
     */
    private int createImageError = 0;

    /**
     * Inserts the file into the system image store and keeps the returned URI string on the entry.
     * If the file is missing, the folder path is shown instead, and both paths then broadcast a
     * scan request for the parent folder.
     */
    private void insertImg(File targetFile, String imgName, DateEntry dateEntry) {
        try {
            String url = MediaStore.Images.Media.insertImage(mContext.getContentResolver(),
                    targetFile.getAbsolutePath(), imgName, null);
            dateEntry.setAllImgInTuKu(url);
            NToast.longToast(mContext, "图片已保存到系统图库中");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            NToast.longToast(mContext, "图片已保存到" + targetFile.getParentFile());
        }
        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(Uri.parse(targetFile.getParentFile().getAbsolutePath())));
    }

    /**
     * Deletes the earlier image file only when its path differs from the new one, so an image
     * saved under the same path survives.
     */
    private void deleteImg(DateEntry saveBefore, DateEntry saveAfter) {
        try {
            if (!saveBefore.getAllImg().equals(saveAfter.getAllImg())) {
                File file = new File(saveBefore.getAllImg());
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans every file in the image's folder, not only the new one. Each completed path posts a
     * toast and finish to the main thread through mHandler.
     */
    private void scanFile(final File file) {
        try {
            File parentFile = file.getParentFile();
            if (parentFile.isDirectory()) {
                File[] files = parentFile.listFiles();
                String[] paths = new String[files.length];
                for (int i = 0; i < paths.length; i++) {
                    paths[i] = files[i].getAbsolutePath();
                }
                MediaScannerConnection.scanFile(mContext, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                NToast.longToast(mContext, "图片已保存到" + file.getParentFile());
                                finish();
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            NToast.longToast(mContext, "系统图库更新失败，请到" + file.getAbsolutePath() + "查看");
            finish();
        }
    }

    /**
     * The match key is the current ship-number text, not a field of the entry. Each removed
     * entry's image file is deleted unless it is the new image's path.
     */
    private void coverSameShipId(List<DateEntry> list, DateEntry dateEntry) {
        try {
            String key = et_ship_id.getText().toString();
            if (list != null && list.size() > 0) {
                for (DateEntry save : list) {
                    if (save.getShipId().equals(key)) {
                        list.remove(save);
                        if (!save.getAllImg().equals(dateEntry.getAllImg())) {
                            File file = new File(save.getAllImg());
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
     * Overwrites every field and preview with the stored draft. The photo, signature and type
     * fields come only from the draft, not from the screen.
     */
    private void readData() {
        try {
            dateEntry = DateEntryUtils.readDateEntryInfo(this);
            et_imei_id.setText(dateEntry.getImeiId());
            et_ship_id.setText(dateEntry.getShipId());
            et_name.setText(dateEntry.getAccount());
            et_id_card.setText(dateEntry.getCardId());
            et_mobile.setText(dateEntry.getMobile());
            et_emergency_contact.setText(dateEntry.getContact());
            et_emergency_mobile.setText(dateEntry.getContactMobile());
            et_head.setText(dateEntry.getHead());
            tv_date_time.setText(dateEntry.getDateTime());
            et_ship_type.setText(dateEntry.getShipTypeName());
            et_build_date.setText(dateEntry.getBuildDate());
            ImageUtil.setImageShowNoCache(this, dateEntry.getInstallImg(), iv_install);
            ImageUtil.setImageShowNoCache(this, dateEntry.getShipownerImg(), iv_shipowner);
            ImageUtil.setImageShowNoCache(this, dateEntry.getAndImg(), iv_ship_and_shipowner);
            ImageUtil.setImageShowNoCache(this, dateEntry.getSignatureImg(), iv_signature);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies the text fields into dateEntry and stores it as the single draft. Image paths and the
     * type are already on the entry. If dateEntry is null, the exception is caught and nothing is
     * stored.
     */
    private void saveData() {
        try {
            String head = et_head.getText().toString();
            String imeiId = et_imei_id.getText().toString();
            String shipId = et_ship_id.getText().toString();
            String name = et_name.getText().toString();
            String cardId = et_id_card.getText().toString();
            String mobile = et_mobile.getText().toString();
            String emergency_contact = et_emergency_contact.getText().toString();
            String emergency_mobile = et_emergency_mobile.getText().toString();
            dateEntry.setImeiId(imeiId);
            dateEntry.setShipId(shipId);
            dateEntry.setAccount(name);
            dateEntry.setCardId(cardId);
            dateEntry.setMobile(mobile);
            dateEntry.setContact(emergency_contact);
            dateEntry.setContactMobile(emergency_mobile);
            dateEntry.setAllName(et_ship_id.getText() + "—" + et_name.getText());
            dateEntry.setHead(head);
            dateEntry.setDateTime(tv_date_time.getText().toString());
            dateEntry.setBuildDate(et_build_date.getText().toString());
            DateEntryUtils.saveDateEntryInfo(mContext, dateEntry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
