/*
 * Builds the store screen as a vertical list of product rows and keeps it current while the screen
 * is visible. Each resume hides the util bar buttons and footer, then fills storeFrontView through
 * setupStore. It also registers a receiver that rebuilds the whole list when a purchase-completed
 * broadcast arrives, and onPause unregisters it. setupStore adds rows in a fixed order through
 * setupEliteItem. Each row picks its description from the purchase state, gets an alternating
 * background from rowCount, and on click opens a details activity with extras or an upgrade link.
 */
package com.welvavex.mobile.android.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.FindTripsActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarMultiButtonActivity;
import com.welvavex.mobile.android.inapp.PurchaseManager;

public class StoreFrontList extends UtilBarMultiButtonActivity {
	private ViewGroup storeFrontView;
	private BroadcastReceiver purchaseReceiver;
	/**
	 * Refreshed at the start of each setupStore so every row built in that pass sees the same
	 * membership state.
	 */
	private boolean isElite;
    /**
     * Counts the rows added since the last rebuild and drives the alternating row backgrounds.
     */
    int rowCount = 0;
    /** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


	}

	@Override
	public void onResume() {
		super.onResume();
		// The store screen uses neither util bar button nor the tool footer.
		button1.setVisibility(View.GONE);
		button2.setVisibility(View.GONE);
		findViewById(R.id.tool_footer).setVisibility(View.GONE);

		storeFrontView = (ViewGroup) findViewById(R.id.store_front_view);
    	setupStore();
		// A new receiver is registered on every resume and released in onPause, so one is
		// registered only while the screen is visible. A completed purchase rebuilds the rows so
		// the owned marks and expiry text update.
		purchaseReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				setupStore();
			}};
		registerReceiver(purchaseReceiver, new IntentFilter(PurchaseManager.PURCHASE_COMPLETED));

	}
	@Override
	public void onPause() {
		super.onPause();
		if(purchaseReceiver != null){
			unregisterReceiver(purchaseReceiver);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Clears every row and resets rowCount before re-adding them, so a rebuild neither duplicates
	 * rows nor shifts the background pattern. The rows appear in the order of the calls below.
	 */
	private void setupStore() {
		isElite = getOutdoorsApplication().getPurchaseManager().isElite();
		storeFrontView.removeAllViews();
	    	rowCount = 0;
	    	// Uses its own layout and productId -1 with an empty sku, so it never shows expiry
	    	// text and is never treated as a purchasable product.
	    	setupEliteItem(R.drawable.icon_store_mypurchases, R.string.elite_my_purchases, R.string.elite_my_purchases_desc, MyPurchases.class, -1, "", false, R.layout.store_front_mypurchases_item);
	    	setupEliteItem(R.drawable.icon_store_elite, R.string.elite_membership, R.string.elite_membership_desc, StoreItemDetails.class, 996, "elitemonthly", false, R.layout.store_front_item);
			setupEliteItem(R.drawable.icon_store_bundles, R.string.elite_digitalmap, R.string.elite_digitalmap_desc, StoreDigitalMapBundles.class, 998, "offlinemapsyearly", true , R.layout.store_front_item);
			setupEliteItem(R.drawable.icon_store_overlay, R.string.elite_publicland, R.string.elite_publicland_desc, StoreItemDetails.class, 1, "publiclandusyearly", true , R.layout.store_front_item);
			setupEliteItem(R.drawable.icon_store_weather, R.string.elite_weathermaps, R.string.elite_weathermaps_desc, StoreItemDetails.class, 999, "advweatheryearly", true, R.layout.store_front_item);
		// The offline maps row is added only when the application name contains "LE". The upgrade
		// row is added only for non-elite users and has no details class, so its click opens the
		// upgrade URL instead.
		if(Application.getInstance().getName().contains("LE"))
		{
			setupEliteItem(R.drawable.icon_store_offline_maps, R.string.elite_offline_maps, R.string.elite_offline_maps_desc, StoreItemDetails.class, 998, "offlinemapsyearly", true, R.layout.store_front_item);
			if(!isElite){
				setupEliteItem(R.drawable.icon_store_upgrade, R.string.elite_pro, R.string.elite_pro_desc, null);
			}
		}
		setupEliteItem(R.drawable.icon_store_protrips, R.string.elite_pro_trips, R.string.elite_pro_trips_desc, FindTripsActivity.class);
	}

