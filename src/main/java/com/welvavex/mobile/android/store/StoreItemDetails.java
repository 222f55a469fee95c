/*
 * Shows the details and purchase options for one store product, chosen by the title text passed in
 * the "eliteItem" extra. The title picks the layout, background, headline and video link. The
 * productId, productSku and eliteFeature extras decide whether the purchase buttons show. The
 * View-taking public methods are click handlers that start a purchase or open the membership
 * details, and then finish this screen. loginClicked hands tryLoginListener to the login manager,
 * and a login leads to a purchase sync that finishes the screen with a result code.
 */
package com.welvavex.mobile.android.store;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.TrackingBaseActivity;
import com.welvavex.mobile.android.login.LoginManager;

public class StoreItemDetails extends TrackingBaseActivity {

	private int productId;
	
	private String productSku;
	private String mTitle;
private boolean eliteFeature;
private LoginManager.LoginListener tryLoginListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate. Every later branch compares it with a string resource, so it
		// must equal one of those texts exactly.
		mTitle  = getIntent().getExtras().getString("eliteItem");
		super.onCreate(savedInstanceState);
		
		// Stays null for the membership layout. Only store_item_details supplies this view.
		TextView owned2 = null;
		if(mTitle.equals(getString(R.string.elite_membership))){
			setContentView(R.layout.store_elite_details);
			// One internal app name swaps in a different membership background.
			if(getString(R.string.app_name_internal).contains("MyTopoMapMakerPro")){
				LinearLayout layout1 = (LinearLayout)findViewById(R.id.ad_elite_main);
				layout1.setBackgroundResource(R.drawable.ad_elite_main_pro);
			}
		}else{
			setContentView(R.layout.store_item_details);
			owned2 = (TextView) findViewById(R.id.owned_txtview_2);
		}
		LinearLayout ll1 = (LinearLayout)findViewById(R.id.store_details);
		TextView textItemTitle1 = (TextView) findViewById(R.id.textItemTitle1);
		String videoUrl = null;
		// Each recognised title sets the background, the headline (if that view exists), the video
		// link and the second owned text. An unmatched title leaves videoUrl null.
		if(mTitle.equals(getString(R.string.elite_weathermaps))){
			ll1.setBackgroundResource(R.drawable.image_weather_main);
			if(textItemTitle1 != null)
			textItemTitle1.setText(R.string.elite_membership_weather1);
			
			videoUrl = getString(R.string.elite_weathermaps_video_url);
			owned2.setText(R.string.elite_membership_weather2);
		}else if(mTitle.equals(getString(R.string.elite_publicland))){
			ll1.setBackgroundResource(R.drawable.image_publiclands_main);
			if(textItemTitle1 != null)
			textItemTitle1.setText(R.string.elite_membership_publicland1);
			videoUrl = getString(R.string.elite_publicland_video_url);	
			
			owned2.setText(R.string.elite_membership_publicland2);
		}else if(mTitle.equals(getString(R.string.elite_offline_maps))){
			ll1.setBackgroundResource(R.drawable.image_offlinemaps_main);

			if(textItemTitle1 != null)
			textItemTitle1.setText(R.string.elite_membership_offline_maps2);
			videoUrl = getString(R.string.elite_offline_maps_video_url);	
			
			owned2.setText(R.string.elite_membership_offline_maps3);
		}else if(mTitle.equals(getString(R.string.elite_pro_tripplanner))){
			ll1.setBackgroundResource(R.drawable.image_tripplan_main);
			if(textItemTitle1 != null)
			textItemTitle1.setText(R.string.elite_membership_desc);
			if(findViewById(R.id.button_year)  != null)
				findViewById(R.id.button_year).setVisibility(View.GONE);
		} 
		
