/*
 * Loads one record by the id passed in the intent and shows its track on a Google Map above a
 * pager that holds one line chart per track segment. onCreate submits the load request and asks
 * for the map; onResult hands the record to showRecord, which stores record and track, rebuilds
 * the pager adapter and redraws the map overlays. The map and the record can arrive in either
 * order, so both showRecord and onMapReady draw the overlays and move the camera once both exist.
 * Map clicks, page swipes and chart taps keep the highlighted segment, the position marker and the
 * chart highlight in step. The settings dialog's spinners choose the chart axes; the adapter and
 * the axis formatters read those spinners, and each spinner change rebuilds every page.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.location.BitmapUtils;
import app.location.DisplayUnits.ColorUtils;
import app.model.GeoBounds;


import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BaseEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetRecordRequest;
import eu.branevex.peakfinder.binding.TrackPreviewSegmentBinding;
import eu.branevex.peakfinder.model.MarkerIcon;
import eu.branevex.peakfinder.model.PeakDate;
import eu.branevex.peakfinder.model.Record;
import eu.branevex.peakfinder.model.Track2;
import eu.branevex.peakfinder.model.TrackPoint;
import eu.branevex.peakfinder.model.TrackSegment;
import eu.branevex.peakfinder.session.Distance;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.ElevationFormatter;
import eu.branevex.peakfinder.session.Speed;
import eu.branevex.peakfinder.layout.RatioFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

/**
 * Displays a Track from a Record in the map and shows its chart
 */
