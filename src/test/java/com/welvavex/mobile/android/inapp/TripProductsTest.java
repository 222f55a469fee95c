/*
 * Exercises the in-app trip catalogue request and the on-device cache of featured items, with
 * StandInServerRule in place for each test. fetch builds and runs a GetInAppTripProducts request,
 * and names joins the product names into one comma-separated string, so whole pages are compared
 * in order as single strings. The second test saves boxes, packs and trips through one
 * SQLitePackageManager, closes it and reads everything back through a new one.
 */
package com.welvavex.mobile.android.inapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welvavex.mobile.android.widgets.PackageBox;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;
import com.welvavex.outdoors.gpsapp.restapi.GetInAppTripProducts;
import com.welvavex.standin.StandInServerRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TripProductsTest {

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/**
	 * The results are read as soon as execute returns, so they must be complete by then; the types
	 * become the Vector the constructor takes.
	 */
	private static GetInAppTripProducts fetch(String sort, int max, int offset, String... types) {
		GetInAppTripProducts products = new GetInAppTripProducts(null, new Vector<String>(List.of(types)), sort, max, offset);
		products.execute(false);
		return products;
	}

	/**
	 * An empty list gives an empty string, which is how a page past the end is asserted.
	 */
	private static String names(List<InAppTripProduct> products) {
		List<String> names = new ArrayList<String>();
		for (InAppTripProduct product : products) {
			names.add(product.getName());
		}
		return String.join(", ", names);
	}

	@Test
	public void mostRecentAndMostPopularPageByPage() {
		String[] types = { "BackpackerMagazinePremiumTrip", "BackpackerMagazineFeaturedPremiumTrip", "BackpackerMagazineTripPack",
				"BackpackerMagazineFeaturedTripPack" };
		// The first page of the most recent sort: max 2 at offset 0 gives the first two of the 5
		// products that the four types match.
		GetInAppTripProducts recent = fetch("MostRecent", 2, 0, types);
		assertEquals(5, recent.getTotalResultsAvailable());
		assertEquals("Wonderland Trail, Colorado Fourteeners", names(recent.getProducts()));
		// Offset 2 with max 2 asks for the third and fourth products by popularity; the total
		// stays 5 whatever the page.
		GetInAppTripProducts popular = fetch("MostPopular", 2, 2, types);
		assertEquals(5, popular.getTotalResultsAvailable());
		assertEquals("Longs Peak Keyhole, High Sierra Classics", names(popular.getProducts()));
		// Offset 6 lies past all 5 products, so the page comes back empty rather than failing.
		assertEquals("", names(fetch("MostPopular", 2, 6, types).getProducts()));
	}

	@Test
	public void featuredBoxesAndPackagesAreCached() {
		Vector<InAppTripProduct> packs = fetch("MostRecent", 10, 0, "BackpackerMagazineFeaturedTripPack").getProducts();
		Vector<InAppTripProduct> trips = fetch("MostRecent", 10, 0, "BackpackerMagazinePremiumTrip").getProducts();
		PackageBox packBox = new PackageBox();
		packBox.setId("box1");
		packBox.setPackageId("304");
		packBox.setImageData(new byte[] { 1, 2, 3 });
		PackageBox linkBox = new PackageBox();
		linkBox.setId("box2");
		// An empty package id marks a box that links to a URL instead; below, it reads back as -1.
		linkBox.setPackageId("");
		linkBox.setUrl("http://example.com/trips");

		SQLitePackageManager cache = new SQLitePackageManager(RuntimeEnvironment.getApplication());
		cache.saveBoxesInfo(new Vector<PackageBox>(List.of(packBox, linkBox)));
		cache.saveFeaturedPackagesInfo(packs);
		cache.saveFeaturedTripsInfo(trips);
		// Saving the same trips a second time must not duplicate them: the read-back below still
		// lists three names.
		cache.saveFeaturedTripsInfo(trips);
		cache.close();

		cache = new SQLitePackageManager(RuntimeEnvironment.getApplication());
		Vector<PackageBox> boxes = cache.getBoxesInfo();
		// The package id saved as the string "304" comes back as the number 304, with the image
		// bytes intact.
		assertEquals(304, boxes.get(0).getPackageId());
		assertArrayEquals(new byte[] { 1, 2, 3 }, boxes.get(0).getImageData());
		assertEquals(-1, boxes.get(1).getPackageId());
		assertEquals("http://example.com/trips", boxes.get(1).getUrl());
		InAppTripProduct pack = cache.getFeaturedPackagesInfo().get(0);
		assertEquals("High Sierra Classics", pack.getName());
		// The pack keeps its child count, price and tags through the round trip, not only its
		// name.
		assertEquals(5, pack.getChildCount());
		assertEquals(4.99, pack.getUsdPrice(), 0);
		assertEquals("Lakes", pack.getTag3());
		assertEquals("Wonderland Trail, Longs Peak Keyhole, Half Dome", names(cache.getFeaturedTripsInfo()));
		cache.close();
	}
}
