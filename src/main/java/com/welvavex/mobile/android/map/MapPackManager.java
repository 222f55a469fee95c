package com.welvavex.mobile.android.map;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.welvavex.mobile.MyCallback;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.restapi.GetTile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osmdroid.util.GeoPoint;

/**
 * Offline map tiles on the app's storage: the automatic cache that WelvavexTileWriter fills while
 * the map is browsed, and map packs, regions downloaded for chosen map types and zoom levels.
 * <p>
 * Packs (name, trip id, region), their specs (type, min and max zoom) and their tiles (type, x, y,
 * z, bytes; bytes null until downloaded) are kept in SQLite. Pack tiles are files in
 * WelvavexTileWriter.getPackDirectory, which the map's tile provider reads; they are fetched with
 * GetTile on one worker thread. The automatic cache has a pack row of its own, whose id is kept in
 * the preference pref_automatic_cache_set_id. Changes are told by global broadcasts MAPPACK_ADDED,
 * MAPPACK_UPDATED and MAPPACK_DELETED with the pack id as long extra "extra_pack_id".
 */
public class MapPackManager {

	public static final String ACTION_PREFIX = "com.welvavex.mobile.android.map.packs.MAPPACK_";

	/** Average bytes of one tile, by map type id, for estimates. */
	public static final Map<Character, Long> tileSizes = new HashMap<Character, Long>();

	static {
		char[] ids = { 's', 'a', 'i', 'h', 'k', 't', 'r', 'c', 'o', 'p', 'b', 'l' };
		long[] bytes = { 12000, 22000, 22000, 26000, 18000, 16000, 14000, 14000, 12000, 4000, 4000, 4000 };
		for (int i = 0; i < ids.length; i++) {
			tileSizes.put(ids[i], bytes[i]);
		}
	}

	private static Db db;

