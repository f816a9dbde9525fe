/*
 * Receives Amazon In-App Purchasing SDK callbacks for the SlotsAndroid activity it is built with.
 * Once the SDK reports that it is available, a user-id request starts, and the returned id is
 * stored on the activity. A purchase response with status SUCCESSFUL passes its receipt SKU to the
 * activity; any other status is only logged. Item-data responses are ignored.
 */
package com.cyrevik.davincidiamond;

import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

public class HanaAmazonIAPObserver extends BasePurchasingObserver{

	public HanaAmazonIAPObserver(SlotsAndroid context) {
		super(context);
		baseActivity = context;
	}

	private static final String TAG = "Amazon-IAP";
	/**
	 * Activity that receives the user id and the purchased SKUs; the constructor also passes this
	 * same object to the base observer.
	 */
	private final SlotsAndroid baseActivity; 
	
	/*
	 * (non-Javadoc)
	 * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onSdkAvailable(boolean)
	 */
	public void onSdkAvailable(final boolean isSandboxMode) {
		Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
		// Starts the chain that ends in onGetUserIdResponse, so amazonIAPUserId stays unset until
		// that response arrives.
		PurchasingManager.initiateGetUserIdRequest();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onGetUserIdResponse(com.amazon.inapp.purchasing.GetUserIdResponse)
	 */
	@Override
	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
		Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
		Log.v(TAG, "UserId:" + getUserIdResponse.getUserId());
		Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
		// Stored without checking the request status logged just above.
		baseActivity.amazonIAPUserId = getUserIdResponse.getUserId();
	}

	/*
	 * (non-Javadoc)
	 * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onItemDataResponse(com.amazon.inapp.purchasing.ItemDataResponse)
	 */
	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
	}

	/*
	 * (non-Javadoc)
	 * @see com.amazon.inapp.purchasing.BasePurchasingObserver#onPurchaseResponse(com.amazon.inapp.purchasing.PurchaseResponse)
	 */
	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		Log.v(TAG, "onPurchaseResponse recieved");
		Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
		// Any status other than SUCCESSFUL stops after the log line above, so nothing is handed
		// on.
		if ( purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL)
		{
			final Receipt receipt = purchaseResponse.getReceipt();
			String productId = receipt.getSku();
			Log.v(TAG, "Successfuly purchased " + productId);

			// The receipt SKU is the only data passed on; granting the item is up to the activity.
			baseActivity.onAmazonItemPurchased(productId);
		}
	}
	
}
