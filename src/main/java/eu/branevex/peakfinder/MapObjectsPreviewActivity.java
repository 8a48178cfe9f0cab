/*
 * Shows markers, polylines and polygons passed in from another screen on a Google map. A caller
 * fills a PreviewData, usually through createIntent. That data is serialized to JSON and written
 * to a temporary file, and only the file's path travels in the Intent. onCreate rebuilds
 * PreviewData from that path and asks the map fragment for the map. onMapReady then adds the
 * objects, tags each with its item, and gathers a GeoBounds that decides where the camera goes.
 * onDestroy deletes the temporary file unless the screen is only being recreated for a
 * configuration change.
 */
package eu.branevex.peakfinder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.model.GeoBounds;
import app.location.BitmapUtils;
import app.location.FileCleaner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import eu.branevex.peakfinder.model.LatLngPolygon;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.FileStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapObjectsPreviewActivity extends AppCompatActivity implements OnMapReadyCallback {
    private SupportMapFragment mapFragment;
    /**
     * Starts empty; onCreate replaces it with whatever can be read from the launching Intent.
     */
    private PreviewData previewData = new PreviewData();
    /**
     * Null until onMapReady delivers the map.
     */
    private GoogleMap googleMap;

    /**
     * One marker. The anchor defaults of 0.5 and 1.0 place the bottom centre of the icon on the
     * position. A null icon makes onMapReady fall back to the default marker image. It maps to the
     * JSON keys title, lat, lon, marker, anchor_x and anchor_y.
     */
    public static class MarkerItem{

        public String title;
        public LatLng position;
        public Bitmap icon;
        public float anchorX;
        public float anchorY;

        public MarkerItem(){
            title = "";
            position = new LatLng(0, 0);
            icon = null;
            anchorX = 0.5f;
            anchorY = 1.0f;
        }

        public MarkerItem(String title, LatLng position, Bitmap icon){
            this.title = title;
            this.position = position;
            this.icon = icon;
            anchorX = 0.5f;
            anchorY = 1.0f;
        }

        /**
         * Each key is read in its own try block, so a missing or malformed key only leaves that
         * field at its default. For example, an object without "anchor_x" still gets its title and
         * position and keeps anchorX at 0.5. The LatLng is built only after both lat and lon
         * parse, so if either fails the position stays at 0,0.
         */
        public MarkerItem(JSONObject obj){
            title = "";
            position = new LatLng(0, 0);
            icon = null;
            anchorX = 0.5f;
            anchorY = 1.0f;

            try {
                title = obj.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                double lat = obj.getDouble("lat");
                double lon = obj.getDouble("lon");

                position = new LatLng(lat, lon);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                icon = BitmapUtils.decodeBase64Bitmap(obj.getString("marker"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                anchorX = (float)obj.getDouble("anchor_x");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                anchorY = (float)obj.getDouble("anchor_y");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes the same keys the JSON constructor reads, with the icon encoded as base64 PNG.
         * Each put has its own try, because org.json rejects NaN or infinite doubles; one bad
         * coordinate then drops only that key.
         */
        public JSONObject toJson(){
            JSONObject obj = new JSONObject();

            try {
                obj.put("title", title);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                obj.put("lat", position.latitude);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                obj.put("lon", position.longitude);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                obj.put("marker", BitmapUtils.toBase64WithFormat(icon, Bitmap.CompressFormat.PNG));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                obj.put("anchor_x", anchorX);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                obj.put("anchor_y", anchorY);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj;
        }
    }

    /**
     * A line along path. color goes straight to PolylineOptions.color as an ARGB int, so the
     * default 0 is fully transparent. width is handed to the map in screen pixels.
     */
    public static class PolylineItem{

        public String title;
        public ArrayList<LatLng> path;
        public int color;
        public int width;

        public PolylineItem(){
            title = "";
            path = new ArrayList<LatLng>();
            color = 0;
            width = 1;
        }

        /**
         * Keeps the caller's list itself, so later changes to that list show up in this item.
         */
        public PolylineItem(String title, ArrayList<LatLng> path, int color, int width){
            this.title = title;
            this.path = path;
            this.color = color;
            this.width = width;
        }

        /**
         * Expects "path" as an array of [lat, lon] pairs. Entries shorter than two are skipped.
         * For example, [[46.0,14.5],[1],[46.1,14.6]] yields two points. An exception partway
         * through keeps the points already added and drops the rest.
         */
        public PolylineItem(JSONObject obj){
            title = "";
            path = new ArrayList<LatLng>();
            color = 0;
            width = 1;

            try {
                title = obj.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                JSONArray pathArray = obj.getJSONArray("path");

                for(int i=0;i<pathArray.length();i++){

                    JSONArray latlon = pathArray.getJSONArray(i);

                    if(latlon.length()>=2){
                        double lat = latlon.getDouble(0);
                        double lon = latlon.getDouble(1);

                        LatLng position = new LatLng(lat, lon);
                        path.add(position);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                color = obj.getInt("color");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                width = obj.getInt("width");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes path back as [lat, lon] pairs, the same shape the JSON constructor reads.
         */
        public JSONObject toJson(){
            JSONObject obj = new JSONObject();

            try {
                obj.put("title", title);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                JSONArray pathArray = new JSONArray();

                for(LatLng p : path){
                    JSONArray coord = new JSONArray();
                    coord.put(p.latitude);
                    coord.put(p.longitude);

                    pathArray.put(coord);
                }

                obj.put("path", pathArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                obj.put("color", color);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                obj.put("width", width);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj;
        }
    }

    /**
     * A filled area. color and width style the outline, and fillColor is stored under the JSON key
     * "color_fill". As with the other items, colours are ARGB ints and the default 0 is
     * transparent.
     */
    public static class PolygonItem{

        public String title;
        public LatLngPolygon region;
        public int color;
        public int width;
        public int fillColor;

        public PolygonItem(){
            title = "";
            region = new LatLngPolygon();
            color = 0;
            width = 1;
            fillColor = 0;
        }

        /**
         * Same per-key fallback as the other items. The "region" array is handed to LatLngPolygon
         * to parse.
         */
        public PolygonItem(JSONObject obj){
            title = "";
            region = new LatLngPolygon();
            color = 0;
            width = 1;
            fillColor = 0;

            try {
                title = obj.getString("title");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                region = new LatLngPolygon(obj.getJSONArray("region"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                color = obj.getInt("color");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                width = obj.getInt("width");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                fillColor = obj.getInt("color_fill");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public JSONObject toJson(){
            JSONObject obj = new JSONObject();

            try {
                obj.put("title", title);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                obj.put("region", region.toJsonArray());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                obj.put("color", color);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                obj.put("width", width);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                obj.put("color_fill", fillColor);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj;
        }
    }

    /**
     * Everything one preview shows, plus the path of the temporary file it was loaded from.
     * filePath is only set by the Intent constructor.
     */
    public static class PreviewData{
        private String filePath;
        public ArrayList<MarkerItem> markers;
        public ArrayList<PolylineItem> polylines;
        public ArrayList<PolygonItem> polygons;

        public PreviewData(){
            filePath = "";
            markers = new ArrayList<MarkerItem>();
            polylines = new ArrayList<PolylineItem>();
            polygons = new ArrayList<PolygonItem>();
        }

        /**
         * With no "filePath" extra this returns with empty lists. The three arrays are read in
         * order: markers, polylines, polygons. A missing key throws and skips the arrays after it,
         * but items already added stay. For example, JSON without "polylines" still shows its
         * markers, but no polylines or polygons.
         */
        public PreviewData(Intent intent){
            filePath = "";
            markers = new ArrayList<MarkerItem>();
            polylines = new ArrayList<PolylineItem>();
            polygons = new ArrayList<PolygonItem>();

            filePath = intent.getStringExtra("filePath");

            if(filePath==null){
                return;
            }

            File file = new File(filePath);

            try
            {
                String contents = FileCleaner.readText(file);

                // A null read is treated as "nothing to show", leaving all lists empty.
                if(contents==null){
                    return;
                }

                JSONObject jsonObject = new JSONObject(contents);

                {
                    JSONArray array = jsonObject.getJSONArray("markers");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        MarkerItem m = new MarkerItem(obj);
                        markers.add(m);
                    }
                }
                {
                    JSONArray array = jsonObject.getJSONArray("polylines");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        PolylineItem m = new PolylineItem(obj);
                        polylines.add(m);
                    }
                }
                {
                    JSONArray array = jsonObject.getJSONArray("polygons");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        PolygonItem m = new PolygonItem(obj);
                        polygons.add(m);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * The result of delete is ignored. If there was no "filePath" extra, filePath is null, and
         * new File(null) throws a NullPointerException that this catch absorbs.
         */
        public void deleteFile(){
            try
            {
                File file2 = new File(filePath);
                file2.delete();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Serializes through toJson and stores the text in a temporary .json file via FileStorage.
         * If writing fails, the Intent is still returned but without the extra, so the activity
         * opens on an empty map.
         */
        public Intent buildIntent(Context context){
            JSONObject obj = toJson();

            Intent intent = new Intent(context, MapObjectsPreviewActivity.class);

            // The data goes through a temporary file instead of the intent extras
            try {
                File tmpFile = FileStorage.TempFiles.writeTempText(context, obj.toString(), ".json");
                intent.putExtra("filePath", tmpFile.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }

            return intent;
        }

        /**
         * Always writes all three keys, even for empty lists, because the Intent constructor needs
         * each of them to be present.
         */
        public JSONObject toJson(){
            JSONObject previewObject = new JSONObject();

            JSONArray markersArray = new JSONArray();
            for(MarkerItem item : this.markers){
                markersArray.put( item.toJson() );
            }

            JSONArray polylinesArray = new JSONArray();
            for(PolylineItem item : this.polylines){
                polylinesArray.put( item.toJson() );
            }

            JSONArray polygonsArray = new JSONArray();
            for(PolygonItem item : this.polygons){
                polygonsArray.put( item.toJson() );
            }

            try {
                previewObject.put("markers", markersArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                previewObject.put("polylines", polylinesArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                previewObject.put("polygons", polygonsArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return previewObject;
        }
    }

    /**
     * A null argument keeps the empty default list. Non-null lists are used as they are, not
     * copied.
     */
    public static Intent createIntent(Context context, ArrayList<MarkerItem> markers, ArrayList<PolylineItem> polylines, ArrayList<PolygonItem> polygons){
        PreviewData data = new PreviewData();

        if(markers!=null){
            data.markers = markers;
        }
        if(polylines!=null){
            data.polylines = polylines;
        }
        if(polygons!=null){
            data.polygons = polygons;
        }

        Intent intent = data.buildIntent(context);

        return intent;
    }

    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_objects_preview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        previewData = new PreviewData(getIntent());

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        if(mapFragment!=null){
            mapFragment.getMapAsync(this);
        }else{
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A configuration change recreates the screen, which reads the file again.
        if (!isChangingConfigurations()) this.previewData.deleteFile();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        if (!MainActivity.applyMapStyle(this, this.googleMap, "MapObjectsPrevAct")) {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        }

        GeoBounds bounds = new GeoBounds();

        for(MarkerItem item : previewData.markers){

            MarkerOptions options = new MarkerOptions();

            options.title(item.title);
            options.position(item.position);

            if(item.icon!=null){
                options.icon(BitmapDescriptorFactory.fromBitmap(item.icon));
            }

            options.anchor(item.anchorX, item.anchorY);

            // The tag lets a click on the marker lead back to its MarkerItem.
            this.googleMap.addMarker(options).setTag(item);

            bounds.includePoint(item.position);
        }

        for(PolylineItem item : previewData.polylines){
            // An empty path would add nothing to the map or to the bounds, so it is skipped.
            if(item.path.size()==0){
                continue;
            }

            PolylineOptions options = new PolylineOptions();

            options.addAll(item.path);
            options.color(item.color);
            options.width(item.width);

            Polyline polyline = this.googleMap.addPolyline(options);

            polyline.setTag(item);
            polyline.setClickable(true);

            bounds.includeAll(item.path);
        }

        for(PolygonItem item : previewData.polygons){
            // Fewer than three vertices cannot enclose an area, so such regions are neither drawn
            // nor counted in the bounds.
            if(item.region.size()<3){
                continue;
            }

            item.region.isSelfIntersecting();

            PolygonOptions options = new PolygonOptions();

            options.addAll(item.region);
            options.strokeColor(item.color);
            options.strokeWidth(item.width);
            options.fillColor(item.fillColor);

            Polygon polygon = this.googleMap.addPolygon(options);

            polygon.setTag(item);
            polygon.setClickable(true);

            bounds.includeAll(item.region);
        }

        // The widest extent, in metres, across every point gathered above.
        double d = bounds.maxSpanMeters();

        // Padding is given in dp and converted to pixels for newLatLngBounds.
        final double padding = 20.0;

        // Small areas are centred with a fixed zoom, larger ones are fitted to the screen
        if(d<500) {
            // For example, a span of 120 m takes this branch and is centred at zoom 10.
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.center(), 10));
        }else {
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.toLatLngBounds(), DisplayUtils.dpToPx(getApplicationContext(), padding)));
        }
    }
}
