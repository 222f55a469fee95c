package com.welvavex.outdoors.gpsapp.tracking;

import android.content.Context;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationListener;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.util.SoundGenerator;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Locale;

/**
 * Records one trip. From start until close it listens to the location manager; while not paused
 * it appends a track position whenever the fix lies ConfigurationManager.updateDistance metres
 * from the last one, and keeps distance, speeds, elevation, elapsed time and laps in the trip
 * fields. Elapsed time counts the time between fixes, pauses left out.
 */
public class ActivityRecorder implements LocationListener {

	private final Trip trip;
	private RecordingListener recordingListener;
	private boolean recording = false;
	private boolean paused = false;
	private boolean gpsLost = false;
	private boolean lapPending = false;

	private Track currentTrack;
	/** Last fix while recording, for time and speed; null after a pause. */
	private GpsFixData lastFix;
	/** Last fix stored as a position of the current track, null after a pause. */
	private GpsFixData lastPositionFix;
	/** Metres along the current track. */
	private double trackDistance = 0;

	private double distance = 0;
	private long elapsed = 0;
	private double speed = -1;
	private double maxSpeed = 0;
	private int elevation = Integer.MIN_VALUE;
	private double elevationGain = 0;
	private double elevationLoss = 0;
	private int maxElevation = Integer.MIN_VALUE;
	private int minElevation = Integer.MAX_VALUE;
	private int lap = 1;
	private double lapStartDistance = 0;
	private long lapStartElapsed = 0;

	private Trip raceTrip;
	private long raceStartElapsed;

	/** Records a new trip of this activity. */
	public ActivityRecorder(Activity activity, Context context) {
		this(activity, new Trip(activity), context);
	}

	/** Goes on recording a trip; its stored tracks count towards the fields. */
	public ActivityRecorder(Activity activity, Trip trip, Context context) {
		this.trip = trip;
		if (trip.getActivity() == null) {
			trip.setActivity(activity);
		}
		int holds = trip.readLock();
		try {
			for (Track track : trip.getTracks()) {
				GpsFixData previous = null;
				long previousTime = 0;
				double previousDistance = 0;
				for (GpsPosition position : track.getPositions()) {
					if (position.getType() == GpsPosition.TYPE_LAP) {
						lap++;
						lapStartDistance = distance + previousDistance;
						lapStartElapsed = elapsed;
					}
					// the time up to a pause marker counts too, as it did while recording
					long time = previous == null ? 0 : Math.max(0, position.getTime() - previousTime);
					elapsed += time;
					previousDistance = position.getDistance();
					if (!position.hasPositionData()) {
						previous = null;
						continue;
					}
					GpsFixData fix = position.getGpsFixData();
					if (previous != null) {
						addClimb(previous, fix);
					}
					addElevation(fix);
					if (fix.hasSpeed()) {
						maxSpeed = Math.max(maxSpeed, fix.getSpeed());
					} else if (time > 0) { // worked out from the step, as record() does
						maxSpeed = Math.max(maxSpeed, GeodeticUtil.getDistance(previous, fix) / (time / 1000.0) * 3.6);
					}
					previous = fix;
					previousTime = position.getTime();
				}
				if (!track.getPositions().isEmpty()) {
					distance += track.getPositions().lastElement().getDistance();
				}
			}
		} finally {
			trip.readUnlock(holds);
		}
	}

	public Trip getCurrentTrip() {
		return trip;
	}

	/** Makes the trip the one recording and fills the fields from it. */
	public void setup() {
		trip.setActive(true);
		ConfigurationManager.currentlyRecordingTripId.set(trip.getId());
		updateMetrics();
	}

	/** Begins recording on a new track of the trip. */
	public synchronized void start() {
		currentTrack = new Track("Track " + (trip.getTracks().size() + 1));
		trip.writeLock();
		try {
			trip.getTracks().addElement(currentTrack);
		} finally {
			trip.writeUnlock();
		}
		trackDistance = 0;
		lastFix = null;
		lastPositionFix = null;
		recording = true;
		paused = false;
		ConfigurationManager.currentlyRecordingTripPaused.set(false);
		LocationManager.addListener(this);
		updateMetrics();
	}

	/** Stops taking fixes until resume; marks the pause in the track. */
	public synchronized void pause() {
		if (recording && !paused) {
			paused = true;
			if (lastPositionFix != null) {
				appendPosition(new GpsPosition(null, trackDistance, lastFix.getTime(), GpsPosition.TYPE_PAUSE));
			}
			lastFix = null;
			lastPositionFix = null;
			speed = -1;
			ConfigurationManager.currentlyRecordingTripPaused.set(true);
			updateMetrics();
		}
	}

