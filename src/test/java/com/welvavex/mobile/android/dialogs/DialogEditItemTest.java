/*
 * The edit-item dialog shows the label and value passed in. Confirming returns the edited value
 * with result code 2, and the caller's other extras, such as packId, come back in the result
 * intent.
 */
package com.welvavex.mobile.android.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogEditItemTest {

	@Test
	public void returnsTheTypedValueWithTheCallersExtras() {
		// The application is initialised before the dialog is built.
		com.welvavex.mobile.android.WelvavexBaseApplication.getInstance().initialize();
		Intent intent = new Intent().putExtra("itemLabel", "Pack name").putExtra("itemValue", "Alps")
				.putExtra("itemInputType", InputType.TYPE_CLASS_TEXT).putExtra("packId", 5);
		DialogEditItem dialog = Robolectric.buildActivity(DialogEditItem.class, intent).setup().get();
		assertEquals("Pack name", ((TextView) dialog.findViewById(R.id.itemLabelView1)).getText().toString());
		EditText value = (EditText) dialog.findViewById(R.id.editText1);
		assertEquals("Alps", value.getText().toString());
		value.setText("Dolomites");
		// The left button confirms the edit; no view is needed for the click.
		dialog.leftClicked(null);
		assertEquals(2, shadowOf(dialog).getResultCode());
		assertEquals("Dolomites", shadowOf(dialog).getResultIntent().getStringExtra("itemValue"));
		// The caller's own extra comes back unchanged next to the value.
		assertEquals(5, shadowOf(dialog).getResultIntent().getIntExtra("packId", 0));
	}
}
