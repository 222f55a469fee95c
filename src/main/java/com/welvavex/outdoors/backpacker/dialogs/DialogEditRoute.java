/*
 * Lets the user edit a route's name and description: onCreate copies both from the launching
 * intent's extras into two text fields, and leftClicked sends the edited text back under the same
 * keys and closes. It uses the same layout as the track editor.
 */
package com.welvavex.outdoors.backpacker.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.welvavex.mobile.android.dialogs.DialogActivity;
import com.welvavex.mobile.backpackerlib.R;

/**
 * This Activity lets the user edit the name and description of a route.
 * 
 */
public class DialogEditRoute extends DialogActivity {
	
	protected EditText descriptionField;
	protected EditText nameField;
	private String description;
	private String routeName;
	

	@Override
	protected String getViewTitle() {
		return getString(R.string.edit_route);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_track_edit;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without extras, the dialog closes at once with no result and the fields are left unset.
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			finish();
		} else {
			routeName = extras.getString("routeName");
			description = extras.getString("routeDesc");

			nameField = (EditText)findViewById(R.id.TitleEditView);
			descriptionField = (EditText)findViewById(R.id.DescriptionEditView);
			
			nameField.setText(routeName);
			descriptionField.setText(description);
		}
	}
	
	@Override
	public void leftClicked(View sender){
		
		Intent intent = new Intent();
		intent.putExtra("routeName", nameField.getText().toString());
		intent.putExtra("routeDesc", descriptionField.getText().toString());
		// The caller gets result code 2 together with both edited strings.
		setResult(2, intent);
        finish();

	}
}
