package com.bravario.android.context;

import android.content.Context;

/**
 * A Singleton ContextHolder.
 * There exists only one instance of it in the application.
 */
public final class SingletonContextHolder extends ContextHolder {
    /**
     * The single instance
     */
    private static SingletonContextHolder instance;

    /**
     * Private constructor for singleton pattern
     *
     * @param context android Context
     */
    private SingletonContextHolder(final Context context) {
        super(context);
    }

    /**
     * Must be used at all times to get the instance. Creates it on first use.
     *
     * @param context android Context
     * @return instance
     */
    public static SingletonContextHolder getInstance(final Context context) {
        // Only the first call's context is stored. Later calls return the same instance and ignore
        // their argument, so that first context stays held for the life of the process.
        if (instance == null) {
            instance = new SingletonContextHolder(context);
        }
        return instance;
    }
}
