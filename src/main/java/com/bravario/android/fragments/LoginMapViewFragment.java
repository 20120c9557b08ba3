/*
 * Draws the signed-out map of pins with a stats line over it. onActivityCreated creates the info
 * window adapter and requests the map. MapReadyCallback then stores the map, centres on the last
 * known location and triggers the first fetch. Changes under the map locations content URI,
 * observed between onResume and onPause, fetch again. Each fetch ends in onResult, which places
 * markers and updates the stats text, and when a location is known it zooms to fit the markers
 * once the view is laid out.
 */
package com.bravario.android.fragments;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.bravario.android.R;
import com.bravario.android.activity.PrivacyActivity;
import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.data.asynctask.LoadConfig;
import com.bravario.android.data.asynctask.ResultCallback;
import com.bravario.android.data.model.MapLocation;
import com.bravario.android.data.provider.FetchState;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.maps.SignedOutInfoWindowAdapter;
import com.bravario.android.profile.MapLocationConverter;
import com.bravario.android.util.AppHelper;
import com.bravario.android.util.GpsUtil;
import com.bravario.android.util.MarkerUtil;
import com.bravario.android.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginMapViewFragment extends SupportMapFragment implements ResultCallback<MapLocation> {

    private static final String logTag = "SAM" + LoginMapViewFragment.class.getSimpleName();

    protected GoogleMap map;
    protected SignedOutInfoWindowAdapter mapInfoAdapter;

    protected boolean useHeartPin;

    protected BitmapDescriptor heartPin;

    protected LatLngBounds markerBounds;

    protected TextView statsText;

    protected Location lastLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View superView = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup viewContainer = ViewUtils.inflateAndAddView(inflater, R.layout.sam_login_map, R.id.sam_login_map_container, superView);

        // Without Play Services, heartPin stays null and MarkerUtil is given null as the pin icon.
        useHeartPin = AppHelper.isPlayServicesAvailable(inflater.getContext());

        viewContainer.findViewById(R.id.sam_login_location_privacy_bar).setVisibility(View.GONE);

        statsText = (TextView) viewContainer.findViewById(R.id.sam_login_map_stats);
        if (useHeartPin) {
            heartPin = BitmapDescriptorFactory.fromResource(R.mipmap.love_heart_map_pin);
        }

        // The privacy button opens PrivacyActivity on top of this screen.
        viewContainer.findViewById(R.id.sam_login_btn_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PrivacyActivity.class));
            }
        });

        return viewContainer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created before getMapAsync because MapReadyCallback installs this adapter on the map.
        mapInfoAdapter = new SignedOutInfoWindowAdapter(getActivity(), new MapCallback(this));

        getMapAsync(new MapReadyCallback(this));

    }

    @Override
    public void onResume() {
        super.onResume();
        ContentResolver resolver = getActivity().getContentResolver();
        // Passing true also reports changes to URIs below the map locations URI.
        resolver.registerContentObserver(SamContract.MapLocsColumns.contentUri, true, locationObserver);
    }

    @Override
    public void onPause() {
        super.onPause();

        ContentResolver resolver = getActivity().getContentResolver();
        resolver.unregisterContentObserver(locationObserver);
    }

    /**
     * Its Handler binds to the looper of the thread that constructs the fragment, and onChange is
     * delivered there.
     */
    ContentObserver locationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Every change reloads the whole pin list, and the list comes back through onResult.
            DataHub.fetchList(LoginMapViewFragment.this, MapLocationConverter.mapPinsLoader, new LoadConfig());
        }
    };

    @Override
    public final void onResult(ArrayList<MapLocation> resultList) {
        // Results can arrive after the fragment has left its activity, or before MapReadyCallback
        // has set map; either way they are ignored.
        if (isDetached() || isRemoving() || getActivity() == null || map == null) {
            return;
        }
        MapLocation[] results = new MapLocation[resultList.size()];
        resultList.toArray(results);
        // The total count and the distance extra for the stats line come from the fetch state
        // stored for the same URI.
        FetchState fetchState = FetchState.queryFromResolver(getActivity().getContentResolver(), SamContract.MapLocsColumns.contentUri);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        HashMap<String, MapLocation> markerMap = new HashMap<String, MapLocation>(results.length);

        MarkerUtil.addMarkers(map, results, heartPin, builder, markerMap);

        mapInfoAdapter.setLocations(markerMap);

        String distanceValue = fetchState.extraData.get("distance");
        // 25 km is used when the distance extra is missing, since parseDouble(null) throws
        // NullPointerException, or when it is not a number. "10" gives 10.0.
        double distance = 25d;
        try {
            distance = Double.parseDouble(distanceValue);
        } catch (NumberFormatException e) {
        } catch (NullPointerException e) {
        }

        if (results.length > 0) {
            statsText.setVisibility(View.VISIBLE);
            // Arguments in order: markers shown, total results, distance in km and the same
            // distance in miles.
            statsText.setText(String.format(
                    getString(R.string.sam_map_stats),
                    results.length,
                    fetchState.totalResults,
                    distance,
                    GpsUtil.kmToMiles(distance)
            ));
        } else {
            statsText.setVisibility(View.GONE);
        }

        // LatLngBounds.Builder.build throws when no point was included, so the bounds are only
        // built when there are results.
        if (results.length != 0) {
            markerBounds = builder.build();
            if (lastLocation != null) {
                // Waiting for layout lets PaddingRunnable read the stats bar's height before
                // zooming.
                ViewUtils.runWhenLaidOut(getView(), new PaddingRunnable(this));
            }

            try {
                // Throws SecurityException without location permission; the map then goes without
                // the my-location layer.
                map.setMyLocationEnabled(true);
            } catch (SecurityException e) {
            }
        }
    }

    public final void moveToLocation(Location location) {
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Animates to the location at zoom level 13; map must already be set by MapReadyCallback.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 13);
        map.animateCamera(cameraUpdate);
    }

    protected final void zoomToBounds() {
        // Fits markerBounds with 25 pixels of padding; onResult must have built markerBounds
        // first.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(markerBounds, 25);
        map.animateCamera(cameraUpdate);
    }

}
