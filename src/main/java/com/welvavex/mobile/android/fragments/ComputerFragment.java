/*
 * Shows seven trip statistic slots. Each slot is a LinearLayout whose first child TextView holds
 * the field label, and whose view id holds the id of the TripField shown. setupViews fills the
 * slots from saved preferences for the current activity, or from that activity's defaults, and
 * attaches click listeners. A click stores the slot in clickedStat and opens showChoices; the
 * chosen field goes through setChoice into updateStat and back into preferences. updateStats posts
 * a runnable that reads each slot's field id back and redraws its value, so those view ids are the
 * only record of what each slot shows.
 */
package com.welvavex.mobile.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.fragment.OutdoorsFragment;
import com.welvavex.mobile.android.gps.AndroidLocationManager;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.util.TextUtil;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.TripField;
import com.welvavex.outdoors.gpsapp.TripFieldManager;
import com.welvavex.outdoors.gpsapp.tracking.ActivityRecorder;

import java.util.Vector;

/**
 * A Fragment that contains the computer
 */
public class ComputerFragment extends OutdoorsFragment
{
	/**
	 * The slot whose click opened the choice dialog. setChoice and the one-argument updateStat
	 * write to it, and showChoices returns null while it is unset.
	 */
	protected LinearLayout clickedStat;
	/**
	 * Rebuilt on every showChoices call. setChoice maps the dialog's index back through it, so
	 * indexes refer to this filtered list, not to TripFieldManager.getFields().
	 */
	private ArrayAdapter<TripField> selectableFields;
	/**
	 * The activity id is appended, e.g. activity 4 is stored under "stats_fields_4", so each
	 * activity type keeps its own slot layout.
	 */
	protected final String fieldsStoragePref = "stats_fields_";
	/**
	 * Tied to the looper of the thread that constructs the fragment; runnables posted by
	 * updateStats run on that thread.
	 */
	final Handler statsUpdateHandler = new Handler();
	final Runnable updateStats = new Runnable(){
		public void run() {
			// The post may run after the fragment is detached, and getStatLayouts needs the
			// activity to find the views.
			if (getActivity() != null) {
				Vector<LinearLayout> stats = getStatLayouts();
				for (int i = 0; i < stats.size(); i++) {
					LinearLayout stat = stats.elementAt(i);
					// The label's view id is the field id that updateStat set; a cleared slot
					// passes id 0 to the lookup.
					TripField field = TripFieldManager.getFieldById(((TextView)stat.getChildAt(0)).getId());
					updateStat(stat, field);
				}
			}
		}
	};
	/**
	 * Override onCreateView for the gui
	 * @param LayoutInflater inflater
	 * @param ViewGroup container
	 * @param bundle savedInstanceState
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.computer_fragment, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// getStatLayouts finds the slots through getActivity().findViewById, so setup waits until
		// the fragment's view is part of the activity.
		setupViews();
	}

	public void onStart()
	{
		super.onStart();
		
		// Need to update metrics once we initialize
		ActivityRecorder activityRecorder = getOutdoorsApplication().getActivityRecorder();
		if (activityRecorder != null) {
			activityRecorder.updateMetrics();
		}
	}

	@Override
	public void onPause(){
		super.onPause();		
		// The compass is stopped here and restarted in onResume, so it only runs while the
		// fragment is resumed; the cast requires the active manager to be an
		// AndroidLocationManager.
		LocationManager locationManger = LocationManager.getActiveLocationManager();
		if(null != locationManger){
			((AndroidLocationManager)locationManger).stopCompass(getActivity());
		}

		ActivityRecorder recorder = getOutdoorsApplication().getActivityRecorder();
		if(null != recorder){
			recorder.setRecordingListener(null);
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		LocationManager locationManger = LocationManager.getActiveLocationManager();
		if(null != locationManger){
			((AndroidLocationManager)locationManger).startCompass(getActivity());
		}
		updateViews();
	}

	public void createdTrip() {
		super.createdTrip();
		// A new trip redraws the stat slots as well as refreshing the views, while start and pause
		// of tracking only refresh the views.
		updateStats();
		updateViews();
	}

	public void startedTracking() {
		super.startedTracking();
		updateViews();
	}

	public void pausedTracking() {
		super.pausedTracking();
		updateViews();
	}

	/**
	 * This method sets up the stat views with their click handlers
	 * and the stored or default fields.
	 */
	protected void setupViews()
	{
		Vector<LinearLayout> stats = getStatLayouts();
		Vector<TripField> fields = getStoredFields();
		// Slots beyond the stored list are cleared, e.g. three stored ids fill slots 0 to 2 and
		// slots 3 to 6 show "----".
		for (int i = 0; i < stats.size(); i++) {
			final LinearLayout stat = stats.elementAt(i);
			stat.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Set the clicked stat so we can change it
					clickedStat = stat;
					// Not null here, because clickedStat was set on the line above.
					showChoices().show();
				}
			});
			if (fields.size() > i) {
				TripField field = fields.elementAt(i);
				updateStat(stat, field);
			} else {
				updateStat(stat, null);
			}

		}
	}

	/**
	 * This method will return the LinearLayouts of the view that
	 * contain the stat views.
	 */
	protected Vector<LinearLayout> getStatLayouts() {
		// This order is the storage order: setChoice writes ids in it and setupViews reads them
		// back by the same index, so reordering these would shuffle saved layouts.
		LinearLayout firstRowStat = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsFirstRow);
		LinearLayout secondRowLeftStat = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsSecondRowLeft);
		LinearLayout secondRowRightStat = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsSecondRowRight);
		LinearLayout thirdRowLeftStat = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsThirdRowLeft);
		LinearLayout thirdRowRightStat = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsThirdRowRight);
		LinearLayout fourthRowLeftStat = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsFourthRowLeft);
		LinearLayout fourthRowRightStat = (LinearLayout)getActivity().findViewById(R.id.TripViewStatsFourthRowRight);
		Vector<LinearLayout> stats = new Vector<LinearLayout>();
		stats.add(firstRowStat);
		stats.add(secondRowLeftStat);
		stats.add(secondRowRightStat);
		stats.add(thirdRowLeftStat);
		stats.add(thirdRowRightStat);
		stats.add(fourthRowLeftStat);
		stats.add(fourthRowRightStat);
		return stats;
	}
	/**
	 * Refresh all displayed stats through the handler.
	 */
	public void updateStats() {
		// Posting defers the redraw to the handler's thread instead of running it in the caller.
		statsUpdateHandler.post(updateStats);
	}

	/**
	 * Update a stat by using the selected field.
	 *
	 * @param TripField selectedField The field to display.
	 */
	protected void updateStat(TripField selectedField) {
		// Depends on clickedStat having been set by a slot click.
		updateStat(clickedStat, selectedField);
	}

	/**
	 * Update a stat by using the provided stat and field.
	 *
	 * @param LinearLayout stat The stat layout to be modified.
	 * @param TripField selectedField The field to display.
	 */
	private void updateStat(LinearLayout stat, TripField selectedField) {
		// A null field blanks the slot and sets the label id to 0, which setChoice then saves for
		// that position.
		if(selectedField == null){
			((TextView)stat.getChildAt(0)).setId(0);
			((TextView)stat.getChildAt(0)).setText("");
			ViewGroup statValue = (ViewGroup)stat.getChildAt(1);
			((TextView)statValue.getChildAt(0)).setText("----");
			((TextView)statValue.getChildAt(1)).setText("");
		}else{
			String fieldName;
			// Names longer than ten characters fall back to the short name, e.g. a 12-character
			// name displays getShortName().
			if (selectedField.getName().length() > 10) {
				fieldName = selectedField.getShortName();
			} else {
				fieldName = selectedField.getName();
			}
			((TextView)stat.getChildAt(0)).setId(selectedField.getId());
			((TextView)stat.getChildAt(0)).setText(fieldName);
			ViewGroup statValue = (ViewGroup)stat.getChildAt(1);
			((TextView)statValue.getChildAt(0)).setText(selectedField.getValue());
			((TextView)statValue.getChildAt(1)).setText(selectedField.getUnitLabel());
			// Field 32 shows multi-line text and needs its own sizing
			if (selectedField.getId() == 32) {
				// The first-row slot gets a single line with newlines turned into spaces; the
				// other slots allow two lines.
				if (stat.getId() == R.id.TripViewStatsFirstRow) {
					((TextView)statValue.getChildAt(0)).setTextSize(18);
					((TextView)statValue.getChildAt(0)).setText(selectedField.getValue().replace('\n', ' '));
				} else {
					((TextView)statValue.getChildAt(0)).setTextSize(16);
					((TextView)statValue.getChildAt(0)).setMaxLines(2);
					((TextView)statValue.getChildAt(0)).setPadding(0, 5, 0, 0);
				}
			} else {
				// Style, line count and padding are reset on every update, because the slot may
				// earlier have shown field 32 with its own sizing.
				if (stat.getId() == R.id.TripViewStatsFirstRow) {
					((TextView)statValue.getChildAt(0)).setTextAppearance(getActivity(), R.style.StatsMainTextStyle);
				} else {
					((TextView)statValue.getChildAt(0)).setTextAppearance(getActivity(), R.style.StatsSecondaryTextStyle);
					((TextView)statValue.getChildAt(0)).setMaxLines(1);
					((TextView)statValue.getChildAt(0)).setPadding(0, 0, 0, 0);
				}
			}
		}
	}

	protected Vector<TripField> getStoredFields() {
		int activityId = getOutdoorsApplication().getCurrentActivity().getId();

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The empty default means nothing is saved for this activity, and the method then falls
		// through to the activity's default fields.
		String fields = p.getString(fieldsStoragePref + activityId, "");
		if(!fields.equals("")){
			Vector<TripField> tripFields = new Vector<TripField>();

			// The stored form is comma-separated ids with a trailing comma. A token that fails to
			// parse is dropped, which moves later fields up, e.g. "3,x,5" puts field 5 in slot 1.
			Vector<String> fieldsVector = TextUtil.split(fields, ",");

			for(String val : fieldsVector){
				try{
					TripField tf = TripFieldManager.getFieldById(Integer.parseInt(val));
					tripFields.add(tf);
				}catch(NumberFormatException nfe){ }
			}
			return tripFields;
		}
		return ActivityManager.getDefaultFields(activityId);
	}

	/**
	 * This method brings up the dialog for choosing a stat
	 */
	public AlertDialog showChoices() {
		if (clickedStat != null) {
			// Both stay -1 when the slot's id matches no listed field, so no item starts checked.
			int selectedFieldId = -1;
			int currentChoice = -1;
			View selectedField = clickedStat.getChildAt(0);
			if (selectedField != null) {
				selectedFieldId = selectedField.getId();
			}
			// Fields flagged real-time are offered only while an ActivityRecorder exists.
			boolean realtime = getOutdoorsApplication().getActivityRecorder() != null;

			// Add the fields to an array adapter
			Vector<TripField> fields = TripFieldManager.getFields();
			selectableFields = new ArrayAdapter<TripField>(getActivity(), android.R.layout.select_dialog_singlechoice);
			for (int i = 0; i < fields.size(); i++) {
				TripField field = fields.elementAt(i);
				if (realtime || !field.isRealTime()) {
					if (field.getId() == selectedFieldId) {
						// The count before the add is the index the field gets in the filtered
						// adapter. With no recorder and fields [R, A, B], where R is real-time, B
						// lands at index 1.
						currentChoice = selectableFields.getCount();
					}
					selectableFields.add(field);
				}
			}

			return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.choose_stat)
			.setSingleChoiceItems(selectableFields, currentChoice, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// whichButton is the adapter index, which setChoice resolves through
					// selectableFields.
					setChoice(whichButton);
					dialog.dismiss();
				}
			}).create();
		} else {
			// Null when no slot has been clicked.
			return null;
		}
	}
	
	/**
	 * Set the field for the clicked stat. This is called from the dialog for
	 * choosing stat fields.
	 * 
	 * @param int choiceIndex The index of the chosen field.
	 */
	protected void setChoice(int choiceIndex) {
		TripField selectedField = selectableFields.getItem(choiceIndex);
		updateStat(selectedField);

		// Create the string of the selected fields to be stored
		Vector<LinearLayout> stats = getStatLayouts();
		// Collects the ids of all seven slots in layout order, e.g. "3,7,0,0,0,0,0," when five
		// slots are empty.
		String selectedFields = "";
		int activityId = getOutdoorsApplication().getCurrentActivity().getId();
		for(int i=0;i<stats.size();i++){
			int fieldId = stats.elementAt(i).getChildAt(0).getId();
			selectedFields += fieldId + ",";
		}

		// Store the selection, keyed by the activity type
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = p.edit();
		editor.putString(fieldsStoragePref + activityId, selectedFields);
		// commit writes the preference before returning.
		editor.commit();
	}
}
