// Stand-in for an internal class of the AMap map SDK (com.amap.api.col.sl3), as UpdateTask calls it:
// no served AMap jar holds this package. The SDK is UpdateTask's host; these do its part of the work.
package com.amap.api.col.sl3;

/** A native module (.so) an update offers: its name and version. */
public class ln {
    private final String name;
    private final String version;

    public ln(String name, String version) {
        this.name = name;
        this.version = version;
    }

    /** The module's version. */
    public String e() {
        return version;
    }

    /** The module's name. */
    public String f() {
        return name;
    }
}
