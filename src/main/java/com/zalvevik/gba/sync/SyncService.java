/*
 * Hands the system the sync adapter binder from the shared DriveSyncAdapter instance, so framework
 * sync requests reach it.
 */
package com.zalvevik.gba.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return DriveSyncAdapter.getInstance(getApplicationContext()).getSyncAdapterBinder();
    }
}
