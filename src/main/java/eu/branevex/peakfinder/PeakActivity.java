/*
 * Shows one peak's details and the actions around it. onCreate takes the peak id from the launch
 * intent and loads the peak one of two ways: from the server when the network is up, or from the
 * offline peak store when it is not. In both cases the peak is stored in the peak field before
 * bindPeak runs. bindPeak fills the layout, builds the admin menu, wires the compass and action
 * buttons, and then requests the first page of user pictures. Later pages are appended by
 * loadMorePictures whenever the scroll view reaches its bottom. The background futures and the
 * location and orientation sensors are all stopped in onDestroy.
 */
package eu.branevex.peakfinder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import app.location.BitmapUtils;
import app.location.LocationTracker;
import app.location.OrientationSensor;
import app.location.ViewHelper;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetPeakRequest;
import eu.branevex.peakfinder.request.UnapprovePeakRequest;
import eu.branevex.peakfinder.request.UserPeakPicturesRequest;
import eu.branevex.peakfinder.binding.PeakBinding;
import eu.branevex.peakfinder.dialogs.RemovePeakDialog;
import eu.branevex.peakfinder.dialogs.UploadPeakPictureDialog;
import eu.branevex.peakfinder.layout.PhotoItemView;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.Peak2;
import eu.branevex.peakfinder.model.Photo;
import eu.branevex.peakfinder.model.PeakSource;
import eu.branevex.peakfinder.model.PictureSettings;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.ElevationFormatter;
import eu.branevex.peakfinder.session.FileStorage.OfflineMapData;
import eu.branevex.peakfinder.session.LoggedUser;

import java.util.ArrayList;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses executor, loadingDialog, db and handler without declaring them, so by Java's rules they are
 * inherited from PFActivity.
 */
public class PeakActivity extends PFActivity {
    private PeakBinding peakLayout;
    /**
     * Stays 0 when the intent carries no usable id, and onCreate then closes the screen before
     * wiring anything.
     */
    private int peakId = 0;
    /**
     * Null until the peak request or the offline lookup delivers a peak, which is why the click
     * handlers set up in onCreate return early while it is null.
     */
    private Peak peak = null;
    /**
     * Number of pictures requested per page; the request offset is the number of pictures already
     * in the grid.
     */
    private int pageSize = 10;

    /**
     * Set to true once a picture page comes back empty, after which loadMorePictures returns at
     * once for the life of the activity.
     */
    private boolean allPeaksLoaded = false;

    /**
     * Each future is cancelled with interruption in onDestroy; the picture and action futures are
     * also cancelled whenever a new request replaces them.
     */
    private Future<?> loadPeakFuture;
    private Future<?> loadPicturesFuture;
    private Future<?> actionFuture;

    /**
     * Created once in onCreate; while it is attached to the picture grid, no new picture request
     * is started.
     */
    private FrameLayout loadingContainer;

    /**
     * Compass bearing in degrees from the latest location fix to the peak; it is recomputed on
     * every movement callback.
     */
    private double bearingToPeak = 0;
    /**
     * Magnetic declination in degrees for the latest fix; it is added to the sensor heading to
     * turn magnetic north into true north.
     */
    private double declination = 0;
    /**
     * The sensor and the tracker below are both created lazily the first time the compass is
     * switched on. They are stopped when the compass is switched off, when the location dialog is
     * cancelled, and in onDestroy.
     */
    private OrientationSensor orientationSensor;
    private LocationTracker compass;

    /**
     * Created on the first upload click and reused afterwards; onActivityResult forwards every
     * activity result to it once it exists.
     */
    private UploadPeakPictureDialog peakDialog;

    /**
     * Assigned on the UI thread only after the background load finishes. The save and remove
     * buttons stay hidden until then, so their handlers only run once this is set.
     */
    private OfflineMapData offlinePeakStore;

    private ProgressBar progressBar;

