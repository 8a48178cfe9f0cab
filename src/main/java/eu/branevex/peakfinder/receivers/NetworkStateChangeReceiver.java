/*
 * Reacts to a network-state broadcast only by logging whether MainActivity reports a connection
 * available; it changes no state and starts no work.
 */
package eu.branevex.peakfinder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import eu.branevex.peakfinder.MainActivity;

public class NetworkStateChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (MainActivity.isNetworkAvailable(context)) {
			Log.d(getClass().getSimpleName(), "internet connection available");
		} else {
			Log.d(getClass().getSimpleName(), "internet connection unavailable");
		}

	}
}
