/*
 * Runs a landscape screen for recording a ship inspection and its violations, and for uploading
 * its photos. Editing or searching the ship number sends NET_GET_SHIPS. The first match becomes
 * `ship`, and its violation history is then loaded page by page through NET_GET_SHIP_ILLEGAL.
 * Submitting builds a query suffix from the form and sends NET_ADD_SHIP_ILLEGAL. If the reply
 * carries a record id and images are queued, NET_UPLOAD_IMG_SHIP_ILLEGAL follows. Each request id
 * is turned into a URL in doInBackground and handled in onSuccess. The fields `ship`, `pageNum`,
 * `items_1013` and the image adapter's contents are the state these steps share.
 */
package com.company.project.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.adapter.AddImageAdapter;
import com.company.project.adapter.MobileLawEnforcementAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.listener.SimpleTextWatcher;
import com.company.project.model.DataTypeItem;
import com.company.project.model.ImgInfo;
import com.company.project.model.Ship;
import com.company.project.model.jimimodel.PageLaw;
import com.company.project.utils.DateUtils;
import com.company.project.utils.FileUtils;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;
import com.company.project.view.PhotoDialog;
import com.company.project.view.SelectTypeDialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 功能：移动执法
 */
public class MobileLawEnforcementActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, View.OnClickListener, BaseQuickAdapter.RequestLoadMoreListener {
    private TextView tv_check_time, tv_violations;//检查时间、违法内容
    private RecyclerView rv_list;
    private EditText edit_punishDesc, edit_shipNo;//处罚结果、船名号
    private RadioButton rb_normal, rb_special;//立即处罚、暂时停航
    private TextView tv_position, tv_shipOwner;//违法地点，船舶负责人
    private CheckBox cb_certificateInfo;//船舶证书文件是否齐全
    private MobileLawEnforcementAdapter mAdapter;
    /**
     * pageNum is 1-based and reset to 1 on each refresh; pageRow is the fixed page size sent with
     * NET_GET_SHIP_ILLEGAL and used to detect the last page.
     */
    private int pageNum = 1, pageRow = 20;
    /**
     * Stays null until the NET_GET_BASE_DATA_1015 reply succeeds, so tapping the violations field
     * does nothing before then.
     */
    private SelectTypeDialog dialog_violations;//违规内容弹出框
    /**
     * Holds the violation items picked in the dialog. It is passed back to the dialog's show to
     * preselect them, its ids are joined into illegalDesc on save, and it is reset to an empty
     * list after a successful save.
     */
    private List<DataTypeItem> items_1013;//选中的 违规内容数据源
    /**
     * Lists the picked images followed by one trailing item whose isAdd is true. New images are
     * inserted at getItemCount() - 1 so that this placeholder stays last.
     */
    private AddImageAdapter imageAdapter;//图片上传
    private RecyclerView rv_pictures;
    /**
     * Assigned on every showGPSContacts call; getLocation reads it, so that call must come first.
     */
    private LocationManager lm;
    /**
     * Set only by a successful ship search (NET_GET_SHIPS) and cleared when a search finds nothing
     * or the ship number field is emptied. NET_GET_SHIP_ILLEGAL and the save path read it, so both
     * depend on a search having succeeded first.
     */
    private Ship ship;//搜索船信息

