// Stand-in for FastBle's (com.clj.fastble) BleDevice: no registry serves the library.
package com.clj.fastble.data;

/** A Bluetooth LE device found by a scan: its advertised name and its address. */
public class BleDevice {
    private final String name;
    private final String mac;

    public BleDevice(String name, String mac) {
        this.name = name;
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BleDevice && mac.equals(((BleDevice) o).mac);
    }

    @Override
    public int hashCode() {
        return mac.hashCode();
    }

    @Override
    public String toString() {
        return name + " (" + mac + ")";
    }
}
