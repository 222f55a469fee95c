/*
 * An activity screen that shows how much space the automatically cached tiles take for each map
 * type, and lets the user change the cache size limit, entered in megabytes.
 * MapPackCommon.updateValues(boolean) runs updateTilesCount and then this class's updateValues()
 * on a worker thread. That fills the per-type byte fields from the manager's table, which is keyed
 * by type letter. It then calls setupViews on the UI thread to render them. Tapping the limit row
 * opens DialogEditItem under request code 55, and checkUserInput validates and stores the value
 * that comes back.
 */
package com.welvavex.mobile.android.map.packs;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.DialogEditItem;
import com.welvavex.mobile.android.map.WelvavexTileWriter;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.util.MathUtil;

import java.util.Hashtable;

public class MapPackAutomaticTilesSummary extends MapPackCommon {

	/**
	 * Byte sizes per map type. Each field is assigned only when its letter is present in the
	 * manager's table, so on a refresh an absent type keeps the value from the previous load.
	 */
	private long aerialTileSize;
	private long aerialnTileSize;
	private long topoTileSize;
	private long publicTileSize;
	private long openCycleTileSize;
	private long openStreetTileSize;
	private long lakeTileSize;

	private TextView cacheMaxET;

	/**
	 * The cache limit as whole megabytes in text form, used both for display and to prefill the
	 * edit dialog.
	 */
	private String displayedMapCacheValue;

	@Override
	protected int utilViewLayout() {
		return R.layout.map_cache_automatic_tiles_summary;
	}

	@Override
	protected void updateValues() {

		// mpManager is non-null here, because the base class only starts a load after it finds a
		// manager.
		Hashtable<Character, Long> automaticSizesTable = mpManager
				.getSizesOfAllAutomaticTiles(packId);
		if (automaticSizesTable.containsKey('a')) {
			aerialTileSize = automaticSizesTable
					.get('a');
		}

		if (automaticSizesTable.containsKey('i')) {
			aerialnTileSize = automaticSizesTable
					.get('i');
		}

		if (automaticSizesTable.containsKey('t')) {
			topoTileSize = automaticSizesTable.get('t');
		}

		if (automaticSizesTable.containsKey('p')) {
			publicTileSize = automaticSizesTable
					.get('p');
		}

		if (automaticSizesTable.containsKey('c')) {
			openCycleTileSize = automaticSizesTable
					.get('c');
		}

		if (automaticSizesTable.containsKey('o')) {
			openStreetTileSize = automaticSizesTable
					.get('o');
		}

		if (automaticSizesTable.containsKey('l')) {
			lakeTileSize = automaticSizesTable.get('l');
		}

		// This replaces the pack-level size that updateTilesCount read, so the totals shown are
		// the sum of these seven types.
		currentSize = aerialTileSize + aerialnTileSize + topoTileSize
				+ publicTileSize + openCycleTileSize + openStreetTileSize
				+ lakeTileSize;

		// Long division truncates to whole MB. For example, 1572864 bytes / 1048576 gives 1, which
		// is shown as "1".
		displayedMapCacheValue = ConfigurationManager.Maps.mapCacheSize.get()
				/ MB_IN_BYTES + "";

	}

