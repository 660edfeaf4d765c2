/*
 * Shows an SOS screen for a Bluetooth-connected device and keeps it in step with the frames that
 * device sends back. onCreate picks one of two emergency-type panels by the connected device's
 * name and fills the signal, satellite and battery views from the stored device info. It then
 * reads the most precise last-known location, registers this activity as the StartBlueToothManager
 * receive callback and sends a fixed five-byte frame. In receive, B5 and B6 frames toggle
 * isSendSos and the SOS image, and B0 frames refresh the satellite, signal and battery views. Taps
 * choose an emergency type into selectedType or change a person count, and are ignored while
 * isSendSos is true.
 */
package com.company.project.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.clj.fastble.utils.HexUtil;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.StartBlueToothManager;
import com.company.project.utils.ByteHexStrUtils;
import com.company.project.view.BatteryView;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;
import com.company.project.view.SignalView;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity is its own click, long-click, Bluetooth receive and permission callback, so each of
 * those events is handled by a method of this class.
 */
public class SosActivityOld extends BaseActivity implements View.OnClickListener, StartBlueToothManager.ReceiveCallBack, EasyPermissions.PermissionCallbacks, View.OnLongClickListener {
    private LinearLayout jiaContainer;
    private LinearLayout jianContainer;
    private EditText editNum;
    private ImageView imgSos;

    private TextView textJingDu;
    private TextView textWeiDu;

    private LinearLayout connectedContainer;
    private TextView textCardNum;
    private SignalView signalBoSu;
    private SignalView signalXinHao;
    private BatteryView batteryView;
    private TextView textChengChuan;
    private TextView textLuoShi;
    private TextView textZhuangChuan;
    private TextView textGeQian;
    private TextView textPaoMao;
    private TextView textQiTa;
    private LinearLayout x10Container;
    private LinearLayout x12Container;
    private TextView textZhuiluo;
    private TextView textLuoShiX12;
    private TextView textHuapo;
    private TextView textJiBing;
    private TextView textGaoFan;
    private TextView textShiWen;
    private TextView textNiShui;
    private TextView textQitaX12;

    private Drawable normalDrawale;
    private Drawable slectedDrawable;
    /**
     * Stays 0 until a type is tapped. The two panels share values 1 to 6, and only the non-X10
     * panel produces 7 and 8.
     */
    private int selectedType = 0;

    private  int normalTextColor;
    private int selectedColor;

    /**
     * Six 4-bit counts unpacked from bytes 5 to 7 of each B0 frame, so every entry is in the range
     * 0 to 15.
     */
    private int[] weixingNumArray;
    /**
     * Set only for X10 devices and mapped to 0 to 5. For other devices it keeps its previous
     * value, which starts at 0.
     */
    private int xinhaoQiangDu;
    /**
     * Raw battery byte from the latest B0 frame. It is shown only when no cached device info
     * exists.
     */
    private int dianliang;

    private LocationManager lm;
    /**
     * Request code passed with the location-settings screen that opens when GPS is off.
     */
    private static final int PRIVATE_CODE = 1315;//开启GPS权限

    /**
     * True from a B5 frame, or a B0 device state of 1 or 2, until a B6 frame or a state of 0.
     * While it is true, onClick drops every view except imgSos.
     */
    private boolean isSendSos = false;

