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
import app.location.ColorUtils;
import app.model.GeoBounds;

import c.b.a.a.e.f;

import com.github.mikephil.charting.charts.LineChart;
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
import eu.branevex.peakfinder.request.GetItemWithDefaultsRequest;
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
        GoogleMap.b_2,
        ViewPager.OnPageChangeListener,
        GoogleMap.f,
        GoogleMap.OnPolylineClickListener {

    public static Intent createIntent(Context context, int recordId) {
        Intent intent = new Intent(context, RecordTrackPreviewActivity.class);
        intent.putExtra("recordId", recordId);
        return intent;
    }

    private Record record;
    private Track2 track;
    private int recordId = 0;
    private SupportMapFragment mapFragment;
    /**
     * Only ALTITUDE is ever assigned in this class, so the left axis always shows altitude.
     */
    private TrackSegment.Metric chartMetric = TrackSegment.Metric.ALTITUDE;
    private RatioFrameLayout graphsContainer;
    private ViewPager pager;
    private SegmentPagerAdapter pagerAdapter;
    private SettingsDialog settingsDialog;
    private Future<?> loadTask;

    private GoogleMap map = null;
    private Marker positionMarker = null;
    private ArrayList<Marker> markers = new ArrayList<>();
    private ArrayList<Polyline> polylines = new ArrayList<>();
    private Polygon trackLine = null;

    /**
     * Shows a Record on this activity
     *
     * @param record A new Record to be displayed on this activity's views
     */
    private void showRecord(Record record) {
        this.record = record;
        this.track = record.getTrack();

        // The menu stays empty while record is null. Rebuilding it now adds the graph and settings
        // items for loaded non-plan records.
        invalidateOptionsMenu();

        // Plans are drawn without a chart, so the chart container is hidden for them.
        if (record.getType() == Record.RecordType.ASCENT_PLAN || record.getType() == Record.RecordType.TREK_PLAN) {
            // If record is an ascent plan hide the chart
            graphsContainer.setVisibility(View.GONE);
        } else {
            // If it isn't an ascent plan show the chart
            graphsContainer.setVisibility(View.VISIBLE);
        }

        // Set the title
        setTitle(record.getType().getDisplayName(getApplicationContext()));

        // Set the PagerAdapter
        pagerAdapter = new SegmentPagerAdapter();
        pager.setAdapter(pagerAdapter);

        // Check if this is a Trek plan
        if (record.getType() == Record.RecordType.TREK_PLAN) {
            graphsContainer.setVisibility(View.GONE);
        }

        // -------- DRAW OVERLAYS
        redrawOverlays(0);

        // Focus camera to Track Bounds
        if (map != null) {
            GeoBounds bounds = record.getTrack().getBounds();
            map.k(CameraUpdateFactory.c(bounds.toLatLngBounds(),
                    DisplayUtils.dpToPx(getApplicationContext(), 20.0)));
        }
    }

    @Override
    public void Q() {

    }

    /**
     * Draws the overlays (e.g. track lines, peaks, etc.) on the map
     *
     * @param selectedSegment If >= 0, the corresponding segment will be highlighted
     */
    public void redrawOverlays(int selectedSegment) {
        // Nothing is drawn until both the map and a record are present. Callers may run before
        // either one.
        if (map == null) return;

        // -------- DRAW OVERLAYS
        // Clear Markers
        for (Marker m : markers) m.d();
        markers.clear();
        // Draw Peaks
        for (PeakDate pd : record.getPeakDates()) {
            if (pd.getPeak() == null) continue;

            MarkerIcon mi = new MarkerIcon(55.0, pd.getPeak().label, pd.getDate() != null);
            Bitmap markerIcon = mi.getBitmap(getApplicationContext());
            float iconAnchor = mi.getAnchorX();

            LatLng markerLatLng = new LatLng(pd.getPeak().latitude, pd.getPeak().longitude);
            MarkerOptions markerOptions = new MarkerOptions()
                    .p0(markerLatLng)
                    .j0(BitmapDescriptorFactory.a(markerIcon))
                    .V(iconAnchor, 1.0f);
            Marker marker = map.b(markerOptions);
            markers.add(marker);
        }
        // Clear polylines
        for (Polyline polyline : polylines) polyline.b();
        polylines.clear();
        // Clear Track line
        if (trackLine != null) trackLine.b();
        // Draw Track

        if (record.getType() == Record.RecordType.TREK_PLAN) {
            // Trek plans draw only the first segment, as a filled polygon. This needs at least one
            // segment with at least one point.
            if (track != null && track.size() > 0 && track.get(0).size() > 0) {
                TrackSegment trackSegment = track.get(0);
                PolygonOptions polygonOptions = new PolygonOptions()
                        .V(trackSegment.getLatLngs())
                        .k0(getResources().getColor(R.color.colorPrimary))
                        .l0(DisplayUtils.dpToPx(getApplicationContext(), 3.0))
                        .Y(getResources().getColor(R.color.colorPrimaryDimmedLt));
                trackLine = map.c(polygonOptions);
            }
        } else {
            if (track != null) {
                // Starts at -1 so the first increment yields 0, matching the selectedSegment and
                // pager indices.
                int segmentIndex = -1;
                for (TrackSegment segment : track) {
                    segmentIndex += 1;

                    PolylineOptions polylineOptions = new PolylineOptions()
                            .n0(DisplayUtils.dpToPx(getApplicationContext(), 2.0))
                            .Y(getResources().getColor(R.color.colorPrimaryDimmed));

                    // Highlight selectedSegment
                    if (segmentIndex == selectedSegment) {
                        polylineOptions
                                .Y(getResources().getColor(R.color.colorPrimary))
                                .n0(DisplayUtils.dpToPx(getApplicationContext(), 5.0));
                    }

                    // Points are added in segment order, so the polyline follows the recorded
                    // path.
                    for (TrackPoint trackPoint : segment) {
                        polylineOptions.V(trackPoint.toLatLng());
                    }
                    Polyline polyline = map.d(polylineOptions);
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
        try {
            // The position marker is created once and reused. The placeholder position is replaced
            // below before it is shown.
            if (positionMarker == null) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .j0(BitmapDescriptorFactory.b(R.drawable.map_marker_ico))
                        .p0(new LatLng(0, 0));
                positionMarker = map.b(markerOptions);
            }

            // An out-of-range segment or point index throws here and is handled by the catch
            // below.
            TrackPoint trackPoint = track.get(trackSegmentIndex).get(trackPointIndex);

            positionMarker.k(
                    ElevationFormatter.of((int) trackPoint.altitude).format(getApplicationContext()));
            positionMarker.h(trackPoint.toLatLng());
            positionMarker.m();

            // Make marker visible
            GeoBounds mapBounds = new GeoBounds(
                    map.i().a().r);
            // The camera moves only when the point lies outside the visible bounds.
            if (!mapBounds.containsPoint(trackPoint.toLatLng())) {
                map.k(CameraUpdateFactory.b(trackPoint.toLatLng()));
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
    public void b(GoogleMap googleMap) {
        // Keep a reference to the map object
        map = googleMap;

        // Set initial MapType
        if (!MainActivity.applySavedMapType(this, googleMap, "RecordTrackPrevAct"))
            map.n(3);

        // Setup GoogleMap listeners
        map.s(this);
        map.y(this);
        map.o(this);
    }


    @Override
    public void d(LatLng latLng) {
        try {
            // Search for the nearest point to mapClickLocation
            TrackPoint minTrackPoint = null;
            int minTrackPointIndex = -1;
            int minTrackSegmentIndex = -1;
            // Starting at Double.MAX_VALUE lets the first point always win. With no points at all,
            // minTrackPoint stays null.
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
                        minTrackPointDst = dst;
                        minTrackPoint = trackPoint;

                        minTrackSegmentIndex = segmentIndex;
                        minTrackPointIndex = trackPointIndex;
                    }
                }
            }

            // If there is a minTrackPoint display it
            if (minTrackPoint != null) {
                LatLngBounds mapBounds = map.i().a().r;
                double mapLatitude = mapBounds.V().n;
                double mapWidthMt = DisplayUtils.GeoUtils.coordinateDistance(mapLatitude,
                        mapBounds.n.o,
                        mapLatitude,
                        mapBounds.o.o);
                double mapWidthPx = mapFragment.l0().getWidth();

                // Despite its name, px2mt is the click-to-point distance in pixels: metres times
                // the map's pixels per metre. For example, a 1080 px wide map spanning 2160 m
                // gives 0.5 px/m, so a point 40 m away is 20 px off.
                double px2mt = minTrackPointDst *
                        (mapWidthPx / mapWidthMt);

                // Check that the distance between latLng and minTrackPoint is less than X px
                if (px2mt / DisplayUtils.dpToPx(getApplicationContext(), 1.0) <= 25) {
                    selectPoint(minTrackSegmentIndex, minTrackPointIndex);
                    // Shows the page of the segment that holds the selected point.
                    pager.setCurrentItem(minTrackSegmentIndex);

                    // Find Entry in chart
                    LineChart chart = (LineChart) pagerAdapter.container.getChildAt(minTrackSegmentIndex).findViewById(R.id.lineChart);

                    long firstPointTime = track.get(0).get(0).toCalendar().getTimeInMillis();
                    // The x value is whole seconds since the first point of the first segment. For
                    // example, a point at 10:05:30 with the track starting at 10:00:00 gives 330.
                    long t_sec = (int) ((minTrackPoint.toCalendar().getTimeInMillis() - firstPointTime) / 1000.0);

                    chart.n((int) t_sec, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class TimeAxisFormatter extends f {
        private Calendar startTime;

        public TimeAxisFormatter(Calendar startTime) {
            // Copies the start instant into a fresh Calendar, so later changes to the caller's
            // Calendar do not shift the labels.
            this.startTime = Calendar.getInstance();
            this.startTime.setTimeInMillis(startTime.getTimeInMillis());
        }

        @Override
        public String d(float value) {
            // The selection is read each time a label is formatted, so labels follow the current
            // dialog choice.
            if (settingsDialog.selectedMainAxis() == TrackSegment.XAxis.DISTANCE) {
                Distance dst = Distance.of((int) value);
                return dst.format(getApplicationContext(), 1);
            } else if (settingsDialog.selectedMainAxis() == TrackSegment.XAxis.TIME) {
                // "value" is the number of seconds since startTime
                Calendar tp_time = Calendar.getInstance();
                // The value is in seconds, so it is scaled to milliseconds before being added to
                // the start time.
                tp_time.setTimeInMillis((long) (startTime.getTimeInMillis() + value * 1000.0f));

                String time_str = MainActivity.timeFormat.format(tp_time.getTime());

                // Whole days since the start are prefixed once at least one has passed. For
                // example, 90000 s is 1.04 days, so the label gets a "1" day prefix. Values under
                // 86400 s get no prefix.
                double days = value / (60.0 * 60 * 24);
                int days_int = (int) Math.floor(days);
                String daystr = days >= 1 ? "(" + days_int + getString(R.string.sbbr_day_d) + ") " : "";

                return daystr + time_str;
            } else {
                return "";
            }
        }
    }

    private f leftAxisFormatter = new f() {
        @Override
        public String d(float value) {
            // "value" represents the position of the label on the axis (x or y)
            if (chartMetric == TrackSegment.Metric.ALTITUDE) {
                // Format trackPoint elevation to current unit
                ElevationFormatter ef = ElevationFormatter.of(value);
                return ef.format(getApplicationContext());
            } else if (chartMetric == TrackSegment.Metric.SPEED || chartMetric == TrackSegment.Metric.VERTICAL_SPEED) {
                // Format trackPoint speed to current unit
                Speed speed = Speed.of(value);
                return speed.format(getApplicationContext());
            } else {
                return super.d(value);
            }
        }
    };

    private f rightAxisFormatter = new f() {
        @Override
        public String d(float value) {
            TrackSegment.Metric rightAxisDataType = settingsDialog.selectedRightAxis();
            if (rightAxisDataType == TrackSegment.Metric.ALTITUDE) {
                // Format trackPoint elevation to current unit
                ElevationFormatter ef = ElevationFormatter.of(value);
                return ef.format(getApplicationContext());
            } else if (rightAxisDataType == TrackSegment.Metric.SPEED || rightAxisDataType == TrackSegment.Metric.VERTICAL_SPEED) {
                // Format trackPoint speed to current unit
                Speed speed = Speed.of(value);
                return speed.format(getApplicationContext());
            } else {
                return super.d(value);
            }
        }
    };

    @Override
    public void i(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void n(int state) {
    }

    @Override
    public boolean n0() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_track_preview);

        // The dialog must exist before any pager adapter is built, because the adapter reads the
        // axis selections from it.
        settingsDialog = new SettingsDialog(this);

        // Initialize the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        p0(toolbar);

        // Initialize the ActionBar
        if (i0() != null) {
            i0().s(true);
            i0().t(true);
        }

        graphsContainer = findViewById(R.id.segmentGraphsPagerCont);

        // Initialize the ChartView
        pager = findViewById(R.id.segmentGraphsPager);
        pager.b(this);

        // OK only closes the dialog. Axis changes already take effect through the spinner
        // listeners below.
        settingsDialog.j(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        // A new adapter rebuilds every segment chart with the newly chosen axis.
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

        // Without a record id there is nothing to show, so the activity closes.
        if (!getIntent().hasExtra("recordId")) {
            // Return error
            Toast.makeText(getApplicationContext(), getString(R.string.Missing_input_data),
                    Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Load the record
            recordId = getIntent().getIntExtra("recordId", 0);
            // The handle is kept so onDestroy can cancel a load that is still running.
            loadTask = TaskRunner.execute(new GetItemWithDefaultsRequest(getApplicationContext(),
                    recordId, null, new BaseRequest.Callback<Record>() {
                @Override
                public Context getErrorContext(Response response) {
                    // Show toast and return error
                    Toast.makeText(getApplicationContext(), response.message, Toast.LENGTH_SHORT).show();
                    finish();
                    // The activity is already finishing, so no error context is returned.
                    return null;
                }

                @Override
                public void onResult(Record result, Response response) {
                    // Only records that have a track with at least one point are shown. Anything
                    // else closes the activity with a message.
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
        mapFragment = (SupportMapFragment) Z().h0(R.id.map);
        if (mapFragment != null) mapFragment.i2(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are offered until the record is loaded. Plans get none because their chart is
        // hidden.
        if (record == null) {
            return true;
        }
        if (record.getType() == Record.RecordType.ASCENT_PLAN || record.getType() == Record.RecordType.TREK_PLAN) {
            return true;
        }

        // Add a menu item to show the graphs
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.Graphs);
        MenuItem menuItem = menu.getItem(menu.size() - 1);
        int dimensionInDp = 20;
        int dimensionInPx = (int) DisplayUtils.dpToPx(getApplicationContext(), dimensionInDp);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.graph_ico);
        // Scale the icon in order to have the right size
        icon = BitmapUtils.scale(icon, dimensionInPx * dimensionInPx);
        Drawable drawable = new BitmapDrawable(getResources(), icon);
        DrawableCompat.n(drawable, Color.WHITE);
        menuItem.setIcon(drawable);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Add a menu item to show the settings
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.Settings);
        MenuItem mi = menu.getItem(menu.size() - 1);
        int dimDp = 20;
        int dimPx = (int) DisplayUtils.dpToPx(getApplicationContext(), dimDp);
        Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.settings_ico);
        // Scale the icon in order to have the right size
        img = BitmapUtils.scale(img, dimPx * dimPx);
        Drawable dr = new BitmapDrawable(getResources(), img);
        DrawableCompat.n(dr, Color.WHITE);
        mi.setIcon(dr);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending record load when the activity goes away. Interruption is allowed.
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
            return true;
        }
    }
    // ------------------

    @Override
    public void t(int segmentIndex) {
        redrawOverlays(segmentIndex);
    }

    @Override
    public void v(Polyline polyline) {

    }

    private class SegmentPagerAdapter extends PagerAdapter {

        public ViewGroup container;

        @Override
        public void a(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int d() {
            // One page per track segment.
            return track.size();
        }

        @Override
        public boolean h(View view, Object object) {
            // The page object returned by g() is the page's root view itself.
            return view == object;
        }

        @Override
        public Object g(ViewGroup container, int position) {
            // The container is kept so the map click handler can reach a segment's chart through
            // getChildAt(segmentIndex).
            this.container = container;
            TrackSegment.Metric rightAxisDataType = settingsDialog.selectedRightAxis();
            TrackSegment trackSegment = track.get(position);
            // For an empty segment, both times fall back to the current time.
            Calendar startTime = Calendar.getInstance();
            Calendar endTime = Calendar.getInstance();
            if (trackSegment.size() > 0) {
                startTime = trackSegment.get(0).toCalendar();
                endTime = trackSegment.get(trackSegment.size() - 1).toCalendar();
            }
            // The left data is always altitude. The right data uses the metric chosen in the
            // dialog, and both use the chosen x axis.
            ArrayList<c.b.a.a.d.j> leftDataPoints = trackSegment.getChartEntries(settingsDialog.selectedMainAxis(), TrackSegment.Metric.ALTITUDE);
            ArrayList<c.b.a.a.d.j> rightDataPoints = trackSegment.getChartEntries(settingsDialog.selectedMainAxis(), rightAxisDataType);

            // The range of the right-hand data, used to scale the right axis further down.
            float ymax = -Float.MAX_VALUE;
            float ymin = Float.MAX_VALUE;
            for (c.b.a.a.d.g e : rightDataPoints) {
                if (e.c() > ymax) {
                    ymax = e.c();
                }
                if (e.c() < ymin) {
                    ymin = e.c();
                }
            }

            // Create segment's binding
            TrackPreviewSegmentBinding binding = TrackPreviewSegmentBinding.inflate(getLayoutInflater());

            // Initialize data
            binding.title.setText(getString(R.string.Segment) + " " + (position + 1));
            binding.description.setText(DisplayUtils.DurationFormatter.formatRange(startTime, endTime, MainActivity.dateFormat, MainActivity.dayMonthFormat));
            binding.lineChart.setOnChartValueSelectedListener(new c.b.a.a.h.d_2() {
                @Override
                public void a(c.b.a.a.d.j entry, c.b.a.a.f.c_2 highlight) {
                    if (entry.a() instanceof TrackPoint) {
                        // Highlight a point on the map
                        TrackPoint trackPoint = (TrackPoint) entry.a();

                        int segmentIndex = 0;
                        int pointIndex = 0;
                        boolean found = false;
                        for (TrackSegment trackSegment : track) {
                            pointIndex = 0;
                            for (TrackPoint point : trackSegment) {
                                // Points are matched by equality across the whole track, and the
                                // first match wins. If nothing matches, segmentIndex ends at
                                // track.size(), and the lookup in selectPoint fails into its
                                // catch.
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
                public void b() {
                }
            });

            c.b.a.a.d.l leftAxisDataSet = new c.b.a.a.d.l(leftDataPoints, chartMetric.getLabel(getApplicationContext()));
            leftAxisDataSet.n0(c.b.a.a.c.i.a_2.LEFT); // plotted against the left axis
            int colorDataLeft = chartMetric.getColor(getApplicationContext());
            leftAxisDataSet.o0(colorDataLeft);
            leftAxisDataSet.q0(false);
            leftAxisDataSet.E0(false);
            leftAxisDataSet.z0(true);
            leftAxisDataSet.B0(ColorUtils.withAlpha(colorDataLeft, 120));
            leftAxisDataSet.x0(colorDataLeft);
            leftAxisDataSet.y0(0.5f);

            c.b.a.a.d.l rightAxisDataSet = new c.b.a.a.d.l(rightDataPoints, rightAxisDataType.getLabel(getApplicationContext()));
            rightAxisDataSet.n0(c.b.a.a.c.i.a_2.RIGHT); // plotted against the right axis
            int colorDataRight = rightAxisDataType.getColor(getApplicationContext());
            rightAxisDataSet.o0(colorDataRight);
            rightAxisDataSet.q0(false);
            rightAxisDataSet.E0(false);
            rightAxisDataSet.z0(true);
            rightAxisDataSet.B0(ColorUtils.withAlpha(colorDataRight, 120));
            rightAxisDataSet.x0(colorDataRight);
            rightAxisDataSet.y0(0.5f);

            c.b.a.a.d.k lineData = new c.b.a.a.d.k(leftAxisDataSet, rightAxisDataSet);

            binding.lineChart.getXAxis().J(new TimeAxisFormatter(startTime));

            binding.lineChart.getAxisLeft().J(leftAxisFormatter);
            binding.lineChart.getAxisRight().J(rightAxisFormatter);
            binding.lineChart.getAxisRight().F(false);
            float delta = ymax - ymin;
            // The right axis maximum is three times the data range above its minimum, so the
            // right-hand curve fills only the lower third of the chart. For example, with ymin 2
            // and ymax 8, delta is 6 and the axis top is 2 + 18 = 20.
            binding.lineChart.getAxisRight().C(ymin + delta * 3.0f);

            binding.lineChart.getDescription().g(false);
            binding.lineChart.getXAxis().N(c.b.a.a.c.h.a_2.BOTTOM);
            binding.lineChart.setData(lineData);
            binding.lineChart.invalidate(); // refresh

            // The view is added to the container before it is returned as the page object.
            container.addView(binding.getRoot());

            return binding.getRoot();
        }
    }

    public static class SettingsDialog extends AlertDialog {
        private Spinner mainAxisSpinner, rightAxisSpinner;
        /**
         * Each option list is index-aligned with its spinner's labels.
         */
        private ArrayList<TrackSegment.XAxis> mainAxisOptions = new ArrayList<>(Arrays.asList(TrackSegment.XAxis.values()));
        private ArrayList<TrackSegment.Metric> rightAxisOptions = new ArrayList<>(Arrays.asList(TrackSegment.Metric.values()));

        public SettingsDialog(Context context) {
            super(context);
            populateSpinners();
        }

        private void populateSpinners() {
            // The left axis always plots altitude, so it is taken out of the right-axis choices.
            // This must happen before the spinner labels are built, because selectedRightAxis()
            // maps spinner positions back into this same list.
            rightAxisOptions.remove(TrackSegment.Metric.ALTITUDE);
            LayoutInflater inf = LayoutInflater.from(getContext());
            View v = inf.inflate(R.layout.record_track_preview_settings_dialog, new FrameLayout(getContext()), false);
            super.l(v);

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
            // The spinner position is used directly as an index, so the options list and the
            // spinner labels must keep the same order and length.
            return mainAxisOptions.get(mainAxisSpinner.getSelectedItemPosition());
        }

        public TrackSegment.Metric selectedRightAxis() {
            return rightAxisOptions.get(rightAxisSpinner.getSelectedItemPosition());
        }
    }
}