    /**
     * Opens the record screen for a view whose tag is an Integer record id; views with any other
     * tag are ignored.
     */
    private View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() instanceof Integer) {
                int recordId = (Integer) view.getTag();
                startActivity(RecordActivity.createIntent(PeakActivity.this, recordId));
            }
        }
    };

    /**
     * Puts the id under the key "id", which onCreate reads back with a default of 0.
     */
    public static Intent newIntent(Context context, int peakId) {
        Intent i = new Intent();
        i.setClass(context, PeakActivity.class);
        i.putExtra("id", peakId);
        return i;
    }

    /**
     * Appends the next page of user pictures to the grid. The spinner container marks a request in
     * flight, and scroll asks for the view to jump to the bottom so the spinner can be seen.
     */
    private void loadMorePictures(boolean scroll) {
        if (allPeaksLoaded) {
            return;
        }

        // The spinner is still attached, so a page is already loading; repeated bottom-scroll
        // events stop here.
        if (peakLayout.pictures.indexOfChild(loadingContainer) >= 0) {
            return;
        }

        if (loadPicturesFuture != null) {
            loadPicturesFuture.cancel(true);
        }

        final DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Sends the square of the grid's child size as the size argument; for example, a child
        // size of 120 gives 14400.
        int size = peakLayout.pictures.getChildSize() * peakLayout.pictures.getChildSize();

        // The offset is the current child count, read before the spinner is added below. With 20
        // pictures shown, this asks for items 20 to 29 when pageSize is 10.
        loadPicturesFuture = executor.submitWithResult(new UserPeakPicturesRequest(getApplicationContext(), 0, peakId, peakLayout.pictures.getChildCount(), pageSize, size, new BaseRequest.Callback<JSONArray>() {
            @Override
            public Context getErrorContext(Response r) {
                // Removing the spinner on error clears the in-flight marker, so the next scroll to
                // the bottom retries the same offset.
                peakLayout.pictures.removeView(loadingContainer);
                return null;
            }

            @Override
            public void onResult(JSONArray result, Response r) {
                peakLayout.pictures.removeView(loadingContainer);

                try {
                    // Only an empty page ends paging. A short page, for example 4 items, leaves
                    // the flag false, so one more request is made before paging stops.
                    if (result.length() == 0) {
                        allPeaksLoaded = true;
                    }

                    for (int i = 0; i < result.length(); i++) {
                        JSONObject p = result.getJSONObject(i);

                        PhotoItemView view = new PhotoItemView(getApplicationContext());
                        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        view.setForPeak(p);
                        peakLayout.pictures.addView(view);

                        view.setInteractionListener(itemInteractionListener);
                    }
                } catch (JSONException e) {
                    // A malformed item stops the loop; pictures added before it stay in the grid.
                    e.printStackTrace();
                }
            }
        }));

        peakLayout.pictures.addView(loadingContainer);

        if (scroll) {
            // Posted so that the scroll runs after the layout has grown to include the spinner
            // just added.
            peakLayout.scrollView.post(new Runnable() {
                public void run() {
                    peakLayout.scrollView.setScrollY(peakLayout.scrollView.getChildAt(0).getHeight()); //slam to bottom
                }
            });
        }
    }


    /**
     * A tap on a picture opens the enlarged-image screen with that picture's full path.
     */
    private PhotoItemView.InteractionListener itemInteractionListener = new PhotoItemView.InteractionListener() {
        @Override
        public void onPictureClick(PhotoItemView view) {
            startActivity(EnlargedImageActivity.createIntent(PeakActivity.this, view.picture.getFullPath()));
        }

        @Override
        public void onPictureLongClick(PhotoItemView view) {
        }
    };

    /**
     * Needs peak to be non-null and is called from the load callbacks. It fills the counts, the
     * admin menu, the source and picture rows, the compass and the record buttons, then hides the
     * progress screen and requests the first picture page.
     */
    private void bindPeak() {
        peakLayout.summitsCount.setText(peak.getSummary().summits + "");
        peakLayout.ascentsCount.setText("/" + peak.getSummary().ascents + "");
        peakLayout.plansCount.setText("" + peak.getSummary().plans + "");

        // The popup is stored as the options button's tag so the click listener below can fetch
        // and show it.
        PopupMenu popup = new PopupMenu(PeakActivity.this, peakLayout.options, Gravity.BOTTOM);
        peakLayout.options.setTag(popup);

        Menu menu = popup.getMenu();
        // Item ids: 1 unapprove and 2 edit for approved peaks, 3 approve and 4 remove for
        // unapproved ones. Each is added only with its matching admin scope, so a user with no
        // scope gets an empty menu.
        if (peak.approved) {
            if (db.hasAdminScope("peak.unapprove")) {
                menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.Unapprove_peak));
            }

            if (db.hasAdminScope("peak.update")) {
                menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.Edit_peak));
            }
        } else {
            if (db.hasAdminScope("peak.approve")) {
                menu.add(Menu.NONE, 3, Menu.NONE, getString(R.string.Approve_peak));
            }

            if (db.hasAdminScope("peak.remove")) {
                menu.add(Menu.NONE, 4, Menu.NONE, getString(R.string.Remove_peak));
            }
        }


        peakLayout.options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() instanceof PopupMenu) {
                    ((PopupMenu)view.getTag()).show();
                }
            }
        });

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();

                // Cancels any earlier action, sends the unapprove request, and shows a cancelable
                // progress dialog. On success the result intent carries the peak id and the
                // activity is recreated, which reloads the peak.
                if (id == 1) {
                    if(actionFuture != null) { actionFuture.cancel(true); }
                    actionFuture = executor.submitWithResult(new UnapprovePeakRequest(getApplicationContext(), peak.id, new BaseRequest.Callback<Integer>() {
                        @Override
                        public Context getErrorContext(Response r) {
                            loadingDialog.dismiss();
                            return getApplicationContext();
                        }

                        @Override
                        public void onResult(Integer result, Response r) {
                            loadingDialog.dismiss();

                            Toast.makeText(getApplicationContext(), getString(R.string.Peak_successfully_unapproved), Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            intent.putExtra("id", peak.id);
                            setResult(RESULT_OK, intent);
                            recreate();
                        }
                    }));
                    // The dialog is shown after the submit; cancelling it cancels the request
                    // through actionFuture.
                    loadingDialog.showMessageResource(R.string.Processing_request);
                    loadingDialog.setCancelable(true);
                    loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            if(actionFuture != null) { actionFuture.cancel(true); }
                        }
                    });
                } else if (id == 2 || id == 3) {
                    // Both edit and approve open the edit screen with request code 54, and
                    // onActivityResult reacts to that code.
                    startActivityForResult(AddPeakActivity.createEditIntent(PeakActivity.this, peakId), 54);
                } else if (id == 4) {
                    // After a removal the result carries the id and removed=true, and the screen
                    // closes because the peak no longer exists to show.
                    new RemovePeakDialog(PeakActivity.this, peakId, new RemovePeakDialog.RemoveListener() {
                        @Override
                        public void onCancelled() {

                        }

                        @Override
                        public void onRemoved(Peak removedPeak) {
                            Intent intent = new Intent();
                            intent.putExtra("id", removedPeak.id);
                            intent.putExtra("removed", true);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }).show();
                }

                // Returns true for every item, so the click is treated as handled even for ids
                // outside 1 to 4.
                return true;
            }
        });

        if (peak.approved) {
            peakLayout.notApprovedText.setVisibility(View.GONE);
        } else {
            peakLayout.notApprovedText.setVisibility(View.VISIBLE);
        }

        // A peak added by a user shows that user's picture and full name. Otherwise the row shows
        // the data source, and for any other source it stays hidden as onCreate left it.
        if (peak.userId != 0 && peak.user != null) {
            peakLayout.sourceRow.setVisibility(View.VISIBLE);
            peakLayout.sourceTextBefore.setText(getString(R.string.Added_by) + ":");
            peakLayout.sourceIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap bmp = peak.user.profilePicture;
            // With no profile picture, the icon keeps whatever image it already had.
            if (bmp != null) peakLayout.sourceIcon.setImageBitmap(BitmapUtils.toCircle(bmp));

            peakLayout.sourceText.setText(peak.user.getFullName());
        } else {
            if (peak.source == PeakSource.WIKIPEDIA) {
                peakLayout.sourceRow.setVisibility(View.VISIBLE);
                peakLayout.sourceTextBefore.setText(R.string.Peak_data);
                peakLayout.sourceIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                peakLayout.sourceIcon.setImageDrawable(getResources().getDrawable(R.drawable.wikipedia_logo_copyright));
                // The link text is made clickable by the LinkMovementMethod that onCreate sets on
                // sourceText.
                peakLayout.sourceText.setText(Html.fromHtml("<a href=\"https://www.wikipedia.org/\" target=\"_blank\">© Wikipedia</a>"));
            } else if (peak.source == PeakSource.OSM) {
                peakLayout.sourceRow.setVisibility(View.VISIBLE);
                peakLayout.sourceTextBefore.setText(R.string.Peak_data);
                peakLayout.sourceIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                peakLayout.sourceIcon.setImageDrawable(getResources().getDrawable(R.drawable.osm_logo_copyright));
                peakLayout.sourceText.setText(Html.fromHtml("<a href=\"https://www.openstreetmap.org/\" target=\"_blank\">© OpenStreetMap</a> contributors"));
            }
        }

        // With a main picture, the upload button is relabelled to invite a better one, and the
        // owner row opens that owner's profile when tapped.
        if (peak.picture != null) {
            peakLayout.picture.setImageBitmap(peak.picture);
            peakLayout.uploadPicture.setText(R.string.Upload_better_picture);

            if (peak.getPictureOwner() != null) {
                peakLayout.pictureOwnerRow.setVisibility(View.VISIBLE);
                peakLayout.pictureOwnerPicture.setImageBitmap(peak.getPictureOwner().profilePicture);
                peakLayout.pictureOwnerName.setText(peak.getPictureOwner().getFullName());

                peakLayout.pictureOwnerRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(UserActivity.createIntent(getApplicationContext(), peak.getPictureOwner().userId));
                    }
                });
            }
        } else {
            peakLayout.uploadPicture.setText(R.string.Upload_picture);
            peakLayout.pictureOwnerRow.setVisibility(View.GONE);
        }

        try {
            peak.getPictureId();
            LoggedUser.getUserId(getApplicationContext());

            for (Photo photo : peak.getPictureSuggestions()) {
                Integer.parseInt(photo.getFileName().split("\\.")[0]);
                LoggedUser.getUserId(getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A gray tint marks the compass as off and the secondary color marks it as on; the
        // listener below toggles between the two states based on the arrow's visibility.
        peakLayout.compass.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.grayDk)));
        peakLayout.compass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean visible = peakLayout.compassView.getVisibility() != View.VISIBLE;

                if (visible) {
                    peakLayout.compass.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorSecondary)));
                    peakLayout.compassView.setVisibility(View.VISIBLE);

                    // The tracker is reused across toggles and stopped before each start. It is
                    // started with the arguments 1000 and 5.
                    if (compass == null) compass = new LocationTracker(PeakActivity.this);

                    compass.stop();
                    compass.start(1 * 1000, 5, new LocationTracker.TrackerListener() {
                        @Override
                        public void onFirstFix(Location l) {
                            // The first fix closes the location dialog and starts orientation
                            // updates at an interval of 150. It then calls onMovement straight
                            // away so the bearing and declination are set before the arrow is
                            // used.
                            loadingDialog.dismiss();

                            if (orientationSensor == null)
                                orientationSensor = new OrientationSensor(PeakActivity.this, false);


                            orientationSensor.startWithInterval(150);
                            orientationSensor.setListener(new OrientationSensor.OrientationListener() {
                                @Override
                                public void onOrientationChanged(double heading, double pitch, double roll) {
                                    // Arrow rotation equals the bearing minus the true heading.
                                    // With a bearing of 90, a heading of 60 and a declination of
                                    // 5, the arrow turns 25 degrees clockwise.
                                    double toHeading = (heading + declination);
                                    double azimuth = bearingToPeak - toHeading;
                                    peakLayout.compassView.setRotation((float) azimuth);
                                }
                            });

                            onMovement(l, 0, 0);
                        }

                        @Override
                        public void onMovement(final Location l, final double changeKm, final long timeDeltaSeconds) {
                            bearingToPeak = DisplayUtils.GeoUtils.bearing(l.getLatitude(), l.getLongitude(), peak.lat, peak.lon);

                            // GeomagneticField takes latitude, longitude, altitude in meters and
                            // the current time in milliseconds; getDeclination returns degrees
                            // east of true north.
                            GeomagneticField geomagneticField = new GeomagneticField((float) l.getLatitude(), (float) l.getLongitude(), (float) l.getAltitude(), System.currentTimeMillis());
                            declination = geomagneticField.getDeclination();
                        }
                    });

                    // The dialog stays up until the first fix. Cancelling it returns the button to
                    // its off state and stops both the tracker and the sensor.
                    loadingDialog.setMessage(getString(R.string.Acquiring_your_location));
                    loadingDialog.setCancelable(true);
                    loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            peakLayout.compass.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.grayDk)));
                            peakLayout.compassView.setVisibility(View.GONE);

                            if (compass != null) {
                                compass.stop();
                            }

                            if (orientationSensor != null) {
                                orientationSensor.stop();
                            }
                        }
                    });
                    loadingDialog.show();
                } else {
                    // Switching off undoes everything the on branch set up and dismisses a dialog
                    // that may still be waiting for a fix.
                    peakLayout.compass.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.grayDk)));
                    peakLayout.compassView.setVisibility(View.GONE);

                    if (compass != null) {
                        compass.stop();
                    }

                    if (orientationSensor != null) {
                        orientationSensor.stop();
                    }

                    loadingDialog.dismiss();
                }
            }
        });

        peakLayout.name.setText(peak.name);
        // The elevation is truncated to whole meters before formatting, so 2962.7 becomes 2962.
        peakLayout.ele.setText(ElevationFormatter.fromMeters((int) peak.ele).format(getApplicationContext()));

        peakLayout.recordAscent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (peak == null) return;

                startActivity(RecordActivityActivity.createPeakIntent(PeakActivity.this, peak.id));
            }
        });

        peakLayout.addAscent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (peak == null) return;

                startActivity(AddRecordActivity.createIntentForPeak(PeakActivity.this, Record.RecordType.ASCENT, peak.id));
            }
        });

        peakLayout.addPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (peak == null) return;

                startActivity(AddRecordActivity.createIntentForPeak(PeakActivity.this, Record.RecordType.ASCENT_PLAN, peak.id));
            }
        });

        peakLayout.seeOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the map with a query such as "peak:123", built from peakId rather than
                // from the loaded peak.
                String query = "peak:" + peakId;
                startActivity(MapActivity.createIntent(PeakActivity.this, query, true, false));
            }
        });

        peakLayout.arCompass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The progress screen is hidden before the first page request, which runs without forcing
        // a scroll.
        peakLayout.progressScreen.hide();
        loadMorePictures(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (this.peakDialog != null) {
            this.peakDialog.onPictureChosen(requestCode, resultCode, data);
        }

        if (requestCode == 54 && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent();
            intent.putExtra("id", this.peakId);
            setResult(RESULT_OK, intent);
            recreate();
        }
    }

    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        peakLayout = PeakBinding.inflate(getLayoutInflater());
        setContentView(peakLayout.getRoot());

        // The "id" extra is read first. A "peak_id" query parameter on the intent data, for
        // example peak_id=42, replaces it; if parsing fails, the exception is caught and the
        // extra's value is kept.
        peakId = getIntent().getIntExtra("id", 0);

        try {
            Uri uri = getIntent().getData();
            if (uri != null) {
                String id = uri.getQueryParameter("peak_id");
                if (id != null) {
                    peakId = Integer.parseInt(id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no id, the screen shows a toast and finishes, returning before any views or
        // requests are set up.
        if (peakId == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_peak_id), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // One spinner container is built and reused. That lets loadMorePictures detect a running load
        // by looking for it among the pictures.
        loadingContainer = new FrameLayout(getApplicationContext());
        loadingContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int padding = DisplayUtils.dpToPx(getApplicationContext(), 10);
        int size = DisplayUtils.dpToPx(getApplicationContext(), 30);

        ProgressBar loadingSpinner = new ProgressBar(getApplicationContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        params.setMargins(padding, padding, padding, padding);
        ViewHelper.setProgressColor(loadingSpinner, getResources().getColor(R.color.grayDk));
        loadingSpinner.setLayoutParams(params);

        loadingContainer.addView(loadingSpinner);

        // Both offline buttons start hidden. Only the online branch reveals one of them, after the
        // offline store has loaded.
        peakLayout.saveIntoOfflinePeaks.setVisibility(View.GONE);
        peakLayout.removeFromOfflinePeaks.setVisibility(View.GONE);

        peakLayout.scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Fires only when the view rests exactly at the bottom, i.e. child height minus
                // viewport height. Further scroll events while a page loads are absorbed by the
                // guard in loadMorePictures.
                if (peakLayout.scrollView.getScrollY() == (peakLayout.scrollView.getChildAt(0).getHeight() - peakLayout.scrollView.getHeight())) {
                    loadMorePictures(true);
                }
            }
        });

        // Hidden until bindPeak decides whether there is a source to show.
        peakLayout.sourceRow.setVisibility(View.GONE);
        peakLayout.sourceText.setMovementMethod(LinkMovementMethod.getInstance());

        progressBar = new ProgressBar(getApplicationContext());
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(DisplayUtils.dpToPx(getApplicationContext(), 30), DisplayUtils.dpToPx(getApplicationContext(), 30));
        barParams.gravity = Gravity.CENTER;
        barParams.setMargins(DisplayUtils.dpToPx(getApplicationContext(), 10), DisplayUtils.dpToPx(getApplicationContext(), 10), DisplayUtils.dpToPx(getApplicationContext(), 10), DisplayUtils.dpToPx(getApplicationContext(), 10));
        progressBar.setLayoutParams(barParams);

        peakLayout.summitsCont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (peak == null) return;

                // The elevation passed to the records and plans screens is truncated to an int,
                // just as it is for display.
                startActivity(PeaksRecordsActivity.newIntent(PeakActivity.this, peak.id, peak.name, (int) peak.ele));
            }
        });

        peakLayout.plansCont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (peak == null) return;

                startActivity(PeaksPlansActivity.newIntent(PeakActivity.this, peak.id, peak.name, (int) peak.ele));
            }
        });

        // Placeholder counts shown until bindPeak writes the real ones.
        peakLayout.summitsCount.setText("0");
        peakLayout.ascentsCount.setText("/0");

        peakLayout.picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (peak == null) {
                    return;
                }

                // Collects the full paths of all pictures in their stored order and opens the
                // gallery; with no pictures, a tap does nothing.
                if (peak.getPictures().size() > 0) {
                    ArrayList<String> list = new ArrayList<>();

                    for (Photo photo : peak.getPictures()) {
                        list.add(photo.getFullPath());
                    }

                    Intent intent = GalleryActivity.galleryIntent(PeakActivity.this, peak.getDisplayName(getApplicationContext()), list, 0, 2);
                    startActivity(intent);
                }
            }
        });

        peakLayout.uploadPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (peakDialog == null) {
                    peakDialog = new UploadPeakPictureDialog(PeakActivity.this);
                }

                peakDialog.setSession(peak);
                peakDialog.show();
            }
        });

        peakLayout.saveIntoOfflinePeaks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (peak == null) return;

                // At 2000 manually saved peaks, the save is refused with a toast and nothing is
                // written.
                if (offlinePeakStore.manualPeaks.size() >= 2000) {
                    Toast.makeText(getApplicationContext(), getString(R.string.Limit_exceeded), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The peak is added and the store is saved at once, then the buttons swap so only
                // remove is visible.
                offlinePeakStore.addPeak(peak);
                offlinePeakStore.save(getApplicationContext());

                peakLayout.saveIntoOfflinePeaks.setVisibility(View.GONE);
                peakLayout.removeFromOfflinePeaks.setVisibility(View.VISIBLE);

                Toast.makeText(getApplicationContext(), getString(R.string.Offline_peak_saved), Toast.LENGTH_SHORT).show();
            }
        });

        peakLayout.removeFromOfflinePeaks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes by peakId and saves at once, then swaps the buttons back.
                offlinePeakStore.removePeak(peakId);
                offlinePeakStore.save(getApplicationContext());

                peakLayout.saveIntoOfflinePeaks.setVisibility(View.VISIBLE);
                peakLayout.removeFromOfflinePeaks.setVisibility(View.GONE);

                Toast.makeText(getApplicationContext(), getString(R.string.Offline_peak_removed), Toast.LENGTH_SHORT).show();
            }
        });

        // Network availability decides whether the peak comes from the server or only from the
        // offline store.
        if (MainActivity.isNetworkAvailable(getApplicationContext())) {
            // The picture settings request values of 40 * 1000 = 40000 for the peak and 10 * 1000
            // = 10000 for the picture owner.
            PictureSettings settings = new PictureSettings(40 * 1000, 0, -1, true, new UserOptions());
            settings.pictureOwnerOptions = new UserOptions(10 * 1000);

            loadPeakFuture = executor.submitWithResult(new GetPeakRequest(getApplicationContext(), peakId, settings, new BaseRequest.Callback<Peak>() {
                @Override
                public Context getErrorContext(Response r) {
                    Toast.makeText(getApplicationContext(), r.message, Toast.LENGTH_SHORT).show();
                    finish();
                    return null;
                }

                @Override
                public void onResult(Peak result, Response r) {
                    // peak must be assigned before bindPeak, which reads it throughout.
                    peak = result;
                    bindPeak();
                }
            }));

            // Runs in parallel with the peak request. The store is built off the UI thread, then
            // handed to the UI thread, which shows the save or the remove button depending on
            // whether the peak is already stored.
            executor.submit(new Runnable() {
                public void run() {
                    final OfflineMapData offlineStore = new OfflineMapData(getApplicationContext(), false, true);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Assigned on the UI thread, the same thread the button handlers read
                            // it from.
                            offlinePeakStore = offlineStore;

                            if (offlineStore.hasPeak(peakId)) {
                                peakLayout.saveIntoOfflinePeaks.setVisibility(View.GONE);
                                peakLayout.removeFromOfflinePeaks.setVisibility(View.VISIBLE);
                            } else {
                                peakLayout.saveIntoOfflinePeaks.setVisibility(View.VISIBLE);
                                peakLayout.removeFromOfflinePeaks.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
        } else {
            // Offline path: the store is built with its one-argument constructor and the peak is
            // looked up by id. A missing peak closes the screen with a toast; otherwise the stored
            // record is wrapped in a Peak and bound.
            executor.submit(new Runnable() {
                public void run() {
                    final OfflineMapData offlineStore = new OfflineMapData(getApplicationContext());

                    runOnUiThread(new Runnable() {
                        public void run() {
                            offlinePeakStore = offlineStore;

                            Peak2 offlinePeak = offlineStore.getPeakById(peakId);
                            if (offlinePeak == null) {
                                Toast.makeText(getApplicationContext(), getString(R.string.Peak_not_in_offline_peaks), Toast.LENGTH_SHORT).show();
                                finish();
                                return;
                            }

                            peak = new Peak(offlinePeak);
                            bindPeak();
                        }
                    });
                }
            });
        }
    }

    /**
     * Clears all pending handler messages, stops the location and orientation sources, and cancels
     * the three tracked futures with interruption, so no late callback acts on the destroyed
     * screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        if (compass != null) {
            compass.stop();
        }

        if (orientationSensor != null) {
            orientationSensor.stop();
        }

        if (loadPeakFuture != null) {
            loadPeakFuture.cancel(true);
        }

        if (actionFuture != null) {
            actionFuture.cancel(true);
        }

        if (loadPicturesFuture != null) {
            loadPicturesFuture.cancel(true);
        }
    }
}
