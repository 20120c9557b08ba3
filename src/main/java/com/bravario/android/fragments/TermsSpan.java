/*
 * Clickable span over the "Terms of Use" words of LoginFragment's terms notice. A tap starts
 * WebActivity from the fragment, passing the localized terms title and a fixed address as the
 * "title" and "url" extras.
 */
package com.bravario.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.bravario.android.R;
import com.bravario.android.activity.WebActivity;

class TermsSpan extends ClickableSpan {

    final LoginFragment fragment;

    final Context ctx;

    TermsSpan(LoginFragment fragment, Context ctx) {
        this.fragment = fragment;
        this.ctx = ctx;
    }

    @Override
    public void onClick(View widget) {
        // Nothing happens when the span was built without a context.
        if (ctx != null) {
            final Intent intent = new Intent(ctx, WebActivity.class);
            final String tos = fragment.getResources().getString(R.string.sam_home_tos);
            final String TOS_URL = "http://www.dating-app.example/ContentPage_id_4.aspx";

            intent.putExtra("title", tos);
            intent.putExtra("url", TOS_URL);

            fragment.startActivity(intent);
        }
    }
}
