/*
 * Runs the app's main screen: a bottom bar of four tabs that shows one of four fragments kept in
 * mFragments, plus server requests whose results feed those fragments. Each request code is turned
 * into a server call in doInBackground, and its result is handled in onSuccess under the same
 * code. NET_GET_DEVICES fills the shared deviceIds string, which the location requests then send.
 * When a user is signed in, one Timer polls device locations every two minutes and message counts
 * every 30 seconds. Alarm counts drive map flicker, vibration, a looping alarm sound and the
 * launcher badge. initFragments must run before initView, because initView may already call
 * selectFragment.
 */
package com.company.project.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.fragment.CommunicationFragment;
import com.company.project.fragment.GaoDeFragment;
import com.company.project.fragment.ListFragment;
import com.company.project.fragment.ListFragmentNew;
import com.company.project.fragment.MineFragment;
import com.company.project.fragment.OnFragmentInteractionListener;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.jiguangpush.ExampleUtil;
import com.company.project.jiguangpush.LocalBroadcastManager;
import com.company.project.model.DeviceParam;
import com.company.project.model.DeviceStatus;
import com.company.project.model.GroupInfo;
import com.company.project.model.LocalConfig;
import com.company.project.model.jimimodel.Alarm;
import com.company.project.model.jimimodel.AlarmMsg;
import com.company.project.model.jimimodel.Device;
import com.company.project.model.jimimodel.Location;
import com.company.project.server.broadcast.BroadcastManager;
import com.company.project.utils.ActivityCollector;
import com.company.project.utils.JsonUtils;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.view.NToast;
import com.orm.SugarRecord;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.leolin.shortcutbadger.ShortcutBadger;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 主Activity
 */

