/*
 * Finds a center point (the device's location, a geocoded destination the user types, or a target
 * passed in by intent), asks a content provider for results around it, and shows them in a map tab
 * and a faces tab inside a ViewPager. Nearly every step is asynchronous: a provider query or
 * update is sent, then a self-removing ContentObserver on the matching URI resumes the flow,
 * roughly criteria → refreshResults or refreshLocation → location or geocode → loadResults →
 * onMapDataChanged → loadPage → showResults. Many boolean fields carry state between these
 * callbacks, and a callback that lands while paused sets a pending flag that onResume replays.
 * Nothing starts until both fragments have called onFragmentReady, and results are paged using
 * per-page row counts kept in actualPages.
 */
package com.bravario.android.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.data.model.GeocodeLocation;
import com.bravario.android.data.model.MapLocation;
import com.bravario.android.data.model.SearchCriteria;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.provider.FetchState;
import com.bravario.android.data.provider.SamContract.GeolocPointColumns;
import com.bravario.android.data.provider.SamContract.LocUpdateColumns;
import com.bravario.android.data.provider.SamContract.MapLocsColumns;
import com.bravario.android.data.provider.SamContract.TmpSettingsColumns;
import com.bravario.android.fragments.FacesViewFragment;
import com.bravario.android.fragments.FacesViewLikeDislikeFragment;
import com.bravario.android.fragments.MapViewFragment;
import com.bravario.android.fragments.SAMPagerAdapter;
import com.bravario.android.fragments.dialog.BasicChooserDialogFragment;
import com.bravario.android.fragments.dialog.ProgressDialogFragment;
import com.bravario.android.fragments.dialog.SearchCriteriaDialogFragment;
import com.bravario.android.maps.MapFriendlyViewPager;
import com.bravario.android.profile.GeocodeLocationConverter;
import com.bravario.android.profile.MapLocationConverter;
import com.bravario.android.util.AppHelper;
import com.bravario.android.util.GpsUtil;
import com.bravario.android.util.AppLog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements the chooser and search-criteria dialog callbacks, so the geocode chooser and the
 * criteria dialog report their answers back to this activity.
 */