	public synchronized void resume() {
		if (currentTrack == null) {
			start();
			return;
		}
		recording = true;
		paused = false;
		ConfigurationManager.currentlyRecordingTripPaused.set(false);
		LocationManager.addListener(this);
		updateMetrics();
	}

	/** Begins a new lap: the next position starts it. */
	public synchronized void newLap() {
		lap++;
		lapPending = true;
		lapStartDistance = distance;
		lapStartElapsed = elapsed;
		SoundGenerator.playLapTone();
		updateMetrics();
		if (recordingListener != null) {
			recordingListener.lapUpdate();
		}
	}

	/** Stops recording for good and stores the trip with the tracks recorded. */
	public synchronized void close() {
		recording = false;
		paused = false;
		LocationManager.removeListener(this);
		TripManager.getInstance().saveTrip(trip);
		if (ConfigurationManager.currentlyRecordingTripId.get() == trip.getId()) {
			ConfigurationManager.currentlyRecordingTripId.set(-1);
		}
	}

	/** True from start until close, paused or not. */
	public synchronized boolean isRecording() {
		return recording;
	}

	public synchronized boolean isPaused() {
		return paused;
	}

	public synchronized void setRecordingListener(RecordingListener listener) {
		recordingListener = listener;
	}

	/**
	 * Races the recording against a guide trip: the race field shows how far ahead (positive) or
	 * behind the guide was after the same elapsed time.
	 * 
	 * @param fromNow true to start the race clock now, false to count from the start of the trip
	 */
	public synchronized void startRace(Trip raceTrip, boolean fromNow) {
		this.raceTrip = raceTrip;
		raceStartElapsed = fromNow ? elapsed : 0;
		updateMetrics();
	}

	@Override
	public void positionChanged(GpsFixData position) {
		if (position == null || position == GpsFixData.BAD_FIX || position == GpsFixData.FIX_NOT_UPDATED) {
			return;
		}
		RecordingListener listener;
		boolean found;
		boolean added = false;
		synchronized (this) {
			listener = recordingListener;
			found = gpsLost;
			gpsLost = false;
			if (recording && !paused) {
				added = record(position);
			}
		}
		if (listener != null) {
			if (found) {
				listener.gpsFoundUpdate();
			}
			if (added) {
				listener.onNewPosition();
			}
		}
	}

	/** @return whether the fix became a track position */
	private boolean record(GpsFixData position) {
		boolean added = false;
		long time = lastFix == null ? 0 : Math.max(0, position.getTime() - lastFix.getTime());
		elapsed += time;
		if (position.hasSpeed()) {
			speed = position.getSpeed();
		} else if (time > 0) {
			speed = GeodeticUtil.getDistance(lastFix, position) / (time / 1000.0) * 3.6;
		}
		maxSpeed = Math.max(maxSpeed, speed);
		lastFix = position;
		elevation = position.getAltitude();
		if (lastPositionFix == null || GeodeticUtil.getDistance(lastPositionFix, position) >= ConfigurationManager.updateDistance.getDouble()) {
			if (lastPositionFix != null) {
				double step = GeodeticUtil.getDistance(lastPositionFix, position);
				trackDistance += step;
				distance += step;
				addClimb(lastPositionFix, position);
			}
			addElevation(position);
			int type = lapPending ? GpsPosition.TYPE_LAP : GpsPosition.TYPE_POSITION;
			lapPending = false;
			appendPosition(new GpsPosition(position, trackDistance, position.getTime(), type));
			lastPositionFix = position;
			added = true;
		}
		updateMetrics();
		return added;
	}

	@Override
	public void gpsStatusChange(int gpsStatus, long time) {
		RecordingListener listener;
		synchronized (this) {
			if (gpsStatus == LocationManager.GPS_STATUS_AVAILABLE || gpsLost) {
				return;
			}
			gpsLost = true;
			speed = -1;
			listener = recordingListener;
		}
		if (listener != null) {
			listener.gpsLostUpdate();
		}
	}

	private void appendPosition(GpsPosition position) {
		trip.writeLock();
		try {
			currentTrack.getPositions().addElement(position);
		} finally {
			trip.writeUnlock();
		}
	}

	private void addClimb(GpsFixData from, GpsFixData to) {
		int climb = to.getAltitude() - from.getAltitude();
		if (climb > 0) {
			elevationGain += climb;
		} else {
			elevationLoss -= climb;
		}
	}