		// Final copy for the click listener. The link is parsed only when the video button is
		// tapped.
		final String vUrl = videoUrl;
		ImageButton imgButton = (ImageButton) findViewById(R.id.videoButton1);
		if(imgButton != null){
			imgButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri u = Uri.parse(vUrl);
					intent.setData(u);
					startActivity(intent);
				}
			});
		}
		
		
    	productId = getIntent().getExtras().getInt("productId");
    	productSku = getIntent().getExtras().getString("productSku");
    	eliteFeature = getIntent().getExtras().getBoolean("eliteFeature");
    	
    	// The yearly and elite buttons are hidden when the user's membership covers a real
    	// elite-feature product, or when the product itself has not expired. Example: productId 1,
    	// eliteFeature true and an elite user makes the first clause true.
    	if( ( productId != -1 && eliteFeature && getOutdoorsApplication().getPurchaseManager().isElite())
    			|| !getOutdoorsApplication().getPurchaseManager().isExpired(productId)){
    		findViewById(R.id.button_year).setVisibility(View.GONE);
    		if(findViewById(R.id.button_elite)  != null)
    			findViewById(R.id.button_elite).setVisibility(View.GONE);
    	}
    	// Used only by loginClicked. A failed login or a failed sync finishes with
    	// RESULT_CANCELED, and a successful sync finishes with RESULT_OK.
    	tryLoginListener = new LoginManager.LoginListener() {
    		@Override
    		public void onLoginFailed(String errorMsg) {
    			setResult(Activity.RESULT_CANCELED);
    			finish();
    		}

    		@Override
    		public void onLogin() {

    			getOutdoorsApplication().getPurchaseManager().syncPurchases(new SuccessFailListener() {

    				@Override
    				public void failure(Object failureItem, String details) {
    					setResult(Activity.RESULT_CANCELED);
    	        		finish();
    				}

    				@Override
    				public void success(Object successfulItem) {
    					setResult(Activity.RESULT_OK);
    	        		finish();
    				}
    			});    			
    		} 
    	};
        Button buttonMonth = (Button) findViewById(R.id.button_month);
        Button buttonMonthDown = (Button) findViewById(R.id.button_month_down);
        Button buttonYear = (Button) findViewById(R.id.button_year);
        Button buttonYearDown = (Button) findViewById(R.id.button_year_down);
        final TextView owned = (TextView) findViewById(R.id.owned_txtview);

        // A fresh read, separate from the one used in the visibility check above.
        boolean isElite = getOutdoorsApplication().getPurchaseManager().isElite(); 

		// Month buttons are shown only to non-elite users. updateButton also makes a missing or
		// hidden button visible again for them.
		updateButton(buttonMonth, isElite);
		updateButton(buttonMonthDown, isElite);		

		// A yearly button hidden above for an owned item stays hidden.
		if(!mTitle.equals(getString(R.string.elite_pro_tripplanner)) && buttonYear.getVisibility() == View.VISIBLE){
			updateButton(buttonYear, isElite);
		}

		// The discounted yearly button is not guarded, so a non-elite user always sees it if the
		// layout has it.
		updateButton(buttonYearDown, isElite);		

		updateText(owned,isElite);
		updateText(owned2,isElite);
		
		LinearLayout loginButtonLayout = (LinearLayout)findViewById(R.id.layout_login_button);
		if(loginButtonLayout != null){
			loginButtonLayout.setVisibility(getOutdoorsApplication().getLoginManager().isUserLoggedIn() ? View.GONE : View.VISIBLE);		
		}
	}

	/**
	 * Null-safe because owned2 is null for the membership layout. Owned texts show only to elite
	 * users.
	 */
	private void updateText(TextView owned, boolean isElite) {
		if(owned != null){
			owned.setVisibility(isElite ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The inverse of updateText: a purchase button is hidden for elite users, and a null button is
	 * ignored.
	 */
	private void updateButton(
			Button buttonPurchase,
			boolean isElite) {
		if(buttonPurchase != null){
			buttonPurchase.setVisibility(isElite ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Layout click handler. A product id of -1 means there is nothing to buy. On a
	 * WelvavexException the screen stays open and shows the message.
	 */
	public void purchaseItem(View button) {
		if(productId != -1){
			try {
				getOutdoorsApplication().getPurchaseManager().makePurchase(productId, productSku, true);
				finish();
			} catch (WelvavexException te) {
				showToast(te.getMessage());
			}
		}
	}

	/**
	 * Reopens this activity with membership extras under the same keys StoreFrontList sends, then
	 * finishes so the item screen closes.
	 */
	public void showEliteDetails(View button) {
		Intent i = new Intent(StoreItemDetails.this, StoreItemDetails.class);
		i.putExtra("eliteItem", getString(R.string.elite_membership));
		i.putExtra("productId", 996);
		i.putExtra("productSku", "elitemonthly");
		startActivity(i);
		finish();
	}

	/**
	 * Buys fixed product 995 with sku "eliteyearly2" whatever this screen's own productId is. The
	 * screen finishes only if makePurchase returns without throwing.
	 */
	public void purchaseElite(View button) {
		try {
			getOutdoorsApplication().getPurchaseManager().makePurchase(995, "eliteyearly2", true);
			finish();
		} catch (WelvavexException te) {
			showToast(te.getMessage());
		}
	}
	
	/**
	 * Same flow as purchaseElite for product 996 with sku "elitemonthly".
	 */
	public void purchaseEliteMonthly(View button) {
		try {
			getOutdoorsApplication().getPurchaseManager().makePurchase(996, "elitemonthly", true);
			finish();
		} catch (WelvavexException te) {
			showToast(te.getMessage());
		}
	}
	public void loginClicked(View v) {
		// Passes this class's name to the login manager. The outcome arrives through
		// tryLoginListener.
		getBaseApplication().getLoginManager().login(this, tryLoginListener, false, getClass().getName());
	}
}
