/*
 * Shows the summary of a saved map pack and wires four toolbar buttons to view, update, purge and
 * delete it. MapPackCommon calls these hooks to supply the layout, the views and the buttons.
 * Fields such as packId, mapSetName, mapTilesDownloaded, mapTilesCount and currentSize are
 * inherited, as are the helpers showAlertDialog and updateName. Update, purge and delete only open
 * a confirmation dialog. purgeAction provides the tile-file removal.
 */
package com.welvavex.mobile.android.map.packs;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.DialogEditItem;

/**
 * Description: Shows saved map pack summary and map types and allows to update or delete tiles
 * 
 */
public class MapPackCompleteSummary extends MapPackCommon {
	@Override
	protected int utilViewLayout() {
		return R.layout.map_cache_complete_summary;
	}

	@Override
	protected void setupToolbarButtons() {
		// Each button gets its drawable and is made visible unconditionally, so all four appear
		// whatever the pack's state.
		button1.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_view));
		button1.setVisibility(View.VISIBLE);

		// update button
		button2.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_update));
		button2.setVisibility(View.VISIBLE);

		button3.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_purge));
		button3.setVisibility(View.VISIBLE);

		// delete button
		button4.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button_delete));
		button4.setVisibility(View.VISIBLE);

	}

	@Override
	protected void setupViews() {
		nameTxt = (EditText) findViewById(R.id.complete_nameTxt);
		TextView summaryTxt = (TextView) findViewById(R.id.complete_summaryTxt);

		// The name is filled only when the field is empty, so a name already in the view is kept
		// if setupViews runs again.
		if (nameTxt.length() == 0) {
			nameTxt.setText(mapSetName);
		}

		// Tapping the name opens DialogEditItem with the current name; its result returns to
		// onActivityResult under request code 55.
		nameTxt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent it = new Intent(MapPackCompleteSummary.this,
						DialogEditItem.class);
				it.putExtra("itemLabel", getString(R.string.name));
				it.putExtra("itemValue", mapSetName);
				it.putExtra("itemInputType", InputType.TYPE_CLASS_TEXT);

				startActivityForResult(it, 55);
			}
		});

		summaryTxt.setText(getSummaryText());
	}

	/**
	 * updates view
	 */
	@Override
	protected void customUpdateView() {
		TextView summaryTxt = (TextView) findViewById(R.id.complete_summaryTxt);

		summaryTxt.setText(getSummaryText());
	}

	private String getSummaryText() {
		String summary = "" + getCommonSummaryText();
		summary += getString(R.string.map_tiles) + ": " + mapTilesDownloaded
				+ "\n";
		// Example: with 80 of 100 tiles downloaded the size line ends in the partial string in
		// parentheses; once mapTilesDownloaded reaches mapTilesCount the suffix is empty.
		summary += getString(R.string.total_size) + ": "
				+ getDisplaySizeForBytes(currentSize) + "  "
				+ ((mapTilesDownloaded < mapTilesCount) ? "("
						+ getString(R.string.partial) + ")" : "");

		return summary;
	}

	@Override
	public void button1Clicked(View sender) {
		Intent it = new Intent(MapPackCompleteSummary.this,
				getBaseApplication().getMapPackReviewClass());
		// The cast makes the extra a long, so the review screen must read extra_pack_id with the
		// long getter.
		it.putExtra("extra_pack_id", (long) packId);
		startActivity(it);
	}

	@Override
	public void button2Clicked(View sender) {
		// This only asks for confirmation; 51 is the dialog id handed to the inherited
		// showAlertDialog.
		showAlertDialog(51,
				R.string.update, R.string.update_map_set_msg,
				R.string.yes, R.string.no);
	}

	@Override
	public void button3Clicked(View sender) {
		showAlertDialog(49,
				R.string.purge, R.string.purge_map_set_msg,
				R.string.yes, R.string.no);
	}

	@Override
	public void button4Clicked(View sender) {
		showAlertDialog(50,
				R.string.delete, R.string.delete_map_set_msg,
				R.string.yes, R.string.no);
	}

	/**
	 * Overrides the inherited purge hook by deleting this pack's tile files through mpManager.
	 */
	protected void purgeAction() {
		// Removes tiles files
		mpManager.deleteTileFilesFromPack(packId, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent it) {
		switch (requestCode) {
		case 55:
			// Only result code 2 carries an edited name; other results leave the name unchanged.
			// Any other request code goes to the superclass.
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
