/*
 * Lets a logged-in user place a new peak on a Google map or, when started with a peak id, load an
 * existing peak to edit, approve, unapprove or remove it, with the admin scopes deciding which of
 * these are offered. onCreate wires the form, the pickers and the buttons; onSessionReady requests
 * the map; and onMapReady positions the camera and, for an existing peak, starts loadExistingPeak,
 * whose result fillForm spreads over the inputs. buildPeak reads the form back into a Peak, which
 * each submit method sends through a request on the shared executor. One Future is kept per kind
 * of request, so a repeated call or a cancelled loading dialog can cancel it. Each finished action
 * hands a ResultData intent to the caller and then finishes or recreates the activity.
 */
package eu.branevex.peakfinder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import app.model.DetailLevel;
import app.model.GeoBounds;
import app.location.BitmapUtils;
import app.location.GpsLocationFinder;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import com.sollanex.layout.CountryItemView;

import eu.branevex.peakfinder.api.Response;
import eu.branevex.peakfinder.request.BaseRequest;
import eu.branevex.peakfinder.request.GetPeakRequest;
import eu.branevex.peakfinder.request.GetMapObjectsRequest;
import eu.branevex.peakfinder.request.CheckPeakRequest;
import eu.branevex.peakfinder.request.UnapprovePeakRequest;
import eu.branevex.peakfinder.request.PictureSuggestionApproveRequest;
import eu.branevex.peakfinder.request.PictureSuggestionBaseRequest;
import eu.branevex.peakfinder.request.PictureSuggestionRemoveRequest;
import eu.branevex.peakfinder.binding.AddPeakBinding;
import eu.branevex.peakfinder.dialogs.RemovePeakDialog;
import eu.branevex.peakfinder.dialogs.ScrollContentDialog;
import eu.branevex.peakfinder.layout.PeakItemView;
import eu.branevex.peakfinder.layout.RemovableView;
import eu.branevex.peakfinder.layout.UploadImageViewPassive;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.Peak2;
import eu.branevex.peakfinder.model.Photo;
import eu.branevex.peakfinder.model.PictureSettings;
import eu.branevex.peakfinder.model.RequestParams;
import eu.branevex.peakfinder.model.RouteLists;
import eu.branevex.peakfinder.model.SearchResults;
import eu.branevex.peakfinder.model.UserOptions;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.OfflineContent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.Future;

/**
 * The activity is its own map listener: a map click moves the peak pin, the start of a camera move
 * cancels the nearby-peaks request, and the camera coming to rest starts a new one.
 */
public class AddPeakActivity extends PFActivity implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener {

    private AddPeakBinding binding;
    private SupportMapFragment mapFragment = null;

    private GoogleMap map; //mapa
    private Marker peakMarker; //nový vrchol
    private GpsLocationFinder locationFinder;

    /**
     * Both launchers are registered in onCreate. Their callbacks replace the country chips or set
     * mountainRangeId and the range label.
     */
    private ActivityResultLauncher<SelectCountryActivity.CountryOptions> countryLauncher = null;
    private ActivityResultLauncher<Void> mountainRangeLauncher = null;

    /**
     * Built from the launching intent in onCreate. A peakId of 0 means a new peak, and nonzero lat
     * and lon give a starting position for the camera and marker.
     */
    private InputData args = null; //input parametry
    /**
     * Each Future holds the latest request of its kind. Submitting the same kind again cancels the
     * previous one first, and most of these are also cancelled in onDestroy.
     */
    private Future<?> peakLoadFuture; //načítanie vrcholu
    private Future<?> similarPeaksFuture; //kontrola existencie podobneho vrcholu
    private Future<?> addPeakFuture; //finalné pridanie bodu na server
    private Future<?> approveFuture;
    private Future<?> updateFuture;
    private Future<?> updateUploadFuture;
    private Future<?> nearbyFuture; //načítanie bodov v okolí aktuálneho výrezu mapy

    /**
     * Only fillForm assigns it. The remove, unapprove, update and approve results hand it back,
     * while a newly added peak returns the server's result instead.
     */
    private Peak editedPeak = null; //null by mal byť nový bod, ktorý sa ešte nenachádza na servri
    private int peakId = 0;

    /**
     * 0 means no range. The only writers are fillForm, the range picker callback and a long press
     * on the range label, and buildPeak copies the value into the Peak.
     */
    private int mountainRangeId = 0; //id horského pásma, na ktoré sa viažu údaje vrcholu

    /**
     * Filled in the nearby-peaks callback, one entry per drawn marker with its Peak as tag.
     * collectPeakIds reads these tags back to build the id list for the next query.
     */
    private ArrayList<Marker> mapMarkers = new ArrayList<>(); //mapové značky vrcholov z blízkeho okolia
    /**
     * While true, the latitude and longitude inputs are disabled. The body of onMapClick resets
     * this flag and re-enables them.
     */
    private boolean locationMode = false; //true, ak boli zapnuté súradnice z lokalizácie

    /**
     * Intent for adding a peak: peakId is written as 0 and no coordinates are added, so onMapReady
     * centres on the last saved location if there is one.
     */
    public static Intent createNewIntent(Context context) {
        return new InputData().toIntent(context);
    }

    /**
     * Intent for an existing peak. onMapReady sees the nonzero peakId and loads the peak from the
     * server once the map exists.
     */
    public static Intent createEditIntent(Context context, int peakId) {
        return new InputData(peakId).toIntent(context);
    }

