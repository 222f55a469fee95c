package com.welvavex.mobile.android.map;

import android.content.Context;

import com.welvavex.mobile.config.ConfigurationManager;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * The tiles of one map type on the app's server: http://&lt;serverUrl&gt;/tiles/&lt;id&gt;/&lt;z&gt;/&lt;x&gt;/&lt;y&gt;.png,
 * 256 pixels square. The source's name (the cache folder) is "welvavex-" plus the type's id.
 */
public class WelvavexMapTileSource extends OnlineTileSourceBase {

	private final WelvavexMapType mapType;

	public WelvavexMapTileSource(WelvavexMapType mapType, Context context) {
		super("welvavex-" + mapType.getId(), ResourceProxy.string.unknown, mapType.getMinZoom(), mapType.getMaxZoom(), 256, ".png");
		this.mapType = mapType;
	}

	@Override
	public String getTileURLString(MapTile tile) {
		return "http://" + ConfigurationManager.serverUrl.get() + "/tiles/" + mapType.getId() + "/"
				+ tile.getZoomLevel() + "/" + tile.getX() + "/" + tile.getY() + ".png";
	}
}
