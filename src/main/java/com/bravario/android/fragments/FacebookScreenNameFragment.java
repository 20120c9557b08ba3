/*
 * Collects a screen name for Facebook sign-up inside a LoginActivity, then either starts Facebook
 * login or reports the name as taken. A button click checks that the field is not empty and calls
 * submitScreenName(true). That first pass asks ProfileStore for the name, and a found profile
 * means the name is taken, so page 2 and a toast appear at once. Otherwise it shows a progress
 * dialog and registers a ContentObserver on the profile URI for that name. When that URI changes,
 * the observer removes itself and runs submitScreenName(false), which stores the name on the
 * activity and starts Facebook login with a Graph "me" request; onPause unregisters any observer
 * still held.
 */
package com.bravario.android.fragments;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.bravario.android.R;
import com.bravario.android.activity.FacebookProfileCallback;
import com.bravario.android.activity.LoginActivity;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.profile.ProfileStore;
import com.bravario.android.util.FormValidator;

public class FacebookScreenNameFragment extends Fragment {
    private static final String logTag = "SAM" + FacebookScreenNameFragment.class.getSimpleName();

    EditText screenNameBox;
    protected ContentResolver contentResolver;
    /**
     * Observer registered by the first pass of submitScreenName on one name's profile URI; onPause
     * unregisters it and sets the field back to null.
     */
    protected ContentObserver contentObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (ViewGroup) inflater.inflate(R.layout.sam_facebook_screenname_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        contentResolver = getActivity().getContentResolver();

        screenNameBox = (EditText) getView().findViewById(R.id.sam_facebook_edit_box_screen_name);
        if (!screenNameBox.hasFocus()) {
            screenNameBox.requestFocus();
        }

        ((Button) getView().findViewById(R.id.btn_facebook_screen_name_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A false result from FormValidator ends the click here, so only a non-empty name
                // reaches submitScreenName, and it always starts with the checking pass.
                if (!FormValidator.validateNotEmpty(getActivity(), screenNameBox, R.string.sam_login_username_required)) {
                    return;
                }else{
                    submitScreenName(true);
                }
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
        if (contentObserver != null) {
            // Unregistering goes through the activity's resolver, so with no attached activity the
            // observer and the field are left unchanged.
            if (getActivity() != null) {
                getActivity().getContentResolver().unregisterContentObserver(contentObserver);
                contentObserver = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs in two passes: with performCheck true it may wait on a ContentObserver, and with false
     * it acts on the lookup result directly. A non-null loadProfile result counts as the name
     * being taken, and a call does nothing when the fragment has no activity.
     */
    private void submitScreenName(boolean performCheck) {

        if (getActivity() != null) {

            // check to make sure profile name hasn't already been taken
            boolean profileNameTaken = (ProfileStore.loadProfile(getActivity(), screenNameBox.getText().toString(), performCheck, true) != null);

            // The host must be a LoginActivity; any other activity makes this cast throw
            // ClassCastException.
            final LoginActivity activity = (LoginActivity) getActivity();

            if (!profileNameTaken && performCheck) {
                // Show dialog and wait...
                activity.showProgressDialog("facebookScreenName", R.string.sam_login_dialog_title, R.string.sam_login_dialog_message, true, false);

                // The typed name becomes one path segment, so a name like ann yields the profiles
                // content URI followed by /ann.
                final Uri uri = SamContract.ProfilesColumns.contentUri.buildUpon().appendPath(screenNameBox.getText().toString()).build();
                // new Handler() binds to the calling thread's looper; this pass is only started
                // from the click, so onChange is delivered on the main thread.
                contentObserver = new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // we want to invoke this code just once and then
                        // immediately unregister self for subsequent notifications
                        if (getActivity() != null) {
                            // Unregistering before the second pass keeps later changes from
                            // running it again, and that pass uses false, so it never registers
                            // another observer.
                            getActivity().getContentResolver().unregisterContentObserver(this);
                            submitScreenName(false);
                        }
                    }
                };
                // With notifyForDescendants false, only notifications for exactly this URI reach
                // the observer.
                getActivity().getContentResolver().registerContentObserver(uri, false, contentObserver);
            } else {
                activity.showProgressDialog("facebookScreenName", 0, 0, false, false);

                // The Graph request callback reads the chosen name from the activity, so it is
                // stored there before the request starts.
                activity.profileName = screenNameBox.getText().toString();
                // Login runs only when the name is free and the checking pass is over; a taken
                // name on either pass ends on page 2 with a toast.
                if (!profileNameTaken) {
                    // Facebook Login

                    LoginManager.getInstance().logInWithReadPermissions(activity, activity.readPermissions);
                    // The request uses whatever access token is current when it is built and hands
                    // its response to a FacebookProfileCallback holding the activity.
                    GraphRequest request = GraphRequest.newMeRequest(
                            AccessToken.getCurrentAccessToken(), new FacebookProfileCallback(activity));
                    Bundle parameters = new Bundle();
                    // Asks for the listed profile fields, including a picture sized 360 by 360.
                    parameters.putString("fields", "name,picture.type(large).width(360).height(360),religion,email,gender,relationship_status,quotes,interested_in,id,education,hometown,languages,birthday");
                    request.setParameters(parameters);
                    request.executeAsync();

                } else {
                    activity.showPage(2);
                    Toast.makeText(getActivity(), getString(R.string.sam_facebook_username_exists), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
