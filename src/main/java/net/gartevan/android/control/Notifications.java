/*
 * Provides a settable global notification factory and a Builder for low-priority service
 * notifications. The application supplies a subclass through set, and get returns null until then.
 * Builder creates the notification channel on Android O and later, then prepares a
 * NotificationCompat builder whose tap intent opens the given activity with the notification id in
 * the RESUMING_FROM_NOTIF_EXTRA extra; callers set title, text and icon and call build.
 */
package net.gartevan.android.control;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public abstract class Notifications {

	public static final String RESUMING_FROM_NOTIF_EXTRA = "notif";

	private final static int DEFAULT_NOTIF_ID = 0;
	private final static String
						DEFAULT_NOTIF_CHANNEL = "GARTEVAN_NOTIF_CHANNEL",
						DEFAULT_NOTIF_GROUP = "GARTEVAN_NOTIF_GROUP";

	private static volatile Notifications singleton;

	public static Notifications get() {
		return singleton;
	}

	public static void set(Notifications v) {
		singleton = v;
	}

	public abstract Notification makeTrackingForcedStopNotif(Context context);
	public abstract Notification makeTrackingOnNotif(Context context);

	public static class Builder {

		final NotificationCompat.Builder compatBuilder;

		/**
		 * Uses notification id 0 as the extra value.
		 */
		public Builder(Context context, Class activityClass) {
			this(context, activityClass, DEFAULT_NOTIF_ID);
		}

		public Builder(Context context, Class activityClass, int notid) {
			// The channel must exist before notifications on that channel are shown on Android O
			// and later.
			initChannel(context);

			// Request code 0 with FLAG_UPDATE_CURRENT means builders for the same activity class
			// share one PendingIntent, and the newest one's extra replaces the earlier value.
			PendingIntent trackingPendingIntent = PendingIntent.getActivity(
					context,
					0,
					new Intent(context, activityClass)
							.putExtra(Notifications.RESUMING_FROM_NOTIF_EXTRA, notid)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TOP),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
			);

			compatBuilder = new NotificationCompat.Builder(context, DEFAULT_NOTIF_CHANNEL);
			compatBuilder
					.setContentIntent(trackingPendingIntent)
					.setPriority(Notification.PRIORITY_LOW)
					.setVisibility(Notification.VISIBILITY_PUBLIC)
					.setCategory(Notification.CATEGORY_SERVICE);
		}

		public NotificationCompat.Builder getCompatBuilder() {
			return compatBuilder;
		}

		public Builder setTitle(String title) {
			compatBuilder.setContentTitle(title);
			return this;
		}

		public Builder setText(String text) {
			compatBuilder.setContentText(text);
			return this;
		}

		public Builder setIcon(int icon) {
			compatBuilder.setSmallIcon(icon);
			return this;
		}

		private void initChannel(Context context) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// The channel is created with low importance, in line with the low priority set on
				// the builder.
				NotificationChannel channel = new NotificationChannel(DEFAULT_NOTIF_CHANNEL, "gartevan", NotificationManager.IMPORTANCE_LOW);
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(channel);
			}
		}

		public Notification build() {
			return compatBuilder.build();
		}
	}

}
