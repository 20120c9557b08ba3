package com.bravario.android.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bravario.android.R;
import com.bravario.android.activity.CarouselSubscriptionActivity;
import com.bravario.android.activity.NewUsersActivity;
import com.bravario.android.activity.SamActivity;
import com.bravario.android.data.model.MapLocation;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.provider.QueryService;
import com.bravario.android.maps.MapInfoWindowAdapter;
import com.bravario.android.util.AppHelper;
import com.bravario.android.util.GpsUtil;
import com.bravario.android.util.MarkerUtil;
import com.bravario.android.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class MapViewFragment extends SupportMapFragment
{
    protected LatLngBounds bounds;
    protected TextView statsText;
    protected TextView privacyText;
    protected RelativeLayout privacyBar;
    protected ImageView newUserButton;
    protected ImageView destinationButton;
    protected BitmapDescriptor locationIcon;
    protected boolean forDest;
    protected int screenName;
    protected ImageView privacyButton;
    public ViewPager viewPager;
    protected MapInfoWindowAdapter infoWindowAdapter;
    protected FrameLayout resultsContainer;
    protected Context application;
    protected GoogleMap map;
    protected boolean mapsEnabled;
    protected boolean restricted = false;
    private long lastClickTime = 0;
    public Location lastLocation;
    private int locationRequestCode = 2626;

    /**
     * Retry count for showing a marker while the map is not loaded yet.
     */
    private int retryCount = 5;

    /**
     * One second delays between marker retries.
     */
    private int retryDelay = 1000;

    public static Bundle createArguments(boolean forDest, int screenName)
    {
        Bundle bundle = new Bundle();
        // Read back by applyArguments in onCreate through getArguments.
        bundle.putBoolean("forDest", forDest);
        bundle.putInt("screenName", screenName);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The application context is kept for getString in renderResults, so those strings do not
        // depend on the activity.
        application = this.getActivity().getApplication();

        mapsEnabled = AppHelper.isPlayServicesAvailable(application);

        // Without Play Services the icon stays null, and that null is what MarkerUtil receives.
        if (mapsEnabled)
            locationIcon = BitmapDescriptorFactory.fromResource(R.mipmap.location_icon);

        Bundle args = getArguments();
        if (args != null)
            applyArguments(args, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup root = ViewUtils.inflateAndAddView(inflater, R.layout.sam_mapview, R.id.sam_map_container, mapView);
        statsText = root.findViewById(R.id.sam_sam_map_stats);
        newUserButton = root.findViewById(R.id.btn_map_new_user);
        destinationButton = root.findViewById(R.id.btn_map_destination);
        privacyText = root.findViewById(R.id.sam_location_privacy_stats);
        privacyBar = root.findViewById(R.id.sam_location_privacy_bar);
        privacyButton = root.findViewById(R.id.btn_privacy);
        resultsContainer = root.findViewById(R.id.searchEndFromUserResultSet);

        newUserButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!QueryService.isOnline(getActivity())) {
                    Toast.makeText(getActivity(), R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
                } else {
                    Intent activity = new Intent(getActivity(), NewUsersActivity.class);
                    startActivity(activity);
                }
            }
        });

        // Both screenName branches pick the same icon, so only forDest decides it.
        if (screenName == 0) {
            if (forDest) {
                destinationButton.setImageResource(R.drawable.location);
            } else {
                destinationButton.setImageResource(R.drawable.subscription_dest_search);
            }
        } else if (forDest) {
            destinationButton.setImageResource(R.drawable.location);
        } else {
            destinationButton.setImageResource(R.drawable.subscription_dest_search);
        }

        destinationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
                public void onClick(View v)
                {
                    // Screen 0 without forDest starts the destination search. Other screens with
                    // forDest open SamActivity in mode 0. Both remaining cases finish the hosting
                    // activity.
                    if (screenName == 0) {
                        if (!forDest) {
                            startDestinationSearch(false);
                            return;
                        }
                    } else if (forDest) { // Launch the SAM search activity
                        if (!QueryService.isOnline(getActivity())) {
                            Toast.makeText(getActivity(), R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Intent myIntent = new Intent(MapViewFragment.this.getActivity(), SamActivity.class);
                        myIntent.putExtra("mode", 0);
                        myIntent.putExtra("navigationScreenIdentifier", MapViewFragment.this.screenName);
                        startActivity(myIntent);
                        return;
                    }
                    FragmentActivity activity = MapViewFragment.this.getActivity();
                    if (activity != null) {
                        ((SamActivity) activity).finish();
                    }
                }
            });

        return root;
    }

    final void startDestinationSearch(boolean isFreeUser) {
        Session session = Session.getInstance();
        // if we don't have access you get prompted to upgrade.
        if (!session.isPremium() && !session.userIsFemale() && !isFreeUser) {
            showUpgradeDialog(true);
        } else {
            if (QueryService.isOnline(getActivity())) {
                Intent myIntent = new Intent(MapViewFragment.this.getActivity(), SamActivity.class);
                myIntent.putExtra("mode", 1);
                myIntent.putExtra("navigationScreenIdentifier", screenName);
                startActivity(myIntent);
            } else {
                Toast.makeText(getActivity(), R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final ImageView getPrivacyButton()
    {
        return privacyButton;
    }

    /**
     * The location privacy bar (its text and button), which SamActivity makes open the settings.
     */
    public final View getSettingsView()
    {
        return privacyBar;
    }

    /**
     * Tries to apply the arguments from the bundle onto the map.
     *
     * @param bundle     Bundle instance containing this activities saved instance state.
     * @param forceUpate Set to true if the map camera should be moved as well.
     */
    protected final void applyArguments(Bundle bundle, boolean forceUpate)
    {
        // Keys missing from the bundle leave the current values unchanged.
        if (bundle.containsKey("forDest"))
            forDest = bundle.getBoolean("forDest");
        if (bundle.containsKey("screenName"))
            screenName = bundle.getInt("screenName");

        if (forceUpate) { // false when called from onCreate; true when coming from onSaveState
            // Set the map state
            CameraUpdate update = null;
            // Checked from most to least complete: lat, long and zoom together; then lat and long;
            // then zoom alone. Without any of them the camera stays where it is.
            if (bundle.containsKey("lat") && bundle.containsKey("long") && bundle.containsKey("zoom")) {
                LatLng target = new LatLng(bundle.getDouble("lat"), bundle.getDouble("long"));
                update = CameraUpdateFactory.newLatLngZoom(target, (float) bundle.getDouble("zoom"));
            } else if (bundle.containsKey("lat") && bundle.containsKey("long")) {
                LatLng target = new LatLng(bundle.getDouble("lat"), bundle.getDouble("long"));
                update = CameraUpdateFactory.newLatLng(target);
            } else if (bundle.containsKey("zoom")) {
                update = CameraUpdateFactory.zoomTo((float) bundle.getDouble("zoom"));
            }
            // Reached only with forceUpate true, which happens from onMapReady, so map is set by
            // then.
            if (update != null)
                map.moveCamera(update);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        final FragmentActivity context = this.getActivity();

        infoWindowAdapter = new MapInfoWindowAdapter(context, new MapInfoWindowAdapter.GoToFacesListener() {
            @Override
            public final void onGoToFaces() {
                if (viewPager != null) {
                    // only go to face search if restricted, premium or the user is female
                    if (restricted || Session.getInstance().isPremium() || Session.getInstance().userIsFemale()) {
                        viewPager.setCurrentItem(1, true);
                    } else {
                        showUpgradeDialog(false);
                    }
                }
            }
        });

        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                // allow zoom levels from 6 to 13 only
                map.setMinZoomPreference(6);
                map.setMaxZoomPreference(13);

                if (savedInstanceState == null) { // no state to reload; the map must show something after all
                    if(lastLocation!=null)
                    {
                        moveCameraTo(lastLocation);
                    }else {
                        lastLocation = GpsUtil.lookupLastLocation(getActivity(), true);
                        moveCameraTo(lastLocation);
                    }
                } else { // reload the map's state from the saved state
                    applyArguments(savedInstanceState, true);
                }

                statsText.setVisibility(View.GONE);
                privacyBar.setVisibility(View.GONE);

                map.setInfoWindowAdapter(infoWindowAdapter);
                map.setOnInfoWindowClickListener(infoWindowAdapter);
            }
        });

        ((SamActivity)context).onFragmentReady(MapViewFragment.class);
    }

    Dialog dialog;

    private void showUpgradeDialog(final boolean destinationFree)
    {
        // Each call builds a new dialog and overwrites the field, so the listeners dismiss the
        // dialog shown most recently.
        dialog = new Dialog(getActivity(), R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(R.layout.dialog_msg_destination_upgrade_account_info);
        TextView title = dialog.findViewById(R.id.sam_new_pop_up_title);
        TextView body = dialog.findViewById(R.id.sam_new_pop_up_body);
        ImageView icon = dialog.findViewById(R.id.sam_new_pop_up_icon);
        Button upgrade = dialog.findViewById(R.id.sam__dialog_msg_plus_benefit);
        // Only the destination prompt offers "Let's go", which retries the search with the premium
        // check bypassed.
        if (destinationFree){
            Button letsGo = dialog.findViewById(R.id.sam__dialog_msg_lets_go);
            letsGo.setVisibility(View.VISIBLE);
            letsGo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click within 1000 ms of the last accepted click is ignored. lastClickTime
                    // is shared with the upgrade button, so the two buttons debounce each other.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                        return;
                    }
                    lastClickTime = SystemClock.elapsedRealtime();
                    dialog.dismiss();
                    startDestinationSearch(true);
                }
            });
        }

        upgrade.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                dialog.dismiss();
                Intent myIntent = new Intent(MapViewFragment.this.getActivity(), CarouselSubscriptionActivity.class);
                startActivity(myIntent);
            }
        });
        TextView cancel = dialog.findViewById(R.id.sam_dialog_msg_not_now);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        title.setText(getResources().getString(R.string.sam_new_chat_destination_pop_up_title));
        body.setText(getResources().getString(R.string.sam_new_chat_destination_pop_up_body));
        cancel.setText(getResources().getString(R.string.sam_subs_cancel));
        icon.setImageResource(R.drawable.aeroplane);
        dialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save current camera
        if (map != null) {
            CameraPosition position = map.getCameraPosition();
            // These keys mirror the ones applyArguments reads. They are written only once the map
            // exists; screenName is restored from the fragment arguments instead.
            outState.putBoolean("forDest",forDest);
            outState.putDouble("lat", position.target.latitude);
            outState.putDouble("long", position.target.longitude);
            outState.putDouble("zoom", position.zoom);
        }
    }

    private static List<MapLocation> filterValidLocations(ArrayList<MapLocation> locations)
    {
        ArrayList<MapLocation> arr = new ArrayList<>();
        for (MapLocation s : locations) {
            // Exclude users which have coords "0,0".
            if ((s.getLatitude() == 0 && s.getLongitude() == 0))
                continue;
            arr.add(s);
        }
        return arr;
    }

    /**
     * Hides the stats and location privacy message.
     */
    public final void hideStats()
    {
        statsText.setVisibility(View.GONE);
        privacyBar.setVisibility(View.GONE);
    }

    /**
     * Displays the given collection of {@link MapLocation} instances as markers on the map.
     *
     * @param locations Collection of map markers to show.
     * @param results Total number of results
     * @param distKm Distance in kilometers
     * @param privacyState Location privacy state
     */
    public final void showResults(ArrayList<MapLocation> locations, int results, double distKm, int privacyState)
    {
        // Results arriving while the fragment is not visible are dropped, not queued.
        if (isVisible())
            renderResults(locations, results, distKm, privacyState);
    }

    /**
     * Renders results to the map.
     * @see #showResults(ArrayList, int, double, int)
     */
    private void renderResults(ArrayList<MapLocation> locations, int results, double distKm, int privacyState)
    {
        // Reset before the early return, so even skipped renders make updateBounds recompute.
        bounds = null;

        // A null statsText means the view has not been created yet.
        if (map == null || statsText == null)
            return;

        // Clear the earlier markers
        map.clear();

        statsText.setVisibility(View.VISIBLE);
        privacyBar.setVisibility(View.VISIBLE);

        // Locations that will be put on the map
        HashMap<String, MapLocation> locationsByTitle = new HashMap<>();

        if (locations.size() > 0) {
            toggleResultsFragment(false);

            // Construct the map
            List<MapLocation> validLocations = filterValidLocations(locations);
            if (validLocations.size() > 0) {
                // Create enough space for all locations.
                locationsByTitle = new HashMap<>(validLocations.size());
                LatLngBounds.Builder searchBounds = new LatLngBounds.Builder();

                // Add markers to the map
                MapLocation[] mapLocations = validLocations.toArray(new MapLocation[validLocations.size()]);
                MarkerUtil.addMarkers(map, mapLocations, locationIcon, searchBounds, locationsByTitle);

                // For example, 12 valid markers out of 40 results within 25 km fill in "12", 40,
                // 25.0 and the miles value from GpsUtil.kmToMiles.
                statsText.setText(String.format(
                        application.getString(R.string.sam_map_stats_first_page),
                        String.valueOf(validLocations.size()),
                        results, distKm, GpsUtil.kmToMiles(distKm)));
            } // No user location was with valid coords.
            else {
                statsText.setText(String.format(
                        application.getString(R.string.sam_sam_map_hidden_stats),
                        results, distKm, GpsUtil.kmToMiles(distKm)));
            }
        } // no results
        else {
            statsText.setText(R.string.sam_sam_no_results);
            toggleResultsFragment(true);
        }

        // Update the privacy
        if (privacyState == 2) {
            privacyText.setText(application.getString(R.string.location_privacy_shifted));
        } else if (privacyState == 1) {
            privacyText.setText(application.getString(R.string.location_privacy_hidden));
        } else if (privacyState == 0) {
            privacyText.setText(application.getString(R.string.location_privacy_show));
        } else {
            // hide the privacy bar for an unknown privacy state
            privacyBar.setVisibility(View.GONE);
        }

        // Always called, so the adapter never holds titles from an earlier result set.
        infoWindowAdapter.setLocations(locationsByTitle);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code must match the one used when the location permission was requested.
        // My-location is enabled only when both fine and coarse location are granted and the map
        // exists.
        if( requestCode == this.locationRequestCode ) {
            if(map != null && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                map.setMyLocationEnabled(true);
        }
    }

    /**
     * Moves the camera target to given location, or last known location if the given location is null. If the device does not have a known
     * location, nothing will happen. This method must not be called before the map is loaded.
     * @param location Location to move the camera to.
     */
    public final void moveCameraTo(Location location)
    {
        // A null location falls back to the last known one. If neither exists, the camera does not
        // move.
        if (location == null)
            location = GpsUtil.lookupLastLocation(getActivity(), true);
        if (location != null) {
            final CameraUpdate update = CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
            map.moveCamera(update);
        }
    }

    /**
     * Animates the camera to the given area with given latitude, longitude and radius.
     * @param lat Center latitude
     * @param lng Center longitude
     * @param radius Radius in kilometers or null if not available
     */
    public final void animateToArea(double lat, double lng, Double radius)
    {
        final CameraUpdate update;
        if (radius != null) {
            double[] deltas = GpsUtil.latLngDeltas(radius);
            // Each side is half a delta from the centre. For example, deltas {0.2, 0.3} around
            // (10, 20) give corners (9.9, 19.85) and (10.1, 20.15).
            LatLng A = new LatLng(lat - deltas[0] / 2, lng - deltas[1] / 2);
            LatLng B = new LatLng(lat + deltas[0] / 2, lng + deltas[1] / 2);
            update = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(A, B), AppHelper.getDefaultMarginPx(getResources()));
        } else
            update = CameraUpdateFactory.newLatLng(new LatLng(lat, lng));
        // If the map is not ready, the update is discarded and not retried.
        if(map != null)
            map.animateCamera(update);
    }

    /**
     * Shows a marker on the map.
     * @param position message location
     * @param retry next retry count
     */
    private void showMarkerAt(final LatLng position, final int retry)
    {
        if (map != null) {
            // Add a marker to show where the location is on the map.
            MarkerOptions options = new MarkerOptions();
            options.position(position);
            options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.location_icon));
            // This replaces any earlier marker click listener for the whole map, and returning
            // true stops the default behaviour of centring the camera and opening the info window.
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // consume the click so the default marker behaviour does not run
                    return true;
                }
            });
            map.addMarker(options);

            // Move the camera
            final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(position, 15f); // close up view
            map.animateCamera(update);
        } else if (retry > 0) {
            // The map hasn't finished loading yet; try again in a little bit.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showMarkerAt(position, retry-1);
                }
            }, retryDelay);
        }
    }

    /**
     * Shows a marker at the given position and moves the camera there, retrying while the map is not loaded yet.
     *
     * @param position where to move the camera to
     */
    public final void showMarker(final LatLng position)
    {
        showMarkerAt(position, retryCount);
    }

    /**
     * Fits the camera to the closest results around the given location.
     */
    public final void updateBounds(Location location, ArrayList<MapLocation> results, boolean restricted)
    {
        this.restricted = restricted;
        if (map != null && statsText != null) {
            // The bounds are computed once per result set: renderResults resets them to null, and
            // later calls only re-animate the camera to the same bounds.
            if (bounds == null) {
                List<MapLocation> valid = filterValidLocations(results);
                HashMap<MapLocation, Double> distances = new HashMap<>();

                // find the closest 10 results to display on the map, using the distance of every result from the given location.
                boolean anyAdded = false;
                for(MapLocation loc: valid) {
                    // Distances are measured from the given location to every result that passed
                    // the filter, so the closest ones can be chosen below; without a location
                    // nothing is measured.
                    if( (loc.getLatitude() != 0 || loc.getLongitude() != 0) && location != null ) {
                        double dist = GpsUtil.distanceKm(loc.getLatitude(), loc.getLongitude(), location.getLatitude(), location.getLongitude());
                        distances.put(loc, dist);
                        anyAdded = true;
                    }
                }

                // Nothing was measured, so stop before building; LatLngBounds.Builder.build()
                // throws when no point was included.
                if (!anyAdded)
                    return;

                // sort them so we can get the smallest 10 of them to render on the map.
                HashMap<MapLocation, Double> sortedDistances = AppHelper.sortMapByValue(distances, new LinkedHashMap<MapLocation, Double>());

                LatLngBounds.Builder searchBounds = new LatLngBounds.Builder();

                // only add the 10 closest results to display on the map.
                int maxLocationsToDisplay = 10;
                int index = 0;
                // This relies on sortedDistances iterating in ascending distance order, so the
                // first ten keys are the ten closest results.
                for (MapLocation loc: sortedDistances.keySet()) {
                    searchBounds.include(loc.toLatLng());

                    index++;
                    // With 25 results only the first 10 are included; with 3 results all 3 are
                    // included and the loop ends on its own.
                    if( index >= maxLocationsToDisplay )
                        break;
                }
                // Include the given location when restricted
                if(restricted)
                    searchBounds.include(GpsUtil.toLatLng(location));

                // Make the map contain all the search bounds.
                bounds = searchBounds.build();
            }

            // Move the camera
            ViewUtils.runWhenLaidOut(statsText, new Runnable() {
                @Override
                public void run() {
                    map.setPadding(0, statsText.getHeight(), 0, 0);
                    // 25 px of extra margin around the fitted bounds, inside the padding set
                    // above.
                    final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 25);
                    map.animateCamera(update);
                }
            });
        }
    }

    private void toggleResultsFragment(boolean show)
    {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        if (show) {
            int old = resultsContainer.getId();
            resultsContainer.setVisibility(View.VISIBLE);
            Fragment current = fm.findFragmentById(old);
            if (current != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(current).commit();
            }

            // The container gets a fresh id each time, so the replace targets an id that the
            // fragment removed just above is not registered under.
            int id = (int) SystemClock.currentThreadTimeMillis();
            // The container's current id is how later calls find the fragment shown in it, so
            // hiding uses this id.
            resultsContainer.setId(id);
            Fragment f = SearchResultsEndFragment.newInstance();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(id, f).commit();
        } else {
            int old = resultsContainer.getId();
            resultsContainer.setVisibility(View.GONE);
            Fragment current = fm.findFragmentById(old);
            if (current != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(current).commit();
            }
        }
    }
}
