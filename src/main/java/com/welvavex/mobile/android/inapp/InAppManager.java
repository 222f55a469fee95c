package com.welvavex.mobile.android.inapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

/** This is the main API for the In App Billing Manager.
 */
public class InAppManager
{
	/**
	 * Listener for a check if in app billing is supported
	 * 
	 */
	public interface OnInAppSupportedListener{
		/**
		 * Method called when the check completes. If the result is true
		 * then IAB is supported, if false in app billing isn't supported.
		 * @param supported
		 */
		void onInAppSupported(boolean supported);
	}
	/**
	 * Listener method for in app billing. Use this
	 * interface to handle purchases.
	 * 
	 *
	 */
	public interface OnPurchaseListener{
		/**
		 * Method called when a user purchases an item. You
		 * must verify the authenticity of the data sent before
		 * applying it.
		 * @param jsonString the data string
		 * @param signature the signature for the data string
		 */
		void onPurchaseVerified(VerifiedTransaction transaction, String jsonString, String signature);
		/**
		 * Method called when the transaction for a purchase is
		 * refunded.
		 */
		void onPurchaseRefunded(VerifiedTransaction transaction);
		/**
		 * Method called when the transaction for a purchase is
		 * canceled.
		 * 
		 */
		void onPurchaseCanceled(VerifiedTransaction transaction);
		/**
		 * Method called when purchase information is being fetched.
		 */
		void onFetchingPurchaseInfo();
		/**
		 * When this method is called the user indicated he wanted to
		 * buy an item using the in app billing system. All that needs to
		 * be done is call the PendingIntent's startIntentSender with an
		 * activity, optimally the activity that is currently active ie
		 * this.startIntentSender(pIntent, null, 0, 0, 0)
		 * @param pIntent
		 */
		void onInitiatePurchase(PendingIntent pIntent);
		/**
		 * Method called when the user clicks the cancel button
		 * on the in app billing dialog.
		 * @param productId the id of the product for which 
		 * 		the user attempted to purchase.
		 */
		void onUserCanceled(String productId);
	}

	public enum PurchaseState{
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * Returns the state at the given index, or CANCELED if the index is out of range.
		 */
		public static PurchaseState valueOf(int index){
			// Maps by declaration order: 0 PURCHASED, 1 CANCELED, 2 REFUNDED. Any other value,
			// such as -1 or 5, maps to CANCELED, so reordering the constants changes the results.
			PurchaseState[] values = values();
			if(index >= 0 && index < values.length){
				return values[index];
			}
			return CANCELED;
		}
	}
	
	/**
	 * Intent extra keys that receivers use to read results from the broadcasts below.
	 */
	public static final String INAPP_SUPPORTED = "InApp_Supported";
	public static final String INAPP_INITIATE = "InApp_Initiate";
	public static final String INAPP_COMPLETE = "InApp_Complete";
	public static final String INAPP_COMPLETE_SIGNATURE = "InApp_Complete_Signature";
	public static final String INAPP_ERROR = "InApp_Error";
	public static final String INAPP_CANCELED = "InApp_Canceled";

	/**
	 * Broadcast actions. Receivers must register these exact strings.
	 */
	public static final String ACTION_INAPP_SUPPORTED = "com.welvavex.mobile.android.INAPP_SUPPORTED";
	public static final String ACTION_INAPP_INITIATE = "com.welvavex.mobile.android.INAPP_INITIATE";
	public static final String ACTION_INAPP_FETCHING = "com.welvavex.mobile.android.INAPP_FETCHING";
	public static final String ACTION_INAPP_COMPLETE = "com.welvavex.mobile.android.INAPP_COMPLETE";
	public static final String ACTION_INAPP_CANCELED = "com.welvavex.mobile.android.INAPP_CANCELED";
	public static final String ACTION_INAPP_ERROR = "com.welvavex.mobile.android.INAPP_ERROR";

	private InAppService inAppService;
	private Context context;
	/**
	 * Holds the most recently constructed instance. It is null before the first construction and
	 * after shutDown.
	 */
	private static InAppManager current;

	public InAppManager(Context context){
		current = this;
		this.context = context;
		setup(context);
		// Static, so the last manager constructed sets the package name for every InAppRequest.
		InAppRequest.packageName = context.getPackageName();
	}

	public static InAppManager getCurrent() {
		return current;
	}

	protected void setup(Context context){
		inAppService = new InAppService();
		inAppService.setContext(context);
	}

	protected void shutDown(){
		inAppService.unbind();
		current = null;
	}

	/**
	 * Results from the service are delivered only as broadcasts through the stored context, never
	 * by calling the listener interfaces directly.
	 */
	void inAppSupported(boolean supported){
		Intent i = new Intent(ACTION_INAPP_SUPPORTED);
		i.putExtra(INAPP_SUPPORTED, supported);
		context.sendBroadcast(i);
	}

	void initiatePurchase(PendingIntent pIntent){
		Intent i = new Intent(ACTION_INAPP_INITIATE);
		i.putExtra(INAPP_INITIATE, pIntent);
		context.sendBroadcast(i);
	}

	void fetchingPuchaseInfo(){
		Intent i = new Intent(ACTION_INAPP_FETCHING);
		context.sendBroadcast(i);
	}

	void userCanceled(String productId){
		Intent i = new Intent(ACTION_INAPP_CANCELED);
		i.putExtra(INAPP_CANCELED, productId);
		context.sendBroadcast(i);
	}
	
	void purchaseResponse(String transactionData, String signature){
		Intent i = new Intent(ACTION_INAPP_COMPLETE);
		i.putExtra(INAPP_COMPLETE, transactionData);
		i.putExtra(INAPP_COMPLETE_SIGNATURE, signature);
		context.sendBroadcast(i);
	}

	void apiError(String error){
		Intent i = new Intent(ACTION_INAPP_ERROR);
		i.putExtra(INAPP_ERROR, error);
		context.sendBroadcast(i);
	}
	
	/**
	 * A RemoteException is only printed here, while the purchase methods throw it to the caller.
	 */
	public void checkBillingSupported(){
		try {
			inAppService.executeRequest(new CheckSupported());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The SKU is sent as the developer payload in decimal form, for example 1234 becomes "1234".
	 */
	public void requestPurchase(String googleMarketProductId, int welvavexSKU) throws RemoteException{
		requestPurchase(googleMarketProductId, Integer.toString(welvavexSKU));
	}
	
	private void requestPurchase(String productId, String developerPayload) throws RemoteException{
		inAppService.executeRequest(new PurchaseRequest(productId, developerPayload));
	}

	private void requestSubscriptionPurchase(String productId, String developerPayload) throws RemoteException{
		// The "subs" item type requests a subscription. The two-argument request is used for
		// ordinary items.
		inAppService.executeRequest(new PurchaseRequest(productId, developerPayload, "subs"));
	}

	public void requestPurchase(String googleMarketProductId, int welvavexSKU, boolean isSubscription) throws RemoteException{
		if(isSubscription){
			requestSubscriptionPurchase(googleMarketProductId, Integer.toString(welvavexSKU));
		}else{
			requestPurchase(googleMarketProductId, Integer.toString(welvavexSKU));
		}
	}

	public void restoreTransactions() throws RemoteException{
		// A new nonce is generated for each restore request.
		inAppService.executeRequest(new RestoreTransactions(InAppService.generateNonce()));
	}

	public interface OnAPIErrorListener {
		public void onAPIError(String message);
	}
}
