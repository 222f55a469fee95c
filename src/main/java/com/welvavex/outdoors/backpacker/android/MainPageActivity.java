/*
 * Runs the home screen. onCreate registers for cloud messages, tags crash reports with the user,
 * builds the views and subscribes to local broadcasts for map-pack sync and new messages. A
 * scrolling tool picker is filled from two resource arrays, icons and activity class names,
 * matched by position, and the last tool used is kept in shared preferences. Broadcasts and
 * onResume refresh the map-pack badge, promo banner, recording-trip line and unread badge. Back
 * presses and activity results handle location tracking, the compass, purchases and the
 * remind_rate preference.
 */
package com.welvavex.outdoors.backpacker.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.welvavex.mobile.android.FindTripsActivity;
import com.welvavex.mobile.android.HelpActivity;
import com.welvavex.mobile.android.OffTheGridMapsActivity;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.ToolsGridAdapter;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.map.DigitalMapBundlesManager;
import com.welvavex.mobile.android.messages.GoogleCloudMessagingReceiver;
import com.welvavex.mobile.android.messages.MessageManager;
import com.welvavex.mobile.android.utilities.AndroidCompassHelper;
import com.welvavex.mobile.android.widgets.BadgableImageButton;
import com.welvavex.mobile.android.widgets.ImageResourceAdapter;
import com.welvavex.mobile.android.widgets.PromoBanner;
import com.welvavex.mobile.android.widgets.WarpFlow;
import com.welvavex.mobile.config.ConfigurationManager;

import io.fabric.sdk.android.Fabric;

/**
 * Main page with access to all tools and services of Backpacker
 */
public class MainPageActivity extends BackpackerBaseActivity{
	protected ToolsGridAdapter toolsGrid;
	/**
	 * Starts at -1, which broadcastReceived treats as having no map-pack badge to update.
	 */
	protected int mapPackIdxInToolGrid = -1;
	protected PromoBanner promoBanner;
	private BadgableImageButton messagesButton;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        System.out.println("MPA onCreate() with intent "+intent);
        
        // Requested before super.onCreate and setContentView, because Android throws if a window
        // feature is requested after content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		
		// Any exception from messaging registration or crash-reporter setup is swallowed so the
		// screen still opens. A failure part way through skips the remaining steps in this block.
		try {
			//Registration with GCM/Message listening and also undo pending tasks from previous uses
			GoogleCloudMessagingReceiver.register();
			Fabric.with(this, new Crashlytics());
            // Crash reports get the user id, name, e-mail and server URL from
            // ConfigurationManager. The id is made into text by string concatenation.
            Crashlytics.getInstance().core.setUserIdentifier("" + ConfigurationManager.userId.get());
            Crashlytics.getInstance().core.setUserName(ConfigurationManager.username.get());
            Crashlytics.getInstance().core.setUserEmail(ConfigurationManager.userEmail.get());
            Crashlytics.getInstance().core.setString("server", ConfigurationManager.serverUrl.get());
		} catch (Exception e1) {}
		
		setupViews();
		getPlacesManager().checkPlacesValidityAsync();
		
