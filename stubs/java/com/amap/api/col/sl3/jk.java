// Stand-in for an internal class of the AMap map SDK (com.amap.api.col.sl3), as UpdateTask calls it:
// no served AMap jar holds this package. The SDK is UpdateTask's host; these do its part of the work.
package com.amap.api.col.sl3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The phone's current network, from the framework's ConnectivityManager. */
public class jk {
    /** 0 no connection, 1 Wi-Fi, 2 mobile data, 3 any other network. */
    @SuppressWarnings("deprecation")
    public static int r(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_MOBILE:
                return 2;
            default:
                return 3;
        }
    }
}
