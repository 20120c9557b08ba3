/*
 * Manages two user prompts plus a few small helpers. The rating nag is driven by default shared
 * preferences: a timestamp before which it stays hidden, and a flag set once the user rated or
 * refused. updateRateNagTime writes both values and shouldRateNag reads them. Google Analytics
 * consent lives in a separate multi-process preferences file and is cached in the static
 * didGAPrompt. The dialog listeners send button clicks back into these update methods; the
 * remaining helpers read streams, raw resources and package version info, and sort maps by value.
 */
package com.bravario.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.data.provider.QueryService;
import com.bravario.android.fragments.dialog.AlertDialogFragment;
import com.bravario.android.fragments.dialog.NagDialogFragment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class containing miscellaneous utilities which hadn't managed to find their way into other
 * tasty classes.
 */
public class AppUtil {
    
    private final static String TAG = "SAM" + AppUtil.class.getSimpleName();

	// tags for dialogs
	protected static final String TAG_RATE_NAG = "rateNagDialog";
	/**
	 * Each tag is used both to find an earlier copy of the dialog in the FragmentManager and, in
	 * the listeners, to tell which dialog was clicked.
	 */
	protected static final String TAG_GA_PROMPT = "gaPromptDialog";
	
    /**
     * Holds epoch milliseconds before which the nag stays hidden; when absent it reads as 0, so
     * the nag is due at once.
     */
    protected static final String RATE_NAG_PREF_TIME = "rateNagTime";
    /**
     * Once true, shouldRateNag returns false whatever the timestamp, and nothing in this class
     * clears it.
     */
    protected static final String RATE_NAG_PREF_RATED = "userRatedApp";
    
    protected static final String GA_PREFS_FILE = "google_analytics_prefs";
    /**
     * Set on any GA answer, accept or decline; shouldGAPrompt only checks this key, not the choice
     * itself.
     */
    protected static final String GA_PREF_ACKNOWLEDGED = "userAcknowledgedGA";
    protected static final String GA_PREF_ALLOWED = "userAllowedGA";
    
    /**
     * Caches a true acknowledgement for as long as the class stays loaded, so later checks skip
     * the preferences read.
     */
    protected static boolean didGAPrompt = false;

    /**
     * Flags the application to show the rate nag later, if it is due.
     * 
     * @param act
     */
    public static void showDelayedRateNagIfApplicable(Activity act) {
		// Nothing is shown here; the application is only flagged through setWantToShowNag, and
		// only when shouldRateNag passes.
		if (shouldRateNag(act)) ((SAMApplication)act.getApplication()).setWantToShowNag();
    }
    
    /**
     * Asks the user for consent to Google Analytics tracking, unless they have
     * already answered.
     * 
     * @param act
     */
    public static void showGAPromptIfApplicable(FragmentManager fm, Activity act) {

    	// Passing false only reads the acknowledgement; it is written later by updateGAState when
    	// a button is clicked.
    	if (shouldGAPrompt(act, false)) {
    		// we've never prompted about Google Analytics -- let's prompt!
    		
    		// first see if we have an existing dialog blocking the show...
            AlertDialogFragment dialog = (AlertDialogFragment)fm.findFragmentByTag(TAG_GA_PROMPT);
            if (null != dialog) {
                // An earlier copy is removed so that two prompts never stack, and
                // commitAllowingStateLoss lets the removal go through even after the activity
                // state was saved.
                fm.beginTransaction().remove(dialog).commitAllowingStateLoss();
            }

            dialog = AlertDialogFragment.newInstance(act, R.string.sam_ga_prompt_title, R.string.sam_ga_prompt_message, R.string.sam_ga_prompt_accept, R.string.sam_ga_prompt_decline, false);
            // dialogListener branches on the dialog tag, so TAG_GA_PROMPT selects its consent
            // handling.
            dialog.setListener(new dialogListener(act));

            dialog.show(fm, TAG_GA_PROMPT);
        }
  
    }
    
