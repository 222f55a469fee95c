/*
 * Drives the digital map bundle screens under Robolectric: the bundle menu starts a search for a
 * place type, the search list narrows as text is typed, and a tapped row starts the product view
 * with a place id. Product views load asynchronously from the server held by StandInServerRule, so
 * checks poll with waitFor instead of asserting at once. The last test saves a purchase record so
 * that the purchase button becomes a link sender, which asks for an address through DialogEditItem
 * and reports the send in a dialog.
 */
package com.welvavex.mobile.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;
import com.welvavex.standin.StandInServerRule;

import java.io.File;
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

	/**
	 * Builds and sets up the product view for a place id, then blocks until the purchase button
	 * has text and either the sub-product list or the map is shown, since a state view lists its
	 * parts while a single park shows a map.
	 */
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
		// The first menu row asks for places of type State, and that intent is reused unchanged to
		// build the search activity.
		Intent states = shadowOf(menu).getNextStartedActivity();
		assertEquals("State", states.getStringExtra("placeType"));

		ActivityController<SearchDigitalMapBundles> search = Robolectric.buildActivity(SearchDigitalMapBundles.class, states).setup();
		ListView list = (ListView) search.get().findViewById(R.id.digitalSearchResultsList);
		// With no text typed the list holds all three state results once loaded; typing Col
		// narrows it to a single row.
		StandInServerRule.waitFor(() -> list.getAdapter().getCount() == 3);
		((EditText) search.get().findViewById(R.id.digitalSearchEditText)).setText("Col");
		StandInServerRule.waitFor(() -> list.getAdapter().getCount() == 1);
		// The row is built straight from the adapter with no convertView, so its text and click
		// handler can be checked without the list being laid out.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Colorado Topo Maps", ((TextView) row.findViewById(R.id.place_name)).getText().toString());
		row.performClick();
		// The Colorado row carries place id 8; 0 is the default for a missing extra, so a missing
		// extra also fails this check.
		assertEquals(8, shadowOf(search.get()).getNextStartedActivity().getIntExtra("placeId", 0));
		// Pausing and saving state runs the search activity's state-saving path while a filtered
		// result list is loaded.
		search.pause().saveInstanceState(new Bundle());
	}

	@Test
	public void parkProductViewFetchesTheParksOutlineAndZoomsToIt() throws Exception {
		StoreDigitalMapBundles menu = Robolectric.setupActivity(StoreDigitalMapBundles.class);
		((ViewGroup) menu.findViewById(R.id.store_digital_maps_view)).getChildAt(1).performClick();
		SearchDigitalMapBundles search = Robolectric.buildActivity(SearchDigitalMapBundles.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		ListView list = (ListView) search.findViewById(R.id.digitalSearchResultsList);
		((EditText) search.findViewById(R.id.digitalSearchEditText)).setText("Sequoia");
		StandInServerRule.waitFor(() -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).performClick();

		MapProductViewActivity sequoia = productView(shadowOf(search).getNextStartedActivity().getIntExtra("placeId", 0));
		WelvavexMapView map = (WelvavexMapView) sequoia.findViewById(R.id.map_view);
		assertEquals(View.VISIBLE, map.getVisibility());
		// Opening the park view writes the fetched outline under files/kml, so the file's presence
		// shows the outline was downloaded.
		assertTrue(new File(sequoia.getFilesDir(), "kml/5102.kml").exists());
		assertTrue(map.getZoomLevel() >= 8);
		// The map center is kept in microdegrees, so dividing by 1e6 gives degrees; 0.2 degree is
		// the tolerance around the park's middle.
		assertEquals(36.5, map.getMapCenter().getLatitudeE6() / 1e6, 0.2);
		assertEquals(-118.65, map.getMapCenter().getLongitudeE6() / 1e6, 0.2);
	}

	@Test
	public void productViewListsPartsShowsMapsAndSendsLinksOnlyForOwners() throws Exception {
		com.welvavex.mobile.android.WelvavexBaseApplication.getInstance().getPlacesManager().checkPlacesValidity();
		MapProductViewActivity california = productView(6);
		ViewGroup parks = (ViewGroup) california.findViewById(R.id.productList1);
		assertEquals(2, parks.getChildCount());
		assertEquals("Yosemite National Park", ((TextView) parks.getChildAt(1)).getText().toString());
		assertEquals(1, ((ViewGroup) california.findViewById(R.id.productList2)).getChildCount());
		// With in-app billing unavailable, tapping purchase only shows a toast and the view stays
		// as it was.
		california.findViewById(R.id.productPurchase).performClick();
		assertEquals("In-app purchases are not available right now.", ShadowToast.getTextOfLatestToast());
		parks.getChildAt(1).performClick();
		assertEquals(101, shadowOf(california).getNextStartedActivity().getIntExtra("placeId", 0));

		// Saving a purchase of the California state bundle for user -1 makes later product views
		// for place 6 treat it as owned.
		SQLitePurchaseManager.getInstance().savePurchases(-1,
				Arrays.asList(new InAppPurchase(1006, "DigitalMapBundlesState", "California", System.currentTimeMillis(), 0)));
		// A fresh view is built because ownership is read when the view loads, not when a purchase
		// is saved.
		MapProductViewActivity owned = productView(6);
		Button sendLink = (Button) owned.findViewById(R.id.productPurchase);
		assertEquals("Send link", sendLink.getText().toString());
		sendLink.performClick();
		// Send link first starts DialogEditItem for a result with request code 55; polling covers
		// the case where that start happens asynchronously.
		StandInServerRule.waitFor(() -> shadowOf(owned).peekNextStartedActivityForResult().requestCode == 55);
		Intent prompt = shadowOf(owned).getNextStartedActivityForResult().intent;
		assertEquals(DialogEditItem.class.getName(), prompt.getComponent().getClassName());
		// Delivering result code 2 with itemValue hands the typed address back, after which the
		// view sends the link and shows a dialog that repeats the address.
		shadowOf(owned).receiveResult(prompt, 2, new Intent().putExtra("itemValue", "hiker@example.com"));
		StandInServerRule.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals("The link was sent to hiker@example.com.", message.getText().toString());
	}
}
