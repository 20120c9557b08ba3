/*
 * Shows one user's profile: either the signed-in user's own, or another member's named by extras,
 * saved state or a VIEW link's "uid" parameter. On resume it reads the profile and its photos from
 * the content provider in cache-only mode. If either is missing, it registers one-shot content
 * observers and counts the outstanding steps in pendingLoads; once all have fired, it queries
 * again without the cache flag and then binds the views. pendingLoads, profileName and
 * hideLocation survive recreation through the saved-state bundle, so a restarted screen keeps
 * waiting. Photo uploads go through a command URI with their own observer, and a photo picked
 * while paused is kept until onPostResume. Menu items and clicks start editing, messaging, winks,
 * blocking, hot-listing, reporting and map location, most of them only when online.
 */
package com.bravario.android.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.data.model.PhotoMetadata;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.provider.ProviderQuery;
import com.bravario.android.data.provider.QueryService;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.fragments.dialog.AlertDialogFragment;
import com.bravario.android.fragments.dialog.PhotoChooserDialogFragment;
import com.bravario.android.fragments.dialog.ProgressDialogFragment;
import com.bravario.android.images.PhotoLoadListener;
import com.bravario.android.profile.MetadataViewFactory;
import com.bravario.android.profile.MetadataViewFactory.LayoutResult;
import com.bravario.android.profile.ProfileStore;
import com.bravario.android.util.AppHelper;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.ImageHelper;
import com.bravario.android.util.ImageHelper.ImageInfo;
import com.bravario.android.util.MessageSender;

import java.io.IOException;
import java.net.URL;

/**
 * Receives the callbacks of the alert, photo chooser and progress dialogs it shows.
 */
