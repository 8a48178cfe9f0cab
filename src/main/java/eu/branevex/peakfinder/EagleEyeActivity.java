/*
 * Shows a map of other users' recent positions next to the user's own position, and lets the user
 * draw, name, save and remove include and exclude polygon zones and switch automatic location
 * upload on or off. After onSessionReady asks for the map, onMapReady wires the map listeners,
 * starts the location tracker when both location permissions are granted and calls loadUsers.
 * Later camera-idle events reload users only when the view has changed enough, and each result is
 * drawn by showUsers. Location fixes arrive in onFirstFix and onMovement, which move the
 * own-location marker and upload a fix at most once a minute while the toggle is on and zoneStore
 * allows the position. Zone drawing is shared state: the add buttons set pendingZone and zoneMode,
 * onMapClick grows the zone, the save button commits it to zoneStore, and refreshZoneViews and
 * refreshZoneOverlays redraw everything from that state; background requests are kept as Futures
 * and cancelled in onDestroy.
 */
package eu.branevex.peakfinder;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.model.GeoBounds;
import app.location.BitmapUtils;
import app.location.LocationTracker;
import app.location.ViewHelper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetEagleEyeRequest;
import eu.branevex.peakfinder.request.GetMapObjectsRequest;
import eu.branevex.peakfinder.request.LocationUpdateRequest;
import eu.branevex.peakfinder.request.SetEagleEyeRequest;
import eu.branevex.peakfinder.binding.ActivityEagleEyeBinding;
import eu.branevex.peakfinder.binding.AddZoneDialogBinding;
import eu.branevex.peakfinder.broadcast.EagleEyeStateMessage;
import eu.branevex.peakfinder.dialogs.PeakInfoDialog;
import eu.branevex.peakfinder.model.Peak2;
import eu.branevex.peakfinder.model.GeoFix;
import eu.branevex.peakfinder.model.MarkerBitmaps;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PeakInfoWindowAdapter;
import eu.branevex.peakfinder.model.UserProfile;
import eu.branevex.peakfinder.model.RequestParams;
import eu.branevex.peakfinder.model.SearchResults;
import eu.branevex.peakfinder.model.WaypointIcons;
import eu.branevex.peakfinder.model.Zone;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.LoggedUser;
import eu.branevex.peakfinder.session.OfflineContent;
import eu.branevex.peakfinder.session.PermissionResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;
import java.util.concurrent.Future;

/**
 * Eagle eye view — map showing nearby users with their recent locations,
 * the user's own location and the user's include and exclude zones.
 */
