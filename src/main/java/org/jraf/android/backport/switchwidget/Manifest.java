/*
 * Holds one permission name as a compile-time string constant.
 */
package org.jraf.android.backport.switchwidget;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.bravario.android.permission.C2D_MESSAGE";
    }
}