	/**
	 * No product (-1, empty sku), not an elite feature and the standard layout, so the row always
	 * shows its plain description unless the user is elite and the product id is 996.
	 */
	private void setupEliteItem(int drawableId, final int eliteTitleId, int eliteDescId, final Class detailsClass) {
		setupEliteItem(drawableId, eliteTitleId, eliteDescId, detailsClass, -1, "", false, R.layout.store_front_item);
	}

	/**
	 * The first matching branch sets the description. Product 996 with elite shows the membership
	 * expiry. An elite feature with elite shows the free text. Any other real product id that has
	 * not expired shows its own expiry. Otherwise the plain description is shown.
	 */
	private void setupEliteItem(int drawableId, final int eliteTitleId, int eliteDescId, final Class detailsClass, final int productId, final String productSku, final boolean eliteFeature, int layout) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout detailEntry = (LinearLayout) inflater.inflate(layout, null);
		ImageView imgView = (ImageView) detailEntry.findViewById(R.id.imageItem);
		imgView.setImageResource(drawableId);
		TextView textView = (TextView) detailEntry.findViewById(R.id.textItemTitle);
		textView.setText(eliteTitleId);

		TextView descView = (TextView) detailEntry.findViewById(R.id.textItemDesc);
		ImageView purchasedImg =  (ImageView) detailEntry.findViewById(R.id.imageView1);
		if(productId == 996 && isElite){
			purchasedImg.setVisibility(View.VISIBLE);
			descView.setText(getString(R.string.membership_expires) + ": " + getOutdoorsApplication().getPurchaseManager().getEliteExpiration());
			if(getOutdoorsApplication().getPurchaseManager().isEliteNearExpired()){
				descView.setTextColor(Color.RED);	
			}
		}else if(eliteFeature && isElite){
			purchasedImg.setVisibility(View.VISIBLE);
			descView.setText(R.string.elite_free);
		}else if(productId != -1 && !getOutdoorsApplication().getPurchaseManager().isExpired(productId)){
			purchasedImg.setVisibility(View.VISIBLE);	
			descView.setText(getString(R.string.expires) + ": " + getOutdoorsApplication().getPurchaseManager().getExpiration(productId));
			
			if(getOutdoorsApplication().getPurchaseManager().isNearExpired(productId)){
				descView.setTextColor(Color.RED);	
			}
		}else{	
			descView.setText(eliteDescId);
		}

		
		// Row 0 keeps the layout's own background. After that, odd counts get dark and even counts
		// get light, so rows 1, 2, 3 get dark, light, dark.
		if(rowCount != 0){
			LinearLayout ll = (LinearLayout)detailEntry.findViewById(R.id.storeFrontListItem);
			if(rowCount % 2 == 0){ ll.setBackgroundResource(R.drawable.list_item_background_light);}
			else  ll.setBackgroundResource(R.drawable.list_item_background_dark);
		}
		rowCount++; 
		detailEntry.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The extra keys match what StoreItemDetails reads. "eliteItem" carries the
				// resolved title text, which the details screen compares with string resources to
				// pick its layout.
				if(detailsClass != null){
					Intent i = new Intent(StoreFrontList.this, detailsClass);
					i.putExtra("eliteItem", getString(eliteTitleId));
					i.putExtra("productId", productId);
					i.putExtra("productSku", productSku);
					i.putExtra("eliteFeature", eliteFeature);
					startActivity(i);
				}else{
					// A row with no details class and any other title does nothing when clicked.
					if(eliteTitleId == R.string.elite_pro){
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.upgrade_url))));
					}
				}
			}
		});
		storeFrontView.addView(detailEntry);
	}


	@Override
	protected String getViewTitle() {
		return getString(R.string.store_front);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.activity_store_front_list;
	}

}
