/*
 * Keeps the app's on-disk data in private storage, with each nested class owning one location:
 * crash logs as JSON files under filesDir/crashes kept to about fifty, temporary files in the
 * cache directory, offline map tiles named zoom_x_y.png, offline peak and trail data split into an
 * automatic and a manual JSON file, cached weather icons, the logged-in user's summary and
 * weather-watch files, and profile picture thumbnails. Paths are rebuilt from the context on each
 * call. OfflineMapData and WeatherWatchData load themselves from their files in a constructor and
 * write back through save. Most failures are logged and turned into false, null, empty lists or
 * default objects, though the crash-log methods throw IOException. Saving tiles, downloading icons
 * and writing thumbnails run in AsyncTask subclasses, whose onPostExecute hands the outcome to a
 * listener on the main thread.
 */
package eu.branevex.peakfinder.session;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import eu.branevex.peakfinder.MainActivity;
import eu.branevex.peakfinder.model.Peak;
import eu.branevex.peakfinder.model.Peak2;
import eu.branevex.peakfinder.model.PeakTrip;
import eu.branevex.peakfinder.model.Trail;
import eu.branevex.peakfinder.model.UserProfile;

import app.model.AppCrash;
import app.model.FileDeleteResult;
import app.model.FileDeleteResults;
import app.model.GeoBounds;
import app.model.JsonBuilder;
import app.location.BitmapUtils;
import app.location.FileCleaner;
import app.location.JsonListParser;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileStorage {


	/**
	 * Context.getDir creates the private directory when it is missing, so the exists() checks that
	 * follow this call elsewhere normally pass.
	 */
	public static File getStorageDir(Context context, String dirName) {
		return context.getDir(dirName, Context.MODE_PRIVATE);
	}


	/**
	 * Each crash is stored as its own JSON file in filesDir/crashes rather than under
	 * getStorageDir.
	 */
	public static class CrashLogs {

		/**
		 * Old logs are trimmed before the new one is written. The directory can therefore hold 51
		 * files right after this returns: 50 survivors plus the new log.
		 */
		public static File saveCrashLog(Context context, AppCrash ac) throws IOException {

			File crashDir = getCrashDir(context);
			trimOldCrashLogs(crashDir);

			// Timestamps have only one-second precision, so two crashes in the same second would
			// produce the same name without the loop below.
			SimpleDateFormat sdf = new SimpleDateFormat("d.M.yyyy H:mm:ss", Locale.getDefault());
			String fileName = sdf.format( Calendar.getInstance().getTime() ) + ".log";

			File crashFile = new File(crashDir, fileName);
			int i = 0;
			// The time is re-read on every pass. A second crash in the same second gets the suffix
			// "_1", a third gets "_2", and so on, until an unused name is found.
			while (crashFile.exists()) {
				i++;
				fileName = sdf.format( Calendar.getInstance().getTime() ) + "_"+i+".log";
				crashFile = new File(crashDir, fileName);
			}
			FileCleaner.writeText(crashFile, ac.toJson().toString());

			return crashFile;
		}

		/**
		 * Returns true when the crash directory cannot be obtained or the file is already gone, so
		 * "absent" counts as deleted. False means only that File.delete failed.
		 */
		public static boolean deleteCrashLog(Context context, String crashFileName) {

			File crashDir;
			try {
				crashDir = getCrashDir(context);
			} catch (IOException e) {
				e.printStackTrace();
				return true;
			}
			File crashFile = new File(crashDir, crashFileName);
			if (!crashFile.exists())
				return true;

			return crashFile.delete();
		}

		/**
		 * Each log is parsed as a JSON object and tagged with "file_name", which is the name
		 * deleteCrashLog expects. Order follows listFiles, which is not sorted.
		 */
		public static JSONArray readAllCrashLogs(Context context) throws IOException {

			JSONArray ret = new JSONArray();

			ArrayList<File> files = listCrashFiles(context);
			for (File file : files)
			{
				String text = FileCleaner.readText(file);
				// readText returning null skips the file but leaves it on disk. Only text that
				// fails to parse is deleted below.
				if (text == null)
					continue;
				JSONObject obj;
				try {
					obj = new JSONObject(text);
					obj.put("file_name", file.getName());
					ret.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
					// delete weird crash files
					file.delete();
					continue;
				}
			}
			return ret;
		}

		/**
		 * Returns an empty list when listFiles gives null, for example when the directory cannot
		 * be read.
		 */
		public static ArrayList<File> listCrashFiles(Context context) throws IOException {

			ArrayList<File> ret = new ArrayList<>();
			File crashDir = getCrashDir(context);
			File[] files = crashDir.listFiles();
			if (files != null) {
				ret = new ArrayList<>(Arrays.asList(files));
			}
			return ret;
		}

		/**
		 * Counts every entry in the directory, not only valid logs. An IOException from
		 * getCrashDir gives 0.
		 */
		public static int countCrashLogs(Context context) {
			int ret = 0;
			try {
				File crashDir = getCrashDir(context);
				File[] files = crashDir.listFiles();
				if (files != null) {
					ret = files.length;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return ret;
		}

		/**
		 * A regular file occupying the "crashes" path is deleted first so the directory can be
		 * created. An IOException is thrown if either the delete or mkdirs fails.
		 */
		public static File getCrashDir(Context context) throws IOException {
			File crashDir = new File(context.getFilesDir(), "crashes");

			if (crashDir.exists() && crashDir.isFile())
				if (!crashDir.delete())
					throw new IOException("Failed to create file that was supposed to be a folder");

			if (!crashDir.exists() && !crashDir.mkdirs())
				throw new IOException("Failed to create folder");

			return crashDir;
		}

		/**
		 * Sorts by lastModified, oldest first, and deletes from the front until 50 remain. For
		 * example, 53 files lose their three oldest.
		 */
		public static void trimOldCrashLogs(File crashDir) {

			File[] files = crashDir.listFiles();
			if (files == null)
				return;
			ArrayList<File> listFiles = new ArrayList<>( Arrays.asList(files) );

			// Oldest first
			Collections.sort(listFiles, new Comparator<File>() {
				@Override
				public int compare(File f1, File f2) {
					return Long.compare(f1.lastModified(), f2.lastModified());
				}
			});

			while (listFiles.size() > 50) {
				File oldest = listFiles.get(0);
				oldest.delete();
				// The entry leaves the list whether or not delete succeeded, so the loop always
				// ends.
				listFiles.remove(0);
			}
		}

	}

	/****************************************************************************************************
	 * TEMP FILES
	 ****************************************************************************************************/

	public static class TempFiles {

		// File must be deleted manually later
		public static File writeTempText(Context context, String text, String extension) throws IOException {

			// File.createTempFile adds a unique part between "tmp" and the extension, and uses
			// ".tmp" when extension is null. The text is written with the platform default
			// charset.
			File tmpFile = File.createTempFile("tmp", extension, context.getCacheDir());

			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(tmpFile));
			writer.write(text);
			writer.close();
			return tmpFile;
		}

		// File must be deleted manually later
		public static File writeTempBytes(Context context, byte[] array, String extension) throws IOException {

			// Same naming as writeTempText, but the bytes are written unchanged.
			File tmpFile = File.createTempFile("tmp", extension, context.getCacheDir());

			FileOutputStream fos = new FileOutputStream(tmpFile);
			fos.write(array);
			fos.close();
			return tmpFile;
		}

	}

	/****************************************************************************************************
	 * OFFLINE MAP TILES
	 ****************************************************************************************************/

	public static class OfflineMapTiles {

		/**
		 * Reads no tile contents. It wraps each existing entry of the tile directory in a
		 * FileDeleteResult, and returns an empty result when the directory is missing or
		 * unreadable.
		 */
		public static FileDeleteResults loadAllTiles(Context context) {

			FileDeleteResults ret = new FileDeleteResults();

			File path = getStorageDir(context, "offline_map_tiles");
			if (!path.exists())
				return ret;

			File[] files = path.listFiles();
			if (files == null)
				return ret;

			for (File file : files) {
				if (file.exists())
					ret.add(new FileDeleteResult(file));
			}

			return ret;
		}

		public static FileDeleteResults loadTilesByZoom(Context context, int tileZoom) {

			FileDeleteResults ret = new FileDeleteResults();

			File path = getStorageDir(context, "offline_map_tiles");
			if (!path.exists())
				return ret;

			File[] tiles = path.listFiles();
			if (tiles == null)
				return ret;

			for (File tile : tiles) {
				if (tile.exists()) {
					// The name after stripLastPart is split on underscores, and parts 0, 1 and 2
					// are parsed as zoom, x and y. A file not named that way throws
					// NumberFormatException or ArrayIndexOutOfBoundsException here, even though
					// only zoom is compared.
					String[] tileName = DisplayUtils.stripLastPart(tile.getName()).split("_");
					int zoom = Integer.parseInt(tileName[0]);
					int xTile = Integer.parseInt(tileName[1]);
					int yTile = Integer.parseInt(tileName[2]);
					if (zoom == tileZoom)
						ret.add(new FileDeleteResult(tile));
				}
			}

			return ret;
		}

		/**
		 * Builds one MapTile per file from its name. With loadFiles false, data stays null so only
		 * coordinates are listed.
		 */
		public static ArrayList<MapTile> loadTiles(Context context, boolean loadFiles) {

			ArrayList<MapTile> mapItems = new ArrayList<>();

			File path = getStorageDir(context, "offline_map_tiles");
			if (!path.exists())
				return mapItems;

			File[] tiles = path.listFiles();
			if (tiles == null)
				return mapItems;

			for (File tile : tiles) { // For each "0_780_848.png"

				String[] tileName = DisplayUtils.stripLastPart(tile.getName()).split("_");
				int zoom = Integer.parseInt(tileName[0]);
				int xTile = Integer.parseInt(tileName[1]);
				int yTile = Integer.parseInt(tileName[2]);

				byte[] bytes = null;
				if (loadFiles) {

					// The buffer is sized from the file length cast to int. If the read fails, the
					// error is logged and the tile is still added with this buffer.
					bytes = new byte[(int) (tile.length())];
					try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(tile))) {
						new DataInputStream(bis).readFully(bytes);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				MapTile item = new MapTile(zoom, xTile, yTile, bytes);
				mapItems.add(item);
			}

			return mapItems;
		}

		/**
		 * Parameter order is x, y, zoom, but the name puts zoom first. For example, x=780, y=848,
		 * zoom=0 gives "0_780_848.png".
		 */
		public static File getTileFile(Context context, int x, int y, int zoom) {
			File path = getStorageDir(context, "offline_map_tiles");
			return new File(path, zoom+"_"+x+"_"+y+".png");
		}

		/**
		 * Returns null when the directory or tile file is missing or the read fails. Otherwise the
		 * whole file becomes the tile's data.
		 */
		public static MapTile loadTile(Context context, int x, int y, int zoom) {

			Log.w("IS/OfflineMap", "Get tile bitmap: " +zoom+" "+x+" "+y);
			File path = getStorageDir(context, "offline_map_tiles");
			if (!path.exists())
				return null;

			File file = getTileFile(context,x,y,zoom);
			if (!file.exists())
				return null;

			byte[] bytes = new byte[(int) (file.length())];
			try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
				new DataInputStream(bis).readFully(bytes);
				MapTile tile = new MapTile(zoom, x, y, bytes);
				return tile;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		// Returns the tiles that were saved
		public static ArrayList<MapTile> saveTiles(Context context, ArrayList<MapTile> mapItems) {

			// Every stored tile is listed before writing; existing files at the same name are
			// overwritten below rather than deleted first.
			FileDeleteResults removed = loadAllTiles(context);

			ArrayList<MapTile> ret = new ArrayList<>();

			File path = getStorageDir(context, "offline_map_tiles");
			if (!path.exists() && !path.mkdirs()) {
				Log.e("IS/OfflineMap", "Error: Unable to create directory");
				return ret;
			}

			for (MapTile mapItem : mapItems) { // For each "0_780_848.png"

				File file = mapItem.getFile(context);
				boolean created = file.exists();
				if (!created) {
					try {
						created = file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Tiles whose data is null, or whose file could not be created, are neither
				// written nor included in the returned list.
				if (created && mapItem.data != null) {
					try {
						FileOutputStream stream = new FileOutputStream(file);
						stream.write(mapItem.data);
						stream.close();
						ret.add(mapItem);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			return ret;
		}


		/**
		 * Zoom, x and y determine the file name through getTileFile. data holds the raw image
		 * bytes, or null when not loaded.
		 */
		public static class MapTile {

			public int tileZoom = 0;
			public int tileX = 0;
			public int tileY = 0;

			public byte[] data = null;

			public MapTile() {}

			public MapTile(int zoom_, int x_, int y_, byte[] data_) {
				tileZoom = zoom_;
				tileX = x_;
				tileY = y_;
				data = data_;
			}

			public File getFile(Context context) {
				return getTileFile(context, tileX, tileY, tileZoom);
			}
		}


		/**
		 * Despite its name, this task writes the given tiles through saveTiles off the main
		 * thread, then passes the list of tiles actually saved to the listener.
		 */
		public static class LoadTilesTask extends AsyncTask<String, Integer, ArrayList<MapTile>> {

			private ContextWrapper context;
			private ArrayList<MapTile> mapItems = new ArrayList<>();
			private OnTilesSavedListener listener;

			public LoadTilesTask(Context context, ArrayList<MapTile> mapItems_, OnTilesSavedListener listener_) {
				// The caller's context is wrapped, and the wrapper is what the background work
				// uses for directory lookups.
				this.context = new ContextWrapper(context);
				mapItems = mapItems_;
				listener = listener_;
			}

			@Override
			protected ArrayList<MapTile> doInBackground(String... params) {
				ArrayList<MapTile> ret = new ArrayList<>();
				try {
					loadAllTiles(context);

					//save new ones
					ret = saveTiles(context, mapItems);

				} catch (Exception e) {
					e.printStackTrace();
				}
				return ret;
			}

			@Override
			protected void onPostExecute(ArrayList<MapTile> result) {
				super.onPostExecute(result);
				if (listener != null)
					listener.onTilesSaved(result);
			}

			public interface OnTilesSavedListener {
				public void onTilesSaved(ArrayList<MapTile> tiles);
			}
		}
	}

	/****************************************************************************************************
	 * OFFLINE MAP DATA
	 ****************************************************************************************************/

	public static class OfflineMapData extends PeakTrip {


			/**
			 * fileName is the base name of each store file; getStoreFile appends ".json", giving
			 * auto.json and manual.json in the offline_map directory.
			 */
			public enum StoreKind {
				AUTOMATIC("auto"),
				MANUAL("manual");
				public String fileName = "";
				private StoreKind(String fn) { fileName = fn; }
			}

			/*---------------------------------------------------------------------------------------------
			 * FIELDS
			 ---------------------------------------------------------------------------------------------*/

			public int automaticPeaksSize = 0;
			/**
			 * automaticPeaksSize and automaticTrailsSize are the character counts of the
			 * serialized automatic arrays. They stay 0 unless the automatic file parses
			 * completely.
			 */
			public int automaticTrailsSize = 0;
			public ArrayList<Peak2> manualPeaks = new ArrayList<>();
			public ArrayList<Trail> manualTrails = new ArrayList<>();
			/**
			 * Character counts of the serialized manual "peaks" and "trails" arrays, set only
			 * after both lists parse.
			 */
			public int peakTotal = 0;
			public int trailTotal = 0;

		/*---------------------------------------------------------------------------------------------
		 * CONSTRUCTORS
		 *---------------------------------------------------------------------------------------------*/

		public OfflineMapData(Context context) {
			// Reads both the automatic and the manual file.
			this(context, true, true);
		}

			/**
			 * Each file is read independently. A parse error in one is logged and leaves that
			 * file's fields at their defaults, or partly filled, without affecting the other file.
			 */
			public OfflineMapData(Context context, boolean readAutoFile, boolean readManualFile) {

				// The automatic file fills the inherited PeakTrip peaks and trails, and the
				// downloaded region and download date.
				if (readAutoFile) {
					File file = getStoreFile(context, StoreKind.AUTOMATIC);
					try {
						String text = FileCleaner.readText(file);
						if (text != null) {
							JSONObject json = new JSONObject(text);
							PeakTrip pt = new PeakTrip(json);
							setPeaksAndTrails(pt.getPeaks(), pt.getTrails());
							setBounds(pt.getBounds());
							setDate(pt.getDate());
							// stored sizes in bytes of the automatic peaks and trails
							automaticPeaksSize = json.getJSONArray("peaks").toString().length();
							automaticTrailsSize = json.getJSONArray("trails").toString().length();
						}
					} catch (IOException | JSONException | ParseException e) {
						e.printStackTrace();
					}
				}

				if (readManualFile) {
					File file = getStoreFile(context, StoreKind.MANUAL);
					try {
						String text = FileCleaner.readText(file);
						if (text != null) {
							JSONObject json = new JSONObject(text);
							// peaks is parsed before trails. A file with a valid 'peaks' but a
							// missing or bad 'trails' leaves manualPeaks loaded and manualTrails at
							// its default.
							manualPeaks = JsonListParser.toList(json.getJSONArray("peaks"), Peak2.class);
							manualTrails = JsonListParser.toList(json.getJSONArray("trails"), Trail.class);
							peakTotal = json.getJSONArray("peaks").toString().length();
							trailTotal = json.getJSONArray("trails").toString().length();
						}
					} catch (IOException | JSONException e) {
						e.printStackTrace();
					}
				}
			}

			/**
			 * Strictly greater than: 0.5 itself returns false, while isNear accepts a ratio equal
			 * to its limit.
			 */
			public static boolean isAboveThreshold(double normalizedConstraint) {
				return (normalizedConstraint > 0.5);
			}

		/**
		 * Copies only the automatic part of the trip. Manual lists stay empty and all size
		 * counters stay 0.
		 */
		public OfflineMapData(PeakTrip pt) {
			setPeaksAndTrails(pt.getPeaks(), pt.getTrails());
			setBounds(pt.getBounds());
			setDate(pt.getDate());
		}

			/*---------------------------------------------------------------------------------------------
			 * STORE & UNSTORE
			 ---------------------------------------------------------------------------------------------*/

			public static boolean saveAutomatic(Context context, PeakTrip tripData) {

				// Writes tripData.toJson() over the whole automatic file, using the default
				// charset. Returns false if the directory or file cannot be created or the write
				// fails.
				File storeDir = getStorageDir(context, "offline_map");
				File file = getStoreFile(context, StoreKind.AUTOMATIC);

				if (!storeDir.exists() && !storeDir.mkdirs()) {
					Log.e("IS/OfflineMap", "Error: Unable to create directory");
					return false;
				}

				if (!file.exists()) {
					boolean created = false;
					try {
						created = file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
					if (!created)
						return false;
				}

				try {
					FileOutputStream stream = new FileOutputStream(file);
					stream.write(tripData.toJson().toString().getBytes());
					stream.close();
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

		public static boolean saveManual(Context context, ArrayList<Peak2> manualPeaks, ArrayList<Trail> manualTrails) {

			File storeDir = getStorageDir(context, "offline_map");
			File file = getStoreFile(context, StoreKind.MANUAL);

			if (!storeDir.exists() && !storeDir.mkdirs()) {
				Log.e("IS/OfflineMap", "Error: Unable to create directory");
				return false;
			}

			if (!file.exists()) {
				boolean created = false;
				try {
					created = file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				if (!created)
					return false;
			}

			try {

				// A key whose put fails is logged and left out. The constructor then throws on
				// getJSONArray for that key when it reads the file back.
				JsonBuilder json = new JsonBuilder();
				try {
					json.put("peaks", manualPeaks);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					json.put("trails", manualTrails);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				FileOutputStream stream = new FileOutputStream(file);
				stream.write(json.getJson().toString().getBytes());
				stream.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * Only the automatic file is removed; manual items survive. Returns true when there was
		 * nothing to delete.
		 */
		public static boolean deleteAutomatic(Context context) {

			File storeDir = getStorageDir(context, "offline_map");
			if (!storeDir.exists())
				return true;

			File file = getStoreFile(context, StoreKind.AUTOMATIC);
			if (file.exists())
				return file.delete();

			return true;
		}

		public static File getStoreFile(Context context, StoreKind kind) {
			File storeDir = getStorageDir(context, "offline_map");
			return new File(storeDir, kind.fileName+".json");
		}

			/*---------------------------------------------------------------------------------------------
		 * MISC
		 ---------------------------------------------------------------------------------------------*/

			public boolean isNear(double lat, double lon, double normalizedSquareSize) {

				// Divides the distance from the bounds' center by half the largest span. For
				// example, a distance of 5000 with maxSpanMeters 20000 gives 5000 / 10000 = 0.5,
				// which passes when normalizedSquareSize is 0.5.
				GeoBounds b = getBounds();
				if (b == null)
					return false;

				LatLng c = getBounds().center();

				double dist = DisplayUtils.GeoUtils.distance(c.latitude, c.longitude, lat, lon);
				double maxDim = getBounds().maxSpanMeters() / 2.0;

				// A zero span gives Infinity, or NaN when the distance is also zero, and both
				// comparisons then return false.
				double normalizedConstraint = dist / maxDim;
				return (normalizedConstraint <= normalizedSquareSize);
			}

			public void addPeak(Peak2 item) {

				// Only manual ids are checked, so a peak already in the automatic data can still
				// be added to the manual list. Only a repeat manual id is skipped.
				if (!getPeakIds(false, true).contains(item.id))
					manualPeaks.add(item);
			}

			public void removePeak(int peakId) {

				// Removes every manual entry with this id and leaves the automatic peaks alone.
				Iterator<Peak2> it = manualPeaks.iterator();
				while (it.hasNext())
					if (it.next().id == peakId)
						it.remove();
			}

			public void addTrail(Trail item) {

				if (!getTrailIds(false, true).contains(item.id))
					manualTrails.add(item);
			}

			public void removeTrail(long trailId) {

				// Same as removePeak, for manual trails matched by their long id.
				Iterator<Trail> it = manualTrails.iterator();
				while (it.hasNext())
					if (it.next().id == trailId)
						it.remove();
			}

			/**
			 * Persists only the manual lists. The automatic data is written separately through
			 * saveAutomatic.
			 */
			public boolean save(Context context) {
				return saveManual(context, manualPeaks, manualTrails);
			}

		/*---------------------------------------------------------------------------------------------
		 * PEAKS AND TRAILS
		 ---------------------------------------------------------------------------------------------*/

			public ArrayList<Peak2> getAllPeaks() {
				return getPeaks(true, true);
			}

			/**
			 * Inherited peaks come first, then manual peaks, with no removal of duplicates. An id
			 * present in both sources appears twice, unlike in getTrails.
			 */
			public ArrayList<Peak2> getPeaks(boolean includeLogsPeak, boolean includeManualPeaks) {

				ArrayList<Peak2> peaks = new ArrayList<>();

				if (includeLogsPeak) {
					ArrayList<Peak2> items = getPeaks();
					peaks.addAll(items);
				}

				if (includeManualPeaks)
					peaks.addAll(manualPeaks);

				return peaks;
			}

			public ArrayList<Peak> getPeakItems() {
				return getPeakItems(true, true);
			}

			/**
			 * Summaries are added as returned, and each manual Peak2 is wrapped in a new Peak.
			 * Duplicates are not removed.
			 */
			public ArrayList<Peak> getPeakItems(boolean includeLogsPeak, boolean includeManualPeaks) {

				ArrayList<Peak> peaks = new ArrayList<>();

				if (includeLogsPeak)
					peaks.addAll(getPeakSummaries());

				if (includeManualPeaks) {
					for (Peak2 p : manualPeaks)
						peaks.add(new Peak(p));
				}

				return peaks;
			}

			public ArrayList<Trail> getAllTrails() {
				return getTrails(true, true);
			}

			/**
			 * Every trail is copied through new Trail(t). A manual trail is skipped when an
			 * inherited trail has the same id. For example, inherited ids [1,2] and manual ids
			 * [2,3] give 1, 2, 3, with trail 2 taken from the inherited list.
			 */
			public ArrayList<Trail> getTrails(boolean includeLogsTrails, boolean includeManualTrails) {

				ArrayList<Long> trailIds = new ArrayList<>();
				ArrayList<Trail> trails = new ArrayList<>();

				if (includeLogsTrails) {
					for (Trail t : getTrails()) {
						trails.add(new Trail(t));
						trailIds.add(t.id);
					}
				}

				if (includeManualTrails) {
					for (Trail t : manualTrails)
						if (!trailIds.contains(t.id))
							trails.add(new Trail(t));
				}

				return trails;
			}

			/**
			 * Linear scan over summaries, then manual peaks. Only a strictly smaller distance
			 * replaces the current best, so on a tie the first peak found wins, and a peak at
			 * 999999 or more is never chosen. Returns null when nothing qualifies.
			 */
			public Peak findNearestPeak(double lat, double lon) {

				double distMin = 999999;
				Peak2 peakMin = null;

				for (Peak2 p : getPeakSummaries()) {

					double dist = DisplayUtils.GeoUtils.distance(lat, lon, p.lat, p.lon);
					if (dist < distMin) {
						peakMin = p;
						distMin = dist;
					}
				}

				for (Peak2 p : manualPeaks) {

					double dist = DisplayUtils.GeoUtils.distance(lat, lon, p.lat, p.lon);
					if (dist < distMin) {
						peakMin = p;
						distMin = dist;
					}
				}

				if (peakMin != null)
					return new Peak(peakMin);
				return null;
			}

			public Peak2 getPeakById(int peakId) {

				// Summaries are searched before manual peaks, so on a shared id the automatic peak
				// is returned.
				for (Peak2 p : getPeakSummaries())
					if (peakId == p.id)
						return p;

				for (Peak2 p : manualPeaks)
					if (peakId == p.id)
						return p;

				return null;
			}

			/**
			 * Ids come in source order, inherited first, and each id is listed once even when it
			 * occurs in both sources.
			 */
			public ArrayList<Integer> getPeakIds(boolean includeLogsPeak, boolean includeManualPeaks) {

				ArrayList<Integer> peaks = new ArrayList<>();

				if (includeLogsPeak) {
					for (Peak2 p : getPeakSummaries())
						if (!peaks.contains(p.id))
							peaks.add(p.id);
				}

				if (includeManualPeaks) {
					for (Peak2 p : manualPeaks)
						if (!peaks.contains(p.id))
							peaks.add(p.id);
				}

				return peaks;
			}

			public Trail getTrailById(long trailId) {

				// Inherited trails are searched first, so they win on a shared id.
				for (Trail t : getTrails())
					if (trailId == t.id)
						return t;

				for (Trail t : manualTrails)
					if (trailId == t.id)
						return t;

				return null;
			}

			public ArrayList<Long> getTrailIds(boolean includeLogsTrail, boolean includeManualTrails) {

				ArrayList<Long> trails = new ArrayList<>();

				if (includeLogsTrail) {
					for (Trail t : getTrails())
						if (!trails.contains(t.id))
							trails.add(t.id);
				}

				if (includeManualTrails) {
					for (Trail t : manualTrails)
						if (!trails.contains(t.id))
							trails.add(t.id);
				}

				return trails;
			}

			/**
			 * Looks only at manual peaks; an id present only in the automatic data gives false.
			 */
			public boolean hasPeak(int peakId) {
				return getPeakIds(false, true).contains(peakId);
			}

			/**
			 * Looks only at manual trails, like hasPeak.
			 */
			public boolean hasTrail(long trailId) {
				return getTrailIds(false, true).contains(trailId);
			}

	}

	/****************************************************************************************************
	 * WEATHER ICONS
	 ****************************************************************************************************/

	public static class WeatherIcons {

		public static File getIconFile(Context context, String iconFileName) {

			File iconDir = getStorageDir(context,"weather_icons");
			return new File(iconDir, iconFileName);
		}

		public static String getIconFileName(String url) {

			String[] urlPath = DisplayUtils.splitAtLastDot(url);
			String host = urlPath[0];
			String path = urlPath[1];
			return host.replace("https://", "")
						.replace("http://", "")
						.replaceAll("//", "")
						.replaceAll("/", "_") + ".png";
		}

		/**
		 * Checks only that the file exists, whatever its age. The 20-day limit applies only inside
		 * IconDownloadTask.
		 */
		public static boolean hasIcon(Context context, String iconUrl) {

			File dir = getStorageDir(context, "weather_icons");
			if (!dir.exists())
				return false;

			File file = getIconFile(context, getIconFileName(iconUrl));
			return file.exists();
		}

		/**
		 * Returns null when the icon is not on disk or reading it fails.
		 */
		public static Bitmap loadIcon(Context context, String iconUrl) {

			if (!hasIcon(context, iconUrl))
				return null;

			File file = getIconFile(context, getIconFileName(iconUrl));

			try {
				byte[] bytes = FileCleaner.readBytes(file);
				return BitmapUtils.decodeBitmap(bytes);

			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Uses the cached icon when it is younger than 20 days. Otherwise it downloads and decodes
		 * the image, stores it as a PNG, and reports the bitmap together with whether the copy
		 * reached disk.
		 */
		public static class IconDownloadTask extends AsyncTask<String, Integer, Bitmap> {

			private IconListener listener;
			private File iconDir;
			private File iconFile;
			private String url = "";
			private String fileName = "";
			private String errorMessage = "";
			private boolean saved = false;


			public IconDownloadTask(Context context, String url, IconListener listener) {
				super();
				this.listener = listener;

				// java.net.URL rejects a URL without a protocol, so a protocol-relative address
				// gets "http:" before it is opened and named.
				if (url.length() >= 2 && url.substring(0,2).equals("//"))
					url = "http:"+url;

				this.url = url;
				this.fileName = getIconFileName(url);
				this.iconDir = getStorageDir(context, "weather_icons");
				this.iconFile = getIconFile(context, fileName);
			}

			@Override
			protected Bitmap doInBackground(String... params) {

				if (iconFile.exists()) {

					// Age in days: a file modified 36 hours ago gives 1.5 and is used. A cache hit
					// returns with saved still false.
					double age = (System.currentTimeMillis() - iconFile.lastModified()) / (1000.0 * 60 * 60 * 24);
					double maxAge = 20.0;
					// If reading the cached file fails, execution falls through to a fresh
					// download.
					if (age < maxAge) {

						try {
							byte[] bytes = FileCleaner.readBytes(iconFile);
							return BitmapUtils.decodeBitmap(bytes);

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}


				Bitmap bitmap = null;
				HttpURLConnection conn = null;
				try {

					URL urlConn = new URL(url);
					conn = (HttpURLConnection) urlConn.openConnection();
					conn.connect();
					InputStream is = conn.getInputStream();

					BufferedInputStream buf = new BufferedInputStream(is);
					// decodeStream returns null for data it cannot decode. In that case no
					// exception occurs, and errorMessage stays empty for onIconFailed.
					bitmap = BitmapFactory.decodeStream(buf);

				} catch (Exception e) {
					e.printStackTrace();
					errorMessage = e.getMessage();

				} finally {
					if (conn != null)
						conn.disconnect();
				}
				if (bitmap == null)
					return null;

				// If the directory cannot be created, the downloaded bitmap is still returned,
				// with saved false.
				if (iconDir.exists() || iconDir.mkdirs()) {

					boolean created = false;
					// Written beside the icon and then renamed, so hasIcon never finds a half-written icon.
					File partFile = new File(iconDir, fileName + ".part");
					// A ".part" file left by an earlier attempt is reused and overwritten.
					if (!partFile.exists())
					{
						try { created = partFile.createNewFile(); } catch (IOException e) { e.printStackTrace(); }
					}
					else
					{
						created = true;
					}

					if (created)
					{
						byte[] bytes = BitmapUtils.compressToBytes(bitmap, Bitmap.CompressFormat.PNG, 100);

						try
						{
							FileOutputStream stream = new FileOutputStream(partFile);
							stream.write(bytes);
							stream.close();
							// saved reflects only whether the rename succeeded; a failed write
							// also leaves it false.
							saved = partFile.renameTo(iconFile);

						} catch (Exception e) { e.printStackTrace(); saved = false; }
					}
				}

				return bitmap;
			}


			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				if (listener != null) {
					if (result == null)
						listener.onIconFailed(errorMessage);
					else
						listener.onIconLoaded(result, saved);
				}
			}



			public interface IconListener {
				public void onIconLoaded(Bitmap icon, boolean saved);
				public void onIconFailed(String errorMessage);
			}
		}
	}



	/****************************************************************************************************
	 * USER STORE
	 ****************************************************************************************************/

	public static class LoggedUserStore {

		/**
		 * Deletes the summary and weather-watch files and ignores whether each delete succeeded.
		 */
		public static void clearAll(Context context) {

			WatchSummaryStore.delete(context);
			WeatherWatchData.delete(context);
		}

		//---------------------------------------------------------------------------------------------
		// SUMMARY STORE
		//---------------------------------------------------------------------------------------------

		public static class WatchSummaryStore {

			/**
			 * Writes the JSON text over the summary file. Returns false only when writeText
			 * throws.
			 */
			public static boolean save(Context context, JSONObject summaryJson, boolean writeToQueue) {

				File file = getSummaryFile(context);
				try {
					FileCleaner.writeText(file, summaryJson.toString());
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}

			/**
			 * File.delete also returns false when the file did not exist, so false does not by
			 * itself mean an error.
			 */
			public static boolean delete(Context context) {
				File storedSummary = getSummaryFile(context);
				return storedSummary.delete();
			}

			/**
			 * Never returns null. A missing, unreadable or invalid file yields a default
			 * UserSummary.
			 */
			public static UserProfile.UserSummary load(Context context) {
				UserProfile.UserSummary userSummary = new UserProfile.UserSummary();
				File storedSummary = getSummaryFile(context);
				try {
					String text = FileCleaner.readText(storedSummary);
					if (text != null) {
						try {
							JSONObject summaryJson = new JSONObject(text);
							userSummary = new UserProfile.UserSummary(summaryJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
				return userSummary;
			}

			private static File getSummaryFile(Context context) {
				File dirUser = getStorageDir(context,"logged_user");
				return new File(dirUser, "summary Watch");
			}


		}


		//---------------------------------------------------------------------------------------------
		// WEATHER WATCH DATA
		//---------------------------------------------------------------------------------------------

		public static class WeatherWatchData {

			/**
			 * Fields round-trip through the "Weather Watch" file. location and weatherData are
			 * stored there as JSON text inside string values.
			 */
			private String locationName = "";
			private LatLng location = null;
			private Calendar date = null;
			private JSONObject weatherData = null;

			public WeatherWatchData() {}

			/**
			 * Keys are read in order: locationName, location, date, weatherData. A missing key
			 * makes getString throw into the outer catch, so every later field stays null. Because
			 * save omits null fields, data saved without a location reloads without its date and
			 * weather data too.
			 */
			public WeatherWatchData(Context context) {
				super();
				File file = getDataFile(context);
				try {
					String text = FileCleaner.readText(file);
					if (text == null)
						return;
					JSONObject json = new JSONObject(text);
					locationName = json.getString("locationName");

					String locStr = json.getString("location");
					JSONArray latLng = null;
					try {
						latLng = new JSONArray(locStr);
						// Only an array of exactly two numbers, latitude then longitude, sets
						// location.
						if (latLng.length() == 2) {
							double lat = latLng.getDouble(0);
							double lng = latLng.getDouble(1);
							location = new LatLng(lat, lng);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					String dateStr = json.getString("date");
					try {
						// The same shared MainActivity.isoDateTimeFormat is used in save, so the
						// written text parses back here.
						Date d = MainActivity.isoDateTimeFormat.parse(dateStr);
						if (d != null) {
							date = Calendar.getInstance();
							date.setTime(d);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}

					String weatherDataStr = json.getString("weatherData");
					try {
						weatherData = new JSONObject(weatherDataStr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				catch (IOException|JSONException e) {
					e.printStackTrace();
				}
			}

			/**
			 * Null fields are left out of the JSON, and nested values are written as strings to
			 * match the getString calls in the constructor. Returns false only when writeText
			 * throws.
			 */
			public boolean save(Context context) {

				JSONObject saveJson = new JSONObject();

				try { saveJson.put("locationName", locationName); }
				catch (JSONException e) { e.printStackTrace(); }

				if (location != null) {
					JSONArray latLng = new JSONArray();
					try {
						latLng.put(location.latitude);
						latLng.put(location.longitude);
						saveJson.put("location", latLng.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (date != null) {
					try { saveJson.put("date", MainActivity.isoDateTimeFormat.format(date.getTime())); }
					catch (JSONException e) { e.printStackTrace(); }
				}

				if (weatherData != null) {
					try { saveJson.put("weatherData", weatherData.toString()); }
					catch (JSONException e) { e.printStackTrace(); }
				}

				File file = getDataFile(context);
				try {
					FileCleaner.writeText(file, saveJson.toString());
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}

			}

			public static boolean delete(Context context) {
				File file = getDataFile(context);
				return file.delete();
			}

			private static File getDataFile(Context context) {
				File dirUser = getStorageDir(context,"logged_user");
				return new File(dirUser, "Weather Watch");
			}

			public void setLocationName(String name) { locationName = name; }
			public String getLocationName() { return locationName; }
			public void setLocation(LatLng loc) { location = loc; }
			public LatLng getLocation() { return location; }
			public void setDate(Calendar d) { date = d; }
			public Calendar getDate() { return date; }
			public void setWeatherData(JSONObject weatherObj) { weatherData = weatherObj; }
			public JSONObject getWeatherData() { return weatherData; }

		}

	}


	/****************************************************************************************************
	 * PROFILE PICTURE THUMBNAILS
	 ****************************************************************************************************/

	public static class ProfilePicThumbnails {

		/**
		 * Adds one FileDeleteResult per entry in the thumbnail directory. When allDeleted()
		 * reports true, the directory itself is appended as a further result.
		 */
		public static FileDeleteResults loadAllThumbnails(Context context) {

			FileDeleteResults ret = new FileDeleteResults();

			File path = getStorageDir(context, "profile_picture_thumbnails");
			if (!path.exists())
				return ret;

			File[] files = path.listFiles();
			if (files != null) {

				for (File f : files)
					ret.add(new FileDeleteResult(f));
			}

			if (ret.allDeleted())
				ret.add( new FileDeleteResult(path) );

			return ret;
		}

		/**
		 * One thumbnail per user, named by id, for example 42.jpg.
		 */
		private static File getThumbnailFile(Context context, int userId) {

			File path = getStorageDir(context, "profile_picture_thumbnails");
			return new File(path, userId+".jpg");
		}

		/**
		 * Replaces, removes or keeps a user's stored thumbnail depending on whether the file
		 * exists, whether a new picture was given and how old the file is, then reports success to
		 * the listener.
		 */
		public static class ThumbnailSaveTask extends AsyncTask<String, Integer, Boolean> {

			private SaveListener listener;
			private File dir;
			private File file;
			private Bitmap picture = null;

			public ThumbnailSaveTask(Context context, int userId, Bitmap picture_, SaveListener listener_) {
				super();
				dir = getStorageDir(context,"profile_picture_thumbnails");
				file = getThumbnailFile(context, userId);
				picture = picture_;
				listener = listener_;
			}

			@Override
			protected Boolean doInBackground(String... params) {

				Log.d("IS/ProfilePicThumbnails","Saving users profile picture thumbnail");

				if (!dir.exists() && !dir.mkdirs())
				{
					Log.e("IS/ProfilePicThumbnails","Error: Unable to create directory");
					return false;
				}

				if (file.exists()) {

					Log.w("IS/ProfilePicThumbnails","Thumbnail already saved");
					// A null picture means "no picture": an existing thumbnail is deleted, and the
					// result reports whether that worked.
					if (picture == null) {
						if (file.delete()) {
							Log.w("IS/ProfilePicThumbnails", "New picture null, old picture removed");
							return true;
						} else {
							Log.e("IS/ProfilePicThumbnails", "New picture null, old picture not removed");
							return false;
						}

					}
				} else {

					if (picture == null) {
						Log.w("IS/ProfilePicThumbnails","Update not necessary, picture does not exist and new picture null");
						return true;
					}
				}

				//Check age
				Calendar lastModified = Calendar.getInstance();
				// File.lastModified returns 0 for a missing file, so a new thumbnail gets an age
				// of decades and always passes the 30-day check below.
				lastModified.setTime(new Date(file.lastModified()));

				double age = (  Calendar.getInstance().getTimeInMillis()
							  - lastModified.getTimeInMillis()) / (1000.0 * 60 * 60 * 24);

				double maxAge = 30.0;
				// An existing thumbnail younger than 30 days is kept and counts as success, even
				// though a new picture was given.
				if (age < maxAge) {
					Log.w("IS/ProfilePicThumbnails","Picture not updated, last update "+ Math.round(age*10)/10.0 + " days ago");
					return true;
				}

				if (picture != null) {
					Log.d("IS/ProfilePicThumbnails", "Resizing picture: " + picture.getWidth() + "x" + picture.getHeight());

					// The bitmap is scaled by BitmapUtils.scaleToArea with 10000 before saving,
					// and the result replaces the field.
					picture = BitmapUtils.scaleToArea(picture, 10000);
					Log.d("IS/ProfilePicThumbnails", "Resized: " + picture.getWidth() + "x" + picture.getHeight());
				}

				// picture is non-null here because both null cases returned above. The stream is
				// closed by try-with-resources, and any failure returns false.
				try (FileOutputStream outputStream = new FileOutputStream(file)) {
					picture.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
					Log.w("IS/ProfilePicThumbnails","Picture saved successfully");
					return true;

				} catch (Exception e) {
					Log.e("IS/ProfilePicThumbnails",e.getMessage());
					e.printStackTrace();
					return false;
				}
			}


			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if (listener != null) {
					listener.onSaved(result);
				}
			}



			public interface SaveListener {
				public void onSaved(boolean success);
			}
		}

	}



}
