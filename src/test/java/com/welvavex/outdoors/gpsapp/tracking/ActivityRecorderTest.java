/*
 * Records a trip through ActivityRecorder from fixes that FakeGps pushes, then checks the
 * listener's events, the stored positions and the TripFieldManager values. Last, it saves the trip
 * with SQLiteTripManager and rebuilds the fields from the loaded copy. Fields are compared as
 * displayed text, value plus unit label. Expected distances go through UnitFormatter, so both
 * follow the metric system set before each test. The recorder is set up, given its listener and
 * registered for track mode before start and the first fix.
 */
package com.welvavex.outdoors.gpsapp.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.gps.FakeGps;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Recording a trip from GPS fixes, as TrackingBaseActivity drives the recorder. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRecorderTest {

	private FakeGps gps;
	private final StringBuilder heard = new StringBuilder();

	@Before
	public void setUp() {
		ConfigurationManager.unitSystem.set(GeodeticUtil.metricSystem);
		ConfigurationManager.updateDistance.set(10);
		gps = new FakeGps();
	}

	/**
	 * Trimmed so a field with an empty unit label compares as the bare value, as "2" for the lap
	 * does.
	 */
	private static String field(int id) {
		TripField field = TripFieldManager.getFieldById(id);
		return (field.getValue() + " " + field.getUnitLabel()).trim();
	}

	private static String distance(double meters) {
		return new UnitFormatter().getDistanceValue(meters);
	}

	/**
	 * Distance along longitude 7 between two latitudes; 0.001 degree there is about 111 m.
	 */
	private static long step(double fromLatitude, double toLatitude) {
		return GeodeticUtil.getDistance(new GpsFixData(fromLatitude, 7, 0), new GpsFixData(toLatitude, 7, 0));
	}

	@Test
	public void recordTrip() {
		ActivityRecorder recorder = new ActivityRecorder(ActivityManager.getActivityById(11), gps.context);
		Trip trip = recorder.getCurrentTrip();
		trip.setName("Ridge walk");
		recorder.setup();
		assertEquals(distance(0), field(TripFieldManager.DISTANCE));
		assertEquals(TripField.BLANK, field(TripFieldManager.SPEED));
		recorder.setRecordingListener(new RecordingListener() {
			public void recordingUpdate() {
			}

			public void onNewPosition() {
				heard.append('p');
			}

			public void lapUpdate() {
				heard.append('L');
			}

			public void gpsLostUpdate() {
				heard.append('-');
			}

			public void gpsFoundUpdate() {
				heard.append('+');
			}
		});
		gps.locationManager.retainLocationTrackMode(recorder);
		recorder.start();

		// fixes 10 s apart, about 111 m apart, the last before the pause only 1 m from the one before
		gps.fix(45.000, 7, 100, 10);
		gps.fix(45.001, 7, 120, 11);
		gps.fix(45.002, 7, 110, 3);
		gps.fix(45.00201, 7, 110, 0);
		assertEquals("110 m", field(TripFieldManager.ELEVATION));
		recorder.pause();
		gps.fix(45.010, 7, 500, 5);
		recorder.newLap();
		recorder.resume();
		gps.fix(45.011, 7, 510, -1);
		gps.fix(45.012, 7, 520, -1);
		gps.setEnabled(false);
		gps.setEnabled(true);
		gps.fix(45.013, 7, 530, -1);
		recorder.close();
		gps.fix(45.014, 7, 540, -1);
		gps.locationManager.releaseTrackMode(1, recorder);

		assertFalse(recorder.isRecording());
		// Traced: p for each of the first three fixes and none for the fix 1 m on or the one
		// during the pause. L is for the new lap, then p p after resume. The - and + are for the
		// GPS going off and on, then p for 45.013 and nothing after close.
		assertEquals("pppLpp-+p", heard.toString());
		assertEquals(1, trip.getTracks().size());
		Vector<GpsPosition> positions = trip.getTracks().firstElement().getPositions();
		StringBuilder types = new StringBuilder();
		for (GpsPosition position : positions) {
			types.append(position.getType());
		}
		assertEquals("1113211", types.toString());
		// Only steps recorded while running count: the 1 m step, the jump across the pause and the
		// fix after close are left out.
		double meters = step(45.000, 45.001) + step(45.001, 45.002) + step(45.011, 45.012) + step(45.012, 45.013);
		assertEquals(meters, positions.lastElement().getDistance(), 0.001);
		assertEquals(45.013, positions.lastElement().getGpsFixData().getLatitude(), 1e-9);

		assertEquals(distance(meters), field(TripFieldManager.DISTANCE));
		// Three 10 s steps before the pause and two after it make 50 s; the paused time is not
		// counted.
		assertEquals("0:00:50", field(TripFieldManager.ELAPSED_TIME));
		assertEquals(String.format("%.1f kph", meters / 50 * 3.6), field(TripFieldManager.AVERAGE_SPEED));
		// About 111 m in 10 s is 11.1 m/s, which shows as 40.0 kph.
		assertEquals("40.0 kph", field(TripFieldManager.MAX_SPEED)); // worked out: the fixes after the pause carry none
		// Gain is 20 m from 100 to 120 plus 20 m from 510 to 530; the only loss is 120 down to
		// 110.
		assertEquals("40 m", field(TripFieldManager.ELEVATION_GAIN));
		assertEquals("10 m", field(TripFieldManager.ELEVATION_LOSS));
		// The 500 m fix came during the pause and the 540 m fix after close, so the extremes stay
		// 530 and 100.
		assertEquals("530 m", field(TripFieldManager.MAX_ELEVATION));
		assertEquals("100 m", field(TripFieldManager.MIN_ELEVATION));
		assertEquals("2", field(TripFieldManager.LAP));
		assertEquals(distance(step(45.011, 45.013)), field(TripFieldManager.LAP_DISTANCE));
		// The second lap starts at the resume on 45.011, so its time is two 10 s steps and its
		// distance 45.011 to 45.013.
		assertEquals("0:00:20", field(TripFieldManager.LAP_TIME));

		// going on with the stored trip later keeps its fields (all but the current speed and elevation)
		String[] saved = new String[TripFieldManager.LAP_TIME + 1];
		// Field ids DISTANCE to LAP_TIME are walked as a contiguous range and used directly as
		// indices into saved.
		for (int id = TripFieldManager.DISTANCE; id <= TripFieldManager.LAP_TIME; id++) {
			saved[id] = field(id);
		}
		SQLiteTripManager store = new SQLiteTripManager(gps.context);
		store.saveTrip(trip);
		// Clearing the fields first means the check below can only pass on values rebuilt from the
		// stored trip.
		TripFieldManager.resetAllValues();
		new ActivityRecorder(trip.getActivity(), store.getFullTrip(trip.getId()), gps.context).updateMetrics();
		for (int id = TripFieldManager.DISTANCE; id <= TripFieldManager.LAP_TIME; id++) {
			if (id != TripFieldManager.SPEED && id != TripFieldManager.ELEVATION) {
				assertEquals("field " + id, saved[id], field(id));
			}
		}
	}
}
