/*
 * Shows a licensing dialog whose three buttons all close it and finish the owning Activity. The
 * buy button opens the app's market listing, the support button starts a plain-text email
 * prefilled with account and device details, and the exit button just closes. A first back press
 * or any search key press ends the Activity the same way, and search requests are refused while
 * the dialog is up.
 */
package com.welvavex.mobile.vending.licensing.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.android.vending.licensing.R;
import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;

public class LVLDialog extends Dialog {

    private Activity activity;

    /** Creates an LVLDialog
     * 
     * @param context - the owning Activity.
     * @param resId - resource id for the title of the Dialog. */
    public LVLDialog(Context context, int resId) {
    	super(context, R.style.DefaultDialogTheme);
        // The context must be an Activity; any other Context fails this cast with a
        // ClassCastException, and the field is needed later to start intents and to finish.
        activity = (Activity)context;
        setContentView(R.layout.lvl_dialog);

        // Setting data
        setTitle(resId);
        
        Button button = (Button)findViewById(R.id.buy_button);
        button.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Each handler dismisses the dialog first, then starts the next screen if any, and
                // finishes the Activity last.
                dismiss();
                
                // Go to the market with this application.
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName() + "&feature=search_result")));
                activity.finish();
            }
            
        });
        
        button = (Button)findViewById(R.id.email_support_button);
        button.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                dismiss();
                
                // Send an email to our support email address.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // EXTRA_EMAIL takes an array of recipients; here it holds only the support address
                // from resources.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.support_email_address)});
                // Each field is prefixed with a newline, so the body opens with a blank line
                // followed by one "Label: value" line per field.
                String body = "\n" + "User Name: " + ConfigurationManager.userEmail.get();
                final Application application = Application.getInstance();
                body += "\n" + "Version: " + application.getVersion();
                body += "\n" + "Manufacturer: " + Application.getPlatformProvider().getManufacturerName();
                body += "\n" + "Model: " + Application.getPlatformProvider().getDeviceName();
                body += "\n" + "Firmware: " + Application.getPlatformProvider().getProperty("firmware");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                activity.startActivity(intent);
                activity.finish();
            }
            
        });
        
        button = (Button)findViewById(R.id.exit_button);
        button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
                dismiss();
				activity.finish();
			}
        	
        });
        
    }    
  

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean result = false;
    	// Only the first back event counts (repeat count 0), so holding back does not repeat this,
    	// while search acts on every event. Returning true consumes the key; other keys return
    	// false without calling the superclass handler.
    	if ((keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()  == 0) || keyCode == KeyEvent.KEYCODE_SEARCH) {
            dismiss();
            activity.finish();
            result = true;
        }
        return result;
    }
    
    
    /**Don't allow search to happen while this dialog is up.*/
    @Override
    public boolean onSearchRequested() {
        return false;
    }

}
