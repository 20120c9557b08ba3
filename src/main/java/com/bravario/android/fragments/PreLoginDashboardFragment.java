/*
 * Pre-login dashboard: a map of member locations plus six feature buttons, each of which only
 * shows a toast asking the user to log in. onCreateView sets up the MapView and requests the map;
 * onMapReady configures it and starts a fetch by calling the observer's onChange. DataHub delivers
 * the fetched locations to onResult, which places markers, shows counts and fits the camera. While
 * resumed, the observer re-fetches on every change to the map-locations URI, and MapView lifecycle
 * calls are forwarded to the map.
 */
package com.bravario.android.fragments;

import android.database.ContentObserver;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.maps.MapInfoWindowAdapter;
import com.bravario.android.maps.SignedOutInfoWindowAdapter;
import com.bravario.android.profile.MapLocationConverter;
import com.bravario.android.util.AppHelper;
import com.bravario.android.util.GpsUtil;
import com.bravario.android.util.MarkerUtil;
import com.bravario.android.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Dashboard shown before login: a map of member locations, plus feature buttons that
 * ask the user to log in first.
 */
public class PreLoginDashboardFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback,
                                                                   ResultCallback<MapLocation>
{
    private static final String logTag = "SAM" + LoginMapViewFragment.class.getSimpleName();

    /**
     * Null until onMapReady; onResult drops any results that arrive before then.
     */
    GoogleMap googleMap;
    MapView   mapView;

    ImageView likeButton;
    ImageView aroundMeButton;
    ImageView messageButton;
    ImageView chanceButton;
    ImageView destinationButton;
    ImageView mingleRoomButton;

    // This is necessary since we might be lacking Google Play Services
    protected boolean isLocationIconEnabled;

    // Reloads the map locations whenever they change.
    ContentObserver dataObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Each change starts a new list fetch with a default LoadConfig, and its results come
            // back through onResult.
            DataHub.fetchList(PreLoginDashboardFragment.this,
                              MapLocationConverter.mapPinsLoader,
                              new LoadConfig());

        }
    };
    /**
     * Created in onMapReady and given the marker-to-location map on every result.
     */
    protected SignedOutInfoWindowAdapter infoWindowAdapter;
    protected BitmapDescriptor locationIcon;
    /**
     * Set in onMapReady; when it is null, onResult does not animate to the marker bounds.
     */
    protected Location lastLocation;

    /**
     * Bounds of the latest non-empty result, used by animateToBounds.
     */
    protected LatLngBounds bounds;

    protected TextView statsView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Initialising Maps here, before onCreateView builds the location icon with
        // BitmapDescriptorFactory, requires the Facebook SDK to be initialised already, since its
        // application context is used.
        MapsInitializer.initialize(FacebookSdk.getApplicationContext());
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater,
                                          ViewGroup container,
                                          Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_pre_login_dashboard, container, false);

        // Without Play Services locationIcon stays null and is passed to MarkerUtil as null.
        isLocationIconEnabled = AppHelper.isPlayServicesAvailable(inflater.getContext());

        if (isLocationIconEnabled) {
            locationIcon = BitmapDescriptorFactory.fromResource(R.mipmap.location_icon);
        }

        statsView = (TextView) v.findViewById(R.id.sam_login_map_stats);

        // Maps
        mapView = (MapView)v.findViewById(R.id.sam_home_mapview);
        // The MapView needs onCreate with the saved state before getMapAsync and the later
        // forwarded lifecycle calls.
        mapView.onCreate(savedInstanceState);
        // Gets to GoogleMap asynchronously
        mapView.getMapAsync(this);

        likeButton = (ImageView)v.findViewById(R.id.sam_pre_log_in_like);
        aroundMeButton = (ImageView)v.findViewById(R.id.sam_pre_log_in_around_me);
        messageButton = (ImageView)v.findViewById(R.id.sam_pre_log_in_message);
        chanceButton = (ImageView)v.findViewById(R.id.sam_pre_log_in_by_chance);
        destinationButton = (ImageView)v.findViewById(R.id.sam_pre_log_in_destination);
        mingleRoomButton = (ImageView)v.findViewById(R.id.sam_pre_log_in_mingle_room);
        
        // All six buttons share onClick, which dispatches on the view id.
        likeButton.setOnClickListener(this);
        aroundMeButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);
        chanceButton.setOnClickListener(this);
        destinationButton.setOnClickListener(this);
        mingleRoomButton.setOnClickListener(this);
    
        return v;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onMapReady(final GoogleMap googleMap)
    {
        // The left padding is 20 px plus half of arc_length, so an arc_length of 80 px gives 60
        // px.
        this.googleMap = googleMap;

        // Adjust for the arc handle and for the frame.
        googleMap.setPadding(
            20 + getActivity().getResources().getDimensionPixelSize(R.dimen.arc_length) / 2,
            0,
            0,
            0
        );

        // The adapter serves as both info-window renderer and click listener; its go-to-faces
        // callback does nothing.
        infoWindowAdapter = new SignedOutInfoWindowAdapter(getActivity(), new MapInfoWindowAdapter.GoToFacesListener() {
            @Override
            public final void onGoToFaces()
            {
            }
        });

        // Zoom 13 is the default; a known last location replaces it with zoom 17 centred on that
        // fix.
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(13));
        googleMap.setInfoWindowAdapter(infoWindowAdapter);
        googleMap.setOnInfoWindowClickListener(infoWindowAdapter);

        // Center the map on the last known location, if there is one.
        lastLocation = GpsUtil.lookupLastLocation(getActivity(), true);
        // When no fix is available the camera keeps its default position.
        if (lastLocation!= null) {
            final LatLng camera = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

            CameraUpdate updateCamera = CameraUpdateFactory.newLatLngZoom(camera, 17.0F);

            googleMap.animateCamera(updateCamera);
        }

        // Fire and forget
        dataObserver.onChange(true);
    }

    @Override
    public void onClick(View view) {

        // Every listed button shows the same message; unknown ids fall through to default and do
        // nothing.
        final String actionNotAvailable = getActivity().getResources().getString(R.string.sam_log_in_to_access_feature);
        
        switch( view.getId() )
        {
           case R.id.sam_pre_log_in_like:
               Toast.makeText(getActivity(), actionNotAvailable, Toast.LENGTH_SHORT).show();
               break;
           case R.id.sam_pre_log_in_around_me:
               Toast.makeText(getActivity(), actionNotAvailable, Toast.LENGTH_SHORT).show();
               break;
           case R.id.sam_pre_log_in_message:
               Toast.makeText(getActivity(), actionNotAvailable, Toast.LENGTH_SHORT).show();
               break;
            case R.id.sam_pre_log_in_by_chance:
                Toast.makeText(getActivity(), actionNotAvailable, Toast.LENGTH_SHORT).show();
                break;
            case R.id.sam_pre_log_in_destination:
                Toast.makeText(getActivity(), actionNotAvailable, Toast.LENGTH_SHORT).show();
                break;
            case R.id.sam_pre_log_in_mingle_room:
                Toast.makeText(getActivity(), actionNotAvailable, Toast.LENGTH_SHORT).show();
                break;
            default:
        }
    }
    
    @Override
    public void onResume()
    {
        // The observer is only registered while resumed, so changes made while paused start no
        // fetch.
        mapView.onResume();
        getActivity().getContentResolver().
                      registerContentObserver(SamContract.MapLocsColumns.contentUri, true, dataObserver);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        getActivity().getContentResolver().unregisterContentObserver(dataObserver);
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

    @Override
    public final void onResult(final ArrayList<MapLocation> resultList)
    {
        // We use a relatively rough way to determine that this fragment has been detached.
        if (isDetached() || isRemoving() || getActivity() == null || googleMap == null) {
            return;
        }

        final MapLocation[] locations = new MapLocation[resultList.size()];
        resultList.toArray(locations);

        // The fetch state for the map-locations URI supplies the total result count and extra data
        // such as the search distance.
        FetchState state = FetchState.queryFromResolver(getActivity().getContentResolver(), SamContract.MapLocsColumns.contentUri);

        final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        final HashMap<String, MapLocation> mapLocations = new HashMap<>(locations.length);
        // Adds a marker per location, extends the bounds builder with each one and fills
        // mapLocations for the info windows.
        MarkerUtil.addMarkers(googleMap, locations, locationIcon, boundsBuilder, mapLocations);

        infoWindowAdapter.setLocations(mapLocations);

        double kmRadius = 25.0;

        // A missing "distance" key makes parseDouble throw NullPointerException and text such as
        // "abc" throws NumberFormatException; both keep the 25 km default.
        String distanceInKmString = state.extraData.get("distance");
        try {
            kmRadius = Double.parseDouble(distanceInKmString);
        }
        catch (NumberFormatException | NullPointerException ignored) {}

        if (locations.length > 0) {
            statsView.setVisibility(View.VISIBLE);

            // A marquee scrolls only on a single line and while the view is selected.
            statsView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            statsView.setSingleLine(true);
            statsView.setSelected(true);

            // For example, 12 shown of 340 total within 25.0 km, with the mile value from GpsUtil,
            // fill sam_map_stats.
            statsView.setText(String.format(getString(R.string.sam_map_stats),
                                            locations.length,
                                            state.totalResults,
                                            kmRadius,
                                            GpsUtil.kmToMiles(kmRadius)));
        }
        else {
            statsView.setVisibility(View.GONE);
        }

        // LatLngBounds.Builder.build throws when no point was added, so an empty result stops
        // here.
        if (locations.length == 0) return;

        bounds = boundsBuilder.build();

        if (lastLocation != null) {
            // newLatLngBounds needs the map to have a laid-out size, so the fit waits for layout,
            // and it happens only when a last location exists.
            ViewUtils.runWhenLaidOut(getView(), new Runnable() {
                @Override
                public void run()
                {
                    // Adjust for the arc handle and for the frame.
                    googleMap.setPadding(
                            20 + getActivity().getResources().getDimensionPixelSize(R.dimen.arc_length) / 2, 0, 0, 0);
                    animateToBounds();
                }
            });
        }

        try {
            // This throws SecurityException without location permission; ignoring it leaves the
            // map working without the my-location layer.
            googleMap.setMyLocationEnabled(true);
        }
        catch (SecurityException ignored) {
        }
    }

    protected final void animateToBounds()
    {
        // Fits the bounds with 25 px padding over 1000 ms. If the fitted zoom is 11 or less, for
        // example 10, it then moves to 12, which can crop outer markers. A cancelled animation
        // skips this.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 25),
                                1000,
                                new GoogleMap.CancelableCallback() {
                                    @Override
                                    public void onFinish() {
                                        if (googleMap.getCameraPosition().zoom <= 11) {
                                            googleMap.moveCamera(CameraUpdateFactory.zoomTo(12));
                                        }
                                    }

                                    @Override
                                    public void onCancel() {}
                                });
    }
}
