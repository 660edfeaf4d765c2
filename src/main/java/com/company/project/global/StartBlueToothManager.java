/*
 * Connects to one BLE device through FastBle, subscribes to its notifications, and routes each
 * notified packet by the code in bytes 1 and 2 to parsers that save the results with SugarRecord
 * and notify registered listeners. Message packets are put together in dealMessages, either
 * straight from the callback or, when one notification carries several 20-byte packets, after
 * dealAllMessages splits them into listTempBytes, which a background thread drains. LuShu and
 * YouLin packets gather in memory lists until the count in byte 4 is reached; then the stored
 * table is replaced and a feedback write goes back through sendBytes. init must run before
 * connectDevice so that the context exists and the polling thread is running.
 */
package com.company.project.global;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.company.project.model.BestNewMessage;
import com.company.project.model.BlueToothDeviceInfo;
import com.company.project.model.LocalConfig;
import com.company.project.model.LocalWeather;
import com.company.project.model.LuShuItem;
import com.company.project.model.SmsMessage;
import com.company.project.model.YouLinData;
import com.company.project.model.jimimodel.LocalContact;
import com.company.project.utils.AppDateUtils;
import com.company.project.utils.ByteHexStrUtils;
import com.company.project.utils.SmsAnalysisUtils;
import com.orm.SugarRecord;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages the BLE connection to the device and handles the data it sends.
 */
public class StartBlueToothManager {
    /**
     * Singleton instance
     */
    private static StartBlueToothManager mInstance = null;

    /**
     * Set by init and used only to show Toast messages.
     */
    private Context context;

    /**
     * Pairing record device list
     */
    public ArrayList<BluetoothDevice> mPairedDevices;//配对记录设备列表

    public BluetoothDevice mCurrentDevice;//当前设备

    /**
     * Assigned in onConnectSuccess; sendBytes writes only while this is non-null and FastBle
     * reports it connected.
     */
    public BleDevice mCurrentBleDevice;

    /**
     * Devices connected ?
     */
    public boolean mDeviceConnected = false;//设备已连接？

    public Handler mMainHanlder;

    /**
     * Last connected device
     */
    public String mStrLastConnectedDevice;

    /**
     * Taken from BluetoothAdapter.getDefaultAdapter() in init, which returns null on hardware
     * without Bluetooth.
     */
    public BluetoothAdapter mBluetoothAdapter;
    public ConnectThread mConnectThread;
    public ConnectedThread mConnectedThread;
    /**
     * Disconnect notice
     */
    public interface BleDisConnectedCallBack {
        /**
         * Gets the isActiveDisConnected flag that FastBle passes to onDisConnected, so true means
         * the app itself ended the link.
         */
        void disConnected(boolean isConnect);
    }

    /**
     * Only one listener is held; each setter call replaces the previous one.
     */
    private BleDisConnectedCallBack bleDisConnectedCallBackListener;

    public BleDisConnectedCallBack getBleDisConnectedCallBackListener() {
        return bleDisConnectedCallBackListener;
    }

    public void setBleDisConnectedCallBackListener(BleDisConnectedCallBack bleDisConnectedCallBackListener) {
        this.bleDisConnectedCallBackListener = bleDisConnectedCallBackListener;
    }

    /**
     * Called right after bleDisConnectedCallBackListener, with the same flag, on every disconnect.
     */
    private BleDisConnectedCallBackForChat bleDisConnectedCallBackForChatListener;

    public void setBleDisConnectedCallBackForChatListener(BleDisConnectedCallBackForChat bleDisConnectedCallBackForChatListener) {
        this.bleDisConnectedCallBackForChatListener = bleDisConnectedCallBackForChatListener;
    }

    /**
     * Same signature as BleDisConnectedCallBack but held in a separate field, so two screens can
     * listen at the same time.
     */
    public interface BleDisConnectedCallBackForChat {
        void disConnected(boolean isConnect);
    }

    /**
     * Total number of route-book items
     */
    private int totalNum = 0;

    /**
     * Total number of packets of the BeiDou message being assembled
     */
    private int messageTotalNum = 0;
    /**
     * Total number of neighbour items
     */
    private int youLinTotalNum = 0;

    /**
     * Packets of the message being assembled
     */
    private List<byte[]> smsMessage = new ArrayList<>();


    /**
     * Parsed LuShu packets in arrival order; emptied once its size equals totalNum and the batch
     * is saved.
     */
    private List<LuShuItem> luShuItems = new ArrayList<>();

    /**
     * Parsed YouLin packets; emptied once its size equals youLinTotalNum and the batch is saved.
     */
    private List<YouLinData> youLinDataList = new ArrayList<>();

    /**
     * Whether buffered message packets are waiting to be processed
     */
    private volatile boolean isHasMessages = false;

    /**
     * Supplied from outside; status packets are skipped while it is null, and otherwise update its
     * GSM, satellite counts and ShengYuDianLiang.
     */
    private BlueToothDeviceInfo blueToothDeviceInfo;

    /**
     * Call once: it starts messageThread, and Thread.start on an already started thread throws
     * IllegalThreadStateException.
     */
    public void init(Context context) {
        this.context = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mPairedDevices = new ArrayList<>();
        messageThread.start();
    }

