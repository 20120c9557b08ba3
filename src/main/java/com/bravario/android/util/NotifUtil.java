/*
 * Posts status-bar notifications whose tap opens an activity chosen by the notification type. The
 * NotificationData overload maps the type to a target intent and back stack, wraps it in a
 * PendingIntent and passes a builder to the second overload. That overload adds the icon, an
 * orange LED blink, sound and vibration, then posts under a tag and id.
 */
package com.bravario.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.bravario.android.R;
import com.bravario.android.activity.HomeActivity;
import com.bravario.android.activity.LoadingActivity;
import com.bravario.android.activity.MessageViewActivity;
import com.bravario.android.activity.ProfileActivity;
import com.bravario.android.activity.SamActivity;
import com.bravario.android.data.model.NotificationData;

public class NotifUtil
{
	/**
	 * Opaque orange in ARGB, used as the LED colour.
	 */
	public static final int ORANGE = 0xFFFF8800;
	
	private static final String TAG = "SAM" + NotifUtil.class.getSimpleName();

	/**
	 * Constant names must match the incoming type strings exactly, since valueOf is
	 * case-sensitive.
	 */
	private enum NOTIFICATION_TYPE
	{
		wink, message, sam, schedule, profile_view
	};
	
	/**
	 * The LED blinks 500 ms on, then 3000 ms off.
	 */
	protected static final int LED_ON_TIME = 500;
	protected static final int LED_OFF_TIME = 3000;

	public static void notifyUser(Context ctx, CharSequence title, NotificationData data, int id)
	{
		String notificationBody = data.body;

		// The tag is up to the first 30 characters of the body, or empty when the body is null; a
		// 45-character body gives its first 30.
		String tag = "";
		if(notificationBody != null)
		{
			tag = notificationBody.substring(0, Math.min(notificationBody.length(), 30));
		}

		Intent intent;
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
		NOTIFICATION_TYPE notificationTypeType;
		
		try
		{
			// A null type falls back to schedule; an unknown type is logged and no notification is
			// posted.
			notificationTypeType = (data.type != null) ? NOTIFICATION_TYPE.valueOf(data.type)
					: NOTIFICATION_TYPE.schedule;
		}
		catch(IllegalArgumentException e)
		{
			AppLog.logError(TAG, "Unknown notification type received: " + data.type, e);
			return;
		}
		
		switch(notificationTypeType)
		{
			case wink:
			case profile_view:
				intent = new Intent(ctx, ProfileActivity.class);
				intent.putExtra("profileName", data.sender);
				// The parent stack lets Back move through the declared parent activities instead
				// of leaving the app.
				stackBuilder.addParentStack(ProfileActivity.class);
				break;
			case schedule:
				intent = new Intent(ctx, HomeActivity.class);
				break;
			case message:
				intent = new Intent(ctx, MessageViewActivity.class);
				intent.putExtra("msgId", data.messageId);
				intent.putExtra("msgType", 1);
				intent.putExtra("notificationMsg", true);
				stackBuilder.addParentStack(MessageViewActivity.class);
				break;
			case sam:
				intent = new Intent(ctx, SamActivity.class);
				stackBuilder.addParentStack(SamActivity.class);
				break;
			default:
				intent = new Intent(ctx, LoadingActivity.class);
		}

		stackBuilder.addNextIntent(intent);
		// The request code mixes tag and id so that distinct notifications get distinct
		// PendingIntents. FLAG_UPDATE_CURRENT replaces the extras of a matching one.
		PendingIntent pIntent = stackBuilder.getPendingIntent(31 * tag.hashCode() + id,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx).setContentTitle(title)
				.setContentText(notificationBody).
				setContentIntent(pIntent).setAutoCancel(true);

		notifyUser(ctx, nb, tag, id);
	}

	/**
	 * Posting again with the same tag and id replaces the earlier notification.
	 */
	public static void notifyUser(Context ctx, NotificationCompat.Builder notifBuilder, String tag,
			int id)
	{
		NotificationManager nm = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notif = notifBuilder.setSmallIcon(R.drawable.ic_launcher_sam)
				.setLights(ORANGE, LED_ON_TIME, LED_OFF_TIME).build();

		// Sound and vibration are added to the built notification's defaults, alongside the custom
		// lights.
		notif.defaults |= Notification.DEFAULT_SOUND;
		notif.defaults |= Notification.DEFAULT_VIBRATE;

		nm.notify(tag, id, notif);
	}
}
