/*
 * Shows a summary of a chosen map-pack area and lets the user save or download it. getExtras
 * unpacks the launching intent's criteria bundle into parallel arrays (type codes, min and max
 * zoom per type) plus the bounding corners, and updateValues relies on those arrays to set the
 * show flags and zoom ranges and to ask mpManager for tile count and byte size. setupViews and
 * getSummaryText render those values. Both toolbar buttons check a size cap, then pass the same
 * criteria to mpManager on a background thread and return to MapPackList.
 */
package com.welvavex.mobile.android.map.packs;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.android.R;

import org.osmdroid.util.GeoPoint;

public class MapPackEditSummary extends MapPackCommon {

	private Bundle mapSetCriteria;
	private char[] mapTypes;
	private int[] minZoomLevels, maxZoomLevels;
	private GeoPoint[] boundingRect;	

	@Override
	protected int utilViewLayout() {
		return R.layout.map_cache_download_summary;
	}

	@Override
	protected void getExtras(Bundle b) {
		// The Bundle parameter is ignored; every value comes from the nested
		// "extra_mapset_criteria" bundle on the launching intent.
		mapSetCriteria = getIntent().getExtras().getBundle("extra_mapset_criteria");
		mapSetName = mapSetCriteria.getString("map_set_name");
		mapTypes = mapSetCriteria.getCharArray("map_types");
		minZoomLevels = mapSetCriteria.getIntArray("min_zoom_levels");
		maxZoomLevels = mapSetCriteria.getIntArray("max_zoom_levels");
		Parcelable[] cornerPoints = mapSetCriteria.getParcelableArray("bounding_rect_corners");
		// The bundle yields a Parcelable[], which cannot be cast to GeoPoint[] as a whole, so each
		// corner is cast one by one into a new array.
		boundingRect = new GeoPoint[cornerPoints.length];
		for (int i = 0; i < cornerPoints.length; i++) {
			boundingRect[i] = (GeoPoint) cornerPoints[i];
		}
	}

	@Override
	protected void updateValues() {
		// Index i of both zoom arrays belongs to mapTypes[i]; for example, types {'a','s'} with
		// mins {3,5} and maxes {12,15} give aerial 3–12 and streets 5–15. A repeated code keeps
		// its last range, and unknown codes are skipped.
		for (int i = 0; i < mapTypes.length; i++) {
			switch (mapTypes[i]) {
			case 'a':
				showAerial = true;
				aerialZoomMin = minZoomLevels[i];
				aerialZoomMax = maxZoomLevels[i];
				break;
			case 'h':
				showHybrid = true;
				hybridZoomMin = minZoomLevels[i];
				hybridZoomMax = maxZoomLevels[i];
				break;
			case 's':
				showStreets = true;
				streetsZoomMin = minZoomLevels[i];
				streetsZoomMax = maxZoomLevels[i];
				break;
			case 'r':
				showTerrain = true;
				terrainZoomMin = minZoomLevels[i];
				terrainZoomMax = maxZoomLevels[i];
				break;
			case 'o':
				showOstreet = true;
				ostreetZoomMin = minZoomLevels[i];
				ostreetZoomMax = maxZoomLevels[i];
				break;
			case 'c':
				showOcycle = true;
				ocycleZoomMin = minZoomLevels[i];
				ocycleZoomMax = maxZoomLevels[i];
				break;
			case 'i':
				showAerialn = true;
				aerialnZoomMin = minZoomLevels[i];
				aerialnZoomMax = maxZoomLevels[i];
				break;
			case 'l': 
				// Lake contours only set the flag; their zoom entries are not read.
				showLakeContours = true;
				break;
			case 't': 
				showTopo = true;
				topoZoomMin = minZoomLevels[i];
				topoZoomMax = maxZoomLevels[i];
				break;
			// Both 'b' and 'p' map to the same public flag, with no zoom range.
			case 'b':
			case 'p':
				showPublic = true;
			}
		}
		
		// Element 0 is the tile count and element 1 the size in bytes, which the buttons compare
		// against the byte cap.
		long[] countAndSize = mpManager.getActualTileCountAndSize(boundingRect, mapTypes, minZoomLevels, maxZoomLevels);
		mapTilesCount = countAndSize[0];
		currentSize = countAndSize[1];
	}

	protected void updateTilesCount() {
		// n/a here
	}

	@Override
	protected void setupToolbarButtons() {
		button2.setBackgroundResource(R.drawable.button_save);
		button2.setVisibility(View.VISIBLE);
		button3.setBackgroundResource(R.drawable.button_download);
		button3.setVisibility(View.VISIBLE);
	}

	@Override
	public void button2Clicked(View sender) {
		// 209715200 is 200 × 1024 × 1024, matching the "200 MB" in the message; a size exactly at
		// the cap is accepted.
		if (currentSize <= 209715200L) {
			// The pack is built off the UI thread and the list opens at once, without waiting for
			// it to finish.
			new Thread() {
				@Override
				public void run() {
					mpManager.createMapPack(mapSetName, -1, boundingRect, mapTypes, minZoomLevels, maxZoomLevels);
				}
			}.start();
			Intent intent = new Intent(this, MapPackList.class);
			// CLEAR_TOP finishes the activities above an existing MapPackList instead of stacking
			// a new one on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(intent);
		}
		else {
			String msg = String.format(getResources().getString(R.string.map_pack_size_limit_exceeded_msg), "200 MB");
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void button3Clicked(View sender) {
		// Same flow as saving, but hands the criteria to getMapPack.
		if (currentSize <= 209715200L) {
			new Thread() {
				@Override
				public void run() {
					mpManager.getMapPack(mapSetName, -1, boundingRect, mapTypes, minZoomLevels, maxZoomLevels);
				}
			}.start();
			Intent intent = new Intent(this, MapPackList.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else {
			String msg = String.format(getResources().getString(R.string.map_pack_size_limit_exceeded_msg), "200 MB");
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void purgeAction() {		
		// n/a here
	}

	@Override
	protected void setupViews() {
		TextView summaryTxt = (TextView) findViewById(R.id.download_summaryTxt);
		TextView hintLbl = (TextView) findViewById(R.id.download_hintLbl);
		summaryTxt.setText(getSummaryText());
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		int wifiState = wifiManager.getWifiState();
		// The notice appears only above ten megabytes and when Wi-Fi is in any state other than
		// enabled, including while it is still enabling.
		if (currentSize > TEN_MB_IN_BYTES && wifiState != WifiManager.WIFI_STATE_ENABLED)
			findViewById(R.id.download_wifi_notice).setVisibility(View.VISIBLE);
		hintLbl.setText(getString(R.string.download_cache_hint));
	}

	@Override
	protected void customUpdateView() {
		TextView summaryTxt = (TextView) findViewById(R.id.summaryTxt);
		summaryTxt.setText(getSummaryText());		
	}

	private String getSummaryText() 
	{
		String text = getCommonSummaryText();

		text += getString(R.string.map_tiles) + ": " + mapTilesCount + "\n";
		// The size comes from the manager's tile count estimate, so it is labelled as estimated.
		text += getString(R.string.total_size) + ": " + getDisplaySizeForBytes(currentSize) +" (" + getString(R.string.estimated) + ")";
		return text;
	}
}