public class ProfileActivity extends BaseActivity
        implements
        AlertDialogFragment.AlertDialogListener,
        PhotoChooserDialogFragment.photoReceiver,
        ProgressDialogFragment.FragmentDialogListener {
    private static final String LOG_TAG = "SAM" + ProfileActivity.class.getSimpleName();

    /**
     * Shared by every photo shown through loadPhoto; built once from the application's default
     * option builder.
     */
    protected static final DisplayImageOptions displayOptions = SAMApplication.createImageOptionsBuilder().build();

    protected ViewGroup profileContainer;
    private TextView nameView;


    /**
     * When true, the photos URI is not observed during a load and the own-profile edit menu is not
     * inflated.
     */
    protected boolean readOnly = false;
    /**
     * Kept from onCreateOptionsMenu so bindProfile can hide it once the profile's coordinates are
     * known; it stays null until the menu is created, and for one's own profile.
     */
    protected MenuItem locateMenuItem;

    /**
     * Each load observer unregisters itself on its first change; uploadPrimaryPhoto reuses the
     * photosObserver field for the upload observer.
     */
    protected ContentObserver profileObserver;
    protected ContentObserver photosObserver;

    protected Uri profileUri;
    protected Uri photosUri;
    protected String loggedInUser;
    protected String profileName;
    /**
     * True from the upload insert until the upload URI reports a change; while true, onPause
     * leaves photosObserver registered and onPostResume shows the progress dialog again.
     */
    protected boolean uploadingPhoto = false;
    /**
     * Tracks whether the activity is paused right now; wasPaused is set on the first pause and not
     * cleared in this class, so onPostResume's check applies on every later resume.
     */
    protected boolean isPaused = false;
    protected boolean isOwnProfile = false;
    protected boolean hasProfile = false;
    /**
     * Number of observer notifications still awaited before the uncached reload; saved as
     * "waitingOn" so a recreated activity resumes waiting.
     */
    protected int pendingLoads = 0;
    protected boolean hideLocation = false;
    /**
     * Photo picked while paused; uploaded and cleared in onPostResume.
     */
    protected ImageInfo pendingThumbnail;

    protected Profile profile;
    protected PhotoMetadata[] photos;
    protected boolean wasPaused = false;

    protected ImageLoader imageLoader;
    protected PhotoLoadListener imageListener;

    @Override
    public void onCreate(Bundle savedState) {
        // Set before super.onCreate runs, so the flag is already in place while the base class
        // creates itself.
        finishIfNotLoggedIn = true;
        loggedInUser = DataHub.getCurrentUsername();

        // Intent extras are applied first and saved state second, so after recreation the saved
        // values win; each call is ignored unless its bundle contains "profileName".
        restoreState(getIntent().getExtras());
        restoreState(savedState);
        // Resolved before the views exist; a true result can also mean the activity is already
        // finishing because nobody is signed in.
        hasProfile = resolveProfileName();

        super.onCreate(savedState);

        initViews();

        imageLoader = ImageLoader.getInstance();
    }

    protected void restoreState(Bundle savedState) {
        // All three values are read only when the name key exists, so a bundle without it leaves
        // the defaults of 0 waits and location shown.
        if (null != savedState && savedState.containsKey("profileName")) {
            profileName = savedState.getString("profileName");
            pendingLoads = savedState.getInt("waitingOn", 0);
            hideLocation = savedState.getBoolean("hideLocation", false);
        }
    }

    protected void initViews() {
        setContentView(R.layout.sam__profile_activity);
        profileContainer = (ViewGroup) findViewById(R.id.sam_profile_container);
    }

    @Override
    public void onResume() {
        super.onResume();

        isPaused = false;
        // Without a profile name nothing is loaded and the screen stays empty.
        if (hasProfile) {
            resolveUris();
            try {
                loadProfile();
            }
            catch (IllegalArgumentException e) {
                AppLog.logDebug(LOG_TAG, "Profile name: " + profileName, null);
                AppLog.logDebug(LOG_TAG, "URIs: " + (profileUri == null ? "null" : profileUri) + ", " + (photosUri == null ? "null" : photosUri), null);

                AppLog.logError(LOG_TAG, "Failed to re-listen for profile load!", e);
                Toast.makeText(ProfileActivity.this, R.string.sam_profile_error_profile_load_error, Toast.LENGTH_SHORT).show();
                finish();
            }

        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Finish a photo upload that was picked or started while paused
        if (wasPaused && (pendingThumbnail != null || uploadingPhoto)) {
            // A thumbnail stored by onPhotoResult is uploaded now; otherwise an upload is still
            // running, and its progress dialog, removed in onPause, is shown again as
            // non-cancelable.
            if (pendingThumbnail != null) {
                uploadPendingThumbnail(pendingThumbnail);
                pendingThumbnail = null;
            }
            else {
                showProgress(R.string.sam_profile_upload_start, true , false );
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any progress dialog is removed before state is saved; onPostResume or loadProfile shows
        // it again if it is still needed.
        showProgress(0, false, true);
        wasPaused = true;
        isPaused = true;
        // A fresh profile observer is created by loadProfile on resume when pendingLoads is still
        // above zero.
        if (null != profileObserver) {
            getContentResolver().unregisterContentObserver(profileObserver);
        }
        // Kept during an upload so its completion is still seen in the background; onDestroy
        // unregisters it at the latest.
        if (null != photosObserver && !uploadingPhoto) {
            getContentResolver().unregisterContentObserver(photosObserver);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != photosObserver) {
            getContentResolver().unregisterContentObserver(photosObserver);
        }
    }


    protected boolean resolveProfileName() {
        // A name is only looked up here when neither the extras nor the saved state supplied one.
        if (TextUtils.isEmpty(profileName)) {
            Intent intent = getIntent();
            // A VIEW link passes the profile to show in its "uid" parameter
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                String data = intent.getData().getQueryParameter("uid");
                // Blank or whitespace-only values are ignored.
                if (data != null && data.trim().length() > 0) {
                    profileName = data;
                }
            }
            
            // Returning true marks hasProfile even though finish() has already been called.
            if (TextUtils.isEmpty(loggedInUser)) {
                Toast.makeText(ProfileActivity.this, R.string.sam_signin_required, Toast.LENGTH_SHORT).show();
                finish();
                return true; 
            }
        }
        
        if (!TextUtils.isEmpty(profileName)) {
            
            // The comparison is exact, so a name differing only in case counts as another user's
            // profile.
            if (profileName.equals(loggedInUser)) {
                isOwnProfile = true;
            }
            return true;
        }
        return false;
    }

    protected void resolveUris() {
        // Each URI is built once and then kept; both are the URIs the load observers watch.
        if (profileUri == null) {
            profileUri = ProviderQuery.buildMessagesUri(loggedInUser, profileName, false, true, false);
        }
        if (photosUri == null) {
            photosUri = SamContract.ProfilePhotosColumns.buildUsernameUri(profileName);
        }


    }

    protected void loadProfile() {
        // A count above zero comes from saved state, so the wait resumes with that many steps
        // instead of reading the cache again.
        if (pendingLoads > 0) {
            waitForProfileLoad(pendingLoads);
            showProgress(R.string.sam_loading_message, true , true );
        }
        else {
            loadProfileCursor(true );
        }
    }

    protected final boolean reloadProfile() {
        return loadProfileCursor(true );
    }

    /**
     * Returns true only when both cursors were obtained and the profile cursor has a row.
     * cacheOnly true is the first pass, which waits on failure; false is the reload after the
     * observers fire, which just reports failure to its caller.
     */
    protected boolean loadProfileCursor(boolean cacheOnly) {
        Cursor profileCursor;
        Cursor photosCursor;
        boolean success = true;

        // resolveUris does nothing once the URIs exist; the profile query builds its own URI so
        // the cacheOnly flag reaches the provider, while profileUri stays the uncached form that
        // is observed.
        resolveUris();
        profileCursor = getContentResolver().query(
                ProviderQuery.buildMessagesUri(loggedInUser, profileName, cacheOnly, true, false),
                null, null, null, null);

        resolveUris();
        photosCursor = getContentResolver().query(photosUri, null, null, null, null);

        if (profileCursor == null) {
            success = false;
        }
        if (success) {
            success = profileCursor.moveToFirst();
        }
        if (!success || photosCursor == null) {
            if (cacheOnly) {
                if (null != profileCursor) {
                    profileCursor.close();
                }
                if (null != photosCursor) {
                    photosCursor.close();
                }
                // Two steps when neither cursor came back, otherwise one; for example, an empty
                // profile cursor with a valid photos cursor waits for a single change.
                waitForProfileLoad(profileCursor == null && photosCursor == null ? 2 : 1);
                showProgress(R.string.sam_loading_message, true , true );
            }
            return false;
            
        }
        else {
            bindProfile(profileCursor, photosCursor);
            profileCursor.close();
            photosCursor.close();

            // Record the view when looking at someone else's profile
            if (!loggedInUser.equals(profileName)) {
                // Viewing another member's profile is recorded by inserting that name into the
                // profile-view command URI.
                ContentValues values = new ContentValues();
                values.put("profileName", profileName);
                getContentResolver().insert(SamContract.CommandUris.profileViewUri, values);
            }
            return true;

        }
    }

    /**
     * Public so the layout listener can call it once the view has a size. Without a full photo URL
     * a placeholder is chosen by gender: 2 selects the female image and any other value the male
     * one.
     */
    public final void loadPhoto(ImageLoader loader, ImageView targetView, Profile profile) {
        URL photoUrl = profile.getFullPhoto();
        if (photoUrl != null) {
            loader.displayImage(photoUrl.toString(), targetView, displayOptions, imageListener);
        }
        else {
            if (profile.getGender() == 2) {
                targetView.setImageResource(R.drawable.sam_profile_female);
            }
            else {
                targetView.setImageResource(R.drawable.sam_profile_male);
            }
        }
    }

    final protected void waitForProfileLoad(int loadStepCount) {
        // Each Handler binds to the calling thread, here the UI thread, so onChange may touch
        // views.
        profileObserver = new ContentObserver(new Handler()) {
            @Override
            public final void onChange(boolean selfChange) {
                // Unregistering on the first change makes each observer count exactly one step,
                // however many notifications follow.
                getContentResolver().unregisterContentObserver(this);
                onLoadStepDone();
            }
        };

        if (! readOnly) {
            photosObserver = new ContentObserver(new Handler()) {
                @Override
                public final void onChange(boolean selfChange) {
                    getContentResolver().unregisterContentObserver(this);
                    onLoadStepDone();
                }
            };
        }
        // Assigned before registration, so the first notification decrements the new count.
        pendingLoads = loadStepCount;
        getContentResolver().registerContentObserver(profileUri, true, profileObserver);
        if (! readOnly) {
            getContentResolver().registerContentObserver(photosUri, true, photosObserver);
        }
    }

    protected void onLoadStepDone() {
        // Each fired observer counts down by one: with 2 steps the first change leaves 1, and the
        // second reaches 0 and triggers the uncached query.
        pendingLoads--;
        if (pendingLoads == 0) {
            showProgress(0, false, true);
            // Cleared so onPause has nothing to unregister; the observer has already unregistered
            // itself.
            profileObserver = null;
            if (!loadProfileCursor(false)) {
                // Code 1 is the load-error dialog, whose OK or cancel closes the screen.
                showErrorDialog(1);
            }
        }
    }

    protected void bindProfile(Cursor profileCursor, Cursor photosCursor) {
        // The cursor is moved to its first row here, so callers need not position it.
        if (profileCursor == null || !profileCursor.moveToFirst()) {
            return;
        }
        profile = ProfileStore.profileFromCursor(profileCursor);
        photos = PhotoMetadata.fromCursor(photosCursor, true);
        if (locateMenuItem != null) {
            // Coordinates of exactly 0,0 count as no location.
            if (hideLocation ||
                    (profile.getLat() == 0 && profile.getLon() == 0)) {
                locateMenuItem.setVisible(false);
            }
        }

        ImageLoader loader = imageLoader;
        Profile shownProfile = profile;

        // Header views are looked up from the root view rather than from profileContainer, whose
        // children are replaced further down.
        ViewGroup root = (ViewGroup) profileContainer.getRootView();

        nameView = root.findViewById(R.id.sam_profile_name);

        // Marquee scrolling only runs on a single-line, selected TextView, so all three settings
        // are needed for a long name to scroll.
        nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        nameView.setSingleLine(true);
        nameView.setSelected(true);

        TextView ageView = root.findViewById(R.id.sam_profile_text_age);
        ImageView profileImg = root.findViewById(R.id.sam_profile_img_profile);
        TextView cityView = root.findViewById(R.id.sam_profile_text_city);
        TextView lastLogin = root.findViewById(R.id.sam_profile_text_last_login_time);
        TextView numPhotos = root.findViewById(R.id.sam_profile_text_photo_count);
        TextView photoLabel = root.findViewById(R.id.sam_profile_text_profile_photos);
        // With a profile name, the displayed name becomes the username read from the cursor;
        // otherwise the invalid-profile dialog (code 0) opens, but binding goes on.
        if (hasProfile) {
            profileName = shownProfile.getUsername();
            nameView.setText(profileName);

        }

        else {
            showErrorDialog(0);
        }

        // The photo can only be loaded once the view has been laid out
        if (profileImg.getHeight() == 0) {
            // The listener removes itself after the first layout pass and then calls loadPhoto.
            profileImg.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ProfilePhotoLayoutListener(this, profileImg, loader, shownProfile));

        }
        else {
            loadPhoto(loader, profileImg, shownProfile);
        }

        // A null photo list counts as 1, and any count of 1 or less hides both the number and its
        // label.
        int photoCount = (null != shownProfile.getPhotos() ? shownProfile.getPhotos().size() : 1);
        numPhotos.setText(Integer.toString(photoCount));

        if (photoCount <= 1) {
            photoLabel.setVisibility(View.GONE);
            numPhotos.setVisibility(View.GONE);
        }

        ageView.setText(Integer.toString(shownProfile.getAge()));

        String location = shownProfile.getLocationForDisplay(false, true);
        // A blank location is set as it is; otherwise it gets a ", " prefix so it follows the age,
        // e.g. "Paris" shows as ", Paris".
        cityView.setText(location.trim().equals("") ? location : ", " + location);

        String lastOnline = shownProfile.getLastOnlineForDisplay(ProfileActivity.this);

        // Empty last-online text hides both its label and its value.
        if (TextUtils.isEmpty(lastOnline)) {
            root.findViewById(R.id.sam_profile_text_last_login).setVisibility(View.GONE);
            lastLogin.setVisibility(View.GONE);
        }
        else {
            lastLogin.setText(lastOnline);
        }

        try {
            // The answers layout is rebuilt on each bind, and old views are removed so a reload
            // does not stack copies; on IllegalStateException only the answers are missing while
            // the header stays bound.
            LayoutResult layoutResult = MetadataViewFactory.createProfileLayout(ProfileActivity.this, false, profile.getProfileData());
            if (profileContainer.getChildCount() > 0) {
                profileContainer.removeAllViews();
            }
            profileContainer.addView(layoutResult.getLayout());
        }
        catch (IllegalStateException e) {
            AppLog.logError(LOG_TAG, "Can't show profile answers", e);
        }

    }

    /**
     * Uploads as the primary photo, named after the signed-in user with an empty caption; running
     * out of memory during the call shows a toast instead of ending the app.
     */
    private void uploadPendingThumbnail(ImageInfo thumb) {
        try {
            uploadPrimaryPhoto(thumb, loggedInUser, "");
        }
        catch (OutOfMemoryError e) {
            Toast.makeText(this, R.string.sam_memory_error, Toast.LENGTH_LONG).show();
        }
    }

    private void uploadPrimaryPhoto(ImageInfo thumb, String fileName, String caption) {
        try {
            ContentValues values = new ContentValues();
            values.put("name", fileName);
            values.put("desc", caption);
            values.put("metadata", ImageHelper.serializeImageInfo(thumb));
            values.put("isPrimary", true);
            // Set before the insert, so an onPause in between keeps photosObserver registered.
            uploadingPhoto = true;
            getContentResolver().insert(SamContract.CommandUris.uploadPhotoUri, values);
            // Replaces any load observer held in this field and watches the upload command URI; on
            // its first change it clears the flag, hides progress and reloads unless paused.
            photosObserver = new ContentObserver(new Handler()) {
                @Override
                public final void onChange(boolean selfChange) {
                    getContentResolver().unregisterContentObserver(this);
                    uploadingPhoto = false;
                    hideProgress();
                    // While paused no reload happens here; the next onResume loads the profile
                    // anyway.
                    if (!isPaused) {
                        reloadProfile();
                    }

                }
            };
            getContentResolver().registerContentObserver(SamContract.CommandUris.uploadPhotoUri, true, photosObserver);

            try {
                // Non-cancelable, so the upload cannot be dismissed; if the dialog cannot be
                // shown, the failure is only logged and the upload still goes on.
                showProgress(R.string.sam_profile_upload_start, true , false );
            }
            catch (IllegalStateException e) {
                AppLog.logError(LOG_TAG, "Misbehaving device? Can't show dialog!", e);
            }
        }
        catch (IOException e) {
            AppLog.logError(LOG_TAG, "Can't serialize thumbnail!", e);
            ((SAMApplication) getApplication()).getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Android:Error")
                    .setAction("Failed to Serialize Thumbnail")
                    .setLabel(Session.getInstance().isPremium() ? "Premium" : "Free User")
                    .build());
        }
    }


    private void showPhotoChooser(boolean show) {
        FragmentManager fm = getSupportFragmentManager();
        if (show) {
            // commitAllowingStateLoss lets the chooser open or close even after state has been
            // saved, at the cost of that change not being restored.
            DialogFragment imageUpload = PhotoChooserDialogFragment.newInstance(this);
            fm.beginTransaction()
                    .add(imageUpload, "imageChoice")
                    .commitAllowingStateLoss();
        }
        else {
            Fragment prevFrag = fm.findFragmentByTag("imageChoice");
            if (prevFrag != null) {
                fm.beginTransaction().remove(prevFrag).commitAllowingStateLoss();
            }

        }
    }


    protected final void hideProgress() {
        showProgress(0, false, true);
    }

    protected final void showProgress(int textId, boolean show, boolean cancelable) {
        showProgressDialog("progress", textId, show, cancelable);
    }

    /**
     * Does nothing once the activity is finishing. Showing first removes any dialog with the same
     * tag, so only one exists; hiding removes it by tag.
     */
    protected final void showProgressDialog(String tag, int textId, boolean show, boolean cancelable) {
        FragmentManager fm = getSupportFragmentManager();

        if (!isFinishing() ) {
            if (show) {
                Fragment prevFrag = fm.findFragmentByTag(tag);
                if (prevFrag != null) {
                    fm.beginTransaction().remove(prevFrag).commitAllowingStateLoss();
                }


                DialogFragment newFragment = ProgressDialogFragment.newInstance(profileName, getString(textId), cancelable);
                try {
                    newFragment.show(fm, tag);
                }
                catch (IllegalStateException e) {
                    fm.beginTransaction().remove(newFragment).commitAllowingStateLoss();
                    newFragment = ProgressDialogFragment.newInstance(profileName, getString(textId), cancelable);
                    newFragment.show(fm, tag);
                }

            }
            else {
                Fragment prevFrag = fm.findFragmentByTag(tag);
                if (prevFrag != null) {
                    fm.beginTransaction().remove(prevFrag).commitAllowingStateLoss();
                }

            }
        }
    }
    /**
     * Codes 0, 1 and 2 pick the invalid-profile, load-error and save-error texts; any other code
     * shows nothing.
     */
    protected void showErrorDialog(int code) {
        DialogFragment error = null;
        switch (code) {
            case 0:
                error = AlertDialogFragment.Companion.newInstance(
                        ProfileActivity.this, R.string.sam__profile_error_invalid_profile_title,
                        R.string.sam__profile_error_invalid_profile_message, R.string.sam__profile_error_invalid_profile_ok,
                        0, true );
                break;
            case 1:
                error = AlertDialogFragment.Companion.newInstance(
                        ProfileActivity.this, R.string.sam_profile_error_profile_load_title,
                        R.string.sam_profile_error_profile_load_error, R.string.sam_profile_error_profile_load_ok,
                        0, true );

                break;
            case 2:
                error = AlertDialogFragment.Companion.newInstance(
                        ProfileActivity.this, R.string.sam_edit_profile_error_saving_title,
                        R.string.sam_edit_profile_error_saving_message, R.string.sam_edit_profile_error_saving_ok,
                        0, true );

                break;
        }

        if (null != error) {
            error.show(getSupportFragmentManager(), "errorDialog");
        }
    }


    @Override
    public void onPositiveClick(String tag) {
        finish();
    }

    @Override
    public void onNegativeClick(String tag) {
    }

    @Override
    public void onCancelled(String tag) {
        finish();
    }


    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Keys match those read in restoreState; "waitingOn" carries pendingLoads so a recreated
        // screen resumes waiting.
        savedState.putString("profileName", profileName);
        savedState.putInt("waitingOn", pendingLoads);
        savedState.putBoolean("hideLocation", hideLocation);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // One's own editable profile gets the edit menu and another user's profile gets the action
        // menu; one's own read-only profile gets no menu.
        if (isOwnProfile && ! readOnly) {
            inflater.inflate(R.menu.sam_profile_edit, menu);
            return true;
        } else if (!isOwnProfile) {
            inflater.inflate(R.menu.sam_profile_view_action_bar, menu);
            // Kept so bindProfile can hide it later; if the profile is not loaded yet, only
            // hideLocation decides here.
            locateMenuItem = menu.findItem(R.id.sam_profile_menu_locate);
            if (hideLocation || (profile != null &&
                    profile.getLat() == 0 && profile.getLon() == 0)) {
            	locateMenuItem.setVisible(false);
            } 
            return true;
        }
        else
            return false;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base result is ignored; each case below sets the return value itself.
        super.onOptionsItemSelected(item);
        // Edit, add photo, block, hot list and wink need a connection; report, message and locate
        // start their activities regardless.
        switch (item.getItemId()) {
            case R.id.sam_profile_action_edit:
                if (QueryService.isOnline(this)) {
                    Intent editIntent = new Intent(this, EditProfileActivity.class);
                    // Editing always targets the signed-in user.
                    editIntent.putExtra("profileName", loggedInUser);
                    startActivity(editIntent);
                }
                else {
                    Toast.makeText(this, R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.sam_profile_menu_add_photo:
                if (QueryService.isOnline(this)) {
                    showPhotoChooser(true);

                }
                else {
                    Toast.makeText(this, R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.sam_profile_menu_block:
                if (QueryService.isOnline(this)) {
                    Toast.makeText(ProfileActivity.this, R.string.sam_profile_adding_block, Toast.LENGTH_SHORT).show();
                    ProviderQuery.insertTarget(this, SamContract.ListBlockedColumns.contentUri, profileName);
                }
                else {
                    Toast.makeText(this, R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.sam_profile_menu_hotlist:
                if (QueryService.isOnline(this)) {
                    Toast.makeText(ProfileActivity.this, R.string.sam_profile_adding_hot, Toast.LENGTH_SHORT).show();
                    ProviderQuery.insertTarget(this, SamContract.ListHotColumns.contentUri, profileName);
                    AppHelper.refreshSession(this);
                }
                else {
                    Toast.makeText(this, R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.sam_profile_menu_report:
                Intent reportIntent = new Intent(this, ReportComposeActivity.class);
                reportIntent.putExtra("reportUser", profileName);
                reportIntent.putExtra("reportType", "pr");
                startActivity(reportIntent);
                // Report and locate return false after starting their activity, as does any
                // unknown item.
                return false;
            case R.id.sam_profile_menu_send_message:
                Intent conversationIntent = new Intent(this, ConversationActivity.class);
                conversationIntent.putExtra("interlocutor", profileName);
                conversationIntent.putExtra("fromNotif", true);
                startActivity(conversationIntent);
                return true;


            case R.id.sam_profile_menu_send_wink:
                if (QueryService.isOnline(this)) {
                    MessageSender.sendWink(this, this, profileName);

                }
                else {
                    Toast.makeText(this, R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.sam_profile_menu_locate:
                Intent locateIntent = new Intent(this, SamActivity.class);
                locateIntent.putExtra("mode", 2);
                // Reads the loaded profile's location, so this item relies on bindProfile having
                // run.
                locateIntent.putExtra("targetCoords", profile.getLocation());
                locateIntent.putExtra("targetName", profileName);
                startActivity(locateIntent);
                return false;
            default:
                return false;
        }

    }
    @Override
    public final void onPhotoResult(ImageInfo thumb) {
        showPhotoChooser(false);
        if (thumb != null) {
            // A photo picked while paused is held until onPostResume; a null result does nothing.
            if (isPaused) {
                pendingThumbnail = thumb;
            }
            else {
                uploadPendingThumbnail(thumb);
            }

        }
    }

    public void onPhotoClicked(View view) {
        // The gallery opens when the full photo is a real image or there is at least one photo
        // record; a placeholder with no photos does nothing.
        boolean isAvatar = PhotoMetadata.isBlankOrPlaceholder(profile.getFullPhoto());
        if (!isAvatar || photos.length > 0) {
            Intent launchGallery = new Intent(this, ImageGalleryActivity.class);
            launchGallery.putExtra("profileName", profileName);
            startActivity(launchGallery);
        }
    }

    /**
     * Filled only on API levels above 22, just before the permission request.
     */
    private String[] permissions;

    public void showImagePicker(View view) {
        // From API 23 on, camera and storage access are runtime permissions, so the chooser opens
        // only from proceedAfterPermission once they are granted.
        if (Build.VERSION.SDK_INT > 22) {
            permissions = new String[]{
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
            };
            needMarshMallowPermission(ProfileActivity.this, permissions);
        } else {
            if (QueryService.isOnline(this)) {
                showPhotoChooser(true);

            }
            else {
                Toast.makeText(this, R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void openEditProfile(View view) {
        if (QueryService.isOnline(this)) {
            Intent editIntent = new Intent(this, EditProfileActivity.class);
            editIntent.putExtra("profileName", loggedInUser);
            startActivity(editIntent);
        }
        else {
            Toast.makeText(this, R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void proceedAfterPermission(boolean permissionGranted) {
        // A denial leaves the chooser closed; a grant still needs a connection before the chooser
        // opens.
        super.proceedAfterPermission(permissionGranted);
        if (permissionGranted) {
            if (QueryService.isOnline(this)) {
                showPhotoChooser(true);

            }
            else {
                Toast.makeText(this, R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
