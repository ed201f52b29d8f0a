/*
 * Receives GCM callbacks on a background intent service and turns them into log entries or
 * notifications. Registration, unregistration and both kinds of error are only logged, through Log
 * and LogHelper. A pushed message, or the count of messages the server dropped, becomes
 * notification text and goes to showNotification. showNotification is static, so any code holding
 * a Context can post one. It builds a custom-layout notification whose tap opens SplachActivity.
 */
package com.brabelor.famouschildrenaudiostories.pushnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.brabelor.famouschildrenaudiostories.R;
import com.brabelor.famouschildrenaudiostories.activities.SplachActivity;

import java.util.Date;

import unnamed.AppHelper;
import unnamed.LogHelper;
import unnamed.MessageHelper;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";
	public static String notificationAction = "com.brabelor.bhajannurseryrhymesvideos.NOTIFICATION_MESSAGE";

	/**
	 * Holds the Context passed to the most recent onRegistered or onMessage call, shared by every
	 * instance of the service.
	 */
	private static Context appContext;

	MessageHelper messageHelper;

	AppHelper appHelper;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		appContext = context;
		appHelper = new AppHelper(context);
		Log.i(TAG, "Device registered: regId = " + registrationId);
		LogHelper.log(context, getString(R.string.gcm_registered));
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered");
		LogHelper.log(context, getString(R.string.gcm_unregistered));
		if (!GCMRegistrar.isRegisteredOnServer(context)) {

			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		appContext = context;
		Log.i(TAG, "Received message" + intent.getExtras());
		// The text shown to the user comes from the "body" extra; the same string is both logged
		// and posted as the notification.
		String message = intent.getExtras().getString("body");
		LogHelper.log(context, message);

		showNotification(context, message);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
		// The dropped count is formatted into the gcm_deleted string, so a total of 5 yields that
		// resource text with 5 filled in, which is then posted like a normal message.
		String message = getString(R.string.gcm_deleted, total);
		LogHelper.log(context, message);

		showNotification(context, message);
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		LogHelper.log(context, getString(R.string.gcm_error, errorId));
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "Received recoverable error: " + errorId);
		Log.v(TAG, errorId);
		LogHelper.log(context, getString(R.string.gcm_recoverable_error,
				errorId));
		// The value returned by the base class tells the GCM library whether to retry the failed
		// operation.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Shows a notification in the notification bar with the given message.
	 * Clicking on the notification opens the splash screen.
	 */
	@SuppressWarnings("deprecation")
	public static void showNotification(Context context, String notificationMessage) {
		int icon = R.drawable.music_note;
		// The millisecond clock is truncated to an int, which may be negative, and used as both
		// the notification id and the PendingIntent request code. Two notifications posted in the
		// same millisecond share an id, so the second replaces the first; otherwise they stack.
		int id = (int) new Date().getTime();
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification(icon, notificationMessage,
				when);

		Intent notificationIntent = new Intent(context,
				SplachActivity.class);
		// If a SplachActivity is already on top it is reused rather than duplicated, and any
		// activities above an existing instance are cleared.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The distinct request code keeps each notification's PendingIntent separate instead of
		// matching an earlier one.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id,
				notificationIntent, 0);

		// Custom notification layout
		RemoteViews contentView = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.custom_notification);
		// The expanded layout shows the launcher icon beside the message, while music_note is the
		// small status-bar icon.
		contentView.setImageViewResource(R.id.notification_image, R.mipmap.ic_launcher);
		contentView.setTextViewText(R.id.notification_text, notificationMessage);
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;

		// The notification is removed as soon as the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(id, notification);
	}

}
