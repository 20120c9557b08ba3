package com.bravario.android.context;

import android.content.Context;

/**
 * Context storage class
 * It holds instance of context for it's inheritance.
 */
public class ContextHolder {

    /**
     * Instance of context
     */
    public Context context;

    /**
     * All arguments constructor
     */
    public ContextHolder(final Context context) {
        // The context is kept exactly as passed, including null.
        this.context = context;
    }
}
