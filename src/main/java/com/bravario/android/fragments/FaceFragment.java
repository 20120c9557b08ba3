/*
 * Shows one member's profile in full and lets the user act on it: like, dislike, wink, message,
 * open the photo gallery, hotlist, block, report, locate and, for by-chance matches, view a map.
 * The static factories build the arguments that set the profile name and which buttons appear.
 * onCreate reads those arguments, onCreateView wires the views, and onResume queries the profile
 * row through the content resolver. When no row exists yet, a one-shot content observer waits for
 * the data, and reloadProfile then binds it or shows an error as a dialog or an inline message.
 * Like and dislike each register a one-shot observer on their list URI, which switches the like
 * button once the provider reports a change.
 */
package com.bravario.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.activity.ActToFragActivity;
import com.bravario.android.activity.CarouselSubscriptionActivity;
import com.bravario.android.activity.ConversationActivity;
import com.bravario.android.activity.EditProfileActivity;
import com.bravario.android.activity.ImageGalleryActivity;
import com.bravario.android.activity.ReportComposeActivity;
import com.bravario.android.activity.SamActivity;
import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.data.model.PhotoMetadata;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.model.UserLike;
import com.bravario.android.data.provider.ProviderQuery;
import com.bravario.android.data.provider.QueryService;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.fragments.dialog.AlertDialogFragment;
import com.bravario.android.fragments.dialog.DeleteAccountDialogFragment;
import com.bravario.android.component.RoundedDrawable;
import com.bravario.android.profile.MetadataViewFactory;
import com.bravario.android.profile.ProfileStore;
import com.bravario.android.util.AppHelper;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.GpsUtil;
import com.bravario.android.util.MessageSender;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.Duration;
import com.yuyakaido.android.cardstackview.RewindAnimationSetting;

import java.net.URL;

/**
 * Displays a single face in full detail.
 */