	private void addElevation(GpsFixData fix) {
		maxElevation = Math.max(maxElevation, fix.getAltitude());
		minElevation = Math.min(minElevation, fix.getAltitude());
	}

	/** Writes the trip fields from the recording so far and tells the listener. */
	public synchronized void updateMetrics() {
		UnitFormatter formatter = new UnitFormatter();
		String unitSystem = ConfigurationManager.unitSystem.get();
		String speedUnit = GeodeticUtil.getUnitsForSpeed(unitSystem);
		String altitudeUnit = GeodeticUtil.getUnitsForAltitude(unitSystem);

		setDistance(TripFieldManager.DISTANCE, distance, formatter);
		setValue(TripFieldManager.SPEED, speed >= 0, speed, GeodeticUtil.kilometersPerHour, speedUnit, 1);
		double averageSpeed = elapsed > 0 ? distance / (elapsed / 1000.0) * 3.6 : 0;
		setValue(TripFieldManager.AVERAGE_SPEED, true, averageSpeed, GeodeticUtil.kilometersPerHour, speedUnit, 1);
		setValue(TripFieldManager.MAX_SPEED, true, maxSpeed, GeodeticUtil.kilometersPerHour, speedUnit, 1);
		boolean hasElevation = maxElevation != Integer.MIN_VALUE;
		setValue(TripFieldManager.ELEVATION, !paused && elevation != Integer.MIN_VALUE, elevation, GeodeticUtil.meters, altitudeUnit, 0);
		setValue(TripFieldManager.ELEVATION_GAIN, true, elevationGain, GeodeticUtil.meters, altitudeUnit, 0);
		setValue(TripFieldManager.ELEVATION_LOSS, true, elevationLoss, GeodeticUtil.meters, altitudeUnit, 0);
		setValue(TripFieldManager.MAX_ELEVATION, hasElevation, maxElevation, GeodeticUtil.meters, altitudeUnit, 0);
		setValue(TripFieldManager.MIN_ELEVATION, hasElevation, minElevation, GeodeticUtil.meters, altitudeUnit, 0);
		TripFieldManager.getFieldById(TripFieldManager.ELAPSED_TIME).setValue(formatter.formatElapsedTime(elapsed / 1000.0));
		TripFieldManager.getFieldById(TripFieldManager.LAP).setValue(Integer.toString(lap));
		setDistance(TripFieldManager.LAP_DISTANCE, distance - lapStartDistance, formatter);
		TripFieldManager.getFieldById(TripFieldManager.LAP_TIME).setValue(formatter.formatElapsedTime((elapsed - lapStartElapsed) / 1000.0));
		if (raceTrip != null) {
			setDistance(TripFieldManager.RACE, distance - distanceAfter(raceTrip, elapsed - raceStartElapsed), formatter);
		}
		if (recordingListener != null) {
			recordingListener.recordingUpdate();
		}
	}

	/** Metres the trip had covered after this much elapsed time (pauses left out). */
	private static double distanceAfter(Trip trip, long time) {
		double covered = 0;
		long clock = 0;
		int holds = trip.readLock();
		try {
			for (Track track : trip.getTracks()) {
				long previousTime = -1;
				for (GpsPosition position : track.getPositions()) {
					if (previousTime >= 0) {
						clock += Math.max(0, position.getTime() - previousTime);
					}
					if (clock > time) {
						return covered + position.getDistance();
					}
					previousTime = position.getType() == GpsPosition.TYPE_PAUSE ? -1 : position.getTime();
				}
				if (!track.getPositions().isEmpty()) {
					covered += track.getPositions().lastElement().getDistance();
				}
			}
		} finally {
			trip.readUnlock(holds);
		}
		return covered;
	}

	private static void setDistance(int fieldId, double meters, UnitFormatter formatter) {
		String[] valueAndUnit = formatter.getDisplayDistanceValueAndUnit(Math.abs(meters));
		TripFieldManager.getFieldById(fieldId).setValue((meters < 0 ? "-" : "") + valueAndUnit[0], valueAndUnit[1]);
	}

	private static void setValue(int fieldId, boolean known, double value, String fromUnit, String toUnit, int decimals) {
		TripField field = TripFieldManager.getFieldById(fieldId);
		if (!known) {
			field.setValue(TripField.BLANK);
		} else {
			field.setValue(String.format(Locale.US, "%." + decimals + "f", GeodeticUtil.convert(value, fromUnit, toUnit)), toUnit);
		}
	}
}
