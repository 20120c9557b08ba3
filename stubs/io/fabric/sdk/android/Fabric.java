// Stand-in for Fabric 1.4 (io.fabric.sdk.android, not served here): starts the kits it is handed, once per process.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Holds the started kits so that they can be looked up by class. */
public class Fabric {
    private static volatile Fabric singleton;

    private final Context context;
    private final Map<Class<? extends Kit>, Kit> kits = new HashMap<>();

    private Fabric(Context context) {
        this.context = context;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            synchronized (Fabric.class) {
                if (singleton == null) {
                    Fabric fabric = new Fabric(context.getApplicationContext());
                    for (Kit kit : kits) {
                        kit.onPreExecute();
                        fabric.kits.put(kit.getClass(), kit);
                    }
                    singleton = fabric;
                }
            }
        }
        return singleton;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Kit> T getKit(Class<T> cls) {
        Fabric fabric = singleton;
        return fabric == null ? null : (T) fabric.kits.get(cls);
    }
}
