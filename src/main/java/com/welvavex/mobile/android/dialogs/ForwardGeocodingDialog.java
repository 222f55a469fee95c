/*
 * Builds its layout in code: a query field, a Find button and a result line, stacked vertically.
 * Find asks the platform Geocoder for at most one match of the typed text, on the thread that
 * handles the click. It then writes that match's first address line with its coordinates, or a
 * not-found message.
 */
package com.welvavex.mobile.android.dialogs;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.android.R;

/** Finds the coordinates of a place name or address typed by the user. */
public class ForwardGeocodingDialog extends Dialog {

	private final EditText query;
	private final TextView result;

	public ForwardGeocodingDialog(Context context) {
		super(context);
		setTitle(R.string.geocoding_title);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		query = new EditText(context);
		query.setHint(R.string.geocoding_hint);
		layout.addView(query);
		Button find = new Button(context);
		find.setText(R.string.geocoding_find);
		find.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				find();
			}
		});
		layout.addView(find);
		result = new TextView(context);
		layout.addView(result);
		setContentView(layout);
	}

	private void find() {
		List<Address> found = null;
		try {
			// An IOException, for example when no network or geocoding service is available,
			// leaves found null, so the dialog reports not found.
			found = new Geocoder(getContext()).getFromLocationName(query.getText().toString(), 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (found == null || found.isEmpty()) {
			result.setText(R.string.geocoding_not_found);
			return;
		}
		Address address = found.get(0);
		// Locale.US keeps a dot as the decimal separator whatever the device language. Six
		// decimals print, for example, 12.5 and -3.25 as "12.500000, -3.250000".
		result.setText(String.format(Locale.US, "%s\n%.6f, %.6f", address.getAddressLine(0),
				address.getLatitude(), address.getLongitude()));
	}
}
