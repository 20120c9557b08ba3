/*
 * Inflates a password form and, when the Next button is tapped with a non-empty password, passes
 * the password to LoginActivity.loginWithPassword.
 */
package com.bravario.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.bravario.android.R;
import com.bravario.android.activity.LoginActivity;
import com.bravario.android.util.FormValidator;

/**
 * LoginActivity's page 3: the Facebook account matches an existing profile, so the profile's
 * password is asked for and the login joins the two (LoginActivity.loginWithPassword).
 */
public class FacebookPasswordFragment extends Fragment {

    /**
     * Set in onActivityCreated and read in the click handler, which can only run after that.
     */
    EditText passwordBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sam_facebook_password_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        // onActivityCreated runs after onCreateView has returned the view, so getView is not null
        // here.
        passwordBox = (EditText) getView().findViewById(R.id.sam_facebook_edit_box_password);

        ((Button) getView().findViewById(R.id.btn_facebook_password_next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless validateNotEmpty returns true for the box. The cast means
                // this fragment works only when hosted by LoginActivity; any other host would
                // cause a ClassCastException on tap.
                if (FormValidator.validateNotEmpty(getActivity(), passwordBox, R.string.sam_login_password_required)) {
                    ((LoginActivity) getActivity()).loginWithPassword(passwordBox.getText().toString());
                }
            }
        });
    }
}