	private final Context context;
	private final File packDirectory;
	private final int autoId;
	private final Set<Integer> creating = new HashSet<Integer>();
	private final Set<Integer> downloading = new HashSet<Integer>();
	private final Set<Integer> canceled = new HashSet<Integer>();
	private final ExecutorService downloader = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "map pack download");
		thread.setDaemon(true);
		return thread;
	});

	public MapPackManager(Context context) {
		this.context = context;
		packDirectory = WelvavexTileWriter.getPackDirectory(context);
		synchronized (MapPackManager.class) {
			if (db == null || db.context != context.getApplicationContext()) {
				db = new Db(context.getApplicationContext());
			}
			int id = PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_automatic_cache_set_id", -1);
			if (id == -1) {
				id = insertPack("Automatic", -1, new GeoRegion(0, 0, 0, 0));
				PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_automatic_cache_set_id", id).commit();
			}
			autoId = id;
		}
	}

	/** Whether the tile folder exists or can be made. */
	public boolean isAvailable() {
		File directory = WelvavexTileWriter.getTileDirectory(context);
		return directory.isDirectory() || directory.mkdirs();
	}

	/** Whether external storage is mounted and the pack tile folder exists or can be made. */
	public boolean ensureTileStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& (packDirectory.isDirectory() || packDirectory.mkdirs());
	}

	/** The region spanned by corners [0] and [2] (opposite corners). */
	public static GeoRegion geoPointsToRegion(GeoPoint[] corners) {
		double lat0 = corners[0].getLatitudeE6() / 1E6, lat2 = corners[2].getLatitudeE6() / 1E6;
		double lon0 = corners[0].getLongitudeE6() / 1E6, lon2 = corners[2].getLongitudeE6() / 1E6;
		return new GeoRegion(Math.max(lat0, lat2), Math.min(lon0, lon2), Math.min(lat0, lat2), Math.max(lon0, lon2));
	}

	// ---- creating and downloading

	/** Stores the pack with its specs and the tiles they cover, without downloading; returns its id. */
	public int createMapPack(String name, int tripId, GeoPoint[] corners, char[] types, int[] minZoomLevels,
			int[] maxZoomLevels) {
		return createMapPack(name, tripId, corners, types, minZoomLevels, maxZoomLevels, false);
	}

	/** With download, the pack goes from being created to being downloaded under one lock. */
	private int createMapPack(String name, int tripId, GeoPoint[] corners, char[] types, int[] minZoomLevels,
			int[] maxZoomLevels, boolean download) {
		GeoRegion region = geoPointsToRegion(corners);
		int id = insertPack(name, tripId, region);
		synchronized (this) {
			creating.add(id);
		}
		broadcast("ADDED", id);
		SQLiteDatabase d = db.getWritableDatabase();
		d.beginTransaction();
		try {
			SQLiteStatement tile = d.compileStatement("INSERT INTO tiles (pack, type, x, y, z) VALUES (?, ?, ?, ?, ?)");
			for (int i = 0; i < types.length; i++) {
				d.execSQL("INSERT INTO specs (pack, type, min_zoom, max_zoom) VALUES (?, ?, ?, ?)",
						new Object[] { id, String.valueOf(types[i]), minZoomLevels[i], maxZoomLevels[i] });
				for (int z = minZoomLevels[i]; z <= maxZoomLevels[i]; z++) {
					// the tiles TileSystem.getQuadKeysForBounds counts
					Pixel nw = TileSystem.LatLongToPixelXY(region.getNorth(), region.getWest(), z);
					Pixel se = TileSystem.LatLongToPixelXY(region.getSouth(), region.getEast(), z);
					int[] first = TileSystem.PixelXYToTileXY(nw.x, nw.y), last = TileSystem.PixelXYToTileXY(se.x, se.y);
					for (int x = first[0]; x <= last[0]; x++) {
						for (int y = first[1]; y <= last[1]; y++) {
							tile.bindLong(1, id);
							tile.bindString(2, String.valueOf(types[i]));
							tile.bindLong(3, x);
							tile.bindLong(4, y);
							tile.bindLong(5, z);
							tile.executeInsert();
						}
					}
				}
			}
			d.setTransactionSuccessful();
		} finally {
			d.endTransaction();
			synchronized (this) {
				creating.remove(id);
				if (download) {
					queue(id);
				}
			}
		}
		broadcast("UPDATED", id);
		return id;
	}

	/** createMapPack, then downloads its tiles on the worker thread; returns its id. */
	public int getMapPack(String name, int tripId, GeoPoint[] corners, char[] types, int[] minZoomLevels,
			int[] maxZoomLevels) {
		return createMapPack(name, tripId, corners, types, minZoomLevels, maxZoomLevels, true);
	}

	/**
	 * Resumes (update false: the missing tiles) or updates (all tiles again) the pack's download,
	 * renaming it first when nameChanged.
	 */
	public void getMapPack(int packId, String name, boolean nameChanged, boolean update) {
		if (nameChanged) {
			updateMapPack(packId, name);
		}
		if (update) {
			deleteTileFilesFromPack(packId, false);
		}
		queue(packId);
	}

	/** A pack of the default map type over the trip's points, tracks and routes, named as the trip. */
	public void getMapPack(Trip trip) {
		GeoRegion r = WelvavexMapView.tripExtents(trip);
		if (r != null) {
			WelvavexMapType type = WelvavexMapType.getDefaultMapType();
			GeoPoint[] corners = { new GeoPoint(r.getNorth(), r.getWest()), new GeoPoint(r.getNorth(), r.getEast()),
					new GeoPoint(r.getSouth(), r.getEast()), new GeoPoint(r.getSouth(), r.getWest()) };
			getMapPack(trip.getName(), trip.getId(), corners, new char[] { type.getId() },
					new int[] { type.getMinZoom() }, new int[] { type.getMaxServerZoom() });
		}
	}

	private void queue(final int packId) {
		synchronized (this) {
			canceled.remove(packId);
			if (downloading.add(packId)) {
				downloader.execute(() -> download(packId));
			}
		}
		broadcast("UPDATED", packId);
	}

	/** Stops the pack's download before its next tile. */
	public synchronized void cancelDownload(int packId) {
		if (downloading.contains(packId)) {
			canceled.add(packId);
		}
	}

	private void download(int packId) {
		List<long[]> tiles = new ArrayList<long[]>();
		Cursor c = db.getReadableDatabase().rawQuery("SELECT rowid, type, x, y, z FROM tiles WHERE pack = ? AND bytes IS NULL",
				args(packId));
		while (c.moveToNext()) {
			tiles.add(new long[] { c.getLong(0), c.getString(1).charAt(0), c.getLong(2), c.getLong(3), c.getLong(4) });
		}
		c.close();
		try {
			for (int i = 0; i < tiles.size() && !isBeingCanceled(packId); i++) {
				long[] t = tiles.get(i);
				File file = WelvavexTileWriter.getTileFile(packDirectory, (char) t[1], (int) t[2], (int) t[3], (int) t[4]);
				byte[] data = null;
				if (!file.exists()) { // else downloaded for another pack
					GetTile getTile = new GetTile(null, (int) t[2], (int) t[3], (int) t[4], (char) t[1]);
					getTile.execute(false);
					data = getTile.getTileData();
					if (data == null) {
						continue; // left for a later resume
					}
				}
				synchronized (this) {
					if (canceled.contains(packId)) {
						break;
					}
					if (data != null && !write(file, data)) {
						continue;
					}
					db.getWritableDatabase().execSQL("UPDATE tiles SET bytes = ? WHERE rowid = ?",
							new Object[] { file.length(), t[0] });
				}
				if (i % 20 == 19) {
					broadcast("UPDATED", packId);
				}
			}
		} finally {
			synchronized (this) {
				downloading.remove(packId);
				canceled.remove(packId);
			}
			broadcast("UPDATED", packId);
		}
	}

	private static boolean write(File file, byte[] data) {
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			file.delete();
			return false;
		}
	}

	// ---- changing and deleting

	public void updateMapPack(int packId, String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		db.getWritableDatabase().update("packs", values, "_id = ?", args(packId));
		broadcast("UPDATED", packId);
	}

	/** Deletes the pack's tile files that no other pack holds; its tiles count as not downloaded. */
	public synchronized void deleteTileFilesFromPack(int packId, boolean broadcastUpdate) {
		Cursor c = db.getReadableDatabase().rawQuery("SELECT type, x, y, z FROM tiles t WHERE pack = ? AND bytes IS NOT NULL"
				+ " AND NOT EXISTS (SELECT 1 FROM tiles o WHERE o.pack <> t.pack AND o.type = t.type AND o.x = t.x"
				+ " AND o.y = t.y AND o.z = t.z AND o.bytes IS NOT NULL)", args(packId));
		while (c.moveToNext()) {
			WelvavexTileWriter.getTileFile(packDirectory, c.getString(0).charAt(0), c.getInt(1), c.getInt(2), c.getInt(3)).delete();
		}
		c.close();
		db.getWritableDatabase().execSQL("UPDATE tiles SET bytes = NULL WHERE pack = ?", new Object[] { packId });
		if (broadcastUpdate) {
			broadcast("UPDATED", packId);
		}
	}

	/** Stops its download and deletes the pack with its tiles. */
	public synchronized void deleteMapPack(int packId) {
		cancelDownload(packId);
		deleteTileFilesFromPack(packId, false);
		SQLiteDatabase d = db.getWritableDatabase();
		d.delete("tiles", "pack = ?", args(packId));
		d.delete("specs", "pack = ?", args(packId));
		d.delete("packs", "_id = ?", args(packId));
		broadcast("DELETED", packId);
	}

	/** Deletes the trip's packs on a new thread, then tells callback (may be null). */
	public void deleteMapPackForTrip(final int tripId, final MyCallback callback) {
		new Thread() {
			public void run() {
				for (int packId : packsOfTrip(tripId)) {
					deleteMapPack(packId);
				}
				if (callback != null) {
					callback.onComplete(null, false);
				}
			}
		}.start();
	}

	/** Deletes every tile of the automatic cache. */
	public void clearAutomaticCache() {
		new WelvavexTileWriter(context, null).clear();
		broadcast("UPDATED", autoId);
	}

	// ---- state

	public synchronized boolean downloadingPack(int packId) {
		return downloading.contains(packId);
	}

	public synchronized boolean isBeingCreated(int packId) {
		return creating.contains(packId);
	}

	public synchronized boolean isBeingCanceled(int packId) {
		return canceled.contains(packId);
	}

	public synchronized boolean isMapPackCreationInProgress() {
		return !creating.isEmpty();
	}

	public synchronized boolean isMapPackDownloadInProgress() {
		return !downloading.isEmpty();
	}

	/** Whether a pack of the trip is being created or downloaded. */
	public synchronized boolean tripInDownloadQueue(int tripId) {
		for (int packId : packsOfTrip(tripId)) {
			if (creating.contains(packId) || downloading.contains(packId)) {
				return true;
			}
		}
		return false;
	}

	public boolean mapPackExists(int tripId) {
		return !packsOfTrip(tripId).isEmpty();
	}

	// ---- reading packs

	/** Columns _id, name of every pack but that one (the automatic cache's). */
	public Cursor getMapPacksCursorExcluding(int packId) {
		return db.getReadableDatabase().rawQuery("SELECT _id, name FROM packs WHERE _id <> ? ORDER BY _id", args(packId));
	}

	/** Columns _id, name of these packs. */
	public Cursor getMapPacksCursor(Vector<Integer> packIds) {
		StringBuilder marks = new StringBuilder();
		String[] values = new String[packIds.size()];
		for (int i = 0; i < values.length; i++) {
			marks.append(i == 0 ? "?" : ", ?");
			values[i] = String.valueOf(packIds.get(i));
		}
		return db.getReadableDatabase().rawQuery("SELECT _id, name FROM packs WHERE _id IN (" + marks + ") ORDER BY _id", values);
	}

	/**
	 * One row: tiles downloaded, tiles in all, bytes downloaded, then the region's north, west, south,
	 * east. For the automatic cache: its files twice and their bytes.
	 */
	public Cursor getPackDetailsCursor(int packId) {
		if (packId == autoId) {
			List<File> files = new ArrayList<File>();
			long bytes = WelvavexTileWriter.collect(WelvavexTileWriter.getTileDirectory(context), files);
			MatrixCursor cursor = new MatrixCursor(new String[] { "downloaded", "total", "bytes" });
			cursor.addRow(new Object[] { files.size(), files.size(), bytes });
			return cursor;
		}
		return db.getReadableDatabase().rawQuery("SELECT (SELECT COUNT(bytes) FROM tiles WHERE pack = _id) AS downloaded,"
				+ " (SELECT COUNT(*) FROM tiles WHERE pack = _id) AS total,"
				+ " (SELECT IFNULL(SUM(bytes), 0) FROM tiles WHERE pack = _id) AS bytes, north, west, south, east"
				+ " FROM packs WHERE _id = ?", args(packId));
	}

	/** Columns type, min_zoom, max_zoom: one row per map type of the pack. */
	public Cursor getSpecsCursor(int packId) {
		return db.getReadableDatabase().rawQuery("SELECT type, min_zoom, max_zoom FROM specs WHERE pack = ? ORDER BY rowid",
				args(packId));
	}

	public char[] getMapTypes(long packId) {
		Cursor c = getSpecsCursor((int) packId);
		char[] types = new char[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			types[i] = c.getString(0).charAt(0);
		}
		c.close();
		return types;
	}

	/** {min, max} zoom of the type in the pack, or null. */
	public int[] getZoomLevelRange(long packId, char type) {
		Cursor c = db.getReadableDatabase().rawQuery("SELECT min_zoom, max_zoom FROM specs WHERE pack = ? AND type = ?",
				new String[] { String.valueOf(packId), String.valueOf(type) });
		int[] range = c.moveToFirst() ? new int[] { c.getInt(0), c.getInt(1) } : null;
		c.close();
		return range;
	}

	/** The middle one of the zoom levels with downloaded tiles of the type, -1 when none. */
	public int getMidZoomLevel(long packId, char type) {
		Cursor c = db.getReadableDatabase().rawQuery("SELECT DISTINCT z FROM tiles WHERE pack = ? AND type = ?"
				+ " AND bytes IS NOT NULL ORDER BY z", new String[] { String.valueOf(packId), String.valueOf(type) });
		int zoom = c.moveToPosition(c.getCount() / 2) ? c.getInt(0) : -1;
		c.close();
		return zoom;
	}

	// ---- sizes and estimates

	/** Bytes of the automatic cache. */
	public long getUsedSpace() {
		return WelvavexTileWriter.collect(WelvavexTileWriter.getTileDirectory(context), new ArrayList<File>());
	}

	/** Bytes of the map packs' tiles. */
	public long getUsedSpaceForOtherTileSets() {
		return WelvavexTileWriter.collect(packDirectory, new ArrayList<File>());
	}

	/** Bytes of the automatic cache by map type id (packId is the automatic cache's). */
	public Hashtable<Character, Long> getSizesOfAllAutomaticTiles(int packId) {
		Hashtable<Character, Long> sizes = new Hashtable<Character, Long>();
		File[] sources = WelvavexTileWriter.getTileDirectory(context).listFiles();
		for (int i = 0; sources != null && i < sources.length; i++) {
			if (sources[i].getName().startsWith("welvavex-")) {
				sizes.put(sources[i].getName().charAt(9), WelvavexTileWriter.collect(sources[i], new ArrayList<File>()));
			}
		}
		return sizes;
	}

	/** Tiles of that type in the pack. */
	public int getTileCountByType(int packId, char type) {
		Cursor c = db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM tiles WHERE pack = ? AND type = ?",
				new String[] { String.valueOf(packId), String.valueOf(type) });
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/** tileCount tiles of each of the types. */
	public long getPackSizeEstimate(long tileCount, char[] types) {
		long size = 0;
		for (char type : types) {
			size += tileCount * tileSizes.get(type);
		}
		return size;
	}

	/** {tiles, bytes} of a pack of these types and zoom ranges over the region. */
	public long[] getEstimatedTileCountAndSize(GeoPoint[] corners, char[] types, int[] minZoomLevels, int[] maxZoomLevels) {
		GeoRegion region = geoPointsToRegion(corners);
		long[] countAndSize = new long[2];
		for (int i = 0; i < types.length; i++) {
			for (int z = minZoomLevels[i]; z <= maxZoomLevels[i]; z++) {
				int count = TileSystem.getQuadKeysForBounds(region, z, null);
				countAndSize[0] += count;
				countAndSize[1] += getPackSizeEstimate(count, new char[] { types[i] });
			}
		}
		return countAndSize;
	}

	/** As getEstimatedTileCountAndSize: the tiles are counted one by one there too. */
	public long[] getActualTileCountAndSize(GeoPoint[] corners, char[] types, int[] minZoomLevels, int[] maxZoomLevels) {
		return getEstimatedTileCountAndSize(corners, types, minZoomLevels, maxZoomLevels);
	}

	// ---- helpers

	private int insertPack(String name, int tripId, GeoRegion region) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("trip", tripId);
		values.put("north", region.getNorth());
		values.put("west", region.getWest());
		values.put("south", region.getSouth());
		values.put("east", region.getEast());
		return (int) db.getWritableDatabase().insert("packs", null, values);
	}

	private List<Integer> packsOfTrip(int tripId) {
		List<Integer> packIds = new ArrayList<Integer>();
		Cursor c = db.getReadableDatabase().rawQuery("SELECT _id FROM packs WHERE trip = ? AND _id <> ?",
				new String[] { String.valueOf(tripId), String.valueOf(autoId) });
		while (c.moveToNext()) {
			packIds.add(c.getInt(0));
		}
		c.close();
		return packIds;
	}

	private void broadcast(String what, int packId) {
		context.sendBroadcast(new Intent(ACTION_PREFIX + what).putExtra("extra_pack_id", (long) packId));
	}

	private static String[] args(int value) {
		return new String[] { String.valueOf(value) };
	}

	private static class Db extends SQLiteOpenHelper {
		final Context context;

		Db(Context context) {
			super(context, "mappacks.db", null, 1);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase d) {
			d.execSQL("CREATE TABLE packs (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, trip INTEGER,"
					+ " north REAL, west REAL, south REAL, east REAL)");
			d.execSQL("CREATE TABLE specs (pack INTEGER, type TEXT, min_zoom INTEGER, max_zoom INTEGER)");
			d.execSQL("CREATE TABLE tiles (pack INTEGER, type TEXT, x INTEGER, y INTEGER, z INTEGER, bytes INTEGER)");
			d.execSQL("CREATE INDEX tiles_pack ON tiles (pack)");
			d.execSQL("CREATE INDEX tiles_tile ON tiles (type, z, x, y)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
		}
	}
}
