/*
 * Holds one point's latitude, longitude, fix mode and accuracy, and tracks two kinds of pending
 * work. One is a per-field sync flag for each value the server has not yet received; the other is
 * a single mark for an unsaved local copy. Every setter goes through changed(), which sets or
 * clears that field's sync flag and also marks the object unsaved. merge takes server values only
 * for fields whose sync flag is clear. serialize and deserialize use the same field order (mode,
 * accuracy, latitude, longitude), each field behind a presence marker, so the two must change
 * together.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.Flags;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Where a point was really taken and how: the mode of the fix and its accuracy in metres. The
 * coordinates are its own fields, so that the dao package reads them directly.
 */
public class PrecisionLocation implements Serializable {

	/**
	 * These are the ints stored in mode. Because mode stays an int, values outside these four
	 * survive reading and writing.
	 */
	public enum Mode {
		UNKNOWN(0), MANUAL(1), RTX(2), STANDALONE_GPS(3);

		private final int value;

		Mode(int value) {
			this.value = value;
		}

		public int getIntValue() {
			return value;
		}
	}

	public static final int FLAG_DIRTY_MODE = 0;
	public static final int FLAG_DIRTY_ACCURACY = 1;
	public static final int FLAG_DIRTY_LAT = 2;
	public static final int FLAG_DIRTY_LONG = 3;

	/**
	 * Writes to these package-visible fields bypass changed(), so they touch neither the sync
	 * flags nor the unsaved mark.
	 */
	double latitude;
	double longitude;
	private int mode;
	/** Metres; negative when unknown. */
	private double accuracy = -1;
	private Flags syncDirtyFlags;
	/**
	 * Starts true, so a new or just-read location counts as unsaved until onSavedToLocalStorage is
	 * called.
	 */
	private boolean saveDirty = true;

	PrecisionLocation() {
		syncDirtyFlags = new Flags();
	}

	/**
	 * @param synced true when the server already has these values; false marks every field as not
	 *            yet sent (the app makes new and moved points with false)
	 */
	public PrecisionLocation(double latitude, double longitude, int mode, double accuracy, boolean synced) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.mode = mode;
		this.accuracy = accuracy;
		syncDirtyFlags = new Flags(synced ? 0 : 0xF);
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude, boolean setDirtyFlag) {
		this.latitude = latitude;
		changed(FLAG_DIRTY_LAT, setDirtyFlag);
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude, boolean setDirtyFlag) {
		this.longitude = longitude;
		changed(FLAG_DIRTY_LONG, setDirtyFlag);
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Maps the int back to its enum name; an int that no constant carries, such as 7, gives
	 * "UNKNOWN".
	 */
	public String getModeString() {
		for (Mode m : Mode.values()) {
			if (m.getIntValue() == mode) {
				return m.name();
			}
		}
		return Mode.UNKNOWN.name();
	}

	public void setMode(int mode, boolean setDirtyFlag) {
		this.mode = mode;
		changed(FLAG_DIRTY_MODE, setDirtyFlag);
	}

	public void setMode(Mode mode, boolean setDirtyFlag) {
		setMode(mode.getIntValue(), setDirtyFlag);
	}

	public boolean hasAccuracy() {
		return accuracy >= 0;
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy, boolean setDirtyFlag) {
		this.accuracy = accuracy;
		changed(FLAG_DIRTY_ACCURACY, setDirtyFlag);
	}

	/**
	 * A false setDirtyFlag clears the field's sync flag, as for a value that came from the server;
	 * the object is marked unsaved either way.
	 */
	private void changed(int flag, boolean setDirtyFlag) {
		syncDirtyFlags.setFlag(flag, setDirtyFlag);
		saveDirty = true;
	}

	public int getSyncDirtyFlags() {
		return syncDirtyFlags.getIntegerValue();
	}

	public void setSyncDirtyFlags(int flags) {
		syncDirtyFlags = new Flags(flags);
	}

	public boolean needsSavingToLocalStorage() {
		return saveDirty;
	}

	public void onSavedToLocalStorage() {
		saveDirty = false;
	}

	/** Takes the server's value of each field that has no unsent change here. */
	public void merge(PrecisionLocation fromServer) {
		// Example: with only the latitude flag set after a local move, latitude stays and mode,
		// accuracy and longitude come from the server. The object is marked unsaved even when
		// nothing differed.
		if (!syncDirtyFlags.getFlag(FLAG_DIRTY_MODE))
			mode = fromServer.mode;
		if (!syncDirtyFlags.getFlag(FLAG_DIRTY_ACCURACY))
			accuracy = fromServer.accuracy;
		if (!syncDirtyFlags.getFlag(FLAG_DIRTY_LAT))
			latitude = fromServer.latitude;
		if (!syncDirtyFlags.getFlag(FLAG_DIRTY_LONG))
			longitude = fromServer.longitude;
		saveDirty = true;
	}

	@Override
	public byte[] serialize(boolean isLocalStorage) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream();
		DataOutputStream dos = new DataOutputStream(oos);
		oos.startObject((byte) Serialization.TYPE_PRECISION_LOCATION);
		oos.addField();
		dos.writeInt(mode);
		// addField(false) writes no value when accuracy is unknown, so the reader keeps its
		// default of -1.
		oos.addField(hasAccuracy());
		// Accuracy is stored as whole centimetres: 3.456 m becomes round(345.6) = 346 and reads
		// back as 3.46 m.
		if (hasAccuracy()) {
			// centimetres
			dos.writeInt((int) Math.round(accuracy * 100));
		}
		oos.addField();
		dos.writeInt(Serialization.serializeCoordinate(latitude));
		oos.addField();
		dos.writeInt(Serialization.serializeCoordinate(longitude));
		oos.endObject();
		// Closing the wrapper first ensures everything written through it has reached oos before
		// its bytes are taken.
		dos.close();
		return oos.toByteArray();
	}

	/** Reads a precision location whose type byte was already read. */
	public static PrecisionLocation deserialize(ObjectInputStream ois) throws IOException {
		// The no-argument constructor leaves accuracy at -1 and mode at 0 (UNKNOWN) for any fields
		// the stream marks absent.
		PrecisionLocation p = new PrecisionLocation();
		ois.startReadingObject();
		if (ois.nextFieldPresent())
			p.mode = ois.readInt();
		if (ois.nextFieldPresent())
			p.accuracy = ois.readInt() / 100.0;
		if (ois.nextFieldPresent())
			p.latitude = Serialization.deserializeCoordinate(ois.readInt());
		if (ois.nextFieldPresent())
			p.longitude = Serialization.deserializeCoordinate(ois.readInt());
		ois.doneReadingObject();
		return p;
	}
}
