/*
 * Switches between a stats pane and a charts pane that holds an elevation chart and a speed chart.
 * Each chart has a toggle that turns its time display off when checked. The left button flips the
 * showingStats flag, swaps pane visibility and its own icon, then recomputes the header title,
 * which depends on which pane is shown. While recording, the base class passes an ActivityRecorder
 * to registerRecordingListener, and each recordingUpdate refreshes the stats fragment and both
 * charts. Dialog id 44 is built by the stats fragment.
 */
package com.welvavex.outdoors.backpacker.tools;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvavex.mobile.android.fragments.ChartsFragment;
import com.welvavex.mobile.android.fragments.ComputerFragment;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.outdoors.backpacker.android.ToolBaseActivity;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;
import com.welvavex.outdoors.gpsapp.tracking.RecordingListener;

public class ComputerActivity extends ToolBaseActivity {

	private ChartsFragment elevationChart;
	private ComputerFragment statsFragment;
	private ChartsFragment speedChart;
	/**
	 * Starts true to match the charts icon set on the left button in onCreate. leftClicked keeps
	 * the flag, the icon and the pane visibility in step.
	 */
	private boolean showingStats = true;
	private View statsView;
	private View chartsView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		leftButton.setImageResource(R.drawable.button_charts);
		rightButton.setVisibility(View.INVISIBLE);
	
		statsView = findViewById(R.id.stats_layout);
		chartsView = findViewById(R.id.charts_layout);
		
		// Fragments are found by tag and kept in fields because the recording listener and the
		// toggle listeners use them later.
		statsFragment = (ComputerFragment) getSupportFragmentManager().findFragmentByTag("toolfragment");
		elevationChart = (ChartsFragment) getSupportFragmentManager().findFragmentByTag("heightfragment");
		// The elevation chart starts with elevation and time on, and the speed chart below starts
		// with elevation off. Both charts are drawn once before any toggle is touched.
		elevationChart.showElevation(true);
		elevationChart.showTime(true);
        elevationChart.updateChart();

        ToggleButton button = (ToggleButton) findViewById(R.id.height_toggle);
        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// A checked toggle turns time off and an unchecked one turns it back on; the chart
				// is redrawn right away.
				elevationChart.showTime(!isChecked);
		        elevationChart.updateChart();
			}
		});
        
        speedChart = (ChartsFragment) getSupportFragmentManager().findFragmentByTag("speedfragment");
        speedChart.showElevation(false);
        speedChart.showTime(true);
        speedChart.updateChart();
        ToggleButton speedButton = (ToggleButton) findViewById(R.id.speed_toggle);
        speedButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				speedChart.showTime(!isChecked);
				speedChart.updateChart();				
			}
		});
	}
	

	@Override
	protected void registerRecordingListener(ActivityRecorder r) {
		r.setRecordingListener(new RecordingListener() {
			
			@Override
			public void recordingUpdate() {
				// Only recordingUpdate does work; position, lap and GPS lost or found events are
				// ignored here.
				statsFragment.updateStats();
				elevationChart.updateStats();
				speedChart.updateStats();
			}
			
			@Override
			public void onNewPosition() {}
			
			@Override
			public void lapUpdate() {}

			@Override
			public void gpsLostUpdate() {}
			
			@Override
			public void gpsFoundUpdate() {}
		});
	}

	@Override
	protected String getViewTitle() {
		// chartsView is null until onCreate has looked it up, so the computer title is the
		// fallback before then. isShown also requires the pane's ancestors to be visible.
		if (chartsView != null && chartsView.isShown()) {
			return getString(R.string.tool_charts);
		} else {
			return getString(R.string.tool_computer);
		}
	}

	@Override
	protected String getViewNameForGoogleAnalytics() {
		return getViewTitle();
	}

	@Override
	protected String getToolName() {
		return getString(R.string.tool_computer);
	}

	@Override
	protected int toolViewLayout() {
		return R.layout.computer_activity;
	}

	@Override
	protected int defaultTrackMode() {
		return LocationManager.TRACK_MODE_LOCATION;
	}
	
	@Override
	public void leftClicked(View sender) {
		showingStats =! showingStats;

		leftButton.setImageResource(showingStats ? R.drawable.button_charts : R.drawable.button_stats);
		// Visibility changes before the title is read, so getViewTitle sees the new pane. For
		// example, going from stats to charts sets showingStats to false, shows the charts pane,
		// and the header then reads the charts title.
		chartsView.setVisibility(showingStats ? View.GONE : View.VISIBLE);
		statsView.setVisibility(showingStats? View.VISIBLE : View.GONE);
		final TextView viewTitle = (TextView) findViewById(R.id.header_view);
		viewTitle.setText(getViewTitle());
	}
	
	@Override
	public Dialog onCreateDialog(int dialog) {
		Dialog theDialog;
		switch (dialog) {
		case 44:
			// The fragment is looked up again by tag rather than through statsFragment. Any other
			// dialog id falls through to the base class.
			ComputerFragment fragment = (ComputerFragment) getSupportFragmentManager().findFragmentByTag("toolfragment");
			theDialog = fragment.showChoices();
			break;
		default:
			theDialog = super.onCreateDialog(dialog);
			break;
		}
		return theDialog;
	}
}
