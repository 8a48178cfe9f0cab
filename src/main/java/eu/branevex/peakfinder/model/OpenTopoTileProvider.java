/*
 * Supplies map tile URLs for Google Maps, spreading requests over three host names in turn by
 * formatting each into MapTiles.tileServer and appending z/x/y.png.
 */
package eu.branevex.peakfinder.model;

import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.MapTiles;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

public class OpenTopoTileProvider extends UrlTileProvider {
    public static String[] hostNames = new String[] {"a", "b", "c"};
    /**
     * Starts at -1 so the first request uses a; the field is static, so every instance shares one
     * rotation under the class lock.
     */
    public static int currentHostIndex = -1;

    public OpenTopoTileProvider() {
        super(DisplayUtils.TileMath.TILE_SIZE, DisplayUtils.TileMath.TILE_SIZE);
    }

    @Override
    public URL getTileUrl(int x, int y, int z) {

        String hostName;
        synchronized (OpenTopoTileProvider.class) {
            // Increments and then wraps past the last index, giving a, b, c, a and so on.
            if (++currentHostIndex > hostNames.length - 1) {
                currentHostIndex = 0;
            }
            hostName = hostNames[currentHostIndex];
        }
        String s = String.format(MapTiles.tileServer, hostName)+z+"/"+x+"/"+y+".png";
        try {
            return new URL(s);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
