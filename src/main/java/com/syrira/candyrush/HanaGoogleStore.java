/*
 * Runs Google Play in-app billing for consumable items through IabHelper, tied to one Activity.
 * openStore starts setup and then queries what the user already owns. buyConsumableItem launches a
 * purchase, and its result reaches the purchase listener once the activity forwards
 * onActivityResult to handleActivityResult. Both paths check the developer payload and reward each
 * order id at most once by recording it in the activity's private preferences. They then consume
 * the purchases so the items can be bought again. The consume listener rewards again through the
 * same deduplication and then shows a thank-you dialog or a short toast, while a shared progress
 * dialog covers the waits in between.
 */
package com.syrira.candyrush;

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
import java.util.Iterator;
import java.util.List;

public class HanaGoogleStore {
    // Debug tag, for logging
    static final String TAG = "HanaGoogleStore";

    /**
     * Shared progress dialog; null means none is showing, and setIAPWaitScreen creates and clears
     * it.
     */
    private ProgressDialog iapProgressDialog = null;
        
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 12388;

    // The helper object
    private IabHelper mHelper;
    /**
     * Kept as the Activity because purchase flows, dialogs, UI-thread posts and preferences need
     * it; mContext, the application context, goes to IabHelper and to toasts.
     */
    private Activity mainActivity;     
    private Context mContext;
    private String mBase64PublicKey;
    /**
     * Every purchase is launched with this payload, and verifyDeveloperPayload accepts only
     * purchases carrying exactly this string.
     */
    static final String mPayload = "iwantbillions888";

    /**
     * Stores the references only; billing is not set up until openStore runs.
     */
    public HanaGoogleStore(Activity ctx,String base64PublicKey){
        this.mainActivity = ctx;
        this.mContext = ctx.getApplicationContext();
        this.mBase64PublicKey = base64PublicKey;
    }

    /**
     * Must run before buyConsumableItem or handleActivityResult, because those use mHelper, which
     * is null until here and again after closeStore.
     */
    public void openStore() {
        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(mContext, mBase64PublicKey);        

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                // On success, startup continues into mGotInventoryListener, which rewards and
                // consumes purchases left owned from earlier.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });        
    }
    
