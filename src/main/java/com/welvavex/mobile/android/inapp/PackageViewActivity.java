/*
 * Fills the product view from intent extras alone. populateExtras copies the extras into an
 * InAppTripProduct held as inAppProduct. downloadProductData only posts an empty message to
 * packHandler. setupProducts adds the description, trip count with price, and tags on top of the
 * base view, and a completed purchase runs it again.
 */
package com.welvavex.mobile.android.inapp;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * A trip package of the featured boxes, shown from the extras the box sends (productId,
 * packageName, packageDescription, packageSku, packageType, packageTripCount, packageMediaId,
 * packagePrice, packageTag1..3); nothing more is downloaded.
 */
public class PackageViewActivity extends ProductViewActivity {

	@Override
	protected int utilViewLayout() {
		return R.layout.package_view;
	}

	@Override
	protected String getViewTitle() {
		return getIntent().getStringExtra("packageName");
	}

	@Override
	protected void populateExtras(Bundle extras) {
		// Missing int extras read as 0, and a missing price reads as 0.0.
		InAppTripProduct pack = new InAppTripProduct();
		pack.setProductId(extras.getInt("productId"));
		pack.setName(extras.getString("packageName"));
		pack.setDescription(extras.getString("packageDescription"));
		pack.setProductSku(extras.getString("packageSku"));
		pack.setProductType(extras.getString("packageType"));
		pack.setChildCount(extras.getInt("packageTripCount"));
		pack.setMediaObjectId(extras.getInt("packageMediaId"));
		pack.setUsdPrice(extras.getDouble("packagePrice"));
		pack.setTag1(extras.getString("packageTag1"));
		pack.setTag2(extras.getString("packageTag2"));
		pack.setTag3(extras.getString("packageTag3"));
		inAppProduct = pack;
	}

	@Override
	protected void downloadProductData() {
		packHandler.sendEmptyMessage(0);
	}

	@Override
	protected void onPurchaseCompleted() {
		setupProducts();
	}

	@Override
	public void setupProducts() {
		super.setupProducts();
		// The price follows the trip count after three spaces with two decimals, so 4.5 shows as "
		// $4.50".
		InAppTripProduct pack = (InAppTripProduct) inAppProduct;
		((TextView) findViewById(R.id.package_description)).setText(pack.getDescription());
		((TextView) findViewById(R.id.package_trip_count)).setText(getString(R.string.trips_in_package, pack.getChildCount())
				+ String.format("   $%.2f", pack.getUsdPrice()));
		// Null or empty tags are skipped, so tags "a", null and "b" show as "a, b".
		List<String> tags = new ArrayList<String>();
		for (String tag : new String[] { pack.getTag1(), pack.getTag2(), pack.getTag3() }) {
			if (!TextUtils.isEmpty(tag)) {
				tags.add(tag);
			}
		}
		((TextView) findViewById(R.id.package_tags)).setText(TextUtils.join(", ", tags));
	}
}
