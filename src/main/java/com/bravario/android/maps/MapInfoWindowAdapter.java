/*
 * Builds the info window for Google Map markers and handles taps on it. A single inflated view is
 * refilled for every marker. Marker titles are looked up in the map passed to setLocations, which
 * must be called before any window is shown. Profiles come from ProfileStore, and their photos
 * load asynchronously. MarkerImageCallback re-shows the window when a photo arrives, because the
 * map only shows a snapshot of the returned view. Taps either open the profile in
 * ActToFragActivity or, for non-premium users who are not female, show an upgrade dialog.
 */
package com.bravario.android.maps;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.activity.ActToFragActivity;
import com.bravario.android.activity.CarouselSubscriptionActivity;
import com.bravario.android.data.model.MapLocation;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.model.Session;
import com.bravario.android.fragments.dialog.NagDialogFragment;
import com.bravario.android.loader.RoundedBitmapProcessor;
import com.bravario.android.profile.ProfileStore;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener {
	/**
	 * These image options are built once for all instances, with a rounded displayer applied to
	 * marker photos.
	 */
	protected static final DisplayImageOptions imageLoaderConfig;
	static {
		final DisplayImageOptions.Builder imageOptsBuilder = SAMApplication.createImageOptionsBuilder();
		imageOptsBuilder.displayer(new RoundedBitmapProcessor());
		imageLoaderConfig = imageOptsBuilder.build();
	}

	protected final static ImageLoader imageLoader = ImageLoader.getInstance();

	protected final Activity activity;
	protected final View infoWindowView;
	protected final ImageView photoView;
	protected final TextView titleView;
	protected final TextView snippetView;
	protected final TextView secondLineView;
	protected final ProgressBar progressView;
	/**
	 * Holds the id of the marker rendered last. When MarkerImageCallback re-shows a window, this
	 * makes the second render skip the placeholder reset and the reload, so the loaded photo stays
	 * in photoView instead of starting another load.
	 */
	protected String lastMarkerId;
	/**
	 * Keyed by marker title, and null until setLocations is called.
	 */
	protected Map<String, MapLocation> locationsByTitle;
	/**
	 * While false, its initial value, profiles are loaded straight from the full-profile branch.
	 */
	private boolean preferCache = false;
	private Dialog upgradeDialog;
	private GoToFacesListener goToFacesListener;

	private MapInfoWindowAdapter(Activity activity, MapInfoWindowAdapter.GoToFacesListener listener, byte unused) {
		this.activity = activity;
		// Inflated once, so the same child views are rewritten on every render. Each path must
		// reset every text field to avoid showing the previous marker's data.
		this.infoWindowView = View.inflate(activity, R.layout.sam_info_window, null);
		this.photoView = (ImageView) this.infoWindowView.findViewById(R.id.sam_info_window_photo);
		this.titleView = (TextView)this.infoWindowView.findViewById(R.id.sam_info_window_title);
		this.snippetView = (TextView)this.infoWindowView.findViewById(R.id.sam_info_window_line_one);
		this.secondLineView = (TextView)this.infoWindowView.findViewById(R.id.sam_info_window_line_two);
		this.progressView = (ProgressBar)this.infoWindowView.findViewById(R.id.sam_info_window_progress);
		this.goToFacesListener = listener;
	}
	public MapInfoWindowAdapter(Activity activity,MapInfoWindowAdapter.GoToFacesListener listener) {
		this(activity, listener, (byte) 0);
	}

	@Override
	public View getInfoWindow(Marker marker) {
		/*
		null return value means "use default frame, but let us override contents".
		We return infowindowview from getInfoContents().
		 */
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		//knowing we've been here or not is useful later. let's figure it now.
		boolean markerPreviouslyTapped = marker.getId().equals(lastMarkerId);
		// Decide whether to nag non-premium male users to upgrade.
		if( NagDialogFragment.checkAndIncrementNagCount(activity)) {
			Session session = Session.getInstance();
			if ((!session.isPremium()) && (!session.userIsFemale())) {
				// Go to the CarouselSubscriptionActivity.
				CarouselSubscriptionActivity.launch(activity, "InfoWindow&ShouldsShowNag&!freeMarker?");
			}
		}

		// Remember this marker for the next call.
		lastMarkerId = marker.getId();
		MapLocation location = locationsByTitle.get(marker.getTitle());
		Profile profile = null;
		if (location != null) {
			String username = location.getUsername();
			// The cache path tries the first loadProfile variant. If that gives nothing, it falls
			// back to the full load and registers an observer that sets the photo once the profile
			// arrives.
			if(this.preferCache) {
				profile = ProfileStore.loadProfile(activity, username,true,false);
				if(profile == null) {
					// We have no cache. Let's use full profiles.
					profile = ProfileStore.loadProfile(activity, username, false, true);
					// Update it asynchronously if/when it's ready.
					ProfileStore.observeProfile(activity, username, new ProfileStore.ProfileCallback() {
						@Override
						public final void onProfileLoaded(Profile updatedProfile) {
							URL updatedPhotoUrl = updatedProfile.getPhotoMini();
							if(updatedPhotoUrl != null) {
								imageLoader.displayImage(updatedPhotoUrl.toString(), MapInfoWindowAdapter.this.photoView, imageLoaderConfig, new MapInfoWindowAdapter.MarkerImageCallback(marker));
							}
						}
					});
				}
			} else {
				profile = ProfileStore.loadProfile(activity, username, false, true);
				// No profile: the shared view shows the marker's own title and snippet, and the
				// marker is not remembered, so the next render loads the placeholder and photo.
				if(profile == null) {
					// Nothing to show yet.
					lastMarkerId = null;
					showMarkerText(marker);
					return this.infoWindowView;
				}
			}

			// Only the first render of a marker resets the placeholder and starts the photo load.
			// Repeat renders keep the photo already in the view.
			if(!markerPreviouslyTapped) {
				// A male profile gets the male placeholder, and any other gender value gets the
				// female one.
				this.photoView.setImageResource(profile.getGender() == Profile.MALE ? R.drawable.sam_map_profile_male : R.drawable.sam_map_profile_female);
				// Load image if we can.
				URL imageUrl = profile.getPhotoMini();
				if (imageUrl != null) {
					imageLoader.displayImage(imageUrl.toString(), this.photoView, imageLoaderConfig, new MapInfoWindowAdapter.MarkerImageCallback(marker));
				}
			}
			this.titleView.setText(profile.getUsername());
			this.snippetView.setText(this.activity.getString(R.string.sam_info_window_years_old, String.valueOf(profile.getAge())));

			// The second line is cleared because the shared view may still hold text from an
			// earlier marker.
			this.secondLineView.setText(null);
		} else {
			// Fall back and use the infoWindow's snippet.
			showMarkerText(marker);
		}
		return this.infoWindowView;
	}

	/**
	 * Shows the marker's own title and snippet with the placeholder photo.
	 */
	private void showMarkerText(Marker marker) {
		// Resets all three text fields and the photo, so a marker without a profile never shows
		// leftover data.
		this.photoView.setImageResource(R.drawable.sam_map_profile_female);
		this.titleView.setText(marker.getTitle());
		this.snippetView.setText(marker.getSnippet());
		this.secondLineView.setText(null);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Track the tap.
		if (activity != null) {
			((SAMApplication) activity.getApplication()).getTracker().send(
					new HitBuilders.EventBuilder()
							.setCategory("Android:User Action")
							.setAction("Map Pin Clicked")
							.setLabel((Session.getInstance().isPremium()) ? "Premium" : "Free User")
							.build()
			);
		}
		// Uses the same title lookup as getInfoContents. Unknown titles only show a short toast.
		MapLocation location = locationsByTitle.get(marker.getTitle());
		if (location == null) {
			if (this.activity != null) {
				Toast.makeText(this.activity, R.string.sam_overlay_tap_error, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("profileName", location.getUsername());
		bundle.putBoolean("hideLocateAction", true);
		Session session = Session.getInstance();
		// For non-premium users who are not female, the bundle built above is not used; they see
		// the upgrade dialog instead.
		if ((!session.isPremium()) && (!session.userIsFemale())) {


			// A new dialog is created on each qualifying tap and kept in a field, so the button
			// listeners can dismiss it.
			upgradeDialog = new Dialog(activity, R.style.Theme_Dialog);
			upgradeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			upgradeDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			upgradeDialog.setContentView(R.layout.dialog_favourite_upgrade_account_info);
			Button upgrade_now = (Button) upgradeDialog.findViewById(R.id.sam_dialog_marker_upgrade_now);
			upgrade_now.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					/** let's bring up the gold prompt. first make sure we cancel this drop down.*/
					upgradeDialog.dismiss();
					CarouselSubscriptionActivity.launch(activity, "InfoWindow&ShouldsShowNag&!freeMarker?");
				}
			});
			Button go_to_faces  = (Button) upgradeDialog.findViewById(R.id.sam_dialog_marker_go_to_faces);
			go_to_faces.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					/** close the dialog and go to the faces. */
					upgradeDialog.dismiss();
					goToFacesListener.onGoToFaces();
				}
			});
			upgradeDialog.show();
		} else {
			// fragId 1 with the fragArgs bundle tells ActToFragActivity which fragment to show and
			// for which username.
			Intent intent = new Intent(this.activity, ActToFragActivity.class);
			intent.putExtra("fragId", 1);
			intent.putExtra("fragArgs", bundle);
			this.activity.startActivity(intent);
		}
	}


	public final void setLocations(Map<String, MapLocation> locations) {
		// The entries are copied into a new HashMap, so later changes to the caller's map do not
		// affect lookups, although the MapLocation objects are shared. The keys must equal the
		// marker titles.
		this.locationsByTitle = new HashMap<String, MapLocation>(locations);
	}


	/**
	 * Reacts only to a finished load. Start, failure and cancel are ignored.
	 */
	public static final class MarkerImageCallback implements ImageLoadingListener {
		protected final Marker marker;

		public MarkerImageCallback(Marker marker) {
			this.marker = marker;
		}

		@Override
		public final void onLoadingStarted(String imageUri, View view) {}

		@Override
		public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		}

		@Override
		public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// Marker updates will be re-rendered, so re-show it.
			if(this.marker.isInfoWindowShown()) {
				this.marker.showInfoWindow();
			}
		}

		@Override
		public final void onLoadingCancelled(String imageUri, View view) {
		}
	}

	/**
	 * Called by the upgrade dialog's go-to-faces button after the dialog is dismissed.
	 */
	public interface GoToFacesListener {
		public void onGoToFaces();
	}
}
