/*
 * Hosts the app's main screen. It switches between an overview fragment and an activity-feed
 * fragment, drives the navigation drawer and action buttons, and reacts to app broadcasts about
 * the logged user, offline map data and purchases through one receiver. onCreate builds the views,
 * billing client, notification channels and two wake-up alarms, then loads the user and preference
 * objects on a background executor and posts initializeScreen back to the main thread;
 * initializeScreen ends by running onResume again so the crash-log upload sees the loaded state.
 * Several kinds of background request keep their Future in a field so a newer request of the same
 * kind can cancel the older one, and onDestroy cancels most of them. A purchase runs through
 * startPurchase, a server-side user check, the billing flow, onPurchasesUpdated, server
 * verification, activation and consumption, while many public static helpers supply colors, units,
 * dates, flags, permissions and network state.
 */
package eu.branevex.peakfinder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.location.ColorUtils;
import app.location.PendingIntentFlags;
import app.remote.ApiRequest;
import app.remote.ApiResponse;
import app.remote.CrashesRequest;

import androidx.core.content.res.ResourcesCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.PeakCountRequest;
import eu.branevex.peakfinder.request.PurchaseActivateRequest;
import eu.branevex.peakfinder.request.PurchaseVerifyRequest;
import eu.branevex.peakfinder.request.ServerTimeRequest;
import eu.branevex.peakfinder.request.SetFriendAcceptRequest;
import eu.branevex.peakfinder.binding.MainBinding;
import eu.branevex.peakfinder.broadcast.BroadcastMessage;
import eu.branevex.peakfinder.broadcast.BuyProductMessage;
import eu.branevex.peakfinder.broadcast.EagleEyeStateMessage;
import eu.branevex.peakfinder.broadcast.FriendRequestResponse;
import eu.branevex.peakfinder.broadcast.OfflineMapDetailsMessage;
import eu.branevex.peakfinder.broadcast.PurchaseSuccessfulMessage;
import eu.branevex.peakfinder.dialogs.ActionMenuDialog;
import eu.branevex.peakfinder.dialogs.AddPlanDialog;
import eu.branevex.peakfinder.dialogs.BackgroundLocationDialog;
import eu.branevex.peakfinder.dialogs.LoadingDialog;
import eu.branevex.peakfinder.dialogs.PeakSearchDialog;
import eu.branevex.peakfinder.dialogs.RegisterDialog;
import eu.branevex.peakfinder.dialogs.ShareDialog;
import eu.branevex.peakfinder.dialogs.SummitMembershipDialog;
import eu.branevex.peakfinder.fragment.ActivityFeedFragment;
import eu.branevex.peakfinder.fragment.OverviewFragment;
import eu.branevex.peakfinder.model.CrashReporter;
import eu.branevex.peakfinder.model.DateFormatSettings;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.FragmentCallback;
import eu.branevex.peakfinder.model.LoginType;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.PresenceStatus;
import eu.branevex.peakfinder.model.Purchase2;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.UserAcceptance;
import eu.branevex.peakfinder.layout.MainDrawer;
import eu.branevex.peakfinder.receivers.AcquireLocationReceiver;
import eu.branevex.peakfinder.receivers.GetUnseenNotificationsReceiver;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.ElevationFormatter;
import eu.branevex.peakfinder.session.FileStorage;
import eu.branevex.peakfinder.session.FirebaseUsers;
import eu.branevex.peakfinder.session.GeneralPrefs;
import eu.branevex.peakfinder.session.LoggedUser;
import eu.branevex.peakfinder.session.NotificationListener;
import eu.branevex.peakfinder.session.OfflineContent;
import eu.branevex.peakfinder.session.PermissionResults;
import eu.branevex.peakfinder.session.Settings;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements FragmentCallback so fragments report their scroll position through onFragmentResult,
 * and PurchasesUpdatedListener so the billing client built in onCreate delivers purchase results
 * to onPurchasesUpdated.
 */
