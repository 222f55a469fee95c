/*
 * Checks PackageSelector, which fills image views mapped to package keys with featured package
 * images and opens PackageViewActivity when one is tapped. The layout is built by hand in
 * showPackages, and the test runs it twice: the first run must wait for the image to arrive, and
 * the second, in a fresh activity, has the image as soon as showPackages returns. The tap's intent
 * carries the package's product id, name, trip count, price and tags.
 */
package com.welvavex.mobile.android.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvavex.mobile.android.HelpActivity;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.PackageViewActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.standin.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Nothing in the app hosts the featured boxes, so a plain activity of the app holds them here. */
@RunWith(RobolectricTestRunner.class)
public class PackageSelectorTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/**
	 * Puts one image view with a generated id in a container with id container, maps package key
	 * box1 to it, and asks the selector to show packages.
	 */
	private static ImageView showPackages(Activity activity) {
		LinearLayout container = new LinearLayout(activity);
		container.setId(R.id.container);
		ImageView box = new ImageView(activity);
		box.setId(View.generateViewId());
		container.addView(box);
		activity.setContentView(container);
		PackageSelector selector = new PackageSelector(activity);
		selector.mapPackageToView("box1", box.getId());
		selector.showPackages();
		return box;
	}

	@Test
	public void cachedBoxesAreShownAndATapOpensThePackage() throws Exception {
		// The last featured download time is reset to 0 before the first run, which then has to
		// wait for its image.
		ConfigurationManager.lastFeaturedTripPacksDateTime.set(0L);
		ImageView downloaded = showPackages(Robolectric.setupActivity(HelpActivity.class));
		StandInServerRule.waitFor(() -> downloaded.getDrawable() != null);
		Activity activity = Robolectric.setupActivity(HelpActivity.class);
		ImageView box = showPackages(activity);
		// No waiting here: the second selector shows the image as soon as showPackages returns.
		assertNotNull(box.getDrawable());
		box.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PackageViewActivity.class.getName(), intent.getComponent().getClassName());
		// The extras describe the package behind box1: product 304, five trips, price 4.99 and
		// Lakes as its third tag.
		assertEquals(304, intent.getIntExtra("productId", 0));
		assertEquals("High Sierra Classics", intent.getStringExtra("packageName"));
		assertEquals(5, intent.getIntExtra("packageTripCount", 0));
		assertEquals(4.99, intent.getDoubleExtra("packagePrice", 0), 0);
		assertEquals("Lakes", intent.getStringExtra("packageTag3"));
	}
}
