package com.welvavex.mobile.network;

import java.io.IOException;

/** An object that writes itself in the app's binary object format. */
public interface Serializable {

	/**
	 * @param isLocalStorage true to write every field for the local store, false to write what the
	 *            server needs
	 */
	public byte[] serialize(boolean isLocalStorage) throws IOException;
}