public class MainActivity
		extends AppCompatActivity
		implements FragmentCallback, PurchasesUpdatedListener {
	/**
	 * View binding inflated in onCreate; every view update in this class goes through it, so
	 * nothing may touch it before setContentView has run.
	 */
	private MainBinding binding;
	/**
	 * Single loading dialog shown while a purchase is verified and activated; it is dismissed from
	 * the verification error callback or from the consume callback after a successful
	 * verification.
	 */
	private LoadingDialog progressDialog;
	/**
	 * Channels are created in onCreate only on API 26 and later; on older versions these three
	 * fields stay null.
	 */
	public static NotificationChannel recordActivityChannel;
	public static NotificationChannel offlineSummitedChannel;
	public static NotificationChannel generalChannel;
	/**
	 * Current date order and separator settings; applyDateFormat replaces this together with the
	 * four day-based formatters below.
	 */
	public static DateFormatSettings dateFormatConfig =
			new DateFormatSettings(DateFormatSettings.DateOrder.DMY, ".", false);
	/**
	 * Formatters shared through static fields, all using the device default locale. The four that
	 * start with the day are rebuilt by applyDateFormat from the user's settings, while the
	 * time-only and ISO-style ones keep the patterns written here.
	 */
	public static SimpleDateFormat dayMonthFormat =
			new SimpleDateFormat("d.M.", Locale.getDefault());
	public static SimpleDateFormat dateFormat =
			new SimpleDateFormat("d.M.yyyy", Locale.getDefault());
	public static SimpleDateFormat dateTimeFormat =
			new SimpleDateFormat("d.M.yyyy H:mm", Locale.getDefault());
	public static SimpleDateFormat dateTimeSecondsFormat =
			new SimpleDateFormat("d.M.yyyy H:mm:ss", Locale.getDefault());
	public static SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
	public static SimpleDateFormat timeSecondsFormat = new SimpleDateFormat("H:mm:ss", Locale.getDefault());
	public static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	public static SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
	public static SimpleDateFormat isoZoneDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
	/**
	 * The quoted Z here is literal text, unlike the Z pattern letter in isoZoneDateTimeFormat
	 * which prints an offset, and no time zone is set on either formatter.
	 */
	public static SimpleDateFormat utcDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
	public static SimpleDateFormat millisTimestampFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSSZ", Locale.getDefault());
	public static ArrayList<Peak> peaks = new ArrayList<>();
	/**
	 * Rebuilt from stored data whenever login state may have changed (background load, login,
	 * logout broadcast, some drawer actions); null until the background load in onCreate finishes.
	 */
	private LoggedUser loggedUser;
	/**
	 * locationPrefs and appState are also loaded on the executor in onCreate; initializeScreen
	 * reads both, and onResume skips its work while appState is still null.
	 */
	private Settings locationPrefs;
	private GeneralPrefs appState;
	/**
	 * Created on the first search click and reused afterwards.
	 */
	private PeakSearchDialog locationDialog;
	/**
	 * Both launchers are registered in onCreate because ActivityResult launchers must be
	 * registered before the activity starts, so they cannot be created lazily inside drawer
	 * callbacks.
	 */
	private ActivityResultLauncher<LoginType> loginLauncher;
	private ActivityResultLauncher<LoginType> registerLauncher;
	/**
	 * Set only by a successful Firebase sign-in and cleared in onCreate, on logout and on sign-in
	 * failure; loginFirebase does nothing while it is true.
	 */
	public boolean firebaseSignedIn = false;
	/**
	 * Epoch milliseconds of the last scheduled offline-map summary. Because it starts at 0, the
	 * first initializeScreen on each activity instance always passes the three-hour check.
	 */
	private long lastSummaryUpdate = 0;
	/**
	 * Membership products with their billing SKU strings; onPurchasesUpdated compares a verified
	 * SKU with the 365 and 180 entries to decide whether to update the stored summit date.
	 */
	public enum MembershipType {
		SUMMIT_TRIAL("summit_trial"),
		SUMMIT_MEMBERSHIP_365("summit_membership"),
		SUMMIT_MEMBERSHIP_180("summit_membership_180");

		public String sku = "";

		MembershipType(String sku) {
			this.sku = sku;
		}
	}
	/**
	 * Futures of running background tasks, one field per kind, so that a new task of the same kind
	 * can cancel the older one before it is submitted.
	 */
	private Future<?> summaryFuture;
	private Future<?> friendRequestFuture = null;
	private Future<?> membershipFuture = null;
	private Future<?> verificationFuture = null;
	private Future<?> purchaseFuture = null;
	private Future<?> crashUploadFuture = null;
	/**
	 * Cached thread pool for the background work submitted here; Runnables submitted to it that
	 * touch views post back to the main thread through handler or runOnUiThread.
	 */
	private final ExecutorWrapper executor = ExecutorWrapper.newCachedPool();
	/**
	 * Created while the activity is constructed on the main thread, so it posts to the main
	 * looper; used to return from executor work and for the delayed map-summary task.
	 */
	private final Handler handler = new Handler();
	/**
	 * Notification listener bound to the logged user; it is stopped and re-initialised on login
	 * and after Firebase sign-in, and stopped on logout, sign-in failure and destroy.
	 */
	private NotificationListener sessionManager;
	/**
	 * The fragment currently in the container; the tab buttons and onBackPressed branch on its
	 * type.
	 */
	private Fragment currentFragment = null;
	/**
	 * Set once billing setup reports OK.
	 */
	private boolean billingReady = false;

	/**
	 * Single receiver for the broadcasts registered in onCreate. Plain action strings are matched
	 * first; anything else falls through to checks on the message type that
	 * BroadcastMessage.fromIntent decoded from the intent.
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BroadcastMessage broadcastMessage = BroadcastMessage.fromIntent(intent);
			String action = intent.getAction();
			// Logout resets the session: the Firebase flag is cleared, the listener stopped, the
			// user object rebuilt from stored data, the drawer and summary refreshed, and the
			// overview and feed fragments asked to refresh through their own broadcasts.
			if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.user.logout")) {
				firebaseSignedIn = false;
				if (sessionManager != null) {
					sessionManager.stop();
				}
				loggedUser = new LoggedUser(getApplicationContext());
				binding.mainDrawer.setLoggedUser(loggedUser);
				refreshSummary();
				sendBroadcast(new Intent("eu.branevex.peakfinder.refresh.overview"));
				sendBroadcast(new Intent("eu.branevex.peakfinder.refresh.activityFeed"));
			} else if (Objects.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)
					|| Objects.equals(action, "android.net.wifi.WIFI_STATE_CHANGED")) {
				// Connectivity changes need no handling here
			} else if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.user.summary.update")) {
				refreshSummary();
			} else if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.requestBackgroundLocationAccess")) {
				requestLocationPermissions();
			} else if (Objects.equals(action, "eu.branevex.peakfinder.broadcast.loggedUser.update")) {
				// Reading the stored user runs on the executor, and only the drawer update is
				// posted back to the main thread.
				executor.submit(new Runnable() {
					@Override
					public void run() {
						loggedUser = new LoggedUser(getApplicationContext());
						handler.post(new Runnable() {
							@Override
							public void run() {
								binding.mainDrawer.setLoggedUser(loggedUser);
							}
						});
					}
				});
			} else if (broadcastMessage instanceof FriendRequestResponse) {
				FriendRequestResponse friendRequestResponse = (FriendRequestResponse) broadcastMessage;
				// Only one friend-request answer is in flight at a time; a newer answer cancels
				// the previous request.
				if (friendRequestFuture != null) {
					friendRequestFuture.cancel(true);
				}
				friendRequestFuture = executor.submitWithResult(new SetFriendAcceptRequest(
						getApplicationContext(),
						friendRequestResponse.getUserId(),
						friendRequestResponse.getAccepted(),
						new BaseRequest.Callback<UserAcceptance>() {
							@Override
							public Context getErrorContext(Response response) {
								return getApplicationContext();
							}

							@Override
							public void onResult(UserAcceptance result, Response response) {
								// The toast follows the server's answer rather than the request:
								// result.accepted picks between the accepted and removed texts.
								Toast.makeText(
										getApplicationContext(),
										getString((result.accepted) ? R.string.Friend_request_accepted : R.string.Friend_request_removed),
										Toast.LENGTH_SHORT)
										.show();
								// Removes the notification whose id is the user id offset by
								// 20000000; for example, user 42 maps to notification id 20000042.
								NotificationManagerCompat.from(getApplicationContext())
										.cancel(result.userId + 20000000);

								sendBroadcast(new Intent("eu.branevex.peakfinder.refresh.overview"));
							}
						}
				));
			} else if (broadcastMessage instanceof OfflineMapDetailsMessage) {
				OfflineMapDetailsMessage offlineMapDetailsMessage = (OfflineMapDetailsMessage) broadcastMessage;
				// The drawer status combines the offline map details carried by the message with
				// the last stored location.
				Location lastLocation = OfflineContent.LastLocations.readLastLocation(MainActivity.this.getApplicationContext());
				binding.mainDrawer.updateStatus(offlineMapDetailsMessage.getDate(), offlineMapDetailsMessage.getBounds(), offlineMapDetailsMessage.getPeaksCount(), offlineMapDetailsMessage.getTrailsCount(), lastLocation);
			} else if (broadcastMessage instanceof EagleEyeStateMessage) {
				EagleEyeStateMessage message = (EagleEyeStateMessage) broadcastMessage;
				binding.mainDrawer.getEagleEyeSwitch().setChecked(message.getEnabled());
			} else if (broadcastMessage instanceof BuyProductMessage) {
				BuyProductMessage buyProductMessage = (BuyProductMessage) broadcastMessage;
				// Purchase requests from other screens arrive here because the billing client and
				// its listener live in this activity and startPurchase is private.
				startPurchase(buyProductMessage.getSkuDetails());
			}
		}
	};
	/**
	 * Built and connected in onCreate with this activity as its purchases listener.
	 */
	private BillingClient billingClient;

	/**
	 * Android vibration pattern in milliseconds, alternating wait and vibrate: start at once,
	 * vibrate 500, pause 200, vibrate 500. Used by the two vibrating notification channels.
	 */
	public static final long[] vibrationPattern = {0, 500, 200, 500};

	/**
	 * Starts a purchase only after the server confirms the logged user. Null details return
	 * silently, and no connectivity shows a toast; otherwise any earlier check is cancelled and a
	 * PeakCountRequest runs. A result of 0 reports a missing login, a result equal to the stored
	 * user id launches the billing flow, and any other value reports a user mismatch.
	 */
	private void startPurchase(SkuDetails skuDetails) {
		if (skuDetails == null) {
			return;
		}
		if (!isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(), getString(R.string.Internet_connection_unavailable), Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (verificationFuture != null) {
			verificationFuture.cancel(true);
		}
		verificationFuture = executor.submitWithResult(new PeakCountRequest(getApplicationContext(),
				new BaseRequest.Callback<Integer>() {
					@Override
					public Context getErrorContext(Response response) {
						Toast.makeText(getApplicationContext(), getString(R.string.User_verification_failed_Please_try_again), Toast.LENGTH_SHORT)
								.show();
						return null;
					}

					@Override
					public void onResult(Integer counter, Response response) {
						if (counter == 0) {
							Toast.makeText(getApplicationContext(), getString(R.string.User_not_logged), Toast.LENGTH_SHORT)
									.show();
						} else if (counter == LoggedUser.getUserId(getApplicationContext())) {
							BillingFlowParams flowParams = BillingFlowParams.newBuilder()
									.setSkuDetails(skuDetails)
									.build();
							// Results of the flow, including a cancel by the user, arrive later
							// through onPurchasesUpdated.
							billingClient.launchBillingFlow(MainActivity.this, flowParams)
									.getResponseCode();
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.User_mismatch_try_relogging_into_Peak_Finder), Toast.LENGTH_SHORT)
									.show();
						}
					}
				}
		));
	}

	/**
	 * Clears any color filter on the spinner drawable so it draws with its own colors; a bar
	 * without an indeterminate drawable is left alone.
	 */
	public static void resetProgressTint(ProgressBar progressBar) {
		if (progressBar.getIndeterminateDrawable() != null) {
			progressBar.getIndeterminateDrawable().setColorFilter(null);
		}
	}

	/**
	 * Summited items get the altitude-scaled color from getAltitudeColor; others get the fixed
	 * gray resource, whatever their height.
	 */
	public static int pickAccentColor(Context context, final boolean isSummited, int height) {
		return (isSummited) ? getAltitudeColor(context, height) : context.getResources().getColor((R.color.notSummitedGray));
	}

	/**
	 * Maps a billing response code to a short English text for toasts, e.g. USER_CANCELED gives
	 * "User canceled"; codes not listed give an empty string.
	 */
	public static String billingResponseMessage(int responseCode) {
		if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
			return "Feature not supported";
		} else if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
			return "Service disconnected";
		} else if (responseCode == BillingClient.BillingResponseCode.OK) {
			return "Ok";
		} else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
			return "User canceled";
		} else if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
			return "Service unavailable";
		} else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
			return "Billing unavailable";
		} else if (responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
			return "Item unavailable";
		} else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
			return "Developer error";
		} else if (responseCode == BillingClient.BillingResponseCode.ERROR) {
			return "Error";
		} else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			return "Item already owned";
		} else if (responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
			return "Item not owned";
		} else if (responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
			return "Service timeout";
		}
		else return "";
	}

	/**
	 * Chooses white in dark mode and the primary color otherwise, using the current configuration
	 * through isDarkMode.
	 */
	public static int getContrastColor(Context context) {
		boolean isNightMode = isDarkMode(context);
		return context.getResources().getColor(isNightMode ? R.color.white : R.color.colorPrimary);
	}

	public static Drawable loadDrawable(Context context, int resId) {
		return loadDrawableWithMutate(context, resId, false);
	}

	/**
	 * Drawables loaded from one resource share state; mutate() gives this instance its own state,
	 * so tinting it leaves the others unchanged. Returns null when the resource yields no
	 * drawable, and null is never mutated.
	 */
	public static Drawable loadDrawableWithMutate(Context context, int resId, boolean setMutable) {
		Drawable drawable =
				ResourcesCompat.getDrawable(context.getResources(), resId, null);
		if (drawable != null) {
			if (setMutable) {
				drawable = drawable.mutate();
			}
		}
		return drawable;
	}

	/**
	 * Splits seconds into hours, minutes and seconds, each padded to at least two digits. For
	 * example, 3725 gives 1 hour with 125 left, then 2 minutes with 5 left, so "01:02:05". Hours
	 * are not capped, so 360000 gives "100:00:00".
	 */
	public static String formatDuration(int timeSec) {
		int hours = (int) Math.floor(timeSec / 3600.0);
		timeSec -= hours * 3600;
		int minutes = (int) Math.floor(timeSec / 60.0);
		timeSec -= minutes * 60;
		int seconds = timeSec;
		StringBuilder time = new StringBuilder();
		time.append((hours < 10 ? "0" + String.valueOf(hours) : String.valueOf(hours)));
		time.append(":");
		time.append((minutes < 10 ? "0" + String.valueOf(minutes) : String.valueOf(minutes)));
		time.append(":");
		time.append((seconds < 10 ? "0" + String.valueOf(seconds) : String.valueOf(seconds)));
		return time.toString();
	}

	/**
	 * Looks the flag up by resource name at runtime; a name with no matching drawable resolves to
	 * id 0 and returns null. Both flag loaders end with the same name because flagResourceName
	 * trims and lowercases on its own.
	 */
	public static Bitmap loadFlagBitmap(Context context, String name) {
		String flagResourceName = flagResourceName(name);
		int resImg = context.getResources().getIdentifier(
				flagResourceName, "drawable", context.getPackageName());
		if (resImg == 0) {
			return null;
		}
		return BitmapFactory.decodeResource(context.getResources(), resImg);
	}

	public static Drawable loadFlagDrawable(Context context, String name) {
		String flagResourceName = flagResourceName(name.trim().toLowerCase());
		int resImg = context.getResources().getIdentifier(
				flagResourceName, "drawable", context.getPackageName());
		if (resImg == 0) {
			return null;
		}
		Drawable drawable =
				ResourcesCompat.getDrawable(context.getResources(), resImg, null);
		return drawable;
	}

	/**
	 * Builds a drawable name, e.g. " AT" becomes flag_at_cropped.
	 */
	public static String flagResourceName(String value) {
		return "flag_"+value.trim().toLowerCase()+"_cropped";
	}

	public static boolean imperialUnits = false;
	public static boolean useFahrenheit = false;
	public static int getSummitHeight() {
		return imperialUnits ? 29029 : 8848;
	}

	/**
	 * Maps the stored preference string to an AppCompat night mode; null or any unknown value
	 * gives MODE_NIGHT_UNSPECIFIED. onCreate reads this preference with "off" as its default.
	 */
	public static int nightModeToValue(String nightModeString) {
		int nightMode;
		if (Objects.equals(nightModeString, "on")) {
			nightMode = AppCompatDelegate.MODE_NIGHT_YES;
		} else if (Objects.equals(nightModeString, "off")) {
			nightMode = AppCompatDelegate.MODE_NIGHT_NO;
		}  else if (Objects.equals(nightModeString, "battery")) {
			nightMode = AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
		} else if (Objects.equals(nightModeString, "system")) {
			nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
		} else {
			nightMode = AppCompatDelegate.MODE_NIGHT_UNSPECIFIED;
		}
		return nightMode;
	}

	/**
	 * Feed variants, each holding a short label string; getTitle picks the localized heading for
	 * each of the three from string resources.
	 */
	public enum ActivityFeedType {
		MY_ACTIVITIES("mine"),
		FRIENDS_ACTIVITIES("firends"),
		PUBLIC_FEED("public");

		public String label = "";

		ActivityFeedType(String label) {
			this.label = label;
		}

		public String getTitle(Context ctx) {
			String title = "";
			if (this == MY_ACTIVITIES) {
				title = ctx.getString(R.string.My_activities);
			} else if (this == FRIENDS_ACTIVITIES) {
				title = ctx.getString(R.string.Friends_activities);
			} else if (this == PUBLIC_FEED) {
				title = ctx.getString(R.string.Public_feed);
			}
			return title;
		}
	}

	/**
	 * redirectUrl is computed once when the class is initialised, so assigning a new baseUrl later
	 * leaves it unchanged.
	 */
	public static String baseUrl = "https://app.example";
	public static final String redirectUrl = baseUrl + "/redir/";

	/**
	 * The altitude is scaled against 8848 whatever imperialUnits holds. The ratio is
	 * clamped to 0..1, so the adjustment runs from 50 at altitude 0 to 5 at 8848 and above. For
	 * example, 4424 gives 45·0.5+5 = 27 after truncation. Dark mode negates the adjustment.
	 */
	public static int getAltitudeColor(Context context, int altitude) {
		int primaryColor = context.getResources().getColor(R.color.colorPrimary);
		if (isDarkMode(context)) {
			primaryColor = Color.WHITE;
		}
		double ratio = altitude / 8848.0;
		if (ratio < 0) {
			ratio = 0;
		}
		if (ratio > 1.0) {
			ratio = 1.0;
		}
		int adjustment = (int) (45 * (1 - ratio) + 5);
		if (isDarkMode(context)) {
			adjustment = -adjustment;
		}
		int accentColor = ColorUtils.adjustBrightness(primaryColor, adjustment);
		return accentColor;
	}

	/**
	 * Resolves the attribute in the current theme, then reads the same attribute again from the
	 * style whose resource id the first lookup left in TypedValue.data. A missing color falls back
	 * to 1, and the TypedArray is recycled before returning, as the framework requires.
	 */
	public static int getThemeColor(Context ctx, int attrId) {
		int colorAccent = 1;
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = ctx.getTheme();
		theme.resolveAttribute(attrId, typedValue, true);
		int color = typedValue.data;
		TypedArray arr = ctx.obtainStyledAttributes(color, new int[] { attrId });
		colorAccent = arr.getColor(0, 1);
		arr.recycle();
		return colorAccent;
	}

	/**
	 * Reports only whether the GPS provider is switched on in system settings, not whether a fix
	 * is available.
	 */
	public static boolean isGpsEnabled(Context ctx) {
		LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsProvProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return gpsProvProvider;
	}

	/**
	 * True only when the connectivity service exists and reports an active network that is
	 * connected; a missing service counts as offline.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean isConnected = false;
		if (cm != null) {
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			isConnected = activeNetwork != null && activeNetwork.isConnected();
		}
		return isConnected;
	}

	/**
	 * Reads the night bits of the context's current configuration, so it follows the mode applied
	 * to that context rather than the stored preference.
	 */
	public static boolean isDarkMode(Context context) {
		return ((context.getResources().getConfiguration().uiMode &
				Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
	}

	/**
	 * Replaced in onCreate by the primary color before the notification channels use it for their
	 * light color.
	 */
	public static int accentColor = Color.BLUE;
	public static int secondaryMode = 2;

	/**
	 * Location permission flow for this activity, all under request code 90 so that
	 * onRequestPermissionsResult handles each request alike. From API 29, when neither fine nor
	 * background access is granted, foreground access is requested first; when only background
	 * access is missing, BackgroundLocationDialog is shown and its continue action asks for all
	 * three. Below API 29 there is no separate background permission, so only missing fine access
	 * triggers a request.
	 */
	private void requestLocationPermissions() {
		ContextCompat.checkSelfPermission(MainActivity.this,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		boolean fineLocationGranted =
				ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		boolean backgroundLocationGranted =
				ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (Build.VERSION.SDK_INT >= 29) {
			if (!(backgroundLocationGranted || fineLocationGranted)) {
				ActivityCompat.requestPermissions(
						MainActivity.this,
						new String[]{
								android.Manifest.permission.ACCESS_COARSE_LOCATION,
								android.Manifest.permission.ACCESS_FINE_LOCATION},
						90);
			} else if (!backgroundLocationGranted) {
				BackgroundLocationDialog dialog = new BackgroundLocationDialog(this, new BackgroundLocationDialog.BackgroundLocationListener() {
					@Override
					public void onContinue(Activity activity) {
						ActivityCompat.requestPermissions(MainActivity.this,
								new String[] {
										android.Manifest.permission.ACCESS_COARSE_LOCATION,
										android.Manifest.permission.ACCESS_FINE_LOCATION,
										android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},
								90);
					}
				});
				dialog.show();
			}
		} else {
			if (!fineLocationGranted) {
				ActivityCompat.requestPermissions(
						MainActivity.this,
						new String[]{
								android.Manifest.permission.ACCESS_COARSE_LOCATION,
								android.Manifest.permission.ACCESS_FINE_LOCATION},
						90);
			}
		}
	}

	/**
	 * Static variant for other activities, also using request code 90; the results go to the
	 * calling activity's own onRequestPermissionsResult.
	 */
	public static void requestLocationPermissionsFrom(Activity from) {
		if (Build.VERSION.SDK_INT >= 29) {
			ActivityCompat.requestPermissions(
					from,
					new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},
					90);
		} else {
			BackgroundLocationDialog dialog = new BackgroundLocationDialog(from, new BackgroundLocationDialog.BackgroundLocationListener() {
				@Override
				public void onContinue(Activity activity) {
					ActivityCompat.requestPermissions(activity,
							new String[] {
									android.Manifest.permission.ACCESS_COARSE_LOCATION,
									android.Manifest.permission.ACCESS_FINE_LOCATION},
							90);
				}
			});
			dialog.show();
		}
	}

	/**
	 * Replaces the shared formatters for the whole app. The day-month and both date-time
	 * formatters use buildPattern(), while dateFormat uses the settings' toString(); the time-only
	 * and ISO formatters are left as they were.
	 */
	public static void applyDateFormat(DateFormatSettings dateFormatConfig) {
		MainActivity.dateFormatConfig = dateFormatConfig;
		dayMonthFormat = new SimpleDateFormat(dateFormatConfig.buildPattern(), Locale.getDefault());
		dateFormat = new SimpleDateFormat(dateFormatConfig.toString(), Locale.getDefault());
		dateTimeFormat = new SimpleDateFormat(dateFormatConfig.buildPattern() + " " + "H:mm", Locale.getDefault());
		dateTimeSecondsFormat = new SimpleDateFormat(dateFormatConfig.buildPattern() + " " + "H:mm:ss", Locale.getDefault());
	}

	/**
	 * Applies the bundled night style only in dark mode and returns true only when the map
	 * accepted it. In light mode the map keeps its current style and false is returned; parse
	 * failures and a missing resource are logged under the caller's tag.
	 */
	public static boolean applyMapStyle(Context context, GoogleMap googleMap, String tag) {
		if (isDarkMode(context)) {
			try {
				boolean success = googleMap.setMapStyle(
						MapStyleOptions.loadRawResourceStyle(context, R.raw.google_map_night_mode_style));
				if (!success) {
					Log.e(tag, "Google map style parsing failed.");
				} else {
					return true;
				}
			} catch (Resources.NotFoundException ex) {
				Log.e(tag, "Can't find google map style. Error: ", ex);
			}
		}
		return false;
	}

	/**
	 * Loads the stored user summary on the executor and writes the counts to the action bar and
	 * the drawer on the main thread.
	 */
	private void refreshSummary() {
		executor.submit(new Runnable() {
			@Override
			public void run() {
				final UserProfile.UserSummary summary = FileStorage.LoggedUserStore.WatchSummaryStore.load(getApplicationContext());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The action bar shows ascents and the highest elevation formatted by
						// ElevationFormatter, while the drawer shows every count.
						binding.ascentsCountAB.setText(String.valueOf(summary.ascents));
						binding.highestEleAB.setText(
								ElevationFormatter.fromMeters(summary.highestAltitude).format(getApplicationContext()));
						binding.mainDrawer.getAscentsCountTextView()
								.setText(String.valueOf(summary.ascents));
						binding.mainDrawer.getTreksCountTextView()
								.setText(String.valueOf(summary.treks));
						binding.mainDrawer.getPlansCountTextView()
								.setText(String.valueOf(summary.getTotalPlans()));
						binding.mainDrawer.getTrailsCountTextView()
								.setText(String.valueOf(summary.trails));
						binding.mainDrawer.getFriendsCountTextView()
								.setText(String.valueOf(summary.friends.size()));
						// Pending friend requests appear in parentheses, e.g. 3 requests show
						// "(3)"; with none the counter is hidden.
						if (summary.friendRequests.size() > 0) {
							binding.mainDrawer.getFriendRequestsCountTextView().setVisibility(View.VISIBLE);
							binding.mainDrawer.getFriendRequestsCountTextView()
									.setText("(" + summary.friendRequests.size() + ")");
						} else {
							binding.mainDrawer.getFriendRequestsCountTextView().setVisibility(View.GONE);
							binding.mainDrawer.getFriendRequestsCountTextView().setText("0");
						}
					}
				});
			}
		});
	}

	/**
	 * Signs in to Firebase with the stored email and password only while signed out, and skips
	 * sign-in when either credential is missing or empty. Success sets the flag and restarts the
	 * notification listener for this user; failure prints the error, clears the flag and stops the
	 * listener.
	 */
	private void loginFirebase() {
		if (!firebaseSignedIn) {
			// if email and pw not null
			if (loggedUser.email != null && !Objects.equals(loggedUser.email, "") &&
					loggedUser.password != null && !Objects.equals(loggedUser.password, "")) {
				FirebaseAuth mAuth = FirebaseAuth.getInstance();
				mAuth.signInWithEmailAndPassword(loggedUser.email, loggedUser.password)
						.addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.auth.AuthResult>() {
							@Override
							public void onComplete(com.google.android.gms.tasks.Task<com.google.firebase.auth.AuthResult> task) {
								if (task.isSuccessful()) {
									firebaseSignedIn = true;
									sessionManager.stop();
									sessionManager.initListener(loggedUser);
								} else {
									Exception ex = task.getException();
									if (ex != null) {
										ex.printStackTrace();
									}
									if (ex instanceof FirebaseAuthException) {
										((FirebaseAuthException) ex).getErrorCode().equals("ERROR_USER_NOT_FOUND");
									}
									firebaseSignedIn = false;
									sessionManager.stop();
								}
							}
						});
			}
		}
	}

	/**
	 * Called from both result launchers after a successful login or registration. The user is
	 * reloaded first because loginFirebase, the toast and the listener restart all read the new
	 * credentials.
	 */
	private void onLoginSuccess() {
		// rewrite loggedUser from SharedPreferences
		loggedUser = new LoggedUser(getApplicationContext());
		loginFirebase();
		// Show log in message
		Toast.makeText(
				getApplicationContext(), loggedUser.getFullName() + " " + getString(R.string.logged_id), Toast.LENGTH_SHORT)
				.show();
		if (sessionManager != null) {
			sessionManager.stop();
			sessionManager.initListener(loggedUser);
		}
		binding.mainDrawer.setLoggedUser(loggedUser);
		sendBroadcast(new Intent("eu.branevex.peakfinder.refresh.overview"));
		sendBroadcast(new Intent("eu.branevex.peakfinder.refresh.activityFeed"));
	}

	/**
	 * Second stage of start-up, run on the main thread once onCreate's background load has set
	 * loggedUser, locationPrefs and appState, which it reads without null checks. It applies the
	 * date format, prompts for the privacy policy if not yet accepted, starts Firebase sign-in,
	 * refreshes the summary and then runs whichever checks are due.
	 */
	public void initializeScreen() {
		applyDateFormat(locationPrefs.getDateFormat());
		binding.mainDrawer.setLoggedUser(loggedUser);
		// The prompt cannot be dismissed: accepting stores the choice and continues to the
		// location permission flow, while leaving ends the process.
		if (!appState.privacyPolicyAccepted) {
			final View licenseView = LayoutInflater
					.from(MainActivity.this)
					.inflate(R.layout.privacy_policy_popup, new FrameLayout(getApplicationContext()), false);
			final TextView licenseTextView = licenseView.findViewById(R.id.text);
			licenseTextView.setMovementMethod(LinkMovementMethod.getInstance());
			licenseTextView.setText(Html.fromHtml("Please accept our <a href= \"https://app.example/privacy_policy.php\" style=\"text-decoration: none;\">Privacy Policy</a> and <a href=\"https://app.example/terms_of_use.php\" style=\"text-decoration: none;\">Terms of Service</a>"));
			licenseTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			new AlertDialog
					.Builder(this)
					.setTitle(getString(R.string.Terms_of_service))
					.setView(licenseView)
					.setCancelable(false)
					.setPositiveButton(R.string.Accept, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The in-memory flag is set only when saving succeeds, so it follows
							// the stored value.
							if (GeneralPrefs.savePrivacyPolicyAccepted(getApplicationContext(), true, true)) {
								appState.privacyPolicyAccepted = true;
							}
							requestLocationPermissions();
						}
					})
					.setNegativeButton(R.string.Leave, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							System.exit(0);
						}
					})
					.show();
		}
		loginFirebase();
		refreshSummary();
		if (loggedUser != null) {
			// When the check is due, the server's current date is pushed to the last millisecond
			// of that day, e.g. any time on a day becomes 23:59:59.999, passed to setSummit, and
			// saved together with the current check time.
			if (loggedUser.isSummitCheckDue()) {
				if (membershipFuture != null) {
					membershipFuture.cancel(true);
				}
				membershipFuture = executor.submitWithResult(new ServerTimeRequest(getApplicationContext(),
						new BaseRequest.Callback<Calendar>() {
							@Override
							public Context getErrorContext(Response response) {
								return null;
							}

							@Override
							public void onResult(Calendar calendar, Response response)
							{
								calendar.set(Calendar.HOUR_OF_DAY, 23);
								calendar.set(Calendar.MINUTE, 59);
								calendar.set(Calendar.SECOND, 59);
								calendar.set(Calendar.MILLISECOND, 999);
								loggedUser.setSummit(calendar);
								loggedUser.summitCheckDate = Calendar.getInstance();
								loggedUser.save(getApplicationContext(), false);
							}
						}
				));
			}
			// In-app update check, run only when due. The check time is saved in all three
			// listeners, but only the success path also updates appState, from the executor. An
			// update flow starts only when the reported availability and allowed type match the
			// codes tested, with request code 1.
			if (appState.isUpdateCheckDue()) {
				// check for app updates through the Google Play in-app update API
				final com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager = com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(MainActivity.this);
				final com.google.android.gms.tasks.Task<com.google.android.play.core.appupdate.AppUpdateInfo> appUpdateInfoTask =
						appUpdateManager.getAppUpdateInfo();
				appUpdateInfoTask
						.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.android.play.core.appupdate.AppUpdateInfo>() {
							@Override
							public void onSuccess(final com.google.android.play.core.appupdate.AppUpdateInfo appUpdateInfo) {
								// Save check time
								executor.submit(new Runnable(){
									@Override
									public void run() {
										if (GeneralPrefs.saveLastUpdateCheckTime(getApplicationContext(), System.currentTimeMillis(), true)) {
											appState.lastUpdateCheckTime = System.currentTimeMillis();
										}
									}
								});
								if (appUpdateInfo.updateAvailability() == 2
										&& appUpdateInfo.isUpdateTypeAllowed(1)) {
									try {
										appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, MainActivity.this, 1);
									} catch (IntentSender.SendIntentException e) {
										e.printStackTrace();
									}
								}
							}
						}
						)
						.addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.android.play.core.appupdate.AppUpdateInfo>() {
							@Override
							public void onComplete(com.google.android.gms.tasks.Task<com.google.android.play.core.appupdate.AppUpdateInfo> task) {
								GeneralPrefs.saveLastUpdateCheckTime(getApplicationContext(), System.currentTimeMillis(), false);
							}
						}
						)
						.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
							@Override
							public void onFailure(Exception e) {
								GeneralPrefs.saveLastUpdateCheckTime(getApplicationContext(), System.currentTimeMillis(), false);
							}
						});
			}
			// Update offline map details at most every 3 hours
			double interval = 3.0;
			// Hours since the last summary: for example, a call 2.5 hours after the previous one
			// is skipped, while one after 3 hours or more schedules a new read.
			double timeElapsed = (System.currentTimeMillis() - lastSummaryUpdate) / (60 * 60 * 1000.0);
			if (timeElapsed >= interval) {
				lastSummaryUpdate = System.currentTimeMillis();
				// Runs 15 seconds later on the main handler; the map data is then read on the
				// executor, after any pending older read is cancelled, and published as an
				// OfflineMapDetailsMessage that eventReceiver shows in the drawer.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (summaryFuture != null) {
							summaryFuture.cancel(true);
						}
						summaryFuture = executor.submit(new Runnable() {
							@Override
							public void run() {
								FileStorage.OfflineMapData mapData = new FileStorage.OfflineMapData(getApplicationContext());
								final int peaks = mapData.getPeakItems(true, true).size();
								final int trails = mapData.getTrails(true, true).size();
								sendBroadcast(new OfflineMapDetailsMessage(mapData.getDate(), mapData.getBounds(), peaks, trails)
										.toIntent());
							}
						});
					}
				},
						// Wait 15 seconds
						15000);
			}
		}
		this.onResume();
	}

	/**
	 * Handles results of billing flows. Each purchased item shows the progress dialog and is
	 * verified on the server, with the first SKU as product name or an empty string when there is
	 * none. Pending purchases only show a toast. A non-OK code, or OK with no purchase list, shows
	 * the text from billingResponseMessage, so OK with a null list shows "Ok".
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			for (Purchase purchase : purchases) {
				if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					progressDialog.setMessage(getString(R.string.Purchase_successful_Activating_product));
					progressDialog.show();
					// Made non-cancellable so the dialog stays up until a verification or consume
					// callback dismisses it.
					progressDialog.setCancelable(false);
					String productName = "";
					if (purchase.getSkus().size() > 0) {
						productName = purchase.getSkus().get(0);
					}
					String info = purchase.getSignature();
					// Each purchased item replaces purchaseFuture, so the field holds only the
					// verification submitted last.
					purchaseFuture = executor.submitWithResult(new PurchaseVerifyRequest(this,
							getPackageName(), productName, purchase.getOriginalJson(), info, purchase.getPurchaseToken(), new BaseRequest.Callback<Purchase2>() {
						@Override
						public Context getErrorContext(Response response) {
							// On a verification error the dialog closes, codes -99 and -15 get
							// their own toasts, and the purchase token read back from the response
							// is consumed so the item can be bought again. Response data that
							// cannot be parsed shows a generic error toast instead, and nothing is
							// consumed.
							progressDialog.dismiss();
							try {
								Purchase2 verifiedPurchase = new Purchase2(response.getResultJson());
								if (response.resultCode == -99) {
									Toast.makeText(getApplicationContext(), getString(R.string.Invalid_signature), Toast.LENGTH_SHORT)
											.show();
								} else if (response.resultCode == -15) {
									Toast.makeText(getApplicationContext(), getString(R.string.Unknown_product), Toast.LENGTH_SHORT)
											.show();
								}
								ConsumeParams params = ConsumeParams.newBuilder()
										.setPurchaseToken(verifiedPurchase.purchaseToken)
										.build();
								billingClient.consumeAsync(params, new ConsumeResponseListener() {
									@Override
									public void onConsumeResponse(BillingResult result, String purchaseToken) {
										result.getResponseCode();
									}
								});
							} catch (JSONException ex) {
								ex.printStackTrace();
								Toast.makeText(getApplicationContext(), R.string.Error_processing_received_data, Toast.LENGTH_SHORT)
										.show();
							}
							return null;
						}

						@Override
						public void onResult(Purchase2 verifiedPurchase, Response response) {
							Log.d("Billing", "Sending purchase email");
							executor.submitWithResult(new PurchaseActivateRequest(
									getApplicationContext(),
									verifiedPurchase.purchaseId,
									verifiedPurchase.activated,
									new BaseRequest.Callback<Void>() {
										@Override
										public Context getErrorContext(Response response) {
											Log.d("Billing", "Pruchase email not sent");
											return null;
										}

										@Override
										public void onResult(Void data, Response response) {
											Log.d("Billing", "Pruchase email sent");
										}
									}
							));
							if (Objects.equals(verifiedPurchase.sku, MembershipType.SUMMIT_MEMBERSHIP_365.sku) ||
									Objects.equals(verifiedPurchase.sku, MembershipType.SUMMIT_MEMBERSHIP_180.sku)) {
								Log.w("Billing", "Updating summit membership date");
								// summitCheckDate is changed in place to now, so it must already
								// exist on the loaded user; a failed save is only logged and
								// leaves the drawer unchanged.
								loggedUser.summitCheckDate.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
								loggedUser.setSummit(verifiedPurchase.summit);
								if (loggedUser.save(getApplicationContext(), true)) {
									Log.w("Billing", "UPDATED");
									binding.mainDrawer.setLoggedUser(loggedUser);
								} else {
									Log.e("Billing", "NOT UPDATED");
								}
							}
							sendBroadcast(new PurchaseSuccessfulMessage(verifiedPurchase.sku).toIntent());
							ConsumeParams params = ConsumeParams.newBuilder()
									.setPurchaseToken(verifiedPurchase.purchaseToken)
									.build();
							final boolean activated = verifiedPurchase.activated;
							billingClient.consumeAsync(params, new ConsumeResponseListener() {
								@Override
								public void onConsumeResponse(BillingResult result, String s) {
									progressDialog.dismiss();
									String msg = getString(R.string.Activation_successful);
									if (!activated) {
										msg = getString(R.string.Purchase_successful_We_were_unable_to_activate_this_product_due_to_server_error_We_will_activate_it_manually_as_soon_as_possible);
									}
									new AlertDialog
											.Builder(MainActivity.this)
											.setMessage(msg)
											.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {

												}
											})
											.setCancelable(false)
											.show();
									result.getResponseCode();
								}
							});
						}
					}
					));

				} else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
					Toast.makeText(getApplicationContext(), getString(R.string.Your_purchase_is_pending), Toast.LENGTH_SHORT)
							.show();
				}
			}
		} else {
			Toast.makeText(getApplicationContext(), billingResponseMessage(billingResult.getResponseCode()), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Back first scrolls the current list to the top if it is scrolled; on the feed already at the
	 * top it switches to the overview; otherwise the task moves to the background instead of
	 * finishing the activity.
	 */
	@Override
	public void onBackPressed() {
		if (currentFragment instanceof OverviewFragment) {
			OverviewFragment overview = ((OverviewFragment) currentFragment);
			if (overview.getScrollView().getScrollY() > 0) {
				overview.getScrollView().fullScroll(View.FOCUS_UP);
				return;
			}
		} else if (currentFragment instanceof ActivityFeedFragment) {
			ActivityFeedFragment feed = ((ActivityFeedFragment) currentFragment);
			if (feed.getScrollView().getScrollY() > 0) {
				feed.getScrollView().fullScroll(View.FOCUS_UP);
				return;
			} else {
				binding.overviewBtn.performClick();
				return;
			}
		}
		moveTaskToBack(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The crash reporter is installed before the rest of set-up so that failures during it are
		// reported too.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
		FileStorage.CrashLogs.countCrashLogs(getApplicationContext());
		// Set night mode before layout initialization
		String nightModePref = PreferenceManager
				.getDefaultSharedPreferences(this)
				.getString("nightMode",
						"off");
		// The night mode is applied before the layout is inflated so the views are created with
		// the matching theme, and only when it differs from the current default.
		int nightMode = nightModeToValue(nightModePref);
		if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
			AppCompatDelegate.setDefaultNightMode(
					nightMode);
		}
		binding = MainBinding.inflate(getLayoutInflater());
		View view = binding.getRoot();
		setContentView(view);
		// The billing client must enable pending purchases; results of every flow reach
		// onPurchasesUpdated through the listener set here.
		billingClient = BillingClient.newBuilder(this)
				.setListener(this)
				.enablePendingPurchases()
				.build();
		// Only a successful setup sets billingReady; a disconnect is ignored, and the client is
		// not reconnected here.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					// The BillingClient is ready.
					billingReady = true;
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
			}
		});
		progressDialog = new LoadingDialog(this);
		setSupportActionBar(binding.toolbar);
		firebaseSignedIn = false;
		sessionManager = new NotificationListener(getApplicationContext());
		// Any non-null profile returned from login counts as success.
		loginLauncher = registerForActivityResult(
				new LoginActivity.LoginContract(), new ActivityResultCallback<UserProfile>() {
					@Override
					public void onActivityResult(UserProfile pfUser) {
						if (pfUser != null) {
							// On login success
							onLoginSuccess();
						}
					}
				});
		// A registration result leads to the login handling only for one login type; other results
		// leave the session as it is.
		registerLauncher = registerForActivityResult(
				new RegisterUserActivity.RegisterUserContract(), new ActivityResultCallback<UserProfile>() {
					@Override
					public void onActivityResult(UserProfile pfUser) {
						if (pfUser != null && pfUser.getLoginType() == LoginType.FACEBOOK) {
							// On registration success
							onLoginSuccess();
						}
					}
				});
		binding.search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is kept between clicks, but each time it opens, its location is
				// refreshed from the last stored fix and a search is run.
				if (locationDialog == null) {
					locationDialog = new PeakSearchDialog(MainActivity.this);
				}
				locationDialog.setLocation(
						OfflineContent.LastLocations.readLastLocation(getApplicationContext()));
				locationDialog.show();
				locationDialog.performSearch();
			}
		});
		binding.add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The four menu actions open the peak, ascent, trek and trail editors; the plan
				// checker callbacks start the plan editors themselves and always return true.
				new ActionMenuDialog(MainActivity.this, new ActionMenuDialog.ActionMenuListener() {

					@Override
					public boolean onFirstAction() {
						startActivity(AddPeakActivity.createNewIntent(MainActivity.this));
						return true;
					}

					@Override
					public boolean onSecondAction() {
						startActivity(AddRecordActivity.createIntent(MainActivity.this, Record.RecordType.ASCENT));
						return true;
					}

					@Override
					public boolean onThirdAction() {
						startActivity(AddRecordActivity.createIntent(MainActivity.this, Record.RecordType.TREK));
						return true;
					}

					@Override
					public boolean onFourthAction() {
						startActivity(AddTrailActivity.createIntent(MainActivity.this));
						return true;
					}
				}, new AddPlanDialog.PlanAccessChecker() {
					@Override
					public boolean isAscentAllowed() {
						startActivity(AddRecordActivity.createIntent(MainActivity.this, Record.RecordType.ASCENT_PLAN));
						return true;
					}

					@Override
					public boolean isTrekAllowed() {
						startActivity(AddRecordActivity.createIntent(MainActivity.this, Record.RecordType.TREK_PLAN));
						return true;
					}
				})
						.show();
			}
		});
		binding.radar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				startActivity(new Intent(MainActivity.this, RadarActivity.class));
			}
		});
		binding.recordActivity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Recording needs a logged user id; without one only a toast is shown.
				if (!loggedUser.hasUserId()) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.User_not_logged), Toast.LENGTH_SHORT)
							.show();
					return;
				}
				startActivity(new Intent(MainActivity.this, RecordActivityActivity.class));
			}
		});
		binding.fabMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, MapActivity.class));
			}
		});
		binding.mainDrawer.setInteractionListener(new MainDrawer.InteractionListener() {
			@Override
			public void logout() {
				// logout is run on a user object freshly loaded from storage rather than on the
				// cached one.
				loggedUser = new LoggedUser(getApplicationContext());
				loggedUser.logout(getApplicationContext());
			}

			@Override
			public void closeDrawer() {
				// Opens the app's store page through the market scheme and falls back to the
				// store's web page when no app handles that scheme.
				final String appPackageName = getPackageName();
				Uri uri = Uri.parse("market://details?id=" + appPackageName);
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
						Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				try {
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
				}
			}

			@Override
			public void login() {
				// A platform choice goes straight to the login launcher, while the other option
				// opens RegisterDialog, whose chosen method goes to the register launcher.
				ShareDialog share = new ShareDialog(MainActivity.this, new ShareDialog.ShareListener() {
					@Override
					public void onPlatformSelected(LoginType loginType) {
						loginLauncher.launch(loginType);
					}

					@Override
					public void onOtherSelected() {
						RegisterDialog registerDialog = new RegisterDialog(MainActivity.this, new RegisterDialog.RegisterListener() {
							@Override
							public void onMethodChosen(LoginType loginType) {
								registerLauncher.launch(loginType);
							}
						});
						registerDialog.show();
					}
				});
				share.show();
			}

			@Override
			public void openFeedback() {
				SummitMembershipDialog dialog = new SummitMembershipDialog(MainActivity.this);
				dialog.show();
			}

			@Override
			public void openProfile() {
				startActivity(new Intent(MainActivity.this, MyProfileActivity.class));
			}

			@Override
			public void openUserProfile() {
				// Reloaded so the profile opened belongs to the currently stored user id.
				loggedUser = new LoggedUser(getApplicationContext());
				startActivity(UserActivity.createIntent(MainActivity.this, loggedUser.userId));
			}
		});
		binding.overviewBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the tab already shown does nothing; otherwise a new fragment replaces
				// the container and the indicator under the tabs moves.
				if (currentFragment instanceof OverviewFragment) {
					return;
				}
				currentFragment = new OverviewFragment();
				// commit() schedules the replacement on the main thread, so the new fragment's
				// views exist only after this click handler returns.
				getSupportFragmentManager().beginTransaction().replace(R.id.cont, currentFragment).commit();
				binding.overviewBtnDesig.setVisibility(View.VISIBLE);
				binding.activityFeedBtnDesig.setVisibility(View.GONE);
			}
		});
		binding.activityFeedBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentFragment instanceof ActivityFeedFragment) {
					return;
				}
				currentFragment = new ActivityFeedFragment();
				getSupportFragmentManager().beginTransaction().replace(R.id.cont, currentFragment).commit();
				binding.overviewBtnDesig.setVisibility(View.GONE);
				binding.activityFeedBtnDesig.setVisibility(View.VISIBLE);
			}
		});

		// Register broadcast receivers
		IntentFilter filter = new IntentFilter();
		// Action strings for the app broadcasts handled by eventReceiver, plus two system
		// connectivity actions.
		filter.addAction("eu.branevex.peakfinder.broadcast.user.logout");
		filter.addAction("eu.branevex.peakfinder.broadcast.user.friendRequest.approved");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		filter.addAction("eu.branevex.peakfinder.broadcast.newLocation");
		filter.addAction("eu.branevex.peakfinder.broadcast.user.summary.update");
		filter.addAction("eu.branevex.peakfinder.broadcast.requestBackgroundLocationAccess");
		filter.addAction("eu.branevex.peakfinder.broadcast.offlineMap.details");
		filter.addAction("eu.branevex.peakfinder.broadcast.eagleEye.stateChange");
		filter.addAction("eu.branevex.peakfinder.broadcast.billing.buyProduct");
		filter.addAction("eu.branevex.peakfinder.broadcast.loggedUser.update");
		// On API 33 and later the receiver is registered as not exported, so broadcasts from other
		// apps are not delivered to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(eventReceiver, filter);
		}
		Log.d("MainActivity", "Init receivers");

		// Schedule location acquisition and unseen notifications check
		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		if (alarm != null) {
			{
				// Two one-shot wake-up alarms send broadcasts to the location receiver after 15
				// seconds and to the unseen-notifications receiver after 25 seconds. The distinct
				// request codes 1 and 2 keep the pending intents apart, and reusing them makes
				// each restart replace its own alarm rather than add another.
				Intent locationIntent = new Intent(getApplicationContext(), AcquireLocationReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),1, locationIntent, PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT));
				long timeFromNow = System.currentTimeMillis() + 15 * 1000;
				Log.d("MainActivity", "Start acquire location flow at: " + isoDateTimeFormat.format(new Date(timeFromNow)));
				alarm.set(AlarmManager.RTC_WAKEUP, timeFromNow, pendingIntent);
			}
			{
				Intent locationIntent = new Intent(getApplicationContext(), GetUnseenNotificationsReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(),2, locationIntent, PendingIntentFlags.withFlags(PendingIntent.FLAG_UPDATE_CURRENT));
				long timeFromNow = System.currentTimeMillis() + 25 * 1000;
				Log.d("MainActivity", "Start get unseen notifications flow at: " + isoDateTimeFormat.format(new Date(timeFromNow)));
				alarm.set(AlarmManager.RTC_WAKEUP, timeFromNow, pendingIntent);
			}
		} else {
			Log.e("MainActivity", "Alarm manager not found");
		}
		// Set before the channels so their light color uses the primary color.
		accentColor = getResources().getColor(R.color.colorPrimary);
		// Channels exist only from API 26 on; each channel id is fixed, so creating them on every
		// start refers to the same three channels.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager notificationManager =
					getApplication().getSystemService(NotificationManager.class);
			if (notificationManager != null) {
				// Channel for record activity service
				recordActivityChannel = new NotificationChannel(
						"recordActivity",
						"Record activity",
						NotificationManager.IMPORTANCE_HIGH);
				recordActivityChannel.setDescription("Record activity");
				recordActivityChannel.enableLights(true);
				recordActivityChannel.setLightColor(accentColor);
				recordActivityChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
				notificationManager.createNotificationChannel(recordActivityChannel);
				// Channel offline summited events
				offlineSummitedChannel = new NotificationChannel(
						"offlineSummited",
						"Offline summited peaks",
						NotificationManager.IMPORTANCE_DEFAULT);
				offlineSummitedChannel.setDescription("Offline summited peaks");
				offlineSummitedChannel.enableLights(true);
				offlineSummitedChannel.setLightColor(accentColor);
				offlineSummitedChannel.enableVibration(true);
				offlineSummitedChannel.setVibrationPattern(vibrationPattern);
				notificationManager.createNotificationChannel(offlineSummitedChannel);
				// Channel for reminders and push notifications
				generalChannel = new NotificationChannel(
						"general",
						"General notifications",
						NotificationManager.IMPORTANCE_DEFAULT);
				generalChannel.setDescription("Friends ascents, treks, plans, requests..");
				generalChannel.enableLights(true);
				generalChannel.setLightColor(accentColor);
				generalChannel.enableVibration(true);
				generalChannel.setVibrationPattern(vibrationPattern);
				notificationManager.createNotificationChannel(generalChannel);
			}
		}
		// Toggles the drawer on the start edge.
		binding.menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
					binding.drawerLayout.closeDrawer(GravityCompat.START);
				} else {
					binding.drawerLayout.openDrawer(GravityCompat.START);
				}
			}
		});
		// Call to force initialize view;
		binding.overviewBtn.performClick();
		// Parse data, init views
		executor.submit(new Runnable() {
			@Override
			public void run() {
				loggedUser = new LoggedUser(getApplicationContext());
				locationPrefs = new Settings(getApplicationContext());
				appState = new GeneralPrefs(getApplicationContext());
				handler.post(new Runnable() {
					@Override
					public void run() {
						initializeScreen();
					}
				});
			}
		});
	}

	/**
	 * Unregisters the receiver, cancels the summary, friend, membership, verification and crash
	 * futures, stops the notification listener and marks the user offline in Firebase presence.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (eventReceiver != null) {
			unregisterReceiver(eventReceiver);
		}
		if (summaryFuture != null) {
			summaryFuture.cancel(true);
		}
		if (friendRequestFuture != null) {
			friendRequestFuture.cancel(true);
		}
		if (membershipFuture != null) {
			membershipFuture.cancel(true);
		}
		if (verificationFuture != null) {
			verificationFuture.cancel(true);
		}
		if (crashUploadFuture != null) {
			crashUploadFuture.cancel(true);
		}
		sessionManager.stop();
		FirebaseUsers.updateStatus(getApplication(), PresenceStatus.OFFLINE);
	}

	/**
	 * Code 90 covers every location request from this class and from
	 * requestLocationPermissionsFrom. The check date is saved whatever the outcome, and the
	 * granted broadcast goes out only when PermissionResults reports every requested permission
	 * granted.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		final PermissionResults permissionResults = new PermissionResults(permissions, grantResults);
		if (requestCode == 90) {
			Settings.setBackgroundLocationPermissionCheckDate(getApplicationContext(), true, System.currentTimeMillis());
			if (permissionResults.allPermissionsGranted()) {
				sendBroadcast(new Intent("eu.branevex.peakfinder.broadcast.backgroundLocationPermissionsGranted"));
			}
		}
	}

	/**
	 * Uploads stored crash logs when at least one exists, two hours have passed since the last
	 * upload and a network is available; for example, 1.5 hours after the last upload only the
	 * reason is logged. Any earlier upload is cancelled before a new one starts.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String err = "";
		// Try sending crash logs
		if (appState != null) {
			Log.d("MainActivity", "Send crashes");
			int crashLogs = FileStorage.CrashLogs.countCrashLogs(getApplicationContext());
			if (crashLogs > 0) {
				Log.d("MainActivity", crashLogs + " crashes to send");
				// Send every 2 hours
				double intervalHours = (System.currentTimeMillis() - appState.lastCrashesSentTime) / (60 * 60 * 1000.0);
				if (intervalHours >= 2.0) {
					if (isNetworkAvailable(getApplicationContext())) {
						try {
							JSONArray crashes = FileStorage.CrashLogs.readAllCrashLogs(getApplicationContext());
							if (crashUploadFuture != null) {
								crashUploadFuture.cancel(true);
							}
							crashUploadFuture = executor.submit(new CrashesRequest(getApplicationContext(), crashes, new ApiRequest.ResponseCallback<String[]>() {
								@Override
								public Context getContext(ApiResponse response) {
									Log.d("MainActivity", "Error uploading crashes: " + response.message);
									return null;
								}

								@Override
								public void onResult(String[] ids, ApiResponse response) {
									appState.lastCrashesSentTime = System.currentTimeMillis();
									for (String id : ids) {
										FileStorage.CrashLogs.deleteCrashLog(getApplicationContext(), id);
									}
								}
							}));
							// Returning skips the reason log below, which is written only when no
							// upload started.
							return;
						} catch (IOException ex) {
							ex.printStackTrace();
							err = "Error converting crashes to JSONArray: " + ex.getMessage();
						}
					} else {
						err = "Internet connection unavailable";
					}
				} else {
					err = "Send interval 2h not reached yet: " + intervalHours + "h";
				}
			} else {
				err = "No crashes saved";
			}
			Log.d("MainActivity", err);
		}
	}

	/**
	 * startId is compared with 80 dp converted to pixels by DisplayUtils: below that the main
	 * button container is shown, otherwise it is hidden, and visibility is written only when it
	 * would change.
	 */
	@Override
	public void onFragmentResult(Fragment fragment, int key, int startId) {
		// Show FAB main if screen is not scrolled
		if (startId < DisplayUtils.dpToPx(getApplicationContext(), 80.0)) {
			if (binding.fabContMain.getVisibility() != View.VISIBLE) {
				binding.fabContMain.setVisibility(View.VISIBLE);
			}
		} else {
			if (binding.fabContMain.getVisibility() != View.GONE) {
				binding.fabContMain.setVisibility(View.GONE);
			}
		}
	}
}
