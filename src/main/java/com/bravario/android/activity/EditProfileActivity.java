/*
 * Edits the logged-in user's profile on top of ProfileActivity's load and dialog flow. bindProfile
 * fills editedProfile (kept if it was restored from saved state) and a fresh savedProfile baseline
 * from the cursor, then writes their values into text views. Gender, looking-for, country, state
 * and city are changed by starting CommonRecyclerActivity with request codes 1 to 5, and
 * onActivityResult copies each returned extra back. On back, saveFormToProfile copies the views
 * into editedProfile, and a save prompt appears only if it differs from savedProfile. Region and
 * city spinners query the geoloc provider and, when a cursor is null, wait on a content observer
 * and retry.
 */
package com.bravario.android.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bravario.android.R;
import com.bravario.android.data.model.Profile;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.provider.FetchState;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.fragments.dialog.AlertDialogFragment;
import com.bravario.android.fragments.dialog.DatePickerWidgetDialogFragment;
import com.bravario.android.profile.MetadataViewFactory;
import com.bravario.android.profile.ProfileStore;
import com.bravario.android.util.AppLog;
import com.bravario.android.util.CaseInsensitiveList;
import com.bravario.android.util.CursorUtil;
import com.bravario.android.util.FormValidator;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Editor for profile. Deals in ad-hoc data loading, saving, and metadata
 * handling, and populates the layout using {@link MetadataViewFactory}.
 */
