/*
 * Lets the user search one kind of place (state, national park, or anything else, which gets the
 * county hint) and open a map product for a result. The intent gives placeType and parentPlaceId;
 * PlacesManager supplies a cursor that a SimpleCursorAdapter shows in the list. Each keystroke
 * calls the adapter's filter, whose FilterQueryProvider runs a constrained query and records the
 * constraint. Cursors are closed in onPause and requeried in onResume, and the constraint, type
 * and parent id are kept across state saves.
 */
package com.welvavex.mobile.android.store;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarMultiButtonActivity;
import com.welvavex.mobile.android.inapp.MapProductViewActivity;
import com.welvavex.mobile.android.inapp.PlacesManager;

public class SearchDigitalMapBundles extends UtilBarMultiButtonActivity
{
	private EditText filterText;
	private ListView list;
	private SimpleCursorAdapter simpleCursorAdapter;
	/**
	 * Last constraint passed to runQuery; it is saved in onSaveInstanceState and used to requery
	 * in onRestoreInstanceState.
	 */
	protected CharSequence searchConstraint;
	private String placeType;
	private int parentPlaceId;
	/**
	 * volatile because runQuery, which assigns it, is called by the adapter's Filter on a
	 * background thread, while the lifecycle methods read it on the main thread.
	 */
	private volatile Cursor placesCursor;
	private PlacesManager placesManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Read before super.onCreate so that placeType is already set for any override, such as
		// getViewTitle, that runs during it.
		placeType = getIntent().getStringExtra("placeType");
		parentPlaceId = getIntent().getIntExtra("parentPlaceId", 0);
		
        super.onCreate(savedInstanceState);
        
        button1.setVisibility(View.GONE);
        button2.setVisibility(View.GONE);
        findViewById(R.id.tool_footer).setVisibility(View.GONE);
        
        list = (ListView)findViewById(R.id.digitalSearchResultsList);
        filterText = (EditText) findViewById(R.id.digitalSearchEditText);
        filterText.addTextChangedListener(filterTextWatcher);
        
        if (placeType.equalsIgnoreCase("State"))
        	filterText.setHint(R.string.search_by_state);
        else if (placeType.equalsIgnoreCase("NationalPark"))
        	filterText.setHint(R.string.search_by_national_park);
        else
        	filterText.setHint(R.string.search_by_county);
        
        placesManager = getOutdoorsApplication().getPlacesManager();
        placesCursor = placesManager.getPlacesCursor(placeType, parentPlaceId);
        
        // Map the database columns to the components in our list item layout
        String[] from = new String[] { "place_name", "place_name" };
        int[] to = new int[] { R.id.place_name, R.id.place_image };
        
        // Map to the view components within our ListView
        simpleCursorAdapter = new SimpleCursorAdapter(this, R.layout.list_item_place, 
                placesCursor, from, to);
        
        simpleCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
        {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex)
			{
				// The row's cursor position decides the background, so row 0 is light and row 1
				// dark.
				int pos = cursor.getPosition();
				final int placeId = cursor.getInt(cursor.getColumnIndex("place_id"));
				
				// The background and click listener go on the parent row; they are set again each
				// time either of its two views is bound, and the last setting wins.
				LinearLayout rowLayout = (LinearLayout)view.getParent();
				if (pos%2 == 0)
					rowLayout.setBackgroundResource(R.drawable.list_item_background_light);
				else
					rowLayout.setBackgroundResource(R.drawable.list_item_background_dark);
				
				rowLayout.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent productIntent = new Intent(SearchDigitalMapBundles.this, MapProductViewActivity.class);
						productIntent.putExtra("placeId", placeId);
						startActivity(productIntent);
					}
				});
				
				if (view.getId() == R.id.place_image)
				{
					// The icon resource name is built from the place name; for example "St. Louis"
					// becomes "icon_stlouis". getIdentifier returns 0 when no such drawable
					// exists.
					String iconName = "icon_" + cursor.getString(cursor.getColumnIndex("place_name")).toLowerCase().replaceAll("\\s", "").replaceAll("\\.", "").trim();
					
					int resourceId = getResources().getIdentifier(iconName, "drawable", getPackageName());
					((ImageView)view).setImageResource(resourceId);
					
					return true;
				}
				else if (view.getId() == R.id.place_name)
				{
					String placeName = cursor.getString(cursor.getColumnIndex("place_name"))
							+ " Topo Maps";
					
					((TextView)view).setText(placeName);
					
					return true;
				}
				
				// Returning false leaves any other view to the adapter's default binding.
				return false;
			}
        });
        simpleCursorAdapter.setFilterQueryProvider(filterQueryProvider);
        list.setAdapter(simpleCursorAdapter);
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// A new cursor is needed because onPause closed the previous one.
		placesCursor = placesManager.getPlacesCursor(placeType, parentPlaceId);
		simpleCursorAdapter.changeCursor(placesCursor);
		
		// The adapter takes the fresh cursor in place of the one closed in onPause (or restored),
		// and closes it when re-filtering with the current text swaps in the one from runQuery.
		simpleCursorAdapter.getFilter().filter(filterText.getText());
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// The adapter still points at this closed cursor until onResume swaps in a fresh one.
		if (placesCursor != null)
			placesCursor.close();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// Values from the launching intent win; the saved ones are used only when the intent
		// carries no placeType.
		if (!getIntent().getExtras().containsKey("placeType"))
		{
			placeType = savedInstanceState.getString("placeType");
			parentPlaceId = savedInstanceState.getInt("parentPlaceId");
		}
		
		// onRestoreInstanceState runs after onCreate and before onResume, and onResume then
		// replaces this cursor and refilters with the field's restored text.
		searchConstraint = savedInstanceState.getCharSequence("constraint");
		
		if (searchConstraint != null)
		{
			placesCursor = placesManager.getPlacesCursor(placeType, parentPlaceId, searchConstraint);
			simpleCursorAdapter.changeCursor(placesCursor);
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
        // The constraint is the search field's Editable, not a String.
        savedInstanceState.putCharSequence("constraint", searchConstraint);
        savedInstanceState.putString("placeType", placeType);
        savedInstanceState.putInt("parentPlaceId", parentPlaceId);
	}
	
	private FilterQueryProvider filterQueryProvider = new FilterQueryProvider()
	{
		@Override
		public Cursor runQuery(CharSequence constraint)
		{
			// runQuery is the only place that updates searchConstraint, so it always holds the
			// constraint of the latest filter run.
			searchConstraint = constraint;
			placesCursor = placesManager.getPlacesCursor(placeType, parentPlaceId, constraint);
			
			return placesCursor;
		}
	};
	
	private TextWatcher filterTextWatcher = new TextWatcher()
    {
		@Override
        public void afterTextChanged(Editable s) {}

		@Override
        public void beforeTextChanged(CharSequence s, int start,
				int count, int after) {}

		@Override
        public void onTextChanged(CharSequence s, int start, int before,
				int count)
        {
        	// Every change of the search text starts a new filter, which calls runQuery with the
        	// whole current text.
        	simpleCursorAdapter.getFilter().filter(s);
        }
    };
	
	@Override
	protected String getViewTitle()
	{
		if (placeType.equalsIgnoreCase("State"))
			return getString(R.string.search_by_state);
		else if (placeType.equalsIgnoreCase("NationalPark"))
			return getString(R.string.search_by_national_park);
		else
			return "Search";
	}

	@Override
	protected int utilViewLayout()
	{
		return R.layout.store_search_digital_map_bundles;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// The watcher is removed here, the one place that undoes the registration made in
		// onCreate.
		filterText.removeTextChangedListener(filterTextWatcher);
	}
}
