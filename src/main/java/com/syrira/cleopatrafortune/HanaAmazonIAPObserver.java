/*
 * Receives in-app purchasing callbacks and forwards their results into the owning SlotsAndroid
 * activity. When the SDK reports it is available, a user-id request is started, and its response
 * stores the id in the activity's amazonIAPUserId field. Each successful purchase passes its SKU
 * to onAmazonItemPurchased. Item data responses are ignored, and purchases with any other status
 * are only logged.
 */
package com.syrira.cleopatrafortune;

import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

public class HanaAmazonIAPObserver extends BasePurchasingObserver {

    /**
     * Held so the callbacks can write the user id and report purchased SKUs back to the activity.
     */
    private final SlotsAndroid baseActivity;
    private static final String TAG = "Amazon-IAP";


    public HanaAmazonIAPObserver(SlotsAndroid parentActivity ) {
        super( parentActivity );
        this.baseActivity = parentActivity;
    }

    @Override
    public void onSdkAvailable(final boolean isSandboxMode) {
       Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode );
       // Starting the request here is what later triggers onGetUserIdResponse; it runs on every
       // availability notice, in sandbox mode or not.
       PurchasingManager.initiateGetUserIdRequest();
    }

    @Override
    public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse) {
        Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse );
        Log.v(TAG, "UserId:" + getUserIdResponse.getUserId());
        Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
        Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
        // Stored without checking getUserIdRequestStatus, so whatever getUserId returns replaces
        // any earlier id.
        baseActivity.amazonIAPUserId = getUserIdResponse.getUserId();
    }

    @Override
    public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
        // not supported
    }

    @Override
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        Log.v(TAG,"onPurchaseResponse recieved");
        Log.v(TAG,"PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
        // Only a SUCCESSFUL status grants the item; every other status is logged and dropped.
        if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
            final Receipt receipt = purchaseResponse.getReceipt();
            final String sku = receipt.getSku();
            Log.v(TAG,"Successfuly purchased " + sku);
            baseActivity.onAmazonItemPurchased(sku);
        }
    }


}
