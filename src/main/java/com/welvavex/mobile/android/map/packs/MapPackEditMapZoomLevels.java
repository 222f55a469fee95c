/*
 * Lets the user pick a minimum and maximum zoom level for one map type of a map set, showing a
 * sample tile at each chosen level and estimated download sizes. The criteria Bundle arrives in
 * the intent, and onCreate reads the map type at the given index and restores slider values from
 * shared preferences. Slider changes redraw the thumb, request sample tiles through GetTile and
 * start a background estimate thread, but while a bar is held these refreshes are queued until
 * release. The Next button writes the chosen levels into the criteria arrays and saves them to
 * preferences. It then opens this same screen for the next type index or, after the last base map,
 * the summary screen, merging overlay ranges first when the overlay is on; onResume puts back the
 * arrays saved before leaving.
 */
package com.welvavex.mobile.android.map.packs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarMultiButtonActivity;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.widgets.CustomSeekBar;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.outdoors.gpsapp.restapi.GetTile;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;

/**
 * This class allows the user to choose which zoom levels to cache, one map type
 * of the selected map set at a time.
 */
public class MapPackEditMapZoomLevels extends UtilBarMultiButtonActivity
{
	/**
	 * Progress is the zoom level itself, so the bars run from 0 to zoom_max and the lower bound
	 * zoom_min is enforced only by SeekBarChangeListener.
	 */
	private CustomSeekBar seekBarMax, seekBarMin;
	/**
	 * The additional_layer views sit over the base tile views and show the overlay tile fetched
	 * for the same x, y and zoom.
	 */
	private ImageView map_tile_min, map_tile_max, 
		map_tile_additional_layer_min, map_tile_additional_layer_max;
	/**
	 * Labels read like "min-7" and "max-14", set by updateTileLabel.
	 */
	private TextView map_tile_min_title, map_tile_max_title;
	
	/**
	 * Index into map_names and the MAP_TYPE constants; it stays -1 if the type char matches no
	 * case in setupMapTypeAssociatedParams.
	 */
	private int map_type = -1;
	/**
	 * Preference keys for the current map type, chosen in setupMapTypeAssociatedParams and used
	 * for both reading and saving slider values.
	 */
	private String pref_max_zoom_string;
	private String pref_min_zoom_string;
	
	/**
	 * Indices into map_names, in the same order as that array.
	 */
	private static final int MAP_TYPE_OSTREET = 0;
	private static final int MAP_TYPE_OCYCLE = 1;
	private static final int MAP_TYPE_AERIAL = 2;
	private static final int MAP_TYPE_AERIALN = 3;
	private static final int MAP_TYPE_TOPO = 4;
	private static final int MAP_TYPE_PUBLICLAND = 5;
	
	/**
	 * Carries bounding_rect_corners, map_types, min_zoom_levels and max_zoom_levels between
	 * screens; button4Clicked writes into the arrays it reads from here.
	 */
	private Bundle mapSetCriteria;
	/**
	 * One instance serves as the touch listener for both bars and owns tile fetching and size
	 * estimates.
	 */
	private Updater sampleTileUpdater;

	//Vars to hold range bounds.
	private int zoom_min;
	/**
	 * Range allowed for the current map type, set by the switch in setupMapTypeAssociatedParams;
	 * onCreate clamps restored values into it.
	 */
	private int zoom_max;
	/**
	 * True when the last entry of map_types equals overlayChar.
	 */
	private boolean overlayOn = false;
	/**
	 * Map type char of the overlay layer; calculateOverlayZoomLevels appends it once per merged
	 * overlay range.
	 */
	protected char overlayChar = 'b';
	
	/**
	 * Current map type char, sent to GetTile and to the size estimator.
	 */
	private char map_type_char;
	
	
	//These hold the coords of the bounding rectangle, and the map types:
	private GeoPoint[] rectCorners;
	/**
	 * Corners 0 and 2 are used as opposite corners when computing the sample tile midpoint.
	 */
	private char[] mapTypes;
	/**
	 * Midpoint of the bounding rectangle, computed on first use and reused for every zoom level.
	 */
	private GeodeticCoordinate sampleTileCoords;
	
	/**
	 * Copies taken in button4Clicked before the criteria are edited, so onResume can put them
	 * back.
	 */
	private char[] oldMapTypes;
	private int[] oldMaxZoomLevels, oldMinZoomLevels;
	
	/**
	 * Display names indexed by map_type.
	 */
	private final int[] map_names = 
	{R.string.map_type_ostreet, R.string.map_type_ocycle, 
		R.string.map_type_aerial, R.string.map_type_aerialn, R.string.map_type_topo,
		R.string.map_type_publicland};
	
	
	protected String getViewTitle()
	{
		return getString(R.string.map_cache);
	}

	protected int utilViewLayout()
	{
		return R.layout.map_cache_edit_zoom;
	}

