/*
 * Base for the app's activities. On creation it sends an analytics screen view and reports each
 * lifecycle step to the application object. It also keeps process-wide static state that every
 * subclass shares. The first resume with a non-empty current username schedules one repeating
 * status alarm, and later resumes find the stored alarm manager and skip that step. Destroying the
 * task's root activity, or calling cancelStatusAlarm, clears the alarm so a later logged-in resume
 * can schedule it again. Subclasses that set finishIfNotLoggedIn close themselves on resume when
 * no username is present.
 */
package com.bravario.android.component;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.bravario.android.SAMApplication;
import com.bravario.android.activity.ActToFragActivity;
import com.bravario.android.data.asynctask.DataHub;
import com.bravario.android.data.model.permission.MarshMallowPermissionActivity;
import com.bravario.android.util.StatusAlarmReceiver;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BaseActivity extends MarshMallowPermissionActivity {
	/**
	 * Repeating alarm that fires the StatusAlarmReceiver every 15 minutes while a user is logged in.
	 */
	private static AlarmManager alarmManager;
	private static PendingIntent alarmIntent;
	/**
	 * Static, so every activity shares it: onResume sets it and onPause clears it. The outgoing
	 * activity pauses before the next one resumes, so it reads true only while some subclass is in
	 * the foreground.
	 */
	private static boolean resumed;
	private static boolean loggedIn;
	
	public static boolean isAnyResumed() {
		return resumed;
	}
	
	protected boolean finishIfNotLoggedIn = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    SAMApplication app = (SAMApplication)getApplication();
	    // instanceof also matches subclasses of ActToFragActivity, so they send no screen view
	    // here. Any other subclass, e.g. one named LoginActivity, reports the screen name
	    // Android.LoginActivity.
	    if (!(this instanceof ActToFragActivity))  {
		    Tracker tracker = app.getTracker();
		    tracker.set("&cd", "Android." + getClass().getSimpleName());
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	    app.updateLifecycleState(this, 1);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	}
	
	@Override
	public void onResume() {
		((SAMApplication) getApplication()).updateLifecycleState(this, 3);
	    super.onResume();
	    resumed = true;
	    loggedIn = !TextUtils.isEmpty(DataHub.getCurrentUsername());
	    if (loggedIn && (alarmManager == null))
	    {
	    	Calendar calendar = new GregorianCalendar();
	        Long currentTime = calendar.getTimeInMillis();
	    	Intent receiverIntent = new Intent(this, StatusAlarmReceiver.class);
	        // Request code 1 with FLAG_UPDATE_CURRENT yields a single PendingIntent for
	        // StatusAlarmReceiver, and cancelStatusAlarm later cancels that same one. RTC uses
	        // wall-clock time and does not wake the device. The first delivery comes one full
	        // interval after now, not at once.
	        alarmIntent = PendingIntent.getBroadcast(this, 1, receiverIntent,
	                PendingIntent.FLAG_UPDATE_CURRENT);
	        alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
	        alarmManager.setRepeating(AlarmManager.RTC,
	                currentTime + 60 * 15 * 1000, 
	                60 * 15 * 1000, alarmIntent);
	    }
	    if (!loggedIn && finishIfNotLoggedIn)
	    	finish();
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    ((SAMApplication) getApplication()).updateLifecycleState(this, 4);
	    resumed = false;
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	}
	
	@Override
	public void onDestroy() {
		((SAMApplication) getApplication()).updateLifecycleState(this, 6);
	    super.onDestroy();
	    if (isTaskRoot())
	    {
	    	cancelStatusAlarm();
	    }
	}
	
	static public void cancelStatusAlarm() 
	{   
		if (alarmManager != null)
		{
			alarmManager.cancel(alarmIntent);
			alarmManager = null;
			alarmIntent = null;
		}
	}
}
