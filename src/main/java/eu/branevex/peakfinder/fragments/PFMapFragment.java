/*
 * Shows peaks and trails on a Google map, fetching them through ApiClient when online or filtering
 * locally saved copies when offline, and opens dialogs or activities from marker, line and map
 * callbacks. u0 creates the location provider, compass helper and tile provider and registers a
 * connectivity receiver that z0 removes. onCreateView then wires the buttons and
 * MapSettingsDialog, and P0 attaches the map fragment whose onMapReady stores the map.
 * refreshPeaks reads the dialog's filters and hands each result to applyPeaksAndTrails, which
 * diffs it against peakMarkers and trailLines. Location and compass callbacks keep declination,
 * the location marker and the camera in step.
 */
package eu.branevex.peakfinder.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.o;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.sollanex.layouts.SwitchCont;

import eu.branevex.peakfinder.AddPeakActivity;
import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.PeakActivity;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.dialogs.BaseDialog;
import eu.branevex.peakfinder.dialogs.PeakInfoDialog;
import eu.branevex.peakfinder.dialogs.TrailInfoDialog;
import eu.branevex.peakfinder.layouts.DisallowParentsInterceptFrameLayout;
import eu.branevex.peakfinder.layouts.FloatingActionButtonOnOff;
import eu.branevex.peakfinder.layouts.MapTypeSpinner;
import eu.branevex.peakfinder.layouts.MinMaxPicker;
import eu.branevex.peakfinder.layouts.PeakNameDisplayTypeSpinner;
import eu.branevex.peakfinder.model.MarkerInfoWindowAdapter;
import eu.branevex.peakfinder.model.MyLocationIcon;
import eu.branevex.peakfinder.model.NearbyPeak;
import eu.branevex.peakfinder.model.OfflineTileProvider;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.PeakLabelIcon;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.utils.ApiClient;
import eu.branevex.peakfinder.utils.ApiClient.ApiParams;
import eu.branevex.peakfinder.utils.ApiClient.SearchRequest;
import eu.branevex.peakfinder.utils.CompassHelper;
import eu.branevex.peakfinder.utils.DensityUtils;
import eu.branevex.peakfinder.utils.DistanceFormat;
import eu.branevex.peakfinder.utils.EagleEyeSettings;
import eu.branevex.peakfinder.utils.ElevationFormatter;
import eu.branevex.peakfinder.utils.LocationProvider;
import eu.branevex.peakfinder.utils.PeakData;
import eu.branevex.peakfinder.utils.PermissionResult;

