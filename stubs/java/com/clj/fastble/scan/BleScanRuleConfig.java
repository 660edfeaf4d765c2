// Stand-in for FastBle's (com.clj.fastble) BleScanRuleConfig: no registry serves the library.
package com.clj.fastble.scan;

/** How a scan runs: how long it lasts. */
public class BleScanRuleConfig {
    public static final long DEFAULT_SCAN_TIME = 10000;

    private long scanTimeOut = DEFAULT_SCAN_TIME;

    /** Scan length in ms; 0 or less scans until cancelScan(). */
    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private long scanTimeOut = DEFAULT_SCAN_TIME;

        /** Connections to the stand-in terminal are direct either way. */
        public Builder setAutoConnect(boolean autoConnect) {
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            this.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.scanTimeOut = scanTimeOut;
            return config;
        }
    }
}
