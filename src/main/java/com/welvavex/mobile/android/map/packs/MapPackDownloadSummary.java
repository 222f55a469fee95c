/*
 * Summary screen for a pack that is still downloading or only partly downloaded. updateValues sets
 * typeScreen from mpManager's state for the pack. While a download runs, it also rebuilds
 * currentSize as the sum of per-type size estimates. setupViews, customUpdateView and
 * setupToolbarButtons then read typeScreen and the tile counts to choose the summary text, whether
 * the name can be edited, and which buttons show. The second button either starts a background
 * download of missing tiles or asks to update a full pack. The fourth either cancels an active
 * download or asks to delete the pack.
 */
package com.welvavex.mobile.android.map.packs;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.DialogEditItem;

/**
 * Description: Shows downloading pack's summary and map types
 * 
 */
public class MapPackDownloadSummary extends MapPackCommon {

	/**
	 * Values of typeScreen. It starts from extra_screen_type, whose default of -1 matches neither
	 * constant until updateScreenType changes it.
	 */
	public static final int PARTIALLY_DOWNLOADED_SCREEN = 0;
	public static final int DOWNLOAD_IN_PROGRESS_SCREEN = 1;
	private int typeScreen;
	/**
	 * Per-type byte estimates, filled only while typeScreen is DOWNLOAD_IN_PROGRESS_SCREEN, then
	 * summed into currentSize.
	 */
	private long streetTileSize;
	private long aerialTileSize;
	private long aerialnTileSize;
	private long hybridTileSize;
	private long topoTileSize;
	private long terrainTileSize;
	private long publicTileSize;
	private long ocycleTileSize;
	private long ostreetTileSize;

	@Override
	protected int utilViewLayout() {
		return R.layout.map_cache_edit_summary;
	}

	@Override
	protected void getExtras(Bundle bExtras) {
		// The superclass reads its own extras first. The screen type is then taken from the
		// intent, or -1 when absent.
		super.getExtras(bExtras);
		typeScreen = bExtras.getInt("extra_screen_type", -1);
	}

	@Override
	protected void updateValues() {
		super.updateValues();

		// The screen type is refreshed before the estimate branch, so a download that has just
		// started or stopped is handled in this same pass.
		updateScreenType();

		// Each line takes this pack's tile count for one type code and converts it to an estimate
		// for that code alone. The nine results replace whatever currentSize held. Other screen
		// types keep the earlier value.
		if (typeScreen == DOWNLOAD_IN_PROGRESS_SCREEN) {
			streetTileSize = mpManager.getPackSizeEstimate(
					mpManager.getTileCountByType(packId, 's'), new char[]{'s'});
			aerialTileSize = mpManager.getPackSizeEstimate(
					mpManager.getTileCountByType(packId, 'a'), new char[]{'a'});
			aerialnTileSize = mpManager.getPackSizeEstimate(
					mpManager.getTileCountByType(packId, 'i'), new char[]{'i'});
			hybridTileSize = mpManager.getPackSizeEstimate(
					mpManager.getTileCountByType(packId, 'h'), new char[]{'h'});
			topoTileSize = mpManager.getPackSizeEstimate(
					mpManager.getTileCountByType(packId, 't'), new char[]{'t'});
			terrainTileSize = mpManager.getPackSizeEstimate(
					mpManager.getTileCountByType(packId, 'r'), new char[]{'r'});
			publicTileSize = mpManager.getPackSizeEstimate(
					mpManager.getTileCountByType(packId, 'p'), new char[]{'p'});
			ocycleTileSize = mpManager.getPackSizeEstimate(
					mpManager.getTileCountByType(packId, 'c'), new char[]{'c'});
			ostreetTileSize = mpManager.getPackSizeEstimate(
					mpManager.getTileCountByType(packId, 'o'), new char[]{'o'});
			currentSize = streetTileSize + aerialTileSize + aerialnTileSize
					+ hybridTileSize + topoTileSize + terrainTileSize
					+ publicTileSize + ocycleTileSize + ostreetTileSize;
		}
	}

