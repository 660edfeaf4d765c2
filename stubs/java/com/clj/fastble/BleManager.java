// Stand-in for FastBle's (com.clj.fastble) BleManager: no registry serves the library.
// The radio behind it is StandInTerminal (a plain stand-in for the vessel's terminal): scanning
// finds it, connect/notify/write reach it, and what it sends comes back through the callbacks.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans, connects, subscribes to notifications and writes to Bluetooth LE devices. Every callback
 * runs on the main thread. Whether the phone has BLE and whether Bluetooth is on come from the
 * framework (PackageManager.FEATURE_BLUETOOTH_LE, BluetoothAdapter), so the host decides.
 */
public class BleManager {
    private static final String TAG = "FastBle";
    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private boolean logEnabled;
    private int reConnectCount;
    private long reConnectInterval;
    private int splitWriteNum = 20;
    private long connectOverTime = 10000;
    private int operateTimeout = 5000;

    private final Map<String, Link> links = new LinkedHashMap<>();
    private Scan scan;

    /** One connection: the device, its callbacks and the terminal at the other end. */
    static final class Link {
        final BleDevice device;
        final BleGattCallback gattCallback;
        final StandInTerminal terminal;
        volatile BleNotifyCallback notifyCallback;

        Link(BleDevice device, BleGattCallback gattCallback, StandInTerminal terminal) {
            this.device = device;
            this.gattCallback = gattCallback;
            this.terminal = terminal;
        }
    }

    /** One running scan. */
    private final class Scan implements Runnable {
        final BleScanCallback callback;
        final List<BleDevice> found = new ArrayList<>();
        final Handler timer = handler();

        Scan(BleScanCallback callback) {
            this.callback = callback;
        }

