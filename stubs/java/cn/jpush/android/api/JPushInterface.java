// Plain stand-in for the JPush push service's client (cn.jpush.android.api.JPushInterface).
// No push server is reached: init() registers this install once, with a registration id made on
// the device and kept in SharedPreferences "jpush_standin" (key "registration_id").
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/** Push service entry: debug logging, registration at init, and this install's registration id. */
public class JPushInterface {
    private static final String TAG = "JPush";
    private static final String PREFS = "jpush_standin";
    private static final String KEY_ID = "registration_id";

    private static volatile boolean debugMode;

    public static void setDebugMode(boolean enable) {
        debugMode = enable;
    }

    /** Registers this install: the first call makes its registration id, later calls keep it. */
    public static synchronized void init(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_ID, null);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            // Ready at once, unlike JPush, where the server issues the id some time after init.
            prefs.edit().putString(KEY_ID, id).commit();
        }
        if (debugMode) {
            Log.d(TAG, "registered, registration id " + id);
        }
    }

    /** This install's registration id, or "" while init() has never run on it. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY_ID, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
