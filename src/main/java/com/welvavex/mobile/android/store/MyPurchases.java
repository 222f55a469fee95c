/*
 * Lists the signed-in user's in-app purchases as inflated rows in a scrolling container. onCreate
 * hides the footer and calls setupPurchases, which loads the purchases for
 * ConfigurationManager.userId from the SQL purchase manager and hands each one to addPurchaseItem.
 * A null purchase stands for the empty case and produces one "no purchases" row. itemIndex is
 * shared between the two methods to alternate row backgrounds.
 */
package com.welvavex.mobile.android.store;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarMultiButtonActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;

import java.util.ArrayList;

public class MyPurchases extends UtilBarMultiButtonActivity
{	
	/**
	 * Row counter used only to choose the light or dark background; setupPurchases resets it to 0.
	 */
	int itemIndex = 0;
	private ViewGroup purchasesList;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		findViewById(R.id.tool_footer).setVisibility(View.GONE);
		
		purchasesList = (ViewGroup)findViewById(R.id.store_front_view);
		
		setupPurchases();
	}
	
	private void setupPurchases()
	{
		// Clearing the rows and resetting the counter lets setupPurchases run again without
		// duplicating rows or shifting the colour pattern.
		purchasesList.removeAllViews();
		
		itemIndex = 0;
		
		ArrayList<InAppPurchase> myPurchases = getOutdoorsApplication().getSqlPurchaseManager().getPurchasesByUserId(ConfigurationManager.userId.get());
		
		// An empty list yields a single placeholder row; the loop that follows then adds nothing.
		if(myPurchases.size() == 0)
		{
			addPurchaseItem(null);
		}
		
		for(InAppPurchase purchase: myPurchases)
		{
			addPurchaseItem(purchase);
		}
	}
	
	private void addPurchaseItem(InAppPurchase purchase)
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout detailEntry = (LinearLayout)inflater.inflate(R.layout.my_purchases_item, null);
		
		ImageView imgView = (ImageView)detailEntry.findViewById(R.id.imageItem);
		TextView textView = (TextView)detailEntry.findViewById(R.id.textItemTitle);
		TextView descView = (TextView)detailEntry.findViewById(R.id.textItemDesc);
		TextView purchasedView = (TextView)detailEntry.findViewById(R.id.textItemPurchased);
		TextView expView = (TextView)detailEntry.findViewById(R.id.textItemExp);
		
		LinearLayout ll = (LinearLayout)detailEntry.findViewById(R.id.storeFrontListItem);
		// Even indexes get light and odd ones dark, so the first row (0) is light, the second
		// dark, and so on.
		if (itemIndex%2 == 0)
		{
			ll.setBackgroundResource(R.drawable.list_item_background_light);
		}
		else
		{
			ll.setBackgroundResource(R.drawable.list_item_background_dark);
		}
		itemIndex ++;
		
		// The placeholder row hides the image and shows only the title text; the description and
		// date fields keep whatever the layout holds.
		if (purchase == null)
		{
			imgView.setVisibility(View.GONE);
			
			textView.setText(R.string.no_purchases);
			
			purchasesList.addView(detailEntry);
			
			return;
		}
		
		int productTypeIcon = getOutdoorsApplication().getPurchaseManager().getProductTypeIcon(purchase.getProductType());
		// -1 means the purchase manager has no icon for this product type, so the generic store
		// icon is used.
		if (productTypeIcon == -1)
			productTypeIcon = R.drawable.icon_store_generic;
		
		imgView.setImageResource(productTypeIcon);
		textView.setText(purchase.getProductName());
		purchasedView.setText(getString(R.string.purchased_on) + ": " + purchase.getPurchaseDate());
		
		int productTypeString = getOutdoorsApplication().getPurchaseManager().getProductTypeString(purchase.getProductType());
		if (productTypeString == -1)
			productTypeString = R.string.product_type_generic;
		
		descView.setText(productTypeString);
		
		// The expiration line is made visible only for purchases that expire.
		if (purchase.expires())
		{
			expView.setVisibility(View.VISIBLE);
			expView.setText(getString(R.string.expires) + ": " + purchase.getExpirationDate());
		}
		
		purchasesList.addView(detailEntry);
	}
	
	
	@Override
	protected String getViewTitle()
	{
		return getString(R.string.my_purchases);
	}


	@Override
	protected int utilViewLayout()
	{
		return R.layout.activity_store_front_list;
	}

}
