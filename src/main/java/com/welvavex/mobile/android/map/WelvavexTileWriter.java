package com.welvavex.mobile.android.map;

import android.content.Context;

import com.welvavex.mobile.config.ConfigurationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;

/**
 * The automatic tile cache: every tile seen is kept as &lt;tiles&gt;/&lt;source&gt;/&lt;z&gt;/&lt;x&gt;/&lt;y&gt;.png.tile
 * (osmdroid's layout) under the app's storage, while ConfigurationManager.Maps.cachingEnabled is
 * on. When the files pass ConfigurationManager.Maps.mapCacheSize, the least recently written go.
 */
public class WelvavexTileWriter implements IFilesystemCache {

	private final File directory;

	/** directory null: the app's tile folder, getTileDirectory(context). */
	public WelvavexTileWriter(Context context, File directory) {
		this.directory = directory != null ? directory : getTileDirectory(context);
	}

	public static File getTileDirectory(Context context) {
		return new File(context.getExternalFilesDir(null), "tiles");
	}

	public static File getTileFile(File directory, ITileSource source, MapTile tile) {
		return new File(directory, source.getTileRelativeFilenameString(tile) + ".tile");
	}

	/** Map packs keep their tiles here in the same layout, apart from the cache that is trimmed. */
	public static File getPackDirectory(Context context) {
		return new File(context.getExternalFilesDir(null), "packtiles");
	}

	/** The file getTileFile names for that tile of the map type's WelvavexMapTileSource. */
	public static File getTileFile(File directory, char mapType, int x, int y, int z) {
		return new File(directory, "welvavex-" + mapType + "/" + z + "/" + x + "/" + y + ".png.tile");
	}

	@Override
	public boolean saveFile(ITileSource source, MapTile tile, InputStream stream) {
		if (!ConfigurationManager.Maps.cachingEnabled.get()) {
			return false;
		}
		File file = getTileFile(directory, source, tile);
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				StreamUtils.copy(stream, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			file.delete();
			return false;
		}
		onMaxAllowedSpaceUpdated();
		return true;
	}

	/** Trims the cache to ConfigurationManager.Maps.mapCacheSize, oldest files first. */
	public synchronized void onMaxAllowedSpaceUpdated() {
		List<File> files = new ArrayList<File>();
		long used = collect(directory, files);
		long limit = ConfigurationManager.Maps.mapCacheSize.get();
		if (used <= limit) {
			return;
		}
		Collections.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; i < files.size() && used > limit; i++) {
			long length = files.get(i).length();
			if (files.get(i).delete()) {
				used -= length;
			}
		}
	}

	/** Deletes every cached tile. */
	public synchronized void clear() {
		List<File> files = new ArrayList<File>();
		collect(directory, files);
		for (File file : files) {
			file.delete();
		}
	}

	/** Adds the files under folder to files; returns their bytes. */
	static long collect(File folder, List<File> files) {
		long size = 0;
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					size += collect(child, files);
				} else {
					files.add(child);
					size += child.length();
				}
			}
		}
		return size;
	}
}