		// Sync started and completed broadcasts drive the map-pack badge. The new-messages
		// broadcast refreshes the banner and the unread badge.
		registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_STARTED");
        registerForLocalBroadcast("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_COMPLETED");
        //
        // Observe new messages received
        //
        registerForLocalBroadcast("com.welvavex.mobile.android.BROADCAST_ACTION_NEW_MESSAGES");
	}
	
	/**
	 * Upgrade Client for In App Payment
	 * @param view
	 */
	public void upgradeClicked(View view){
		getBaseApplication().showUpgradeActivity(MainPageActivity.this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (promoBanner != null) {
			// Passes false here, while the new-messages broadcast passes true.
			promoBanner.updateBanner(false);
		}
		
		// Re-reads trip and unread state on every return to this screen, since other activities
		// may have changed recording or read messages.
		updateTripStatus();
		updateMessageStatusIcon();
	}
	
	@Override
	protected void broadcastReceived(Context context, String action,
	        Intent intent) {
	    super.broadcastReceived(context, action, intent);
	    
	    // Badge changes need both an adapter and a known map-pack position. With the default index
	    // of -1, the sync broadcasts change nothing here.
	    if (toolsGrid != null && mapPackIdxInToolGrid >= 0) {
    	    if ("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_STARTED".equals(action)) {
    	    	toolsGrid.setBadgeResourceId(mapPackIdxInToolGrid, R.drawable.sync_spinner);
    	    	toolsGrid.notifyDataSetChanged();
    	    }
    	    
    	    else if ("com.welvavex.mobile.android.map.packs.BROADCAST_ACTION_MAP_BUNDLES_SYNC_COMPLETED".equals(action)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // Defaults to true. openMapPacks sets it to false when map packs are opened with
                // no sync running, so a later completed sync clears the badge (-1) instead of
                // showing the error or done icon.
                boolean allowShowingSyncCompleteStatus = prefs.getBoolean("allow_showing_map_sync_complete_status", true);
                
                if (allowShowingSyncCompleteStatus) {
              	  // After a finished sync, the badge shows the error icon if the bundle manager
              	  // reports loading errors, otherwise the synced-maps icon.
              	  if(DigitalMapBundlesManager.getInstance().hasLoadingErrors()){
                     toolsGrid.setBadgeResourceId(mapPackIdxInToolGrid, R.drawable.sync_error);
                  }
                  else {
                 	 toolsGrid.setBadgeResourceId(mapPackIdxInToolGrid, R.drawable.sync_maps);
                  }
                }
                else {
                    toolsGrid.setBadgeResourceId(mapPackIdxInToolGrid, -1);
                }
    	    }
    	    
    	    // Runs for any action once the guard passes, including actions other than the two sync
    	    // broadcasts.
    	    toolsGrid.notifyDataSetChanged();
	    }
			 
		 // Checked outside the tools-grid guard, so new messages update the banner and badge even
		 // when no map-pack position is known.
		 if ("com.welvavex.mobile.android.BROADCAST_ACTION_NEW_MESSAGES".equals(action)) {
			 if (promoBanner != null) {
				 promoBanner.updateBanner(true);
			 }
			 updateMessageStatusIcon();
		 }
	}
	
	protected void setupViews(){
		// The layout must be set before the findViewById calls below, which look views up in
		// R.layout.main.
		setContentView(R.layout.main);
		setupToolPicker();

        messagesButton = (BadgableImageButton)findViewById(R.id.buttonMessages);
        if (messagesButton != null)
        	messagesButton.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
                	openMessageList(v);
               }
          });
        messagesButton.setBackground(R.drawable.button_messages);
        messagesButton.setBadgeBackground(R.drawable.message_icon_small);

	    ImageView findTripsIcon = (ImageView) findViewById(R.id.findTrips);
	    findTripsIcon.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent tripsIntent = new Intent(MainPageActivity.this,FindTripsActivity.class);
				startActivity(tripsIntent);
			}
		});
	    
		ImageView offTheGridMapsIcon = (ImageView) findViewById(R.id.offTheGridMaps);
		offTheGridMapsIcon.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent offTheGridMapsIntent = new Intent(MainPageActivity.this,OffTheGridMapsActivity.class);
				startActivity(offTheGridMapsIntent);
			}
		});
		
		TextView titleText = (TextView) findViewById(R.id.titleText);
		// toUpperCase without a locale argument upper-cases with the device's default locale.
		titleText.setText(getString(R.string.app_name).toUpperCase());
		
        final Button stopActiveTripButton = (Button) findViewById(R.id.stopActiveTripButton);
        stopActiveTripButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showCloseTripPrompt();
            }
        });
        
        // Registers this activity with the purchase manager. onKeyDown detaches it on the first
        // Back press.
        PurchaseManager.getInstance().register(this);		    
	}
		
	@Override
	protected void postSplashSequence() {
		checkLogin();
		super.postSplashSequence();
	}
	   
	protected void setupToolPicker(){
        // Icons and class names are paired by position across two resource arrays. A missing icon
        // id falls back to 0, the getResourceId default.
        TypedArray ti=getResources().obtainTypedArray(R.array.tool_icons_main);
        int[] ids=new int[ti.length()];
        for(int i=0;i<ti.length();i++){
            ids[i]=ti.getResourceId(i,0);
        }
        final CharSequence[] classNames=getResources().getTextArray(R.array.tool_classes_main);

        final Class[] classes=new Class[classNames.length];
        for(int i=0;i<classNames.length;i++){
            // An unknown class name ends picker setup with a RuntimeException, so every entry in
            // tool_classes_main must name a loadable class.
            try {
                classes[i]=Class.forName(classNames[i].toString());
            }catch (ClassNotFoundException e){
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        WarpFlow g= (WarpFlow) findViewById(R.id.activityPicker);
        g.setAdapter(new ImageResourceAdapter(this,ids,R.drawable.empty));
        
        // Draws unselected items grey and half transparent. Saturation 0 removes the colour, then
        // postConcat applies the 0.5 alpha scale to the result.
        ColorMatrix satMatrix = new ColorMatrix();
        satMatrix.setSaturation(0);
        
        ColorMatrix alphaMatrix = new ColorMatrix();
        alphaMatrix.setScale(1f, 1f, 1f, 0.5f);
        
        satMatrix.postConcat(alphaMatrix);

        ColorMatrixColorFilter cFilter = new ColorMatrixColorFilter(satMatrix);

        g.setUnselectedFilter(cFilter); 

        g.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView parent, View v, int pos, long id) {
                // Clamps the position to the last class, so extra icons open the final tool. For
                // example, with 6 classes, pos 8 starts classes[5]. The raw position, not the
                // clamped one, is saved as the last used tool.
                int classIndex = Math.min(classes.length-1,pos);
                Intent intent = new Intent(MainPageActivity.this,classes[classIndex]);
                startActivity(intent);
                setLastUsedTool(pos);
            }
        });
        // The stored index defaults to 3. It is reset to 0 when it is at or past the adapter
        // count, for example after the icon array shrinks, so setSelection gets a position the
        // adapter has.
        if (getLastUsedTool() >= g.getCount()){
            setLastUsedTool(0);
        }
        g.setSelection(getLastUsedTool());
    }

    protected void updateMessageStatusIcon() {
    	if (messagesButton != null) {
    		// The badge is visible only when at least one message is unread. A count of zero or
    		// below hides it.
    		int msgCount = MessageManager.getInstance().getUnreadMessageCount();
    		if (msgCount > 0) {
    			messagesButton.setBadgeVisible(true);
    		}
    		else {
    			messagesButton.setBadgeVisible(false);
    		}
    	}
	}
    
    protected void updateTripStatus() {
        TextView activeTripName = (TextView) findViewById(R.id.activeTripName);
        Button stopActiveTripButton = (Button) findViewById(R.id.stopActiveTripButton);

        // A non-null recording trip counts as active. The label then shows the localized recording
        // string, a colon and the trip name, and the stop button appears. Otherwise the text is
        // cleared and the button is set to GONE, so it takes no layout space.
        boolean tripActive = getOutdoorsApplication().getRecordingTrip() != null;
        
        activeTripName.setText(tripActive ? getString(R.string.recording) + ": " + getOutdoorsApplication().getRecordingTrip().getName() : "");
        stopActiveTripButton.setVisibility(tripActive ? View.VISIBLE : View.GONE);
    }
    
    private int getLastUsedTool(){
        return PreferenceManager.getDefaultSharedPreferences(this).getInt("lastUsedTool", 3);
    }
    private void setLastUsedTool(int index){
        SharedPreferences.Editor sp= PreferenceManager.getDefaultSharedPreferences(this).edit();
        sp.putInt("lastUsedTool",index);
        // commit writes synchronously on the calling thread, unlike the apply used in
        // openMapPacks.
        sp.commit();
    }
    
    public void openMessageList(View view) {
    	Intent messageListIntent = new Intent(this, MessageListActivity.class);
        startActivity(messageListIntent);
    }
    
    public void openTripList(View view) {
        Intent intent = new Intent(this,MyTripsActivity.class);
        startActivity(intent);
    }
    
    public void openSettings(View view) {
        // The settings class comes from the application, so it follows
        // BackpackerApplication.getSettingsActivityClass.
        Intent intent = new Intent(this,getBackpackerApplication().getSettingsActivityClass());
        startActivity(intent);
    }
    
    public void openHelp(View view) {
        Intent intent = new Intent(this,HelpActivity.class);
        startActivity(intent);
    }
    
    protected void openMapPacks(ToolsGridAdapter toolsGridAdapter) {
    	// The badge is cleared and the sync-complete flag turned off only when no sync is running,
    	// so a running sync keeps its spinner badge. The maps activity starts in both cases.
    	if (!DigitalMapBundlesManager.getDmbSyncInProgress()) {
	    	toolsGridAdapter.setBadgeResourceId(mapPackIdxInToolGrid, -1);
	    	toolsGridAdapter.notifyDataSetChanged();
	    	
	    	SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(this).edit();
	    	prefEdit.putBoolean("allow_showing_map_sync_complete_status", false);
	    	prefEdit.apply();
    	}
    
    	Intent intent = new Intent(this,OffTheGridMapsActivity.class);
        startActivity(intent);
    }
    
    @Override
    protected void closeActiveTrip() {
    	super.closeActiveTrip();
    	updateTripStatus();
    } 
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Acts only on the first Back press, not on key repeats. It lowers location tracking
    	// power, stops the recording service if nothing is recording, stops the compass and
    	// detaches purchases, then falls through to the default Back handling.
    	if ((keyCode == KeyEvent.KEYCODE_BACK)  
                && (event.getRepeatCount() == 0)) {
    		OutdoorsApplication.trySwitchingToTheMostPowerSavingLocationTrackMode();
    		if (!getOutdoorsApplication().isRecording()) {
    			stopTripRecordingService();
    		}
    		
    		AndroidCompassHelper.getInstance().stop();
    		PurchaseManager.getInstance().detach();
    	}
    	
		return super.onKeyDown(keyCode, event);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles request code 70 here. Result 2 sets remind_rate to false and opens the app URL,
		// 4 sets it to true, 3 sets it to false, and any other result leaves it unchanged. Other
		// request codes go to the superclass.
		switch (requestCode) {
		case 70: {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);				
			
			if (resultCode == 2) {
				try {
					// A failed preference write is ignored so that the app URL can still be
					// opened.
					prefs.edit().putBoolean("remind_rate", false).commit();
				} catch (Exception e) {}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(getString(R.string.app_url))));
			} else if (resultCode == 4) {
				try {
					prefs.edit().putBoolean("remind_rate", true).commit();
				} catch (Exception e) {}
			}
			else if (resultCode == 3) {
				try {
					prefs.edit().putBoolean("remind_rate", false).commit();
				} catch (Exception e) {}
			}
			break;
		}
		default: {
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		}
	}
}
