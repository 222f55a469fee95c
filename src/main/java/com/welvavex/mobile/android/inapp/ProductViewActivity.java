package com.welvavex.mobile.android.inapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarMultiButtonActivity;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;

/**
 * Base of the screens showing one store product. populateExtras reads the starting intent's
 * extras; downloadProductData loads the product into inAppProduct and then sends packHandler 0
 * (loaded: setupProducts runs) or 1 (failed). setupProducts readies the purchase button in
 * productView, the subclass's layout. A purchase-completed broadcast calls onPurchaseCompleted.
 */
public abstract class ProductViewActivity extends UtilBarMultiButtonActivity {

	protected InAppProduct inAppProduct;
	protected View productView;

	protected Handler packHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				setupProducts();
			} else {
				showToast(getString(R.string.product_details_failed));
			}
		}
	};

	private final BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onPurchaseCompleted();
		}
	};

	protected abstract void populateExtras(Bundle extras);

	protected abstract void downloadProductData();

	protected abstract void onPurchaseCompleted();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.tool_footer).setVisibility(View.GONE);
		productView = findViewById(R.id.util_view);
		populateExtras(getIntent().getExtras());
		registerReceiver(purchaseReceiver, new IntentFilter(PurchaseManager.PURCHASE_COMPLETED));
		downloadProductData();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(purchaseReceiver);
		super.onDestroy();
	}

	@Override
	protected String getViewTitle() {
		return getString(R.string.product_details);
	}

	/** The purchase button: enabled, and buying the product, unless it is owned already. */
	public void setupProducts() {
		Button purchase = (Button) productView.findViewById(R.id.productPurchase);
		boolean owned = getPurchaseManager().isPurchased(inAppProduct.getProductId());
		purchase.setEnabled(!owned);
		purchase.setText(owned ? R.string.purchased : R.string.purchase);
		purchase.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String sku = inAppProduct instanceof InAppTripProduct ? ((InAppTripProduct) inAppProduct).getProductSku()
						: Integer.toString(inAppProduct.getProductId());
				try {
					getPurchaseManager().makePurchase(inAppProduct.getProductId(), sku, false);
				} catch (WelvavexException e) {
					showToast(e.getMessage());
				}
			}
		});
	}
}
