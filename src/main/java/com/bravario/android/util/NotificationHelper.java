/*
 * Turns a NotificationData into a system notification. The type string picks the target activity,
 * which is stacked on top of the splash activity and wrapped in a PendingIntent; on Android O and
 * later a high-importance channel with sound, lights and vibration is also prepared. Only wink and
 * message notifications are posted: for those the sender's conversation is queried and their
 * avatar downloaded first, and then the channel is registered and the notification shown. Every
 * other type is built and then dropped.
 */
package com.bravario.android.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.bravario.android.R;
import com.bravario.android.activity.ActToFragActivity;
import com.bravario.android.activity.ConversationActivity;
import com.bravario.android.activity.HomeActivity;
import com.bravario.android.activity.LikesActivity;
import com.bravario.android.activity.SamActivity;
import com.bravario.android.activity.SplashActivity;
import com.bravario.android.data.model.NotificationData;
import com.bravario.android.data.model.Session;
import com.bravario.android.data.provider.ProviderQuery;
import com.bravario.android.data.provider.SamContract;
import com.bravario.android.fragments.FaceFragment;

public class NotificationHelper {
	/**
	 * Uniquely identifies this component in the log output
	 */
	private static final String TAG = "SAM" + NotificationHelper.class.getSimpleName();

	/**
	 * valueOf matches these constant names exactly against NotificationData.type, so renaming a
	 * constant makes its type string unparseable and its notification is silently skipped.
	 */
	public static enum NotificationType {
		wink, message, sam, schedule, profile_view, likes, mutual_likes
	}

	public static void showNotification(Context context, CharSequence contentTitle, NotificationData notification, int notificationId) {

		String contentText = notification.body;
		// The first 30 characters of the body form the notify tag, and notificationId is the id.
		// Notifications with the same id whose bodies share their first 30 characters replace each
		// other.
		String tag = contentText != null ? contentText.substring(0, Math.min(contentText.length(), 30)) : "";

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		Intent targetIntent = null;
		NotificationType nType;
		try {
			// A null type falls back to schedule. An unrecognised string throws
			// IllegalArgumentException, which is logged, and the method returns before anything is
			// built.
			nType = notification.type != null ? NotificationType.valueOf(notification.type) : NotificationType.schedule;
		} catch (IllegalArgumentException e) {
			AppLog.logError(TAG, "Unknown notification type received: " + notification.type, e);
			return;
		}
		// The splash activity is the root of the back stack and the target intent is added above
		// it later, so pressing back from the target returns to the splash screen.
		stackBuilder.addNextIntent(new Intent(context, SplashActivity.class));

		switch (nType) {
		case wink:
		case profile_view:
			targetIntent = ActToFragActivity.createIntent(context, FaceFragment.mingleRoomArgs(notification.sender));
			break;
		case message:
			targetIntent = new Intent(context, ConversationActivity.class);
			targetIntent.putExtra("interlocutor", notification.sender);
			targetIntent.putExtra("fromNotif", true);
			break;
		case likes:
			targetIntent = new Intent(context, LikesActivity.class);
			break;
		case mutual_likes:
			targetIntent = new Intent(context, LikesActivity.class);
			break;
		case sam:
			targetIntent = new Intent(context, SamActivity.class);
			break;
		case schedule:
			targetIntent = new Intent(context, HomeActivity.class);
			break;
		// Every current constant has its own case, so this branch runs only for constants added
		// later.
		default:
			targetIntent = new Intent(context, SplashActivity.class);
			break;
		}

		String NOTIFICATION_CHANNEL_ID = context.getResources().getString(R.string.NOTIFICATION_CHANNEL_ID);
		String channelName = context.getResources().getString(R.string.channelName);

		NotificationChannel notificationChannel = null;
		// Notification channels exist only from API 26, so on older devices notificationChannel
		// stays null; it is used only in the equally guarded registration before posting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);

			notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder()
				    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
				    .build());

			notificationChannel.enableLights(true);
			notificationChannel.enableVibration(true);
		}
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

		
		builder.setLargeIcon(ImageHelper.loadLauncherIcon(context.getResources())).setSmallIcon(R.drawable.ic_app_notification).setContentTitle(contentTitle).setContentText(contentText).setAutoCancel(true)
				.setOnlyAlertOnce(true);

		stackBuilder.addNextIntent(targetIntent);
		// The request code follows the notify tag and id, so each notification keeps its own extras.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(31 * tag.hashCode() + notificationId,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// For a tag of "Hi" (hash 2337) and notificationId 7, the request code is 31*2337+7 =
		// 72454. Posts with the same tag and id share one PendingIntent, and FLAG_UPDATE_CURRENT
		// overwrites its extras with the latest ones.
		builder.setContentIntent(resultPendingIntent);
		
		if(Build.VERSION.SDK_INT >= 21) builder.setColor(0x008000);
		Notification notif;

		switch (nType) {
		case wink:
		case message:

			Uri uri = ProviderQuery.buildModeUri(SamContract.MessagesConversationColumns.contentUri, 1);
			context.getContentResolver().query(uri, null, "interlocutor =?", new String[] { notification.sender }, null);

			String username = Session.getInstance().getUsername();
			// Without a logged-in username, the sender's name is passed in its place to the avatar
			// download.
			if (username == null) {
				username = notification.sender;
			}
			
			AvatarLoader.downloadProfileAsync(context, notification.sender, username, null);

			AppLog.logInfo(TAG, "Displaying " + nType + " notification.");
			// Per setLights, the LED is on for 500 ms and off for 3000 ms.
			notif = builder.setLights(0xFFFF8800, 500, 3000).build();

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// On O and later the channel must be registered before notify, because a notification
			// posted to an unregistered channel is not shown.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationManager.createNotificationChannel(notificationChannel);
			}
			
			notificationManager.notify(tag, notificationId, notif);
			break;
		// Types other than wink and message end here without posting.
		default:
			break;
		}
	}
}
