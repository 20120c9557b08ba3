/*
 * Runs sign-up as a two-step form built on the profile editor: step 0 (or -1 when the form is
 * prefilled from Facebook sign-in extras) collects account and profile fields, and step 1 shows
 * the answers section before a final update. A save inserts ContentValues into the profiles
 * content URI only once the profile has coordinates and the metadata query returns a cursor. When
 * either is missing, the save is deferred through a location finder or a ContentObserver and
 * resumed from their callbacks. Locations from the finder or from last-known fixes are
 * reverse-geocoded in onLocationReceived, and onNamedLocationsResolved fills the region labels and
 * runs any save flagged by saveAfterLocation. Each insert or update is checked through FetchState
 * in onLoadStepDone, which advances the step, hands username and password back to the caller, or
 * shows an error dialog; the shared flags step, saveAfterLocation, waitingForLocation and
 * facebookDataPending decide which path each callback takes.
 */
package com.bravario.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.HitBuilders;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.data.model.FacebookMetaData;
import com.bravario.android.data.model.NamedLocation;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.provider.FetchState;
import com.bravario.android.data.provider.QueryService;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.fragments.dialog.AlertDialogFragment;
import com.bravario.android.profile.GeocodeLocationConverter;
import com.bravario.android.profile.MetadataViewFactory;
import com.bravario.android.profile.ProfileStore;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.CaseInsensitiveList;
import com.bravario.android.util.GpsUtil;
import com.bravario.android.util.GpsUtil.LocationFinder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Registration screen, built on the profile editor.
 */
public class RegistrationActivity extends EditProfileActivity
{
    protected static final String TAG = "SAM" + RegistrationActivity.class.getSimpleName();

    /**
     * Current step: -1 for a Facebook-prefilled form (set in fillFromIntent), 0 for the plain
     * form, 1 for the answers section. updateStepVisibility shows -1 with the step 0 layout, but
     * onNextStep and onLoadStepDone still branch on -1.
     */
    protected int step = 0;
    /**
     * Set by requestLocation(false); while true, onNamedLocationsResolved inserts the profile once
     * a location is resolved. It is cleared after that insert and by the finder's failure
     * callback.
     */
    protected boolean saveAfterLocation = false;
    /**
     * True while the location-wait progress dialog is shown; the location callbacks test it to
     * decide whether to raise the "locationWait" dialog call and error dialogs, and then clear it.
     */
    protected boolean waitingForLocation = false;
    /**
     * Chooses what the metadata observer does once metadata is present: true fills the form from
     * the launching Intent, false inserts the profile. It is set in onPostResume for Facebook
     * logins and cleared in onNextStep before an insert is deferred.
     */
    protected boolean facebookDataPending = false;
    /**
     * Non-null while a location finder is running; the success callback, both onPostResume
     * branches and onDestroy null it, so a null value is what allows a new finder to be started.
     */
    protected LocationFinder locationRequest;
    protected ContentObserver geocodeObserver;
    /**
     * Counts metadata observer notifications across every re-registration and is never reset; the
     * fourth notification ends the activity.
     */
    private int retryCount;

    /**
     * Holds only the most recently registered metadata observer; each instance unregisters itself
     * on its first notification, and onDestroy unregisters whatever is held here.
     */
    private ContentObserver dataObserver;
    /**
     * Cached in onCreate and used for the metadata queries and for registering and unregistering
     * dataObserver.
     */
    private ContentResolver contentResolver = null;
    /**
     * Profile picture from the "picture" Intent extra, passed with the profile into
     * toFacebookRegContentValues; it stays null unless fillFromIntent has run.
     */
    private byte[] pictureBytes;

    ViewGroup registrationContainer;
    ViewGroup editProfileContainer;
    TextView passwordLabel2;
    TextView answersIntroLabel;
    ViewGroup buttonBar;
    Button prevButton;
    Button nextButton;
    TextView titleLabel;
    TextView genderLabel;
    TextView lookingForLabel;
    TextView countryLabel;
    TextView stateLabel;
    TextView cityLabel;
    TextView termsText;
    ScrollView scrollView;

    public RegistrationActivity()
    {
        // Set in the constructor so it holds before any base-class lifecycle code reads it.
        this.contentInflated = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The empty Profile is assigned before super.onCreate so the base editor works on a new
        // profile rather than loading one.
        editedProfile = new Profile();
        super.onCreate(savedInstanceState);
        this.contentResolver = getContentResolver();
        this.finishIfNotLoggedIn = false;

        getSupportActionBar().setTitle(getString(R.string.sam_registration_name));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // A location lookup starts as soon as the screen is created, so a fix may already be
        // present by the time the user presses next.
        this.locationRequest = startLocationRequest();

        ((SAMApplication) getApplication().getApplicationContext()).getTracker()
                .send(new HitBuilders.EventBuilder().setCategory("Android:Registration")
                .setAction("Registration Process Begin").build());
    }

