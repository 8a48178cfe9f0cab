/*
 * Serves map tiles from offline storage: each requested x, y and zoom is looked up through
 * OfflineMapTiles.loadTile, and the stored bytes become a square tile.
 */
package eu.branevex.peakfinder.model;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.FileStorage.OfflineMapTiles;

public class MapTileProvider implements TileProvider {
    private ContextWrapper contextWrapper;
    
    public MapTileProvider(Context context) {
        this.contextWrapper = new ContextWrapper(context);
    }
    
    @Override
    public Tile getTile(int x, int y, int z) {
        OfflineMapTiles.MapTile loadTile = OfflineMapTiles.loadTile(this.contextWrapper, x, y, z);
        // No stored tile gives NO_TILE, which tells the map there is no tile at these coordinates.
        if (loadTile == null) {
            return TileProvider.NO_TILE;
        }
        return new Tile(DisplayUtils.TileMath.TILE_SIZE, DisplayUtils.TileMath.TILE_SIZE, loadTile.data);
    }
}
