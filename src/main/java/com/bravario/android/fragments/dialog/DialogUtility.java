/*
 * Shows a dialog only while its Activity is still reachable through the weak reference, the dialog
 * is not already showing, and the Activity is neither finishing nor, from API 17, destroyed. Any
 * exception from show() is caught and printed, so a late call never crashes the caller.
 */
package com.bravario.android.fragments.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;

import java.lang.ref.WeakReference;

public class DialogUtility {
    public static void showDialogSafely(WeakReference<Activity> activityWR, Dialog dialog) {
        if (dialog != null && activityWR != null) {
            Activity referencedActivity = activityWR.get();
            // The weak reference lets callers keep no strong hold on the Activity; once it has
            // been collected, get() returns null and nothing is shown.
            if (referencedActivity == null) {
                return;
            }
            // Activity.isDestroyed exists only from API 17, so older versions can check
            // isFinishing alone.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if(!dialog.isShowing() && !referencedActivity.isFinishing() && !referencedActivity.isDestroyed()) {
                    try {
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (!dialog.isShowing() && !referencedActivity.isFinishing()) {
                    try {
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