public class EagleEyeActivity extends PFActivity
        implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnPolygonClickListener, LocationTracker.TrackerListener,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener {
    private ActivityEagleEyeBinding binding;
    /**
     * Null until onMapReady runs; loadUsers and showUsers return early while it is null, but the
     * map click, camera and zone handlers assume it is already set.
     */
    private GoogleMap map;
    /**
     * Looked up in onSessionReady; loadUsers passes its view to GetMapObjectsRequest along with
     * the current zoom.
     */
    private SupportMapFragment mapFragment;
    /**
     * Visible bounds recorded at the last camera-idle event; null until the first one, which makes
     * onCameraIdle load users without comparing.
     */
    private LatLngBounds lastBounds;
    /** True if started to define zones. */
    private boolean openZonesOnStart = false;
    /** Location provider. */
    private LocationTracker locationProvider;
    /** User defined zones. */
    private OfflineContent.EagleEyeZones zoneStore;
    /** Markers of users shown on the map. */
    private ArrayList<Marker> userMarkers = new ArrayList<>();
    /**
     * Polygons drawn for the saved include and exclude zones; refreshZoneOverlays removes them all
     * from the map and clears this list before drawing new ones.
     */
    private ArrayList<Polygon> zoneOverlays = new ArrayList<>();
    /**
     * Numbered markers for the vertices of the zone being drawn; rebuilt by refreshZoneOverlays
     * after every change to pendingZone.
     */
    private ArrayList<Marker> waypointMarkers = new ArrayList<>();
    /**
     * Preview polygon of the zone being drawn; null when no zone is pending or when it has no
     * points yet.
     */
    private Polygon zonePolygon = null;
    /**
     * Created by the first call to updateMyLocation and only repositioned after that, so the user
     * has a single own-location marker.
     */
    private Marker myLocationMarker = null;
    /**
     * Full diameter in pixels of a user's newest dot, set in onCreate from 25 dp; older dots are
     * drawn smaller than this.
     */
    private int markerSize = 0;
    /**
     * Request that reads the current toggle state at start-up; setupToggle is attached only in its
     * callbacks.
     */
    private Future<?> checkTask;
    /**
     * Request that sends the new toggle state to the server from setupToggle.
     */
    private Future<?> toggleTask;
    /**
     * Running users request; loadUsers cancels the previous one before submitting another, so only
     * the newest result should reach showUsers.
     */
    private Future<?> usersTask;
    /**
     * Non-null while a location upload is running. Both the manual upload in askUpdateLocation and
     * the automatic one in onMovement check it, and both callbacks set it back to null.
     */
    private Future<?> uploadTask;

    /**
     * Scale of the second-newest dot relative to markerSize; with markerSize 50 px it is drawn at
     * 35 px.
     */
    private double recentFactor = 0.7;
    /**
     * Scale of the oldest drawn dot; sizes of the dots in between are interpolated linearly from
     * recentFactor down to this value.
     */
    private double oldFactor = 0.4;

    /**
     * The camera jumps to the first fix only while this is true; onCameraMoveStarted clears it on
     * any camera move, including moves that this code starts itself.
     */
    private boolean followLocation = true;

    /**
     * Non-null only while the user is drawing a zone; holds its points so far and also decides
     * whether saved-zone polygons are clickable.
     */
    private Zone pendingZone = null;
    /**
     * Either "include", "exclude" or empty; chooses preview colours and the target list when the
     * pending zone is saved.
     */
    private String zoneMode = "";
    /**
     * Holds the membership notice shown by loadUsers so the next load can cancel it before showing
     * another.
     */
    private Toast internetToast = null;
    /**
     * Kept so a new users result can cancel an earlier "no users" toast that is still showing.
     */
    private Toast noUsersToast = null;

    /**
     * Created once in onCreate; its include and exclude buttons start drawing a zone, and the
     * define-zones hint and the add-zone button open it.
     */
    private ZonesDialog zonesDialog = null;

    /**
     * Zooms to a zone tapped in the include list; the zone comes from the view tag set in
     * refreshZoneViews, and the bounds keep a 20 dp padding.
     */
    private View.OnClickListener includeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Zone z = (Zone) view.getTag();
            // Move map to zone boundaries
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(z.toPolygon().toLatLngBounds(),
                    DisplayUtils.dpToPx(getApplicationContext(), 20)));
        }
    };

    /**
     * Long press on an include label asks to remove that zone; returning true consumes the event
     * so no click follows it.
     */
    private View.OnLongClickListener includeLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            Zone z = (Zone) view.getTag();
            confirmRemoveZone(z);
            return true;
        }
    };

    /**
     * Behaves exactly like includeClick, but is attached to the labels in the exclude list.
     */
    private View.OnClickListener excludeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Zone z = (Zone) view.getTag();
            // Move map to zone boundaries
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(z.toPolygon().toLatLngBounds(),
                    DisplayUtils.dpToPx(getApplicationContext(), 20)));
        }
    };

    /**
     * Behaves exactly like includeLongClick, but is attached to the labels in the exclude list.
     */
    private View.OnLongClickListener excludeLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            Zone z = (Zone) view.getTag();
            confirmRemoveZone(z);
            return true;
        }
    };

    /**
     * Show dialog, asking to upload latest location to server
     */
    private void askUpdateLocation() {
        // The tracker is created in onCreate; without it there is no fix to upload.
        if (locationProvider == null) {
            return;
        }
        // The localize button is shown only from onFirstFix on, but a missing fix is still checked
        // here and reported with a toast.
        if (locationProvider.getLastLocation() == null) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.Location_not_yet_acquired), Toast.LENGTH_SHORT).show();
            return;
        } else if (uploadTask != null) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.Request_in_progress), Toast.LENGTH_SHORT).show();
            return;
        }

        // Default button click listener - dismisses alert dialog
        DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        };

        // Network, zone rules and the fix itself are checked when Yes is pressed, not when the
        // dialog opens, so they reflect the state at that moment.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.Location_acquired))
                .setMessage(getString(R.string.Do_you_want_to_update_your_Eagle_eye_location))
                .setPositiveButton(getString(R.string.Yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reads the newest fix at confirmation time, which may be newer
                                // than the one available when the dialog opened.
                                android.location.Location loc = locationProvider.getLastLocation();

                                // Without a network the upload is not attempted and only a toast
                                // is shown.
                                if (!MainActivity.isNetworkAvailable(getApplicationContext())) {
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.Internet_connection_unavailable),
                                            Toast.LENGTH_SHORT).show();
                                } else if (!zoneStore.isLocationAllowed(loc)) {
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.Location_not_within_zones_definition),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    // A fix outside the allowed zones never gets this far, so only
                                    // positions allowed by zoneStore are uploaded from here.
                                    GeoFix currentFix = new GeoFix(loc);
                                    // An automatic upload from onMovement may have started while
                                    // the dialog was open; it is cancelled so this upload replaces
                                    // it.
                                    if (uploadTask != null) {
                                        uploadTask.cancel(true);
                                    }
                                    // Upload to server
                                    uploadTask = executor.submit(new LocationUpdateRequest(
                                            getApplicationContext(), currentFix, new BaseRequest.Callback<GeoFix>() {
                                        // Clears uploadTask so a later attempt is possible, and
                                        // returns the application context, whereas the automatic
                                        // upload in onMovement returns null here.
                                        @Override
                                        public Context getErrorContext(Response info) {
                                            uploadTask = null;
                                            return getApplicationContext();
                                        }
                                        @Override
                                        public void onResult(GeoFix result, Response info) {
                                            // A manual upload does not change lastUploadMillis, so
                                            // the one-minute limit in onMovement still counts from
                                            // the last automatic upload.
                                            uploadTask = null;
                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.Location_updated), Toast.LENGTH_SHORT).show();
                                        }
                                    }));
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel, dialogClick)
                .create();

        dialog.show();
    }

    /**
     * Create label view for zones
     *
     * @return view filled with text
     */
    private View createLabelView (String text) {
        // Builds a full-width clickable frame holding one text label with 7 dp margins on every
        // side; the caller adds the zone tag and the listeners.
        FrameLayout layout = new FrameLayout(getApplicationContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewHelper.applyClickEffect(layout);

        int m = DisplayUtils.dpToPx(getApplicationContext(), 7);
        TextView label = new TextView(getApplicationContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(m, m, m, m);
        label.setLayoutParams(params);
        label.setText(text);
        layout.addView(label);
        return layout;
    }

    /**
     * Ask for location updates.
     */
    private void requestLocationUpdates () {
        // Called from onMapReady when both permissions are already granted, or from
        // onRequestPermissionsResult after they are granted; passing this activity as listener
        // routes fixes to onFirstFix and onMovement.
        locationProvider.start(1000, 1f, this);
    }

    /**
     * Shows users and their recent locations on the map.
     */
    private void showUsers (SearchResults results) {
        // Results can come back before the map exists; nothing is drawn in that case.
        if (map == null) {
            return;
        }
        // Cancels the previous "no users" notice so toasts do not pile up when results arrive
        // quickly one after another.
        if (noUsersToast != null) {
            noUsersToast.cancel();
        }
        // Adding the own marker before the user dots puts it on the map first.
        if (locationProvider.getLastLocation() != null) {
            // First make sure user location shows before others
            updateMyLocation(locationProvider.getLastLocation());
        }

        // Remove markers of users that are returned again
        for (int allowedUserID : results.getUserIds()) {
            // Each marker tagged with the returned user id is removed, every dot of that user
            // included; markers of users whose ids are not in getUserIds stay on the map.
            for (int k = userMarkers.size() - 1; k >= 0; k--) {
                Marker m = userMarkers.get(k);
                if (m.getTag() instanceof UserProfile
                    && ((UserProfile) m.getTag()).userId == allowedUserID) {
                    // Remove user, will be redrawn again
                    m.remove();
                    // Walking the list backwards by index lets every dot of the user be removed
                    // without a ConcurrentModificationException.
                    userMarkers.remove(k);
                }
            }
        }

        // This check runs after the removal step, so returned ids with no profiles still lose
        // their old markers.
        if (results.getUsers().size() == 0) {
            noUsersToast = Toast.makeText(getApplicationContext(),
                    getString(R.string.No_users_in_this_region), Toast.LENGTH_SHORT);
            noUsersToast.show();
        }

        for (UserProfile user : results.getUsers()) {
            // Users without a location history get no markers at all.
            if (user.getLastLocations() == null) {
                // No location history
                continue;
            }
            // The list is trimmed in place to its last four entries, so the newest fix stays at
            // the end; six fixes lose the first two.
            ArrayList<GeoFix> locations = user.getLastLocations();
            // Remove too old locations
            while (locations.size() > 4) {
                locations.remove(0);
            }
            if (locations.size() > 0) {
                // Every older dot is measured against this newest fix.
                GeoFix lastLocation = locations.get(locations.size() - 1);
                // Walks from newest to oldest, so the newest dot is added to the map and to
                // userMarkers first.
                for (int i = locations.size() - 1; i >= 0; i--) {
                    GeoFix dot = locations.get(i);
                    // Local size for this dot; it starts at the full markerSize and is shrunk only
                    // for older dots.
                    int markerSize = this.markerSize;
                    // Always show last dot at full size
                    if (i != locations.size() - 1) {
                        // Skip if too close to or too far from last location
                        double distance = DisplayUtils.GeoUtils.distance(
                                lastLocation.toLatLng(), dot.toLatLng()
                        );
                        // Older dots nearer than 10 or farther than 1500 from the newest fix, in
                        // the units returned by GeoUtils.distance, are not drawn.
                        if (distance < 10.0 || distance > 1500.0) {
                            continue;
                        }
                        // Figure out marker shrink factor
                        int itemNumber = locations.size() - 1 - i - 1;
                        double itemsFactor = 0.;
                        // With exactly two fixes the divisor size minus 2 would be zero, so the
                        // factor stays 0 and the single older dot gets recentFactor.
                        if (locations.size() > 2) {
                            itemsFactor = (double) itemNumber / (double) (locations.size() - 2);
                        }
                        // With four fixes and markerSize 50: i=3 is the newest at 50 px; i=2 has
                        // itemNumber 0 and factor 0, giving 35; i=1 has factor 0.5, giving 35 -
                        // 7.5 = 27; i=0 has factor 1, giving 35 - 15 = 20.
                        markerSize = (int) ((double) this.markerSize * recentFactor -
                                itemsFactor * (recentFactor - oldFactor) * (double) this.markerSize);
                    }
                    // Create marker for dot
                    Bitmap facePic = user.profilePicture;
                    // Users without a picture get the bundled placeholder image.
                    if (facePic == null) {
                        facePic = BitmapFactory.decodeResource(
                                getResources(), R.drawable.no_user_150);
                    }
                    // The date of the newest fix sets the border colour, so every dot of a user
                    // shares one colour.
                    Calendar lastSeen = locations.get(locations.size() - 1).getDate();
                    long lastSeenTime = 0;
                    if (lastSeen != null) {
                        lastSeenTime = lastSeen.getTimeInMillis();
                    }
                    // Milliseconds since the newest fix divided by 86,400,000, the number of
                    // milliseconds in a day; a missing date leaves lastSeenTime at 0, so the
                    // result is very large and the dot falls in the old bucket.
                    double diffDays = (System.currentTimeMillis() - lastSeenTime) / 8.64E07;
                    // Border is one twenty-fifth of the dot diameter; a 50 px dot gets a 2 px
                    // border, and a dot under 25 px gets none.
                    int borderWidth = (int) ((double) markerSize / 25.0);
                    int borderColor = getResources().getColor(R.color.eagleEyeLocationToday);
                    // Up to one day old keeps the today colour, more than one and at most seven
                    // days gets the week colour, and anything older gets the old colour.
                    if (diffDays > 1 && diffDays <= 7) {
                        // "Week"
                        borderColor = getResources().getColor(R.color.eagleEyeLocationWeek);
                    } else if (diffDays > 7) {
                        // "Old"
                        borderColor = getResources().getColor(R.color.eagleEyeLocationOld);
                    }
                    android.graphics.Bitmap dotBitmap = createUserBitmap(
                            getApplicationContext(), markerSize, facePic, borderWidth, borderColor
                    );
                    // createUserBitmap returns null for a non-positive size; that dot is skipped.
                    if (dotBitmap == null) {
                        continue;
                    }
                    Marker m;
                    // Anchoring at the centre places the middle of the round picture on the fix.
                    m = map.addMarker(new MarkerOptions()
                            .position(dot.toLatLng())
                            .icon(BitmapDescriptorFactory.fromBitmap(dotBitmap))
                            .title(user.getFullName())
                            .anchor(0.5f, 0.5f));
                    // The user tag is what the removal step above, the known-id list in loadUsers
                    // and onInfoWindowClick read back.
                    m.setTag(user);
                    // Replaces the full name given in the marker options with "eagle_eye:"
                    // followed by the dot's index, so the newest of four dots gets "eagle_eye:3".
                    m.setTitle("eagle_eye:" + i);
                    // Remember marker
                    userMarkers.add(m);
                }
            }
        }
    }

    /**
     * Rebuilds the lists of include and exclude zones.
     */
    private void refreshZoneViews () {
        // Both lists are rebuilt from zoneStore every time, so this has to run after any change to
        // the saved zones.
        binding.includeZonesCont.removeAllViews();
        View view;
        for (Zone z : zoneStore.includeZones) {
            view = createLabelView(z.name);
            binding.includeZonesCont.addView(view);
            // The tag lets the shared click and long-click listeners find their zone.
            view.setTag(z);
            view.setOnClickListener(includeClick);
            view.setOnLongClickListener(includeLongClick);
        }

        binding.excludeZonesCont.removeAllViews();
        for (Zone z : zoneStore.excludeZones) {
            view = createLabelView(z.name);
            binding.excludeZonesCont.addView(view);
            view.setTag(z);
            view.setOnClickListener(excludeClick);
            view.setOnLongClickListener(excludeLongClick);
        }
    }

    @Override
    public void onPolygonClick(Polygon polygon) {
        // Polygons without a Zone tag are ignored; the tapped zone is found by equals, exclude
        // zones first, and the first match is offered for removal.
        if (polygon.getTag() instanceof Zone) {
            Zone pz = (Zone) polygon.getTag();
            for (Zone z : zoneStore.excludeZones) {
                if (z.equals(pz)) {
                    confirmRemoveZone(z);
                    return;
                }
            }
            for (Zone z : zoneStore.includeZones) {
                if (z.equals(pz)) {
                    confirmRemoveZone(z);
                    return;
                }
            }
        }
    }

    /**
     * Show all current zones on map
     */
    private void refreshZoneOverlays () {
        // Saved-zone polygons, waypoint markers and the preview polygon are all removed and
        // redrawn from the current state, so calling this twice in a row does no harm.
        Polygon zp;
        for (Polygon p : zoneOverlays) {
            p.remove();
        }
        zoneOverlays.clear();
        // With the switch off, saved zones are hidden, but the zone being drawn is still shown
        // further down.
        if (binding.showZones.isChecked()) {
            // Create overlays for include zones
            PolygonOptions options;
            for (Zone z : zoneStore.includeZones) {
                options = new PolygonOptions().addAll(z)
                        .strokeColor(getResources().getColor(R.color.colorPrimaryDimmed))
                        .strokeWidth(DisplayUtils.dpToPx(getApplicationContext(), 3))
                        .fillColor(getResources().getColor(R.color.colorPrimaryDimmedLt));
                zp = map.addPolygon(options);
                // Saved zones cannot be tapped while a zone is being drawn, so a tap inside an
                // existing zone is left to the map and not taken as a removal request.
                zp.setClickable(pendingZone == null);
                zp.setTag(z);
                zoneOverlays.add(zp);
            }

            // Create overlays for exclude zones
            for (Zone z : zoneStore.excludeZones) {
                options = new PolygonOptions().addAll(z)
                        .strokeColor(getResources().getColor(R.color.excludeZoneStroke))
                        .strokeWidth(DisplayUtils.dpToPx(getApplicationContext(), 3))
                        .fillColor(getResources().getColor(R.color.excludeZoneFill));
                zp = map.addPolygon(options);
                zp.setClickable(pendingZone == null);
                zp.setTag(z);
                zoneOverlays.add(zp);
            }
        }

        // Remove existing zoning markers and create new
        for (Marker m : waypointMarkers) {
            m.remove();
        }
        waypointMarkers.clear();

        // The preview polygon is dropped before a possibly new one is drawn.
        if (zonePolygon != null) {
            zonePolygon.remove();
            zonePolygon = null;
        }

        // Waypoints and the preview exist only while a zone is being drawn.
        if (pendingZone != null) {
            // Waypoints are numbered from 1 in the order they were tapped.
            int waypointCounter = 0;
            for (LatLng mp : pendingZone) {
                waypointCounter += 1;

                // A new icon bitmap is created for each waypoint marker.
                Bitmap bitmap = WaypointIcons.createDefaultIcon(getApplicationContext());
                String waypointTitle = getString(R.string.Waypoint) + " " + waypointCounter;

                Marker m = map.addMarker(new MarkerOptions()
                        .title(waypointTitle)
                        .position(mp)
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                m.setTag(waypointTitle);
                waypointMarkers.add(m);
            }

            // Show zone overlay
            if (pendingZone.size() > 0) {
                // The preview is drawn from the first point on, so one or two points give a
                // polygon with no area until a third point is added.
                PolygonOptions options = (new PolygonOptions())
                    .addAll(pendingZone)
                    // Add outline width
                    .strokeWidth(DisplayUtils.dpToPx(getApplicationContext(), 3));

                // Use include and exclude colors
                if (Objects.equals(zoneMode, "include")) {
                    // An empty zoneMode matches neither branch, which leaves the polygon with the
                    // default colours.
                    options.strokeColor(getResources().getColor(R.color.colorPrimaryDimmed))
                        .fillColor(getResources().getColor(R.color.colorPrimaryDimmedLt));
                } else if (Objects.equals(zoneMode, "exclude")) {
                    options.strokeColor(getResources().getColor(R.color.excludeZoneStroke))
                            .fillColor(getResources().getColor(R.color.excludeZoneFill));
                }
                // Kept in zonePolygon so the next refresh can remove it.
                zonePolygon = map.addPolygon(options);
            }
        }
    }

    /**
     * Creates a round user picture with a colored border, returns NULL if size is not positive.
     */
    public static android.graphics.Bitmap createUserBitmap(Context ctx, int size, android.graphics.Bitmap source, int borderWidth, int borderColor) {
        // Sizes of zero or less return null before any bitmap is allocated; callers must expect
        // that null.
        if (size <= 0) {
            return null;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(borderColor);
        android.graphics.Bitmap userPic = source;
        if (userPic == null) {
            // Same placeholder image as in showUsers, for callers that pass no picture.
            userPic = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.no_user_150);
        }
        // Squaring first keeps the picture from being distorted when it is scaled to an equal
        // width and height.
        userPic = BitmapUtils.toSquare(userPic);
        // With size 50 and a 2 px border the face is 46 px wide, leaving a 2 px ring on each side.
        int faceSize = size - borderWidth * 2;
        android.graphics.Bitmap faceBitmap = android.graphics.Bitmap.createScaledBitmap(
                userPic, faceSize, faceSize, true);
        faceBitmap = BitmapUtils.toCircle(faceBitmap);
        // ARGB_8888 keeps an alpha channel, so the corners outside the circle stay transparent.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(size, size,
                android.graphics.Bitmap.Config.ARGB_8888);
        Canvas faceCanvas = new Canvas(bitmap);
        faceCanvas.drawColor(Color.TRANSPARENT);
        faceCanvas.save();
        // Drawing in a translated frame centres the border circle; restore puts the origin back
        // before the face is drawn.
        faceCanvas.translate(size / 2f, size / 2f);
        faceCanvas.drawCircle(0, 0, size / 2f, paint);
        faceCanvas.restore();
        // The face is drawn inset by borderWidth on top of the filled circle, so only a ring of
        // border colour stays visible.
        faceCanvas.drawBitmap(faceBitmap, borderWidth, borderWidth, null);
        return bitmap;
    }

    /**
     * Attached only from the GetEagleEyeRequest callbacks in onCreate, so the initial state can be
     * set without sending a request.
     */
    private void setupToggle () {
        binding.eagleEyeEnabled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Enable/disable Eagle Eye; the row has flipped its switch before this runs

                final boolean oldValue = binding.eagleEyeEnabled.isChecked();
                // oldValue holds the state the click just produced; the switch is put back to its
                // previous state and changes only when the server answers.
                binding.eagleEyeEnabled.setChecked(!oldValue);

                // Reads the zones again from storage, not from the zoneStore field, so saved zones
                // decide whether enabling is allowed.
                OfflineContent.EagleEyeZones zs = new OfflineContent.EagleEyeZones(
                    getApplicationContext()
                );
                // Only switching on without zones is blocked; switching off is always sent to the
                // server.
                if (oldValue && zs.includeZones.size() == 0 && zs.excludeZones.size() == 0) {
                    // Attempt to enable toggle without having a zone defined.
                    showDefineZonesHint();
                } else {
                // The requested new state is oldValue; the callbacks below set the switch from the
                // outcome.
                toggleTask = executor.submit(new SetEagleEyeRequest(
                        getApplicationContext(), oldValue, new BaseRequest.Callback<Boolean>() {
                    @Override
                    public Context getErrorContext(Response info) {
                        // On failure the switch is re-enabled and keeps the state from before the
                        // click.
                        binding.eagleEyeEnabled.setEnabled(true);
                        // On failure the switch goes back to its state from before the click.
                        binding.eagleEyeEnabled.setChecked(!oldValue);
                        return null;
                    }

                    @Override
                    public void onResult(Boolean result, Response info) {
                        binding.eagleEyeEnabled.setEnabled(true);
                        // On success the server's answer decides the switch, and other parts of
                        // the app are told through a broadcast.
                        binding.eagleEyeEnabled.setChecked(result);
                        // Broadcast new state
                        sendBroadcast(new EagleEyeStateMessage(result).toIntent());
                    }
                }));
                }
            }
        });
    }

    /**
     * Uses zonesDialog, so it must not run before onCreate has created that dialog.
     */
    private void showDefineZonesHint () {
        // Default click listener - dismisses alert dialog
        DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.Info)
                .setMessage(R.string.Please_define_at_least_one_include_or_exclude_zone_for_Eagle_eye_to_update_your_location)
                .setPositiveButton(R.string.Define_zones,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            zonesDialog.show();
                        }
                    })
                .setNegativeButton(R.string.to_Cancel, dialogClick)
                .create();

        dialog.show();
    }

    /**
     * The zone is captured by the Remove handler and deleted only after the user confirms.
     */
    private void confirmRemoveZone (Zone zone) {
        // Default button click listener - dismisses alert dialog
        DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(zone.name)
                .setMessage(getString(R.string.Do_you_want_to_remove_this_zone))
                .setPositiveButton(getString(R.string.to_Remove),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Zone confirmed to remove, do remove
                                zoneStore.excludeZones.remove(zone);
                                // The zone is removed from both lists by equals because the caller
                                // does not say which list holds it; removing it from the list that
                                // lacks it changes nothing.
                                zoneStore.includeZones.remove(zone);
                                // The in-memory lists have already changed even if saving fails;
                                // the toast only reports the result of the save.
                                if (zoneStore.save(true, getApplicationContext())) {
                                    // Saved
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.Zone_removed), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            getString(R.string.Error_saving_data), Toast.LENGTH_LONG).show();
                                }
                                // Both the label lists and the map overlays are redrawn so the
                                // removed zone disappears from both.
                                refreshZoneViews();
                                refreshZoneOverlays();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, dialogClick)
                .create();

        dialog.show();
    }

    /** Create or update the marker of the user's own location. */
    private void updateMyLocation (android.location.Location location) {
        // The first call creates the marker with its icon and title; later calls only move it.
        if (myLocationMarker == null) {
            android.graphics.Bitmap bitmap = MarkerBitmaps.createIconBitmap(getApplicationContext(), false);
            myLocationMarker = map.addMarker(new MarkerOptions()
                    .title(getString(R.string.My_location))
                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
        } else {
            myLocationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
        }
    }

    /**
     * Starts 1,800,000 ms (30 minutes) in the past, so the first fix already passes the one-minute
     * check below.
     */
    private long lastUploadMillis = System.currentTimeMillis() - 1800000L;
    @Override
    public void onMovement(android.location.Location location, double hDilution, long deltaMillis) {
        // Every new fix moves the own marker; uploading depends on the toggle, the time since the
        // last upload, any upload already running and the zone rules, checked in that order.
        Log.w(this.getClass().getSimpleName(),
                "New location: " + location.getLatitude() + ", " + location.getLongitude());
        updateMyLocation(location);
        Log.w(this.getClass().getSimpleName(), "Uploading last location");
        // The switch state is the only thing read here; while it is off, fixes never reach the
        // server automatically.
        if (!binding.eagleEyeEnabled.isChecked()) {
            Log.w(this.getClass().getSimpleName(), "Automatic location update turned off");
        } else {
            long millisAgo = System.currentTimeMillis() - lastUploadMillis;
            // Shows seconds with one decimal place: 12,345 ms gives 123.45, which rounds to 123
            // and is printed as 12.3s.
            Log.w(this.getClass().getSimpleName(),
                    "Last upload before: " + Math.round(10L * millisAgo / 1000.0) / 10.0 + "s");
            // At most one automatic upload per 60,000 ms (one minute).
            if (millisAgo < 60000) {
                Log.w(this.getClass().getSimpleName(), "Not uploading, within update interval");
            } else {
                Log.w(this.getClass().getSimpleName(), "Uploading, outside update interval");
                // Uploads are never stacked; a fix that arrives during an upload is skipped here.
                if (uploadTask != null) {
                    Log.w(this.getClass().getSimpleName(), "Upload already running");
                } else {
                    // No upload running, create async task, pass callback
                    if (zoneStore.isLocationAllowed(location)) {
                        // Only fixes allowed by zoneStore are wrapped and sent.
                        GeoFix currentFix = new GeoFix(location);
                        // The timestamp is set before the request runs, so a failed upload still
                        // waits a full minute before the next try.
                        lastUploadMillis = System.currentTimeMillis();
                        uploadTask = executor.submit(new LocationUpdateRequest(
                                getApplicationContext(), currentFix, new BaseRequest.Callback<GeoFix>() {
                            @Override
                            public Context getErrorContext(Response info) {
                                // Clears uploadTask on failure so the next fix outside the
                                // interval can try again.
                                uploadTask = null;
                                return null;
                            }
                            @Override
                            public void onResult(GeoFix result, Response info) {
                                uploadTask = null;
                            }
                        }));
                    } else {
                        Log.w(this.getClass().getSimpleName(), "Location not inside zones");
                    }
                }
            }
        }
    }

    @Override
    public void onFirstFix(android.location.Location location) {
        // The manual upload button becomes usable only once a fix exists.
        binding.localizeMe.show();
        Log.w(this.getClass().getSimpleName(),
                "Location acquired: " + location.getLatitude() + ", " + location.getLongitude());
        updateMyLocation(location);
        // The camera is moved to the first fix only if it has not moved since the activity
        // started.
        if (followLocation) {
            map.animateCamera(CameraUpdateFactory.newLatLng(
                    new LatLng(location.getLatitude(), location.getLongitude())
            ));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Listeners are set on the map before anything loads, so camera, click and marker events
        // reach this activity.
        map = googleMap;
        // If the shared style cannot be applied, the map falls back to the terrain type.
        if (!MainActivity.applyMapStyle(this, map, "EagleEyeActivity")) {
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        }
        map.setOnMapClickListener(this);
        map.setOnInfoWindowClickListener(this);
        map.setOnCameraMoveStartedListener(this);
        map.setOnMarkerClickListener(this);
        map.setOnPolygonClickListener(this);
        // The info window adapter gets the tracker so it can use the current location.
        map.setInfoWindowAdapter(new PeakInfoWindowAdapter(this, locationProvider));
        map.setOnCameraIdleListener(this);

        // Both fine and coarse permissions must be granted before tracking starts.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            requestLocationUpdates();
        } else {
            // Permission answers come back in onRequestPermissionsResult, which starts tracking
            // when both are granted.
            MainActivity.requestLocationPermissionsFrom(this);
        }

        // First users load for the initial view; membership and network checks happen inside
        // loadUsers.
        loadUsers();
    }

    @Override
    public void onMapClick(LatLng pos) {
        // Add waypoint to zone being created
        if (pendingZone != null) {
            // Each map tap adds one vertex, in tap order, to the zone being drawn; taps when no
            // zone is pending are ignored.
            pendingZone.add(pos);
            refreshZoneViews();
            refreshZoneOverlays();

            // Saving needs at least three points, which is the smallest polygon with an area.
            if (pendingZone.size() > 2) {
                binding.saveNewZone.show();
            } else {
                binding.saveNewZone.hide();
            }
            binding.removeNewZone.show();
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Any camera move, whatever its reason, stops onFirstFix from re-centring the map.
        followLocation = false;
    }

    @Override
    public void onCameraIdle() {
        // Reload users if the visible region changed enough
        LatLngBounds newBounds = map.getProjection().getVisibleRegion().latLngBounds;
        // The first idle has nothing to compare with and loads straight away.
        if (lastBounds != null) {
            // Do old and new bounds sufficiently diverge from each other?
            GeoBounds oldBounds = new GeoBounds(lastBounds);
            GeoBounds updatedBounds = new GeoBounds(newBounds);
            double oldSpan = oldBounds.maxSpanMeters();
            double newSpan = updatedBounds.maxSpanMeters();
            // Ratio of the larger span to the smaller, so zooming in or out by the same factor
            // gives the same value; 10,000 and 14,000 give 1.4.
            double boundsDivergence = oldSpan > newSpan ?
                    oldSpan / newSpan : newSpan / oldSpan;
            // Shift of the centre measured in multiples of the old span; a 1,000 shift with an old
            // span of 10,000 gives 0.1.
            double relCenterDiff = DisplayUtils.GeoUtils.distance(
                    newBounds.getCenter(), lastBounds.getCenter()
            ) / oldSpan;

            // Reloads when the span changed by more than 1.3 times or the centre moved by at least
            // 12% of the old span; the examples above reload because of the 1.4 zoom, but the 0.1
            // pan alone would not.
            if (boundsDivergence > 1.3 || relCenterDiff >= 0.12) {
                loadUsers();
            }
        } else {
            loadUsers();
        }

        // Updated after every idle, even without a reload, so several small pans that each stay
        // under the thresholds never trigger a load.
        lastBounds = newBounds;
    }

    /**
     * Load user Eagle eye locations in current bounds.
     */
    private void loadUsers () {
        // Network is checked before map readiness, so the offline toast can show even before the
        // map exists.
        if (!MainActivity.isNetworkAvailable(getApplicationContext())) {
            // No network connection available
            Toast.makeText(getApplicationContext(),
                    getString(R.string.Internet_connection_unavailable),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (map == null) {
            // Not yet ready
            return;
        }
        if (internetToast != null) {
            // Cancel existing notice
            internetToast.cancel();
        }
        // Users are loaded only with an active summit membership; otherwise a long notice is shown
        // and no request is made.
        if (!LoggedUser.isSummitInFuture(getApplicationContext())) {
            // No summit membership
            internetToast = Toast.makeText(getApplicationContext(),
                    getString(R.string.Available_with_summit_membership),
                    Toast.LENGTH_LONG);
            internetToast.show();
            return;
        }

        // The request covers exactly the bounds visible right now.
        GeoBounds b = new GeoBounds(map.getProjection().getVisibleRegion().latLngBounds);

        // Calculate known user IDs
        ArrayList<Integer> knownUserIds = new ArrayList<>();
        // Builds the distinct ids of users that already have markers and sends them with the
        // request.
        for (Marker um : userMarkers) {
            if (um.getTag() instanceof UserProfile) {
                UserProfile user = (UserProfile) um.getTag();
                if (!knownUserIds.contains(user.userId)) {
                    knownUserIds.add(user.userId);
                }
            }
        }

        // A pending request is cancelled so an older result cannot arrive after a newer one.
        if (usersTask != null) {
            // There was a request underway — cancel
            usersTask.cancel(true);
        }

        // The loading indicator is hidden again in both the error and the result callbacks.
        binding.loading.setVisibility(View.VISIBLE);
        // The map view and the current zoom are passed together with the bounds and the
        // parameters.
        usersTask = executor.submit(new GetMapObjectsRequest(getApplicationContext(), b,
                new RequestParams(null, null, null,
                        new RequestParams.EagleEyeParams(RequestParams.EagleEyeParams.EagleEyeMode.NEAREST, 55, knownUserIds),
                        null),
                mapFragment.getView(), map.getCameraPosition().zoom,
                new BaseRequest.Callback<SearchResults>() {
                    @Override
                    public Context getErrorContext(Response info) {
                        binding.loading.setVisibility(View.GONE);
                        return getApplicationContext();
                    }
                    @Override
                    public void onResult(SearchResults result, Response info) {
                        binding.loading.setVisibility(View.GONE);
                        showUsers(result);
                    }
                }
        ));
    }

    @Override
    public void onInfoWindowClick(Marker m) {
        // Only user markers open the profile screen; the own-location and waypoint markers are not
        // tagged with a UserProfile.
        if (m.getTag() instanceof UserProfile) {
            UserProfile user = (UserProfile) m.getTag();
            Intent intent = new Intent(this, UserActivity.class);
            intent.putExtra("userId", user.userId);
            startActivity(intent);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Markers that are not peaks return false, leaving the map's default click handling (such
        // as showing the info window) in place.
        if (!(marker.getTag() instanceof Peak) && !(marker.getTag() instanceof Peak2)) {
            return false;
        }
        // This placeholder is always replaced below, because the check above has already ruled out
        // any other tag.
        Peak peak = new Peak();

        if (marker.getTag() instanceof Peak) {
            peak = (Peak) marker.getTag();
        } else if (marker.getTag() instanceof Peak2) {
            // Peak2 tags are converted into a Peak so the dialog receives a single type.
            peak = new Peak ((Peak2) marker.getTag());
        }

        // Show peak info dialog
        new PeakInfoDialog(this, new Peak(peak)).show();

        // Returning true consumes the click, so peak markers open only the dialog.
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up button behaves like back, so it also collapses the panel first.
        onBackPressed();
        return true;
    }

    /**
     * Use back button to hide expandable sliding panel.
     */
    @Override
    public void onBackPressed() {
        // If the panel is expanded, back only collapses it and the activity stays open.
        if (binding.swipeUpContainer != null && binding.swipeUpContainer.isExpanded()) {
            binding.swipeUpContainer.collapse();
            return;
        }
        super.onBackPressed();
    }

    /**
     * The extra set here is read in onCreate, and onSessionReady then opens the zones dialog
     * straight away.
     */
    public static Intent createZonesIntent (Context context) {
        Intent intent = new Intent(context, EagleEyeActivity.class);
        intent.putExtra("defineZones", true);
        return intent;
    }

    /**
     * Zone-type chooser whose include and exclude buttons are wired by the activity through the
     * two getters.
     */
    public static class ZonesDialog extends AlertDialog {
        private AddZoneDialogBinding binding;
        public ZonesDialog (Context context) {
            super(context);
            setupDialog();
        }

        private void setupDialog () {
            // The title is set through super because the setTitle overrides below do nothing.
            super.setTitle(getContext().getString(R.string.Define_zones));
            binding = AddZoneDialogBinding.inflate(getLayoutInflater());
            // The content view gets 15 dp of top padding and no padding on the other sides.
            super.setView(binding.getRoot(),
                    0 /*left*/, DisplayUtils.dpToPx(getContext(), 15) /*top*/,
                    0 /*right*/, 0 /*bottom*/);
            // The positive button is labelled as cancel and has an empty listener; an AlertDialog
            // button still dismisses the dialog when clicked.
            super.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.to_Cancel), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        /**
         * Ignoring outside title changes keeps the title set in setupDialog.
         */
        @Override
        public void setTitle(int id) {
            // Leave internal title
        }

        @Override
        public void setTitle(CharSequence txt) {
            // Leave internal title
        }

        /**
         * Exposes the inflated button so the activity can attach its own handler.
         */
        public View getExcludeButton () {
            return binding.addExcludeZone;
        }

        public View getIncludeButton () {
            return binding.addIncludeZone;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // View binding must be inflated before any of the binding fields used below are touched.
        binding = ActivityEagleEyeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // 25 dp converted to pixels becomes the full dot size used in showUsers.
        markerSize = DisplayUtils.dpToPx(getApplicationContext(), 25.);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Intent intent = getIntent();
        // Only the extra set by createZonesIntent makes this true.
        openZonesOnStart = intent.getBooleanExtra("defineZones", false);
        // The tracker is only created here; it starts in requestLocationUpdates once the map and
        // permissions are ready.
        locationProvider = new LocationTracker(this);
        zoneStore = new OfflineContent.EagleEyeZones(getApplicationContext());
        // Created before onSessionReady and the hint dialog need it.
        zonesDialog = new ZonesDialog(this);
        zonesDialog.getIncludeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while a zone is already being drawn, so the pending points are kept.
                if (pendingZone != null) {
                    return;
                }
                pendingZone = new Zone();
                zoneMode = "include";
                Toast.makeText(getApplicationContext(), getString(R.string.Click_on_map_to_define_a_region), Toast.LENGTH_LONG).show();
                // Unlike the panel's add buttons, this one neither redraws overlays nor shows the
                // discard button; that button appears with the first map tap in onMapClick.
                zonesDialog.dismiss();
                refreshZoneViews();
            }
        });
        zonesDialog.getExcludeButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pendingZone != null) {
                    return;
                }
                pendingZone = new Zone();
                zoneMode = "exclude";
                Toast.makeText(getApplicationContext(), getString(R.string.Click_on_map_to_define_a_region), Toast.LENGTH_LONG).show();
                zonesDialog.dismiss();
                refreshZoneViews();
            }
        });

        // Manual upload of the latest fix, subject to the checks in askUpdateLocation.
        binding.localizeMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askUpdateLocation();
            }
        });
        // Hidden until onFirstFix reports a location.
        binding.localizeMe.hide();

        // Opens the type chooser; its buttons start the drawing.
        binding.addZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Eagle eye defining zones
                zonesDialog.show();
            }
        });

        // The toggle listener is attached only in these callbacks, after the initial state is set.
        // Setting the state here therefore never sends a SetEagleEyeRequest.
        checkTask = executor.submit(new GetEagleEyeRequest(getApplicationContext(), new BaseRequest.Callback<Boolean>() {
            @Override
            public Context getErrorContext(Response info) {
                // A failed read is shown as switched off; the toggle handler is still attached so
                // the user can switch it.
                binding.eagleEyeEnabled.setChecked(false);
                setupToggle();
                return null;
            }

            @Override
            public void onResult(Boolean result, Response info) {
                binding.eagleEyeEnabled.setChecked(result);
                setupToggle();
            }
        }));

        // Redraws the overlays so the switch state decides whether saved zones are shown.
        binding.showZones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshZoneOverlays();
            }
        });

        // Unlike the dialog buttons, this replaces any zone already being drawn and discards its
        // points.
        binding.includeZonesAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start defining include zone
                pendingZone = new Zone();
                zoneMode = "include";
                binding.swipeUpContainer.collapse();
                binding.removeNewZone.show();
                Toast.makeText(getApplicationContext(), getString(R.string.Click_on_map_to_define_a_region), Toast.LENGTH_LONG).show();

                refreshZoneViews();
                refreshZoneOverlays();
            }
        });

        binding.excludeZonesAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start defining exclude zone
                pendingZone = new Zone();
                zoneMode = "exclude";
                binding.swipeUpContainer.collapse();
                binding.removeNewZone.show();
                Toast.makeText(getApplicationContext(), getString(R.string.Click_on_map_to_define_a_region), Toast.LENGTH_LONG).show();

                refreshZoneViews();
                refreshZoneOverlays();
            }
        });

        // Fills the label lists from stored zones at start-up.
        refreshZoneViews();

        // Discards the pending zone and hides both buttons; nothing is saved.
        binding.removeNewZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel defining zone
                pendingZone = null;
                zoneMode = "";
                binding.saveNewZone.hide();
                binding.removeNewZone.hide();

                refreshZoneViews();
                refreshZoneOverlays();
            }
        });

        // Three or more points that do not cross themselves open the naming dialog; any other case
        // falls through to discarding the pending zone.
        binding.saveNewZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save drawn zone
                if (pendingZone.size() > 2) {
                    // Enough waypoints to create a zone
                    // If not self-intersecting it draws an area
                    if (!pendingZone.isSelfIntersecting()) {
                        // Allow naming zone

                        FrameLayout layout = new FrameLayout(getApplicationContext());
                        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        final EditText input = new EditText(getApplicationContext());
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(DisplayUtils.dpToPx(getApplicationContext(), 20),
                                    0,
                                    DisplayUtils.dpToPx(getApplicationContext(), 20), 0);
                        input.setLayoutParams(lp);
                        input.setText(getString(R.string.Zone_1));
                        input.setSelectAllOnFocus(true);
                        layout.addView(input);

                        AlertDialog dialog = new AlertDialog.Builder(EagleEyeActivity.this)
                                .setMessage(getString(R.string.Zone_name))
                                .setView(layout)
                                .setPositiveButton(getString(R.string.word_do_Save),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String txt = input.getText().toString();
                                                // Names shorter than three characters are rejected;
                                                // the pending zone and the save button stay, so the
                                                // user can save again.
                                                if (txt.length() < 3) {
                                                    Toast.makeText(getApplicationContext(),
                                                            getString(R.string.Name_too_short),
                                                            Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                                pendingZone.name = txt;
                                                // Limits are 10 include zones and 5 exclude zones;
                                                // an empty zoneMode adds the zone to neither list.
                                                boolean tooManyZones = false;
                                                if (Objects.equals(zoneMode, "include")) {
                                                    // The zone joins the in-memory list before the save
                                                    // below.
                                                    if (zoneStore.includeZones.size() < 10) {
                                                        zoneStore.includeZones.add(pendingZone);
                                                    } else {
                                                        tooManyZones = true;
                                                    }
                                                } else if (Objects.equals(zoneMode, "exclude")) {
                                                    if (zoneStore.excludeZones.size() < 5) {
                                                        zoneStore.excludeZones.add(pendingZone);
                                                    } else {
                                                        tooManyZones = true;
                                                    }
                                                }
                                                // When the limit is reached nothing is saved, yet
                                                // the pending zone is still discarded below.
                                                if (tooManyZones) {
                                                    Toast.makeText(getApplicationContext(),
                                                            getString(R.string.No_more_zones_allowed),
                                                            Toast.LENGTH_LONG).show();
                                                } else if (zoneStore.save(true, getApplicationContext())) {
                                                    // Saved
                                                    Toast.makeText(getApplicationContext(),
                                                            getString(R.string.Zone_added),
                                                            Toast.LENGTH_LONG).show();
                                                } else {
                                                    Toast.makeText(getApplicationContext(),
                                                            getString(R.string.Error_saving_data),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                                // Drawing ends after any outcome of the save
                                                // attempt, and both buttons are hidden again.
                                                pendingZone = null;
                                                zoneMode = "";
                                                binding.saveNewZone.hide();
                                                binding.removeNewZone.hide();
                                                refreshZoneViews();
                                                refreshZoneOverlays();
                                            }
                                        })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    // Cancelling the name dialog leaves the pending zone and its
                                    // points untouched.
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                    }
                                })
                                .create();

                        dialog.show();
                        // Returning here keeps the pending zone alive while the name dialog is
                        // open.
                        return;
                    } else {
                        // A crossing outline is refused and then discarded by the lines below.
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.Region_is_self_intersecting),
                                Toast.LENGTH_LONG).show();
                    }
                }
                // Reached for self-intersecting outlines and for fewer than three points.
                pendingZone = null;
                zoneMode = "";
                binding.saveNewZone.hide();
                binding.removeNewZone.hide();
                refreshZoneViews();
                refreshZoneOverlays();
            }
        });

    }

    @Override
    protected void onStart() {
        // No work here beyond the superclass call.
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // The item is added with id Menu.NONE, which is the value onOptionsItemSelected checks
        // for.
        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.Info);
        final MenuItem item = menu.getItem(0);

        final int dimPx = DisplayUtils.dpToPx(getApplicationContext(), 22);
        android.graphics.Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.info_ico);
        // The icon is scaled to an area of 22 dp squared and then tinted white.
        android.graphics.Bitmap bmp = BitmapUtils.scaleToArea(src, dimPx * dimPx);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bmp);
        DrawableCompat.setTint(drawable, Color.WHITE);
        item.setIcon(drawable);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int i = item.getItemId();
        // Menu.NONE matches the info item added in onCreateOptionsMenu.
        if (i == Menu.NONE) {
            // Info button, show text about how to use
            DialogInterface.OnClickListener buttonClick = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            };
            // Show info dialog
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.eagle_eye_info_text))
                    .setPositiveButton(getString(android.R.string.ok), buttonClick)
                    .create();
            dialog.show();
        } else if (i == android.R.id.home) {
            // Exit
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionResults permissionResults = new PermissionResults(permissions, grantResults);

        // Tracking starts only for request code 90 and only when both location permissions are
        // granted.
        if (requestCode == 90 &&
            permissionResults.grantedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) &&
            permissionResults.grantedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            requestLocationUpdates();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops location tracking and cancels all four request types, so their callbacks do not
        // touch this activity after it is gone.
        super.onDestroy();

        if (locationProvider != null) {
            locationProvider.stop();
        }

        // Cancel running tasks if any
        if (usersTask != null) {
            usersTask.cancel(true);
        }
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        if (checkTask != null) {
            checkTask.cancel(true);
        }
        if (toggleTask != null) {
            toggleTask.cancel(true);
        }

        // Stop callbacks from running
        if (handler != null) {
            // Clears every message and callback still queued on the inherited handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSessionReady() {
        // Users who are not logged in get a toast and the activity closes before any map is
        // requested.
        if (!LoggedUser.isLoggedIn(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The map arrives asynchronously in onMapReady; without the fragment no map is shown.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            // Fires onMapReady()
            mapFragment.getMapAsync(this);
        }

        // The extra from createZonesIntent opens the chooser straight away; otherwise, with no
        // saved zones at all, the hint dialog is shown.
        if (openZonesOnStart) {
            // Immediately trigger zone definition dialog
            zonesDialog.show();
        } else if (zoneStore.includeZones.size() == 0 && zoneStore.excludeZones.size() == 0) {
            // If any zone is not defined on start hint to user with button
            showDefineZonesHint();
        }
    }
}
