package com.welvavex.mobile.android.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ToolJumpDialogTest {

	/** The screen keeps the dialog; a later showing closed without a pick must not jump again. */
	@Test
	public void pickIsForgottenWhenShownAgain() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ToolJumpDialog jump = new ToolJumpDialog(activity);
		jump.show();
		ListView list = (ListView) ((android.view.ViewGroup) jump.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals("com.welvavex.outdoors.backpacker.tools.CompassActivity", jump.getActivityName());
		assertEquals(0, jump.getPrecondition());

		jump.show();
		jump.cancel();
		assertNull(jump.getActivityName());
	}
}