public class SamActivity extends BaseActivity implements
        BasicChooserDialogFragment.choiceReceiver, SearchCriteriaDialogFragment.searchCriteriaReceiver {
    private static final String TAG = "SAM" + SamActivity.class.getSimpleName();

    // State of the different screen.
    protected int mode = MODE_LOCATION;
    /**
     * Raw values of mode, carried by the intent extra and the saved bundle; a value outside these
     * matches no case in switchMode or onResume, so nothing loads and no title is set.
     */
    private static final int MODE_LOCATION = 0;
    private static final int MODE_SEARCH = 1;
    private static final int MODE_TARGET = 2;

    /**
     * Read from the intent and passed unchanged to MapViewFragment.createArguments.
     */
    protected int navigationScreen = 0;

    // Parameters that come from the home screen.
    protected double[] targetCoords;
    /**
     * Shown as the username on the single target marker.
     */
    protected String targetName;

    // Receivers for updates to the UI.
    protected ContentObserver mapDataObserver = null;
    /**
     * Also shared: it holds either the geocode-point observer from onCriteriaSet or the
     * location-update observer from onLocationReceived.
     */
    protected ContentObserver destinationObserver = null;
    /**
     * Both receivers are built in onStart, registered in onResume and unregistered in onPause.
     */
    protected BroadcastReceiver viewedResultReceiver = null;
    protected BroadcastReceiver likeDislikeReceiver = null;

    // Handles to fragments being managed by this activity.
    protected MapViewFragment mapFragment = null;
    protected FacesViewFragment facesFragment = null;
    protected FacesViewLikeDislikeFragment facesLikeDislikeFragment = null;
    TabLayout tabLayout;

    // ViewPager to hold the fragments.
    protected ViewPager viewPager;

    // Readiness flags for the fragments; cleared once the fragment reports ready.
    protected boolean waitingForMap = true;
    protected boolean waitingForFaces = true;

    // Current set of loaded results.
    protected int pageNum = 0;
    protected int pageSize = 200;
    protected int[] actualPages = new int[0];
    protected int loadedCount = 0;
    protected int totalResults = 0;
    protected int pageCount = 0;
    protected int pendingLoads = 0;
    protected  int likeDislikeThreshold = 10;

    // Params
    protected double latitude;
    protected double longitude;

    // Location mechanisms.
    protected GpsUtil.LocationFinder locationRequest;
    protected LocationManager locationManager = null;
    protected long fixTime;

    // Control flags

    protected boolean locating = false;
    /**
     * True from a destination entry until a geocode choice is made; while set, refreshLocation
     * does not load results at the old coordinates.
     */
    protected boolean destinationPending = false;
    /**
     * A geocode result arrived while paused; onResume calls loadGeocodeChoices again.
     */
    protected boolean geocodePending = false;
    /**
     * True between a criteria update and refreshLocation; while set, a geocode choice only stores
     * coordinates and leaves loading to refreshLocation.
     */
    protected boolean criteriaUpdating = false;
    /**
     * True between queryCriteria and refreshResults, so onResume knows which deferred criteria
     * callback to replay.
     */
    protected boolean criteriaRequested = false;
    /**
     * Besides marking an empty page, it acts as a latch: while true, viewedResultReceiver does not
     * advance pages; loadPage clears it when a page has rows.
     */
    protected boolean noResults = false;
    /**
     * A criteria observer fired while paused; onResume replays it using criteriaUpdating or
     * criteriaRequested.
     */
    protected boolean resumePending = false;
    /**
     * Map data changed while paused; onResume calls loadPage for the current page.
     */
    protected boolean mapDataPending = false;
    /**
     * True until the first map data arrives. Several failure and cancel paths finish the activity
     * only while it is true, since nothing has been shown yet.
     */
    protected boolean firstShot = true;
    /**
     * Set by the locate menu item, by restored state and by a return from settings; makes
     * switchMode ask for a new location reading and makes onFragmentReady able to resume from
     * stored data.
     */
    protected boolean locateRequested = false;

    /**
     * Only ever goes from true to false, via onPhotoRequirementChanged, and is passed to each new
     * search dialog.
     */
    protected boolean searchAllowed = true;
    /**
     * Set on restore when the search dialog fragment survived, so the next showSearchDialog call
     * is skipped once instead of stacking a second dialog.
     */
    protected boolean skipSearchDialog = false;

    protected boolean dataLoaded=false;
    protected boolean stopped = false;

    /**
     * Set in onPause and cleared in onResume; callbacks that would show dialogs or fragments check
     * it and defer.
     */
    protected boolean paused = false;
    /**
     * Read by the user-data observer so results are not pushed into a destroyed screen.
     */
    protected boolean destroyed = false;

    /**
     * Counts like/dislike broadcasts and wraps to 0 at likeDislikeThreshold.
     */
    int likeDislikeCount=0;
    /**
     * Set when the like/dislike threshold is reached; makes onMapDataChanged and loadPage treat
     * the next data as a widened current page, and is cleared in showResults.
     */
    boolean reloadRequested=false;

    private TextView titleView;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The intent's mode is read before the adapter is built because it decides which faces
        // fragment class the second tab uses; saved state is read after, so it does not change the
        // tabs already chosen.
        super.onCreate(savedInstanceState);
        finishIfNotLoggedIn = true;

        // If we're being called upon to do something special.
        Intent parentIntent = getIntent();
        // With no intent, mode stays MODE_LOCATION and targetCoords stays null.
        if (parentIntent != null) {
            mode = parentIntent.getIntExtra("mode", 0);
            navigationScreen = parentIntent.getIntExtra("navigationScreenIdentifier", 0);
            targetCoords = parentIntent.getDoubleArrayExtra("targetCoords");
            targetName = parentIntent.getStringExtra("targetName");
        }

        setContentView(R.layout.sam_sam_activity_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        titleView=(TextView)toolbar.findViewById(R.id.sam_home_title);
        // Establish the tab layout.

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.sam_sam_view_pager);
        // On re-creation the fragment manager reattaches fragments during super.onCreate, before
        // viewPager exists, so onAttachFragment stored a map fragment without a pager; it is given
        // the pager here.
        if (mapFragment != null) {
            mapFragment.viewPager = viewPager;
        }

        // Posted so it runs after onCreate returns, when the adapter set below is already on the
        // pager and the tabs can be built from it.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                if (mode == MODE_SEARCH && dataLoaded &&
                        (Session.getInstance().isPremium() || Session.getInstance().userIsFemale())) {
                    viewPager.setCurrentItem(tab.getPosition());
                } else {
                    viewPager.setCurrentItem(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Set up the adapter for the view pager.
        String[] tabTitles = getResources().getStringArray(R.array.sam_sam_tab_titles);
        SAMPagerAdapter pageAdapter = new SAMPagerAdapter(this);
        // Only search mode asks the map fragment for full location behavior.
        boolean fullLocation = (mode == MODE_SEARCH);
        pageAdapter.addTab(MapViewFragment.class, MapViewFragment.createArguments(fullLocation, navigationScreen), tabTitles[0]);
        // Location and search modes use the like/dislike faces view; other modes use the plain one.
        if (mode == MODE_LOCATION || mode == MODE_SEARCH) {
            pageAdapter.addTab(FacesViewLikeDislikeFragment.class, null, tabTitles[1]);
        } else {
            pageAdapter.addTab(FacesViewFragment.class, null, tabTitles[1]);
        }
        viewPager.setAdapter(pageAdapter);

        // Check if there's saved state.
        if (savedInstanceState != null && savedInstanceState.containsKey("mode")) {
            mode = savedInstanceState.getInt("mode");
            firstShot = savedInstanceState.getBoolean("firstShot");
            pageNum = savedInstanceState.getInt("pageNum");
            latitude = savedInstanceState.getDouble("reqLat");
            longitude = savedInstanceState.getDouble("reqLon");
            targetCoords = savedInstanceState.getDoubleArray("targetCoords");
            targetName = savedInstanceState.getString("targetName");
            actualPages = savedInstanceState.getIntArray("actualPages");
            loadedCount = savedInstanceState.getInt("loadedCount");
            locateRequested = true;

            // If the search dialog is still there, we don't need to show it again.
            if (getSupportFragmentManager().findFragmentByTag("searchDialog") != null) {
                skipSearchDialog = true;
            }
        }

    }


    @Override
    public void onSaveInstanceState(Bundle outputBundle) {
        super.onSaveInstanceState(outputBundle);
        // Keys must match those read in onCreate; totalResults and pageCount are not saved because
        // showResults recomputes them from the provider's fetch state.
        outputBundle.putInt("mode", mode);
        outputBundle.putBoolean("firstShot", firstShot);
        outputBundle.putInt("pageNum", pageNum);
        outputBundle.putDouble("reqLat", latitude);
        outputBundle.putDouble("reqLon", longitude);
        outputBundle.putDoubleArray("targetCoords", targetCoords);
        outputBundle.putString("targetName", targetName);
        outputBundle.putIntArray("actualPages", actualPages);
        outputBundle.putInt("loadedCount", loadedCount);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Matches exact classes only, so a subclass of either faces fragment would not be stored.
        Class<?> fragClass = fragment.getClass();
        if (fragClass.equals(MapViewFragment.class)) {
            mapFragment = (MapViewFragment) fragment;
            mapFragment.viewPager = viewPager;
        } else if (fragClass.equals(FacesViewFragment.class)) {
            facesFragment = (FacesViewFragment) fragment;
        } else if (fragClass.equals(FacesViewLikeDislikeFragment.class)) {

            facesLikeDislikeFragment = (FacesViewLikeDislikeFragment) fragment;
        }
    }

    /**
     * A fragment has indicated its readiness. When both fragments are ready, we can proceed.
     *
     * @param fragmentClass The fragment that is ready.
     */
    public final void onFragmentReady(Class fragmentClass) {

        // Both faces classes clear the same flag because only one of them is ever added as a tab.
        if (fragmentClass.equals(MapViewFragment.class)) {
            waitingForMap = false;
        } else if (fragmentClass.equals(FacesViewFragment.class)) {
            waitingForFaces = false;
        } else if (fragmentClass.equals(FacesViewLikeDislikeFragment.class)) {
            waitingForFaces = false;
        }

        AppLog.logDebug(TAG, "Fragment ready: " + fragmentClass, null);

        // Runs on every call once both flags are clear, so a fragment reporting ready again
        // restarts the flow below.
        if (!waitingForMap && !waitingForFaces) {
            // Hand the last known location to the map.
            Location lastLocation = GpsUtil.lookupLastLocation(this, true);
            if (lastLocation != null && mapFragment != null) {
                mapFragment.lastLocation = lastLocation;
            }

            // A fresh launch always goes to switchMode. A restored, non-target screen that already
            // had data reads the rows already in the local provider via loadPage(false); a
            // restored screen with no data yet, or any target screen, starts its mode over.
            if (locateRequested) {
                if (mode != MODE_TARGET && !firstShot) {
                    // If data has already been loaded, we can pick up where we left off.
                    loadPage(false);
                } else {
                    switchMode(-1);
                }
            } else {
                switchMode(-1);
            }
        }
    }

    /**
     * Initiates our initial behavior based on which mode we're in.
     *
     * @param newMode The new screen mode.
     */
    private void switchMode(int newMode) {
        // A negative argument keeps the current mode, which is how the restart paths re-enter it.
        if (newMode >= 0) {
            mode = newMode;
        }

        switch (mode) {
            case MODE_LOCATION:
                AppLog.logInfo(TAG, "Switched to location mode.");

                // Resets paging; with no results pageCount becomes ceil(0/200) = 0.
                setPage(0, 0);

                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                boolean providerEnabled = GpsUtil.hasEnabledProvider(locationManager);

                // With no enabled provider the stored location is the only source of coordinates.
                if (!providerEnabled) {
                    Location lastLocation = GpsUtil.getStoredLocation(this);
                    if (lastLocation != null) {
                        latitude = lastLocation.getLatitude();
                        longitude = lastLocation.getLongitude();
                        fixTime = lastLocation.getTime();
                    }
                }

                // Reads as (both coordinates non-zero) or providerEnabled. Example: provider off
                // with a stored reading of (48.1, 11.5) goes to queryCriteria; provider off with
                // nothing stored shows the failure dialog.
                if (latitude != 0d && longitude != 0d || providerEnabled) {
                    // A new reading is requested right away only when asked for and possible;
                    // otherwise criteria are fetched first and refreshResults requests the
                    // location if coordinates are still zero.
                    if (locateRequested && providerEnabled) {
                        locating = true;
                        showProgress(true, R.string.sam_sam_locating_message);
                        requestLocationUpdates();
                    } else {
                        queryCriteria();
                    }
                } else {
                    showLocationFailure();
                }

                break;

            case MODE_SEARCH:
                AppLog.logInfo(TAG, "Switched to search mode.");
                // A restore or explicit request goes straight to the dialog; a fresh search screen
                // first loads the stored criteria.
                if (locateRequested) {
                    showSearchDialog();
                } else {
                    showProgress(false, 0);
                    queryCriteria();
                }
                break;

            case MODE_TARGET:
                AppLog.logInfo(TAG, "Switched to target mode.");

                // pageCount becomes ceil(1/200) = 1, a single page, and swiping is disabled so the
                // pager stays on the map.
                setPage(0, 1);
                ((MapFriendlyViewPager) viewPager).disableSwiping();

                showProgress(false, 0);

                boolean foundTarget = showTargetLocation();
                // Invalid target coordinates leave nothing to show, so the screen closes.
                if (!foundTarget) {
                    finish();
                    return;
                }
                break;
        }
    }

    /**
     * Initiates a query for search criteria.
     */
    private void queryCriteria() {
        // The returned cursor is not read; the flow continues when the settings URI reports a
        // change, which the observer registered next turns into refreshResults.
        criteriaRequested = true;
        showProgress(true, R.string.sam_sam_get_criteria_message);
        getContentResolver().query(TmpSettingsColumns.searchCriteriaUri, null, null, null, null);
        observeCriteriaUpdate(false);
    }

    /**
     * New search criteria have become available. Now we can update the UI.
     */
    protected final void refreshResults() {
        // Cleared first so onResume will not replay this step again.
        criteriaRequested = false;

        // Without Play Services only the progress dialog is removed and nothing else is loaded.
        if (!AppHelper.isPlayServicesAvailable(this)) {
            showProgress(false, 0);
            return;
        }

        // Only the first location-mode run goes straight to results: it needs a reading if
        // switchMode found none, otherwise it uses the stored coordinates. Search mode and later
        // runs let the user pick criteria.
        if (mode == MODE_LOCATION && firstShot) {
            if (latitude == 0 && longitude == 0) {
                locating = true;
                showProgress(true, R.string.sam_sam_locating_message);
                requestLocationUpdates();
            } else {
                onLocationReceived(latitude, longitude, fixTime);
            }
        } else {
            // Get rid of the progress dialog and let the user choose the criteria.
            showProgress(false, 0);
            showSearchDialog();
        }
    }

    @Override
    public final void onCriteriaCancelled() {
        // On the first visit there is nothing on screen to return to, so cancelling leaves the
        // activity; later cancels keep the current results.
        if (firstShot) {
            finish();
        }
    }

    @Override
    public final void onPhotoRequirementChanged(boolean searchAllowed) {
        // Can only lower the flag; a later true never turns search back on for this activity.
        if (this.searchAllowed && !searchAllowed) {
            this.searchAllowed = false;
        }
    }

    /**
     * The user has chosen criteria. Load them locally and then store them in a settings DB on the
     * backend.
     *
     * @param opts        The new criteria.
     * @param destination If applicable, the new destination. Null otherwise.
     */
    @Override
    public final void onCriteriaSet(SearchCriteria opts, String destination) {
        // The progress dialog stays up until the criteria observer fires and refreshLocation runs.
        showProgress(true, R.string.sam_sam_update_criteria_message);
        ((SAMApplication) getApplication()).saveSearchCriteria(opts);

        ContentValues criteriaVals = opts.toContentValues();
        // A destination is used only in search mode. It is written into the settings row and kept
        // in the application extras, where loadGeocodeChoices reads it to filter geocode rows.
        if (mode == MODE_SEARCH && destination != null) {
            criteriaVals.put("requested_location", destination);
            ((SAMApplication) getApplication()).putExtra("destination", destination);

            // Two observers now race. If the single geocode choice arrives first, criteriaUpdating
            // blocks loading and refreshLocation loads later; if the criteria update arrives
            // first, destinationPending blocks refreshLocation and the geocode choice loads.
            // Either way results load once, after both.
            destinationPending = true;

            // Removes itself on the first change to geocode points, then reads them.
            destinationObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    getContentResolver().unregisterContentObserver(this);
                    loadGeocodeChoices();
                }
            };
            getContentResolver().registerContentObserver(GeolocPointColumns.contentUri, true, destinationObserver);
        }

        getContentResolver().update(TmpSettingsColumns.searchCriteriaUri, criteriaVals, null, null);
        // With true, the criteria change leads to refreshLocation rather than refreshResults.
        observeCriteriaUpdate(true);
    }

    /**
     * The search criteria update has happened. Get a fresh location and results.
     */
    public final void refreshLocation() {
        if (!AppHelper.isPlayServicesAvailable(this)) {
            showProgress(false, 0);
            return;
        }

        // A criteria change always restarts paging at page 0.
        setPage(0, 0);
        criteriaUpdating = false;

        // Location mode always takes a new reading after criteria change; search mode reloads at
        // the current coordinates unless a geocode answer is still pending.
        if (mode == MODE_LOCATION) {
            // In location mode we need the user's actual location.
            locating = true;
            requestLocationUpdates();
        } else if (!destinationPending) {
            loadResults(latitude, longitude);
        }
    }

    /**
     * Load the possible geocode choices for display to the user so he may choose from one of them.
     */
    protected final void loadGeocodeChoices() {
        // Filters geocode rows by the destination saved in onCriteriaSet, so only the answers for
        // this search are offered.
        Cursor c = getContentResolver().query(
                GeolocPointColumns.contentUri,
                GeolocPointColumns.projection,
                "requested_location=?", new String[]
                        {((SAMApplication) getApplication()).getExtra("destination")}, null);

        GeocodeLocation[] choices = GeocodeLocationConverter.toGeocodeLocations(c);

        AppLog.logDebug("GeocodeLocation__", GeolocPointColumns.contentUri + "--" + GeolocPointColumns.projection +
                "--requested_location--" + ((SAMApplication) getApplication()).getExtra("destination"), null);

        c.close();

        // No match: the user is told and sent back to the search dialog. Showing it is deferred
        // while paused, and onResume calls this method again.
        if (choices.length == 0) {
            if (paused) {
                geocodePending = true;
                return;
            }

            new AlertDialog.Builder(this)
                    .setTitle(R.string.sam_sam_no_geocode_title)
                    .setMessage(R.string.sam_sam_no_geocode_message)
                    .setPositiveButton(R.string.sam_sam_no_geocode_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // If the criteria update is still in flight, its observer is removed
                            // so it does not go on to refreshLocation for a destination that
                            // failed.
                            if (criteriaUpdating && mapDataObserver != null) {
                                getContentResolver().unregisterContentObserver(mapDataObserver);
                                mapDataObserver = null;
                            }
                            showProgress(false, 0);
                            showSearchDialog();
                        }
                    })
                    .show();
        } else if (choices.length == 1) {
            // If we only have one location, go right to that location.
            AppLog.logInfo(TAG, "Automatically selecting only choice: " + choices[0].getFormattedAddress());
            latitude = choices[0].getLat();
            longitude = choices[0].getLon();
            destinationPending = false;

            if (!criteriaUpdating) {
                loadResults(latitude, longitude);
            }
        } else {
            // Deferred while paused, since adding the chooser fragment then could commit after the
            // state is saved; the answer returns through onChoiceSelected or onChoiceCancelled.
            if (paused) {
                geocodePending = true;
                return;
            }

            FragmentManager fm = getSupportFragmentManager();
            BasicChooserDialogFragment choiceFrag = BasicChooserDialogFragment.newInstance(this, GeocodeLocationConverter.toChoices(choices));
            fm.beginTransaction().add(choiceFrag, "locationChoice").commit();
        }
    }

    /**
     * A location fix has arrived. Store it and load the results around it.
     *
     * @param lat      The lat component from the fix.
     * @param lon      The lon component from the fix.
     * @param fixTime  The time component from the fix.
     */
    protected final void onLocationReceived(final double lat, final double lon, long fixTime) {
        // The fixTime parameter shadows the field, which is left unchanged here.
        AppLog.logDebug(TAG, "Location received: " + lat + ", " + lon, null);

        // Registered before storeLocation so a change it triggers is not missed; it loads results
        // at this reading's lat and lon, which it captures.
        destinationObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                getContentResolver().unregisterContentObserver(this);
                loadResults(lat, lon);
                destinationObserver = null;
            }
        };
        getContentResolver().registerContentObserver(LocUpdateColumns.contentUri, true, destinationObserver);
        // The returned flag decides below whether results wait for the location-update URI or load
        // directly.
        boolean remoteLocation = GpsUtil.storeLocation(getContentResolver(), lat, lon, fixTime, true);

        // Only a reading that answers an active request stops the finder. When this is called with
        // stored coordinates from refreshResults, locating is false and loading waits for the
        // observer.
        if (locating) {
            locating = false;
            if (locationRequest != null) {
                locationRequest.stop();
            }
            locationRequest = null;
            if (!remoteLocation) {
                // Clean up the observer and load the results directly.
                getContentResolver().unregisterContentObserver(destinationObserver);
                destinationObserver = null;
                loadResults(lat, lon);
            }
        }


    }

    /**
     * Query the backend for a new set of SaM results. Set a content observer to be notified when the
     * data has finished loading.
     *
     * @param lat The lat about which to load results.
     * @param lon The lon about which to load results.
     */
    protected final void loadResults(double lat, double lon) {
        // Criteria are read only for the search distance used to zoom the map.
        SearchCriteria criteria = ((SAMApplication) getApplication()).loadSearchCriteria();
        this.latitude = lat;
        this.longitude = lon;
        // The cursor is not read; the request makes the provider fill map rows from page 0 with
        // pageSize items, and registerMapDataObserver continues the flow in onMapDataChanged.
        getContentResolver().query(
                MapLocsColumns.buildMapUri(mode == MODE_LOCATION ? MapLocsColumns.savedUri : MapLocsColumns.searchUri,
                        latitude, longitude, -1, -1, 0, pageSize, 0, 0, 1), MapLocsColumns.projection, null, null, null);

        registerMapDataObserver();

        // showProgress can throw IllegalStateException when the dialog cannot be shown; it is
        // logged so loading still goes on.
        try {
            showProgress(true, 0);
        } catch (IllegalStateException e) {
            AppLog.logError(TAG, "Misbehaving device? Can't show dialog!", e);
        }

        // The distance is divided by 1000 before zooming (5000 becomes 5.0); skipped while paused.
        if (!paused) {
            mapFragment.animateToArea(lat, lon, criteria.getDistance() / 1000D);
        }
    }

    /**
     * The like/dislike threshold has been reached, so the results are reloaded.
     */
    protected final void reloadMapData() {
        // Requests the current page again, passing the visited-user count from the last fetch
        // state and the like/dislike threshold. The observer then calls onMapDataChanged, where
        // reloadRequested sends the data through loadPage(true).
        ContentResolver cr = getContentResolver();
        Uri uri = (mode ==
                MODE_LOCATION ? MapLocsColumns.savedUri :
                        MapLocsColumns.searchUri);
        FetchState fetchState =FetchState.queryFromResolver(getContentResolver(), MapLocsColumns.contentUri);
        cr.query(
                MapLocsColumns.buildMapUri(uri,
                        latitude, longitude, -1, -1, pageNum, pageSize,  fetchState.totalVisitedUserTillNow,likeDislikeThreshold, 0),
                MapLocsColumns.projection, null, null, null);


        // Progress is hidden rather than shown, so the reload happens without a blocking dialog.
        registerMapDataObserver();

        try {
            showProgress(false, 0);
        } catch (IllegalStateException e) {
            AppLog.logError(TAG, "Misbehaving device? Can't show dialog!", e);
        }
    }

    /**
     * Observes the map data and loads the page once it has changed.
     */
    private void registerMapDataObserver() {
        // Overrides the two-argument onChange and removes itself on the first change, so each
        // request gets one callback.
        mapDataObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                AppLog.logVerbose(TAG, "SAM Search  jdoe with out cond.***** registerMapDataObserver called");
                getContentResolver().unregisterContentObserver(this);
                onMapDataChanged();
            }
        };

        getContentResolver().registerContentObserver(MapLocsColumns.contentUri, true, mapDataObserver);
    }


    /**
     * The SaM locations (map data) have been loaded. Now we can display them.
     */
    protected final void onMapDataChanged() {
        // After the first data, location-mode criteria refreshes show the search dialog instead of
        // locating again, and failure dialogs no longer finish the screen.
        firstShot = false;

        if (paused) {
            mapDataPending = true;
        } else if (reloadRequested) {
            loadPage(true);
        } else {
            AppLog.logVerbose(TAG, "SAM Search jdoe ****** loadMapData called");
            loadPage(pageNum > 0);
        }
    }

    /**
     * Sets our page stats.
     *
     * @param toPage The page we just loaded.
     */
    private void setPage(int toPage, int numResults) {
        // Negative pages are rejected with an IllegalStateException.
        if (toPage < 0) {
            throw new IllegalStateException("Invalid page " + toPage);
        }

        // pageNum is base-0.
        pageNum = toPage;
        // A negative count keeps the previous totalResults, but pageCount is still computed from
        // numResults. Example: 450 results with pageSize 200 gives ceil(2.25) = 3 pages.
        if (numResults >= 0) {
            totalResults = numResults;
        }

        pageCount = (int) Math.ceil(((double) (numResults)) / pageSize);
    }

    /**
     * After data is loaded from the backend, we want to page through it to limit the number of faces
     * we show at any one time.
     *
     * @param fromServer If true, load new coordinates from the server (i.e. we're advancing through
     *                   results).
     * @return          True if successful, false if otherwise.
     */
    private boolean loadPage(boolean fromServer) {
        // The map's settings view opens the settings screen; its result comes back in onActivityResult.
        mapFragment.getSettingsView().setOnClickListener(new View.OnClickListener() {
            // The listener is set again on every load. Request code 1 is the code that
            // onActivityResult matches.
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SamActivity.this, SettingsActivity.class);
                intent.putExtra("mode", 0);
                startActivityForResult(intent, 1);
            }
        });
        ArrayList<MapLocation> mapLocations = new ArrayList<>();
        ArrayList<MapLocation> userLocations = new ArrayList<>();

        if (fromServer) {
            // If we're updating the page, the new results are in the local map data DB.
            Uri contentUri = (mode == MODE_LOCATION ? MapLocsColumns.savedUri :
                    MapLocsColumns.searchUri);
            // A reload for a page that was never recorded does nothing and reports success.
            if (reloadRequested && pageNum >= actualPages.length){
                return true;
            }
            Uri pageUri = null;
            int offset = 0;
            int limit = 0;
            // A reload widens the current page by the threshold: actualPages [200] with threshold
            // 10 becomes [210].
            if(reloadRequested) {
                actualPages[pageNum] = actualPages[pageNum] + likeDislikeThreshold;
            }

            // Offset and limit for pageNum come from summing earlier page counts. With actualPages
            // [200, 180]: page 1 gives limit 180, offset 200; page 2, not yet recorded, gives
            // limit pageSize 200, offset 200 + 180 = 380. The loop needs pageNum to be at most
            // actualPages.length; goToPage moves one page at a time.
            for (int i = 0; i < pageNum + 1; i++) {
                if (i == 0) {
                    limit = actualPages[i];
                    offset = 0;
                } else if (actualPages.length == i) {
                    limit = pageSize;
                    offset = offset + actualPages[pageNum - 1];
                } else {
                    limit = actualPages[i];
                    offset = offset + actualPages[i - 1];
                }
            }
            FetchState fetchState =FetchState.queryFromResolver(getContentResolver(), MapLocsColumns.contentUri);
            pageUri = MapLocsColumns.buildMapUri(contentUri, latitude, longitude, offset, limit, pageNum, pageSize,  fetchState.totalVisitedUserTillNow, 0, 0);
            Cursor c = getContentResolver().query(      pageUri, MapLocsColumns.projection, null, null, null);

            if (c != null) {
                ArrayList<MapLocation> mapLocationsLocal = MapLocationConverter.readMapLocations(c, true, false);

                // The first visit to a page appends its row count. From [200, 180], loading page 2
                // with 150 rows gives [200, 180, 150] and adds 150 to loadedCount.
                if (actualPages.length == pageNum) {

                    actualPages = Arrays.copyOf(actualPages, actualPages.length+1);
                    actualPages[pageNum] = c.getCount();
                    loadedCount = loadedCount + actualPages[pageNum];


                }
                // userLocations is still the fresh empty list here, so the first branch takes the
                // rows.
                if (userLocations.isEmpty()) {
                    userLocations = mapLocationsLocal;
                } else {
                    for (MapLocation m : mapLocationsLocal){
                        userLocations.add(m);
                    }

                }
                c.close();

            }

            // If the cursor was null for a new page, nothing was recorded and mapLocations stays
            // empty, which counts as no results below.
            if (pageNum < actualPages.length) {
                mapLocations = userLocations;
            }
        } else {
            // The initial path reads the whole local table and resets paging to one page of that
            // size: 200 rows gives actualPages [200] and loadedCount 200.
            Cursor c = getContentResolver().query(MapLocsColumns.contentUri, MapLocsColumns.projection, null, null, null);
            if (c != null) {
                mapLocations = MapLocationConverter.readMapLocations(c, true, false);
                // Always set the upper bound.
                loadedCount = c.getCount();
                actualPages = new int[1];
                actualPages[0] = loadedCount;
                c.close();
            }
        }

        // An empty initial load still clears the views and shows a toast. An empty paged load only
        // sets noResults, which stops auto-advance; goToPage then waits for new map data.
        if (mapLocations.size() == 0) {
            if (!fromServer) {
                showResults(fromServer, mapLocations,userLocations);
                showProgress(false, 0);

                Toast noResults = Toast.makeText(this, R.string.sam_sam_no_results, Toast.LENGTH_LONG);
                noResults.show();
            } else {
                this.noResults = true;
            }

            return false;
        }
        // Cleared so viewedResultReceiver may advance again.
        noResults = false;

        // The initial load waits for user data before showing anything; paged loads show at once.
        if (!fromServer) {
            if (mode == MODE_SEARCH) {
                Session.getInstance().isPremium();
            }
            notifyResultsWhenReady(fromServer, mapLocations,userLocations);
        } else {
            showResults(fromServer, mapLocations,userLocations);
            showProgress(false, 0);
        }

        return true;
    }

    /**
     * Registers a content observer that will update the UI when the presence layer has finished during
     * the initial load of results.
     *
     * @param fromServer   True if the results were loaded page by page, false if otherwise.
     * @param mapLocations The list from which we will also send out travel requests.
     */
    private void notifyResultsWhenReady(final boolean fromServer, final ArrayList<MapLocation> mapLocations, final  ArrayList<MapLocation> userLocations) {
        // pendingLoads restarts at 0 for each batch of users requested from DataHub.
        if (mapLocations.size() > 0) {
            pendingLoads = 0;

            Uri userUri = DataHub.queryLocationUsers(mapLocations);

            // Counts changes on the user URI and shows results after the tenth, then removes
            // itself; results are not shown if the activity is finishing or destroyed by then.
            ContentObserver userLoaderObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    pendingLoads++;

                    if (pendingLoads == 10) {
                        getContentResolver().unregisterContentObserver(this);

                        if (!isFinishing() && !destroyed) {
                            showResults(fromServer, mapLocations,userLocations);
                            showProgress(false, 0);
                        }
                    }
                }
            };

            // false: only this exact URI is watched, not its descendants.
            getContentResolver().registerContentObserver(userUri, false, userLoaderObserver);

            // The loading dialog is skipped while paused.
            if (!paused) {
                showProgress(true, R.string.sam_loading_message);
            }
        } else {
            // An empty list has no users to wait for, so it is shown at once.
            showResults(fromServer, mapLocations, userLocations);
            showProgress(false, 0);
        }
    }

    /**
     * Positions the map and results list correctly based on the current page.
     *
     * @param fromServer   True if the results were loaded page by page, false if otherwise.
     * @param mapLocations The actual results.
     */
     protected final void showResults(boolean fromServer, ArrayList<MapLocation> mapLocations, ArrayList<MapLocation> userLocations) {
        // The fetch state carries the server total and optional extras. A "pageSize" extra
        // replaces the local page size; with no extras gpsAnonymous defaults to 1.
        FetchState fetchState =FetchState.queryFromResolver(getContentResolver(), MapLocsColumns.contentUri);

        int gpsAnonymous;

        if (fetchState.extraData.size()>0){
            String pageSizePage = fetchState.extraData.get("pageSize");
            pageSize = fetchState.extraData.get("pageSize") == null ? pageSize : Integer.parseInt(pageSizePage);
            gpsAnonymous = Integer.parseInt(fetchState.extraData.get("gpsAnonymous"));
        } else {
            gpsAnonymous = 1;
        }
        SearchCriteria criteria = ((SAMApplication) getApplication()).loadSearchCriteria();

        // Report the returned results.
        mapFragment.showResults(mapLocations, fetchState.totalResults, criteria.getDistance() / 1000, gpsAnonymous);

        // Search mode centers on the searched coordinates; the other modes use the stored device
        // location.
        Location centerLocation = new Location("destination");
        if (mode == MODE_SEARCH) {
            centerLocation.setLatitude(latitude);
            centerLocation.setLongitude(longitude);
        } else {
            centerLocation = GpsUtil.getStoredLocation(this);
        }
        mapFragment.updateBounds(centerLocation, mapLocations, mode == MODE_LOCATION);

        // Paged loads give the faces tab the page just read; the initial load gives it the whole
        // local table. reloadRequested is cleared only after a paged load has been shown.
        if (fromServer) {
            if (facesFragment != null) {
                facesFragment.setUsers(userLocations, pageNum, pageCount);

            } else {
                facesLikeDislikeFragment.setUsers(userLocations, pageNum);

            }
            reloadRequested=false;
        } else {
            if (facesFragment != null) {
                facesFragment.setUsers(mapLocations, pageNum, pageCount);

            } else {
                facesLikeDislikeFragment.setUsers(mapLocations, pageNum);

            }
        }

        // Page counts follow the server total: 450 results with pageSize 200 gives 3 pages.
        setPage(pageNum, fetchState.totalResults);
        dataLoaded=true;
    }

    /**
     * The "Next" and "Previous" buttons have been clicked. Now, the map and the list show the next
     * page of results.
     *
     * @param isPrevious True to go back one page, false to go forward.
     */
    public final void goToPage(boolean isPrevious) {
        // Moves outside the range are logged and ignored. Example: with pageCount 3, a Next on
        // pageNum 2 is refused.
        if (isPrevious && pageNum == 0) {
            AppLog.logWarning(TAG, "Attempted to go before first page!", null);
            return;
        } else if (!isPrevious && pageNum >= (pageCount - 1)) {
            AppLog.logWarning(TAG, "Attempted to go beyond last page!", null);
            return;
        }
        if (isPrevious) {
            AppLog.logDebug(TAG, "Previous page requested.", null);
            pageNum--;
        } else {
            AppLog.logDebug(TAG, "Next page requested.", null);
            pageNum++;
        }

        // If the new page has no local rows yet, the screen waits for the provider's map data to
        // change; onMapDataChanged then calls loadPage(true) for this page because pageNum is
        // above 0.
        if (!loadPage(true)) {
            AppLog.logDebug(TAG, "jdoe NextPage ****** registerMapDataObserver registered", null);
            registerMapDataObserver();
            showProgress(true, 0);
        }
    }


    @Override
    public void onStart() {
        super.onStart();


        // Receivers are made here but only take effect between onResume and onPause.
        this.likeDislikeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                likeDislikeCount++;

                // On every tenth like/dislike (with the default threshold) the counter resets,
                // noResults stops auto-paging during the reload, and the reload is posted to run
                // after onReceive returns.
                if (likeDislikeCount == likeDislikeThreshold) {
                    reloadRequested = true;
                    likeDislikeCount = 0;
                    noResults = true;
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            reloadMapData();
                        }
                    });

                }
            }
        };

        this.viewedResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // No auto-advance while a load is pending or empty, in target mode, or on the last
                // page.
                if (noResults || mode == MODE_TARGET || pageNum + 1 >= pageCount) {
                    return;
                }
                int resultNum = intent.getIntExtra("resultNum", 0);
                // Advances once the viewed result reaches three quarters of all loaded rows.
                // loadedCount is cumulative, so with 200 rows the trigger is 150 and with 380 it
                // is 285; noResults is set first so repeated broadcasts do not advance twice.
                if (resultNum >= (loadedCount * 3) / 4) {
                    noResults = true;
                    goToPage(false);
                }

            }
        };

    }


    @Override
    public void onResume() {
        super.onResume();
        // Cleared first so the replayed callbacks below do not defer themselves again.
        paused = false;

        switch (mode) {
            case MODE_LOCATION:
                titleView.setText(R.string.sam_sam_title);
                break;
            case MODE_SEARCH:
                titleView.setText(R.string.sam_destination_title);
                break;
            case MODE_TARGET:
                titleView.setText(R.string.sam_target_title);
                break;
        }

        DataHub.registerReceiver(viewedResultReceiver, "com.bravario.VIEWED_RESULT");
        DataHub.registerReceiver(likeDislikeReceiver, "com.bravario.LIKE_DISLIKE");

        // Replays a criteria observer that fired while paused, choosing the step by which criteria
        // request was in flight.
        if (resumePending && criteriaUpdating) {
            resumePending = false;
            refreshLocation();
        } else if (resumePending && criteriaRequested) {
            resumePending = false;
            refreshResults();
        }
        // A deferred geocode result takes priority; deferred map data is replayed only when there
        // is no geocode result.
        if (geocodePending) {
            geocodePending = false;
            loadGeocodeChoices();
        } else if (mapDataPending) {
            mapDataPending = false;
            loadPage(pageNum > 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // stopped is set here as well as paused.
        paused = true;
        stopped = true;
        DataHub.unregisterReceiver(viewedResultReceiver);
        DataHub.unregisterReceiver(likeDislikeReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Read by the user-data observer, which may still fire after this point.
        destroyed = true;
        if (locationRequest != null) {
            locationRequest.stop();
            locationRequest = null;
        }
        // Only the observers still held in the fields can be removed here.
        if (mapDataObserver != null) {
            getContentResolver().unregisterContentObserver(mapDataObserver);
            mapDataObserver = null;
        }
        if (destinationObserver != null) {
            getContentResolver().unregisterContentObserver(destinationObserver);
            destinationObserver = null;
        }
        DataHub.cancelActiveQuery();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sam_sam_action_bar, menu);
        MenuItem menuItem = menu.findItem(R.id.sam__sam_menu_locate);
        // The locate item is hidden from the menu.
        menuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.sam__sam_menu_locate:
                if (!AppHelper.isPlayServicesAvailable(this)) {
                    AppHelper.showPlayServicesErrorIfNeeded(this);
                    return true;
                }

                // locateRequested makes switchMode ask for a new reading instead of reusing stored
                // coordinates.
                locateRequested = true;
                switchMode(MODE_LOCATION);
                break;

            case R.id.sam__sam_menu_search:
                showSearchDialog();
                break;

            default:
                break;
        }

        return true;
    }

    @Override
    public boolean onSearchRequested() {
        // Ignore system-requested searches.
        if (mode != MODE_TARGET && !locating && !destinationPending && !criteriaUpdating &&
                getSupportFragmentManager().findFragmentByTag("progress") == null &&
                getSupportFragmentManager().findFragmentByTag("searchDialog") == null) {
            showSearchDialog();
        }

        return false;
    }


    /**
     * Shows a dialog that says the user could not be located, with a shortcut to the location
     * settings.
     *
     * @param titleRes   The title resource.
     * @param messageRes The message resource.
     */
    private void showLocationDialog(int titleRes, int messageRes) {
        // A failure ends any pending location request before the dialog is shown.
        if (locating) {
            locating = false;
        }
        showProgress(false, 0);

        new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.sam_sam_locfail_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every way out of the dialog finishes the activity on the first visit,
                        // since there is nothing to show behind it.
                        if (firstShot) {
                            finish();
                        }
                    }
                })
                .setNeutralButton(R.string.sam_location_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);

                        if (firstShot) {
                            finish();
                        }
                    }
                })
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (firstShot) {
                            finish();
                        }
                    }
                })
                .show();
    }

    /**
     * Displays a "location timeout" to the user.
     */
    protected final void showLocationTimeout() {
        // Used when the finder times out and no stored location exists.
        showLocationDialog(R.string.sam_location_timeout_title, R.string.sam_location_timeout_message);
    }

    /**
     * Displays a "location failure" to the user.
     */
    protected final void showLocationFailure() {
        // Used when no provider is available or the finder reports no reading.
        showLocationDialog(R.string.sam_sam_locfail_title, R.string.sam_sam_locfail_message);
    }

    /**
     * @param v A view calling this onClick handler.
     */
    public void onNextResults(View v) {
        // Click handler wired by name from a layout; moves forward one page.
        goToPage(false);
    }

    /**
     * The settings screen has finished. Reload according to the current mode.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the settings screen opened from the map. OK and cancel are handled the
        // same way, and other codes or results are ignored.
        if (requestCode == 1 &&
                (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)) {
            // Location mode locates again; other modes keep their coordinates and reload once the
            // settings URI changes, through refreshLocation.
            if (mode == MODE_LOCATION) {
                locateRequested = true;
                switchMode(-1);
            } else {
                // If not coming from location mode, then our parameters are undisturbed and we can
                // just observe to wait for the box to be ready.
                observeCriteriaUpdate(true);
            }
        }
    }

    /**
     * @param v A view calling this onClick handler.
     */
    public void onPreviousResults(View v) {
        // Click handler wired by name from a layout; moves back one page.
        goToPage(true);
    }

    /**
     * Shows a dialog that lets the user choose non-location search criteria.
     */
    protected final void showSearchDialog() {
        // The skip is used once and then reset, so later calls show the dialog.
        if (skipSearchDialog) {
            skipSearchDialog = false;
        } else {
            SAMApplication searchDestiny = (SAMApplication) getApplication();
            FragmentManager fm = getSupportFragmentManager();
            // The last saved destination is read from shared preferences, empty if none, and
            // prefilled in the dialog.
            SharedPreferences searchDestinyStore = getSharedPreferences("shrdPrfs_search_destiny", MODE_PRIVATE);
            String savedDestiny = searchDestinyStore.getString("search_destiny", "");
            SearchCriteriaDialogFragment criteriaFrag = SearchCriteriaDialogFragment.newInstance(searchDestiny, searchAllowed, savedDestiny, mode == MODE_SEARCH);
            criteriaFrag.show(fm, "searchDialog");
        }

    }

    /**
     * Shows the target location's point on the map, with its distance from the current location.
     */
    private boolean showTargetLocation() {
        // A zero in either coordinate is treated as missing.
        if (targetCoords == null || targetCoords.length != 2 || targetCoords[0] == 0 || targetCoords[1] == 0) {
            return false;
        }
        MapLocation targetLocation = new MapLocation();
        targetLocation.setLatitude(targetCoords[0]);
        targetLocation.setLongitude(targetCoords[1]);
        targetLocation.setUsername(targetName);

        LatLng targetLoc = new LatLng(targetCoords[0], targetCoords[1]);

        // The distance is set only when a last device location is known.
        Location here = GpsUtil.getLastLocation(this);

        if (here != null) {
            targetLocation.setDistance(GpsUtil.distanceKm(here.getLatitude(), here.getLongitude(),
                    targetCoords[0], targetCoords[1]));
        }

        ArrayList<MapLocation> locations = new ArrayList<>();
        locations.add(targetLocation);
        // Shown as one result with a total of 1, and the map's stats are hidden.
        mapFragment.showResults(locations, 1, 0, -1);
        mapFragment.hideStats();

        mapFragment.showMarker(targetLoc);

        return true;
    }

    /**
     * Shows a progress-indicator dialog while a result is loading.
     *
     * @param show       Whether we want to show the dialog.
     * @param messageRes The message to display while the dialog is up.
     */
    protected final void showProgress(boolean show, int messageRes) {
        // At most one progress dialog exists, found by the "progress" tag; a message of 0 falls
        // back to the default search message.
        FragmentManager fm = getSupportFragmentManager();
        ProgressDialogFragment progFrag = (ProgressDialogFragment) fm.findFragmentByTag("progress");

        if (show) {
            if (messageRes == 0) {
                messageRes = R.string.sam_sam_search_message;
            }

            if (progFrag == null) {
                progFrag = ProgressDialogFragment.newInstance(
                        getString(R.string.sam_sam_search_title),
                        getString(messageRes), false);
                progFrag.show(fm, "progress");
            } else {
                // An existing dialog just gets the new message. If setMessageRes throws
                // NullPointerException, the dialog is removed and replaced with a new one.
                try {
                    progFrag.setMessageRes(messageRes);
                } catch (NullPointerException e) {
                    fm.beginTransaction().remove(progFrag).commitAllowingStateLoss();
                    progFrag = ProgressDialogFragment.newInstance(
                            getString(R.string.sam_sam_search_title),
                            getString(messageRes),
                            false);
                    progFrag.show(fm, "progress");
                }
            }
        } else {
            // commitAllowingStateLoss lets the dialog be removed even after the state has been
            // saved.
            if (progFrag != null) {
                fm.beginTransaction().remove(progFrag).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Initiate an observer on the criteria that continues once the criteria have been updated.
     *
     * @param updateLoc If true, behavior will be if a location refresh had been requested.
     */
    private void observeCriteriaUpdate(final boolean updateLoc) {
        // criteriaUpdating is cleared later in refreshLocation; it is not set on the
        // refreshResults path.
        if (updateLoc) {
            criteriaUpdating = true;
        }

        mapDataObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                getContentResolver().unregisterContentObserver(this);

                // While paused the step is only marked; onResume calls refreshLocation or
                // refreshResults based on criteriaUpdating and criteriaRequested.
                if (paused) {
                    resumePending = true;
                    return;
                }

                if (updateLoc) {
                    refreshLocation();
                } else {
                    refreshResults();
                }
            }
        };

        getContentResolver().registerContentObserver(TmpSettingsColumns.searchCriteriaUri, true, mapDataObserver);
    }

    /**
     * Request location updates.
     */
    private void requestLocationUpdates() {
        // Created lazily, since switchMode may not have run on this path.
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        // An empty Criteria with enabledOnly true picks any enabled provider; none available means
        // failure.
        String provider = locationManager.getBestProvider(new Criteria(), true);
        if (TextUtils.isEmpty(provider)) {
            showLocationFailure();
            return;
        }

        AppLog.logDebug(TAG, "Using provider " + provider, null);

        final Context appContext = getApplicationContext();
        locationRequest = GpsUtil.startLocationFinder(this, true, 15000L, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // The success message carries the Location in msg.obj.
                Location current = (Location) (msg.obj);
                onLocationReceived(current.getLatitude(), current.getLongitude(), current.getTime());
                locationRequest = null;
                return true;
            }
        }, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.arg1) {
                    case 1:
                    case 2:
                        // No location could be obtained.
                        showLocationFailure();
                        break;

                    case 3:
                        // Timed out: fall back to the stored location.
                        Location lastLoc = GpsUtil.getStoredLocation(appContext);
                        if (lastLoc == null) {
                            showLocationTimeout();
                        } else {
                            onLocationReceived(lastLoc.getLatitude(), lastLoc.getLongitude(), lastLoc.getTime());
                        }
                        break;
                }
                // Returns false for every failure code.
                return false;
            }
        });
    }

    /**
     * Click handler wired by name from a layout; closes the screen.
     */
    public void finishCurrentActivity(View v) {
        finish();

    }

    @Override
    public final void onChoiceCancelled() {
        // Cancelling the geocode chooser reopens the search dialog so another destination can be
        // entered.
        showSearchDialog();
    }

    @Override
    public final void onChoiceSelected(BasicChooserDialogFragment.Choice choice) {
        // The choice value holds latitude then longitude, as produced by
        // GeocodeLocationConverter.toChoices.
        double[] locationCoords = (double[]) choice.value;
        latitude = locationCoords[0];
        longitude = locationCoords[1];
        destinationPending = false;

        // Same coordination as the single-match case: results load now only if the criteria update
        // already finished.
        if (!criteriaUpdating) {
            loadResults(latitude, longitude);
        }

    }

    /**
     * Public entry point that opens the search criteria dialog.
     */
    public final void openSearch(){
       showSearchDialog();
    }

}
