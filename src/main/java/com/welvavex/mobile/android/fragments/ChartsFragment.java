/*
 * Plots the current trip as a line chart, with elevation or speed on the Y axis against time or
 * distance on the X axis. updateChart rebuilds the chart area, series and axis label formats from
 * the two show flags and the unit system, then fills the points. updateStats refreshes only the
 * points, at most once per five seconds, through a Handler whose pending work onDestroy drops. The
 * same flags drive both the point values and the axis labels, so after changing them updateChart
 * must be called for the display to match.
 */
package com.welvavex.mobile.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.artfulbits.aiCharts.Base.ChartArea;
import com.artfulbits.aiCharts.Base.ChartAxis;
import com.artfulbits.aiCharts.Base.ChartPalette;
import com.artfulbits.aiCharts.Base.ChartPoint;
import com.artfulbits.aiCharts.Base.ChartSeries;
import com.artfulbits.aiCharts.ChartView;
import com.artfulbits.aiCharts.Types.ChartTypes;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.fragment.OutdoorsFragment;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Vector;

public class ChartsFragment extends OutdoorsFragment {
	/**
	 * Queues the delayed refresh from updateStats; onDestroy removes anything still pending so it
	 * does not run after the fragment is destroyed.
	 */
	final Handler chartUpdateHandler = new Handler();
	private ChartView chart;
	private ChartSeries series;
	/**
	 * showElevation picks elevation or speed for Y, and showTime picks time or distance for X;
	 * needsUpdate stays false while a refresh is queued.
	 */
	private boolean showElevation = true, showTime = true, needsUpdate = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View chartLayout = inflater.inflate(R.layout.charts_fragment, container, false);
		chart = (ChartView) chartLayout.findViewById(R.id.chartView);
		return chartLayout;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onDestroy() {
        chartUpdateHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    
    /**
     * Only stores the choice; nothing is redrawn until updateChart runs.
     */
    public void showElevation(boolean showElevation) {
    	this.showElevation = showElevation;
    }
    
    public void showTime(boolean showTime) {
    	this.showTime = showTime;
    }
    
    public void updateChart() {
    	setupChart();
    }
    
    private void setupChart() {
		chart.setPalette(new ChartPalette(getResources().getColor(R.color.ChartLine)));
		// Clearing first lets updateChart be called repeatedly without stacking areas or series.
		chart.getAreas().clear();
		chart.getSeries().clear();
		
        // give our ChartView an area to draw    
		ChartArea area = new ChartArea();
		
        // and setup chart area padding     
		area.setPadding(0, 5, 25, 0);
        
		// a chart series to draw points     
		series = new ChartSeries(showElevation ? ChartTypes.Area : ChartTypes.Spline);

		// add chart area to the chart     
		chart.getAreas().add(area);

		// add series to the chart     
		chart.getSeries().add(series);
		      
		// set series renderer to use area     
		series.setArea(area.getName());
		series.setLineWidth(3);
		      
		// Read once here and kept by the label formats below, so a unit change needs another
		// updateChart; getXValue and getYValue read the setting on each call.
		final String unitSystem = ConfigurationManager.unitSystem.get();

        // configure the X axis
		ChartAxis xAxis = area.getDefaultXAxis();
		xAxis.setSpacing(4);
		xAxis.getLinePaint().setColor(getResources().getColor(R.color.ChartAxis));
		xAxis.getLabelPaint().setColor(getResources().getColor(R.color.ChartAxis));
		xAxis.getLabelPaint().setTextSize(18);

		// configure the Y axis
		final ChartAxis yAxis = area.getDefaultYAxis();
		yAxis.getLinePaint().setColor(getResources().getColor(R.color.ChartAxis));
		yAxis.getLabelPaint().setColor(getResources().getColor(R.color.ChartAxis));
		yAxis.getLabelPaint().setTextSize(18);
		
		// Labels cast the axis value to Double. In time mode it is truncated to a long for
		// DateTime; in distance mode it is rounded to two decimals and followed by the
		// long-distance unit.
		xAxis.setFormat(new Format() {
			@Override
			public StringBuffer format(Object v, StringBuffer res,
					FieldPosition fpos) {
				if(showTime) {
					res.append(DateTime.getTimeString(((Double) v).longValue()));
				} else {
					res.append(MathUtil.round(((Double)v).doubleValue(), 2) + " " + GeodeticUtil.getUnitsForLongDistance(unitSystem));
				}
				return res;
			}
			
			@Override
			public Object parseObject(String str, ParsePosition pos) {
				return null;
			}
			
			private static final long serialVersionUID = -6790540958093146865L;
		});
		
		yAxis.setFormat(new Format() {
			@Override
			public StringBuffer format(Object v, StringBuffer res,
					FieldPosition fpos) {
				// Elevation labels are whole numbers, while speed labels keep two decimals.
				if(showElevation) {
					res.append(Math.round(((Double) v).doubleValue()) + " " + GeodeticUtil.getUnitsForAltitude(unitSystem));
				} else {
					res.append(MathUtil.round(((Double) v).doubleValue(), 2) + " " + GeodeticUtil.getUnitsForSpeed(unitSystem));
				}
				return res;
			}
			
			@Override
			public Object parseObject(String str, ParsePosition pos) {
				return null;
			}
			
			private static final long serialVersionUID = -8004528525282179327L;
		});
		
        updateSeries();
    }
    
	/**
	 * Throttles refreshes: the first call queues updateSeries five seconds later and clears
	 * needsUpdate. Calls at 0 s, 1 s and 3 s therefore give one refresh at 5 s, and the flag is
	 * set again only after that refresh runs.
	 */
	public void updateStats() {
		if(needsUpdate) {
			needsUpdate = false;
			chartUpdateHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateSeries();
					needsUpdate = true;
				}
			}, 5000);
		}
    }
	
	/**
	 * Rebuilds all points from every track of the current trip and sets both axis ranges from
	 * their extremes. It does nothing before setupChart has created the series; with no trip the
	 * points are cleared but the scales are left as they were.
	 */
	private void updateSeries() {
		if(series != null) {
			// Infinite starting values let the first accepted point set both the minimum and the
			// maximum.
			double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY, 
				minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
			series.getPoints().clear();
			Trip trip = getOutdoorsApplication().getCurrentTrip();
			if(trip != null) {
				for(int i = 0; i < trip.getTracks().size(); i++) {
					final Track track = trip.getTracks().elementAt(i);
					Vector<GpsPosition> pos = track.getPositions();
					for (int j = 0; j < pos.size(); ++j) {
						GpsPosition position = pos.elementAt(j);
						// Skips null entries, positions without position data, pauses, and in
						// speed mode any fix without speed.
						if (position != null && position.hasPositionData() && 
								position.getType() != GpsPosition.TYPE_PAUSE && hasYValue(position)) {
							// Both coordinates are rounded to two decimals before they are stored
							// and compared.
							double x = MathUtil.round(getXValue(position), 2);
							double y = MathUtil.round(getYValue(position), 2);
							maxX = Math.max(maxX, x);
							maxY = Math.max(maxY, y);
							minX = Math.min(minX, x);
							minY = Math.min(minY, y);
							ChartPoint point = new ChartPoint(x, y);
	
							// A failed add loses only this point; the loop goes on with the next
							// position.
							try {
								series.getPoints().add(point);
							} catch (OutOfMemoryError e) {
								// Give up
							}
						}
					}
				}
				// A flat elevation profile gets 200 units of room on each side: 100 to 150 becomes
				// -100 to 350, and then 0 to 350 after the clamp below. With no points, -infinity
				// minus +infinity is also below 200, but the sums stay infinite and the defaults
				// below still apply.
				if(showElevation && maxY - minY < 200.0) {
					maxY += 200;
					minY -= 200;
				}
				// With no points at all, both axes fall back to 0 to 200.
				if(maxX == Double.NEGATIVE_INFINITY) {
					maxX = 200.0;
				}
				if(maxY == Double.NEGATIVE_INFINITY) {
					maxY = 200;
				}
				if(minX == Double.POSITIVE_INFINITY) {
					minX = 0.0;
				}
				// The Y axis never starts below zero, so negative values lie under the visible
				// range.
				if(minY == Double.POSITIVE_INFINITY || minY < 0.0) {
					minY = 0.0;
				}
				series.getActualXAxis().getScale().setMinimum(minX);
				series.getActualXAxis().getScale().setMaximum(maxX);
				series.getActualYAxis().getScale().setMinimum(minY);
				series.getActualYAxis().getScale().setMaximum(maxY);
			}
		}
	}
	
	/**
	 * Time is used as stored; distance is converted from meters to the long-distance unit of the
	 * current unit system.
	 */
	public double getXValue(GpsPosition point) {
		double x = 0;
		String unitSystem = ConfigurationManager.unitSystem.get();
		if(showTime) {
			x = point.getTime();
		} else {
			String displayUnit = GeodeticUtil.getUnitsForLongDistance(unitSystem);
			x = GeodeticUtil.convert(point.getDistance (), 
					GeodeticUtil.meters, displayUnit); 			
		} 
		return x;
	}

	/**
	 * Altitude is converted from meters and speed from kilometers per hour into the display units
	 * of the current unit system.
	 */
	public double getYValue(GpsPosition point) {
		double y = 0;
		String unitSystem = ConfigurationManager.unitSystem.get();
		if(showElevation) {
			String displayUnit = GeodeticUtil.getUnitsForAltitude(unitSystem);
			y = GeodeticUtil.convert(
					point.getGpsFixData().getAltitude(), 
					GeodeticUtil.meters, displayUnit); 
		} else {
			String displayUnit = GeodeticUtil.getUnitsForSpeed(unitSystem);
			y = GeodeticUtil.convert(
					point.getGpsFixData().getSpeed(), 
					GeodeticUtil.kilometersPerHour, displayUnit); 
		} 
		return y;
	}

	/**
	 * In elevation mode every position qualifies; in speed mode only fixes that report a speed
	 * qualify.
	 */
	public boolean hasYValue(GpsPosition point) {
		return showElevation ? true : point.getGpsFixData().hasSpeed();
	}

}