	/**
	 * Order matters: setupMapTypeAssociatedParams must run before the preferences are read, since
	 * it sets the keys and the zoom range used below.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// button4 acts as the Next button, handled by button4Clicked.
		button4.setBackgroundResource(R.drawable.button_next);
		button4.setVisibility(View.VISIBLE);
		
		// Created before the bars so it can be attached to them as touch listener.
		sampleTileUpdater = new Updater();
		
		seekBarMax = (CustomSeekBar) findViewById(R.id.seekBarMax);
		seekBarMin = (CustomSeekBar) findViewById(R.id.seekBarMin);
		
		map_tile_min = (ImageView) findViewById(R.id.map_tile_img_min);
		map_tile_max = (ImageView) findViewById(R.id.map_tile_img_max);
		map_tile_additional_layer_min = (ImageView) findViewById(R.id.map_tile_additional_layer_img_min);
		map_tile_additional_layer_max = (ImageView) findViewById(R.id.map_tile_additional_layer_img_max);
		
		map_tile_min_title = (TextView) findViewById(R.id.map_tile_min_title);
		map_tile_max_title = (TextView) findViewById(R.id.map_tile_max_title);

		setupMapTypeAssociatedParams();
		
		//Get the preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// -100 is a sentinel meaning nothing was saved yet for this map type.
		int zoom_min = sp.getInt(pref_min_zoom_string, -100);
		int zoom_max = sp.getInt(pref_max_zoom_string, -100);
		
		// Falls back to the last values saved for any map type, and then to the full range of this
		// type.
		if(zoom_min == -100 || zoom_max == -100)
		{
			zoom_min = sp.getInt(this.getString(R.string.pref_map_cache_default_min_zoom), this.zoom_min);
			zoom_max = sp.getInt(this.getString(R.string.pref_map_cache_default_max_zoom), this.zoom_max);
		}
		
		// Out-of-range values are clamped to the type's bounds; for topo (9 to 16) a saved 18
		// becomes a max of 16 and a saved 3 becomes a min of 9.
		if(zoom_min < this.zoom_min || zoom_min > this.zoom_max)
		{
			zoom_min = this.zoom_min;
		}
		if(zoom_max < this.zoom_min || zoom_max > this.zoom_max)
		{
			zoom_max = this.zoom_max;
		}
		
		TextView map_title_txt = (TextView)findViewById(R.id.map_title_txt);
		map_title_txt.setText(map_names[map_type]);
		
		// Both bars share the same maximum, the top of this type's range.
		seekBarMin.setMax(this.zoom_max);
		seekBarMin.setProgress(zoom_min);
		// The listener is attached after setProgress, so the initial values do not trigger it; the
		// explicit refresh calls below do that work instead.
		seekBarMin.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
		seekBarMin.setOnTouchListener(sampleTileUpdater);
		
		seekBarMax.setMax(this.zoom_max);
		seekBarMax.setProgress(zoom_max);
		seekBarMax.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
		seekBarMax.setOnTouchListener(sampleTileUpdater);
		

		updateSliderThumbs(seekBarMin);
		updateSliderThumbs(seekBarMax);
		
		// No bar is touched yet, so both sample tiles are requested at once and two estimate
		// threads are started.
		sampleTileUpdater.updateAssociatedSampleTileAndEstimates(seekBarMin);
		sampleTileUpdater.updateAssociatedSampleTileAndEstimates(seekBarMax);
		
		updateTileLabel(seekBarMin);
		updateTileLabel(seekBarMax);
		
	}
	
	/**
	 * The old arrays are non-null only after Next was pressed, so returning to this screen
	 * discards the levels and overlay entries written on the way forward.
	 */
	public void onResume()
	{
		super.onResume();
		
		//Restore the criteria as they were before moving on to the next screen
		if (oldMinZoomLevels != null && oldMaxZoomLevels != null)
		{
			mapSetCriteria.putIntArray("min_zoom_levels", oldMinZoomLevels);
			mapSetCriteria.putIntArray("max_zoom_levels", oldMaxZoomLevels);
			mapSetCriteria.putCharArray("map_types", oldMapTypes);
		}
		
	}
	
	/**
	 * Returns the tile x and y containing the rectangle's midpoint at the given zoom, by
	 * converting latitude and longitude to pixel coordinates and then to tile indices.
	 */
	private int[] computeSampleTileXY(int detailLevel)
	{				
		//The sample tile is centered on the midpoint of the bounding rectangle,
		//which is computed once and kept for subsequent calls.
		if(sampleTileCoords == null)
		{
			GeoPoint pointA = rectCorners[0];
			GeoPoint pointB = rectCorners[2];
			
			// E6 values are microdegrees, so dividing by 1E6 gives degrees, for example 45500000
			// becomes 45.5.
			GeodeticCoordinate coordA = new GeodeticCoordinate(pointA.getLatitudeE6()/1E6, pointA.getLongitudeE6()/1E6);
			GeodeticCoordinate coordB = new GeodeticCoordinate(pointB.getLatitudeE6()/1E6, pointB.getLongitudeE6()/1E6);
			
			sampleTileCoords = GeodeticUtil.findMidpoint(coordA, coordB);
		}
		
		Pixel pixel = TileSystem.LatLongToPixelXY(sampleTileCoords.getLatitude(), sampleTileCoords.getLongitude(), detailLevel);
		return TileSystem.PixelXYToTileXY(pixel.x, pixel.y);
	}
	
