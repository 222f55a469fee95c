package com.welvavex.mobile.android.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Xml;
import android.widget.Toast;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.outdoors.gpsapp.dao.InAppPurchase;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;

/**
 * What the user has bought and whether it is in force, and buying through the Market's billing
 * service. The purchases are the server's (syncPurchases keeps a copy in SQLitePurchaseManager);
 * those made while nobody was logged in count as well. Products: 995 and 996 the elite membership
 * (yearly, monthly), 998 offline maps.
 */
public class PurchaseManager {

	/** Sent to everyone once a purchase has gone through and the purchases were synced. */
	public static final String PURCHASE_COMPLETED = "com.welvavex.mobile.android.inapp.PURCHASE_COMPLETED";

	private static final int[] ELITE = { 995, 996 };
	private static final int OFFLINE_MAPS = 998;
	private static final long NEAR_EXPIRY = DateTime.daysToMilliseconds(7);

	/** Product types by a part of their name, with their icons and names. */
	private static final String[] TYPES = { "EliteMembership", "DigitalMapBundles", "PublicLands", "Weather", "OfflineMaps", "Trip" };
	private static final int[] TYPE_ICONS = { R.drawable.icon_store_elite, R.drawable.icon_store_bundles, R.drawable.icon_store_overlay,
			R.drawable.icon_store_weather, R.drawable.icon_store_offline_maps, R.drawable.icon_store_protrips };
	private static final int[] TYPE_NAMES = { R.string.elite_membership, R.string.elite_digitalmap, R.string.elite_publicland,
			R.string.elite_weathermaps, R.string.elite_offline_maps, R.string.elite_pro_trips };

	private static PurchaseManager instance;

	private final Context context;
	private InAppManager inAppManager;
	private Activity activity;

