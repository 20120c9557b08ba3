/*
 * Runs sign-in across four fragment pages shown one at a time inside a container view. It starts
 * password, Facebook-token or combined logins, and each one first needs a location: the cached
 * field, the last known fix, or a fresh fix from GpsUtil. A login inserts a row into the login
 * content provider. A ContentObserver on the returned URI then reads FetchState, and either
 * completes the session (IAP sync, then HomeActivity) or picks a follow-up page. When
 * safetyEnabled is set, success waits behind an agree panel, and leaving the panel while it is
 * shown logs the session out again.
 */
package com.bravario.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bravario.android.R;
import com.bravario.android.SAMApplication;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.provider.FetchState;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.fragments.dialog.ForgotDialogFragment;
import com.bravario.android.fragments.dialog.ProgressDialogFragment;
import com.bravario.android.util.AppHelper;
import com.bravario.android.util.FormValidator;
import com.bravario.android.util.GpsUtil;
import com.bravario.android.util.ServiceMessageParser;
import com.bravario.android.util.SkuCatalog;
import com.bravario.android.util.billing.BillingCallback;
import com.bravario.android.util.billing.IabResult;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends BaseActivity implements ForgotDialogFragment.ForgotDialogListener, ProgressDialogFragment.FragmentDialogListener {

    /**
     * Set to true in onCreate. When true, a successful login shows the agree panel and holds the
     * messages instead of going home at once.
     */
    protected boolean safetyEnabled = false;
    private LinearLayoutCompat safetyLayout;
    protected Button agreeButton;
    protected RelativeLayout container;
    TextView agreeTermsText;

    protected EditText usernameField;

    protected EditText passwordField;

    /**
     * True from the insertion of a login row until a result is settled; onResume uses it to check
     * a result that arrived while the observer was unregistered.
     */
    protected boolean awaitingLoginResult;
    /**
     * While true, showProgressDialog only removes dialogs and never shows a new one.
     */
    protected boolean paused;
    protected boolean iapAvailable;

    protected boolean locationTimedOut = false;
    protected GpsUtil.LocationFinder locationRequest;
    /**
     * Set from a registration result in onActivityResult and consumed once in onResume, together
     * with isFacebookLogin.
     */
    protected boolean fbLoginPending = false;
    protected boolean isFacebookLogin = false;
    protected Location location;
    protected BillingCallback iapHelper;
    protected boolean locationWaiting = false;
    /**
     * Row URI returned by the login insert. It is handed across configuration changes through
     * onRetainCustomNonConfigurationInstance and read back in onCreate.
     */
    protected Uri loginUri;
    private boolean unusedFlag = false;

    /**
     * Static, so shared by every LoginActivity instance. onCreate does the IAP setup and Facebook
     * registration only while this or loginCallback is null, so the callback stays bound to the
     * instance that created it.
     */
    private static CallbackManager callbackManager;
    private static FacebookCallback<LoginResult> loginCallback;
    public String fbUserId = "";
    public String fbToken;
    private int currentPage = 0;
    /**
     * The index is the page number used by showPage and onBackPressed; checkLoginResult chooses
     * pages 2 and 3 after failed logins.
     */
    private Fragment[] pageFragments = new Fragment[4];
    private Handler handler;
    public String profileName;
    /**
     * Success messages held while the agree panel is visible. The agree button passes them to
     * handleLoginSuccess, which resets them to null.
     */
    public String[] messages;
    private static int loginActivityCount;
    public List<String> readPermissions = Arrays.asList("email");

    public final void setUsernameField(EditText usernameEdit) {
        this.usernameField = usernameEdit;
    }

    public final void setPasswordField(EditText passwordEdit) {
        this.passwordField = passwordEdit;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        safetyEnabled = true;
        setContentView(R.layout.sam__login_activity_layout);
        container = (RelativeLayout) findViewById(R.id.sam_login_container);
        if (safetyEnabled) {
            safetyLayout = (LinearLayoutCompat) findViewById(R.id.safety_layout);
            agreeButton = (Button) findViewById(R.id.btn_i_agree);
            agreeTermsText = (TextView) findViewById(R.id.agree_terms_fblogin_text);
            agreeTermsText.setVisibility(View.VISIBLE);
            agreeTermsText.setText(R.string.agree_terms);

            // Span offsets follow this text: "Terms of Use" starts after 43 characters and is 12
            // long (43 to 55), and "Privacy Policy" starts at 94 and is 14 long (94 to 108).
            // Editing the text means recomputing all four setSpan ranges.
            SpannableString ss = new SpannableString("By clicking \"REGISTER\", you agree with our Terms of Use.Learn how we process your data in our Privacy Policy");
            ClickableSpan clickableTerm = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    Intent homeTos = new Intent(LoginActivity.this, WebActivity.class);
                    homeTos.putExtra("title", getResources().getString(R.string.sam_home_tos));
                    homeTos.putExtra("url", "http://www.sitehost.example/ContentPage_id_4.aspx");
                    startActivity(homeTos);
                }
            };
            ClickableSpan clickableSpanPrivacy = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    Intent homeTos = new Intent(LoginActivity.this, WebActivity.class);
                    homeTos.putExtra("title", getResources().getString(R.string.sam_home_privacy));
                    homeTos.putExtra("url", "https://www.sitehost.example/ContentPage_id_5.aspx");
                    startActivity(homeTos);
                }
            };
            ss.setSpan(clickableTerm, 43, 55, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(clickableSpanPrivacy, 94, 108, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), 43, 55, 0);
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), 94, 108, 0);
            agreeTermsText.setText(ss);
            // Without LinkMovementMethod the ClickableSpan onClick handlers would not receive
            // taps.
            agreeTermsText.setMovementMethod(LinkMovementMethod.getInstance());
            agreeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // messages is non-null only after checkLoginResult has shown the panel for a
                    // success, so an earlier tap does nothing.
                    if (messages != null) {
                        handleLoginSuccess(messages);
                    }
                }
            });
        }
        // Null on a fresh start. After a configuration change it is the URI of the login started
        // by the previous instance.
        loginUri = (Uri) getLastCustomNonConfigurationInstance();
        FragmentManager fragmentmanager = getSupportFragmentManager();

        pageFragments[0] = fragmentmanager.findFragmentById(R.id.sam_login_map_only);
        pageFragments[1] = fragmentmanager.findFragmentById(R.id.login_fragment);
        pageFragments[2] = fragmentmanager.findFragmentById(R.id.facebook_screen_name_fragment);
        pageFragments[3] = fragmentmanager.findFragmentById(R.id.facebook_password_fragment);

        Intent intent = getIntent();
        // A launch with the login extra signs out of Facebook and opens the password page with the
        // container hidden; any other launch opens page 0.
        if (intent != null && intent.getBooleanExtra("login", false)) {
            //logout from facebook before showing login page
            if (LoginManager.getInstance() != null) {
                LoginManager.getInstance().logOut();
            }

            showPage(1);
            hideContainer();
        } else {
            showPage(0);
        }
        // The location-failure dialog is shown when the launcher passed locFail and either this is
        // a first creation or the saved state also carries locFail.
        if (!locationTimedOut && intent != null && intent.getBooleanExtra("locFail", false) && (savedInstanceState == null || savedInstanceState.getBoolean("locFail", false))) {
            showLocationTimeoutDialog();
        }
        if (callbackManager == null || loginCallback == null) {
            // The billing key is read from manifest meta-data.
            iapHelper = new BillingCallback(this, AppHelper.getMetaDataString(this, "com.bravario.android.playKey"));
            iapHelper.startSetup(new BillingCallback.SetupListener() {
                @Override
                public void onSetupFinished(IabResult result) {
                    // iapAvailable becomes true only after a successful setup; handleLoginSuccess
                    // uses it for one inventory sync.
                    if (result.isSuccess()) {
                        iapAvailable = true;
                    } else {
                        Log.w("SAMLoginActivity", "Couldn't set up IAP check: " + result.message);
                    }
                }
            });
            if (LoginManager.getInstance() != null) {
                // Logging out before registering means the user must complete a fresh Facebook
                // login, whose success passes the token to loginWithFacebookToken.
                LoginManager.getInstance().logOut();
            }
            LoginManager.getInstance().registerCallback(
                    getCallbackManager(),
                    loginCallback == null ? (loginCallback=new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            loginWithFacebookToken(loginResult.getAccessToken());
                        }

                        @Override
                        public void onCancel() {
                            Toast.makeText(LoginActivity.this, "Cancelled Facebook Login...", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Toast.makeText(LoginActivity.this, "Failed Facebook Login...", Toast.LENGTH_LONG).show();
                        }
                    }) : loginCallback);

        }
    }

    private void hideContainer() {
        container.setVisibility(View.GONE);
    }

    private void showContainer() {
        container.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // While the agree panel is visible, back never navigates. If a username is known, the new
        // session is cleared and the fields are blanked; the press is consumed either way.
        if (safetyEnabled) {
            if (safetyLayout != null && safetyLayout.getVisibility() == View.VISIBLE) {
                if (profileName != null && !profileName.equals("")) {
                    clearSession(profileName);
                    safetyLayout.setVisibility(View.GONE);
                    if (usernameField != null && passwordField != null) {
                        usernameField.setText("");
                        passwordField.setText("");
                    }
                }
                return;
            }
        }
        // Back goes from page 3 to 2, from page 1 to 0, and from page 2 to 0 with a Facebook
        // logout. Leaving pages 1 or 2 also shows the container again. Page 0 falls through to the
        // default back behaviour.
        if (currentPage > 0) {
            if (currentPage == 1 || currentPage == 2) {
                showContainer();
            }
            if (currentPage == 2) {
                showPage(0);
                LoginManager.getInstance().logOut();
            } else {
                showPage(currentPage - 1);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the fragment at index page and hides the other three in one transaction; an index
     * outside 0 to 3 hides them all.
     */
    public final void showPage(int page) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            currentPage = page;
            for (int i = 0; i < pageFragments.length; i++) {
                if (i == page) {
                    transaction.show(pageFragments[i]);
                } else {
                    transaction.hide(pageFragments[i]);
                }
            }
            transaction.commit();
            return;
        } catch (IllegalStateException e) {
            return;
        }
    }


    /**
     * Combined login: sends the stored Facebook id and token with profileName and the given
     * password, flag 1. Lookup order is the cached field, then the last known location, then a
     * fresh fix if any provider is enabled, else a toast.
     */
    public final void loginWithPassword(String password) {
        Location currentLocation = location;
        if (currentLocation == null) {
            currentLocation = GpsUtil.getLastLocation(this);
        }
        if (currentLocation == null) {
            if (GpsUtil.hasEnabledProvider((LocationManager) getSystemService(Context.LOCATION_SERVICE))) {
                showLocationWait();
                locationRequest = requestLocation(fbUserId, fbToken, profileName, password, 1);
            } else {
                Toast.makeText(this, R.string.sam_login_location_required, Toast.LENGTH_LONG).show();
            }
        } else {
            insertLoginRequest(currentLocation, fbUserId, fbToken, profileName, password, 1);
        }
    }

    /**
     * currentLocation must be non-null. The insert hands the request to the provider, and the
     * returned row URI is what the observer and every later query use.
     */
    public final void insertLoginRequest(Location currentLocation, String fbUserId, String fbToken, String username, String password, int loginPlusFacebook) {
        awaitingLoginResult = true;
        ContentValues values = SamContract.LoginColumns.buildLoginValues(username, password, currentLocation.getLatitude(), currentLocation.getLongitude(), fbUserId, fbToken, loginPlusFacebook);
        loginUri = getContentResolver().insert(SamContract.LoginColumns.contentUri, values);
        // Must come after the insert, because the observer is registered on the new loginUri.
        registerLoginObserver();
    }

    public void btnPrivacy(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.sam_dialog_privacy);
        dialog.setCancelable(true);
        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void onLoginClicked(View view) {
        hideContainer();
        showPage(1);
    }

    public final void attemptLogin() {
        // The conditions short-circuit, so the password check runs only when the username check
        // passes.
        if (FormValidator.validateNotEmpty(this, usernameField, R.string.sam_login_username_required) && FormValidator.validateNotEmpty(this, passwordField, R.string.sam_login_password_required)) {
            Location currentLocation = location;
            if (currentLocation == null) {
                currentLocation = GpsUtil.getLastLocation(this);
            }
            if (currentLocation == null) {
                if (GpsUtil.hasEnabledProvider((LocationManager) getSystemService(Context.LOCATION_SERVICE))) {
                    showLocationWait();
                    // profileName is captured here because handleLoginSuccess, onBackPressed and
                    // onStop rely on it after the location arrives.
                    profileName = usernameField.getText().toString();
                    String password = passwordField.getText().toString();
                    locationRequest = requestLocation(null, null, profileName, password, 0);
                } else {
                    Toast.makeText(this, R.string.sam_login_location_required, Toast.LENGTH_LONG).show();
                }
            } else {
                profileName = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                insertLoginRequest(currentLocation, null, null, profileName, password, 0);
            }
        }
    }

    public void onRegisterClicked(View view) {
        Intent intent = new Intent(this, RegistrationActivity.class);
        intent.putExtra("profileName", usernameField.getText().toString());
        // Request code 1 is shared with FacebookProfileCallback, so onActivityResult handles both
        // registration paths.
        startActivityForResult(intent, 1);
    }

    public void onForgotClicked(View view) {
        FragmentManager fm = getSupportFragmentManager();
        if (!isFinishing()) {
            ForgotDialogFragment forgotDialog = ForgotDialogFragment.newInstance(this);
            forgotDialog.show(fm, "forgotDialogue");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding to the Facebook callback manager first lets the SDK process its own login
        // result before the request-code check below.
        getCallbackManager().onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK (-1) result carrying credentials fills the form and sets fbLoginPending;
        // onResume runs after this method and performs the login. A result code of 1
        // (RESULT_FIRST_USER) closes the login screen instead.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("username") && data.hasExtra("password")) {
                usernameField.setText(data.getCharSequenceExtra("username"));
                passwordField.setText(data.getCharSequenceExtra("password"));
                fbLoginPending = true;
                isFacebookLogin = data.hasExtra("isFacebook") ? (data.getBooleanExtra("isFacebook", false)) : false;
            }

        } else if (requestCode == 1 && resultCode == 1) {
            finish();
        }
    }

    @Override
    public final void onCancelled(String tag) {
        // Only showLocationWait shows the loginWait dialog as cancelable, so cancelling it stops
        // the pending location finder and clears the wait flag.
        if ("loginWait".equals(tag)) {
            if (locationRequest != null) {
                locationRequest.stop();
            }
            locationRequest = null;
            locationWaiting = false;
        }
    }


    @Override
    public final void onForgotSubmitted(String target, String email) {
        // The email is wrapped in a single-key map, serialized and inserted with the target into
        // the forgot-command URI for the provider to handle.
        Map<String, Object> queryObject = new HashMap<String, Object>();
        queryObject.put("email", email);
        ContentValues values = new ContentValues();
        values.put("target", target);
        values.put("json", ServiceMessageParser.toJson(queryObject));
        getContentResolver().insert(SamContract.CommandUris.forgotUri, values);
    }

    private void registerLoginObserver() {
        // The login progress dialog is not cancelable. Unregistering first keeps the observer from
        // being registered twice when a login is retried.
        showProgressDialog("loginWait", R.string.sam_login_dialog_title, R.string.sam_login_dialog_message, true, false);
        getContentResolver().unregisterContentObserver(loginObserver);
        getContentResolver().registerContentObserver(loginUri, true, loginObserver);
    }

    /**
     * The Handler is created with the activity, so onChange runs on that thread. The observer
     * unregisters itself after one change, so each registration handles one notification.
     */
    protected ContentObserver loginObserver = new ContentObserver(new Handler()) {
        @Override
        public final void onChange(boolean selfChange) {
            checkLoginResult();
            getContentResolver().unregisterContentObserver(this);
        }
    };

    protected final void checkLoginResult() {
        // Dismisses the loginWait dialog before the state is read.
        showProgressDialog("loginWait", 0, 0, false, false);
        FetchState loginState = FetchState.queryFromResolver(getContentResolver(), loginUri);
        // State 1 leaves awaitingLoginResult set and does nothing further; state 2 is treated as
        // success; any other state is a failure.
        if (loginState.state == 1) {
            return;
        }
        if (loginState.state == 2) {
            if (safetyEnabled && safetyLayout != null) {
                awaitingLoginResult = false;
                messages = loginState.messages;
                safetyLayout.setVisibility(View.VISIBLE);
            } else {
                handleLoginSuccess(loginState.messages);
            }
            return;
        }
        awaitingLoginResult = false;
        // The failure kind comes from what the stored row holds: fbid, username and password give
        // 3; fbid and username give 2; fbid alone gives 1; anything else gives 0. For example, a
        // row written by loginWithFacebookToken with null username and password gives 1, and that
        // opens page 2.
        Cursor cursor = getContentResolver().query(loginUri, null, null, null, null);
        int loginKind = 0;
        if (cursor != null && cursor.moveToFirst()) {
            String fbid = cursor.getString(cursor.getColumnIndex("fbid"));
            String username = cursor.getString(cursor.getColumnIndex("username"));
            String password = cursor.getString(cursor.getColumnIndex("password"));
            if (fbid != null && !fbid.equals("") && username != null && !username.equals("") && password != null && !password.equals("")) {
                loginKind = 3;
            } else if (fbid != null && !fbid.equals("") && username != null && !username.equals("")) {
                loginKind = 2;
            } else if (fbid != null && !fbid.equals("")) {
                loginKind = 1;
            } else {
                loginKind = 0;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        String[] errorMessage = loginState.messages;
        String reason = getString(R.string.sam_login_failed);
        // The first server message replaces the generic failure text when one is present.
        if (errorMessage.length > 0) {
            reason = errorMessage[0];
        }
        // Kinds 1 and 3 open page 2 and kind 2 opens page 3; kinds 0 and 3 also toast the reason.
        switch (loginKind) {
            case 0:
                hideContainer();
                Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                hideContainer();
                showPage(2);
                break;
            case 2:
                hideContainer();
                showPage(3);
                break;
            case 3:
                hideContainer();
                showPage(2);
                Toast.makeText(this, reason, Toast.LENGTH_SHORT).show();
                break;
            default:
                showContainer();
                break;

        }


    }

    protected final void handleLoginSuccess(String[] messages) {
        boolean isValidSession = false;
        if (messages.length > 0) {
            Log.d("SAMLoginActivity", "Messages: " + Arrays.toString(messages));
            Toast.makeText(this, getString(R.string.sam_login_success_with_message, messages[0]), Toast.LENGTH_LONG).show();
        }
        Cursor cursor = getContentResolver().query(loginUri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                isValidSession = true;
                // Session.login builds the session from the row, and profileName takes the stored
                // username, which clearSession later uses.
                Session session = Session.login(cursor);
                profileName = session.getUsername();
                // Session logged in. Now try to sync IAP...
                if (iapAvailable) {
                    // With IAP ready, the inventory is synced once and the flag cleared. Otherwise
                    // DataHub.updatePremium is called with null.
                    new SkuCatalog.InventoryTask(iapHelper).execute();
                    iapAvailable = false; // Only refresh this once in this context
                } else {
                    DataHub.updatePremium((Date) null);
                }
                AppHelper.updateRateNagState(this, false, false);
                GpsUtil.scheduleGpsUpdate(this);
                handler = new Handler();
                // Posting defers navigation until this call returns. goHomeRunnable hides the
                // panel, starts HomeActivity and finishes this activity.
                handler.post(goHomeRunnable);
            }
            cursor.close();
        }
        // A success state with no readable row is reported to analytics as an error event,
        // labelled Premium or Free User from Session.
        if (!isValidSession) {
            SAMApplication app = ((SAMApplication) getApplication());
            Tracker tracker = app.getTracker();
            tracker.send(new HitBuilders.EventBuilder().setCategory("Android:Error").setAction("Failed to load logged in details after successful login...").setLabel(Session.getInstance().isPremium() ? "Premium" : "Free User").build());
        }
        // Clearing messages stops a second agree tap from running the success path again.
        this.messages = null;
    }

    private Runnable goHomeRunnable = new Runnable() {
        @Override
        public final void run() {
            if (safetyLayout != null) {
                safetyLayout.setVisibility(View.GONE);
            }
            Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
    };

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
        // While paused the observer is gone, so onResume rechecks through awaitingLoginResult.
        getContentResolver().unregisterContentObserver(loginObserver);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return loginUri;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Handles a result that arrived while paused: state 1 keeps waiting, state 2 completes the
        // login, and anything else shows the generic failure toast without choosing a page.
        if (loginUri != null && awaitingLoginResult) {
            FetchState loginState = FetchState.queryFromResolver(getContentResolver(), loginUri);
            if (loginState.state == 1) {
                return;
            } else if (loginUri != null && loginState.state == 2) {
                handleLoginSuccess(loginState.messages);
                return;
            }
            awaitingLoginResult = false;
            Toast.makeText(this, getString(R.string.sam_login_failed), Toast.LENGTH_SHORT).show();
            return;
        }
        if (locationWaiting) {
            showLocationWait();
        } else if (fbLoginPending && isFacebookLogin) {
            showContainer();
            showPage(0);
            fbLoginPending = false;
            isFacebookLogin = false;
            //start the location manager to login with facebook
            Location currentLocation = location;
            if (currentLocation == null) {
                currentLocation = GpsUtil.getLastLocation(this);
            }
            if (currentLocation == null) {
                if (GpsUtil.hasEnabledProvider((LocationManager) getSystemService(Context.LOCATION_SERVICE))) {
                    showLocationWait();
                    profileName = usernameField.getText().toString();
                    locationRequest = requestLocation(fbUserId, fbToken, null, null, 0);
                } else {
                    Toast.makeText(this, R.string.sam_login_location_required, Toast.LENGTH_LONG).show();
                }
            } else {
                profileName = usernameField.getText().toString();
                insertLoginRequest(currentLocation, fbUserId, fbToken, null, null, 0);
            }
        } else if (fbLoginPending) {
            fbLoginPending = false;
            onLoginClicked(null);
            attemptLogin();
        }
    }

    public final void showProgressDialog(String tag, int title, int text, boolean show, boolean isCancelable) {
        // isDestroyed exists only from API 17, so older devices check isFinishing alone.
        if (isFinishing() || (Build.VERSION.SDK_INT >= 17 && isDestroyed())) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (isFinishing()) {
            return;
        }
        // show=true replaces any dialog with the same tag, which is how the location-wait dialog
        // becomes the login-progress dialog. show=false only removes it. commitAllowingStateLoss
        // lets the removal go ahead after the state is saved.
        if (show) {
            ProgressDialogFragment dialog = (ProgressDialogFragment) fm.findFragmentByTag(tag);
            if (dialog != null) {
                fm.beginTransaction().remove(dialog).commitAllowingStateLoss();
            }
            if (!paused) {
                dialog = ProgressDialogFragment.newInstance(getString(title), getString(text), isCancelable);
                dialog.show(fm, tag);
            }
        } else {
            ProgressDialogFragment dialog = (ProgressDialogFragment) fm.findFragmentByTag(tag);
            if (dialog != null) {
                getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
            }
        }
    }

    protected final void showLocationTimeoutDialog() {
        // Set before the isFinishing check, so the onCreate condition does not show the dialog
        // again.
        locationTimedOut = true;
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.sam_location_timeout_title).setMessage(R.string.sam_location_timeout_message).setPositiveButton(R.string.sam_sam_locfail_ok, null).setNeutralButton(R.string.sam_location_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location-source settings screen.
                startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
            }
        }).setCancelable(true).show();
    }

    private void showLocationWait() {
        showProgressDialog("loginWait", R.string.sam_login_dialog_title, R.string.sam_login_loc_wait_message, true, true);
        locationWaiting = true;
    }

    /**
     * Created lazily and shared through the static field.
     */
    private static CallbackManager getCallbackManager() {
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
        return callbackManager;
    }

    public final void loginWithFacebookToken(AccessToken accessToken) {
        Location currentLocation = location;
        // The id and token are kept in fields for loginWithPassword and the Facebook branch of
        // onResume.
        String userId = fbUserId = accessToken.getUserId();
        String token = fbToken = accessToken.getToken();
        if (currentLocation == null) {
            currentLocation = GpsUtil.getLastLocation(LoginActivity.this);
        }
        if (currentLocation == null) {
            if (GpsUtil.hasEnabledProvider((LocationManager) getSystemService(Context.LOCATION_SERVICE))) {
                locationRequest = requestLocation(userId, token, null, null, 0);
            } else {
                Toast.makeText(LoginActivity.this, R.string.sam_login_location_required, Toast.LENGTH_LONG).show();
            }
        } else {
            insertLoginRequest(currentLocation, userId, token, null, null, 0);
        }
    }

    private GpsUtil.LocationFinder requestLocation(final String fbUserId, final String fbToken, final String username, final String password, final int loginPlusFacebook) {
        // The success handler takes the Location from msg.obj, clears the request and wait flags,
        // inserts the login and saves the fix as a recent location. The failure handler shows a
        // toast when arg1 is 1 and the timeout dialog otherwise.
        return GpsUtil.startLocationFinder(LoginActivity.this, true, 30000L, new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message msg) {
                location = (Location) msg.obj;
                locationRequest = null;
                locationWaiting = false;
                insertLoginRequest(location, fbUserId, fbToken, username, password, loginPlusFacebook);
                GpsUtil.saveRecentLocation(getContentResolver(), location.getLatitude(), location.getLongitude(), location.getTime());
                return true;
            }
        }, new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message msg) {
                locationRequest = null;
                locationWaiting = false;
                if (msg.arg1 != 1) {
                    showLocationTimeoutDialog();
                } else {
                    Toast.makeText(LoginActivity.this, R.string.sam_login_location_required, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });
    }

    private void clearSession(String username) {
        try {
            // Deletes the login rows matching the username query parameter, clears the search
            // preferences, then logs out both the Session and Facebook. An exception at any step
            // stops the rest silently.
            getContentResolver().delete(SamContract.LoginColumns.contentUri.buildUpon().appendQueryParameter("username", username).build(), null, null);
            SharedPreferences sharedPreferences = getSharedPreferences("shrdPrfs_search_destiny", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear().apply();
            Session.logout();
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        // Same clean-up as back on the agree panel, so a login that was never agreed to does not
        // stay signed in after the activity stops.
        if (safetyEnabled) {
            if (safetyLayout != null && safetyLayout.getVisibility() == View.VISIBLE) {
                if (profileName != null && !profileName.equals("")) {
                    safetyLayout.setVisibility(View.GONE);
                    clearSession(profileName);
                    if (usernameField != null && passwordField != null) {
                        usernameField.setText("");
                        passwordField.setText("");
                    }
                }
            }
        }
        super.onStop();
    }
}
