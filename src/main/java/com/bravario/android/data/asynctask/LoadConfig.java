package com.bravario.android.data.asynctask;

import android.content.Intent;

/**
 * This class describes the configuration of an asynchronous load operation.
 */
public class LoadConfig {
    /**
     * Maximum results to load.
     */
    public final int limit;

    /**
     * The query mode to use.
     */
    public final int mode;

    /**
     * Create a config. Defaults to mode 2, no limit.
     */
    public LoadConfig() {
        this.mode = 2;
        // A limit of -1 means no limit.
        this.limit = -1;
    }

    /**
     * Create a config with mode 1, no limit. The argument is ignored.
     */
    public LoadConfig(byte ignored) {
        // Only the constructor overload selects mode 1; the byte value is never read.
        this.mode = 1;
        this.limit = -1;
    }

    public void applyToIntent(Intent intent) {
        // no - op
    }
}
