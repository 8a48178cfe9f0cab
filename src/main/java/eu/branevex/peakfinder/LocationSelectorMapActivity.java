/*
 * Shows a map and returns the latitude and longitude of the first point the user taps. Callers
 * build the launch intent with newIntent and read the answer with getCoordinatesExtra. onCreate
 * asks the map fragment for its map. onMapReady registers this activity as the click listener and
 * centres on the last stored location. onMapClick puts the tapped point into the result and
 * finishes.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import eu.branevex.peakfinder.session.OfflineContent;

public class LocationSelectorMapActivity extends AppCompatActivity implements
        OnMapReadyCallback, GoogleMap.OnMapClickListener {
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;

    public static Intent newIntent(Context packageContext){
        return new Intent(packageContext, LocationSelectorMapActivity.class);
    }

    /**
     * Returns {lat, lon}. A missing extra stays 0, so a result without coordinates reads as 0,0
     * rather than failing.
     */
    public static double[] getCoordinatesExtra(Intent resultIntent){
        double[] coords = new double[]{0, 0};

        if(resultIntent.hasExtra("lat")){
            coords[0] = resultIntent.getDoubleExtra("lat", 0);
        }

        if(resultIntent.hasExtra("lon")){
            coords[1] = resultIntent.getDoubleExtra("lon", 0);
        }

        return coords;
    }

    @Override
    public void onMapReady(GoogleMap gm) {
        googleMap = gm;
        // Taps are handled only after this registration, so a tap before the map is ready selects
        // nothing.
        gm.setOnMapClickListener(this);

        Location current = OfflineContent.LastLocations.readLastLocation(getApplicationContext());

        if(current != null){
            // Zoom 10 frames the area around the last stored location. If none is stored, the map
            // keeps its default camera.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(current.getLatitude(), current.getLongitude()), 10));
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        Intent intent = new Intent();
        intent.putExtra("lat", latLng.latitude);
        intent.putExtra("lon", latLng.longitude);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_selector_map);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mapFragment = (SupportMapFragment)getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // Without a map fragment in the layout, getMapAsync is never called and no location can be
        // picked.
        if(mapFragment != null){
            mapFragment.getMapAsync(this);
        }
    }
}
