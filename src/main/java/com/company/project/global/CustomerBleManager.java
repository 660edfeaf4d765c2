/*
 * Manages one GATT connection to a BLE peripheral and the data flowing over it. connect opens a
 * GATT client that reports to the shared callback. On connection the callback starts service
 * discovery. Discovery picks the read and write characteristics under a fixed service UUID and
 * turns on notifications for the read one. Notified bytes go to a ReceiveCallBack, and sendBytes
 * writes to the write characteristic. init must run before connect, because connect uses the
 * adapter and context it stores. The GATT handle is shared by the callback and the public methods,
 * and both sides close it and set it to null on disconnect.
 */
package com.company.project.global;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.company.project.model.BlueToothDeviceInfo;
import com.company.project.utils.ByteHexStrUtils;

import java.util.List;
import java.util.UUID;

public class CustomerBleManager {
    private static final String TAG = CustomerBleManager.class.getName();
    /**
     * Created lazily by getInstance, but the constructor is public, so other instances with their
     * own connection state can also exist.
     */
    private static CustomerBleManager mInstance;
    public BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothGatt mBluetoothGatt;
    private BlueToothDeviceInfo blueToothDeviceInfo;
    private ConnectCallBack connectCallBack;
    private Context mContext;
    /**
     * Holds the services from the last successful discovery and is replaced each time discovery
     * succeeds.
     */
    private List<BluetoothGattService> bleServiceList;
    /**
     * Stays null until discovery finds READ_UUID, and is reset at the start of each successful
     * discovery.
     */
    private BluetoothGattCharacteristic readCharacteristic;//读特征值
    /**
     * While this is null, sendBytes drops its data without reporting it.
     */
    private BluetoothGattCharacteristic writeCharacteristic;//写特征值

