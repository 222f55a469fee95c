package com.welvavex.mobile.android.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.DialogEditItem;
import com.welvavex.mobile.android.inapp.MapProductViewActivity;
import com.welvavex.mobile.android.inapp.SQLitePurchaseManager;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;
import com.welvavex.standin.StandInServerRule;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DigitalMapBundlesTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	private static MapProductViewActivity productView(int placeId) throws Exception {
		MapProductViewActivity view = Robolectric.buildActivity(MapProductViewActivity.class, new Intent().putExtra("placeId", placeId)).setup().get();
		StandInServerRule.waitFor(() -> ((Button) view.findViewById(R.id.productPurchase)).getText().length() > 0
				&& (view.findViewById(R.id.subproducts).isShown() || view.findViewById(R.id.map_view).isShown()));
		return view;
	}

	@Test
	public void searchesPlacesByTypeAndNameAndOpensTheirProduct() throws Exception {
		StoreDigitalMapBundles menu = Robolectric.setupActivity(StoreDigitalMapBundles.class);
		((ViewGroup) menu.findViewById(R.id.store_digital_maps_view)).getChildAt(0).performClick();
		Intent states = shadowOf(menu).getNextStartedActivity();
		assertEquals("State", states.getStringExtra("placeType"));

		ActivityController<SearchDigitalMapBundles> search = Robolectric.buildActivity(SearchDigitalMapBundles.class, states).setup();
		ListView list = (ListView) search.get().findViewById(R.id.digitalSearchResultsList);
		StandInServerRule.waitFor(() -> list.getAdapter().getCount() == 3);
		((EditText) search.get().findViewById(R.id.digitalSearchEditText)).setText("Col");
		StandInServerRule.waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Colorado Topo Maps", ((TextView) row.findViewById(R.id.place_name)).getText().toString());
		row.performClick();
		assertEquals(8, shadowOf(search.get()).getNextStartedActivity().getIntExtra("placeId", 0));
		search.pause().saveInstanceState(new Bundle());
	}

	@Test
	public void productViewListsPartsShowsMapsAndSendsLinksOnlyForOwners() throws Exception {
		com.welvavex.mobile.android.WelvavexBaseApplication.getInstance().getPlacesManager().checkPlacesValidity();
		MapProductViewActivity california = productView(6);
		ViewGroup parks = (ViewGroup) california.findViewById(R.id.productList1);
		assertEquals(2, parks.getChildCount());
		assertEquals("Yosemite National Park", ((TextView) parks.getChildAt(1)).getText().toString());
		assertEquals(1, ((ViewGroup) california.findViewById(R.id.productList2)).getChildCount());
		california.findViewById(R.id.productPurchase).performClick();
		assertEquals("In-app purchases are not available right now.", ShadowToast.getTextOfLatestToast());
		parks.getChildAt(1).performClick();
		assertEquals(101, shadowOf(california).getNextStartedActivity().getIntExtra("placeId", 0));

		File kml = new File(california.getFilesDir(), "kml/5101.kml");
		kml.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(kml)) {
			out.write("<kml><coordinates>-119.9,37.5 -119.2,37.5 -119.2,38.2 -119.9,38.2</coordinates></kml>");
		}
		assertEquals(View.VISIBLE, productView(101).findViewById(R.id.map_view).getVisibility());

		SQLitePurchaseManager.getInstance().savePurchases(-1,
				Arrays.asList(new InAppPurchase(1006, "DigitalMapBundlesState", "California", System.currentTimeMillis(), 0)));
		MapProductViewActivity owned = productView(6);
		Button sendLink = (Button) owned.findViewById(R.id.productPurchase);
		assertEquals("Send link", sendLink.getText().toString());
		sendLink.performClick();
		StandInServerRule.waitFor(() -> shadowOf(owned).peekNextStartedActivityForResult().requestCode == 55);
		Intent prompt = shadowOf(owned).getNextStartedActivityForResult().intent;
		assertEquals(DialogEditItem.class.getName(), prompt.getComponent().getClassName());
		shadowOf(owned).receiveResult(prompt, 2, new Intent().putExtra("itemValue", "hiker@example.com"));
		StandInServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("The link was sent to hiker@example.com.", message.getText().toString());
	}
}
