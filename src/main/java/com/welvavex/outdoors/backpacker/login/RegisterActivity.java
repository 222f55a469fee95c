/*
 * Adds a newsletter check box and a state or region spinner to the shared registration screen,
 * replaces name validation with a display-name rule, and sends the request through RegisterUserBP.
 * updateValues turns the spinner position into a numeric code kept in stateIndex, which
 * startRegistration sends as text. The code sent is therefore the one from the latest updateValues
 * call, and stateIndex is 0 before any.
 */
package com.welvavex.outdoors.backpacker.login;

import android.os.Bundle;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.actionbarsherlock.R;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;

public class RegisterActivity extends
		com.welvavex.mobile.android.login.RegisterActivity {

	private CheckBox bpNewsletterCheckbox;
	private Spinner stateSpinner;
	private int stateIndex;

	@Override
	protected int layoutRes() {
		return R.layout.register;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupViews();
	}

	@Override
	protected void setupTextWatcher(TextWatcher textWatcher) {
		super.setupTextWatcher(textWatcher);
	}

	@Override
	protected boolean checkLoginInput() {
		return super.checkLoginInput();
	}

	@Override
	protected boolean checkDisplayName() {
		boolean result = true;
		// The name must be 3 to 64 ASCII letters or digits: "ab" and "trail_1" fail, "Trail1"
		// passes; when hasUsername is false the check always passes.
		if (hasUsername && (username.length() < 3 || username.length() > 64 || !username.matches("[A-Za-z0-9]+"))) {
			showToast(String.format(getString(R.string.error_display_name_criteria), 
									Integer.valueOf(3),
									Integer.valueOf(64)));
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	@Override
	protected boolean checkUsername() {
		// Always passes, so only checkDisplayName limits the name.
		return true;
	}

	@Override
	protected void startRegistration(RestAPISuccessFailureListener apiListener) {
		RegisterUserBP registration = new RegisterUserBP(apiListener,
				username,
				password,
				bpNewsletterCheckbox.isChecked());
		registration.setEmail(emailAddress);
		registration.setStateOrRegionCode(Integer.toString(stateIndex));
		registration.execute(true);
	}
	
	private int mapStateSelection(int selection)
	{
		// Convert the spinner position into the location id sent to the server;
		// ids above 54 are shifted past a gap of 8.
		int state = selection;
		// Worked values: position 0 gives 1, position 53 gives 54, and position 54 gives 55, then
		// 63.
		state++;
		
		if(state > 54) 
		{
			state = state + 8;  
		}
		return state;
	}
	
	
	@Override
	protected void updateValues() {
		super.updateValues();
		stateIndex = mapStateSelection(stateSpinner.getSelectedItemPosition());
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		bpNewsletterCheckbox = (CheckBox) findViewById(R.id.bpNewsletterCheckbox);
		
		stateSpinner = (Spinner)findViewById(R.id.edit_state);
		
		// Create an ArrayAdapter using the string array and a default spinner layout
		CharSequence[] stateNames = getResources().getTextArray(R.array.state_names);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
		        R.layout.item_spinner, stateNames);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		stateSpinner.setAdapter(adapter);
		
		// The spinner starts on the third entry of state_names.
		stateSpinner.setSelection(2);
		
	}
	
}
