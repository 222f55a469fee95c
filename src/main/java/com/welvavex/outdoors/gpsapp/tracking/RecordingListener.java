package com.welvavex.outdoors.gpsapp.tracking;

/** Told by ActivityRecorder what happens while a trip records. */
public interface RecordingListener {

	/** The trip fields were updated. */
	public void recordingUpdate();

	/** A position was added to the track. */
	public void onNewPosition();

	/** A new lap began. */
	public void lapUpdate();

	/** The GPS stopped giving fixes. */
	public void gpsLostUpdate();

	/** Fixes arrive again after gpsLostUpdate. */
	public void gpsFoundUpdate();
}
