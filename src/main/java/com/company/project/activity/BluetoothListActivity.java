/*
 * Shows a list of nearby Bluetooth LE devices found by a BleManager scan and connects to the one
 * the user taps through the shared StartBlueToothManager singleton. It then parses the packets
 * that manager passes to receive. Packets are told apart by a two-character tag in bytes 1 and 2:
 * basic-info packets set isGetDeviceInfo, state packets set isGetDeviceStateInfo, and both fill
 * fields of the shared BlueToothDeviceInfo. Once both flags are set, the activity marks the
 * manager connected, posts acceptAllData to its handler and finishes with
 * RESULT_BLUETOOTH_CONNECT. The header's right-hand text restarts the scan.
 */
package com.company.project.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.adapter.BlueToothAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.global.StartBlueToothManager;
import com.company.project.model.BlueToothDeviceInfo;
import com.company.project.view.NToast;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件描述：获取蓝牙列表
 **/

public class BluetoothListActivity extends BaseActivity implements View.OnClickListener, StartBlueToothManager.ReceiveCallBack {
    private String TAG = BluetoothListActivity.class.getName();
    private RecyclerView recyclerView;
    private BlueToothAdapter blueToothAdapter;
    private IntentFilter filter;
    private BroadcastReceiver mReceiver;
    /**
     * Set after a BL, BM or BF packet of the required length is parsed; nothing here resets it, so
     * it stays true for the life of the screen.
     */
    private boolean isGetDeviceInfo = false;
    /**
     * Set after a B0 packet is parsed for a device whose name starts with X10 or X12; like
     * isGetDeviceInfo, it is never cleared.
     */
    private boolean isGetDeviceStateInfo = false;
    /**
     * 接受到所有数据
     */
    private int acceptAllData = 3;
    /**
     * 等待数据
     */
    private int waitData = 2;


