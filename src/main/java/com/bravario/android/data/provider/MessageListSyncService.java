/*
 * Bound service that gives the sync framework the binder of one SyncAdapter shared by the whole
 * process; the adapter is created lazily under a lock in onCreate.
 */
package com.bravario.android.data.provider;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MessageListSyncService extends Service {
    private static final Object lock = new Object();
    private static SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
