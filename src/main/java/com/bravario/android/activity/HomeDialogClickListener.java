package com.bravario.android.activity;

import android.content.DialogInterface;

/**
 * Ignores which button was pressed; any click logs the activity out.
 */
final class HomeDialogClickListener implements DialogInterface.OnClickListener {

    private final HomeActivity activity;

    public HomeDialogClickListener(final HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick( final DialogInterface dialog,
                               final int which ) {
        activity.logOut();
    }
}