	private void setupMapTypeAssociatedParams()
	{
		// Requires the intent extras to hold the criteria Bundle and the type index, as put there
		// by button4Clicked.
		mapSetCriteria = getIntent().getExtras().getBundle("extra_mapset_criteria");
		int mapTypeIdx = getIntent().getExtras().getInt("extra_map_type_idx");
		
		Parcelable[] pointsToCopy = mapSetCriteria.getParcelableArray("bounding_rect_corners");
		rectCorners = new GeoPoint[pointsToCopy.length];
		// Each Parcelable is cast one by one because the Bundle returns a Parcelable array, not a
		// GeoPoint array.
		for (int i=0; i < pointsToCopy.length; i++) rectCorners[i] = (GeoPoint) pointsToCopy[i];
		mapTypes = mapSetCriteria.getCharArray("map_types");
		
		map_type_char = mapTypes[mapTypeIdx];
		
		// Each known char sets the map_names index, the allowed zoom range and the preference
		// keys; 'b' is handled as public land with range 2 to 20.
		switch (map_type_char)
		{
		case 'a':
			map_type = MAP_TYPE_AERIAL;
			zoom_min = 1;
			zoom_max = 20;
			pref_min_zoom_string = getString(R.string.pref_map_cache_a_min_zoom);
			pref_max_zoom_string = getString(R.string.pref_map_cache_a_max_zoom);
			break;
		case 'i':
			map_type = MAP_TYPE_AERIALN;
			zoom_min = 9;
			zoom_max = 19;
			pref_min_zoom_string = getString(R.string.pref_map_cache_i_min_zoom);
			pref_max_zoom_string = getString(R.string.pref_map_cache_i_max_zoom);
			break;						
		case 'o':
			map_type = MAP_TYPE_OSTREET;
			zoom_min = 1;
			zoom_max = 20;
			pref_min_zoom_string = getString(R.string.pref_map_cache_o_min_zoom);
			pref_max_zoom_string = getString(R.string.pref_map_cache_o_max_zoom);
			break;
		case 'c':
			map_type = MAP_TYPE_OCYCLE;
			zoom_min = 1;
			zoom_max = 20;
			pref_min_zoom_string = getString(R.string.pref_map_cache_c_min_zoom);
			pref_max_zoom_string = getString(R.string.pref_map_cache_c_max_zoom);
			break;
		case 't':
			map_type = MAP_TYPE_TOPO;
			zoom_min = 9;
			zoom_max = 16;
			pref_min_zoom_string = getString(R.string.pref_map_cache_t_min_zoom);
			pref_max_zoom_string = getString(R.string.pref_map_cache_t_max_zoom);
			break;
		case 'b':
			map_type = MAP_TYPE_PUBLICLAND;
			zoom_min = 2;
			zoom_max = 20;
			pref_min_zoom_string = getString(R.string.pref_map_cache_p_min_zoom);
			pref_max_zoom_string = getString(R.string.pref_map_cache_p_max_zoom);
		default:
			break;
		}
		
		//The overlay is on if the last member of mapTypes is the overlay type
		overlayOn = ( mapTypes[mapTypes.length-1] == this.overlayChar );
		
	}
	
	
	/**
	 * Builds the thumb from a layout showing the current zoom number, renders it into a bitmap and
	 * sets that as the thumb, so this runs again on every progress change.
	 */
	private	void updateSliderThumbs(SeekBar seekBar)
	{
	    RelativeLayout thumbRelativeLayout = (RelativeLayout)
	        LayoutInflater.from(this).inflate(R.layout.slider_thumb, null);
	    thumbRelativeLayout.setLayoutParams(
	            new RelativeLayout.LayoutParams(
	                    RelativeLayout.LayoutParams.WRAP_CONTENT, 
	                    RelativeLayout.LayoutParams.WRAP_CONTENT
	            )
	        );
	    
	    TextView textView = (TextView) thumbRelativeLayout.findViewById(R.id.thumb_txt);
	    // The background tells the max thumb from the min thumb.
	    if (seekBar == seekBarMax) textView.setBackgroundResource(R.drawable.slider_max);
	    else if (seekBar == seekBarMin) textView.setBackgroundResource(R.drawable.slider_min);
	    
		textView.setText(Integer.toString(seekBar.getProgress()));
		    
		//Render the thumb layout into a bitmap to use as the seek bar thumb. WRAP_CONTENT with
		//EXACTLY made an unspecified spec only up to Android 4.2; UNSPECIFIED says so directly.
		thumbRelativeLayout.measure(
				View.MeasureSpec.makeMeasureSpec(
						thumbRelativeLayout.getLayoutParams().width, 
						View.MeasureSpec.UNSPECIFIED
				), 
				View.MeasureSpec.makeMeasureSpec(
						thumbRelativeLayout.getLayoutParams().height, 
						View.MeasureSpec.UNSPECIFIED
				)
		);
		
		// Layout assigns positions to the inflated children; without it draw would render them
		// unplaced.
		thumbRelativeLayout.layout(
				0, 0,
                thumbRelativeLayout.getMeasuredWidth(),
                thumbRelativeLayout.getMeasuredHeight()
        );

		// The bitmap is sized to the measured layout, so a two-digit zoom gives a wider thumb than
		// a one-digit one.
		Bitmap buffer = Bitmap.createBitmap(
                thumbRelativeLayout.getMeasuredWidth(),
                thumbRelativeLayout.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888
        );
		
		Canvas canvas = new Canvas(buffer);
        thumbRelativeLayout.draw(canvas);
        
        seekBar.setThumb(new BitmapDrawable(buffer));
        // Side padding equal to the thumb offset keeps the thumb fully visible at both ends of the
        // track.
        seekBar.setPadding(
                seekBar.getThumbOffset(), 
                0, 
                seekBar.getThumbOffset(), 
                0
        );
	}

