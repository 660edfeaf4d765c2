/*
 * Started service that only logs when it is created and destroyed, and leaves start handling to
 * the base Service. Binding to it throws UnsupportedOperationException.
 */
package com.company.project.global;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class CustomerBleService extends Service {

    private final String TAG = CustomerBleService.class.getName();

    public CustomerBleService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG,"CustomerBleService 被创建");


    }

    /**
     * Returns the base class's default start mode unchanged.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG,"CustomerBleService 被销毁");
    }
}
