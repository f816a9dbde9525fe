/*
 * Runs Google Play in-app billing for consumable items through IabHelper. openStore creates the
 * helper and starts setup, and a successful setup queries the inventory so that purchases left
 * over from earlier sessions are granted and consumed. buyConsumableItem starts a purchase, which
 * completes only after the activity forwards its result to handleActivityResult. Each purchase is
 * granted and then consumed, and the grant is deduplicated by order id in the activity's private
 * preferences. The purchase, inventory and consume callbacks can each see the same order, but it
 * is rewarded once. The shared iapProgressDialog is shown while an inventory query or consume is
 * pending and is hidden by their callbacks.
 */
package com.syrira.vikingtreasure;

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

public class HanaGoogleStore {
    // Debug tag, for logging
    static final String TAG = "HanaGoogleStore";
    /**
     * Null until openStore runs and again after closeStore; buyConsumableItem and
     * handleActivityResult dereference it, so openStore must come first.
     */
    private IabHelper mHelper;

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 12388;
    // Some sort of verification for our developer
    static final String mPayload = "iwantbillions888";

    private Activity mainActivity;
    private Context mContext;
    private String mBase64PublicKey;

    public HanaGoogleStore(
            Activity ctx, String base64PublicKey) {
        // Hook in the activity and event listener
        this.mainActivity = ctx;
        // The application context goes to the helper and to toasts; dialogs are built on
        // mainActivity, because Android dialogs need an activity window.
        this.mContext = ctx.getApplicationContext();
        mBase64PublicKey = base64PublicKey;
    }

