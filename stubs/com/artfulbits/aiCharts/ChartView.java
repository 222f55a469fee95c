package com.artfulbits.aiCharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.artfulbits.aiCharts.Base.ChartArea;
import com.artfulbits.aiCharts.Base.ChartAxis;
import com.artfulbits.aiCharts.Base.ChartPalette;
import com.artfulbits.aiCharts.Base.ChartPoint;
import com.artfulbits.aiCharts.Base.ChartSeries;
import com.artfulbits.aiCharts.Types.ChartTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for aiCharts' ChartView (commercial chart library). Each area fills the view less its
 * padding; its Y labels stand left of the Y axis line and its X labels below the X axis line, five
 * each from the scale's minimum to its maximum. Each series of the area is drawn in the palette
 * colour, scaled into the area: a spline as a smooth line, an area as a line filled down to the X
 * axis.
 */
public class ChartView extends View {

	private static final int LABELS = 4;

	private final List<ChartArea> areas = new ArrayList<ChartArea>();
	private final List<ChartSeries> series = new ArrayList<ChartSeries>() {
		@Override
		public boolean add(ChartSeries s) {
			s.setChart(ChartView.this);
			return super.add(s);
		}
	};
	private ChartPalette palette;

	public ChartView(Context context) {
		super(context);
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPalette(ChartPalette palette) {
		this.palette = palette;
		invalidate();
	}

	public List<ChartArea> getAreas() {
		return areas;
	}

	public List<ChartSeries> getSeries() {
		return series;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (ChartArea area : areas) {
			ChartAxis xAxis = area.getDefaultXAxis(), yAxis = area.getDefaultYAxis();
			ChartAxis.Scale xs = xAxis.getScale(), ys = yAxis.getScale();
			Paint xLabel = xAxis.getLabelPaint(), yLabel = yAxis.getLabelPaint();
			Rect pad = area.getPadding();
			float labelWidth = 0;
			for (int i = 0; i <= LABELS; i++) {
				labelWidth = Math.max(labelWidth, yLabel.measureText(yAxis.getLabel(value(ys, i))));
			}
			RectF plot = new RectF(pad.left + labelWidth + yAxis.getSpacing(), pad.top, getWidth() - pad.right,
					getHeight() - pad.bottom - xLabel.getTextSize() - xAxis.getSpacing());
			canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, yAxis.getLinePaint());
			canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, xAxis.getLinePaint());
			for (int i = 0; i <= LABELS; i++) {
				String x = xAxis.getLabel(value(xs, i)), y = yAxis.getLabel(value(ys, i));
				// Labels are centred on their place but kept inside the view.
				canvas.drawText(x, Math.min(plot.left + plot.width() * i / LABELS - xLabel.measureText(x) / 2,
						getWidth() - xLabel.measureText(x)), plot.bottom + xAxis.getSpacing() + xLabel.getTextSize(), xLabel);
				canvas.drawText(y, plot.left - yAxis.getSpacing() - yLabel.measureText(y),
						Math.max(plot.bottom - plot.height() * i / LABELS + yLabel.getTextSize() / 3, yLabel.getTextSize()), yLabel);
			}
			canvas.save();
			canvas.clipRect(plot);
			for (ChartSeries s : series) {
				if (s.getActualArea() == area) {
					drawSeries(canvas, s, plot, xs, ys);
				}
			}
			canvas.restore();
		}
	}

	private static double value(ChartAxis.Scale scale, int label) {
		return scale.getMinimum() + (scale.getMaximum() - scale.getMinimum()) * label / LABELS;
	}

	private void drawSeries(Canvas canvas, ChartSeries s, RectF plot, ChartAxis.Scale xs, ChartAxis.Scale ys) {
		List<ChartPoint> points = s.getPoints();
		if (points.isEmpty()) {
			return;
		}
		Path line = new Path();
		float firstX = 0, x = 0, y = 0;
		for (int i = 0; i < points.size(); i++) {
			float px = x, py = y;
			x = plot.left + xs.fraction(points.get(i).getX()) * plot.width();
			y = plot.bottom - ys.fraction(points.get(i).getY()) * plot.height();
			if (i == 0) {
				firstX = x;
				line.moveTo(x, y);
			} else if (s.getType() == ChartTypes.Spline) {
				// A curve through the midpoints, bent towards each point, is smooth at every joint.
				line.quadTo(px, py, (px + x) / 2, (py + y) / 2);
			} else {
				line.lineTo(x, y);
			}
		}
		line.lineTo(x, y);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(palette != null ? palette.getColor() : Color.BLACK);
		if (s.getType() == ChartTypes.Area) {
			Path fill = new Path(line);
			fill.lineTo(x, plot.bottom);
			fill.lineTo(firstX, plot.bottom);
			fill.close();
			int alpha = paint.getAlpha();
			paint.setAlpha(alpha * 3 / 8);
			canvas.drawPath(fill, paint);
			paint.setAlpha(alpha);
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(s.getLineWidth());
		canvas.drawPath(line, paint);
	}
}
