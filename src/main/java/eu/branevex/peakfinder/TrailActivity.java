/*
 * Shows one trail on a map with its elevation chart, length, elevation and duration figures, and
 * lets the user keep it in the offline trail store or drop it from there. onCreate reads the trail
 * id and requests the map. onMapReady then loads the trail from the server when a network is
 * available, or from the offline store when it is not, and passes it to showTrail. showTrail moves
 * the main path and its branch paths into the routes list, draws them through updateRouteViews,
 * and starts the compass and location updates. The field route holds the selected path. Chart
 * entry indexes match its point indexes, so chart taps, map taps and polyline taps all steer the
 * same marker and views.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sollanex.layout.RoundedImageView;

import app.location.BitmapUtils;
import app.location.DisplayUnits.ColorUtils;
import app.location.LocationTracker;
import app.location.OrientationSensor;
import app.model.GeoBounds;
import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetTrailRequest;
import eu.branevex.peakfinder.fragment.PFMapFragment;
import eu.branevex.peakfinder.layout.RatioFrameLayout;
import eu.branevex.peakfinder.model.GeoPath;
import eu.branevex.peakfinder.model.MarkerBitmaps;
import eu.branevex.peakfinder.model.PeakSource;
import eu.branevex.peakfinder.model.RouteOptions;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.Distance;
import eu.branevex.peakfinder.session.ElevationFormatter;
import eu.branevex.peakfinder.session.PermissionResults;
import eu.branevex.peakfinder.session.FileStorage.OfflineMapData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

public class TrailActivity extends PFActivity implements OnMapReadyCallback, LocationTracker.TrackerListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnPolylineClickListener {

	private ScrollView scrollView;

	private RatioFrameLayout mapContainer;
	private SupportMapFragment mapFragment;
	private GoogleMap map;
	private Marker userMarker;
	private Marker trailMarker;
	private TextView lengthText;
	private TextView elevationText;
	private TextView durationText;
	private TextView descriptionText;

	private LineChart chart;

	private Button saveButton;
	private Button removeButton;
	private LinearLayout sourceRow;
	private TextView sourceLabel;
	private RoundedImageView sourceIcon;
	private TextView sourceText;

	/**
	 * Stays null until a background load finishes. The save and remove listeners read it, so they
	 * depend on that load having completed.
	 */
	private OfflineMapData trailStore;
	private LocationTracker locationTracker;
	private OrientationSensor compass;

	private Trail trail;
	/**
	 * Read from the "id" extra in onCreate. It is used for the server request and for the offline
	 * lookup.
	 */
	private long trailId = 0;
	/**
	 * The pending server request. It is cancelled before a new one is submitted and again in
	 * onDestroy.
	 */
	private Future<?> loadTask;

	/**
	 * Index 0 is the trail's main path and later indexes are its branches, in getBranches order.
	 * The save listener depends on this order to hand each path back to its trail.
	 */
	private ArrayList<GeoPath> routes = new ArrayList<>();
	/**
	 * The selected element of routes, found with equals. Its points feed the chart and the
	 * statistics texts.
	 */
	private GeoPath route = new GeoPath();

	/**
	 * Magnetic declination in degrees for the last known position. It stays 0 until the first
	 * location fix.
	 */
	private double declination = 0;

	/**
	 * Holds one polyline per entry of routes. Each redraw removes and rebuilds them all.
	 */
	private ArrayList<Polyline> routeLines = new ArrayList<>();

	/**
	 * onCreate finishes at once when the "id" extra is absent, so launch the activity with this
	 * intent.
	 */
	public static Intent newIntent(Context context, long trailId){
		Intent intent = new Intent();
		intent.setClass(context, TrailActivity.class);
		intent.putExtra("id", trailId);
		return intent;
	}

	/**
	 * Redraws every route, rebuilds the chart and fills the statistics for the selected route. It
	 * needs map and trail to be set already.
	 */
	private void updateRouteViews(){

		// Old lines are removed first; otherwise each redraw would stack another copy of every
		// route on the map.
		for(Polyline ln : routeLines){
			ln.remove();
		}

		routeLines.clear();

		List<PatternItem> dashPattern = PFMapFragment.createDashPattern(getApplicationContext());

		for(GeoPath r : routes){

			// The selected route keeps the trail colour and the others get an alpha of 120, so the
			// selection stands out.
			boolean selected = r.equals(route);
			int routeColor = trail.color;
			if(!selected){
				routeColor = ColorUtils.withAlpha(routeColor, 120);
			}

			PolylineOptions polylineOptions = new PolylineOptions()
				.width(DisplayUtils.dpToPx(getApplicationContext(), 2.5))
				.color(routeColor)
				.addAll(r.toLatLngs());

			// Trails that are not approved are drawn dashed
			if(!trail.approved){
				polylineOptions.pattern(dashPattern);
			}

			Polyline ln = map.addPolyline(polylineOptions);

			// The tag lets onPolylineClick get back to the GeoPath that a tapped line draws.
			ln.setTag(r);

			// Only unselected routes take clicks, so a tap on a line can only switch to a
			// different route.
			ln.setClickable(!selected);

			routeLines.add(ln);
		}

		ArrayList<Entry> chartEntries = new ArrayList<>();

		// X is the running sum of point-to-point distances and Y is the point altitude. For
		// example, gaps of 100 and 150 give x values of 0, 100 and 250. Entry i always stands for
		// route point i.
		double distance = 0;
		for(int i = 0; i < route.size(); i++){

			if(i > 0){
				distance += DisplayUtils.GeoUtils.distance(route.get(i - 1), route.get(i));
			}

			chartEntries.add(new Entry((float)distance, (float)route.get(i).alt));
		}

		LineDataSet chartDataSet = new LineDataSet(chartEntries, getString(R.string.Altitude));
		chartDataSet.setColors(getResources().getColor(R.color.colorPrimary));
		chartDataSet.setDrawCircles(false);

		chartDataSet.setDrawFilled(true);
		chartDataSet.setFillColor(getResources().getColor(R.color.colorPrimaryDimmed));

		ArrayList<ILineDataSet> dataSets = new ArrayList<>();
		dataSets.add(chartDataSet);

		LineData lineData = new LineData(dataSets);

		chart.getAxisLeft().setEnabled(false);

		chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

		chart.getLegend().setEnabled(false);

		chart.setDoubleTapToZoomEnabled(false);
		chart.setData(lineData);

		chart.invalidate();

		chart.getXAxis().setValueFormatter(new DistanceAxisFormatter());
		chart.getAxisLeft().setValueFormatter(new ElevationAxisFormatter());
		chart.getAxisRight().setValueFormatter(new ElevationAxisFormatter());

		chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener(){

			@Override
			public void onValueSelected(Entry entry, Highlight highlight){

				// The entry index equals the route point index, so the marker jumps to the
				// matching point on the map.
				int i = chart.getLineData().getDataSets().get(0).getEntryIndex(entry);

				moveTrailMarker(route.get(i).lat, route.get(i).lng);
			}

			@Override public void onNothingSelected(){

			}
		});

		GeoPath.PathStatistics stats = route.getStats();
		lengthText.setText(Distance.of((int)stats.lengthMeters).format(getApplicationContext(), 1));

		// Gain is shown as a rounded number and loss is passed through format, joined as "gain /
		// loss".
		String elevationStr = (int)ElevationFormatter.fromMeters(stats.elevationGain).getRoundedValue(getApplicationContext())
			+ " / "
			+ ElevationFormatter.fromMeters(stats.elevationLoss).format(getApplicationContext());

		elevationText.setText(elevationStr);

		double durationS = stats.duration;
		double reverseDurationS = stats.reverseDuration;

		// Shows the duration in the route's direction, then the duration in the reverse direction.
		String durationStr = DisplayUtils.DurationFormatter.formatDuration(durationS) + " / " + DisplayUtils.DurationFormatter.formatDuration(reverseDurationS);

		durationText.setText(durationStr);
	}

	/**
	 * Creates the marker on the first call and moves it on later calls. It does nothing until the
	 * map is ready.
	 */
	private void moveTrailMarker(double lat, double lng){

		if(map == null){ return; }

		if(trailMarker == null){

			MarkerOptions markerOptions = new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_ico))
				.position(new LatLng(lat, lng));

			trailMarker = map.addMarker(markerOptions);

		}else{

			trailMarker.setPosition(new LatLng(lat, lng));
		}

	}

	/**
	 * Runs after onMapReady has set map, because it moves the camera and draws lines without a
	 * null check. Each call builds a new compass and a new location tracker.
	 */
	private void showTrail(final Trail t){

		trail = t;

		// Rebuilds the options menu so that onCreateOptionsMenu, which now sees a trail, can add
		// the waymark icon.
		invalidateOptionsMenu();

		setTitle(Objects.equals(t.name, "") ? getString(R.string.Unnamed_trail) : t.name);

		getSupportActionBar();

		GeoBounds bounds = new GeoBounds();

		routes.clear();
		route = new GeoPath();

		// The paths are moved out of the trail objects into the route list
		routes.add(t.path);
		// The trail keeps an empty path until the save listener puts the real ones back.
		t.path = new GeoPath();

		route = routes.get(0);

		bounds.includeBounds(route.toBounds());

		// The bounds take in every branch as well, so the camera frames the whole network with 40
		// dp of padding.
		for(Trail b : t.getBranches()){
			bounds.includeBounds(b.path.toBounds());
			routes.add(b.path);
			b.path = new GeoPath();
		}

		updateRouteViews();

		map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.toLatLngBounds(), DisplayUtils.dpToPx(getApplicationContext(), 40)));

		descriptionText.setText(t.description);

		// A user with a profile picture wins over the data source, then Wikipedia, then OSM. In
		// any other case the source row is left as the layout has it.
		if(t.userId != 0 && t.getUser() != null && t.getUser().profilePicture != null){

			sourceRow.setVisibility(View.VISIBLE);
			sourceLabel.setText(R.string.Added_by);
			sourceIcon.setBorderColor(Color.WHITE);
			sourceIcon.setBorderWidth(DisplayUtils.dpToPx(getApplicationContext(), 1));
			sourceIcon.setRadius(1);
			sourceIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

			if(t.getUser() != null){

				Bitmap bitmap = BitmapUtils.toCircle(t.getUser().profilePicture);

				sourceIcon.setImageBitmap(bitmap);

				sourceText.setText(t.getUser().getFullName());
			}

		}else if(t.getSource() == PeakSource.WIKIPEDIA){

			sourceRow.setVisibility(View.VISIBLE);
			sourceLabel.setText(R.string.Trail_data);
			sourceIcon.setBorderColor(0);
			sourceIcon.setBorderWidth(0);
			sourceIcon.setRadius(0);
			sourceIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			sourceIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.wikipedia_logo_copyright, null));
			sourceText.setText(Html.fromHtml("<a href=\"https://www.wikipedia.org/\" target=\"_blank\">© Wikipedia</a>"));

		}else if(t.getSource() == PeakSource.OSM){

			sourceRow.setVisibility(View.VISIBLE);
			sourceLabel.setText(R.string.Trail_data);
			sourceIcon.setBorderColor(0);
			sourceIcon.setBorderWidth(0);
			sourceIcon.setRadius(0);
			sourceIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			sourceIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.osm_logo_copyright, null));
			sourceText.setText(Html.fromHtml("<a href=\"https://www.openstreetmap.org/\" target=\"_blank\">" + "© OpenStreetMap</a> contributors"));
		}

		compass = new OrientationSensor(getApplicationContext(), false);

		compass.start();
		compass.setListener(new OrientationSensor.OrientationListener(){
			@Override
			public void onOrientationChanged(double azimuth, double pitch, double roll){

				// Adding the declination turns the magnetic azimuth into one based on true north.
				// For example, 350 plus 3 rotates the marker to 353.
				azimuth += declination;

				if(userMarker != null){
					userMarker.setRotation((float)azimuth);
				}
			}
		});

		locationTracker = new LocationTracker(this);

		// Uses the same arguments that onResume passes when it restarts the tracker.
		locationTracker.start(1 * 1000, 5, this);

		// Both buttons stay hidden here; the code that loads the offline store decides which one
		// to show.
		saveButton.setVisibility(View.GONE);
		removeButton.setVisibility(View.GONE);

		saveButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view){

				// Caps the offline store at 800 manual trails before anything is added.
				if(trailStore.manualTrails.size() >= 800){

					Toast.makeText(getApplicationContext(), getString(R.string.Limit_exceeded), Toast.LENGTH_SHORT).show();

				}else{

					// showTrail moved the main and branch paths into routes; the stored trail takes them back.
					t.path = routes.get(0);
					// Starts at 1 because index 0 of routes is the main path.
					int branchIndex = 1;
					for(Trail b : t.getBranches()){
						b.path = routes.get(branchIndex++);
					}
					trailStore.addTrail(t);

					// The buttons swap only when the save succeeds. On failure the trail is still
					// added in memory, and only a message is shown.
					if(trailStore.save(getApplicationContext())){

						Toast.makeText(getApplicationContext(), getString(R.string.Trail_successfully_added), Toast.LENGTH_SHORT).show();

						saveButton.setVisibility(View.GONE);
						removeButton.setVisibility(View.VISIBLE);

					}else{

						Toast.makeText(getApplicationContext(), getString(R.string.Failed_to_save_trail_please_try_again), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		removeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){

				// Removes by id, then saves. The buttons swap only on a successful save.
				trailStore.removeTrail(t.id);

				if(trailStore.save(getApplicationContext())){

					Toast.makeText(getApplicationContext(), getString(R.string.Trail_successfully_removed), Toast.LENGTH_SHORT).show();

					saveButton.setVisibility(View.VISIBLE);
					removeButton.setVisibility(View.GONE);

				}else{

					Toast.makeText(getApplicationContext(), getString(R.string.Failed_to_save_trail_please_try_again), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Labels the distance axis by cutting the value to an int and formatting it with no decimals.
	 */
	private class DistanceAxisFormatter extends ValueFormatter {

		private Calendar calendar = Calendar.getInstance();

		public DistanceAxisFormatter(){}

		@Override
		public String getAxisLabel(float value, AxisBase axis){
			return Distance.of((int)value).format(getApplicationContext(), 0);
		}
	}

	/**
	 * Cuts the axis value to whole meters before formatting it.
	 */
	private class ElevationAxisFormatter extends ValueFormatter {

		@Override
		public String getAxisLabel(float value, AxisBase axis){
			ElevationFormatter elevationFormatter = ElevationFormatter.fromMeters((int)value);
			return elevationFormatter.format(getApplicationContext());
		}
	}

	/**
	 * The marker is anchored at its centre, so the compass rotation turns it in place. It is
	 * created on the first fix and moved on later ones.
	 */
	private void updateUserMarker(double lat, double lng){

		if(map == null){ return; }

		if(userMarker == null){

			Bitmap bitmap = MarkerBitmaps.createIconBitmap(getApplicationContext(), true);

			MarkerOptions userMarkerOptions = new MarkerOptions()
				.anchor(0.5f, 0.5f)
				.position(new LatLng(lat, lng))
				.title(getString(R.string.Your_location))
				.icon(BitmapDescriptorFactory.fromBitmap(bitmap));

			userMarker = map.addMarker(userMarkerOptions);

		}else{

			userMarker.setPosition(new LatLng(lat, lng));
		}
	}

	@Override
	public void onMovement(Location location, double speed, long timeS){

		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		float altitude = (float)location.getAltitude();

		// Location gives altitude in meters, and the current time is passed in milliseconds, as
		// GeomagneticField expects.
		GeomagneticField field = new GeomagneticField(
				(float)latitude,
				(float)longitude,
				altitude,
				System.currentTimeMillis()
		);

		declination = field.getDeclination();

		updateUserMarker(latitude, longitude);
	}

	@Override
	public void onMapReady(GoogleMap googleMap){

		map = googleMap;

		if(!MainActivity.applyMapStyle(this, map, "TrailActivity")){
			map.setMapType(3);
		}

		map.setOnMapClickListener(this);
		map.setOnMarkerClickListener(this);
		map.setOnPolylineClickListener(this);

		if(MainActivity.isNetworkAvailable(getApplicationContext())){

			RouteOptions routeOptions = new RouteOptions(true, new UserOptions(4900));

			// Cancels an earlier request so that two results cannot both reach showTrail.
			if(loadTask != null){
				loadTask.cancel(true);
			}

			loadTask = executor.submit(new GetTrailRequest(getApplicationContext(), trailId, routeOptions, new BaseRequest.Callback<Trail>(){

				@Override
				public Context getErrorContext(Response errorResponse){

					// On error the message is shown and the activity closes; null is returned as
					// the context.
					Toast.makeText(getApplicationContext(), errorResponse.message, Toast.LENGTH_SHORT).show();
					finish();

					return null;
				}

				@Override
				public void onResult(Trail result, Response response){

					trail = result;

					// Load the offline store in the background to show the right save/remove button
					new Thread(new Runnable(){
						@Override
						public void run(){

							// The store is read off the UI thread. The fields and buttons are then
							// set through runOnUiThread.
							OfflineMapData tmpTrailStore = new OfflineMapData(getApplicationContext(), false, true);

							runOnUiThread(new Runnable(){
								@Override
								public void run(){

									trailStore = tmpTrailStore;

									if(trailStore.hasTrail(result.id)){
										saveButton.setVisibility(View.GONE);
										removeButton.setVisibility(View.VISIBLE);
									}else{
										saveButton.setVisibility(View.VISIBLE);
										removeButton.setVisibility(View.GONE);
									}
								}
							});
						}
					}).start();

					// Called straight away, without waiting for the store, so saveButton and
					// removeButton stay hidden until the store callback runs.
					showTrail(result);
				}
			}));

		}else{

			// Offline path: the store is read on a worker thread and the trail is looked up by id
			// on the UI thread. An unknown id closes the activity.
			Thread loadThread = new Thread(new Runnable(){

				@Override
				public void run(){

					final OfflineMapData tmpTrailStore = new OfflineMapData(getApplicationContext());

					runOnUiThread(new Runnable(){
						@Override
						public void run(){

							trailStore = tmpTrailStore;

							Trail foundTrail = trailStore.getTrailById(trailId);

							if(foundTrail == null){

								Toast.makeText(getApplicationContext(), getString(R.string.Trail_not_in_offline_trails), Toast.LENGTH_SHORT).show();
								finish();

							}else{

								showTrail(foundTrail);
							}
						}
					});
				}
			});

			loadThread.start();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker){

		// Returning false keeps the map's default marker behaviour.
		return false;
	}

	/**
	 * Finds the route point nearest the tap by a linear scan over every point. It then moves the
	 * trail marker and the chart highlight only when the scaled distance is within 20 dp in
	 * pixels.
	 */
	@Override
	public void onMapClick(LatLng latLng){

		// Without the fragment view there is nothing to measure the screen diagonal from.
		if(mapFragment.getView() == null){
			return;
		}

		if(route != null){

			double mapDiagonal = PFMapFragment.computeScreenDiagonal(map, mapFragment.getView());

			int i = 0;
			int minIndex = 0;
			double minDistance = Double.MAX_VALUE;

			// Find the route point nearest to the tapped location
			for(LatLng point : route.toLatLngs()){

				double distance = DisplayUtils.GeoUtils.distance(latLng, point);

				if(distance < minDistance){
					minDistance = distance;
					minIndex = i;
				}

				i++;
			}

			if(minDistance * mapDiagonal <= DisplayUtils.dpToPx(getApplicationContext(), 20)){

				// The chart entry is taken at the same index as the nearest point, so the chart
				// highlight matches the marker.
				Entry graphEntry = chart.getLineData().getDataSets().get(0).getEntryForIndex(minIndex);

				moveTrailMarker(route.get(minIndex).lat, route.get(minIndex).lng);

				chart.highlightValue(graphEntry.getX(), 0);
			}
		}
	}

	@Override
	public boolean onSupportNavigateUp(){

		onBackPressed();

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_trail);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if(getSupportActionBar() != null){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		// Without an id there is nothing to load, so the activity shows a message and closes.
		if(getIntent().hasExtra("id")){

			trailId = getIntent().getLongExtra("id", 0);

			scrollView = findViewById(R.id.scrollView);
			mapContainer = findViewById(R.id.mapCont);
			chart = findViewById(R.id.lineChart);
			lengthText = findViewById(R.id.length);
			elevationText = findViewById(R.id.elevationGainLoss);
			durationText = findViewById(R.id.duration);
			descriptionText = findViewById(R.id.description);
			saveButton = findViewById(R.id.saveIntoOfflineTrails);
			removeButton = findViewById(R.id.removeFromOfflineTrails);
			sourceRow = findViewById(R.id.sourceRow);
			sourceLabel = findViewById(R.id.sourceTextBefore);
			sourceIcon = findViewById(R.id.sourceIcon);
			sourceText = findViewById(R.id.sourceText);

			chart.setDoubleTapToZoomEnabled(false);
			chart.setPinchZoom(false);

			sourceText.setMovementMethod(LinkMovementMethod.getInstance());

			mapContainer.addParentViewGroup(scrollView);

			mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);

			if(mapFragment != null){
				// The map arrives in onMapReady, which starts loading the trail.
				mapFragment.getMapAsync(this);
			}

		}else{

			Toast.makeText(getApplicationContext(), getString(R.string.Missing_input_data), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){

		if(trail != null){

			// The item is added only once a trail exists. Its icon is the waymark rendered at 20
			// dp and scaled to an area of 20 dp squared.
			menu.add(0, 0, 0, R.string.Waymark_symbol);
			MenuItem item = menu.getItem(menu.size() - 1);

			int size = DisplayUtils.dpToPx(getApplicationContext(), 20);

			Bitmap waymarkBitmap = trail.getWaymark().render(getApplicationContext(), size);
			waymarkBitmap = BitmapUtils.scaleToArea(waymarkBitmap, (size * size));

			Drawable itemIcon = new BitmapDrawable(getResources(), waymarkBitmap);

			item.setIcon(itemIcon);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		return true;
	}

	@Override
	protected void onDestroy(){

		super.onDestroy();

		// Stops the sensors and cancels any pending request so nothing calls back into a destroyed
		// activity.
		if(locationTracker != null){
			locationTracker.stop();
		}

		if(compass != null){
			compass.stop();
		}

		if(loadTask != null){
			loadTask.cancel(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		int id = item.getItemId();

		if(id == android.R.id.home){

			onBackPressed();
			return true;
		}

		// The waymark item only shows an icon, so a tap on it is consumed and nothing more
		// happens.
		if(id == 0){

			return true;
		}

		return true;
	}

	@Override
	protected void onPause(){

		super.onPause();

		// Sensors stop while the activity is hidden. onResume restarts them, but only once
		// showTrail has created them.
		if(locationTracker != null){
			locationTracker.stop();
		}

		if(compass != null){
			compass.stop();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults){

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		PermissionResults prs = new PermissionResults(permissions, grantResults);
	}

	@Override
	protected void onResume(){

		super.onResume();

		if(locationTracker != null){
			locationTracker.start(1 * 1000, 5, this);
		}

		if(compass != null){
			compass.start();
		}
	}

	@Override
	public void onFirstFix(Location location){

		// The first fix is handled as a movement, with zero speed and zero time.
		onMovement(location, 0.0d, 0L);
	}

	@Override
	public void onPolylineClick(Polyline polyline){

		if(polyline.getTag() instanceof GeoPath){

			GeoPath r = (GeoPath)polyline.getTag();

			// Tapping a different route makes it the selected one. The redraw then recolours the
			// lines and rebuilds the chart and statistics for it.
			if(!r.equals(route)){

				route = r;

				updateRouteViews();
			}
		}
	}
}
