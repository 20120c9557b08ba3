// Stand-in for Google Maps Android API v2 (play-services-maps, not served here): prepares the maps API before factories are used.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

/** The stand-in needs no set-up, so initializing always succeeds. */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        return ConnectionResult.SUCCESS;
    }
}