	public void button4Clicked(View sender)
	{		
		Intent intent;
		// Index of the map type this screen edits, the same one read in
		// setupMapTypeAssociatedParams.
		int mapTypeIdx = getIntent().getExtras().getInt("extra_map_type_idx");
		char[] mapTypes = mapSetCriteria.getCharArray("map_types");
		
		// Snapshot of map_types taken before calculateOverlayZoomLevels may replace it, for
		// onResume to restore.
		oldMapTypes = new char[mapTypes.length];
		for (int i = 0; i < mapTypes.length; i++)
		{
			oldMapTypes[i] = mapTypes[i];
		}
		
		boolean allMapTypeDetailLevelSet = false;
		
		//This is the last one
		if (mapTypeIdx == mapTypes.length-1)
		{
			allMapTypeDetailLevelSet = true;
		}
		else if (mapTypeIdx < mapTypes.length-1)
		{
			// Overlay types get no screen of their own; with types o, a, b and index 1, the next
			// char is 'b', so the summary follows.
			char nextMapType = mapTypes[mapTypeIdx + 1];
			if (nextMapType == 'b' || 
					nextMapType == 'p' || 
					nextMapType == 'l')
			{
				//If next map type is any of these, we're done with the base maps and on to the overlays
				allMapTypeDetailLevelSet = true;
			}
		}
		
		int[] minZoomLevels = mapSetCriteria.getIntArray("min_zoom_levels");
		int[] maxZoomLevels = mapSetCriteria.getIntArray("max_zoom_levels");
		
		// Snapshots of the zoom arrays taken before this step writes into them.
		oldMinZoomLevels = new int[minZoomLevels.length];
		for (int i = 0; i < minZoomLevels.length; i++)
		{
			oldMinZoomLevels[i] = minZoomLevels[i];
		}
		oldMaxZoomLevels = new int[minZoomLevels.length];
		for (int i = 0; i < maxZoomLevels.length; i++)
		{
			oldMaxZoomLevels[i] = maxZoomLevels[i];
		}
		
		// Stores this type's choice at its index in the arrays taken from the criteria Bundle.
		minZoomLevels[mapTypeIdx] = seekBarMin.getProgress();
		maxZoomLevels[mapTypeIdx] = seekBarMax.getProgress();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Saves both the per-type keys and the default keys, so the next map type's screen starts
		// from these values when it has none of its own.
		prefsEditor.putInt(pref_min_zoom_string, seekBarMin.getProgress());
		prefsEditor.putInt(pref_max_zoom_string, seekBarMax.getProgress());
		
		prefsEditor.putInt(this.getString(R.string.pref_map_cache_default_min_zoom), seekBarMin.getProgress());
		prefsEditor.putInt(this.getString(R.string.pref_map_cache_default_max_zoom), seekBarMax.getProgress());
		
		prefsEditor.commit();
		
		if (allMapTypeDetailLevelSet == false)
		{
			// Create a new Intent to call the next page	        
			intent = new Intent(this, MapPackEditMapZoomLevels.class);	   	        
			// The same criteria Bundle moves on, with the index advanced by one.
			intent.putExtra("extra_mapset_criteria", mapSetCriteria);
			intent.putExtra("extra_map_type_idx", mapTypeIdx + 1);
			startActivity(intent);
		}
		else
		{
			intent = new Intent(this, MapPackEditSummary.class);

			if (overlayOn)
			{
				// Replaces the overlay's single entry with merged ranges before the summary reads
				// the criteria.
				calculateOverlayZoomLevels();
			}

			intent.putExtra("extra_mapset_criteria", mapSetCriteria);
			
			startActivity(intent);
		}
	
	}
	
