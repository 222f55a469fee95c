/*
 * Shows a map product for the place id passed in the "placeId" extra, and lets the user have a
 * link to it emailed. downloadProductData fetches the place details and stores the product. It
 * opens cursors of national parks and counties under the place and, for products that are not
 * digital map bundles, draws the place's KML on the map. It then signals packHandler with 0 on
 * success or 1 on failure. setupProducts shows either two collapsible sub-product lists or the
 * map, and turns the purchase button into a send-link button for elite users or owners. sendLink
 * asks the server to send the link; a missing or malformed email is collected through
 * DialogEditItem and retried from onActivityResult.
 */
package com.welvavex.mobile.android.inapp;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.DialogEditItem;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.widgets.ProductList;
import com.welvavex.mobile.exceptions.EmailAddressFormatException;
import com.welvavex.mobile.exceptions.MissingParameterException;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.InAppProduct;
import com.welvavex.outdoors.gpsapp.dao.KmlPlace;
import com.welvavex.outdoors.gpsapp.dao.Place;
import com.welvavex.outdoors.gpsapp.restapi.GetPlaceDetails;
import com.welvavex.outdoors.gpsapp.restapi.SendLink;

public class MapProductViewActivity extends ProductViewActivity {

	/**
	 * Sent to SendLink as the place to link.
	 */
	private int placeId;
	private int placeMediaObjectId;
	/**
	 * Extents of the KML shape, used to zoom the map once the overlay is drawn.
	 */
	private GeoRegion kmlExtents;
	/**
	 * Opened in downloadProductData and closed in onPause.
	 */
	Cursor parksCursor;
	Cursor countiesCursor;
	Handler zoomHandler = new Handler();

	@Override
	public void onPause() {
		// Within this class the cursors are only reopened when downloadProductData runs again.
		if( parksCursor != null ){
			parksCursor.close();
		}
		if( countiesCursor != null ){
			countiesCursor.close();
		}
		super.onPause();
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.map_product_view;
	}

	@Override
	protected void populateExtras(Bundle extras) {
		// Bundle.getInt returns 0 when the extra is absent.
		placeId = extras.getInt("placeId");
	}

