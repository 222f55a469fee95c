/*
 * Supplies map tiles to an osmdroid map by querying providers in the order they are added: the
 * map-pack folder, then the automatic-cache folder, then, only when online, a network downloader
 * that saves through WelvavexTileWriter. The two folder readers share one loader, which looks up a
 * tile's file by directory, tile source and tile. A missing file gives no image rather than an
 * error.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;

import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase.LowMemoryException;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

/**
 * Tiles of the map view: first from the map packs' and the automatic cache's folders
 * (WelvavexTileWriter), then, when online, downloaded from the server into the automatic cache.
 */
public class WelvavexMapTileProvider extends MapTileProviderArray {

	public WelvavexMapTileProvider(Context context, ITileSource tileSource, boolean online) {
		super(tileSource, new SimpleRegisterReceiver(context));
		WelvavexTileWriter writer = new WelvavexTileWriter(context, null);
		// Added before the cache folder, so a tile in a pack is used in preference to the cached
		// one.
		mTileProviderList.add(new CachedTiles(WelvavexTileWriter.getPackDirectory(context), tileSource));
		mTileProviderList.add(new CachedTiles(WelvavexTileWriter.getTileDirectory(context), tileSource));
		// When offline, only the two folders are read, and tiles absent from both stay empty.
		if (online) {
			mTileProviderList.add(new MapTileDownloader(tileSource, writer, new NetworkAvailabliltyCheck(context)));
		}
	}

	/** Reads the tiles that WelvavexTileWriter keeps. */
	private static class CachedTiles extends MapTileModuleProviderBase {
		private final File directory;
		/**
		 * Not final, because setTileSource replaces it. The file lookup and the zoom limits then
		 * follow the new source.
		 */
		private ITileSource tileSource;

		CachedTiles(File directory, ITileSource tileSource) {
			super(NUMBER_OF_TILE_FILESYSTEM_THREADS, TILE_FILESYSTEM_MAXIMUM_QUEUE_SIZE);
			this.directory = directory;
			this.tileSource = tileSource;
		}

		@Override
		protected String getName() {
			return "Tile cache";
		}

		@Override
		protected String getThreadGroupName() {
			return "tilecache";
		}

		@Override
		protected Runnable getTileLoader() {
			return new TileLoader() {
				@Override
				protected Drawable loadTile(MapTileRequestState state) throws CantContinueException {
					File file = WelvavexTileWriter.getTileFile(directory, tileSource, state.getMapTile());
					try {
						// Returns null when no file exists, so this provider yields no tile
						// instead of failing.
						return file.exists() ? tileSource.getDrawable(file.getPath()) : null;
					} catch (LowMemoryException e) {
						// Running out of memory while decoding is turned into the loader's
						// CantContinueException.
						throw new CantContinueException(e);
					}
				}
			};
		}

		@Override
		public boolean getUsesDataConnection() {
			// False, so these folder readers are not tied to a data connection.
			return false;
		}

		@Override
		public int getMinimumZoomLevel() {
			return tileSource.getMinimumZoomLevel();
		}

		@Override
		public int getMaximumZoomLevel() {
			return tileSource.getMaximumZoomLevel();
		}

		@Override
		public void setTileSource(ITileSource tileSource) {
			this.tileSource = tileSource;
		}
	}
}
