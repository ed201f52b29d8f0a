/*
 * Receives a broadcast carrying a message string and shows it as a status bar notification with a
 * custom layout. Tapping the notification opens SplachActivity. The message is read from the extra
 * whose key is GCMIntentService.notificationAction. Any failure, such as an intent without extras,
 * is caught and only printed.
 */
package com.brabelor.famouschildrenaudiostories.parser;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.RemoteViews;

import com.brabelor.famouschildrenaudiostories.R;
import com.brabelor.famouschildrenaudiostories.activities.SplachActivity;
import com.brabelor.famouschildrenaudiostories.pushnotification.GCMIntentService;

import java.util.Date;

public class NotificationMonitor extends BroadcastReceiver {
	NetworkInfo networkInfo;
	ConnectivityManager connectivityManager;
	public NotificationMonitor() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// getExtras returns null when the intent has no extras, and the resulting exception
			// lands in the catch below.
			String message = intent.getExtras().getString(GCMIntentService.notificationAction);
			showNotification(context, message);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	private static void showNotification(Context context, String message) {

		// The cast keeps only the low 32 bits of the current time in milliseconds, so the id can
		// be negative. Each new id adds a notification instead of replacing one.
		int notification_id = (int) new Date().getTime();
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.mipmap.ic_launcher, message, when);
		Intent notificationIntent = new Intent(context, SplachActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Using the id as the request code gives each notification its own PendingIntent.
		PendingIntent intent = PendingIntent.getActivity(context, notification_id, notificationIntent, 0);
		RemoteViews contentView = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.custom_notification);
		contentView.setImageViewResource(R.id.notification_image, R.mipmap.ic_launcher);
		contentView.setTextViewText(R.id.notification_text, message);
		notification.contentView = contentView;
		notification.contentIntent = intent;
		// The notification is removed once it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(notification_id, notification);
	}
}
