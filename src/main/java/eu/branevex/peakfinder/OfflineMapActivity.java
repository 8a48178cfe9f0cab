/*
 * Shows the offline map data stored on the device on a Google map, and lets the user download a
 * new automatic area or delete stored tiles, peaks and trails. Once location permission is held,
 * the map fragment loads asynchronously. onMapReady then wires the listeners, starts location and
 * orientation tracking, and loads the offline data on a single background thread before drawing on
 * the UI thread. refreshOverlays is the one drawing path: it rebuilds peak markers, trail
 * polylines and the area outline from offlineCache. It runs after loading, on camera idle, on
 * switch changes, after deletions and after downloads. A connectivity receiver switches between
 * the online terrain base map and the cached tile overlay.
 */
package eu.branevex.peakfinder;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.location.BitmapUtils;
import app.location.LocationTracker;
import app.location.OrientationSensor;
import app.model.FileDeleteResults;
import app.model.GeoBounds;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import eu.branevex.peakfinder.binding.ActivityOfflineMapBinding;
import eu.branevex.peakfinder.broadcast.OfflineMapDetailsMessage;
import eu.branevex.peakfinder.dialogs.OfflineMapDialog;
import eu.branevex.peakfinder.dialogs.PeakInfoDialog;
import eu.branevex.peakfinder.dialogs.TrailInfoDialog;
import eu.branevex.peakfinder.fragment.PFMapFragment;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.ExecutorWrapper;
import eu.branevex.peakfinder.model.MapTileProvider;
import eu.branevex.peakfinder.model.MarkerBitmaps;
import eu.branevex.peakfinder.model.MarkerIcon;
import eu.branevex.peakfinder.model.PeakInfoWindowAdapter;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.FileStorage;
import eu.branevex.peakfinder.session.OfflineContent;
import eu.branevex.peakfinder.session.PermissionResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Registers itself with the map as the listener for camera idle, marker, info window, map and
 * polyline clicks in onMapReady, and with the location tracker for position updates.
 */
