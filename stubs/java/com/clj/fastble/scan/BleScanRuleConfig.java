// Stand-in for FastBle's (com.clj.fastble) BleScanRuleConfig: no registry serves the library.
package com.clj.fastble.scan;

/** How a scan runs: how long it lasts, and whether connects use autoConnect. */
public class BleScanRuleConfig {
    public static final long DEFAULT_SCAN_TIME = 10000;

    private boolean autoConnect = false;
    private long scanTimeOut = DEFAULT_SCAN_TIME;

    public boolean isAutoConnect() {
        return autoConnect;
    }

    /** Scan length in ms; 0 or less scans until cancelScan(). */
    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private boolean autoConnect = false;
        private long scanTimeOut = DEFAULT_SCAN_TIME;

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            this.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.autoConnect = autoConnect;
            config.scanTimeOut = scanTimeOut;
            return config;
        }
    }
}
