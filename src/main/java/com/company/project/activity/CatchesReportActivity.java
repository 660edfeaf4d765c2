/*
 * Runs the catch report screen. The user picks a ship, an optional fishing area and rows of catch
 * type plus weight, and submits them with the current time and a cached GPS position. A paged
 * history of earlier reports is shown below the form. onCreate starts four background jobs through
 * the base class cycle of request, then doInBackground, then onSuccess: the user's ships, two
 * base-data tables and the first history page. Each result builds a selection dialog, so that
 * dialog stays null and its click does nothing until the data arrives. Dialog picks come back
 * through the changeItem callbacks, which store the ship, area or row type in fields that saveData
 * reads.
 */
package com.company.project.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.adapter.CatchesReportAddAdapter;
import com.company.project.adapter.CatchesReportHistoryAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.model.Catches;
import com.company.project.model.DataTypeItem;
import com.company.project.model.FishCatchs;
import com.company.project.model.ShipItem;
import com.company.project.utils.DateUtils;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;
import com.company.project.view.SelectCatchesAreaDialog;
import com.company.project.view.SelectCatchesTypeDialog;
import com.company.project.view.SelectShipDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

public class CatchesReportActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks,
        SelectShipDialog.OnCloseListener, SelectCatchesTypeDialog.OnCloseListener,
        SelectCatchesAreaDialog.OnCloseListener, BaseQuickAdapter.OnItemChildClickListener {
    /**
     * Request code used when the system location settings screen is opened from showGPSContacts.
     */
    private static final int PRIVATE_CODE = 1315;
    private CatchesReportHistoryAdapter mAdapter;
    private CatchesReportAddAdapter addAdapter;
    private SelectShipDialog mSelectShipDialog;
    private SelectCatchesTypeDialog dialog_fishing_goods;
    private SelectCatchesAreaDialog mSelectCatchesAreaDialog;
    private RecyclerView rv_list;
    private RecyclerView rv_add;
    private TextView tv_position;
    private TextView tv_ship_name;
    private TextView tv_net_set_time;
    private TextView tv_area;
    private ShipItem ship;
    private DataTypeItem catchesArea;
    private LocationManager lm;
    /**
     * Index into addAdapter of the row whose type field was last tapped. It starts at -1, meaning
     * none, and changeItem bounds-checks it before use.
     */
    int updatePos = -1;
    /**
     * 1-based page index of the history list, set by loadData before each history request.
     */
    private int pageNum;
    /**
     * Page size of the history request, also used in onSuccess to detect the last page.
     */
    private int pageRow = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catches_report);
        this.initView();
        // Location lookup starts before the network requests and may show the loading dialog.
        // updateLocation dismisses that dialog.
        showGPSContacts();
        //请求获取船舶数据
        request(CommConstants.NET_GET_USER_SHIPS);
        //请求获取渔获物钓捕区域
        request("1016", CommConstants.NET_GET_BASE_DATA_1016);
        //请求获取渔获物类型和编号
        request("1008", CommConstants.NET_GET_BASE_DATA_1008);
        // Loads history page 1. The same call is repeated after each successful report.
        loadData(true);
    }

    private void initView() {
        this.setTitle("渔获物申报");
        tv_position = findViewById(R.id.tv_position);
        tv_ship_name = findViewById(R.id.tv_ship_name);
        tv_net_set_time = findViewById(R.id.tv_net_set_time);
        // The net-set time is fixed at screen open and sent unchanged as catchsDate by saveData.
        tv_net_set_time.setText(DateUtils.dateToStrLong(Calendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss"));
        tv_area = findViewById(R.id.tv_area);
        rv_list = findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new CatchesReportHistoryAdapter();
        rv_list.setAdapter(mAdapter);

        rv_add = findViewById(R.id.rv_add);
        rv_add.setLayoutManager(new LinearLayoutManager(this));
        addAdapter = new CatchesReportAddAdapter();
        rv_add.setAdapter(addAdapter);
        findViewById(R.id.ll_select_ship).setOnClickListener(this);
        findViewById(R.id.ll_area).setOnClickListener(this);
        findViewById(R.id.img_add).setOnClickListener(this);
        findViewById(R.id.img_reducing).setOnClickListener(this);
        findViewById(R.id.btn_report).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        addAdapter.setOnItemChildClickListener(this);
        // Scrolling to the end of rv_list asks for the next history page through loadData(false).
        mAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadData(false);
            }
        }, rv_list);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_select_ship) {
            //选择船舶
            if (mSelectShipDialog != null) mSelectShipDialog.show();
        } else if (v.getId() == R.id.img_add) {
            // A new row starts unchecked with an empty weight and no type, so saveData rejects it
            // until both are filled in.
            Catches catches = new Catches();
            catches.setCheck(false);
            catches.setWeight("");
            addAdapter.addData(catches);
        } else if (v.getId() == R.id.img_reducing) {
            // getSelects only decides whether any row is ticked. The actual removal goes by each
            // row's isCheck flag.
            List<Catches> selects = addAdapter.getSelects();
            if (selects != null && selects.size() > 0) {
                List<Catches> data = addAdapter.getData();
                if (data != null && data.size() > 0) {
                    // Walks backwards so that removing index i does not shift the rows still to be
                    // visited. For example, with rows 0 to 3 and rows 1 and 2 ticked, it removes 2
                    // and then 1, whereas a forward walk would skip the row that moved into index
                    // 1.
                    for (int i = data.size() - 1; i >= 0; i--) {
                        Catches cat = data.get(i);
                        if (cat.isCheck()) {
                            addAdapter.remove(i);
                        }
                    }
                }
            } else {
                NToast.shortToast(this, "请选择需要移除的项");
            }
        } else if (v.getId() == R.id.btn_report) {
            // This only guards against an empty list. Per-row type and weight checks happen in
            // saveData.
            int itemCount = addAdapter.getItemCount();
            if (itemCount > 0) {
                saveData();
            } else {
                NToast.shortToast(this, "至少上传一条捕获记录！");
            }
        } else if (v.getId() == R.id.btn_cancel) {
            finish();
        } else if (v.getId() == R.id.ll_area) {
            if (mSelectCatchesAreaDialog != null) mSelectCatchesAreaDialog.show();
        }
    }

    @Override
    public Object doInBackground(int what, String method) throws Exception {
        if (what == CommConstants.NET_GET_USER_SHIPS) {
            // Ships are looked up by the current user's phone number and parsed as a list of
            // ShipItem.
            String url = "LocationService/api.Servlet?method=GetNeighbors&type=1&keyword=" + JiMiUserManager.getInstance().getCurrentUser().getPhoneNo();
            return mRequestManager.getResultListSync(url, ShipItem.class);
        } else if (what == CommConstants.NET_GET_BASE_DATA_1016 || what == CommConstants.NET_GET_BASE_DATA_1008) {
            // For the base-data requests, method carries the table id passed to request in
            // onCreate.
            String url = "LocationService/api.Servlet?method=GetBasedatas&tableId=" + method;
            return mRequestManager.getResultSync(url, Map.class);
        } else if (what == CommConstants.NET_ADD_FISH_CATCHS) {
            String url = "LocationService/api.Servlet?method=AddFishCatchs";
            // Here method is the query string built by saveData, starting with "&", so it appends
            // directly to the base URL.
            return mRequestManager.getResultSync(url + method, Object.class);
        } else if (what == CommConstants.NET_GET_FISH_CATCHS) {
            // pageNum and pageRow are read at request time, so loadData must set pageNum before
            // calling request(NET_GET_FISH_CATCHS). pageRow is the fixed page size.
            String url = "LocationService/api.Servlet?method=GetFishCatchs&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId() + "&pageNum=" + pageNum + "&pageRow=" + pageRow;
            return mRequestManager.postResultListSync(url, "", FishCatchs.class);
        }
        return super.doInBackground(what, method);
    }

    @Override
    public void onSuccess(int what, Object result) {
        super.onSuccess(what, result);
        if (what == CommConstants.NET_GET_USER_SHIPS) {
            ResultListJson json = (ResultListJson) result;
            if (json.getCode() == 0) {
                // The dialog is built even when the list is empty, and it is given tv_ship_name to
                // display the choice.
                mSelectShipDialog = new SelectShipDialog(this, tv_ship_name, json.getData(), this);
                //默认选中第一条数据
                if (json.getData() != null && json.getData().size() > 0) {
                    // The first ship is preselected so that saveData can proceed without the user
                    // opening the dialog.
                    ship = (ShipItem) json.getData().get(0);
                    tv_ship_name.setText(ship.getShipNo());
                }
            } else {
                NToast.shortToast(this, json.getMessage());
            }
        } else if (what == CommConstants.NET_GET_BASE_DATA_1008 || what == CommConstants.NET_GET_BASE_DATA_1016) {
            ResultJson json = (ResultJson) result;
            if (json.getCode() == 0) {
                List<DataTypeItem> list = new ArrayList<>();
                // Each map entry becomes one item, with the key as id and the value as name.
                // Entries that are not Strings would throw ClassCastException, and item order
                // follows the map's iteration order.
                Map<String, Object> map = (Map<String, Object>) json.getData();
                if (map != null && map.size() > 0) {
                    Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = iterator.next();
                        String key = (String) entry.getKey();
                        String value = (String) entry.getValue();
                        DataTypeItem item = new DataTypeItem();
                        item.setName(value);
                        item.setId(key);
                        list.add(item);
                    }
                }
                // Both tables are parsed the same way and differ only in which dialog is built. A
                // repeated response replaces the earlier dialog.
                if (what == CommConstants.NET_GET_BASE_DATA_1008) {
                    dialog_fishing_goods = new SelectCatchesTypeDialog(this, list, this);
                } else if (what == CommConstants.NET_GET_BASE_DATA_1016) {
                    mSelectCatchesAreaDialog = new SelectCatchesAreaDialog(this, tv_area, list, this);
                }
            } else {
                NToast.shortToast(this, json.getMessage());
            }
        } else if (what == CommConstants.NET_ADD_FISH_CATCHS) {
            ResultJson json = (ResultJson) result;
            if (json.getCode() == 0) {
                // After a successful report, history reloads from page 1 and the input rows are
                // cleared. The ship, area, time and position stay as they were.
                loadData(true);
                addAdapter.setNewData(new ArrayList<Catches>());
                NToast.shortToast(this, "申报成功");
            } else {
                NToast.shortToast(this, json.getMessage());
            }
        } else if (what == CommConstants.NET_GET_FISH_CATCHS) {
            ResultListJson json = (ResultListJson) result;
            if (json.getCode() == 0) {
                // Page 1 replaces the list, later pages are appended. A page shorter than pageRow
                // is the last one and ends load-more.
                if (pageNum == 1) mAdapter.setNewData(json.getData());
                else mAdapter.addData(json.getData());
                // For example, with pageRow 10: a page of 7 rows ends load-more at once. A total
                // of exactly 20 rows gives two full pages and then a third request that returns 0
                // rows, and that request ends it.
                if (pageRow > json.getData().size()) mAdapter.loadMoreEnd();
                else mAdapter.loadMoreComplete();
            } else {
                NToast.shortToast(this, json.getMessage());
                // A failed page also ends load-more, so the footer does not keep waiting.
                mAdapter.loadMoreEnd();
            }
        }
    }

    /**
     * A fresh load resets to page 1, and a load-more advances pageNum before the request is sent.
     */
    private void loadData(boolean isFresh) {
        if (isFresh) {
            pageNum = 1;
        } else {
            ++pageNum;
        }
        request(CommConstants.NET_GET_FISH_CATCHS);
    }

    /**
     * Builds the query string for the report, which doInBackground appends to the AddFishCatchs
     * URL. It returns early with a toast when no ship is set or when a row is incomplete.
     */
    private void saveData() {
        if (ship == null) {
            NToast.shortToast(this, "请选择需要申报的船舶");
            return;
        }
        String userId = JiMiUserManager.getInstance().getCurrentUseUserId();
        String url = "&userId=" + userId;
        url += "&shipNo=" + ship.getShipNo();
        url += "&catchsDate=" + tv_net_set_time.getText().toString();
        // This is "lat,lng" when a fix was found. Otherwise updateLocation only set a hint, so the
        // text, and therefore catchsPlace, is empty.
        url += "&catchsPlace=" + tv_position.getText().toString();
        // The area is optional and is added only after a pick in the area dialog.
        if (catchesArea != null) {
            url += "&jobRegions=" + catchesArea.getId();
        }
        String catchesList = "";
        List<Catches> data = addAdapter.getData();
        if (data != null && data.size() > 0) {
            // The first incomplete row stops the whole report, and the toast names it by its
            // 1-based row number.
            for (int i = 0, len = data.size(); i < len; i++) {
                Catches cat = data.get(i);
                if (TextUtils.isEmpty(cat.getTypeCode())) {
                    NToast.shortToast(this, "请选择第" + (i + 1) + "行的渔获类型！");
                    return;
                }
                if (TextUtils.isEmpty(cat.getWeight())) {
                    NToast.shortToast(this, "请输入第" + (i + 1) + "行" + cat.getTypeName() + "的渔获重量！");
                    return;
                }
                // Rows are joined as "code,weight" separated by ";". For example, rows (A, 12) and
                // (B, 3.5) give "A,12;B,3.5".
                catchesList += (TextUtils.isEmpty(catchesList) ? "" : ";") + (cat.getTypeCode() + "," + cat.getWeight());
            }
        }
        // catchsList is left out when it is empty.
        if (!TextUtils.isEmpty(catchesList)) url += "&catchsList=" + catchesList;
        LoadDialog.dismiss(this);
        request(url, CommConstants.NET_ADD_FISH_CATCHS);
    }

    /**
     * 开启定位,获取地理位置信息(经纬度)
     */
    public void showGPSContacts() {
        // Three paths are possible. With GPS off, the user is sent to the settings screen and no
        // location is read. On API 23 and above without the permission, a runtime request with
        // code 100 is made and its result arrives through the EasyPermissions callbacks. Otherwise
        // the loading dialog is shown and cached locations are read.
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    LoadDialog.show(this);
                    getLocation();
                } else {
                    EasyPermissions.requestPermissions(this, "GPS定位权限", 100, Manifest.permission.ACCESS_FINE_LOCATION);
                }
            } else {
                LoadDialog.show(this);
                getLocation();
            }
        } else {
            NToast.shortToast(this, "系统检测到未开启GPS定位服务,请开启");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, PRIVATE_CODE);
        }
    }

    /**
     * 获取最后已知的位置，用于获取经纬度
     */
    private void getLocation() {
        //没有定位权限时直接返回
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        //获取所有可用的位置提供器
        List<String> providers = lm.getProviders(true);
        //保存最好的定位信息
        Location bestLocation = null;
        // Only cached fixes are read and no updates are requested. The fix with the smallest
        // accuracy radius wins: for example, 8 m from gps beats 30 m from network.
        for (String provider : providers) {
            //获得最后一次变化的位置
            Location l = lm.getLastKnownLocation(provider);
            // 保留不为空且精度最高的位置
            if (l != null && (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy())) {
                bestLocation = l;
            }
        }
        // Passes null when no enabled provider has a cached fix.
        this.updateLocation(bestLocation);
    }

    /**
     * 把获取的最新地理信息展示出来
     */
    private void updateLocation(final Location location) {
        // The UI is updated on the main thread, and the loading dialog is dismissed in both
        // branches.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadDialog.dismiss(CatchesReportActivity.this);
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
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Code 100 matches the request made in showGPSContacts. This path reads the location
        // without showing the loading dialog.
        if (requestCode == 100) getLocation();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == 100) NToast.shortToast(this, "GPS定位权限被拒绝");
    }

    @Override
    public void changeItem(SelectShipDialog mDialog, ShipItem item,TextView tv_title) {
        // Replaces the ship that saveData sends as shipNo.
        ship = item;
        tv_ship_name.setText(item.getShipNo());
        mDialog.dismiss();
    }

    @Override
    public void changeItem(SelectCatchesTypeDialog mDialog, DataTypeItem item) {
        // The bounds check ignores a pick when no type field has been tapped or when the stored
        // index is past the current row count.
        if (updatePos >= 0 && updatePos < addAdapter.getItemCount()) {
            Catches catches = addAdapter.getItem(updatePos);
            catches.setTypeName(item.getName());
            catches.setTypeCode(item.getId());
            addAdapter.notifyDataSetChanged();
        }
        mDialog.dismiss();
    }

    @Override
    public void changeItem(SelectCatchesAreaDialog mDialog, DataTypeItem item,TextView tv_title) {
        // tv_title is the view given to the area dialog, tv_area. catchesArea is what saveData
        // sends as jobRegions.
        catchesArea = item;
        tv_title.setText(item.getName());
        mDialog.dismiss();
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Clicks from the history adapter are ignored. Only rows in the add list react.
        if (adapter instanceof CatchesReportAddAdapter) {
            if (view.getId() == R.id.ll_check || view.getId() == R.id.cb_check) {
                Catches catches = addAdapter.getItem(position);
                // Toggles the flag that the remove button reads.
                catches.setCheck(!catches.isCheck());
                adapter.notifyDataSetChanged();
            } else if (view.getId() == R.id.tv_type) {
                // Remembers the row before opening the dialog so that changeItem knows which row
                // to update. If the types have not loaded yet, the tap only records the position.
                updatePos = position;
                if (dialog_fishing_goods != null) dialog_fishing_goods.show();
            }
        }
    }
}