    public static void showRateNagIfApplicable(FragmentManager fm, Activity act) {
  
    	if (shouldRateNag(act)) {
    		
    		// first see if we have an existing dialog blocking the show...
            NagDialogFragment dialog = (NagDialogFragment)fm.findFragmentByTag(TAG_RATE_NAG);
            if (null != dialog) {
                fm.beginTransaction().remove(dialog).commitAllowingStateLoss();
            }

            dialog = NagDialogFragment.newInstance(act, R.string.sam_rate_nag_title, R.string.sam_rate_nag_message, R.string.sam_rate_nag_no, R.string.sam_rate_nag_ok, R.string.sam_rate_nag_cancel);
            // NagDialogListener maps the dialog's three buttons to rate now, never, and remind
            // later.
            dialog.setListener(new NagDialogListener(act));

            dialog.show(fm, TAG_RATE_NAG);
           
        }
  
    }
    
    public static void showRatingActivity(Activity act) {
    	
    	// The app is marked as rated before the store opens, with delay 0 leaving the timestamp
    	// alone, so the nag stops even if neither store intent can be started.
    	updateRateNagTime(act.getApplication(), 0, true);
    	// The store id is the package of the Application subclass, not ctx.getPackageName().
    	String appName = act.getApplication().getClass().getPackage().getName();
    	
    	// try starting Android Market first, default to Google Play otherwise
    	try {
    		act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+appName)));
    	}
    	catch (ActivityNotFoundException e) { 
    		// Reached only when no activity handles the market: scheme; if the web URL also has no
    		// handler, that exception propagates.
    		act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+appName)));    		
    	}
    	
    }
    
    /**
     * With didPrompt true, the acknowledgement is written before it is read back. Example: with no
     * stored flag and didPrompt false, didGAPrompt stays false and the method returns true. Once
     * the flag is set, the cache becomes true and every later call returns false without touching
     * preferences.
     */
    protected static boolean shouldGAPrompt(Context ctx, boolean didPrompt) {
    	
    	boolean result = true;
    	
    	if (didGAPrompt) {
    		result = !didGAPrompt;
    	}
    	else {
	    	// MODE_MULTI_PROCESS matches the mode updateGAState uses, so both methods open the
	    	// same file the same way.
	    	SharedPreferences prefs = ctx.getSharedPreferences(AppUtil.GA_PREFS_FILE, Context.MODE_MULTI_PROCESS);
	    	
	    	if (didPrompt) prefs.edit().putBoolean(AppUtil.GA_PREF_ACKNOWLEDGED, true).commit();
	    	
	    	didGAPrompt = prefs.getBoolean(AppUtil.GA_PREF_ACKNOWLEDGED, false);
	    	
	    	result = !didGAPrompt;
    	}

    	return result;
    	
    }
    
    /**
     * Returns false when there is no data connection or the app is flagged as rated. Otherwise the
     * result is now > stored time; for example, with no stored time (0), the nag is due.
     */
    protected static boolean shouldRateNag(Context ctx) {
    	
    	boolean result = false;
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    	
		// rating prompt requires data connection
    	// also make sure user hasn't already rated app
		if (QueryService.haveDataConnection(ctx) && !prefs.getBoolean(AppUtil.RATE_NAG_PREF_RATED, false)) {

			// check that the nag isn't in a state of being delayed before we prompt user
			Date now = new Date();
			result = (now.getTime() > prefs.getLong(AppUtil.RATE_NAG_PREF_TIME, 0));
		}

    	return result;
    	
    }
    
    public static void updateGAState(Context ctx, boolean allowGA) {

    	// Declining opts the whole app out of Google Analytics, while accepting clears the
    	// opt-out.
    	GoogleAnalytics.getInstance(ctx).setAppOptOut(!allowGA);
        SharedPreferences prefs = ctx.getSharedPreferences(GA_PREFS_FILE, Context.MODE_MULTI_PROCESS);
        // Both keys go in one synchronous commit. didGAPrompt is not touched here, so a cached
        // false is corrected on the next preferences read.
        prefs.edit().putBoolean(GA_PREF_ACKNOWLEDGED, true).putBoolean(GA_PREF_ALLOWED, allowGA).commit();
        
    }
    
    /**
     * delayTime is in seconds, and a value of 0 or less leaves the stored timestamp unchanged; a
     * false didRate leaves the rated flag as it was.
     */
    public static void updateRateNagTime(Context ctx, int delayTime, boolean didRate) {

		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		
		if (delayTime > 0) {
			Date now = new Date();
			// The product is int arithmetic, so it is exact only up to 2147483 seconds. Example:
			// 86400 s gives 86,400,000 ms added to now.
			long newTime = now.getTime()+delayTime*1000;
			ed.putLong(AppUtil.RATE_NAG_PREF_TIME, newTime);
			Log.d(TAG, "Updated nag time to "+newTime+" (+"+delayTime+" = "+(new Date(newTime))+")");
		}
		
		if (didRate) ed.putBoolean(AppUtil.RATE_NAG_PREF_RATED, true);
		
		// commit writes synchronously, so shouldRateNag sees the new values straight after.
		ed.commit();
		
    }
    
	/**
	 * Returns a copy of the map ordered by ascending value.
	 */
    public static HashMap<String, Double> sortByComparator(HashMap<String, Double> unsortedMap)
	{
 
		// Convert Map to List
		List<Map.Entry<String, Double>> list = new LinkedList<Map.Entry<String, Double>>(unsortedMap.entrySet());
 
		// Sort list with comparator, to compare the Map values
		Collections.sort(list, new Comparator<Object>() {
			@SuppressWarnings("unchecked")
			public int compare(Object o1, Object o2) {
				// Compares the Double values in ascending order; Collections.sort is stable, so
				// equal values keep the map's iteration order.
				return ((Comparable<Double>) ((Map.Entry<String, Double>) (o1)).getValue()).compareTo(((Map.Entry<String, Double>) (o2)).getValue());
			} 
		});
 
		// Convert sorted map back to a Map
		HashMap<String, Double> sortedMap = new LinkedHashMap<String, Double>();
		// The LinkedHashMap keeps insertion order, so the returned map iterates in ascending value
		// order despite its declared HashMap type. Example: {a=3.0, b=1.0} gives b, then a.
		for (Iterator<Map.Entry<String, Double>> it = list.iterator(); it.hasNext();) {
			Map.Entry<String, Double> entry = (Map.Entry<String, Double>) it.next();
			sortedMap.put(entry.getKey(), entry.getValue());
		}
		return sortedMap;
	}
	
    /**
     * Reads the whole stream into a string, dropping line breaks.
     */
	public static String convertStreamToString(java.io.InputStream is) {
	    
	    StringBuilder sb = new StringBuilder();
        
        try {
            String line;
            // InputStreamReader uses the platform default charset, and readLine drops line
            // terminators, so "a\nb" becomes "ab".
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            
            while (null != (line = reader.readLine())) {
                sb.append(line);
            }
            
            // Closing happens only when every line was read; on failure the stream stays open and
            // the text read so far is returned.
            is.close();
        }
        catch (Exception e) {
            Log.e(TAG, "Couldn't read stream: "+e.getMessage(), e);
            try { EasyTracker.getTracker().sendException(Thread.currentThread().getName(), e, false); }
            catch (IllegalStateException ex) {} // tracker not available; just don't send the exception info.
        }
	    
	    return sb.toString();
	}
	
	public static String getRawResourceAsString(Context ctx, int resId) {

	    InputStream is = ctx.getResources().openRawResource(resId);
	    String content = AppUtil.convertStreamToString(is);
	    
        // A second close covers the case where convertStreamToString failed before it could close
        // the stream.
        try { is.close(); }
        catch (Exception e) {
            Log.wtf("Couldn't close XML/HTML/raw file!", e);
            // The context is set on EasyTracker before getTracker, as the listeners below also do.
            EasyTracker.getInstance().setContext(ctx);
            EasyTracker.getTracker().sendException(Thread.currentThread().getName(), e, false);
        }
        
	    return content;
	    
	}
	
	public static String getAppVersionName(Context ctx) {
	    PackageInfo pInfo;
        try {
            pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf(TAG, "Somehow, we weren't able to find our own package.", e);
            EasyTracker.getInstance().setContext(ctx);
            EasyTracker.getTracker().sendException(Thread.currentThread().getName(), e, false);
            // Callers get null when the package info cannot be found.
            return null;
        }
	    
	    return pInfo.versionName;
	}
	
	public static Integer getAppVersionCode(Context ctx) {
	    PackageInfo pInfo;
        try {
            pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf(TAG, "Somehow, we weren't able to find our own package.", e);
            EasyTracker.getInstance().setContext(ctx);
            EasyTracker.getTracker().sendException(Thread.currentThread().getName(), e, false);
            return null;
        }
	    
	    // The code is boxed so that null can signal the lookup failure.
	    return Integer.valueOf(pInfo.versionCode);
	}
	
	/**
	 * Used for the GA prompt. A positive click opens the store for the rate tag or records consent
	 * for the GA tag; any other tag only sets the tracker context.
	 */
	protected static class dialogListener implements AlertDialogFragment.AlertDialogListener {

		protected Activity act;
		
		public dialogListener(Activity act) {
			this.act = act;
		}
		
		@Override
		public void onPositiveButtonClicked(String dialogTag) {
            EasyTracker.getInstance().setContext(act);
			if (TAG_RATE_NAG.equals(dialogTag)) {
	            EasyTracker.getTracker().sendEvent("ui_action", "rating", "rate_now", 0L);
				// launch intent to open Android Market
				AppUtil.showRatingActivity(act);
			}
			// user has agreed to use Google Analytics
			else if (TAG_GA_PROMPT.equals(dialogTag)) {
				AppUtil.updateGAState(act, true);
			}

		}

		@Override
		public void onNegativeButtonClicked(String dialogTag) {
            // Declining records that GA is not allowed, whatever tag the dialog carries.
            EasyTracker.getInstance().setContext(act);
            // user has declined Google Analytics tracking
			AppUtil.updateGAState(act, false);

		}

		/**
		 * Cancelling writes nothing, so the acknowledgement stays unset and shouldGAPrompt returns
		 * true again on the next check.
		 */
		@Override
		public void onCancelInvoked(String dialogTag) {
			
		}
		
	}
	
	/**
	 * Routes the nag buttons: negative opens the store, cancel postpones by a day, and positive
	 * marks the app as rated so the nag never returns.
	 */
	protected static class NagDialogListener implements NagDialogFragment.AlertDialogListener {

		protected Activity act;
		
		public NagDialogListener(Activity act) {
			this.act = act;
		}
		
		@Override
		public void onNegativeButtonClicked(String dialogTag) {
	        EasyTracker.getInstance().setContext(act);
            EasyTracker.getTracker().sendEvent("ui_action", "rating", "rate_now", 0L);
			// launch intent to open Android Market
			AppUtil.showRatingActivity(act);

		}

		@Override
		public void onCancelButtonClicked(String dialogTag) {
	        EasyTracker.getInstance().setContext(act);
            EasyTracker.getTracker().sendEvent("ui_action", "rating", "not_now", 0L);
			// Pushes the due time 86400 s, or 86,400,000 ms, past now without setting the rated
			// flag.
			AppUtil.updateRateNagTime(act, NAG_CANCEL_EXTENSION_TIME, false);

		}

		@Override
		public void onPositiveButtonClicked(String dialogTag) {
	        EasyTracker.getInstance().setContext(act);
            EasyTracker.getTracker().sendEvent("ui_action", "rating", "rate_never", 0L);
			// Delay 0 keeps the timestamp; setting the rated flag alone stops all future nags.
			AppUtil.updateRateNagTime(act.getApplication(), 0, true);

		}
		
	}
	
	/**
	 * Given in seconds, as updateRateNagTime expects: 10800 s becomes 10,800,000 ms.
	 */
	public static final int NAG_INITIAL_WAIT_TIME = 10800; // 3 hours
	protected static final int NAG_CANCEL_EXTENSION_TIME = 86400; // extend by a day each time user cancels
	
}
