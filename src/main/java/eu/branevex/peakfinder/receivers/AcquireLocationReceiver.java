/*
 * Handles a broadcast by enqueuing a location-acquire job with the value 10000, but only when the
 * background summit check setting is on; otherwise it logs and returns without scheduling
 * anything.
 */
package eu.branevex.peakfinder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import eu.branevex.peakfinder.session.Settings;
import eu.branevex.peakfinder.job.AcquireLocationJob;

public class AcquireLocationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(getClass().getSimpleName(), "On receive");

		Settings settings = new Settings(context);
		// Settings are read fresh on each broadcast, so toggling the option takes effect from the
		// next one received.
		if (!settings.isBackgroundSummitCheck()) {
			Log.d(getClass().getSimpleName(), "Not acquiring location. background summit check turned off");
			return;
		}

		Log.d(getClass().getSimpleName(), "Start job");
		AcquireLocationJob.enqueueAcquire(context, 10000);
	}

}
