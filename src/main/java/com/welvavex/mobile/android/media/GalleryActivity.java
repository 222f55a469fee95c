/*
 * Collects, under the current trip's read lock, the media of each point of interest that has one.
 * Media objects and row labels go into two parallel lists, so a tapped list position indexes
 * straight into the media list. Each row shows the point's name with the kind of media in
 * parentheses. When there is no current trip or no media at all, a text message replaces the list.
 */
package com.welvavex.mobile.android.media;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos, videos and recordings of the current trip, one row per point that holds one; a tap
 * opens it in the device's viewer.
 */
public class GalleryActivity extends Activity {

	/**
	 * Entry i is the media behind row i of the list; both are filled in the same loop.
	 */
	private final List<Media> media = new ArrayList<Media>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.gallery_title);
		List<String> rows = new ArrayList<String>();
		Trip trip = WelvavexBaseApplication.getInstance().getCurrentTrip();
		if (trip != null) {
			int holdCount = trip.readLock();
			try {
				for (PointOfInterest poi : trip.getPoints()) {
					if (poi.getMedia() != null) {
						media.add(poi.getMedia());
						rows.add(poi.getName() + " (" + getString(label(poi.getMedia().getType())) + ")");
					}
				}
			} finally {
				trip.readUnlock(holdCount);
			}
		}
		// Covers both a null trip and a trip whose points carry no media.
		if (media.isEmpty()) {
			TextView text = new TextView(this);
			text.setText(R.string.nomedia_in_trip);
			setContentView(text);
			return;
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MediaManager.launchMediaViewer(GalleryActivity.this, media.get(position));
			}
		});
		setContentView(list);
	}

	/**
	 * The constants are compared first, so a null type is safe; any type other than video or
	 * audio, including null, is shown as a photo.
	 */
	private static int label(String type) {
		if (Media.TYPE_VIDEO.equals(type)) {
			return R.string.video;
		}
		return Media.TYPE_AUDIO.equals(type) ? R.string.audio : R.string.photo;
	}
}