    /**
     * Only this service is searched. Its FFF1 characteristic is used for notifications and FFF2
     * for writes, and all three are 16-bit ids expanded on the Bluetooth base UUID.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    private static final UUID READ_UUID =  UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    private static  final  UUID WRITE_UUID =  UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * getDefaultAdapter returns null on a device without Bluetooth, and connect then fails on its
     * first use of the adapter.
     */
    public void init(Context context) {
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static CustomerBleManager getInstance() {
        if (mInstance == null) {
            synchronized (CustomerBleManager.class) {
                if (mInstance == null) {
                    mInstance = new CustomerBleManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Every connectGatt call passes this one callback, so its methods read and write the same
     * fields as the public methods, on the callback thread.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, final int newState) {
            Log.e(TAG, "连接状态:" + newState);
            // Callbacks run on a binder thread with no Looper, so each toast is posted to the main
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "连接状态:"+newState, Toast.LENGTH_SHORT).show();
                }
            });
            // success is reported as soon as the link is up, before any services are known. A
            // sendBytes call made straight away finds no write characteristic and is dropped.
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                Log.e(TAG, "连接状态:连接成功");
                if (connectCallBack != null) {
                    connectCallBack.success();
                }

                try {
                    // Blocks the callback thread for 500 ms before discovery starts. An interrupt
                    // only skips the rest of the wait.
                    Thread.sleep(500);//延时处理
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, "开始搜索服务:", Toast.LENGTH_SHORT).show();
                    }
                });
                // The result of the discovery arrives later in onServicesDiscovered.
                if (mBluetoothGatt != null) mBluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Setting the handle to null makes sendBytes and disconnect do nothing, and keeps
                // connect from closing this client a second time.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
                Log.e(TAG, "连接状态:断开连接");
            }
        }
        //发现服务
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "进入搜索服务方法:", Toast.LENGTH_SHORT).show();
                }
            });
            Log.e(TAG, "onServicesDiscovered: BluetoothGatt Status:"+status);
            // If discovery fails, the characteristics found by an earlier discovery are kept.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (bleServiceList != null && bleServiceList.size() > 0) bleServiceList.clear();
                if (mBluetoothGatt != null) bleServiceList = mBluetoothGatt.getServices();
                Log.e(TAG, "onServicesDiscovered: gatt success " + " count:" + bleServiceList.size());
                // Clearing both characteristics first means that a peripheral lacking FFF1 or FFF2
                // on rediscovery leaves that field null instead of keeping a stale object.
                setCharacteristicNull();
                BluetoothGattService service = mBluetoothGatt.getService(SERVICE_UUID);
                if(service==null){
                    Log.e(TAG, "没有匹配到指定的服务UUID！");
                }
                if (service != null) {
                    List<BluetoothGattCharacteristic> gattCharacteristics =
                            service.getCharacteristics();
                    // Each characteristic is checked against both UUIDs. If the service lists one
                    // UUID twice, the last match is the one kept.
                    for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                        Log.e(TAG, characteristic.getUuid().toString());
                        if (characteristic.getUuid().equals(READ_UUID)) {
                            // Notifications are set up before readCharacteristic is assigned.
                            setCharacterNotification(characteristic, true);
                            readCharacteristic = characteristic;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, "搜索到读服务:"+readCharacteristic.getUuid(), Toast.LENGTH_SHORT).show();
                                }
                            });
                            Log.e(TAG, "读:"+characteristic.getProperties());
                        }
                        if (characteristic.getUuid().equals(WRITE_UUID)) {
                            writeCharacteristic = characteristic;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, "搜索到写服务:"+writeCharacteristic.getUuid(), Toast.LENGTH_SHORT).show();
                                }
                            });
                            Log.e(TAG, "写:"+characteristic.getProperties());
                        }
                    }
                }
            }
        }


        // Runs on the callback thread. The bytes are taken from the characteristic at once and
        // passed on to the receiver, which must post any UI work itself. With no receiver set, the
        // data is only logged.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();
            Log.d(TAG, "onCharacteristicChanged: data:"+ ByteHexStrUtils.bytesToHexString(data));
            if (receiveCallBack != null) {
                receiveCallBack.receive(data);
            }
        }


    };

    private void setCharacteristicNull(){
        readCharacteristic = null;
        writeCharacteristic = null;
    }

    /**
     * Turns on local notification delivery, then writes ENABLE_NOTIFICATION_VALUE to the client
     * characteristic configuration descriptor (0x2902) of the characteristic. A failure is only
     * logged and is not reported to the caller.
     */
    private void setCharacterNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        Log.e(TAG, "set ChatacterNotification");
        boolean bEnable = mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
        Log.e(TAG, "set ChatacterNotification:"+ bEnable);
        if(!bEnable){
            Log.e(TAG, "设置通知失败");
        }
        List<BluetoothGattDescriptor> descriptorList = characteristic.getDescriptors();
        if (descriptorList != null && descriptorList.size() > 0) {
            Log.e(TAG, "descriptor != null");
            for (BluetoothGattDescriptor descriptor : descriptorList) {
                // Only the configuration descriptor is written, so no second write is issued while
                // the first one is still pending and other descriptors keep their values.
                if (!CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) continue;
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (mBluetoothGatt.writeDescriptor(descriptor)) {
                    Log.d(TAG, "writeDescriptor:" + "ok ");
                } else {
                    Log.d(TAG, "writeDescriptor:" + "on ");
                }
            }
        }
    }

    public CustomerBleManager() {
    }

    /**
     * Disconnects and closes in one step and drops both the handle and the device. Any exception
     * is only logged.
     */
    public void disconnect() {
        try {
            if (mBluetoothGatt == null) {
                return;
            }
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            mBluetoothDevice = null;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * A later call replaces the stored callback, so the outcome of the earlier connection is
     * reported to the new one.
     */
    public void connect(BluetoothDevice device, ConnectCallBack callBack) {
        connectCallBack = callBack;
        // The device is looked up again through the adapter by its address, so only the address of
        // the passed device is used.
        BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(device.getAddress());
        if (bluetoothDevice == null)  {
            Log.e(TAG, "外设没有找到,连接失败");
            connectCallBack.fail("外设没有找到,连接失败");
        }
        mBluetoothDevice = bluetoothDevice;
        // Closes any earlier client first, so that only one client reports to mGattCallback at a
        // time.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        //尝试连接外设
        mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mGattCallback);
        Log.e(TAG, "尝试创建一个新连接,连接外设Gatt新通道");
        if (mBluetoothGatt != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, "Gatt通道建立成功:", Toast.LENGTH_SHORT).show();
                }
            });
            Log.e(TAG, "Gatt通道建立成功");
        } else {
            Log.e(TAG, "Gatt通道建立失败");
            callBack.fail("外设没有找到,连接失败");
        }
    }

    /**
     * No queue is kept. The boolean from writeCharacteristic is not checked, so the caller is not
     * told when a write is not accepted.
     */
    public void sendBytes(byte[] bytes) {
        if (mBluetoothGatt == null || writeCharacteristic == null) {
            return;
        }
        writeCharacteristic.setValue(bytes);
        mBluetoothGatt.writeCharacteristic(writeCharacteristic);
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public ConnectCallBack getConnectCallBack() {
        return connectCallBack;
    }

    public void setConnectCallBack(ConnectCallBack connectCallBack) {
        this.connectCallBack = connectCallBack;
    }

    public BlueToothDeviceInfo getBlueToothDeviceInfo() {
        return blueToothDeviceInfo;
    }

    public void setBlueToothDeviceInfo(BlueToothDeviceInfo blueToothDeviceInfo) {
        this.blueToothDeviceInfo = blueToothDeviceInfo;
    }

    /**
     * Called on the callback thread for each notification. While it is null, received data is only
     * logged.
     */
    private ReceiveCallBack receiveCallBack;

    public void setReceiveCallBackListener(ReceiveCallBack receiveCallBack) {
        this.receiveCallBack = receiveCallBack;
    }

    public interface ReceiveCallBack {
        void receive(byte[] data);
    }

    /**
     * success is called by the callback when the link comes up. fail is called only from connect,
     * with a message.
     */
    public interface ConnectCallBack {

        void success();

        void fail(String mess);
    }

}
