/*
 * Map overlay that turns a list of MapLocation entries into tappable markers with balloons.
 * addItems and clearItems change the backing list and then call populate, which makes the
 * ItemizedOverlay base rebuild its items through size and createItem. Each balloon is a
 * SamBalloonOverlayView, and tapping a balloon opens that user's profile.
 */
package com.bravario.android.maps;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.google.android.maps.MapView;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.readystatesoftware.mapviewballoons.BalloonOverlayView;
import com.bravario.android.R;
import com.bravario.android.activity.ProfileActivity;
import com.bravario.android.data.model.MapLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SamItemizedOverlay extends BalloonItemizedOverlay<SamOverlayItem> {
    private List<MapLocation> list = new ArrayList<MapLocation>();
    protected Context ctx;

    public SamItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        // boundCenterBottom anchors the marker image at its bottom centre, so the marker's tip
        // sits on the location.
        super(boundCenterBottom(defaultMarker), mapView);
        ctx = mapView.getContext();

        // The balloon is raised by the marker's height so it appears above the marker rather than
        // over it.
        setBalloonBottomOffset(defaultMarker.getIntrinsicHeight());
    }

    @Override
    protected SamOverlayItem createItem(int i) {
        MapLocation loc = list.get(i);
        // A new item is built on each call from the stored location, with the location's username
        // as its title.
        SamOverlayItem overlayItem = new SamOverlayItem(loc.toGeoPoint(), loc);

        return (overlayItem);
    }

    @Override
    public int size() {
        return (list.size());
    }

    public void addItems(Collection<MapLocation> locations) {
        list.addAll(locations);
        // populate must follow every change to the list, or the base class keeps the old items.
        populate();
    }

    public void clearItems() {
        list.clear();
        // The focus is reset before populate so the base class does not keep an index that no
        // longer exists in the emptied list.
        this.setLastFocusedIndex(-1);
        populate();
    }

    @Override
    protected void onBalloonOpen(int i) {
    }

    @Override
    protected boolean onBalloonTap(int index, SamOverlayItem item) {
        boolean isHandled = false;

        // A null item shows an error toast when a context exists, hides all balloons and returns
        // false.
        if (item == null) {
            if (ctx != null) {
                Toast.makeText(ctx, R.string.sam_overlay_tap_error, Toast.LENGTH_SHORT).show();
            }
            hideAllBalloons();
        } else {
            // Show the profile activity
            // Add user name and set hideLocation flag for ProfileActivity
            Intent intent = new Intent(getMapView().getContext(), ProfileActivity.class);
            // The title holds the username. hideLocation and viewSource are passed to
            // ProfileActivity as-is.
            intent.putExtra("profileName", item.getTitle());
            intent.putExtra("hideLocation", true);
            intent.putExtra("viewSource", 1);

            getMapView().getContext().startActivity(intent);
            isHandled = true;
        }

        return isHandled;
    }

    @Override
    protected BalloonOverlayView<SamOverlayItem> createBalloonOverlayView() {
        return new SamBalloonOverlayView(getMapView().getContext(), getBalloonBottomOffset());
    }
}
