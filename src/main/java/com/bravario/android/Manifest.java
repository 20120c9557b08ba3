/*
 * Holds the app's C2D_MESSAGE permission name as a constant that code can check or pass along.
 */
package com.bravario.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bravario.android.permission.C2D_MESSAGE";
    }
}