	/**
	 * get the current type of screen to show
	 */
	private void updateScreenType() {
		// In progress means not being canceled and either being created or downloading. Otherwise
		// a pack with fewer downloaded than expected tiles becomes partial. If neither holds,
		// typeScreen keeps its prior value, for example -1 from the extras for a full pack.
		if (!mpManager.isBeingCanceled(packId)
				&& (mpManager.isBeingCreated(packId) || mpManager
						.downloadingPack(packId))) {
			typeScreen = DOWNLOAD_IN_PROGRESS_SCREEN;
		} else if (mapTilesDownloaded < mapTilesCount) {
			typeScreen = PARTIALLY_DOWNLOADED_SCREEN;
		}
	}

	private String getSummaryText() {
		String summary = "" + getCommonSummaryText();
		summary += getString(R.string.map_tiles) + ": " + mapTilesDownloaded
				+ "\n";

		// While downloading, the size is always marked estimated because it comes from the
		// per-type estimates. Otherwise the partial tag appears only when mapTilesDownloaded <
		// mapTilesCount, for example 40 of 100.
		if (typeScreen == DOWNLOAD_IN_PROGRESS_SCREEN) {
			summary += getString(R.string.total_size) + ": "
					+ getDisplaySizeForBytes(currentSize) + "  " + "("
					+ getString(R.string.estimated) + ")";
		} else {
			summary += getString(R.string.total_size) + ": "
					+ getDisplaySizeForBytes(currentSize)
					+ "  "
					+ ((mapTilesDownloaded < mapTilesCount) ? "("
							+ getString(R.string.partial) + ")" : "");
		}

		return summary;
	}

