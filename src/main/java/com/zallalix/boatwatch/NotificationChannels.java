/*
 * Wraps the platform NotificationChannel constructor in a static factory, passing the id, name and
 * importance through unchanged.
 */
package com.zallalix.boatwatch;

import android.app.NotificationChannel;

public abstract class NotificationChannels {
	/**
	 * NotificationChannel exists only from API level 26.
	 */
	public static NotificationChannel createNotificationChannel(String notificationChannelId, CharSequence name, int importance) {
		 return new NotificationChannel(notificationChannelId, name, importance);
	}
}
