package com.zallalix.boatwatch;

import android.app.NotificationChannel;

public abstract class NotificationChannels {
	/**
	 * n is the channel importance. NotificationChannel exists only from API level 26.
	 */
	public static NotificationChannel createNotificationChannel(String notificationChannelId, CharSequence charSequence, int n) {
		 return new NotificationChannel(notificationChannelId, charSequence, n);
	}
}
