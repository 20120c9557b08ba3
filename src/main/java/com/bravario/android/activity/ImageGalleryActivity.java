/*
 * Shows a grid of a profile's photos, loaded through ProfileStore for the profile name passed in
 * the intent, and opens a tapped photo full size in an overlay image view. The field
 * selectedPosition ties the grid, the overlay and the options menu together: a click sets it,
 * dismissing resets it to -1, and the report, set-primary and delete actions all act on the
 * adapter item at that position. Menu items are visible only while a photo is open; the owner of
 * the profile gets set-primary and delete, anyone else gets report. When there is just one photo,
 * the overlay opens at once and dismissing it closes the activity.
 */
package com.bravario.android.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.data.model.PhotoMetadata;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.model.Session;
import com.bravario.android.profile.ProfileStore;
import com.bravario.android.util.AppHelper;
import com.bravario.android.util.AppLog;
import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ImageGalleryActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = "SAM" + ImageGalleryActivity.class.getSimpleName();

	/**
	 * Name of the profile being viewed, taken from the "profileName" intent extra and reused for
	 * titles, deletes and reports.
	 */
	protected String profileName;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected PhotoAdapter adapter;
	protected GridView gridView;
	protected ImageView photoViewer;
	/**
	 * Set only after a profile loads, so it stays false for a missing or empty extra or a failed
	 * load.
	 */
	protected boolean hasProfile = false;
	/**
	 * Starts true and is cleared only by buildPhotos when the profile has no photo at all.
	 */
	protected boolean hasPhotos = true;

	/**
	 * True when the profile has exactly one photo, which changes dismiss, delete and menu
	 * behaviour.
	 */
	protected boolean singlePhoto = false;
	protected boolean ownProfile = false;
	/**
	 * -1 means no photo is open in the overlay; otherwise it indexes the adapter's list.
	 */
	protected int selectedPosition = -1;
	/**
	 * These menu items stay null until onCreateOptionsMenu runs.
	 */
	protected MenuItem reportItem;
	protected MenuItem setPrimaryItem;
	protected MenuItem deleteItem;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finishIfNotLoggedIn = true;
		setContentView(R.layout.sam_image_gallery);
		gridView = (GridView) findViewById(R.id.sam_image_gallery_grid);
		photoViewer = (ImageView) findViewById(R.id.sam_image_gallery_viewer);

		Profile profile = null;
		String loggedInUser;
		PhotoItem[] photos = null;

		Intent intent = getIntent();
		if (intent.hasExtra("profileName")) {
			this.profileName = intent.getStringExtra("profileName");
			if (!TextUtils.isEmpty(profileName)) {
				loggedInUser = Session.getInstance().getUsername();
				profile = ProfileStore.loadProfileForUser(this, loggedInUser, profileName, false, false);
				if (profile != null) {
					hasProfile = true;

					getSupportActionBar().setTitle(String.format(getString(R.string.sam_profile_gallery_title), profileName));
					// Comparing the logged-in username to the viewed name decides which menu
					// actions are offered.
					if (loggedInUser.equals(profileName)) {
						ownProfile = true;
					}
					photos = buildPhotos(profile);
				}
			}
		}

		// The missing-profile case is checked first because photos is still null whenever no
		// profile loaded.
		if (!hasProfile) {
			Toast.makeText(this, R.string.sam_profile_gallery_no_profile, Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}

		// hasPhotos is false only when buildPhotos returned null, so photos is non-null after this
		// check.
		if (!hasPhotos) {
			Toast.makeText(this, R.string.sam_profile_gallery_no_photos, Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		// Copied into an ArrayList because the list from Arrays.asList is fixed size and
		// removeItem needs remove to work.
		this.adapter = new PhotoAdapter(this, this.imageLoader, new ArrayList<PhotoItem>(Arrays.asList(photos)));
		gridView.setAdapter(this.adapter);
		gridView.setOnItemClickListener(this);
		// With one photo the overlay opens right away; showPhoto skips the menu update here, and
		// onCreateOptionsMenu later treats singlePhoto as a valid selection.
		if (photos.length == 1) {
			this.singlePhoto = true;
			selectedPosition = 0;
			showPhoto(photos[0].getLargeUrl());
		}
	}
	@Override
	public void onBackPressed() {
		// Back closes an open photo first and leaves the activity only when the grid is showing.
		if (photoViewer.getVisibility() == View.VISIBLE) {
			onDismissPhoto(null);
			return;
		}
		super.onBackPressed();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sam_image_gallery_menu, menu);
		reportItem = menu.findItem(R.id.sam_image_gallery_menu_report);
		setPrimaryItem = menu.findItem(R.id.sam_image_gallery_menu_set_primary);
		deleteItem = menu.findItem(R.id.sam_image_gallery_menu_delete);
		// allowInvalidate is false here because invalidating would run this method again and loop.
		updateMenu((singlePhoto ? true : (selectedPosition == -1 ? false : true)), false);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.sam_image_gallery_menu_report:
				onReport(null);
				return true;
			case R.id.sam_image_gallery_menu_set_primary:
				onSetPrimary(null);
				return true;
			case R.id.sam_image_gallery_menu_delete:
				onDelete(null);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedPosition = position;
		showPhoto(adapter.getPhotoItem(selectedPosition).getLargeUrl());
	}
	public void onDelete(View view) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.sam_profile_gallery_delete_title)
				.setMessage(R.string.sam_profile_gallery_delete_message)
				.setCancelable(true)
				.setPositiveButton(R.string.sam_profile_gallery_delete_ok, new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						// The photo id is read at selectedPosition before removeItem shifts the
						// list.
						ProfileStore.deleteProfile(getApplicationContext(), profileName, adapter.getPhotoItem(selectedPosition).getPhotoId());
						if (singlePhoto) {
							finish();
						} else {
							// After removal, onDismissPhoto resets selectedPosition to -1 and
							// hides the overlay, so no stale index survives.
							adapter.removeItem(selectedPosition);
							adapter.notifyDataSetChanged();
							onDismissPhoto(null);
						}
					}
				})
				.setNegativeButton(R.string.sam_profile_gallery_delete_cancel, null)
				.show();
	}
	public void onDismissPhoto(View v) {
		// The session is refreshed on every dismiss, including the single-photo case that
		// finishes.
		AppHelper.refreshSession(this);
		if (singlePhoto) {
			finish();
		} else {
			selectedPosition = -1;
			photoViewer.setImageBitmap(null);
			photoViewer.setVisibility(View.GONE);
			updateMenu(false, true);
		}
	}
	public void onSetPrimary(View view) {
		try {
			// Disabled for the duration of the call; it is re-enabled only on failure, since
			// success finishes the activity.
			setPrimaryItem.setEnabled(false);
			ProfileStore.setPrimaryPhoto((SAMApplication) getApplication(), adapter.getPhotoItem(selectedPosition).getPhotoId());
			int photoItemCount = adapter.getCount();
			// Only the selected item is marked primary locally; for example with four items and
			// selectedPosition 2, items 0, 1 and 3 become non-primary.
			for (int i = 0; i < photoItemCount; i++) {
				adapter.getPhotoItem(i).setPrimary(i == selectedPosition ? true : false);
			}
			// The stored large-photo URLs arrive as one comma-separated string; each part is
			// wrapped in double quotes, so "a,b" becomes the two entries "\"a\"" and "\"b\"".
			String[] photoUrls = ProfileStore.getLargePhotoUrls(getApplicationContext(), Session.getInstance()
					.getUsername()).split(",");
			List<String> photos = new ArrayList<String>();
			int photoUrlsCount = photoUrls.length;
			for (int i = 0; i < photoUrlsCount; i++) {
				photos.add("\"" + photoUrls[i] + "\"");
			}
			ProfileStore.updatePhotos((SAMApplication) getApplication(), photos);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			setPrimaryItem.setEnabled(true);
			Toast.makeText(this, R.string.sam_internal_error, Toast.LENGTH_SHORT).show();
		}
	}
	public void onReport(View view) {
		Intent intent = new Intent(this, ReportComposeActivity.class);
		intent.putExtra("reportUser", profileName);
		// The report carries the small URL and id of the photo currently open.
		intent.putExtra("reportType", "ph");
		intent.putExtra("reportThisImage", adapter.getPhotoItem(selectedPosition).getSmallUrl());
		intent.putExtra("reportThisImageId", adapter.getPhotoItem(selectedPosition).getPhotoId());
		startActivity(intent);
	}
	/**
	 * Builds the grid items with the main photo first, flagged primary, followed by the other
	 * photos in list order; returns null and clears hasPhotos when there are none.
	 */
	private PhotoItem[] buildPhotos(Profile profile) {
		PhotoItem[] items = null;
		URL mainPhoto = profile.getFullPhoto();
		List<URL> photos = profile.getPhotos();
		int photoItemsCount = 0;
		if(mainPhoto != null) photoItemsCount++;
		if(photos != null) photoItemsCount += photos.size();
		if(photoItemsCount == 0) {
			hasPhotos = false;
			return null;
		}
		items = new PhotoItem[photoItemsCount];
		try {
			if (photos != null && photos.size() > 0) {
				int counter2 = 0;
				if (mainPhoto != null) items[counter2++] = new PhotoItem(new PhotoMetadata(mainPhoto, true));
				Iterator<URL> it = photos.iterator();
				while (it.hasNext()) {
					URL url = it.next();
					items[counter2] = new PhotoItem(new PhotoMetadata(url, false));
					counter2++;
				}
			} else {
				// Reached when the photo list is null or empty, so a non-zero count means
				// mainPhoto is set and fills the only slot.
				items[0] = new PhotoItem(new PhotoMetadata(mainPhoto, true));
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			items = Arrays.copyOf(items, photoItemsCount - 1);
			Crashlytics.setString("GalleryUser", profile.getUsername());
			AppLog.logError(TAG, "Array is not of expected size??", ex);
		}
		return items;
	}
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void updateMenu(boolean valid, boolean allowInvalidate) {
		try {
			if (allowInvalidate && !ViewConfiguration.get(this).hasPermanentMenuKey()) {
				invalidateOptionsMenu();
				return;
			}
		} catch (NoSuchMethodError e) {
			// hasPermanentMenuKey() is missing before API 14; Honeycomb still has an action bar to refresh
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
				invalidateOptionsMenu();
				return;
			}
		}
		if (valid) {
			if (ownProfile) {
				setPrimaryItem.setVisible(true);
				deleteItem.setVisible(true);
				// Delete and set-primary are disabled when only one photo remains or the open
				// photo is already primary.
				if (adapter.getCount() == 1 || adapter.getPhotoItem(selectedPosition).isPrimary()) {
					deleteItem.setEnabled(false);
					setPrimaryItem.setEnabled(false);
				} else {
					deleteItem.setEnabled(true);
					setPrimaryItem.setEnabled(true);
				}
			} else {
				reportItem.setVisible(true);
			}
		} else {
			setPrimaryItem.setVisible(false);
			deleteItem.setVisible(false);
			reportItem.setVisible(false);
		}
	}
	private void showPhoto(URL url) {
		// A null large URL leaves the overlay hidden and the menu unchanged.
		if (url == null) return;
		this.imageLoader.displayImage(url.toString(), this.photoViewer);
		photoViewer.setVisibility(View.VISIBLE);
		// The single-photo menu is set up in onCreateOptionsMenu instead.
		if (!singlePhoto) updateMenu(true, true);
	}
	protected static final class PhotoAdapter extends BaseAdapter {

		protected final List<PhotoItem> items;
		protected final Context context;
		protected final ImageLoader imageLoader;
		protected final AbsListView.LayoutParams itemLayoutParams;

		public PhotoAdapter(Context context, ImageLoader imageLoader, List<PhotoItem> items) {
			this.items = items;
			this.context = context;
			this.imageLoader = imageLoader;
			// Cells are square, sized from the shorter screen side divided by 3.25; for example a
			// 1080x1920 screen gives 1080 / 3.25 = 332.3, truncated to 332 pixels.
			DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
			int width = metrics.widthPixels;
			if (width > metrics.heightPixels) {
				width = metrics.heightPixels;
			}
			width = (int) (width / 3.25);
			this.itemLayoutParams = new AbsListView.LayoutParams(width, width);
		}
		@Override
		public final int getCount() {
			return this.items.size();
		}
		@Override
		public final Object getItem(int position) {
			return getPhotoItem(position);
		}
		public final PhotoItem getPhotoItem(int position) {
			return items.get(position);
		}
		@Override
		public final long getItemId(int position) {
			// The position doubles as the id because items carry no stable id for the adapter.
			return position;
		}
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// A recycled ImageView is reused as is; only new views get the crop scale type and the
			// cell size.
			if (convertView == null) {
				imageView = new ImageView(this.context);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(itemLayoutParams);
			} else {
				imageView = (ImageView) convertView;
			}
			// No image load is started for a null display URL.
			if (items.get(position).getDisplayUrl() != null) {
				imageLoader.displayImage(items.get(position).getDisplayUrl().toString(), imageView);
			}
			return imageView;
		}
		public final void removeItem(int position) {
			this.items.remove(position);
		}
	}
	protected static final class PhotoItem {
		/**
		 * When set, the grid shows this URL instead of the small photo URL.
		 */
		protected URL overrideUrl;
		protected final PhotoMetadata metadata;
		public PhotoItem(PhotoMetadata metadata) {
			this.metadata = metadata;
		}
		public final URL getDisplayUrl() {
			if (this.overrideUrl == null) {
				return this.metadata.getSmallPhotoURL();
			}
			return this.overrideUrl;
		}
		public final int getPhotoId() {
			return this.metadata.getId();
		}
		public final boolean isPrimary() {
			return this.metadata.isPrimary();
		}
		public final void setPrimary(boolean isPrimary) {
			this.metadata.setPrimary(isPrimary);
		}
		public final URL getLargeUrl() {
			return this.metadata.getLargePhotoURL();
		}
		public final URL getSmallUrl() {
			return this.metadata.getSmallPhotoURL();
		}
	}
}
