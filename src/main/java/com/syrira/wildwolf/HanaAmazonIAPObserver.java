package com.syrira.wildwolf;

import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

/**
 * Amazon purchasing observer. It passes each successful purchase's SKU to SlotsAndroid and stores
 * the user id on it.
 */
public class HanaAmazonIAPObserver extends BasePurchasingObserver {
    private static final String TAG = "Amazon-IAP";
    private final SlotsAndroid baseActivity;

    public HanaAmazonIAPObserver(SlotsAndroid parentActivity) {
        super(parentActivity);
        baseActivity = parentActivity;
    }

    /**
     * This is the callback for when a purchase is made. On SUCCESSFUL we fulfill
     * the purchase; other statuses are only logged.
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        Log.v(TAG, "onPurchaseResponse recieved");
        Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());

        if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL)
        {
            Receipt receipt = purchaseResponse.getReceipt();
            String theSKU = receipt.getSku();
            Log.v(TAG, "Successfuly purchased " + theSKU);
            // Tell the game about the purchase
            baseActivity.onAmazonItemPurchased(theSKU);
        }
    }

    /**
     * Item data responses are ignored. No request in this class asks for them.
     */
    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse)
    {
        /*
         * You can also retrieve itemData from the purchasing service independent of a purchase.
         */
    }


    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
        // This asks for the user id as soon as the SDK is up. The answer arrives in
        // onGetUserIdResponse.
        PurchasingManager.initiateGetUserIdRequest();
    }

    /**
     * Once the SDK is initialized, the next step is to get the user data.
     */
    @Override
    public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse)
    {
        Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
        Log.v(TAG, "UserId:" + getUserIdResponse.getUserId());
        Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
        Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
        // The id is stored whatever the request status was. Only the log lines show whether the
        // request succeeded.
        baseActivity.amazonIAPUserId = getUserIdResponse.getUserId();
    }
}
