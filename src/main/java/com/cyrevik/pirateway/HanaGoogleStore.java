/*
 * Wraps the Google Play billing helper IabHelper for consumable items and hands each bought item
 * to the Soomla store event handlers. openStore sets up the helper and then queries owned items.
 * buyConsumableItem starts a purchase, and its result arrives through handleActivityResult, which
 * the hosting activity must forward. Each verified purchase is provided once per order id, tracked
 * in the activity's preferences, and is then consumed so it can be bought again. The consumption
 * callback retries provisioning without creating duplicates.
 */
package com.cyrevik.pirateway;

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

// Store all in-app purchase methods here
public class HanaGoogleStore {

    /**
     * Application context, taken from the activity. Toasts use it so they do not depend on the
     * activity instance.
     */
    private Context mContext;
    /**
     * mPayload is sent with every purchase and must come back unchanged on each Purchase for
     * verifyDeveloperPayload to accept it.
     */
    static final String TAG = "HanaGoogleStore", mPayload = "iwantbillions888";
    /**
     * Null until openStore runs and again after closeStore. Every billing call in this class goes
     * through it.
     */
    private IabHelper mHelper;
    private String mBase64PublicKey;
    /**
     * Request code passed to launchPurchaseFlow. handleActivityResult lets the helper match
     * activity results against it.
     */
    static final int RC_REQUEST = 12388;
    /**
     * The single wait dialog, or null when none is showing. Only setIAPWaitScreen creates or
     * clears it.
     */
    private ProgressDialog iapProgressDialog = null;
    /**
     * Used for the purchase UI, the dialogs, runOnUiThread and the preferences. The application
     * context cannot serve these.
     */
    private Activity mainActivity;

