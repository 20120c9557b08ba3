/*
 * Runnable that calls GpsUtil.scheduleGpsUpdate with the stored context when run.
 */
package com.bravario.android.util;

import android.content.Context;

final class GpsStarter implements Runnable {
    private final Context context;

    public GpsStarter(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        GpsUtil.scheduleGpsUpdate(this.context);
    }
}