	@Override
	protected void setupViews() {

		cacheMaxET = (TextView) findViewById(R.id.automatic_cachedTilesCntEt);
		cacheMaxET.setText(displayedMapCacheValue);

		// The label reads "size: current of limit", with both values formatted from bytes.
		long mapCacheSize = ConfigurationManager.Maps.mapCacheSize.get();
		String tileSize = getDisplaySizeForBytes(mapCacheSize);
		String displaySizeForBytes = getDisplaySizeForBytes(currentSize);
		((TextView) findViewById(R.id.automatic_tileCountTv))
				.setText(getString(R.string.tile_size)
						+ ": "
						+ displaySizeForBytes
						+ " "
						+ getString(R.string.ofStr)
						+ " " + tileSize);
		((TextView) findViewById(R.id.automatic_aerialKbTv))
				.setText(getDisplaySizeForBytes(aerialTileSize));

		((TextView) findViewById(R.id.automatic_aerialnKbTv))
				.setText(getDisplaySizeForBytes(aerialnTileSize));

		((TextView) findViewById(R.id.automatic_topoKbTv))
				.setText(getDisplaySizeForBytes(topoTileSize));

		((TextView) findViewById(R.id.automatic_publicKbTv))
				.setText(getDisplaySizeForBytes(publicTileSize));

		((TextView) findViewById(R.id.automatic_ocycleKbTv))
				.setText(getDisplaySizeForBytes(openCycleTileSize));

		((TextView) findViewById(R.id.automatic_ostreetKbTv))
				.setText(getDisplaySizeForBytes(openStreetTileSize));

		((TextView) findViewById(R.id.automatic_lakeKbTv))
				.setText(getDisplaySizeForBytes(lakeTileSize));

		// The overlay rows stay visible only when their show flags have been set.
		if (!showPublic) {
			findViewById(R.id.public_item).setVisibility(View.GONE);
		}
		if (!showLakeContours) {
			findViewById(R.id.lake_item).setVisibility(View.GONE);
		}

		((TextView) findViewById(R.id.automatic_totalSizeTv))
				.setText(getString(R.string.total_size) + ": "
						+ displaySizeForBytes);

		cacheMaxET.setText(displayedMapCacheValue);
		// The result of this dialog comes back through onActivityResult under request code 55.
		findViewById(R.id.automatic_tableLayout2).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent editCacheSize = new Intent(
								MapPackAutomaticTilesSummary.this,
								DialogEditItem.class);
						editCacheSize.putExtra("itemLabel",
								getString(R.string.cached_tiles_size));
						editCacheSize.putExtra("itemValue",
								displayedMapCacheValue);
						// The decimal flag lets the user type "12.5", but checkUserInput parses
						// with Long.parseLong. Such input throws, and the old value is put back.
						editCacheSize.putExtra("itemInputType",
								InputType.TYPE_CLASS_NUMBER
										| InputType.TYPE_NUMBER_FLAG_DECIMAL);
						startActivityForResult(editCacheSize, 55);
					}
				});

	}

	@Override
	protected void setupToolbarButtons() {
		button2.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_update));
		button2.setVisibility(View.VISIBLE);
		// The purge button appears only when updateTilesCount found at least one downloaded tile.
		if (mapTilesDownloaded != 0) {
			button3.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.button_purge));
			button3.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true only when the value differs from the displayed one and lies in 1..4096 MB. Null
	 * or empty text parses as 0, which fails the range check and shows the toast. Unparseable text
	 * is caught, and the field is reset to the previous value.
	 */
	private boolean checkUserInput(String currentText) {
		boolean valid = false;
		try {
			long csize = Long
					.parseLong((currentText != null && currentText.length() > 0) ? currentText
							: "0");

			if ((displayedMapCacheValue != null && !displayedMapCacheValue
					.equals(String.valueOf(MathUtil.round(csize, 0))))) {

				long lowerLimit = 1;
				// 2048 * 2 gives an inclusive upper limit of 4096 MB.
				long upperLimit = 2048 * 2L;
				if (csize >= lowerLimit && csize <= upperLimit) {
					valid = true;
					displayedMapCacheValue = String.valueOf(MathUtil.round(
							csize, 0));
					// Stored in bytes. For example, 512 MB becomes 512 * 1048576 = 536870912.
					ConfigurationManager.Maps.mapCacheSize
							.set(MB_IN_BYTES * csize);

					displayedMapCacheValue = String.valueOf(MathUtil.round(
							csize, 0));
					// Cuts the text at the first '.', so it matches the whole-MB form that
					// updateValues produces.
					displayedMapCacheValue = displayedMapCacheValue
							.indexOf('.') > -1 ? displayedMapCacheValue
							.substring(0, displayedMapCacheValue.indexOf('.'))
							: displayedMapCacheValue;

					// Refreshes the "size of limit" label and the field from the newly stored
					// limit.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							long mapCacheSize = ConfigurationManager.Maps.mapCacheSize
									.get();
							String tileSize = getDisplaySizeForBytes(mapCacheSize);
							String displaySizeForBytes = getDisplaySizeForBytes(currentSize);
							((TextView) findViewById(R.id.automatic_tileCountTv))
									.setText(getString(R.string.tile_size)
											+ ": "
											+ displaySizeForBytes
											+ " "
											+ getString(R.string.ofStr)
											+ " " + tileSize);

							cacheMaxET.setText(displayedMapCacheValue);

						}
					});

					if (mpManager != null) {
						// invoke cache recalc
						new Thread() {
							@Override
							public void run() {
								WelvavexTileWriter tileWriter = new WelvavexTileWriter(
										MapPackAutomaticTilesSummary.this, null);
								tileWriter.onMaxAllowedSpaceUpdated();
							}
						}.start();
					}
				} else {
					// The message is built as prefix + 1 + "MB and" text + 4096 + "MB" text. The
					// stored limit is left unchanged.
					Toast.makeText(
							this,
							getString(R.string.cache_size_limit) + lowerLimit
									+ getString(R.string.mb_and) + upperLimit
									+ getString(R.string.mb),
							Toast.LENGTH_LONG).show();
					cacheMaxET.setText(displayedMapCacheValue);
				}
			}
		} catch (Exception e) {
			cacheMaxET.setText(displayedMapCacheValue);
		}
		return valid;
	}

	@Override
	public void button2Clicked(View sender) {
		// Update is refused while a pack is being created or downloaded. Otherwise it asks for
		// confirmation under code 51, which MapPackCommon.onActivityResult handles.
		if (mpManager.isMapPackCreationInProgress()) {
			Toast.makeText(this, R.string.map_pack_saving_in_progress_msg,
					Toast.LENGTH_SHORT).show();
		} else if (mpManager.isMapPackDownloadInProgress()) {
			Toast.makeText(this, R.string.map_pack_download_in_progress_msg,
					Toast.LENGTH_SHORT).show();
		} else {
			showAlertDialog(51, R.string.update, R.string.update_map_set_msg,
					R.string.yes, R.string.no);
		}
	}

	@Override
	public void button3Clicked(View sender) {
		// Same guard as update. A confirmed purge (code 49) runs purgeAction on a worker thread in
		// the base class.
		if (mpManager.isMapPackCreationInProgress()) {
			Toast.makeText(this, R.string.map_pack_saving_in_progress_msg,
					Toast.LENGTH_SHORT).show();
		} else if (mpManager.isMapPackDownloadInProgress()) {
			Toast.makeText(this, R.string.map_pack_download_in_progress_msg,
					Toast.LENGTH_SHORT).show();
		} else {
			showAlertDialog(49, R.string.purge, R.string.purge_map_set_msg,
					R.string.yes, R.string.no);
		}
	}

	@Override
	protected void purgeAction() {
		mpManager.clearAutomaticCache();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 55:
			// Result code 2 means the dialog was confirmed. data and its extras are read without a
			// null check.
			if (resultCode == 2) {
				String itemValue = data.getExtras().getString("itemValue");
				checkUserInput(itemValue);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}

}
