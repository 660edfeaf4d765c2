// Plain stand-in for the vessel's BeiDou satellite terminal (a device) behind the FastBle stand-in.
// It is not part of FastBle: it is the radio's far end, so runs and tests have a terminal to talk to.
package com.clj.fastble;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * The terminal in Bluetooth range. A scan finds it; once connected and subscribed it sends its
 * "BA" greeting, answers the info query ($AA: "BL" versions and card number, then "BM" IMEI) and
 * the status query ($A0: "B0" beams, signal, battery, ...), and records every frame the app writes.
 * Frames it sends are {@code '$', c1, c2, total length, payload..., XOR of all bytes before it},
 * the form the app writes too.
 *
 * <p>For tests and tries: {@link #get()} is the terminal in range (name from system property
 * {@code terminal.name}, default "X10-0001"; a name starting "X12" gives the X12 status layout),
 * {@link #getWrittenFrames()} what the app wrote, {@link #push(byte[])} sends any frame to the app,
 * {@link #frame(char, char, int...)} builds one, {@link #dropLink()} loses the link,
 * {@link #reset()} starts afresh.
 */
public class StandInTerminal {
    public static final String DEFAULT_NAME = "X10-0001";

    private static StandInTerminal inRange;
    private static boolean chosen;

    private final String name;
    private final long cardNo;
    private final long imei;
    private final BleDevice device;
    private final List<byte[]> written = new ArrayList<>();
    private BleManager.Link link;
    private boolean notifying;

    /** A terminal with the given name, card number 123456 and IMEI 860123456789012. */
    public StandInTerminal(String name) {
        this(name, 123456L, 860123456789012L);
    }

    /** cardNo fits 3 bytes (at most 16777215), imei 7 bytes. */
    public StandInTerminal(String name, long cardNo, long imei) {
        this.name = name;
        this.cardNo = cardNo;
        this.imei = imei;
        int h = name.hashCode();
        this.device = new BleDevice(name, String.format("C8:FD:19:%02X:%02X:%02X", (h >> 16) & 0xFF, (h >> 8) & 0xFF, h & 0xFF));
    }

    /** The terminal in range (the default one unless another was placed), or null after place(null). */
    public static synchronized StandInTerminal get() {
        if (!chosen) {
            inRange = new StandInTerminal(System.getProperty("terminal.name", DEFAULT_NAME));
            chosen = true;
        }
        return inRange;
    }

    /** Puts this terminal in range in place of the one there (null: none in range, scans find nothing). */
    public static synchronized void place(StandInTerminal terminal) {
        inRange = terminal;
        chosen = true;
    }

    /** Forgets all connections and scans and puts a fresh default terminal in range. */
    public static void reset() {
        BleManager.getInstance().forgetAll();
        synchronized (StandInTerminal.class) {
            inRange = null;
            chosen = false;
        }
    }

    public String getName() {
        return name;
    }

    public long getImei() {
        return imei;
    }

    BleDevice device() {
        return device;
    }

    public synchronized boolean isConnected() {
        return link != null;
    }

    /** Every frame the app wrote since the last clear, oldest first (copies). */
    public synchronized List<byte[]> getWrittenFrames() {
        List<byte[]> copy = new ArrayList<>();
        for (byte[] f : written) {
            copy.add(f.clone());
        }
        return copy;
    }

    /** The last frame the app wrote, or null. */
    public synchronized byte[] getLastWrittenFrame() {
        return written.isEmpty() ? null : written.get(written.size() - 1).clone();
    }

    public synchronized void clearWrittenFrames() {
        written.clear();
    }

    /**
     * Sends a frame to the app as the terminal would (it arrives on the main thread through the
     * notify callback). Returns false when no app is connected and subscribed.
     */
    public boolean push(byte[] frame) {
        BleManager.Link l;
        synchronized (this) {
            if (link == null || !notifying) {
                return false;
            }
            l = link;
        }
        BleManager.getInstance().deliver(l, frame);
        return true;
    }

    /** The terminal goes out of reach: the app is told the link was lost (not a disconnect it asked for). */
    public void dropLink() {
        BleManager.Link l;
        synchronized (this) {
            l = link;
        }
        if (l != null) {
            BleManager.getInstance().linkLost(l);
        }
    }

    /** Builds a frame: '$', c1, c2, total length, the payload bytes, then the XOR of all bytes before it. */
    public static byte[] frame(char c1, char c2, int... payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = '$';
        f[1] = (byte) c1;
        f[2] = (byte) c2;
        f[3] = (byte) f.length;
        for (int i = 0; i < payload.length; i++) {
            f[4 + i] = (byte) payload[i];
        }
        byte x = 0;
        for (int i = 0; i < f.length - 1; i++) {
            x ^= f[i];
        }
        f[f.length - 1] = x;
        return f;
    }

    private boolean isX12() {
        return name.startsWith("X12");
    }

    private int deviceType() {
        return isX12() ? 12 : 10;
    }

    /** The greeting sent when the app subscribes. */
    public byte[] greetingFrame() {
        return frame('B', 'A', deviceType());
    }

    /** Answer to $AA, first part: device type, hardware and software versions, card number. */
    public byte[] infoFrame() {
        return frame('B', 'L', deviceType(), 1, 2, 0, 2, 0, 3,
                (int) (cardNo >> 16), (int) (cardNo >> 8), (int) cardNo);
    }

    /** Answer to $AA, second part: the IMEI in bytes 11..17. */
    public byte[] imeiFrame() {
        int[] p = new int[14];
        p[0] = deviceType();
        for (int i = 0; i < 7; i++) {
            p[7 + i] = (int) (imei >> (8 * (6 - i)));
        }
        return frame('B', 'M', p);
    }

    /**
     * Answer to $A0: working RF mode, beams 4,3,5,2,0,1 (one nibble each), then for X10 signal 20
     * (raw), battery 80 %, channel 1, work mode 0, work state 1; for X12 battery 80 %, multi-key 1,
     * buzzer 1, flash 0, work state 1, 25 °C, 60 %, 1013 hPa.
     */
    public byte[] statusFrame() {
        if (isX12()) {
            return frame('B', '0', 1, 0x43, 0x52, 0x01, 80, 1, 1, 0, 1, 25, 60, 1013 >> 8, 1013 & 0xFF);
        }
        return frame('B', '0', 1, 0x43, 0x52, 0x01, 20, 80, 1, 0, 1);
    }

    // ---- the radio's side (BleManager) ----

    synchronized void attach(BleManager.Link l) {
        link = l;
        notifying = false;
    }

    synchronized void detach(BleManager.Link l) {
        if (link == l) {
            link = null;
            notifying = false;
        }
    }

    void onNotifyEnabled(BleManager.Link l) {
        synchronized (this) {
            if (link != l) {
                return;
            }
            notifying = true;
        }
        push(greetingFrame());
    }

    /** A frame the app wrote: kept, and the two queries answered. */
    void onWrite(BleManager.Link l, byte[] frame) {
        synchronized (this) {
            if (link != l) {
                return;
            }
            written.add(frame.clone());
        }
        if (frame.length >= 4 && frame[0] == '$' && frame[1] == 'A') {
            if (frame[2] == 'A') {
                push(infoFrame());
                push(imeiFrame());
            } else if (frame[2] == '0') {
                push(statusFrame());
            }
        }
    }
}
