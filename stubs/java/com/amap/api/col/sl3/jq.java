// Stand-in for an internal class of the AMap map SDK (com.amap.api.col.sl3), as UpdateTask calls it:
// no served AMap jar holds this package. The SDK is UpdateTask's host; these do its part of the work.
package com.amap.api.col.sl3;

/** The SDK product running in the app: its name and version. */
public class jq {
    private final String product;
    private final String version;

    public jq(String product, String version) {
        this.product = product;
        this.version = version;
    }

    /** The product name. */
    public String a() {
        return product;
    }

    /** The product version. */
    public String b() {
        return version;
    }
}