public class MainActivity extends BaseActivity
        implements View.OnClickListener, ViewPager.OnPageChangeListener,
        EasyPermissions.PermissionCallbacks, OnFragmentInteractionListener{
    private String TAG = MainActivity.class.getName();

    private ImageView mImageHome; // 首页
    private TextView mTextHome; // 首页文字

    private ImageView mImageFind; // 查找
    private TextView mTextFind;   // 查找文字
    private ImageView mMineRed;

    private ImageView mImageMessage; // 消息
    private TextView mTextMessage; // 消息文字

    private ImageView mImageMe; // 我
    private TextView mTextMe; // 我文字

    private RelativeLayout homeBtn;
    private RelativeLayout findBtn;
    private RelativeLayout rlMessage;
    private RelativeLayout meBtn;
    private ImageView mImageCenter;

    public LinearLayout bottomeContainer;

    /**
     * Filled from color resources in initView; recoveryColor paints every tab with mNormalColor,
     * and onClick then gives the chosen tab mSelectedColor.
     */
    private int mNormalColor = 0;
    private int mSelectedColor = 0;

    private int mCurrentIndex = 0;

    private OrdinaryDialog confirmOutDialog;
    private OrdinaryDialog loginDialog;

    /**
     * Also used by onClick, which shows this dialog instead of switching tabs when no user is
     * signed in.
     */
    public OrdinaryDialog getLoginDialog() {
        return loginDialog;
    }

    /**
     * The fragment now on screen. selectFragment hides it before showing the next one, and
     * onBackPressed and hideInputThing check its type.
     */
    private Fragment mCurrentFrgment;
    /**
     * Hold the last local setting rows named for vibration and sound, read in doInBackground. Only
     * the first row of each result is looked at.
     */
    private List<LocalConfig> localConfigsShock;
    private List<LocalConfig> localConfigsVoice;
    private final int REFERSH_LOCATION = 1;
    /**
     * Time in milliseconds of the last notifyUser call, used to space alerts at least 20 seconds
     * apart. It starts at 0, so the first alarm ever seen always notifies.
     */
    private long lastNotifyTime;
    /**
     * Set from the local settings on every alarm or message request and read by notifyUser and its
     * replay loop. A missing setting row leaves both false.
     */
    private boolean isShock = false;
    private boolean isPlayVoice = false;
    private Vibrator vibrator;
    private MediaPlayer mediaplayer;
    /**
     * Created lazily on the main looper the first time the alarm sound completes. It carries the
     * delayed replays that closeNotify removes.
     */
    private Handler mHandler = null;
    /**
     * True between onResume and onPause. The location TimerTask checks it, so location polling is
     * skipped while the screen is paused.
     */
    private boolean isRequest = true;
    private RelativeLayout rlMain;

    /**
     * Timer.cancel drops every task scheduled on the timer, warnTask included. It is safe to call
     * when nothing was scheduled because the user was not signed in.
     */
    private void stopTimer(){
        timer.cancel();
        task.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initFragments fills mFragments before initView can call
        // selectFragment(0), which indexes into that list.
        super.onCreate(savedInstanceState);
        setTitle("主页");
        setContentView(R.layout.activity_main);
        setToolbarVisibility(View.GONE);
        initFragments();
        initView();
        registerMessageReceiver();
        // Shown by onBackPressed. Only a confirming tap acts: it asks ActivityCollector to remove
        // every activity it tracks.
        confirmOutDialog = new OrdinaryDialog(this, new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm){
                    ActivityCollector.removeAllActivity();
                }
            }
        });
        confirmOutDialog.setContent("您确认退出应用程序吗");
        confirmOutDialog.setShowCancel(true);

        // On confirm this opens the login screen, sets the launcher badge to 0 and closes the
        // dialog. It finishes this activity only when ActivityCollector does not report a
        // LoginActivity.
        loginDialog = new OrdinaryDialog(this, new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm){
                    startActivity(new Intent(MainActivity.this,LoginActivity.class));
                    //清空应用程序图标数字
                    ShortcutBadger.applyCount(MainActivity.this, 0);
                    dialog.dismiss();
                    if (!ActivityCollector.isActivityExist(LoginActivity.class)){
                        MainActivity.this.finish();
                    }
                }
            }
        });
        loginDialog.setContent("您还没有登陆,是否前往登陆?");
        loginDialog.setShowCancel(true);
        // Both polls need a signed-in user, because their URLs read the user id. With a delay of 0
        // each task first runs at once, then every 120000 ms (2 min) for locations and every 30000
        // ms (30 s) for messages. Both tasks share the timer's single thread.
        if (JiMiUserManager.getInstance().getCurrentUser() != null && JiMiUserManager.getInstance().getCurrentUseUserId()!=null) {
            timer.schedule(task, 0, 120000);
            timer.schedule(warnTask, 0, 30000);
        }
        // Any other component sending this action makes the message counts, badge and alarm state
        // refresh at once instead of waiting for the next 30-second tick.
        BroadcastManager.getInstance(this).addAction("com.company.project.UPDATE_MESSAGE_INFO", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
              request(CommConstants.NET_MSG_TYPE);
            }
        });
    }

    /**
     * 初始化底部标签栏
     */
    @SuppressLint("ResourceType")
    private void initView() {

        // Looks up the four tab icons, labels and click areas. The home tab starts highlighted to
        // match the map fragment that selectFragment(0) shows.
        mNormalColor = getResources().getColor(R.color.text_home_normal);
        mSelectedColor = getResources().getColor(R.color.text_selected_color);

        mImageHome = (ImageView) findViewById(R.id.tab_img_home);
        mTextHome = (TextView) findViewById(R.id.tab_text_home);

        mImageFind = (ImageView) findViewById(R.id.tab_find_icon);
        mTextFind = (TextView) findViewById(R.id.tab_text_find);

        mImageMessage = (ImageView) findViewById(R.id.tab_img_messages);
        mTextMessage = (TextView) findViewById(R.id.tab_text_messages);


        mImageMe = (ImageView) findViewById(R.id.tab_img_me);
        mTextMe = (TextView) findViewById(R.id.tab_text_me);

        homeBtn = (RelativeLayout) findViewById(R.id.ll);
        findBtn = (RelativeLayout) findViewById(R.id.rl_find_list);
        rlMessage = (RelativeLayout) findViewById(R.id.rl_message);
        meBtn = (RelativeLayout) findViewById(R.id.rl_me);

        homeBtn.setOnClickListener(this);
        findBtn.setOnClickListener(this);
        rlMessage.setOnClickListener(this);
        meBtn.setOnClickListener(this);
        mImageHome.setImageResource(R.mipmap.icon_positioning_pre);
        mTextHome.setTextColor(mSelectedColor);

        bottomeContainer = (LinearLayout) findViewById(R.id.bottome_container);

        // 权限
        if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Shows the map tab straight away only when storage and fine location are already
            // granted. Otherwise nothing is shown until onPermissionsGranted runs for request code
            // 100.
            selectFragment(0);
            // Device loading (NET_GET_DEVICES) needs a current user, because its URL reads the user
            // id and register flag.
            if (JiMiUserManager.getInstance().getCurrentUser() != null) {
                request(CommConstants.NET_GET_DEVICES);
            }
        } else {
            // Request code 100 is the value that onPermissionsGranted and onPermissionsDenied
            // check for.
            EasyPermissions.requestPermissions(this, "数据操作与定位权限", 100, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Switches the visible tab in one transaction. It hides the current fragment, then looks the
     * target up by its class-name tag, so an instance the FragmentManager already holds is reused
     * rather than added twice. A fragment that is not yet added is added under that tag. An
     * already added one is shown, and for the list tab (index 1) its list is requested again
     * first. For example, the first tap on the list tab only adds it, and later taps also call
     * requestList.
     */
    public void selectFragment(int index){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = fragmentManager.beginTransaction();
        if (mCurrentFrgment != null) {
            mFragmentTransaction.hide(mCurrentFrgment);
        }
        // Each fragment's tag is its class name, which is unique because the four tabs use four
        // different classes.
        Fragment to  = getSupportFragmentManager().findFragmentByTag(mFragments.get(index).getClass().getName());
        if (to==null){
            to = mFragments.get(index);
        }
        //如果fragment还没有被add
        if (!to.isAdded()) {
            mFragmentTransaction.add(R.id.fragment_content,to,to.getClass().getName());
        } else {
            if (index == 1){
                Fragment fragment = mFragments.get(1);
                if (fragment instanceof ListFragment){
                    ((ListFragment) fragment).requestList();
                } else if (fragment instanceof ListFragmentNew){
                    ((ListFragmentNew) fragment).requestList();
                }
            }
            mFragmentTransaction.show(to);
        }
        mFragmentTransaction.commit();
        mFragmentTransaction.show(to);
        mCurrentFrgment = to;
        mCurrentIndex = index;
    }

    @Override
    public void onBackPressed() {
        // On the map tab, back first closes the map's popup window if it is open. Only a second
        // press, or a press on any other tab, asks to exit.
        if (mCurrentFrgment!=null && mCurrentFrgment instanceof GaoDeFragment) {
            GaoDeFragment gaoDeFragment = (GaoDeFragment) mCurrentFrgment;
            if (gaoDeFragment.getPopWindows().isShowing()){
                gaoDeFragment.getPopWindows().dismiss();
            } else {
                confirmOutDialog.show();
            }
        } else {
            confirmOutDialog.show();
        }
    }

    /**
     * The tab order is fixed, and index numbers are hard-coded across this class: 0 map
     * (GaoDeFragment), 1 device list, 2 CommunicationFragment, 3 MineFragment. The casts in
     * onSuccess and onActivityResult depend on this order.
     */
    private List<Fragment> mFragments = new ArrayList<>();

    private void initFragments() {
        mFragments.add(GaoDeFragment.newInstance("test","test"));
        // The list variant is chosen once, from isEndUser, when the activity is created. A later
        // account switch in onActivityResult only refreshes this same instance. Group lists go
        // only to ListFragmentNew, and device status goes only to ListFragment.
        if (JiMiUserManager.getInstance().isEndUser()){
            mFragments.add(ListFragmentNew.newInstance());
        } else {
            mFragments.add(ListFragment.newInstance());
        }
        mFragments.add(CommunicationFragment.newInstance("test","test"));
        mFragments.add(MineFragment.newInstance("test", "test"));
    }

    /**
     * Resets all four tabs to their unselected icon and the normal color, so onClick only has to
     * highlight the one tab being selected.
     */
    private void recoveryColor() {
        mImageHome.setImageResource(R.mipmap.icon_positioning_def);
        mTextHome.setTextColor(mNormalColor);

        mImageFind.setImageResource(R.mipmap.icon_list_def);
        mTextFind.setTextColor(mNormalColor);

        mImageMessage.setImageResource(R.mipmap.i_workbench);
        mTextMessage.setTextColor(mNormalColor);

        mImageMe.setImageResource(R.mipmap.icon_my);
        mTextMe.setTextColor(mNormalColor);
    }

    /**
     * Comma-separated ids of the user's devices, rebuilt by NET_GET_DEVICES, for example "12,34".
     * While it is empty the timed location refresh is skipped.
     */
    public String deviceIds = "";

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        if (requestCode == CommConstants.NET_GET_DEVICES) {//设备列表
            return mRequestManager.getResultListSync("LocationService/api.Servlet?method=GetDevices&showNeighbor=T&onlineFlag=T&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId()+"&logUserReg="+ JiMiUserManager.getInstance().getCurrentUser().getRegisterFlag(), Device.class);
        } else if (requestCode == CommConstants.NET_GET_FINAL_LOCATIONS) {//设备位置
            // The first-load and timed location requests send the same body: deviceIds plus a
            // screen size, which getScreenSize always returns as "xxhdpi". They use separate codes
            // only so onSuccess can redraw the map differently for each.
            DeviceParam deviceParam = new DeviceParam();
            deviceParam.setDeviceIds(deviceIds);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            deviceParam.setScreenSize(getScreenSize(metrics.densityDpi));
            return mRequestManager.postResultListSync("LocationService/api.Servlet?method=GetFinalLocations&screenSize=xxhdpi", JsonUtils.beanToJson(deviceParam), Location.class);
        } else if (requestCode == CommConstants.NET_GET_DEVICE_STATUS){//获取终端在线状态
            // A null keyword becomes "" because URLEncoder.encode rejects null. The keyword is
            // kept in parameter so onSuccess can pass the same text to loadDataNew.
            if (id==null){
                id = "";
            }
            parameter = id;
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=GetDeviceStatus&userId="+JiMiUserManager.getInstance().getCurrentUseUserId()+"&keyword="+URLEncoder.encode(id, "UTF-8")+"&logUserReg="+ JiMiUserManager.getInstance().getCurrentUser().getRegisterFlag(), DeviceStatus.class);
        } else if (requestCode == CommConstants.NET_GET_GROUP_FOR_MINE){//通讯列表
            return mRequestManager.getResultListSync("LocationService/api.Servlet?method=GetNeighbors&type=2&keyword=" + JiMiUserManager.getInstance().getCurrentUseUserId(), GroupInfo.class);
        } else if (requestCode == CommConstants.NET_GET_GROUP_FOR_OTHER){//其他通讯列表
            return mRequestManager.getResultListSync("LocationService/api.Servlet?method=GetNeighbors&type=3&keyword=" + JiMiUserManager.getInstance().getCurrentUseUserId(), GroupInfo.class);
        } else if (requestCode == CommConstants.NET_UNBIND_DEVICE){//解绑设备
            // The device id is appended to the URL without URL encoding.
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=UnbindDevice&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId() + "&deviceId=" + id, Object.class);
        } else if (requestCode == CommConstants.NET_BACK_GET_FINAL_LOCATIONS){//定时刷新设备位置
            DeviceParam deviceParam = new DeviceParam();
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            deviceParam.setScreenSize(getScreenSize(metrics.densityDpi));
            deviceParam.setDeviceIds(deviceIds);
            return mRequestManager.postResultListSync("LocationService/api.Servlet?method=GetFinalLocations&screenSize=xxhdpi", JsonUtils.beanToJson(deviceParam), Location.class);
        }else if (requestCode == CommConstants.NET_WARN_LIST){//报警列表
            ResultListJson resultListSync = mRequestManager.getResultListSync("LocationService/api.Servlet?method=GetAlarms&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId(), Alarm.class);
            // The vibration and sound settings are re-read with every alarm request, so a change
            // in the settings takes effect at the next poll. The flag is true only when the first
            // matching row holds exactly "1".
            localConfigsShock = SugarRecord.find(LocalConfig.class, "NAME = ?", new String[]{"震动"});
            if (localConfigsShock!=null && localConfigsShock.size()>=1){
                isShock = "1".equals(localConfigsShock.get(0).getValue());
            } else {
                isShock = false;
            }
            localConfigsVoice = SugarRecord.find(LocalConfig.class, "NAME = ?", new String[]{"声音"});
            if (localConfigsVoice!=null && localConfigsVoice.size()>=1){
                isPlayVoice = "1".equals(localConfigsVoice.get(0).getValue());
            } else {
                isPlayVoice = false;
            }
            return resultListSync;
        } else if (requestCode == CommConstants.NET_MSG_TYPE){//消息统计
            // Returns per-type message counts. onSuccess uses ALARM and SOS to decide on alerts,
            // and sums TZLX1 to TZLX3 for the badge.
            ResultJson resultSync = mRequestManager.getResultSync("LocationService/api.Servlet?method=GetMsgType&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId(), AlarmMsg.class);
            localConfigsShock = SugarRecord.find(LocalConfig.class, "NAME = ?", new String[]{"震动"});
            if (localConfigsShock!=null && localConfigsShock.size()>=1){
                isShock = "1".equals(localConfigsShock.get(0).getValue());
            } else {
                isShock = false;
            }
            localConfigsVoice = SugarRecord.find(LocalConfig.class, "NAME = ?", new String[]{"声音"});
            if (localConfigsVoice!=null && localConfigsVoice.size()>=1){
                isPlayVoice = "1".equals(localConfigsVoice.get(0).getValue());
            } else {
                isPlayVoice = false;
            }
            return resultSync;
        }
        return null;
    }
    /**
     * Exposes the live tab list itself, in the index order set by initFragments.
     */
    public List<Fragment> getFragments(){
        return mFragments;
    }
    /**
     * The last keyword sent with NET_GET_DEVICE_STATUS, handed back to the list in onSuccess.
     */
    private String parameter = "";
    /**
     * A single java.util.Timer, so both tasks run one after another on its one background thread.
     * The request calls they make start from that thread.
     */
    Timer timer = new Timer();
    /**
     * Skips the tick while no devices are known or while the activity is paused. For example,
     * after onPause every tick does nothing until onResume sets isRequest again, and the next
     * refresh then comes within two minutes.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            if (!"".equals(deviceIds) && isRequest){
                request(CommConstants.NET_BACK_GET_FINAL_LOCATIONS);
            }
        }
    };
    /**
     * Unlike the location task, this one keeps running while the activity is paused, so the badge
     * and alarm alerts stay current in the background.
     */
    TimerTask warnTask = new TimerTask() {
        @Override
        public void run() {
            request(CommConstants.NET_MSG_TYPE);
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(int requestCode, Object data) {
        // Rebuilds deviceIds and always chains NET_GET_FINAL_LOCATIONS on a successful answer. A
        // non-zero code only shows the server message and leaves deviceIds unchanged.
        if (requestCode == CommConstants.NET_GET_DEVICES) {
            ResultListJson<Device> deviceListJson = (ResultListJson<Device>) data;
            if (deviceListJson.getCode() == 0) {
                List<Device> list = deviceListJson.getData();
                // Builds the id list and drops the trailing comma. For example, devices 12 and 34
                // give "12,34," and then "12,34". NET_GET_FINAL_LOCATIONS still runs for an empty
                // list so the map is cleared.
                deviceIds = "";
                for (int i = 0; i < list.size(); i++) {
                    Device device = list.get(i);
                    deviceIds += device.getDeviceId() + ",";
                }
                if (!deviceIds .equals("")){
                    deviceIds = deviceIds.substring(0,deviceIds.length()-1);
                }
                if (deviceIds.equals("")){
                    NToast.shortToast(this,"该账户下没有设备");
                }
                request(CommConstants.NET_GET_FINAL_LOCATIONS);
            } else {
                NToast.shortToast(this, deviceListJson.getMessage());
            }
        } else if (requestCode == CommConstants.NET_GET_FINAL_LOCATIONS) {
            // A failed answer clears the map with an empty list. The error toast is suppressed
            // when deviceIds is empty, because the user was already told there are no devices.
            super.onSuccess(requestCode, data);
            ResultListJson<Location> deviceLocationJson = (ResultListJson<Location>) data;
            if (deviceLocationJson.getCode() == 0) {
                List<Location> list = deviceLocationJson.getData();
                ((GaoDeFragment) mFragments.get(0)).addOverlay(list);
            } else {
                ((GaoDeFragment) mFragments.get(0)).addOverlay(new ArrayList<Location>());
                if("".equals(deviceIds)){
                    return;
                }
                NToast.shortToast(this, deviceLocationJson.getMessage());
            }
        } else if (requestCode == CommConstants.NET_GET_DEVICE_STATUS){
            // Device status is only delivered to the ListFragment variant. The answer is dropped
            // when the list tab is a ListFragmentNew.
            super.onSuccess(requestCode, data);
            ResultJson resultJson = (ResultJson) data;
            if (resultJson.getCode() == 0){
                Fragment fragment = mFragments.get(1);
                if (fragment instanceof ListFragment){
                    ((ListFragment) fragment).loadDataNew((DeviceStatus) resultJson.getData(),parameter);
                }
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        }  else if (requestCode == CommConstants.NET_GET_GROUP_FOR_MINE){//通讯列表
            // Group lists are passed on without checking the result code, and only when the list
            // tab is a ListFragmentNew.
            super.onSuccess(requestCode, data);
            ResultListJson resultJson = (ResultListJson) data;
            Fragment fragment = mFragments.get(1);
            if (fragment instanceof ListFragmentNew){
                ((ListFragmentNew) fragment).loadData(resultJson.getData());
            }
        }  else if (requestCode == CommConstants.NET_GET_GROUP_FOR_OTHER){//其他通讯列表
            super.onSuccess(requestCode, data);
            ResultListJson resultJson = (ResultListJson) data;
            Fragment fragment = mFragments.get(1);
            if (fragment instanceof ListFragmentNew){
                ((ListFragmentNew) fragment).loadDataOther(resultJson.getData());
            }
        }  else if (requestCode == CommConstants.NET_UNBIND_DEVICE){
            // After a successful unbind, the list is reloaded and NET_GET_DEVICES runs again. That
            // rebuilds deviceIds, and its success chains a fresh map load.
            super.onSuccess(requestCode, data);
            ResultJson resultJson = (ResultJson) data;
            if (resultJson.getCode() == 0){
                NToast.shortToast(this,"解绑成功");
                Fragment fragment = mFragments.get(1);
                if (fragment instanceof ListFragment){
                    ((ListFragment) fragment).requestList();
                } else if (fragment instanceof ListFragmentNew){
                    ((ListFragmentNew) fragment).requestList();
                }
                request(CommConstants.NET_GET_DEVICES);
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        } else if (requestCode == CommConstants.NET_BACK_GET_FINAL_LOCATIONS) {
            // Same handling as the first load, but addOverlay gets false as its second argument.
            // On failure it also clears the map and stays silent when there are no devices.
            super.onSuccess(requestCode, data);
            ResultListJson<Location> deviceLocationJson = (ResultListJson<Location>) data;
            if (deviceLocationJson.getCode() == 0) {
                List<Location> list = deviceLocationJson.getData();
                ((GaoDeFragment) mFragments.get(0)).addOverlay(list,false);
            } else {
                ((GaoDeFragment) mFragments.get(0)).addOverlay(new ArrayList<Location>(),false);
                if("".equals(deviceIds)){
                    return;
                }
                NToast.shortToast(this, deviceLocationJson.getMessage());
            }
        }else if (requestCode == CommConstants.NET_WARN_LIST){
            ResultListJson<Alarm> resultListJson = (ResultListJson<Alarm>) data;
            // Any alarm in the list starts the map flicker and, subject to the 20-second spacing,
            // sound and vibration. An empty, null or failed list stops both.
            if (resultListJson.getCode() == 0 && resultListJson.getData()!=null && resultListJson.getData().size()>0){
                ((GaoDeFragment) mFragments.get(0)).startFlick();
                if (System.currentTimeMillis() - lastNotifyTime > 20000){
                    lastNotifyTime = System.currentTimeMillis();
                    notifyUser();
                }
            }else {
                ((GaoDeFragment) mFragments.get(0)).stopFlick();
                closeNotify();
            }
        } else if (requestCode == CommConstants.NET_MSG_TYPE){
            ResultJson<AlarmMsg> resultJson = (ResultJson<AlarmMsg>) data;
            AlarmMsg msg = null;
            if (resultJson !=null ){
                msg = resultJson.getData();
            }
            // Alerts fire when either the ALARM or the SOS count is above zero, with null counted
            // as none. A null or failed answer stops the flicker and the alert.
            if (resultJson !=null && resultJson.getCode() == 0 && resultJson.getData()!=null && ((resultJson.getData().getALARM()!=null && resultJson.getData().getALARM()>0) || (resultJson.getData().getSOS()!= null && resultJson.getData().getSOS()>0))){
                ((GaoDeFragment) mFragments.get(0)).startFlick();
                // Example: a poll at t=0 s notifies; an onResume refresh at t=10 s sees 10000 ms,
                // not over 20000, and skips; the poll at t=30 s notifies again. The flicker is
                // restarted on every positive answer either way.
                if (System.currentTimeMillis() - lastNotifyTime > 20000){
                    lastNotifyTime = System.currentTimeMillis();
                    notifyUser();
                }
            }else {
                ((GaoDeFragment) mFragments.get(0)).stopFlick();
                closeNotify();
            }
            //应用图标角标数字
            int number = 0;
            // The badge is the sum of the positive TZLX1, TZLX2 and TZLX3 counts, skipping null or
            // non-positive ones. For example, 2, null and 3 give 5. A null answer gives 0, which
            // clears the badge.
            if (msg !=null && msg.getTZLX1()!=null && msg.getTZLX1()>0){
                number = number+msg.getTZLX1();
            }
            if (msg !=null && msg.getTZLX2()!=null && msg.getTZLX2()>0){
                number = number+msg.getTZLX2();
            }
            if (msg !=null && msg.getTZLX3()!=null && msg.getTZLX3()>0){
                number = number+msg.getTZLX3();
            }

            ShortcutBadger.applyCount(this, number);

            // The communication tab receives msg even when it is null, for example when the answer
            // itself was null.
            if (mFragments!=null && mFragments.size()>=3) {
                Fragment fragment = mFragments.get(2);
                if (fragment != null && fragment instanceof CommunicationFragment) {
                    ((CommunicationFragment) fragment).updateUnReadInfo(msg);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The list and mine tabs need a signed-in user. Without one, the login dialog is shown and
        // the current tab and its highlight stay unchanged. The home and message tabs open without
        // a user.
        if (v.getId() == homeBtn.getId()) {
            recoveryColor();
            mImageHome.setImageResource(R.mipmap.icon_positioning_pre);
            mTextHome.setTextColor(mSelectedColor);
            selectFragment(0);
        } else if (v.getId() == findBtn.getId()) {
            if (JiMiUserManager.getInstance().getCurrentUser() == null) {
                getLoginDialog().show();
                return;
            }
            recoveryColor();
            mImageFind.setImageResource(R.mipmap.icon_list_pre);
            mTextFind.setTextColor(mSelectedColor);
            selectFragment(1);
        } else if (v.getId() == rlMessage.getId()) {
            recoveryColor();
            mImageMessage.setImageResource(R.mipmap.i_workbench_active);
            mTextMessage.setTextColor(mSelectedColor);
            selectFragment(2);

        } else if (v.getId() == meBtn.getId()) {
            if (JiMiUserManager.getInstance().getCurrentUser() == null) {
                getLoginDialog().show();
                return;
            }
            recoveryColor();
            mImageMe.setImageResource(R.mipmap.icon_my_pre);
            mTextMe.setTextColor(mSelectedColor);
            selectFragment(3);
        }
    }

    // 不保存状态
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes come from child screens. RESULT_SWITCH_ACCOUNT reloads devices, the list and
        // the account name; RESULT_CLOSE_MAIN forces a new login; RESULT_ADD_DEVICE reloads devices
        // and the list; RESULT_ADD_BANG reloads only the new list.
        if (resultCode == CommConstants.RESULT_SWITCH_ACCOUNT) {
            request(CommConstants.NET_GET_DEVICES);
            Fragment fragment= mFragments.get(1);
            if (fragment instanceof ListFragment){
                ((ListFragment) fragment).requestList();
            } else if (fragment instanceof ListFragmentNew){
                ((ListFragmentNew) fragment).requestList();
            }
            ((GaoDeFragment) mFragments.get(0)).setAccountName();
        } else if (resultCode == CommConstants.RESULT_POSITION_DEVICE) { //跳转到地图
            // This branch needs a non-null data intent carrying a deviceId extra.
            moveToDevice(data.getStringExtra("deviceId"));
        } else if (resultCode == CommConstants.RESULT_BLUETOOTH_CONNECT) { //跳转通信
            ((CommunicationFragment) mFragments.get(2)).switchContainer();
        } else if (resultCode == CommConstants.RESULT_CLOSE_MAIN) { //强制跳转登陆界面
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else if (resultCode == CommConstants.RESULT_ADD_DEVICE){//强制刷新列表
            request(CommConstants.NET_GET_DEVICES);
            Fragment fragment= mFragments.get(1);
            if (fragment instanceof ListFragment){
                ((ListFragment) fragment).requestList();
            } else if (fragment instanceof ListFragmentNew){
                ((ListFragmentNew) fragment).requestList();
            }
        } else if (resultCode == CommConstants.RESULT_ADD_BANG){//刷新列表
            Fragment fragment= mFragments.get(1);
            if (fragment instanceof ListFragmentNew){
                ((ListFragmentNew) fragment).requestList();
            }
        } else if (resultCode == CommConstants.RESULT_EDIT_USER) {
            ((MineFragment) mFragments.get(3)).setUserName();
        }
    }

    public void moveToDevice(String deviceId) {

    }

    @SuppressLint("ResourceType")
    @Override
    protected void onResume() {
        super.onResume();
        // Resuming re-enables location polling and refreshes message counts at once, so the badge
        // and alarm state are current without waiting up to 30 s.
        isRequest = true;
        isForeground = true;
        request(CommConstants.NET_MSG_TYPE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isForeground is static, so it reflects the activity state to code that has no reference
        // to this instance.
        isRequest = false;
        isForeground = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (100 == requestCode) {
            // Repeats initView's granted branch. The fragment transaction is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectFragment(0);
                    // As in initView: device loading needs a current user.
                    if (JiMiUserManager.getInstance().getCurrentUser() != null) {
                        request(CommConstants.NET_GET_DEVICES);
                    }
                }
            });
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (100 == requestCode) {
            // On denial no tab is selected, so the content area stays empty until a tab is tapped.
            NToast.shortToast(this, "授权被拒绝无法执行地图");
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }


    /**
     * densityDpi is not used. The value is always "xxhdpi", matching the fixed screenSize in the
     * request URLs.
     */
    private String getScreenSize(int densityDpi) {
        return "xxhdpi";
    }


    private void notifyUser() {
        // While the alarm sound is still playing, a new alert does nothing, so repeated polls do
        // not restart the sound or add more vibration.
        if (mediaplayer != null && mediaplayer.isPlaying()) {
            return;
        }
        // Vibration runs for 3000 ms once per alert, and again on each sound replay while
        // vibration stays enabled.
        if (isShock) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(3000); //震动3秒
        }
        if (isPlayVoice) {
            // A previous player is stopped and released, and a fresh one is built from the raw
            // sos_alarm resource for every alert.
            if (mediaplayer != null) {
                mediaplayer.stop();
                mediaplayer.release();
                mediaplayer.setOnCompletionListener(null);
                mediaplayer = null;
            }
            mediaplayer = new MediaPlayer();
            try {
                AssetFileDescriptor fileDescriptor = mContext.getResources().openRawResourceFd(R.raw.sos_alarm);
                mediaplayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                mediaplayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaplayer.start();
            // Sets up a replay loop: each time the sound finishes, and sound is still enabled, it
            // plays again 5000 ms later along with another vibration. The loop continues until
            // closeNotify removes the pending replay and stops the player, or a settings poll
            // turns sound off.
            mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (isPlayVoice) {
                        if (mHandler==null){
                            mHandler = new Handler(getMainLooper());
                        }

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The player may have been released and nulled in onDestroy before
                                // a delayed replay runs.
                                if (mediaplayer!=null) {
                                    mediaplayer.start();
                                }
                                if (isShock && vibrator!=null) {
                                    vibrator.vibrate(3000); //震动3秒
                                }

                            }
                        }, 5000);
                    }
                }
            });
        }
    }

    /**
     * Stops vibration and sound and drops a pending delayed replay; the player is kept until the
     * next notifyUser or onDestroy releases it.
     */
    private void closeNotify() {
        // Pending replays are removed before the player is stopped, so a replay already queued
        // cannot restart it right after.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (mediaplayer != null && mediaplayer.isPlaying()) {
            mediaplayer.stop();
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnects every BLE device and destroys the BLE manager, ends both polls and releases
        // the alarm player.
        super.onDestroy();
        //断开所有BLE连接
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
        stopTimer();
        if (mediaplayer != null) {
            mediaplayer.stop();
            mediaplayer.release();
            mediaplayer = null;
        }
    }

    @Override
    protected void hideInputThing() {
        // Besides the base behaviour, also hides the soft keyboard of the ListFragment variant
        // when it is the visible tab. Any exception from that is ignored.
        super.hideInputThing();
        try{
            if (mCurrentFrgment!=null && mCurrentFrgment instanceof ListFragment) {
                ((ListFragment) mCurrentFrgment).hideSoftInput(this);
            }
        } catch (Exception e){

        }
    }

    //for receive customer msg from jpush server
    private MessageReceiver mMessageReceiver;
    /**
     * Action of the custom messages handled by MessageReceiver. The KEY_ constants name the extras
     * read from its intents.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.company.project.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";

    /**
     * Set true in onResume and false in onPause.
     */
    public static boolean isForeground = false;

    /**
     * Registers MessageReceiver for MESSAGE_RECEIVED_ACTION with the project's own
     * LocalBroadcastManager at high priority. It is called once, from onCreate.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Builds "message : <text>" plus an "extras : <text>" line when extras are not empty, and
     * hands the text to setCostomMsg. Any exception while doing so is caught and ignored.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                    String messge = intent.getStringExtra(KEY_MESSAGE);
                    String extras = intent.getStringExtra(KEY_EXTRAS);
                    StringBuilder showMsg = new StringBuilder();
                    showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
                    if (!ExampleUtil.isEmpty(extras)) {
                        showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
                    }
                    setCostomMsg(showMsg.toString());
                }
            } catch (Exception e){
            }
        }
    }

    private void setCostomMsg(String msg) {

    }
}
