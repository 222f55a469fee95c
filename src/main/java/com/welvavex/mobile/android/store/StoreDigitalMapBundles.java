/*
 * Shows the digital map store's entry screen with two search rows, by state and by national park.
 * Each row comes from setupSearchItem, which inflates a list item, alternates its background using
 * itemIndex and opens SearchDigitalMapBundles with the row's placeType when tapped. onCreate also
 * asks the PlacesManager to check place validity each time the screen is created.
 */
package com.welvavex.mobile.android.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarMultiButtonActivity;
import com.welvavex.mobile.android.inapp.PlacesManager;

public class StoreDigitalMapBundles extends UtilBarMultiButtonActivity
{
	private ViewGroup storeDigitalMapsView;
	/**
	 * Starts at 1 and is incremented before use, so the first row gets 2 (light) and the second
	 * gets 3 (dark).
	 */
	private int itemIndex = 1;

	@Override
	protected int utilViewLayout()
	{
		return R.layout.store_digital_map_bundles;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		button1.setVisibility(View.GONE);
        button2.setVisibility(View.GONE);
        findViewById(R.id.tool_footer).setVisibility(View.GONE);
        
        storeDigitalMapsView = (ViewGroup)findViewById(R.id.store_digital_maps_view);
        
        // The order of these calls fixes both the row order and which row gets which background.
        setupSearchItem(R.drawable.icon_digitalmaps_state, R.string.search_by_state, "State", SearchDigitalMapBundles.class);
        setupSearchItem(R.drawable.icon_digitalmaps_park, R.string.search_by_national_park, "NationalPark", SearchDigitalMapBundles.class);
        
        PlacesManager placesManager = getOutdoorsApplication().getPlacesManager();
        placesManager.checkPlacesValidity();
	}
	
	private void setupSearchItem(int drawableId, int searchById, final String placeType, final Class<?> detailsClass)
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout detailEntry = (LinearLayout)inflater.inflate(R.layout.digital_map_search_item, null);
		
		ImageView imgView = (ImageView)detailEntry.findViewById(R.id.imageItem);
		imgView.setImageResource(drawableId);
		
		TextView textView = (TextView)detailEntry.findViewById(R.id.textItemTitle);
		
		textView.setText(searchById);
		
		itemIndex++;
		LinearLayout ll = (LinearLayout)detailEntry.findViewById(R.id.digitalMapSearchItem);
		if (itemIndex%2 == 0)
		{
			ll.setBackgroundResource(R.drawable.list_item_background_light);
		}
		else
		{
			ll.setBackgroundResource(R.drawable.list_item_background_dark);
		}
		

		detailEntry.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View view)
			{
				// A null detailsClass gives a row that does nothing when tapped.
				if(detailsClass != null)
				{
					Intent i = new Intent(StoreDigitalMapBundles.this, detailsClass);
					// Only placeType is passed, so SearchDigitalMapBundles reads its default
					// parentPlaceId of 0.
					i.putExtra("placeType", placeType);
					startActivity(i);
				}
			}
		});
		
		storeDigitalMapsView.addView(detailEntry);
	}
	

	@Override
	protected String getViewTitle()
	{
		return getString(R.string.elite_digitalmap);
	}

}
