/*
 * Loads one profile for a username and a profile id off the main thread, then reports it through
 * onProfileLoaded. If the content query returns no cursor, it registers a one-shot content
 * observer on the profile URI. On the first change it re-queries and posts either onProfileLoaded
 * or onProfileUnavailable to the handler. When no URI can be built, neither callback runs.
 */
package com.bravario.android.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravario.android.data.model.Profile;
import com.bravario.android.data.provider.ProviderQuery;
import com.bravario.android.profile.ProfileStore;

public abstract class ProfileLoadTask extends AsyncTask {
	
	protected final Context context;
	protected ContentResolver resolver;
	protected final Handler handler;
	
	protected final String username;
	protected String profileId;
	protected Uri profileUri;
	
	public ProfileLoadTask(final Context context, final String username) {
		// Keeps the application context, so the task holds no reference to the calling activity.
		this.context = context.getApplicationContext();
		// Created on the constructing thread, so that thread needs a Looper. Observer changes and
		// posted callbacks run there.
		handler = new Handler();
		this.username = username;
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		resolver = context.getContentResolver();
		profileId = (String) params[0];
		profileUri = ProviderQuery.buildMessagesUriForMode(username, profileId, 0, false, true);
		if (null == profileUri) {
			return null;
		}
		Cursor cursor = resolver.query(profileUri, null, null, null, null);
		if (null == cursor) {
			// must not have data yet, so register content observer
			ContentObserver profileObserver= new ContentObserver(handler) {
				
				@Override
				public final void onChange(boolean selfChange) {
					// Unregisters first so the observer acts on only one change.
					resolver.unregisterContentObserver(this);
					final Cursor cursor = resolver.query(profileUri, null, null, null, null);
					if (null != cursor) {
						final Profile loaded = readProfile(cursor);
						handler.post(new Runnable() {
							
							@Override
							public final void run() {
								onProfileLoaded(loaded);
							}
							
						});
					} else handler.post(new Runnable() {
						
						@Override
						public final void run() {
							onProfileUnavailable();
						}
						
					});
				}
				
			};
			resolver.registerContentObserver(profileUri, true, profileObserver);
			return null;
		} else {
			return readProfile(cursor);
		}
	}
	
	@Override
	protected void onPostExecute(Object result) {
		Profile profile = (Profile) result;
		super.onPostExecute(profile);
		// Null means either no URI or a pending observer, so nothing is reported yet.
		if (null != profile) {
			onProfileLoaded(profile);
		}
	}
	
	protected abstract void onProfileLoaded(Profile profile);
	
	protected abstract void onProfileUnavailable();
	
	/**
	 * Reads the first row and closes the cursor, so callers must not use the cursor afterwards.
	 */
	protected static Profile readProfile(final Cursor cursor) {
		cursor.moveToFirst();
		Profile profile = ProfileStore.profileFromCursor(cursor);
		cursor.close();
		return profile;
	}

}
