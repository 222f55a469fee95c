/*
 * Walks the app's screens one activity at a time. Each started intent names the next activity
 * class, which Robolectric builds and runs through setup, and the loop ends at the first activity
 * that starts none. shown numbers the captures in the order met. lastDialog keeps a dialog from
 * being captured again while it is still the latest.
 */
package com.welvavex.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as a user does (README: the start command): with the server stand-in running,
 * it launches the manifest's launcher activity and follows each activity it starts, printing what
 * each screen (and a dialog over it) shows and saving a PNG of it under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	private int shown;
	private Dialog lastDialog;

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (next != null) {
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(screen, next).setup().get();
			// Runs what the activity posted to the main looper, so the capture shows its settled
			// state.
			ShadowLooper.idleMainLooper();
			show(screen.getSimpleName(), activity.getWindow().getDecorView());
			Dialog dialog = ShadowDialog.getLatestDialog();
			// getLatestDialog can still return a dialog from an earlier screen, hence the checks
			// against lastDialog and isShowing.
			if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
				lastDialog = dialog;
				show(dialog.getClass().getSimpleName(), dialog.getWindow().getDecorView());
			}
			next = shadowOf(activity).getNextStartedActivity();
		}
	}

	private void show(String name, View view) throws Exception {
		StringBuilder text = new StringBuilder();
		collectText(view, text);
		System.out.println("== " + name + " ==" + text);
		// Width is fixed at 480 and height capped at 800, so every capture is 480 pixels wide.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		// A view measured to no height would need a zero-height bitmap, which createBitmap
		// refuses; 1 keeps it drawable.
		view.layout(0, 0, view.getMeasuredWidth(), Math.max(1, view.getMeasuredHeight()));
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Opaque black under the view, so its transparent parts show black in the PNG.
		bitmap.eraseColor(0xFF000000);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/start");
		dir.mkdirs();
		// Numbers start at 01 and have two digits, so files sort in the order met, e.g.
		// 03-name.png for the third capture.
		try (OutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shown, name)))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void collectText(View view, StringBuilder text) {
		// An invisible or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
