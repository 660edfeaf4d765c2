// Stand-in for FastBle's (com.clj.fastble) BleNotifyCallback: no registry serves the library.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** What a notify subscription reports, on the main thread. */
public abstract class BleNotifyCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    /** One frame the device sent. */
    public abstract void onCharacteristicChanged(byte[] data);
}
