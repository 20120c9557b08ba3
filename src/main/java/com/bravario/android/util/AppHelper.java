/*
 * Static helpers for app metadata, raw resources, Play Services checks and two user prompts. The
 * rate-app nag shows only when three things hold: a pending flag on SAMApplication is set
 * (refreshSession sets it, maybeShowRateNag clears it), the user has not rated, and the due time
 * has passed. The rated flag and due time are stored twice, in the default preferences and in the
 * "SAM_RateNagState" store. updateRateNagState writes both copies, and openStoreListing calls it
 * before leaving for the store. The analytics prompt caches its acknowledgement in a static field
 * and shows an AlertDialogFragment whose clicks go to PromptListener.
 */
package com.bravario.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.activity.RateAppActivity;
import com.bravario.android.data.provider.QueryService;
import com.bravario.android.fragments.dialog.AlertDialogFragment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AppHelper {

    /**
     * Prefix plus class name, so AppLog entries from this class are tagged "SAMAppHelper".
     */
    private static final String logTag = "SAM" + AppHelper.class.getSimpleName();
    /**
     * While this is true, showGaPrompt returns at its first check and never reads preferences or
     * shows a dialog.
     */
    private static Boolean promptSuppressed = true;
    /**
     * Cached copy of the "userAcknowledgedGA" preference. Once it is true it stays true for the
     * life of the process, and the preference is not read again.
     */
    protected static boolean gaAcknowledged = false;

    /**
     * Calculate the default margin for this screen, according to its UI guide
     *
     * @param res
     * @return Number of pixels (might not always be adjusted to the device's PPI)
     */
    public static int getDefaultMarginPx(Resources res) {
        // Converts 5 dp to pixels with the screen density and floors the result: at density 2.0
        // that is 10.0 px, giving 10; at density 1.5 it is 7.5 px, giving 7.
        float marginInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, res.getDisplayMetrics());
        return (int)Math.floor(marginInPixels);
    }

    /**
     * Convert an InputStream into a string just by reading and concatenating the data
     *
     * @param inStream
     * @return
     */
    private static String readStream(InputStream inStream) {
        BufferedReader buffer = null;
        StringBuilder out = new StringBuilder();
        try {
            // readLine strips line terminators and the loop appends lines back to back, so a
            // stream holding "a\nb" comes back as "ab".
            buffer = new BufferedReader(new InputStreamReader(inStream));
            String line;
            while ((line = buffer.readLine()) != null) {
                out.append(line);
            }
            // The stream is closed only when reading finishes normally. On an exception the error
            // is logged and whatever text was read so far is returned.
            inStream.close();
        } catch (Exception e) {
            AppLog.logError(logTag, "Couldn't read stream: " + e.getMessage(), e);
        }
        return out.toString();
    }


    /**
     * Get value from an application meta-data key
     *
     * @param context
     * @return
     */
    public static String getMetaDataString(Context context, String key) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo app = null;
        try {
            // GET_META_DATA is needed for app.metaData to be filled in. A failed package lookup is
            // logged and the method returns null.
            app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            Bundle metaData = app.metaData;
            return metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logWtf(logTag, "Can't find myself?!", e);
            return null;
        }
    }

    public static String readRawResource(Context context, int resourceId) {
        // The text comes from readStream, which already closes the stream on success, and the
        // stream is then closed again here. A failure to close is sent to Crashlytics, inside its
        // own guard, and logged, but the text is still returned.
        InputStream inStream = context.getResources().openRawResource(resourceId);
        String data = readStream(inStream);
        try {
            inStream.close();
        } catch (Exception e) {
            try {
                com.crashlytics.android.Crashlytics.logException(e);
            } catch (Exception e1) {
                //pass
            }
            Log.wtf("Couldn't close XML/HTML/raw file!", e);
        }
        return data;
    }

    public static boolean isPlayServicesAvailable(Context context) {
        // Only ConnectionResult.SUCCESS counts as available; any other result code returns false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Describes the app version and the device, for the subject of a feedback e-mail
     *
     * @param context
     * @return
     */
    public static String getFeedbackDetails(Context context) {
        // Builds "v<name> (<code>), Android <release> (API <level>), <manufacturer> <model>". A
        // failed version lookup returns null, which is printed as the text "null".
        return "v" + getAppVersionName(context) + " (" + getAppVersionCode(context) + "), Android "
                + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + "), "
                + Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static void showGaPrompt(FragmentManager fManager, Activity context) {
        // The preference read and the dialog below are reached only when promptSuppressed is
        // false.
        if (promptSuppressed) {
            return;
        }

        boolean shouldPrompt;

        // When the cached flag is already true the prompt is skipped without touching preferences.
        // Otherwise the stored flag is loaded into the cache first, so a true value is remembered
        // for later calls.
        if (gaAcknowledged) {
            shouldPrompt = !gaAcknowledged;
        } else {
            gaAcknowledged = context.getSharedPreferences("google_analytics_prefs", Activity.MODE_PRIVATE).getBoolean("userAcknowledgedGA", false);
            shouldPrompt = !gaAcknowledged;
        }

        if (shouldPrompt) {
            // Any dialog still shown under the same tag is removed first, so only one prompt is on
            // screen. commitAllowingStateLoss lets the removal go through even after the activity
            // has saved its state.
            AlertDialogFragment oldFragment = (AlertDialogFragment) fManager.findFragmentByTag("gaPromptDialog");
            if (oldFragment != null) {
                fManager.beginTransaction().remove(oldFragment).commitAllowingStateLoss();
            }
            final AlertDialogFragment dialog =
                    AlertDialogFragment.Companion.newInstance(context, R.string.sam_ga_prompt_title,
                            R.string.sam_ga_prompt_message, R.string.sam_ga_prompt_accept,
                            R.string.sam_ga_prompt_decline, false);

            // Clicks on this dialog arrive at PromptListener with the "gaPromptDialog" tag, and
            // PromptListener takes no action for either button.
            dialog.setListener(new PromptListener(context));
            dialog.show(fManager, "gaPromptDialog");
        }
    }


    /**
     * Sets the application's pending flag, which maybeShowRateNag requires before it will open
     * RateAppActivity.
     */
    public static void refreshSession(Activity activity) {
        ((SAMApplication) activity.getApplication()).markPending();
    }

    public static void maybeShowRateNag(Activity activity) {
        SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences rPreferences = activity.getSharedPreferences("SAM_RateNagState", Activity.MODE_PRIVATE);

        // Each store is checked on its own. A store with nothing saved counts as not rated with
        // due time 0, so it is already due.
        boolean rateNagDue = !sPreferences.getBoolean("userRatedApp", false) &&
                (new Date()).getTime() > sPreferences.getLong("rateNagTime", 0L);

        boolean rateNagAltDue = !rPreferences.getBoolean("userRatedApp", false) &&
                (new Date()).getTime() > rPreferences.getLong("rateNagTime", 0L);

        boolean isOnline = QueryService.isOnline(activity);
        // The device must be online and the session must be pending, and either copy of the state
        // must be due. For example, a stale due time in the default store alone is enough.
        boolean shouldRateNag = isOnline && ((SAMApplication) activity.getApplication()).isPending()
                && (rateNagDue || rateNagAltDue);

        if (shouldRateNag) {
            // Pending is cleared right after the rate screen is opened, so each refreshSession
            // call leads to at most one nag.
            openRateApp(activity);
            ((SAMApplication) activity.getApplication()).clearPending();
        }
    }

    public static void openRateApp(Activity activity) {
        try {
            // If starting the activity throws IllegalStateException, the exception is swallowed
            // and nothing is shown.
            activity.startActivity(new Intent(activity, RateAppActivity.class));
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    public static void openStoreListing(final Activity activity) {
        // Before leaving the app, the user is marked as rated in both stores and the next due time
        // is pushed back with the backoff applied.
        updateRateNagState(activity.getApplication(), true, true);
        // The store id is the Java package of the application class, not context.getPackageName().
        String packageName = activity.getApplication().getClass().getPackage().getName();

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Schedules the next nag at now plus the stored delay in seconds, and optionally grows that
     * delay and sets the rated flag. Every change is written to both preference stores.
     */
    public static void updateRateNagState(Context context, boolean acknowledge, boolean doBackoff) {
        SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor sEditor = sPreferences.edit();
        SharedPreferences rPreferences = context.getSharedPreferences("SAM_RateNagState", Activity.MODE_PRIVATE);
        SharedPreferences.Editor rEditor = rPreferences.edit();

        // The delay is in seconds. It is read from the "SAM_RateNagState" store, then from the
        // default preferences, then defaults to 900 (15 minutes).
        long backoff = rPreferences.getLong("rateNagNextDelay", sPreferences.getLong("rateNagNextDelay", 15L * 60L));

        // With a delay of zero or less, the due time and delay stay as they are, and only the
        // rated flag below can change.
        if (backoff > 0) {
            long rateNagTime = (new Date()).getTime() + (backoff * 1000L);
            rEditor.putLong("rateNagTime", rateNagTime);
            sEditor.putLong("rateNagTime", rateNagTime);

            if (doBackoff) {
                // Starting from 900 s, successive calls schedule after 900, 3600 and 14400 s. The
                // next product, 57600, fails the strict check, so the stored delay stays at 14400
                // s from then on.
                backoff *= 4L; // every time we increase the delay by a factor of 4, up to 16 hours
                if (backoff < (60 * 60 * 16)) {
                    rEditor.putLong("rateNagNextDelay", backoff);
                    sEditor.putLong("rateNagNextDelay", backoff);
                }
            }
        }

        if (acknowledge) {
            rEditor.putBoolean("userRatedApp", true);
            sEditor.putBoolean("userRatedApp", true);
        }

        // commit writes each store synchronously on the calling thread, so both copies are updated
        // before the method returns.
        rEditor.commit();
        sEditor.commit();
    }

    /**
     * Sort a map by its values from low to high
     *
     * @param passedMap           Hash Map to sort
     * @param targetSortedHashMap LinkedHashMap reference to add the sorted map to
     * @return Linked Hash Map with the HashMap passed sorted from lowest value to highest value
     */
    public static HashMap sortMapByValue(HashMap passedMap, LinkedHashMap targetSortedHashMap) {
        // Copies the entries into a list so they can be sorted. passedMap itself is left
        // untouched.
        List<Map.Entry> list = new LinkedList<Map.Entry>(passedMap.entrySet());

        // Now we can sort the HashMap objects
        Collections.sort(list, new Comparator<Map.Entry>() {
            public int compare(Map.Entry o1,
                               Map.Entry o2) {
                // Every value must be Comparable to the others, or the sort throws
                // ClassCastException. Collections.sort is stable, so equal values keep the order
                // the HashMap iterates them in.
                return ((Comparable) o1.getValue()).compareTo(o2.getValue());
            }
        });

        // Now place the KeyValue pair into the Linked HashMap so it's been sorted
        for (Map.Entry entry : list) {
            // Entries are added after any already in the target. A key that is already present
            // keeps its old position but takes the new value.
            targetSortedHashMap.put(entry.getKey(), entry.getValue());
        }

        return targetSortedHashMap;
    }

    /**
     * Obtain the version name for this application
     *
     * @param context
     * @return
     */
    public static String getAppVersionName(Context context) {
        PackageInfo packageInfo = null;
        try {
            // Flags 0 are enough, because versionName is always filled in. If our own package
            // cannot be found, the method returns null.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logWtf(logTag, "Somehow, we weren't able to find our own package.", e);
            return null;
        }
    }

    /**
     * Obtain the version code for this application
     *
     * @param context
     * @return
     */
    public static Integer getAppVersionCode(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            // Returned as a boxed Integer so that a failed lookup can return null.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logWtf(logTag, "Somehow, we weren't able to find our own package.", e);
            return null;
        }
    }

    public static void showPlayServicesErrorIfNeeded(Activity activity) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(activity);
        // A dialog is shown only when Play Services is not ready and the error is one the user can
        // fix. It uses request code 0 and no cancel listener.
        if (result != ConnectionResult.SUCCESS && api.isUserResolvableError(result)) {
            Dialog dialog = api.getErrorDialog(activity, result, 0, (DialogInterface.OnCancelListener) null);
            dialog.show();
        }
    }

    /**
     * Used as the explicit no-op for dialog clicks that need no action.
     */
    public static void doNothing() {
        // Intentionally empty.
    }

    /**
     * Routes AlertDialogFragment clicks by dialog tag. It holds the activity it was created with
     * so that it can open the store listing.
     */
    protected static final class PromptListener implements AlertDialogFragment.AlertDialogListener {
        protected Activity activity;

        public PromptListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onPositiveClick(String tag) {
            // A positive click on "rateNagDialog" goes to the store listing and records the user
            // as rated. A positive click on "gaPromptDialog" does nothing.
            if ("rateNagDialog".equals(tag)) {
                openStoreListing(activity);
            } else if ("gaPromptDialog".equals(tag)) {
                doNothing();
            }
        }

        @Override
        public void onNegativeClick(String tag) {
            doNothing();
        }

        @Override
        public void onCancelled(String tag) {
            // pass
        }
    }
}
