package com.welvavex.mobile.ui.mapping;

import java.util.Vector;

import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.ui.Pixel;

/** Web-Mercator tile math (256-pixel tiles) on top of osmdroid's TileSystem. */
public class TileSystem {

	public static Pixel LatLongToPixelXY(double latitude, double longitude, int levelOfDetail) {
		android.graphics.Point point = microsoft.mappoint.TileSystem.LatLongToPixelXY(latitude, longitude, levelOfDetail, null);
		return new Pixel(point.x, point.y);
	}

	/** The {x, y} of the tile holding that pixel. */
	public static int[] PixelXYToTileXY(int pixelX, int pixelY) {
		android.graphics.Point tile = microsoft.mappoint.TileSystem.PixelXYToTileXY(pixelX, pixelY, null);
		return new int[] { tile.x, tile.y };
	}

	/**
	 * Number of tiles that cover the region at that zoom; their quad keys are added to quadKeys
	 * unless it is null.
	 */
	public static int getQuadKeysForBounds(GeoRegion region, int zoom, Vector<String> quadKeys) {
		Pixel northWest = LatLongToPixelXY(region.getNorth(), region.getWest(), zoom);
		Pixel southEast = LatLongToPixelXY(region.getSouth(), region.getEast(), zoom);
		int[] first = PixelXYToTileXY(northWest.x, northWest.y);
		int[] last = PixelXYToTileXY(southEast.x, southEast.y);
		int count = 0;
		for (int x = first[0]; x <= last[0]; x++) {
			for (int y = first[1]; y <= last[1]; y++) {
				if (quadKeys != null) {
					quadKeys.add(microsoft.mappoint.TileSystem.TileXYToQuadKey(x, y, zoom));
				}
				count++;
			}
		}
		return count;
	}
}
