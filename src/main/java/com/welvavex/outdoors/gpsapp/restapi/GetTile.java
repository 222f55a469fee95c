package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.osmdroid.tileprovider.util.StreamUtils;

/**
 * One map tile (a PNG) of a map type from the server's tile store,
 * http://&lt;serverUrl&gt;/tiles/&lt;type&gt;/&lt;z&gt;/&lt;x&gt;/&lt;y&gt;.png, as WelvavexMapTileSource reads it. The answer
 * is the image, not XML, so the fetch is done here; the listener (may be null) hears as from any
 * RestAPIMethod, on the thread that ran the call.
 */
public class GetTile extends RestAPIMethod {

	private final RestAPISuccessFailureListener listener;
	private final int tileX;
	private final int tileY;
	private final int tileZ;
	private final char mapType;
	private byte[] tileData;

	public GetTile(RestAPISuccessFailureListener listener, int tileX, int tileY, int tileZ, char mapType) {
		super(listener);
		this.listener = listener;
		this.tileX = tileX;
		this.tileY = tileY;
		this.tileZ = tileZ;
		this.mapType = mapType;
	}

	@Override
	protected String getMethodName() {
		return "Map.GetTile";
	}

	/** true: on a new thread; false: on this one, before returning. */
	@Override
	public void execute(boolean inBackground) {
		if (inBackground) {
			new Thread() {
				public void run() {
					fetch();
				}
			}.start();
		} else {
			fetch();
		}
	}

	private void fetch() {
		try {
			URL url = new URL("http://" + ConfigurationManager.serverUrl.get() + "/tiles/" + mapType + "/" + tileZ + "/"
					+ tileX + "/" + tileY + ".png");
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("No tile at " + url);
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				StreamUtils.copy(in, out);
				in.close();
				tileData = out.toByteArray();
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			if (listener != null) {
				listener.onRestAPIMethodCallFailure(this, e);
			}
			return;
		}
		if (listener != null) {
			listener.onRestAPIMethodCallSuccess(this);
		}
	}

	/** The PNG, or null when the fetch failed. */
	public byte[] getTileData() {
		return tileData;
	}

	public char getMapType() {
		return mapType;
	}

	public int getTileX() {
		return tileX;
	}

	public int getTileY() {
		return tileY;
	}

	public int getTileZ() {
		return tileZ;
	}
}