    @Override
    protected final void initViews()
    {
        // The registration layout must be set before super.initViews, so the base class resolves
        // its view IDs inside this layout.
        this.setContentView(R.layout.sam_registration);
        super.initViews();

        registrationContainer = (ViewGroup) findViewById(R.id.sam_registration_container);
        editProfileContainer = (ViewGroup) findViewById(R.id.sam_edit_profile_main_container);
        passwordLabel2 = (TextView) findViewById(R.id.sam_edit_profile_label_password);
        answersIntroLabel = (TextView) findViewById(R.id.sam_edit_profile_label_answers_intro);
        buttonBar = (ViewGroup) findViewById(R.id.sam_registration_button_bar);
        prevButton = (Button) findViewById(R.id.sam_registration_prev);
        nextButton = (Button) findViewById(R.id.sam_registration_next);
        titleLabel = (TextView) findViewById(R.id.sam_title_registration_edit);
        titleLabel.setText(getResources().getString(R.string.sam_registration_name));
        genderLabel = (TextView) findViewById(R.id.sam_edit_gender_txt_view);
        lookingForLabel = (TextView) findViewById(R.id.sam_edit_looking_for_txt_view);
        countryLabel = (TextView) findViewById(R.id.sam_edit_country_txt_view);
        stateLabel = (TextView) findViewById(R.id.sam_edit_state_txt_view);
        cityLabel = (TextView) findViewById(R.id.sam_edit_city_txt_view);
        termsText = (TextView) findViewById(R.id.agree_terms_text);
        scrollView = (ScrollView) findViewById(R.id.sam_edit_profile_parent_scroll);

        // A height of 0 with weight 1 makes the scroll view take the space its LinearLayout parent
        // has left after the other children, such as the button bar.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        scrollView.setLayoutParams(params);

        termsText.setVisibility(View.VISIBLE);
        // This resource text is replaced a few lines below by the literal SpannableString, so the
        // literal is what the user sees.
        termsText.setText(R.string.agree_terms);
        // The span offsets below are hard-coded to this literal: characters 43 to 55 are "Terms of
        // Use" and 94 to 108 are "Privacy Policy". Any change to the wording must move those four
        // offsets with it.
        SpannableString spannableText = new SpannableString("By clicking \"REGISTER\", you agree with our Terms of Use.Learn how we process your data in our Privacy Policy");

        // Opens the terms page in WebActivity, passing a title and a URL as extras.
        ClickableSpan termsClickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                Intent i = new Intent(RegistrationActivity.this, WebActivity.class);
                i.putExtra("title", RegistrationActivity.this.getResources().getString(R.string.sam_home_tos));
                i.putExtra("url", "http://www.app-site.example/ContentPage_id_4.aspx");
                RegistrationActivity.this.startActivity(i);
            }
        };

        // Same as the terms span, but with the privacy title and URL.
        ClickableSpan privacyClickableSpan = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                Intent i = new Intent(RegistrationActivity.this, WebActivity.class);
                i.putExtra("title", RegistrationActivity.this.getResources().getString(R.string.sam_home_privacy));
                i.putExtra("url", "https://www.app-site.example/ContentPage_id_5.aspx");
                RegistrationActivity.this.startActivity(i);
            }
        };

        // End offsets are exclusive, so 43..55 covers exactly the 12 characters of "Terms of Use".
        spannableText.setSpan(termsClickableSpan, 43, 55, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableText.setSpan(privacyClickableSpan, 94, 108, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Colouring uses the same ranges as the clickable spans, so only the linked words show the
        // primary colour.
        spannableText.setSpan(new ForegroundColorSpan(
                ContextCompat.getColor(this, R.color.colorPrimary)), 43, 55, 0);
        spannableText.setSpan(new ForegroundColorSpan(
                ContextCompat.getColor(this, R.color.colorPrimary)), 94, 108, 0);

        termsText.setText(spannableText);
        // Without LinkMovementMethod the TextView does not pass taps to ClickableSpans, and the
        // links would not open.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(R.menu.sam_registration_action_bar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The base handler runs first for every item; the return value is false on every path,
        // whatever the item.
        super.onOptionsItemSelected(item);
        // The save item works only when QueryService.isOnline reports a connection; offline, any
        // item selection, not only save, shows the data-required toast.
        if (QueryService.isOnline(this))
        {
            if (item.getItemId() == R.id.sam_registration_menu_save)
            {
                // The menu save goes through the same flow as the next button; the View argument
                // is not read by onNextStep.
                this.onNextStep(null);
            }
        }
        else
        {
            Toast.makeText(this, R.string.sam_action_requires_data, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    @Override
    public void onBackPressed()
    {
        // After the first step, back behaves normally; on step 0 or -1 a confirmation dialog is
        // shown instead.
        if (step > 0)
        {
            super.onBackPressed();
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.sam_registration_cancel_title)
                    .setMessage(R.string.sam_registration_cancel_message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.sam_registration_cancel_positive, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Confirming cancellation also logs out of the Facebook LoginManager,
                            // so a Facebook sign-up is not left signed in after the screen closes.
                            LoginManager.getInstance().logOut();
                            RegistrationActivity.this.finish();
                        }
                    })
                    .setNegativeButton(R.string.sam_registration_cancel_negative, null)
                    .show();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stopping the finder keeps its callbacks from reaching a destroyed activity.
        if (locationRequest != null)
        {
            locationRequest.stop();
            locationRequest = null;
        }
        if (dataObserver != null)
        {
            // dataObserver was registered through the cached resolver, so it is unregistered
            // through the same one.
            contentResolver.unregisterContentObserver(dataObserver);
        }
        if (geocodeObserver != null)
        {
            getContentResolver().unregisterContentObserver(geocodeObserver);
        }
    }

    public void onNextStep(View view)
    {
        // The Facebook step (-1) saves with doPresave true; the plain form and step 1 use false.
        this.saveFormToProfile(step == -1);

        if (step == 0 || step == -1)
        {
            // && binds tighter than ||, so this reads (step -1 and the form is valid) or (both
            // password fields and the form are valid). A Facebook form that fails validateForm
            // falls through to the password checks, which run on the hidden password fields.
            if (step == -1 && validateForm()
                    || validateField(passwordEdit)
                    && validateField(passwordConfirmEdit)
                    && validateForm())
            {
                // A profile without coordinates is never inserted; it first waits for a location
                // through requestLocation below.
                if (editedProfile.getLocation() != null)
                {
                    // A non-null cursor from the metadata table is the only test that metadata is
                    // reachable; the cursor is not moved or read before closing.
                    Cursor cursor = contentResolver.query(SamContract.MetadataColumns.contentUri,
                            SamContract.MetadataColumns.projection, null, null, "_id ASC LIMIT 1");
                    if (cursor != null)
                    {
                        cursor.close();
                        showSaveProgress();
                        // pendingRegionLoad is true for Facebook logins (read from
                        // "isfacebooklogin" in onPostResume), which selects the Facebook form of
                        // the ContentValues with the picture bytes.
                        if (pendingRegionLoad)
                        {
                            getContentResolver().insert(profileUri, ProfileStore.toFacebookRegContentValues(editedProfile, pictureBytes));
                        }
                        else
                        {
                            getContentResolver().insert(profileUri, ProfileStore.buildContentValues(editedProfile, true, true));
                        }
                    }
                    else
                    {
                        showSaveProgress();
                        // Clearing the flag makes the metadata observer insert the profile when
                        // metadata arrives, instead of refilling the form from the Intent.
                        facebookDataPending = false;
                        registerDataObserver();
                    }
                }
                else
                {
                    // With no enabled location provider the save cannot proceed, and the user is
                    // only told that a location is needed.
                    if (GpsUtil.hasEnabledProvider((LocationManager) getSystemService(LOCATION_SERVICE)))
                    {
                        // A non-quiet request sets saveAfterLocation, so the insert is made in
                        // onNamedLocationsResolved once a location is resolved.
                        requestLocation(false);

                        // A finder is started only if none is running, so repeated presses do not
                        // stack finders.
                        if (locationRequest == null)
                        {
                            locationRequest = startLocationRequest();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.sam_registration_location_required, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else
        {
            // Step 1: the existing profile row, matched by username, is updated with the answers,
            // and the load result is handled by onLoadStepDone's pendingLoads branch.
            showProgress(R.string.sam_edit_profile_save_saving, true, false);
            ContentValues cv = ProfileStore.buildContentValues(editedProfile, true, false);
            // The username is also written under "registrationName", in addition to being used as
            // the "name=?" selection argument.
            cv.put("registrationName", editedProfile.getUsername());
            getContentResolver().update(
                    SamContract.ProfilesColumns.contentUri,
                    cv,
                    "name=?",
                    new String[]{editedProfile.getUsername()});
            this.waitForProfileLoad(1);

            ((SAMApplication) getApplication().getApplicationContext()).getTracker()
                    .send(new HitBuilders.EventBuilder().setCategory("Android:Registration")
                    .setAction("Registration Process Updating ProfileDao Username").build());
        }
    }

    public void onPreviousStep(View view)
    {
        // The previous button reuses back handling: the normal back action from step 1, the cancel
        // confirmation from step 0 or -1.
        onBackPressed();
    }

    @Override
    protected final void resolveUris()
    {
        // Registration writes into the profiles table itself rather than a single profile's URI,
        // so the inserts in this class target that table.
        this.profileUri = SamContract.ProfilesColumns.contentUri;
    }

    @Override
    protected final void loadProfile()
    {
        // Nothing is loaded from storage here; the save progress is shown again only while a
        // profile observer is set.
        if (this.profileObserver != null)
        {
            this.showSaveProgress();
        }
    }

    @Override
    protected final void onLoadStepDone()
    {
        // profileObserver is cleared first, so a later loadProfile call does not show the save
        // progress again.
        this.hideProgress();
        profileObserver = null;
        FetchState state = FetchState.queryFromResolver(getContentResolver(), profileUri);
        if (step == 0 || step == -1)
        {
            // State 2 is the only value treated as success; any other value takes the error path.
            if (state.state == 2)
            {
                //allow login
                Intent data = new Intent();
                // The username, password and Facebook flag go back to the caller with RESULT_OK so
                // it can sign in with the new account.
                data.putExtra("username", nameEdit.getText());
                data.putExtra("password", passwordEdit.getText());
                data.putExtra("isFacebook", pendingRegionLoad);
                this.setResult(Activity.RESULT_OK, data);
                Toast.makeText(this, R.string.sam_registration_success, Toast.LENGTH_SHORT).show();
                // A Facebook sign-up ends right after the insert; only the plain form moves on to
                // the answers step.
                if (step == -1)
                {
                    ((SAMApplication) getApplication()).getTracker()
                            .send(new HitBuilders.EventBuilder().setCategory("Android:Registration")
                            .setAction("Registration Process End Confirmed").build());
                    finish();
                    return;
                }

                // 0 becomes 1, and updateStepVisibility swaps the form for the answers section.
                step += 1;
                updateStepVisibility();
            }
            else //error
            {
                // Error 1000 builds its message from the FetchState messages of profileUri.
                showErrorDialog(1000);
                // locationsLoaded is set after a failure so the location-dependent flow can run
                // again.
                this.locationsLoaded = true;
            }
        }
        else
        {
            // Step 1: the dialog handling runs only when the count reaches 0, so with one pending
            // load (as set by waitForProfileLoad(1) in onNextStep) the first call decides the
            // outcome.
            pendingLoads -= 1;
            if (pendingLoads == 0)
            {
                this.hideProgress();
                profileObserver = null;
                if (state.state == 2)
                {
                    finish();
                }
                else //error
                {
                    showErrorDialog(2);
                    this.locationsLoaded = true;
                }
            }
        }
    }

    @Override
    protected final boolean loadProfileCursor(boolean forSave)
    {
        // No profile cursor is loaded during registration; true is returned with no work done.
        return true;
    }

    @Override
    public final void onLocationsLoaded()
    {
        // The form is copied with doPresave true before validation, so validateForm sees the
        // current field values.
        saveFormToProfile(true);
        showProgress(R.string.sam_registration_progress_message, false, false);
        if (validateForm())
        {
            // Without coordinates but with an enabled provider, a non-quiet request is made, and
            // the insert then happens in onNamedLocationsResolved instead of here.
            if (editedProfile.getLocation() == null && GpsUtil.hasEnabledProvider((LocationManager) getSystemService(LOCATION_SERVICE)))
            {
                requestLocation(false);

                if (locationRequest == null)
                {
                    locationRequest = startLocationRequest();
                }

                return;
            }

            // This path always inserts the Facebook form of the ContentValues, whatever
            // pendingRegionLoad holds.
            if (editedProfile.getLocation() != null)
            {
                this.showSaveProgress();
                getContentResolver().insert(profileUri, ProfileStore.toFacebookRegContentValues(editedProfile, pictureBytes));

                ((SAMApplication) getApplication().getApplicationContext()).getTracker()
                        .send(new HitBuilders.EventBuilder().setCategory("Android:Registration")
                        .setAction("Registration Process Profile Data Inserted").build());

                return;
            }
            else
            {
                Toast.makeText(this, R.string.sam_registration_location_required, Toast.LENGTH_LONG).show();
            }
        }
        // Reached only when validation fails or no location can be obtained, leaving
        // locationsLoaded true so this callback can run again.
        locationsLoaded = true;
    }

    // Fill form fields from Intent values
    private void fillFromIntent()
    {

        // All values come from the launching Intent's extras; any missing extra is null and its
        // field is skipped below.
        String email = getIntent().getStringExtra("email");
        String gender = getIntent().getStringExtra("gender");
        String birthday = getIntent().getStringExtra("birthday");
        String interestedIn = getIntent().getStringExtra("interested_in");
        String maritalStatus = getIntent().getStringExtra("relationship_status");
        String religion = getIntent().getStringExtra("religion");
        String aboutMe = getIntent().getStringExtra("bio");
        String fbId = getIntent().getStringExtra("fbid");
        String fbToken = getIntent().getStringExtra("fbtoken");
        pictureBytes = getIntent().getByteArrayExtra("picture");
        // Marks the form as Facebook-prefilled, which changes how onNextStep validates and saves
        // and makes onLoadStepDone finish after the first insert.
        step = -1;
        editedProfile.setFacebook(1);
        editedProfile.setFbid(fbId);
        editedProfile.setFbtoken(fbToken);
        editedProfile.setEmail(email);
        // The account gets a generated password: the first 20 characters of a random UUID string,
        // hyphens included (8+1+4+1+4+1 = 19 characters, then one more hex digit). Password and
        // confirmation get the same value so they match.
        String password = UUID.randomUUID().toString().substring(0, 20);
        editedProfile.setPassword(password);
        editedProfile.setConfirmPassword(password);
        FacebookMetaData meta = new FacebookMetaData();
        meta.setMarital_status(maritalStatus);
        meta.setReligion(religion);
        meta.setAbout_me(aboutMe);

        // Set birthday data
        if (birthday != null)
        {
            try
            {
                // The birthday extra is read as month/day/year and shown as day/month/year; for
                // example "03/15/1990" is displayed as "15/03/1990".
                SimpleDateFormat fbDateFormat = new SimpleDateFormat("MM/dd/yyyy");
                Calendar calendar = Calendar.getInstance();
                Date bdayDate = fbDateFormat.parse(birthday);
                calendar.setTime(bdayDate);
                editedProfile.setBirthDate(bdayDate);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                btnBirthDate.setText(sdf.format(bdayDate));
                // Compute the zodiac sign from their birthdate
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH counts from 0, so 1 is added to compare months as 1..12 below.
                int month = calendar.get(Calendar.MONTH) + 1;
                String zodiac = "";

                // Each branch covers the end of one month and the start of the next; checked case
                // by case, every real date falls in exactly one branch. Example: 15 March gives
                // month 3, day 15, which matches the Pisces test month == 3 && day <= 20.
                if (month == 12 && day >= 22 || month == 1 && day <= 20)
                {
                    zodiac = "Capricorn";
                }
                else if (month == 1 && day >= 21 || month == 2 && day <= 19)
                {
                    zodiac = "Aquarius";
                }
                else if (month == 2 && day >= 20 || month == 3 && day <= 20)
                {
                    zodiac = "Pisces";
                }
                else if (month == 3 && day >= 21 || month == 4 && day <= 19)
                {
                    zodiac = "Aries";
                }
                else if (month == 4 && day >= 20 || month == 5 && day <= 21)
                {
                    zodiac = "Taurus";
                }
                else if (month == 5 && day >= 22 || month == 6 && day <= 21)
                {
                    zodiac = "Gemini";
                }
                else if (month == 6 && day >= 22 || month == 7 && day <= 23)
                {
                    zodiac = "Cancer";
                }
                else if (month == 7 && day >= 24 || month == 8 && day <= 23)
                {
                    zodiac = "Leo";
                }
                else if (month == 8 && day >= 24 || month == 9 && day <= 23)
                {
                    zodiac = "Virgo";
                }
                else if (month == 9 && day >= 24 || month == 10 && day <= 23)
                {
                    zodiac = "Libra";
                }
                else if (month == 10 && day >= 24 || month == 11 && day <= 22)
                {
                    zodiac = "Scorpio";
                }
                else if (month == 11 && day >= 23 || month == 12 && day <= 21)
                {
                    zodiac = "Sagittarius";
                }
                // If the birthday string does not parse, the ParseException is swallowed and
                // neither the birth date nor the zodiac is set.
                meta.setZodiac(zodiac);
            }
            catch (ParseException pe)
            {
            }
        }

        // Education data
        ArrayList<String> education = getIntent().getStringArrayListExtra("education");
        if (education != null)
        {
            meta.setEducation(education);
        }

        // Language data
        ArrayList<String> languages = getIntent().getStringArrayListExtra("languages");
        if (languages != null)
        {
            meta.setLanguages(languages);
        }

        // The collected metadata and the profile are handed to MetadataViewFactory together, after
        // every meta field above is set.
        MetadataViewFactory.fillProfileData(this, editedProfile, meta);

        // The email field is overwritten only when no other screen has changed the profile since
        // the last resume, so a user's edit survives a return.
        if (!profileChanged)
        {
            emailEdit.setText(email == null ? "" : email);

        }

        // Select values in spinners
        // Gender
        List<String> genders = Arrays.asList(Profile.getGenderList(this));
        // The gender names are matched case-insensitively, so an extra such as "male" can find the
        // list entry whatever its capitalization.
        CaseInsensitiveList caseInsepndentGenders = new CaseInsensitiveList();
        caseInsepndentGenders.addAll(genders);
        if (gender != null)
        {
            genderLabel.setText(Profile.getGenderString(this, caseInsepndentGenders.indexOfIgnoreCase(gender), false));
        }

        // Interested in
        if (interestedIn != null)
        {
            int pos = caseInsepndentGenders.indexOfIgnoreCase(interestedIn);
            // The interested-in spinner is positioned with an index taken from the gender list, so
            // it depends on both lists having the same order.
            interestedInSpinner.setSelection(pos, true);
        }

        // City, State, Country
        String hometown = getIntent().getStringExtra("hometown");
        if (hometown != null)
        {
            try
            {
                this.savedSelection = hometown;
                // The hometown is split on commas and each part is trimmed and looked up in the
                // country names; the loop stops at the first part whose index is not 0, because
                // index 0 is treated as no match.
                String[] geocodes = hometown.split(",");
                int oldPos = countrySpinner.getSelectedItemPosition();
                List<String> list = Arrays.asList(getCountryNames());
                CaseInsensitiveList locationList = new CaseInsensitiveList();
                locationList.addAll(list);
                int countryIndex = 0;
                for (String geocode : geocodes)
                {
                    countryIndex = locationList.indexOfIgnoreCase(geocode.trim());
                    if (countryIndex != 0)
                    {
                        // If we find a match, break, otherwise continue to the next geocode
                        break;
                    }

                }

                // The country spinner is moved only if it is still at position 0 and the found
                // index differs, so a country that is already chosen is kept.
                if (oldPos != countryIndex)
                {
                    if (oldPos == 0)
                    {
                        countrySpinner.setSelection(countryIndex);
                    }
                }
            }

            catch (Exception e)
            {
                // Any failure while matching the hometown ends the screen with a no-metadata toast
                // rather than leaving a half-filled form.
                Toast.makeText(this, R.string.sam_edit_profile_no_metadata, Toast.LENGTH_LONG).show();
                AppLog.logError(TAG, "ISE caught:", e);
                finish();
            }
        }
    }

    private void registerDataObserver()
    {
        // Lets wait until we have the needed metadata downloaded from the server
        dataObserver = new ContentObserver(new Handler())
        {
            @Override
            public void onChange(boolean selfChange, Uri uri)
            {
                // Each observer handles one notification only; the check below decides whether to
                // act or register a fresh observer.
                contentResolver.unregisterContentObserver(this);
                retryCount++;
                // After more than 3 notifications (on the 4th) the screen shows a toast and
                // finishes after a 600 ms delay.
                if (retryCount > 3)
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {

                            finish();
                        }
                    }, 600);
                    Toast.makeText(RegistrationActivity.this, "Please restart your app because some basic data not downloaded", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Check to see if the needed data is here. If so, save or fill the form, otherwise register again
                Cursor c = contentResolver.query(SamContract.MetadataColumns.contentUri,
                        SamContract.MetadataColumns.projection, null, null, "_id ASC LIMIT 1");
                // A non-null cursor counts as "metadata present", the same test onNextStep uses.
                if (c != null)
                {
                    c.close();
                    if (!facebookDataPending)
                    {
                        if (pendingRegionLoad)
                        {
                            getContentResolver().insert(profileUri, ProfileStore.toFacebookRegContentValues(editedProfile, pictureBytes));
                        }
                        else
                        {
                            getContentResolver().insert(profileUri, ProfileStore.buildContentValues(editedProfile, true, true));
                        }
                    }
                    else
                    {
                        fillFromIntent();
                    }
                }
                else
                {
                    // With no metadata yet, a new observer replaces this one in dataObserver and
                    // the wait continues.
                    registerDataObserver();
                }
            }
        };
        // notifyForDescendants is true, so changes to any URI under the metadata content URI wake
        // the observer.
        contentResolver.registerContentObserver(SamContract.MetadataColumns.contentUri, true, dataObserver);
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();

        // Check for location
        if (!profileChanged)
        {
            // The profile is first given the last known location, and the branches below then pick
            // a last known fix (or start a fresh lookup) to reverse-geocode.
            editedProfile.setLocationFromLastKnownLocation(this);
            // In all three branches a null fix from getAnyLastKnownLocationForPreLogin starts a
            // finder with a quiet request, and a non-null fix is geocoded straight away; only the
            // middle branch stops a running finder first.
            if (editedProfile.getLocation() == null && locationRequest == null)
            {
                Location location = editedProfile.getAnyLastKnownLocationForPreLogin(this);
                if (location == null)
                {
                    locationRequest = startLocationRequest();
                    requestLocation(true);
                }
                else
                {
                    this.onLocationReceived(location);
                }
            }
            else if (editedProfile.getLocation() == null && locationRequest != null)
            {
                // Repeats the outer test; locationRequest is already known to be non-null here.
                if (locationRequest != null)
                {
                    locationRequest.stop();
                    locationRequest = null;
                }
                Location location = editedProfile.getAnyLastKnownLocationForPreLogin(this);
                if (location == null)
                {
                    locationRequest = startLocationRequest();
                    requestLocation(true);
                }
                else
                {
                    this.onLocationReceived(location);
                }
            }
            else
            {  // Push value into Profile and start geocoder lookup
                Location location = editedProfile.getAnyLastKnownLocationForPreLogin(this);
                if (location == null)
                {
                    locationRequest = startLocationRequest();
                    requestLocation(true);
                }
                else
                {
                    this.onLocationReceived(location);
                }
            }
            // A save still waiting for a location re-raises the wait dialog after a resume.
            if (saveAfterLocation)
            {
                this.requestLocation(false);
            }
        }

        // The Facebook-login flag is read again from the Intent on every resume.
        pendingRegionLoad = getIntent().getBooleanExtra("isfacebooklogin", false);
        if (pendingRegionLoad)
        {
            facebookDataPending = true;
            if (!profileChanged)
            {
                // This query appends a "delete=meta" parameter to the URI and needs an actual row
                // (moveToFirst), unlike onNextStep, which only checks for a non-null cursor.
                Cursor c = contentResolver.query(SamContract.MetadataColumns.contentUri.buildUpon().appendQueryParameter("delete", "meta").build(),
                        SamContract.MetadataColumns.projection, null, null, "_id ASC LIMIT 1");
                if (c != null && c.moveToFirst())
                {
                    c.close();
                    // With metadata present the form is filled immediately; otherwise the observer
                    // calls fillFromIntent once metadata arrives, because facebookDataPending is
                    // true.
                    fillFromIntent();
                }
                else
                {
                    if (c != null)
                    {
                        c.close();
                    }
                    registerDataObserver();
                }
            }
            // Facebook sign-ups use the generated password, so both password fields are hidden.
            passwordEdit.setVisibility(View.GONE);
            passwordConfirmEdit.setVisibility(View.GONE);
        }
        else
        {
            passwordEdit.setVisibility(View.VISIBLE);
            passwordConfirmEdit.setVisibility(View.VISIBLE);
        }

        passwordLabel2.setVisibility(View.GONE);

        // Cleared so the location and prefill steps above run again on the next resume unless the
        // flag is set again first.
        this.profileChanged = false;
    }

    protected final void onLocationReceived(Location location)
    {
        // Coordinates are stored before geocoding, so the profile has a location even if no place
        // name is ever resolved.
        editedProfile.setLocation(location.getLatitude(), location.getLongitude());
        try
        {
            NamedLocation[] namedLocations =
                    GeocodeLocationConverter.fetchNamedLocations(this,
                            true,
                            location.getLatitude(),
                            location.getLongitude());

            // A null result means no named location is available yet; a one-shot observer on the
            // point-to-geolocation table retries the lookup with the boolean argument false once
            // that table changes.
            if (namedLocations == null)
            {
                // Try again once the reverse-geocode result arrives
                geocodeObserver = new ContentObserver(new Handler())
                {
                    @Override
                    public void onChange(boolean selfChange)
                    {
                        getContentResolver().unregisterContentObserver(this);
                        NamedLocation[] namedLocations =
                                GeocodeLocationConverter.fetchNamedLocations(getApplicationContext(),
                                        false,
                                        location.getLatitude(),
                                        location.getLongitude());

                        // If the retry still returns null, onNamedLocationsResolved throws inside
                        // its try, logs the error and still runs its save step.
                        onNamedLocationsResolved(namedLocations);
                    }
                };

                getContentResolver().registerContentObserver(SamContract.PointToGeolocColumns.contentUri, true, geocodeObserver);
                AppLog.logVerbose(TAG, "Fetching reverse-geocode location...");
                return;
            }

            onNamedLocationsResolved(namedLocations);
        }
        catch (Exception e)
        {
            AppLog.logError(TAG, "Got exception trying to request location for pre-pop.", e);
        }
    }

    protected final void onNamedLocationsResolved(NamedLocation[] namedLocations)
    {
        try
        {
            // Only the first location that isUsableForProfile is used; if none is usable, the
            // labels and buttons stay as they were.
            if (namedLocations.length > 0)
            {
                for (NamedLocation location : namedLocations)
                {
                    if (location.isUsableForProfile())
                    {
                        AppLog.logVerbose(TAG, "Using location " + location.toString());
                        String country = location.getCountry();
                        String region = location.getRegion();
                        String city = location.getCity();
                        editedProfile.setRegCountry(country);
                        editedProfile.setRegRegion(region);
                        editedProfile.setRegCity(city);

                        this.countryLabel.setText(country);
                        this.stateLabel.setText(region);
                        this.cityLabel.setText(city);
                        // The location buttons are disabled once a location is filled in
                        // automatically; the empty-result branch turns them back on.
                        setLocationButtonsEnabled(false);

                        // Automatically set country selection
                        if (countrySpinner.getSelectedItemPosition() == 0 && country != null)
                        {
                            editedProfile.setCountry(country);
                            editedProfile.setRegion(region);
                            editedProfile.setCity(city);
                            int pos = MetadataViewFactory.findSpinnerPosition(countrySpinner, country);
                            // -1 means the country is not among the spinner's entries, and the
                            // spinner stays where it is.
                            if (pos != -1)
                            {
                                countrySpinner.setSelection(pos);
                            }
                        }
                        break;
                    }
                }
            }
            else
            {
                // An empty result shows the no-location error 1005 only if a visible wait was in
                // progress.
                if (waitingForLocation)
                {
                    this.showProgressDialog("locationWait", 0, false, true);
                    waitingForLocation = false;
                    showErrorDialog(1005);
                }

                // let them click the region/city/country buttons even if we fail
                setLocationButtonsEnabled(true);
            }
        }
        catch (Exception e)
        {
            AppLog.logError(TAG, "Got exception trying to pre-pop location.", e);
        }

        if (waitingForLocation)
        {
            this.showProgressDialog("locationWait", 0, false, true);
        }

        waitingForLocation = false;
        // This is where a deferred save from requestLocation(false) finishes; it runs even if the
        // geocoding above failed, because the profile already has coordinates.
        if (saveAfterLocation)
        {
            this.showProgressDialog("locationWait", 0, false, true);
            showSaveProgress();
            if (pendingRegionLoad)
            {
                getContentResolver().insert(profileUri, ProfileStore.toFacebookRegContentValues(editedProfile, pictureBytes));
            }
            else
            {
                getContentResolver().insert(profileUri, ProfileStore.buildContentValues(editedProfile, true, true));
            }

        }
        // Cleared after every call, so one deferred save produces at most one insert.
        saveAfterLocation = false;
    }

    private void setLocationButtonsEnabled(boolean isEnabled)
    {
        this.countryContainer.setClickable(isEnabled);
        this.regionContainer.setClickable(isEnabled);
        this.cityContainer.setClickable(isEnabled);
    }

    protected final LocationFinder startLocationRequest()
    {
        final RegistrationActivity registration = this;

        // Starts a GpsUtil location finder with a success callback and a failure callback; either
        // callback clears locationRequest so a new finder can be started later.
        return GpsUtil.startLocationFinder(this,
                true,
                60000L,
                new Handler.Callback()
                {
                    @Override
                    public boolean handleMessage(Message message)
                    {
                        registration.locationRequest = null;
                        // message.obj is cast to Location; the fix is stored and reverse-geocoded
                        // in onLocationReceived.
                        onLocationReceived((Location) message.obj);
                        return true;
                    }
                }, new Handler.Callback()
                {
                    @Override
                    public boolean handleMessage(Message message)
                    {
                        if (registration.waitingForLocation)
                        {
                            registration.showProgressDialog("locationWait", 0, false, true);
                        }
                        registration.waitingForLocation = false;
                        registration.locationRequest = null;
                        // A pending save is kept only when the activity is not paused and arg1 is
                        // 3, the code that retries the lookup below; any other failure cancels it.
                        if (registration.isPaused || message.arg1 != 3)
                        {
                            registration.saveAfterLocation = false;
                            registration.showProgressDialog("locationWait", 0, false, true);
                        }
                        switch (message.arg1)
                        {
                            // Code 1 shows a location-required toast and error 1001, whose
                            // negative button opens the location settings and whose positive
                            // button closes the screen.
                            case 1:
                                Toast.makeText(registration, R.string.sam_registration_location_required, Toast.LENGTH_LONG).show();
                                showErrorDialog(1001);
                                break;

                            case 2:
                                // Codes 2, 3 and 4 first try a stored fresh location and use it if
                                // one exists; they differ only in what happens without one.
                                Location location = GpsUtil.getFreshStoredLocation(registration);
                                if (location != null)
                                {
                                    onLocationReceived(location);
                                }
                                else if (registration.isPaused)
                                {
                                    registration.saveAfterLocation = false;
                                    registration.locationRequest = null;
                                }
                                else
                                {
                                    showErrorDialog(1002);
                                }
                                break;

                            case 3:
                                Location location1 = GpsUtil.getFreshStoredLocation(registration);
                                if (location1 != null)
                                {
                                    onLocationReceived(location1);
                                }
                                else if (registration.isPaused)
                                {
                                    registration.saveAfterLocation = false;
                                    registration.locationRequest = null;
                                }
                                else
                                {
                                    // Code 3 without a stored fix starts a new finder when the
                                    // activity is active, which is why the check above keeps
                                    // saveAfterLocation for this code.
                                    registration.locationRequest = registration.startLocationRequest();
                                }
                                break;

                            case 4:
                                Location location2 = GpsUtil.getFreshStoredLocation(registration);
                                if (location2 != null)
                                {
                                    onLocationReceived(location2);
                                }
                                else
                                    if (!registration.isPaused)
                                    {
                                        // Code 4 shows error 1003 only when not paused.
                                        registration.showErrorDialog(1003);
                                    }
                                break;

                            default:
                                break;
                        }

                        return true;
                    }
                });
    }

    private void updateStepVisibility()
    {
        // The step is clamped to 0..1 here, so the Facebook step -1 is shown with the step 0
        // layout.
        if (step > 1)
        {
            step = 1;
        }
        if (step < 0)
        {
            step = 0;
        }
        switch (step)
        {
            case 0:
                for (int i = 0; i < editProfileContainer.getChildCount(); i++)
                {
                    View child = editProfileContainer.getChildAt(i);
                    // The city and region progress views are left as they are, so their visibility
                    // stays with the loading code.
                    if (!child.equals(cityProgress) && !child.equals(regionProgress))
                    {
                        child.setVisibility(View.VISIBLE);
                    }
                }
                passwordLabel2.setVisibility(View.GONE);
                answersIntroLabel.setVisibility(View.GONE);
                answersContainer.setVisibility(View.GONE);
                break;

            case 1:
                for (int i = 0; i < editProfileContainer.getChildCount(); i++)
                {
                    editProfileContainer.getChildAt(i).setVisibility(View.GONE);
                }
                // On the answers step the previous button becomes "skip" and next becomes "save";
                // onNextStep then takes its step 1 branch.
                prevButton.setText(R.string.sam_skip);
                nextButton.setText(R.string.sam_save);
                answersIntroLabel.setVisibility(View.VISIBLE);
                answersContainer.setVisibility(View.VISIBLE);
                break;
        }

        ((ScrollView) editProfileContainer.getParent()).scrollTo(0, 0);
    }

    @Override
    protected final void populateForm()
    {
        // The registration hint, the name and the step layout are applied after the base fills the
        // form, so they take precedence over its values.
        super.populateForm();
        this.emailEdit.setHint(R.string.sam_registration_hint_email);
        if (!TextUtils.isEmpty(this.profileName))
        {
            this.nameEdit.setText(profileName);
        }
        this.updateStepVisibility();
    }

    @Override
    protected final void showErrorDialog(int errorType)
    {
        switch (errorType)
        {
            case 1000:
                FetchState fetchState = FetchState.queryFromResolver(getContentResolver(), profileUri);
                String message = getString(R.string.sam_registration_error_registering_error);
                // Each server message from the FetchState is added on its own line; the "Email
                // address is already in use" message also gets a line telling the user to contact
                // customer service to recover the account.
                for (String m : fetchState.messages)
                {
                    message += "\n" + m;
                    if (m != null && m.contentEquals("Email address is already in use"))
                    {
                        message += "\nContact us at CustomerService@app-site.example to recover a lost account.";
                    }
                }
                DialogFragment errorDialogFragment =
                        AlertDialogFragment.Companion.newInstanceFromText(
                                getString(R.string.sam_registration_error_registering_title),
                                message,
                                getString(R.string.sam_registration_error_registering_ok),
                                null,
                                true);
                // A fragment is shown only while the activity is not finishing.
                if (!isFinishing())
                {
                    errorDialogFragment.show(getSupportFragmentManager(), "errorDialog");
                }
                break;

            case 1001:
                errorDialogFragment = AlertDialogFragment.Companion.newInstance(
                        this,
                        R.string.sam_sam_locfail_title,
                        R.string.sam_registration_location_required,
                        R.string.sam_sam_locfail_ok,
                        R.string.sam_location_settings,
                        true);
                // 1001 is tagged "disable", and the click handlers below act on that tag.
                if (errorDialogFragment != null && !isFinishing())
                {
                    errorDialogFragment.show(getSupportFragmentManager(), "disable");
                }
                break;

            case 1002:
                AlertDialogFragment.Companion.newInstance(
                        this,
                        R.string.sam_sam_locfail_title,
                        R.string.sam_sam_out_of_service,
                        R.string.sam_sam_locfail_ok,
                        0,
                        true);
                break;

            case 1003:
                AlertDialogFragment.Companion.newInstance(
                        this,
                        R.string.sam_sam_locfail_title,
                        R.string.sam_sam_temporarily_unavailable,
                        R.string.sam_sam_locfail_ok,
                        0,
                        true);
                break;

            case 1004:
                errorDialogFragment = AlertDialogFragment.Companion.newInstance(
                        this,
                        R.string.sam_location_timeout_title,
                        R.string.sam_location_timeout_message,
                        R.string.sam_sam_locfail_ok,
                        0,
                        true);
                if (errorDialogFragment != null && !isFinishing())
                {
                    errorDialogFragment.show(getSupportFragmentManager(), "timeOut");
                }
                break;

            case 1005:
                errorDialogFragment = AlertDialogFragment.Companion.newInstance(
                        this,
                        R.string.sam_no_city_state_country_title,
                        R.string.sam_no_city_state_country_msg,
                        R.string.sam_sam_locfail_ok,
                        0,
                        true);
                if (errorDialogFragment != null && !isFinishing())
                {
                    errorDialogFragment.show(getSupportFragmentManager(), "noCityStateCountry");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public final void onPositiveClick(String tag)
    {
        // The "errorDialog" tag skips the base handler, so closing a registration error leaves the
        // user on the form to correct it.
        if (!tag.equals("errorDialog"))
        {
            super.onPositiveClick(tag);
        }

        // The location failures tagged "disable", "timeOut" and "noCityStateCountry" all end the
        // screen after the base handler.
        switch (tag)
        {
            case "disable":
                finish();
                break;

            case "timeOut":
                finish();
                break;

            case "noCityStateCountry":
                finish();
                break;
        }

    }

    @Override
    public final void onNegativeClick(String tag)
    {
        switch (tag)
        {
            case "disable":
                // The "disable" dialog's negative button opens the system location settings.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                break;

            default:
        }

    }

    @Override
    public final void onCancelled(String tag)
    {
        // Cancelling the location-wait dialog is kept from the base handler; every other tag is
        // passed on.
        if (!"locationWait".equals(tag))
        {
            super.onCancelled(tag);
        }
    }

    @Override
    protected final boolean resolveProfileName()
    {
        // No profile name lookup is needed; a new account takes its name from the name field.
        return true;
    }

    @Override
    protected final void saveFormToProfile(boolean doPresave)
    {
        // Copy the user name into the profile first
        editedProfile.setUsername(nameEdit.getText().toString());

        super.saveFormToProfile(doPresave);
    }

    @Override
    protected final boolean validateForm()
    {
        // The name field is checked first; && stops there, so the base form checks run only for a
        // valid name.
        return this.validateField(findViewById(R.id.sam_edit_profile_text_name)) &&
                super.validateForm();
    }

    private void requestLocation(boolean quietly)
    {
        this.showProgressDialog("locationWait", R.string.sam_registration_loc_wait_message, true, true);
        // A quiet request only shows the wait; a non-quiet one also makes onNamedLocationsResolved
        // save the profile once a location arrives.
        if (!quietly)
        {
            this.saveAfterLocation = true;
        }
        this.waitingForLocation = true;
    }

    private void showSaveProgress()
    {
        showProgress(R.string.sam_registration_progress_message, true, false);
        // Shows the progress message and waits for one profile load, whose outcome onLoadStepDone
        // handles.
        this.waitForProfileLoad(1);
    }
}
