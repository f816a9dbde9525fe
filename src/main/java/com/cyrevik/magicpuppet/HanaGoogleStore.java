/*
 * Runs consumable Google Play purchases through IabHelper and credits them through the store event
 * handlers. openStore creates the helper and, once setup succeeds, queries inventory.
 * buyConsumableItem starts a purchase, and the activity must pass its results to
 * handleActivityResult. A bought item is credited first and consumed only after the user confirms
 * a dialog; an inventory query credits and consumes leftover owned items. The purchase, consume
 * and inventory callbacks all credit through provideProduct2UserNoDuplicate, which marks each
 * order id in the activity's private preferences so an order is credited once. All callbacks share
 * mHelper, so openStore must run before any purchase call.
 */
package com.cyrevik.magicpuppet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.soomla.store.StoreEventHandlers;
import com.soomla.store.domain.data.GoogleMarketItem;

import java.util.ArrayList;
import java.util.List;

// Handles consumable Google Play in-app purchases
public class HanaGoogleStore {

    // The helper object
    private IabHelper mHelper;
    /**
     * At most one progress dialog is held here; null means none is showing.
     */
    private ProgressDialog iapProgressDialog = null;
    private Context mContext;
    /**
     * Used for preferences, dialogs and posting to the UI thread, while mContext, its application
     * context, goes to IabHelper and toasts.
     */
    private Activity mainActivity;
    private String mBase64PublicKey;

    void complain(String message) {
        Log.e(TAG, "**** HanaGoogleStore Error: " + message);
    }

    static final String TAG = "HanaGoogleStore";
    /**
     * Passed to launchPurchaseFlow so the helper can recognise its own result when
     * handleActivityResult forwards it.
     */
    static final int RC_REQUEST = 12388;
    static final String mPayload = "iwantbillions888"; // This is a defined developer payload for purchases.

    /**
     * commit writes synchronously, so the order flag is stored before provideProduct2User runs.
     */
    public void SavePreferences(String key, boolean value){
        SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * A key that is absent reads as false, so an order id not seen before counts as not yet
     * credited.
     */
    public boolean GetBoolPreferences(String key){
        SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
        boolean value=sharedPreferences.getBoolean(key, false);
        return value;
    }
    public HanaGoogleStore(Activity ctx, String base64PublicKey) {
        mainActivity = ctx;
        mContext = ctx.getApplicationContext();
        mBase64PublicKey = base64PublicKey;
    }

    public void openStore() {
        // Each call replaces mHelper; every later purchase, query and consume goes through the
        // newest helper.
        mHelper = new IabHelper(mContext, mBase64PublicKey);
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }
                Log.d(TAG, "Setup successful. Querying inventory.");
                // Querying at startup picks up items that were paid for but never consumed, such
                // as when the app stopped between crediting and consuming.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        };
        mHelper.startSetup(mOnIabSetupFinishedListener);
    }

    /**
     * Showing while a dialog already exists reuses it and keeps its first title and message.
     * Hiding dismisses it and nulls the field, so the next show builds a new dialog with new text.
     */
    public void setIAPWaitScreen(boolean bShow, String title, String message) {
        if (bShow) {
            if (iapProgressDialog == null) {
                iapProgressDialog = new ProgressDialog(mainActivity);
                iapProgressDialog.setTitle(title);
                iapProgressDialog.setMessage(message);
                iapProgressDialog.setCancelable(false);
                iapProgressDialog.setIndeterminate(true);
            }
            iapProgressDialog.show();
        } else {
            if (iapProgressDialog != null) {
                iapProgressDialog.dismiss();
                iapProgressDialog = null;
            }
        }
    }

    public void buyConsumableItem(String sku) {
        Log.d(TAG, "Launching purchase flow for consumable item " + sku);
        // The outcome reaches mConsumablePurchaseFinishedListener once the activity forwards its
        // activity result through handleActivityResult.
        mHelper.launchPurchaseFlow(mainActivity, sku, RC_REQUEST,
                mConsumablePurchaseFinishedListener, mPayload);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        // A compareTo result of 0 means the two strings are exactly equal. A null payload fails
        // the check.
        return payload != null && payload.compareTo(mPayload) == 0;
    }

    /**
     * Returns true only when this call credited the item. For example, when order A first reaches
     * the purchase callback, its flag is saved and the item credited, so the call returns true.
     * The later consume callback for A finds the flag and returns false. The flag is saved before
     * crediting, so the order stays marked even if crediting throws.
     */
    public boolean provideProduct2UserNoDuplicate(String itemsku, String orderid)
    {
        boolean bProvided = true;
        boolean bOrderIdProvided = GetBoolPreferences(orderid);
        if(bOrderIdProvided == false) {
            SavePreferences(orderid, true);
            provideProduct2User(itemsku);
            Log.d(TAG, itemsku + " orderid: " + orderid + " is just provided");
        }
        else {
            bProvided = false;
            Log.d(TAG, itemsku + " orderid: " + orderid +" has been provided before. Skipped");
        }
        return bProvided;
    }

    public void provideProduct2User(final String itemsku)
    {
        try {
            //finalize the purchase to the user
            //assumes that the purchases are always successful
            GoogleMarketItem googleMarketItem = new GoogleMarketItem(itemsku, null);
            // The SKU is wrapped with a null second argument and handed to the store event
            // handlers. Any exception is printed and swallowed, so the caller still counts the
            // item as provided.
            StoreEventHandlers.getInstance().onMarketPurchase(googleMarketItem);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // It's important to dispose of the helper when the store is closed
    public void closeStore() {

        // very important:
        Log.d(TAG, "Destroying helper.");
        // Because of the null check, closeStore can run before openStore or twice in a row.
        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mConsumablePurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                    if (result.isFailure()) {
                        complain("Error purchasing: " + result);
                        // 7: item already owned
                        if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
                                || result.responseCode == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                            // Query inventory to get and consume already owned item. Then user can purchase again...
                            Log.d(TAG, "Query inventory to get and consume already owned item. Then user can purchase again...");
                            mainActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    setIAPWaitScreen(true, "Please wait", "Processing previous uncompleted order.");
                                    mHelper.queryInventoryAsync(mGotInventoryListener);
                                }
                            });
                        }

