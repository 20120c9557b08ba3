/*
 * Integer codes this package uses to select a flexible or an immediate app update flow.
 */
package com.bravario.android.inappupdate;

public final class AppUpdateConstants {

    public static final class UpdateType {
        public static final int FLEXIBLE = 1;
        public static final int IMMEDIATE = 2;
        private static final int[] VALUES = {FLEXIBLE, IMMEDIATE};

        protected UpdateType() {
        }
    }

}
