/*
 * Stand-in for Google's InstanceIDListenerService (com.google.android.gms, not served by any registry
 * here). Whoever plays Google's part starts this service, or calls onTokenRefresh directly.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class InstanceIDListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onTokenRefresh() {
        Log.d("InstanceIDListener", "Token refresh");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
