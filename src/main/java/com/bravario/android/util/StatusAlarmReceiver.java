package com.bravario.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bravario.android.component.BaseActivity;
import com.bravario.android.data.model.Profile;

public class StatusAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // reset `last_online`, or stop looping the alarm if the app is not running
        if (BaseActivity.isAnyResumed()) {
            Profile.updateLastOnline(context);
        } else {
            // Cancelling here ends the repeating alarm once no activity is resumed, instead of
            // waking the app for nothing.
            BaseActivity.cancelStatusAlarm();
        }
    }
}
