/*
 * Runs a self-rescheduling poll: each broadcast enqueues a fetch job for unseen notifications,
 * then arms a one-shot RTC_WAKEUP alarm that sends this same broadcast again, 15 minutes later by
 * day and 120 minutes later between 22:00 and 06:00.
 */
package eu.branevex.peakfinder.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.location.PendingIntentFlags;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.job.GetUnseenNotificationsJob;

import java.util.Calendar;
import java.util.Date;

public class GetUnseenNotificationsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(getClass().getSimpleName(), "On receive");

		Log.d(getClass().getSimpleName(), "Starting job");
		GetUnseenNotificationsJob.enqueueFetch(context, 10000);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent2 = new Intent(context, GetUnseenNotificationsReceiver.class);
		// Request code 2 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so a new
		// set() replaces any alarm still pending for it instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2, intent2, PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT));
		if (am != null) {

			long inMs = 15 * 60 * 1000;

			// if it is night time
			Calendar currentTime = Calendar.getInstance();
			// At 23:30 the hour is 23, so the next run is at 01:30; at 05:59 the hour is 5, giving
			// 07:59; at 06:00 the day interval applies, giving 06:15.
			if (currentTime.get(Calendar.HOUR_OF_DAY) >= 22 || currentTime.get(Calendar.HOUR_OF_DAY) < 6) {
				inMs = 120 * 60 * 1000;
			}

			long timeStart = System.currentTimeMillis() + inMs;

			Log.d(getClass().getSimpleName(), "Reschedule to:" + MainActivity.isoDateTimeFormat.format(new Date(timeStart)));

			// The alarm fires once, so the chain continues only when this method runs again; if no
			// alarm manager is found, no further poll is scheduled.
			am.set(AlarmManager.RTC_WAKEUP, timeStart, pendingIntent);
		} else {
			Log.d(getClass().getSimpleName(), "Alarm manager not found");
		}
	}

}
