/*
 * Tracks two dirty flags: syncDirty for changes the server lacks, and saveDirty for changes local
 * storage lacks. Setters mark only saveDirty, while the constructor and makeThisNewMedia mark
 * both. Upload, download and merge clear syncDirty or keep local values, then set saveDirty so the
 * new state gets written. serialize writes eight fields in a fixed order behind a presence bitmap,
 * and deserialize reads them back in that same order, so the two methods must change together.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;

/** A photo, video or sound file attached to a point of interest. */
public class Media implements Serializable {

	public static final String TYPE_PHOTO = "photo";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_AUDIO = "audio";

	/**
	 * -1 means no server record is known. serialize writes the id only when it is above 0, so -1
	 * and 0 are both left absent and read back as -1.
	 */
	private int serverId = -1;
	private String filename;
	private String type;
	private int size;
	private String author;
	private String copyright;
	private String contentType;
	private long timestamp;
	private boolean toDelete;
	/** Not yet sent to the server. */
	private boolean syncDirty;
	/** Not yet written locally. */
	private boolean saveDirty;

	public Media(String filename, String type) {
		this.filename = filename;
		this.type = type;
		// A new media has been neither sent nor saved.
		syncDirty = true;
		saveDirty = true;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
		saveDirty = true;
	}

	public String getType() {
		return type;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
		saveDirty = true;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
		saveDirty = true;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
		saveDirty = true;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
		saveDirty = true;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		saveDirty = true;
	}

	/** For media kept by the video host: the id after "v=" in its address, else null. */
	public String getYouTubeMediaID() {
		if (contentType == null || !contentType.toLowerCase().contains("youtube") || filename == null) {
			return null;
		}
		// For example, "watch?v=abc" gives "abc". A filename without "v=" is returned whole.
		int i = filename.indexOf("v=");
		return i < 0 ? filename : filename.substring(i + 2);
	}

	public boolean isToDelete() {
		return toDelete;
	}

	public void setToDelete(boolean toDelete) {
		// Setting the same value again does not force another local save.
		if (this.toDelete != toDelete) {
			this.toDelete = toDelete;
			saveDirty = true;
		}
	}

	public void makeThisNewMedia() {
		serverId = -1;
		syncDirty = true;
		saveDirty = true;
	}

	public boolean needsSavingToLocalStorage() {
		return saveDirty;
	}

	public void onSavedToLocalStorage() {
		saveDirty = false;
	}

	public void onUploadComplete() {
		syncDirty = false;
		// The sync state has just changed, so the local copy must be rewritten.
		saveDirty = true;
	}

	public void onDownloadComplete() {
		syncDirty = false;
		saveDirty = true;
	}

	/** Takes the server's values unless this media has unsent changes; the server id always. */
	public void merge(Media fromServer) {
		// The server id is taken even while local values win, so the local copy stays linked to
		// the server record.
		serverId = fromServer.serverId;
		if (!syncDirty) {
			filename = fromServer.filename;
			type = fromServer.type;
			size = fromServer.size;
			author = fromServer.author;
			copyright = fromServer.copyright;
			contentType = fromServer.contentType;
			timestamp = fromServer.timestamp;
		}
		// Set even when no value was taken, because serverId may still have changed.
		saveDirty = true;
	}

	@Override
	public byte[] serialize(boolean isLocalStorage) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream();
		// Writes through dos land in the object body between startObject and endObject. Each
		// helper calls addField before writing its value, which keeps each bitmap bit in step with
		// its value.
		DataOutputStream dos = new DataOutputStream(oos);
		oos.startObject((byte) Serialization.TYPE_MEDIA);
		writeInt(oos, dos, serverId > 0, serverId);
		writeUTF(oos, dos, type);
		writeUTF(oos, dos, filename);
		// Size and timestamp are always marked present, even when they are 0.
		writeInt(oos, dos, true, size);
		writeUTF(oos, dos, author);
		writeUTF(oos, dos, copyright);
		writeUTF(oos, dos, contentType);
		// The timestamp is packed to an int by serializeTime, and deserialize undoes this with
		// deserializeTime.
		writeInt(oos, dos, true, Serialization.serializeTime(timestamp));
		oos.endObject();
		dos.close();
		return oos.toByteArray();
	}

	/**
	 * An absent field costs only a cleared bitmap bit; no value bytes are written.
	 */
	private static void writeInt(ObjectOutputStream oos, DataOutputStream dos, boolean present, int value) throws IOException {
		oos.addField(present);
		if (present) {
			dos.writeInt(value);
		}
	}

	private static void writeUTF(ObjectOutputStream oos, DataOutputStream dos, String value) throws IOException {
		oos.addField(value != null);
		if (value != null) {
			dos.writeUTF(value);
		}
	}

	/** Reads a media object whose type byte was already read. */
	public static Media deserialize(ObjectInputStream ois, boolean isLocalStorage) throws IOException {
		// The constructor leaves both dirty flags true, so a media just read counts as unsent and
		// unsaved unless the caller clears them.
		Media m = new Media(null, null);
		// The caller must already have consumed the type byte.
		ois.startReadingObject();
		if (ois.nextFieldPresent())
			m.serverId = ois.readInt();
		if (ois.nextFieldPresent())
			m.type = ois.readUTF();
		if (ois.nextFieldPresent())
			m.filename = ois.readUTF();
		if (ois.nextFieldPresent())
			m.size = ois.readInt();
		if (ois.nextFieldPresent())
			m.author = ois.readUTF();
		if (ois.nextFieldPresent())
			m.copyright = ois.readUTF();
		if (ois.nextFieldPresent())
			m.contentType = ois.readUTF();
		if (ois.nextFieldPresent())
			m.timestamp = Serialization.deserializeTime(ois.readInt());
		// Skips any fields a writer added beyond the eight read here, so the stream ends up at the
		// next object.
		ois.doneReadingObject();
		return m;
	}
}
