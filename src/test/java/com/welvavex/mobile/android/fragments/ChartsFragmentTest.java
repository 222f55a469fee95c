/*
 * Builds a trip holding one track of two GPS positions, hosts a ChartsFragment in FragmentHost and
 * checks the first chart series twice: first elevation against time, then speed against distance.
 * The helper position builds each point and points flattens a series into one string, so a single
 * assertion covers both the points and the axis scales. The trip is set as the recording trip, and
 * FragmentHost.next is assigned, before the host activity is built; the fragment is read back from
 * FragmentHost.next after setup.
 */
package com.welvavex.mobile.android.fragments;

import static org.junit.Assert.assertEquals;

import com.artfulbits.aiCharts.Base.ChartPoint;
import com.artfulbits.aiCharts.Base.ChartSeries;
import com.artfulbits.aiCharts.ChartView;
import com.welvavex.mobile.android.FragmentHost;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Elevation and speed charts of the current trip's tracks, against time or distance. */
@RunWith(RobolectricTestRunner.class)
public class ChartsFragmentTest {

	/**
	 * Every position sits at the same coordinate, and only time, altitude, speed and distance
	 * vary. Seconds become the millisecond timestamp, so 60 gives 60000, which is the x value the
	 * time chart plots.
	 */
	private static GpsPosition position(long seconds, int altitude, double kmh, double distance) {
		GpsFixData fix = new GpsFixData(45.0, 7.0, altitude);
		fix.setSpeed(kmh);
		return new GpsPosition(fix, distance, seconds * 1000, GpsPosition.TYPE_POSITION);
	}

	private static String points(ChartSeries series) {
		List<String> points = new ArrayList<String>();
		for (ChartPoint p : series.getPoints()) {
			points.add(p.getX() + "/" + p.getY());
		}
		// Produces "x/y x/y x min..max y min..max". A wrong point or a wrong axis range therefore
		// fails the same assertion.
		return String.join(" ", points) + " x " + series.getActualXAxis().getScale().getMinimum() + ".."
				+ series.getActualXAxis().getScale().getMaximum() + " y " + series.getActualYAxis().getScale().getMinimum() + ".."
				+ series.getActualYAxis().getScale().getMaximum();
	}

	@Test
	public void chartsElevationAndSpeed() {
		// Metric units fix the "m" and "km" suffixes that the label assertions expect.
		ConfigurationManager.unitSystem.set(GeodeticUtil.metricSystem);
		Trip trip = new Trip(ActivityManager.getActivityById(11));
		Track track = new Track("Track 1");
		track.getPositions().add(position(60, 1000, 3.6, 0));
		track.getPositions().add(position(120, 1300, 7.2, 1500));
		trip.getTracks().add(track);
		WelvavexBaseApplication.getInstance().setRecordingTrip(trip);
		FragmentHost.next = new ChartsFragment();
		FragmentHost host = Robolectric.buildActivity(FragmentHost.class).setup().get();
		ChartsFragment charts = (ChartsFragment) FragmentHost.next;
		ChartView chart = (ChartView) host.findViewById(R.id.chartView);

		charts.updateChart();
		// The default chart plots altitude against timestamp: x runs from 60000 to 120000 ms and y
		// from 1000 to 1300 m. Each axis range is exactly the span of the two points.
		assertEquals("60000.0/1000.0 120000.0/1300.0 x 60000.0..120000.0 y 1000.0..1300.0", points(chart.getSeries().get(0)));
		assertEquals("1300 m", chart.getSeries().get(0).getActualYAxis().getLabel(1300.0));

		charts.showElevation(false);
		charts.showTime(false);
		charts.updateChart();
		// Distance 1500 is plotted as 1.5 and labelled "1.5 km", so distances are shown in
		// kilometres. The speeds 3.6 and 7.2 come through as they were set on the fixes.
		assertEquals("0.0/3.6 1.5/7.2 x 0.0..1.5 y 3.6..7.2", points(chart.getSeries().get(0)));
		assertEquals("1.5 km", chart.getSeries().get(0).getActualXAxis().getLabel(1.5));
	}
}
