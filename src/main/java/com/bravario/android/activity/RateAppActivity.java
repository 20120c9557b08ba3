package com.bravario.android.activity;

import android.os.Bundle;

import com.bravario.android.R;
import com.bravario.android.component.BaseActivity;
import com.bravario.android.fragments.dialog.AlertDialogFragment;
import com.bravario.android.util.AppHelper;

/**
 * Asks the user to rate the app (started by AppHelper.openRateApp when the rate nag is due).
 * "Rate now" opens the store listing, which also marks the app rated; "Later" or cancelling
 * backs the next nag off. The screen closes after either answer.
 */
public class RateAppActivity extends BaseActivity implements AlertDialogFragment.AlertDialogListener {

    private static final String TAG_RATE_NAG = "rateNagDialog";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity finds its dialog restored by the fragment manager.
        if (savedInstanceState == null) {
            AlertDialogFragment dialog = AlertDialogFragment.Companion.newInstance(this,
                    R.string.sam_rate_nag_title, R.string.sam_rate_nag_message,
                    R.string.sam_rate_nag_ok, R.string.sam_rate_nag_cancel, true);
            dialog.show(getSupportFragmentManager(), TAG_RATE_NAG);
        }
    }

    @Override
    public void onPositiveClick(String tag) {
        AppHelper.openStoreListing(this);
        finish();
    }

    @Override
    public void onNegativeClick(String tag) {
        AppHelper.updateRateNagState(this, false, true);
        finish();
    }

    @Override
    public void onCancelled(String tag) {
        AppHelper.updateRateNagState(this, false, true);
        finish();
    }
}