	/**
	 * Builds the overlay ranges from the base map ranges (all entries but the last, which is the
	 * overlay), merges overlapping ones and stores one overlay entry per merged range. For base
	 * ranges 5-10, 8-14 and 16-18, the merge gives 5-14 and 16-18, so min becomes 5, 8, 16, 5, 16,
	 * max becomes 10, 14, 18, 14, 18 and the types end in two overlay chars.
	 */
	private void calculateOverlayZoomLevels() {

		int[] minZoomLevels = mapSetCriteria.getIntArray("min_zoom_levels");
		int[] maxZoomLevels = mapSetCriteria.getIntArray("max_zoom_levels");
				
		//The overlay starts with the zoom ranges of all the base maps
		ArrayList<Integer> overlayMin = new ArrayList <Integer> ();
		for (int i=0; i < minZoomLevels.length -1; i++) overlayMin.add(minZoomLevels[i]);
		
		ArrayList<Integer> overlayMax = new ArrayList <Integer> ();
		for (int i=0; i < maxZoomLevels.length -1; i++) overlayMax.add(maxZoomLevels[i]);
		
		
		// A merge can widen a range so that it now overlaps one already checked, so the whole pass
		// repeats until a pass makes no merge.
		boolean checkAgain = true;
		while (checkAgain)
		{
			checkAgain = false;
			//Merge overlapping zoom ranges until none overlap
			for(int i=overlayMin.size()-1;i>0;i--)
			 {
			    for(int j=i-1;j>=0;j--)
			     {
			        // Range i starts inside range j, so j's max is raised to cover i and i is
			        // dropped; touching ranges such as 5-10 and 10-14 merge because the tests use
			        // <= and >=.
			        if((overlayMin.get(i) <= overlayMax.get(j)) && (overlayMin.get(i) >= overlayMin.get(j)) )
			         {
			            if(overlayMax.get(i) > overlayMax.get(j))
			                overlayMax.set(j, overlayMax.get(i));
			            overlayMin.remove(i);
			            overlayMax.remove(i);
			            checkAgain = true;
			            // Leaves the inner loop after a removal, since index i no longer names the
			            // same range.
			            break;
			         }
			         else if ((overlayMin.get(j) <= overlayMax.get(i))  && (overlayMin.get(j) >= overlayMin.get(i)) )
			         {
			        	 if(overlayMin.get(j) > overlayMin.get(i))
			        		 overlayMin.set(j, overlayMin.get(i));
			            if(overlayMax.get(j) < overlayMax.get(i))
			            	overlayMax.set(j, overlayMax.get(i));
			            overlayMin.remove(i);
			            overlayMax.remove(i);
			            checkAgain = true;
			            break;
			        }
			     }						
			 }
		
		}
		
		// New length is the base entry count plus the merged overlay count; base entries are
		// copied unchanged and the overlay ranges follow.
		int[] editedMinZoomLevels = new int[(minZoomLevels.length-1) + overlayMin.size()];
		for (int i=0; i < editedMinZoomLevels.length; i++)
		{
			if (i < minZoomLevels.length -1) editedMinZoomLevels[i] = minZoomLevels[i];
			else editedMinZoomLevels[i] = overlayMin.get(i - (minZoomLevels.length-1) );
		}
		
		int[] editedMaxZoomLevels = new int[(maxZoomLevels.length-1) + overlayMax.size()];
		for (int i=0; i < editedMaxZoomLevels.length; i++)
		{
			if (i < maxZoomLevels.length -1) editedMaxZoomLevels[i] = maxZoomLevels[i];
			else editedMaxZoomLevels[i] = overlayMax.get(i - (maxZoomLevels.length-1) );
		}
		
		
		mapSetCriteria.putIntArray("min_zoom_levels", editedMinZoomLevels);
		mapSetCriteria.putIntArray("max_zoom_levels", editedMaxZoomLevels);
		
		char[] mapTypes = mapSetCriteria.getCharArray("map_types");
		// Every added slot gets overlayChar, so map_types stays aligned index by index with the
		// zoom arrays.
		char[] editedMapTypes = new char[(mapTypes.length-1) + overlayMin.size()];
		for (int i=0; i < editedMapTypes.length; i++)
		{
			if (i < mapTypes.length -1) editedMapTypes[i] = mapTypes[i];
			else editedMapTypes[i] = overlayChar;
		}
		mapSetCriteria.putCharArray("map_types", editedMapTypes);

	}
	
	private void updateTileLabel(SeekBar seekBar)
	{
		if (seekBar == seekBarMin)
		{
			// The prefix comes from a string resource, followed by a dash and the zoom number.
			map_tile_min_title.setText(new StringBuilder(getString(R.string.min)).append("-").append(seekBarMin.getProgress()).toString());
		}
		else if (seekBar == seekBarMax)
		{
			map_tile_max_title.setText(new StringBuilder(getString(R.string.max)).append("-").append(seekBarMax.getProgress()).toString());
		}
	}
	
	/**
	 * Keeps the min bar at or below the max bar and both at or above zoom_min, then refreshes the
	 * thumb, sample tile and label of the bar that changed.
	 */
	class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener 
	{
		Context mContext = null;
		
