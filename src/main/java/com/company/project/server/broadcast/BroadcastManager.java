/*
 * Registers broadcast receivers by action with the application context and sends broadcasts
 * limited to this app's package. receiverMap keeps one receiver per action so destroy can
 * unregister it, and a later addAction for the same action replaces that entry. Payloads go either
 * as JSON under the extra "result" or as a raw string under "String".
 */
package com.company.project.server.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.company.project.server.DataServer;
import com.company.project.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 广播管理器
 */
public class BroadcastManager {

    private Context mContext;
    private Map<String, BroadcastReceiver> receiverMap;
    private static BroadcastManager instance = null;

    /**
     * 构造函数
     */
    private BroadcastManager(Context context) {
        mContext = context.getApplicationContext();
        receiverMap = new HashMap<String, BroadcastReceiver>();
    }

    /**
     * Locks on DataServer.class rather than on this class, and the first context passed decides
     * which application context is kept.
     */
    public static BroadcastManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DataServer.class) {
                if (instance == null) {
                    instance = new BroadcastManager(context);
                }
            }
        }
        return instance;
    }

    public void addAction(String action, BroadcastReceiver receiver) {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(action);
            // From Android 13 the receiver is registered as not exported, so other apps cannot
            // send broadcasts to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(receiver, intentFilter);
            }
            // The receiver is stored only after registration succeeds; an exception is printed and
            // leaves the map unchanged.
            receiverMap.put(action, receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isExistAction(String action) {
        return receiverMap.containsKey(action);
    }

    public void sendBroadcast(String action) {
        // The empty string literal selects the String overload, so the payload goes under "String"
        // rather than as JSON under "result".
        sendBroadcast(action, "");
    }

    public void sendBroadcast(String action, Object t) {
        try {
            Intent intent = new Intent();
            intent.setAction(action);
            intent.setPackage(mContext.getPackageName());
            // Objects are serialized to JSON, and a failure here is printed with no broadcast
            // sent.
            intent.putExtra("result", JsonUtils.beanToJson(t));
            mContext.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendBroadcast(String action, String t) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("String", t);
        mContext.sendBroadcast(intent);
    }

    /**
     * 把广播取消注册
     */
    public void destroy(String action) {
        if (receiverMap != null) {
            // Because the receiver is removed first, an unknown or already destroyed action does
            // nothing.
            BroadcastReceiver receiver = receiverMap.remove(action);
            if (receiver != null) {
                mContext.unregisterReceiver(receiver);
            }
        }
    }

}
