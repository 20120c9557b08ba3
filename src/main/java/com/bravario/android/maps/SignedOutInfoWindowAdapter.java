/*
 * A variant of the marker info window for signed-out use. It shows a sign-in prompt and, when a
 * profile loads, the username plus the age if it is over 18. Taps only forward to
 * LoginActivity.onLoginClicked, and only when the host is a LoginActivity.
 */
package com.bravario.android.maps;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.bravario.android.R;
import com.bravario.android.activity.LoginActivity;
import com.bravario.android.data.model.MapLocation;
import com.bravario.android.data.model.Profile;
import com.bravario.android.profile.ProfileStore;

public final class SignedOutInfoWindowAdapter extends MapInfoWindowAdapter {
	public SignedOutInfoWindowAdapter(Activity activity, MapInfoWindowAdapter.GoToFacesListener listener) {
		super(activity, listener);
	}

	@Override
	public final View getInfoContents(Marker marker) {
		// The prompt defaults are written first, so they remain whenever no username or profile is
		// available.
		this.photoView.setImageResource(R.drawable.ic_launcher_sam);
		this.titleView.setText("Sign In to View");
		this.snippetView.setText("Register Now!");
		this.secondLineView.setText(null);
		MapLocation location = locationsByTitle.get(marker.getTitle());
		if(location.getUsername() != null) {
			Profile profile = ProfileStore.loadProfile(activity, location.getUsername(), false, true);
			if(profile != null) {
				// The username replaces the "Register Now!" snippet, and the age goes on the
				// second line.
				this.snippetView.setText(profile.getUsername());
				// The comparison is strict, so age 18 shows no age line and 19 shows one.
				if(profile.getAge() > 18) {
					this.secondLineView.setText(this.activity.getString(R.string.sam_info_window_years_old, String.valueOf(profile.getAge())));
				}
			}
		}
		return this.infoWindowView;
	}

	@Override
	public final void onInfoWindowClick(Marker marker) {
		// With any other host activity, a tap does nothing: no analytics, profile or dialog.
		if(activity instanceof LoginActivity) {
			((LoginActivity) activity).onLoginClicked(null);
		}
	}
}
