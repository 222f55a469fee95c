package com.welvavex.mobile.android.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welvavex.mobile.android.R;

/**
 * Asks for the order of the trip lists: by name or by date, ascending or descending. OK stores the
 * choice as trip_sort_field (0 name, 1 timestamp) and trip_sort_asc, then tells the listener.
 */
public class DialogTripSort {

	private final Context context;
	private final DialogInterface.OnClickListener listener;

	public DialogTripSort(Context context, DialogInterface.OnClickListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void show() {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Choices in pairs per field, ascending first: name A-Z, name Z-A, date oldest, date newest.
		final int[] choice = { sp.getInt("trip_sort_field", 1) * 2 + (sp.getBoolean("trip_sort_asc", false) ? 0 : 1) };
		new AlertDialog.Builder(context).setTitle(R.string.trip_sort_title)
				.setSingleChoiceItems(R.array.trip_sort_choices, choice[0], new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						choice[0] = which;
					}
				}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sp.edit().putInt("trip_sort_field", choice[0] / 2).putBoolean("trip_sort_asc", choice[0] % 2 == 0).commit();
						listener.onClick(dialog, which);
					}
				}).setNegativeButton(R.string.cancel, listener).show();
	}
}
