/*
 * Shows the account settings screen and keeps a set of synced preference keys in step with a
 * temporary settings table in the content provider. On open, rows from that table override local
 * preferences. If the provider returns no cursor, a loading dialog is shown and a SettingsObserver
 * reloads once the table changes. Pressing back converts each synced preference to its API value,
 * writes it to the table, triggers a final update on the table URI and closes the screen. The
 * static key list is shared with applyCursorOverrides, which callers can use without an instance.
 */
package com.bravario.android.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.component.BasePreferenceActivity;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.data.provider.SamProvider;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.GpsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class SettingsActivity extends BasePreferenceActivity {

	/**
	 * Non-null only while a dialog is shown; showProgressDialog uses it as its "already visible"
	 * check.
	 */
	AlertDialog progressDialog;

	/**
	 * Built once per process on first need, from the privacy, notification and message-privacy
	 * columns in that order; the same list drives both loading and saving.
	 */
	static ArrayList<String> syncedKeys;

	protected Map<String, ?> savedPrefs;

	protected ContentObserver settingsObserver;

	/**
	 * Entry point for SettingsObserver; when hiding, the mode has no effect.
	 */
	static void hideProgressDialog(SettingsActivity activity, int mode) {
		activity.showProgressDialog(false, mode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishIfNotLoggedIn = true;
		setContentView(R.layout.sam_settings_activity_layout);
		// With false, defaults are applied only the first time, so they never overwrite values
		// already stored.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		if (syncedKeys == null) {
			loadSyncedKeys();
		}
		loadSettings(true);
	}
	
	@Override
	public void onDestroy() {
		/**
		 * Re-schedule the GPS update service with the new settings.
		 */
		try {
			// Exceptions from rescheduling are printed and swallowed so the rest of teardown still
			// runs.
			GpsUtil.scheduleGpsUpdate(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (settingsObserver != null) {
			getContentResolver().unregisterContentObserver(settingsObserver);
			settingsObserver = null;
		}
		super.onDestroy();
	}

	private static void loadSyncedKeys() {
		syncedKeys = new ArrayList<String>();
		Collections.addAll(syncedKeys, SamProvider.PRIVACY_COLUMNS);
		Collections.addAll(syncedKeys, SamProvider.NOTIFICATION_COLUMNS);
		Collections.addAll(syncedKeys, SamProvider.MESSAGE_PRIVACY_COLUMNS);
	}

	/**
	 * With a cursor, its rows are applied before the preference screen is inflated, so the widgets
	 * show the provider's values. With no cursor on the first call nothing is inflated yet. The
	 * observer later calls this with init false, which inflates from local values even if the
	 * cursor is still null. savedPrefs snapshots all preferences after inflation.
	 */
	public final void loadSettings(boolean init) {
		Cursor c = getContentResolver().query(SamContract.TmpSettingsColumns.contentUri, SamContract.TmpSettingsColumns.projection, null, null, null);
		if (c == null) {
			// Initialize a load with the content provider and
			// listen for pings
			if (init) {
				showProgressDialog(true, 0);
				registerSettingsObserver();
			} else {
				AppLog.logWarning("SAMPrefs", "Using old/default settings information!", null);
			}
		} else {
			SettingsActivity.applyCursorOverrides(this, c);
			c.close();
		}

		getListView().setItemsCanFocus(true);

		if (c != null || !init) {
			addPreferencesFromResource(R.xml.preferences);
			// Privacy policy is a special page
			Intent i = new Intent(this, TextBlobActivity.class);
			i.putExtra("resId", R.raw.privacy_policy);
			i.putExtra("ABTitle", R.string.sam_privacy_policy_title);
			findPreference("privacy_policy").setIntent(i);
			savedPrefs = getPreferenceManager().getSharedPreferences().getAll();
		}
	}

	/**
	 * Walks every row from the first and skips rows whose idx is not a synced key. All changes go
	 * out in one apply() at the end, so a parse error in any row throws and leaves the earlier
	 * overrides unwritten too.
	 */
	public static void applyCursorOverrides(final Context context, final Cursor c) {
		c.moveToFirst();

		SharedPreferences.Editor settingsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

		if (syncedKeys == null) {
			loadSyncedKeys();
		}
		AppLog.logVerbose("SAMPrefs", "Account setting keys are " + syncedKeys.toString());

		while (!c.isAfterLast()) {
			String idx = c.getString(c.getColumnIndex("idx"));
			if (syncedKeys.contains(idx)) {
				String val = c.getString(c.getColumnIndex("val"));
				AppLog.logVerbose("SAMPrefs", "Overriding " + idx + " to " + val);
				if (idx.equals("privacy_profile")) {
					// API "0" becomes true and any other number false; onBackPressed reverses this
					// when saving.
					settingsEditor.putBoolean(idx, Integer.parseInt(val) == 0);
				} else if (idx.equals("privacy_location_range")) {
					// For a map of {"0","5","10"}, API value "5" is stored as index "1" (the list
					// preference keeps its value as a string).
					settingsEditor.putString(idx, String.valueOf(findMapIndex(context, R.array.settings_privacy_options_map, val)));
				} else if (idx.startsWith("notification_weekly_match")) {
					// The weekly-match prefix is tested before the general notification_ prefix,
					// because it uses its own map.
					settingsEditor.putInt(idx, findMapIndex(context, R.array.settings_notifications_options_weekly, val));
				} else if (idx.startsWith("notification_")) {
					settingsEditor.putInt(idx, findMapIndex(context, R.array.settings_notifications_options_likes, val));
				} else {
					settingsEditor.putString(idx, val);
				}
			}
			c.moveToNext();
		}
		settingsEditor.apply();
	}

	private void registerSettingsObserver() {
		settingsObserver = new SettingsObserver(this, new Handler());
		getContentResolver().registerContentObserver(SamContract.TmpSettingsColumns.contentUri, true, settingsObserver);
	}

	/**
	 * Returns the position of apiValue in the string array. Values not in it that are above the
	 * array length clamp to the last index; other values not found give 0.
	 * Non-numeric input throws NumberFormatException.
	 */
	private static int findMapIndex(final Context context, final int resId, final String apiValue) {
		String[] map = context.getResources().getStringArray(resId);
		for (int i = 0; i < map.length; i++) {
			if (map[i].equals(apiValue)) {
				return i;
			}
		}
		// With a map of {"0","5","10"}: "10" gives 2, "20" exceeds length 3 and also gives 2,
		// while "2" does not exceed 3 and gives 0.
		if (Integer.parseInt(apiValue) > map.length) {
			AppLog.logError("SAMPrefs", "API value " + apiValue + " exceeds map length of " + map.length,
					null);
			return map.length - 1;
		}
		AppLog.logError("SAMPrefs", "API value " + apiValue + " could not be found in settings map.", null);
		return 0;
	}

	/**
	 * The reverse of findMapIndex: turns a stored index back into the API number at that position.
	 * With {"0","5","10"}, index 1 gives 5; an index outside the array throws.
	 */
	private int readMapValue(final int resId, final int preferenceSelectedIndex) {
		String[] map = getResources().getStringArray(resId);
		return Integer.parseInt(map[preferenceSelectedIndex]);
	}

	/**
	 * Mode 0 uses the loading texts and any other mode the saving texts. A second show while a
	 * dialog exists only logs, so the first dialog keeps its text.
	 */
	private void showProgressDialog(final boolean show, final int mode) {
		if (show) {
			int nTitleRes;
			int nMessageRes;
			if (mode == 0) {
				nTitleRes = R.string.sam_settings_loading_title;
				nMessageRes = R.string.sam_settings_loading_message;
			} else {
				nTitleRes = R.string.sam_settings_saving_title;
				nMessageRes = R.string.sam_settings_saving_message;
			}

			if (progressDialog == null) {
				View contentView = findViewById(android.R.id.content);
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.loader, null);
				RelativeLayout animationView = (RelativeLayout) layout.findViewById(R.id.stateLoader);
				animationView.setVisibility(View.VISIBLE);
				animationView.setBackgroundColor(Color.TRANSPARENT);
				TextView tvTitle = (TextView) layout.findViewById(R.id.txtLoaderTitle);
				TextView tvMessage = (TextView) layout.findViewById(R.id.txtLoaderText);
				tvTitle.setText(nTitleRes);
				tvMessage.setText(nMessageRes);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(layout);
				progressDialog = builder.create();
				progressDialog.setCancelable(true);
				progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				progressDialog.show();
			} else {
				AppLog.logWarning("SAMPrefs", "Trying to show progress dialog when already visible!", null);
			}
		} else {
			if (progressDialog != null) {
				try {
					// An IllegalArgumentException from dismiss is logged and ignored. The field is
					// cleared either way, so a later show builds a new dialog.
					progressDialog.dismiss();
				} catch (IllegalArgumentException iAE) {
					// Race condition hit
					AppLog.logWarning("SAMPrefs", "Race condition hit?", iAE);
				}
				progressDialog = null;
			}
		}
	}

	@Override
	public void onBackPressed() {
		/**
		 * Going to iterate over the preferences map, and the keys are the same as content provider indexes.
		 */
		try {
			showProgressDialog(true, 1);
			Map<String, ?> map = getPreferenceManager().getSharedPreferences().getAll();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
			ContentResolver resolver = getContentResolver();
			// Empties the whole temporary table before the per-key writes.
			resolver.delete(SamContract.TmpSettingsColumns.contentUri, "1=1", null);
			for (String key : syncedKeys) {
				ContentValues cv = new ContentValues();
				String[] keys = { key };
				Object value = map.get(key);
				try {
					// A key missing from the map falls back to a typed default matching how
					// applyCursorOverrides stores it. If the stored value has another type, the
					// getter throws ClassCastException and the value becomes 0.
					if (value == null) {
						if (key.equals("privacy_profile")) {
							value = prefs.getBoolean(key, true);
						} else if (key.equals("privacy_location_range")) {
							value = prefs.getString(key, "0");
						} else if (key.equals("notification_weekly_match")) {
							value = prefs.getInt(key, 0);
						} else if (key.startsWith("notification_")) {
							value = prefs.getInt(key, 0);
						} else {
							// MESSAGE_PRIVACY_COLUMNS are all string-type
							value = prefs.getString(key, "0");
						}
						AppLog.logWarning("SAMPrefs",
								"Setting default for key " + key + ", default: " + value, null);
					}
				} catch (ClassCastException ccE) {
					value = 0;
					AppLog.logError("SAMPrefs", "Couldn't retrieve default for key " + key + ", using "
							+ value, ccE);
				}

				// Converts to API form: profile true becomes 0 and false becomes 1, and
				// location-range and notification indexes become their map values. Any other key
				// is sent as stored.
				if (key.equals("privacy_profile")) {
					value = value.equals(true) ? 0 : 1;
				} else if (key.equals("privacy_location_range")) {
					// The list preference keeps the index as a string.
					value = readMapValue(R.array.settings_privacy_options_map, Integer.parseInt(value.toString()));
				} else if (key.equals("notification_weekly_match")) {
					value = readMapValue(R.array.settings_notifications_options_weekly, (Integer) value);
				} else if (key.startsWith("notification_")) {
					value = readMapValue(R.array.settings_notifications_options_likes, (Integer) value);
				}
				Object storedValue = map.get(key);
				AppLog.logVerbose("SAMPrefs", "Setting pref key " + key + " (which is a "
						+ (storedValue != null ? storedValue.getClass().toString() : "default") + ") to " + value.toString());

				cv.put("idx", key);
				cv.put("val", value.toString());
				resolver.update(SamContract.TmpSettingsColumns.contentUri, cv, "idx=?", keys);
			}
			// This final update, with null values and no selection, runs only if every per-key
			// write went through without throwing.
			getContentResolver().update(SamContract.TmpSettingsColumns.contentUri, null, null, null);
			showProgressDialog(false, 0);
		} catch (Exception ex) {
			AppLog.logError("SAMPrefs", "Saving settings failed", ex);
			showProgressDialog(false, 0);
		} finally {
			// Runs in finally, so the screen closes whether saving succeeded or failed; a failure
			// is only logged.
			finish();
		}
	}

}