	@Override
	protected void onPurchaseCompleted() {
		// Sends the link right after a purchase only when the purchase manager confirms this
		// product is owned.
		if( this.inAppProduct != null && getOutdoorsApplication().getPurchaseManager().isPurchased(this.inAppProduct.getProductId())) {
			sendLink( null );
		}
	}
	@Override
	public void setupProducts() {
		// Does nothing until downloadProductData has set inAppProduct.
		if( inAppProduct != null ){
			super.setupProducts();
			Button productPurchase = (Button) productView.findViewById(R.id.productPurchase);
			// show map or list
			if( "DigitalMapBundlesState".equals(inAppProduct.getProductType())){
				//
				// set up lists of digital map bundles
				//
				final ProductList parkList = ((ProductList)findViewById(R.id.productList1));
				// Uses the cursor opened in downloadProductData.
				parkList.addProducts(parksCursor);

				ToggleButton entryTitle = (ToggleButton)findViewById(R.id.entry_title);
				String npTitle = getString(R.string.national_parks);
				entryTitle.setText(npTitle);
				entryTitle.setTextOff(npTitle);
				entryTitle.setTextOn(npTitle);
				if( entryTitle != null ){
					entryTitle.setOnClickListener( new View.OnClickListener() {
						public void onClick(View view) {
							// Each title toggles its list between GONE and VISIBLE.
							parkList.setVisibility( parkList.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
						}
					});
				}
				final ProductList countyList = ((ProductList)findViewById(R.id.productList2));
				countyList.addProducts(countiesCursor);

				ToggleButton countyTitle = (ToggleButton)findViewById(R.id.entry_title1);
				String countiesTitle = getString(R.string.counties);
				countyTitle.setText(countiesTitle);
				countyTitle.setTextOff(countiesTitle);
				countyTitle.setTextOn(countiesTitle);
				if( countyTitle != null ){
					countyTitle.setOnClickListener( new View.OnClickListener() {
						public void onClick(View view) {
							countyList.setVisibility(countyList.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
						}
					});
				}
				
				ProductList.ProductListItemClickedListener clicked = new ProductList.ProductListItemClickedListener() {
					@Override
					public void onProductItemClicked(InAppProduct product) {
						Intent productView = new Intent( MapProductViewActivity.this, MapProductViewActivity.class );
						// A clicked sub-product opens another instance of this activity, with the
						// product's id as its place id.
						productView.putExtra("placeId", product.getProductId());
						startActivity(productView);
					}
				};
				parkList.setProductListItemClickedListener(clicked);
				countyList.setProductListItemClickedListener(clicked);

				findViewById(R.id.subproducts).setVisibility(View.VISIBLE);
			}else{
				//
				// set up a map for KML
				//
				final WelvavexMapView mapView = (WelvavexMapView)findViewById(R.id.map_view);
				mapView.setVisibility(View.VISIBLE);
			}
			// Elite users get the send-link button for any product; other users only for products
			// they own.
			if( getOutdoorsApplication().getPurchaseManager().isElite() || getOutdoorsApplication().getPurchaseManager().isPurchased(inAppProduct.getProductId())){
				productPurchase.setEnabled(true);
				productPurchase.setText(R.string.send_link);
				productPurchase.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Disabling on click means one tap sends one request; nothing in this
						// class enables the button again.
						productPurchase.setEnabled(false);
						sendLink( null );
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 55 is the request code sendLink uses for the email dialog. Only result code 2 is
		// handled, with the address read from the "itemValue" extra.
		case 55:
			// this could be the email address
			if( resultCode == 2 ){
				Bundle extras = data.getExtras();
				String email = (String) extras.get("itemValue");
				sendLink(email);
			}
		}
	}

	private void sendLink(String email) {
		SendLink sendLink = new SendLink(new RestAPISuccessFailureListener() {
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				SendLink sendLink = ((SendLink)successfulMethod);
				showDialog(getString(R.string.success), getString(R.string.email_sent_msg, sendLink.getReturnEmail()));
			}
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod,Exception e) {
				// A bad or missing email opens DialogEditItem with request code 55, so
				// onActivityResult can retry with the entered address. Other failures show the
				// exception message as a toast.
				if( e instanceof EmailAddressFormatException || e instanceof MissingParameterException ){
					Intent emailAddress = new Intent( MapProductViewActivity.this, DialogEditItem.class);
					emailAddress.putExtra( "itemLabel", getString(R.string.provide_email_msg));
					emailAddress.putExtra( "itemValue", "");
					emailAddress.putExtra( "itemInputType", InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
					startActivityForResult(emailAddress, 55);
				} else {
					showToast(e.getMessage());
				}
			}
		}, email, placeId, -1);
		sendLink.execute();
	}

	@Override
	protected void downloadProductData() {
		GetPlaceDetails place = new GetPlaceDetails(new RestAPISuccessFailureListener() {
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				final Place place = ((GetPlaceDetails)successfulMethod).getPlace();
				inAppProduct = place.getProduct();
				placeMediaObjectId = place.getMediaObjectId();
				parksCursor = getOutdoorsApplication().getPlacesManager().getPlacesCursor("NationalPark", place.getPlaceId());
				countiesCursor = getOutdoorsApplication().getPlacesManager().getPlacesCursor("County", place.getPlaceId());
				// Only products that are not digital map bundles load KML; bundle states show the
				// sub-product lists instead.
				if( !"DigitalMapBundlesState".equals(inAppProduct.getProductType()) ){
					final KmlPlace kmlPlace = KmlPlace.getKMLfor(MapProductViewActivity.this,placeMediaObjectId);
					kmlExtents = kmlPlace.getExtents();
					final WelvavexMapView mapView = (WelvavexMapView)findViewById(R.id.map_view);
					// The map changes are posted to the UI thread, because this callback is not
					// guaranteed to run on it.
					runOnUiThread(new Runnable() {
						public void run() {
							mapView.setupMapOverlayKML(true, kmlPlace);
							mapView.setBuiltInZoomControls(true);
							mapView.disableFollowMe();
							mapView.zoomToExtents(kmlExtents);
						}
					});
				}
				// 0 signals success to packHandler; the failure callback sends 1.
				packHandler.sendEmptyMessage(0);
			}
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				packHandler.sendEmptyMessage(1);
			}
		}, placeId);
		place.execute();
	}
}
