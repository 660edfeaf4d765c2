// Stand-in for an internal class of the AMap map SDK (com.amap.api.col.sl3), as UpdateTask calls it:
// no served AMap jar holds this package. The SDK is UpdateTask's host; these do its part of the work.
package com.amap.api.col.sl3;

import android.content.Context;

import java.io.File;

/** Where installed modules live: files/sl3/<name>-<version> in the app's private storage. */
public class lo {
    /** The installed file of the module. */
    public static File a(Context c, ln so) {
        return new File(new File(c.getFilesDir(), "sl3"), so.f() + "-" + so.e());
    }

    /** Whether this module, at this version, is already installed. */
    public static boolean b(Context c, ln so) {
        return a(c, so).isFile();
    }
}
