package com.welvavex.mobile.android.inapp;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

/**
 * This class will be used to make a request to the server for a request to purchase. This request is asynchronous.
 * Thus, the call is for the request to be fulfilled at some point in the future. Only when we then get a response in
 * {@link InAppManager}
 * will we know if we have really purchased the item that we are requesting.
 * 
 *
 */
class PurchaseRequest extends InAppRequest {
    /**
     * Product ID to request for purchase
     */
    public String productId;
    
    /**
     * What type of product we are looking at
     */
    private String itemType;
    
    /**
     * Developer-defined text sent along with the request.
     */
    public String developerPayload;
    
    /**
     * Constructor for this class.
     * 
     * @param startId start ID passed on to the base request
     */
    public PurchaseRequest(final int startId) {
        super(startId);
    }
    
    /**
     * Constructor for this class that will try to request for an in-app item.
     * 
     * @param productId product ID to try to purchase.
     * @param developerPayload developer-defined text sent along with the request, may be null.
     */
    public PurchaseRequest(final String productId, final String developerPayload) {
        super(-1);
        this.productId = productId;
        this.developerPayload = developerPayload;
        itemType = "inapp";
    }
    
    /**
     * Works like the two-argument constructor, but replaces the default "inapp" item type with the
     * given one. The assignment must follow the delegated call or the default would win.
     */
    public PurchaseRequest(final String productId, final String developerPayload, final String subscriptionType) {
        this(productId, developerPayload);
        this.itemType = subscriptionType;
    }

    @Override
    protected long executeRequest(final IMarketBillingService billingService) throws RemoteException {
        // Specify that we want to purchase something.
        Bundle request = makeRequestBundle("REQUEST_PURCHASE");
        request.putString("ITEM_ID", productId);
        request.putString("ITEM_TYPE", itemType);
        // Developer-defined text is only attached when one was given.
        if (developerPayload != null) {
            request.putString("DEVELOPER_PAYLOAD", developerPayload);
        }
        
        // Make the request.
        Bundle response = billingService.sendBillingRequest(request);
        // Without a PURCHASE_INTENT nothing can be shown to the user. The invalid request ID is
        // returned and InAppManager is never told that a purchase started.
        PendingIntent pendingIntent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
        long requestID;
        if (pendingIntent == null) {
            requestID = BILLING_RESPONSE_INVALID_REQUEST_ID;
        }
        else {
            // Allow listener to know when we are purchasing an item.
            InAppManager.getCurrent().initiatePurchase(pendingIntent);
            
            // Use the request ID from the response, or the invalid ID if none was returned.
            requestID = response.getLong("REQUEST_ID", BILLING_RESPONSE_INVALID_REQUEST_ID);
        }
        return requestID;
    }
    
    /**
     * Handles a user cancellation separately; other error codes go to the base class.
     */
    @Override
    protected void responseCodeReceived(final ResponseCode responseCode) {
        // RESULT_OK here only means the request was accepted. Whether the item was bought is
        // reported later through InAppManager, so it needs no handling. A cancel goes to listeners
        // rather than to the base handler.
        if (responseCode == ResponseCode.RESULT_USER_CANCELED) {
            // Let listeners know that the user canceled this purchase.
            InAppManager.getCurrent().userCanceled(productId);
        }
        else if (responseCode != ResponseCode.RESULT_OK) {
            super.responseCodeReceived(responseCode);
        }
        // else we are proceeding in a normal matter.
    }

}