        /** Scan time is up. */
        @Override
        public void run() {
            finishScan(this);
        }
    }

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        this.context = app;
    }

    public BleManager enableLog(boolean enable) {
        this.logEnabled = enable;
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        this.reConnectCount = Math.max(0, count);
        this.reConnectInterval = Math.max(0, interval);
        return this;
    }

    /** Writes longer than this are sent in packets of this many bytes. */
    public BleManager setSplitWriteNum(int num) {
        if (num > 0) {
            this.splitWriteNum = num;
        }
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        if (time > 0) {
            this.connectOverTime = time;
        }
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        // This stub stores the timeout but never reads it, so no operation here ever times out by
        // it, unlike FastBle, which fails writes and notify subscriptions that take longer.
        this.operateTimeout = timeout;
        return this;
    }

    public boolean isSupportBle() {
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    @SuppressWarnings("MissingPermission")
    public void enableBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    public void initScanRule(BleScanRuleConfig config) {
        if (config != null) {
            this.scanRule = config;
        }
    }

    // ---- scan ----

    public void scan(final BleScanCallback callback) {
        if (callback == null) {
            return;
        }
        final Scan started;
        synchronized (this) {
            if (!isBlueEnable() || scan != null) {
                log("scan refused: " + (scan != null ? "a scan is running" : "Bluetooth is off"));
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onScanStarted(false);
                    }
                });
                return;
            }
            started = new Scan(callback);
            scan = started;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onScanStarted(true);
            }
        });
        StandInTerminal terminal = StandInTerminal.get();
        if (terminal != null) {
            final BleDevice device = terminal.device();
            post(new Runnable() {
                @Override
                public void run() {
                    synchronized (BleManager.this) {
                        if (scan != started) {
                            return;
                        }
                        started.found.add(device);
                    }
                    callback.onScanning(device);
                }
            });
        }
        if (scanRule.getScanTimeOut() > 0) {
            started.timer.postDelayed(started, scanRule.getScanTimeOut());
        }
    }

    public void cancelScan() {
        Scan running;
        synchronized (this) {
            running = scan;
        }
        if (running != null) {
            running.timer.removeCallbacks(running);
            finishScan(running);
        }
    }

    private void finishScan(final Scan finished) {
        final List<BleDevice> result;
        synchronized (this) {
            if (scan != finished) {
                return;
            }
            scan = null;
            result = new ArrayList<>(finished.found);
        }
        post(new Runnable() {
            @Override
            public void run() {
                finished.callback.onScanFinished(result);
            }
        });
    }

    // ---- connect ----

    public void connect(final BleDevice bleDevice, final BleGattCallback callback) {
        if (bleDevice == null || callback == null) {
            return;
        }
        if (!isBlueEnable()) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER, "Bluetooth not enable!"));
                }
            });
            return;
        }
        callback.onStartConnect();
        StandInTerminal terminal = StandInTerminal.get();
        if (terminal == null || !terminal.device().equals(bleDevice) || terminal.isConnected()) {
            // Nothing answers: every attempt runs out its time, retries included.
            long wait = connectOverTime * (reConnectCount + 1) + reConnectInterval * reConnectCount;
            handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
                }
            }, wait);
            return;
        }
        final Link link = new Link(bleDevice, callback, terminal);
        synchronized (this) {
            links.put(bleDevice.getMac(), link);
        }
        terminal.attach(link);
        log("connected " + bleDevice);
        post(new Runnable() {
            @Override
            public void run() {
                // Unlike FastBle, which hands over the connected BluetoothGatt and a status here,
                // this stub always passes a null gatt and status 0, so callers must not rely on
                // either.
                callback.onConnectSuccess(bleDevice, null, 0);
            }
        });
    }

    public boolean isConnected(BleDevice bleDevice) {
        if (bleDevice == null) {
            return false;
        }
        synchronized (this) {
            return links.containsKey(bleDevice.getMac());
        }
    }

    public void disconnect(BleDevice bleDevice) {
        if (bleDevice == null) {
            return;
        }
        Link link;
        synchronized (this) {
            link = links.remove(bleDevice.getMac());
        }
        if (link != null) {
            closeLink(link, true);
        }
    }

    public void disconnectAllDevice() {
        List<Link> all;
        synchronized (this) {
            all = new ArrayList<>(links.values());
            links.clear();
        }
        for (Link link : all) {
            closeLink(link, true);
        }
    }

    /** Stops the scan and closes every connection. */
    public void destroy() {
        cancelScan();
        disconnectAllDevice();
    }

    private void closeLink(final Link link, final boolean active) {
        link.terminal.detach(link);
        log((active ? "disconnected " : "link lost ") + link.device);
        post(new Runnable() {
            @Override
            public void run() {
                // This stub also always passes a null gatt and status 0 to onDisConnected, unlike
                // FastBle, which gives the BluetoothGatt and status of the closed connection.
                link.gattCallback.onDisConnected(active, link.device, null, 0);
            }
        });
    }

    // ---- notify / write ----

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, final BleNotifyCallback callback) {
        if (callback == null) {
            return;
        }
        final Link link = linkOf(bleDevice);
        if (link == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!"));
                }
            });
            return;
        }
        // The service and notify UUIDs are ignored here, and success is posted at once. FastBle
        // looks up that characteristic and reports failure if the device lacks it.
        link.notifyCallback = callback;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onNotifySuccess();
            }
        });
        link.terminal.onNotifyEnabled(link);
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, final BleWriteCallback callback) {
        if (callback == null) {
            return;
        }
        if (data == null || data.length == 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "the data to be written is empty"));
                }
            });
            return;
        }
        final Link link = linkOf(bleDevice);
        if (link == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!"));
                }
            });
            return;
        }
        // The service and write UUIDs are ignored, and each packet's onWriteSuccess is posted at
        // once, before the terminal sees any bytes. FastBle reports each packet only after the
        // device confirms that write.
        final byte[] frame = data.clone();
        final int total = (frame.length + splitWriteNum - 1) / splitWriteNum;
        for (int i = 0; i < total; i++) {
            final int current = i + 1;
            final byte[] packet = Arrays.copyOfRange(frame, i * splitWriteNum, Math.min(frame.length, (i + 1) * splitWriteNum));
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onWriteSuccess(current, total, packet);
                }
            });
        }
        log("write " + frame.length + " bytes to " + link.device);
        link.terminal.onWrite(link, frame);
    }

    // ---- the terminal's side ----

    /** A frame from the terminal, handed to the app's notify callback on the main thread. */
    void deliver(final Link link, final byte[] frame) {
        post(new Runnable() {
            @Override
            public void run() {
                BleNotifyCallback callback = link.notifyCallback;
                if (callback != null && linkOf(link.device) == link) {
                    callback.onCharacteristicChanged(frame.clone());
                }
            }
        });
    }

    /** The terminal went out of reach. */
    void linkLost(Link link) {
        synchronized (this) {
            if (links.get(link.device.getMac()) != link) {
                return;
            }
            links.remove(link.device.getMac());
        }
        closeLink(link, false);
    }

    /** Forgets every scan and connection without telling anyone (a fresh start for a test). */
    void forgetAll() {
        synchronized (this) {
            if (scan != null) {
                scan.timer.removeCallbacks(scan);
            }
            scan = null;
            for (Link link : links.values()) {
                link.terminal.detach(link);
            }
            links.clear();
        }
    }

    private synchronized Link linkOf(BleDevice device) {
        return device == null ? null : links.get(device.getMac());
    }

    private static Handler mainHandler;

    private static synchronized Handler handler() {
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static void post(Runnable r) {
        handler().post(r);
    }

    private void log(String msg) {
        if (logEnabled) {
            Log.d(TAG, msg);
        }
    }
}
