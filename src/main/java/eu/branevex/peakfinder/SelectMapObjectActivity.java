package eu.branevex.peakfinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.location.FileCleaner;
import app.location.IntentStrings;

import com.google.android.gms.maps.model.LatLng;

import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.Peak2;
import eu.branevex.peakfinder.model.RequestParams;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.fragment.PFMapFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick a peak or trail on the map. The chosen object goes back to the caller as the
 * path of a file it was exported to, under the extra "filePath".
 */
public class SelectMapObjectActivity extends AppCompatActivity
        implements PFMapFragment.MapClickListener, PFMapFragment.PeakFilter, PFMapFragment.TrailFilter {

    private PFMapFragment mapFragment;
    /**
     * Starts as an empty selection so the field is never null before onCreate replaces it with the
     * one read from the intent.
     */
    private SelectMapObjectActivity.SelectionParams selection = new SelectionParams();

    @Override
    public void onPointSelected(LatLng ll) {

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_map_object);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // With no extras, selectedType stays null and typesToShow stays empty, so both query
        // providers below are replaced and neither peaks nor trails are queried.
        this.selection = new SelectionParams(getIntent());
        this.mapFragment = (PFMapFragment) getSupportFragmentManager().findFragmentById(R.id.pfMapFragment);
        if (this.mapFragment != null) {
            this.mapFragment.setMapClickListener(this);
            this.mapFragment.setPeakFilter(this);
            this.mapFragment.setTrailFilter(this);

            // Object types that are not requested get no query, so the map does not load them
            if (!this.selection.typesToShow.contains(Peak.class) && !this.selection.typesToShow.contains(Peak2.class)) {
                this.mapFragment.setPeakQueryProvider(new PFMapFragment.PeakQueryProvider() {
                    @Override
                    public RequestParams.PeakParams getPeakQuery() {
                        return null;
                    }
                });
            }
            if (!(this.selection.typesToShow.contains(Trail.class))) {
                this.mapFragment.setTrailQueryProvider(new PFMapFragment.TrailQueryProvider() {
                    @Override
                    public RequestParams.TrailParams getTrailQuery() {
                        return null;
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Always returns true, so the filter never hides a peak. When a peak class is the type to
     * select, any peak passed in also sets the result and ends the activity.
     */
    @Override
    public boolean accepts(Peak peak) {
        if (this.selection.selectedType == Peak.class || this.selection.selectedType == Peak2.class) {
            // On IOException during export, RESULT_OK is still set but the intent has no
            // "filePath"; the caller then gets no object.
            setResult(Activity.RESULT_OK, MapObjectSelectedContract.createSelectedResult(getApplicationContext(), peak));
            finish();
        }
        return true;
    }

    @Override
    public boolean accepts(Trail trail) {
        if (this.selection.selectedType == Trail.class) {
            // The trail result is built by MapObjectInfoContract so that its parseResult can read
            // it back from the same "filePath" extra.
            setResult(Activity.RESULT_OK, MapObjectInfoContract.createInfoResult(getApplicationContext(), trail));
            finish();
        }
        return true;
    }

    /**
     * Carried in intent extras as class names: "objectToSelect" holds one name, "objectsToShow"
     * holds a list.
     */
    public static class SelectionParams {
        private ArrayList<Class<?>> typesToShow = new ArrayList<Class<?>>();
        public Class<?> selectedType = null;

        public SelectionParams() {
        }

        public SelectionParams(Intent intent) {
            if (intent != null) {
                String selectedClass = intent.getStringExtra("objectToSelect");
                if (selectedClass != null) {
                    try {
                        // Names come from getCanonicalName in toIntent. Class.forName resolves
                        // those only for top-level classes, because nested classes use '$' in
                        // their binary name. An unresolved name is printed and selectedType stays
                        // null.
                        this.selectedType = Class.forName(selectedClass);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                ArrayList<String> valueOf = intent.getStringArrayListExtra("objectsToShow");
                if (valueOf != null) {
                    for (String className : valueOf) {
                        if (className != null) {
                            try {
                                // Null or unresolved names are skipped, so the list can be shorter
                                // than the extra.
                                this.typesToShow.add(Class.forName(className));
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        public Intent toIntent(Context context) {
            Intent intent = new Intent(context, SelectMapObjectActivity.class);
            if (this.selectedType != null) {
                intent.putExtra("objectToSelect", this.selectedType.getCanonicalName());
            }
            // typesToShow is set at construction and never reassigned, so an empty list is still
            // written as an empty "objectsToShow".
            if (this.typesToShow != null) {
                ArrayList<String> objectsToShow = new ArrayList();
                for (Class<?> item : this.typesToShow) {
                    objectsToShow.add(item.getCanonicalName());
                }
                intent.putExtra("objectsToShow", objectsToShow);
            }
            return intent;
        }

        /**
         * Returns the live list; adding to it changes this instance and the next toIntent.
         */
        public ArrayList<Class<?>> getTypesToShow() {
            return this.typesToShow;
        }
    }

    public static class MapObjectSelectedContract extends ActivityResultContract<SelectionParams, Peak> {

        public static Intent createSelectedResult(Context context, Peak peak) {
            Intent intent = new Intent();
            try {
                intent.putExtra("filePath", peak.getCacheFile(context).getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return intent;
        }

        @Override
        public Intent createIntent(Context context, SelectionParams input) {
            if (input == null) {
                input = new SelectionParams();
            }
            input.selectedType = Peak.class;
            return input.toIntent(context);
        }

        @Override
        public Peak parseResult(int i, Intent intent) {
            Peak peak = null;
            if (i == RESULT_OK && intent != null) {
                String filePath = IntentStrings.readStringExtra(intent, "filePath");
                if (filePath != null) {
                    try {
                        String contents = FileCleaner.readText(new File(filePath));
                        if (contents != null) {
                            peak = new Peak(new JSONObject(contents));
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return peak;
        }
    }

    public static class MapObjectInfoContract extends ActivityResultContract<SelectionParams, Trail> {

        public static Intent createInfoResult(Context context, Trail trail) {
            Intent intent = new Intent();
            try {
                intent.putExtra("filePath", trail.getCacheFile(context).getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return intent;
        }

        @Override
        public Intent createIntent(Context context, SelectionParams input) {
            if (input == null) {
                input = new SelectionParams();
            }
            // Overrides any type the caller set and changes the passed object. A null input
            // becomes an empty selection with no types to show.
            input.selectedType = Trail.class;
            Intent intent = input.toIntent(context);

            return intent;
        }

        @Override
        public Trail parseResult(int i, Intent intent) {
            Trail trail = null;
           if(i == RESULT_OK && intent != null) {
                String filePath = IntentStrings.readStringExtra(intent, "filePath");
                if(filePath != null) {
                    File toTrailFile = new File(filePath);
                    try {
                        String contents = FileCleaner.readText(toTrailFile);
                        if(contents != null) {
                            trail = new Trail(new JSONObject(contents));
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            return trail;
        }
    }
}