import geo.map.util.BoundingBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PFMapFragment extends Fragment implements OnMapReadyCallback,
		GoogleMap.e, GoogleMap.h, GoogleMap.b, GoogleMap.g, LocationProvider.Listener,
		GoogleMap.c, GoogleMap.k {
    /**
     * Camera bearing in degrees from the last compass update, folded into the 0 to 360 range by
     * the compass listener set up in onCreateView.
     */
    private double bearing = 0.0;

	/**
	 * Filter set sent with each online request. u0 seeds it with a nearest-first peak filter
	 * capped at 50. refreshPeaks overwrites peakFilter and trailFilter from the settings dialog
	 * every time, and sets each one to null when its show switch is off.
	 */
	public ApiClient.SearchRequest searchRequest;

	/**
	 * Decided once in u0 from MainActivity.isOnline. When true, refreshPeaks filters loadedPeaks
	 * and loadedTrails locally instead of calling ApiClient. The connectivity receiver only swaps
	 * map tiles and never changes this flag.
	 */
	private boolean offlineMode = false;

	/**
	 * Offline cache, filled once from PeakData.PeakSaver on the first offline refresh. On every
	 * later refresh, sortAndFilterResults sorts these lists in place and writes new distances into
	 * their items.
	 */
	private ArrayList<Trail> loadedTrails = null;
	private ArrayList<NearbyPeak> loadedPeaks = null;

	public MapSettingsDialog settingsDialog;

	private CompassHelper compassHelper;

	/**
	 * Pending single-peak fetch started by onMapReady for a deep-linked peak. It is cancelled
	 * before a new fetch and in z0; trailLoadTask is the trail counterpart.
	 */
	private ApiClient.ApiParams<NearbyPeak> peakLoadTask;
	/**
	 * Gate read by requestLocationUpdates: location updates start only while it is true.
	 */
	private boolean followLocation = true;
	/**
	 * True until a map gesture in onCameraMoveStarted or a call to applyDeepLink clears it. While
	 * true, onMapReady jumps to the stored last location and onLocationChanged recentres the
	 * camera on every update.
	 */
	private boolean followingUser = true;
	/**
	 * Ids of a deep-linked peak and trail; 0 means none. onMapReady fetches and frames the target,
	 * and applyPeaksAndTrails opens its info when focusOnTarget is set. Both methods reset the ids
	 * to 0 afterwards.
	 */
	public int peakIdToFocus = 0;
	public long trailIdToFocus = 0L;
	/**
	 * Both set by applyDeepLink. animateCamera picks map.f over map.k when framing the target;
	 * focusOnTarget lets applyPeaksAndTrails open the target's info dialog.
	 */
	private boolean animateCamera = true;
	private boolean focusOnTarget = false;
	private ApiClient.ApiParams<Trail> trailLoadTask;
	private LocationProvider locationProvider;
	/**
	 * Current map-objects request. A new refresh cancels it before starting another, so only the
	 * newest response is applied; gestures and z0 also cancel it.
	 */
	private ApiClient.ApiParams<JSONObject> peaksRequestTask = null;
	public GoogleMap map;

	private PeakMapListener mapListener;

	private FloatingActionButton filterButton;
	private SupportMapFragment mapFragment;

	private FloatingActionButtonOnOff realtimeRotateButton;

	/**
	 * Magnetic declination in degrees from GeomagneticField at the latest location. The compass
	 * listener passes it to compassHelper's heading calculator on each update; it stays 0 until
	 * the first location arrives.
	 */
	private double declination = 0.0;
	
	private FloatingActionButton myLocationButton;

	private ProgressBar progressBar;

	/**
	 * Visible bounds of the last refresh that went through. It is null before the first one, so
	 * the first refresh never takes the early return.
	 */
	private BoundingBox lastSearchBounds = null;

	/**
	 * Created by whichever location callback runs first and only moved after that, so its title
	 * comes from that first callback.
	 */
	private Marker myLocationMarker;

	private FrameLayout mapContainer;

	private FrameLayout contentContainer;

	/**
	 * Tile source that updateTileOverlay adds as an overlay while the device is offline.
	 */
	private OfflineTileProvider offlineStore;

	@Override
	@SuppressLint("ResourceType")
	public View onCreateView(LayoutInflater inflater,
						 ViewGroup container, Bundle savedInstanceState) {
		// Without a z() result no layout is inflated and the base Fragment view is returned, so
		// none of the view fields are assigned.
		if (z() == null) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		View root = inflater.inflate(R.layout.pf_map_fragment, container,
				false);
		offlineRow = (FrameLayout) root
				.findViewById(R.id.showingOfflineContentRow);
		contentContainer = (FrameLayout) root.findViewById(R.id.container);
		mapContainer = (FrameLayout) root.findViewById(R.id.map);

		progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
		
		realtimeRotateButton = (FloatingActionButtonOnOff) root.findViewById(R.id.realtimeRotate);
		myLocationButton = (FloatingActionButton) root
				.findViewById(R.id.myLocation);
		filterButton = (FloatingActionButton) root
				.findViewById(R.id.filter);
		
		// Jumps back to the last known location at zoom 10. Nothing happens before the first
		// location or before the map is ready. With realtime rotation on it uses map.k instead of
		// map.f.
		myLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Location loc = locationProvider.lastLocation();
				if (map != null && loc != null) {
					LatLng latLng = new LatLng(loc.getLatitude(),
							loc.getLongitude());
					if (realtimeRotateButton.isOn()) {
						map.k(CameraUpdateFactory.newLatLngZoom(latLng, 10.0F));
					} else {
						map.f(CameraUpdateFactory.newLatLngZoom(latLng, 10.0F));
					}
				}
			}
		});

		myLocationButton.l();
		
		// Shows or hides the settings dialog. Closing it by OK or by cancel clears the map and
		// forces a refresh, through the handlers set below.
		filterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (settingsDialog.isShowing()) {
					settingsDialog.dismiss();
				} else {
					settingsDialog.show();
				}
			}
		});
		
		// compassHelper must already exist here, which requires u0 to have run before
		// onCreateView. Each compass update feeds the corrected heading into a CameraPosition
		// builder seeded from map.h(), so the rest of the current camera position is kept.
		compassHelper
				.setListener(new CompassHelper.Listener() {

					@Override
					public void onUpdate() {
						CompassHelper.Heading result = compassHelper.headingCalculator
								.getHeading(declination);
						// Adding 360 before the modulo folds negative azimuths into range: -30
						// gives 330 and 370 gives 10. Java's % keeps the sign, so only azimuths
						// from -360 upward end up in 0 to 360.
						bearing = (result.azimuth + 360.0) % 360.0;
						if (map != null) {
							CameraPosition.Builder builder = CameraPosition
									.builder(map.h());
							builder.a((float) bearing);
							CameraPosition cameraPosition = builder.b();
							map.k(CameraUpdateFactory
									.newCameraPosition(cameraPosition));
						}
					}
				});
		// The rotate button only starts and stops the compass; the camera then turns through the
		// compass listener above.
		realtimeRotateButton.setToggleListener(new FloatingActionButtonOnOff.OnToggleListener() {

			@Override
			public void onToggle(View view, boolean on) {
				final CompassHelper compass = compassHelper;
				if (on) {
					compass.start();
				} else {
					compass.stop();
				}
			}
		});
		
		// Built once per view. Both OK and cancel drop every marker and line before a forced
		// refresh, so changed filters apply to all objects on the map, not only to newly fetched
		// ones.
		settingsDialog = new MapSettingsDialog(z());
		settingsDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				W(android.R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearMarkers();
						refreshPeaks(true);
					}
				});
		settingsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				clearMarkers();
				refreshPeaks(true);
			}
		});

		return root;
	}

	/**
	 * Removes every peak marker, every trail line and the focus circle from the map and empties
	 * both lists. The next applyPeaksAndTrails then treats everything as new, and
	 * getVisiblePeakIds and getVisibleTrailIds return empty lists until it runs.
	 */
	private void clearMarkers() {
		for (Marker marker : this.peakMarkers) {
			marker.d();
		}
		this.peakMarkers.clear();
		for (com.google.android.gms.maps.model.n poly : trailLines) {
			poly.b();
		}
		this.trailLines.clear();
		if (focusCircle != null) {
			focusCircle.b();
		}
		focusCircle = null;
	}

	/**
	 * Holds the filter controls and turns picker positions into the numbers refreshPeaks sends.
	 * The pickers report fractions from 0 to 1. The getters scale them by 8848 for peak height, by
	 * trailLengthScale for trail length and by elevGainScale for elevation gain, truncating to
	 * int.
	 */
	public class MapSettingsDialog extends BaseDialog {

		public CheckBox myAscentsCheck;
		public CheckBox peakNamesCheck;
		public SwitchCont showPeaksSwitch;
		public SwitchCont showTrailsSwitch;
		public CheckBox waymarkedCheck;
		public CheckBox customTrailsCheck;
		public EditText limitEdit;
		public SwitchCompat nearestSwitch;
		public boolean includeSummited;
		public boolean includeUnnamed ;
		public boolean includeTrailsWithoutName;
		public PeakNameDisplayTypeSpinner peakNameDisplaySpinner;
		public MapTypeSpinner mapTypeSpinner;

		// peaks
		public TextView peakHeightSpanText;
		public DisallowParentsInterceptFrameLayout peakHeightPickerCont;
		public MinMaxPicker peakHeightPicker;

		// trails
		public TextView trailLengthSpanText;
		public DisallowParentsInterceptFrameLayout trailLengthPickerCont;
	    public MinMaxPicker trailLengthPicker;
	    public TextView elevGainSpanText;
	    public MinMaxPicker elevGainPicker;
	    /**
	     * For these two ranges, a picker maximum of exactly 1.0 means no upper limit: the label
	     * shows ∞ and the getter returns 0.
	     */
	    private int trailLengthScale = 50000;
		private int elevGainScale = 3000;


		protected MapSettingsDialog(Context context) {
			super(context);
			includeSummited = false;
			includeUnnamed = false;
			includeTrailsWithoutName = false;

			initViews(); 
		}
		
		private void initViews() {
			// Without o() the dialog gets no layout, and none of the view fields below are
			// assigned.
			if (PFMapFragment.this.o() == null) {
				return;
			}

			LayoutInflater inflater = LayoutInflater.from(getContext());
			View view = inflater.inflate(R.layout.pf_map_fragment_settings,
					new FrameLayout(getContext()), false);
			// MATCH_PARENT width and WRAP_CONTENT height replace whatever layout params the
			// inflated root had before setView.
			view.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			setView(view);

			mapTypeSpinner = (MapTypeSpinner) view
					.findViewById(R.id.mapType);
			showPeaksSwitch = (SwitchCont) view
					.findViewById(R.id.showPeaks);
			
			final LinearLayout peaksFilterCont = (LinearLayout) view
					.findViewById(R.id.peaksFilterCont);
			
			peakHeightSpanText = (TextView) view
					.findViewById(R.id.peakHeightSpanText);
			peakHeightPickerCont = (DisallowParentsInterceptFrameLayout) view
					.findViewById(R.id.peakHeightPickerCont);
			peakHeightPicker = (MinMaxPicker) view
					.findViewById(R.id.peakHeightPicker);
			limitEdit = (EditText) view
					.findViewById(R.id.limit);
			myAscentsCheck = (CheckBox) view
					.findViewById(R.id.myAscents);

			peakNamesCheck = (CheckBox) view
					.findViewById(R.id.peakNames);
			peakNameDisplaySpinner = (PeakNameDisplayTypeSpinner) view.findViewById(R.id.peakNameDisplayTypeSpinner);
			
			nearestSwitch = (SwitchCompat) view
					.findViewById(R.id.nearestSwitch);

			showTrailsSwitch = (SwitchCont) view
					.findViewById(R.id.showTrails);
			waymarkedCheck  = (CheckBox) view
					.findViewById(R.id.waymarkedTrails);
			customTrailsCheck = (CheckBox) view
					.findViewById(R.id.customTrails);
			
			trailLengthSpanText = (TextView) view
					.findViewById(R.id.trailLengthSpanText);
			trailLengthPickerCont = (DisallowParentsInterceptFrameLayout) view
					.findViewById(R.id.trailLengthPickerCont);
		    trailLengthPicker = (MinMaxPicker) view
					.findViewById(R.id.trailLengthPicker);

			elevGainSpanText = (TextView) view
					.findViewById(R.id.trailElevGainSpanText);
			DisallowParentsInterceptFrameLayout elevGainPickerCont = (DisallowParentsInterceptFrameLayout) view
					.findViewById(R.id.trailElevGainSpanPickerCont);
		    elevGainPicker = (MinMaxPicker) view
					.findViewById(R.id.trailElevGainSpanPicker);


			peakHeightPickerCont.addParentToDisallow(scrollContainer);
			trailLengthPickerCont.addParentToDisallow(scrollContainer);

			// The initial label shows the full 0 to 8848 range before the picker reports anything.
			peakHeightSpanText
					.setText(ElevationFormatter.of(0.0).toValueString(getContext())
							+ " - "
							+ ElevationFormatter.of(
									8848.0)
									.toUnitString(getContext()));
			peakHeightPicker
					.setInteractionListener(new MinMaxPicker.InteractionListener() {

						@Override
						public void onDiscreteChanged(int min, int max, int selector) {
						}

						@Override
						public void onContinuousChanged(double min, double max) {
							// Picker fractions are scaled by 8848 and truncated, so a range of
							// 0.25 to 0.5 reads 2212 - 4424. Only the upper end is rendered with
							// toUnitString.
							peakHeightSpanText.setText(ElevationFormatter.of(
									(int) (min * 8848.0))
									.toValueString(getContext())
									+ " - "
									+ ElevationFormatter.of(
									(int) (max * 8848.0))
									.toUnitString(getContext()));
						}
					});
			peakNamesCheck
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// The label-type spinner only matters when labels are shown, so it is
							// hidden while the checkbox is off.
							peakNameDisplaySpinner.setVisibility(isChecked ? View.VISIBLE : View.GONE);
						}
					});
			
			boolean flag = MainActivity.featureFlag;
			
			// A map-type choice applies at once through updateTileOverlay. While offline the
			// choice has no effect, because that method forces map type 0.
			mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {				
				}
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					 updateTileOverlay();
				}
			});
			
			limitEdit.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Caps typed values at 100 by replacing the text. setText re-enters this
					// watcher once, and since 100 does not exceed the cap, it stops there. Empty
					// or non-numeric text is left for getLimit to handle.
					try {
						int value = Integer.parseInt(s.toString());
						if (value > 100) {
							limitEdit.setText("100");
						}
					} catch (Exception e) {}
				}
			});

			trailLengthSpanText
					.setText(DistanceFormat.of(0)
							.format(getContext(), 0)
							+ " - "
							+ "\u221E");
			trailLengthPicker
					.setInteractionListener(new MinMaxPicker.InteractionListener() {

						@Override
						public void onDiscreteChanged(int min, int max, int selector) {

						}

						@Override
						public void onContinuousChanged(double min, double max) {
							// The minimum is formatted with 0 decimals and the maximum with 1.
							// With trailLengthScale 50000, a range of 0.1 to 0.4 passes 5000 and
							// 20000 to DistanceFormat, and a maximum of exactly 1.0 shows ∞.
							String label =
									DistanceFormat
											.of((int)(min * trailLengthScale))
											.format(getContext(), 0)
							+ " - "
							+ (  (max == 1.0)  ? ("\u221E") : (DistanceFormat
									.of((int)(max * trailLengthScale))
									.format(getContext(), 1)));
							trailLengthSpanText.setText(label);
						}

					});

			elevGainSpanText
					.setText(ElevationFormatter.of(0.0)
							.toUnitString(getContext())
							+ " - "
							+ "\u221E");
            elevGainPicker
					.setInteractionListener(new MinMaxPicker.InteractionListener() {

						@Override
						public void onDiscreteChanged(int min, int max, int selector) {

						}

						@Override
						public void onContinuousChanged(double min, double max) {
							// Same scheme with elevGainScale 3000: a range of 0.1 to 0.5 gives 300
							// and 1500, and a maximum of 1.0 shows ∞.
							String label =
									ElevationFormatter
											.of((int)(min * elevGainScale))
											.toUnitString(getContext())
									+ " - "
									+ ((max == 1.0) ? ("\u221E") : (ElevationFormatter
									.of((int)(max * elevGainScale))
									.toUnitString(getContext())));
							elevGainSpanText.setText(label);
						}

					});
		}
		
		/**
		 * Falls back to 25 when the field is empty or not a number. No lower bound is applied, so
		 * 0 or a negative number is returned as typed. Values above 100 are already capped by the
		 * watcher in initViews.
		 */
		public int getLimit() {
			try {
				return Integer.parseInt(limitEdit.getText().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 25;
		}

		/**
		 * Scales the picker maximum by 8848 and truncates, so 0.999 gives 8839. getPeakHeightMin
		 * below uses the same scaling for the minimum.
		 */
		public int getPeakHeightMax() {
			return (int) (peakHeightPicker.getMax() * 8848.0);
		}

		public int getPeakHeightMin() {
			return (int) (peakHeightPicker.getMin() * 8848.0);
		}

		/**
		 * Returns 0 for an open-ended maximum of 1.0; otherwise returns the fraction times
		 * elevGainScale, so 0.5 gives 1500.
		 */
		public int getElevGainMax() {
			return (elevGainPicker.getMax() == 1.0) ? 0 : (int) (elevGainPicker
					.getMax() * elevGainScale);
		}

		public int getElevGainMin() {
			return (int) (elevGainPicker
					.getMin() * elevGainScale);
		}

		/**
		 * Same open-ended rule: 1.0 gives 0, and 0.3 gives 15000 with trailLengthScale 50000.
		 */
		public int getTrailLengthMax() {
			return (trailLengthPicker
					.getMax() == 1.0) ? 0 : (int) (trailLengthPicker
					.getMax() * trailLengthScale);
		}

		public int getTrailLengthMin() {
			return (int) (trailLengthPicker
					.getMin() * trailLengthScale);
		}

	}

	/**
	 * Markers this fragment placed; each tag is a NearbyPeak or a Peak. trailLines below holds
	 * the trail polylines, tagged with their Trail.
	 */
	private ArrayList<Marker> peakMarkers = new ArrayList<>();

	private ArrayList<com.google.android.gms.maps.model.n> trailLines = new ArrayList<>();

	/**
	 * Outline drawn around focusBounds in offline mode. It is removed and redrawn on each
	 * applyPeaksAndTrails and dropped by clearMarkers.
	 */
	private com.google.android.gms.maps.model.l focusCircle = null;

	private FrameLayout offlineRow;

	/**
	 * Non-null only while the offline tile overlay is on the map. updateTileOverlay uses it to add
	 * the overlay once and to remove it when the device is back online.
	 */
	private TileOverlay tileOverlay = null;

	/**
	 * Collects the ids of the peaks behind the current markers, testing for NearbyPeak before
	 * Peak. Because a NearbyPeak is assigned to a Peak variable here, NearbyPeak must be a Peak
	 * subtype. Markers whose b() is neither type are skipped.
	 */
	private ArrayList<Integer> getVisiblePeakIds() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Marker marker : peakMarkers) {
			Peak p;
			if (marker.b() instanceof NearbyPeak) {
				p = (NearbyPeak) marker.b();
			} else if (marker.b() instanceof Peak) {
				p = (Peak) marker.b();
			} else {
				continue;
			}
			ids.add(p.id);
		}
		return ids;
	}

	public static Marker createPeakMarker(Context context,
											 GoogleMap map, NearbyPeak peak, boolean showLabels, String labelText) {

		// Returns null when either context or map is null, before reading the peak. Label mode
		// draws a PeakLabelIcon bitmap of size 55 and ignores the drawable chosen below.
		if (context == null) {
			return null;
		}
		if (map == null) {
			return null;
		}
		LatLng latLng = new LatLng(peak.lat, peak.lon);
		
		// The drawable depends on two flags. Saved and not summited gives location_ico, and saved
		// and summited gives location_ico_summited. Unsaved gives location_ico_new_peak, or
		// location_ico_new_summited when summited.
		int icoRes = R.drawable.location_ico;
		if (!peak.saved) {
			icoRes = R.drawable.location_ico_new_peak;
			if (peak.isSummited()) {
				icoRes = R.drawable.location_ico_new_summited;
			}
		} else {
			if (peak.isSummited()) {
				icoRes = R.drawable.location_ico_summited;
			}
		}
		
		Marker marker;
		if (showLabels) {
			String text = peak.name;
			// Blank or whitespace-only label text falls back to the peak name. applyPeaksAndTrails
			// relies on this when no location is known for distance labels.
			if (labelText != null && labelText.trim().length()>0) {
				text = labelText;
			}
			PeakLabelIcon mark = new PeakLabelIcon(55.0, text, peak
					.isSummited(), context);
			float anchorV = mark.getAnchor();

			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(latLng);
			markerOptions.icon(BitmapDescriptorFactory
					.fromBitmap(mark.getBitmap()));
			markerOptions.f0(anchorV, 1.0F);

			marker = map.addMarker(markerOptions);
		} else {
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(latLng);
			markerOptions.w0(peak.name);
			markerOptions
					.icon(BitmapDescriptorFactory
							.fromResource(icoRes));
			marker = map.addMarker(markerOptions);
		}
		return marker;
	}

	public static com.google.android.gms.maps.model.n createTrailLine(Context context,
																  GoogleMap map, Trail trail) {

		// Returns null without a context or map. The line is 3 dp wide, in the trail's colour over
		// its geometry points. The pattern from createStrokePatterns is passed only when
		// trail.solid is false.
		if (context == null) {
			return null;
		}
		if (map == null) {
			return null;
		}

		List<PatternItem> strokePattern = createStrokePatterns(context);

        com.google.android.gms.maps.model.n polyline;

		o polylineOptions = new o();
		polylineOptions.u0(DensityUtils.dpToPx(context, 3.0));
		polylineOptions.h0(trail.color);
		polylineOptions.g0(trail.geometry.points());
		if (!trail.solid) {
			polylineOptions.t0(strokePattern);
		}
		polyline = map.d(polylineOptions);

		return polyline;
	}

	/**
	 * Entry point for every reload. forced is true after settings changes and peak edits, and
	 * false when I1 calls it. Unforced calls are skipped when the view barely changed. Otherwise
	 * the new bounds are recorded, and either the offline lists are filtered or a request is sent
	 * and its response is diffed into the map.
	 */
	private void refreshPeaks(final boolean forced) {
		Log.w(getClass().getSimpleName(), "Get new peaks");

		if (z() == null) {
			Log.w(getClass().getSimpleName(), "Context is null");
			return;
		}
		if (map == null) {
			Log.w(getClass().getSimpleName(), "Map is null");
			return;
		}
		float zoom = map.h().f;
		Log.w(getClass().getSimpleName(), "Zoom: " + zoom);

		// Built from map.i() before the checks so it can be compared with lastSearchBounds and
		// then replace it.
		BoundingBox newBox = new BoundingBox(
				map.i().a().i);

		// diffRatio is always the larger diameter over the smaller, so zooming in or out by the
		// same factor scores the same. Example: last 10 km and new 12 km give 1.2, which is below
		// 1.3, so an unforced call returns if the centre is also near. New 15 km gives 1.5 and
		// reloads. distCenterRatio is only logged.
		if (lastSearchBounds != null) {
			// find out if the bounds have changed substantially
			double diffRatio = lastSearchBounds
					.getDiameter() / newBox.getDiameter();
			if (newBox.getDiameter() > lastSearchBounds
					.getDiameter()) {
				// if it's a zoom out, the ratio needs to be reversed
				diffRatio = newBox.getDiameter()
						/ lastSearchBounds.getDiameter();
			}
			double distFromCenter = lastSearchBounds
					.distanceTo(newBox.getCenter());

			double distCenterRatio = distFromCenter
					/ (lastSearchBounds.getDiameter() / 2.0);

			Log.w(getClass().getSimpleName(), "Bounds diameter ratio: " + diffRatio);
			Log.w(getClass().getSimpleName(), "Distance from center ratio: " + distCenterRatio);

			// Skipping needs both the isNearCenter test with 0.15 and a ratio below 1.3. A pan
			// that fails isNearCenter always reloads, whatever the zoom.
			if (lastSearchBounds.isNearCenter(
					newBox.getCenter(), 0.15)) {
				// only zoom change for refresh
				if (diffRatio < 1.3) {
					Log.w(getClass().getSimpleName(), "Within refresh threshold");
					if (!forced) {
						return;
					} else {
						Log.w(getClass().getSimpleName(), "Forced reload");
					}
				}
			}
		}
		// Updated only when the refresh goes ahead. Small moves that are each skipped are
		// therefore compared against the same older bounds, and together they eventually trigger a
		// reload.
		lastSearchBounds = newBox;

		// Offline refreshes never touch the network. Once both cached lists exist they are
		// re-sorted and diffed; the first time, they are loaded and then filtered.
		if (offlineMode) {
			if (loadedPeaks != null && loadedTrails != null) {
				sortAndFilterResults();
			} else {

                // The PeakSaver is built on the new thread, while the loads and the map update run
                // through runOnUiThread. If o() is null at that point nothing is loaded, and the
                // lists stay null for the next refresh to try again.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final PeakData.PeakSaver saver = new PeakData.PeakSaver(z());
                        if (o() != null) {
                            o().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (loadedPeaks == null) {
                                        loadedPeaks = saver.loadPeaks(true, true);
                                    }
                                    if (loadedTrails == null) {
                                        loadedTrails = saver.loadTrails(true, true);
                                    }
                                    sortAndFilterResults();
                                }
                            });
                        }
                    }
                }).start();
            }
			return;
		}

		// Peak and trail filters are rebuilt from the dialog on every request, and a show switch
		// that is off sends null for that filter. The ids already on the map are sent along with
		// each filter.
		SearchRequest.PeakFilter.PeakSort peakSort = settingsDialog.nearestSwitch.isChecked()
				? SearchRequest.PeakFilter.PeakSort.NEAREST
				: SearchRequest.PeakFilter.PeakSort.HIGHEST;
		searchRequest.peakFilter = settingsDialog.showPeaksSwitch.isChecked() ? new SearchRequest.PeakFilter(
				peakSort,
				settingsDialog.myAscentsCheck.isChecked(),
				settingsDialog.includeSummited, settingsDialog.includeUnnamed,
				settingsDialog.getPeakHeightMin(), settingsDialog.getPeakHeightMax(),
				settingsDialog.getLimit(),
				getVisiblePeakIds()) : null;

		// Trails are always requested nearest-first, with the fixed values 35 and 1.3 passed to
		// TrailFilter.
		searchRequest.trailFilter = settingsDialog.showTrailsSwitch.isChecked() ? new SearchRequest.TrailFilter(
				SearchRequest.TrailFilter.TrailSort.NEAREST, settingsDialog.includeTrailsWithoutName, settingsDialog.waymarkedCheck.isChecked(), settingsDialog.customTrailsCheck.isChecked(),
				settingsDialog.getTrailLengthMin(), settingsDialog.getTrailLengthMax(),
				settingsDialog.getElevGainMin(), settingsDialog.getElevGainMax(),
				35, 1.3, getVisibleTrailIds()
		) : null;

		searchRequest.extraFilter1 = null;
		searchRequest.extraFilter2 = null;

		// Only one map request is kept: an older pending one is cancelled before the new one
		// starts.
		if (peaksRequestTask != null) {
			peaksRequestTask.cancel(true);
		}
		// prepare hides the progress bar and hands back z(). onLoaded returns early once z() is
		// null, so a late response after detachment changes nothing.
		peaksRequestTask = ApiClient.requestMapObjects(z(),
				newBox, searchRequest,
				mapFragment.Z(),
				new ApiParams.LoadCallback<JSONObject>() {

					@Override
					public Context prepare(ApiParams.ApiError error) {
						progressBar.setVisibility(View.GONE);
						return z();
					}

					@Override
					public void onLoaded(JSONObject json,
										 ApiParams.ApiError error) {
						if (z() == null) {
							return;
						}
						progressBar.setVisibility(View.GONE);
						try {
							JSONArray peaksJsonArray = new JSONArray();
							JSONArray peaksRemoveJsonArray = new JSONArray();
							JSONArray trailsJsonArray = new JSONArray();
							JSONArray trailsRemoveJsonArray = new JSONArray();
							JSONArray objectJsonArray = new JSONArray();
							JSONArray objectRemoveJsonArray = new JSONArray();

							// Each key is optional. A missing key leaves an empty array, so a
							// response without peaks adds and removes no peaks.
							if (json.has("peaks")) {
								peaksJsonArray = json.getJSONArray("peaks");
							}
							if (json.has("peaks_remove")) {
								peaksRemoveJsonArray = json
										.getJSONArray("peaks_remove");
							}
							if (json.has("trails")) {
								trailsJsonArray = json
										.getJSONArray("trails");
							}
							if (json.has("trails_remove")) {
								trailsRemoveJsonArray = json
										.getJSONArray("trails_remove");
							}

							if (json.has("map_objects")) {
								objectJsonArray = json.getJSONArray("map_objects");
							}
							if (json.has("map_objects_remove")) {
								objectRemoveJsonArray = json
										.getJSONArray("map_objects_remove");
							}

							ArrayList<NearbyPeak> peaks = NearbyPeak
									.fromJsonArray(peaksJsonArray);

							ArrayList<Integer> peaksToRemove = new ArrayList<Integer>();
							for (int i = 0; i < peaksRemoveJsonArray.length(); i++) {
								peaksToRemove.add(peaksRemoveJsonArray.getInt(i));
							}
							ArrayList<Trail> trails = Trail
									.fromJsonArray(trailsJsonArray);

							ArrayList<Long> trailsToRemove = new ArrayList<Long>();
							for (int i = 0; i < trailsRemoveJsonArray.length(); i++) {
								trailsToRemove.add(trailsRemoveJsonArray.getLong(i));
							}

							// A malformed array or id throws JSONException before this call, so
							// nothing from a bad response reaches the map; a toast is shown
							// instead.
							applyPeaksAndTrails(peaks, peaksToRemove,
									trails, trailsToRemove);

						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(
									z(),
									W(R.string.Error_processing_received_data),
									Toast.LENGTH_SHORT).show();
						}

					}
				});
		// The progress bar is shown after execute. It is hidden by prepare, by onLoaded, or when a
		// gesture cancels the request.
		peaksRequestTask.execute();
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Ids of the trails behind the current polylines; lines whose a() is not a Trail are skipped.
	 */
	private ArrayList<Long> getVisibleTrailIds() {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (com.google.android.gms.maps.model.n poly: trailLines) {
			if (poly.a() instanceof Trail) {
				ids.add(((Trail) poly.a()).id);
			}
		}
		return ids;
	}

	/**
	 * Hypotenuse of the two ratios from getPixelsPerDegree: ratios 3 and 4 give 5. Returns 0 when
	 * the map or the view is null.
	 */
	public static double getViewDiagonal(GoogleMap map, View mapView) {
		double[] pixelsPerDegree = getPixelsPerDegree(map, mapView);
		return Math.sqrt(
				(pixelsPerDegree[0] * pixelsPerDegree[0]) + (pixelsPerDegree[1] * pixelsPerDegree[1]));
	}

	/**
	 * Divides the view's pixel width and pixel height by two DensityUtils.GeoUtils.distanceMeters
	 * results, each measured between two points taken from the visible bounds. The result is
	 * pixels per unit of that distance along each axis, so a 1080-pixel-wide view over a width of
	 * 5400 gives 0.2.
	 */
	public static double[] getPixelsPerDegree(GoogleMap map, View mapView) {
		if (map == null || mapView == null) {
			return new double[]{0.0, 0.0};	
		}

		LatLngBounds bounds = map.i().a().i;
		
		double lonDiagLength = DensityUtils.GeoUtils.distanceMeters(
				bounds.f0().e, bounds.e.f,
				bounds.f0().e, bounds.f.f
	       );

		double latHeight = DensityUtils.GeoUtils.distanceMeters(
				bounds.e.e, bounds.f0().f,
				bounds.f.e, bounds.f0().f
	       );

		return new double[]{
				mapView.getWidth()/lonDiagLength,
				mapView.getHeight()/latHeight
		};
	}

	/**
	 * Two-item pattern built from 7 dp and 10 dp lengths converted to pixels for this context;
	 * createTrailLine uses it for trails that are not solid.
	 */
	public static List<PatternItem> createStrokePatterns(Context context) {
		com.google.android.gms.maps.model.g longItem = new com.google.android.gms.maps.model.g(
				DensityUtils.dpToPx(context, 10.0));
		return Arrays.asList(new PatternItem[]{
				new com.google.android.gms.maps.model.h(DensityUtils.dpToPx(context, 7.0)), longItem});
	}

	/**
	 * Starts updates with this fragment as listener, only while followLocation is set and the
	 * provider exists. It is called from onMapReady when both permissions are already granted, and
	 * from onRequestPermissionsResult.
	 */
	private void requestLocationUpdates() {
		if (this.followLocation) {
			if (locationProvider != null) {
				locationProvider.startUpdates(1000L, 1.0F, this);
			}
		}
	}

	/**
	 * Diffs the map against one result. Markers and lines whose ids are in the remove lists go,
	 * every loaded item gets a new marker or line, and the offline focus circle is redrawn. Items
	 * are added without a duplicate check: sortAndFilterResults leaves out visible ids before
	 * calling, while the online path passes the response as received.
	 */
	private void applyPeaksAndTrails(ArrayList<NearbyPeak> loadedPeaks,
			ArrayList<Integer> removePeaks, ArrayList<Trail> loadedTrails,
			ArrayList<Long> removeTrails) {

		if (z() == null) {
			return;
		}
		if (map == null) {
			return;
		}
		for (Iterator<Marker> iterator = peakMarkers
				.iterator(); iterator.hasNext();) {
			Marker marker = iterator.next();

			// A marker carrying neither type keeps id 0, so it is removed only if 0 is in the
			// remove list.
			int peakId = 0;
			if (marker.b() instanceof NearbyPeak) {
				peakId = ((NearbyPeak) marker.b()).id;
			} else if (marker.b() instanceof Peak) {
				peakId = ((Peak) marker.b()).id;
			}

			if (removePeaks.contains(peakId)) {
				marker.d();
				iterator.remove();
			}
		}

		for (NearbyPeak peak : loadedPeaks) {
			// The label follows the spinner position: 0 is the name, 1 the elevation label and 2
			// the distance from the last known location. Without a location the label stays empty
			// and createPeakMarker shows the name instead; any other position also leaves the
			// label empty.
			boolean showPeakLabels = settingsDialog.peakNamesCheck.isChecked();
			String labelText = "";
			if (settingsDialog.peakNameDisplaySpinner.getSelectedItemPosition() == 0) {
				labelText = peak.name;
			} else if (settingsDialog.peakNameDisplaySpinner.getSelectedItemPosition() == 1) {
				labelText = peak.elevationLabel(z());
			} else if (settingsDialog.peakNameDisplaySpinner.getSelectedItemPosition() == 2) {
				Location myLoc = locationProvider.lastLocation();
				if (myLoc != null) {
					labelText = peak.distanceLabel(z(), new LatLng(myLoc.getLatitude(), myLoc.getLongitude()), 1);
				}
			}
			Marker marker = createPeakMarker(
                    z(), map, peak, showPeakLabels, labelText);
			marker.setTag(peak);
			// A deep-linked peak opens its info dialog through x as it is drawn. The id is reset
			// after the loop whether or not it matched, so only the first result after it was set
			// can focus it.
			if (focusOnTarget && peakIdToFocus == peak.id) {
				x(marker);
				peakIdToFocus = 0;
			}
			this.peakMarkers.add(marker);
		}
		peakIdToFocus = 0;

		for (Iterator<com.google.android.gms.maps.model.n> iterator = trailLines
				.iterator(); iterator.hasNext();) {
			com.google.android.gms.maps.model.n polyline = iterator.next();

			if (polyline.a() instanceof Trail) {
				if (removeTrails.contains(((Trail) polyline.a()).id)) {
					polyline.b();
					iterator.remove();
				}
			}
		}

		for (Trail trail : loadedTrails) {
			com.google.android.gms.maps.model.n polyline = createTrailLine(
                    z(), map, trail);
			polyline.d(trail);
			polyline.c(true);
			polyline.f(100000.0F);
			this.trailLines.add(polyline);
			// A matching deep-linked trail opens its dialog through m. trailIdToFocus is then
			// cleared after the loop, the same way as for peaks.
			if (focusOnTarget && trailIdToFocus == trail.id) {
				m(polyline);
				trailIdToFocus = 0;
			}			
		}
		trailIdToFocus = 0;
		
		// The circle is rebuilt on each call so it never stacks. Online it is only removed,
		// because it is drawn only in offline mode and only when focusBounds is set.
		if (focusCircle != null) {
			focusCircle.b();
		}
		focusCircle = null;
		if (offlineMode) {
			if (focusBounds != null) {
				com.google.android.gms.maps.model.m circleOptions = focusBounds
						.toOutlineOptions();
				circleOptions.i0(
						Q().getColor(
								R.color.colorPrimaryDimmedLt));
				circleOptions.t0(Q().getColor(
						R.color.colorPrimaryDimmed));
				circleOptions.u0(DensityUtils.dpToPx(
						z(), 2.0));
				circleOptions.h0(true);
				this.focusCircle = map.c(circleOptions);
			}
		}
	}

	private BoundingBox focusBounds = null;

	// filters the locally stored peaks and trails in offline mode
	private void sortAndFilterResults() {
		progressBar.setVisibility(View.GONE);

		// Distances are measured from the centre of the visible bounds, so the order follows the
		// view rather than the user's location.
		LatLng loc = (new BoundingBox(
				map.i().a().i
		)).getCenter();

        for (Peak peak: loadedPeaks) {
            peak.distance = DensityUtils.GeoUtils.distanceBetween(peak.latLng(), loc);
        }

		ArrayList<NearbyPeak> peaksToAdd = new ArrayList<NearbyPeak>();
		ArrayList<Integer> peaksToRemove = getVisiblePeakIds();
		
		// Offline filtering reads only the show switches and the nearest switch, with a fixed cap
		// of 50 per type; the limit field and the range pickers apply only to online requests.
		// When a show switch is off, its remove list stays the full visible id list, which clears
		// that type from the map.
		if (settingsDialog.showPeaksSwitch.isChecked()) {
			if (settingsDialog.nearestSwitch.isChecked()) {
				// The nearest comparator truncates distances to int before comparing, so items
				// less than one unit apart can tie. The other comparator sorts by elevation,
				// highest first.
				Collections.sort(loadedPeaks, new Comparator<Peak>() {
					@Override
					public int compare(Peak lhs, Peak rhs) {
						return (int) lhs.distance - (int) rhs.distance;
					}
				});
			} else {
				Collections.sort(loadedPeaks, new Comparator<NearbyPeak>() {
					@Override
					public int compare(NearbyPeak lhs, NearbyPeak rhs) {
						return (int) rhs.elevation - (int) lhs.elevation;
					}
				});
			}

			ArrayList<Integer> ids = getVisiblePeakIds();
			int count = 0;
			ArrayList<Integer> nowShown = new ArrayList<>();
			// Takes the first 50 in sorted order. Those already shown stay, the rest are added,
			// and visible ids outside the 50 are removed. Example: visible 1, 2, 3 with a top list
			// of 2, 3, 4 adds 4 and removes 1.
			for (Iterator<NearbyPeak> iterator = loadedPeaks
					.iterator(); iterator.hasNext();) {
				NearbyPeak peak = iterator
						.next();
				if (++count > 50) {
					break;
				}
				nowShown.add(peak.id);
				if (ids.contains(peak.id)) {
					continue;
				}
				peaksToAdd.add(peak);
			}
			peaksToRemove.clear();
			for (int id: ids) {
				if (!nowShown.contains(id)) {
					peaksToRemove.add(id);
				}
			}
		}

		ArrayList<Trail> trailsToAdd = new ArrayList<Trail>();
		ArrayList<Long> trailsToRemove = getVisibleTrailIds();

		if (settingsDialog.showTrailsSwitch.isChecked()) {
            // Trail distance comes from geometry.distanceFrom the view centre, truncated to int.
            // Trails are then ordered nearest first and cut at 50, like peaks.
            for (Trail trail: loadedTrails) {
                trail.distance = (int)trail.geometry.distanceFrom(loc);
            }
			Collections.sort(loadedTrails, new Comparator<Trail>() {
				@Override
				public int compare(Trail lhs, Trail rhs) {
					return lhs.distance - rhs.distance;
				}
			});
			
			ArrayList<Long> ids = getVisibleTrailIds();
			int count = 0;
			ArrayList<Long> nowShown = new ArrayList<>();
			for (Iterator<Trail> iterator = loadedTrails
					.iterator(); iterator.hasNext();) {
				Trail trail = iterator
						.next();
				if (++count > 50) {
					break;
				}
				nowShown.add(trail.id);
				if (ids.contains(trail.id)) {
					continue;
				}
				trailsToAdd.add(trail);
			}
			trailsToRemove.clear();
			for (long id: ids) {
				if (!nowShown.contains(id)) {
					trailsToRemove.add(id);
				}
			}
		}

		applyPeaksAndTrails(peaksToAdd, peaksToRemove, trailsToAdd,
				trailsToRemove);
	}

	private void updateTileOverlay() {
		// Checks MainActivity.isOnline directly rather than offlineMode, so tiles follow the
		// current network while the data source keeps the mode set in u0. Online, the spinner
		// position goes straight to setMapType, so the spinner's item order must match the map
		// type values, and any offline overlay is removed.
		if (this.map != null && z() != null) {
			if (MainActivity.isOnline(z())) {
				this.map.setMapType(settingsDialog.mapTypeSpinner.getSelectedItemPosition());
				if (tileOverlay == null) {
					return;
				}
				tileOverlay.a();
				tileOverlay = null;
			} else {
				// no base map while offline, the stored tiles are drawn instead
				this.map.setMapType(0);
				if (tileOverlay != null) {
					return;
				}
				// Added at most once, because a non-null tileOverlay returns above; repeated
				// connectivity broadcasts therefore do not stack overlays.
				TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
				tileOverlayOptions.tileProvider(
						offlineStore);
				tileOverlay = map.addTileOverlay(tileOverlayOptions);
			}
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		// Called once the map requested by P0's getMapAsync is ready, and passes this fragment to
		// six map methods. It needs settingsDialog through updateTileOverlay, so onCreateView must
		// have run first. It then positions the camera, fetches any deep-linked target, notifies
		// mapListener, and starts location updates or asks for permission.
		this.map = map;
		map.q(this);
		this.map.t(this);
		this.map.w(this);
		this.map.o(this);
		this.map.n(this);
		this.map.s(this);
		this.map.l(new MarkerInfoWindowAdapter(
				z(), locationProvider));

		updateTileOverlay();

		if (z() != null) {
			Location loc = EagleEyeSettings.HistoryStore
					.getLastLocation(z());
			// With no deep link, the camera starts at zoom 10 on the last location stored in
			// EagleEyeSettings.HistoryStore; nothing moves if none is stored.
			if (followingUser) {
				if (loc != null) {
					this.map.k(CameraUpdateFactory
							.newLatLngZoom(new LatLng(
					loc.getLatitude(), loc.getLongitude()), 10.0F));
				}
			}
		}

		// A deep link clears followingUser, so the target is framed instead. A peak takes
		// precedence over a trail: peaks are shown at zoom 13, trails by their bounding box with
		// 50 dp padding. animateCamera picks map.f over map.k.
		if (!followingUser) {
			if (z() != null) {
				if (peakIdToFocus > 0) {
					if (peakLoadTask != null)
						peakLoadTask.cancel(true);
					peakLoadTask = ApiClient.fetchPeak(
							z(), peakIdToFocus,
							new ApiParams.LoadCallback<NearbyPeak>() {

								@Override
								public Context prepare(ApiParams.ApiError error) {
									return null;
								}

								@Override
								public void onLoaded(NearbyPeak result,
											ApiParams.ApiError error) {
									if (PFMapFragment.this.map != null) {
										if (animateCamera) {
											PFMapFragment.this.map.f(CameraUpdateFactory
													.newLatLngZoom(
															result.latLng(),
															13.0F));
										} else {
											PFMapFragment.this.map.k(CameraUpdateFactory
													.newLatLngZoom(
															result.latLng(),
															13.0F));
										}
									}
									boolean addingNewPeak = focusOnTarget;
								}
							});
					peakLoadTask.execute();
					peakIdToFocus = 0;
				} else if (trailIdToFocus > 0L) {
					if (trailLoadTask != null)
						trailLoadTask.cancel(true);
					trailLoadTask = ApiClient.fetchTrail(
							z(), trailIdToFocus,
							new ApiParams.LoadCallback<Trail>() {

								@Override
								public Context prepare(ApiParams.ApiError error) {
									return null;
								}

								@Override
								public void onLoaded(Trail result, ApiParams.ApiError error) {
									if (PFMapFragment.this.map != null) {
										if (animateCamera) {
											PFMapFragment.this.map.f(CameraUpdateFactory
													.newLatLngBounds(
															result.geometry.getBoundingBox().toLatLngBounds(),
															DensityUtils.dpToPx(z(), 50.0)));
										} else {
											PFMapFragment.this.map.k(CameraUpdateFactory
													.newLatLngBounds(
															result.geometry.getBoundingBox().toLatLngBounds(),
															DensityUtils.dpToPx(z(), 50.0)));
										}
                                    }
									boolean addingNewTrail = focusOnTarget;
								}
							});
					trailLoadTask.execute();
					trailIdToFocus = 0L;
				}
			}
		}

		if (mapListener != null) {
			mapListener.onMapRefresh();
		}

		if (o() != null) {
			if (MainActivity
					.isLocationEnabled(o())) {
				// Both fine and coarse location must already be granted. Otherwise permissions are
				// requested, and updates start from onRequestPermissionsResult instead.
				if (b.h.e.a.a(o(),
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& b.h.e.a.a(o(),
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					requestLocationUpdates();
				} else {
					MainActivity
							.requestLocationPermissions(o());
				}
			} else {
				Toast.makeText(o(), W(
						R.string.GPS_turned_off), Toast.LENGTH_SHORT).show();
			}
	
		}
	}

	@Override
	public void I1() {
		// Unforced, so the bounds threshold in refreshPeaks can skip the reload.
		refreshPeaks(false);
	}

	public boolean removePeakMarker(int peakId) {
		// Removes the first marker whose peak id matches and reports whether one was found.
		// Returning right after the list removal ends the for-each loop before its iterator is
		// used again, which is what allows changing peakMarkers inside the loop.
		for (Marker marker : peakMarkers) {
			if (marker.b() instanceof NearbyPeak
					? ((NearbyPeak) marker.b()).id == peakId
					: marker.b() instanceof Peak && ((Peak) marker.b()).id == peakId) {
				marker.d();
				peakMarkers.remove(marker);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		PermissionResult result = new PermissionResult(
				permissions, grantResults);
		// Only request code 80 is handled. Updates start when both location permissions appear in
		// the result; otherwise a toast is shown.
		if (requestCode == 80) {
			if (result.permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)
					&& result.permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
				requestLocationUpdates();
			} else {
				Toast.makeText(
						z(),
						W(R.string.Permissions_not_granted),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void removeWifiReceiver() {
		if (o() != null) {
			// unregisterReceiver throws if the receiver is not registered, for example when o()
			// was null in u0. The exception is printed and ignored.
			try {
				o().unregisterReceiver(connectivityReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void P0() {
		super.P0();
		// The map fragment is created and placed into mapContainer only once per instance, and
		// getMapAsync then leads to onMapReady. mapContainer comes from onCreateView, which must
		// have inflated the layout first.
		if (mapFragment == null) {
			mapFragment = SupportMapFragment
					.T1();
			FragmentTransaction trans = y().i();
			trans.r(mapContainer.getId(), mapFragment);
			trans.j();
			mapFragment.getMapAsync(this);
		}	
	}

	@Override
	public void W0(LatLng latLng) {
		// Opens AddPeakActivity with the given coordinates and the current zoom under request code
		// 50; a RESULT_OK return forces a refresh in onActivityResult.
		if (map != null) {
			Toast.makeText(z(), W(R.string.Add_new_peak), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(z(), AddPeakActivity.class);
			intent.putExtra("lat", latLng.e);
			intent.putExtra("lon", latLng.f);
			intent.putExtra("zoom", map.h().f);
			startActivityForResult(intent, 50);
		}
	}

	@Override
	public void b0(LatLng latLng) {
		// Only forwards the position to mapListener, when one is set.
		if (mapListener != null) {
			mapListener.onMapTapped(latLng);
		}
	}

	@Override
	public void m(com.google.android.gms.maps.model.n polyline) {
		// Opens the trail dialog for lines carrying a Trail, unless mapListener vetoes by
		// returning false. applyPeaksAndTrails also calls it to show a deep-linked trail.
		if (polyline.a() instanceof Trail) {
			Trail trail = (Trail) polyline.a();
			boolean allow = true;
			if (mapListener != null) {
				allow = mapListener.onTrailInfoRequested(trail);
			}
			if (z() != null && allow) {
				new TrailInfoDialog(z(), trail).show();
			}
		}
	}

	// 50: new peak added, 49: peak screen closed, 51 and 54: peak edited
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every handled case ends in a forced refresh. 50 just reloads, and 49 first clears all
		// objects. 51 and 54 drop the marker for the returned peak_id so that peak is redrawn.
		// Non-OK results, missing data and any other request code return early.
		if (requestCode == 50) {
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
		} else if (requestCode == 49) {
			if (resultCode != Activity.RESULT_OK) {
				return;
			}
			clearMarkers();
		} else {
			if (requestCode == 51
					? resultCode != Activity.RESULT_OK || data == null
					: requestCode != 54 || resultCode != Activity.RESULT_OK || data == null) {
				return;
			}
			// A missing peak_id yields 0, which matches no marker unless some peak has id 0.
			removePeakMarker(data.getIntExtra("peak_id", 0));
		}
		refreshPeaks(true);
	}
	
	/**
	 * Callbacks for the hosting screen; the two boolean methods let it veto the trail and peak
	 * dialogs by returning false.
	 */
	public interface PeakMapListener {
		boolean onTrailInfoRequested(Trail trail);

		boolean onPeakInfoRequested(NearbyPeak peak);

		void onMyLocationUpdated(Location loc);

		void onCompassLocation(Location compLoc);

		void onMapTapped(LatLng loc);

		void onMapRefresh();
	}
	
	public void setMapListener(PeakMapListener mapListener) {
		this.mapListener = mapListener;
	}

	private PeakInfoDialog peakInfoDialog;

	@Override
	public boolean x(Marker marker) {
		// Shows the peak dialog for markers carrying a Peak or NearbyPeak, converting a plain Peak
		// to NearbyPeak first. Other markers return false. Peak markers return true even when
		// mapListener vetoes or z() is null. One dialog is reused, and its listener is replaced on
		// every call.
		if (!(marker.b() instanceof NearbyPeak)
				&& !(marker.b() instanceof Peak)) {
			return false;
		}
		NearbyPeak peak = new NearbyPeak();
		if (marker.b() instanceof NearbyPeak) {
			peak = (NearbyPeak) marker.b();
		} else if (marker.b() instanceof Peak) {
			peak = new NearbyPeak((Peak) marker.b());
		}

		boolean allow = true;
		if (mapListener != null) {
			allow = mapListener.onPeakInfoRequested(peak);
		}
		if (z() != null) {
			if (allow) {
				if (peakInfoDialog == null) {
					peakInfoDialog = new PeakInfoDialog(z());
				}
				peakInfoDialog.setPeak(peak);
				peakInfoDialog
						.setListener(new PeakInfoDialog.Listener() {
							// Each action uses a request code that onActivityResult checks: view
							// 49, edit 54, add 51. Remove and delete drop the marker and force a
							// refresh immediately.
							@Override
							public boolean onViewPeak(int peakId) {
								Intent intent = PeakActivity
										.createIntent(z(),
												peakId);
                                startActivityForResult(intent, 49);

								return true;
							}

							@Override
							public boolean onRemove(int peakId) {
								removePeakMarker(peakId);
								refreshPeaks(true);
								return true;
							}

							@Override
							public boolean onEdit(int peakId) {
								Intent intent = AddPeakActivity
										.createIntent(z(),
												peakId);
                                startActivityForResult(intent, 54);
								return true;
							}

							@Override
							public boolean onAddPeak(int peakId) {
								Intent intent = AddPeakActivity
										.createIntent(z(),
												peakId);
								startActivityForResult(intent, 51);
								return true;
							}

							@Override
							public boolean onDelete(int peakId) {
								removePeakMarker(peakId);
								refreshPeaks(true);
								return true;
							}
						});

				peakInfoDialog.show();
			}
		}
		return true;
	}

	/**
	 * Only a user gesture (REASON_GESTURE, value 1) stops following the user and cancels the
	 * pending map request.
	 */
	@Override
	public void onCameraMoveStarted(int reason) {
		if (reason != GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
			return;
		}
		// Nothing in this class sets followingUser back to true, so location updates stop
		// recentring the camera from here on. The progress bar is hidden together with the
		// cancelled request.
		followingUser = false;
		if (peaksRequestTask != null) {
			peaksRequestTask.cancel(true);
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLocationChanged(Location compLoc) {
		// Updates declination for the compass and recentres the camera at zoom 10 while
		// followingUser holds. It then forwards the location to mapListener and moves or creates
		// the location marker.
		declination = new GeomagneticField(
				(float) compLoc.getLatitude(),
				(float) compLoc.getLongitude(), (float) compLoc.getAltitude(),
				System.currentTimeMillis()).getDeclination();

		myLocationButton.t();
		if (map != null && followingUser) {
			LatLng latLng = new LatLng(compLoc.getLatitude(),
					compLoc.getLongitude());
			map.f(CameraUpdateFactory.newLatLngZoom(latLng, 10.0F));
		}
		if (mapListener != null) {
			mapListener.onCompassLocation(compLoc);
		}
		if (z() == null) {
			return;
		}

		// The marker is created once and moved after that. This path titles it Your_location,
		// unlike onLocationUpdated, so the title depends on which callback runs first.
		if (myLocationMarker == null) {
			Bitmap markerIcon;
			markerIcon = MyLocationIcon.create(z(), false);

			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.f0(0.5f, 0.5f);
			markerOptions.position(new LatLng(compLoc
					.getLatitude(), compLoc.getLongitude()));
			markerOptions.w0(W(R.string.Your_location));
			markerOptions
					.icon(BitmapDescriptorFactory
							.fromBitmap(markerIcon));
			myLocationMarker = map.addMarker(markerOptions);
		} else {
			myLocationMarker.setPosition(new LatLng(
					compLoc.getLatitude(), compLoc.getLongitude()));
		}
	}

	@Override
	public void onLocationUpdated(Location myLocation, double bearing, long timestamp) {
		// Like onLocationChanged but never moves the camera. It refreshes declination, notifies
		// mapListener, and places a marker titled My_location if none exists yet.
		declination = new GeomagneticField(
				(float) myLocation.getLatitude(),
				(float) myLocation.getLongitude(),
				(float) myLocation.getAltitude(), System.currentTimeMillis())
				.getDeclination();

		if (mapListener != null) {
			mapListener.onMyLocationUpdated(myLocation);
		}

		if (z() == null) {
			return;
		}
		if (myLocationMarker == null) {
			Bitmap markerIcon;
			markerIcon = MyLocationIcon.create(z(), false);

			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(new LatLng(myLocation
					.getLatitude(), myLocation.getLongitude()));
			markerOptions.w0(W(R.string.My_location));
			markerOptions
					.icon(BitmapDescriptorFactory
							.fromBitmap(markerIcon));
			myLocationMarker = map.addMarker(markerOptions);
		} else {
			myLocationMarker.setPosition(new LatLng(
					myLocation.getLatitude(), myLocation.getLongitude()));
		}	
	}

	/////////
	// deep linking support
	/////////
	public void applyDeepLink(String deepLink, boolean animate, boolean focus) {
		// Accepts key:value with a case-insensitive key of peak or trail, so Peak:123 sets
		// peakIdToFocus to 123 and peak:1:2 uses 1. A value that fails to parse, such as trail:abc
		// or an empty value after the colon, is printed and leaves the ids unchanged. Text without
		// a colon is ignored, but followingUser and both flags are still set. onMapReady and
		// applyPeaksAndTrails read the result.
		followingUser = false;
		this.animateCamera = animate;
		this.focusOnTarget = focus;
		if (deepLink != null) {
			if (deepLink.contains(":")) {
				String[] split = deepLink.split(":", -1);
				String key = split[0];
				String value = split[1];
				try {
					if (Objects.equals(key.toLowerCase(), "peak")) {
						peakIdToFocus = Integer.parseInt(value);
					} else if (Objects.equals(key.toLowerCase(), "trail")) {
						trailIdToFocus = Long.parseLong(value);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Listens for changes in network state and switches between the online
	 * map and the offline tiles.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (z() == null) {
				return;
			}
			updateTileOverlay();
		}
	};

    @Override
    public void u0(Bundle savedInstanceState) {
        // Builds the helpers the rest of the fragment needs, and must run before onCreateView,
        // which uses compassHelper and locationProvider. offlineMode is fixed here from the
        // current network. The receiver registered below stays until z0 removes it.
        super.u0(savedInstanceState);
        new Handler();
        locationProvider = new LocationProvider(
                z());
        compassHelper = new CompassHelper(
                z(), false);
        if (z() != null) {
            peakInfoDialog = new PeakInfoDialog(
                    z());
        }
        offlineStore = new OfflineTileProvider(z());

        // react to changes in connectivity
        IntentFilter filter = new IntentFilter();
        // Both connectivity changes and Wi-Fi state changes reach updateTileOverlay through
        // connectivityReceiver.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        if (z() != null) {
            offlineMode = !MainActivity.isOnline(z());
        }
        if (o() != null) {
            o().registerReceiver(connectivityReceiver, filter);
        }
        //// setup search request
        searchRequest = new SearchRequest(
                new SearchRequest.PeakFilter(SearchRequest.PeakFilter.PeakSort.NEAREST,
                        false, false, false,
                        0, MainActivity.getMaxElevation(z()),
                        50, new ArrayList<Integer>()),
                new SearchRequest.TrailFilter(),
                null, null
        );
    }

    @Override
    public void z0() {
		// Stops the long-lived work started elsewhere: location updates, the compass, all three
		// pending requests and the connectivity receiver registered in u0.
		super.z0();
		if (locationProvider != null) {
			locationProvider.stopUpdates();
		}
		if (peaksRequestTask != null) {
			peaksRequestTask.cancel(true);
		}
		if (compassHelper != null) {
			compassHelper.stop();
		}
		if (peakLoadTask != null) {
			peakLoadTask.cancel(true);
		}
		if (trailLoadTask != null) {
			trailLoadTask.cancel(true);
		}
		removeWifiReceiver();

	}

}
