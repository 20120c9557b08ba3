// Stand-in for Google Analytics v4 (play-services-analytics, not served here): a tracker that keeps its parameters and the hits it is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the parameters set on it and merges them into every hit it is sent; the merged hits wait
 * in a queue until {@link GoogleAnalytics#dispatchLocalHits()} lets them go.
 */
public class Tracker {
    private static final String TAG = "GAv4-standin";

    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> pending = new ArrayList<>();

    Tracker(String trackingId) {
        params.put("&tid", trackingId);
    }

    public synchronized void set(String key, String value) {
        if (key == null) {
            throw new NullPointerException("Key should be non-null");
        }
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<>(params);
        if (hit != null) {
            merged.putAll(hit);
        }
        pending.add(merged);
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "hit " + merged);
        }
    }

    synchronized void dispatch() {
        pending.clear();
    }
}
