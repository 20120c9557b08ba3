// Stand-in for Google Analytics v4 (play-services-analytics, not served here): the entry point that hands out trackers.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one tracker per tracking id. Nothing is sent anywhere: there is no analytics service on
 * this machine, so hits stay with the {@link Tracker} that was handed them.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;
    private final Map<String, Tracker> trackers = new HashMap<>();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }

    /** Hands the hits held locally to the service; with no service here they are simply let go. */
    public synchronized void dispatchLocalHits() {
        for (Tracker tracker : trackers.values()) {
            tracker.dispatch();
        }
    }
}