    private RecyclerView rv_emergency_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sos_old);
        initView();
        // With no device info the non-X10 panel is shown. A name starting with X10 shows the X10
        // panel, and any other name shows the non-X10 panel. The title is the same in all three
        // cases.
        if(StartBlueToothManager.getInstance().getBlueToothDeviceInfo() == null){
            setTitle("一键SOS");
            x12Container.setVisibility(View.VISIBLE);
            x10Container.setVisibility(View.GONE);
        }else if(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getDeviceName().startsWith("X10")){
            setTitle("一键SOS");
            x10Container.setVisibility(View.VISIBLE);
            x12Container.setVisibility(View.GONE);
        }else{
            setTitle("一键SOS");
            x12Container.setVisibility(View.VISIBLE);
            x10Container.setVisibility(View.GONE);
        }
        // These drawables and colors must be loaded before setNormal runs below, because setNormal
        // applies them to every type view.
        normalDrawale = getResources().getDrawable(R.drawable.sos_normal_bg);
        slectedDrawable = getResources().getDrawable(R.drawable.sos_bg_selected);
        normalTextColor = getResources().getColor(R.color.text_home_normal);
        selectedColor =getResources().getColor(R.color.white);

        // Registered before the frame is sent below, so the device's reply reaches receive.
        StartBlueToothManager.getInstance().setReceiveCallBackListener(this);

        if(StartBlueToothManager.getInstance().getBlueToothDeviceInfo() != null){
            signalXinHao.setSignalIntensity(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getXinDao());
            // 100 is shown as 0.99; other levels are a fraction of 100.
            if(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getShengYuDianLiang() == 100){
                batteryView.setPower(Float.valueOf("0.99"));
            }else{
                batteryView.setPower(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getShengYuDianLiang() / 100f);
            }
            // Six bars whose colors, set in initView, come from the cached satellite counts until
            // the first B0 frame replaces them.
            signalBoSu.setIncrease(false);
            signalBoSu.setTotalNum(6);
            signalBoSu.setNumArray(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getWeixingNumArray());
            signalBoSu.invalidate();
        }
        // Clears every type view on both panels, so none looks chosen, which matches selectedType
        // being 0.
        setNormal();

        showGPSContacts();
        if(StartBlueToothManager.getInstance().getBlueToothDeviceInfo() != null){
            textCardNum.setText("北斗卡号：" + StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getUserCardNum());
        }

        // Fixed five-byte frame sent once per creation. Replies are handled in receive.
        StartBlueToothManager.getInstance().sendBytes(new byte[]{0x24,0x41,0x30,0x05,0x50});
    }

    /**
     * Has three outcomes. If the GPS provider is off, it shows a toast and opens the system
     * location settings. If it is on and the API level is 23 or higher without fine-location
     * permission, it asks through EasyPermissions with code 100, and the answer returns in
     * onPermissionsGranted or onPermissionsDenied. Otherwise it reads the location at once.
     */
    public void showGPSContacts() {
        lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean ok = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (ok) {//开了定位服务
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//判断是否为android6.0系统版本，如果是，需要动态添加权限
                if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    getLocation();
                } else {
                    EasyPermissions.requestPermissions(this, "GPS定位权限", 100, Manifest.permission.ACCESS_FINE_LOCATION);
                }
            } else {
                getLocation();
            }
        } else {
            NToast.shortToast(this, "系统检测到未开启GPS定位服务,请开启");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, PRIVATE_CODE);
        }
    }

    private void getLocation() {
        // Returns quietly when neither fine nor coarse location is granted, leaving the coordinate
        // labels as they were.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        List<String> providers = lm.getProviders(true);
        Location location = null;
        // 取所有可用提供者中精度最高的最后已知位置
        for (String provider : providers) {
            Location l = lm.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            // getAccuracy is a radius in meters, so the smaller value wins. For example, a network
            // fix of 30 m and a GPS fix of 8 m keep the GPS fix. If no provider has a fix,
            // location stays null.
            if (location == null || l.getAccuracy() < location.getAccuracy()) {
                location = l;
            }
        }
        updateLocation(location);
    }

    /**
     * Posts to the UI thread so it can be called from any thread. A null location changes nothing.
     * textJingDu receives the longitude and textWeiDu the latitude.
     */
    private void updateLocation(final Location location) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(location!=null){
                    //获取纬度信息
                    double latitude = location.getLatitude();
                    //获取经度信息
                    double longitude = location.getLongitude();
                    textJingDu.setText("经度:" + longitude);
                    textWeiDu.setText("纬度:" + latitude);
                }
            }
        });
    }

    /**
     * Resets all fourteen type views on both panels, visible or not, to the unselected color and
     * background.
     */
    private void setNormal(){
        textChengChuan.setTextColor(normalTextColor);
        textLuoShi.setTextColor(normalTextColor);
        textZhuangChuan.setTextColor(normalTextColor);
        textGeQian.setTextColor(normalTextColor);
        textPaoMao.setTextColor(normalTextColor);
        textQiTa.setTextColor(normalTextColor);

        textZhuiluo.setTextColor(normalTextColor);
        textLuoShiX12.setTextColor(normalTextColor);
        textHuapo.setTextColor(normalTextColor);
        textJiBing.setTextColor(normalTextColor);
        textGaoFan.setTextColor(normalTextColor);
        textShiWen.setTextColor(normalTextColor);
        textNiShui.setTextColor(normalTextColor);
        textQitaX12.setTextColor(normalTextColor);

        textChengChuan.setBackground(normalDrawale);
        textLuoShi.setBackground(normalDrawale);
        textZhuangChuan.setBackground(normalDrawale);
        textGeQian.setBackground(normalDrawale);
        textPaoMao.setBackground(normalDrawale);
        textQiTa.setBackground(normalDrawale);

        textZhuiluo.setBackground(normalDrawale);
        textLuoShiX12.setBackground(normalDrawale);
        textHuapo.setBackground(normalDrawale);
        textJiBing.setBackground(normalDrawale);
        textGaoFan.setBackground(normalDrawale);
        textShiWen.setBackground(normalDrawale);
        textNiShui.setBackground(normalDrawale);
        textQitaX12.setBackground(normalDrawale);
    }
    /**
     * Resetting everything first keeps exactly one type view highlighted at a time.
     */
    private void setSelected(TextView textView){
        setNormal();
        textView.setTextColor(selectedColor);
        textView.setBackground(slectedDrawable);
    }

    /**
     * Must run right after setContentView, because every later step uses these fields. Type views
     * and both count containers get click handling, while imgSos gets only long-click handling.
     */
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
        textChengChuan = (TextView) findViewById(R.id.text_cheng_chuan);
        textLuoShi = (TextView) findViewById(R.id.text_luo_shi);
        textZhuangChuan = (TextView) findViewById(R.id.text_zhuang_chuan);
        textGeQian = (TextView) findViewById(R.id.text_ge_qian);
        textPaoMao = (TextView) findViewById(R.id.text_pao_mao);
        textQiTa = (TextView) findViewById(R.id.text_qi_ta);
        x10Container = (LinearLayout) findViewById(R.id.x10_container);
        x12Container = (LinearLayout) findViewById(R.id.x12_container);
        textZhuiluo = (TextView) findViewById(R.id.text_zhuiluo);
        textLuoShiX12 = (TextView) findViewById(R.id.text_luo_shi_x12);
        textHuapo = (TextView) findViewById(R.id.text_huapo);
        textJiBing = (TextView) findViewById(R.id.text_ji_bing);
        textGaoFan = (TextView) findViewById(R.id.text_gao_fan);
        textShiWen = (TextView) findViewById(R.id.text_shi_wen);
        textNiShui = (TextView) findViewById(R.id.text_ni_shui);
        textQitaX12 = (TextView) findViewById(R.id.text_qita_x12);

        textChengChuan.setOnClickListener(this);
        textLuoShi.setOnClickListener(this);
        textZhuangChuan.setOnClickListener(this);
        textGeQian.setOnClickListener(this);
        textPaoMao.setOnClickListener(this);
        textQiTa.setOnClickListener(this);
        jiaContainer.setOnClickListener(this);
        jianContainer.setOnClickListener(this);
        textZhuiluo.setOnClickListener(this);
        textLuoShiX12.setOnClickListener(this);
        textHuapo.setOnClickListener(this);
        textJiBing.setOnClickListener(this);
        textGaoFan.setOnClickListener(this);
        textShiWen.setOnClickListener(this);
        textNiShui.setOnClickListener(this);
        textQitaX12.setOnClickListener(this);
        imgSos.setOnLongClickListener(this);


        // The signal and battery views are drawn in white.
        signalBoSu.setSelectedColor(getResources().getColor(R.color.white));
        signalBoSu.setmDefaultColor(getResources().getColor(R.color.white));
        signalXinHao.setSelectedColor(getResources().getColor(R.color.white));
        batteryView.setDrawColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onClick(View v) {
        // Guard: while an SOS is active, taps on any view other than imgSos return early, so the
        // type and the count stay fixed.
        if(imgSos.getId() != v.getId()){
            if(isSendSos){
                return;
            }
        }
        switch (v.getId()){
            case R.id.jia_container:
                // An empty or non-integer field is left as it is. The count has no upper bound.
                try {
                    editNum.setText(""+( Integer.parseInt(editNum.getText().toString()) + 1));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                break;
            // A non-integer field is left unchanged. The count never goes below zero: "3" becomes
            // "2", and "0" or "-4" becomes "0".
            case R.id.jian_container:
                int numTempJian;
                try {
                    numTempJian = Integer.parseInt(editNum.getText().toString());
                } catch (NumberFormatException e) {
                    break;
                }
                if(numTempJian > 0){
                    --numTempJian;
                }else{
                    numTempJian = 0;
                }
                editNum.setText(""+numTempJian);
                break;
            // X10 panel: the six type views map to 1 through 6 in layout order.
            case R.id.text_cheng_chuan:
                setSelected(textChengChuan);
                selectedType = 1;
                break;
            case R.id.text_luo_shi:
                setSelected(textLuoShi);
                selectedType = 2;
                break;
            case R.id.text_zhuang_chuan:
                setSelected(textZhuangChuan);
                selectedType = 3;
                break;
            case R.id.text_ge_qian:
                setSelected(textGeQian);
                selectedType = 4;
                break;
            case R.id.text_pao_mao:
                setSelected(textPaoMao);
                selectedType = 5;
                break;
            case R.id.text_qi_ta:
                setSelected(textQiTa);
                selectedType = 6;
                break;
            // Non-X10 panel: the first five map to 1 through 5 like the X10 panel, then
            // text_shi_wen maps to 6, text_ni_shui to 7 and text_qita_x12 to 8. The case order
            // differs from the value order.
            case R.id.text_zhuiluo:
                setSelected(textZhuiluo);
                selectedType = 1;
                break;
            case R.id.text_luo_shi_x12:
                setSelected(textLuoShiX12);
                selectedType = 2;
                break;
            case R.id.text_huapo:
                setSelected(textHuapo);
                selectedType = 3;
                break;
            case R.id.text_ji_bing:
                setSelected(textJiBing);
                selectedType = 4;
                break;
            case R.id.text_gao_fan:
                setSelected(textGaoFan);
                selectedType = 5;
                break;
            case R.id.text_ni_shui:
                setSelected(textNiShui);
                selectedType = 7;
                break;
            case R.id.text_qita_x12:
                setSelected(textQitaX12);
                selectedType = 8;
                break;
            case R.id.text_shi_wen:
                setSelected(textShiWen);
                selectedType = 6;
                break;
        }
    }

    @Override
    public void receive(byte[] byteReceive) {
        // The frame type comes from bytes 1 and 2, turned into a string by ByteHexStrUtils. Any
        // frame needs at least three bytes, and a B0 frame needs at least thirteen because it
        // reads up to index 12. Other types are ignored.
        String strType = ByteHexStrUtils.getStringForBytes(new byte[]{byteReceive[1],byteReceive[2]});
        // Marks the SOS as sent, closes the loading dialog and shows the quxiao image. View work
        // is posted with runOnUiThread.
        if("B5".equals(strType)){
            isSendSos = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadDialog.dismiss(SosActivityOld.this);
                    NToast.shortToast(SosActivityOld.this, "求救信息已发出");
                    imgSos.setImageResource(R.mipmap.quxiao);
                }
            });
        }else if("B6".equals(strType)){
            isSendSos = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadDialog.dismiss(SosActivityOld.this);
                    NToast.shortToast(SosActivityOld.this, "求救信息已取消");
                    imgSos.setImageResource(R.mipmap.kaiqi);
                }
            });
        }else if("B0".equals(strType)){
            weixingNumArray = new int[6];
            //卫星通道 6个通道
            String data = HexUtil.formatHexString(new byte[]{byteReceive[5], byteReceive[6], byteReceive[7]});
            long binary = Long.parseLong(data, 16);
            String value = Long.toString(binary, 2);
            int valueLen = value.length();
            // Long.toString drops leading zeros, so 0x012345 yields only 17 digits. Padding to 24
            // digits keeps each substring on the right bit boundary.
            for(int i = 0;i < 24 - valueLen;i++){
                value = "0" + value;
            }
            value = value.substring(0,4);
            // The "0000" prefix does not change the parsed value. It only widens the slice to
            // eight digits.
            value = "0000" + value;
            weixingNumArray[0] = Integer.valueOf(value,2);

            // Each of the next five blocks rebuilds and re-pads the same string, then takes the
            // next 4-bit slice.
            value = Long.toString(binary, 2);
            valueLen = value.length();
            for(int i = 0;i < 24 - valueLen;i++){
                value = "0" + value;
            }
            value = value.substring(4,8);
            value = "0000" + value;
            weixingNumArray[1] = Integer.valueOf(value,2);

            value = Long.toString(binary, 2);
            valueLen = value.length();
            for(int i = 0;i < 24 - valueLen;i++){
                value = "0" + value;
            }
            value = value.substring(8,12);
            value = "0000" + value;
            weixingNumArray[2] = Integer.valueOf(value,2);

            value = Long.toString(binary, 2);
            valueLen = value.length();
            for(int i = 0;i < 24 - valueLen;i++){
                value = "0" + value;
            }
            value = value.substring(12,16);
            value = "0000" + value;
            weixingNumArray[3] = Integer.valueOf(value,2);

            value = Long.toString(binary, 2);
            valueLen = value.length();
            for(int i = 0;i < 24 - valueLen;i++){
                value = "0" + value;
            }
            value = value.substring(16,20);
            value = "0000" + value;
            weixingNumArray[4] = Integer.valueOf(value,2);

            value = Long.toString(binary, 2);
            valueLen = value.length();
            for(int i = 0;i < 24 - valueLen;i++){
                value = "0" + value;
            }
            value = value.substring(20,24);
            value = "0000" + value;
            weixingNumArray[5] = Integer.valueOf(value,2);

            if(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getDeviceName().startsWith("X10")){
                // X10 signal byte: 99 becomes 0, and 0 to 31 is divided by 5, then everything is
                // capped at 5. So 17 gives 3, 31 gives 6 and then 5, and 40 skips the division and
                // is capped to 5. On X10 the battery is at byte 9, and on other devices at byte 8.
                xinhaoQiangDu = byteReceive[8] & 0xff;
                if(xinhaoQiangDu == 99){
                    xinhaoQiangDu = 0;
                }
                if(xinhaoQiangDu >= 0 && xinhaoQiangDu <= 31){
                    xinhaoQiangDu = xinhaoQiangDu/5;
                }
                if(xinhaoQiangDu >  5){
                    xinhaoQiangDu = 5;
                }
                dianliang = byteReceive[9] & 0xff;
            }else{
                dianliang = byteReceive[8] & 0xff;
            }
            signalXinHao.setSignalIntensity(xinhaoQiangDu);
            // Device state byte: 1 or 2 marks the SOS as active, 0 marks it inactive, and any
            // other value leaves the flag and image as they were.
            final int shebeiGongZuoState = byteReceive[12] & 0xff;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(shebeiGongZuoState == 1 || shebeiGongZuoState == 2){
                        isSendSos = true;
                        imgSos.setImageResource(R.mipmap.quxiao);
                    }else if(shebeiGongZuoState == 0){
                        isSendSos = false;
                        imgSos.setImageResource(R.mipmap.kaiqi);
                    }

                    // Redraws the six satellite bars with the counts from this frame.
                    signalBoSu.setIncrease(false);
                    signalBoSu.setTotalNum(6);
                    signalBoSu.setNumArray(weixingNumArray);
                    signalXinHao.setSignalIntensity(xinhaoQiangDu);

                    signalBoSu.invalidate();
                    signalXinHao.invalidate();
                    // The cached device info's battery level takes priority. The dianliang from
                    // this frame is used only when no device info exists.
                    if(StartBlueToothManager.getInstance().getBlueToothDeviceInfo() != null){
                        // 100 is shown as 0.99; other levels are a fraction of 100. For example,
                        // 85 becomes 0.85 and 5 becomes 0.05.
                        if(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getShengYuDianLiang() == 100){
                            batteryView.setPower(Float.valueOf("0.99"));
                        }else{
                            batteryView.setPower(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getShengYuDianLiang() / 100f);
                        }
                    }else{
                        // Same mapping as the cached level: 100 shows as 0.99, and 42 shows as
                        // 0.42.
                        if(dianliang == 100){
                            batteryView.setPower(Float.valueOf("0.99"));

                        }else{
                            batteryView.setPower(dianliang / 100f);
                        }
                    }
                }
            });
        }

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Code 100 matches the request made in showGPSContacts. Location is read only once
        // permission arrives.
        if(requestCode == 100){
            getLocation();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Refusing location permission closes the screen.
        if(requestCode == 100){
            NToast.shortToast(this,"GPS定位权限被拒绝");
            finish();
        }
    }

    /**
     * Only shows a toast. Returning false leaves the long press unconsumed, so Android may still
     * deliver a click when the finger lifts.
     */
    @Override
    public boolean onLongClick(View v) {
        NToast.shortToast(this,"长按事件");
        return false;
    }
}
