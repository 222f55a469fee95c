/*
 * Lets the user edit a track's name and description: onCreate copies both from the launching
 * intent's extras into two text fields, and leftClicked returns the edited text under the same
 * keys and closes. It uses the same layout as the route editor.
 */
package com.welvavex.outdoors.backpacker.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.welvavex.mobile.android.dialogs.DialogActivity;
import com.welvavex.mobile.backpackerlib.R;

/**
 * This Activity lets the user edit the name and description of a track.
 * 
 */
public class DialogEditTrack extends DialogActivity {
	
	protected EditText descriptionField;
	protected EditText nameField;
	private String description;
	private String trackName;
	

	@Override
	protected String getViewTitle() {
		return getString(R.string.edit_track);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_track_edit;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no extras, the dialog finishes immediately with no result and the fields are left
		// unset.
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
		} else {
			trackName = extras.getString("trackName");
			description = extras.getString("trackDesc");

			nameField = (EditText)findViewById(R.id.TitleEditView);
			descriptionField = (EditText)findViewById(R.id.DescriptionEditView);
			
			nameField.setText(trackName);
			descriptionField.setText(description);
		}
	}
	
	@Override
	public void leftClicked(View sender){
		
		Intent intent = new Intent();
		intent.putExtra("trackName", nameField.getText().toString());
		intent.putExtra("trackDesc", descriptionField.getText().toString());
		// Result code 2 goes back with the intent holding both edited strings.
		setResult(2, intent);
        finish();

	}
}
