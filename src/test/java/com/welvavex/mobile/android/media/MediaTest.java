/*
 * Covers taking media while a trip records, attaching each item to a waypoint, and viewing and
 * listing it. Fake apps are registered for the photo, video and sound actions so the capture
 * requests resolve. A fake GPS fix sets the position before the trip starts. capture() answers
 * each request with a small file, and prompt() completes the position dialog that follows each
 * capture. The first test then checks the points, the thumbnails, the view intents, the gallery
 * list, and the MediaActivity shortcut. The second shows the behaviour when storage is not
 * mounted.
 */
package com.welvavex.mobile.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.welvavex.mobile.android.MediaManager;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.TrackingBaseActivity;
import com.welvavex.mobile.android.dialogs.DialogMediaPositionPrompt;
import com.welvavex.mobile.android.gps.FakeGps;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.standin.StandInServerRule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/** A screen on the tracking base, as every tool is. */
	public static class Tool extends TrackingBaseActivity {
		/**
		 * Wraps createActiveTrip so the test can start a recording trip by name.
		 */
		void startTrip(String name) {
			createActiveTrip(11, name, "Generic", -1);
		}
	}

	/** The device's camera or recorder answers the request with a file of a few bytes. */
	private static Intent capture(Activity screen, String action, int requestCode) throws Exception {
		// Takes the request the screen last started for a result and checks its action and request
		// code.
		IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(action, request.intent.getAction());
		assertEquals(requestCode, request.requestCode);
		Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Requests that carry an EXTRA_OUTPUT uri get the bytes at that path; the others get
		// VID_1.mp4 in the cache directory.
		File file = output != null ? new File(output.getPath()) : new File(screen.getCacheDir(), "VID_1.mp4");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] { 1, 2, 3 });
		}
		// The file's uri goes back as the result data, with RESULT_OK.
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		return request.intent;
	}

	/** The position prompt names the point and keeps the position it offers. */
	private static void prompt(Activity screen, String name) {
		IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(DialogMediaPositionPrompt.class.getName(), request.intent.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(DialogMediaPositionPrompt.class, request.intent).setup().get();
		((EditText) dialog.findViewById(R.id.name_entry)).setText(name);
		dialog.findViewById(R.id.ok_button).performClick();
		// Hands the dialog's own result code and intent back to the screen, as if the dialog had
		// returned.
		shadowOf(screen).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	@Test
	public void mediaIsTakenAttachedToWaypointsViewedAndListed() throws Exception {
		// Only this test marks storage as mounted; the second test relies on the state left unset.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String action : new String[] { MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE,
				MediaStore.Audio.Media.RECORD_SOUND_ACTION }) {
			ResolveInfo app = new ResolveInfo();
			app.activityInfo = new ActivityInfo();
			app.activityInfo.packageName = "device.media";
			app.activityInfo.name = action;
			// Registers one resolvable app per capture action in the package manager.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), app);
		}
		OutdoorsApplication application = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		application.initialize();
		FakeGps gps = new FakeGps();
		Tool tool = Robolectric.buildActivity(Tool.class).setup().get();
		// The fix comes before the trip starts, and every point later has latitude 45.0 from it.
		gps.fix(45.0, 7.0);
		tool.startTrip("Lake loop");
		Trip trip = application.getRecordingTrip();

		tool.takePhoto();
		// Each media kind uses its own request code: 65 for photo, 66 for video and 67 for audio.
		capture(tool, MediaStore.ACTION_IMAGE_CAPTURE, 65);
		prompt(tool, "Spring");
		tool.takeVideo();
		capture(tool, MediaStore.ACTION_VIDEO_CAPTURE, 66);
		prompt(tool, "Falls");
		tool.recordAudio();
		capture(tool, MediaStore.Audio.Media.RECORD_SOUND_ACTION, 67);
		prompt(tool, "Birds");
		// Points are stored in capture order, so index 0 is the photo, 1 the video and 2 the
		// audio.
		assertEquals(3, trip.getPoints().size());
		PointOfInterest spring = trip.getPoints().get(0);
		assertEquals("Spring", spring.getName());
		assertEquals(45.0, spring.getLatitude(), 1e-9);
		assertEquals("video", trip.getPoints().get(1).getMedia().getType());
		assertEquals("audio", trip.getPoints().get(2).getMedia().getType());
		// The caller recycles the thumbnail, as it is told to; the drawable the app shows elsewhere stays whole.
		MediaManager.getThumbnail(tool, trip.getPoints().get(2).getMedia(), 0).recycle();
		assertFalse(((BitmapDrawable) tool.getResources().getDrawable(R.drawable.thumbnail_audio)).getBitmap().isRecycled());

		tool.viewMedia(spring, trip.getId());
		Intent view = shadowOf(tool).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		tool.openGallery();
		Intent open = shadowOf(tool).getNextStartedActivity();
		Activity gallery = Robolectric.buildActivity(GalleryActivity.class, open).setup().get();
		// The gallery's list is the first child of its content view.
		ListView list = (ListView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, list.getCount());
		// Rows read "name (Kind)", so the video point appears as "Falls (Video)".
		assertEquals("Falls (Video)", list.getItemAtPosition(1));
		list.performItemClick(null, 1, 1);
		assertEquals("video/*", shadowOf(gallery).getNextStartedActivity().getType());

		// The MediaActivity shortcut takes one photo and then finishes. It appends a point named
		// photo2 at the fix, with no prompt step in between.
		MediaActivity media = Robolectric.buildActivity(MediaActivity.class).setup().get();
		media.findViewById(R.id.menu_take_photo_button).performClick();
		capture(media, MediaStore.ACTION_IMAGE_CAPTURE, 65);
		assertTrue(media.isFinishing());
		PointOfInterest photo = trip.getPoints().lastElement();
		assertEquals("photo2", photo.getName());
		assertEquals(45.0, photo.getLatitude(), 1e-9);
	}

	@Test
	public void withoutStorageMediaActivitySaysSo() {
		OutdoorsApplication application = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		application.initialize();
		// Storage state is not set here, and the toast shows the screen treats the card as absent.
		Robolectric.buildActivity(Tool.class).setup().get().startTrip("Lake loop");
		MediaActivity media = Robolectric.buildActivity(MediaActivity.class).setup().get();
		media.findViewById(R.id.menu_take_photo_button).performClick();
		assertEquals("No SD card is available.", ShadowToast.getTextOfLatestToast());
		// saveMediaData fails with IOException in the same state.
		assertThrows(IOException.class, () -> MediaManager.saveMediaData(media, new Media("Spring", Media.TYPE_PHOTO), new byte[] { 1 }));
	}
}
