/*
 * Sets up the sign-in form. It finds the username and password fields, hands them to
 * LoginActivity, and wires the sign-in, sign-up, forgot-password and privacy controls to the
 * activity's handlers. It also builds the terms notice as a SpannableString whose "Terms of Use"
 * and "Privacy Policy" words are coloured and clickable through TermsSpan and PrivacySpan. The
 * activity reference is captured in onCreateView and used by the click handlers set in
 * onActivityCreated, which runs afterwards.
 */
package com.bravario.android.fragments;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravario.android.R;
import com.bravario.android.activity.LoginActivity;
import com.bravario.android.util.FormValidator;

public class LoginFragment extends Fragment {

	private static final String logTag = "SAM" + LoginFragment.class.getSimpleName();

    private EditText usernameField;
    private EditText passwordField;

    TextView termsText;

    protected ContentObserver contentObserver;
    protected ContentResolver contentResolver;

	private LoginActivity activity;

	private Cursor cursor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup viewContainer = (ViewGroup) inflater.inflate(R.layout.sam_login_fragment, container, false);
		// The cast requires the host to be a LoginActivity; any other activity throws
		// ClassCastException here.
		activity = (LoginActivity)getActivity();

		return viewContainer;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		contentResolver = getActivity().getContentResolver();

		usernameField = (EditText) getView().findViewById(R.id.sam__login_edit_username);
        passwordField = (EditText) getView().findViewById(R.id.sam__login_edit_password);
        termsText = (TextView) getView().findViewById(R.id.agree_terms_login_text);

        // Each field's error message is cleared as soon as its text is edited.
        FormValidator.addClearErrorOnChange(usernameField);
        FormValidator.addClearErrorOnChange(passwordField);

		// The activity receives the field views themselves; the sign-in click below calls
		// attemptLogin on the activity rather than reading them here.
		activity.setUsernameField(usernameField);
		activity.setPasswordField(passwordField);

		Context ctx = getContext();
		termsText.setVisibility(View.VISIBLE);
		// The spanned notice is only built while the fragment has a context, which the spans also
		// keep for starting WebActivity.
		if (ctx != null) {
			termsText.setText(R.string.agree_terms_signin_text);
			// The span offsets are positions in this exact literal: characters 42 to 54 are "Terms
			// of Use" and 93 to 107 are "Privacy Policy". Any change to the wording must move them
			// as well.
			final String termsAgree = "By clicking \"SIGN IN\", you agree with our Terms of Use.Learn how we process your data in our Privacy Policy";

			SpannableString spannable = new SpannableString(termsAgree);
			TermsSpan tos = new TermsSpan(this, ctx);
			PrivacySpan privacy = new PrivacySpan(this, ctx);
			// EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the clickable range.
			spannable.setSpan(tos, 42, 54, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(privacy, 93, 107, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The colour spans cover the same ranges as the clickable spans, so exactly the
			// tappable words are drawn in the primary colour.
			spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.colorPrimary)), 42, 54, 0);
			spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.colorPrimary)), 93, 107, 0);
			termsText.setText(spannable);
			// Without LinkMovementMethod, taps on the TextView never reach the ClickableSpans'
			// onClick.
			termsText.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// Set up actions
		((Button) getView().findViewById(R.id.btn_login_sign_in)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.attemptLogin();
			}
		});

		((TextView) getView().findViewById(R.id.tv_btn_login_sign_up)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onRegisterClicked(null);
			}
		});

		((TextView) getView().findViewById(R.id.tv_btn_forgot_password)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onForgotClicked(null);
			}
		});

		((RelativeLayout) getView().findViewById(R.id.rl_privacy)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.btnPrivacy(v);
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();

		// The observer is only unregistered when one was assigned and an activity is still
		// attached, and it is then cleared so this runs once.
		if (contentObserver != null && getActivity() != null) {
			getActivity().getContentResolver().unregisterContentObserver(contentObserver);
			contentObserver = null;
		}
	}

	@Override
	public void onDestroy() {
		// The cursor is closed only if one was opened.
		if (cursor != null) {
			cursor.close();
		}
		super.onDestroy();
	}
}
