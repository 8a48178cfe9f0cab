/*
 * Drives the summary screen: it loads the logged user's summit summary, a forecast for a chosen
 * weather watch location and the list of offline summits not yet uploaded, and keeps them current
 * through a broadcast receiver registered in onCreate. onCreateView wires the views and calls
 * onRefresh, which rereads the user and weather cache on the executor and then, on the main
 * thread, runs refreshSummary, loadWeather and loadRecords. Background jobs write their results
 * into the summary, weatherCache and recordList fields and post view changes back through the
 * shared handler. A single ValueAnimator counts the summary figures up from zero and adds map
 * markers as its progress grows.
 */
package eu.branevex.peakfinder.fragment;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.core.content.ContextCompat;
import app.location.ViewHelper;

import eu.branevex.peakfinder.AddRecordActivity;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.PeakActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.SelectOnMapActivity;
import eu.branevex.peakfinder.broadcast.BroadcastMessage;
import eu.branevex.peakfinder.broadcast.EagleEyeStateMessage;
import eu.branevex.peakfinder.broadcast.OfflineMapDetailsMessage;
import eu.branevex.peakfinder.broadcast.OfflineSummitNewMessage;
import eu.branevex.peakfinder.broadcast.OfflineSummitUploadedMessage;
import eu.branevex.peakfinder.broadcast.RecordAddedMessage;
import eu.branevex.peakfinder.broadcast.RecordRemovedMessage;
import eu.branevex.peakfinder.model.CurrentWeather;
import eu.branevex.peakfinder.model.DayForecast;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.FragmentCallback;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PeakDate;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.WeatherResponse;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetWeatherForecastRequest;
import eu.branevex.peakfinder.request.UserSummaryRequest;
import eu.branevex.peakfinder.binding.MainOverviewBinding;
import eu.branevex.peakfinder.dialogs.WeatherDetailsDialog;
import eu.branevex.peakfinder.dialogs.WeatherWatchLocationDialog;
import eu.branevex.peakfinder.session.ElevationFormatter;
import eu.branevex.peakfinder.session.Distance;
import eu.branevex.peakfinder.session.FileStorage;
import eu.branevex.peakfinder.session.LoggedUser;
import eu.branevex.peakfinder.session.OfflineNotifications;
import eu.branevex.peakfinder.session.SummitedPeaks;
import eu.branevex.peakfinder.layout.ElevationGroupsLayout;
import eu.branevex.peakfinder.layout.PeakSquareLayout;
import eu.branevex.peakfinder.layout.WeatherForecastColumn;
import eu.branevex.peakfinder.layout.ForecastColumnView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Overview screen showing the user summary, the weather watch forecast and offline summits. Slow
 * work runs on the executor and view updates are posted to the handler. Most entry points return
 * early when getContext() is null.
 */
public class OverviewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ValueAnimator.AnimatorUpdateListener {

    /**
     * Last loaded summary, replaced wholesale by a network result or a stored copy and read by
     * updatePeakView and on every animation frame, so it starts as an empty instance rather than
     * null.
     */
    private UserProfile.UserSummary summary = new UserProfile.UserSummary();
    /**
     * Stored weather watch location, fetch time and forecast JSON; loadWeather uses the fetch time
     * to decide whether to download again, and the remove button clears every part before saving.
     */
    private FileStorage.LoggedUserStore.WeatherWatchData weatherCache = new FileStorage.LoggedUserStore.WeatherWatchData();
    /**
     * Offline summits shown in the list; loadRecords rebuilds it from storage on the executor
     * before the list views are redrawn.
     */
    private SummitedPeaks recordList = new SummitedPeaks();

    /**
     * Opens the map picker; it is registered in onCreateView, which runs before the select button
     * can be clicked.
     */
    private ActivityResultLauncher<Void> selectMapLauncher;
    private MainOverviewBinding binding;
    /**
     * Runs from 0 to 1; onAnimationUpdate scales each counter by the current value, and the
     * highest peak view and elevation groups are handed the same animator.
     */
    private ValueAnimator revealAnimator = ValueAnimator.ofFloat(0, 1);
    /**
     * Reveal length in milliseconds, used when updatePeakView animates; otherwise the duration is
     * set to 0 so the final values appear at once.
     */
    private int revealDuration = 750;
    /**
     * Created in onCreate and used to move results from executor threads back onto the main thread
     * before views are touched; onDestroy drops any posts still queued.
     */
    private Handler handler;
    /**
     * Replaced by a stored copy on each refresh; hasUserId selects between the online and offline
     * paths in refreshSummary and updatePeakView.
     */
    private LoggedUser loggedUser = new LoggedUser();
    private ExecutorWrapper executor = ExecutorWrapper.newCachedPool();
    /**
     * Pending summary request; it is cancelled before a new request is submitted and again in
     * onDestroy.
     */
    private Future<?> summaryTask = null;
    /**
     * Pending forecast download; cancelled before a new download starts and again in onDestroy.
     */
    private Future<?> weatherTask = null;
    /**
     * Receives the scroll position on every scroll; onAttach sets it to the host when the host
     * implements FragmentCallback and to a no-op otherwise.
     */
    public FragmentCallback fragmentCallback;

