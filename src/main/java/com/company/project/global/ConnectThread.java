package com.company.project.global;

/**
 * Connect thread of the classic-Bluetooth (RFCOMM) link, which the app replaced with BLE
 * (StartBlueToothManager); only the type of StartBlueToothManager.mConnectThread remains.
 */
public class ConnectThread extends Thread {
}
