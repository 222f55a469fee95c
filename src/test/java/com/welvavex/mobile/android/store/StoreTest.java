/*
 * Checks the store screens: the store front list, the item details screen with its buy buttons,
 * and the list of the user's purchases. Purchases are written straight into SQLitePurchaseManager
 * for user -1 through paid, and screens then show them either when built afterwards or after a
 * PURCHASE_COMPLETED broadcast. Item details are opened with the intent that details builds,
 * carrying the title, product id, SKU and the eliteFeature flag.
 */
package com.welvavex.mobile.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.android.inapp.SQLitePurchaseManager;
import com.welvavex.outdoors.backpacker.login.LoginActivity;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;
import com.welvavex.standin.StandInServerRule;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * Milliseconds in one day, used to put expirations 30 days ahead of now.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@Rule
	public StandInServerRule rule = new StandInServerRule();

	/** Test code pays for a purchase of the user nobody (-1): the only way one is in force here. */
	private static InAppPurchase paid(int productId, String type, long expiration) {
		// The title is the type followed by " maps", which MyPurchases later shows as both title
		// and description; callers pass an expiration of 0 or a future time.
		InAppPurchase purchase = new InAppPurchase(productId, type, type + " maps", System.currentTimeMillis(), expiration);
		SQLitePurchaseManager.getInstance().savePurchases(-1, Arrays.asList(purchase));
		return purchase;
	}

	/**
	 * Reads the text of the view with the given id inside one row of a list built as a ViewGroup.
	 */
	private static String text(ViewGroup rows, int row, int id) {
		return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
	}

	private static Intent details(int titleId, int productId, String sku) {
		// The component is named explicitly for StoreItemDetails; the title is resolved through a
		// throwaway activity because this static helper has no context of its own.
		Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.welvavex.outdoors.backpacker.android", StoreItemDetails.class.getName());
		return intent.putExtra("eliteItem", Robolectric.setupActivity(Activity.class).getString(titleId))
				.putExtra("productId", productId).putExtra("productSku", sku).putExtra("eliteFeature", true);
	}

	@Test
	public void storeFrontShowsProductsRefreshesOnPurchaseAndOpensRows() {
		Activity caller = Robolectric.setupActivity(Activity.class);
		// The application starts the store front from a caller activity, and that started intent
		// is what builds StoreFrontList.
		com.welvavex.mobile.android.WelvavexBaseApplication.getInstance().showUpgradeActivity(caller);
		StoreFrontList store = Robolectric.buildActivity(StoreFrontList.class, shadowOf(caller).getNextStartedActivity()).setup().get();
		ViewGroup rows = (ViewGroup) store.findViewById(R.id.store_front_view);
		// The front has six rows, and row 4 is the weather maps item, whose description is the
		// sales text until the item is bought.
		assertEquals(6, rows.getChildCount());
		assertEquals(store.getString(R.string.elite_weathermaps_desc), text(rows, 4, R.id.textItemDesc));

		InAppPurchase weather = paid(999, "Weather", System.currentTimeMillis() + 30 * DAY);
		store.sendBroadcast(new Intent(PurchaseManager.PURCHASE_COMPLETED));
		// The broadcast is delivered on the main looper, so it must be idled before the rows are
		// read; the count staying at 6 shows the list is rebuilt, not appended to.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, rows.getChildCount());
		assertEquals("Expires: " + weather.getExpirationDate(), text(rows, 4, R.id.textItemDesc));

		// Row 2 opens StoreDigitalMapBundles with product 998 and the digital map title as
		// eliteItem.
		rows.getChildAt(2).performClick();
		Intent next = shadowOf(store).getNextStartedActivity();
		assertEquals(StoreDigitalMapBundles.class.getName(), next.getComponent().getClassName());
		assertEquals(998, next.getIntExtra("productId", 0));
		assertEquals(store.getString(R.string.elite_digitalmap), next.getStringExtra("eliteItem"));
	}

	@Test
	public void buyingEndsUnpaidAndLoginSyncsPurchases() throws Exception {
		// Details for product 996 with SKU elitemonthly show both the month and the year buttons.
		StoreItemDetails elite = Robolectric.buildActivity(StoreItemDetails.class, details(R.string.elite_membership, 996, "elitemonthly")).setup().get();
		assertEquals(View.VISIBLE, elite.findViewById(R.id.button_year).getVisibility());
		elite.findViewById(R.id.button_month).performClick();
		assertEquals("In-app purchases are not available right now.", ShadowToast.getTextOfLatestToast());
		// A purchase that cannot start leaves the user without elite status and the details screen
		// open.
		assertTrue(!PurchaseManager.getInstance().isElite() && !elite.isFinishing());

		// Registers an account on the server with the same credentials the login form receives
		// below.
		new RegisterUserBP(null, "", "secret1", "buyer@example.com", false).execute(false);
		// The first touchable view in the login layout starts LoginActivity for the details
		// screen.
		elite.findViewById(R.id.layout_login_button).getTouchables().get(0).performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(elite).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.edit_email)).setText("buyer@example.com");
		((EditText) login.findViewById(R.id.edit_password)).setText("secret1");
		login.findViewById(R.id.button_login).performClick();
		// A successful login finishes the details screen with RESULT_OK, after which product 996
		// counts as expired in the purchase manager.
		StandInServerRule.waitFor(() -> elite.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(elite).getResultCode());
		assertTrue(PurchaseManager.getInstance().isExpired(996));
	}

	@Test
	public void anOwnedItemOffersNoPurchase() {
		// With product 999 already recorded as paid, the details screen hides the year button, so
		// nothing can be bought.
		paid(999, "Weather", 0);
		StoreItemDetails weather = Robolectric.buildActivity(StoreItemDetails.class, details(R.string.elite_weathermaps, 999, "advweatheryearly")).setup().get();
		assertEquals(View.GONE, weather.findViewById(R.id.button_year).getVisibility());
	}

	@Test
	public void myPurchasesListsPurchasesOrThePlaceholder() {
		ViewGroup rows = (ViewGroup) Robolectric.setupActivity(MyPurchases.class).findViewById(R.id.store_front_view);
		// With no purchases the list holds one placeholder row instead of being empty.
		assertEquals(1, rows.getChildCount());
		assertEquals("You have no purchases yet", text(rows, 0, R.id.textItemTitle));

		InAppPurchase weather = paid(999, "Weather", System.currentTimeMillis() + 30 * DAY);
		rows = (ViewGroup) Robolectric.setupActivity(MyPurchases.class).findViewById(R.id.store_front_view);
		assertEquals(1, rows.getChildCount());
		assertEquals("Weather maps", text(rows, 0, R.id.textItemTitle));
		assertEquals("Weather maps", text(rows, 0, R.id.textItemDesc));
		assertEquals("Purchased on: " + weather.getPurchaseDate(), text(rows, 0, R.id.textItemPurchased));
		assertEquals("Expires: " + weather.getExpirationDate(), text(rows, 0, R.id.textItemExp));
	}
}