    //线程轮询消息列表中所有消息
    private Thread messageThread = new Thread(new Runnable() {
        // Drains the packets that dealAllMessages split out and feeds each one to dealMessages.
        @Override
        public void run() {
            // The loop has no exit, so the thread keeps polling the flag for the life of the
            // process.
            while (true) {
                if (isHasMessages) {
                    // Indexing stops early once a message completes, because dealMessages then
                    // clears listTempBytes and size() drops to zero.
                    for (int i = 0; i < listTempBytes.size(); i++) {

                        try {
                            // dealMessages is synchronized on this instance, so packets from this
                            // thread and from the BLE callback are never merged at the same
                            // moment.
                            dealMessages(listTempBytes.get(i));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    //缓存的分包都处理过一遍仍未拼成短信(缺包)：放弃并重置，不再重复处理
                    synchronized (StartBlueToothManager.this) {
                        // Checked again under the same lock as dealMessages, because a completed
                        // message may already have reset everything; only a batch that finished
                        // without producing a message is dropped here.
                        if (isHasMessages) {
                            messageTotalNum = 0;
                            smsMessage.clear();
                            listTempBytes.clear();
                            isHasMessages = false;
                        }
                    }
                }
            }
        }
    });

    /**
     * Synchronized because the BLE callback thread adds to it while messageThread reads it and
     * dealMessages clears it.
     */
    private List<byte[]> listTempBytes = Collections.synchronizedList(new ArrayList<byte[]>());

    /**
     * Returns the singleton instance.
     *
     * @return StartBlueToothManager
     */
    public static StartBlueToothManager getInstance() {
        // Lazy creation; the class lock plus the second null check keep two threads from each
        // building an instance.
        if (mInstance == null) {
            synchronized (StartBlueToothManager.class) {
                if (mInstance == null) {
                    mInstance = new StartBlueToothManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Receives the raw data sent by the device
     */
    public interface ReceiveCallBack {
        /**
         * Gets every notification payload after the built-in parsing has run, including payloads
         * too short to parse.
         */
        void receive(byte[] bytes);
    }

    private ReceiveCallBack receiveCallBackListener;

    public void setReceiveCallBackListener(ReceiveCallBack receiveCallBackListener) {
        this.receiveCallBackListener = receiveCallBackListener;
    }

    public interface LuShuListenerBack {

        /**
         * num is the totalNum of the batch just saved.
         */
        void luShuReceive(int num);

    }

    public interface YouLinListenerBack {
        /**
         * num is the youLinTotalNum of the batch just saved.
         */
        void youLinReceive(int num);
    }

    public interface BeiDouMessageListenerBack {
        /**
         * num is the new value of the LocalConfig counter after it was incremented for the saved
         * message.
         */
        void messageAcceptedNum(int num);
    }

    private LuShuListenerBack luShuListenerBackListener;

    public LuShuListenerBack getLuShuListenerBackListener() {
        return luShuListenerBackListener;
    }

    public void setLuShuListenerBackListener(LuShuListenerBack luShuListenerBackListener) {
        this.luShuListenerBackListener = luShuListenerBackListener;
    }

    private YouLinListenerBack youLinListenerBackListener;

    public void setYouLinListenerBackListener(YouLinListenerBack youLinListenerBackListener) {
        this.youLinListenerBackListener = youLinListenerBackListener;
    }

    private BeiDouMessageListenerBack beiDouMessageListenerBackListener;

    public void setBeiDouMessageListenerBackListener(BeiDouMessageListenerBack beiDouMessageListenerBackListener) {
        this.beiDouMessageListenerBackListener = beiDouMessageListenerBackListener;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public BlueToothDeviceInfo getBlueToothDeviceInfo() {
        return blueToothDeviceInfo;
    }

    public void setBlueToothDeviceInfo(BlueToothDeviceInfo blueToothDeviceInfo) {
        this.blueToothDeviceInfo = blueToothDeviceInfo;
    }

    /**
     * Writes bytes to the connected device.
     * @param message the bytes to send
     */
    public void sendBytes(byte[] message) {

        // Writes happen only with a current device that FastBle reports connected; otherwise the
        // bytes are dropped without notice.
        if (!(mCurrentBleDevice == null || !BleManager.getInstance().isConnected(mCurrentBleDevice))) {

            // The two ternaries pick the service and characteristic identifiers from the device
            // name before the write.
            BleManager.getInstance().write(
                    mCurrentBleDevice,
                    mCurrentBleDevice.getName().startsWith("") ? "" : "",
                    mCurrentBleDevice.getName().startsWith("") ? "" : "",
                    message,
                    new BleWriteCallback() {

                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        }

                        @Override
                        public void onWriteFailure(final BleException exception) {
                            if (context != null) {
                                Toast.makeText(context, exception.getCode() + "," + exception.getDescription(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    /**
     * Hands bytes straight to the receive listener and skips all parsing, so screens can be driven
     * without a device.
     */
    public void testReceive(byte[] message) {
        if (receiveCallBackListener != null) {
            receiveCallBackListener.receive(message);
        }
    }


    /**
     * Starts a FastBle connection; on success the device becomes mCurrentBleDevice and
     * notifications are routed through onCharacteristicChanged.
     */
    public void connectDevice(final BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Toast.makeText(context, "开始连接设备", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Toast.makeText(context, "" + exception.getCode() + "," + exception.getDescription(), Toast.LENGTH_SHORT).show();

            }

            // Stores the device, waits briefly, then subscribes to notifications on the
            // identifiers chosen from the device name.
            @Override
            public void onConnectSuccess(final BleDevice bleDevice, BluetoothGatt gatt, int status) {

                mCurrentBleDevice = bleDevice;

                Toast.makeText(context, "连接设备成功,等待握手", Toast.LENGTH_SHORT).show();

                try {
                    // Blocks the connect callback thread for 100 ms before notify is requested.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                BleManager.getInstance().notify(
                        bleDevice,
                        bleDevice.getName().startsWith("") ? "" : "",
                        bleDevice.getName().startsWith("") ? "" : "",
                        new BleNotifyCallback() {

                            @Override
                            public void onNotifySuccess() {
                            }

                            @Override
                            public void onNotifyFailure(final BleException exception) {
                            }

                            // Each payload can reach several handlers below, since the code checks
                            // are separate ifs, and the receive listener gets it last in every
                            // case.
                            @Override
                            public void onCharacteristicChanged(byte[] data) {

                                // Bytes 1 and 2 hold the command code, so at least three bytes are
                                // needed; byte 0 is never looked at.
                                if (data != null && data.length >= 3) {

                                    // The code string built from bytes 1 and 2 is compared with
                                    // each command code to pick the handler.
                                    String prevorder = ByteHexStrUtils.getStringForBytes(new byte[]{data[1], data[2]});

                                    if ("".equals(prevorder)) {
                                        saveLuShu(data);
                                    }

                                    if ("".equals(prevorder)) {
                                        saveYouLin(data);
                                    }

                                    if ("".equals(prevorder)) {
                                        dealWeather(data);
                                    }

                                    // Status packets are handled only when device info was set;
                                    // the byte layout depends on the device name.
                                    if ("".equals(prevorder) &&
                                            getBlueToothDeviceInfo() != null) {
                                        if (getBlueToothDeviceInfo().getDeviceName().startsWith("")) {

                                            // Byte 8 holds signal strength: 99 becomes 0, and 0 to
                                            // 31 are divided by 5 (e.g. 27 gives 5, 31 gives 6),
                                            // then anything above 5 is capped, so 31 and 200 both
                                            // end as 5.
                                            int gsm = data[8] & 0xFF;

                                            if (gsm == 99) {
                                                gsm = 0;
                                            }

                                            if (gsm >= 0 && gsm <= 31) {
                                                gsm = gsm / 5;
                                            }

                                            if (gsm > 5) {
                                                gsm = 5;
                                            }

                                            // Bytes 5 to 7 hold six 4-bit satellite counts, high
                                            // nibble first: 0x12 0x34 0x56 gives 1, 2, 3, 4, 5, 6.
                                            int[] weixingNumArray = new int[6];

                                            String satelliteBits = Long.toString(Long.parseLong(HexUtil.formatHexString(new byte[]{data[5], data[6], data[7]}), 16), 2);

                                            // Long.toString drops leading zeros (0x123456 gives 21
                                            // binary digits), so the string is padded back to 24
                                            // characters to keep the substring offsets fixed.
                                            int preNum = 24 - satelliteBits.length();

                                            for (int i = 0; i < preNum; i++) {
                                                satelliteBits = 0 + "" + satelliteBits;
                                            }

                                            String bits1 = satelliteBits.substring(0, 4);
                                            String bits2 = satelliteBits.substring(4, 8);
                                            String bits3 = satelliteBits.substring(8, 12);
                                            String bits4 = satelliteBits.substring(12, 16);
                                            String bits5 = satelliteBits.substring(16, 20);
                                            String bits6 = satelliteBits.substring(20, 24);

                                            // The "0000" prefix adds only zero bits, so each value
                                            // stays in 0 to 15.
                                            int num1 = Integer.valueOf("0000" + bits1, 2);
                                            int num2 = Integer.valueOf("0000" + bits2, 2);
                                            int num3 = Integer.valueOf("0000" + bits3, 2);
                                            int num4 = Integer.valueOf("0000" + bits4, 2);
                                            int num5 = Integer.valueOf("0000" + bits5, 2);
                                            int num6 = Integer.valueOf("0000" + bits6, 2);

                                            weixingNumArray[0] = num1;
                                            weixingNumArray[1] = num2;
                                            weixingNumArray[2] = num3;
                                            weixingNumArray[3] = num4;
                                            weixingNumArray[4] = num5;
                                            weixingNumArray[5] = num6;

                                            // getInstance() returns this same object, so these
                                            // setters update the shared blueToothDeviceInfo.
                                            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setGSM(gsm);
                                            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setWeixingNumArray(weixingNumArray);
                                            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setShengYuDianLiang(data[9] & 0xFF);

                                        } else {

                                            // This layout has no signal byte: GSM is forced to 0
                                            // and the battery value comes from byte 8 instead of
                                            // byte 9.
                                            int[] weixingNumArray = new int[6];

                                            String satelliteBits = Long.toString(Long.parseLong(HexUtil.formatHexString(new byte[]{data[5], data[6], data[7]}), 16), 2);

                                            int preNum = 24 - satelliteBits.length();

                                            for (int i = 0; i < preNum; i++) {
                                                satelliteBits = 0 + "" + satelliteBits;
                                            }

                                            String bits1 = satelliteBits.substring(0, 4);
                                            String bits2 = satelliteBits.substring(4, 8);
                                            String bits3 = satelliteBits.substring(8, 12);
                                            String bits4 = satelliteBits.substring(12, 16);
                                            String bits5 = satelliteBits.substring(16, 20);
                                            String bits6 = satelliteBits.substring(20, 24);

                                            int num1 = Integer.valueOf("0000" + bits1, 2);
                                            int num2 = Integer.valueOf("0000" + bits2, 2);
                                            int num3 = Integer.valueOf("0000" + bits3, 2);
                                            int num4 = Integer.valueOf("0000" + bits4, 2);
                                            int num5 = Integer.valueOf("0000" + bits5, 2);
                                            int num6 = Integer.valueOf("0000" + bits6, 2);

                                            weixingNumArray[0] = num1;
                                            weixingNumArray[1] = num2;
                                            weixingNumArray[2] = num3;
                                            weixingNumArray[3] = num4;
                                            weixingNumArray[4] = num5;
                                            weixingNumArray[5] = num6;

                                            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setGSM(0);
                                            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setWeixingNumArray(weixingNumArray);
                                            StartBlueToothManager.getInstance().getBlueToothDeviceInfo().setShengYuDianLiang(data[8] & 0xFF);

                                        }
                                    }

                                    if (data.length >= 3) {

                                        // Message packets: a notification longer than 20 bytes
                                        // carries several packets at once.
                                        if ("BB".equals(prevorder)) {

                                            // A multi-packet notification that arrives while an
                                            // earlier batch is still pending is dropped, not
                                            // queued.
                                            if (data.length > 20) {
                                                //如果之前未处理完
                                                if (!isHasMessages) {
                                                    dealAllMessages(data);
                                                }
                                            } else {
                                                // A single packet is merged right here on the
                                                // callback thread; a failure while saving is only
                                                // logged.
                                                try {
                                                    dealMessages(data);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } else if ("".equals(prevorder)) { //短信状态

                                            //录入时间
                                            String dateTime = (data[4] & 0xFF) + 2000 + "-" + (data[5] & 0xFF) + "-" + (data[6] & 0xFF)
                                                    + " " + (data[7] & 0xFF) + ":" + (data[8] & 0xFF) + ":" + (data[9] & 0xFF);

                                            // The time comes from bytes 4 to 9 plus 2000 for the
                                            // year (24, 3, 5, 9, 7, 2 gives "2024-3-5 9:7:2"); it
                                            // is reparsed and formatted with yyyy-MM-dd HH:mm:ss
                                            // to make the WHERE key, and the raw text is kept if
                                            // parsing fails.
                                            try {
                                                dateTime = AppDateUtils.format(AppDateUtils.parse(dateTime, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd HH:mm:ss");
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }

                                            // Only state value 2 in byte 10 updates the stored
                                            // message; any other value is ignored.
                                            if ((data[10] & 0xFF) == 2) {
                                                SugarRecord.executeQuery("update SMS_MESSAGE SET STATE = ? WHERE DATETIME = ?", "2", dateTime);
                                            }

                                        }
                                    }
                                }

                                // Runs after all built-in handling, for every non-null payload of
                                // any length.
                                if (receiveCallBackListener != null) {
                                    receiveCallBackListener.receive(data);
                                }
                            }
                        });
            }

            // Clears the connection flag and calls both disconnect listeners with the same flag;
            // only the Toast text depends on whether the disconnect was active.
            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {

                mDeviceConnected = false; //蓝牙设备已断开

                if (isActiveDisConnected) {

                    if (bleDisConnectedCallBackListener != null) {
                        bleDisConnectedCallBackListener.disConnected(isActiveDisConnected);
                    }

                    if (bleDisConnectedCallBackForChatListener != null) {
                        bleDisConnectedCallBackForChatListener.disConnected(isActiveDisConnected);
                    }

                    Toast.makeText(context, "", Toast.LENGTH_LONG).show();
                } else {
                    if (bleDisConnectedCallBackListener != null) {
                        bleDisConnectedCallBackListener.disConnected(isActiveDisConnected);
                    }

                    if (bleDisConnectedCallBackForChatListener != null) {
                        bleDisConnectedCallBackForChatListener.disConnected(isActiveDisConnected);
                    }

                    Toast.makeText(context, "蓝牙连接已断开", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * 将多条消息的数据拆分成每包20字节
     *
     * @param bytes
     */
    public void dealAllMessages(byte[] bytes) {
        // The packet count is read from byte 4 of the first packet; the first count-1 packets are
        // cut as full 20-byte slices and the remainder goes into one last slice, padded with
        // zeros. With 50 bytes and a count of 3, the slices are 0-19, 20-39, and 40-49 followed by
        // 10 zero bytes.
        try {
            if (bytes.length > 20) {

                // If this count disagrees with the length (say 50 bytes but a count of 2), a copy
                // runs past a 20-byte slice or past the input, and the catch below drops the whole
                // batch.
                int packetCount = bytes[4] & 0xff;
                int packetNum = 1;

                for (int i = 0; i < bytes.length; i = i + 20) {
                    //切割
                    byte[] content = new byte[20];

                    if (packetNum < packetCount) {
                        for (int j = 0; j < 20; j++) {
                            content[j] = bytes[i + j];
                        }

                        String prevorder = ByteHexStrUtils.getStringForBytes(new byte[]{content[1], content[2]});

                        // Only slices whose own bytes 1 and 2 carry the message code are queued;
                        // other slices are dropped.
                        if ("BB".equals(prevorder)) {
                            listTempBytes.add(content);
                        }

                    } else {
                        int offset = 0;
                        for (int j = i; j < bytes.length; j++) {

                            content[offset] = bytes[j];

                            offset++;
                        }

                        String prevorder = ByteHexStrUtils.getStringForBytes(new byte[]{content[1], content[2]});

                        if ("BB".equals(prevorder)) {
                            listTempBytes.add(content);
                        }
                    }

                    packetNum++;
                }
            }

            // Set even when no slice was queued; messageThread then finds an empty list and resets
            // the state.
            isHasMessages = true;
        } catch (Exception e) {

            // A batch that cannot be split leaves nothing queued and nothing pending.
            isHasMessages = false;
            listTempBytes.clear();
        }
    }

    /**
     * Reassembles a BeiDou message from its packets
     *
     * @param bytes
     */
    public synchronized void dealMessages(byte[] bytes) throws Exception {

        // Byte 4 is the packet total and byte 5 the 1-based index, so shorter packets cannot be
        // placed.
        if (bytes == null || bytes.length < 6) {
            return;
        }

        int packetTotal = bytes[4] & 0xFF; // Total number of packets

        int messageIndex = bytes[5] & 0xFF; // Index of the current packet

        // Drops packets whose index lies outside 1..total, including a total of 0.
        if (packetTotal < 1 || messageIndex < 1 || messageIndex > packetTotal) {
            return;
        }

        // A different total, or a buffer that already holds a full message, starts a new message.
        // Example: one packet of a 3-packet message is buffered and a packet with total 2 arrives,
        // so the buffer is cleared.
        if (packetTotal != messageTotalNum || smsMessage.size() >= packetTotal) {
            smsMessage.clear();
        }

        messageTotalNum = packetTotal;

        // A packet may go at most one place past the buffered ones: with one packet held, index 3
        // is dropped. A repeated index is inserted again at its place, which shifts later packets
        // and counts toward the total.
        if (messageIndex - 1 > smsMessage.size()) {
            return;
        }

        smsMessage.add(messageIndex - 1, bytes);

        //解析短信内容
        if (smsMessage.size() == messageTotalNum) {

            // The packets are handed over in index order once exactly messageTotalNum of them are
            // held.
            SmsMessage message = SmsAnalysisUtils.getSmsMessageByBytes(smsMessage);

            // The rest of the processing runs only when save returned a positive id.
            long smsId = SugarRecord.save(message);

            if (smsId > 0) {

                byte[] byteArray = new byte[]{};
                // A feedback write goes back to the device as soon as the message is stored.
                sendBytes(byteArray);

                //判断是否存在
                List<LocalContact> smsContacts = SugarRecord.find(LocalContact.class, "", message.getPhoneNum(), message.getPhoneNum());

                // One summary row per conversation: a matched contact is looked up by its mobile
                // or BeiDouHao, and an unknown sender by the message's phone number.
                List<BestNewMessage> bestNewMessages;

                if (smsContacts.size() > 0) {
                    bestNewMessages = SugarRecord.find(BestNewMessage.class, "PHONE_NUM = ? or PHONE_NUM = ?", smsContacts.get(0).getMobile(), smsContacts.get(0).getBeiDouHao());
                } else {
                    bestNewMessages = SugarRecord.find(BestNewMessage.class, "PHONE_NUM = ?", message.getPhoneNum());
                }

                long bestNewMessageId;

                // The existing summary takes the new content and time, and its unread count goes
                // up by one.
                if (bestNewMessages != null && bestNewMessages.size() > 0) {
                    BestNewMessage bestNewMessagesT = bestNewMessages.get(0);
                    bestNewMessagesT.setContent(message.getContent());
                    bestNewMessagesT.setNoReadCount(bestNewMessagesT.getNoReadCount() + 1);
                    bestNewMessagesT.setDatetime(AppDateUtils.parse(message.getDatetime(), "yyyy-MM-dd HH:mm:ss"));
                    // Deleting and then saving with a null id inserts the row again under a new id
                    // instead of updating it in place.
                    SugarRecord.delete(bestNewMessagesT);
                    bestNewMessagesT.setId(null);
                    bestNewMessageId = SugarRecord.save(bestNewMessagesT);
                } else {

                    // A new summary takes the first character of the contact's name as its
                    // surname, or an empty surname when there is no contact or name.
                    BestNewMessage bestNewMessage = new BestNewMessage();

                    if (smsContacts.size() > 0) {
                        LocalContact smsContact = smsContacts.get(0);
                        if (smsContact.getName() != null && !"".equals(smsContact.getName())) {
                            bestNewMessage.setSurname(smsContact.getName().substring(0, 1));
                        } else {
                            bestNewMessage.setSurname("");
                        }
                    } else {
                        bestNewMessage.setSurname("");
                    }

                    bestNewMessage.setDatetime(AppDateUtils.parse(message.getDatetime(), "yyyy-MM-dd HH:mm:ss"));
                    bestNewMessage.setNoReadCount(bestNewMessage.getNoReadCount() + 1);
                    bestNewMessage.setPhoneNum(message.getPhoneNum());
                    bestNewMessage.setContent(message.getContent());
                    bestNewMessageId = SugarRecord.save(bestNewMessage);
                }

                // The LocalConfig counter is kept as text and raised by one (e.g. "3" becomes
                // "4"); a row that does not exist yet starts at "1".
                if (bestNewMessageId > 0) {
                    String configName = "";

                    List<LocalConfig> localConfigs = SugarRecord.find(LocalConfig.class, "NAME = ?", configName);

                    LocalConfig config;

                    if (localConfigs == null || localConfigs.size() < 1) {
                        config = new LocalConfig();
                        config.setName(configName);
                        config.setValue("1");
                        SugarRecord.save(config);
                    } else {
                        config = localConfigs.get(0);

                        // A stored value that is not a number makes parseInt throw, and the
                        // exception reaches the caller of dealMessages.
                        config.setValue("" + (Integer.parseInt(config.getValue()) + 1));

                        SugarRecord.executeQuery("update LOCAL_CONFIG SET VALUE = ? WHERE NAME = ?", config.getValue(), configName);

                    }

                    // The listener gets the counter value after it has been updated.
                    if (beiDouMessageListenerBackListener != null) {
                        beiDouMessageListenerBackListener.messageAcceptedNum(Integer.parseInt(config.getValue()));
                    }

                }

                //重置
                messageTotalNum = 0;

                smsMessage.clear();

                // Clearing the queue ends messageThread's pass over it, and clearing the flag
                // below stops its reset step from running again.
                listTempBytes.clear();

                isHasMessages = false;

            }
        }
    }

    /**
     * 保存路书
     *
     * @param dataT
     */
    private void saveLuShu(byte[] dataT) {

        // Layout: byte 4 is the total, byte 5 the sort order, bytes 12 to 14 the longitude and
        // bytes 15 to 17 the latitude. Items are appended in arrival order, whatever their sort
        // value.
        LuShuItem luShuItem = new LuShuItem();

        //总条数
        totalNum = dataT[4] & 0xFF;

        //每条路书的排序
        int index = dataT[5] & 0xFF;

        // Each packet overwrites totalNum, so the total carried by the latest packet decides when
        // the batch is complete.
        luShuItem.setSort(index);

        //经度
        String jingDuStr = ByteHexStrUtils.bytesToHexString(new byte[]{dataT[12], dataT[13], dataT[14]});

        // The coordinate is 24-bit sign-magnitude: the top bit is the sign and the lower 23 bits
        // count 1/36000 of a degree.
        long jingDuValue = Long.parseLong(jingDuStr, 16);

        String jingDuBits = Long.toString(jingDuValue, 2);

        // Padding to 24 digits puts the sign bit at position 0 even when high bytes are zero.
        int preNum = 24 - jingDuBits.length();

        for (int i = 0; i < preNum; i++) {
            jingDuBits = 0 + "" + jingDuBits;
        }

        //最高位为符号位
        String jingDu;

        if (jingDuBits.startsWith("1")) {
            jingDu = "";
            // Because the string starts with "1", replaceFirst clears exactly the sign bit:
            // 0x808CA0 leaves 0x008CA0 = 36000, which is 1 degree, so jingDouble is -1.0.
            jingDuValue = Long.parseLong(jingDuBits.replaceFirst("1", "0"), 2);
        } else {
            jingDu = "";
        }


        double jingDouble = (jingDuBits.startsWith("1") ? -1 : 1) * getCoordinate(jingDu, jingDuValue);

        // The text form is built from the magnitude only; the sign goes only into the double.
        jingDu = getYuYiStr(jingDu, jingDuValue);

        //纬度
        String weiDuStr = ByteHexStrUtils.bytesToHexString(new byte[]{dataT[15], dataT[16], dataT[17]});

        // Latitude uses the same sign-magnitude decoding as the longitude above.
        long weiDuValue = Long.parseLong(weiDuStr, 16);

        String weiDuBits = Long.toString(weiDuValue, 2);

        int preNum1 = 24 - weiDuBits.length();

        for (int i = 0; i < preNum1; i++) {
            weiDuBits = 0 + "" + weiDuBits;
        }

        //最高位为符号位
        String weiDuT;

        if (weiDuBits.startsWith("1")) {
            weiDuT = "";
            weiDuValue = Long.parseLong(weiDuBits.replaceFirst("1", "0"), 2);
        } else {
            weiDuT = "";
        }

        double weiDouble = (weiDuBits.startsWith("1") ? -1 : 1) * getCoordinate(weiDuT, weiDuValue);

        weiDuT = getYuYiStr(weiDuT, weiDuValue);

        luShuItem.setJingDu(jingDu);
        luShuItem.setWeiDu(weiDuT);
        luShuItem.setLatitude(weiDouble);
        luShuItem.setLongitude(jingDouble);
        // The item is only buffered here; nothing reaches the database until the count is
        // complete.
        luShuItems.add(luShuItem);

        // The batch is complete once the buffer holds exactly totalNum items.
        if (luShuItems.size() == totalNum) {
            String configName = "路书是否已读";

            List<LocalConfig> localConfigs = SugarRecord.find(LocalConfig.class, "NAME = ?", configName);

            LocalConfig config;

            // The read flag is reset to "0", with a row created on first use.
            if (localConfigs == null || localConfigs.size() < 1) {
                config = new LocalConfig();
                config.setName(configName);
                config.setValue("0");

                SugarRecord.save(config);
            } else {
                config = localConfigs.get(0);

                config.setValue("0");

                SugarRecord.executeQuery("update LOCAL_CONFIG SET VALUE = ? WHERE NAME = ?", config.getValue(), configName);
            }

            //清除全部路书
            SugarRecord.deleteAll(LuShuItem.class);

            // The feedback is written after the old rows are deleted and before the new batch is
            // saved.
            byte[] feedback = new byte[]{};

            sendBytes(feedback);

            // The new batch is written in one transaction after deleteAll, so the table holds only
            // the latest LuShu set.
            SugarRecord.saveInTx(luShuItems);

            if (luShuListenerBackListener != null) {
                luShuListenerBackListener.luShuReceive(totalNum);
            }

            // Resetting lets the next packet begin a new batch.
            totalNum = 0;

            luShuItems.clear();
        }
    }

    /**
     * Parses one YouLin packet: byte 4 is the total, bytes 6 to 8 the card number, bytes 9 to 11
     * the longitude, bytes 12 to 14 the latitude, byte 15 bestNum and byte 16 fangXiang. Items are
     * buffered until the total is reached and then replace the stored set.
     */
    private void saveYouLin(byte[] dataT) {

        if ("".equals(ByteHexStrUtils.getStringForBytes(new byte[]{dataT[1], dataT[2]}))) {

            //总条数
            youLinTotalNum = dataT[4] & 0xFF;

            YouLinData youLinData = new YouLinData();

            //序号
            byte index = dataT[5];

            //卡号
            String cardid = "" + Integer.parseInt(HexUtil.formatHexString(new byte[]{dataT[6], dataT[7], dataT[8]}), 16);

            // The card number is the 3-byte big-endian value written in decimal: 0x00 0x30 0x39
            // gives "12345".
            int bestNum = dataT[15] & 0xFF;

            int fangXiang = dataT[16] & 0xff;

            //经度
            long jingDuValue = Long.parseLong(HexUtil.formatHexString(new byte[]{dataT[9], dataT[10], dataT[11]}), 16);

            String jingDuBits = Long.toString(jingDuValue, 2);

            int preNum = 24 - jingDuBits.length();

            for (int i = 0; i < preNum; i++) {
                jingDuBits = 0 + "" + jingDuBits;
            }

            //最高位为符号位
            String jingDu;

            // Longitude and latitude use the same 24-bit sign-magnitude decoding as saveLuShu.
            if (jingDuBits.startsWith("1")) {
                jingDu = "";
                jingDuValue = Long.parseLong(jingDuBits.replaceFirst("1", "0"), 2);
            } else {
                jingDu = "";
            }


            double jingDouble = (jingDuBits.startsWith("1") ? -1 : 1) * getCoordinate(jingDu, jingDuValue);

            jingDu = getYuYiStr(jingDu, jingDuValue);

            //纬度
            long weiDuValue = Long.parseLong(HexUtil.formatHexString(new byte[]{dataT[12], dataT[13], dataT[14]}), 16);

            String weiDuBits = Long.toString(weiDuValue, 2);

            int preNum1 = 24 - weiDuBits.length();

            for (int i = 0; i < preNum1; i++) {
                weiDuBits = 0 + "" + weiDuBits;
            }

            //最高位为符号位
            String weiDuT;

            if (weiDuBits.startsWith("1")) {
                weiDuT = "";
                weiDuValue = Long.parseLong(weiDuBits.replaceFirst("1", "0"), 2);
            } else {
                weiDuT = "";
            }

            double weiDouble = (weiDuBits.startsWith("1") ? -1 : 1) * getCoordinate(weiDuT, weiDuValue);

            weiDuT = getYuYiStr(weiDuT, weiDuValue);

            // The arithmetic is integer, so the value is truncated before Math.round: 90 gives
            // 23040 / 360 = 64, and 100 gives 71.
            int fangxiangT = Math.round(fangXiang * 256 / 360);

            youLinData.setJindu(jingDu);
            youLinData.setWeidu(weiDuT);
            youLinData.setCardNum(cardid);
            youLinData.setLatitude(weiDouble);
            youLinData.setLongitude(jingDouble);


            // The text form depends on the device name: one form uses the converted direction and
            // bestNum, the other the raw byte 16.
            if (StartBlueToothManager.getInstance().getBlueToothDeviceInfo() != null
                    && StartBlueToothManager.getInstance().getBlueToothDeviceInfo().getDeviceName().startsWith("")) {
                youLinData.setContent("" + fangxiangT + "" + bestNum + "");
            } else {
                youLinData.setContent("" + (dataT[16] & 0xFF) + "");
            }

            youLinDataList.add(youLinData);

            // Completion, the read flag, replacing the table and the reset all follow saveLuShu.
            if (youLinDataList.size() == youLinTotalNum) {
                String configName = "友邻是否已读";

                List<LocalConfig> localConfigs = SugarRecord.find(LocalConfig.class, "NAME = ?", configName);

                LocalConfig config;

                if (localConfigs == null || localConfigs.size() < 1) {
                    config = new LocalConfig();

                    config.setName(configName);

                    config.setValue("0");

                    SugarRecord.save(config);
                } else {
                    config = localConfigs.get(0);

                    config.setValue("0");

                    SugarRecord.executeQuery("update LOCAL_CONFIG SET VALUE = ? WHERE NAME = ?", config.getValue(), configName);
                }

                //清除全部友邻
                SugarRecord.deleteAll(YouLinData.class);

                byte[] feedback = new byte[]{};
                sendBytes(feedback);

                // Saved in one transaction right after deleteAll, so only the latest YouLin set
                // stays stored.
                SugarRecord.saveInTx(youLinDataList);

                if (youLinListenerBackListener != null) {
                    youLinListenerBackListener.youLinReceive(youLinTotalNum);
                }

                youLinTotalNum = 0;
                youLinDataList.clear();
            }
        }
    }

    /**
     * 处理天气
     *
     * @param dataT
     */
    private void dealWeather(byte[] dataT) {

        // Layout: bytes 4 to 9 are the time, 10 the weather code, 11 and 12 the low and high
        // temperature, 13 the wind direction, 14 the wind force, 15 the gust, 16 the wave height
        // and 17 the visibility.
        LocalWeather weather = new LocalWeather();

        //接收天气的时间
        String dateTime = (dataT[4] & 0xFF) + 2000 + "-" + (dataT[5] & 0xFF) + "-" + (dataT[6] & 0xFF)
                + " " + (dataT[7] & 0xFF) + ":" + (dataT[8] & 0xFF) + ":" + (dataT[9] & 0xFF);

        // Stored exactly as built, without zero padding (bytes 24, 3, 5 give "2024-3-5").
        weather.setSendDate(dateTime);

        //天气现象
        int tianQiXiaXiangT = (dataT[10] & 0xFF);

        // Codes 0 to 4 are swapped for text; any other code stays as its digits, e.g. "7".
        String tianQiXiaXiang = "" + tianQiXiaXiangT;

        if ("0".equals(tianQiXiaXiang)) {

            tianQiXiaXiang = "";
        } else if ("1".equals(tianQiXiaXiang)) {

            tianQiXiaXiang = "";
        } else if ("2".equals(tianQiXiaXiang)) {

            tianQiXiaXiang = "";
        } else if ("3".equals(tianQiXiaXiang)) {

            tianQiXiaXiang = "";
        } else if ("4".equals(tianQiXiaXiang)) {

            tianQiXiaXiang = "";
        }

        weather.setTianQiXiaXiang(tianQiXiaXiang);

        //11	最低温度
        int zuiDiWenDu;
        // Temperatures are sign-magnitude bytes: 0x85 has its top bit set, so the low seven bits
        // give 5 and the result is -5.
        String minTempBits = Integer.toBinaryString(dataT[11] & 0xFF);
        if (minTempBits.length() >= 8 && minTempBits.startsWith("1")) {

            int minTempMagnitude = Integer.valueOf(minTempBits.substring(1, minTempBits.length()), 2);

            zuiDiWenDu = -minTempMagnitude;

        } else {

            // Only reached when the top bit is clear, so the signed byte equals its unsigned
            // value, 0 to 127.
            zuiDiWenDu = dataT[11];


        }

        //12	最高温度
        int zuiGaoWenDu;

        String maxTempBits = Integer.toBinaryString(dataT[12] & 0xFF);

        if (maxTempBits.length() >= 8 && maxTempBits.startsWith("1")) {
            int maxTempMagnitude = Integer.valueOf(maxTempBits.substring(1, maxTempBits.length()), 2);

            zuiGaoWenDu = -maxTempMagnitude;
        } else {
            zuiGaoWenDu = dataT[12];
        }

        weather.setZuidiwendu(zuiDiWenDu + "");
        weather.setZuigaowendu(zuiGaoWenDu + "");


        //13	风向
        int fengXiangInt = dataT[13] & 0xFF;

        String fengXiang = "";

        // Codes 1 and 8 leave fengXiang at its initial value; 2 to 7 and every other code are
        // given text.
        if (1 != fengXiangInt) {
            if (2 == fengXiangInt) {
                fengXiang = "";
            } else if (3 == fengXiangInt) {
                fengXiang = "";
            } else if (4 == fengXiangInt) {
                fengXiang = "";
            } else if (5 == fengXiangInt) {
                fengXiang = "";
            } else if (6 == fengXiangInt) {
                fengXiang = "";
            } else if (7 == fengXiangInt) {
                fengXiang = "";
            } else if (8 != fengXiangInt) {
                fengXiang = "";
            }
        }

        weather.setFengxiang(fengXiang);

        //14	风力：高4位最高风力，低4位最小风力
        String windForceBits = Integer.toString(dataT[14] & 0xFF, 2);

        // Padding to 8 digits keeps the nibble split right: 0x53 gives max 5 and min 3, stored as
        // "3-5".
        int preNums = 8 - windForceBits.length();

        for (int i = 0; i < preNums; i++) {
            windForceBits = 0 + "" + windForceBits;
        }

        String max = windForceBits.substring(0, 4);
        String min = windForceBits.substring(4, 8);

        int maxInt = Integer.valueOf("0000" + max, 2);
        int minInt = Integer.valueOf("0000" + min, 2);

        weather.setFengli(minInt + "-" + maxInt + "");


        //15	阵风
        String zhen = (dataT[15] & 0xFF) + "";

        weather.setZhenfeng(zhen);

        //16	浪高
        String lang = (dataT[16] & 0xFF) + "";
        weather.setLanggao(lang);

        //17	能见度
        String nengJianDu = (dataT[17] & 0xFF) + "";

        weather.setNengjiandu(nengJianDu);

        // Only one weather row is ever kept; the new one replaces all earlier rows.
        SugarRecord.deleteAll(LocalWeather.class);

        long save = SugarRecord.save(weather);

        if (save > 0) {

            String configName = "天气是否未读";

            List<LocalConfig> localConfigs = SugarRecord.find(LocalConfig.class, "NAME = ?", configName);

            LocalConfig config;

            if (localConfigs == null || localConfigs.size() < 1) {
                config = new LocalConfig();
                config.setName(configName);
                config.setValue("0");

                SugarRecord.save(config);
            } else {
                config = localConfigs.get(0);

                config.setValue("0");

                SugarRecord.executeQuery("update LOCAL_CONFIG SET VALUE = ? WHERE NAME = ?", config.getValue(), configName);

            }

            // The listener receives the new row's id, not a count.
            if (weatherListenerCallBackListener != null) {
                weatherListenerCallBackListener.weatherReceive(save);
            }
        }
    }

    /**
     * Called by dealWeather after a successful save.
     */
    private WeatherListenerBack weatherListenerCallBackListener;

    public void setWeatherListenerCallBackListener(WeatherListenerBack weatherListenerCallBackListener) {
        this.weatherListenerCallBackListener = weatherListenerCallBackListener;
    }

    /**
     * Weather callback interface
     */
    public interface WeatherListenerBack {
        void weatherReceive(long num);
    }

    /**
     * Formats a coordinate given in units of 1/36000 degree as degrees, minutes and seconds
     *
     * @param prefix text put before the degrees
     * @param value  coordinate value
     * @return formatted coordinate
     */
    private String getYuYiStr(String prefix, long value) {
        // The value counts 1/36000 of a degree: 45000 gives 1.25 degrees, so 1 degree and 15.0
        // minutes, with 0 seconds taken from what is left after the whole minutes.
        double degrees = value / 36000.0;

        // Math.floor then intValue gives whole degrees; the inputs are magnitudes, so they are
        // never negative here.
        int wholeDegrees = new Double(Math.floor(degrees)).intValue();

        double minutes = (degrees - wholeDegrees) * 60;

        // Only the seconds use the whole minutes; the minutes argument above keeps its fraction.
        double wholeMinutes = new Double(Math.floor(minutes)).intValue();

        return prefix + wholeDegrees
                + "" + String.format("", minutes)
                + "" + String.format("", (minutes - wholeMinutes) * 60)
                + "";
    }

    /**
     * Converts a coordinate given in units of 1/36000 degree to decimal degrees
     */
    private double getCoordinate(String prefix, long value) {
        // prefix does not affect the result, and callers apply the sign themselves.
        double degrees = value / 36000.0;

        double wholeDegrees = new Double(Math.floor(degrees)).intValue();

        double minutes = (degrees - wholeDegrees) * 60;

        double wholeMinutes = new Double(Math.floor(minutes)).intValue();

        // (wm + (m - wm)) / 60 is just m / 60, so the result equals degrees itself: 45000 gives
        // 1.25, up to floating-point rounding.
        return (wholeMinutes + (minutes - wholeMinutes) * 60 / 60) / 60 + wholeDegrees;

    }
}