    /**
     * Loads the user summary and shows it. With a user id and a network, it requests the summary,
     * shows it animated, saves it on the executor and then broadcasts a summary update and the
     * eagle eye state. Offline, or with no user id, it loads the stored summary on the executor
     * and shows it without the count-up. Each path, including a failed request, ends the swipe
     * refresh indicator.
     */
    private void refreshSummary() {
        // Returns early when detached, since the request and the storage calls all need a context.
        if (getContext() == null) return;

        if (loggedUser.hasUserId()) {
            if (MainActivity.isNetworkAvailable(getContext())) {
                if (summaryTask != null) summaryTask.cancel(true);
                summaryTask = executor.submitWithResult(new UserSummaryRequest(getContext(), loggedUser.userId, new BaseRequest.Callback<UserProfile.UserSummary>() {
                    @Override
                    public Context getErrorContext(Response error) {
                        // On failure the summary field and the views keep their previous values;
                        // only the refresh indicator is stopped.
                        binding.swipeRefreshLayout.setRefreshing(false);
                        return null;
                    }

                    @Override
                    public void onResult(final UserProfile.UserSummary summary, Response response) {
                        // The reply can arrive after the fragment has detached, in which case the
                        // views are left alone.
                        if (getContext() == null) return;

                        binding.swipeRefreshLayout.setRefreshing(false);

                        // Stored in the field before updatePeakView, which reads the field rather
                        // than the argument, and before the posted broadcast reads eagleEye from
                        // it.
                        OverviewFragment.this.summary = summary;
                        updatePeakView(true);
                        // The application context is captured here because the save runs later on
                        // another thread, when getContext() may already return null.
                        final Context appContext = getContext().getApplicationContext();

                        executor.submit(new Runnable() {
                            public void run() {
                                // Persists the summary so the offline and logged-out paths can
                                // show it later through WatchSummaryStore.load.
                                FileStorage.LoggedUserStore.WatchSummaryStore.save(appContext, summary.toJson(), true);

                                // The broadcasts are posted to the main thread only after save has
                                // returned.
                                handler.post(new Runnable() {
                                    public void run() {
                                        // setPackage limits delivery to receivers inside this app.
                                        appContext.sendBroadcast(new Intent("eu.branevex.peakfinder.broadcast.user.summary.update").setPackage(appContext.getPackageName()));
                                        // Reads eagleEye from the field at delivery time, so if
                                        // another load replaced the summary in between, the newer
                                        // value is sent.
                                        appContext.sendBroadcast(new EagleEyeStateMessage(OverviewFragment.this.summary.eagleEye).toIntent().setPackage(appContext.getPackageName()));
                                    }
                                });
                            }
                        });
                    }
                }));
            } else {
                // Offline, the indicator is stopped at once, before the stored copy has been read.
                binding.swipeRefreshLayout.setRefreshing(false);

                executor.submit(new Runnable() {
                    public void run() {
                        // Checked again on the background thread because the fragment can detach
                        // between submit and run.
                        if (getContext() == null) return;

                        // The field is written on the executor thread and read on the main thread
                        // once the posted runnable runs.
                        OverviewFragment.this.summary = FileStorage.LoggedUserStore.WatchSummaryStore.load(getContext());

                        handler.post(new Runnable() {
                            public void run() {
                                // false gives the animator a duration of 0, so the stored values
                                // appear immediately instead of counting up.
                                updatePeakView(false);
                            }
                        });
                    }
                });
            }
        } else {
            // No user id: the stored summary is still loaded, but updatePeakView then shows zero
            // counters and uses it only for the map markers.
            executor.submit(new Runnable() {
                public void run() {
                    if (getContext() == null) return;

                    OverviewFragment.this.summary = FileStorage.LoggedUserStore.WatchSummaryStore.load(getContext());

                    handler.post(new Runnable() {
                        public void run() {
                            // Here the indicator is stopped only after the stored copy has been
                            // loaded, unlike the offline path above.
                            binding.swipeRefreshLayout.setRefreshing(false);
                            updatePeakView(false);
                        }
                    });
                }
            });
        }
    }

