/*
 * Lists nearby profiles page by page from MapLocation lists that the hosting SamActivity passes to
 * refreshUsersInList, which wraps them in a cursor for a CursorAdapter. Each row binds profile
 * details through a separate query per profile name. When a profile is not local, the first query
 * asks for a fetch and registers an observer that refreshes the adapter once data arrives, and
 * attemptedUsers stops later binds from asking again. Scrolling to the last row while idle asks
 * the activity for the next page.
 */
package com.bravario.android.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.activity.ProfileActivity;
import com.bravario.android.activity.SamActivity;
import com.bravario.android.data.model.MapLocation;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.provider.ProviderHelper;
import com.bravario.android.data.provider.WebImageLoader;
import com.bravario.android.factory.MapLocationFactory;
import com.bravario.android.factory.ProfileFactory;
import com.bravario.android.util.GpsUtil;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class ProfileListFragment extends SherlockListFragment {

	protected String username;

	protected ContentResolver cr;

	protected Cursor currentCursor;

	private WebImageLoader imageLoader;

	/**
	 * WRAP_CONTENT marks the size as not yet measured; the first measured avatar size is then
	 * reused for every later download.
	 */
	protected int imageWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

	protected int imageHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

	/**
	 * Page state is set by refreshUsersInList and read by the scroll listener to decide whether to
	 * ask for another page.
	 */
	private int totalPages;

	private int page;

	private int numberOfUsers;

	/**
	 * A key's presence means a fetch was already requested for that profile; values are weak
	 * references, so onPause checks for cleared ones.
	 */
	protected HashMap<String, WeakReference<ContentObserver>> attemptedUsers = new HashMap<String, WeakReference<ContentObserver>>();

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		imageLoader = WebImageLoader.getInstance(getActivity());

		username = ((SAMApplication) getActivity().getApplication()).getUsername();

		cr = getActivity().getContentResolver();

		setEmptyText(getActivity().getString(R.string.sam_sam_no_results));

		// The adapter starts with no cursor and shows the empty text until refreshUsersInList
		// supplies one.
		this.setListAdapter(new ProfileCursorAdapter(getActivity(), null));

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Moves the shared currentCursor, which the adapter also uses, to the tapped row
				// to read its username.
				currentCursor.moveToPosition(position);
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				intent.putExtra("profileName", currentCursor.getString(currentCursor
						.getColumnIndex("username")));
				if (getActivity() != null && getActivity() instanceof SamActivity) {
					// The viewSource extra is added only when the host is a SamActivity.
					intent.putExtra("viewSource", 1);
				}
				startActivity(intent);
			}

		});

		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			int currentVisibleItemCount;
			int currentScrollState;
			int currentFirstVisibleItem;

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				this.currentScrollState = scrollState;
				this.isScrollCompleted();
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				this.currentFirstVisibleItem = firstVisibleItem;
				this.currentVisibleItemCount = visibleItemCount;
			}

			private void isScrollCompleted() {
				// For example, with 20 users, first visible 12 and 8 visible, 12+8=20, so an idle
				// stop loads more; page 0 always qualifies, and page 2 of 4 qualifies (2<3) while
				// page 3 does not.
				if ((this.currentVisibleItemCount > 0) && (this.currentScrollState == SCROLL_STATE_IDLE)
						&& ((this.currentFirstVisibleItem + this.currentVisibleItemCount) == numberOfUsers)
						&& (page == 0 || page < totalPages - 1)) {
					((SamActivity) getActivity()).loadNextPage(false);
				}
			}
		});
		((SamActivity) getActivity()).fragmentReady(ProfileListFragment.class);
	}

	@Override
	public void onPause() {
		super.onPause();
		//clear temp observers that were set up
		for (WeakReference<ContentObserver> wr : attemptedUsers.values()) {
			if (wr != null) {
				ContentObserver co = wr.get();
				if (co != null) {
					cr.unregisterContentObserver(co);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		if (currentCursor != null) {
			currentCursor.close();
		}

		super.onDestroy();
	}

	/**
	 * The first call measures the view, waiting for layout if its height is still 0, and later
	 * calls reuse the stored size.
	 */
	protected void downloadAvatarBitmapToImageView(final URL url, final ImageView imageView) {

		// first time init
		if (imageHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
			// no size data yet, get before we download
			if (imageView.getHeight() == 0) {
				// we need to listen for the layout to happen
				imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// fire once only
						imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

						// set global size
						imageHeight = imageView.getHeight();
						imageWidth = imageView.getWidth();

						// download now
						imageLoader.fetchImageForImageView(imageView, url, imageWidth, imageHeight,
								ImageView.ScaleType.CENTER_CROP);

					}
				});
				// skip download now, will do after size is available
				return;
			}
			else {
				// we know size now
				imageHeight = imageView.getHeight();
				imageWidth = imageView.getWidth();
			}
		}

		imageLoader.fetchImageForImageView(imageView, url, imageWidth, imageHeight, ImageView.ScaleType.CENTER_CROP);
	}

	protected class ProfileCursorAdapter extends CursorAdapter {

		public ProfileCursorAdapter(Context context, Cursor c) {
			// The third argument is CursorAdapter's autoRequery flag.
			super(context, c, true);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.sam_profile_listview_item, parent, false);
		}

		@Override
		public void bindView(View convertView, Context context, Cursor cursor) {
			ImageView img_profile = (ImageView) convertView.findViewById(R.id.sam_plist_img_profile);
			TextView nameLine = (TextView) convertView.findViewById(R.id.sam_plist_username);
			TextView secondLine = (TextView) convertView.findViewById(R.id.sam_plist_second_line);
			TextView distance = (TextView) convertView.findViewById(R.id.sam_plist_distance);

			MapLocation ml = MapLocationFactory.fromCursor(cursor);

			final String profileName = ml.getUsername();

			//get full profile details
			Cursor profileCursor = getProfileCursor(this, profileName);

			Profile profile = ProfileFactory.fromCursor(profileCursor);
			if (profileCursor != null) {
				profileCursor.close();
			}

			// A missing profile shows the male drawable, gender value 2 shows the female one, and
			// any other value shows the male one.
			if (profile == null || profile.getPhoto() == null) {
				if (profile != null) {
					if (profile.getGender() == 2) {
						img_profile.setImageResource(R.drawable.sam_map_profile_female);
					}
					else {
						img_profile.setImageResource(R.drawable.sam_map_profile_male);
					}
				}
				else {
					img_profile.setImageResource(R.drawable.sam_map_profile_male);
				}
			}
			else {
				downloadAvatarBitmapToImageView(profile.getPhoto(), img_profile);
			}

			nameLine.setText(profileName);
			// Only both coordinates exactly 0 count as hidden; latitude 0 with longitude 12 still
			// shows a distance.
			if (ml.getLatitude() == 0 && ml.getLongitude() == 0) {
				distance.setText(R.string.sam_sam_list_location_hidden);
			}
			else {
				// The format receives the distance in kilometres followed by the same distance
				// converted to miles.
				distance
				.setText(String.format(getString(R.string.sam_sam_list_distance), ml.getDistance(),
						GpsUtil.convertKMToMiles(ml.getDistance())));
			}

			//only if we HAVE profile data before we look at inner fields....
			if (profile == null) {
				secondLine.setText(null);
			}
			else {
				{
					int age = profile.getAge();

					secondLine.setText(age + " " + getString(R.string.sam_sam_label_years_old));
				}
			}
		}

	}

	/**
	 * Returns a cursor positioned on its first row, which the caller must close, or null when
	 * there is no local data or the fragment is detached.
	 */
	protected Cursor getProfileCursor(ProfileCursorAdapter pca, String profileName) {
		Cursor cur = null;
		// The username is read again if it is missing; a detached fragment has no activity to read
		// it from, so it returns null.
		if (username == null) {
			if (isDetached()) {
				return cur;
			}
			else {
				username = ((SAMApplication) getActivity().getApplication()).getUsername();
				if (username == null) {
					throw new IllegalStateException("App has forgotten who the user is!");
				}
			}
		}

		boolean wasAttempted = attemptedUsers.containsKey(profileName);

		// The fetch flag is !wasAttempted, so only the first query for a name asks the provider to
		// fetch it.
		Uri uri = ProviderHelper.createProfileUri(username, profileName, !wasAttempted, false, true);
		// A new observer is built on each call but registered only on a first miss; when the data
		// changes it unregisters itself and rebinds the rows.
		final ContentObserver co = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				cr.unregisterContentObserver(this);
				pca.notifyDataSetChanged();
			}
		};
		// test if we HAVE the data locally, and get it async if not so
		cur = cr.query(uri, null, null, null, null);
		if (cur == null) {
			// have we attempted to acquire this data already
			if (!wasAttempted) {
				// first time only
				cr.registerContentObserver(uri, true, co);
				attemptedUsers.put(profileName, new WeakReference<ContentObserver>(co));
			}
		}
		else {
			// A non-empty cursor stays open and positioned for the caller.
			if (cur.moveToFirst()) {
				// tell the caller they must clean me up
			}
			else {
				// no rows, treat as no data
				cur.close();
				cur = null;
			}
		}

		return cur;
	}

	public void refreshUsersInList(ArrayList<MapLocation> mapLocations, int pages, int totalPages) {
		this.page = pages;
		this.totalPages = totalPages;
		// The list size is the total row count that the scroll check compares against.
		this.numberOfUsers = mapLocations.size();
		final Cursor cur = MapLocationFactory.allToCursor(mapLocations);

		updateDataCursor(cur);
	}

	private void updateDataCursor(Cursor newDataCursor) {
		((CursorAdapter) this.getListAdapter()).swapCursor(newDataCursor);

		if (currentCursor != null) {
			currentCursor.close();
		}
		currentCursor = newDataCursor;
	}
}
