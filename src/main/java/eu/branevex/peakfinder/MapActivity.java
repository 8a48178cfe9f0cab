/*
 * Hosts a map fragment and wires it to a filter panel and a peak search line. The fragment gets
 * its display mode, label mode, marker filter and peak and trail queries through provider
 * callbacks, which read the filter view whenever the fragment asks. An optional target to focus
 * comes from createIntent's extras or, when no goto extra is present, from a deep link's query
 * parameters, and is handed to the fragment as a pending focus. The overflow menu opens the
 * add-peak screen at the camera centre, or the hike planner.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import eu.branevex.peakfinder.binding.ActivityMapBinding;
import eu.branevex.peakfinder.fragment.PFMapFragment;
import eu.branevex.peakfinder.layout.PeaksSearchRowWithPopup;
import eu.branevex.peakfinder.model.RequestParams;
import eu.branevex.peakfinder.model.Peak2;

public class MapActivity extends AppCompatActivity {

    private PFMapFragment mapFragment;
    private ActivityMapBinding binding;

    /**
     * Builds the extras that onCreate reads back, so the keys must match on both sides. A null
     * goTo is stored but ignored on arrival, because onCreate checks it for null.
     */
    public static Intent createIntent(Context context, String goTo, boolean animateCamera, boolean showPopup) {
        Intent intent = new Intent(context, MapActivity.class);
        intent.putExtra("goto", goTo);
        intent.putExtra("gotoAnimateCamera", animateCamera);
        intent.putExtra("gotoShowPopup", showPopup);
        return intent;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMapBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The default action bar is hidden before the layout's toolbar is installed as the support
        // action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Toolbar t = findViewById(R.id.toolbar);
        setSupportActionBar(t);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        binding.searchPeaksLine.setGetPeaksOnTextChange(false);
        binding.searchPeaksLine.setDarkTheme(true);

        binding.filter.attachRangePickers(binding.filterScrollView);

        mapFragment = (PFMapFragment) getSupportFragmentManager().findFragmentById(R.id.pfMapFragment);
        // Without the fragment, none of the providers or focus handling can be set up, so the
        // screen shows an error and closes.
        if (mapFragment == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.Internal_error), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Each provider is a callback, so the fragment reads the filter's values at the moment it
        // asks rather than a copy taken here.
        mapFragment.setDisplayModeProvider(new PFMapFragment.DisplayModeProvider() {
            @Override
            public int getDisplayMode() {
                return binding.filter.getMapType();
            }
        });

        mapFragment.setPeakQueryProvider(new PFMapFragment.PeakQueryProvider() {
            @Override
            public RequestParams.PeakParams getPeakQuery() {
                return binding.filter.getPeaksFilter();
            }
        });

        mapFragment.setLabelModeProvider(new PFMapFragment.LabelModeProvider() {
            @Override
            public int getLabelMode() {
                return binding.filter.getPeakNamesDisplayType();
            }

            @Override
            public boolean isLabelEnabled() {
                return binding.filter.isFilterEnabled();
            }
        });

        mapFragment.setMarkerFilterProvider(new PFMapFragment.MarkerFilterProvider() {
            @Override
            public RequestParams.SuggestionParams getMarkerFilter() {
                return binding.filter.getMountainRangesFilter();
            }
        });

        mapFragment.setTrailQueryProvider(new PFMapFragment.TrailQueryProvider() {
            @Override
            public RequestParams.TrailParams getTrailQuery() {
                return binding.filter.getTrailsFilter();
            }
        });

        // Target comes either from intent extras or from a deep link's query parameters
        if (getIntent().hasExtra("goto")) {
            String goTo = getIntent().getStringExtra("goto");
            // The extras default to animating the camera and not showing a popup, the same
            // defaults the deep-link path uses.
            boolean animateCamera = getIntent().getBooleanExtra("gotoAnimateCamera", true);
            boolean showPopup = getIntent().getBooleanExtra("gotoShowPopup", false);

            if (goTo != null) {
                mapFragment.setPendingFocus(goTo, animateCamera, showPopup);
            }
        } else {
            try {
                Uri data = getIntent().getData();
                if (data != null) {
                    String goTo = data.getQueryParameter("goto");
                    String animateCameraStr = data.getQueryParameter("animateCamera");
                    String showPopupStr = data.getQueryParameter("showPopup");

                    // The deep-link flags are true only for the exact string 1. When a parameter
                    // is absent, animateCamera defaults to true and showPopup to false, so
                    // showPopup=yes gives false and animateCamera=0 gives false.
                    boolean animateCamera = animateCameraStr == null ? true : animateCameraStr.equals("1");
                    boolean showPopup = showPopupStr == null ? false : showPopupStr.equals("1");

                    // Unlike the extras path, goTo is passed even when the link has no goto
                    // parameter, so the fragment can receive null here.
                    mapFragment.setPendingFocus(goTo, animateCamera, showPopup);
                }
            } catch (Exception e) {
                // Any exception while reading the link is printed and does not stop the screen
                // from opening.
                e.printStackTrace();
            }
        }

        binding.searchPeaksLine.setOnPeakSelectedListener(new PeaksSearchRowWithPopup.OnPeakSelectedListener() {
            @Override
            public void onPeakSelected(Peak2 peak) {
                // The map may not be available yet, and a selection then does nothing.
                if (mapFragment == null || mapFragment.getMap() == null) {
                    return;
                }

                // Centres on the peak's coordinates at zoom level 10 with an animated camera move.
                mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(peak.lat, peak.lon), 10.0f));
            }
        });

        binding.showFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any state other than VISIBLE, INVISIBLE included, counts as hidden and becomes
                // VISIBLE.
                binding.filterContainer.setVisibility(binding.filterContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        binding.applyFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                binding.filterContainer.setVisibility(View.GONE);
                // Changing the filter alone does not call refreshPeaks; only this button hides the
                // panel and calls it.
                mapFragment.refreshPeaks();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 0 and 1 here are the ones onOptionsItemSelected dispatches on. Both items stay in
        // the overflow menu.
        menu.add(0, 0, 0, getString(R.string.Add_peak));
        menu.getItem(menu.size() - 1).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        menu.add(0, 1, 0, getString(R.string.Hike_planner));
        menu.getItem(menu.size() - 1).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // This id goes through the same back handling as onSupportNavigateUp.
        if (itemId == 16908332) {
            onBackPressed();
        } else if (itemId == 0) {
            if (mapFragment == null || mapFragment.getMap() == null) {
                return true;
            }

            // The new peak is prefilled with the coordinates at the centre of the current camera
            // view; nothing opens while the map is unavailable.
            AddPeakActivity.InputData data = new AddPeakActivity.InputData();
            data.lat = mapFragment.getMap().getCameraPosition().target.latitude;
            data.lon = mapFragment.getMap().getCameraPosition().target.longitude;
            startActivity(data.toIntent(this));
        } else if (itemId == 1) {
            startActivity(HikePlannerActivity.newIntent(this, false));
        }

        // True is returned for every item, including ids not matched above, and the superclass is
        // never called.
        return true;
    }
}