public class OfflineMapActivity extends AppCompatActivity implements OnMapReadyCallback, LocationTracker.TrackerListener,
		GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener,
		GoogleMap.OnMapClickListener, GoogleMap.OnPolylineClickListener
{
	private SupportMapFragment mapFragment;
	private GoogleMap map;
	/**
	 * Tile overlay built from trailStyle; it is set only while the device is offline and the base
	 * map is off, so updateTrailOverlay never adds a second one.
	 */
	private TileOverlay trailLine = null;
	/**
	 * Offline data shown on the map; null until the background load in onMapReady finishes or a
	 * download replaces it, and refreshOverlays draws nothing while it is null.
	 */
	private FileStorage.OfflineMapData offlineCache;
	private MapTileProvider trailStyle;
	private LocationTracker locationProvider;
	private OrientationSensor orientationSensor;
	/**
	 * Magnetic declination in degrees at the latest location; the orientation listener adds it to
	 * the sensor azimuth so the marker turns by true bearing. It stays 0 until a location arrives.
	 */
	private double declination = 0.0;
	private Marker locationMarker = null;
	/**
	 * Visible region at the last full redraw; refreshOverlays compares each new viewport against
	 * it to skip small camera moves.
	 */
	private GeoBounds lastBounds = null;
	public ArrayList<Marker> peakMarkers = new ArrayList<>();
	private Polygon areaCircle;
	private ArrayList<Polyline> trailPolylines = new ArrayList<>();
	private ActivityOfflineMapBinding binding;
	/**
	 * One worker thread, so offline data loads run one after another off the UI thread.
	 */
	private final ExecutorWrapper executor = ExecutorWrapper.newSingleThreadPool();
	/**
	 * Location stored from an earlier session, read in onMapReady; used to centre the camera and
	 * as the fallback for downloads before a live location exists.
	 */
	private Location lastLocation = null;

	/**
	 * Fires on the connectivity and wifi state changes registered in onCreate and re-chooses the
	 * base layer; ignored until onMapReady has set map.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (map == null) {
				return;
			}
			updateTrailOverlay();
		}
	};

	/**
	 * Opens the download dialog only after three checks pass, each failure ending with a toast:
	 * the map is ready, a location is known, and the network is up.
	 */
	private void showDownloadDialog() {
		if (map == null)
		{
			Toast.makeText(getApplicationContext(), getString(R.string.Map_not_initialized), Toast.LENGTH_SHORT).show();
			return;
		}

		Location location = null;
		//use current location if available
		if (locationProvider.getLastLocation() != null) {
			location = locationProvider.getLastLocation();
		} else if (lastLocation != null) {
			//use cached location
			location = lastLocation;
		}

		if (location == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.Location_not_acquired), Toast.LENGTH_SHORT).show();
			return;
		}

		if (!MainActivity.isNetworkAvailable(getApplicationContext()))
		{
			Toast.makeText(getApplicationContext(), getString(R.string.Internet_connection_unavailable), Toast.LENGTH_SHORT).show();
			return;
		}
		// The dialog gets the current cache and location; its onMapReady callback receives the
		// newly stored data.
		new OfflineMapDialog(this, offlineCache, location, new OfflineMapDialog.OfflineMapListener()
		{
			@Override
			public void onError(String errorMessage) 	{
				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onCancelled() {

			}

			@Override
			public void onMapReady(FileStorage.OfflineMapData mapData, Map<Integer, Integer> tileStats) {
				// The broadcast counts come from getPeaks(true, true) and getTrails(true, true),
				// while the labels below use the no-argument forms.
				int peakCount = mapData.getPeaks(true, true).size();
				int trailCount = mapData.getTrails(true, true).size();

				sendBroadcast(new OfflineMapDetailsMessage(mapData.getDate(), mapData.getBounds(), peakCount, trailCount).toIntent());
				
				//update markers, polylines, etc.
				offlineCache = mapData;
				// Byte sizes are shown in MB with one decimal: 3,500,000 bytes gives 3500000 × 10
				// / 1048576 ≈ 33.38, which rounds to 33 and divides to 3.3.
				binding.peaksAutomaticDescr.setText(mapData.getPeaks().size() + " - " + Math.round(mapData.automaticPeaksSize * 10.0 / 1024 / 1024) / 10.0 + " "+ getString(R.string.unit_MB));
				binding.trailsAutomaticDescr.setText(mapData.getTrails().size() + " - " +Math.round(mapData.automaticTrailsSize * 10.0 / 1024 / 1024) / 10.0 +" "+ getString(R.string.unit_MB));
				// Forced so the new data is drawn even when the camera has not moved.
				refreshOverlays(true);
			}
		}).show();
	}

	/**
	 * Both callers run it only once location permission is held; getMapAsync later calls
	 * onMapReady on this activity.
	 */
	private void initMapFragment() {
		mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		if (mapFragment != null) {
			mapFragment.getMapAsync(this);
		}
	}

	/**
	 * Redraws up to 40 peaks, up to 50 trails and the stored area outline for the current
	 * viewport. Without force, it returns early when the viewport has hardly changed since
	 * lastBounds, which keeps camera idle events from rebuilding everything.
	 */
	private void refreshOverlays(boolean force) {
		if (offlineCache == null)
		{
			return;
		}

		GeoBounds frameBounds = new GeoBounds(map.getProjection().getVisibleRegion().latLngBounds);
		if (lastBounds != null) {
			double boundRatio;
			// Divides the larger span by the smaller, so zooming in or out by the same factor
			// gives the same value: spans of 10 km and 8 km give 1.25 either way.
			if (lastBounds.maxSpanMeters() / frameBounds.maxSpanMeters() > 1) {
				boundRatio = lastBounds.maxSpanMeters() / frameBounds.maxSpanMeters();
			} else {
				boundRatio = frameBounds.maxSpanMeters() / lastBounds.maxSpanMeters();
			}

			double distanceFromCenter = lastBounds.distanceToPoint(frameBounds.center());
			// Only logged; the skip decision below uses isNear and boundRatio.
			double distanceRatio = distanceFromCenter / (lastBounds.maxSpanMeters() / 2) ;

			Log.w(getClass().getSimpleName(), "Bounds diameter ratio: " + boundRatio);
			Log.w(getClass().getSimpleName(), "Distance from center ratio: " + distanceRatio);
			// A viewport counts as unchanged when lastBounds.isNear accepts its centre with 0.15
			// and the span ratio is under 1.3. In that case only a forced call redraws.
			if (lastBounds.isNear(frameBounds.center(),0.15) && boundRatio < 1.3)
			{
				Log.w(getClass().getSimpleName(), "Within refresh threshold");
				if (!force)
					return;
				Log.w(getClass().getSimpleName(), "Forced reload");
			}
		}
		// Stored before drawing, so the next comparison is against this viewport.
		lastBounds = frameBounds;
		// Final so the comparators below can capture it.
		final LatLng center = frameBounds.center();

		//update peaks
		for (Marker peakMarker : peakMarkers)
		{
			// Old markers must be removed from the map and not only from the list, or they would
			// stay drawn.
			peakMarker.remove();
		}
		peakMarkers.clear();
		if (binding.showPeaks.isChecked())
		{
			int currentPeakCount = 0;
			// The comparators cast each value to int before subtracting, so values within one
			// whole unit tie. With the nearest switch on, peaks are ordered by distance from the
			// viewport centre, ascending. Otherwise they are ordered by elevation, highest first,
			// since dis2 minus dis1 is negative when dis1 is higher.
			ArrayList<Peak> peaks = offlineCache.getPeakItems();
			//sort by distance from center or by elevation (highest first)
			Collections.sort(peaks, (binding.nearestSwitch.isChecked() ? new Comparator<Peak>() {
				@Override
				public int compare(Peak dis1, Peak dis2) {
					return (int)DisplayUtils.GeoUtils.distance(dis1.lat, dis1.lon, center.latitude, center.longitude) -
							(int)DisplayUtils.GeoUtils.distance(dis2.lat, dis2.lon, center.latitude, center.longitude);
				}
			} : new Comparator<Peak>() {
				@Override
				public int compare(Peak dis1, Peak dis2) {
					return (int)dis2.ele - (int)dis1.ele;
				}
			}));
			for (Peak peak : peaks)
			{
				if (!binding.showPeaks.isChecked())
				{
					break;
				}
				// Incrementing before the comparison lets exactly 40 peaks through: the 41st makes
				// the counter 41 and ends the loop.
				if (++currentPeakCount > 40)
				{
					break;
				}
				MarkerOptions marker;
				LatLng position = new LatLng(peak.lat, peak.lon);
				// With names on, the marker is a bitmap of the label, anchored at MarkerIcon's
				// horizontal pivot and its bottom edge. Otherwise it is a plain icon with the name
				// as the info window title.
				if (binding.showPeakNames.isChecked())
				{
					MarkerIcon markerIcon = new MarkerIcon(55, peak.name, false);
					Bitmap markerBitmap = markerIcon.createBitmap(this);
					float pivot = markerIcon.getAnchorX();
					marker = new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)).anchor(pivot, 1);
				} else {
					marker = new MarkerOptions().position(position).title(peak.name).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_peak_ico));
				}
				Marker addedMarker = map.addMarker(marker);
				// The Peak tag is what onMarkerClick and onInfoWindowClick read back.
				addedMarker.setTag(peak);
				peakMarkers.add(addedMarker);
			}
		}
		//update trails
		for (Polyline trailPolyline : trailPolylines)
		{
			trailPolyline.remove();
		}
		trailPolylines.clear();
		if (binding.showTrails.isChecked())
		{
			int trailCount = 0;
			// Trails are ordered by the distance from the viewport centre to their start point,
			// nearest first, so the 50-trail cap keeps the closest ones.
			ArrayList<Trail> trails = offlineCache.getTrails();
			//sort based on distance from center
			Collections.sort(trails, new Comparator<Trail>() {
				@Override
				public int compare(Trail trail1, Trail trail2) {
					return (int)DisplayUtils.GeoUtils.distance(center.latitude, center.longitude, trail1.getStartPoint().latitude, trail1.getStartPoint().longitude) -
							(int)DisplayUtils.GeoUtils.distance(center.latitude, center.longitude, trail2.getStartPoint().latitude, trail2.getStartPoint().longitude);
				}
			});
			// Built once per redraw and shared by every unapproved trail, which is drawn dashed.
			List<PatternItem> footStyle = PFMapFragment.createDashPattern(getApplicationContext());
			for (Trail trail : trails) {
				if (++trailCount > 50)
				{
					break;
				}
				PolylineOptions polyline = new PolylineOptions()
						.width(DisplayUtils.dpToPx(getApplicationContext(), 3))
						.color(trail.color)
						.addAll(trail.path.toLatLngs());
				if (!trail.approved)
					polyline.pattern(footStyle);
				Polyline overlay = map.addPolyline(polyline);
				overlay.setTag(trail);
				overlay.setClickable(true);
				// Trails sit above the area outline's 99999, so they are drawn over it where they
				// cross.
				overlay.setZIndex(100000.0F);
				trailPolylines.add(overlay);
			}
		}
		// The area outline is replaced on every redraw: the old polygon is removed and a new one
		// is added from the stored bounds' corners.
		PolygonOptions areaCircleStyle = PFMapFragment.buildCircleOptions(getApplicationContext());
		areaCircleStyle.addAll(offlineCache.getBounds().corners());
		areaCircleStyle.clickable(true);
		if (areaCircle != null)
		{
			areaCircle.remove();
		}
		areaCircle = map.addPolygon(areaCircleStyle);
		areaCircle.setZIndex(99999.0F);
	}

	/**
	 * Chooses the base layer. An applied map style from MainActivity wins; otherwise the device
	 * shows terrain tiles when online and only the cached tiles from trailStyle when offline.
	 */
	private void updateTrailOverlay() {
		if (map == null) {
			return;
		}
		// The map style, when applied, takes over. Neither the terrain switch nor the tile
		// overlay is touched then.
		if (MainActivity.applyMapStyle(this, map, "OfflineMapAct"))
		{
			return;
		}
		if (MainActivity.isNetworkAvailable(this)) {
			//online: terrain map without the offline tiles
			map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			if (trailLine != null) {
				trailLine.remove();
				trailLine = null;
			}
		} else {
			//offline: no base map, only the cached tiles
			map.setMapType(GoogleMap.MAP_TYPE_NONE);
			// The null check keeps repeated connectivity broadcasts from stacking overlays.
			if (trailLine == null) {
				TileOverlayOptions tileOverlayOptions = new TileOverlayOptions().tileProvider(trailStyle);
				trailLine = map.addTileOverlay(tileOverlayOptions);
			}
		}
	}

	/**
	 * Each location update recomputes the declination for the new position and the current time,
	 * then moves the marker there.
	 */
	@Override
	public void onMovement(Location location, double speed, long elapsedTime)
	{
		declination = new GeomagneticField((float)location.getLatitude(),(float)location.getLongitude(),(float)location.getAltitude(),System.currentTimeMillis()).getDeclination();
		locationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
		locationMarker.setVisible(true);
	}

	/**
	 * Not forced, so small pans and zooms keep the current overlays.
	 */
	@Override
	public void onCameraIdle() {
		refreshOverlays(false);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Assigned first because updateTrailOverlay and the connectivity receiver return early
		// while map is null.
		map = googleMap;
		updateTrailOverlay();

		map.setOnCameraIdleListener(this);
		map.setOnMarkerClickListener(this);
		map.setOnPolylineClickListener(this);
		map.setOnMapClickListener(this);
		map.setOnInfoWindowClickListener(this);

		map.setInfoWindowAdapter(new PeakInfoWindowAdapter(this, locationProvider));

		// The location marker starts at (0, 0) and is moved there by onFirstFix and onMovement.
		Bitmap bitmap = MarkerBitmaps.createIconBitmap(getApplicationContext(), true);
		MarkerOptions locationMarkerOptions = new MarkerOptions()
				.anchor(0.5f, 0.5f)
				.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
				.position(new LatLng(0, 0));
		locationMarker = map.addMarker(locationMarkerOptions);

		//try to read last location
		lastLocation = OfflineContent.LastLocations.readLastLocation(getApplicationContext());
		if (lastLocation != null)
		{
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),
					10.0F));
		}
		// Orientation and location tracking start only here, after locationMarker exists, since
		// both listeners write to it.
		orientationSensor = new OrientationSensor(getApplicationContext(), false);
		orientationSensor.setListener(new OrientationSensor.OrientationListener() {
			@Override
			public void onOrientationChanged(double azimuth, double pitch, double roll) {
				// For example, an azimuth of 350 with a declination of 4 turns the marker to 354.
				double adjustedBearing = azimuth + declination;
				locationMarker.setRotation((float) adjustedBearing);
			}
		});
		orientationSensor.start();
		locationProvider = new LocationTracker(this);
		// Asks for updates with the arguments 1000 and 1, reporting to this activity; onResume
		// restarts it with the same arguments.
		locationProvider.start(1000, 1, this);

		executor.submit(new Runnable() {
			@Override
			public void run() {
				// Reads the stored offline data on the worker thread; the broadcast shares its
				// date, bounds and counts before the UI is touched.
				offlineCache = new FileStorage.OfflineMapData(getApplicationContext());
				sendBroadcast(new OfflineMapDetailsMessage(offlineCache.getDate(), offlineCache.getBounds(), offlineCache.getPeakItems().size(), offlineCache.getAllTrails().size()).toIntent());
				final ArrayList<FileStorage.OfflineMapTiles.MapTile> tiles = FileStorage.OfflineMapTiles.loadTiles(getApplicationContext(), false);

				//update UI
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Labels and overlays change only here on the UI thread, after both loads
						// have finished.
						binding.progressScreen.hide();
						//calculate statistics for individual zoom levels
						int[] zoomCount = {0,0,0};
						for (FileStorage.OfflineMapTiles.MapTile tile : tiles)
						{
							if (tile.tileZoom == 9) {
								zoomCount[0]++;
							} else if (tile.tileZoom == 10){
								zoomCount[1]++;
							} else if (tile.tileZoom == 11){
								zoomCount[2]++;
							}
						}

						// The size is an estimate of 30000 bytes per tile: 120 tiles give
						// 3,600,000 bytes passed to formatBytes.
						binding.mapTilesZ9Text.setText(zoomCount[0] + " (~"+ DisplayUtils.formatBytes(zoomCount[0] * 30000) +")");
						binding.mapTilesZ10Text.setText(zoomCount[1] + " (~"+ DisplayUtils.formatBytes(zoomCount[1] * 30000) +")");
						binding.mapTilesZ11Text.setText(zoomCount[2] + " (~"+ DisplayUtils.formatBytes(zoomCount[2] * 30000) +")");
						binding.peaksAutomaticDescr.setText(offlineCache.getPeaks().size() + " - " + Math.round(offlineCache.automaticPeaksSize * 10.0 / 1024 / 1024) / 10.0 +" "+ getString(R.string.unit_MB));
						binding.trailsAutomaticDescr.setText(offlineCache.getTrails().size() + " - " + Math.round(offlineCache.automaticTrailsSize * 10.0 / 1024 / 1024) / 10.0 +" "+ getString(R.string.unit_MB));

						binding.peaksManualDescr.setText(offlineCache.manualPeaks.size() + " - " + Math.round(offlineCache.peakTotal * 10.0 / 1024 / 1024) / 10.0 + " " + getString(R.string.unit_MB));
						binding.trailsManualDescr.setText(offlineCache.manualTrails.size() + " - " + Math.round(offlineCache.trailTotal * 10.0 / 1024 / 1024) / 10.0 + " " + getString(R.string.unit_MB));

						// Forced so the first drawing happens whatever the viewport.
						refreshOverlays(true);
					}
				});
			}
		});
	}

	/**
	 * Registered as the map click listener but does nothing.
	 */
	@Override
	public void onMapClick(LatLng position) {

	}

	/**
	 * Consumes clicks on peak markers and opens a dialog with a copy of the tagged Peak. For other
	 * markers it returns false, so the map's default marker behaviour runs.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (marker.getTag() instanceof Peak)
		{
			Peak peak = new Peak();
			if (marker.getTag() instanceof Peak)
			{
				peak = (Peak)marker.getTag();
			}
			else if (marker.getTag() instanceof Peak)
			{
				peak = new Peak((Peak) marker.getTag());
			}

			new PeakInfoDialog(this, new Peak(peak)).show();
			return true;
		}

		return false;
	}

	/**
	 * The toolbar up arrow follows the same path as the back button.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	public void onBackPressed() {
		// An expanded bottom panel is collapsed first; only a second back press leaves.
		if (binding.swipeUpContainer.isExpanded()) {
			binding.swipeUpContainer.collapse();
			return;
		}

		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The binding must be set before anything below reads it.
		binding = ActivityOfflineMapBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		setSupportActionBar(binding.toolbar);

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		// Tile provider for the offline overlay, created here so it exists before onMapReady calls
		// updateTrailOverlay.
		trailStyle = new MapTileProvider(this);

		// Stays visible until the background load in onMapReady hides it; onOptionsItemSelected
		// ignores menu items while it shows.
		binding.progressScreen.showMessageResource(R.string.Loading_offline_map);

		binding.mapTilesZ9Text.setText(getString(R.string.Zoom_level) +" 9");
		binding.mapTilesZ10Text.setText(getString(R.string.Zoom_level) +" 10");
		binding.mapTilesZ11Text.setText(getString(R.string.Zoom_level) +" 11");

		// Each clear button calls loadTilesByZoom for its zoom level, shows how many files its
		// result lists as deleted, and sets the label to 0.
		binding.mapTilesZ9Clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileDeleteResults tiles = FileStorage.OfflineMapTiles.loadTilesByZoom(getApplicationContext(), 9);
				Toast.makeText(getApplicationContext(), tiles.getDeletedFiles().size() +" "+getString(R.string.Files_removed).toLowerCase(), Toast.LENGTH_SHORT).show();
				binding.mapTilesZ9Text.setText("0");
			}
		});
		binding.mapTilesZ10Clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileDeleteResults tiles = FileStorage.OfflineMapTiles.loadTilesByZoom(getApplicationContext(), 10);
				Toast.makeText(getApplicationContext(), tiles.getDeletedFiles().size() +" "+getString(R.string.Files_removed).toLowerCase(), Toast.LENGTH_SHORT).show();
				binding.mapTilesZ10Text.setText("0");
			}
		});
		binding.mapTilesZ11Clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileDeleteResults tiles = FileStorage.OfflineMapTiles.loadTilesByZoom(getApplicationContext(), 11);
				Toast.makeText(getApplicationContext(), tiles.getDeletedFiles().size() +" "+getString(R.string.Files_removed).toLowerCase(), Toast.LENGTH_SHORT).show();
				binding.mapTilesZ11Text.setText("0");
			}
		});

		// Every display switch forces a full redraw, since the viewport check alone would skip it.
		binding.showPeaks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				refreshOverlays(true);
			}
		});
		binding.showTrails.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				refreshOverlays(true);
			}
		});
		binding.nearestSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshOverlays(true);
			}
		});
		binding.showPeakNames.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshOverlays(true);
			}
		});

		// Ignored until offline data has loaded. After confirmation, the drawn overlays are
		// removed and the stored automatic data is deleted. On success the in-memory cache is
		// emptied and a broadcast with no date, no bounds and zero counts is sent.
		binding.mapAutomaticClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (offlineCache == null)
				{
					return;
				}
				new AlertDialog.Builder(OfflineMapActivity.this)
						.setMessage(R.string.Clear_automatic_offline_map)
						.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								//clear markers and polylines
								for ( Marker peakMarker : peakMarkers)
								{
									peakMarker.remove();
								}
								peakMarkers.clear();
								for (Polyline trailPolyline : trailPolylines)
								{
									trailPolyline.remove();
								}
								trailPolylines.clear();
								areaCircle.remove();
								areaCircle = null;

								if (FileStorage.OfflineMapData.deleteAutomatic(getApplicationContext()))
								{
									Toast.makeText(getApplicationContext(), getString(R.string.Successfully_removed), Toast.LENGTH_SHORT).show();

									// The cache stays non-null but empty, so the redraw below
									// draws no peaks or trails.
									offlineCache.setDate(Calendar.getInstance());
									offlineCache.getBounds().clear();
									offlineCache.getPeaks().clear();
									offlineCache.getTrails().clear();

									binding.peaksAutomaticDescr.setText("0");
									binding.trailsAutomaticDescr.setText("0");
									sendBroadcast(new OfflineMapDetailsMessage(null, null, 0, 0).toIntent());
								} else {
									Toast.makeText(getApplicationContext(), getString(R.string.Error_processing_request), Toast.LENGTH_SHORT).show();
								}
								// Runs after success and after failure; on failure the cache is
								// unchanged and its overlays are drawn again.
								refreshOverlays(true);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.show();
			}
		});
		binding.peaksManualClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(OfflineMapActivity.this)
						.setMessage(R.string.Remove_selected_offline_peaks)
						.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								//also clear peaks from map
								for ( Marker peakMarker : peakMarkers)
								{
									peakMarker.remove();
								}
								peakMarkers.clear();

								// Manual peaks are cleared in the stored file by replacing the
								// list with an empty one and saving.
								FileStorage.OfflineMapData file = new FileStorage.OfflineMapData(getApplicationContext(), false, true);

								file.manualPeaks = new ArrayList<>();
								if (file.save(getApplicationContext()))
								{
									Toast.makeText(getApplicationContext(), getString(R.string.Successfully_removed), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getApplicationContext(), getString(R.string.Error_processing_request), Toast.LENGTH_SHORT).show();
								}
								binding.peaksManualDescr.setText("0");
								refreshOverlays(true);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.show();
			}
		});
		binding.trailsManualClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(OfflineMapActivity.this)
						.setMessage(R.string.Remove_selected_offline_trails)
						.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Same flow as clearing manual peaks, but for trails; here the
								// polylines are removed after saving rather than before.
								FileStorage.OfflineMapData file = new FileStorage.OfflineMapData(getApplicationContext(), false, true);
								file.manualTrails = new ArrayList<>();
								if (file.save(getApplicationContext()))
								{
									Toast.makeText(getApplicationContext(), getString(R.string.Successfully_removed), Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getApplicationContext(), getString(R.string.Error_processing_request), Toast.LENGTH_SHORT).show();
								}

								for (Polyline trailPolyline : trailPolylines)
								{
									trailPolyline.remove();
								}
								trailPolylines.clear();

								binding.trailsManualDescr.setText("0");
								refreshOverlays(true);
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						})
						.show();
			}
		});

		// Without GPS the activity closes before the map or the connectivity receiver is set up.
		if (!MainActivity.isGpsEnabled(getApplicationContext()))
		{
			Toast.makeText(getApplicationContext(), getString(R.string.Please_turn_on_GPS), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// Both fine and coarse location must be held. Otherwise a request is made, and the map
		// loads from onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			MainActivity.requestLocationPermissionsFrom(this);
		} else {
			initMapFragment();
		}

		// Registered after the permission branch, so it is in place whether or not the map is
		// already loading.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		registerReceiver(connectivityReceiver, intentFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is what onOptionsItemSelected checks for the download action.
		menu.add(0, 0, 0, R.string.Downloading_offline_map);
		MenuItem downloadMenu = menu.getItem(menu.size() - 1);
		int iconSize = DisplayUtils.dpToPx(getApplicationContext(), 20);
		Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.download_ico);
		// The icon is scaled to an area of iconSize squared pixels: 20 dp at a density of 2 is 40
		// px, an area of 1600.
		Bitmap scaledBitmap = BitmapUtils.scaleToArea(originalBitmap, iconSize * iconSize);
		Drawable drawableForMenu = new BitmapDrawable(getResources(), scaledBitmap);
		//tint white
		DrawableCompat.setTint(drawableForMenu, Color.WHITE);
		downloadMenu.setIcon(drawableForMenu);
		//always show in the action bar
		downloadMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Tracker and sensor are null when onMapReady never ran, hence the checks.
		if (locationProvider != null)
		{
			locationProvider.stop();
		}
		if (orientationSensor != null)
		{
			orientationSensor.stop();
		}
		// When onCreate returned early for missing GPS, the receiver was never registered, and
		// unregisterReceiver then throws IllegalArgumentException, which the catch absorbs.
		try {
			unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		// While the loading screen shows, menu items are consumed without action.
		if (binding.progressScreen.isShown())
		{
			return true;
		}
		if (item.getItemId() == 0) //download  the automatic map
		{
			showDownloadDialog();
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopped while paused and restarted in onResume.
		if (locationProvider!=null) locationProvider.stop();
		if (orientationSensor != null)
		{
			orientationSensor.stop();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		PermissionResults permissionResults = new PermissionResults(permissions, grantResults);
		// Only request code 90 is handled; both location permissions must be granted, or the
		// activity closes.
		if (requestCode == 90)
		{
			if (permissionResults.grantedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)
			&& permissionResults.grantedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				initMapFragment();
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.Please_grant_permissions), Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both are null before the map is ready; in that case onMapReady starts them itself.
		if (locationProvider!=null) locationProvider.start(1000, 1, this);
		if (orientationSensor != null) {
			orientationSensor.start();
		}
	}

	/**
	 * On the first location it updates the declination and the marker as onMovement does, then
	 * redraws the overlays and animates the camera there at zoom 10.
	 */
	@Override
	public void onFirstFix(Location location) {
		declination = new GeomagneticField((float)location.getLatitude(),(float)location.getLongitude(),(float)location.getAltitude(),System.currentTimeMillis()).getDeclination();
		locationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
		locationMarker.setVisible(true);

		// Forced, and done before the camera moves; the onCameraIdle after the animation redraws
		// again only if the new viewport differs enough.
		refreshOverlays(true);

		map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 10.0F));
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		Intent intent;
		// Peak tags open PeakActivity with "id". Trail tags open TrailActivity with "id". Any
		// other tag does nothing.
		if (marker.getTag() instanceof Peak){
			Peak peak = (Peak) marker.getTag();
			if (peak == null)
			{
				return;
			}
			intent = new Intent(getApplicationContext(), PeakActivity.class);
			intent.putExtra("id", peak.id);
		} else if (marker.getTag() instanceof Trail) {
			Trail trail = (Trail) marker.getTag();
			if (trail == null)
			{
				return;
			}
			intent = new Intent(getApplicationContext(), TrailActivity.class);
			intent.putExtra("id", trail.id);
		} else {
			return;
		}
		startActivity(intent);
	}

	@Override
	public void onPolylineClick(Polyline polyline) {
		// Opens TrailInfoDialog only when polyline.getTag() yields a Trail.
		if (polyline.getTag() instanceof Trail)
		{
			Trail trail = (Trail)polyline.getTag();
			new TrailInfoDialog(this, trail).show();
		}
	}
}
