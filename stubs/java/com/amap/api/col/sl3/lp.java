// Stand-in for an internal class of the AMap map SDK (com.amap.api.col.sl3), as UpdateTask calls it:
// no served AMap jar holds this package. The SDK is UpdateTask's host; these do its part of the work.
package com.amap.api.col.sl3;

import java.util.List;

/**
 * An update configuration: which product and version it is for, the version it brings, its
 * modules, the Android SDK levels it may run on and whether it may download on any network.
 */
public class lp {
    /** Highest Android SDK level (Build.VERSION.SDK_INT) the update is for. */
    public int a;
    /** Lowest Android SDK level the update is for. */
    public int b;
    /** true: download on any network; false: only on Wi-Fi. */
    public boolean f;

    private final String product;
    private final String productVersion;
    private final String newVersion;
    private final List<ln> modules;

    public lp(String product, String productVersion, String newVersion, List<ln> modules, int minSdk, int maxSdk, boolean anyNetwork) {
        this.product = product;
        this.productVersion = productVersion;
        this.newVersion = newVersion;
        this.modules = modules;
        this.b = minSdk;
        this.a = maxSdk;
        this.f = anyNetwork;
    }

    /** The product the update is for. */
    public String a() {
        return product;
    }

    /** The product version the update is for. */
    public String b() {
        return productVersion;
    }

    /** The version the update brings. */
    public String c() {
        return newVersion;
    }

    /** The modules the update brings. */
    public List<ln> d() {
        return modules;
    }
}
