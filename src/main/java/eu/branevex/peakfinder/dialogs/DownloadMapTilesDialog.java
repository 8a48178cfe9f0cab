/*
 * Lets the user pick zoom levels 9 to 12 for an area, then downloads and saves the matching map
 * tiles while a separate loading dialog shows progress. The tile list and size estimate for each
 * zoom are computed once at construction. Download collects the tiles of the checked rows into
 * pendingTiles and starts one TileDownloadTask per tile, and onTileDownloaded gathers the results.
 * When every pending tile is back, one LoadTilesTask saves them and the listener gets per-zoom
 * counts. Cancelling or detaching stops the tasks still held.
 */
package eu.branevex.peakfinder.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.model.GeoBounds;
import com.sollanex.layout.SwitchRow;
import eu.branevex.peakfinder.R;
import eu.branevex.peakfinder.session.DisplayUtils;
import eu.branevex.peakfinder.session.FileStorage.OfflineMapTiles.LoadTilesTask;
import eu.branevex.peakfinder.session.FileStorage.OfflineMapTiles.MapTile;
import eu.branevex.peakfinder.session.MapTiles;
import eu.branevex.peakfinder.session.MapTiles.TileDownloadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadMapTilesDialog extends AlertDialog implements TileDownloadTask.TileDownloadListener
{
    private LoadingDialog progressDialog;

    /**
     * The area whose tiles are offered; it is read only while the UI is built.
     */
    private GeoBounds bounds;

    public SwitchRow zoom9Row;
    public SwitchRow zoom10Row;
    public SwitchRow zoom11Row;
    public SwitchRow zoom12Row;

    /**
     * Tiles for each zoom level, filled once in buildUi() and reused on every Download press.
     */
    private ArrayList<MapTile> tilesZoom9 = new ArrayList<MapTile>();
    private ArrayList<MapTile> tilesZoom10 = new ArrayList<MapTile>();
    private ArrayList<MapTile> tilesZoom11 = new ArrayList<MapTile>();
    private ArrayList<MapTile> tilesZoom12 = new ArrayList<MapTile>();

    /**
     * pendingTiles is the batch being downloaded, finishedTiles holds the tiles that have arrived,
     * and runningTasks holds tasks not yet reported back. The batch is complete when finishedTiles
     * reaches the size of pendingTiles.
     */
    private ArrayList<MapTile> pendingTiles = new ArrayList<MapTile>();
    private ArrayList<MapTile> finishedTiles = new ArrayList<MapTile>();
    private ArrayList<TileDownloadTask> runningTasks = new ArrayList<TileDownloadTask>();
    /**
     * The save task started after the last download, kept so onDetachedFromWindow() can cancel it.
     */
    private LoadTilesTask saveTask = null;

    private DownloadListener listener;

    public DownloadMapTilesDialog(Context context, GeoBounds bounds, DownloadListener listener)
    {
        super(context);
        this.bounds = bounds;
        this.listener = listener;
        buildUi();
    }

    private void buildUi()
    {
        progressDialog = new LoadingDialog(getContext());
        super.setTitle(getContext().getString(R.string.Download_map_tiles));

        // Content

        View container = LayoutInflater.from(getContext()).inflate(R.layout.download_map_tiles_dialog, new FrameLayout(getContext()), false);
        super.setView(container);

        zoom9Row = (SwitchRow) container.findViewById(R.id.z9);
        zoom10Row = (SwitchRow) container.findViewById(R.id.z10);
        zoom11Row = (SwitchRow) container.findViewById(R.id.z11);
        zoom12Row = (SwitchRow) container.findViewById(R.id.z12);

        zoom9Row.setTitle(getContext().getString(R.string.Zoom_level) + " 9");
        zoom10Row.setTitle(getContext().getString(R.string.Zoom_level) + " 10");
        zoom11Row.setTitle(getContext().getString(R.string.Zoom_level) + " 11");
        zoom12Row.setTitle(getContext().getString(R.string.Zoom_level) + " 12");

        // Calc tiles

        tilesZoom9 = MapTiles.getTilesInBounds(bounds.getMinLat(), bounds.getMaxLat(), bounds.getMinLng(), bounds.getMaxLng(), 9);
        tilesZoom10 = MapTiles.getTilesInBounds(bounds.getMinLat(), bounds.getMaxLat(), bounds.getMinLng(), bounds.getMaxLng(), 10);
        tilesZoom11 = MapTiles.getTilesInBounds(bounds.getMinLat(), bounds.getMaxLat(), bounds.getMinLng(), bounds.getMaxLng(), 11);
        tilesZoom12 = MapTiles.getTilesInBounds(bounds.getMinLat(), bounds.getMaxLat(), bounds.getMinLng(), bounds.getMaxLng(), 12);

        // The size estimate assumes about 30 KiB per tile; for example, 200 tiles give 200 * 30 *
        // 1024 = 6,144,000 bytes, formatted by DisplayUtils.
        zoom9Row.setDescription(tilesZoom9.size() + " " + getContext().getString(R.string.cnt_tiles) + " (~" + DisplayUtils.formatBytes(tilesZoom9.size() * 30 * 1024) + ")");
        zoom10Row.setDescription(tilesZoom10.size() + " " + getContext().getString(R.string.cnt_tiles) + " (~" + DisplayUtils.formatBytes(tilesZoom10.size() * 30 * 1024) + ")");
        zoom11Row.setDescription(tilesZoom11.size() + " " + getContext().getString(R.string.cnt_tiles) + " (~" + DisplayUtils.formatBytes(tilesZoom11.size() * 30 * 1024) + ")");
        zoom12Row.setDescription(tilesZoom12.size() + " " + getContext().getString(R.string.cnt_tiles) + " (~" + DisplayUtils.formatBytes(tilesZoom12.size() * 30 * 1024) + ")");

        // Buttons

        super.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.to_Download), new DialogInterface.OnClickListener()
        {
            // Does nothing here; show() replaces this button's click handling so that pressing
            // Download keeps the dialog open instead of closing it.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        super.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The listener is told both when Cancel is tapped and when the dialog is cancelled
                // by back or an outside touch.
                if (listener != null)
                    listener.onCancelled();
            }
        });

        super.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                if (listener != null)
                    listener.onCancelled();
            }
        });
    }

    /**
     * Ignores outside attempts to retitle; the title comes from buildUi() through super.setTitle.
     */
    @Override
    public void setTitle(CharSequence title)
    {

    }

    @Override
    public void setTitle(int title)
    {

    }

    /**
     * Outside code cannot replace the cancel handling that buildUi() installs with
     * super.setOnCancelListener.
     */
    @Override
    public void setOnCancelListener(OnCancelListener listener)
    {

    }

    /**
     * Called once per finished tile task. Progress is finished over pending; for example, 3 of 12
     * tiles gives 0.25 and a message ending in 3/12.
     */
    @Override
    public void onTileDownloaded(TileDownloadTask task, MapTile tile)
    {
        finishedTiles.add(tile);
        progressDialog.setProgress((double)finishedTiles.size() / pendingTiles.size());
        progressDialog.showMessage(getContext().getString(R.string.Downloading_data) + " " + finishedTiles.size() + "/" + pendingTiles.size());

        runningTasks.remove(task);

        // When the last tile arrives, the batch's task and pending lists are emptied and
        // finishedTiles is handed to a single save task. The dialog is dismissed only after the
        // save reports back.
        if (finishedTiles.size() == pendingTiles.size())
        {
            runningTasks.clear();
            pendingTiles.clear();

            progressDialog.showMessage(getContext().getString(R.string.Saving_data));

            saveTask = new LoadTilesTask(getContext(), finishedTiles, new LoadTilesTask.OnTilesSavedListener()
            {
                @Override
                public void onTilesSaved(ArrayList<MapTile> tiles)
                {
                    finishedTiles.clear();

                    // Zooms 9 to 12 are counted in the stats. The toast count uses
                    // tiles.size(), which includes zoom 12.
                    int tiles9 = 0;
                    int tiles10 = 0;
                    int tiles11 = 0;
                    int tiles12 = 0;

                    for (MapTile t : tiles)
                    {
                        if (t.tileZoom == 9)
                            tiles9++;
                        else if (t.tileZoom == 10)
                            tiles10++;
                        else if (t.tileZoom == 11)
                            tiles11++;
                        else if (t.tileZoom == 12)
                            tiles12++;
                    }

                    Map<Integer, Integer> stats = new HashMap<Integer, Integer>();
                    stats.put(9, tiles9);
                    stats.put(10, tiles10);
                    stats.put(11, tiles11);
                    stats.put(12, tiles12);

                    if (listener != null)
                        listener.onTilesSaved(stats);
                    else
                        Toast.makeText(getContext(), tiles.size() + " " + getContext().getString(R.string.cnt_tiles_saved), Toast.LENGTH_SHORT).show();

                    // Closes the progress dialog and then this one, which ends the flow.
                    progressDialog.dismiss();
                    dismiss();
                }
            });

            saveTask.execute();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    /// Events

    @Override
    public void show()
    {
        super.show();

        // Set listener

        Button downloadButton = super.getButton(DialogInterface.BUTTON_POSITIVE);

        if (downloadButton != null)
            downloadButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Cancel running tasks

                    for (TileDownloadTask t : runningTasks)
                    {
                        if (t != null)
                            t.cancel(true);
                    }

                    runningTasks = new ArrayList<TileDownloadTask>();
                    finishedTiles = new ArrayList<MapTile>();
                    pendingTiles = new ArrayList<MapTile>();

                    // Get pending tiles

                    if (zoom9Row.isChecked())
                        pendingTiles.addAll(tilesZoom9);

                    if (zoom10Row.isChecked())
                        pendingTiles.addAll(tilesZoom10);

                    if (zoom11Row.isChecked())
                        pendingTiles.addAll(tilesZoom11);

                    if (zoom12Row.isChecked())
                        pendingTiles.addAll(tilesZoom12);

                    // With no zoom level checked, nothing starts and the dialog stays open.
                    if (pendingTiles.size() == 0)
                    {
                        Toast.makeText(getContext(), getContext().getString(R.string.Nothing_selected), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Show progress dialog

                    progressDialog.showMessage(getContext().getString(R.string.Downloading_data));
                    progressDialog.show();
                    progressDialog.setCancelable(true);
                    // Cancelling the progress dialog stops the outstanding downloads, informs the
                    // listener and closes this dialog too.
                    progressDialog.setOnCancelListener(new OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            for (TileDownloadTask t : runningTasks)
                                t.cancel(true);

                            if (listener != null)
                                listener.onCancelled();

                            dismiss();
                        }
                    });

                    // Start tasks

                    for (MapTile tile : pendingTiles)
                    {
                        // Each tile gets its own task, and every task reports back to
                        // onTileDownloaded.
                        TileDownloadTask task = new TileDownloadTask(tile, DownloadMapTilesDialog.this);
                        runningTasks.add(task);
                        task.execute();
                    }
                }
            });
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // However the dialog closes, this stops any downloads still held and any save in progress.
        for (TileDownloadTask task : runningTasks)
        {
            if (task != null)
                task.cancel(true);
        }

        if (saveTask != null)
            saveTask.cancel(true);
    }

    /**
     * Returns null for every button so outside code cannot reach them.
     */
    @Override
    public Button getButton(int whichButton)
    {
        return null;
    }

    public interface DownloadListener
    {
        void onCancelled();
        void onTilesSaved(Map<Integer, Integer> stats);
    }
}
