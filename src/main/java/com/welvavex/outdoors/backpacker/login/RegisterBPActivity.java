package com.welvavex.outdoors.backpacker.login;

import android.os.Bundle;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.welvavex.mobile.android.login.RegisterActivity;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;

/**
 * Customized GUI for register activity
 * 
 */
public class RegisterBPActivity extends RegisterActivity {
	
	
	/** Spinner for selecting state **/
	private Spinner stateSpinner;

	/** state index sent with the registration **/
	private int stateIndex;

	/** Checkbox for subscribing to the newsletter **/
	private CheckBox bpNewsletterCheckbox;

	@Override
	protected int layoutRes() {
		return R.layout.register;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs after super.onCreate so the views from layoutRes can be found.
		setupViews();
	}

	/**
	 * Add the Text Watcher to the TextEdit
	 * 
	 * @param textWatcher
	 *            Text watcher
	 */
	@Override
	protected void setupTextWatcher(TextWatcher textWatcher) {
		super.setupTextWatcher(textWatcher);
	}

	/**
	 * Check the Registration Inputs
	 * 
	 * @return True if successful, false otherwise
	 */
	@Override
	protected boolean checkLoginInput() {
		return super.checkLoginInput();
	}

	/**
	 * Checks the user name
	 * 
	 * @return True if the user name is valid, false otherwise.
	 */
	@Override
	protected boolean checkDisplayName() {
		/*
		 * Check the user name
		 */
		boolean valid = false;
		if (hasUsername) {
			// A name that is given must be 3–64 ASCII letters or digits: "ab" and "a_b" fail,
			// "abc" passes.
			if (username.length() < 3
					|| username.length() > 64 || !username.matches("[A-Za-z0-9]+")) {
				showToast(String.format(getString(R.string.error_display_name_criteria), 3,
						64));
			} else {
				valid = true;
			}
		} else {
			// Backpacker user name is optional 
			valid = true;
		}

		return valid;
	}
	
	protected boolean checkUsername() {
		return true;
	}

	/**
	 * Starts the registering task
	 * 
	 * @param successFailureListener
	 *            Callback action for the REST API
	 */
	@Override
	protected void startRegistration(final RestAPISuccessFailureListener successFailureListener) {
		// The newsletter choice is read at submission time, not when the box is ticked.
		RegisterUserBP registration = new RegisterUserBP(successFailureListener, username, password, emailAddress, bpNewsletterCheckbox.isChecked());
		// The mapped state code is sent as a decimal string.
		registration.setStateOrRegionCode(Integer.toString(stateIndex));
		registration.execute(true);
	}

	
	// Maps the spinner position to the state code, skipping a gap after 54
	private int mapStateSelection(int selection){
		// Codes run from 1. Position 0 gives 1 and position 53 gives 54. Position 54 gives 55 + 8
		// = 63, so codes 55–62 are never sent.
		int newState = selection +1;
		if (newState > 54){
			newState += 8 ;
		}
		return newState;
	}
	
	@Override
	protected void updateValues() {
		super.updateValues();

		// The state is read when values are collected, so later spinner changes before submitting
		// are picked up.
		stateIndex = mapStateSelection(stateSpinner.getSelectedItemPosition());

	}
	@Override
	protected void setupViews() {
		super.setupViews();
		bpNewsletterCheckbox = (CheckBox)findViewById(R.id.bpNewsletterCheckbox);
		
		// Set the spinner options view
		stateSpinner = (Spinner)findViewById(R.id.edit_state);	
	
		CharSequence strArray[] = getResources().getTextArray(R.array.state_names);
		ArrayAdapter<CharSequence> stateAdapter = new ArrayAdapter<CharSequence>(this, R.layout.item_spinner, strArray);
		stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stateSpinner.setAdapter(stateAdapter);
		// Position 2 is preselected, which maps to state code 3.
		stateSpinner.setSelection(2);
	}
	
	

}
