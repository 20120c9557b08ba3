/*
 * Clickable span over the "Privacy Policy" words of LoginFragment's terms notice. A tap starts
 * WebActivity from the fragment, passing the localized privacy title and a fixed policy address as
 * the "title" and "url" extras.
 */
package com.bravario.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.bravario.android.R;
import com.bravario.android.activity.WebActivity;

class PrivacySpan extends ClickableSpan {

    final LoginFragment fragment;

    final Context ctx;

    PrivacySpan(LoginFragment fragment, Context ctx) {
        this.fragment = fragment;
        this.ctx = ctx;
    }

    @Override
    public void onClick(View widget) {
        // Nothing happens when the span was built without a context.
        if (ctx != null) {
            final Intent privacyIntent = new Intent(ctx, WebActivity.class);
            final String privacy = fragment.getResources().getString(R.string.sam_home_privacy);
            final String PRIVACY_URL = "https://www.dating-app.example/ContentPage_id_5.aspx";

            privacyIntent.putExtra("title", privacy);
            privacyIntent.putExtra("url", PRIVACY_URL);

            fragment.startActivity(privacyIntent);
        }
    }
}