    /**
     * Only stores references. No billing work starts until openStore is called.
     */
    public HanaGoogleStore (Activity ctx, String base64PublicKey) {
        mainActivity = ctx;
        mContext = ctx.getApplicationContext();
        mBase64PublicKey = base64PublicKey;
    }
    /**
     * Must run before buyConsumableItem or handleActivityResult, since both use mHelper. Setup
     * completes asynchronously, so the inventory query happens later, in the setup callback.
     */
    public void openStore() {

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(mContext, mBase64PublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // On a setup failure the error is only logged. The inventory is not queried, so
                // purchases left unconsumed from earlier sessions are not handled in this session.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                        return;
                }

                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                // Runs the same listener used after an ITEM_ALREADY_OWNED error. Owned purchases
                // are provided and consumed at startup through that listener.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

     /**
      * The result comes back through onActivityResult. The activity must pass it to
      * handleActivityResult, or mConsumablePurchaseFinishedListener is never called.
      */
     public void buyConsumableItem (String sku) {

         Log.d(TAG, "Launching purchase flow for consumable item " + sku);
         // mPayload is attached to the order here and checked later by verifyDeveloperPayload.
         mHelper.launchPurchaseFlow(mainActivity, sku, RC_REQUEST, mConsumablePurchaseFinishedListener, mPayload);
    }

    /**
     * Returns whatever the helper returns. The hosting activity calls this from onActivityResult.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Provides the item at most once per order id. For example, the first call for order "A" finds
     * no flag, saves "A"=true, provides the item and returns true. A second call for "A" finds
     * true, provides nothing and returns false.
     */
    public boolean provideProduct2UserNoDuplicate(String itemsku, String orderid) {
        boolean justTrackedOrder = false;
        // GetBoolPreferences defaults to false, so an order id never seen before counts as not yet
        // provided.
        boolean hasProvided = GetBoolPreferences(orderid);
        if (!hasProvided) {
            // The order is marked before the item is handed out, so a later call for the same
            // order id is skipped even if provideProduct2User fails.
            SavePreferences(orderid, true);
            justTrackedOrder = true;
            provideProduct2User(itemsku);
            Log.d(TAG, itemsku + " orderid: " + orderid + " is just provided");
        } 
        else{
            justTrackedOrder = false;
            Log.d(TAG, itemsku + " orderid: " + orderid + " has been provided before. Skipped");
        }

        return justTrackedOrder;
    }

    /**
     * Passes the SKU to the store event handlers as a market purchase, with no order data. Any
     * exception is caught and printed, so the caller cannot tell whether this step succeeded.
     */
    public void provideProduct2User(String itemsku) {
        try {
            // Only the SKU is set. The second constructor argument is null.
            GoogleMarketItem product = new GoogleMarketItem(itemsku, null);
            StoreEventHandlers.getInstance().onMarketPurchase(product);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After this call mHelper is null, so openStore must run again before any other billing call.
     */
    public void closeStore() {

     // very important:
     Log.d(TAG, "Destroying helper.");
     // Disposing only when the helper exists lets this be called safely even when openStore never
     // ran.
     if (mHelper != null) mHelper.dispose();
     mHelper = null;

    }
    // Listener that's called when we finish querying the items we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Shared by startup and by the ITEM_ALREADY_OWNED recovery path. It provides each verified
        // owned purchase once and then consumes those purchases together.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            // On failure the wait screen from the recovery path is closed before returning, so it
            // does not stay on screen.
            if (result.isFailure()) {
                setIAPWaitScreen(false,null,null);
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // we could provided duplicate content due to flooding click events since we create a wait screen at that time.
            // to prevent, we just track each order and allow it to be counted once.
            // also call consume
     
            boolean bprovidedItem = false;
            // Collects only the purchases whose payload checked out. Purchases that fail the check
            // are logged and left unconsumed.
            List<Purchase> unconsumedList = new ArrayList<Purchase>();
            List<String> skus = inventory.getAllOwnedSkus();
            for (String sku : skus) {
                Log.d(TAG, sku + " is owned, will reward user if it hasn't been rewarded, then consume it");
                Purchase purchase = inventory.getPurchase(sku);
                // A missing purchase or a payload mismatch skips both provisioning and consumption
                // for that SKU.
                if (purchase != null && verifyDeveloperPayload(purchase)) {
                    unconsumedList.add(purchase);  
                    // The call runs for every verified purchase. The flag becomes true if any one
                    // of them was newly provided, which is what triggers the thank-you dialog
                    // below.
                    bprovidedItem = provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId()) | bprovidedItem;          
                }
                else {
                    Log.d(TAG, sku + " is owned, but failed to get purchase details or verify developer load");
                }
            }
            // The dialog appears only for purchases newly provided here. Orders already provided
            // earlier are consumed without a message.
            if (bprovidedItem) {                
                showAlertDialog("Purchase succeeded", "Thank you!");
            }

            // we provision the content first then consume the item.
            if (unconsumedList.size() > 0) {
                // Consumption is posted to the UI thread. mConsumeMultiFinishedListener closes the
                // wait screen when it finishes.
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mHelper.consumeAsync(unconsumedList, mConsumeMultiFinishedListener);
                    }
                });                
            }
            else {
                // With nothing to consume, no further callback follows, so the wait screen is
                // closed here.
                setIAPWaitScreen(false,null,null);
            }
        }
    };

    /**
     * Handles the result of buyConsumableItem. A successful purchase is provided at once and
     * consumed only after the user confirms the dialog. An already-owned error sends control back
     * through the inventory query.
     */
    IabHelper.OnIabPurchaseFinishedListener mConsumablePurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Every failure ends the flow here. Only ITEM_ALREADY_OWNED triggers the extra
            // recovery step below.
            if (result.isFailure()) {
                complain("Error purchasing: " + result);

                // Billing response code indicating that the item is already owned.
                // when client try to buy this item again where an outstanding purchased item are not consumed, you encounter this.
                // we are back to step one and query inventory, then we will see what is pending.
                if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED || result.responseCode == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) 
                {
                    // The inventory listener provides and consumes the stuck order, which allows
                    // the item to be bought again afterward.
                    Log.d(TAG, "Query inventory to get and consume already owned item. Then user can purchase again...");
                    mainActivity.runOnUiThread(  new Runnable() {
                    public void run() {
                            // show wait screen while consuming the item.
                            setIAPWaitScreen(true, "Please wait", "Processing previous uncompleted order.");
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                      }
                    });
                }
                // end the flow if error
                return;
            }

            // A purchase with a wrong or missing payload is neither provided nor consumed.
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                // end the flow if error
                return;
            }

            Log.d(TAG, "Purchase successful. Providing to user. Start consuming.");

            // do the provision tasks right away
            provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());

            // Wrapped in a list because the multi-consume listener is reused here for a single
            // purchase.
            final List<Purchase> purchases = new ArrayList<Purchase>();
            purchases.add(purchase);

            // Builds and shows the dialog on the UI thread, because billing callbacks may run on
            // another thread.
            mainActivity.runOnUiThread(  new Runnable() {
            public void run() {
                 AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                    builder.setTitle("Purchase succeeded");
                    builder.setMessage("Thank you!");
                    builder.setCancelable(false);
                    // Consumption starts only when the user presses OK, and the dialog cannot be
                    // cancelled any other way.
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            Log.d(TAG, "Start consuming.");
                            setIAPWaitScreen(true, "Processing order", "Please wait...");
                            // The wait screen shown just above stays up until
                            // onConsumeMultiFinished closes it.
                            mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
              }
            });

        }
    };

    // Called when multi-consumption is complete
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        // Both lists are read by the same index i, so results.get(i) belongs to purchases.get(i).
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            // Closes the wait screen first, whatever the results turn out to be.
            setIAPWaitScreen(false,null,null);

            // For example, with two purchases where one is newly provided, both flags end true and
            // the dialog is shown. If both orders were already provided, only the toast appears.
            // If every consumption fails, nothing is shown.
            boolean bsuccessfullyprocessed = false, bprovidedItem = false;
            for (int i = 0; i < purchases.size(); ++i) {
                Purchase purchase = purchases.get(i);
                IabResult result = results.get(i);
                Log.d(TAG, "Consumption callback. Purchase: " + purchase + ", result: " + result);
                if (result.isSuccess()) {
                    // successfully content consumed
                    Log.d(TAG, "Consumption successful. Try provisioning again in case we failed before");

                    // The order-id check keeps this retry from providing the item a second time.
                    bprovidedItem = provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId()) | bprovidedItem;
                    bsuccessfullyprocessed = true;
                }
                else {
                    complain("Error while consuming: " + result);                    
                }
            }

            // Messages appear only when at least one consumption succeeded. Failed consumptions
            // are only logged through complain.
            if (bsuccessfullyprocessed) {
                if (bprovidedItem) {
                    showAlertDialog("Purchase succeeded", "Thank you!");
                }
                else {

                    // Shown when consumption succeeded but every order had already been provided
                    // earlier, for example on the path where the user confirms the purchase
                    // dialog.
                    CharSequence text = "Order processed.";
                    int duration = Toast.LENGTH_SHORT;

                    Toast toast = Toast.makeText(mContext, text, duration);
                    toast.show();
                }
            }
         }
    };

    /**
     * Errors are only logged, at error level. The user sees no message from this method.
     */
    void complain(String message) {
        Log.e(TAG, "**** HanaGoogleStore Error: " + message);
    }

    /**
     * Safe to call from any thread, because the dialog is built inside runOnUiThread. It can be
     * closed only through its OK button.
     */
    public void showAlertDialog(final String title, final String message) {
        mainActivity.runOnUiThread(  new Runnable() {
        public void run() {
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

    /**
     * Builds and dismisses the dialog on the calling thread, so callers are expected to be on the
     * UI thread.
     */
    public void setIAPWaitScreen(final boolean bShow, final String title, final String message) {
        if (bShow) {
            // An existing dialog is reused, so title and message are applied only when it is
            // created. A second show call with different text keeps the first text.
            if (iapProgressDialog == null) {                
                iapProgressDialog = new ProgressDialog(mainActivity);
                iapProgressDialog.setTitle(title);
                iapProgressDialog.setMessage(message);
                iapProgressDialog.setCancelable(false);
                iapProgressDialog.setIndeterminate(true);                
            }
            // Calling show again on a dialog that is already visible just shows the same dialog.
            iapProgressDialog.show();
        } else {
            // Clearing the field makes the next show build a new dialog with the new title and
            // message.
            if (iapProgressDialog != null) {
                iapProgressDialog.dismiss();
                iapProgressDialog = null;
            }
        }
    }

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        // compareTo equal to 0 means an exact, case-sensitive match with mPayload. A null payload
        // returns false.
        String payload = p.getDeveloperPayload();
        if (payload != null && payload.compareTo(mPayload) == 0) {
            return true;
        }
        return false;
    }

    // use SharedPreferences tracking items orderid
    public void SavePreferences(String key, boolean value) {
        // getPreferences is private to this activity, so order flags are not shared with other
        // activities.
        SharedPreferences sharedPreferences = mainActivity.getPreferences(Activity.MODE_PRIVATE); 
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(key, value);
        // commit writes synchronously, so the order flag is stored before
        // provideProduct2UserNoDuplicate goes on to provide the item.
        editor.commit();
    }

    /**
     * Each key is an order id.
     */
    public boolean GetBoolPreferences(String key) {
        SharedPreferences sharedPreferences = mainActivity.getPreferences(Activity.MODE_PRIVATE);
        // Missing keys read as false, which marks an order as not yet provided.
        boolean v = sharedPreferences.getBoolean(key, false);

        return v;   
    }
}
