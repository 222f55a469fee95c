package com.artfulbits.aiCharts.Base;

import com.artfulbits.aiCharts.ChartView;
import com.artfulbits.aiCharts.Types.ChartTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for aiCharts' ChartSeries (commercial chart library): points drawn as one type in the
 * chart area of the given name, on that area's axes. A change of the points redraws the chart.
 */
public class ChartSeries {

	private final ChartTypes type;
	private final List<ChartPoint> points = new ArrayList<ChartPoint>() {
		@Override
		public boolean add(ChartPoint point) {
			redraw();
			return super.add(point);
		}

		@Override
		public void clear() {
			redraw();
			super.clear();
		}
	};
	private String area;
	private int lineWidth = 1;
	private ChartView chart;

	public ChartSeries(ChartTypes type) {
		this.type = type;
	}

	public ChartTypes getType() {
		return type;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
	}

	public int getLineWidth() {
		return lineWidth;
	}

	public List<ChartPoint> getPoints() {
		return points;
	}

	/** Called by the chart this series is added to. */
	public void setChart(ChartView chart) {
		this.chart = chart;
	}

	/** The chart's area named by setArea, or null. */
	public ChartArea getActualArea() {
		for (ChartArea a : chart.getAreas()) {
			if (a.getName().equals(area)) {
				return a;
			}
		}
		return null;
	}

	public ChartAxis getActualXAxis() {
		return getActualArea().getDefaultXAxis();
	}

	public ChartAxis getActualYAxis() {
		return getActualArea().getDefaultYAxis();
	}

	private void redraw() {
		if (chart != null) {
			chart.postInvalidate();
		}
	}
}
