package com.company.project.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.activity.BeiDouMessageActivity;
import com.company.project.activity.BluetoothListActivity;
import com.company.project.activity.CatchesReportActivity;
import com.company.project.activity.CatchesSearchActivity;
import com.company.project.activity.DeviceStateActivity;
import com.company.project.activity.DeviceStateTwoActivity;
import com.company.project.activity.InAndOutActivity;
import com.company.project.activity.InAndOutSearchActivity;
import com.company.project.activity.LuShuActivity;
import com.company.project.activity.MainActivity;
import com.company.project.activity.MobileLawEnforcementActivity;
import com.company.project.activity.NoticeListActivity;
import com.company.project.activity.OtherSettingActivity;
import com.company.project.activity.OtherSettingTwoActivity;
import com.company.project.activity.SosActivity;
import com.company.project.activity.WeatherActivity;
import com.company.project.activity.WorkFrequencyActivity;
import com.company.project.activity.YouLingActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ProjectApplication;
import com.company.project.global.ResultListJson;
import com.company.project.global.StartBlueToothManager;
import com.company.project.model.LocalConfig;
import com.company.project.model.LocalWeather;
import com.company.project.model.LuShuItem;
import com.company.project.model.YouLinData;
import com.company.project.model.jimimodel.AlarmMsg;
import com.company.project.model.jimimodel.Device;
import com.company.project.server.DataServer;
import com.company.project.server.broadcast.BroadcastManager;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.view.BatteryView;
import com.company.project.view.NToast;
import com.company.project.view.SelectDeviceDialog;
import com.company.project.view.SignalView;
import com.orm.SugarRecord;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class CommunicationFragment extends Fragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks, StartBlueToothManager.BleDisConnectedCallBack, SelectDeviceDialog.OnCloseListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "com.company.project.fragment.CommunicationFragment";
    private String mParam1;
    private String mParam2;
    private MainActivity mainActivity;
    private OnFragmentInteractionListener mListener;
    private TextView textRedDot, textYouLinRedDot, textMessageNum, textCardNum, textType, textWeatherRedDot;
    /**
     * what-code for the once-a-second refresh of signal and battery views. ENDED is never sent or
     * handled here.
     */
    private final int UPDATEING = 1;
    private final int ENDED = 2;
    private LinearLayout unConnectContainer, connectedContainer, ll_device_info;
    private LinearLayout containerSos, containerBluetooth, containerMessage, containerWeather, containerYoulin, containerLushu, containerDeviceStatus, containerPinlvSetting, containerOtherSetting;
    private BatteryView batteryView;
    private SignalView bosuSignalView, xinHaoSignalView;
    private ImageView imgDeviceType;
    private View mView;
    private TextView tv_notice_unread, tv_policy_unread, tv_instrument_unread;//未读消息数
    private List<Device> userDevices;
    private boolean loadDevice = false;
    /**
     * Bound to the main looper. The device-list thread posts its results here so that fields and
     * toasts are touched only on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private SelectDeviceDialog mSelectDeviceDialog;

    public CommunicationFragment() {
        // Required empty public constructor
    }

    private OrdinaryDialog ordinaryDialog;
    /**
     * These slots are filled in initView. The named container fields are still null when this
     * array is built, and they stay null. Reach the tiles through containers[0..8] only: 0 is SOS,
     * 1 is Bluetooth, 6 is device status, and so on.
     */
    private LinearLayout[] containers = new LinearLayout[]{containerSos, containerBluetooth, containerMessage, containerWeather, containerYoulin, containerLushu, containerDeviceStatus, containerPinlvSetting, containerOtherSetting};

    public static CommunicationFragment newInstance(String param1, String param2) {
        CommunicationFragment fragment = new CommunicationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_communication, container, false);
        mView = view;
        initView(view);
        // On confirm, all devices are disconnected before the manager is destroyed, so the
        // connections are closed while the manager still exists.
        ordinaryDialog = new OrdinaryDialog(mainActivity, new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    BleManager.getInstance().disconnectAllDevice();
                    BleManager.getInstance().destroy();
                }
            }
        });
        ordinaryDialog.setContent("您确认断开蓝牙吗?");
        ordinaryDialog.setShowCancel(true);
        BroadcastManager.getInstance(getContext()).sendBroadcast("com.company.project.UPDATE_MESSAGE_INFO");
        return view;
    }

    private void initView(View view) {
        textRedDot = (TextView) view.findViewById(R.id.text_red_dot);
        textYouLinRedDot = (TextView) view.findViewById(R.id.text_youlin_red_dot);
        textMessageNum = (TextView) view.findViewById(R.id.text_message_red_dot);
        textWeatherRedDot = (TextView) view.findViewById(R.id.text_tianqi_red_dot);
        containers[0] = (LinearLayout) view.findViewById(R.id.container_sos);
        containers[1] = (LinearLayout) view.findViewById(R.id.container_bluetooth);
        containers[2] = (LinearLayout) view.findViewById(R.id.container_message);
        containers[3] = (LinearLayout) view.findViewById(R.id.container_weather);
        containers[4] = (LinearLayout) view.findViewById(R.id.container_youlin);
        containers[5] = (LinearLayout) view.findViewById(R.id.container_lushu);
        containers[6] = (LinearLayout) view.findViewById(R.id.container_device_status);
        containers[7] = (LinearLayout) view.findViewById(R.id.container_pinlv_setting);
        containers[8] = (LinearLayout) view.findViewById(R.id.container_other_setting);
        imgDeviceType = (ImageView) view.findViewById(R.id.img_device_type);
        textType = (TextView) view.findViewById(R.id.text_type);
        unConnectContainer = (LinearLayout) view.findViewById(R.id.no_connect_container);
        unConnectContainer.setOnClickListener(this);
        connectedContainer = (LinearLayout) view.findViewById(R.id.connected_container);
        ll_device_info = (LinearLayout) view.findViewById(R.id.ll_device_info);
        connectedContainer.setOnClickListener(this);
        textCardNum = (TextView) view.findViewById(R.id.text_card_num);
        bosuSignalView = (SignalView) view.findViewById(R.id.signal_bo_su);
        xinHaoSignalView = (SignalView) view.findViewById(R.id.signal_xin_hao);
        batteryView = (BatteryView) view.findViewById(R.id.battery_view);
        bosuSignalView.setSelectedColor(getResources().getColor(R.color.white));
        xinHaoSignalView.setSelectedColor(getResources().getColor(R.color.white));
        batteryView.setDrawColor(getResources().getColor(R.color.white));
        for (LinearLayout container : containers) {
            container.setOnClickListener(this);
        }
        view.findViewById(R.id.container_law_enforcement).setOnClickListener(this);
        view.findViewById(R.id.container_port).setOnClickListener(this);
        view.findViewById(R.id.container_fish).setOnClickListener(this);
        view.findViewById(R.id.container_notice).setOnClickListener(this);
        view.findViewById(R.id.container_policy).setOnClickListener(this);
        view.findViewById(R.id.container_instrument).setOnClickListener(this);
        tv_notice_unread = (TextView) view.findViewById(R.id.tv_notice_unread);
        tv_policy_unread = (TextView) view.findViewById(R.id.tv_policy_unread);
        tv_instrument_unread = (TextView) view.findViewById(R.id.tv_instrument_unread);
        loadUserDevices();
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The context must be a MainActivity, because the cast throws ClassCastException otherwise. It
     * must also implement OnFragmentInteractionListener, or a RuntimeException is thrown.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Stops the refresh loop while the fragment is not visible. onResume starts it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (communicationHandler != null) {
            communicationHandler.removeMessages(UPDATEING);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.no_connect_container:
                if (EasyPermissions.hasPermissions(mainActivity, Manifest.permission.BLUETOOTH)
                        && EasyPermissions.hasPermissions(mainActivity, Manifest.permission.BLUETOOTH_ADMIN)
                        && !EasyPermissions.hasPermissions(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    toBluetoothPage();
                } else {
                    EasyPermissions.requestPermissions(this, "蓝牙操作权限", 100,
                            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION);
                }
                break;
            case R.id.connected_container:
                // Tapping the connected header does the same as the Bluetooth tile: it asks before
                // disconnecting.
                if (ordinaryDialog != null) {
                    ordinaryDialog.show();
                }
                break;
            case R.id.container_bluetooth:
                if (ordinaryDialog != null) {
                    ordinaryDialog.show();
                }
                break;
            case R.id.container_weather:
                startActivity(new Intent(mainActivity, WeatherActivity.class));
                break;
            case R.id.container_youlin:
                startActivity(new Intent(mainActivity, YouLingActivity.class));
                break;
            // A device counts as connected only if there is a current BLE device and the connected
            // flag is set. Message, status, frequency and other-setting tiles all use this same
            // check.
            case R.id.container_message:
                if (StartBlueToothManager.getInstance().mCurrentBleDevice != null && StartBlueToothManager.getInstance().mDeviceConnected) {
                    startActivity(new Intent(mainActivity, BeiDouMessageActivity.class));
                } else {
                    NToast.shortToast(mainActivity, "请链接设备后在进行操作");
                }

                break;
            case R.id.container_lushu:
                startActivity(new Intent(mainActivity, LuShuActivity.class));
                break;
            case R.id.container_device_status:
                if (StartBlueToothManager.getInstance().mCurrentBleDevice != null && StartBlueToothManager.getInstance().mDeviceConnected) {
                    // The choice here is made from the BLE device's advertised name. The
                    // other-setting tile below chooses from the stored device info name instead.
                    // "X10" gets the first screen, and anything else gets the second.
                    if (StartBlueToothManager.getInstance().mCurrentBleDevice != null && StartBlueToothManager.getInstance().mCurrentBleDevice.getName().startsWith("X10")) {
                        startActivity(new Intent(mainActivity, DeviceStateActivity.class));
                    } else {
                        startActivity(new Intent(mainActivity, DeviceStateTwoActivity.class));
                    }
                } else {
                    NToast.shortToast(mainActivity, "请链接设备后在进行操作");
                }
                break;
            case R.id.container_pinlv_setting:
                if (StartBlueToothManager.getInstance().mCurrentBleDevice != null && StartBlueToothManager.getInstance().mDeviceConnected) {
                    startActivity(new Intent(mainActivity, WorkFrequencyActivity.class));
                } else {
                    NToast.shortToast(mainActivity, "请链接设备后在进行操作");
                }
                break;
            case R.id.container_other_setting:
                if (StartBlueToothManager.getInstance().mCurrentBleDevice != null && StartBlueToothManager.getInstance().mDeviceConnected) {
                    if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo() != null && StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getDeviceName().startsWith("X10")) {
                        startActivity(new Intent(mainActivity, OtherSettingActivity.class));
                    } else {
                        startActivity(new Intent(mainActivity, OtherSettingTwoActivity.class));
                    }
                } else {
                    NToast.shortToast(mainActivity, "请链接设备后在进行操作");
                }
                break;
            // SOS order: organization users are always refused. A connected device goes straight
            // to SosActivity. Otherwise a logged-in user with a loaded, non-empty device list
            // picks a device in the dialog, and onSelect handles that choice.
            case R.id.container_sos:
                if (JiMiUserManager.getInstance().isOrganizationUser()) {
                    NToast.shortToast(getContext(), "机构用户不可发送急救信息！");
                    return;
                }
                if (StartBlueToothManager.getInstance().mCurrentBleDevice != null && StartBlueToothManager.getInstance().mDeviceConnected) {
                    startActivity(new Intent(mainActivity, SosActivity.class));
                } else {
                    if(TextUtils.isEmpty(JiMiUserManager.getInstance().getCurrentUseUserId())){
                        NToast.shortToast(getContext(), "请登录或链接设备后操作。");
                    }else {
                        // loadDevice turns true once the background fetch finishes, whether it
                        // worked or failed. Until then the list cannot be trusted to be empty or
                        // full.
                        if(!loadDevice){
                            NToast.shortToast(getContext(), "获取设备列表，请稍后...");
                            return;
                        }
                        // A null list means the fetch returned an error code or threw. It is
                        // treated the same as having no bound devices.
                        if (userDevices == null || userDevices.size() == 0) {
                            NToast.shortToast(getContext(), "当前登录账号暂无绑定设备，不可发送SOS");
                            return;
                        }else {
                            mSelectDeviceDialog = new SelectDeviceDialog(getContext(),userDevices,this);
                            mSelectDeviceDialog.show();
                        }
                    }
                }
                break;
            case R.id.container_law_enforcement:
                if (JiMiUserManager.getInstance().getCurrentUser() == null) {
                    mainActivity.getLoginDialog().show();
                    return;
                }
                // Both flags are required. A logged-in user who is not an organization user is
                // refused as well.
                if (JiMiUserManager.getInstance().isOrganizationUser() && JiMiUserManager.getInstance().isLawEnforcementUser()) {
                    startActivity(new Intent(getActivity(), MobileLawEnforcementActivity.class));
                } else {
                    NToast.shortToast(getContext(), "您不是执法用户，无权限操作！");
                }

                break;
            case R.id.container_port:
                if (JiMiUserManager.getInstance().getCurrentUser() == null) {
                    mainActivity.getLoginDialog().show();
                    return;
                }
                // Organization users get the search screen, and everyone else gets the reporting
                // screen. The fish tile below follows the same split.
                if (JiMiUserManager.getInstance().isOrganizationUser()) {
                    startActivity(new Intent(getActivity(), InAndOutSearchActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), InAndOutActivity.class));
                }

                break;
            case R.id.container_fish:
                if (JiMiUserManager.getInstance().getCurrentUser() == null) {
                    mainActivity.getLoginDialog().show();
                    return;
                }
                if (JiMiUserManager.getInstance().isOrganizationUser()) {
                    startActivity(new Intent(getActivity(), CatchesSearchActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), CatchesReportActivity.class));
                }

                break;
            case R.id.container_notice:
                if (JiMiUserManager.getInstance().getCurrentUser() == null) {
                    mainActivity.getLoginDialog().show();
                    return;
                }
                NoticeListActivity.start(getContext(), NoticeListActivity.PARAM_TYPE_NOTICE);
                break;
            case R.id.container_policy:
                if (JiMiUserManager.getInstance().getCurrentUser() == null) {
                    mainActivity.getLoginDialog().show();
                    return;
                }
                NoticeListActivity.start(getContext(), NoticeListActivity.PARAM_TYPE_POLICY);
                break;
            case R.id.container_instrument:
                if (JiMiUserManager.getInstance().getCurrentUser() == null) {
                    mainActivity.getLoginDialog().show();
                    return;
                }
                NoticeListActivity.start(getContext(), NoticeListActivity.PARAM_TYPE_INSTRUMENT);
                break;
        }
    }

    /**
     * Call after a connection changes. When a current device exists, getBlueToothDeviceInfo() must
     * be non-null, since every line in this branch dereferences it.
     */
    public void switchContainer() {
        if (StartBlueToothManager.getInstance().mCurrentBleDevice != null) {
            // This fragment is registered to get disconnect events, which come to disConnected
            // below.
            StartBlueToothManager.getInstance().setBleDisConnectedCallBackListener(this);
            connectedContainer.setVisibility(View.VISIBLE);
            ll_device_info.setVisibility(View.VISIBLE);
            unConnectContainer.setVisibility(View.GONE);
            containers[1].setVisibility(View.VISIBLE);
            textCardNum.setText("北斗卡号：" + StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getUserCardNum());
            bosuSignalView.setmDefaultColor(getResources().getColor(R.color.white));
            bosuSignalView.setSelectedColor(getResources().getColor(R.color.white));
            // The satellite view has 6 bars, filled from the device's per-bar number array.
            bosuSignalView.setTotalNum(6);
            bosuSignalView.setNumArray(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getWeixingNumArray());
            bosuSignalView.setIncrease(false);
            bosuSignalView.invalidate();
            xinHaoSignalView.setSignalIntensity(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getGSM());
            xinHaoSignalView.setSelectedColor(getResources().getColor(R.color.white));
            xinHaoSignalView.invalidate();
            // Battery level is a percentage, scaled to 0..1 for the view. For example, 57 becomes
            // 0.57. A full 100 is drawn as 0.99, not 1.0.
            if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getShengYuDianLiang() == 100) {
                batteryView.setPower(Float.valueOf("0.99"));
            } else {
                batteryView.setPower(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getShengYuDianLiang() / 100f);
            }
            // These listeners replace any set earlier. Each one only shows or hides a red dot,
            // with a count above zero meaning visible.
            StartBlueToothManager.getInstance().setLuShuListenerBackListener(new StartBlueToothManager.LuShuListenerBack() {
                @Override
                public void luShuReceive(int count) {
                    if (count > 0) {
                        textRedDot.setVisibility(View.VISIBLE);
                    } else {
                        textRedDot.setVisibility(View.GONE);
                    }
                }
            });
            StartBlueToothManager.getInstance().setYouLinListenerBackListener(new StartBlueToothManager.YouLinListenerBack() {
                @Override
                public void youLinReceive(int count) {
                    if (count > 0) {
                        textYouLinRedDot.setVisibility(View.VISIBLE);
                    } else {
                        textYouLinRedDot.setVisibility(View.GONE);
                    }
                }
            });
            StartBlueToothManager.getInstance().setWeatherListenerCallBackListener(new StartBlueToothManager.WeatherListenerBack() {
                @Override
                public void weatherReceive(long count) {
                    if (count > 0) {
                        textWeatherRedDot.setVisibility(View.VISIBLE);
                    } else {
                        textWeatherRedDot.setVisibility(View.GONE);
                    }
                }
            });
            StartBlueToothManager.getInstance().setBeiDouMessageListenerBackListener(new StartBlueToothManager.BeiDouMessageListenerBack() {
                @Override
                public void messageAcceptedNum(final int num) {
                    // This callback may come off the UI thread, so the badge update is posted to
                    // it.
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (num > 0) {
                                // Badge rule: 1..9 uses the oval background, 10 and up uses the
                                // wider one, and above 99 the text is capped. For example, 7 shows
                                // "7", 42 shows "42", and 150 shows "99+".
                                if (num > 9) {
                                    textMessageNum.setBackground(getResources().getDrawable(R.drawable.red_more_bg));
                                } else {
                                    textMessageNum.setBackground(getResources().getDrawable(R.drawable.bg_text_oval));
                                }
                                textMessageNum.setVisibility(View.VISIBLE);
                                String messageNum = num > 99 ? "99+" : num + "";
                                textMessageNum.setText(messageNum);
                            } else {
                                textMessageNum.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
            imgDeviceType.setVisibility(View.VISIBLE);
            if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getDeviceName().startsWith("X10")) {
                imgDeviceType.setImageResource(R.mipmap.icon_x10);
                textType.setText("X10");
            } else {
                imgDeviceType.setImageResource(R.mipmap.icon_x12);
                textType.setText("X12");
            }
            // Starts the refresh loop one second from now. The handler keeps re-posting itself
            // only while the device stays connected.
            communicationHandler.sendEmptyMessageDelayed(UPDATEING, 1000);
        } else {
            connectedContainer.setVisibility(View.GONE);
            ll_device_info.setVisibility(View.GONE);
            containers[1].setVisibility(View.GONE);
            unConnectContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each red dot needs both stored rows and a flag row whose value is "0". With no flag row,
        // the dot stays hidden.
        long luShu = SugarRecord.count(LuShuItem.class);
        long youLin = SugarRecord.count(YouLinData.class);
        long weather = SugarRecord.count(LocalWeather.class);
        List<LocalConfig> config = SugarRecord.find(LocalConfig.class,
                "NAME = ?", new String[]{"路书是否已读"});
        List<LocalConfig> youLinConfig = SugarRecord.find(LocalConfig.class,
                "NAME = ?", new String[]{"友邻是否已读"});
        List<LocalConfig> weatherConfig = SugarRecord.find(LocalConfig.class,
                "NAME = ?", new String[]{"天气是否未读"});
        List<LocalConfig> messageConfig = SugarRecord.find(LocalConfig.class,
                "NAME = ?", new String[]{"短信未读数量"});
        boolean lushu = false;
        boolean youlin = false;
        boolean isWeather = false;
        int message = 0;
        if (config != null && config.size() > 0) {
            String configValue = config.get(0).getValue();
            if (configValue.equals("0")) {
                lushu = true;
            }
        }
        if (youLinConfig != null && youLinConfig.size() > 0) {
            String configValue = youLinConfig.get(0).getValue();
            if (configValue.equals("0")) {
                youlin = true;
            }
        }
        if (weatherConfig != null && weatherConfig.size() > 0) {
            String configValue = weatherConfig.get(0).getValue();
            if (configValue.equals("0")) {
                isWeather = true;
            }
        }
        // The stored unread SMS count is parsed as an int. A value of "0" or a missing row leaves
        // the count at 0. A non-numeric value makes Integer.parseInt throw out of onResume.
        if (messageConfig != null && messageConfig.size() > 0) {
            String configValue = messageConfig.get(0).getValue();
            if (!configValue.equals("0")) {
                message = Integer.parseInt(messageConfig.get(0).getValue());
            }
        }
        if (luShu > 0 && lushu) {
            textRedDot.setVisibility(View.VISIBLE);
        } else {
            textRedDot.setVisibility(View.GONE);
        }
        if (youLin > 0 && youlin) {
            textYouLinRedDot.setVisibility(View.VISIBLE);
        } else {
            textYouLinRedDot.setVisibility(View.GONE);
        }
        if (weather > 0 && isWeather) {
            textWeatherRedDot.setVisibility(View.VISIBLE);
        } else {
            textWeatherRedDot.setVisibility(View.GONE);
        }
        // Same badge rule as in the BeiDou message listener: oval for 1..9, wider for 10+, "99+"
        // above 99.
        if (message > 0) {
            if (message > 9) {
                textMessageNum.setBackground(getResources().getDrawable(R.drawable.red_more_bg));
            } else {
                textMessageNum.setBackground(getResources().getDrawable(R.drawable.bg_text_oval));
            }
            textMessageNum.setVisibility(View.VISIBLE);
            String messageNum = message > 99 ? "99+" : message + "";
            textMessageNum.setText(messageNum);
        } else {
            textMessageNum.setVisibility(View.GONE);
        }
        // Starts a refresh right away. If no device is connected, the handler does nothing and
        // does not re-post, so the loop ends at once.
        if (communicationHandler != null) {
            communicationHandler.sendEmptyMessage(UPDATEING);
        }
    }

    /**
     * Built when the fragment is constructed, so it runs on that thread's looper. Each UPDATEING
     * redraws the signal and battery views from the current device info, then schedules the next
     * one 1 s later. The loop stops by itself when the info is null or the device is disconnected,
     * and onStop and disConnected remove any pending message.
     */
    private Handler communicationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATEING:
                    if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo() != null && StartBlueToothManager.getInstance().mDeviceConnected
                            ) {
                        bosuSignalView.setmDefaultColor(getResources().getColor(R.color.white));
                        bosuSignalView.setSelectedColor(getResources().getColor(R.color.white));
                        bosuSignalView.setTotalNum(6);
                        bosuSignalView.setNumArray(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getWeixingNumArray());
                        bosuSignalView.setIncrease(false);
                        bosuSignalView.invalidate();
                        xinHaoSignalView.setSignalIntensity(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getGSM());
                        xinHaoSignalView.setSelectedColor(getResources().getColor(R.color.white));
                        xinHaoSignalView.invalidate();
                        if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getShengYuDianLiang() == 100) {
                            batteryView.setPower(Float.valueOf("0.99"));
                        } else {
                            batteryView.setPower(StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getShengYuDianLiang() / 100f);
                        }

                        sendEmptyMessageDelayed(UPDATEING, 1000);
                    }

            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Request code 100 is used both by the tile's three-permission request and by the
        // location-only request in toBluetoothPage. Either grant comes back through here and goes
        // through the GPS check again.
        if (requestCode == 100) {
            toBluetoothPage();
        }

    }

    /**
     * Request code for the system location-settings screen. No result for it is handled in this
     * class.
     */
    private static final int PRIVATE_CODE = 1315;// 开启GPS
    private void toBluetoothPage() {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // GPS must be on before the device list opens. If it is off, the user is sent to location
        // settings and nothing else happens on this tap.
        if (!gpsEnabled) {
            NToast.shortToast(getContext(), "系统检测到未开启GPS定位服务,请开启后再使用");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, PRIVATE_CODE);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // The connection result comes back under
                    // CommConstants.REQUEST_BLUETOOTH_CONNECT to the activity or fragment result
                    // handler.
                    startActivityForResult(new Intent(mainActivity, BluetoothListActivity.class), CommConstants.REQUEST_BLUETOOTH_CONNECT);
                } else {
                    EasyPermissions.requestPermissions(this, "GPS定位权限", 100, Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == 100) {
            NToast.shortToast(mainActivity, "授权被拒绝无法执行蓝牙");
        }
    }

    /**
     * Puts the UI back in the not-connected state and stops the refresh loop. It then finishes
     * every open activity except MainActivity, so that no screen stays open for a device that is
     * gone.
     */
    @Override
    public void disConnected(boolean isActiveDisConnected) {
        connectedContainer.setVisibility(View.GONE);
        ll_device_info.setVisibility(View.GONE);
        containers[1].setVisibility(View.GONE);
        unConnectContainer.setVisibility(View.VISIBLE);
        imgDeviceType.setVisibility(View.GONE);
        if (communicationHandler != null) {
            communicationHandler.removeMessages(UPDATEING);
        }
        List<Activity> activities = ProjectApplication.getActivitiesByApplication(mainActivity.getApplication());
        if (activities != null) {
            for (Activity activity :
                    activities) {
                if (activity.getClass() != MainActivity.class) {
                    activity.finish();
                }
            }
        }
        textType.setText("请链接设备");
    }

    /**
     * This fetch only runs when a user is logged in. The network call runs on a plain thread, and
     * its result is posted to mHandler. userDevices is set only when the response code is 0.
     * Otherwise it stays null and the server message is shown.
     */
    private void loadUserDevices() {
        if (TextUtils.isEmpty(JiMiUserManager.getInstance().getCurrentUseUserId())) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ResultListJson<Device> resultJson = DataServer.getInstance(getActivity()).getResultListSync("LocationService/api.Servlet?method=GetDevices" +
                            "&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId() + "&logUserReg=" + JiMiUserManager.getInstance().getCurrentUser().getRegisterFlag(), Device.class);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Set before the code is checked, so the SOS tile stops showing
                                // "loading" even when the server returns an error.
                                loadDevice = true;
                                if (resultJson.getCode() == 0) {
                                    userDevices = resultJson.getData();
                                } else {
                                    NToast.shortToast(getActivity(), resultJson.getMessage());
                                }
                            } catch (Exception e) {
                                NToast.shortToast(getActivity(), "获取失败");
                            }
                        }
                    });
                } catch (Exception e) {
                    // A network or parse failure also ends loading. userDevices then stays as it
                    // was, null on a first load.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadDevice = true;
                            NToast.shortToast(getActivity(), "获取失败");
                        }
                    });
                }
            }
        }).start();
    }

    /***
     * 更新未读信息
     */
    public void updateUnReadInfo(AlarmMsg alarmMsg) {
        // Any exception thrown while updating the tiles is swallowed, so a failed update leaves
        // the tiles as they were. A call made before the view exists, or with a null message, is
        // ignored.
        try {
            if (mView == null || alarmMsg == null) return;
            ImageView img_notice = (ImageView) mView.findViewById(R.id.img_notice);
            TextView tv_notice = (TextView) mView.findViewById(R.id.tv_notice);
            // Counts are nullable Integers, and null is treated like 0. A non-zero notice count
            // recolors the whole notice tile, including its background, icon and label. The policy
            // and instrument tiles only show or hide their badge.
            if (alarmMsg.getTZLX1() != null && alarmMsg.getTZLX1() > 0) {
                tv_notice_unread.setBackgroundResource(R.drawable.grid_item_bg_unread_white);
                mView.findViewById(R.id.container_notice).setBackgroundResource(R.drawable.grid_item_bg_red);
                img_notice.setImageResource(R.mipmap.i_notice_white);
                tv_notice_unread.setTextColor(getResources().getColor(R.color.color_DB4141));
                tv_notice.setTextColor(getResources().getColor(R.color.white));
                tv_notice_unread.setText(alarmMsg.getTZLX1() + "");
                tv_notice_unread.setVisibility(View.VISIBLE);
            } else {
                tv_notice_unread.setBackgroundResource(R.drawable.grid_item_bg_unread);
                mView.findViewById(R.id.container_notice).setBackgroundResource(R.drawable.grid_item_bg);
                img_notice.setImageResource(R.mipmap.i_notice);
                tv_notice_unread.setTextColor(getResources().getColor(R.color.white));
                tv_notice.setTextColor(getResources().getColor(R.color.color_484848));
                tv_notice_unread.setVisibility(View.GONE);
            }
            if (alarmMsg.getTZLX2() != null && alarmMsg.getTZLX2() > 0) {
                tv_policy_unread.setText(alarmMsg.getTZLX2() + "");
                tv_policy_unread.setVisibility(View.VISIBLE);
            } else {
                tv_policy_unread.setText("");
                tv_policy_unread.setVisibility(View.GONE);
            }
            if (alarmMsg.getTZLX3() != null && alarmMsg.getTZLX3() > 0) {
                tv_instrument_unread.setText(alarmMsg.getTZLX3() + "");
                tv_instrument_unread.setVisibility(View.VISIBLE);
            } else {
                tv_instrument_unread.setText("");
                tv_instrument_unread.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onSelect(SelectDeviceDialog selectDeviceDialog, Device device) {
        // X12 devices can only send SOS over a live connection. The dialog stays open so another
        // device can be picked.
        if (!TextUtils.isEmpty(device.getDeviceType()) && TextUtils.equals(device.getDeviceType(), "X12")) {
            NToast.shortToast(getContext(), "X12设备需链接设备后操作！");
            return;
        }
        selectDeviceDialog.dismiss();
        Intent intent = new Intent(mainActivity, SosActivity.class);
        Bundle bundle = new Bundle();
        // SosActivity reads the chosen device from the "DEVICE" extra. Device must be Serializable
        // for this to work.
        bundle.putSerializable("DEVICE", device);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void noDevice(SelectDeviceDialog selectDeviceDialog) {
        NToast.shortToast(getContext(), "当前登录账号无绑定设备，不可发送SOS信息");
        selectDeviceDialog.dismiss();
    }
}
