/*
 * Shows the user's chance encounters as a grid of cards, each with a map pin, photo, name and age,
 * encounter count and last-online time. onCreate sizes a staggered grid from the screen width and
 * calls loadData, which queries the content provider. When rows come back, loadMatches appends
 * them to the list the adapter shares, and the first load ever also shows an upgrade dialog,
 * remembered in shared preferences. When no rows come back, loadData shows a loader and registers
 * a one-shot ContentObserver, whose change reloads once with waiting turned off. Each card's
 * MapView gets its GoogleMap asynchronously, and the view holder retries until both the map and
 * the bound match are present.
 */
package com.bravario.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bravario.android.R;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.data.provider.SamContract.ListBychanceMatchesColumns;
import com.bravario.android.data.provider.ProviderQuery;
import com.bravario.android.fragments.FaceFragment;
import com.bravario.android.fragments.dialog.DialogUtility;
import com.bravario.android.util.AppHelper;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.AvatarLoader;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ByChanceGalleryActivity extends BaseActivity {

    /**
     * Log tag used by loadData when the list is left empty.
     */
    private static final String TAG = "SAM" + ByChanceGalleryActivity.class.getSimpleName();
    /**
     * Static, so one marker bitmap is shared by every card and every instance of this activity;
     * onMapReady creates it lazily the first time any map is ready.
     */
    public static BitmapDescriptor markerIcon;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    protected MatchAdapter adapter;
    /**
     * The same list object is handed to MatchAdapter, so rows appended in loadMatches reach the
     * grid after notifyDataSetChanged; nothing shown here clears it.
     */
    List<Match> matches;
    private RelativeLayout loaderLayout;
    private TextView loaderTitle;
    private TextView loaderText;
    private TextView noMatchesText;
    private ContentObserver contentObserver;
    private Dialog dialog;
    /**
     * Weak reference handed to DialogUtility.showDialogSafely rather than a strong reference to
     * the activity.
     */
    private WeakReference<Activity> activityRef;
    private SharedPreferences prefs;
    /**
     * Mirrors the "is_bychance_pop_up_opend" preference, so the upgrade dialog appears only once
     * across launches.
     */
    private boolean popUpShown = false;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        finishIfNotLoggedIn = true;
		setTitle("ByChance");
		matches = new ArrayList<>();
		activityRef = new WeakReference<>(this);

		setContentView(R.layout.sam_bychance_list);
        loaderLayout = (RelativeLayout) findViewById(R.id.stateLoader);
        loaderTitle = (TextView) loaderLayout.findViewById(R.id.txtLoaderTitle);
        loaderText = (TextView) loaderLayout.findViewById(R.id.txtLoaderText);
		noMatchesText = (TextView) findViewById(R.id.txtNoByChance);

		recyclerView = (RecyclerView) findViewById(R.id.bychance_recycler_view);
        // Fires the rate prompt once per activity instance after about 100 px of scrolling. dx and
        // dy are summed, so scrolling back up lowers the total: down 60, up 30, down 80 gives 110
        // and triggers it.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int scrolledDistance = 0;
            private boolean scrollTriggered = false;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrolledDistance += dx + dy;
                if (scrolledDistance >= 100 && !scrollTriggered) {
                    scrollTriggered = true;
                    ByChanceGalleryActivity.this.getSupportFragmentManager();
					AppHelper.maybeShowRateNag(ByChanceGalleryActivity.this);
                }
            }
        });

        // Columns are the screen width divided by one map card's width, rounded down.
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final float mapWidth = getResources().getDimension(R.dimen.sam_bychance_map_width);

        // For example, a 1080 px wide screen with 400 px maps gives floor(2.7) = 2 columns; a
        // screen narrower than one map gives 0, which is raised to 1 below.
        int numColumns = (int) Math.floor(size.x / mapWidth);
        if (numColumns == 0) {
            numColumns = 1;
        }

		layoutManager = new StaggeredGridLayoutManager(numColumns, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

		adapter = new MatchAdapter(matches);
		recyclerView.setAdapter(adapter);

		// load initial data
        loadData(true, true);

        // the upgrade info dialog is shown only once
        prefs = getSharedPreferences("bychance_pop_up_opend", Context.MODE_PRIVATE);
        popUpShown = prefs.getBoolean("is_bychance_pop_up_opend", false);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

//        Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.simple_about_menu, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about_button) {

            // Replaces the dialog field, which onDialogOkClicked and onDestroy later dismiss.
            dialog = new Dialog(this, R.style.Theme_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setContentView(R.layout.dialog_about_common);
            TextView contentText = (TextView) dialog.findViewById(R.id.sam_common_dialog_content);
            TextView welcome = (TextView) dialog.findViewById(R.id.sam_common_dialog_welcome);
            TextView title = (TextView) dialog.findViewById(R.id.sam_common_dialog_title);
            ImageView img = (ImageView) dialog.findViewById(R.id.sam_common_dialog_logo);
            img.setBackgroundResource(R.drawable.bychance_dialog_icon);
            contentText.setText(R.string.sam_bychance_header_description);
            welcome.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            dialog.show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads every row by column name; getColumnIndexOrThrow throws IllegalArgumentException if a
     * column is absent. Rows are appended to matches, not replacing them, so each call adds cards,
     * which is why the observer unregisters itself after one change. The cursor is closed here, so
     * callers must not use it afterwards.
     */
    private void loadMatches(Cursor cursor) {
        // loadData has already moved this cursor, so this rewinds it to the first row before
        // reading.
        if (cursor.moveToFirst()) {
            do {
                LatLng location = new LatLng(
                        cursor.getDouble(cursor.getColumnIndexOrThrow("lat")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("lon")));
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                String age = cursor.getString(cursor.getColumnIndexOrThrow("age"));
                String photoUrl = cursor.getString(cursor.getColumnIndexOrThrow("photoMediumQualityUrl"));
                String lastOnline = cursor.getString(cursor.getColumnIndexOrThrow("lastOnline"));
                // Number of times paths crossed; the adapter turns it into the "Crossed paths"
                // text.
                int count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));

                Match match = new Match(name, location, age, photoUrl, lastOnline, count);
                matches.add(match);

            } while (cursor.moveToNext());

            // Runs only when at least one row was read, so an empty cursor leaves the grid
            // untouched.
            adapter.notifyDataSetChanged();
        }

        cursor.close();

        // Shown once: the flag is set and written with apply(), which saves in the background, so
        // later loads and later launches skip it.
        if(popUpShown == false) {
            dialog = new Dialog(this, R.style.Theme_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setContentView(R.layout.dialog_by_chance_upgrade_account_info);
            DialogUtility.showDialogSafely(activityRef, dialog);

            popUpShown = true;
            prefs.edit().putBoolean("is_bychance_pop_up_opend", popUpShown).apply();
        }
    }

	/**
	 * allowLoading picks provider mode 1 when true and 2 when false, through
	 * ProviderQuery.buildModeUri. Rows come sorted by lastOnline descending. With a null or empty
	 * cursor, either flag being true shows the loader and waits on the observer; with both false
	 * the no-matches text appears and a warning is logged. Otherwise the rows go to loadMatches.
	 */
	private void loadData(boolean allowLoading, boolean remoteRefresh) {
		Uri baseUri = ListBychanceMatchesColumns.contentUri;
		int loaderMode;
		if (allowLoading) {
			loaderMode = 1;
		} else {
			loaderMode = 2;
		}
		Uri filterUri = ProviderQuery.buildModeUri(baseUri, loaderMode);

		Cursor cursor = getContentResolver().query(filterUri, null, null, null, "lastOnline DESC");
        // moveToFirst also positions the cursor, so a non-empty cursor is already on its first row
        // when handed on.
        if (cursor == null || (cursor != null && !cursor.moveToFirst())) {
            if (cursor != null) {
                cursor.close();
            }
            if (allowLoading || remoteRefresh) {
                // If we are already loading remote data or forcing (pull to refresh)
                // simply register the content observer
                registerMatchesObserver();
                setLoading(true);
                return;
            }

            noMatchesText.setVisibility(View.VISIBLE);
            // something wrong:
            AppLog.logWarning(TAG, "Using old list data!", null);
            return;
        }

        noMatchesText.setVisibility(View.GONE);
        cursor.setNotificationUri(getContentResolver(), filterUri);
        loadMatches(cursor);

	}

	private void registerMatchesObserver() {
		// new Handler() binds to the calling thread's Looper, here the main thread, so onChange
		// and the reload it starts run on the UI thread.
		contentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				// One-shot: a later notify would append the rows to the cards again.
				getContentResolver().unregisterContentObserver(this);
				onMatchesChanged();
			}
		};
		// Passing true also delivers changes for URIs below the base URI, not only the exact
		// match.
		getContentResolver().registerContentObserver(ListBychanceMatchesColumns.contentUri, true, contentObserver);
	}

	/**
	 * The observer has already unregistered itself, so the field is cleared to keep onDestroy from
	 * unregistering it again. Reloading with both flags false means an empty result shows the
	 * no-matches text rather than registering another observer and waiting again.
	 */
	protected void onMatchesChanged() {
		contentObserver = null;
		setLoading(false);
		loadData(false, false);
	}

	@Override
    public void onBackPressed() {
        // hide the loader and close the activity
        setLoading(false);
        // Finishes directly after hiding the loader, without calling the superclass.
        finish();
    }

    private void setLoading(boolean loading) {
        if (loading) {
            loaderTitle.setText(R.string.sam_bychance_loading_title);
            loaderText.setText(R.string.sam_bychance_loading_message);
            loaderLayout.setVisibility(View.VISIBLE);
        } else {
            loaderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Dismisses whatever dialog was last stored in the field, with no null or showing check,
     * unlike onDialogOkClicked.
     */
    public void onOkGotItClicked(View view) {
        dialog.dismiss();
    }

    public void onDialogOkClicked(View view) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only set while waiting for data; unregistering here covers leaving before the provider
        // ever notified.
        if (contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * One cursor row as read by loadMatches; age and lastOnline stay as the provider's strings and
     * are formatted only when a card is bound.
     */
    static final class Match {
        public String name;
        public LatLng location;
        public String age;
        public String photoUrl;
        public String lastOnline;
        public int count;

        public Match(String name, LatLng location, String age, String photoUrl, String lastOnline, int count) {
            this.name = name;
            this.location = location;
            this.age = age;
            this.photoUrl = photoUrl;
            this.lastOnline = lastOnline;
            this.count = count;
        }
    }

    /**
     * An inner (non-static) class, so its click handler can call the activity's startActivity.
     */
    public final class MatchAdapter extends RecyclerView.Adapter<MatchAdapter.MatchViewHolder> {
        List<Match> matches;
        /**
         * Opens ActToFragActivity with FaceFragment arguments built from the match name, which is
         * also used as the title.
         */
        MatchClickHandler clickHandler = new MatchClickHandler() {
            @Override
            void onItemClick(final Match match) {
				startActivity(ActToFragActivity.createIntentWithTitle(getBaseContext(), FaceFragment.byChanceArgs(match.name), match.name));
            }
        };

        public MatchAdapter(List<Match> matches) {
            this.matches = matches;
        }

        @Override
        public int getItemCount() {
            return matches.size();
        }

        @Override
        public void onBindViewHolder(MatchViewHolder matchViewHolder, int i) {
            // Tagging the MapView with the match lets onMapReady and scheduleMapUpdate find the
            // current match; a recycled holder is re-tagged here, so its map moves to the new
            // match.
            final Match match = matches.get(i);
            matchViewHolder.mapView.setTag(R.id.sam_viewtag_bychance_match, match);
            matchViewHolder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickHandler.onItemClick(match);
                }
            });

            matchViewHolder.match = match;

			String name = match.name;
            matchViewHolder.nameView.setText(name);

			String age = match.age;
			// For example, name "Alex" with age "30" shows "Alex, 30"; a null or empty age leaves
			// just the name.
			if (age != null && !age.isEmpty()) {
				matchViewHolder.nameView.append(", " + age);
            }

            int encounterCount = match.count;
            // For example, a count of 1 shows "Crossed paths once" and a count of 3 shows "Crossed
            // paths 3 times"; 0 shows "0 times".
            String count = encounterCount == 1 ? "once" : encounterCount + " times";
            matchViewHolder.countView.setText("Crossed paths " + count);

            // Up to 5 retries 2.5 s apart if the map or tag is not ready yet, about 12.5 s in
            // total.
            matchViewHolder.scheduleMapUpdate(5);

            final String photoUrl = match.photoUrl;
            try {
                // A malformed or null URL is logged and the photo view is cleared, so it does not
                // show a previous match's photo.
                AvatarLoader.displayAvatar(new URL(photoUrl), matchViewHolder.photoView);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                matchViewHolder.photoView.setImageDrawable(null);
            }

            // An unparseable or null lastOnline becomes -1 or -3 from parseTimestamp, and that
            // value is formatted like any other timestamp.
            String lastOnline = MatchViewHolder.formatRelativeTime(MatchViewHolder.parseTimestamp(match.lastOnline));
            matchViewHolder.lastOnlineView.setText(lastOnline);
        }

        @Override
        public MatchViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // attachToRoot is false because the RecyclerView attaches the card itself.
            CardView card = (CardView) LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.sam_bychance_match_cardview, viewGroup, false);
            MatchViewHolder matchViewHolder = new MatchViewHolder(card);

            // A MapView needs its onCreate before getMapAsync; this happens once per holder, so
            // recycled holders keep their map and only get a new tag and location.
            if (matchViewHolder.mapView != null) {
                matchViewHolder.mapView.onCreate(null);
                matchViewHolder.mapView.getMapAsync(matchViewHolder);
                matchViewHolder.mapView.setClickable(false);
            }

            return matchViewHolder;
        }

        public abstract class MatchClickHandler {
            abstract void onItemClick(Match match);
        }

        /**
         * map stays null until onMapReady, and scheduleMapUpdate keeps retrying until then.
         */
        public final class MatchViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback {
            Match match;

            public GoogleMap map;
            public MapView mapView;
            public ImageView photoView;
            public TextView nameView;
            public TextView countView;
            public TextView lastOnlineView;

            public CardView card;

            public MatchViewHolder(CardView card) {
                super(card);

                this.card = card;

                mapView = (MapView) this.card.findViewById(R.id.sam_bychance_match_map);
                photoView = (ImageView) this.card.findViewById(R.id.sam_plist_img_profile);
                nameView = (TextView) this.card.findViewById(R.id.sam_plist_username);
                countView = (TextView) this.card.findViewById(R.id.sam_plist_counter);
                lastOnlineView = (TextView) this.card.findViewById(R.id.sam_plist_last_online);
            }

            /**
             * Tries "yyyy-MM-dd'T'HH:mm:ss" and then the same pattern with a space instead of 'T'.
             * Returns -1 for null input or when both patterns fail, and -3 if parsing returned
             * null. Neither format sets a time zone, so the text is read in the device's default
             * zone.
             */
            static long parseTimestamp(final String time) {
                long time_migliseconds = -1;

                if (null == time) {
                    return time_migliseconds;
                }

                // trying first format
                Date d;
                DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    d = utcFormat.parse(time);
                } catch (ParseException e) {
                    // trying second format
                    utcFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
                    try {
                        d = utcFormat.parse(time);
                    } catch (ParseException f) {
                        return time_migliseconds;
                    }
                }
                time_migliseconds = null == d ? -3 : d.getTime();

                return time_migliseconds;
            }

			/**
			 * Anything under 3 hours old (10,800,000 ms), including future times where the
			 * difference is negative, becomes "Just Now!". Older times go to DateUtils with minute
			 * resolution and abbreviated wording; for example, a time 5 hours ago falls through to
			 * that relative string.
			 */
			static String formatRelativeTime(long timestamp) {
				long now = new Date().getTime();
				if (3 * 60 * 60 * 1000 > now - timestamp) {
					return "Just Now!";
				}

				CharSequence relative = DateUtils.getRelativeTimeSpanString(timestamp, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);

				return relative.toString();
			}

            @Override
            public void onMapReady(GoogleMap googleMap) {
                // BitmapDescriptorFactory needs the Maps SDK initialized, so initialization comes
                // before the shared marker icon is created.
                MapsInitializer.initialize(getApplicationContext());
                if (markerIcon == null) {
                    markerIcon = BitmapDescriptorFactory.fromResource(R.mipmap.ic_bychance_logo);
                }

                this.map = googleMap;
                // Top padding equal to the card header height moves the map's visible center below
                // the header, so the pin is not hidden under it.
                map.setPadding(0, (int) getResources().getDimension(R.dimen.bychance_card_header_height),0,0);
                // The map can be ready before onBindViewHolder has tagged this view; in that case
                // the retry loop picks up the match later.
                final Match match = (Match) mapView.getTag(R.id.sam_viewtag_bychance_match);
                if (match != null) {
                    showMatchLocation(this.map, match.location);
                } else {
                    scheduleMapUpdate(5);
                }

                // An empty listener, so a tap on the map triggers nothing here.
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                    }
                });
            }

            /**
             * Shows the location as soon as both the tagged match and the map exist; otherwise it
             * re-posts itself every 2500 ms with one fewer try. Starting from 5, it checks at 0,
             * 2.5, 5, 7.5, 10 and 12.5 s and then stops.
             */
            final void scheduleMapUpdate(final int tries) {
                final Match match = (Match) mapView.getTag(R.id.sam_viewtag_bychance_match);
                if (match != null && this.map != null) {
                    showMatchLocation(this.map, match.location);
                } else if (tries > 0) {
                    Handler h = new Handler();
                    h.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    scheduleMapUpdate(tries - 1);
                                }
                            }
                            , 2500
                    );
                }
            }

            /**
             * Hides the map, then after 100 ms moves the camera to the location at zoom 13. It
             * clears markers left from an earlier match, adds the shared icon, and shows the map
             * again once it reports loaded. Weak references let the map and location be collected
             * if they go away before the delayed runnable runs.
             */
            private void showMatchLocation(GoogleMap map, LatLng location) {
                // Hide map while updating content
                final WeakReference<GoogleMap> mapref = new WeakReference<GoogleMap>(map);
                final WeakReference<LatLng> locref = new WeakReference<LatLng>(location);
                setMapHidden(true);

                // Run in separate runnable with slight delay, to allow the map to be hidden first
                Handler h = new Handler();
                h.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                GoogleMap map = mapref.get();
                                LatLng location = locref.get();

                                if (map != null && location != null) {
                                    // push map to correct marker
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 13));
                                    // remove all markers
                                    map.clear();
                                    // add marker
                                    MarkerOptions markerOptions = new MarkerOptions();
                                    markerOptions.position(location);
                                    markerOptions.icon(markerIcon);
                                    map.addMarker(markerOptions);
                                    // set correct map rendering
                                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                                    // register loaded callback to show the map again
                                    map.setOnMapLoadedCallback(null);
                                    map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                        @Override
                                        public void onMapLoaded() {
                                            setMapHidden(false);
                                        }
                                    });
                                }
                            }
                        }, 100
                );
            }

            /**
             * INVISIBLE keeps the map's space in the layout, so the card does not change size
             * while the map is hidden.
             */
            private void setMapHidden(boolean hidden) {
                if (hidden) {
                    mapView.setVisibility(View.INVISIBLE);
                } else {
                    mapView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
