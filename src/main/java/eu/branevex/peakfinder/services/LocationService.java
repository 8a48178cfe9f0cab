/*
 * Runs as a foreground service that takes GPS fixes, subtracts an elevation-provider value from
 * each fix's altitude, keeps the newest ten in a shared static list and broadcasts each fix with
 * the distance and time since the previous one. It also tracks onboard pressure, temperature and
 * humidity, zeroing each value when no update arrives within 5 seconds, and broadcasts the current
 * values every second. Other components drive it through broadcast actions that start, stop or
 * restart GPS or toggle each sensor. onCreate sets up the handler, sensors and control receiver,
 * onStartCommand posts the notification and starts GPS unless told not to, and onDestroy releases
 * everything and announces the stop.
 */
package eu.branevex.peakfinder.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import geo.elevation.core.provider.ElevationProvider;
import geo.elevation.core.LatLngPoint;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.broadcast.EnvironmentValuesMessage;
import eu.branevex.peakfinder.broadcast.LocationMessage;
import eu.branevex.peakfinder.session.BleConnection;
import eu.branevex.peakfinder.session.EnvironmentSensors;
import eu.branevex.peakfinder.session.DisplayUtils.GeoUtils;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class LocationService extends Service implements LocationListener {

	private Handler handler;
	private LocationManager locationManager;
	private Timer timer;
	private BroadcastReceiver controlReceiver;
	/**
	 * Not reassigned in this class, so every fix whose extras lack a "randomized" key gets its
	 * altitude corrected.
	 */
	private boolean applyAltitudeCorrection = true;

	public static Location lastLocation;
	/**
	 * Set true on the first fix handled and not cleared by this class, even in onDestroy; being
	 * static, it outlives a single service instance.
	 */
	public static boolean firstFixRecorded;
	/**
	 * Window of at most ten copies of recent fixes, oldest at index 0. It is replaced by a new
	 * empty list in onCreate, on restartGPS and in onDestroy, so code holding the old reference
	 * keeps a stale list.
	 */
	public static ArrayList<Location> recentLocations = new ArrayList<>();

	public EnvironmentSensors environmentSensors;
	private BleConnection sensorRecorder;
	/**
	 * 0 means no recent reading: each value drops to 0 five seconds after its last update or as
	 * soon as its recording is disabled, and pressure is truncated to an int.
	 */
	public int pressure = 0;
	public double temperature = 0;
	public double humidity = 0;

	/**
	 * Returns the newest fix in the window, or null when none has arrived since the list was last
	 * replaced.
	 */
	public static Location getLastLocation() {
		if (recentLocations.size() == 0) {
			return null;
		} else {
			return recentLocations.get(recentLocations.size() - 1);
		}
	}

	/**
	 * Asks for GPS fixes at most every 1000 ms and every 1 m of movement, delivered to
	 * onLocationChanged; does nothing without a location manager or fine-location permission.
	 */
	@SuppressLint("MissingPermission")
	public void startGps() {
		if (locationManager != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
		}
	}

	/**
	 * When lastLocation is set, only the pending handler callbacks are cleared, which also ends
	 * the one-second readings broadcast; otherwise location updates are unregistered.
	 */
	public void stopGps() {

		if (lastLocation != null) {
			handler.removeCallbacksAndMessages(null);
		} else {
			if (locationManager != null) {
				locationManager.removeUpdates(this);
			}
		}
	}

	public int tickCount = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(getClass().getSimpleName(), "On create");


		// Load elevation model

		new Thread(new Runnable() {
			public void run() {
				// Loaded on a separate thread because onCreate runs on the main thread.
				ElevationProvider.load();
			}
		}).start();


		// Handler on the creating thread's looper; the timeout resets and the periodic broadcast
		// all run through it.
		handler = new Handler();
		timer = new Timer();


		// Live environment values from onboard sensors
		environmentSensors = new EnvironmentSensors(getApplicationContext());
		environmentSensors.start(1000, false, false, false);
		environmentSensors.setListener(new EnvironmentSensors.EnvironmentListener() {

			@Override
			public void onPressure(double pressureValue) {
				pressure = (int) pressureValue;

				// Re-arming the reset on each value keeps pressure set while readings keep coming;
				// readings at t=0 and t=3 s keep it until t=8 s, when it drops to 0.
				handler.removeCallbacks(resetPressureRunnable);
				handler.postDelayed(resetPressureRunnable, 5000);
			}

			@Override
			public void onTemperature(double temperatureValue) {
				temperature = temperatureValue;

				handler.removeCallbacks(resetTemperatureRunnable);
				handler.postDelayed(resetTemperatureRunnable, 5000);
			}

			@Override
			public void onHumidity(double humidityValue) {
				humidity = humidityValue;

				handler.removeCallbacks(resetHumidityRunnable);
				handler.postDelayed(resetHumidityRunnable, 5000);
			}
		});
		// Starts the once-a-second broadcast, which keeps re-posting itself until the handler's
		// callbacks are removed.
		handler.post(broadcastReadingsRunnable);

		// A failure here is only logged; sensorRecorder stays null and onDestroy then skips
		// closing it.
		try {
			sensorRecorder = new BleConnection(this);
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage() != null) {
				Log.e("LocationService", e.getMessage());
			}
		}

		new ContextThemeWrapper(this, R.style.Main);
		recentLocations = new ArrayList<>();

		// The receiver stays registered until onDestroy and handles every action below.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("eu.branevex.peakfinder.broadcast.locationService.startGPS");
		intentFilter.addAction("eu.branevex.peakfinder.broadcast.locationService.stopGPS");
		intentFilter.addAction("eu.branevex.peakfinder.broadcast.locationService.restartGPS");
		intentFilter.addAction("eu.branevex.peakfinder.broadcast.locationService.enablePressureRecording");
		intentFilter.addAction("eu.branevex.peakfinder.broadcast.locationService.enableTemperatureRecording");
		intentFilter.addAction("eu.branevex.peakfinder.broadcast.locationService.enableHumidityRecording");
		controlReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.locationService.startGPS")) {
					startGps();
				} else if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.locationService.stopGPS")) {
					stopGps();
				} else if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.locationService.restartGPS")) {
					// Clearing the window between stop and start leaves the first fix after a
					// restart with no predecessor, so it is broadcast with distance and time delta
					// 0.
					stopGps();
					recentLocations = new ArrayList<>();
					startGps();
				} else if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.locationService.enablePressureRecording")) {
					// A missing "value" extra counts as enabled; disabling zeroes the reading at
					// once instead of waiting for the 5-second reset.
					boolean enablePressure = intent.getBooleanExtra("value", true);
					environmentSensors.setPressureEnabled(enablePressure);
					if (!enablePressure) {
						pressure = 0;
					}
				} else if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.locationService.enableTemperatureRecording")) {
					boolean enableTemperature = intent.getBooleanExtra("value", true);
					environmentSensors.setTemperatureEnabled(enableTemperature);
					if (!enableTemperature) {
						temperature = 0;
					}
				} else if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.locationService.enableHumidityRecording")) {
					boolean enableHumidity = intent.getBooleanExtra("value", true);
					environmentSensors.setHumidityEnabled(enableHumidity);
					if (!enableHumidity) {
						humidity = 0;
					}
				}
			}
		};
		registerReceiver(controlReceiver, intentFilter);

		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Without both fine and coarse location permission, a toast is shown and onCreate
			// returns before the timer is scheduled, while sensors and the control receiver are
			// already running.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(getApplicationContext(), getString(R.string.GPS_permissions_not_granted), Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
					ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(getApplicationContext(), getString(R.string.GPS_permissions_not_granted), Toast.LENGTH_SHORT).show();
				return;
			}
		}

		timer.schedule(new TimerTask() {

			@Override
			public void run() {
			}

		}, 0, 30000);
	}

	@Override
	public void onDestroy() {
		// Releases what onCreate set up: the fix window, pending runnables (ending the readings
		// broadcast), the timer, GPS updates, the BLE connection, the sensors and the control
		// receiver.
		super.onDestroy();
		Log.d(getClass().getSimpleName(), "On destroy");

		recentLocations = new ArrayList<>();

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}

		if (timer != null) {
			timer.cancel();
		}

		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}

		if (sensorRecorder != null) {
			sensorRecorder.close();
		}

		if (environmentSensors != null) {
			environmentSensors.stop();
		}

		// unregisterReceiver throws if the receiver is not registered, so the failure is caught
		// and only printed.
		try {
			unregisterReceiver(controlReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sent last, once all resources are released.
		sendBroadcast(new Intent("eu.branevex.peakfinder.broadcast.locationService.stopped"));
	}

	@Override
	public void onLocationChanged(Location location) {

		Bundle bundle = location.getExtras();

		// if no "randomized" tag in gps extras correct elevation
		if (applyAltitudeCorrection && (bundle == null || !bundle.containsKey("randomized"))) {
			double corr = ElevationProvider.getElevation(new LatLngPoint(location.getLatitude(), location.getLongitude()));
			location.setAltitude(location.getAltitude() - (corr));
		}

		// A copy is stored so later changes to the passed object leave the window alone; trimming
		// from the front keeps the ten newest.
		recentLocations.add(new Location(location));
		while (recentLocations.size() > 10) {
			recentLocations.remove(0);
		}

		LocationMessage locationMessage = new LocationMessage(location);

		if (!firstFixRecorded) {
			locationMessage.setFirstLocation(true);
			firstFixRecorded = true;
		}

		// The 0 defaults stay only when the window holds just this fix; otherwise distance comes
		// from GeoUtils and the delta is the difference in fix times in milliseconds, so fixes
		// stamped 10000 and 11000 give 1000.
		locationMessage.setDistance(0);
		locationMessage.setTimeDelta(0);

		if (recentLocations.size() > 1) {
			Location locationPrevious = recentLocations.get(recentLocations.size() - 2);
			double distance = GeoUtils.distance(location, locationPrevious);
			long interval = location.getTime() - locationPrevious.getTime();
			locationMessage.setDistance(distance);
			locationMessage.setTimeDelta(interval);

		}

		sendBroadcast(locationMessage.toIntent());
	}

	/**
	 * Each reset runnable is posted 5 seconds after its sensor's latest value and cancelled when
	 * the next value arrives.
	 */
	private Runnable resetPressureRunnable = new Runnable() {
		public void run() {
			pressure = 0;
		}
	};

	private Runnable resetTemperatureRunnable = new Runnable() {
		public void run() {
			temperature = 0;
		}
	};

	private Runnable resetHumidityRunnable = new Runnable() {
		public void run() {
			humidity = 0;
		}
	};

	/**
	 * Sends the current values with 0 in the last field, then re-posts itself 1 s later, running
	 * until the handler's callbacks are cleared.
	 */
	private Runnable broadcastReadingsRunnable = new Runnable() {
		public void run() {

			sendBroadcast((new EnvironmentValuesMessage((int) pressure, temperature, humidity, 0)).toIntent());

			handler.postDelayed(this, 1000);
		}
	};

	private Runnable resetTickCountRunnable = new Runnable() {
		public void run() {
			tickCount = 0;
		}
	};

	/**
	 * Provider and status changes are ignored; only fixes are handled.
	 */
	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String name, int status, Bundle extras) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d(getClass().getSimpleName(), "On start command");

		// A null intent, as on a sticky restart, defaults to starting GPS.
		boolean startGps = intent != null ? intent.getBooleanExtra("startGps", true) : true;
		Log.d(getClass().getSimpleName(), "Start GPS: " + (startGps ? "YES" : "NO"));

		NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), "recordActivity")
				.setSmallIcon(R.drawable.record_activity_notif_ico)
				.setContentTitle(getString(R.string.Record_activity))
				.setContentText("")
				.setStyle(new NotificationCompat.BigTextStyle()
						.setBigContentTitle(getString(R.string.Record_activity))
						.bigText(""))
				.setOngoing(true)
				.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
				.setWhen(System.currentTimeMillis())
				.setShowWhen(true).setLights(MainActivity.accentColor, 800, 800);


		NotificationManagerCompat.from(getApplicationContext());

		// Called on every start command with id 2, so repeated starts update the one ongoing
		// notification.
		startForeground(2, notification.build());

		if (startGps) {
			startGps();
		}

		// START_STICKY has the system recreate the service after it is killed and call this method
		// again with a null intent.
		return START_STICKY;
	}
}
