// Stand-in for FastBle's (com.clj.fastble) BleWriteCallback: no registry serves the library.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** What a write reports, on the main thread: one success per packet written, or the failure. */
public abstract class BleWriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
