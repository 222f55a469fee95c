/*
 * Shows the message list by giving UtilBaseActivity a fixed title and the message_list layout,
 * with the window title bar turned off before the base onCreate runs.
 */
package com.welvavex.outdoors.backpacker.android;

import android.os.Bundle;
import android.view.Window;

import com.welvavex.mobile.android.UtilBaseActivity;

/**
 * Activity to show the list of messages
 */
public class MessageListActivity extends UtilBaseActivity{

	@Override
	protected String getViewTitle() {
		return "Messages";
	}

    @Override
    protected int utilViewLayout() {
    	return R.layout.message_list;
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

    }

}
