package com.welvavex.mobile.android.map;

import android.content.Context;

import java.io.File;

/**
 * Offline map tiles on the app's storage: the automatic cache that WelvavexTileWriter fills while
 * the map is browsed. (Map packs come with the offline-packs work.)
 */
public class MapPackManager {

	private final Context context;

	public MapPackManager(Context context) {
		this.context = context;
	}

	/** Whether the tile folder exists or can be made. */
	public boolean isAvailable() {
		File directory = WelvavexTileWriter.getTileDirectory(context);
		return directory.isDirectory() || directory.mkdirs();
	}

	/** Deletes every tile of the automatic cache. */
	public void clearAutomaticCache() {
		new WelvavexTileWriter(context, null).clear();
	}
}