public class EditProfileActivity extends ProfileActivity implements AlertDialogFragment.AlertDialogListener,
        DatePickerWidgetDialogFragment.DatePickerDialogListener {
    /**
     * Tag for every AppLog call in this class: "SAM" followed by the simple class name.
     */
    private static final String LOG_TAG2 = "SAM" + EditProfileActivity.class.getSimpleName();

    /**
     * Text views holding the current choices; saveFormToProfile reads these, not the spinners,
     * back into editedProfile, and their text is also kept across recreation.
     */
    TextView genderText, lookingForText, countryText, stateText, cityText;

    /**
     * Fragment tag of the unsaved-changes prompt; the dialog callbacks compare against it to tell
     * this prompt apart from dialogs they hand to the superclass.
     */
    protected static final String SAVE_DIALOG_KEY = "savePrompt";

    protected ViewGroup answersContainer;
    EditText nameEdit, passwordEdit, passwordConfirmEdit, emailEdit;
    TextView usernameText;
    private TextView birthDateText;

    TextView passwordLabel;
    Spinner genderSpinner, interestedInSpinner;
    Spinner countrySpinner, regionSpinner, citySpinner;
    RelativeLayout countryContainer, regionContainer, cityContainer;
    ProgressBar regionProgress, cityProgress;

    /**
     * editedProfile collects the user's changes; savedProfile is the copy last read in bindProfile
     * and is used here only as the baseline in onBackPressed.
     */
    protected Profile editedProfile, savedProfile;
    /**
     * When contentInflated is true, initViews skips setContentView and only looks up views.
     * onLocationsLoaded is called only while pendingRegionLoad is true and locationsLoaded is
     * false.
     */
    protected boolean contentInflated = false, pendingRegionLoad = false, locationsLoaded = false;
    /**
     * Comma-separated names; loadRegions and loadCities set as region or city every entry that
     * appears, ignoring case, in the freshly loaded list.
     */
    protected String savedSelection;
    /**
     * Set only while a region or city query is waiting for data; each observer unregisters itself
     * on its first change before reloading, and onDestroy unregisters whichever is still held.
     */
    protected ContentObserver regionObserver, cityObserver;

    /**
     * Adapter with no items, put on the region and city spinners when a non-user load finds no
     * data; created in onCreate because it needs a Context.
     */
    protected ArrayAdapter<String> emptyAdapter;

    Button btnBirthDate;

    /**
     * Last values picked or read for each field; they track the text views and are overwritten on
     * every pick or form save.
     */
    private String selectedCountry = "";
    private String selectedState = "";
    private String selectedCity = "";
    private String selectedGender = "";
    private String selectedLookingFor = "";


    /**
     * Set to true whenever a picker returns RESULT_OK with data, and never reset in this class.
     */
    public boolean profileChanged = false;


    public EditProfileActivity() {
        // Sets the inherited readOnly flag before any lifecycle callback runs.
        readOnly = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emptyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
    }

    @Override
    public void onDestroy() {
        // Unregisters any observer still waiting, so a later provider change cannot call
        // loadRegions or loadCities on a destroyed activity.
        if (regionObserver != null) {
            getContentResolver().unregisterContentObserver(regionObserver);
        }
        if (cityObserver != null) {
            getContentResolver().unregisterContentObserver(cityObserver);
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {

        // The view lookups below need these IDs whether this call or an earlier one set the
        // content view.
        if (!contentInflated) {
            setContentView(R.layout.sam_edit_profile_activity);
        }

        answersContainer = (ViewGroup) findViewById(R.id.sam_edit_profile_answers_container);
        nameEdit = (EditText) findViewById(R.id.sam_edit_profile_text_name);
        passwordLabel = (TextView) findViewById(R.id.sam_edit_profile_label_password);
        passwordEdit = (EditText) findViewById(R.id.sam_edit_profile_text_password);
        passwordConfirmEdit = (EditText) findViewById(R.id.sam_edit_profile_text_password_confirm);
        btnBirthDate = (Button) findViewById(R.id.sam_edit_profile_button_birth_date);
        genderSpinner = (Spinner) findViewById(R.id.sam_edit_profile_spinner_gender);
        interestedInSpinner = (Spinner) findViewById(R.id.sam_edit_profile_spinner_interested_in);
        emailEdit = (EditText) findViewById(R.id.sam_edit_profile_text_email);
        countrySpinner = (Spinner) findViewById(R.id.sam_edit_profile_spinner_country);
        regionSpinner = (Spinner) findViewById(R.id.sam_edit_profile_spinner_region);
        citySpinner = (Spinner) findViewById(R.id.sam_edit_profile_spinner_city);
        countryContainer = (RelativeLayout) findViewById(R.id.sam_edit_profile_parent_country);
        regionContainer = (RelativeLayout) findViewById(R.id.sam_edit_profile_parent_region);
        cityContainer = (RelativeLayout) findViewById(R.id.sam_edit_profile_parent_city);
        countryContainer.setClickable(false);
        regionContainer.setClickable(false);
        cityContainer.setClickable(false);
        regionProgress = (ProgressBar) findViewById(R.id.sam_edit_profile_progress_region);
        cityProgress = (ProgressBar) findViewById(R.id.sam_edit_profile_progress_city);
        usernameText = (TextView) findViewById(R.id.sam_edit_profile_label_username_val);


        TextView introLabel = (TextView) findViewById(R.id.sam_edit_profile_label_intro);
        ViewGroup mainContainer = (ViewGroup) findViewById(R.id.sam_edit_profile_main_container);
        // The intro label is removed from the main container, so it never shows in this editor
        // although the layout contains it.
        mainContainer.removeView(introLabel);


        genderText = (TextView) findViewById(R.id.sam_edit_gender_txt_view);
        lookingForText = (TextView) findViewById(R.id.sam_edit_looking_for_txt_view);
        countryText = (TextView) findViewById(R.id.sam_edit_country_txt_view);
        stateText = (TextView) findViewById(R.id.sam_edit_state_txt_view);
        cityText = (TextView) findViewById(R.id.sam_edit_city_txt_view);
        birthDateText = (TextView) findViewById(R.id.sam_edit_profile_txt_view_birth_date);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Without editedProfile there is nothing to edit or save, and every form method dereferences
        // it, so the activity closes.
        if (editedProfile == null) {
            AppLog.logWarning(LOG_TAG2, "Lost profile object, ending edit!", null);
            finish();
        } else if (!wasPaused) {
            populateForm();
        }

    }


    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // loggedInUser is stored under profileName, and editedProfile as JSON under the key
        // restoreState reads back. The five choice labels and the birth date text are stored
        // separately so onRestoreInstanceState can put them straight back into the views.
        outstate.putString("profileName", loggedInUser);
        outstate.putString("profileDeets", ProfileStore.toJson(editedProfile, false));

        outstate.putString("GENDER",genderText.getText().toString().trim());
        outstate.putString("COUNTRY",countryText.getText().toString().trim());
        outstate.putString("STATE",stateText.getText().toString().trim());
        outstate.putString("CITY",cityText.getText().toString().trim());
        outstate.putString("INTERESTED",lookingForText.getText().toString().trim());
        outstate.putString("DOB",birthDateText.getText().toString().trim());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Puts the saved label texts back; an exception stops the remaining restores and is only
        // printed.
        if (null!=savedInstanceState) {
            try {
                genderText.setText(savedInstanceState.getString("GENDER"));
                countryText.setText(savedInstanceState.getString("COUNTRY"));
                stateText.setText(savedInstanceState.getString("STATE"));
                cityText.setText(savedInstanceState.getString("CITY"));
                lookingForText.setText(savedInstanceState.getString("INTERESTED"));
                birthDateText.setText(savedInstanceState.getString("DOB"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The form is copied into editedProfile first so the comparison with savedProfile sees the
        // current input. When nothing differs, the editor closes without asking.
        saveFormToProfile(false);
        // Any difference in user data between editedProfile and savedProfile shows the save
        // prompt, whose answer arrives in onPositiveClick or onNegativeClick.
        if (!editedProfile.hasSameUserData(savedProfile)) {
            FragmentManager fm = getSupportFragmentManager();
            AlertDialogFragment.Companion.newInstance(this, R.string.sam_edit_profile_save_title, R.string.sam_edit_profile_save_desc,
                    R.string.sam_edit_profile_save_positive, R.string.sam_edit_profile_save_negative, true)
                    .show(fm, SAVE_DIALOG_KEY);
        } else {
            finish();
        }
    }

    @Override
    public void onPositiveClick(String dialogTag) {
        if (dialogTag.equals(SAVE_DIALOG_KEY)) {

            // If validation fails, nothing is saved and the editor stays open with its edits.
            if (validateForm()) {
                // profileUri points at the profiles table so that onLoadStepDone reads the save's
                // FetchState from there.
                profileUri = SamContract.ProfilesColumns.contentUri;
                ContentValues values = ProfileStore.buildContentValues(editedProfile, true, false);
                // Saves from RegistrationActivity also carry registrationName set to the user
                // name.
                if (this instanceof RegistrationActivity) {
                    values.put("registrationName", editedProfile.getUsername());
                }
                showProgress(R.string.sam_edit_profile_save_saving, true, false);
                // The row is matched by user name. The outcome is not taken from update;
                // waitForProfileLoad(1) sets up a single pending step, and onLoadStepDone decides
                // between closing and an error.
                getContentResolver().update(SamContract.ProfilesColumns.contentUri,
                        values, "name=?", new String[]{editedProfile.getUsername()});
                waitForProfileLoad(1);
            }
        } else if (!dialogTag.equals("errorDialog")) {
            super.onPositiveClick(dialogTag);
        }
    }

    @Override
    public void onNegativeClick(String dialogTag) {
        if (dialogTag.equals(SAVE_DIALOG_KEY)) {
            // Declining the save prompt discards the edits and closes the editor.
            finish();
        } else {
            super.onNegativeClick(dialogTag);
        }
    }

    @Override
    public void onCancelled(String dialogTag) {
        // Cancelling the save prompt, or a cancel with a null tag, does nothing, so the editor
        // stays open with its edits.
        if (dialogTag != null && !dialogTag.equals(SAVE_DIALOG_KEY)) {
            super.onCancelled(dialogTag);
        }
    }

    @Override
    public final void onDateSelected(String tag, Date date) {
        // Only the tag used by onBirthDateClick is handled; the chosen date is shown both on the
        // button and in the text view.
        if (tag.equals("birthDatePrompt")) {
            editedProfile.setBirthDate(date);
            btnBirthDate.setText(editedProfile
                    .getBirthDateForDisplay(EditProfileActivity.this));
            birthDateText.setText(editedProfile
                    .getBirthDateForDisplay(EditProfileActivity.this));
            // An age under 17 only produces a warning toast. The date is still stored on editedProfile
            // and shown.
            if (editedProfile.getAge() < Profile.MINIMUM_AGE) {
                Toast.makeText(EditProfileActivity.this, R.string.sam_registration_age_too_low, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    @Override
    protected void onLoadStepDone() {
        // Counts down pending load steps. When the last one finishes, the progress is hidden, the
        // observer is dropped and the FetchState stored under profileUri decides the outcome:
        // state 2 closes the editor, any other state shows error dialog 2.
        pendingLoads--;
        if (pendingLoads == 0) {
            hideProgress();
            profileObserver = null;
            int saveResult = FetchState.queryFromResolver(getContentResolver(), profileUri).state;

            if (saveResult == 2) {
                finish();
            } else {
                showErrorDialog(2);
            }

        }
    }

    protected final String[] getCountryNames() {
        // Rows with no parent country and no parent region form the country list. A null cursor
        // yields an empty array, so populateSpinner always receives an array.
        Cursor countries = queryLocations(SamContract.GeolocsColumns.geolocUri, null, null);

        if (countries == null) {
            return new String[0];
        }

        String[] countryArray = CursorUtil.readColumnStrings(countries, countries.getColumnIndex("name"));
        countries.close();
        return countryArray;
    }

    private Cursor queryLocations(Uri baseUri, String country, String regionName) {
        // Builds the selection and its arguments, with paramCt counting the placeholders. Country
        // and region both null gives "parent_country IS NULL AND parent_region IS NULL" and null
        // args. For country Spain with region null, paramCt becomes 2 at the country step and
        // drops to 1 at the region step, giving "parent_country = ? AND parent_region IS NULL"
        // with args {Spain}. With both set, it gives "parent_country = ? AND parent_region = ?"
        // with args {country, region}.
        String params = "parent_country";
        int paramCt = 1;

        if (country == null) {
            params += " IS NULL AND ";
        } else {
            params += " = ? AND ";
            paramCt = 2;
        }

        params += "parent_region";

        if (regionName == null) {
            params += " IS NULL";
            paramCt--;
        } else {
            params += " = ?";
        }

        String[] args = null;

        if (paramCt == 1) {
            args = new String[]{country};
        } else if (paramCt == 2) {
            args = new String[]{country, regionName};
        }

        return getContentResolver().query(baseUri, SamContract.GeolocsColumns.projection, params, args, null);
    }

    protected void populateForm() {
        // Password fields are hidden for a Facebook session and shown otherwise; this is
        // re-applied on each call.
        if (Session.getInstance().isFacebook()) {
            passwordLabel.setVisibility(View.GONE);
            passwordEdit.setVisibility(View.GONE);
            passwordConfirmEdit.setVisibility(View.GONE);
        } else {
            passwordLabel.setVisibility(View.VISIBLE);
            passwordEdit.setVisibility(View.VISIBLE);
            passwordConfirmEdit.setVisibility(View.VISIBLE);
        }
        usernameText.setVisibility(View.GONE);
        // Each text field gets its validation error cleared as soon as its text changes.
        FormValidator.addClearErrorOnChange(nameEdit);
        FormValidator.addClearErrorOnChange(passwordEdit);
        FormValidator.addClearErrorOnChange(passwordConfirmEdit);
        FormValidator.addClearErrorOnChange(emailEdit);

        // Region and city start disabled with no progress; the country spinner's listener then
        // starts loadRegions, and the region spinner's listener starts loadCities.
        applySpinnerState(false, false, regionSpinner, regionProgress);
        applySpinnerState(false, false, citySpinner, cityProgress);
        countrySpinner.setOnItemSelectedListener(new LocationSelectionListener());
        regionSpinner.setOnItemSelectedListener(new LocationSelectionListener());

        try {
            // An IllegalStateException from filling the country spinner or building the metadata
            // layout ends the activity with RESULT_FIRST_USER and a toast.
            MetadataViewFactory.populateSpinner(this, countrySpinner, getCountryNames(), editedProfile.getCountry());
            MetadataViewFactory.LayoutResult pair = MetadataViewFactory.createProfileLayout(this, true, editedProfile
                    .getProfileData());
            answersContainer.addView(pair.getLayout(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (IllegalStateException e) {
            setResult(RESULT_FIRST_USER);
            Toast.makeText(EditProfileActivity.this, R.string.sam_edit_profile_no_metadata, Toast.LENGTH_LONG).show();
            AppLog.logError(LOG_TAG2, "ISE caught:", e);
            finish();
        }

    }

    /**
     * Loads the region list for editedProfile's country into regionSpinner. With no country the region
     * spinner stays disabled, and onLocationsLoaded may still fire so a waiting caller is not left
     * hanging.
     */
    protected final void loadRegions(boolean isUserSelection) {

        if (TextUtils.isEmpty(editedProfile.getCountry())) {
            // The initial wait also ends here when no country is set, so a subclass waiting on
            // onLocationsLoaded still gets the call.
            applySpinnerState(false, false, regionSpinner, regionProgress);
            if (pendingRegionLoad && !locationsLoaded) {
                onLocationsLoaded();
            }
            return;
        }

        Cursor regions = queryLocations(SamContract.GeolocsColumns.suggestedUri, editedProfile.getCountry(), null);

        // A null cursor means the suggested list is not ready. For a user pick, the region spinner
        // shows progress and a single-use observer on suggestedUri calls loadRegions(false) on the
        // next change. If that retry is null again, both spinners are emptied and disabled instead
        // of waiting a second time.
        if (regions == null) {
            if (!isUserSelection) {
                applySpinnerState(false, false, regionSpinner, regionProgress);
                applySpinnerState(false, false, citySpinner, cityProgress);
                regionSpinner.setAdapter(emptyAdapter);
                citySpinner.setAdapter(emptyAdapter);
                if (pendingRegionLoad && !locationsLoaded) {
                    onLocationsLoaded();
                }
                return;
            }

            setSpinnerLoading(false, regionSpinner, regionProgress);
            applySpinnerState(false, false, citySpinner, cityProgress);

            // Any earlier observer is unregistered first, so at most one region wait is registered
            // at a time.
            if (regionObserver != null) {
                getContentResolver().unregisterContentObserver(regionObserver);
            }
            regionObserver = new ContentObserver(new Handler()) {
                @Override
                public final void onChange(boolean selfChange) {
                    getContentResolver().unregisterContentObserver(this);
                    loadRegions(false);
                }
            };
            getContentResolver().registerContentObserver(SamContract.GeolocsColumns.suggestedUri, true,
                    regionObserver);
            return;
        } else {
            // Data arrived, so the observer reference is cleared and the spinner is enabled with
            // its progress hidden.
            regionObserver = null;
            setSpinnerLoading(true, regionSpinner, regionProgress);
        }

        // Each entry is trimmed for the case-insensitive lookup but stored as written, leading
        // space included; if several entries match, the last one becomes the region.
        if (savedSelection != null) {
            String[] fIds = savedSelection.split(",");
            List<String> regionNames = Arrays.asList(CursorUtil.readColumnStrings(regions,
                    regions.getColumnIndex("name")));
            CaseInsensitiveList regionList = new CaseInsensitiveList();
            regionList.addAll(regionNames);
            for (String fId : fIds) {
                if (regionList.contains(fId.trim())) {
                    editedProfile.setRegion(fId);
                }
            }
        }

        // Fills the spinner with the region names and preselects editedProfile's region, which the
        // loop above may have just set.
        MetadataViewFactory.populateSpinner(this, regionSpinner,
                CursorUtil.readColumnStrings(regions, regions.getColumnIndex("name")),
                editedProfile.getRegion());
        regions.close();

        // Cities load straight after regions only when the city spinner has never had an adapter
        // and no city wait is registered.
        if ((citySpinner.getAdapter() == null) && (cityObserver == null)) {
            loadCities(true);
        }

    }

    /**
     * Same flow as the region load, one level down: needs editedProfile's region, queries by country
     * and region, and waits on nameUri when the cursor is null.
     */
    protected final void loadCities(boolean isUserSelection) {

        if (TextUtils.isEmpty(editedProfile.getRegion())) {
            applySpinnerState(false, false, citySpinner, cityProgress);
            if (pendingRegionLoad && !locationsLoaded) {
                onLocationsLoaded();
            }
            return;
        }

        Cursor cities = queryLocations(SamContract.GeolocsColumns.nameUri, editedProfile.getCountry(), editedProfile.getRegion());

        // Same null handling as for regions, except that only the city spinner is touched.
        if (cities == null) {
            if (!isUserSelection) {
                applySpinnerState(false, false, citySpinner, cityProgress);
                citySpinner.setAdapter(emptyAdapter);
                if (pendingRegionLoad && !locationsLoaded) {
                    onLocationsLoaded();
                }
                return;
            }

            setSpinnerLoading(false, citySpinner, cityProgress);

            // Any earlier city observer is unregistered first, so at most one city wait is
            // registered at a time.
            if (cityObserver != null) {
                getContentResolver().unregisterContentObserver(cityObserver);
            }
            cityObserver = new ContentObserver(new Handler()) {
                @Override
                public final void onChange(boolean selfChange) {
                    getContentResolver().unregisterContentObserver(this);
                    loadCities(false);
                }
            };
            getContentResolver().registerContentObserver(SamContract.GeolocsColumns.nameUri, true, cityObserver);
            return;
        } else {
            cityObserver = null;
            setSpinnerLoading(true, citySpinner, cityProgress);
        }

        // Same matching as for regions: entries are trimmed for the lookup, stored as written, and
        // the last match becomes the city.
        if (savedSelection != null) {
            String[] fIds = savedSelection.split(",");
            List<String> cityNames = Arrays.asList(CursorUtil.readColumnStrings(cities,
                    cities.getColumnIndex("name")));
            CaseInsensitiveList cityList = new CaseInsensitiveList();
            cityList.addAll(cityNames);
            for (String fId : fIds) {
                if (cityList.contains(fId.trim())) {
                    editedProfile.setCity(fId);
                }
            }
        }

        MetadataViewFactory.populateSpinner(this, citySpinner,
                CursorUtil.readColumnStrings(cities, cities.getColumnIndex("name")), editedProfile.getCity
                        ());
        cities.close();

        // A city load that found data also ends the initial wait, since city is the lowest
        // location level.
        if (pendingRegionLoad && !locationsLoaded) {
            onLocationsLoaded();
        }

    }

    /**
     * Empty here; called when the first location load ends, whether with data, with no data or
     * with no country or region set.
     */
    protected void onLocationsLoaded() {
        // noop
    }

    @Override
    protected final void restoreState(Bundle icicle) {
        super.restoreState(icicle);
        // editedProfile is replaced only when saved JSON exists. Otherwise bindProfile later fills it
        // from the database. The JSON carries no user name, so the logged-in user's is set again.
        if (icicle != null && icicle.containsKey("profileDeets")) {
            editedProfile = ProfileStore.profileFromJson(icicle.getString("profileDeets"));
            editedProfile.setUsername(loggedInUser);
        }
    }

    @Override
    protected void loadProfile() {
        // While load steps are still pending, the editor waits for them again and shows the saving
        // progress; otherwise it reloads only when not resuming from a pause.
        if (pendingLoads > 0) {
            waitForProfileLoad(pendingLoads);
            showProgress(R.string.sam_edit_profile_save_saving, true, false);
        } else {
            if (!wasPaused) {
                reloadProfile();
            }
        }
    }

    @Override
    protected final void bindProfile(Cursor result, Cursor extras) {
        // editedProfile is kept when it already exists, for example restored from saved state, so
        // in-progress edits survive. savedProfile is always re-read and is the baseline that
        // onBackPressed compares against.
        if (result != null && result.moveToFirst()) {
            if (editedProfile == null) {
                editedProfile = ProfileStore.profileFromCursor(result);
            }
            savedProfile = ProfileStore.profileFromCursor(result);
            result.close();

            // The name field is hidden here, and populateForm hides usernameText, so the user name
            // is not editable in this editor.
            nameEdit.setVisibility(View.GONE);

            birthDateText.setText(editedProfile.getBirthDateForDisplay(this));
            emailEdit.setText(editedProfile.getEmail());
            genderText.setText(editedProfile.getGenderText(this));
            lookingForText.setText(editedProfile.getInterestedInText(this, false));


            countryText.setText(editedProfile.getCountry());
            stateText.setText(editedProfile.getRegion());
            cityText.setText(editedProfile.getCity());
        }

    }

    private static void setSpinnerLoading(boolean enabled, Spinner spinner, ProgressBar progress) {
        // true enables the spinner and hides the progress bar; false does the reverse, so
        // setSpinnerLoading(false, ...) equals applySpinnerState(false, true, ...).
        applySpinnerState(enabled, !enabled, spinner, progress);
    }

    private static void applySpinnerState(boolean spinnerEnabled, boolean showProgress,
                                          Spinner spinner, ProgressBar progress) {
        spinner.setEnabled(spinnerEnabled);
        // GONE rather than INVISIBLE, so a hidden bar takes no layout space.
        progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }

    /**
     * With forceSkipPasswords true, both the password fields and the metadata answers are left
     * untouched on editedProfile.
     */
    protected void saveFormToProfile(boolean forceSkipPasswords) {
        editedProfile.setEmail(emailEdit.getText().toString());
        if (!forceSkipPasswords) {
            editedProfile.setPassword(passwordEdit.getText().toString());
            editedProfile.setConfirmPassword(passwordConfirmEdit.getText().toString());
        }

        // Gender and looking-for are converted from the label text through the same string setters
        // that onActivityResult uses.
        selectedGender = genderText.getText().toString();
        selectedLookingFor = lookingForText.getText().toString();

        editedProfile.setGenderByString(EditProfileActivity.this, selectedGender);
        editedProfile.setInterestedInByString(EditProfileActivity.this, selectedLookingFor);

        // Location comes from the labels as they read, including a prompt such as the select-state
        // text that onActivityResult puts in after a new country is picked.
        editedProfile.setCountry(countryText.getText().toString());
        editedProfile.setRegion(stateText.getText().toString());
        editedProfile.setCity(cityText.getText().toString());

        // Runs on every form save, including the one done by onBackPressed just to compare, so the
        // last known location is written into editedProfile each time.
        editedProfile.setLocationFromLastKnownLocation(this);


        // Metadata answers are collected only when populateForm has added the layout as
        // answersContainer's first child, and are skipped whenever forceSkipPasswords is true.
        if (answersContainer.getChildAt(0) != null && !forceSkipPasswords) {
            editedProfile.setProfileData(MetadataViewFactory.collectProfileData(this, (LinearLayout) answersContainer
                    .getChildAt(0)));
        }


    }

    protected final boolean validateField(View field) {
        // Dispatches on the view ID; an unknown ID is logged and counts as valid, so a new field
        // needs a case here to be checked at all.
        switch (field.getId()) {
            case R.id.sam_edit_profile_text_name:
                EditText nameEdit = (EditText) field;
                return (FormValidator.validateNotEmpty(this, nameEdit, R.string.sam_registration_username_required)
                        && FormValidator.validateUsername(this, nameEdit) && FormValidator.validateLength
                        (this, nameEdit, R.string.sam_registration_invalid_username));
            case R.id.sam_edit_profile_text_email:
                return FormValidator.validateEmail(this, (EditText) field);
            case R.id.sam_edit_profile_text_password_confirm:
                return FormValidator.validatePasswordsMatch(this, (EditText) field, (EditText) findViewById(R.id
                        .sam_edit_profile_text_password));
            // A non-empty password is checked only for length; an empty one goes on to the match
            // check against the confirm field.
            case R.id.sam_edit_profile_text_password:
                EditText passField = (EditText) field;
                if (FormValidator.validateNotEmpty(this, passField, R.string.sam_registration_passwords_incorrect)) {
                    return FormValidator.validateLength(this, passField, R.string
                            .sam_registration_invalid_password);
                }
                return FormValidator.validatePasswordsMatch(this, passField, (EditText) findViewById(R.id
                        .sam_edit_profile_text_password_confirm));
            // Region is required only when the country label passes validateSpinnerSelected with
            // resource 0; otherwise it counts as valid. City is gated on the state label the same
            // way.
            case R.id.sam_edit_state_txt_view:
                if (FormValidator.validateSpinnerSelected(this, countryText, 0)) {
                    return FormValidator.validateSpinnerSelected(this, (TextView) field, R.string
                            .sam_registration_region_required);
                }
                return true;
            case R.id.sam_edit_city_txt_view:
                if (FormValidator.validateSpinnerSelected(this, stateText, 0)) {
                    return FormValidator.validateSpinnerSelected(this, (TextView) field,
                            R.string.sam_registration_city_required);
                }
                return true;
            case R.id.sam_edit_gender_txt_view:
                return FormValidator.validateSpinnerSelected(this, (TextView) field, R.string
                        .sam_registration_gender_required);
            case R.id.sam_edit_looking_for_txt_view:
                return FormValidator.validateSpinnerSelected(this, (TextView) field, R.string
                        .sam_registration_interestedIn_required);
            case R.id.sam_edit_country_txt_view:
                return FormValidator.validateSpinnerSelected(this, (TextView) field, R.string
                        .sam_registration_country_required);
            default:
                AppLog.logWarning(LOG_TAG2,
                        "Can't validate field " + getResources().getResourceEntryName(field.getId()), null);
                return true;
        }
    }

    protected boolean validateForm() {

        // Two empty password fields skip the password checks; otherwise both must pass. The &&
        // chain stops at the first failing field, so later fields are not checked until the
        // earlier ones pass.
        return (((passwordEdit.getText().length() == 0) && (passwordConfirmEdit.getText().length() == 0)) ||
                (validateField(passwordEdit) && validateField(passwordConfirmEdit)))
                && validateField(emailEdit) && validateField(genderText) && validateField(lookingForText)
                && validateField(countryText) && validateField(stateText)
                && validateField(cityText);
    }

    public void selectGender(View view) {
        // Request codes 1 to 5 match the page_type values and select the branch in
        // onActivityResult; VALUE carries the label's current text.
        Intent mIntent = new Intent(EditProfileActivity.this, CommonRecyclerActivity.class);
        mIntent.putExtra("page_type", 1);
        mIntent.putExtra("VALUE", genderText.getText().toString());
        startActivityForResult(mIntent, 1);
    }

    public void selectLookingFor(View view) {
        Intent mIntent = new Intent(EditProfileActivity.this, CommonRecyclerActivity.class);
        mIntent.putExtra("page_type", 2);
        mIntent.putExtra("VALUE", lookingForText.getText().toString());
        startActivityForResult(mIntent, 2);
    }

    public void selectCountry(View view) {
        Intent mIntent = new Intent(EditProfileActivity.this, CommonRecyclerActivity.class);
        mIntent.putExtra("page_type", 3);
        mIntent.putExtra("VALUE", countryText.getText().toString());
        startActivityForResult(mIntent, 3);
    }

    public void selectState(View view) {
        selectedCountry = countryText.getText().toString();
        // The state picker opens only when the country label no longer equals the select-country
        // prompt, ignoring case; otherwise the tap does nothing.
        if (!selectedCountry.equalsIgnoreCase(EditProfileActivity.this.getResources().getString(R.string.sam_registration_select_country))) {
            Intent mIntent = new Intent(EditProfileActivity.this, CommonRecyclerActivity.class);
            mIntent.putExtra("page_type", 4);
            mIntent.putExtra("country", selectedCountry);
            mIntent.putExtra("VALUE", stateText.getText().toString());
            startActivityForResult(mIntent, 4);
        }
    }

    public void selectCity(View view) {
        selectedCountry = countryText.getText().toString();
        selectedState = stateText.getText().toString();
        // The city picker needs both a country and a state, judged the same way against the
        // select-country and select-state prompts.
        if (!selectedCountry.equalsIgnoreCase(EditProfileActivity.this.getResources().getString(R.string.sam_registration_select_country))
                && !selectedState.equalsIgnoreCase(EditProfileActivity.this.getResources().getString(R.string.sam_registration_select_state))) {
            Intent mIntent = new Intent(EditProfileActivity.this, CommonRecyclerActivity.class);
            mIntent.putExtra("page_type", 5);
            mIntent.putExtra("country", selectedCountry);
            mIntent.putExtra("state", selectedState);
            mIntent.putExtra("VALUE", cityText.getText().toString());
            startActivityForResult(mIntent, 5);
        }
    }

    /**
     * Shared by the country and region spinners: a country pick stores the country and loads
     * regions, and a pick on any other spinner stores the region and loads cities, both as user
     * selections.
     */
    protected final class LocationSelectionListener implements AdapterView.OnItemSelectedListener {

        @Override
        public final void onItemSelected(AdapterView<?> spinner, View selectedView, int position, long id) {
            spinner.requestFocus();
            String selection = ((TextView) selectedView).getText().toString();
            if (spinner.getId() == R.id.sam_edit_profile_spinner_country) {
                editedProfile.setCountry(selection);
                loadRegions(true);
            } else {
                editedProfile.setRegion(selection);
                loadCities(true);
            }
        }

        @Override
        public final void onNothingSelected(AdapterView spinner) {
            AppLog.logWtf(LOG_TAG2, "The impossible happened!?", null);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        switch (requestCode) {
            case 1:
                // Make sure the request was successful
                if (resultCode == RESULT_OK && data != null) {
                    selectedGender = data.getStringExtra("gender");
                    genderText.setText(selectedGender);
                    editedProfile.setGenderByString(EditProfileActivity.this, selectedGender);

                    profileChanged = true;
                }
                break;
            case 2:
                // Make sure the request was successful
                if (resultCode == RESULT_OK && data != null) {
                    selectedLookingFor = data.getStringExtra("looking_for");
                    lookingForText.setText(selectedLookingFor);
                    editedProfile.setInterestedInByString(EditProfileActivity.this, selectedLookingFor);

                    profileChanged = true;
                }
                break;
            case 3:
                // Make sure the request was successful
                if (resultCode == RESULT_OK && data != null) {
                    // A new country resets the state and city labels to their prompts, and a new
                    // state resets the city label; editedProfile's region and city are not cleared
                    // here, but the next form save copies the prompt text in.
                    stateText
                            .setText(EditProfileActivity.this.getResources().getString(R.string.sam_registration_select_state));
                    cityText
                            .setText(EditProfileActivity.this.getResources().getString(R.string.sam_registration_select_city));

                    selectedCountry = data.getStringExtra("country");
                    countryText.setText(selectedCountry);

                    editedProfile.setCountry(selectedCountry);

                    profileChanged = true;
                }
                break;
            case 4:
                // Make sure the request was successful
                if (resultCode == RESULT_OK && data != null) {
                    cityText
                            .setText(EditProfileActivity.this.getResources().getString(R.string.sam_registration_select_city));

                    selectedState = data.getStringExtra("state");
                    stateText.setText(selectedState);

                    editedProfile.setRegion(selectedState);

                    profileChanged = true;
                }
                break;
            case 5:
                // Make sure the request was successful
                if (resultCode == RESULT_OK && data != null) {
                    selectedCity = data.getStringExtra("city");
                    cityText.setText(selectedCity);

                    editedProfile.setCity(selectedCity);

                    profileChanged = true;
                }
                break;
        }
    }


    public void onBirthDateClick(View view) {
        FragmentManager fm = getSupportFragmentManager();
        // The picker gets today minus 18 years as its first argument, together with the stored
        // birth date parts.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, -18);
        int year = editedProfile.getBirthYear();
        int month = editedProfile.getBirthMonthForDate();
        int day = editedProfile.getBirthDay();
        // A birth year of 0 counts as no stored date, so a profile without one passes year, month
        // and day all as -1.
        if (year == 0) {
            year = -1;
            month = -1;
            day = -1;
        }
        DatePickerWidgetDialogFragment.newInstance(cal.getTime(),
                year, month, day).show(fm, "birthDatePrompt");
    }
}
