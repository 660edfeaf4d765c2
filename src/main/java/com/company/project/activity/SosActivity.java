/*
 * Lets the user raise or cancel a manual SOS for a device. It uses a Bluetooth link when
 * StartBlueToothManager reports one at creation, and HTTP requests when a device arrives in the
 * intent. onCreate fixes the mode, fills the emergency-type grid, and then either registers for
 * Bluetooth frames and shows signal, satellite, battery and card data, or asks the server for the
 * device's current SOS records. The shared isSendSos flag is set by Bluetooth replies in receive
 * and by server results in onSuccess, and it decides whether a long press sends or cancels and
 * whether the +/- buttons respond. Location checks run last and fill the longitude and latitude
 * labels from the most accurate last known fix.
 */
package com.company.project.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.clj.fastble.utils.HexUtil;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.adapter.EmergencyTypeAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.global.StartBlueToothManager;
import com.company.project.model.EmergencyType;
import com.company.project.model.jimimodel.Device;
import com.company.project.utils.ByteHexStrUtils;
import com.company.project.utils.CmdUtils;
import com.company.project.view.BatteryView;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;
import com.company.project.view.SignalView;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class SosActivity extends BaseActivity implements View.OnClickListener, StartBlueToothManager.ReceiveCallBack, EasyPermissions.PermissionCallbacks, View.OnLongClickListener, BaseQuickAdapter.OnItemClickListener {
    /**
     * Request code passed to startActivityForResult when the location settings screen is opened
     * because GPS is off.
     */
    private static final int PRIVATE_CODE = 1315;
    private LinearLayout jiaContainer, jianContainer;
    private EditText editNum;
    private ImageView imgSos;
    private TextView textJingDu, textWeiDu, textCardNum;
    private BatteryView batteryView;
    private LinearLayout connectedContainer;
    private SignalView signalXinHao, signalBoSu;
    //是否发送求救信号
    private boolean isSendSos = false;
    /**
     * Six values, each 0-15, unpacked from bytes 5-7 of a status frame in receive and drawn as
     * bars by signalBoSu.
     */
    private int[] weixingNumArray;
    /**
     * Signal level, scaled to 0-5 in receive only in the device-name branch; in the other branch
     * it keeps its previous value, initially 0.
     */
    private int xinhaoQiangDu;
    /**
     * Raw battery percentage from a status frame, drawn only when the manager has no device info.
     */
    private int dianliang;
    /**
     * Set once in onCreate and not updated afterwards, so the Bluetooth or network mode stays
     * fixed for the life of this screen.
     */
    private boolean connectBlue;
    private LocationManager lm;
    private EmergencyTypeAdapter mAdapter;
    private RecyclerView rv_emergency_type;
    /**
     * Device from the "DEVICE" intent extra; may be null, in which case Bluetooth mode just skips
     * the network requests.
     */
    private Device selectDevice;

    /**
     * Parallel to x10_names: getX10List pairs entry i of each. Codes are parsed with
     * Byte.parseByte in sendOrCancelSos, so they must be decimal numbers in -128..127.
     */
    String[] x10_codes = new String[]{"1", "2", "3", "4", "5", "6"};
    String[] x10_names = new String[]{
            "",
            "",
            "",
            "",
            "",
            ""
    };

    /**
     * Parallel to x12_names, with the same pairing and byte-range rule as x10_codes.
     */
    String[] x12_codes = new String[]{"1", "2", "3", "4", "5", "6", "7", "8"};
    String[] x12_names = new String[]{
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos);

        // May be null; the branches below handle that differently in each mode.
        selectDevice = (Device) getIntent().getSerializableExtra("DEVICE");

        // Must run before the mode branches, which use mAdapter and the signal, battery and text
        // views it binds.
        initView();

        if (StartBlueToothManager.getInstance().mCurrentBleDevice != null && StartBlueToothManager.getInstance().mDeviceConnected) {
            //当前连接了蓝牙
            connectBlue = true;
        } else {
            connectBlue = false;
        }

        if (connectBlue) {
            findViewById(R.id.ll_sos_type).setVisibility(View.VISIBLE);
            findViewById(R.id.v_sos_1).setVisibility(View.VISIBLE);
            findViewById(R.id.v_sos_2).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_sos_num).setVisibility(View.VISIBLE);
            // The device name prefix picks both the title and which emergency type list fills the
            // grid.
            if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo() != null && StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getDeviceName().startsWith("")) {
                setTitle("");
                mAdapter.setNewData(getX10List());
            } else {
                setTitle("");
                mAdapter.setNewData(getX12List());
            }
            // Registers this activity so incoming frames reach receive; this happens before the
            // bytes are sent below.
            StartBlueToothManager.getInstance().setReceiveCallBackListener(this);
            if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo() != null) {
                signalXinHao.setSignalIntensity(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getGSM());
                // BatteryView takes a fraction, so the percentage is divided by 100 and a full 100
                // is drawn as 0.99; for example 57 gives 0.57.
                if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getShengYuDianLiang() == 100) {
                    //电量0-1.00
                    batteryView.setPower(Float.valueOf("0.99"));
                } else {
                    batteryView.setPower(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getShengYuDianLiang() / 100f);
                }
                signalBoSu.setIncrease(false);
                // Six bars, one for each four-bit group unpacked in receive.
                signalBoSu.setTotalNum(6);
                signalBoSu.setNumArray(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getWeixingNumArray());
                signalBoSu.invalidate();
            }
            connectedContainer.setVisibility(View.VISIBLE);
            if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo() != null) {
                textCardNum.setText("" + StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getUserCardNum());
            }
            byte[] data = new byte[]{};
            StartBlueToothManager.getInstance().sendBytes(data);
        } else {
            findViewById(R.id.ll_sos_type).setVisibility(View.GONE);
            findViewById(R.id.v_sos_1).setVisibility(View.GONE);
            findViewById(R.id.v_sos_2).setVisibility(View.GONE);
            findViewById(R.id.ll_sos_num).setVisibility(View.GONE);
            setTitle("");
            mAdapter.setNewData(getX10List());
            connectedContainer.setVisibility(View.GONE);
            // With no Bluetooth link and no device there is nothing to query, so the screen closes
            // and returns before showGPSContacts, and no location prompt appears.
            if (selectDevice == null) {
                onBackPressed();
                NToast.shortToast(this, "无链接设备，请选择设备后重试！");
                return;
            }
            // Asks the server for SOS records of this device; onSuccess sets isSendSos and the
            // icon from whether any come back.
            request(selectDevice.getDeviceId(), CommConstants.NET_GET_SOS);
        }

        // Resets the highlighted type; after this only onItemClick sets the selection that
        // sendOrCancelSos reads.
        mAdapter.setSelectId("");

        showGPSContacts();
    }

    /**
     * Checks only the GPS provider. If it is off, the settings screen opens. On API 23+ the
     * fine-location permission is requested with code 100, which onPermissionsGranted and
     * onPermissionsDenied match; older versions read the location directly.
     */
    public void showGPSContacts() {
        //检查gps是否开启
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean ok = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (ok) {//开了定位服务
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    //有定位权限
                    //定位操作
                    getLocation();
                } else {
                    //EasyPermissions相关方法
                    EasyPermissions.requestPermissions(this, "", 100, Manifest.permission.ACCESS_FINE_LOCATION);
                }
            } else {//小于23
                //定位操作
                getLocation();
            }
        } else {
            NToast.shortToast(this, "系统检测到未开启GPS定位服务,请开启");
            //未开启定位服务
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, PRIVATE_CODE);

        }
    }

    /**
     * Returns without updating anything unless fine or coarse location is granted. It then reads
     * the last known fix of every enabled provider and keeps the one with the smallest accuracy
     * radius. For example, gps at 20 m beats network at 500 m. If every provider returns null, the
     * labels stay unchanged.
     */
    private void getLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }
        List<String> providers = lm.getProviders(true);
        Location location = null;
        for (String provider : providers) {
            Location l = lm.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // 取精度最高的最后已知位置
            if (location == null || l.getAccuracy() < location.getAccuracy()) {
                location = l;
            }
        }
        updateLocation(location);
    }

    private void updateLocation(Location location) {
        // Posts the label update to the UI thread, so the method may be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (location != null) {
                    double lat = location.getLatitude();
                    double lng = location.getLongitude();
                    // The jingdu label shows longitude and the weidu label shows latitude.
                    textJingDu.setText("" + lng);
                    textWeiDu.setText("" + lat);
                }
            }
        });
    }

    private void initView() {
        jiaContainer = (LinearLayout) findViewById(R.id.jia_container);
        jianContainer = (LinearLayout) findViewById(R.id.jian_container);
        editNum = (EditText) findViewById(R.id.edit_person_num);
        imgSos = (ImageView) findViewById(R.id.img_sos);
        textJingDu = (TextView) findViewById(R.id.text_jingdu);
        textWeiDu = (TextView) findViewById(R.id.text_weidu);
        connectedContainer = (LinearLayout) findViewById(R.id.connected_container);
        textCardNum = (TextView) findViewById(R.id.text_card_num);
        signalBoSu = (SignalView) findViewById(R.id.signal_bo_su);
        signalXinHao = (SignalView) findViewById(R.id.signal_xin_hao);
        batteryView = (BatteryView) findViewById(R.id.battery_view);


        jiaContainer.setOnClickListener(this);
        jianContainer.setOnClickListener(this);
        imgSos.setOnLongClickListener(this);
        signalBoSu.setSelectedColor(getResources().getColor(R.color.white));
        signalBoSu.setmDefaultColor(getResources().getColor(R.color.white));
        signalXinHao.setSelectedColor(getResources().getColor(R.color.white));
        batteryView.setDrawColor(getResources().getColor(R.color.white));


        rv_emergency_type = (RecyclerView) findViewById(R.id.rv_emergency_type);
        // The emergency types are laid out four per row.
        rv_emergency_type.setLayoutManager(new GridLayoutManager(this, 4));
        mAdapter = new EmergencyTypeAdapter();
        rv_emergency_type.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Any exception from reading the item at this position is swallowed, and nothing is
        // redrawn.
        try {
            EmergencyType item = mAdapter.getItem(position);
            mAdapter.setSelectId(item.getCode());
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        // While an SOS is active the +/- containers do nothing, so the person count cannot change
        // mid-alert; clicks on the SOS image itself skip this guard.
        if (imgSos.getId() != v.getId()) {
            if (isSendSos) {
                return;
            }
        }
        try {
            switch (v.getId()) {
                case R.id.jia_container:
                    // Text that is not a number throws NumberFormatException, which is caught
                    // below. There is no upper bound here: "5" becomes "6", and the limit of 100
                    // is enforced only in onLongClick.
                    editNum.setText((Integer.parseInt(editNum.getText().toString()) + 1) + "");
                    break;
                case R.id.jian_container:
                    int num = Integer.parseInt(editNum.getText().toString());
                    // Floors at zero: "3" becomes "2" and "0" stays "0".
                    num = num > 0 ? num - 1 : 0;
                    editNum.setText(num + "");
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void receive(byte[] bytes) {
        // Bytes 1 and 2 select the frame kind, so a frame needs at least 3 bytes; the status
        // branch reads up to index 12 and so needs 13.
        String qiuJiuData = ByteHexStrUtils.getStringForBytes(new byte[]{bytes[1], bytes[2]});
        if ("".equals(qiuJiuData)) {
            // The flag is set here on the calling thread, while the dialog, toast and icon changes
            // are posted to the UI thread.
            isSendSos = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadDialog.dismiss(SosActivity.this);
                    NToast.shortToast(SosActivity.this, "求救信息已发出");
                    imgSos.setImageResource(R.mipmap.quxiao);
                }
            });
        } else if ("".equals(qiuJiuData)) {
            isSendSos = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadDialog.dismiss(SosActivity.this);
                    NToast.shortToast(SosActivity.this, "求救信息已取消");
                    imgSos.setImageResource(R.mipmap.kaiqi);
                }
            });
        } else if ("".equals(qiuJiuData)) {
            weixingNumArray = new int[6];
            // Bytes 5-7 are read as one 24-bit number, written in binary, left-padded to 24 digits
            // and cut into six 4-bit groups. For example, 0x12 0x34 0x56 gives 0x123456 =
            // 000100100011010001010110, which yields 1, 2, 3, 4, 5, 6.
            String temp = Long.toString(Long.parseLong(HexUtil.formatHexString(new byte[]{bytes[5], bytes[6], bytes[7]}), 16), 2);
            int preNum = 24 - temp.length();
            for (int i = 0; i < preNum; i++) {
                temp = "0" + temp;
            }
            // The "0000" prefix leaves the parsed value unchanged, so each entry is 0-15.
            weixingNumArray[0] = Integer.valueOf("0000" + temp.substring(0, 4), 2);
            weixingNumArray[1] = Integer.valueOf("0000" + temp.substring(4, 8), 2);
            weixingNumArray[2] = Integer.valueOf("0000" + temp.substring(8, 12), 2);
            weixingNumArray[3] = Integer.valueOf("0000" + temp.substring(12, 16), 2);
            weixingNumArray[4] = Integer.valueOf("0000" + temp.substring(16, 20), 2);
            weixingNumArray[5] = Integer.valueOf("0000" + temp.substring(20, 24), 2);

            // In this name branch byte 8 is signal and byte 9 is battery; in the other branch byte
            // 8 is battery and the signal is not read.
            if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getDeviceName().startsWith("")) {
                xinhaoQiangDu = bytes[8] & 0xff;
                // A reading of 99 counts as 0, readings 0-31 are divided by 5, and anything above
                // 5 is capped. So 23 gives 4, 31 gives 6 and then 5, and 40 skips the division and
                // is capped to 5.
                if (xinhaoQiangDu == 99) {
                    xinhaoQiangDu = 0;
                }
                if (xinhaoQiangDu >= 0 && xinhaoQiangDu <= 31) {
                    xinhaoQiangDu = xinhaoQiangDu / 5;
                }
                if (xinhaoQiangDu > 5) {
                    xinhaoQiangDu = 5;
                }
                dianliang = bytes[9] & 0xff;
            } else {
                dianliang = bytes[8] & 0xff;
            }
            signalXinHao.setSignalIntensity(xinhaoQiangDu);

            // Byte 12 gives the working state: 1 or 2 marks an active SOS, 0 an inactive one, and
            // any other value leaves the flag and icon as they were.
            final int shebeiGongZuoState = bytes[12] & 0xff;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (shebeiGongZuoState == 1 || shebeiGongZuoState == 2) {
                        isSendSos = true;
                        imgSos.setImageResource(R.mipmap.quxiao);
                    } else if (shebeiGongZuoState == 0) { //无执法
                        isSendSos = false;
                        imgSos.setImageResource(R.mipmap.kaiqi);
                    }

                    signalBoSu.setIncrease(false);
                    signalBoSu.setTotalNum(6);
                    signalBoSu.setNumArray(weixingNumArray);
                    signalXinHao.setSignalIntensity(xinhaoQiangDu);
                    signalBoSu.invalidate();
                    signalXinHao.invalidate();
                    // The percentage in the manager's device info takes priority; the byte parsed
                    // from this frame is used only when that info is null.
                    if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo() != null) {
                        if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getShengYuDianLiang() == 100) {
                            //电量0-1.00
                            batteryView.setPower(Float.valueOf("0.99"));
                        } else {
                            batteryView.setPower(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getShengYuDianLiang() / 100f);
                        }
                    } else {
                        if (dianliang == 100) {
                            //电量0-1.00
                            batteryView.setPower(Float.valueOf("0.99"));
                        } else {
                            batteryView.setPower(dianliang / 100f);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Code 100 is the one used in showGPSContacts, so a grant resumes the location lookup.
        if (requestCode == 100) {
            getLocation();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Without location permission the screen closes.
        if (requestCode == 100) {
            NToast.shortToast(this, "");
            finish();
        }
    }

    @Override
    public Object doInBackground(int what, String param) throws Exception {
        if (what == CommConstants.NET_GET_SOS) {
            return mRequestManager.getResultListSync("/LocationService/api.Servlet?method=GetSOSes&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId()
                    + "&keyWord=" + param, Object.class);
        }

        if (what == CommConstants.NET_ADD_SOS) {
            return mRequestManager.getResultSync("/LocationService/api.Servlet?method=AddSos&deviceId=" + param, Object.class);
        }

        if (what == CommConstants.NET_CANCEL_SOS) {
            return mRequestManager.getResultSync("/LocationService/api.Servlet?method=AcceptSOSes&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId()
                    + "&deviceId=" + param + "", Object.class);
        }
        return super.doInBackground(what, param);
    }

    @Override
    public void onSuccess(int what, Object result) {
        // The base class handles the result first; the casts below assume GetSOSes yields a
        // ResultListJson and the other two a ResultJson.
        super.onSuccess(what, result);
        if (what == CommConstants.NET_GET_SOS) {
            ResultListJson resultJson = (ResultListJson) result;
            // Code 0 means success; a non-empty record list is taken to mean an SOS is active for
            // the device.
            if (resultJson.getCode() == 0) {
                //获取信息成功
                if (resultJson.getData() != null && resultJson.getData().size() > 0) {
                    isSendSos = true;
                    imgSos.setImageResource(R.mipmap.quxiao);
                } else {
                    isSendSos = false;
                    imgSos.setImageResource(R.mipmap.kaiqi);
                }
            } else {
                //获取信息失败
                NToast.shortToast(this, "");
            }
        } else if (what == CommConstants.NET_ADD_SOS) {
            //获取信息成功
            if (((ResultJson) result).getCode() == 0) {
                isSendSos = true;
                imgSos.setImageResource(R.mipmap.quxiao);
            } else {
                //获取信息失败
                NToast.shortToast(this, "");
            }
        } else if (what == CommConstants.NET_CANCEL_SOS) {
            //获取信息成功
            if (((ResultJson) result).getCode() == 0) {
                isSendSos = false;
                imgSos.setImageResource(R.mipmap.kaiqi);
            } else {
                //获取信息失败
                NToast.shortToast(this, "");
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (!isSendSos) {
            int persons;
            try {
                persons = Integer.parseInt(editNum.getText().toString());
            } catch (NumberFormatException e) {
                return false;
            }
            if (persons > 100) {
                NToast.shortToast(this, "人数设置不能大于100");
            } else {
                sendOrCancelSos(true, selectDevice);
            }
        } else {
            sendOrCancelSos(false, selectDevice);
        }
        return false;
    }

    /**
     * 发送手动求救或者取消手动求救
     *
     * @param send
     * @param device
     */
    public void sendOrCancelSos(boolean send, Device device) {
        // A selected emergency type is required only in Bluetooth mode; the network request sends
        // just the device id.
        if (send) {
            String typeId = "";
            if (connectBlue) {
                typeId = mAdapter.getSelectId();
                if (TextUtils.isEmpty(typeId)) {
                    NToast.shortToast(this, "");
                    return;
                }
            }
            LoadDialog.show(this, "");
            if (connectBlue) {
                // Byte.parseByte accepts only -128..127 in decimal; the limit of 100 checked in
                // onLongClick keeps an ordinary count within that range.
                byte type_id = Byte.parseByte(typeId, 10);
                byte num = Byte.parseByte(editNum.getText().toString(), 10);
                // The frame is '$', 'A', '5', 0x07, the type, the count, and then the XOR of those
                // six bytes from CmdUtils.getXor as the last byte. 0x07 equals the frame's total
                // length of seven bytes.
                byte[] data = new byte[]{'$', 'A', '5', (byte) 0x07, type_id, num, CmdUtils.getXor(new byte[]{'$', 'A', '5', (byte) 0x07, type_id, num})};
                StartBlueToothManager.getInstance().sendBytes(data);
            }
            // With both a Bluetooth link and a device, the SOS goes out on both channels, and each
            // reply updates isSendSos on its own.
            if (device != null) {
                request(device.getDeviceId(), CommConstants.NET_ADD_SOS);
            }
        } else {
            // The loading dialog is dismissed in receive when a cancel frame arrives.
            LoadDialog.show(this, "");
            if (connectBlue) {
                byte[] data = new byte[]{};
                StartBlueToothManager.getInstance().sendBytes(data);
            }
            if (device != null) {
                request(device.getDeviceId(), CommConstants.NET_CANCEL_SOS);
            }
        }
    }

    /**
     * Builds the type list by index, so x10_names must be at least as long as x10_codes.
     */
    private List<EmergencyType> getX10List() {
        List<EmergencyType> list = new ArrayList<>();
        for (int i = 0; i < x10_codes.length; i++) {
            EmergencyType e = new EmergencyType();
            e.setCode(x10_codes[i]);
            e.setName(x10_names[i]);
            list.add(e);
        }
        return list;
    }

    /**
     * Same pairing as getX10List, over the eight x12 entries.
     */
    private List<EmergencyType> getX12List() {
        List<EmergencyType> list = new ArrayList<>();
        for (int i = 0; i < x12_codes.length; i++) {
            EmergencyType e = new EmergencyType();
            e.setCode(x12_codes[i]);
            e.setName(x12_names[i]);
            list.add(e);
        }
        return list;
    }
}