    /**
     * Created on the first showPhotoDialog call and reused after that.
     */
    private PhotoDialog mPhotoDialog;
    /**
     * Request codes checked in onActivityResult to tell gallery, camera and signature results
     * apart.
     */
    public static final int REQUEST_RESULT_SELECT_PHOTO_SINGLE = 103;
    public static final int REQUEST_RESULT_TAKE_PHOTO = 104;
    public static final int REQUEST_RESULT_SIGN = 105;
    /**
     * Set from the value returned by takePhoto, and read when the camera result arrives unless the
     * result carries its own Uri.
     */
    private Uri imgUri;//拍照的路径

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // savedInstanceState is not forwarded; super.onCreate receives only this new bundle
        // carrying the key "ore".
        Bundle bundle = new Bundle();
        bundle.putString("ore", "1");
        super.onCreate(bundle);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
        setContentView(R.layout.activity_mobile_law_enforcement);
        setTitle("移动执法");
        initView();
        // Starts a location fetch at creation, which may instead open a permission prompt or the
        // location settings screen.
        showGPSContacts();//定位
    }

    private void initView() {
        // Optional ship number passed in by the caller. It is applied at the end of initView,
        // after the text watcher is attached, so setting it starts a search.
        String shipNoExtra = getIntent().getStringExtra("shipNo");

        tv_check_time = (TextView) findViewById(R.id.tv_check_time);
        // The check time is fixed when the screen is created and is submitted as processingTime; a
        // successful save does not refresh it.
        tv_check_time.setText(DateUtils.dateToStrLong(Calendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss"));
        tv_violations = (TextView) findViewById(R.id.tv_violations);
        rv_list = (RecyclerView) findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MobileLawEnforcementAdapter();
        rv_list.setAdapter(mAdapter);

        edit_punishDesc = (EditText) findViewById(R.id.edit_punishDesc);
        rb_normal = (RadioButton) findViewById(R.id.rb_normal);
        rb_special = (RadioButton) findViewById(R.id.rb_special);
        tv_position = (TextView) findViewById(R.id.tv_position);
        cb_certificateInfo = (CheckBox) findViewById(R.id.cb_certificateInfo);
        edit_shipNo = (EditText) findViewById(R.id.edit_shipNo);
        tv_shipOwner = (TextView) findViewById(R.id.tv_shipOwner);

        tv_violations.setOnClickListener(this);
        findViewById(R.id.img_position).setOnClickListener(this);
        findViewById(R.id.img_search).setOnClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.btn_signature).setOnClickListener(this);

        //违法类型
        request(CommConstants.NET_GET_BASE_DATA_1015);

        //船名号输入监听
        final Handler handler = new Handler(Looper.getMainLooper());
        edit_shipNo.addTextChangedListener(new SimpleTextWatcher(handler, new Runnable() {
            @Override
            public void run() {
                String shipNo = edit_shipNo.getText().toString();
                // An empty field clears `ship` and the history list, so saveData refuses to submit
                // until a new search succeeds.
                if (TextUtils.isEmpty(shipNo)) {
                    ship = null;
                    mAdapter.setNewData(new ArrayList<>());
                } else if (ship == null || TextUtils.equals(shipNo, ship.getShipNo()) == false) {
                    mAdapter.setNewData(new ArrayList<>());
                    request(CommConstants.NET_GET_SHIPS);
                }
            }
        }));
        edit_shipNo.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        edit_shipNo.setInputType(InputType.TYPE_CLASS_TEXT);
        edit_shipNo.setSingleLine(true);
        edit_shipNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Reacts to the IME search action or a hardware Enter key and returns true for
                // both, so the event is consumed.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden only while the input method is active, and a search
                    // runs only for the IME search action; an Enter key with another action id
                    // only hides the keyboard.
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            String shipNo = edit_shipNo.getText().toString();
                            if (TextUtils.isEmpty(shipNo)) {
                                ship = null;
                                mAdapter.setNewData(new ArrayList<>());
                            } else if (ship == null || TextUtils.equals(shipNo, ship.getShipNo()) == false) {
                                mAdapter.setNewData(new ArrayList<>());
                                request(CommConstants.NET_GET_SHIPS);
                            }
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        // Scrolling to the end of rv_list calls onLoadMoreRequested, which requests the next page.
        mAdapter.setOnLoadMoreListener(this, rv_list);
        mAdapter.setEmptyView(R.layout.view_empty, rv_list);

        //图片上传
        imageAdapter = new AddImageAdapter(this);
        rv_pictures = (RecyclerView) findViewById(R.id.rv_pictures);
        rv_pictures.setLayoutManager(new GridLayoutManager(this, 4));
        rv_pictures.setAdapter(imageAdapter);

        // Placeholder item whose tile opens the photo picker; it is never removed.
        ImgInfo item = new ImgInfo();
        item.setAdd(true);
        imageAdapter.addData(item);

        imageAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                ImgInfo item = imageAdapter.getItem(position);
                // Only the placeholder opens the photo dialog, and only real images can be
                // deleted, so the placeholder always stays in the grid.
                if (view.getId() == R.id.img_up) {//拍照
                    if (item.isAdd()) {
                        showPhotoDialog();
                    }
                } else if (view.getId() == R.id.img_delete) {//删除图片
                    if (item.isAdd() == false) {
                        imageAdapter.remove(position);
                    }
                }
            }
        });

        // setText fires the watcher above, which searches for this ship number.
        if (!TextUtils.isEmpty(shipNoExtra)) {//传入船名号时自动搜索
            edit_shipNo.setText(shipNoExtra);
        }
    }

    @Override
    public Object doInBackground(int requestId, String id) throws Exception {
        // Builds the URL for each request id. The reads of `ship`, edit_shipNo and the image
        // adapter happen when this method runs, not when request was called.
        if (requestId == CommConstants.NET_GET_BASE_DATA_1015) {//搜索  违法类型下拉
            String url = "LocationService/api.Servlet?method=GetBasedatas&tableId=1015";
            return mRequestManager.postResultSync(url, "", Map.class);
        } else if (requestId == CommConstants.NET_GET_SHIP_ILLEGAL) {//获取 数据列表
            // Needs `ship` to be non-null, which NET_GET_SHIPS guarantees because it sends this
            // request only after setting `ship`. pageNum and pageRow are read here.
            String url = "LocationService/api.Servlet?method=GetShipIllegal&shipNo=" + URLEncoder.encode(ship.getShipNo(), "UTF-8") + "&pageNum=" + pageNum + "&pageRow=" + pageRow;
            return mRequestManager.postResultSync(url, "", PageLaw.class);
        } else if (requestId == CommConstants.NET_ADD_SHIP_ILLEGAL) {//新增
            // `id` is the query suffix built by saveData; it starts with "&" and is appended
            // directly after the method name.
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=AddShipIllegal" + id, String.class);
        } else if (requestId == CommConstants.NET_GET_SHIPS) {
            // The ship number is taken from the field as it reads now and URL-encoded; the user id
            // comes from JiMiUserManager.
            String url = "LocationService/api.Servlet?method=GetShips&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId() + "&shipNo=" + URLEncoder.encode(edit_shipNo.getText().toString(), "UTF-8");
            return mRequestManager.getResultListSync(url, Ship.class);
        } else if (requestId == CommConstants.NET_UPLOAD_IMG_SHIP_ILLEGAL) {
            //图片上传
            String url = "LocationService/UploadFiles";
            // The images are read from the adapter at upload time. They must stay in the adapter
            // until NET_UPLOAD_IMG_SHIP_ILLEGAL finishes; they are cleared only on its success.
            List<String> uploadImgs = imageAdapter.getUploadImgs();
            // `id` here is the record id returned by NET_ADD_SHIP_ILLEGAL.
            return mRequestManager.uploadFile(url, id, uploadImgs, Object.class);
        }
        // Any other request id is passed on to BaseActivity.
        return super.doInBackground(requestId, id);
    }

    @Override
    public void onSuccess(int requestId, Object object) {
        // Any exception thrown while handling a reply, such as a failed cast or missing data, ends
        // in a toast showing the exception message.
        try {
            super.onSuccess(requestId, object);
            // Each map entry becomes one option, with the key as id and the value as name; the
            // options follow the iteration order of the map's entry set.
            if (requestId == CommConstants.NET_GET_BASE_DATA_1015) {
                ResultJson result = (ResultJson) object;
                if (result.getCode() == 0) {
                    List<DataTypeItem> items = new ArrayList<>();
                    Map<String, String> resultData = (Map<String, String>) result.getData();
                    if (resultData != null && resultData.size() > 0) {
                        Set<Map.Entry<String, String>> entries = resultData.entrySet();
                        for (Map.Entry<String, String> entry : entries) {
                            DataTypeItem typeItem = new DataTypeItem();
                            typeItem.setName(entry.getValue());
                            typeItem.setId(entry.getKey());
                            items.add(typeItem);
                        }
                    }

                    // A new dialog is built every time this reply succeeds, replacing any earlier
                    // one.
                    dialog_violations = new SelectTypeDialog(this, tv_violations, items, new SelectTypeDialog.OnCloseListener() {
                        @Override
                        public void onSure(SelectTypeDialog dialog, List<DataTypeItem> items, TextView unitView) {
                            String text = "";
                            if (items != null && items.size() > 0) {
                                for (DataTypeItem item : items) {
                                    // Names are joined with "<br/>" and rendered through
                                    // Html.fromHtml so that each appears on its own line; for
                                    // example, the names X and Y give "X<br/>Y".
                                    text = text + (TextUtils.isEmpty(text) ? "" : "<br/>") + item.getName();
                                }
                            }
                            unitView.setText(Html.fromHtml(text));
                            dialog.dismiss();
                            // The selection is stored only when the dialog is bound to
                            // tv_violations.
                            if (unitView.getId() == R.id.tv_violations) {
                                items_1013 = items;
                            }
                        }
                    });

                    //设置违法类型映射
                    mAdapter.setMaps(resultData);
                } else {
                    NToast.shortToast(MobileLawEnforcementActivity.this, result.getMessage());
                }

            } else if (requestId == CommConstants.NET_GET_SHIP_ILLEGAL) {
                ResultJson result = (ResultJson) object;

                if (result.getCode() == 0) {
                    //绑定数据
                    PageLaw pageData = (PageLaw) result.getData();
                    // Page 1 replaces the list; later pages are appended and the adapter's
                    // load-more state is marked complete.
                    if (pageNum == 1) {
                        mAdapter.setNewData(pageData.getRecords());
                    } else {
                        mAdapter.addData(pageData.getRecords());
                        //加载完成
                        mAdapter.loadMoreComplete();
                    }
                    //是否加载完所有数据
                    if (pageRow > pageData.getRecords().size()) {
                        mAdapter.loadMoreEnd();
                    }
                } else {
                    NToast.shortToast(MobileLawEnforcementActivity.this, result.getMessage());
                }
            } else if (requestId == CommConstants.NET_GET_SHIPS) {
                ResultListJson result = (ResultListJson) object;
                if (result.getCode() == 0) {
                    List<Ship> data = (List<Ship>) result.getData();
                    // When no ship matches, the current ship and owner text are cleared, so saving
                    // stays blocked until a later search succeeds.
                    if (data == null || data.size() == 0) {
                        ship = null;
                        tv_shipOwner.setText("");
                        NToast.shortToast(MobileLawEnforcementActivity.this, "未搜索到船名号为“" + edit_shipNo.getText().toString() + "”相关信息！");
                    } else {
                        // The first match is taken, its owner id is shown, and its history reloads
                        // from page 1.
                        ship = data.get(0);
                        tv_shipOwner.setText(ship.getOwnerUserId());
                        loadHistoryData(true);
                    }
                } else {
                    NToast.shortToast(MobileLawEnforcementActivity.this, result.getMessage());
                }
            }  else if (requestId == CommConstants.NET_ADD_SHIP_ILLEGAL) {
                ResultJson result = (ResultJson) object;

                if (result.getCode() == 0) {
                    // The record id and the image list are both read before the form is reset, so
                    // the upload step gets the images picked for this record.
                    String recordId = (String) result.getData();
                    List<String> uploadImgs = imageAdapter.getUploadImgs();

                    //清空数据包括，重新加载历史数据
                    cb_certificateInfo.setChecked(false);
                    rb_normal.setChecked(false);
                    rb_special.setChecked(false);
                    items_1013 = new ArrayList<>();
                    tv_violations.setText("");
                    edit_punishDesc.setText("");

                    loadHistoryData(true);

                    // The upload runs only when the reply has a non-empty record id and at least
                    // one image is queued; otherwise success is reported at once.
                    if (!TextUtils.isEmpty(recordId) && uploadImgs != null && uploadImgs.size() > 0) {
                        //1.上传图片
                        request((String) result.getData(), CommConstants.NET_UPLOAD_IMG_SHIP_ILLEGAL);
                    } else {
                        NToast.shortToast(MobileLawEnforcementActivity.this, "保存成功");
                    }
                } else {
                    NToast.shortToast(MobileLawEnforcementActivity.this, result.getMessage());
                }
            } else if (requestId == CommConstants.NET_UPLOAD_IMG_SHIP_ILLEGAL) {//执法图片提交到记录
                ResultJson result = (ResultJson) object;

                if (result.getCode() == 0) {

                    // After a successful upload, the grid is reset to a single placeholder. On
                    // failure the images stay, ready for another save.
                    ImgInfo item = new ImgInfo();
                    item.setAdd(true);
                    List<ImgInfo> imgInfos = new ArrayList<>();
                    imgInfos.add(item);
                    imageAdapter.setNewData(imgInfos);

                    NToast.shortToast(MobileLawEnforcementActivity.this, "保存成功");
                } else {
                    NToast.shortToast(MobileLawEnforcementActivity.this, result.getMessage());
                }
            }
        } catch (Exception e) {
            NToast.shortToast(MobileLawEnforcementActivity.this, e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_violations) {//违法内容
            // Passes the current selection so the dialog opens with those items checked.
            if (dialog_violations != null) {
                dialog_violations.show(items_1013);
            }
        } else if (v.getId() == R.id.btn_submit) {//提交数据
            saveData();
        } else if (v.getId() == R.id.img_search) {//搜索
            LoadDialog.show(this);
            // Unlike the text watcher, the search button always searches, even when the field
            // matches the current ship.
            mAdapter.setNewData(new ArrayList<>());
            request(CommConstants.NET_GET_SHIPS);
        } else if (v.getId() == R.id.img_position) {//定位
            showGPSContacts();
        } else if (v.getId() == R.id.btn_signature) {//电子签名
            // The count includes the placeholder, so 3 or more means two images are already
            // queued; photos and the signature share this limit of two.
            if (imageAdapter.getItemCount() >= 3) {
                NToast.shortToast(MobileLawEnforcementActivity.this, "现场图片与签名最多只能上传两张图片！");
            } else {
                startActivityForResult(new Intent(this, DateSignatureActivity.class), REQUEST_RESULT_SIGN);
            }
        }
    }

    private void saveData() {
        // Saving needs a ship from a successful search; the text in the field alone is not enough.
        if (ship == null) {
            NToast.shortToast(MobileLawEnforcementActivity.this, "请输入船名号！");
        } else {
            StringBuilder builder = new StringBuilder();
            // Builds the query suffix for AddShipIllegal, in which every value starts with "&".
            // Free-text values go through encodeParam.
            builder.append("&shipNo=").append(encodeParam(ship.getShipNo()));//船舶编号
            builder.append("&processingTime=" + encodeParam(tv_check_time.getText().toString()));//检查时间
            builder.append("&punishDesc=" + encodeParam(edit_punishDesc.getText().toString()));//处罚结果
            if (items_1013 != null && items_1013.size() > 0) {

                String violationIds = "";
                for (DataTypeItem item : items_1013) {
                    // Ids are joined with commas and appended unencoded; for example, the ids 3
                    // and 7 give "&illegalDesc=3,7".
                    violationIds = violationIds + (TextUtils.isEmpty(violationIds) ? "" : ",") + item.getId();
                }
                builder.append("&illegalDesc=" + violationIds);//违法内容
            }
            // lawType is 1 for immediate punishment and 2 for temporary suspension, and is left
            // out when neither button is checked.
            if (rb_normal.isChecked()) {//立即处罚 rb_normal 1 rb_special 暂时停航 2
                builder.append("&lawType=1");
            } else if (rb_special.isChecked()) {
                builder.append("&lawType=2");
            }
            // Only real text is sent; the hint shown when no fix was found is not part of getText.
            // An earlier fix's text stays and is submitted.
            if (!TextUtils.isEmpty(tv_position.getText().toString())) {
                builder.append("&illegallyPosition=" + encodeParam(tv_position.getText().toString()));//检查位置
            }
            // certificateInfo is always sent, as 1 or 0.
            builder.append("&certificateInfo=" + (cb_certificateInfo.isChecked() ? "1" : "0"));//船舶证书文件是否齐全：1 齐全 0 不齐全
            builder.append("&punishUserId=" + JiMiUserManager.getInstance().getCurrentUseUserId());

            LoadDialog.show(this);
            request(builder.toString(), CommConstants.NET_ADD_SHIP_ILLEGAL);
        }
    }

    private static String encodeParam(String value) {
        // Encodes as UTF-8, which every Java platform supports. If the exception were thrown
        // anyway, the parameter would be sent empty.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }


    @Override
    public void onLoadMoreRequested() {
        loadHistoryData(false);
    }

    /**
     * 加载列表数据
     */
    private void loadHistoryData(boolean isRefresh) {
        // A refresh restarts at page 1; load-more increments pageNum before the request reads it.
        if (isRefresh) {
            pageNum = 1;
        } else {
            pageNum++;
        }
        request(CommConstants.NET_GET_SHIP_ILLEGAL);
    }


    /***
     * 检查GPS并获取定位
     */
    public void showGPSContacts() {
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // 判断GPS模块是否开启，如果没有则开启
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // On API 23 and above, missing fine-location permission is requested with code 100;
            // onPermissionsGranted then calls getLocation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    EasyPermissions.requestPermissions(this, "GPS定位权限", 100, Manifest.permission.ACCESS_FINE_LOCATION);
                } else {
                    LoadDialog.show(this);
                    getLocation();
                }
            } else {
                LoadDialog.show(this);
                getLocation();
            }
        } else {
            NToast.shortToast(MobileLawEnforcementActivity.this, "系统检测到未开启GPS定位服务,请开启");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, PRIVATE_CODE);
        }
    }

    private static final int PRIVATE_CODE = 1315;//开启gps设置


    private void getLocation() {
        // Returns when neither fine nor coarse location is granted, which the framework requires
        // before reading last known locations.
        if (ActivityCompat.checkSelfPermission(MobileLawEnforcementActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(MobileLawEnforcementActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 没有定位权限
            return;
        }
        Location location = null;
        // Uses only cached fixes from enabled providers and keeps the one with the smallest
        // accuracy radius; for example, GPS at 5 m beats network at 30 m. location stays null if
        // no provider has a cached fix.
        List<String> providers = lm.getProviders(true);
        for (String provider : providers) {
            Location lastKnown = lm.getLastKnownLocation(provider);
            if (lastKnown == null) {
                continue;
            }
            if (location == null) {
                location = lastKnown;
            } else if (lastKnown.getAccuracy() < location.getAccuracy()) {
                location = lastKnown;
            }
        }

        updateLocation(location);

    }

    private void updateLocation(final Location location) {
        // Runs on the UI thread and dismisses the loading dialog. It writes the text as
        // "latitude,longitude", for example "30.5,114.3"; with no fix it sets only the hint.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadDialog.dismiss(MobileLawEnforcementActivity.this);
                if (location != null) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    tv_position.setText(latitude + "," + longitude);

                } else {
                    tv_position.setHint("未获取到定位信息");
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == 100) {
            getLocation();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == 100) {
            NToast.shortToast(MobileLawEnforcementActivity.this, "GPS定位权限被拒绝");
        }
    }

    private void showPhotoDialog() {
        // The same two-image limit as the signature button, counted the same way, including the
        // placeholder.
        if (imageAdapter.getItemCount() >= 3) {
            NToast.shortToast(MobileLawEnforcementActivity.this, "现场图片与签名最多只能上传两张图片！");
        } else {
            if (null == mPhotoDialog) {
                mPhotoDialog = new PhotoDialog(this, new PhotoDialog.OnCloseListener() {
                    @Override
                    public void onClick(PhotoDialog dialog, int type) {
                        // Dialog type 2 picks from the gallery and type 1 takes a photo; the Uri
                        // prepared for the camera is stored for onActivityResult.
                        if (type == 2) {
                            dialog.selectPhoto(REQUEST_RESULT_SELECT_PHOTO_SINGLE);
                        } else if (type == 1) {
                            MobileLawEnforcementActivity.this.imgUri = dialog.takePhoto(REQUEST_RESULT_TAKE_PHOTO);
                        }
                    }
                });
            }
            mPhotoDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // A Uri returned in data replaces the one prepared for the camera; otherwise the
            // prepared imgUri is read.
            if (requestCode == REQUEST_RESULT_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {//拍照
                if (data != null && data.getData() != null) {
                    this.imgUri = data.getData();
                }
                // The bitmap is saved through FileUtils into an ImgInfo and inserted just before
                // the placeholder.
                Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), this.imgUri);
                ImgInfo img = FileUtils.saveBitmap(MobileLawEnforcementActivity.this, "photo", bm);
                if (img != null) {
                    imageAdapter.addData(imageAdapter.getItemCount() - 1, img);
                }
            } else if (requestCode == REQUEST_RESULT_SELECT_PHOTO_SINGLE && resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (data != null && data.getData() != null) {
                        this.imgUri = data.getData();
                        Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), this.imgUri);
                        ImgInfo img = FileUtils.saveBitmap(MobileLawEnforcementActivity.this, "photo", bm);
                        if (img != null) {
                            imageAdapter.addData(imageAdapter.getItemCount() - 1, img);
                        }
                    }
                }
            } else if (requestCode == REQUEST_RESULT_SIGN && resultCode == 1124) {//电子签名图片
                if (data != null) {
                    ImgInfo img;
                    if (data != null && data.getStringExtra("DateSignatureBitmap") != null) {
                        Uri uri = Uri.fromFile(new File(data.getStringExtra("DateSignatureBitmap")));
                        Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                        img = FileUtils.saveBitmap(MobileLawEnforcementActivity.this, "photo", bm);
                        if (img != null) {
                            imageAdapter.addData(imageAdapter.getItemCount() - 1, img);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // A failure while loading or saving an image is only printed, and no image is added.
            e.printStackTrace();
        }

    }

}