public class FaceFragment extends Fragment implements OnMapReadyCallback, FragInfo,
        AlertDialogFragment.AlertDialogListener {

    /**
     * Image options shared by every instance and used by loadPhoto for the full-size photo.
     */
    protected static final DisplayImageOptions displayOptions =
            SAMApplication.createImageOptionsBuilder().build();
    private static final String TAG = "SAM" + FaceFragment.class.getSimpleName();


    /**
     * Kept so likeWithNotify and dislike can cancel the previous "not loaded" toast before showing
     * a new one, so repeated taps do not stack toasts.
     */
    Toast toast;
    /**
     * The hint or upgrade dialog built by showLikeHintDialog; its button listeners dismiss it
     * through this field.
     */
    private Dialog dialog;
    /**
     * Set only when like or likeWithNotify runs; showLikeHintDialog saves the like-hint flag only
     * while this is non-null.
     */
    private SharedPreferences preferences;

    /**
     * Card stack owner used by the rewind button; it must be assigned before onCreateView runs,
     * because the button is made visible and wired only if this is non-null at that moment.
     */
    public FacesViewLikeDislikeFragment cardFragment = null;

    /**
     * Map view used only for by-chance profiles; the fragment forwards lifecycle calls to it only
     * when fromByChance is set.
     */
    public MapView mapView ;

    /**
     * Assigned in onMapReady; showMapWithRetry waits until both this and location are non-null.
     */
    public GoogleMap googleMap ;
    /**
     * Coordinates from the first by-chance match row for this name; it stays null when no row is
     * found, and the map is then never moved.
     */
    public LatLng location;


    /**
     * Makes the profile-view command and the analytics event in onPhotoClicked fire at most once
     * per fragment instance.
     */
    protected boolean profileViewed = false;
    protected boolean isOwnProfile = false;
    protected boolean hasProfileName = false;

    // transient status flags
    protected boolean menuVisible = false;
    /**
     * Set at the end of onCreateView and read only by the log line in setMenuVisibility.
     */
    protected boolean created = false;
    /**
     * While true, loadProfile still queries and closes its cursor but does not bind any views.
     */
    protected boolean paused = false;

    // views
    protected LinearLayout photoSection, profileContainer;
    /**
     * Shows the number of photos; it is hidden when the profile has one photo or none.
     */
    protected Button photoCountButton;
    protected ImageView likeButton;

    protected ImageView dislikeButton;
    protected ImageView photoView;
    protected TextView nameText, cityText, lastLoginText;
    /**
     * Shows at most one of three states (mutual like, you liked, likes you), chosen in
     * bindProfileViews.
     */
    protected RelativeLayout mutualLikesBar;
    protected ImageView mutualLikesIcon;
    protected TextView mutualLikesText;

    // data
    protected String username, profileName;
    /**
     * Passed to GpsUtil.kmToMiles, so the value is in kilometres. It is -1 when the arguments
     * carry no distance, which hides the distance line; any value above -1, including 0, is shown.
     */
    protected double distance;
    /**
     * These initial values are replaced in onCreate, where a missing argument defaults to false.
     */
    protected boolean fromSearch = true, fromMingleRoom = true, hideLocateAction = false;
    protected Profile profile;
    protected Context appContext;
    /**
     * Non-null only while the fragment waits for the first profile row; onResume skips loading
     * while it is set, and reloadProfile clears it.
     */
    protected ContentObserver profileObserver;

    /**
     * Built lazily and cached by getProfileUri; registerProfileObserver reads this field directly,
     * so getProfileUri must run first.
     */
    protected Uri profileUri;

    protected ImageLoader imageLoader;
    protected View rootView;
    /**
     * Host activity captured in onAttach; the upgrade button opens the subscription screen only
     * when this is set.
     */
    Activity activity;
    /**
     * Turns on the by-chance coordinate lookup, the map setup and the forwarding of map lifecycle
     * calls.
     */
    protected boolean fromByChance=false;

    /**
     * Cursor from the latest loadProfile call, kept in a field so onDestroyView can close it.
     */
    Cursor cursor = null;

    /**
     * Arguments for a profile opened from the mingle room: both flags are true, so the like and
     * dislike buttons are both visible.
     */
    public static Bundle mingleRoomArgs(final String profileName) {
        Bundle args = new Bundle();
        args.putString("profileName", profileName);
        args.putBoolean("fromMingleRoom", true);
        args.putBoolean("fromSearch", true);
        return args;
    }

    /**
     * Search arguments: with fromMingleRoom false the dislike button becomes INVISIBLE, while the
     * like button stays visible.
     */
    public static Bundle searchArgs(final String profileName) {
        Bundle args = new Bundle();
        args.putString("profileName", profileName);
        args.putBoolean("fromMingleRoom", false);
        args.putBoolean("fromSearch", true);
        return args;
    }

    /**
     * Starts from mingleRoomArgs and adds fromByChance, which enables the location lookup and the
     * map; the repeated puts leave the other two flags at the values they already had.
     */
    public static Bundle byChanceArgs(final String profileName) {
        Bundle args = mingleRoomArgs(profileName);
        args.putBoolean("fromByChance", true);
        args.putBoolean("fromMingleRoom", true);
        args.putBoolean("fromSearch", true);
        return args;
    }

    /**
     * The only place arguments are attached; onCreate needs them to be non-null, so instances
     * should come from here rather than from the bare constructor.
     */
    public static FaceFragment newInstance(final Bundle args) {
        final FaceFragment fragment = new FaceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mingle-room arguments plus a distance, which adds a distance line below the city text.
     */
    public static FaceFragment newInstanceWithDistance(final String profileName,
                                                       final double distance) {

        Bundle args = FaceFragment.mingleRoomArgs(profileName);
        args.putDouble("distance", distance);
        args.putBoolean("fromMingleRoom", true);
        args.putBoolean("fromSearch", true);
        return FaceFragment.newInstance(args);
    }

    /**
     * Produces the same three arguments as mingleRoomArgs and no distance, so distance reads as -1
     * in onCreate.
     */
    public static FaceFragment newInstanceFromMingle(final String profileName) {

        Bundle args = new Bundle();
        args.putString("profileName", profileName);
        args.putBoolean("fromMingleRoom", true);
        args.putBoolean("fromSearch", true);
        return FaceFragment.newInstance(args);
    }

    /**
     * Public no-argument constructor, which the fragment framework needs in order to recreate the
     * fragment; the arguments are restored with it.
     */
    public FaceFragment() {
        super();
    }

    /**
     * Stores the context as activity only when it is an Activity; otherwise activity stays null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            if ( context instanceof Activity ){
                activity = (Activity) context;
            }
        } catch (ClassCastException e) {
            throw new IllegalStateException("Activity must implement " + DeleteAccountDialogFragment.DeleteAccountListener.class + "!");
        }
    }


    /**
     * Copies the arguments into fields. getArguments must return non-null, or the first getString
     * call throws. A missing boolean defaults to false and a missing distance defaults to -1.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context outlives the activity and is used for the content resolver and
        // resources in later callbacks.
        appContext = getActivity().getApplication();
        username = Session.getInstance().getUsername();
        Bundle args = getArguments();
        profileName = args.getString("profileName");
        distance = args.getDouble("distance", -1);
        fromSearch = args.getBoolean("fromSearch", false);
        fromMingleRoom = args.getBoolean("fromMingleRoom", false);
        hideLocateAction = args.getBoolean("hideLocateAction", false);
        fromByChance = args.getBoolean("fromByChance", false);
    }

    /**
     * Cached copy of the like-hint preference, read again from preferences each time like or
     * likeWithNotify runs.
     */
    private boolean likeHintShown = false;

    /**
     * Inflates the layout, caches the views and wires the click handlers. For by-chance profiles
     * it also looks up the coordinates and starts the map. When the arguments give no name, it
     * takes the name from a deep link, then sets like and dislike visibility from the entry flags.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.sam__face_fragment,
                container, false);
        this.rootView = rootView;
        profileContainer = (LinearLayout) rootView.findViewById(
                R.id.sam_profile_container);
        photoSection = (LinearLayout) rootView.findViewById(
                R.id.profile_photo_parallaxing_section);
        nameText = (TextView) rootView.findViewById(
                R.id.sam_profile_text_age);
        photoView = (ImageView) rootView.findViewById(
                R.id.sam_profile_img_profile);
        cityText = (TextView) rootView.findViewById(
                R.id.sam_profile_text_city);
        lastLoginText = (TextView) rootView.findViewById(
                R.id.sam_profile_text_last_login_time);
        photoCountButton = (Button) rootView.findViewById(
                R.id.sam_profile_button_photo_count);

        likeButton = (ImageView) rootView.findViewById(R.id.sam_profile_like);
        dislikeButton = (ImageView) rootView.findViewById(R.id.sam_profile_dislike);

        ((ImageView) rootView.findViewById(R.id.sam_profile_send_wink))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        FaceFragment.this.wink();
                    }
                });

        ((ImageView) rootView.findViewById(R.id.sam_profile_send_message))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        FaceFragment.this.sendMessage();
                    }
                });

        ImageView rewindButton = (ImageView) rootView.findViewById(R.id.sam_profile_rewind);


        // Rewind exists only when a card stack owner was set beforehand; otherwise the button
        // keeps its layout visibility and has no listener.
        if(cardFragment != null) {
            rewindButton.setVisibility(View.VISIBLE);
            rewindButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FaceFragment.this.onRewindClicked(view);
                }
            });
        }

        ((ImageView) rootView.findViewById(R.id.sam_profile_more))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        FaceFragment.this.onMoreClicked(view);
                    }
                });


        mutualLikesBar = (RelativeLayout) rootView.findViewById(R.id.sam_mutual_likes_bar);
        mutualLikesIcon = (ImageView) rootView.findViewById(R.id.sam_mutual_likes_icon);
        mutualLikesText = (TextView) rootView.findViewById(R.id.sam_mutual_likes_text);

        mapView = (MapView) rootView.findViewById(R.id.sam_bychance_profile_map);
        if(fromByChance){
            // Looks up this name in the by-chance match list; only the first row's lat and lon
            // columns are used, and getColumnIndexOrThrow throws if either column is absent.
            String selection = "name LIKE ?";
            String[] selectionArgs = {profileName};
            Cursor cursor = getActivity().getContentResolver().
                    query(SamContract.ListBychanceMatchesColumns.contentUri,
                            null, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    Double latitude = cursor.getDouble(
                            cursor.getColumnIndexOrThrow("lat"));
                    Double longitude = cursor.getDouble(
                            cursor.getColumnIndexOrThrow("lon"));
                    location = new LatLng(latitude, longitude);
                }
                cursor.close();
            }
            // MapView needs onCreate before getMapAsync; the null bundle means there is no saved
            // map state, and onMapReady calls back into this fragment.
            if (mapView != null) {
                mapView.onCreate(null);
                mapView.getMapAsync(this);
            }
            // Polling also starts here, because the location may already be known while the map is
            // still null; onMapReady starts a second poll of its own.
            showMapWithRetry(5);
        }

        imageLoader = ImageLoader.getInstance();

        // if we're not passed a profile name, maybe we're deep-launched?
        if (TextUtils.isEmpty(profileName)) {
            // Reads the host activity's intent: for ACTION_VIEW, the uid query parameter of its
            // data URI becomes the profile name when it is not blank. Such an intent must carry
            // data, or getQueryParameter is called on null.
            final Intent intent = getActivity().getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                final String uid = intent.getData().getQueryParameter("uid");
                if (uid != null && uid.trim().length() > 0) {
                    profileName = uid;
                }
            }
        }

        // isOwnProfile is set only on an exact, case-sensitive match with the session username.
        if (!TextUtils.isEmpty(profileName)) {
            hasProfileName = true;
            if (profileName.equals(username)) {
                isOwnProfile = true;
            }
        } else {
            hasProfileName = false;
        }

        created = true;
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                FaceFragment.this.onPhotoClicked(view);
            }
        });
        photoCountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                FaceFragment.this.onPhotoClicked(view);
            }
        });


        // Shows the raw name right away; bindProfileViews does not change nameText later.
        nameText.setText(profileName);
        // The distance line can appear before the profile loads; bindProfileViews later replaces
        // this text with age and location and appends the same distance line.
        if (distance > -1) {
            cityText.setText(
                    inflater.getContext().getResources().getString(
                            R.string.sam_profile_distance, distance,
                            GpsUtil.kmToMiles(distance)));
        }


        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                FaceFragment.this.like();
            }
        });
        // Like is shown only with fromSearch, and GONE removes it from the layout.
        likeButton.setVisibility(fromSearch ? View.VISIBLE : View.GONE);


        dislikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                FaceFragment.this.sendDislike();
            }
        });
        // INVISIBLE rather than GONE keeps the dislike button's space, so the other buttons do not
        // shift.
        dislikeButton.setVisibility(fromMingleRoom ? View.VISIBLE : View.INVISIBLE);

        return rootView;
    }

    @Override
    public void onResume() {
        // Each resume reloads the profile unless an observer is still waiting, so changes made on
        // other screens show up on return. Only a null name leads to the invalid-profile error; an
        // empty name goes on to loadProfile.
        super.onResume();
        paused = false;
        if (fromByChance && mapView != null) {
            mapView.onResume();
        }
        if (profileName != null) {
            if (profileObserver == null) {
                loadProfile(true);
            }
        } else {
            showError(PROFILE_ERROR_INVALID_PROFILE);
        }
    }

    @Override
    public void onPause() {
        // Drops the bitmap from the photo view while paused; the reload in onResume puts the photo
        // back through loadPhoto.
        super.onPause();
        paused = true;
        if (fromByChance && mapView != null) {
            mapView.onPause();
        }
        photoView.setImageBitmap(null);
    }


    /*
    Listeners
     */
    public void onPhotoClicked(final View view) {
        // Needs a loaded profile; otherwise it only shows a toast.
        if (profile == null) {
            Toast.makeText(getContext(), "Can't click photo - profile not loaded",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Skips the user's own profile. The first click on another member's profile inserts a
        // profile-view command row and sends one analytics event, labelled Premium or Free User
        // from the session.
        if (!username.equals(profileName) && !profileViewed) {
            profileViewed = true;
            ContentValues content = new ContentValues();
            content.put("profileName", profileName);
            appContext.getContentResolver().insert(
                    SamContract.CommandUris.profileViewUri, content);

            // analytics
            ((SAMApplication) getActivity().getApplication()).getTracker()
                    .send(new HitBuilders.EventBuilder()
                            .setCategory("Android:User Action")
                            .setAction("Profile View")
                            .setLabel(Session.getInstance().isPremium() ? "Premium"
                                    : "Free User")
                            .build()
            );

        }

        // The gallery opens unless the full photo is blank or a placeholder and the photo list is
        // null or empty. For example, a placeholder with 2 listed photos still opens the gallery,
        // while a placeholder with an empty list does nothing.
        if (PhotoMetadata.isBlankOrPlaceholder(profile.getFullPhoto())
                && !(profile.getPhotos() != null && profile.getPhotos().size() > 0)) {
            // don't show gallery for placeholder
        } else {
            Intent intent = new Intent(getActivity(), ImageGalleryActivity.class);
            intent.putExtra("profileName", profileName);
            startActivity(intent);
        }
    }

    /**
     * Error codes for showError; each one selects its strings in showErrorDialog and in
     * showErrorMessage.
     */
    private static final int PROFILE_ERROR_INVALID_PROFILE = 0;
    private static final int PROFILE_ERROR_LOAD = 1;

    /**
     * Switches the loading overlay and the spinner together and clears any error text, so an
     * earlier message does not stay once loading starts or ends.
     */
    private void setLoading(final boolean loading) {
        final View loadingView = rootView.findViewById(R.id.sam_face_loading);
        final View loadingAnim = rootView.findViewById(R.id.sam_face_loading_anim);
        final TextView message = (TextView) rootView.findViewById(R.id.sam_face_message);

        message.setText(null);
        loadingAnim.setVisibility(loading ? View.VISIBLE : View.GONE);
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void showError(final int errorType) {
        boolean isFullScreen = false;
        // Inside ActToFragActivity the fragment fills the screen, so errors use a dialog whose OK
        // or cancel finishes the activity; elsewhere the message appears over the avatar area.
        if (getActivity() != null && getActivity() instanceof ActToFragActivity ) {
            isFullScreen = true;
        }
        if (isFullScreen) {
            showErrorDialog(errorType);
        } else {
            // set error message on top of avatar view
            showErrorMessage(errorType);
        }
    }

    private void showErrorDialog(final int errorType) {
        AlertDialogFragment dialog = null;
        switch (errorType) {
            case PROFILE_ERROR_INVALID_PROFILE:
                dialog = AlertDialogFragment.Companion.newInstance(getActivity(),
                        R.string.sam__profile_error_invalid_profile_title,
                        R.string.sam__profile_error_invalid_profile_message,
                        R.string.sam__profile_error_invalid_profile_ok, 0, true);
                break;
            case PROFILE_ERROR_LOAD:
                dialog = AlertDialogFragment.Companion.newInstance(getActivity(),
                        R.string.sam_profile_error_profile_load_title,
                        R.string.sam_profile_error_profile_load_error,
                        R.string.sam_profile_error_profile_load_ok, 0, true);
                break;
        }

        // Not shown while the activity is finishing; the listener routes the dialog's button and
        // cancel callbacks back to this fragment.
        if (dialog != null && !getActivity().isFinishing()) {
            dialog.setListener(this);
            dialog.show(getActivity().getSupportFragmentManager(), "errorDialog");
        }
    }

    private void showErrorMessage(final int errorType) {
        int resource = 0;

        switch (errorType) {
            case PROFILE_ERROR_INVALID_PROFILE:
                resource = R.string.sam__profile_error_invalid_profile_message;
                break;
            case PROFILE_ERROR_LOAD:
                resource = R.string.sam_profile_error_profile_load_error;
                break;
        }

        // Reuses the loading overlay with the spinner hidden and the message set; an unknown code
        // leaves resource at 0 and changes nothing.
        if (resource != 0) {
            final View loadingView = rootView.findViewById(R.id.sam_face_loading);
            final View loadingAnim = rootView.findViewById(R.id.sam_face_loading_anim);
            final TextView message = (TextView) rootView.findViewById(R.id.sam_face_message);

            loadingAnim.setVisibility(View.GONE);
            message.setText(resource);
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /*
 Start Loadable boilerplate
  */
    private boolean loadProfile(final boolean initial) {
        // Returns whether a row was found. If found, it binds the row unless paused. If nothing is
        // found on the initial call, it registers an observer and shows the loading overlay when a
        // profile URI exists. If nothing is found on a reload, it only closes the cursor, and
        // reloadProfile reports the error. Each branch closes the cursor it received.
        boolean loaded = false;
        cursor = queryProfile(initial);
        if (cursor != null && cursor.moveToFirst()) {
            loaded = true;
        }

        if (loaded) {
            if (!paused) { bindProfile(cursor); }
            cursor.close();
        } else if (initial) {
            // clean up
            if (cursor != null) {
                cursor.close();
            }

            // This call also builds and caches profileUri, which registerProfileObserver reads
            // next.
            if (getProfileUri() != null) {
                registerProfileObserver();
                setLoading(true);
            }
        } else if (cursor != null) {
            cursor.close();
        }

        return loaded;
    }

    private Cursor queryProfile(final boolean initial) {
        Cursor cursor = null;
        // The query URI uses the caller's initial flag, while the observed profileUri is always
        // built with false; nothing is queried when no profile URI can be built.
        if (getProfileUri() != null) {
            cursor = appContext.getContentResolver()
                    .query(
                            ProviderQuery.buildMessagesUri(username, profileName, initial, true, false),
                            null, null, null, null);
        }
        return cursor;
    }

    private void registerProfileObserver() {
        final ContentResolver resolver = appContext.getContentResolver();
        // new Handler() binds to the calling thread's looper, so onChange runs on the thread that
        // called onResume. The observer is one-shot: it unregisters itself before reloading, so
        // later changes trigger no further reloads.
        profileObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(final boolean selfChange) {
                resolver.unregisterContentObserver(this);
                reloadProfile();
            }
        };
        // notifyForDescendants is true, so a change to any URI below the profile URI also triggers
        // the observer.
        resolver.registerContentObserver(profileUri, true, profileObserver);
    }

    public final String getProfileName() {
        return profileName;
    }

    protected final void reloadProfile() {
        // Hides the loading overlay and clears the observer so a later onResume can load again,
        // then queries once more; if there is still no row, it shows the load error.
        setLoading(false);
        profileObserver = null;
        if (!loadProfile(false)) {
            showError(PROFILE_ERROR_LOAD);
        }
    }
    /*
    End Loadable boilerplate
     */

    @Override
    public void onDestroyView() {
        // Undoes what the view phase set up: the map lifecycle, any profile observer still
        // pending, and the last cursor, which is then set to null so it is not closed twice.
        super.onDestroyView();

        if (fromByChance && mapView != null) {
            mapView.onDestroy();
        }

        ContentResolver resolver = appContext.getContentResolver();

        if (profileObserver != null) {
            AppLog.logInfo("jordan ****", " ******onDestroyView unregisterContentObserver profile ");
            resolver.unregisterContentObserver(profileObserver);
            profileObserver = null;
        }
        if (cursor != null) {
            cursor.close();
            AppLog.logInfo("jordan ****", " ******onDestroyView cursor  closed " + cursor.isClosed());
            cursor = null;
        }
    }

    @Override
    public void setMenuVisibility(final boolean menuVisible) {
        // Records the visibility and logs it together with the created and profileViewed state.
        super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;
        AppLog.logVerbose(TAG, "setMenuVisibility for " + profileName + ": "
                + (menuVisible ? "vis" : "not vis")
                + (created ? ", created" : ", not created")
                + (profileViewed ? ", did notify" : ", not yet notified"));
    }

    private void bindProfile(Cursor cursor) {

        // Moves to the first row again even though loadProfile already did, because this method
        // also accepts cursors from other callers.
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }

        profile = ProfileStore.profileFromCursor(cursor);
        // profileName is replaced by the username stored in the row, so every later action uses
        // that value.
        profileName = profile.getUsername();
        bindProfileViews();

        try {
            // The answers layout is rebuilt on every bind; removing the old children first keeps
            // repeated resumes from stacking copies. If building the layout fails, the error is
            // only logged and the rest of the profile stays on screen.
            MetadataViewFactory.LayoutResult result = MetadataViewFactory.createProfileLayout(getActivity(), false, profile.getProfileData());

            // Remove if there's anything already in the container
            if (profileContainer.getChildCount() > 0)
                profileContainer.removeAllViews();

            // Adding the views to the container

            profileContainer.addView(result.getLayout());
        } catch (IllegalStateException e) {
            AppLog.logError(TAG, "Can't show profile answers", e);
        }
    }

    /**
     * Fills the photo, photo count, age and location, last-online time, like icon and mutual-like
     * bar from the bound profile and from the like state DataHub returns for this name.
     */
    private void bindProfileViews() {
        Resources res = appContext.getResources();

        UserLike like = DataHub.getUserLike(profileName);

        setLoading(false);
        // A height of 0 means the view has not been laid out yet, so the photo load waits for the
        // first layout pass; the listener removes itself so it runs only once.
        if (photoView.getHeight() == 0) {
            photoView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            photoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            loadPhoto(profile);
                        }
                    });
        } else {
            loadPhoto(profile);
        }

        // For example, 1 photo hides the button and 4 photos show "4". getPhotos must return
        // non-null here.
        int photoCount = profile.getPhotos().size();
        String countText = Integer.toString(photoCount);
        photoCountButton.setText(countText);
        if (photoCount <= 1) {
            photoCountButton.setVisibility(View.GONE);
        } else {
            photoCountButton.setVisibility(View.VISIBLE);
        }

        String cityText = profile.getLocationForDisplay(false, true);
        // Replaces earlier text with "age, location". With a distance of 12, a second line is
        // added, formatted from 12 and GpsUtil.kmToMiles(12).
        this.cityText.setText(Integer.toString(profile.getAge()) + ", " + cityText);
        if (distance > -1) {
            this.cityText.setText(this.cityText.getText() + "\n"
                    + res.getString(R.string.sam_profile_distance,
                    distance, GpsUtil.kmToMiles(distance)));
        }
        String lastOnlineForDisplay = profile.getLastOnlineForDisplay(appContext);
        // An empty last-online string hides both the label and the value.
        if (TextUtils.isEmpty(lastOnlineForDisplay)) {
            rootView.findViewById(R.id.sam_profile_text_last_login).setVisibility(View.GONE);
            lastLoginText.setVisibility(View.GONE);
        } else {
            lastLoginText.setText(lastOnlineForDisplay);
        }

        // The icon reflects only youLike; a mutual like also shows the liked icon, because mutual
        // is checked separately below.
        if (like.youLike) {
            likeButton.setImageResource(R.drawable.btn_liked);
        } else {
            likeButton.setImageResource(R.drawable.br_like);
        }

        // Priority order is mutual like, then you liked, then likes you, and the bar stays hidden
        // when none apply. For example, with youLike and likesYou true but mutualLike false, the
        // bar shows "you liked".
        mutualLikesBar.setVisibility(View.GONE);
        if (like.mutualLike) {
            mutualLikesIcon.setImageResource(R.drawable.icon_mutuallike);
            mutualLikesText.setText(res.getString(R.string.like_like_each_other, profileName));
            mutualLikesBar.setVisibility(View.VISIBLE);
        } else if (like.youLike) {
            mutualLikesIcon.setImageResource(R.drawable.icon_like);
            mutualLikesText.setText(res.getString(R.string.like_you_liked, profileName));
            mutualLikesBar.setVisibility(View.VISIBLE);
        } else  if (like.likesYou) {
            mutualLikesIcon.setImageResource(R.drawable.icon_like);
            mutualLikesText.setText(res.getString(R.string.like_likes_you, profileName));
            mutualLikesBar.setVisibility(View.VISIBLE);
        }
    }

    public final void loadPhoto(final Profile profile) {
        // An existing RoundedDrawable is kept as it is. Otherwise the full photo URL loads
        // asynchronously through ImageLoader with the shared options; with no URL, FEMALE gets the
        // female placeholder and any other gender gets the male one.
        if (photoView.getDrawable() instanceof RoundedDrawable) {
            // Do not replace round icons with a rect bitmap
            return;
        }
        URL url = profile.getFullPhoto();
        if (url != null) {
            imageLoader.displayImage(url.toString(), photoView, displayOptions, null);
        } else if (profile.getGender() == Profile.FEMALE) {
            photoView.setImageResource(R.drawable.sam_profile_female);
        } else {
            photoView.setImageResource(R.drawable.sam_profile_male);
        }
    }

    private Uri getProfileUri() {
        // Built once with the initial flag false and cached, so later changes to profileName (as
        // in bindProfile) do not alter it.
        if (profileUri == null) {
            profileUri = ProviderQuery.buildMessagesUri(username, profileName, false, true, false);
        }
        return profileUri;
    }

    protected final void like() {
        // Inside SamActivity it only broadcasts with the swipe flag and returns, skipping the
        // hint, the profile check and the send.
        if (getActivity() instanceof SamActivity ){
            DataHub.broadcastWithFlag("com.bravario.ADD_LIKE", "profileName", profileName, "com.bravario.isFragmentSwipe");
            return;
        }

        preferences = getActivity().getSharedPreferences("is_like_shown_pref", 0);
        likeHintShown = preferences.getBoolean("is_like_shown_key", false);
        // The hint dialog is shown, and saved as shown, even when the profile check below then
        // stops the like.
        if (!likeHintShown) {
            showLikeHintDialog(R.layout.dialog_like_first_time_upgrade_account_info);
        }

        if (profile == null) {
            Toast.makeText(getContext(), "Can't like user - profile not loaded",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Sends only when online: it registers the observer, sends the like with the avatar URL,
        // broadcasts without a flag and adds the name to the like list.
        if (QueryService.isOnline(appContext)){
            // One-shot observer: the first change under the like list URI switches the button to
            // the liked state, after the observer has unregistered itself.
            ContentObserver req =  new ContentObserver(new Handler()) {
                @Override
                public void onChange(final boolean selfChange) {
                    FaceFragment.this.appContext.getContentResolver().unregisterContentObserver(this);
                    FaceFragment.this.showLikedState();
                }
            };
            appContext.getContentResolver().registerContentObserver(SamContract.ListLikeColumns.contentUri, true,req);

            // getPhotoAvatar must return non-null here, or toString throws.
            String imageUri = profile.getPhotoAvatar().toString();
            DataHub.sendLike(profileName, imageUri);

            //Broadcast profile being liked
            DataHub.broadcastStringExtra("com.bravario.ADD_LIKE", "profileName", profileName);
            ProviderQuery.insertTarget(appContext, SamContract.ListLikeColumns.contentUri, profileName);
        } else {
            Toast.makeText(appContext, R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
        }
    }


    public final void likeWithNotify() {
        // Same send path as like(), but the profile check runs before the hint, a single toast is
        // reused, and no broadcast is sent.
        if (profile == null) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(getContext(), "Can't like user - profile not loaded",
                    Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        preferences = getActivity().getSharedPreferences("is_like_shown_pref", 0);
        likeHintShown = preferences.getBoolean("is_like_shown_key", false);
        if (!likeHintShown) {
            showLikeHintDialog(R.layout.dialog_like_first_time_upgrade_account_info);
        }

        if (QueryService.isOnline(appContext)){
            ContentObserver req =  new ContentObserver(new Handler()) {
                @Override
                public void onChange(final boolean selfChange) {
                    FaceFragment.this.appContext.getContentResolver().unregisterContentObserver(this);
                    FaceFragment.this.showLikedState();
                }
            };
            appContext.getContentResolver().registerContentObserver(SamContract.ListLikeColumns.contentUri, true,req);

            String imageUri = profile.getPhotoAvatar().toString();
            DataHub.sendLike(profileName, imageUri);

            ProviderQuery.insertTarget(appContext, SamContract.ListLikeColumns.contentUri, profileName);
        } else {
            Toast.makeText(appContext, R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
        }
    }

    protected final void showLikedState() {
        // After a confirmed like, the button becomes an unlike: a tap sends a dislike and resets
        // the icon at once, without waiting for the provider.
        likeButton.setImageResource(R.drawable.btn_liked);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                FaceFragment.this.sendDislike();
                likeButton.setImageResource(R.drawable.br_like);
            }
        });
    }

    /**
     * Broadcasts the dislike; inside SamActivity the card stack swipes the card and sends it,
     * elsewhere it is sent here, as like() does.
     */
    protected final void sendDislike() {
        DataHub.broadcastWithFlag("com.bravario.ADD_DISLIKE", "profileName", profileName, "com.bravario.isFragmentSwipe");
        if (!(getActivity() instanceof SamActivity)) {
            dislike();
        }
    }

    public final void dislike() {
        // Mirrors like's send path on the dislike list; its observer turns the button back into a
        // like button through showLikeState.
        if (profile == null) {
             if (toast != null) {
                 toast.cancel();
             }
            toast = Toast.makeText(getContext(), "Can't dislike user - profile not loaded",
                    Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        if (QueryService.isOnline(appContext)){
            ContentObserver req =  new ContentObserver(new Handler()) {
                @Override
                public void onChange(final boolean selfChange) {
                    FaceFragment.this.appContext.getContentResolver().unregisterContentObserver(this);
                    FaceFragment.this.showLikeState();
                }
            };
            appContext.getContentResolver().registerContentObserver(SamContract.ListDislikeColumns.contentUri, true,req);

            String imageUri = profile.getPhotoAvatar().toString();
            DataHub.sendDislike(profileName, imageUri);

            ProviderQuery.insertTarget(appContext, SamContract.ListDislikeColumns.contentUri, profileName);
        } else {
            Toast.makeText(appContext, R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
        }
    }

    protected final void showLikeState() {
        // Restores the like icon and the handler, so a tap calls like() again.
        likeButton.setImageResource(R.drawable.br_like);
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                FaceFragment.this.like();
            }
        });
    }


    protected final void wink() {
            sendWink();
    }

    protected final void sendWink() {
        // Needs a loaded profile and a connection; MessageSender carries out the wink.
        if (profile == null) {
            Toast.makeText(getContext(), "Can't wink - profile not loaded",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (QueryService.isOnline(appContext)){
            MessageSender.sendWink(appContext, getActivity(), profileName);
        } else {
            Toast.makeText(appContext, R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
        }
    }

    protected final void sendMessage() {
        if (profile == null) {
            Toast.makeText(getContext(), "Can't send message - profile not loaded",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Opens the conversation, with fromNotif set, only when MessageSender allows this pair to
        // message; otherwise it shows the message upgrade dialog.
        if( MessageSender.canMessage( username, profileName, appContext)) {
            Intent replyIntent = new Intent(getActivity(), ConversationActivity.class);
            replyIntent.putExtra("interlocutor", profileName);
            replyIntent.putExtra("fromNotif", true);
            startActivity(replyIntent);
        }else{
            showLikeHintDialog(R.layout.dialog_message_upgrade_account_info);
        }
    }
    //Dialog
    private void showLikeHintDialog(int dialogLayoutID) {
        // Saves the like-hint flag first whenever preferences has been loaded, whichever layout is
        // shown, so a later like will not show the hint again.
        if (preferences != null) {
            likeHintShown = true;
            preferences.edit().putBoolean("is_like_shown_key", likeHintShown).apply();
        }

        // Builds a full-width dialog with no title from the given layout, then wires buttons by
        // layout: OK for the like hint, upgrade and not-now for the message dialog.
        dialog = new Dialog(getActivity(), R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(dialogLayoutID);

        if (dialogLayoutID == R.layout.dialog_like_first_time_upgrade_account_info) {
            Button ok_got_it_button = (Button) dialog.findViewById(
                    R.id.sam_dialog_like_ok_got_it);
            ok_got_it_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

        } else if (dialogLayoutID == R.layout.dialog_message_upgrade_account_info) {
            Button upgrade_active_button = (Button) dialog.findViewById(
                    R.id.sam__dialog_msg_plus_benefit);
            upgrade_active_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Ignores taps within 1000 ms of the last accepted one. For example, if a tap
                    // at 5000 is accepted, one at 5600 is dropped (600 < 1000) and one at 6100
                    // passes (1100). lastUpgradeClick starts at 0, so the first tap passes once
                    // the time since boot exceeds one second.
                    long lastClickTime = SystemClock.elapsedRealtime();

                    if ((lastClickTime - lastUpgradeClick) < 1000) {
                        // Discard too fast clicks
                        return;
                    }

                    lastUpgradeClick = lastClickTime;

                    // The subscription screen opens only if onAttach captured an Activity;
                    // otherwise the dialog stays open.
                    if (activity != null) {
                        dialog.dismiss();
                        startActivity(new Intent(activity, CarouselSubscriptionActivity.class));
                    }
                }
            });

            TextView not_now_button = (TextView) dialog.findViewById(
                    R.id.sam_dialog_msg_not_now);
            not_now_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
    }


    /**
     * elapsedRealtime value of the last accepted upgrade tap, shared by every upgrade dialog this
     * fragment shows.
     */
    private long lastUpgradeClick = 0;


    protected void onRewindClicked(View view) {
        // Sets the card stack's rewind animation to come from the bottom with normal duration and
        // deceleration, then scrolls back one position from the top card. For example, top
        // position 3 scrolls to 2.
        if(cardFragment != null) {
            RewindAnimationSetting.Builder settingBuilder =
                    new RewindAnimationSetting.Builder();
            settingBuilder.setDirection(Direction.Bottom);
            settingBuilder.setDuration(Duration.Normal.duration);
            settingBuilder.setInterpolator(new DecelerateInterpolator());
            RewindAnimationSetting setting = settingBuilder.build();
            cardFragment.layoutManager.setRewindAnimationSetting(setting);

            CardStackView cardStackView = cardFragment.cardStackView;
            if (cardStackView.getLayoutManager() instanceof CardStackLayoutManager) {
                CardStackLayoutManager layoutManager = (CardStackLayoutManager) cardStackView.getLayoutManager();
                // step back to the previous card
                cardStackView.smoothScrollToPosition(layoutManager.getTopPosition() - 1);
            }
        }
    }

    protected void onMoreClicked(View view) {
        // Inflates the profile action bar menu into a popup anchored on the tapped view and always
        // hides the compose group.
        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();
        inflater.inflate(R.menu.sam_profile_view_action_bar, menu);
        menu.findItem(R.id.sam_profile_menu_group_compose).setVisible(false);

        // the caller may ask to hide the locate action
        if (hideLocateAction) {
            menu.findItem(R.id.sam_profile_menu_locate).setVisible(false);
        } else if (profile != null) {
            // we also don't bother if the other person didn't send a location
            if (profile.getLat() == 0D && profile.getLon() == 0D) {
                menu.findItem(R.id.sam_profile_menu_locate).setVisible(false);
            }
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.sam_profile_menu_send_message:
                        // Unlike sendMessage, this opens the conversation without the
                        // loaded-profile or canMessage checks.
                        Intent replyIntent = new Intent(getActivity(), ConversationActivity.class);
                        replyIntent.putExtra("interlocutor", profileName);
                        replyIntent.putExtra("fromNotif", true);
                        startActivity(replyIntent);
                        return true;
                    case R.id.sam_profile_menu_send_wink:
                        sendWink();
                        return true;
                    case R.id.sam_profile_menu_locate: {
                        if (profile == null) {
                            Toast.makeText(getContext(), "Can't locate - profile not loaded",
                                    Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        // Opens SamActivity in mode 2 with the target coordinates and name.
                        Intent intent = new Intent(getActivity(), SamActivity.class);
                        intent.putExtra("mode", 2);
                        intent.putExtra("targetCoords", profile.getLocation());
                        intent.putExtra("targetName", profileName);
                        startActivity(intent);
                        break;
                    }
                    case R.id.sam_profile_menu_hotlist:
                        // When online, it adds the name to the hotlist and refreshes the session;
                        // offline, it only shows a toast.
                        if (QueryService.isOnline(getActivity())) {
                            Toast.makeText(getActivity(), R.string.sam_profile_adding_hot, Toast.LENGTH_SHORT).show();
                            ProviderQuery.insertTarget(getActivity(), SamContract.ListHotColumns.contentUri, profileName);
                            AppHelper.refreshSession(getActivity());
                        } else {
                            Toast.makeText(getActivity(), R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    case R.id.sam_profile_menu_block:
                        if (QueryService.isOnline(getActivity())) {
                            Toast.makeText(getActivity(), R.string.sam_profile_adding_block, Toast.LENGTH_SHORT).show();
                            ProviderQuery.insertTarget(getActivity(), SamContract.ListBlockedColumns.contentUri, profileName);
                        } else {
                            Toast.makeText(getActivity(), R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    case R.id.sam_profile_action_edit:
                        if (QueryService.isOnline(getActivity())) {
                            Intent intent = new Intent(getActivity(), EditProfileActivity.class);
                            // Edit opens the editor for the signed-in user's own profile, not the
                            // one being viewed.
                            intent.putExtra("profileName", username);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity(), R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    case R.id.sam_profile_menu_report: {
                        // Passes the viewed name as reportUser with the report type "pr".
                        Intent intent = new Intent(getActivity(), ReportComposeActivity.class);
                        intent.putExtra("reportUser", profileName);
                        intent.putExtra("reportType", "pr");
                        startActivity(intent);
                        break;
                    }
                    default:
                        return false;
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * No action is taken on the negative button.
     */
    @Override
    public final void onNegativeClick(final String tag) {

    }

    /**
     * Positive and cancel both close the host activity, because after a profile error there is
     * nothing to show.
     */
    @Override
    public final void onPositiveClick(final String tag) {
        getActivity().finish();
    }


    @Override
    public final void onCancelled(final String tag) {
        getActivity().finish();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Initializes the Maps SDK, stores the map and starts its own polling, because the
        // location lookup may not have finished yet.
        MapsInitializer.initialize(getActivity().getApplicationContext());
        googleMap = map;
        showMapWithRetry(5);
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
            }
        });
    }



    private void showMapWithRetry(int retries) {
        // Polls every 2500 ms on the calling thread's looper until both the location and the map
        // are set, at most `retries` more times: with 5, the last try comes 12.5 s after the first
        // call. After the last retry it stops without any message.
        LatLng loc = this.location;
        if (loc != null && this.googleMap != null) {
            GoogleMap googleMap = this.googleMap;
            moveMapTo(googleMap,loc);
            // Zero height with weight 0.5 makes the map share the parent's remaining height, which
            // requires the parent to be a LinearLayout.
            mapView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0.5f));
            return;
        } if (retries > 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showMapWithRetry(retries - 1);
                }
            }, 2500);
            return;
        }

    }


    private static void moveMapTo(GoogleMap googleMap, LatLng loc) {
        // Centres the camera on the location at zoom level 13 and uses the normal map type.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 13));
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }




}
