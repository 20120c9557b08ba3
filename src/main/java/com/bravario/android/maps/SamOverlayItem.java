/*
 * Map marker item for one user location that looks up profile details (photo, gender, age) by
 * username and keeps them after the first successful lookup. populateFromProfile fills the fields
 * and reports whether profile data is available; SamBalloonOverlayView reads them through the
 * getters.
 */
package com.bravario.android.maps;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.bravario.android.data.model.MapLocation;
import com.bravario.android.data.model.Profile;
import com.bravario.android.factory.ProfileFactory;

import java.net.URL;

public class SamOverlayItem extends OverlayItem {

    protected String username = "";
    protected URL photo = null;
    protected int gender = 0;
    protected int age = 0;
    protected boolean haveProfileData = false;

    public SamOverlayItem(GeoPoint point, MapLocation location) {
        // The username becomes the item's title, and the snippet is left null.
        super(point, location.getUsername(), null);

        this.username = location.getUsername();
    }

    public int getAge() {
        return age;
    }

    public String getUsername() {
        return username;
    }

    public URL getPhoto() {
        return photo;
    }

    public int getGender() {
        return gender;
    }

    public boolean populateFromProfile(Context ctx, boolean allowServerCall) {
        boolean isValid = true;

        // Once data is loaded, later calls skip the lookup and return true.
        if (!haveProfileData) {
            if (TextUtils.isEmpty(username)) {
                // username not available for search
                isValid = false;
            } else {
                // allowServerCall is passed through to the factory; the final true is passed
                // as-is.
                Profile profile = ProfileFactory.getDiscreetly(ctx, username, allowServerCall, true);
                if (profile != null) {
                    this.photo = profile.getPhoto();
                    this.gender = profile.getGender();
                    this.age = profile.getAge();

                    // Set that we already have the information
                    this.haveProfileData = true;
                }

                // No profile available, so the data is not valid
                if (profile == null) {
                    // haveProfileData stays false, so a later call tries the lookup again.
                    isValid = false;
                }
            }
        }

        // For example, an empty username returns false, a found profile returns true, and a second
        // call after success returns true without a lookup.
        return isValid;
    }
}