                        // On failure nothing is credited. Only the already owned branch shows the
                        // wait screen, and the inventory listener later hides it.
                        return;
                    }
                    // A payload mismatch leaves the purchase neither credited nor consumed.
                    if (!verifyDeveloperPayload(purchase)) {
                        complain("Error purchasing. Authenticity verification failed.");
                        return;
                    }

                    Log.d(TAG, "Purchase successful. Providing to user. Start consuming.");

                    // Crediting comes before consuming. The return value is ignored here because
                    // the consume callback tries crediting again.
                    provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
                    final List<Purchase> purchases = new ArrayList<Purchase>();
                    //Important: the following command does NOT consume the purchase. Don't forget to consume in your own code as below
                    //Also very important: always provide to users before consuming. If you call consume first, and the app crashes abruptly or no network, you may lose the purchased item
                    purchases.add(purchase);

                    // Consumption waits until the user taps OK. Until then the item stays owned,
                    // and the next inventory query would pick it up.
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Create the alert
                            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                            builder.setTitle("Purchase succeeded");
                            builder.setMessage("Thank you!");
                            builder.setCancelable(false);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // IMPORTANT: consume the item if it's consumable. Otherwise, it won't be available in the next itemization.
                                    Log.d(TAG, "Start consuming.");
                                    setIAPWaitScreen(true, "Processing order", "Please wait...");
                                    // The list holds just this purchase, so the consume listener
                                    // sees one entry.
                                    mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    });
                }
            };

    // Called when consumption is complete
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener =
            new IabHelper.OnConsumeMultiFinishedListener() {
                public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                    // The wait screen is hidden before the results are examined, whether they
                    // succeeded or failed.
                    setIAPWaitScreen(false, null, null);
                    boolean bProvided = false;
                    boolean bAnySuccess = false;
                    // The two lists run in parallel, so the result at index i belongs to the
                    // purchase at index i.
                    for (int i = 0; i < purchases.size(); ++i) {
                        Purchase purchase = purchases.get(i);
                        IabResult result = results.get(i);
                        Log.d(TAG, "Consumption callback. Purchase: " + purchase + ", result: " + result);

                        // only when consumption was successful, it is safe to provision
                        if (result.isSuccess()) {
                            bAnySuccess = true;
                            Log.d(TAG, "Consumption successful. Try provisioning again in case we failed before");
                            // This normally returns false, because the purchase callback has
                            // already credited the order. It credits only when that earlier
                            // attempt never ran.
                            boolean bProv = provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
                            // As a result, bProvided is true once any call in the loop has
                            // returned true.
                            if (bProvided == false && bProv == false) {
                                bProvided = false;
                            }
                            else
                                bProvided = true;
                        } else {
                            complain("Error while consuming: " + result);
                        }
                    }

                    // For example, after a normal purchase the retry returns false, so a short
                    // "Order processed." toast replaces a second thank-you. If every consumption
                    // fails, the user sees nothing beyond the log.
                    if (bAnySuccess == true) {
                        if (bProvided == true)
                            showAlertDialog("Purchase succeeded", "Thank you!");
                        else {
                            Toast toast = Toast.makeText(mContext, "Order processed.", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }
            };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
            new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    Log.d(TAG, "Query inventory finished.");

                    // Is it a failure?
                    if (result.isFailure()) {
                        // The already owned path showed the wait screen, so a failed query must
                        // hide it here.
                        setIAPWaitScreen(false, null, null);
                        complain("Failed to query inventory: " + result);
                        return;
                    }

                    Log.d(TAG, "Query inventory was successful.");
                    boolean bProvided = false;
                    final List<Purchase> purchases = new ArrayList<Purchase>();

                    // Every owned SKU is treated as consumable: it is credited if its order is
                    // new, then consumed.
                    List<String> skuLists = inventory.getAllOwnedSkus();

                    for (String sku : skuLists) {
                        // If it hasn't been provided yet, provide it to user and then consume it. If it was provided before, only consume it.
                        Log.d(TAG, sku + " is owned, will reward user if it hasn't been rewarded, then consume it");
                        Purchase purchase = inventory.getPurchase(sku);
                        // Items with no purchase details or a wrong payload are skipped, neither
                        // credited nor consumed, so they stay owned.
                        if (purchase == null || verifyDeveloperPayload(purchase) == false) // Cannot validate developer payload
                            Log.d(TAG, sku + " is owned, but failed to get purchase details or verify developer load");
                        else {
                            purchases.add(purchase);
                            boolean bProv = provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
                            if (bProvided == false && bProv == false)
                                bProvided = false;
                            else
                                bProvided = true;
                        }
                    }

                    // The thank-you appears only when at least one order was newly credited during
                    // this query.
                    if (bProvided == true) {
                        showAlertDialog("Purchase succeeded", "Thank you!");
                    }

                    // When something is being consumed, the wait screen stays up and the consume
                    // listener hides it; otherwise it is hidden right away.
                    if (purchases.size() > 0) {
                        mainActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
                            }
                        });
                    } else
                        setIAPWaitScreen(false, null, null);
                }
            };

    /**
     * Posts to the UI thread, so the billing callbacks can call this from any thread.
     */
    public void showAlertDialog(final String title, final String message) {
        mainActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Create the alert
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }
};