public class RecordTrackPreviewActivity extends PFActivity implements
        OnMapReadyCallback,
        GoogleMap.OnCameraIdleListener,
        ViewPager.OnPageChangeListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnPolylineClickListener {

    /**
     * Builds the intent carrying the "recordId" extra; onCreate toasts and finishes the activity
     * when that extra is absent.
     */
    public static Intent createIntent(Context context, int recordId) {
        Intent intent = new Intent(context, RecordTrackPreviewActivity.class);
        intent.putExtra("recordId", recordId);
        return intent;
    }

    /**
     * Null until the load callback delivers a record; onCreateOptionsMenu and onMapReady test it
     * before using it.
     */
    private Record record;
    /**
     * Segments of the record's track, indexed the same way as pager positions and chart tags.
     */
    private Track2 track;
    private int recordId = 0;
    private SupportMapFragment mapFragment;
    /**
     * Not reassigned in this class, so the left axis label, colour and formatter always follow
     * altitude, matching the ALTITUDE entries built in instantiateItem.
     */
    private TrackSegment.Metric chartMetric = TrackSegment.Metric.ALTITUDE;
    private RatioFrameLayout graphsContainer;
    private ViewPager pager;
    /**
     * Replaced with a new adapter whenever a record arrives or a spinner changes; onMapClick
     * reaches chart views through its container field.
     */
    private SegmentPagerAdapter pagerAdapter;
    private SettingsDialog settingsDialog;
    /**
     * Kept so onDestroy can cancel the load request.
     */
    private Future<?> loadTask;

    /**
     * Null until onMapReady; redrawOverlays does nothing while it is null.
     */
    private GoogleMap map = null;
    /**
     * Created on the first selectPoint call and then moved and retitled on every later call.
     */
    private Marker positionMarker = null;
    /**
     * Hold every overlay drawn last time, so redrawOverlays can remove them before drawing a new
     * set.
     */
    private ArrayList<Marker> markers = new ArrayList<>();
    private ArrayList<Polyline> polylines = new ArrayList<>();
    private Polygon trackPolygon = null;

    /**
     * Shows a Record on this activity
     *
     * @param record A new Record to be displayed on this activity's views
     */
    private void showRecord(Record record) {
        // Record and track are stored before the menu is invalidated and the adapter is set,
        // because onCreateOptionsMenu and instantiateItem read them.
        this.record = record;
        this.track = record.getTrack();

        // Reruns onCreateOptionsMenu, which only adds its items once a record is present.
        invalidateOptionsMenu();

        // Plans get no chart, and onCreateOptionsMenu adds no graph or settings item for them
        // either.
        if (record.getType() == Record.RecordType.ASCENT_PLAN || record.getType() == Record.RecordType.TREK_PLAN) {
            // If record is an ascent plan hide the chart
            graphsContainer.setVisibility(View.GONE);
        } else {
            // If it isn't an ascent plan show the chart
            graphsContainer.setVisibility(View.VISIBLE);
        }

        // Set the title
        setTitle(record.getType().getLabel(getApplicationContext()));

        // Set the PagerAdapter
        pagerAdapter = new SegmentPagerAdapter();
        // Setting the adapter makes the pager call instantiateItem, which reads track and the
        // settings dialog's selections.
        pager.setAdapter(pagerAdapter);

        // Check if this is a Trek plan
        if (record.getType() == Record.RecordType.TREK_PLAN) {
            graphsContainer.setVisibility(View.GONE);
        }

        // -------- DRAW OVERLAYS
        redrawOverlays(0);

        // Focus camera to Track Bounds
        if (map != null) {
            // Moves the camera so the whole track fits with a 20 dp margin; when the map arrives
            // later, onMapReady makes the same move.
            GeoBounds bounds = record.getTrack().getBounds();
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.toLatLngBounds(),
                    DisplayUtils.dpToPx(getApplicationContext(), 20.0)));
        }
    }

    /**
     * Registered as the camera idle listener in onMapReady but takes no action.
     */
    @Override
    public void onCameraIdle() {

    }

    /**
     * Draws the overlays (e.g. track lines, peaks, etc.) on the map
     *
     * @param selectedSegment If >= 0, the corresponding segment will be highlighted
     */
    public void redrawOverlays(int selectedSegment) {
        // Each call removes the previous markers, polylines and polygon and draws them again from
        // record and track, so it can be called on every page change; selectedSegment is a pager
        // position, and a value that matches no segment highlights none.
        if (map == null) return;

        // -------- DRAW OVERLAYS
        // Clear Markers
        for (Marker m : markers) m.remove();
        markers.clear();
        // Draw Peaks
        for (PeakDate pd : record.getPeakDates()) {
            // Peak dates with no peak attached produce no marker.
            if (pd.getPeak() == null) continue;

            // The third argument is true only when the peak has a date.
            MarkerIcon mi = new MarkerIcon(55.0, pd.getPeak().name, pd.getDate() != null);
            Bitmap markerIcon = mi.createBitmap(getApplicationContext());
            // The marker is anchored at the icon's own x anchor and at its bottom edge, so the
            // icon sits above the peak's position.
            float iconAnchor = mi.getAnchorX();

            LatLng markerLatLng = new LatLng(pd.getPeak().lat, pd.getPeak().lon);
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(markerLatLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(markerIcon))
                    .anchor(iconAnchor, 1.0f);
            Marker marker = map.addMarker(markerOptions);
            markers.add(marker);
        }
        // Clear polylines
        for (Polyline polyline : polylines) polyline.remove();
        // The polygon is removed as well as the polylines, so switching between a trek plan and
        // other records leaves no stale shape.
        polylines.clear();
        // Clear track polygon
        if (trackPolygon != null) trackPolygon.remove();
        // Draw Track

        if (record.getType() == Record.RecordType.TREK_PLAN) {
            // A trek plan is drawn as one filled polygon from the first segment only; an empty
            // track or empty first segment draws nothing.
            if (track != null && track.size() > 0 && track.get(0).size() > 0) {
                TrackSegment trackSegment = track.get(0);
                PolygonOptions polygonOptions = new PolygonOptions()
                        .addAll(trackSegment.getLatLngs())
                        .strokeColor(getResources().getColor(R.color.colorPrimary))
                        .strokeWidth(DisplayUtils.dpToPx(getApplicationContext(), 3.0))
                        .fillColor(getResources().getColor(R.color.colorPrimaryDimmedLt));
                trackPolygon = map.addPolygon(polygonOptions);
            }
        } else {
            if (track != null) {
                // Starts at -1 and is incremented at the top of the loop, so the first segment is
                // index 0, matching pager position 0.
                int segmentIndex = -1;
                for (TrackSegment segment : track) {
                    segmentIndex += 1;

                    PolylineOptions polylineOptions = new PolylineOptions()
                            .width(DisplayUtils.dpToPx(getApplicationContext(), 2.0))
                            .color(getResources().getColor(R.color.colorPrimaryDimmed));

                    // Highlight selectedSegment
                    if (segmentIndex == selectedSegment) {
                        polylineOptions
                                .color(getResources().getColor(R.color.colorPrimary))
                                .width(DisplayUtils.dpToPx(getApplicationContext(), 5.0));
                    }

                    for (TrackPoint trackPoint : segment) {
                        polylineOptions.add(trackPoint.toLatLng());
                    }
                    // Each polyline is stored so the next redraw can remove it.
                    Polyline polyline = map.addPolyline(polylineOptions);
                    polylines.add(polyline);
                }
            }
        }
    }

    /**
     * Displays a marker at the given point of the given track segment
     *
     * @param trackSegmentIndex index of the segment in the track
     * @param trackPointIndex   index of the point in the segment
     */
    private void selectPoint(int trackSegmentIndex, int trackPointIndex) {
        // Any exception, such as an index outside the track, is printed and the selection is
        // dropped.
        try {
            // The marker is added at (0, 0) only to create it; its position is set a few lines
            // below.
            if (positionMarker == null) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_ico))
                        .position(new LatLng(0, 0));
                positionMarker = map.addMarker(markerOptions);
            }

            // Both indexes come from onMapClick's nearest-point search or from the chart
            // listener's scan of the track.
            TrackPoint trackPoint = track.get(trackSegmentIndex).get(trackPointIndex);

            // The title shows the point's altitude truncated to whole metres, formatted in the
            // current unit.
            positionMarker.setTitle(
                    ElevationFormatter.fromMeters((int) trackPoint.altitude).format(getApplicationContext()));
            positionMarker.setPosition(trackPoint.toLatLng());
            // Opens the info window so the altitude title is visible without tapping the marker.
            positionMarker.showInfoWindow();

            // Make marker visible
            GeoBounds mapBounds = new GeoBounds(
                    map.getProjection().getVisibleRegion().latLngBounds);
            // The camera moves only when the point lies outside the visible region, and newLatLng
            // recentres without changing the zoom.
            if (!mapBounds.containsPoint(trackPoint.toLatLng())) {
                map.moveCamera(CameraUpdateFactory.newLatLng(trackPoint.toLatLng()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------
    /*
     * GoogleMap Functions
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keep a reference to the map object
        map = googleMap;

        // Set initial MapType
        if (!MainActivity.applyMapStyle(this, googleMap, "RecordTrackPrevAct"))
            map.setMapType(3);

        // Setup GoogleMap listeners
        map.setOnMapClickListener(this);
        // The click listener drives the nearest-point selection in onMapClick; the polyline and
        // camera idle listeners are empty.
        map.setOnPolylineClickListener(this);
        map.setOnCameraIdleListener(this);

        // A record that loaded before the map was ready is drawn and focused now.
        if (record != null) {
            // Uses the pager's current page so the highlighted segment matches the chart on
            // screen.
            redrawOverlays(pager.getCurrentItem());
            GeoBounds bounds = record.getTrack().getBounds();
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.toLatLngBounds(),
                    DisplayUtils.dpToPx(getApplicationContext(), 20.0)));
        }
    }


    @Override
    public void onMapClick(LatLng latLng) {
        // Any exception along the way is printed and the click is ignored.
        try {
            // Search for the nearest point to mapClickLocation
            TrackPoint minTrackPoint = null;
            // Indexes stay -1 and minTrackPoint stays null if the track has no points, which skips
            // the whole selection below.
            int minTrackPointIndex = -1;
            int minTrackSegmentIndex = -1;
            // Starting at the largest double means the first point examined always becomes the
            // candidate.
            double minTrackPointDst = Double.MAX_VALUE; // distance between latLng and minTrackPoint

            int segmentIndex = -1;
            for (TrackSegment segment : track) {
                segmentIndex += 1;

                int trackPointIndex = -1;
                for (TrackPoint trackPoint : segment) {
                    trackPointIndex += 1;

                    // Calculate distance from latLng to trackPoint
                    double dst = DisplayUtils.GeoUtils.distance(latLng, trackPoint.toLatLng());

                    // If dst is the smallest update minTrackPoint
                    if (dst < minTrackPointDst) {
                        // The comparison is strict, so on equal distances the earliest point in
                        // track order is kept.
                        minTrackPointDst = dst;
                        minTrackPoint = trackPoint;

                        minTrackSegmentIndex = segmentIndex;
                        minTrackPointIndex = trackPointIndex;
                    }
                }
            }

            // If there is a minTrackPoint display it
            if (minTrackPoint != null) {
                // The map's width in metres is measured along the centre latitude, between its
                // west and east edges.
                LatLngBounds mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
                double mapLatitude = mapBounds.getCenter().latitude;
                double mapWidthMt = DisplayUtils.GeoUtils.distance(mapLatitude,
                        mapBounds.southwest.longitude,
                        mapLatitude,
                        mapBounds.northeast.longitude);
                // The fragment view's width in pixels, paired with the metre width to get pixels
                // per metre.
                double mapWidthPx = mapFragment.getView().getWidth();

                // distancePx is the click-to-point distance in pixels: metres times
                // the map's pixels per metre. For example, a 1080 px wide map spanning 2160 m
                // gives 0.5 px/m, so a point 40 m away is 20 px off.
                double distancePx = minTrackPointDst *
                        (mapWidthPx / mapWidthMt);

                // Check that the distance between latLng and minTrackPoint is less than X px
                if (distancePx / DisplayUtils.dpToPx(getApplicationContext(), 1.0) <= 25) {
                    // Dividing pixels by the pixels per dp gives the distance in dp, so the 25 dp
                    // limit is the same on every screen; for example, 40 px at 2 px per dp is 20
                    // dp and selects the point. Changing the page also fires onPageSelected, which
                    // redraws the map with that segment highlighted.
                    selectPoint(minTrackSegmentIndex, minTrackPointIndex);
                    pager.setCurrentItem(minTrackSegmentIndex);

                    // Find Entry in chart
                    LineChart chart = (LineChart) pagerAdapter.container.findViewWithTag(minTrackSegmentIndex);

                    // The entry that carries the selected point gives the x value to highlight.
                    LineDataSet dataSet = (LineDataSet) chart.getData().getDataSetByIndex(0);
                    // Entries carry their TrackPoint as data, so the match is by equality;
                    // highlightValue uses data set index 0, the altitude set added first to
                    // LineData.
                    for (Entry e : dataSet.getValues()) {
                        if (Objects.equals(e.getData(), minTrackPoint)) {
                            chart.highlightValue(e.getX(), 0);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are printed and otherwise ignored.
            e.printStackTrace();
        }
    }

    /**
     * Formats x-axis labels by reading the dialog's main axis on every call, so labels follow the
     * current setting: distance values are formatted as a distance, and time values are seconds
     * after the segment start.
     */
    private class TimeAxisFormatter extends ValueFormatter {
        private Calendar startTime;

        public TimeAxisFormatter(Calendar startTime) {
            // Copies the millisecond value into a new Calendar, so later changes to the caller's
            // Calendar cannot shift the labels.
            this.startTime = Calendar.getInstance();
            this.startTime.setTimeInMillis(startTime.getTimeInMillis());
        }

        @Override
        public String getFormattedValue(float value) {
            if (settingsDialog.selectedMainAxis() == TrackSegment.XAxis.DISTANCE) {
                // The axis value is truncated to an int before formatting.
                Distance dst = Distance.of((int) value);
                return dst.format(getApplicationContext(), 1);
            } else if (settingsDialog.selectedMainAxis() == TrackSegment.XAxis.TIME) {
                // "value" is the number of seconds since startTime
                Calendar tp_time = Calendar.getInstance();
                // Seconds become milliseconds added to the start; for example, value 90 gives
                // start plus 90,000 ms.
                tp_time.setTimeInMillis((long) (startTime.getTimeInMillis() + value * 1000.0f));

                String time_str = MainActivity.timeFormat.format(tp_time.getTime());

                // Values of a day or more get a day prefix; for example, 172,800 s gives days 2.0,
                // so the label reads "(2" plus the day abbreviation and ") " before the clock
                // time. Under 86,400 s there is no prefix.
                double days = value / (60.0 * 60 * 24);
                int days_int = (int) Math.floor(days);
                String daystr = days >= 1 ? "(" + days_int + getString(R.string.sbbr_day_d) + ") " : "";

                return daystr + time_str;
            } else {
                // Any other axis type gets an empty label.
                return "";
            }
        }
    }

    /**
     * Formats left-axis labels by the fixed chartMetric; metrics other than altitude, speed and
     * vertical speed fall back to the library's default formatting.
     */
    private ValueFormatter leftAxisFormatter = new ValueFormatter() {
        @Override
        public String getFormattedValue(float value) {
            // "value" represents the position of the label on the axis (x or y)
            if (chartMetric == TrackSegment.Metric.ALTITUDE) {
                // Format trackPoint elevation to current unit
                ElevationFormatter ef = ElevationFormatter.fromMeters(value);
                return ef.format(getApplicationContext());
            } else if (chartMetric == TrackSegment.Metric.SPEED || chartMetric == TrackSegment.Metric.VERTICAL_SPEED) {
                // Format trackPoint speed to current unit
                Speed speed = Speed.fromMps(value);
                return speed.format(getApplicationContext());
            } else {
                return super.getFormattedValue(value);
            }
        }
    };

    /**
     * Reads the dialog's right-axis metric on every call, so labels match whatever metric was used
     * when the page was built.
     */
    private ValueFormatter rightAxisFormatter = new ValueFormatter() {
        @Override
        public String getFormattedValue(float value) {
            TrackSegment.Metric rightAxisDataType = settingsDialog.selectedRightAxis();
            if (rightAxisDataType == TrackSegment.Metric.ALTITUDE) {
                // Format trackPoint elevation to current unit
                ElevationFormatter ef = ElevationFormatter.fromMeters(value);
                return ef.format(getApplicationContext());
            } else if (rightAxisDataType == TrackSegment.Metric.SPEED || rightAxisDataType == TrackSegment.Metric.VERTICAL_SPEED) {
                // Format trackPoint speed to current unit
                Speed speed = Speed.fromMps(value);
                return speed.format(getApplicationContext());
            } else {
                return super.getFormattedValue(value);
            }
        }
    };

    /**
     * Only page selection matters here; scroll progress and state are ignored.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The settings dialog is created before any spinner listener is attached and before any
        // adapter exists, because the adapter and formatters read its spinners.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_track_preview);

        settingsDialog = new SettingsDialog(this);

        // Initialize the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Initialize the ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Container of the chart pager, hidden for plans and toggled from the menu.
        graphsContainer = findViewById(R.id.segmentGraphsPagerCont);

        // Initialize the ChartView
        pager = findViewById(R.id.segmentGraphsPager);
        // Page changes call onPageSelected, which redraws the overlays with that page's segment
        // highlighted.
        pager.addOnPageChangeListener(this);

        // The OK button has no action of its own; pressing it only closes the dialog.
        settingsDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        // A new main axis changes every chart's x values, so a new adapter rebuilds all pages.
        settingsDialog.mainAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                pagerAdapter = new SegmentPagerAdapter();
                pager.setAdapter(pagerAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // A new right-axis metric also rebuilds all pages, with the new data set and a new axis
        // maximum.
        settingsDialog.rightAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                pagerAdapter = new SegmentPagerAdapter();
                pager.setAdapter(pagerAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Without the extra there is nothing to load, so the user is told and the activity ends.
        if (!getIntent().hasExtra("recordId")) {
            // Return error
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_input_data),
                    Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Load the record
            recordId = getIntent().getIntExtra("recordId", 0);
            // The request's Future is kept in loadTask so onDestroy can cancel it.
            loadTask = executor.submit(new GetRecordRequest(getApplicationContext(),
                    recordId, null, new BaseRequest.Callback<Record>() {
                @Override
                public Context getErrorContext(Response response) {
                    // Show toast and return error
                    Toast.makeText(getApplicationContext(), response.message, Toast.LENGTH_SHORT).show();
                    // A failed load shows the response message and closes the activity; the
                    // callback returns no context.
                    finish();
                    return null;
                }

                @Override
                public void onResult(Record result, Response response) {
                    // Only a record whose track exists and has at least one point is shown;
                    // otherwise the user is told and the activity ends.
                    if (result.getTrack() != null && result.getTrack().getPointCount() != 0) {
                        showRecord(result);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.No_track_data),
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }));
        }

        // -------- MAP
        // Request the map
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady, which may run before or after the record is
        // shown.
        if (mapFragment != null) mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Before the record loads the menu stays empty; showRecord's invalidateOptionsMenu calls
        // this again.
        if (record == null) {
            return true;
        }
        if (record.getType() == Record.RecordType.ASCENT_PLAN || record.getType() == Record.RecordType.TREK_PLAN) {
            return true;
        }

        // Add a menu item to show the graphs
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.Graphs);
        // The item just added is the last one in the menu.
        MenuItem menuItem = menu.getItem(menu.size() - 1);
        int dimensionInDp = 20;
        // The icon is scaled to an area of the 20 dp size squared; for example, at 2 px per dp
        // that is 40 px, an area of 1,600 px, then tinted white.
        int dimensionInPx = (int) DisplayUtils.dpToPx(getApplicationContext(), dimensionInDp);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.graph_ico);
        // Scale the icon in order to have the right size
        icon = BitmapUtils.scaleToArea(icon, dimensionInPx * dimensionInPx);
        Drawable drawable = new BitmapDrawable(getResources(), icon);
        DrawableCompat.setTint(drawable, Color.WHITE);
        menuItem.setIcon(drawable);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Add a menu item to show the settings
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.Settings);
        // Same 20 dp scaling and white tint as the graph icon, for the settings item.
        MenuItem mi = menu.getItem(menu.size() - 1);
        int dimDp = 20;
        int dimPx = (int) DisplayUtils.dpToPx(getApplicationContext(), dimDp);
        Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.settings_ico);
        // Scale the icon in order to have the right size
        img = BitmapUtils.scaleToArea(img, dimPx * dimPx);
        Drawable dr = new BitmapDrawable(getResources(), img);
        DrawableCompat.setTint(dr, Color.WHITE);
        mi.setIcon(dr);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing true interrupts the request if it is still running.
        if (loadTask != null)
            loadTask.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // If home button was pressed exit the activity
            onBackPressed();
            return true;
        } else {
            int id = item.getItemId();
            // Id 0 only flips the chart container's visibility; the pages themselves are kept.
            if (id == 0) {
                // -------- SHOW/HIDE GRAPH
                if (graphsContainer.getVisibility() == View.VISIBLE) {
                    // Hide!
                    graphsContainer.setVisibility(View.GONE);
                } else {
                    // Show!
                    graphsContainer.setVisibility(View.VISIBLE);
                }
            } else if (id == 1) {
                // -------- SHOW CHART SETTINGS
                settingsDialog.show();
            }
            // Every item, including unknown ids, is reported as handled.
            return true;
        }
    }
    // ------------------

    @Override
    public void onPageSelected(int segmentIndex) {
        // Swiping or a setCurrentItem call highlights the chosen segment on the map.
        redrawOverlays(segmentIndex);
    }

    /**
     * Registered as the polyline click listener but takes no action.
     */
    @Override
    public void onPolylineClick(Polyline polyline) {

    }

    /**
     * Builds one page per track segment; each page is an inflated chart layout whose chart is
     * tagged with its segment index.
     */
    private class SegmentPagerAdapter extends PagerAdapter {

        /**
         * Set on every instantiateItem call and read by onMapClick to find a chart through its
         * tag.
         */
        public ViewGroup container;

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page root, which is the object instantiateItem returned.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // One page per segment in the track.
            return track.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem() is the page's root view itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The container is kept so the map click handler can reach a segment's chart through
            // the chart's tag, which is the segment index.
            this.container = container;
            // Read once here, so the page keeps this metric until the next rebuild.
            TrackSegment.Metric rightAxisDataType = settingsDialog.selectedRightAxis();
            TrackSegment trackSegment = track.get(position);
            // Both default to now; a segment with points uses its first and last points' times
            // instead, and an empty one shows a range from now to now.
            Calendar startTime = Calendar.getInstance();
            Calendar endTime = Calendar.getInstance();
            if (trackSegment.size() > 0) {
                startTime = trackSegment.get(0).toCalendar();
                endTime = trackSegment.get(trackSegment.size() - 1).toCalendar();
            }
            // Both data sets share the selected main axis for x; the left one is always altitude,
            // the right one is the chosen metric.
            ArrayList<Entry> leftDataPoints = trackSegment.getChartEntries(settingsDialog.selectedMainAxis(), TrackSegment.Metric.ALTITUDE);
            ArrayList<Entry> rightDataPoints = trackSegment.getChartEntries(settingsDialog.selectedMainAxis(), rightAxisDataType);

            // With no right entries both keep their start values, delta below comes out negative,
            // and no axis maximum is set.
            float ymax = -Float.MAX_VALUE;
            float ymin = Float.MAX_VALUE;
            for (BaseEntry e : rightDataPoints) {
                if (e.getY() > ymax) {
                    ymax = e.getY();
                }
                if (e.getY() < ymin) {
                    ymin = e.getY();
                }
            }

            // Create segment's binding
            TrackPreviewSegmentBinding binding = TrackPreviewSegmentBinding.inflate(getLayoutInflater());

            // Initialize data
            binding.lineChart.setTag(position);
            // Titles count from 1, so position 0 reads as segment 1.
            binding.title.setText(getString(R.string.Segment) + " " + (position + 1));
            // Describes the segment's time span from its first to its last point.
            binding.description.setText(DisplayUtils.DurationFormatter.formatRange(startTime, endTime, MainActivity.dateFormat, MainActivity.dayMonthFormat));
            // Tapping a chart entry finds its TrackPoint's segment and point index by scanning the
            // whole track for an equal point, then shows it on the map with selectPoint.
            binding.lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry entry, Highlight highlight) {
                    // Entries without a TrackPoint as data select nothing.
                    if (entry.getData() instanceof TrackPoint) {
                        // Highlight a point on the map
                        TrackPoint trackPoint = (TrackPoint) entry.getData();

                        // If no point matches, segmentIndex ends equal to the segment count and
                        // selectPoint's lookup fails inside its own try block.
                        int segmentIndex = 0;
                        int pointIndex = 0;
                        boolean found = false;
                        for (TrackSegment trackSegment : track) {
                            pointIndex = 0;
                            for (TrackPoint point : trackSegment) {
                                if (Objects.equals(point, trackPoint)) {
                                    found = true;
                                    break;
                                }
                                pointIndex += 1;
                            }
                            if (found) {
                                break;
                            }
                            segmentIndex += 1;
                        }
                        selectPoint(segmentIndex, pointIndex);
                    }
                }

                @Override
                public void onNothingSelected() {
                }
            });

            // Label and colour come from chartMetric, while the entries themselves are altitude.
            LineDataSet leftAxisDataSet = new LineDataSet(leftDataPoints, chartMetric.getLabel(getApplicationContext()));
            leftAxisDataSet.setAxisDependency(YAxis.AxisDependency.LEFT); // plotted against the left axis
            int colorDataLeft = chartMetric.getColor(getApplicationContext());
            leftAxisDataSet.setColor(colorDataLeft);
            leftAxisDataSet.setDrawValues(false);
            leftAxisDataSet.setDrawCircles(false);
            leftAxisDataSet.setDrawFilled(true);
            // The fill uses the line colour at alpha 120 out of 255, so the filled area stays
            // partly transparent.
            leftAxisDataSet.setFillColor(ColorUtils.withAlpha(colorDataLeft, 120));
            leftAxisDataSet.setHighLightColor(colorDataLeft);
            leftAxisDataSet.setHighlightLineWidth(0.5f);

            // The right data set takes its label and colour from the metric chosen in the settings
            // dialog.
            LineDataSet rightAxisDataSet = new LineDataSet(rightDataPoints, rightAxisDataType.getLabel(getApplicationContext()));
            rightAxisDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT); // plotted against the right axis
            int colorDataRight = rightAxisDataType.getColor(getApplicationContext());
            rightAxisDataSet.setColor(colorDataRight);
            rightAxisDataSet.setDrawValues(false);
            rightAxisDataSet.setDrawCircles(false);
            rightAxisDataSet.setDrawFilled(true);
            rightAxisDataSet.setFillColor(ColorUtils.withAlpha(colorDataRight, 120));
            rightAxisDataSet.setHighLightColor(colorDataRight);
            rightAxisDataSet.setHighlightLineWidth(0.5f);

            // The left set comes first, at index 0, which onMapClick relies on when it highlights
            // an entry.
            LineData lineData = new LineData(leftAxisDataSet, rightAxisDataSet);

            // Each page gets its own formatter anchored at its segment's start time.
            binding.lineChart.getXAxis().setValueFormatter(new TimeAxisFormatter(startTime));

            binding.lineChart.getAxisLeft().setValueFormatter(leftAxisFormatter);
            binding.lineChart.getAxisRight().setValueFormatter(rightAxisFormatter);
            // Only the left axis draws grid lines, so the two scales don't overlap visually.
            binding.lineChart.getAxisRight().setDrawGridLines(false);
            float delta = ymax - ymin;
            // The right axis maximum is three times the data range above its minimum, so the
            // right-hand curve fills only the lower third of the chart. For example, with ymin 2
            // and ymax 8, delta is 6 and the axis top is 2 + 18 = 20.
            // Without a range the axis keeps its automatic maximum.
            if (delta > 0) {
                binding.lineChart.getAxisRight().setAxisMaximum(ymin + delta * 3.0f);
            }

            // The description is hidden and x labels are placed below the chart before the data is
            // set and drawn.
            binding.lineChart.getDescription().setEnabled(false);
            binding.lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            binding.lineChart.setData(lineData);
            binding.lineChart.invalidate(); // refresh

            // The page must be added to the container here; destroyItem removes the same root
            // view.
            container.addView(binding.getRoot());

            // Returning the root view lets isViewFromObject match a page by identity.
            return binding.getRoot();
        }
    }

    /**
     * Holds the two axis spinners; each spinner's items are built from an option list in the same
     * order, so a selected position indexes straight into that list.
     */
    public static class SettingsDialog extends AlertDialog {
        private Spinner mainAxisSpinner, rightAxisSpinner;
        /**
         * Every main-axis type, in enum order.
         */
        private ArrayList<TrackSegment.XAxis> mainAxisOptions = new ArrayList<>(Arrays.asList(TrackSegment.XAxis.values()));
        /**
         * Every metric except ALTITUDE, which populateSpinners removes because the left axis
         * already shows it.
         */
        private ArrayList<TrackSegment.Metric> rightAxisOptions = new ArrayList<>(Arrays.asList(TrackSegment.Metric.values()));

        public SettingsDialog(Context context) {
            super(context);
            populateSpinners();
        }

        private void populateSpinners() {
            // Removed before the labels are built, so spinner positions line up with the list
            // entries.
            rightAxisOptions.remove(TrackSegment.Metric.ALTITUDE);
            LayoutInflater inf = LayoutInflater.from(getContext());
            // The temporary FrameLayout only supplies layout parameters; the view is not attached
            // to it.
            View v = inf.inflate(R.layout.record_track_preview_settings_dialog, new FrameLayout(getContext()), false);
            super.setView(v);

            mainAxisSpinner = v.findViewById(R.id.mainAxis);
            rightAxisSpinner = v.findViewById(R.id.rightAxis);

            List<String> xAxisOptionsStr = new ArrayList<>();
            for (TrackSegment.XAxis xa : mainAxisOptions) {
                xAxisOptionsStr.add(xa.getLabel(getContext()));
            }

            List<String> rightAxisOptionsStr = new ArrayList<>();
            for (TrackSegment.Metric xa : rightAxisOptions) {
                rightAxisOptionsStr.add(xa.getLabel(getContext()));
            }

            mainAxisSpinner.setAdapter(new ArrayAdapter<>(getContext(), R.layout.spinner_item, xAxisOptionsStr));
            rightAxisSpinner.setAdapter(new ArrayAdapter<>(getContext(), R.layout.spinner_item, rightAxisOptionsStr));
        }

        public TrackSegment.XAxis selectedMainAxis() {
            // Maps the spinner's selected position back to its axis type in mainAxisOptions.
            return mainAxisOptions.get(mainAxisSpinner.getSelectedItemPosition());
        }

        public TrackSegment.Metric selectedRightAxis() {
            // Maps the spinner's selected position back to its metric in rightAxisOptions.
            return rightAxisOptions.get(rightAxisSpinner.getSelectedItemPosition());
        }
    }
}