    /**
     * Shows the weather watch header and either draws the stored forecast or downloads a new one.
     * When forceReload is true, which the refresh button and a newly saved location pass, errors
     * and the time left until the next allowed download are also shown as toasts.
     */
    private void loadWeather(final boolean forceReload) {
        if (getContext() == null) return;

        // No location chosen: the header is swapped for the no-location prompt and old columns are
        // removed; nothing is downloaded.
        if (weatherCache.getLocation() == null) {
            Log.w(this.getClass().getSimpleName(), "WeatherWatch: no location");
            binding.weatherWatchLocationName.setVisibility(View.GONE);
            binding.weatherWatchNoLocation.setVisibility(View.VISIBLE);
            binding.weatherWatchCont.removeAllViews();
            return;
        }

        binding.weatherWatchLocationName.setVisibility(View.VISIBLE);

        String locationName = weatherCache.getLocationName();

        // The header shows the fetch time of the stored forecast, or the current time when nothing
        // has been fetched yet.
        if (weatherCache.getDate() != null) {
            locationName += " (" + MainActivity.dateTimeFormat.format(weatherCache.getDate().getTime()) + ")";
        } else {
            locationName += " (" + MainActivity.dateTimeFormat.format(Calendar.getInstance().getTime()) + ")";
        }

        binding.weatherWatchLocationName.setText(locationName);

        // Becomes true when there is no stored forecast, no fetch time, or the stored forecast is
        // more than 4 hours old.
        boolean performUpdate = false;

        if (weatherCache.getWeatherData() == null) {
            performUpdate = true;
            Log.w(this.getClass().getSimpleName(), "WeatherWatch: no data");
        } else {
            Log.w(this.getClass().getSimpleName(), "WeatherWatch: data stored");
            if (weatherCache.getDate() != null) {
                // Logs the age in minutes to one decimal: an age of 754000 ms is 12.5667 minutes,
                // times 10 is 125.667, rounded to 126 and divided by 10 gives 12.6.
                Log.w(this.getClass().getSimpleName(), "WeatherWatch: " + ((double) Math.round(((double) (System.currentTimeMillis() - weatherCache.getDate().getTimeInMillis()) / (double) 60000 * 10d)) / 10) + " mins ago");
                // stored forecast is downloaded again once it is older than 4 hours
                if ((double) (System.currentTimeMillis() - weatherCache.getDate().getTimeInMillis()) / (double) 3600000 > 4) {
                    // An age of 18000000 ms is 5 hours, over the limit, so a download is due; an
                    // age of exactly 4 hours does not qualify because the test is strictly
                    // greater.
                    performUpdate = true;
                } else {
                    // Hours left until the limit: a forecast 2.75 hours old leaves 1.25, which the
                    // toast rounds to one decimal, since Math.round(12.5) is 13, as 1.3 hours.
                    double difference = 4 - ((double) (System.currentTimeMillis() - weatherCache.getDate().getTimeInMillis()) / (double) 3600000);
                    // Only a user-requested reload explains why nothing was downloaded; automatic
                    // refreshes stay silent.
                    if (forceReload) {
                        Toast.makeText(getContext(), getString(R.string.Update_available_in) + " " + ((double) Math.round(difference * 10) / 10) + " " + getString(R.string.cnt_hours), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Log.w(this.getClass().getSimpleName(), "WeatherWatch: no date");
                performUpdate = true;
            }
        }

        if (performUpdate) {
            // Any download still running is cancelled before a new one replaces it in weatherTask.
            if (weatherTask != null) weatherTask.cancel(true);
            Log.w(this.getClass().getSimpleName(), "WeatherWatch: downloading new");

            // Requests a forecast for the stored coordinates; on success the callback caches the
            // JSON with the current time as fetch date, saves it and draws it.
            weatherTask = executor.submitWithResult(new GetWeatherForecastRequest(getContext(), weatherCache.getLocation().latitude, weatherCache.getLocation().longitude, 3, new BaseRequest.Callback<JSONObject>() {
                public Context getErrorContext(Response error) {
                    // Failures are shown only for user-requested reloads; whatever columns were on
                    // screen stay there.
                    if (forceReload) {
                        Toast.makeText(getContext(), error.message, Toast.LENGTH_SHORT).show();
                    }

                    Log.w(getClass().getSimpleName(), error.message);

                    return null;
                }

                public void onResult(final JSONObject weather, Response response) {
                    if (getContext() == null) return;

                    // Data and date are set together so the next call measures the 4-hour limit
                    // from this download.
                    weatherCache.setWeatherData(weather);
                    weatherCache.setDate(Calendar.getInstance());
                    // Saved so that the next onRefresh, which rereads the cache from storage,
                    // reuses this forecast.
                    weatherCache.save(getContext());

                    showWeatherForecast();
                }
            }));
        } else {
            // A recent enough stored forecast is drawn without any network request.
            showWeatherForecast();
        }
    }

    /**
     * Reads the offline summits from storage on the executor, then on the main thread clears the
     * list and adds one tile per summit, showing the empty-state text when there are none.
     */
    private void loadRecords() {
        executor.submit(new Runnable() {
            public void run() {
                // The field is replaced on the executor thread; the posted runnable reads it
                // afterwards on the main thread.
                recordList = new SummitedPeaks(getContext());

                handler.post(new Runnable() {
                    public void run() {
                        // The fragment may have detached while storage was being read.
                        if (getContext() == null) return;

                        // Existing tiles are removed first so a reload does not list a summit
                        // twice.
                        binding.offlineSummitsCont.removeAllViews();

                        for (PeakDate peakDate : recordList) {
                            addRecordView(peakDate);
                        }

                        // The empty-state text shows only for a list of size 0 and is hidden
                        // otherwise.
                        binding.noOfflineSummits.setVisibility(recordList.size() == 0 ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Draws one group per forecast day, titled Today, Tomorrow or a day and month, each holding a
     * column for every third hour of that day. Nothing is drawn when detached or when no forecast
     * is cached.
     */
    private void showWeatherForecast() {
        if (getContext() == null) return;
        if (weatherCache.getWeatherData() == null) return;

        // Old groups are removed first so repeated calls do not stack days, and the no-location
        // prompt is hidden because a forecast exists.
        binding.weatherWatchCont.removeAllViews();
        binding.weatherWatchNoLocation.setVisibility(View.GONE);

        WeatherResponse fullForecast = new WeatherResponse(weatherCache.getWeatherData());

        // Starts at -1 so the increment at the top of the loop gives 0 for the first day.
        int dayCount = -1;
        for (DayForecast dayForecast : fullForecast.forecast.days) {
            dayCount++;
            ForecastColumnView forecastGroup = new ForecastColumnView(getContext());
            forecastGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            forecastGroup.getGroupTitle().setText(MainActivity.dayMonthFormat.format(dayForecast.getCalendar().getTime()));

            // Day 0 is titled Today and day 1 Tomorrow; later days keep the day and month set just
            // above.
            if (dayCount <= 0) {
                forecastGroup.getGroupTitle().setText(getString(R.string.Today));
            } else if (dayCount == 1) {
                forecastGroup.getGroupTitle().setText(getString(R.string.Tomorrow));
            }

            binding.weatherWatchCont.addView(forecastGroup);

            MainActivity.dateTimeFormat.format(dayForecast.getCalendar().getTime());

            // Start values beyond any real Kelvin reading so the first hour replaces both; the
            // range covers every hour of the day, not only the hours that get a column.
            double minTemperature = 5000;
            double maxTemperature = -5000;

            for (CurrentWeather hourly : dayForecast.hours) {
                if (hourly.tempC.getKelvin() < minTemperature) {
                    minTemperature = hourly.tempC.getKelvin();
                }

                if (hourly.tempC.getKelvin() > maxTemperature) {
                    maxTemperature = hourly.tempC.getKelvin();
                }
            }

            for (CurrentWeather hourly : dayForecast.hours) {
                // Only hours divisible by 3 get a column, 0, 3, 6 up to 21, so a day with all 24
                // hours gives 8 columns.
                if (hourly.getCalendar().get(Calendar.HOUR_OF_DAY) % 3 != 0) continue;

                WeatherForecastColumn forecastColumn = new WeatherForecastColumn(getContext());
                forecastColumn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                forecastColumn.setIcon(hourly.condition.icon);
                // Each bar is scaled against that day's minimum and maximum, so bar lengths
                // compare within a day but not across days.
                forecastColumn.getWeatherForecastTemperatureBar().setTemperatures(minTemperature, maxTemperature, hourly.tempC.getKelvin());
                forecastColumn.setTime(hourly.getCalendar());
                forecastGroup.getContainer().addView(forecastColumn);

                // The hourly data is kept on the view so the shared forecastClickListener can open
                // details for the tapped hour.
                forecastColumn.setTag(hourly);
                forecastColumn.setOnClickListener(forecastClickListener);
            }
        }
    }

    /**
     * Handles the actions registered in onCreate. Refresh and permission-granted are matched by
     * action; the rest are decoded by BroadcastMessage.fromIntent and matched by message type, so
     * a new offline summit adds one tile, an uploaded one removes its tile, and an added or
     * removed record reloads the summary.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            BroadcastMessage message = BroadcastMessage.fromIntent(intent);
            if ("eu.branevex.peakfinder.refresh.overview".equals(intent.getAction())) {
                onRefresh();
            } else if ("eu.branevex.peakfinder.broadcast.backgroundLocationPermissionsGranted".equals(intent.getAction())) {
                // Background location has been granted, so the prompt that onRefresh shows is
                // hidden.
                binding.backgroundLocationTrackingDisabled.setVisibility(View.GONE);
            } else if (message instanceof OfflineSummitNewMessage) {
                addRecordView(((OfflineSummitNewMessage) message).toSummit());
            } else if (message instanceof OfflineSummitUploadedMessage) {
                removeRecordView(((OfflineSummitUploadedMessage) message).toSummit());
            } else if (message instanceof RecordAddedMessage || message instanceof RecordRemovedMessage) {
                refreshSummary();
            }
        }
    };

    /**
     * Removes the tile for the same peak id whose date lies closest to the given summit's date and
     * reports whether one was found. Tiles or summits with no peak or no date are skipped. For
     * example, with tiles for peak 7 at 10:00 and 14:00 and an uploaded summit for peak 7 at
     * 13:00, the gaps are 3 and 1 hours, so the 14:00 tile is removed.
     */
    private boolean removeRecordView(PeakDate offlineSummit) {
        View match = null;
        // Starts at the largest long so the first candidate always wins; on a tie the earlier tile
        // stays the match because the test is strictly less.
        long timeDifference = Long.MAX_VALUE;

        for (int i = 0; i < binding.offlineSummitsCont.getChildCount(); i++) {
            View childView = binding.offlineSummitsCont.getChildAt(i);
            // Only views tagged with a PeakDate are compared; addRecordView sets that tag on each
            // tile.
            if (childView.getTag() instanceof PeakDate) {
                PeakDate childRecord = (PeakDate) childView.getTag();
                if (
                        offlineSummit.getPeak() != null &&
                                childRecord.getPeak() != null &&
                                offlineSummit.getDate() != null &&
                                childRecord.getDate() != null &&
                                childRecord.getPeak().id == offlineSummit.getPeak().id
                ) {
                    long localTimeDifference = Math.abs(childRecord.getDate().getTimeInMillis() - offlineSummit.getDate().getTimeInMillis());
                    if (localTimeDifference < timeDifference) {
                        timeDifference = localTimeDifference;
                        match = childView;
                    }
                }
            }
        }

        if (match != null) {
            binding.offlineSummitsCont.removeView(match);

            return true;
        }

        return false;
    }

    /**
     * Builds a tile for one offline summit showing the peak's display name and date, tags it with
     * the summit for removeRecordView and the click listener, and appends it to the list. The
     * summit is expected to carry both a peak and a date, as both are read directly.
     */
    private PeakSquareLayout addRecordView(PeakDate offlineSummit) {
        PeakSquareLayout peakSquare = new PeakSquareLayout(getContext(), false);
        peakSquare.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        peakSquare.bindPeak(offlineSummit.getPeak(), true, 0);
        peakSquare.getTitleView().setText(offlineSummit.getPeak().getDisplayName(getContext()));
        peakSquare.getDescriptionView().setText(MainActivity.dateFormat.format(offlineSummit.getDate().getTime()));
        ViewHelper.applyClickEffect(peakSquare);
        peakSquare.setTag(offlineSummit);

        peakSquare.setOnClickListener(recordClickListener);

        binding.offlineSummitsCont.addView(peakSquare);

        return peakSquare;
    }

    /**
     * Needs onCreateView to have run, since binding is set there.
     */
    public NestedScrollView getScrollView() {
        return binding.scrollView;
    }

    /**
     * Keeps the host as the scroll callback when it implements FragmentCallback; otherwise a no-op
     * is stored so scroll events have a target.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FragmentCallback) {
            fragmentCallback = (FragmentCallback) context;
        } else {
            fragmentCallback = new FragmentCallback() {
                public void onFragmentResult(Fragment fragment, int scrollX, int scrollY) {

                }
            };
        }
    }

    /**
     * Fills the summary section. With a user id it sets the highest peak, its click target and the
     * elevation groups, clears the map and starts the reveal animator, which fills in the counters
     * and markers frame by frame. Without a user id it shows zero values, stops the refresh
     * indicator and places a marker for every peak in the summary at once, without the animator.
     */
    public void updatePeakView(boolean animate) {
        if (getContext() == null) return;

        if (loggedUser.hasUserId()) {
            binding.highestPeakView.setPeak(summary.highestPeak);

            if (summary.highestPeak == null) {
                binding.highestPeakName.setText(getString(R.string.No_peak));
                binding.highestPeakElevation.setText(ElevationFormatter.fromMeters(0).format(getContext()));
                // With no highest peak the tag is 0, which is still an Integer for the click
                // listener below.
                binding.highestPeakCont.setTag(0);
            } else {
                binding.highestPeakName.setText(summary.highestPeak.name);
                binding.highestPeakElevation.setText(ElevationFormatter.fromMeters(summary.highestPeak.ele).format(getContext()));

                // The container's tag carries the peak id that the click listener opens.
                binding.highestPeakCont.setTag(summary.highestPeak.id);
            }

            // The listener reads the tag at click time, so it follows the latest summary without
            // being replaced.
            binding.highestPeakCont.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (getContext() == null) return;

                    if (view.getTag() instanceof Integer) {
                        Integer peakId = (Integer) view.getTag();
                        startActivity(PeakActivity.newIntent(getContext(), peakId));
                    }
                }
            });

            binding.elevationGroups.applyValues(
                    summary.elevationGroupsAscended,
                    summary.elevationGroupsSummited,
                    summary.elevationGroupsAscendedVerified,
                    summary.elevationGroupsSummitedVerified,
                    false
            );

            binding.elevationGroups.setAscendedPeaks(summary.peaks);

            // Cleared so onAnimationUpdate, which adds markers from the current marker count up to
            // progress times the peak count, redraws them all from index 0.
            binding.robinsonProjectionMap.clearMarkers();
            // A zero duration still runs the update listener, so the final values are shown
            // without the count-up.
            if (animate) {
                revealAnimator.setDuration(revealDuration);
            } else {
                revealAnimator.setDuration(0);
            }

            revealAnimator.start();
        } else {
            binding.highestPeakView.setPeak(null);

            binding.highestPeakName.setText(getString(R.string.No_peak));
            binding.highestPeakElevation.setText(ElevationFormatter.fromMeters(0).format(getContext()));
            binding.summitsCount.setText("0");
            binding.ascentsCount.setText("/0");
            binding.totalEle.setText(Distance.of(0).format(getContext(), 0));

            binding.elevationGroups.resetValues();

            binding.swipeRefreshLayout.setRefreshing(false);

            binding.robinsonProjectionMap.clearMarkers();
            // Without a user id the stored summary's peaks are placed directly, one marker each.
            for (Peak peak : summary.peaks) {
                binding.robinsonProjectionMap.addMarker(peak.getLatLng());
            }
        }
    }

    /**
     * Opens a details dialog for the hour stored in the tapped column's tag, titled with the watch
     * location's name.
     */
    private View.OnClickListener forecastClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (getContext() == null) return;

            if (view.getTag() instanceof CurrentWeather) {
                CurrentWeather currentWeatherDetails = (CurrentWeather) view.getTag();

                WeatherDetailsDialog weatherDetailsDialog = new WeatherDetailsDialog(getContext(), weatherCache.getLocationName(), currentWeatherDetails);

                weatherDetailsDialog.show();
            }
        }
    };

    /**
     * Asks whether to upload or remove the tapped offline summit; tiles whose tag is not a
     * PeakDate or whose summit has no peak are ignored.
     */
    private View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getContext() == null) return;
            if (!(view.getTag() instanceof PeakDate)) return;

            PeakDate record = (PeakDate) view.getTag();
            if (record.getPeak() == null) return;

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(record.getPeak().name)
                    .setMessage(getContext().getResources().getString(R.string.Do_you_want_to_upload_this_ascent))
                    .setPositiveButton(getContext().getString(R.string.to_Upload), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ArrayList<PeakDate> records = new ArrayList<>();
                            records.add(record);
                            // Opens the add-record screen prepared for this offline summit so it
                            // can be uploaded.
                            Intent intent = AddRecordActivity.createIntentForOffline(getContext(), record);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getContext().startActivity(intent);

                        }
                    })
                    .setNeutralButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    })
                    .setNegativeButton(getString(R.string.to_Remove), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Loads a fresh store, removes this summit and saves; only after a
                            // successful save is its notification cancelled and the list reloaded
                            // from storage.
                            SummitedPeaks recordStore = new SummitedPeaks(getContext());
                            recordStore.removeSummit(record);
                            if (recordStore.save(true)) {
                                // The notification is keyed by the peak id, which is present
                                // because tiles without a peak returned earlier.
                                OfflineNotifications.cancelNotification(getContext(), record.getPeak().id);

                                Toast.makeText(getContext(), getString(R.string.Successfully_removed), Toast.LENGTH_LONG).show();

                                loadRecords();
                            } else {
                                Toast.makeText(getContext(), getString(R.string.Failed_to_remove), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

            builder.create().show();
        }
    };

    /**
     * Creates the handler and registers the receiver for the overview's actions for the fragment's
     * lifetime; onDestroy unregisters it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // new Handler() binds to the looper of the calling thread, here the main thread, so posted
        // runnables run where views may be touched.
        handler = new Handler();

        if (getContext() != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("eu.branevex.peakfinder.refresh.overview");
            intentFilter.addAction("eu.branevex.peakfinder.broadcast.offlineSummit.new");
            intentFilter.addAction("eu.branevex.peakfinder.broadcast.offlineSummit.uploaded");
            intentFilter.addAction("eu.branevex.peakfinder.broadcast.record.added");
            intentFilter.addAction("eu.branevex.peakfinder.broadcast.record.removed");
            intentFilter.addAction("eu.branevex.peakfinder.broadcast.backgroundLocationPermissionsGranted");

            // From Android 13 a receiver for non-system broadcasts must state whether it is
            // exported; RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(refreshReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(refreshReceiver, intentFilter);
            }
        }
    }

    /**
     * Inflates the layout, wires the scroll, weather watch, map picker and refresh controls,
     * prepares the reveal animator and triggers the first onRefresh. The animator is set up before
     * onRefresh because the summary it loads starts the animator.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = MainOverviewBinding.inflate(inflater);

        // Reports every scroll position change to the host callback.
        binding.scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (fragmentCallback != null)
                    fragmentCallback.onFragmentResult(OverviewFragment.this, binding.scrollView.getScrollX(), binding.scrollView.getScrollY());
            }
        });

        // Clears every weather watch field and saves; the views are reset only when the save
        // succeeds, so after a failed save the header still shows the old location.
        binding.removeWeatherWatchLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (getContext() == null) return;

                weatherCache.setLocation(null);
                weatherCache.setDate(null);
                weatherCache.setWeatherData(null);
                weatherCache.setLocationName("");

                if (weatherCache.save(getContext())) {
                    Toast.makeText(getContext(), getContext().getString(R.string.Successfully_removed), Toast.LENGTH_SHORT).show();
                    binding.weatherWatchCont.removeAllViews();
                    binding.weatherWatchLocationName.setText("");
                    binding.weatherWatchLocationName.setVisibility(View.GONE);
                    binding.weatherWatchNoLocation.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.Failed_to_remove), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Passes forceReload as true so the user sees errors and the time until the next allowed
        // download.
        binding.refreshWeatherWatch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loadWeather(true);
            }
        });

        // A picked coordinate opens WeatherWatchLocationDialog with it; once the location is
        // saved, the cache is reread from storage, the old forecast cleared from the screen and a
        // download attempted with forceReload set.
        selectMapLauncher = registerForActivityResult(new SelectOnMapActivity.SelectLocationContract(), new ActivityResultCallback<SelectOnMapActivity.Coordinate>() {
            @Override
            public void onActivityResult(SelectOnMapActivity.Coordinate result) {
                if (getContext() == null) return;

                if (result != null) {
                    new WeatherWatchLocationDialog(getContext(), result.getLatitude(), result.getLongitude(), new WeatherWatchLocationDialog.LocationSavedListener() {
                        public void onLocationSaved() {
                            // Reread from storage because the new location is saved by the dialog,
                            // not written into this field.
                            weatherCache = new FileStorage.LoggedUserStore.WeatherWatchData(getContext());
                            binding.weatherWatchCont.removeAllViews();
                            binding.weatherWatchLocationName.setText("");
                            loadWeather(true);
                        }
                    }).show();
                }
            }
        });

        binding.selectWeatherWatchLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (getContext() == null) return;

                // The contract takes no input, so null is passed.
                selectMapLauncher.launch(null);
            }
        });

        // A pull-to-refresh gesture calls this fragment's onRefresh.
        binding.swipeRefreshLayout.setOnRefreshListener(this);

        binding.offlineSummitsContOuter.addParentViewGroup(binding.scrollView);

        revealAnimator.setDuration(revealDuration);
        revealAnimator.setInterpolator(new DecelerateInterpolator());
        // The fragment itself is the update listener, so onAnimationUpdate runs on each frame.
        revealAnimator.addUpdateListener(this);

        // Both views receive the same animator, so they work from the same progress as the
        // counters.
        binding.highestPeakView.setValueAnimator(revealAnimator);
        binding.elevationGroups.setValueAnimator(revealAnimator);

        // Loads everything for the first display.
        onRefresh();

        return binding.getRoot();
    }

    /**
     * Undoes onCreate's registration, drops queued handler posts so no pending runnable touches
     * the views afterwards, and cancels both requests.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException.
            // That can happen here when getContext() was null at registration time, hence the try.
            if (getContext() != null) getContext().unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (handler != null) {
            // A null token removes every pending callback and message.
            handler.removeCallbacksAndMessages(null);
        }

        if (summaryTask != null) summaryTask.cancel(true);
        if (weatherTask != null) weatherTask.cancel(true);
    }

    /**
     * Shows the summary counters scaled by the animation progress and adds map markers as progress
     * grows. With 40 summits, 52 ascents and progress 0.5, the text reads 20 and /26. With 10
     * peaks, 3 markers already drawn and progress 0.5, the limit is 5, so peaks 3 and 4 are added.
     */
    public void onAnimationUpdate(ValueAnimator animator) {
        if (getContext() == null) return;

        double elevation = 0;
        if (summary.getHighestPeak() != null) {
            elevation = summary.getHighestPeak().ele;
        }

        int ascentCount = summary.peakAscents;
        int summitCount = summary.peakSummits;
        double sumElevation = summary.totalAltitude;

        ArrayList<Peak> peak2s = new ArrayList<>();
        int peaksDrawn = binding.robinsonProjectionMap.getMarkerCount();
        // Other value types are ignored; the animator is created with ofFloat.
        if (!(animator.getAnimatedValue() instanceof Float)) return;
        float animationProgress = (float) animator.getAnimatedValue();
        elevation = elevation * animationProgress;
        // Counts are truncated, so they reach the full value only when progress reaches 1.
        ascentCount = (int) (ascentCount * animationProgress);
        summitCount = (int) (summitCount * animationProgress);
        sumElevation = sumElevation * animationProgress;

        // Markers are added from the current count, so a peak already drawn in an earlier frame of
        // the same run is not added again.
        int peakLimit = (int) (animationProgress * summary.peaks.size());
        for (int i = peaksDrawn; i < peakLimit; i++) {
            peak2s.add(summary.peaks.get(i));
        }

        // The name's colour follows the scaled elevation, so it changes as the count rises.
        binding.highestPeakName.setTextColor(MainActivity.getAltitudeColor(getContext(), (int) elevation));
        binding.highestPeakElevation.setText(ElevationFormatter.fromMeters(elevation).format(getContext()));
        binding.summitsCount.setText(String.valueOf(summitCount));
        binding.ascentsCount.setText("/" + ascentCount);
        binding.totalEle.setText(Distance.of((int) sumElevation).format(getContext(), 1));

        for (Peak peak : peak2s) {
            binding.robinsonProjectionMap.addMarker(peak.getLatLng());
        }
    }

    /**
     * Rereads the user and weather cache from storage on the executor, then on the main thread
     * shows the refresh indicator, runs the three loaders and shows the location prompt when a
     * permission is missing. A second background job broadcasts details of the stored offline map.
     */
    @Override
    public void onRefresh() {
        if (getContext() == null) return;

        executor.submit(new Runnable() {
            public void run() {
                if (getContext() == null) return;

                // Both are reread here so a login change or a location saved elsewhere is picked
                // up before the loaders run.
                loggedUser = new LoggedUser(getContext());
                weatherCache = new FileStorage.LoggedUserStore.WeatherWatchData(getContext());

                handler.post(new Runnable() {
                    public void run() {
                        if (getContext() == null) return;

                        // Turned on before the loaders; each path of refreshSummary turns it off
                        // again.
                        binding.swipeRefreshLayout.setRefreshing(true);
                        refreshSummary();
                        loadWeather(false);
                        loadRecords();

                        // Hidden first so it reappears only when a check below finds a permission
                        // missing.
                        binding.backgroundLocationTrackingDisabled.setVisibility(View.GONE);

                        // From Android 10 background location is a separate permission, so it is
                        // checked together with fine and coarse location.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (
                                    ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                            ) {
                                // All permissions are granted, so the prompt stays hidden.
                                return;
                            }

                            binding.backgroundLocationTrackingDisabled.setVisibility(View.VISIBLE);
                            binding.backgroundLocationTrackingDisabled.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    if (getContext() == null) return;

                                    binding.backgroundLocationTrackingDisabled.setVisibility(View.GONE);
                                    // Hides the prompt and broadcasts a request for background
                                    // location access.
                                    getContext().sendBroadcast(new Intent("eu.branevex.peakfinder.broadcast.requestBackgroundLocationAccess"));
                                }
                            });
                        } else {
                            // Before Android 10 only fine and coarse location are checked.
                            if (
                                    ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            ) {
                                return;
                            }

                            binding.backgroundLocationTrackingDisabled.setVisibility(View.VISIBLE);
                            binding.backgroundLocationTrackingDisabled.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    if (getContext() == null) return;

                                    binding.backgroundLocationTrackingDisabled.setVisibility(View.GONE);
                                    getContext().sendBroadcast(new Intent("eu.branevex.peakfinder.broadcast.requestBackgroundLocationAccess"));
                                }
                            });
                        }
                    }
                });
            }
        });

        // Submitted as a separate job with no ordering against the reload job above.
        executor.submit(new Runnable() {
            public void run() {
                if (getContext() == null) return;

                FileStorage.OfflineMapData data = new FileStorage.OfflineMapData(getContext());

                // Sends the stored map's date, bounds and the counts of its peak items and trails,
                // delivered only within this app's package.
                getContext().sendBroadcast(new OfflineMapDetailsMessage(data.getDate(), data.getBounds(), data.getPeakItems(true, true).size(), data.getTrails(true, true).size()).toIntent().setPackage(getContext().getPackageName()));
            }
        });
    }
}
