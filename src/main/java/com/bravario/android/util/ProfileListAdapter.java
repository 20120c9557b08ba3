package com.bravario.android.util;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.provider.SamContract.ProfilesColumns;
import com.bravario.android.profile.ProfileStore;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * This cursor adapter populates profile list items. It looks up profile details for each
 * row and displays the user's gender, age, location and profile picture.
 */
public class ProfileListAdapter extends SimpleCursorAdapter {

	/** Uniquely identifies this component in the log output */
	private static final String TAG = "SAM" + ProfileListAdapter.class.getSimpleName();
	
	/** Android context for this adapter */
	final Context context;
	final String username;
	final int keyColumn;
	final int photoUrlColumn;
	final int genderColumn;
	final int ageColumn;
	final int distanceColumn;
	final int lastOnlineColumn;
	final int cityColumn;
	final int regionColumn;
	/**
	 * Keys whose profile lookup returned null. Later binds pass false as loadProfileForUser's
	 * fourth argument for them. The list only grows for the adapter's lifetime.
	 */
	final ArrayList<String> attemptedLookups;
	final ContentObserver profileObserver;

	/**
	 * Instantiates a new ProfileListAdapter. This constructor is essentially the same as the
	 * {@link SimpleCursorAdapter#SimpleCursorAdapter(android.content.Context, int, android.database.Cursor, String[], int[])}
	 * constructor with the exception that it takes additional column indexes used to fill in the
	 * profile details. If you use this cursor adapter you will need to call its
	 * {@link #unregisterObserver()} in the destroy method of the Activity or Fragment using this adapter.
	 *
	 * @see SimpleCursorAdapter#SimpleCursorAdapter(android.content.Context, int, android.database.Cursor, String[], int[])
	 * @see #unregisterObserver()
	 */
	public ProfileListAdapter(Context context, Cursor c, String username, String dataKey, int genderColumn, int ageColumn, int distanceColumn, int lastOnlineColumn, int cityColumn, int regionColumn, int photoUrlColumn) {
		super(context, R.layout.sam_profile_listview_item, c, new String[] {dataKey}, new int[] { R.id.sam_plist_username });
		this.context = context;
		this.username = username;
		// Resolved once from the initial cursor, so any later cursor must keep the same column
		// layout. The other column arguments use -1 to mean absent.
		keyColumn = c.getColumnIndex(dataKey);
		this.photoUrlColumn = photoUrlColumn;
		this.genderColumn = genderColumn;
		this.ageColumn = ageColumn;
		this.distanceColumn = distanceColumn;
		this.lastOnlineColumn = lastOnlineColumn;
		this.cityColumn = cityColumn;
		this.regionColumn = regionColumn;
		attemptedLookups = new ArrayList<String>();
		// Any change in the profiles table redraws the whole list, so cells pick up profiles as
		// they arrive.
		profileObserver = new ContentObserver(new Handler()) {

			/**
			 * This content observer responds to changes in the profile table by invalidating
			 * the view, so that list cells reflect profile details as they arrive.
			 *
			 * @see ProfileListAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
			 */
			@Override
			public void onChange(boolean baseObserver) {
				super.onChange(baseObserver);
				notifyDataSetChanged();
			}
		};
		// Registered on construction, so it must be paired with unregisterObserver before
		// registerObserver is called again.
		registerObserver();
	}

	public final void unregisterObserver() {
		context.getContentResolver().unregisterContentObserver(profileObserver);
	}

	public final void registerObserver() {
		context.getContentResolver().registerContentObserver(ProfilesColumns.contentUri, true, profileObserver);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void bindView(View v, Context mContext, Cursor cursor) {
		super.bindView(v, mContext, cursor);

		String key = cursor.getString(keyColumn);
		// Whether we have already attempted a lookup for this key.
		boolean didAttemptLookup = attemptedLookups.contains(key);
		// True when this view was last bound to the same key. In that case the cursor text,
		// placeholder image and photo URL load are left as they are. key must be non-null.
		boolean isRecycledView = key.equals(v.getTag(R.id.tag_profile_key));

		v.setTag(R.id.tag_profile_key, key);
		/*
		 * Look up the profile for this key.
		 */

		Profile p = ProfileStore.loadProfileForUser(context, username, key, !didAttemptLookup, true);
		if (p == null) {
			attemptedLookups.add(key);
		}

		TextView tv = (TextView) v.findViewById(R.id.sam_plist_second_line);
		TextView distTv = (TextView) v.findViewById(R.id.sam_plist_distance);

		/*
		 * Without a profile, fill in the details from the cursor columns, unless the view
		 * already shows this key.
		 */
		if (p == null) {
			if (!isRecycledView) {
				StringBuilder sb = new StringBuilder();
				if (genderColumn != -1) {
					sb.append(Profile.getGenderString(context, cursor.getInt(genderColumn), false));
				}
				// The separator appears only when both columns exist. For example, with only age
				// the line reads "<age> <years old label>".
				if (genderColumn != -1 && ageColumn != -1) sb.append(", ");
				if (ageColumn != -1) {
					sb.append(cursor.getString(ageColumn));
					sb.append(" ");
					sb.append(context.getString(R.string.sam_sam_label_years_old));
				}
				tv.setText(sb.toString());

				sb = new StringBuilder();
				if (cityColumn != -1) {
					sb.append(cursor.getString(cityColumn));
				}
				if (cityColumn != -1 && regionColumn != -1) sb.append(", ");
				if (regionColumn != -1) {
					sb.append(cursor.getString(regionColumn));
				}
				distTv.setText(sb.toString());
			}
		} else {
			tv.setText(p.getGenderText(context) + ", " + p.getAge() + " " + context.getString(R.string.sam_sam_label_years_old));
			distTv.setText(p.getLocationForDisplay(false, false));
		}

		View listItemImageView = v.findViewById(R.id.sam_plist_img_profile);
		if (listItemImageView instanceof ImageView) {
			ImageView listItemImage = (ImageView) listItemImageView;
			if (!isRecycledView) {
				// The male placeholder is shown unless the gender is 2.
				int gender = Profile.MALE;
				// Just for the case where the profile is null and we wanna use the default image.
				if (p != null) {
					gender = p.getGender();
				} else {
					if (genderColumn >= 0) {
						gender = cursor.getInt(genderColumn);
					}
				}
				listItemImage.setImageResource(gender == Profile.FEMALE ? R.drawable.sam_profile_female : R.drawable.sam_profile_male);
			}
			// A photo URL column takes precedence. When it is present, a loaded profile's avatar
			// is never shown.
			if (photoUrlColumn >= 0) {
				if (!isRecycledView) {

					String photoUrl = cursor.getString(photoUrlColumn);

					try {
						// A null or empty URL keeps the placeholder image.
						if (photoUrl != null && photoUrl.length() > 0) {
							URL profilePhotoUrl = new URL(photoUrl);
							AvatarLoader.displayAvatar(profilePhotoUrl, listItemImage);
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
						AppLog.logError(TAG, "Malformed or null URL from profile list: " + photoUrl, null);
					}
				}
			} else if (p != null) {
					AvatarLoader.showProfileAvatar(p, listItemImage);
				} 
			 
		} else {
			AppLog.logError(TAG, "Attempting to handle photo for non-ImageView view!", null);
		}
		v.findViewById(R.id.sam_bychance_match_map);
	}
}
