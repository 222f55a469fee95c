/*
 * Tests PurchaseManager over purchases saved straight into SQLitePurchaseManager, together with
 * the billing broadcasts and the rule's server. A manager registered on an activity reports
 * billing errors by broadcast and toast; after detach, makePurchase throws. Ownership is decided
 * by saved purchases, their expiry times and whether the server holds them. Anonymous purchases,
 * saved under user id -1, can be moved to the logged-in user.
 */
package com.welvavex.mobile.android.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;
import com.welvavex.outdoors.gpsapp.restapi.ActivateSDCard;
import com.welvavex.standin.StandInServerRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test starts with a fresh server from the rule.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

	/**
	 * One day in milliseconds. Because it is a long, 400 * DAY = 34,560,000,000 stays exact, while
	 * that product in int arithmetic would overflow.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/**
	 * Records callback outcomes in the order they arrive, so the second test reads the sync result
	 * at index 0 and the activation result at index 1.
	 */
	private final List<Object> results = new ArrayList<Object>();

	/** Test code pays for a purchase: the only way one is ever in force here. */
	private static void paid(long userId, InAppPurchase... purchases) {
		SQLitePurchaseManager.getInstance().savePurchases(userId, Arrays.asList(purchases));
	}

	@Test
	public void aPurchaseComesBackUnpaid() throws Exception {
		PurchaseManager purchases = PurchaseManager.getInstance();
		// Registering with an activity and then running the looper lets the manager set up before
		// a purchase is made.
		purchases.register(Robolectric.buildActivity(Activity.class).setup().get());
		shadowOf(Looper.getMainLooper()).idle();

		// Billing is unavailable, so the manager broadcasts ACTION_INAPP_ERROR with
		// RESULT_BILLING_UNAVAILABLE and shows a toast. Product 998 then counts as not purchased
		// and as expired.
		purchases.makePurchase(998, "offlinemapsyearly", true);
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals(InAppManager.ACTION_INAPP_ERROR, last.getAction());
		assertEquals("RESULT_BILLING_UNAVAILABLE", last.getStringExtra(InAppManager.INAPP_ERROR));
		assertEquals("In-app purchases are not available right now.", ShadowToast.getTextOfLatestToast());
		assertFalse(purchases.isPurchased(998));
		assertTrue(purchases.isExpired(998));
		assertFalse(purchases.isMapCachingAvailable());

		// Saving 998 is enough to make it purchased and to turn on map caching, but it gives no
		// elite status.
		paid(-1, new InAppPurchase(998, "OfflineMaps", "Offline maps", System.currentTimeMillis(), 0));
		assertTrue(purchases.isPurchased(998));
		assertTrue(purchases.isMapCachingAvailable());
		assertFalse(purchases.isElite());

		purchases.detach();
		try {
			purchases.makePurchase(998, "offlinemapsyearly", true);
			// Reached only if makePurchase did not throw after detach, in which case the test
			// fails.
			assertTrue("detached, no purchase can start", false);
		} catch (WelvavexException e) {
			assertEquals("In-app purchases are not available right now.", e.getMessage());
		}
	}

	@Test
	public void aCompletedPurchaseCountsOnlyAsTheServerHoldsIt() throws Exception {
		paid(-1, new InAppPurchase(998, "OfflineMaps", "Offline maps", System.currentTimeMillis(), 0));
		PurchaseManager.getInstance().register(Robolectric.buildActivity(Activity.class).setup().get());
		// The completion broadcast makes the manager check with the server. The test waits until
		// PURCHASE_COMPLETED is the latest broadcast, and then the locally saved 998 no longer
		// gives map caching.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(InAppManager.ACTION_INAPP_COMPLETE));
		final List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		StandInServerRule.waitFor(() -> PurchaseManager.PURCHASE_COMPLETED.equals(sent.get(sent.size() - 1).getAction()));
		assertFalse(PurchaseManager.getInstance().isMapCachingAvailable());
		PurchaseManager.getInstance().detach();
	}

	@Test
	public void expiryAndAnonymousPurchases() {
		long now = System.currentTimeMillis();
		ConfigurationManager.userId.set(7);
		// Purchase 995 ended a day ago and 996 ends in 3 days. The live 996 makes the user elite
		// and near expiry, and map caching is available as well.
		paid(7, new InAppPurchase(995, "EliteMembership", "Elite", now - 400 * DAY, now - DAY),
				new InAppPurchase(996, "EliteMembership", "Elite", now - 27 * DAY, now + 3 * DAY));
		PurchaseManager purchases = PurchaseManager.getInstance();
		assertTrue(purchases.isExpired(995));
		assertTrue(purchases.isElite());
		assertTrue(purchases.isEliteNearExpired());
		assertTrue(purchases.isMapCachingAvailable());

		// The purchase is saved under -1, so it is anonymous. With an expiry of 0 it is purchased,
		// is not near expiry, and has an empty expiration string.
		paid(-1, new InAppPurchase(1, "PublicLands", "Public lands", now, 0));
		assertTrue(SQLitePurchaseManager.getInstance().anonymousPurchaseExists());
		assertTrue(purchases.isPurchased(1));
		assertFalse(purchases.isNearExpired(1));
		assertEquals("", purchases.getExpiration(1));

		// Moving purchases leaves no anonymous purchase, and user 7 then has three: the two elite
		// purchases and product 1.
		purchases.moveAnonymousPurchasesToThisUser();
		assertFalse(SQLitePurchaseManager.getInstance().anonymousPurchaseExists());
		assertEquals(3, SQLitePurchaseManager.getInstance().getPurchasesByUserId(7).size());
	}

	@Test
	public void syncKeepsWhatTheServerHoldsAndCodesAreRefused() throws Exception {
		paid(-1, new InAppPurchase(999, "Weather", "Weather maps", System.currentTimeMillis(), 0));
		// The sync reports success, yet 999, which was saved only locally, is then not purchased:
		// the server's list wins.
		PurchaseManager.getInstance().syncPurchases(new SuccessFailListener() {
			public void success(Object successfulItem) {
				results.add("synced");
			}

			public void failure(Object failureItem, String details) {
				results.add(details);
			}
		});
		StandInServerRule.waitFor(() -> results.size() == 1);
		assertEquals("synced", results.get(0));
		assertFalse(PurchaseManager.getInstance().isPurchased(999));

		ActivateSDCard activate = new ActivateSDCard(new RestAPISuccessFailureListener() {
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				results.add("activated");
			}

			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				results.add(e);
			}
		}, null);
		// The server refuses the code. The failure callback receives a WelvavexException carrying
		// the refusal message, stored at index 1 after "synced".
		activate.setSdCode("SD-1234");
		activate.execute(false);
		assertTrue(results.get(1) instanceof WelvavexException);
		assertEquals("This activation code is not valid.", ((Exception) results.get(1)).getMessage());
	}
}