		public SeekBarChangeListener(Context c)
		{
			mContext = c;
		}
		
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
		{
			// Only user drags are checked; the setProgress calls below re-enter this method with
			// fromUser false, which skips the checks but still refreshes the bar they moved.
			if (fromUser == true)
			{
				if (seekBar == seekBarMin)
				{
					if (progress < zoom_min)
					{
						seekBarMin.setProgress(zoom_min);
					}
					else if (progress > seekBarMax.getProgress())
					{
						seekBarMax.setProgress(progress);
					}
				}
				else if (seekBar == seekBarMax)
				{
					// Dragging max below the type's minimum puts both bars at zoom_min, for
					// example to 9 for topo.
					if (progress < zoom_min)
					{
						seekBarMax.setProgress(zoom_min);
						seekBarMin.setProgress(zoom_min);
					}
					else if (progress < seekBarMin.getProgress())
					{
						seekBarMin.setProgress(progress);
					}
				}
			}
			updateSliderThumbs(seekBar);
			
			sampleTileUpdater.updateAssociatedSampleTileAndEstimates(seekBar);
			
			updateTileLabel(seekBar);
		}
		
		public void onStartTrackingTouch(SeekBar seekBar) {}

		public void onStopTrackingTouch(SeekBar seekBar) {}
	}
	
	/**
	 * Updates the min and max sample tile images and the size estimates
	 */
	private class Updater implements View.OnTouchListener
	{
		/**
		 * Set on ACTION_DOWN and cleared on release; while either is set, refreshes are queued
		 * instead of run.
		 */
		private boolean seekBarMinTouched = false;
		private boolean seekBarMaxTouched = false;
		/**
		 * Bars whose tile refresh is waiting for a release; each bar is held at most once.
		 */
		private Vector<View> seekBars = new Vector<View>();
		
