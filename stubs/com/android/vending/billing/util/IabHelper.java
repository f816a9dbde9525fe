/*
 * Stand-in for Google Play in-app billing, which can't run here. It answers unpaid:
 * only a RESULT_OK handed to handleActivityResult (a test's own call) pays for a purchase.
 * The account's owned, unconsumed purchases are one list that every helper shares.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
    static final String TAG = "IabHelper";

    private static final List<Purchase> owned = new ArrayList<Purchase>();

    private boolean debugLogging;
    private boolean disposed;
    private int requestCode;
    private String pendingSku;
    private String pendingPayload;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * The context and key are ignored in this stub, unlike Google's helper, which keeps the key to
     * verify each purchase's signature.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        logDebug("Setup: billing available.");
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * Answers on the caller's thread before returning in this stub, unlike Google's helper, which
     * queries on a background thread and posts the result later; consumeAsync here does the same.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        checkNotDisposed();
        Inventory inventory;
        synchronized (owned) {
            inventory = new Inventory(owned);
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        if (ownedPurchase(sku) != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned"), null);
            return;
        }
        this.requestCode = requestCode;
        pendingSku = sku;
        pendingPayload = extraData;
        purchaseListener = listener;
        logDebug("Launching purchase screen for " + sku);
        act.startActivityForResult(new Intent(PURCHASE_ACTION).putExtra("sku", sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User cancelled."), null);
            return true;
        }
        // The returned intent is ignored in this stub, unlike Google's helper, which reads the
        // purchase and its signature from it and checks them against the key.
        Purchase purchase = new Purchase(pendingSku, "GPA." + UUID.randomUUID(), pendingPayload);
        synchronized (owned) {
            owned.add(purchase);
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        checkNotDisposed();
        List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase purchase : purchases) {
            boolean consumed;
            synchronized (owned) {
                consumed = owned.remove(purchase);
            }
            results.add(consumed
                    ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                    : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
        }
        listener.onConsumeMultiFinished(purchases, results);
    }

    public void dispose() {
        logDebug("Disposing.");
        disposed = true;
        purchaseListener = null;
    }

    private static Purchase ownedPurchase(String sku) {
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.getSku().equals(sku)) return purchase;
            }
        }
        return null;
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void logDebug(String message) {
        if (debugLogging) Log.d(TAG, message);
    }
}