    //vygeneruje polohu podľa vstupu do editačného políčkam inak (0, 0)
    private LatLng getInputLatLng() {
        // If reading either input throws, the stack trace is printed and (0, 0) is returned, so
        // buildPeak gets zero coordinates rather than an exception.
        try {
            double lat = binding.latitudeInput.getValue();
            double lon = binding.longitudeInput.getValue();
            return new LatLng(lat, lon);
        } catch (Exception e) {
            e.printStackTrace();
            return new LatLng(0, 0);
        }
    }

    /**
     * Returns the edited peak's id, when there is one, followed by the id of every Peak-tagged
     * marker, with no duplicates. Markers tagged with anything else are skipped.
     */
    private ArrayList<Integer> collectPeakIds() {
        ArrayList<Integer> peakIds = new ArrayList<>();
        //ignoruj aktualne modifikovany bod
        if (args.peakId != 0) peakIds.add(args.peakId);
        //ignoruj blizke body na mape
        for (Marker marker : mapMarkers) {
            if ((marker.getTag()) instanceof Peak) {
                Peak peak = (Peak) marker.getTag();
                if (!peakIds.contains(peak.id)) {
                    peakIds.add(peak.id);
                }
            }
        }
        return peakIds;
    }

    //nacitaj body z blizkeho okolia podla hranic mapy
    private void loadNearbyPeaks() {
        // There is nothing to query before onMapReady has stored the map.
        if (map == null) return;

        //hranice z mapy
        GeoBounds geoBounds = new GeoBounds(map.getProjection().getVisibleRegion().latLngBounds);

        // The peak being edited and the peaks already drawn are handed to PeakParams as the ids to
        // leave out.
        ArrayList<Integer> ignoreIds = collectPeakIds();
        //bind filter
        RequestParams.PeakParams peakOptions;
        peakOptions = new RequestParams.PeakParams(
                RequestParams.PeakParams.PeakMode.NEAREST,
                false,
                false,
                false,
                0,
                8848,
                30,
                ignoreIds
        );
        //zakladne nastavenia dopytu
        RequestParams options = new RequestParams(
                peakOptions,
                null,
                null,
                null,
                null
        );

        //stary dopyt zrus a spusti novy
        if (nearbyFuture != null) {
            nearbyFuture.cancel(true);
        }
        // The map view and the current zoom are sent along with the bounds and the filter.
        nearbyFuture = executor.submit(
                new GetMapObjectsRequest(
                        getApplicationContext(),
                        geoBounds,
                        options,
                        mapFragment.getView(),
                        map.getCameraPosition().zoom,
                        new BaseRequest.Callback<SearchResults>() {
                            @Override
                            public Context getErrorContext(Response response) {
                                // On error only the progress bar is hidden. Existing markers stay,
                                // and null is returned as the error context.
                                binding.progressBar.setVisibility(View.GONE);
                                return null;
                            }

                            @Override
                            public void onResult(SearchResults result, Response response) {
                                binding.progressBar.setVisibility(View.GONE);

                                //vymaz z mapy
                                for (Marker marker : mapMarkers) {
                                    // The id is read from a Peak or Peak2 tag. Any other tag
                                    // leaves the id at 0, so that marker is removed only if 0 is
                                    // among the summary ids.
                                    int id = 0;
                                    if ((marker.getTag()) instanceof Peak) {
                                        Peak peak = (Peak) marker.getTag();
                                        id = peak.id;
                                    } else if ((marker.getTag()) instanceof Peak2) {
                                        Peak2 peak = (Peak2) marker.getTag();
                                        id = peak.id;
                                    }

                                    // A marker whose peak comes back in this result is taken off
                                    // the map, so the fresh marker drawn below replaces it instead
                                    // of sitting on top of it.
                                    if (result.getSummaryIds().contains(id)) {
                                        marker.remove();
                                    }
                                }

                                //pridaj do mapovych markerov nove vrchy
                                for (Peak peak : result.getSummaries()) {
                                    LatLng latLng = new LatLng(peak.lat, peak.lon);
                                    // Gray marker anchored at its bottom centre (0.5, 1), so the
                                    // tip of the pin sits on the peak's coordinates.
                                    MarkerOptions markerOptions = new MarkerOptions()
                                            .title(peak.getDisplayName(getApplicationContext()))
                                            .position(latLng)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_peak_ico_gray))
                                            .anchor(0.5f, 1);

                                    Marker marker = map.addMarker(markerOptions);
                                    // collectPeakIds and the removal loop of the next result both
                                    // read this Peak tag back.
                                    marker.setTag(peak);
                                    mapMarkers.add(marker);
                                }
                            }
                        }
                )
        );
        // Shown after the request is submitted. The callbacks and onCameraMoveStarted hide it
        // again.
        binding.progressBar.setVisibility(View.VISIBLE);
    }

    private double getProminence() {
        return binding.prominenceInput.getValue();
    }

    /**
     * Writes the point into both coordinate inputs, then moves the selected-peak marker, or
     * creates it the first time.
     */
    private void setLocationMarker(LatLng latLng) {
        // Before the map is ready this returns first, so the inputs are not updated either.
        if (map == null) return;

        // Rounds to six decimals: 48.1234567 becomes Math.round(48123456.7) = 48123457, and
        // dividing back gives 48.123457.
        binding.latitudeInput.setValue(Math.round(latLng.latitude * 1_000_000.0d) / 1_000_000.0d);
        binding.longitudeInput.setValue(Math.round(latLng.longitude * 1_000_000.0d) / 1_000_000.0d);

        // The marker is created once and only moved afterwards. Its title starts as "New peak"
        // until the name watcher in onCreate overwrites it.
        if (peakMarker == null) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_peak_ico_sel_peak);
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .title("New peak");
            peakMarker = map.addMarker(markerOptions);
        } else {
            peakMarker.setPosition(latLng);
        }
    }

    //naplnanie formulara podla obsahu bodu
    private void fillForm(Peak peak) {
        editedPeak = peak;
        peakId = peak.getPictureId();

        // The progress screen shown by loadExistingPeak is hidden as soon as the data arrives.
        binding.progressScreen.hide();

        // An approved peak opens as an edit, an unapproved one as an approval.
        setTitle(getString(peak.approved ? R.string.Edit_peak : R.string.Approve_peak));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(peak.getDisplayName(getApplicationContext()));
        }

        binding.nameInput.setText(peak.name);

        //alternativne nazvy
        for (String altName : peak.altNames) {
            // Each name goes through addNameChip, so the five-chip limit, the 1 to 35 length rule
            // and the case-insensitive duplicate check all apply, and any rejection shows a toast.
            addNameChip(altName);
        }

        binding.pictureSuggestionsBlock.setVisibility(View.VISIBLE);
        // Suggestions from an earlier fill are cleared and the picture tag is reset to 0.
        // submitUpdate and submitApproval send this tag as the picture id when the peak has no
        // picture.
        binding.pictureSuggestionsContainer.removeAllViews();
        binding.pictureView.setTag(0);

        binding.originalPictureButton.setVisibility(View.GONE);
        binding.originalPictureButton.setOnClickListener(null);

        // With a picture, the tag becomes its id. The original-picture button lets the user return
        // to it after tapping a suggestion, because addPhotoView's click handler overwrites both
        // the bitmap and the tag.
        if (peak.picture != null) {
            binding.pictureView.getUploadImageViewPassive().setImageBitmap(peak.picture);
            binding.pictureView.setTag(peak.getPictureId());

            binding.originalPictureButton.setVisibility(View.VISIBLE);
            binding.originalPictureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    binding.pictureView.getUploadImageViewPassive().setImageBitmap(peak.picture);
                    binding.pictureView.setTag(peak.getPictureId());
                }
            });
        }

        //vytvorenie picture suggestion views
        for (Photo picture : peak.getPictureSuggestions()) {
            addPhotoView(picture);
        }

        //id mountainRange, inak 0
        mountainRangeId = peak.rangeId;
        if (mountainRangeId != 0) {
            binding.rangeNameText.setText(peak.rangeName);
        } else {
            binding.rangeNameText.setText(getString(R.string.No_mountain_range));
        }

        //zaznamenaj countries ids
        for (String countryIsoId : peak.countries) {
            // addCountryChip caps the list at five and refuses an ISO id that is already present.
            addCountryChip(countryIsoId);
        }

        // setLocationMarker fills the coordinate inputs as well as placing the marker. The camera
        // then centres on the peak at zoom 12.
        setLocationMarker(peak.getLatLng());
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(peak.getLatLng(), 12.0f));
        }

        binding.elevationInput.setValue(peak.ele);
        binding.prominenceInput.setValue(peak.prominence);
        binding.firstAscentInput.setText(peak.firstAscent);
        binding.descriptionInput.setText(peak.description);

        // All action buttons start hidden, and only those the user's admin scopes allow are shown
        // again. The add button stays hidden for an existing peak.
        binding.addButton.setVisibility(View.GONE);
        binding.approveButton.setVisibility(View.GONE);
        binding.removeButton.setVisibility(View.GONE);
        binding.unapproveButton.setVisibility(View.GONE);
        binding.updateButton.setVisibility(View.GONE);

        // Example: an approved peak with only "peak.unapprove" shows just the unapprove button. An
        // unapproved peak with neither "peak.approve" nor "peak.remove" shows the access-denied
        // toast and closes.
        if (peak.approved) {
            //ak je bod schvaleny
            if (!db.hasAdminScope("peak.update") && !db.hasAdminScope("peak.unapprove")) {
                //bod je schvaleny a nema allow update ani unapprove, zamietni
                Toast.makeText(getApplicationContext(), getString(R.string.Access_denied), Toast.LENGTH_SHORT).show();
                // The return is needed because finish does not end this method. It skips the
                // remaining visibility changes.
                finish();
                return;
            }
            if (db.hasAdminScope("peak.unapprove")) {
                binding.unapproveButton.setVisibility(View.VISIBLE);
            }
            if (db.hasAdminScope("peak.update")) {
                binding.updateButton.setVisibility(View.VISIBLE);
            }
        } else {
            //bod nie je schvaleny
            if (!db.hasAdminScope("peak.approve") && !db.hasAdminScope("peak.remove")) {
                //nie je schvaleny a nema allow approve ani remove, zamietni
                Toast.makeText(getApplicationContext(), getString(R.string.Access_denied), Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            if (db.hasAdminScope("peak.approve")) {
                binding.approveButton.setVisibility(View.VISIBLE);
            }
            if (db.hasAdminScope("peak.remove")) {
                binding.removeButton.setVisibility(View.VISIBLE);
            }
        }
    }

    //vytvor z dat v inpute Peak objekt
    public Peak buildPeak() {
        // Every field is read from the form at call time, so the values include any edits made
        // after fillForm.
        Peak peak = new Peak();
        peak.id = args.peakId; //id objektu, ak je 0,  new peak, inak existuje na servri

        peak.name = getNameText();
        // getInputLatLng is called twice on the same inputs. A read failure gives 0 for both
        // latitude and longitude.
        peak.lat = getInputLatLng().latitude;
        peak.lon = getInputLatLng().longitude;

        peak.ele = getAltitude();
        peak.prominence = getProminence();
        peak.rangeId = mountainRangeId;

        peak.altNames = getPeakNames();
        peak.countries = getCountryIsoIds();

        peak.firstAscent = getSource();
        peak.description = getNotes();
        // The bitmap is whatever pictureView holds at the moment: the loaded picture, a chosen
        // suggestion or an image picked in onActivityResult.
        peak.picture = getPhotoBitmap();
        return peak;
    }

    //nazov bodu
    public String getNameText() {
        return binding.nameInput.getText().toString();
    }

    //nadmorská vyska
    private double getAltitude() {
        return binding.elevationInput.getValue();
    }

    /**
     * Text of the first-ascent field, stored in peak.firstAscent.
     */
    private String getSource() {
        return binding.firstAscentInput.getText().toString();
    }

    public Bitmap getPhotoBitmap() {
        return binding.pictureView.getUploadImageViewPassive().bitmap;
    }

    //heslovite poznamky k vrcholu
    private String getNotes() {
        return binding.descriptionInput.getText().toString();
    }

    @Override
    public void onSessionReady() {
        // Without a user id the activity finishes. finish does not return, so the map request
        // below still runs.
        if (!db.hasUserId()) {
            Toast.makeText(getApplicationContext(), getString(R.string.User_not_logged), Toast.LENGTH_SHORT).show();
            finish();
        }

        //nastav google mapu
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // When applyMapStyle reports failure, the terrain map type is used instead.
        if (!MainActivity.applyMapStyle(AddPeakActivity.this, map, "AddPeakActivity")) {
            map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        }

        // The listeners are attached here rather than in onCreate because they need the GoogleMap
        // instance.
        map.setOnMapClickListener(AddPeakActivity.this);
        map.setOnCameraMoveStartedListener(AddPeakActivity.this);
        map.setOnCameraIdleListener(this);

        //ukazka polohy podla parametra
        if (args.lat != 0 && args.lon != 0) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(args.lat, args.lon), 12.0f));
            setLocationMarker(new LatLng(args.lat, args.lon));
        } else {
            //inak vycentruj nad poslednu lokaciu
            Location lastLocation = OfflineContent.LastLocations.readLastLocation(getApplicationContext());
            if (lastLocation != null) {
                LatLng latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12.0f));
            }
        }

        // The existing peak is loaded only after the map exists, so fillForm can place the marker
        // and move the camera.
        if (args.peakId != 0) {
            loadExistingPeak();
        }
    }

    //zoznam alternativnych nazvov
    public ArrayList<String> getPeakNames() {
        // Each child is cast to RemovableView and its title is trimmed. The chips keep their
        // on-screen order.
        ArrayList<String> output = new ArrayList<>();
        for (int i = 0; i < binding.alternativeNamesContainer.getChildCount(); i++) {
            RemovableView view = (RemovableView) binding.alternativeNamesContainer.getChildAt(i);
            String string = view.title.getText().toString().trim();
            output.add(string);
        }
        return output;
    }

    //zoznam kodov zeme
    public ArrayList<String> getCountryIsoIds() {
        ArrayList<String> output = new ArrayList<>();
        // Duplicate ids are dropped, and the order of first occurrences is kept.
        for (int i = 0; i < binding.countriesContainer.getChildCount(); i++) {
            CountryItemView view = (CountryItemView) binding.countriesContainer.getChildAt(i);
            if (!output.contains(view.getCountryIsoId())) {
                output.add(view.getCountryIsoId());
            }
        }
        return output;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        //zmena polohy zresetuje lokalizaciu a umozni opat pisat do poli Lat a Lon
        if (locationMode) {
            locationMode = false;
            binding.latitudeInput.setEnabled(true);
            binding.longitudeInput.setEnabled(true);
            binding.fromPeaksSummitContainer.setVisibility(View.GONE);
        }

        setLocationMarker(latLng);
    }

    @Override
    public void onCameraMoveStarted(int i) {
        // Together with the new request in onCameraIdle, this leaves only the request for the
        // latest resting position running.
        if (nearbyFuture != null) {
            nearbyFuture.cancel(true);
            binding.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCameraIdle() {
        loadNearbyPeaks();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    //nacitanie vybraneho obrazku
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 10 is the image-pick result. Other codes are handled only by the superclass
        // call above.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();

                try {
                    // The picked image is decoded from its content URI and passed to
                    // BitmapUtils.scaleToArea with 480000, the same figure given to
                    // pictureView.maxPixels. On IOException the trace is printed and the current
                    // picture stays.
                    Bitmap decoded = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    Bitmap bitmap = BitmapUtils.scaleToArea(decoded, 480000);
                    binding.pictureView.getUploadImageViewPassive().setImageBitmap(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every later method reaches the views through binding, so it must be set before anything
        // else uses the layout.
        binding = AddPeakBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        setSupportActionBar(binding.toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        this.locationFinder = new GpsLocationFinder(this);

        // Activity-result launchers must be registered before the activity starts, which is why
        // both are created in onCreate.
        this.countryLauncher = registerForActivityResult(
                new SelectCountryActivity.CountryContract(),
                new ActivityResultCallback<SelectCountryActivity.SelectedCountryIds>() {
                    @Override
                    public void onActivityResult(SelectCountryActivity.SelectedCountryIds result) {
                        // A null result leaves the chips as they are. Otherwise every chip is
                        // replaced by the returned ids, each still passing addCountryChip's
                        // checks.
                        if (result == null) return;
                        binding.countriesContainer.removeAllViews();
                        for (String isoId : result) {
                            addCountryChip(isoId);
                        }
                    }
                }
        );

        this.mountainRangeLauncher = registerForActivityResult(new SelectMountainRangeActivity.MountainRangeContract(), new ActivityResultCallback<SelectMountainRangeActivity.RangeSelection>() {
            @Override
            public void onActivityResult(SelectMountainRangeActivity.RangeSelection result) {
                // Only a non-null selection changes the range. The new mountainRangeId is what
                // buildPeak sends.
                if (result != null) {
                    mountainRangeId = result.getMountainRange().id;
                    binding.rangeNameText.setText(result.getMountainRange().name);
                }
            }
        });

        // args must exist before onMapReady and the button handlers read it.
        args = new InputData(getIntent());

        // A long press clears the range back to 0 and shows the no-range label.
        binding.rangeNameText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mountainRangeId = 0;
                binding.rangeNameText.setText(getString(R.string.No_mountain_range));
                return true;
            }
        });

        binding.localizeMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap while a lookup runs only shows a toast, so two lookups never
                // overlap.
                if (locationFinder.isRunning()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.Localization_running), Toast.LENGTH_SHORT).show();
                    return;
                }

                loadingDialog.setMessage(getString(R.string.Acquiring_your_location));
                loadingDialog.setCancelable(true);
                loadingDialog.show();
                // Cancelling the loading dialog stops the finder if it is still running.
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (locationFinder.isRunning()) {
                            locationFinder.stop();
                        }
                    }
                });

                locationFinder.start(20, 7.0, new GpsLocationFinder.Callback() {
                    @Override
                    public void onLocation(Location location) {
                        loadingDialog.dismiss();

                        //nastav editacny status
                        setLocationMarker(new LatLng(location.getLatitude(), location.getLongitude()));

                        // The cast truncates toward zero: an altitude of 1523.8 is stored as 1523.
                        double altitude = location.getAltitude();
                        binding.elevationInput.setValue((int) altitude);

                        // In location mode the coordinates come only from GPS until the body of
                        // onMapClick re-enables the inputs.
                        binding.latitudeInput.setEnabled(false);
                        binding.longitudeInput.setEnabled(false);
                        binding.fromPeaksSummitContainer.setVisibility(View.VISIBLE);

                        // The flag tells onMapClick that this callback locked the coordinate
                        // inputs.
                        locationMode = true;
                        // The camera zooms to 11 here, one step wider than the 12 used elsewhere
                        // in this activity.
                        if (map != null) map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 11.0f));
                    }

                    @Override
                    public void onError(String i18message) {
                        loadingDialog.dismiss();
                        Toast.makeText(getApplicationContext(), i18message, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onTimeout() {
                        // A timeout only closes the dialog, with no toast.
                        loadingDialog.dismiss();
                    }
                });
            }
        });

        // This sets the image size limit for the picker bound below. onActivityResult uses the
        // same 480000.
        binding.pictureView.maxPixels = 480000;
        bindImagePicker(binding.pictureView);

        binding.nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps the marker title in step with the typed name. Before the first marker
                // exists there is nothing to update.
                if (peakMarker != null) {
                    peakMarker.setTitle(editable.toString());
                }
            }
        });


        binding.addAlternativeNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The input is trimmed first and cleared only when addNameChip accepts it, so a
                // rejected name stays in the field for correction.
                boolean added = addNameChip(binding.alternativeNameInput.getText().toString().trim());
                if (added) {
                    binding.alternativeNameInput.setText("");
                }
            }
        });

        binding.rangeNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mountainRangeLauncher.launch(null);
            }
        });

        binding.selectCountriesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens in multi-select mode with the current chips preselected and at
                // most 3 choices.
                SelectCountryActivity.CountryOptions options = new SelectCountryActivity.CountryOptions();
                options.multiSelect = true;
                options.selectedIsoIds = getCountryIsoIds();
                options.maxCount = 3;
                countryLauncher.launch(options);
            }
        });

        binding.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding a peak always goes through the duplicate check. submitNewPeak is called
                // only from that check's result.
                checkSimilarPeaks();
            }
        });

        //schvalenie bodu
        binding.approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitApproval();
            }
        });

        //odstranenie bodu
        binding.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog gets the id from the intent. On removal, the result carries the
                // edited peak with the removed flag and the activity closes; cancelling does
                // nothing.
                new RemovePeakDialog(AddPeakActivity.this, args.peakId, new RemovePeakDialog.RemoveListener() {
                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onRemoved(Peak peak) {
                        AddPeakActivity.ResultData resultData = new ResultData();
                        resultData.peak = editedPeak;
                        resultData.removed = true;
                        setResult(Activity.RESULT_OK, resultData.toIntent(getApplicationContext()));
                        finish();
                    }
                }).show();
            }
        });

        //zrus schvalenie bodu
        binding.unapproveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startUpdatePeak sends an UnapprovePeakRequest for this peak.
                startUpdatePeak();
            }
        });

        //editacia existujuceho bodu
        binding.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitUpdate();
            }
        });

        binding.mapContainer.addParentViewGroup(binding.scrollView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // These request Futures are cancelled with interruption once the activity is destroyed.
        if (addPeakFuture != null) {
            addPeakFuture.cancel(true);
        }
        if (approveFuture != null) {
            approveFuture.cancel(true);
        }
        if (updateFuture != null) {
            updateFuture.cancel(true);
        }
        if (updateUploadFuture != null) {
            updateUploadFuture.cancel(true);
        }
        if (similarPeaksFuture != null) {
            similarPeaksFuture.cancel(true);
        }
        if (peakLoadFuture != null) {
            peakLoadFuture.cancel(true);
        }
    }

    //vygeneruj photoview
    public UploadImageViewPassive addPhotoView(Photo picture) {
        // Each suggestion is shown as an 80 dp square thumbnail, converted to pixels for the
        // layout params.
        int pixels = DisplayUtils.dpToPx(getApplicationContext(), 80f);

        UploadImageViewPassive imageView = new UploadImageViewPassive(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(pixels, pixels));

        imageView.setImageBitmap(picture.bitmap);
        // The tag holds the picture id parsed from the photo path. A click copies the bitmap and
        // tag into the main picture view, so update and approval send that id.
        int pictureId = Peak.parsePictureId(picture.path);
        imageView.setTag(pictureId);

        binding.pictureSuggestionsContainer.addView(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UploadImageViewPassive imageView = (UploadImageViewPassive) view;
                binding.pictureView.getUploadImageViewPassive().setImageBitmap(imageView.bitmap);
                binding.pictureView.setTag(imageView.getTag());
            }
        });
        return imageView;
    }

    //pridaj novu Chip s nazvom
    private boolean addNameChip(String text) {
        // Returns true only when a chip is added. Every other path ends in a single toast with
        // errorMsg and returns false.
        String errorMsg = null;

        // At most five alternative names: with five chips already present, the next one is refused
        // with Limit_exceeded.
        if (binding.alternativeNamesContainer.getChildCount() < 5) {
            // Length is checked on the text as passed. An empty string and a 36-character name
            // both get the Name_too_short message.
            if (text.length() < 1 || text.length() > 35) {
                errorMsg = getString(R.string.Name_too_short);
            } else {
                //over ci sa uz take meno nenachadza
                boolean found = false;

                for (int i = 0; i < binding.alternativeNamesContainer.getChildCount(); i++) {
                    RemovableView rv = (RemovableView) binding.alternativeNamesContainer.getChildAt(i);
                    String name = rv.title.getText().toString().trim();
                    // The comparison ignores case and outer spaces, so "Peak A" is refused when
                    // "peak a" is already a chip.
                    if (name.toLowerCase().equals(text.trim().toLowerCase())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    //polozka nenajdena, pridaj novu
                    RemovableView rv = new RemovableView(this);
                    rv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    rv.title.setText(text);
                    binding.alternativeNamesContainer.addView(rv);
                    return true;
                } else {
                    errorMsg = getString(R.string.Name_already_added);
                }
            }
        } else {
            errorMsg = getString(R.string.Limit_exceeded);
        }

        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Both refusals end with a toast and a plain return, so callers cannot tell whether the chip
     * was added.
     */
    private void addCountryChip(String countryIsoId) {
        //pridaj max 5 krajin
        if (binding.countriesContainer.getChildCount() >= 5) {
            Toast.makeText(getApplicationContext(), getString(R.string.Limit_exceeded), Toast.LENGTH_SHORT).show();
            return;
        }

        //detekcia duplicity
        for (int i = 0; i < binding.countriesContainer.getChildCount(); i++) {
            View view = binding.countriesContainer.getChildAt(i);
            if (view instanceof CountryItemView) {
                // String.valueOf turns a null chip id into "null" before the exact, case-sensitive
                // match.
                if (Objects.equals(String.valueOf(((CountryItemView) view).getCountryIsoId()), countryIsoId)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.Country_already_selected), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        //pridaj zaznam s krajinov
        CountryItemView view = new CountryItemView(this, DetailLevel.SIMPLEST);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setCountryIsoId(countryIsoId);
        // A long press removes the chip from its parent, so getCountryIsoIds no longer reports
        // that id.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (v.getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) v.getParent();
                    parent.removeView(v);
                }
                return true;
            }
        });
        binding.countriesContainer.addView(view);
    }

    private void loadExistingPeak() {
        // The progress screen stays until fillForm hides it or the error callback closes the
        // activity.
        binding.progressScreen.showMessage(getString(R.string.Downloading_data));

        //nacitaj vrchol zo servra
        PictureSettings options = new PictureSettings(
                0,
                20,
                0,
                true,
                new UserOptions()
        );

        peakLoadFuture = executor.submit(
                new GetPeakRequest(
                        getApplicationContext(),
                        args.peakId,
                        options,
                        new BaseRequest.Callback<Peak>() {
                            @Override
                            public Context getErrorContext(Response response) {
                                // A failed load ends the screen, since there is no peak to edit.
                                // The server message is shown, and null is returned as the error
                                // context.
                                binding.progressScreen.hide();
                                Toast.makeText(getApplicationContext(), response.message, Toast.LENGTH_SHORT).show();
                                finish();
                                return null;
                            }

                            @Override
                            public void onResult(Peak result, Response response) {
                                fillForm(result);
                            }
                        }));
    }

    //podla polohy a nazvov skontroluj ci vrchol neexistuje, vynimka ak doslo k chybe
    private void checkSimilarPeaks() {
        // Validation runs on the form contents before any network call. The exception's message,
        // or an empty string when it has none, is shown, and nothing is sent.
        Peak peak = buildPeak();

        try {
            peak.validate(getApplicationContext());
        } catch (Exception exception) {
            exception.printStackTrace();
            String msg = exception.getMessage() == null ? "" : exception.getMessage();
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            return;
        }

        // A check still in flight is cancelled before the new one starts.
        if (similarPeaksFuture != null) {
            similarPeaksFuture.cancel(true);
        }
        similarPeaksFuture = executor.submit(
                new CheckPeakRequest(
                        getApplicationContext(),
                        peak.name,
                        peak.lat,
                        peak.lon,
                        new BaseRequest.Callback<RouteLists>() {
                            @Override
                            public Context getErrorContext(Response response) {
                                loadingDialog.dismiss();
                                return getApplicationContext();
                            }

                            @Override
                            public void onResult(RouteLists result, Response response) {
                                loadingDialog.dismiss();

                                ScrollContentDialog dialog;

                                // Any nearby peak blocks the upload with an OK-only dialog. With
                                // none nearby but similar names found, the user may upload anyway.
                                // With both lists empty, the peak is submitted at once.
                                if (result.getNearbyPeaks().size() == 0) {
                                    if (result.getSimilarPeaks().size() == 0) {
                                        submitNewPeak();
                                        return;
                                    }

                                    dialog = new ScrollContentDialog(
                                            AddPeakActivity.this,
                                            DisplayUtils.dpToPx(getApplicationContext(), 23),
                                            DisplayUtils.dpToPx(getApplicationContext(), 5),
                                            DisplayUtils.dpToPx(getApplicationContext(), 23),
                                            DisplayUtils.dpToPx(getApplicationContext(), 0)
                                    );

                                    // Each similar peak is listed as a full-width row in the
                                    // dialog's content layout.
                                    for (Peak p : result.getSimilarPeaks()) {
                                        PeakItemView view = new PeakItemView(getApplicationContext(), p);
                                        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        dialog.contentLayout.addView(view);
                                    }

                                    dialog.setTitle(getString(R.string.Similar_peaks));
                                    dialog.setMessage(getString(R.string.There_are_peaks_with_similar_name_near_this_location_Do_you_want_to_upload_it));

                                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.to_Upload), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            submitNewPeak();
                                        }
                                    });
                                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            //nic nerob
                                        }
                                    });
                                } else {
                                    //v blizkom okoli uz existuje vrchol
                                    dialog = new ScrollContentDialog(
                                            AddPeakActivity.this,
                                            DisplayUtils.dpToPx(getApplicationContext(), 23.0),
                                            DisplayUtils.dpToPx(getApplicationContext(), 5.0),
                                            DisplayUtils.dpToPx(getApplicationContext(), 23.0),
                                            DisplayUtils.dpToPx(getApplicationContext(), 0.0)
                                    );

                                    for (Peak p : result.getNearbyPeaks()) {
                                        PeakItemView view = new PeakItemView(getApplicationContext(), p);
                                        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                        dialog.contentLayout.addView(view);
                                    }

                                    dialog.setTitle(getString(R.string.Peak_not_added));
                                    dialog.setMessage(getString(R.string.One_or_more_peaks_already_exist_very_close_to_this_location));

                                    // Only the negative OK button is offered, so the upload cannot
                                    // go ahead from this dialog.
                                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            //nic nemen
                                        }
                                    });
                                }
                                dialog.show();
                            }
                        }
                )
        );

        // The loading dialog is shown after the request is submitted, and cancelling it cancels
        // the check.
        loadingDialog.setMessage(getString(R.string.Checking_existing_peaks));
        loadingDialog.show();
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (similarPeaksFuture != null) {
                    similarPeaksFuture.cancel(true);
                }
            }
        });
    }

    //zrus schvalenie bodu na serveri
    private void startUpdatePeak() {
        if (updateFuture != null) {
            updateFuture.cancel(true);
        }

        // Submits an UnapprovePeakRequest for the id taken from the intent.
        updateFuture = executor.submit(new UnapprovePeakRequest(
                getApplicationContext(),
                args.peakId,
                new BaseRequest.Callback<Integer>() {
                    @Override
                    public Context getErrorContext(Response response) {
                        return getApplicationContext();
                    }

                    @Override
                    public void onResult(Integer result, Response response) {
                        Toast.makeText(getApplicationContext(), getString(R.string.Peak_successfully_updated), Toast.LENGTH_SHORT).show();
                        ResultData resultData = new ResultData();
                        resultData.peak = editedPeak;
                        resultData.unapproved = true;
                        setResult(Activity.RESULT_OK, resultData.toIntent(getApplicationContext()));

                        // recreate rebuilds the activity with the same intent, so onMapReady loads
                        // the peak again and fillForm shows its new approval state.
                        recreate();
                    }
                }
        ));
        loadingDialog.setMessage(getString(R.string.Processing_request));
        loadingDialog.show();
        loadingDialog.setCancelable(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                //zrus poziadavku requestu
                if (updateFuture != null) {
                    updateFuture.cancel(true);
                }
            }
        });
    }

    //uloz zmeny existujuceho bodu na server
    private void submitUpdate() {
        try {
            // Casting a tag that was never set throws, and the catch below turns that into a
            // toast. fillForm sets the tag to 0 or the picture id before this button is shown.
            int pictureId = (int) binding.pictureView.getTag();
            // The switch state is sent as removeSuggestions together with the chosen picture id
            // and the peak built from the form.
            boolean removeSuggestions = binding.removePictureSuggestionsSwitch.isChecked();

            if (updateUploadFuture != null) {
                updateUploadFuture.cancel(true);
            }
            updateUploadFuture = executor.submit(new PictureSuggestionRemoveRequest(
                    getApplicationContext(),
                    buildPeak(),
                    pictureId,
                    removeSuggestions,
                    new PictureSettings(),
                    new BaseRequest.Callback<Peak>() {
                        @Override
                        public Context getErrorContext(Response response) {
                            loadingDialog.dismiss();
                            return getApplicationContext();
                        }

                        @Override
                        public void onResult(Peak result, Response response) {
                            loadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), getString(R.string.Successfully_updated), Toast.LENGTH_SHORT).show();
                            ResultData resultData = new ResultData();
                            resultData.peak = editedPeak;
                            // The caller gets the peak as it was loaded, not the edited form
                            // values, together with the updated flag.
                            resultData.updated = true;
                            setResult(Activity.RESULT_OK, resultData.toIntent(getApplicationContext()));
                            finish();
                        }
                    })
            );

            loadingDialog.setMessage(getString(R.string.Processing_request));
            loadingDialog.show();
            loadingDialog.setCancelable(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    //zrus poziadavku requestu
                    if (updateUploadFuture != null) {
                        updateUploadFuture.cancel(true);
                    }
                }
            });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    //odoslanie noveho bodu na server
    private void submitNewPeak() {
        if (addPeakFuture != null) {
            addPeakFuture.cancel(true);
        }

        try {
            // buildPeak runs inside the try, so any exception from reading the form becomes a
            // toast and nothing is sent.
            Peak peak = buildPeak();

            addPeakFuture = executor.submit(
                    new PictureSuggestionBaseRequest(
                            getApplicationContext(),
                            peak,
                            new PictureSettings(),
                            new BaseRequest.Callback<Peak>() {
                                @Override
                                public Context getErrorContext(Response response) {
                                    loadingDialog.dismiss();
                                    return getApplicationContext();
                                }

                                @Override
                                public void onResult(Peak result, Response response) {
                                    loadingDialog.dismiss();
                                    Toast.makeText(getApplicationContext(), getString(R.string.Peak_successfully_added), Toast.LENGTH_SHORT).show();
                                    AddPeakActivity.ResultData resultData = new ResultData();
                                    // Unlike the other actions, this result carries the peak
                                    // returned by the server.
                                    resultData.peak = result;
                                    setResult(Activity.RESULT_OK, resultData.toIntent(getApplicationContext()));
                                    finish();
                                }
                            }));
            loadingDialog.setMessage(getString(R.string.word_v_Uploading));
            loadingDialog.show();
            loadingDialog.setCancelable(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    //zrus poziadavku requestu
                    if (addPeakFuture != null) {
                        addPeakFuture.cancel(true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void submitApproval() {
        try {
            // Same tag cast as in submitUpdate: an unset tag throws into the catch below, and the
            // chosen suggestion's id is what the approval sends.
            int pictureId = (int) binding.pictureView.getTag();
            boolean removeSuggestions = binding.removePictureSuggestionsSwitch.isChecked();

            if (approveFuture != null) {
                approveFuture.cancel(true);
            }
            approveFuture = executor.submit(new PictureSuggestionApproveRequest(
                    getApplicationContext(),
                    buildPeak(),
                    pictureId,
                    removeSuggestions,
                    new PictureSettings(),
                    new BaseRequest.Callback<Peak>() {
                        @Override
                        public Context getErrorContext(Response response) {
                            loadingDialog.dismiss();
                            return getApplicationContext();
                        }

                        @Override
                        public void onResult(Peak result, Response response) {
                            loadingDialog.dismiss();
                            Toast.makeText(getApplicationContext(), getString(R.string.Successfully_approved), Toast.LENGTH_SHORT).show();
                            ResultData resultData = new ResultData();
                            resultData.peak = editedPeak;
                            resultData.approved = true;
                            setResult(Activity.RESULT_OK, resultData.toIntent(getApplicationContext()));
                            finish();
                        }
                    })
            );

            loadingDialog.setMessage(getString(R.string.Processing_request));
            loadingDialog.show();
            loadingDialog.setCancelable(true);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    //zrus poziadavku requestu
                    if (approveFuture != null) {
                        approveFuture.cancel(true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Result extras for the caller. Each action sets exactly one flag, except adding a new peak,
     * which sets none.
     */
    public static class ResultData {
        public Peak peak = null;
        public boolean updated = false;
        public boolean approved = false;
        public boolean unapproved = false;
        public boolean removed = false;

        /**
         * The four booleans are written whatever their value, so a reader can recognise a newly
         * added peak by all four being false.
         */
        public Intent toIntent(Context context) {
            Intent output = new Intent();
            output.putExtra("updated", updated);
            output.putExtra("approved", approved);
            output.putExtra("unapproved", unapproved);
            output.putExtra("removed", removed);

            // If the cache file cannot be obtained, the filePath extra is left out while the flags
            // are still sent. The map reads the peak's id under "peak_id" to redraw its marker.
            if (peak != null) {
                output.putExtra("peak_id", peak.id);
                try {
                    output.putExtra("filePath", peak.getCacheFile(context).getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return output;
        }
    }

    /**
     * Launch parameters carried as the intent extras "peakId", "lat" and "lon".
     */
    public static class InputData {

        //id bodu, ak je zadana, ide o editaciu jestvujuceho bodu
        public int peakId = 0;

        //koordinaty, ak je zadana, vycentruj na ne polohu
        public double lat = 0;
        public double lon = 0;

        public InputData() {
        }

        public InputData(int peakId) {
            this.peakId = peakId;
        }

        /**
         * Missing extras fall back to the field defaults.
         */
        public InputData(Intent intent) {
            peakId = intent.getIntExtra("peakId", 0);
            lat = intent.getDoubleExtra("lat", lat);
            lon = intent.getDoubleExtra("lon", lon);
        }

        public Intent toIntent(Context context) {
            Intent output = new Intent(context, AddPeakActivity.class);

            output.putExtra("peakId", peakId);

            // The coordinates are written only if both are nonzero. For example, (0, 5) sends
            // neither, and onMapReady then falls back to the last saved location.
            if (lat != 0 && lon != 0) {
                output.putExtra("lat", lat);
                output.putExtra("lon", lon);
            }

            return output;
        }
    }
}