    /**
     * Message codes: 1 refreshes the list, acceptAllData (3) closes the screen with a result, and
     * waitData (2) only re-posts itself. The Handler is built in a field initializer with no
     * Looper, so it binds to the thread that creates the activity.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                blueToothAdapter.notifyDataSetChanged();
            } else if (acceptAllData == msg.what) {
                // RESULT_BLUETOOTH_CONNECT tells the calling screen that a device was connected
                // and all of its data was read.
                setResult(CommConstants.RESULT_BLUETOOTH_CONNECT);
                finish();
            } else if (waitData == msg.what) {
                // Each waitData message schedules another one 100 ms later, so the loop keeps
                // running until onDestroy removes pending waitData messages.
                mHandler.sendEmptyMessageDelayed(waitData, 100);
            }
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_list);
        setTitle("蓝牙列表");
        setHeadRightText("重新扫描");
        setHeadRightTextVisibility(View.VISIBLE);
        // Clicks on the header text reach onClick, which starts a new scan.
        getHeadRightText().setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list starts empty. onScanning fills it with BleDevice objects, and the item click
        // listener casts entries back to that type.
        blueToothAdapter = new BlueToothAdapter(R.layout.item_bluetooth, new ArrayList());
        blueToothAdapter.setEmptyView(R.layout.view_empty, recyclerView);
        recyclerView.setAdapter(blueToothAdapter);
        blueToothAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                // Classic discovery is stopped and the previously connected device is disconnected
                // and cleared before the new one is connected, so the manager does not keep two
                // devices.
                if (StartBlueToothManager.getInstance().getBluetoothAdapter().isDiscovering()) {
                    StartBlueToothManager.getInstance().getBluetoothAdapter().cancelDiscovery();
                }
                if (BleManager.getInstance().isConnected(StartBlueToothManager.getInstance().mCurrentBleDevice)) {
                    BleManager.getInstance().disconnect(StartBlueToothManager.getInstance().mCurrentBleDevice);
                    StartBlueToothManager.getInstance().mCurrentBleDevice = null;
                }

                // position indexes the adapter data, which holds exactly the devices that
                // onScanning added.
                BleDevice bleDevice = (BleDevice) adapter.getData().get(position);
                // The BLE scan is stopped before connecting so the connect is not competing with a
                // running scan.
                BleManager.getInstance().cancelScan();
                StartBlueToothManager.getInstance().connectDevice(bleDevice);
            }
        });
        // Without BLE support the method returns early, so no scan starts and this activity is
        // never registered as the receive listener.
        if (!BleManager.getInstance().isSupportBle()) {
            NToast.shortToast(this, "不支持蓝牙");
            return;
        }
        if (!BleManager.getInstance().isBlueEnable()) {
            BleManager.getInstance().enableBluetooth();
        }
        // Global BleManager settings: one reconnect attempt after 5000 ms, writes split into
        // 20-byte chunks, a 20 s connect timeout and a 5 s timeout per operation.
        BleManager.getInstance().enableLog(true)
                .setReConnectCount(1, 5000)
                .setSplitWriteNum(20)
                .setConnectOverTime(20000)
                .setOperateTimeout(5000);
        scanDevice();

        // From here on, packets from the connected device are delivered to receive below.
        StartBlueToothManager.getInstance().setReceiveCallBackListener(this);

    }

    /**
     * Registers one receiver under four separate filters; the filter field keeps only the last
     * one. Found-device broadcasts fall through the first check with no action. Discovery start
     * shows a toast and discovery finish does nothing. A state change reads the current state from
     * the manager's adapter rather than from the intent and warns only when Bluetooth is off.
     */
    private void initControl() {
        //注册广播接收者，接收并处理搜索结果
        filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!BluetoothDevice.ACTION_FOUND.equals(action)) {
                    if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                        Toast.makeText(getApplicationContext(), "开始搜索设备...",
                                Toast.LENGTH_SHORT).show();
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        // 搜索结束时不做处理
                    } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                        int blueState = StartBlueToothManager.getInstance().getBluetoothAdapter().getState();
                        switch (blueState) {
                            case BluetoothAdapter.STATE_OFF:
                                Toast.makeText(context, "请打开蓝牙", Toast.LENGTH_LONG).show();
                                break;
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                break;
                            case BluetoothAdapter.STATE_ON:
                                break;
                            case BluetoothAdapter.STATE_TURNING_ON:
                                break;
                        }
                    }
                }
            }
        };
        registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending waitData messages are removed so the self-repeating 100 ms loop stops with the
        // screen.
        mHandler.removeMessages(waitData);
        mHandler = null;
    }

    /**
     * Each call installs a fresh scan rule and starts a new scan. The 20 s timeout ends the scan
     * and triggers onScanFinished.
     */
    private void scanDevice() {
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setAutoConnect(false)               // 连接时的autoConnect参数，可选，默认false
                .setScanTimeOut(20000)               // 扫描超时时间，可选，默认10秒; 小于等于0表示不限制扫描时间
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                // The list is cleared when each scan starts, so a rescan shows only devices found
                // by that scan.
                blueToothAdapter.setNewData(new ArrayList());
                NToast.shortToast(BluetoothListActivity.this, "开始扫描蓝牙设备");
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // Devices with a null or empty name are not listed.
                if (bleDevice == null || bleDevice.getName() == null || "".equals(bleDevice.getName())) {
                    return;
                }
                blueToothAdapter.addData(bleDevice);
                blueToothAdapter.notifyDataSetChanged();
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                NToast.shortToast(BluetoothListActivity.this, "扫描完成,如果未发现设备,请重新扫描");
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == getHeadRightText().getId()) {
            scanDevice();
        }
    }

    @Override
    public void receive(byte[] bytes) {
        /**
         * 已经退出，不执行任何操作
         */
        if (isFinishing()) {
            return;
        }


        /**=======*\
         * 接受参数
         * \**=======*/

        if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo() == null) {
            // The shared info object is created on first use so the setters below always have a
            // target. The device name is refreshed from the current device on every packet, even
            // one too short to parse.
            BlueToothDeviceInfo blueToothDeviceInfo = new BlueToothDeviceInfo();
            StartBlueToothManager.getInstance().setBlueToothDeviceInfo(blueToothDeviceInfo);
        }

        if (StartBlueToothManager.getInstance().mCurrentBleDevice != null) {
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setDeviceName(StartBlueToothManager.getInstance().mCurrentBleDevice.getName());
        }
        // A packet shorter than 3 bytes has no complete tag and is dropped.
        if (bytes == null || bytes.length < 3) {
            return;
        }
        Log.v(TAG, new String(new byte[]{bytes[0]}));

        // The tag is built from two raw bytes with the default charset. For ASCII tags such as
        // "BL", this gives the two matching characters.
        String type = new String(new byte[]{bytes[1], bytes[2]});

        //设备基本信息
        if ("BA".equals(type)) {
            // On BA, a background thread sends two fixed commands, waiting 500 ms before each, so
            // the sleeps do not block the caller.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        byte[] command = new byte[]{0x24, 0x41, 0x41, 0x05, 0x21};
                        StartBlueToothManager.getInstance().sendBytes(command);
                        command = new byte[]{0x24, 0x41, 0x30, 0x05, 0x50};
                        Thread.sleep(500);
                        StartBlueToothManager.getInstance().sendBytes(command);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }).start();

        }
        //版本基本信息
        if (("BL".equals(type) && bytes.length >= 14)
                || ("BM".equals(type) && bytes.length >= 18)
                || ("BF".equals(type) && bytes.length >= 14)) {
            // The length guards match the highest index read: BL and BF read up to byte 13 and
            // need 14 bytes, while BM reads up to byte 17 and needs 18.
            if ("BL".equals(type) || "BM".equals(type)) {
                if ("BL".equals(type)) {
                    // BL: byte 4 is the device type. Bytes 5–7 and 8–10 become dotted versions of
                    // unsigned values, for example 1,2,3 gives "1.2.3". Bytes 11–13 are read as a
                    // big-endian unsigned number, for example 0x01,0x00,0x00 gives hex "010000"
                    // and then "65536".
                    StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setDeviceType(bytes[4] & 0xff);
                    StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setVersion((bytes[5] & 0xff) + "." + (bytes[6] & 0xff) + "." + (bytes[7] & 0xff));
                    StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setSoftwareVersion((bytes[8] & 0xff) + "." + (bytes[9] & 0xff) + "." + (bytes[10] & 0xff));

                    StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setUserCardNum(String.valueOf(Long.parseLong(HexUtil.formatHexString(new byte[]{bytes[11], bytes[12], bytes[13]}), 16)));
                } else if ("BM".equals(type)) {
                    // BM: bytes 11–17 are read as one big-endian unsigned value. Seven bytes are
                    // 56 bits, which fits in a long, and the value is stored as a decimal string.
                    StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setImei(String.valueOf(Long.parseLong(HexUtil.formatHexString(new byte[]{bytes[11], bytes[12], bytes[13], bytes[14], bytes[15], bytes[16], bytes[17]}), 16)));
                }
            } else if ("BF".equals(type)) {
                // BF fills the same versions and card number as BL but leaves the device type
                // unchanged.
                StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setVersion((bytes[5] & 0xff) + "." + (bytes[6] & 0xff) + "." + (bytes[7] & 0xff));
                StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setSoftwareVersion((bytes[8] & 0xff) + "." + (bytes[9] & 0xff) + "." + (bytes[10] & 0xff));

                StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setUserCardNum(String.valueOf(Long.parseLong(HexUtil.formatHexString(new byte[]{bytes[11], bytes[12], bytes[13]}), 16)));
            }
            isGetDeviceInfo = true;
        }
        //X10设备状态参数
        if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getDeviceName().startsWith("X10") && "B0".equals(type) && bytes.length >= 13) {
            // X10 B0 layout: byte 4 is a mode flag (0 means power saving), bytes 5–7 hold six
            // 4-bit counts, byte 8 is signal strength, and bytes 9–12 are single unsigned values.
            String shepingState = (bytes[4] & 0xff) == 0 ? "北斗射频状态:省电模式" : "北斗射频状态:工作模式";
            int GSMintensity = bytes[8] & 0xff;
            // Signal example: a raw value of 99 becomes 0. A raw value of 17 becomes 17/5 = 3. A
            // raw value of 31 becomes 6, which is capped to 5. A value above 31 skips the division
            // and is also capped to 5.
            GSMintensity = GSMintensity == 99 ? 0 : GSMintensity;
            GSMintensity = (GSMintensity >= 0) && (GSMintensity <= 31) ? GSMintensity / 5 : GSMintensity;
            GSMintensity = GSMintensity > 5 ? 5 : GSMintensity;
            int[] weixingNumArray = new int[6];
            // The three bytes are turned into a binary string. For example, 0x12,0x34,0x56 gives
            // "100100011010001010110", which is 21 digits long.
            String value = Long.toString(Long.parseLong(HexUtil.formatHexString(new byte[]{bytes[5], bytes[6], bytes[7]}), 16), 2);
            // The string is left-padded to 24 digits so that each 4-digit group lines up with one
            // nibble; the 21-digit example gains three zeros.
            for (int i = 24 - value.length(); i > 0; i--) {
                value = "0" + value;
            }
            // The six groups are parsed as binary; the "0000" prefix does not change the value.
            // The example gives 1,2,3,4,5,6.
            weixingNumArray[0] = Integer.valueOf("0000" + value.substring(0, 4), 2);
            weixingNumArray[1] = Integer.valueOf("0000" + value.substring(4, 8), 2);
            weixingNumArray[2] = Integer.valueOf("0000" + value.substring(8, 12), 2);
            weixingNumArray[3] = Integer.valueOf("0000" + value.substring(12, 16), 2);
            weixingNumArray[4] = Integer.valueOf("0000" + value.substring(16, 20), 2);
            weixingNumArray[5] = Integer.valueOf("0000" + value.substring(20, 24), 2);
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setShePinState(shepingState);
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setGSM(GSMintensity);
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setWeixingNumArray(weixingNumArray);
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setShengYuDianLiang(bytes[9] & 0xff);
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setXinDao(bytes[10] & 0xff);
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setWorkMode(bytes[11] & 0xff);
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setWorkState(bytes[12] & 0xff);
            isGetDeviceStateInfo = true;
        }

        //X12设备状态参数
        if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getDeviceName().startsWith("X12") && "B0".equals(type) && bytes.length >= 17) {
            // X12 B0 layout: the mode flag and the nibbles are read as for X10, the signal is
            // fixed at 0, byte 8 is the battery value, bytes 9–14 are single unsigned values, and
            // bytes 15–16 are read big-endian, for example 0x03,0xF2 gives 1010.
            String shepingState = (bytes[4] & 0xff) == 0 ? "北斗射频状态:省电模式" : "北斗射频状态:工作模式";
            int[] weixingNumArray = new int[6];
            String value = Long.toString(Long.parseLong(HexUtil.formatHexString(new byte[]{bytes[5], bytes[6], bytes[7]}), 16), 2);
            for (int i = 24 - value.length(); i > 0; i--) {
                value = "0" + value;
            }
            weixingNumArray[0] = Integer.valueOf("0000" + value.substring(0, 4), 2);
            weixingNumArray[1] = Integer.valueOf("0000" + value.substring(4, 8), 2);
            weixingNumArray[2] = Integer.valueOf("0000" + value.substring(8, 12), 2);
            weixingNumArray[3] = Integer.valueOf("0000" + value.substring(12, 16), 2);
            weixingNumArray[4] = Integer.valueOf("0000" + value.substring(16, 20), 2);
            weixingNumArray[5] = Integer.valueOf("0000" + value.substring(20, 24), 2);
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setShePinState(shepingState);
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setGSM(0);
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setWeixingNumArray(weixingNumArray);
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setShengYuDianLiang(bytes[8] & 0xff);
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setDuoGongNengJian(bytes[9] & 0xff);
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setFengmingQi(bytes[10] & 0xff);
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setBaoshandeng(bytes[11] & 0xff);
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setWorkState(bytes[12] & 0xff);
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setWenDu(bytes[13] & 0xff);
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setShiDu(bytes[14] & 0xff);
            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setQiYa(Integer.parseInt(HexUtil.formatHexString(new byte[]{bytes[15], bytes[16]}), 16));
            isGetDeviceStateInfo = true;
        }

        // Both kinds of data must have arrived. Basic info alone, or state alone, only keeps the
        // wait loop going.
        if (isGetDeviceStateInfo && isGetDeviceInfo) {
            // The shared manager is marked connected only after a full set of data has been read.
            StartBlueToothManager.getInstance().mDeviceConnected = true;
            mHandler.sendEmptyMessage(acceptAllData);
        } else {
            // Until then, each packet adds another waitData message 100 ms out.
            mHandler.sendEmptyMessageDelayed(waitData, 100);
        }


    }
}