		/**
		 * Shows the downloaded tile in the min sample tile views, then requests
		 * the overlay tile if the overlay is on.
		 */		
		private RestAPISuccessFailureListener tileMinListener = new RestAPISuccessFailureListener()
		{
			// A base tile goes to the main view and then triggers a request for the overlay tile
			// at the same x, y and zoom with this same listener; the overlay response lands in the
			// additional layer and requests nothing more, because its type is an overlay type.
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod)
			{
				GetTile getTileMethod = (GetTile) successfulMethod;
				byte[] tileData = getTileMethod.getTileData();
				// The drawable is null when the bytes cannot be decoded, which clears the image
				// view.
				setSampleMinTile(getDrawableFromByteArrayUnscale(tileData), isOverlayType(getTileMethod.getMapType()));
				
				if (overlayOn && !isOverlayType(getTileMethod.getMapType()) )
				{
					GetTile overlayDownloadTileMethod = new GetTile(tileMinListener, getTileMethod.getTileX(), getTileMethod.getTileY(), getTileMethod.getTileZ(), overlayChar);
					overlayDownloadTileMethod.execute(false);
				}
			}
			
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e)
			{
				//Only a failed base map tile shows the error image
				if (!isOverlayType(((GetTile) failedMethod).getMapType())) 
				{
					setSampleMinTile(loadBitmapDrawableUnscaled(R.drawable.maptile_error), false);
				}
				
			}
		};
		
		/**
		 * Shows the downloaded tile in the max sample tile views, then requests
		 * the overlay tile if the overlay is on.
		 */
		private RestAPISuccessFailureListener tileMaxListener = new RestAPISuccessFailureListener()
		{

			// Same flow as tileMinListener, for the max sample tile views.
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod)
			{
				GetTile getTileMethod = (GetTile) successfulMethod;
				byte[] tileData = getTileMethod.getTileData();
				setSampleMaxTile(getDrawableFromByteArrayUnscale(tileData), isOverlayType(getTileMethod.getMapType()));
				
				if (overlayOn && !isOverlayType(getTileMethod.getMapType()))
				{
					GetTile overlayDownloadTileMethod = new GetTile(tileMaxListener, getTileMethod.getTileX(), getTileMethod.getTileY(), getTileMethod.getTileZ(), overlayChar);
					overlayDownloadTileMethod.execute(false);
				}
			}
			
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e)
			{
				//Only a failed base map tile shows the error image
				if (!isOverlayType(((GetTile) failedMethod).getMapType()))
				{
					setSampleMaxTile(loadBitmapDrawableUnscaled(R.drawable.maptile_error), false);
				}
				
			}
		};
		
		
		/**
		 * The same three chars that button4Clicked treats as marking the start of the overlays.
		 */
		private boolean isOverlayType(char mapType)
		{
			if (mapType == 'b' || mapType == 'p' || mapType == 'l') return true;
			else return false;
		}
		
		private void setSampleMinTile(final Drawable drawable, final boolean isOverlay)
		{
			// Goes through runOnUiThread so the view is changed on the UI thread, whichever thread
			// the GetTile callback runs on.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (!isOverlay)
					{
						map_tile_min.setImageDrawable(drawable);
					}
					else
					{
						map_tile_additional_layer_min.setImageDrawable(drawable);
					}
				}
			});
		}
		
		private void setSampleMaxTile(final Drawable drawable, final boolean isOverlay)
		{
			// Same UI thread hand-off as setSampleMinTile, for the max views.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (!isOverlay)
					{
						map_tile_max.setImageDrawable(drawable);
					}
					else
					{
						map_tile_additional_layer_max.setImageDrawable(drawable);
					}

				}
			});
		}
		
		/**
		 * This method should be called from onChange for the seek bars.
		 * While a seek bar is touched, the update is deferred until it is released.
		 */
		private void updateAssociatedSampleTileAndEstimates(SeekBar seekBar)
		{
			// Runs at once only when neither bar is held; otherwise the bar is queued and onTouch
			// performs the refresh and one estimate update on release.
			if(seekBarMinTouched == false && seekBarMaxTouched == false)
			{
				reallyUpdateAssociatedSampleTile(seekBar);
				updateEstimates();
			}
			else
			{
				if (!seekBars.contains(seekBar)) seekBars.add(seekBar);
			}
		}
		/**
		 * Shows the loading image and requests the sample tile for the min or
		 * max tile, depending on the given seek bar.
		 * @param seekBar
		 */
		private void reallyUpdateAssociatedSampleTile(SeekBar seekBar)
		{
			// Load loading image
			if (seekBar == seekBarMin)
			{				
				// The loading image stays until a tile listener replaces it with the tile or the
				// error image.
				map_tile_min.setImageDrawable(loadBitmapDrawableUnscaled(R.drawable.maptile_loading));	
				
				//Clear any overlay until the new overlay tile arrives
				map_tile_additional_layer_min.setImageDrawable(null);
				
				// The request uses the bar's progress as the zoom and the midpoint tile at that
				// zoom.
				int[] tileXY = computeSampleTileXY(seekBar.getProgress());
				GetTile getTile = new GetTile(tileMinListener, tileXY[0], tileXY[1], seekBar.getProgress(), map_type_char);
				getTile.execute(true);
			}
			else if (seekBar == seekBarMax)
			{
				// Same steps as for the min bar, using tileMaxListener and the max views.
				map_tile_max.setImageDrawable(loadBitmapDrawableUnscaled(R.drawable.maptile_loading));	
				
				//Clear any overlay until the new overlay tile arrives
				map_tile_additional_layer_max.setImageDrawable(null);
				
				
				int[] tileXY = computeSampleTileXY(seekBar.getProgress());
				GetTile getTile = new GetTile(tileMaxListener, tileXY[0], tileXY[1], seekBar.getProgress(), map_type_char);
				getTile.execute(true);
			}
			
		}
		
		/**
		 * Updates the estimated tile sizes. Runs on a separate thread.
		 */
		private void updateEstimates()
		{			
			// Estimation runs on a new thread, and only the display update is posted back to the
			// UI thread.
			Thread updateEstimateThread = new Thread()
			{
				public void run()
				{
					// If the application has no map pack manager, nothing is estimated and the
					// labels stay as they were.
					MapPackManager mapPManager = ((OutdoorsApplication)getApplication()).getMapPackManager();
					if (mapPManager != null)
					{
						//Estimates for all the selected map types
						long[] otherTypesCountAndSize = mapPManager.getEstimatedTileCountAndSize(
								rectCorners, 
								mapTypes, 
								mapSetCriteria.getIntArray("min_zoom_levels"),
								mapSetCriteria.getIntArray("max_zoom_levels"));
						
						//Estimates for the current map type with the current slider values
						long[] currentTypeCountAndSize = mapPManager.getEstimatedTileCountAndSize(
								rectCorners, 
								new char[] { map_type_char }, 
								new int[] { seekBarMin.getProgress() }, 
								new int[] { seekBarMax.getProgress() });
						
						// Index 1 of each result is the size shown on screen.
						final long otherTypesSize = otherTypesCountAndSize[1];
						final long currentTypeSize = currentTypeCountAndSize[1];

						// Update the display
						runOnUiThread(new Runnable()
						{
							public void run()
							{			
								TextView currentTypeTileSizeLabel = (TextView) findViewById(R.id.current_type_tile_size_label);
								currentTypeTileSizeLabel.setText(
										new StringBuilder(getString(map_names[map_type]))
											.append(" ")
											.append(getString(R.string.tiles))
											.toString());
								
								// Show both sizes in red if they reach 90% of the free storage
								TextView currentTypeTextView = (TextView)findViewById(R.id.current_type_tile_size_value);
								TextView totalSizeTextView = (TextView)findViewById(R.id.total_tile_size_value);
								// Turns red when the total reaches 90% of free space; with 1,000
								// MB free the threshold is 900 MB, so 950 MB shows red. When
								// external storage is not mounted free space is 0, so any estimate
								// shows red.
								if ( ( currentTypeSize + otherTypesSize ) >= ( getTotalFreeMemory() * 9 / 10 ) )
								{
									currentTypeTextView.setTextColor(Color.RED);
									totalSizeTextView.setTextColor(Color.RED);
								}
								else
								{
									currentTypeTextView.setTextColor(Color.WHITE);
									totalSizeTextView.setTextColor(Color.WHITE);
								}
								// The current type's size is shown alone, and the total adds the
								// estimate from the stored arrays.
								currentTypeTextView.setText(getDisplaySizeForBytes(currentTypeSize));
								totalSizeTextView.setText(getDisplaySizeForBytes(currentTypeSize + otherTypesSize));
							}
						});
					}
				}
			};
			updateEstimateThread.start();
		}
		
		private String getDisplaySizeForBytes(long byteSize)
		{
			// Produces a short human-readable size such as "12 MB" for the current locale.
			return Formatter.formatShortFileSize(MapPackEditMapZoomLevels.this, byteSize);
		}
		
		/**
		 * This returns the total free memory (either internal or external storage)
		 */
		private long getTotalFreeMemory()
		{
	    	// Above API 7 it measures external storage and returns 0 when it is not mounted;
	    	// otherwise it measures the data directory.
	    	File path;
	    	if( Build.VERSION.SDK_INT > 7 )
	    	{
	    		if (!Environment.getExternalStorageState().equals(
		    	        Environment.MEDIA_MOUNTED))
		    	    {
	    				return 0;
		    	    }
	    		
	    		path = Environment.getExternalStorageDirectory();
	    	}
	    	else
	    	{
	    		path = Environment.getDataDirectory();
	    	}
	    	
		    StatFs stat = new StatFs(path.getPath());
		    long blockSize = stat.getBlockSize();
		    long availableBlocks = stat.getAvailableBlocks();
		    // Free bytes are available blocks times block size; 250,000 blocks of 4096 bytes give
		    // 1,024,000,000 bytes.
		    return availableBlocks * blockSize;
		}
		
		
		
		/**
		 * Turning scaling off and setting both densities to the screen density keeps the bitmap at
		 * its pixel size, so the placeholder matches the tile size.
		 */
		private BitmapDrawable loadBitmapDrawableUnscaled(int resourceId)
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
	        opts.inScaled = false;
	        opts.inDensity = getResources().getDisplayMetrics().densityDpi;
	        opts.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
			
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId, opts);
			return new BitmapDrawable(getResources(), bitmap);
		}
		
		/**
		 * Decodes tile bytes with the same unscaled options and returns null when the bytes are
		 * not an image or decoding runs out of memory.
		 */
		private Drawable getDrawableFromByteArrayUnscale(byte[] tileData)
		{
			try
			{
				BitmapFactory.Options opts = new BitmapFactory.Options();
		        opts.inScaled = false;
		        opts.inDensity = getResources().getDisplayMetrics().densityDpi;
		        opts.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
		        Bitmap bitmap = BitmapFactory.decodeByteArray(tileData, 0, tileData.length, opts);
				if (bitmap != null)
				{
					return new BitmapDrawable(getResources(), bitmap);
				}
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
				return null;
			}
			return null;
		}

		/**
		 * Tracks press and release on each bar; on release it runs any queued refreshes for both
		 * bars, since dragging one bar can push the other, and starts a single estimate thread.
		 */
		public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
			if (paramView == seekBarMin)
			{
				if(paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN)
				{
					seekBarMinTouched = true;
				}
				else if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP || paramMotionEvent.getAction() == MotionEvent.ACTION_CANCEL)
				{
					boolean updateEstimates = false;
					
					// The released bar's own queued refresh runs first, then the other bar's.
					if (seekBars.contains(seekBarMin))
					{
						seekBars.remove(seekBarMin);
						reallyUpdateAssociatedSampleTile(seekBarMin);
						updateEstimates = true;
					}
					if (seekBars.contains(seekBarMax))
					{
						seekBars.remove(seekBarMax);
						reallyUpdateAssociatedSampleTile(seekBarMax);
						updateEstimates = true;
					}

					
					if (updateEstimates)
					{
						updateEstimates();
					}
					// The flag is cleared after the flush; reallyUpdateAssociatedSampleTile does
					// not check it, so the order does not block the refresh.
					seekBarMinTouched = false;
				}
			}
			else if (paramView == seekBarMax)
			{
				if(paramMotionEvent.getAction() == MotionEvent.ACTION_DOWN)
				{
					seekBarMaxTouched = true;
				}
				else if (paramMotionEvent.getAction() == MotionEvent.ACTION_UP || paramMotionEvent.getAction() == MotionEvent.ACTION_CANCEL)
				{
					boolean updateEstimates = false;
					
					if (seekBars.contains(seekBarMax))
					{
						seekBars.remove(seekBarMax);
						reallyUpdateAssociatedSampleTile(seekBarMax);
						updateEstimates = true;
					}
					if (seekBars.contains(seekBarMin))
					{
						seekBars.remove(seekBarMin);
						reallyUpdateAssociatedSampleTile(seekBarMin);
						updateEstimates = true;
					}

					if (updateEstimates)
					{
						updateEstimates();
					}
					seekBarMaxTouched = false;
				}
			}
			// Returning false leaves the touch unconsumed, so the SeekBar still moves and reports
			// progress changes.
			return false;
		}
	}
}