	@Override
	protected void setupViews() {
		nameTxt = (EditText) findViewById(R.id.nameTxt);
		TextView nameLbl = (TextView) findViewById(R.id.nameLbl);
		TextView summaryTxt = (TextView) findViewById(R.id.summaryTxt);

		// Only the partial screen fills in the name and opens the rename dialog under request code
		// 55; other screen types leave the field untouched.
		switch (typeScreen) {
		case PARTIALLY_DOWNLOADED_SCREEN:
			if (nameTxt.length() == 0) {
				nameTxt.setText(mapSetName);
			}
			nameTxt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Intent it = new Intent(MapPackDownloadSummary.this,
							DialogEditItem.class);
					it.putExtra("itemLabel", getString(R.string.name));
					it.putExtra("itemValue", mapSetName);
					it.putExtra("itemInputType", InputType.TYPE_CLASS_TEXT);

					startActivityForResult(it, 55);
				}
			});
			break;
		}

		// Both name views are hidden while the field is empty, for example on the in-progress
		// screen where the name is never filled in.
		if (nameTxt.getText().length() == 0) {
			nameTxt.setVisibility(View.GONE);
			nameLbl.setVisibility(View.GONE);
		} else {
			nameTxt.setVisibility(View.VISIBLE);
			nameLbl.setVisibility(View.VISIBLE);
		}

		summaryTxt.setText(getSummaryText());
	}

	/**
	 * updates view
	 */
	@Override
	protected void customUpdateView() {
		TextView summaryTxt = (TextView) findViewById(R.id.summaryTxt);
		summaryTxt.setText(getSummaryText());
	}

	@Override
	protected void setupToolbarButtons() {
		// show the correct buttons
		boolean beingSavedOrDownload = (mpManager.isBeingCreated(packId) || mpManager
				.downloadingPack(packId));

		// view button
		if (!beingSavedOrDownload) {
			button1.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.button_view));
			button1.setVisibility(View.VISIBLE);
		}

		// update button
		if (!beingSavedOrDownload) {
			// Button2 shows download when tiles are missing and update when all are present;
			// button2Clicked branches on the same comparison.
			if (mapTilesDownloaded < mapTilesCount) {
				button2.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.button_download));
			} else {
				button2.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.button_update));
			}
			button2.setVisibility(View.VISIBLE);
		}

		// Purge appears only once at least one tile has been downloaded.
		if (mapTilesDownloaded != 0 && !beingSavedOrDownload) {
			// purge button

			button3.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.button_purge));
			button3.setVisibility(View.VISIBLE);
		}

		// Pause or delete button
		if (typeScreen == DOWNLOAD_IN_PROGRESS_SCREEN && beingSavedOrDownload) {
			button4.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.button_pause));
			button4.setVisibility(View.VISIBLE);
		} else if (!beingSavedOrDownload) {
			button4.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.button_delete));
			button4.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void button1Clicked(View sender) {
		Intent it = new Intent(MapPackDownloadSummary.this,
				getBaseApplication().getMapPackReviewClass());
		it.putExtra("extra_pack_id", (long) packId);
		startActivity(it);
	}

	@Override
	public void button2Clicked(View sender) {

		// When tiles are missing, the download starts on a new thread and the screen closes at
		// once. The third argument is true when mapSetName is null or differs from the trimmed
		// edited name.
		if (mapTilesDownloaded < mapTilesCount) {
			// download map types
			new Thread() {
				@Override
				public void run() {
					String editedText = nameTxt.getText().toString().trim();
					mpManager.getMapPack(
							packId,
							editedText,
							mapSetName == null || !mapSetName.equals(editedText),
							false);
				}
			}.start();
			finish();
		} else {
			// With all tiles present, update is refused with a toast while any pack creation or
			// download is running. Otherwise confirmation dialog 51 is shown.
			if (mpManager.isMapPackCreationInProgress()) {
				Toast.makeText(this, R.string.map_pack_saving_in_progress_msg,
						Toast.LENGTH_SHORT).show();
				return;
			} else if (mpManager.isMapPackDownloadInProgress()) {
				Toast.makeText(this,
						R.string.map_pack_download_in_progress_msg,
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				showAlertDialog(51,
						R.string.update,
						R.string.update_map_set_msg, R.string.yes, R.string.no);
			}
		}
	}

	@Override
	public void button3Clicked(View sender) {
		// Same guards as update; the purge confirmation (dialog 49) opens only when no pack is
		// being created or downloaded.
		if (mpManager.isMapPackCreationInProgress()) {
			Toast.makeText(this, R.string.map_pack_saving_in_progress_msg,
					Toast.LENGTH_SHORT).show();
		} else if (mpManager.isMapPackDownloadInProgress()) {
			Toast.makeText(this, R.string.map_pack_download_in_progress_msg,
					Toast.LENGTH_SHORT).show();
		} else {
			showAlertDialog(49,
					R.string.purge,
					R.string.purge_map_set_msg, R.string.yes, R.string.no);
		}

	}

	@Override
	public void button4Clicked(View sender) {
		// a pause or delete button
		if ((mpManager.isBeingCreated(packId) || mpManager
				.downloadingPack(packId))
				&& typeScreen == DOWNLOAD_IN_PROGRESS_SCREEN) {
			// Pausing cancels this pack's download and treats the screen as partial from then on.
			// Any other case, including a partial pack, asks for delete confirmation with dialog
			// 50.
			mpManager.cancelDownload(packId);

			typeScreen = PARTIALLY_DOWNLOADED_SCREEN;
			updateValues(true);
		} else {
			showAlertDialog(50,
					R.string.delete,
					R.string.delete_map_set_msg, R.string.yes, R.string.no);
		}
	}

	protected void purgeAction() {
		// Removes tiles files
		mpManager.deleteTileFilesFromPack(packId, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it) {
		switch (requestCode) {
		case 55:
			// Only result code 2 from the rename dialog updates the name; any other request code
			// goes to the superclass.
			if (resultCode == 2) {
				Bundle bData = it.getExtras();
				String strName = bData.getString("itemValue");
				updateName(strName);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, it);
			break;
		}
	}
}
