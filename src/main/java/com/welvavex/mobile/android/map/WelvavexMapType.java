package com.welvavex.mobile.android.map;

/**
 * A kind of map (or of layer drawn over a map) that the tile server serves: its shown name, the
 * server's name for it, a one-letter id that tiles and packs are kept under, and its zoom range.
 */
public class WelvavexMapType {

	private static final WelvavexMapType DEFAULT = new WelvavexMapType("Topo", "Topo", 't', 2, 18, 16, 25);

	private final String name;
	private final String serverName;
	private final char id;
	private final int minZoom;
	private final int maxZoom;
	/** Highest zoom that map packs download; 0 when the type can't be downloaded. */
	private final int maxServerZoom;

	/** A layer, which packs download up to its max zoom. */
	public WelvavexMapType(String name, String serverName, char id, int minZoom, int maxZoom) {
		this(name, serverName, id, minZoom, maxZoom, maxZoom);
	}

	public WelvavexMapType(String name, String serverName, char id, int minZoom, int maxZoom, int maxServerZoom) {
		this.name = name;
		this.serverName = serverName;
		this.id = id;
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
		this.maxServerZoom = maxServerZoom;
	}

	/** The last value (topo's 25) is the zoom the map may be enlarged to beyond maxZoom; not used here. */
	public WelvavexMapType(String name, String serverName, char id, int minZoom, int maxZoom, int maxServerZoom, int maxViewZoom) {
		this(name, serverName, id, minZoom, maxZoom, maxServerZoom);
	}

	/** Topo, the type the app starts with. */
	public static WelvavexMapType getDefaultMapType() {
		return DEFAULT;
	}

	public char getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getMinZoom() {
		return minZoom;
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	public boolean isDownloadable() {
		return maxServerZoom > 0;
	}

	public int getMaxServerZoom() {
		return maxServerZoom;
	}
}
