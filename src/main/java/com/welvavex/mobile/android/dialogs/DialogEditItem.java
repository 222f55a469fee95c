package com.welvavex.mobile.android.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.mobile.android.R;

public class DialogEditItem extends DialogActivity {

	
	private Intent oldExtras;
	
	private TextView itemLabelView1;
	private EditText editText1;
	private String itemLabel;
	private String itemValue;
	private int itemInputType;
    
    
	@Override
		protected String getViewTitle() {
			return getString(R.string.edit); 
		}
	
	@Override
		protected int utilViewLayout() {
			return R.layout.dialog_edit_item;
		}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		//make sure the soft keyboard starts out hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		super.onCreate(savedInstanceState);
		
		
		Bundle extras=getIntent().getExtras();
		if (extras!=null) {
			itemLabel = extras.getString("itemLabel");
			itemValue = extras.getString("itemValue");
    		itemInputType = extras.getInt("itemInputType");
		}
		
		itemLabelView1 = (TextView)findViewById(R.id.itemLabelView1);
		editText1 = (EditText)findViewById(R.id.editText1);
		
		//update views with correct state
		itemLabelView1.setText(itemLabel);
		editText1.setText(itemValue);
		if (itemInputType != 0){
		    editText1.setInputType(itemInputType);
		}
	}
	
	
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		
		
		
		if (itemLabel!=null) {
			
			//default to everything the same, 
			//there's no way to know what any optional fields may have been 
			outState.putAll(getIntent().getExtras());
			
			//overwrite any values that we have a fancier edit text for
			outState.putString("itemValue", editText1.getText().toString());
		}
			
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle state) {
		
		//reinflate the user input
		itemLabel = state.getString("itemLabel");
		itemValue = state.getString("itemValue");
		
		super.onRestoreInstanceState(state);
	}
	
	
	@Override
	public void leftClicked(View sender) {
		super.leftClicked(sender);
		Intent i= new Intent();
		
		//build up result to represent the inputs that have changed
		i.putExtras(getIntent());
		i.putExtra("itemValue", editText1.getText().toString());
		setResult(2,i);
		finish();
	}
}