    // Launches the purchase flow for a consumable item.
    public void buyConsumableItem(String sku) {
        // We will be notified of completion via mConsumablePurchaseFinishedListener
        Log.d(TAG, "Launching purchase flow for consumable item " + sku);
        // The result returns through handleActivityResult with request code RC_REQUEST and then
        // reaches mConsumablePurchaseFinishedListener.
        mHelper.launchPurchaseFlow(this.mainActivity, sku, RC_REQUEST, mConsumablePurchaseFinishedListener, mPayload);
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mConsumablePurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                int i_response = result.getResponse();
                
                // Item already owned: query the inventory to consume it so it can be bought again
                if(i_response== IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED || result.responseCode == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED){
                	// An owned, unconsumed item cannot be bought again, so the inventory query
                	// rewards it once and consumes it. The wait screen opened here is closed by
                	// the inventory or consume listener.
                	Log.d(TAG, "Query inventory to get and consume already owned item. Then user can purchase again...");
                	// Posted to the UI thread because it creates and shows a ProgressDialog.
                	mainActivity.runOnUiThread(new Runnable() {
        			    public void run() {
        			    	setIAPWaitScreen(true, "Please wait","Processing previous uncompleted order.");
        			        mHelper.queryInventoryAsync(mGotInventoryListener);
        			    }
        			});		            	
                }

            } else if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
            } else {
                Log.d(TAG, "Purchase successful. Providing to user. Start consuming.");
               
                // Rewards before consuming, keyed by order id, so a later inventory query or the
                // consume listener that sees the same order skips it.
                provideProduct2UserNoDuplicate(purchase.getSku(),purchase.getOrderId());

                final List<Purchase> purchases = new ArrayList<Purchase>();  
                purchases.add(purchase);
                
                // Consume the purchase once the user confirms the success dialog
                mainActivity.runOnUiThread(new Runnable() {
                    // The dialog cannot be cancelled and consumption starts only when the user
                    // presses OK.
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                        builder.setTitle("Purchase succeeded");
                        builder.setMessage("Thank you!");
                        builder.setCancelable(false);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                    Log.d(TAG, "Start consuming.");	                            
                                    setIAPWaitScreen(true,"Processing order","Please wait...");
                                    // The one-element list lets this path share
                                    // mConsumeMultiFinishedListener with the inventory path.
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
            	// Closes any wait screen opened by the already-owned path, since no consume step
            	// follows.
            	setIAPWaitScreen(false,null,null);
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            /*
             * Check for items we own. Notice that for each purchase, we check the developer payload to see if it's correct! See verifyDeveloperPayload().
             */

            // we check if there's anything for us to consume
            final List<Purchase> purchases = new ArrayList<Purchase>();
            // Sticky flag that stays true once any order is newly rewarded; for provided values
            // false, true, false it ends true.
            boolean _provided = false;
            List<String> ownedSkus = inventory.getAllOwnedSkus();
            Iterator<String> ownedSkuIterator = ownedSkus.iterator();
            while (ownedSkuIterator.hasNext()) {
                String sku = ownedSkuIterator.next();
                Log.d(TAG, sku + " is owned, will reward user if it hasn't been rewarded, then consume it");
                Purchase purchase = inventory.getPurchase(sku);
                // A purchase is rewarded and consumed only if its details exist and its payload
                // matches; any other owned SKU is only logged and stays owned.
                if (purchase!=null && verifyDeveloperPayload(purchase)) {
                    purchases.add(purchase);                    

                    boolean provided = provideProduct2UserNoDuplicate(purchase.getSku(),purchase.getOrderId());
                    
                    if (_provided || provided)
                    	_provided = true;
                } else {
                    Log.d(TAG, sku + " is owned, but failed to get purchase details or verify developer load");
                }
            }

            // The thank-you dialog appears only if at least one order was rewarded for the first
            // time in this pass.
            if (_provided) {
            	showAlertDialog("Purchase succeeded","Thank you!");            	
            }
            
            // consumeAsync is started from the UI thread; with nothing to consume, the wait screen
            // is closed at once.
            if (purchases.size() > 0) {
            	// Consume on the UI thread
            	mainActivity.runOnUiThread(new Runnable() {
            		public void run() {
                    	mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
                    }
            	});
               
            } else {
            	setIAPWaitScreen(false,null,null);		           
            }

        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            // Closed first so the wait screen goes away whatever the results are.
            setIAPWaitScreen(false,null,null);
        
            boolean foundSuccess = false;
            boolean _provision = false;
            // Assumes results.get(i) is the outcome for purchases.get(i), so both lists have the
            // same length.
            for (int i=0; i<purchases.size(); i++) {
                Purchase purchase = purchases.get(i);
                IabResult result = results.get(i);

                Log.d(TAG, "Consumption callback. Purchase: " + purchase + ", result: " + result);

                if (result.isSuccess()) {
                    Log.d(TAG, "Consumption successful. Try provisioning again in case we failed before");
                    

                    // Usually returns false because the order was already rewarded before
                    // consumption; it returns true only for an order not yet recorded.
                    boolean provision = provideProduct2UserNoDuplicate(purchase.getSku(),purchase.getOrderId());
                    if (_provision || provision)
                    	_provision = true;

                    foundSuccess = true;
                } else {
                    complain("Error while consuming: " + result);
                }            
            }
            
            // Nothing is shown if every consumption failed. Otherwise a newly rewarded order gets
            // the dialog and an already rewarded one gets only the toast.
            if (foundSuccess) {
            	if (_provision)
            		showAlertDialog("Purchase succeeded","Thank you!");
            	else
            		{
            		 Toast toast = Toast.makeText(mContext, "Order processed.", Toast.LENGTH_SHORT);
                     toast.show();
            		 
            		}
                                            	
            }
            
                 
        }
    };

    /**
     * Must be called from the activity's onActivityResult; the return value tells whether the
     * helper handled that request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    // Provides the item only once per order id, tracked in the activity's preferences
    public boolean provideProduct2UserNoDuplicate(String itemsku,String orderid) {
    	boolean res = false;
    	// An order id never saved reads as false, so the first call for it passes this check.
    	boolean hasProvided= GetBoolPreferences(orderid);
    	if (!hasProvided)
    	{
    		// Recorded before the reward is handed out. Calling twice with the same order id
    		// returns true and then false, and the second call gives nothing.
    		SavePreferences(orderid, true);
    		provideProduct2User(itemsku);
    		res = true;
    		Log.d(TAG, itemsku + " orderid: " + orderid + " is just provided");
    	} else {
    		Log.d(TAG, itemsku + " orderid: " + orderid + " has been provided before. Skipped");
    	}
    	return res;
    }

    public void provideProduct2User(String itemsku) {    	
    	try {
            // The SKU is wrapped as a GoogleMarketItem and reported to SOOMLA's event handlers as
            // a market purchase. Exceptions are printed, not rethrown, so callers still count the
            // order as provided.
            GoogleMarketItem gmi = new GoogleMarketItem(itemsku, null);          
            StoreEventHandlers.getInstance().onMarketPurchase(gmi);
           
        } catch (Exception e) {
            e.printStackTrace ();
        }
    }

    public void closeStore() {
    	// very important:
    	Log.d(TAG, "Destroying helper.");
    	if (mHelper != null) {
    		mHelper.dispose();
    	} 
    	// Nulling the field makes a repeated closeStore skip dispose.
    	mHelper = null;
    }

    /**
     * Only logs; no message reaches the user.
     */
    void complain(String message) {
        Log.e(TAG, "**** HanaGoogleStore Error: " + message);
    }   

    /**
     * Posts to the UI thread, so billing callbacks can call it from any thread.
     */
    public void showAlertDialog(String title, String message)
    {
    	// Show an AlertDialog with an OK button that just dismisses it.
    	mainActivity.runOnUiThread(new Runnable() {
		    public void run() {
		    	AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setCancelable(false);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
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
     * A dialog already showing is reused, so its title and message stay as first set: true with
     * Please wait followed by true with Processing order keeps Please wait. Hiding discards the
     * dialog, so the next show builds a new one.
     */
    public void setIAPWaitScreen(boolean bShow, String title, String msg)
	{	
		if (bShow)
		{
			if (iapProgressDialog==null)
			{
				iapProgressDialog = new ProgressDialog(mainActivity);
				iapProgressDialog.setTitle(title);
		        iapProgressDialog.setMessage(msg);
		        iapProgressDialog.setCancelable(false);
		        // Indeterminate spinner the user cannot dismiss; only a call with bShow false
		        // removes it.
		        iapProgressDialog.setIndeterminate(true);
			}
	        
	        iapProgressDialog.show();            
		}
		else
		{
			if (iapProgressDialog!=null)
			{
				iapProgressDialog.dismiss();
				iapProgressDialog = null;
			}            
		}
	}
    
    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        // A null payload fails; otherwise the match must be exact, with compareTo returning 0.
        if (payload != null && payload.compareTo(mPayload)==0) {
        	return true;
        } else {
        	return false;
        }
    }

    public void SavePreferences(String key, boolean value) {
        // getPreferences uses one private file per activity class, so the record of rewarded
        // orders belongs to that activity and survives restarts.
        SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously, so the order is marked on disk before the reward is handed
        // out.
        editor.commit();
    }

    public boolean GetBoolPreferences(String key) {
    	SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
    	// Missing keys read as false, meaning the order has not been provided.
    	boolean v = sharedPreferences.getBoolean(key, false);
    	return v;
    }

   
}
