/*
 * Works out which map tiles cover a latitude/longitude box at one zoom level and downloads single
 * tiles as PNG bytes. getTilesInBounds returns empty tile records, and TileDownloadTask fills each
 * record's data from a URL made by buildTileUrl, choosing one of three subdomains at random.
 */
package eu.branevex.peakfinder.session;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class MapTiles {
    public static ArrayList<FileStorage.OfflineMapTiles.MapTile> getTilesInBounds(double minLat, double maxLat, double minLng, double maxLng, int zoom){
        int[] swCorner = DisplayUtils.TileMath.tileXY(maxLat, minLng, zoom);
        int[] seCorner = DisplayUtils.TileMath.tileXY(maxLat, maxLng, zoom);
        int[] nwCorner = DisplayUtils.TileMath.tileXY(minLat, minLng, zoom);
        int[] neCorner = DisplayUtils.TileMath.tileXY(minLat, maxLng, zoom);
        // Taking the minimum and maximum over all four corners gives the right tile range
        // whichever corner maps to which tile index.
        int minTileX = Math.min(Math.min(Math.min(swCorner[0], seCorner[0]), nwCorner[0]), neCorner[0]);
        int maxTileX = Math.max(Math.max(Math.max(swCorner[0], seCorner[0]), nwCorner[0]), neCorner[0]);
        int minTileY = Math.min(Math.min(Math.min(swCorner[1], seCorner[1]), nwCorner[1]), neCorner[1]);
        int maxTileY = Math.max(Math.max(Math.max(swCorner[1], seCorner[1]), nwCorner[1]), neCorner[1]);


        ArrayList<FileStorage.OfflineMapTiles.MapTile> list = new ArrayList<>();
        // Bounds are inclusive and rows are listed one after another. X 10..12 with Y 5..6 gives 3
        // × 2 = 6 tiles, from (10,5) to (12,6). Each tile's data starts as null.
        for(int i=minTileY ; i<=maxTileY ; i++){
            for(int j=minTileX ; j<=maxTileX ; j++) {
                list.add(new FileStorage.OfflineMapTiles.MapTile(zoom, j, i, null));
            }
        }
        return list;
    }

    /** Tile server address; %s takes the subdomain. A run on another machine sets its own. */
    public static String tileServer = "https://%s.tile.opentopomap.org/";

    public static String buildTileUrl(int tileX, int tileY, int tileZoom, int shardingServerIndex) {
        // Any index outside 0..2 falls back to 0, so the list lookup below cannot go out of range.
        if(shardingServerIndex < 0 || shardingServerIndex > 2){
            shardingServerIndex = 0;
        }
        ArrayList<String> subDomains = new ArrayList<>(Arrays.asList(new String[]{"a", "b", "c"}));
        // The chosen subdomain is put into tileServer, then zoom/x/y.png is appended. Tile x 3, y
        // 5 at zoom 7 with index 1 uses subdomain b and the path 7/3/5.png.
        return String.format(tileServer, subDomains.get(shardingServerIndex)) + tileZoom + "/" + tileX + "/" + tileY + ".png";
    }

    public static class TileDownloadTask extends AsyncTask<String, Integer, byte[]>{

        private FileStorage.OfflineMapTiles.MapTile tile;
        private TileDownloadListener listener;
        public TileDownloadTask(FileStorage.OfflineMapTiles.MapTile tile, TileDownloadListener listener){
            super();
            this.tile = tile;
            this.listener = listener;
        }

        public interface TileDownloadListener {
            void onTileDownloaded(TileDownloadTask task, FileStorage.OfflineMapTiles.MapTile tile);
        }

        @Override
        protected byte[] doInBackground(String... strings) {
            HttpURLConnection connection = null;
            try{
                // Math.random() is in [0,1), so the floor of it times 3 is 0, 1 or 2, which
                // spreads requests over the three subdomains.
                URL url = new URL(buildTileUrl(tile.tileX, tile.tileY, tile.tileZoom, (int) Math.floor(Math.random() * 3)));
                connection = (HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int read = 0;
                // Copies the response in 16 KB chunks until read returns -1 at the end of the
                // stream.
                while((read = is.read(buffer, 0, buffer.length)) != -1){
                    os.write(buffer, 0, read);
                }
                connection.disconnect();
                return os.toByteArray();
            }
            catch (Exception e){
                e.printStackTrace();
            }finally {
                if(connection != null) {
                    connection.disconnect();
                }
            }
            // Reached only after an exception, so the tile then gets null data.
            return null;
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            super.onPostExecute(bytes);
            // Runs on the UI thread. The tile's data is set even when it is null, then the
            // listener receives the same tile, so it must check for null.
            this.tile.data = bytes;
            if(listener != null) {
                listener.onTileDownloaded(this, tile);
            }
        }
    }
}
