/*
 * A service with no work of its own that only asks to be kept and restarted by the system, and
 * refuses binding.
 */
package com.talterel.clean.booster.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The plain service that ResidentNotifyService starts: it keeps the app's process running, and the
 * system restarts it when it is killed.
 */
public class CoreService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed, delivering a null
        // intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }
}
