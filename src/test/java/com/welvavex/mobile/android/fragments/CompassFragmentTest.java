/*
 * Hosts a CompassFragment in FragmentHost and drives it through a shadow orientation sensor,
 * FakeGps fixes and simulated locations. Each assertion reads the rotation of a view's image
 * matrix or a text row. The test sets the configuration before the host is built and feeds the
 * sensor and GPS before asserting. Because the north toggle is not clicked through the UI, each
 * test flips the button and then calls toggleNorthClicked itself.
 */
package com.welvavex.mobile.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvavex.mobile.android.FragmentHost;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.gps.FakeGps;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The compass (its north toggle clicked as CompassActivity passes it on): the rose follows the
 * orientation sensor; a waypoint's name, distance and bearing follow GPS; next and previous step
 * along a followed track.
 */
@RunWith(RobolectricTestRunner.class)
public class CompassFragmentTest {

	/**
	 * Runs queued main-looper tasks first, so posted view updates are applied. For a matrix that
	 * only rotates by θ, MSCALE_X is cos θ and MSKEW_Y is sin θ, so atan2 gives θ in (-180, 180]
	 * degrees.
	 */
	private static double angle(View view) {
		FakeGps.idle();
		float[] m = new float[9];
		((ImageView) view).getImageMatrix().getValues(m);
		return Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
	}

	/**
	 * Each data row is a layout whose value_view child holds the shown value.
	 */
	private static String row(FragmentHost host, int id) {
		return ((TextView) host.findViewById(id).findViewById(R.id.value_view)).getText().toString();
	}

	@Test
	public void turnsAndPointsToWaypoint() {
		ConfigurationManager.unitSystem.set(GeodeticUtil.metricSystem);
		ConfigurationManager.useMagneticCompass.set(true);
		// The declination is stored times ten, so 125 means 12.5 degrees.
		ConfigurationManager.magneticDeclination_x10.set(125);
		FakeGps gps = new FakeGps();
		// The orientation sensor is added to the shadow SensorManager so that the fragment can
		// register for it and receive the events sent below.
		SensorManager sensors = (SensorManager) gps.context.getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		FragmentHost.next = new CompassFragment();
		FragmentHost host = Robolectric.buildActivity(FragmentHost.class).setup().get();
		CompassFragment compass = (CompassFragment) FragmentHost.next;

		// Azimuth 90 turns the rose by -90 degrees, against the heading.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 90, 0, 0 }).build());
		assertEquals(-90, angle(host.findViewById(R.id.rose_view)), 1e-3);
		ToggleButton north = (ToggleButton) host.findViewById(R.id.toggle_north_button);
		north.toggle();
		// The handler is called before any GPS fix has arrived. It toasts that true north is
		// unavailable, and the button stays checked.
		compass.toggleNorthClicked(north);
		assertEquals(host.getString(R.string.true_north_unavailable), ShadowToast.getTextOfLatestToast());
		assertTrue(north.isChecked());

		// The waypoint is at 45.01 N on the fixes' longitude, so it lies due north of both fixes.
		compass.setNavLocation(new UserLocation(1, "Spring", 45.01, 7.0, null));
		gps.fix(45.0, 7.0);
		// true north is 99.8 + 12.5 degrees, so the waypoint due north bears 247.7: south-west
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 99.8f, 0, 0 }).build());
		// 45.01 less 44.999 is 0.011 degrees of latitude, roughly 1.22 km; the distance row shows
		// that value.
		gps.fix(44.999, 7.0);
		assertEquals("Spring", ((TextView) host.findViewById(R.id.waypoint_name)).getText().toString());
		assertEquals("1.22 km", row(host, R.id.distance_layout));
		// The bearing row leads with the compass letters of the direction, here SW.
		assertEquals("SW , -1.0", row(host, R.id.bearing_layout));
		// the pointers turn too: the declination to true north, the bearing to the waypoint
		assertEquals(-112.3, angle(host.findViewById(R.id.declination_view)), 1e-3);
		// 247.7 lies past 180, so the matrix reads it as 247.7 - 360 = -112.3. The wider tolerance
		// allows for the geodetic bearing.
		assertEquals(247.7 - 360, angle(host.findViewById(R.id.bearing_view)), 0.1);
		north.toggle();
		compass.toggleNorthClicked(north);
		// After the second toggle, the rose turns by the same -112.3 degrees as the declination
		// pointer.
		assertEquals(-112.3, angle(host.findViewById(R.id.rose_view)), 1e-3);
	}

	@Test
	public void gpsHeadingTurnsRoseByWholeDeclination() {
		// With the magnetic compass off, the heading comes from the GPS bearing, not from a
		// sensor.
		ConfigurationManager.useMagneticCompass.set(false);
		ConfigurationManager.magneticDeclination_x10.set(125);
		FakeGps gps = new FakeGps();
		FragmentHost.next = new CompassFragment();
		FragmentHost host = Robolectric.buildActivity(FragmentHost.class).setup().get();
		// Accuracy, time and elapsed realtime are filled in, so the simulated location carries the
		// current clocks as FakeGps fixes do.
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setBearing(100);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) gps.context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// magnetic north is the heading less 12.5 degrees
		assertEquals(-87.5, angle(host.findViewById(R.id.rose_view)), 1e-3);
	}

	/**
	 * Builds a three-point track at 45.00, 45.01 and 45.02 N, with distances 0, 1100 and 2200 and
	 * times 0, 1000 and 2000 ms. Following it starts at the first point.
	 */
	@Test
	public void stepsAlongFollowedTrack() {
		FakeGps gps = new FakeGps();
		Track track = new Track("Ridge");
		for (int i = 0; i < 3; i++) {
			track.getPositions().add(new GpsPosition(new GpsFixData(45.0 + i / 100.0, 7.0, 0), i * 1100, i * 1000, GpsPosition.TYPE_POSITION));
		}
		OutdoorsApplication.startNavigatingTrack(gps.context, track, true, 1);
		// The fix lies south of the whole track.
		gps.fix(44.99, 7.0);
		FragmentHost.next = new CompassFragment();
		FragmentHost host = Robolectric.buildActivity(FragmentHost.class).setup().get();
		View next = host.findViewById(R.id.button_naviate_next);
		View previous = host.findViewById(R.id.button_naviate_previous);
		assertEquals(View.VISIBLE, host.findViewById(R.id.navigate_control).getVisibility());
		// At the first point only "next" is enabled. Two clicks reach the last point, 45.02, where
		// only "previous" is enabled.
		assertEquals("true false", next.isEnabled() + " " + previous.isEnabled());
		next.performClick();
		next.performClick();
		assertEquals("false true", next.isEnabled() + " " + previous.isEnabled());
		assertEquals(45.02, OutdoorsApplication.getNavigatingTrackPoint().getGpsFixData().getLatitude(), 1e-9);
		// Navigation state lives in OutdoorsApplication static calls, so it is stopped before the
		// test ends.
		OutdoorsApplication.stopNavigating(gps.context);
	}
}
