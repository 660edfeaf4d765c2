package com.company.project.global;

/**
 * Read thread of the classic-Bluetooth (RFCOMM) link, which the app replaced with BLE
 * (StartBlueToothManager); its callback type is still implemented by screens that hear the
 * terminal's packets (same form as StartBlueToothManager.ReceiveCallBack).
 */
public class ConnectedThread extends Thread {

    /**
     * Screens implement this to get each packet from the terminal as a byte array.
     */
    public interface ReceiveCallBack {
        void receive(byte[] bytes);
    }
}
