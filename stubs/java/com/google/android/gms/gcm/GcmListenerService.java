/*
 * Stand-in for Google Cloud Messaging's GcmListenerService (com.google.android.gms, not served by any
 * registry here). Google's push service is not rebuilt: whoever plays its part starts this service
 * with the message's data as extras (and "from"), or calls onMessageReceived directly.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public abstract class GcmListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            onMessageReceived(data.getString("from"), data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
        Log.d("GcmListenerService", "Message from " + from);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
