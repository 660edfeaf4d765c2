package com.company.project.jiguangpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * In-app broadcasts of push messages. It hands on to the support library's
 * LocalBroadcastManager, so a push message sent through that reaches the receivers registered
 * here.
 */
public class LocalBroadcastManager {

    private static LocalBroadcastManager mInstance;

    private final android.support.v4.content.LocalBroadcastManager manager;

    private LocalBroadcastManager(Context context) {
        manager = android.support.v4.content.LocalBroadcastManager.getInstance(context);
    }

    /**
     * Synchronized so that concurrent first calls build one instance.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (mInstance == null) {
            // Application context, so the singleton keeps no Activity alive.
            mInstance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return mInstance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Receivers only get intents sent through the support LocalBroadcastManager, never system
        // broadcasts.
        manager.registerReceiver(receiver, filter);
    }
}
