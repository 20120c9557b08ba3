package com.bravario.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.bravario.android.R;
import com.bravario.android.component.BaseActivity;

/*
 * Extends com.bravario.android.component.BaseActivity
 * 
 * Gives user the choice of registering or logging in, in order to access SAM functionality
 * From this class, user may navigate to {@link LoginActivity} or {@link RegistrationActivity}
 */
public class PrivacyActivity extends BaseActivity {

    protected static final String logTag = "SAM" + PrivacyActivity.class.getSimpleName();

    protected boolean locationFailed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Gives the choice of logging in or registering.
        setContentView(R.layout.sam_privacy_activity_layout);
        // swallow all touches so the seekbar cannot be moved
        findViewById(R.id.seekbar).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Whether a location lookup failed earlier. It is only forwarded to the login screen.
        locationFailed = getIntent().getBooleanExtra("locFail", false);
        getSupportActionBar().setTitle(R.string.sam_privacy_title);
        getSupportActionBar();
        getSupportActionBar()
                .setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * If user presses login button, show him login form
     *
     * @param view
     */
    public void btnLogin(View view) {
        Intent startLogin = new Intent(this, LoginActivity.class);
        startLogin.putExtra("locFail", locationFailed);
        startActivity(startLogin);
        // Finished so that Back from login does not return here. Registration keeps this screen on
        // the stack.
        finish();
    }

    /**
     * If user taps register, show him register form
     *
     * @param view
     */
    public void btnRegister(View view) {
        Intent startRegister = new Intent(this, RegistrationActivity.class);

        startActivity(startRegister);

    }

    public void btnShift(View view) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Colour 0 is fully transparent, so only the layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.sam_dialog);
        // Back or a tap outside can also close it, besides the OK button.
        dialog.setCancelable(true);

        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }
}
