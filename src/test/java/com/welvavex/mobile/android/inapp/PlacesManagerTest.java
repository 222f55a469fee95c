/*
 * Tests PlacesManager and the place-detail and send-link REST calls against the server that
 * StandInServerRule runs. The places test loads places, queries them by type, parent and name,
 * then makes the loaded data stale, stops the server and checks the data again. The second test
 * runs GetPlaceDetails and SendLink synchronously with execute(false), and checks a malformed
 * email through the failure callback.
 */
package com.welvavex.mobile.android.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.preference.PreferenceManager;

import com.welvavex.mobile.exceptions.EmailAddressFormatException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Place;
import com.welvavex.outdoors.gpsapp.restapi.GetPlaceDetails;
import com.welvavex.outdoors.gpsapp.restapi.SendLink;
import com.welvavex.standin.StandInServerRule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets a fresh server from the rule.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesManagerTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/**
	 * Reads place_name from every row until the cursor is exhausted and closes it. The names are
	 * joined with ", ", so "" means no rows.
	 */
	private static String names(Cursor cursor) {
		List<String> names = new ArrayList<String>();
		while (cursor.moveToNext()) {
			names.add(cursor.getString(cursor.getColumnIndex("place_name")));
		}
		cursor.close();
		return String.join(", ", names);
	}

	@Test
	public void placesByTypeParentAndName() throws Exception {
		PlacesManager places = new PlacesManager(RuntimeEnvironment.getApplication());
		// The first check loads the places from the server.
		places.checkPlacesValidity();
		assertEquals("California, Colorado, Washington", names(places.getPlacesCursor("State", 0)));
		assertEquals("Mount Rainier National Park, Rocky Mountain National Park, Sequoia National Park, Yosemite National Park",
				names(places.getPlacesCursor("NationalPark", 0)));
		// Parent id 6 narrows the national parks to two.
		assertEquals("Sequoia National Park, Yosemite National Park", names(places.getPlacesCursor("NationalPark", 6)));
		// "mount" matches "Mount" and "Mountain", so the name filter ignores case and matches
		// within names.
		assertEquals("Mount Rainier National Park, Rocky Mountain National Park",
				names(places.getPlacesCursor("NationalPark", 0, "mount")));

		// out of date and the server gone: the places loaded stay
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("places_loaded_time", 0).commit();
		// With the load time set to 0 and the server stopped, the validity check fails to reload.
		// The places already loaded are kept and still answer queries.
		rule.server.stop();
		places.checkPlacesValidity();
		assertEquals("Boulder County", names(places.getPlacesCursor("County", 8)));
	}

	@Test
	public void placeDetailsAndSendLink() throws Exception {
		GetPlaceDetails details = new GetPlaceDetails(null, 8);
		details.execute(false);
		Place place = details.getPlace();
		assertEquals(8, place.getPlaceId());
		// Place 8's details arrive with its media object and its product, a
		// "DigitalMapBundlesState" product.
		assertEquals(5008, place.getMediaObjectId());
		assertEquals(1008, place.getProduct().getProductId());
		assertEquals("DigitalMapBundlesState", place.getProduct().getProductType());

		SendLink link = new SendLink(null, "hiker@example.com", 8, -1);
		link.execute(false);
		assertEquals("hiker@example.com", link.getReturnEmail());

		// Kept final so the anonymous listener can add to it. It collects the exceptions that the
		// failure callback receives.
		final List<Exception> errors = new ArrayList<Exception>();
		new SendLink(new RestAPISuccessFailureListener() {
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
			}

			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				errors.add(e);
			}
		}, "hiker.example.com", 8, -1).execute(false);
		// An address without "@" fails through the listener with EmailAddressFormatException,
		// which is not thrown to the caller.
		assertTrue(errors.get(0) instanceof EmailAddressFormatException);
	}
}
