package com.cyrevik.aladdinmagic;

import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

/**
 * Receives Amazon IAP callbacks and passes the user id and the SKUs of successful purchases to the
 * SlotsAndroid activity.
 */
public class HanaAmazonIAPObserver extends BasePurchasingObserver {
    private final static String TAG = "Amazon-IAP";

    private final SlotsAndroid baseActivity;

    public HanaAmazonIAPObserver(SlotsAndroid baseActivity) {
	super(baseActivity);
	this.baseActivity = baseActivity;
    }

    /**
     * Intercepts the response to an
     * {@link PurchasingManager#initiateGetUserIdRequest()} request from
     * Amazon's IAP SDK. Stores the received user Id in the activity.
     * 
     * @param getUserIdResponse
     *            The repsonse that contains the Amazon IAP user Id.
     */
    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
	Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);

	Log.v(TAG, "UserId:" + getUserIdResponse.getUserId());
	Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
	Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());

	// Stored whatever IdRequestStatus says, and replaces any earlier id.
	baseActivity.amazonIAPUserId = getUserIdResponse.getUserId();
    }

    /**
     * Intercepts the response to a
     * {@link PurchasingManager#initiateItemDataRequest(java.util.Set)} request
     * from Amazon's IAP SDK.
     * 
     * @param itemDataResponse
     *            The response that contains the requested item data.
     */
    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
	// Item data responses are ignored.
	return;
    }

    /**
     * Intercepts the response to a
     * {@link PurchasingManager#initiatePurchaseRequest(String)} request from
     * Amazon's IAP SDK.
     * 
     * @param purchaseResponse
     *            The response that contains the purchase information.
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	Log.v(TAG, "onPurchaseResponse recieved");

	Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
	// Only SUCCESSFUL purchases reach the activity. Any other status is just logged.
	if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
	    Receipt receipt = purchaseResponse.getReceipt(); // Contains the purchase
	    // data
	    String sku = receipt.getSku();
	    // Proceed with Item purchase
	    Log.v(TAG, "Successfuly purchased " + sku);

	    baseActivity.onAmazonItemPurchased(sku);
	}
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
	Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
	// The user id is requested only once the SDK reports it is available. The response arrives in
	// onGetUserIdResponse.
	PurchasingManager.initiateGetUserIdRequest();
    }
}
