// Stand-in for Crashlytics 2.x (com.crashlytics.android, not served here): keeps the log lines, keys and user id it is handed, sends nothing.
package com.crashlytics.android;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

/**
 * The static calls act on the kit started by {@code Fabric.with(context, new Crashlytics())};
 * before that they are dropped, as with the real kit. Nothing leaves the device: there is no crash
 * service here, so the values are only kept (the log as a bounded queue).
 */
public class Crashlytics extends Kit<Void> {
    private static final String TAG = "CrashlyticsCore";
    private static final int MAX_LOG_LINES = 64;

    private final ArrayDeque<String> logLines = new ArrayDeque<>();
    private final Map<String, String> keys = new HashMap<>();
    private String userIdentifier;

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    @Override
    public String getVersion() {
        return "2.10.1.standin";
    }

    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    private static Crashlytics started(String call) {
        Crashlytics kit = getInstance();
        if (kit == null) {
            Log.w(TAG, "Crashlytics must be started with Fabric.with(...) before calling " + call);
        }
        return kit;
    }

    public static void log(String msg) {
        Crashlytics kit = started("log");
        if (kit != null) {
            synchronized (kit) {
                if (kit.logLines.size() == MAX_LOG_LINES) {
                    kit.logLines.removeFirst();
                }
                kit.logLines.addLast(msg);
            }
        }
    }

    public static void logException(Throwable throwable) {
        Crashlytics kit = started("logException");
        if (kit != null && throwable != null) {
            log(Log.getStackTraceString(throwable));
        }
    }

    public static void setString(String key, String value) {
        Crashlytics kit = started("setString");
        if (kit != null && key != null) {
            synchronized (kit) {
                kit.keys.put(key, value);
            }
        }
    }

    public static void setUserIdentifier(String identifier) {
        Crashlytics kit = started("setUserIdentifier");
        if (kit != null) {
            synchronized (kit) {
                kit.userIdentifier = identifier;
            }
        }
    }
}