    public void openStore() {
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(mContext, mBase64PublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);

        // Setup is asynchronous, so the inventory is queried only from this callback; a failed
        // setup only logs and leaves the store unable to buy.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                // Results arrive in mGotInventoryListener, which grants and consumes anything
                // still owned.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    public void buyConsumableItem(String sku) {
        Log.d(TAG, "Launching purchase flow for consumable item " + sku);
        // The payload is attached to the order, and verifyDeveloperPayload later requires the same
        // string back. mConsumablePurchaseFinishedListener fires only once the activity passes the
        // RC_REQUEST result to handleActivityResult.
        mHelper.launchPurchaseFlow(mainActivity, sku, RC_REQUEST,
                mConsumablePurchaseFinishedListener, mPayload);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns true when the helper recognised and handled the result; otherwise the caller
        // should handle it itself.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mConsumablePurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                complain("Error purchasing: " + result);

                // 7: item already owned
                if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED || result.responseCode == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                    //Consume item
                    Log.d(TAG, "Query inventory to get and consume already owned item. Then user can purchase again...");

                    // An owned, unconsumed item blocks buying the same SKU again. The inventory
                    // query is rerun to grant it (if not yet granted) and consume it. The wait
                    // screen stays up until the inventory or consume callback hides it.
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            setIAPWaitScreen(true, "Please wait", "Processing previous uncompleted order.");
                            mHelper
                                    .queryInventoryAsync(mGotInventoryListener);
                        }
                    });
                }
                return;
            }
            else if (!verifyDeveloperPayload(purchase)) {
                // Nothing is granted or consumed here, so the item stays owned.
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }
            else{
                Log.d(TAG, "Purchase successful. Providing to user. Start consuming.");
                // The item is granted before it is consumed, and its order id is recorded. A later
                // inventory query or consume callback for the same order is then skipped.
                provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());

                // A list is needed because consumeAsync takes a list; it is final so the inner
                // runnables can read it.
                final List<Purchase> purchases = new ArrayList<Purchase>();
                purchases.add(purchase);
                mainActivity.runOnUiThread(new Runnable() {
                    public void run()
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                        builder.setTitle("Purchase succeeded");
                        builder.setMessage("Thank you!");
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.dismiss();
                                Log.d(TAG, "Start consuming.");
                                setIAPWaitScreen(true, "Processing order", "Please wait...");
                                // Consumption starts only after OK is tapped. If the app ends
                                // first, the item stays owned and the inventory query in the next
                                // openStore consumes it without granting it twice.
                                mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                // No consume follows a failed query, so the wait screen is hidden here.
                setIAPWaitScreen(false, null, null);
                complain("Failed to query inventory: " + result);
                return;
            }
            else{
                Log.d(TAG, "Query inventory was successful.");

                // Has the user bought items but not consumed them?
                boolean newOrder = false;
                final List<Purchase> purchases = new ArrayList<Purchase>();
                List<String> ownedSkus = inventory.getAllOwnedSkus();
                for (String itemsku: ownedSkus)
                {
                    Log.d(TAG, itemsku + " is owned, will reward user if it hasn't been rewarded, then consume it");
                    Purchase purchase = inventory.getPurchase(itemsku);
                    // Purchases that are missing or fail verification are neither granted nor
                    // consumed, so they remain owned.
                    if ((purchase != null) && verifyDeveloperPayload(purchase))
                    {
                        //Add after verified, and then consume it
                        purchases.add(purchase);
                        boolean bThisOrderProvided = provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
                        //If a new one is provided, always prompt
                        if (newOrder || bThisOrderProvided)
                            newOrder = true;
                    }
                    else
                    {
                        Log.d(TAG, itemsku + " is owned, but failed to get purchase details or verify developer load");
                    }
                }

                // One dialog covers all newly granted items rather than one dialog per item.
                if (newOrder == true)
                {
                    showAlertDialog("Purchase succeeded", "Thank you!");
                }

                //Consume all purchased items
                if (purchases.size() > 0)
                {
                    // consumeAsync is started on the UI thread, and its callback hides the wait
                    // screen.
                    mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
                        }
                    });
                }
                else {
                    // With nothing to consume, this hides the wait screen that the already-owned
                    // path may have shown.
                    setIAPWaitScreen(false, null, null);
                }
            }
        }
    };

    // Multiple purchase consumed now
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener =
            new IabHelper.OnConsumeMultiFinishedListener() {
                public void onConsumeMultiFinished(List<Purchase> purchases,
                                                   List<IabResult> results) {
                    // The wait screen is hidden first, so it also disappears when every consume
                    // failed.
                    setIAPWaitScreen(false, null, null);
                    boolean itemConsumed = false;
                    boolean newOrder = false;
                    // purchases and results are read by the same index, so each result belongs to
                    // the purchase at that position.
                    for (int i = 0; i < purchases.size(); i++)
                    {
                        Purchase p = purchases.get(i);
                        IabResult r = results.get(i);
                        Log.d(TAG, "Consumption callback. Purchase: " + p + ", result: " + r);

                        if (r.isSuccess()) {
                            Log.d(TAG, "Consumption successful. Try provisioning again in case we failed before");
                            itemConsumed = true;
                            //If it failed before, provision again to get the item, and save preference
                            boolean bThisOrderProvided = provideProduct2UserNoDuplicate(p.getSku(), p.getOrderId());
                            //If a new one is provided, always prompt
                            if (newOrder || bThisOrderProvided)
                                newOrder = true;
                        } else {
                            complain("Error while consuming: " + r);
                        }
                    }
                    // Nothing is shown when no item was consumed. A new grant gets the dialog, and
                    // an order that was only consumed gets a short toast.
                    if (itemConsumed)
                    {
                        if (newOrder == true)
                            showAlertDialog("Purchase succeeded", "Thank you!");
                        else{
                            Toast toast = Toast.makeText(mContext, "Order processed.", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }

            };

    /**
     * After this, mHelper is null, so openStore must run again before any purchase.
     */
    public void closeStore() {
        // very important:
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * This only logs the message and shows nothing to the user.
     */
    void complain(String message) {
        Log.e(TAG, "**** HanaGoogleStore Error: " + message);
    }

    public void showAlertDialog(final String title, final String message)
    {
        // The dialog is built inside runOnUiThread, so this method can be called from any thread.
        mainActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }
    //----------------------------------------------------------------------------------------
    private ProgressDialog iapProgressDialog = null;
    /**
     * An existing dialog is shown again with its old title and message. Hiding it dismisses it and
     * drops it, so the next show builds a new one with the new text.
     */
    public void setIAPWaitScreen(final boolean bShow, final String title, final String message)
    {
        if(bShow) {
            if (iapProgressDialog == null)
            {
                iapProgressDialog = new ProgressDialog(mainActivity);	//Use main activity
                iapProgressDialog.setTitle(title);
                iapProgressDialog.setMessage(message);
                iapProgressDialog.setCancelable(false);
                iapProgressDialog.setIndeterminate(true);
            }
            iapProgressDialog.show();
        }else{
            if (iapProgressDialog != null)
            {
                iapProgressDialog.dismiss();
                iapProgressDialog = null;
            }
        }
    }

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        // A null payload or any mismatch returns false; compareTo equal to 0 means an exact match.
        return payload != null && payload.compareTo(mPayload)==0;
    }
    //----------------------------------------------------------------------------------------
    public void SavePreferences(String key, boolean value)
    {
        // getPreferences uses a file private to this activity, so the flags for granted orders
        // survive restarts.
        SharedPreferences sharedPreferences = mainActivity.getPreferences(android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously, so the flag is stored before provideProduct2User runs.
        editor.commit();
    }

    //----------------------------------------------------------------------------------------
    public boolean GetBoolPreferences(String key)
    {
        SharedPreferences prefs = mainActivity.getPreferences(android.content.Context.MODE_PRIVATE);
        // A missing key reads as false, which means the order has not been provided yet.
        boolean value = prefs.getBoolean(key, false);

        return value;
    }
    //----------------------------------------------------------------------------------------

    //Records each order id so an order is only provided once, even after it is consumed
    public boolean provideProduct2UserNoDuplicate(String itemsku, String orderid)
    {
        // The order id is the key, so two purchases of the same SKU are granted separately, while
        // repeated callbacks for one order are granted once.
        boolean hasProvided = GetBoolPreferences(orderid);
        if (!hasProvided)
        {
            // The flag is written before the grant runs, so any later callback for this order sees
            // it as already provided.
            SavePreferences(orderid, true);
            provideProduct2User(itemsku);
            Log.d(TAG, itemsku + " orderid: " + orderid + " is just provided");
            return true;
        }
        else{
            Log.d(TAG, itemsku + " orderid: " + orderid + " has been provided before. Skipped");
            return false;
        }
    }

    public void provideProduct2User(String itemsku)
    {
        try
        {
            // The SKU is passed as a market purchase through the Soomla StoreEventHandlers
            // singleton. Any exception is printed and swallowed, so callers never see a failure.
            GoogleMarketItem gmi = new GoogleMarketItem(itemsku, null);
            StoreEventHandlers.getInstance().onMarketPurchase(gmi);	//Provide product Id to user
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