	private final BroadcastReceiver billingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (InAppManager.ACTION_INAPP_INITIATE.equals(action) && activity != null) {
				// the Market's checkout screen
				try {
					PendingIntent checkout = intent.getParcelableExtra(InAppManager.INAPP_INITIATE);
					activity.startIntentSender(checkout.getIntentSender(), null, 0, 0, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (InAppManager.ACTION_INAPP_COMPLETE.equals(action)) {
				// the server checks the purchase with the Market; its list is what counts
				syncPurchases(new SuccessFailListener() {
					public void success(Object successfulItem) {
						PurchaseManager.this.context.sendBroadcast(new Intent(PURCHASE_COMPLETED));
					}

					public void failure(Object failureItem, String details) {
					}
				});
			} else if (InAppManager.ACTION_INAPP_ERROR.equals(action)) {
				Toast.makeText(context, R.string.billing_unavailable, Toast.LENGTH_LONG).show();
			}
		}
	};

	private PurchaseManager(Context context) {
		this.context = context.getApplicationContext();
	}

	/** The one instance, made on first use with the application's context. */
	public static synchronized PurchaseManager getInstance() {
		if (instance == null) {
			instance = new PurchaseManager(Application.getPlatformProvider().getContext());
		}
		return instance;
	}

	/** Connects to the billing service; purchases start from this activity. */
	public void register(Activity activity) {
		this.activity = activity;
		if (inAppManager == null) {
			inAppManager = new InAppManager(context);
			IntentFilter filter = new IntentFilter(InAppManager.ACTION_INAPP_INITIATE);
			filter.addAction(InAppManager.ACTION_INAPP_COMPLETE);
			filter.addAction(InAppManager.ACTION_INAPP_ERROR);
			context.registerReceiver(billingReceiver, filter);
		}
	}

	/** Lets go of the billing service and the activity. */
	public void detach() {
		if (inAppManager != null) {
			context.unregisterReceiver(billingReceiver);
			inAppManager.shutDown();
			inAppManager = null;
		}
		activity = null;
	}

	/** Asks the billing service to sell the product; the answer comes later. */
	public void makePurchase(int productId, String sku, boolean isSubscription) throws WelvavexException {
		if (inAppManager == null) {
			throw new WelvavexException(context.getString(R.string.billing_unavailable));
		}
		try {
			inAppManager.requestPurchase(sku, productId, isSubscription);
		} catch (RemoteException e) {
			throw new WelvavexException(context.getString(R.string.billing_unavailable));
		}
	}

	/** Fetches the user's purchases from the server and keeps them; the listener hears on the main thread. */
	public void syncPurchases(final SuccessFailListener listener) {
		final long userId = ConfigurationManager.userId.get();
		new GetPurchases(new RestAPISuccessFailureListener() {
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				SQLitePurchaseManager.getInstance().savePurchases(userId, ((GetPurchases) successfulMethod).purchases);
				report(listener, null);
			}

			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				report(listener, e.getMessage());
			}
		}).execute(true);
	}

	private void report(final SuccessFailListener listener, final String error) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if (error == null) {
						listener.success(null);
					} else {
						listener.failure(null, error);
					}
				}
			});
		}
	}

	/** Gives the purchases made while nobody was logged in to the user now logged in. */
	public void moveAnonymousPurchasesToThisUser() {
		SQLitePurchaseManager.getInstance().moveAnonymousPurchases(ConfigurationManager.userId.get());
	}

	public boolean isPurchased(int productId) {
		return current(productId) != null;
	}

	/** True unless a purchase of the product is in force. */
	public boolean isExpired(int productId) {
		return current(productId) == null;
	}

	public boolean isElite() {
		return current(ELITE) != null;
	}

	public boolean isMapCachingAvailable() {
		return isElite() || isPurchased(OFFLINE_MAPS);
	}

	public String getExpiration(int productId) {
		return expiration(current(productId));
	}

	public String getEliteExpiration() {
		return expiration(current(ELITE));
	}

	public boolean isNearExpired(int productId) {
		return nearExpired(current(productId));
	}

	public boolean isEliteNearExpired() {
		return nearExpired(current(ELITE));
	}

	/** The icon of a product type, -1 for none. */
	public int getProductTypeIcon(String productType) {
		int type = typeIndex(productType);
		return type == -1 ? -1 : TYPE_ICONS[type];
	}

	/** The name of a product type, -1 for none. */
	public int getProductTypeString(String productType) {
		int type = typeIndex(productType);
		return type == -1 ? -1 : TYPE_NAMES[type];
	}

	private static int typeIndex(String productType) {
		for (int i = 0; productType != null && i < TYPES.length; i++) {
			if (productType.contains(TYPES[i])) {
				return i;
			}
		}
		return -1;
	}

	/** Of the purchases in force of these products, the one that lasts longest; null for none. */
	private InAppPurchase current(int... productIds) {
		long userId = ConfigurationManager.userId.get();
		ArrayList<InAppPurchase> purchases = SQLitePurchaseManager.getInstance().getPurchasesByUserId(userId);
		if (userId != -1) {
			purchases.addAll(SQLitePurchaseManager.getInstance().getPurchasesByUserId(-1));
		}
		InAppPurchase longest = null;
		long now = System.currentTimeMillis();
		for (InAppPurchase purchase : purchases) {
			for (int productId : productIds) {
				if (purchase.getProductId() == productId && end(purchase) > now && (longest == null || end(purchase) > end(longest))) {
					longest = purchase;
				}
			}
		}
		return longest;
	}

	private static long end(InAppPurchase purchase) {
		return purchase.expires() ? purchase.getExpirationTime() : Long.MAX_VALUE;
	}

	private static String expiration(InAppPurchase purchase) {
		return purchase == null ? "" : purchase.getExpirationDate();
	}

	private static boolean nearExpired(InAppPurchase purchase) {
		return purchase != null && purchase.expires() && purchase.getExpirationTime() - System.currentTimeMillis() < NEAR_EXPIRY;
	}

	/**
	 * The user's purchases on the server:
	 * {@code <purchase><productId/><productType/><productName/><purchaseTime/><expirationTime/></purchase>...}
	 */
	private static class GetPurchases extends RestAPIMethod {

		final ArrayList<InAppPurchase> purchases = new ArrayList<InAppPurchase>();

		GetPurchases(RestAPISuccessFailureListener listener) {
			super(listener);
		}

		@Override
		protected boolean isAuthTokenRequired() {
			return true;
		}

		@Override
		protected String getMethodName() {
			return "InApp.GetPurchases";
		}

		@Override
		protected void processData(byte[] data) throws Exception {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new ByteArrayInputStream(data), "UTF-8");
			Hashtable<String, String> values = new Hashtable<String, String>();
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getDepth() == 3) {
					values.put(parser.getName(), parser.nextText());
				} else if (event == XmlPullParser.END_TAG && parser.getDepth() == 2) {
					purchases.add(new InAppPurchase(Integer.parseInt(values.get("productId")), values.get("productType"),
							values.get("productName"), Long.parseLong(values.get("purchaseTime")),
							Long.parseLong(values.get("expirationTime"))));
					values.clear();
				}
			}
		}
	}
}
