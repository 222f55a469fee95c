/*
 * Checks that a browsable VIEW link with the app's scheme opens BrowserActivity. The activity
 * copies each query parameter into the GetIt preferences and then starts the main page, with or
 * without a query.
 */
package com.welvavex.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.welvavex.outdoors.backpacker.android.MainPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

	@Test
	public void deepLinkStoresItsQueryAndOpensTheMainPage() {
		// Three parameters, the last one with no value.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("backpacker://?uid=42&campaign=spring&empty"));
		view.addCategory(Intent.CATEGORY_BROWSABLE);
		// The manifest has to route this intent to BrowserActivity for the link to work at all.
		assertEquals(BrowserActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, view).setup().get();

		SharedPreferences getIt = browser.getSharedPreferences("GetIt", 0);
		assertEquals("42", getIt.getString("uid", null));
		assertEquals("spring", getIt.getString("campaign", null));
		// A parameter with no value is stored as an empty string, not left out.
		assertEquals("", getIt.getString("empty", null));
		assertEquals(MainPageActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());

		// a link without a query still opens the main page
		BrowserActivity bare = Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("backpacker://open"))).setup().get();
		// The started activity is the main page even when there is nothing to store.
		assertEquals(MainPageActivity.class.getName(), shadowOf(bare).getNextStartedActivity().getComponent().getClassName());
	}
}
