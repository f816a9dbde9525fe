/*
 * Relays Amazon in-app purchasing callbacks to the owning SlotsAndroid activity. Once the SDK
 * reports it is available, the observer asks for the user id and writes the returned id into the
 * activity's amazonIAPUserId field. A successful purchase response passes the receipt's SKU to the
 * activity's onAmazonItemPurchased. Item data responses and other purchase statuses are only
 * logged or ignored.
 */
package com.alnoro.zeusslot;

import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

public class HanaAmazonIAPObserver extends BasePurchasingObserver {
	private static final String TAG = "Amazon-IAP";
	private final SlotsAndroid baseActivity;
	public HanaAmazonIAPObserver(SlotsAndroid parentActivity)  {
		super(parentActivity);
		this.baseActivity = parentActivity;
	}
	
	/**
	 * Called once the SDK is ready; requests the current user id.
	 */
	@Override
	public void onSdkAvailable(final boolean isSandboxMode) {
		Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		
		// Chains the user id request off SDK readiness, so amazonIAPUserId stays unset until
		// onGetUserIdResponse runs.
		PurchasingManager.initiateGetUserIdRequest();
	}
	
	@Override
	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
		Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
		Log.v(TAG, "UserId:" + getUserIdResponse.getUserId());
		Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
		
		// Assigned whatever getUserIdRequestStatus reports, since that status is only logged
		// above.
		baseActivity.amazonIAPUserId = getUserIdResponse.getUserId();
	}
	
	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
	}

	
	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		Log.v(TAG, "onPurchaseResponse recieved");
		Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
		// Any status other than SUCCESSFUL ends here without notifying the activity.
		if(purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
			final Receipt receipt = purchaseResponse.getReceipt();
			final String sku = receipt.getSku();
			Log.v(TAG, "Successfuly purchased " + sku);
			baseActivity.onAmazonItemPurchased(sku);
		} 
	}
}
