/*
 * Screen that offers the gallery, photo capture and video capture for the trip being recorded.
 * setupViews builds one point of interest at the last good GPS fix and binds the application's
 * recording trip. The capture buttons start external capture with request codes 65 (photo) and 66
 * (video). onActivityResult then sends the returned Uri to photoTaken or videoRecorded. Those wrap
 * the media in a Media record, attach it to the point, append the point to the trip under its
 * write lock, save the trip and finish. The pending photo Uri survives activity recreation through
 * the saved instance state.
 */
package com.welvavex.mobile.android.media;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import java.io.IOException;
import java.io.InputStream;

public class MediaActivity extends WelvavexBaseActivity {

	/**
	 * Read once in setupViews; null when no good fix is available.
	 */
	private GpsFixData positionStamp;
	private Trip trip;
	/**
	 * A single point reused by whichever capture completes; it is created in setupViews before any
	 * capture can return.
	 */
	private PointOfInterest point;
	/**
	 * Output target created before the photo capture is launched; it is cleared after the result
	 * is handled, so a stale Uri is never attached to a later result.
	 */
	private Uri photoUri;

	/**
	 * Bundle key for photoUri, so a pending capture survives the activity being recreated while
	 * the camera app is in front.
	 */
	private static final String URI = "com.welvavex.mobile.android.media.URI";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, and setContentView follows two
		// lines below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_options);
		setupViews();
		registerForLocalBroadcast("BROADCAST_TRIP_UPDATED");
	}

	@Override
	protected void onSaveInstanceState(Bundle outBundle) {
		outBundle.putParcelable(URI, photoUri);
		super.onSaveInstanceState(outBundle);
	}

	@Override
	public void onRestoreInstanceState(Bundle inBundle) {
		photoUri = inBundle.getParcelable(URI);
	}

	private void setupViews() {
		Button menu_gallery_button = (Button) findViewById(R.id.menu_gallery_button);
		menu_gallery_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The gallery opens only when the trip already has points, and this activity then
				// finishes; otherwise a toast is shown instead.
				if (trip.getPoints().size() != 0) {
					Intent i = new Intent(MediaActivity.this,
							GalleryActivity.class);
					startActivity(i);
					finish();
				} else {
					showToast(R.string.nomedia_in_trip);
				}

			}
		});

		Debug.debugWrite("MediaActivity:setupViews called.. getting the last know positionStamp.");
		positionStamp = LocationManager.getActiveLocationManager()
				.getLastGoodPosition();
		if (positionStamp != null) {
			point = new PointOfInterest(positionStamp.getLatitude(),
					positionStamp.getLongitude(), positionStamp.getAltitude());
		} else {
			// Without a fix the point has no coordinates, and its dirty flags are set to
			// Integer.MAX_VALUE, which is every bit except the sign bit.
			point = new PointOfInterest();
			point.setSyncDirtyFlags(Integer.MAX_VALUE);
		}
		Debug.debugWrite("MediaActivity:setupViews called.. getting the tripObject .");
		// If a trip was already bound, its write lock is held while the field is switched to the
		// current recording trip. The lock is released through lockedTrip, because trip then
		// refers to the new object.
		if (trip != null) {
			Trip lockedTrip = null;
			trip.writeLock();
			try {
				lockedTrip = trip;
				trip = getBaseApplication().getRecordingTrip();
			} finally {
				lockedTrip.writeUnlock();
			}
		} else {
			trip = getBaseApplication().getRecordingTrip();
		}

		// This dereferences trip, so getRecordingTrip must return a non-null trip here.
		Debug.debugWrite("MediaActivity:setupViews called.. trip.getId() "
				+ trip.getId());

		Button menu_take_photo_button = (Button) findViewById(R.id.menu_take_photo_button);
		menu_take_photo_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// An UnsupportedOperationException from either capture is reported to the user
					// as a missing SD card.
					takePicture();
				} catch (UnsupportedOperationException e) {
					showToast(R.string.error_no_sd_card);
				}
			}
		});

		Button menu_take_video_button = (Button) findViewById(R.id.menu_take_video_button);
		menu_take_video_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {

					takeVideo();
				} catch (UnsupportedOperationException e) {
					showToast(R.string.error_no_sd_card);
				}
			}
		});
	}

	public void takeVideo() {
		// 66 is the request code that onActivityResult matches to route the video result.
		MediaManager.takeVideo(this, 66);
	}

	/**
	 * Take a photo.
	 */
	public void takePicture() {
		try {
			// A null Uri means no output location could be created; it is reported like the
			// IOException, as a missing SD card.
			photoUri = MediaManager.createMediaOutputUri(this, Media.TYPE_PHOTO);
			if (photoUri != null) {
				// 65 pairs this launch with the photo branch of onActivityResult.
				MediaManager.takePhoto(this, 65, photoUri);
			} else {
				Toast.makeText(this, getString(R.string.error_no_sd_card),
						Toast.LENGTH_SHORT).show();
			}
		} catch (IOException e) {
			e.printStackTrace();
			showToast(R.string.error_no_sd_card);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Debug.debugWrite("onActivityResult called - " + requestCode + " "
				+ resultCode + " data=" + data);
		if (requestCode == 66) {
		
			if (resultCode == Activity.RESULT_OK) {
				// On RESULT_OK the video Uri comes only from the result intent, so data must be
				// non-null on this path.
				Uri videoUri = data.getData();
				int size = getSize(videoUri);
				MediaManager.scanMedia(this, videoUri.getPath());
				Debug.debugWrite("onActivityResult videoUri" + videoUri
						+ "Size=" + size);
				videoRecorded(videoUri.toString(), size);
			}
		} else if (requestCode == 65) {
			// A photo result is handled only while photoUri is set, either from takePicture or
			// restored from the saved state.
			if (resultCode == Activity.RESULT_OK && photoUri != null) {
				Debug.debugWrite("onActivityResult orig photoUri = "
						+ photoUri);
				if (data != null) {
					// Prefer the media uri returned in the result intent
					// when there is one.
					Debug.debugWrite("1.5  device. Using the data.getData as the photoUri");
					// When the result intent carries no Uri, the output Uri chosen before the
					// launch is kept.
					if (data.getData() != null) {
						photoUri = data.getData();
					}
				}
				Debug.debugWrite("onActivityResult photoUri" + photoUri);
				int size = getSize(photoUri);
				Debug.debugWrite("onActivityResult photoUri" + photoUri
						+ "Size=" + size);
				MediaManager.scanMedia(this, photoUri.getPath());

				photoTaken(photoUri.toString(), size);
				photoUri = null;
			} else if (resultCode == Activity.RESULT_CANCELED
					&& photoUri != null) {
				// The unused output Uri is handed back to MediaManager so the canceled capture can
				// be undone.
				MediaManager.cancelPhotoCapture(this, photoUri);
				photoUri = null;
			}
		}
	}

	/**
	 * Returns the byte count that InputStream.available() reports on a freshly opened stream. Any
	 * failure, including a Uri that cannot be opened, yields 0.
	 */
	private int getSize(Uri uri) {
		int size = 0;
		try {
			InputStream is = getContentResolver().openInputStream(uri);
			try {
				size = is.available();
			} finally {
				is.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	public void videoRecorded(String uriPath, int size) {
		Debug.debugWrite("VideoRecorded()-uriPath=" + uriPath);
		Media video = new Media(uriPath, Media.TYPE_VIDEO);
		video.setSize(size);
		video.setAuthor(ConfigurationManager.username.get());
		video.setCopyright(((WelvavexBaseApplication) getApplication())
				.getUserDisplayName());
		video.setContentType("video/3gpp");
		video.setTimestamp(System.currentTimeMillis());
		point.setMedia(video);
		String videoId;
		int readHolds = trip.readLock();

		try {
			// Builds a name such as "video3" from the trip's next video id. readLock returns a
			// hold count that readUnlock takes back.
			videoId = "video" + (trip.getNextMediaId(Media.TYPE_VIDEO));
			point.setName(videoId);
		} finally {
			trip.readUnlock(readHolds);
		}
		// Other apps store the point time in the local time zone.
		if (isTNPApp()) { // TNP apps save the timestamp in GMT
			point.setTimestamp(System.currentTimeMillis());
		} else
			point.setTimestamp(DateTime.getCurrentTimeInLocalTimeZone());
		// The order is assigned and the point appended under one write lock, so two points cannot
		// receive the same order.
		trip.writeLock();
		try {
			point.setOrderInTrip(trip.getAndIncrementNextPoiOrder());
			trip.getPoints().addElement(point);
		} finally {
			trip.writeUnlock();
		}
		// The trip is saved after the lock is released, and then the activity closes.
		TripManager.getInstance().saveTrip(trip);
		finish();
	}

	public void photoTaken(String uriPath, int size) {
		Debug.debugWrite("photoTaken()-uriPath=" + uriPath);
		Media picture = null;
		Debug.debugWrite("photoTaken()-filePath = " + uriPath);
		String pointName;
		int readHolds = trip.readLock();
		try {
			// Builds a name such as "photo2" from the trip's next photo id, read under the trip's
			// read lock.
			pointName = "photo" + (trip.getNextMediaId(Media.TYPE_PHOTO));
		} finally {
			trip.readUnlock(readHolds);
		}
		picture = new Media(uriPath, Media.TYPE_PHOTO);
		picture.setSize(size);
		picture.setAuthor(ConfigurationManager.username.get());
		picture.setCopyright(((WelvavexBaseApplication) getApplication())
				.getUserDisplayName());
		picture.setContentType("image/jpeg");
		picture.setTimestamp(System.currentTimeMillis());
		point.setMedia(picture);

		point.setName(pointName);
		if (isTNPApp()) { // TNP apps save the timestamp in GMT
			point.setTimestamp(System.currentTimeMillis());
		} else
			point.setTimestamp(DateTime.getCurrentTimeInLocalTimeZone());
		trip.writeLock();
		try {
			point.setOrderInTrip(trip.getAndIncrementNextPoiOrder());
			trip.getPoints().addElement(point);
		} finally {
			trip.writeUnlock();
		}
		TripManager.getInstance().saveTrip(trip);
		finish();
	}

}
