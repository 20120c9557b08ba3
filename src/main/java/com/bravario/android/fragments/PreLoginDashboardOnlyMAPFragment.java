/*
 * Shows signed-out users a map of location pins with a one-line stats banner above it, and answers
 * taps on feature buttons with a "log in" toast. onCreateView inflates the layout and asks for the
 * map asynchronously. onMapReady then sets zoom limits, padding and the info-window adapter,
 * centres on the last known position and fires locationObserver by hand to start the first fetch.
 * DataHub delivers the pins to onResult, which adds markers, fills the banner from the stored
 * FetchState and zooms to fit the markers. locationObserver is registered only between onResume
 * and onPause, so changes to the map-locations content trigger a refetch only while the fragment
 * is resumed.
 */
package com.bravario.android.fragments;

import android.content.res.Resources;
import android.database.ContentObserver;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.bravario.android.R;
import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.data.asynctask.LoadConfig;
import com.bravario.android.data.asynctask.ResultCallback;
import com.bravario.android.data.model.MapLocation;
import com.bravario.android.data.provider.FetchState;
import com.bravario.android.data.provider.SamContract.MapLocsColumns;
import com.bravario.android.maps.MapInfoWindowAdapter;
import com.bravario.android.maps.SignedOutInfoWindowAdapter;
import com.bravario.android.profile.MapLocationConverter;
import com.bravario.android.util.AppHelper;
import com.bravario.android.util.GpsUtil;
import com.bravario.android.util.MarkerUtil;
import com.bravario.android.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class PreLoginDashboardOnlyMAPFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback,
        ResultCallback<MapLocation> {

    private static final String logTag = "SAM" + LoginMapViewFragment.class.getSimpleName();

    /**
     * Null until onMapReady runs; onResult returns early while it is still null.
     */
    GoogleMap map;

    protected SignedOutInfoWindowAdapter infoWindowAdapter;
    /**
     * Built in onResult from the added markers and read by zoomToBounds, so zoomToBounds must run
     * only after a non-empty result.
     */
    protected LatLngBounds bounds;
    /**
     * Set in onMapReady and may be null; when it is null, onResult skips the fit-to-bounds zoom.
     */
    protected Location lastLocation;

    MapView mapView;
    /**
     * Created only when Play Services are available; otherwise it stays null and is passed to
     * MarkerUtil as null.
     */
    protected BitmapDescriptor markerIcon;
    protected TextView statsView;
    protected boolean playServicesAvailable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize the maps API so that the MapView can be used
        MapsInitializer.initialize(FacebookSdk.getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pre_login_dashboard_only_map, container, false);
        playServicesAvailable = AppHelper.isPlayServicesAvailable(inflater.getContext());

        if (playServicesAvailable) {
            markerIcon = BitmapDescriptorFactory.fromResource(R.mipmap.location_icon);
        }

        statsView = (TextView) root.findViewById(R.id.sam_login_map_stats);

        mapView = (MapView) root.findViewById(R.id.sam_home_mapview);
        // MapView needs its host's lifecycle forwarded, starting here with the saved state;
        // onResume, onPause, onDestroy and onLowMemory below pass on the rest.
        mapView.onCreate(savedInstanceState);
        // The map arrives later through onMapReady on this fragment, so no map call is safe before
        // then.
        mapView.getMapAsync(this);

        return root;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        // Left padding is half the arc_length dimension plus 20 px, e.g. an arc_length of 200 px
        // gives 120 px, which shifts the map's effective centre to the right.
        map.setPadding(getActivity().getResources().getDimensionPixelSize(R.dimen.arc_length) / 2 + 20, 0, 0, 0);

        infoWindowAdapter = new SignedOutInfoWindowAdapter(getActivity(), new MapInfoWindowAdapter.GoToFacesListener() {
            @Override
            public void onGoToFaces() {
            }
        });
        // Zoom is confined to 6–14, so the later request for zoom 17 on the last location is
        // capped at 14.
        map.setMinZoomPreference(6f);
        map.setMaxZoomPreference(14);
        map.moveCamera(CameraUpdateFactory.zoomTo(13));
        map.setInfoWindowAdapter(infoWindowAdapter);
        map.setOnInfoWindowClickListener(infoWindowAdapter);

        // May return null, in which case the camera keeps the zoom-13 default target.
        lastLocation = GpsUtil.lookupLastLocation(getActivity(), true);

        if (null != lastLocation) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),
                    17);
            map.animateCamera(update);
        }

        // start fetch of locations
        locationObserver.onChange(true);
    }

    @Override
    public void onClick(View v) {
        Resources resources = getActivity().getResources();
        String message = resources.getString(R.string.sam_log_in_to_access_feature);
        // All six button ids show the same toast; any other id does nothing.
        switch (v.getId()) {
            case R.id.sam_pre_log_in_around_me:
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                break;
            case R.id.sam_pre_log_in_by_chance:
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                break;
            case R.id.sam_pre_log_in_destination:
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                break;
            case R.id.sam_pre_log_in_like:
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                break;
            case R.id.sam_pre_log_in_message:
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                break;
            case R.id.sam_pre_log_in_mingle_room:
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onResume() {
        mapView.onResume();
        // Passing true also reports changes to descendant URIs, and each reported change starts a
        // new fetch through locationObserver.
        getActivity().getContentResolver().registerContentObserver(MapLocsColumns.contentUri, true, locationObserver);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Unregistering here stops content changes from starting fetches while the fragment is
        // paused.
        getActivity().getContentResolver().unregisterContentObserver(locationObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Its Handler is created when the fragment's fields are initialised, so onChange runs on that
     * thread's looper.
     */
    ContentObserver locationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // The fetch runs asynchronously; its list comes back through onResult on this
            // fragment.
            DataHub.fetchList(PreLoginDashboardOnlyMAPFragment.this, MapLocationConverter.mapPinsLoader, new LoadConfig());
        }
    };

    @Override
    public final void onResult(ArrayList<MapLocation> result) {
        // The fetch can finish after the fragment is detached or before the map is ready, and both
        // cases would fail at the calls below.
        if (isDetached() || isRemoving() || getActivity() == null ||
                map == null)
            return;

        MapLocation[] locations = new MapLocation[result.size()];
        result.toArray(locations);

        // Load the distance the locations were fetched and the total available number of map points.
        // Show a view with counts and distance along the top.
        FetchState loadState = FetchState.queryFromResolver(getActivity().getContentResolver(), MapLocsColumns.contentUri);

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        // The same map is given to MarkerUtil and to the info-window adapter, so the adapter sees
        // the locations keyed by the strings used there.
        HashMap<String, MapLocation> markers = new HashMap<>(locations.length);
        MarkerUtil.addMarkers(map, locations, markerIcon, boundsBuilder, markers);
        infoWindowAdapter.setLocations(markers);

        double distance;
        // extraData may lack "distance"; Double.parseDouble then throws NullPointerException on
        // null or NumberFormatException on bad text, and both fall back to 25.0. For example,
        // "12.5" gives 12.5 and a missing key gives 25.0.
        String distanceStr = loadState.extraData.get("distance");
        try {
            distance = Double.parseDouble(distanceStr);
        } catch (NumberFormatException | NullPointerException e) {
            distance = 25.0;
        }

        if (locations.length > 0) {
            statsView.setVisibility(View.VISIBLE);
            // A marquee scrolls only on a single-line TextView that is selected, so these three
            // settings go together.
            statsView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            statsView.setSingleLine(true);
            statsView.setSelected(true);
            // Arguments are the shown pin count, the total available from FetchState, the distance
            // as stored, and the same distance passed through GpsUtil.kmToMiles.
            statsView.setText(String.format(getString(R.string.sam_map_stats), locations.length, loadState.totalResults, distance, GpsUtil.kmToMiles(distance)));
        } else {
            statsView.setVisibility(View.GONE);
        }

        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
        // an empty result must stop here.
        if (locations.length == 0) {
            return;
        }
        bounds = boundsBuilder.build();
        if (null != lastLocation) {
            // Wait for the layout before zooming to the bounds.
            ViewUtils.runWhenLaidOut(getView(), new Runnable() {
                @Override
                public void run() {
                    // Padding is set again just before fitting the bounds so that the fit respects
                    // the same left inset as the initial view.
                    map.setPadding(getActivity().getResources().getDimensionPixelSize(R.dimen.arc_length) / 2 + 20, 0, 0, 0);
                    zoomToBounds();
                }
            });
        }

        // setMyLocationEnabled throws SecurityException without location permission; the exception
        // is swallowed so the pins still show.
        try {
            // show the blue dot for the user's location
            map.setMyLocationEnabled(true);
        } catch (SecurityException se) {
        }

    }

    /**
     * Fits bounds with 25 px padding over one second; when that ends at zoom 11 or less, e.g. pins
     * spread wide enough to give zoom 9, it jumps to 12. newLatLngBounds needs a laid-out map,
     * hence the runWhenLaidOut call in onResult.
     */
    protected final void zoomToBounds() {
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 25), 1000,
                new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        // Don't stay zoomed out too far after fitting the bounds
                        if (map.getCameraPosition().zoom <= 11f) {
                            map.moveCamera(CameraUpdateFactory.zoomTo(12f));
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                }
        );
    }
}
