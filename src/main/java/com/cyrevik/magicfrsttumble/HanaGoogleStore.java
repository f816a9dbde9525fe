/*
 * Runs Google Play in-app billing for consumable products through IabHelper and credits each
 * purchase once per order id. openStore must run first: it creates the helper, and once setup
 * succeeds it queries the inventory so that owned but unconsumed items are credited and consumed.
 * buyConsumableItem starts a purchase whose result comes back through handleActivityResult to the
 * purchase listener. That listener checks the developer payload, credits the item, and consumes it
 * after the user confirms a dialog. All crediting goes through provideProduct2UserNoDuplicate,
 * whose per-order flags in the activity's preferences keep a purchase that passes through several
 * listeners from being credited twice.
 */
package com.cyrevik.magicfrsttumble;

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
	static final String TAG = "HanaGoogleStore";
	static final int RC_REQUEST = 12388; // (arbitrary) request code for the purchase flow
	/**
	 * Sent with every purchase and compared in verifyDeveloperPayload; a purchase carrying any
	 * other payload is never credited or consumed.
	 */
	static final String mPayload = "iwantbillions888";
	/**
	 * Created in openStore and set to null in closeStore; the billing calls dereference it, so
	 * calling buyConsumableItem or handleActivityResult before openStore or after closeStore
	 * throws a NullPointerException.
	 */
	private IabHelper mHelper;
	private Activity mainActivity;
	/**
	 * The single progress dialog shown while orders are processed; null whenever none is showing.
	 */
	private ProgressDialog iapProgressDialog = null;
	private String mBase64PublicKey;
	private Context mContext;
	
	public HanaGoogleStore(Activity ctx, String base64PublicKey)
	{
		mainActivity = ctx;
		// Application context for the helper and toasts; dialogs are built with the activity
		// itself.
		mContext = ctx.getApplicationContext();
		mBase64PublicKey = base64PublicKey;
	}
	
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

	            // On failure the helper stays assigned but the inventory is not queried, so owned
	            // items are not credited at startup.
	            if (!result.isSuccess()) {
	                // Oh noes, there was a problem.
	                complain("Problem setting up in-app billing: " + result);
	                return;
	            }
	            
	            // IAB is fully set up. Now, let's get an inventory of stuff we own.
	            Log.d(TAG, "Setup successful. Querying inventory.");
	            // Querying at startup picks up purchases that were paid for but never consumed;
	            // the inventory listener credits and consumes them.
	            mHelper.queryInventoryAsync(mGotInventoryListener);
	        }
	    });
	}
	
	public void buyConsumableItem(String itemsku)
	{
        Log.d(TAG, "Launching purchase flow for consumable item " + itemsku);
        // The result comes back through the activity's onActivityResult, which must forward to
        // handleActivityResult for mConsumablePurchaseFinishedListener to be called.
        mHelper.launchPurchaseFlow(mainActivity, itemsku, RC_REQUEST, 
                mConsumablePurchaseFinishedListener, mPayload);		
	}
	
	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mConsumablePurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                
                // Problem: Item already owned. Can't buy again. Consume item first, then require user to buy again
                int responseCode = result.getResponse();
                // Checks both the getter and the field for the already-owned code. In that case
                // the inventory query credits and consumes the owned item so the user can buy
                // again, and the wait screen opened here is closed by the inventory or consume
                // listener.
                if ((responseCode == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) || (result.responseCode == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED))
                {
                	Log.d(TAG, "Query inventory to get and consume already owned item. Then user can purchase again...");

                	mainActivity.runOnUiThread(new Runnable() {
                        public void run() { 
                        	setIAPWaitScreen(true, "Please wait", "Processing previous uncompleted order.");                        	
                        	mHelper.queryInventoryAsync(mGotInventoryListener);
            			}
                    });
                	  
                }                
                return;
            }
            // A failed payload check returns before crediting or consuming.
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful. Providing to user. Start consuming.");
            final String productSKU = purchase.getSku();
            String orderId = purchase.getOrderId();
            // Credits first, keyed by order id, so when consumption later succeeds the consume
            // listener's second credit attempt is skipped.
            provideProduct2UserNoDuplicate(productSKU, orderId);
            
            // Wrapped in a final list because consumeAsync takes a list and the dialog callback
            // needs to reach it.
            final List<Purchase> purchases = new ArrayList<Purchase>();
            purchases.add(purchase);
            
            // show success message
            mainActivity.runOnUiThread(new Runnable() {
            	public void run() {
        		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        		builder.setTitle("Purchase succeeded");
        		builder.setMessage("Thank you!");
        		builder.setCancelable(false);
        		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int id) {
        		     dialog.dismiss();
        		     
        		     Log.d(TAG, "Start consuming.");    
        		     setIAPWaitScreen(true, "Processing order", "Please wait...");        	            
        	         // Consumption waits until the user presses OK; the dialog cannot be
        	         // cancelled, so OK is the only way forward.
        	         mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
        		         		    
        		}});
        		AlertDialog alert = builder.create();
        		alert.show(); 
        		}
            });
        }
    };
    
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {            
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
            	setIAPWaitScreen(false, null, null);
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            
            // Becomes true if any owned item was newly credited. With two owned SKUs, where the
            // first order was credited before and the second was not, the flag goes false then
            // true, so one thank-you dialog is shown.
            boolean bItemProvided = false;
            final List<Purchase> purchases = new ArrayList<Purchase>();
            
            List<String> owned_skus = inventory.getAllOwnedSkus();
            for (String sku : owned_skus) {
            	// Process owned item, i.e InApp cannot hold duplicate item (e.g not consumed page)
                Log.d(TAG, sku + " is owned, will reward user if it hasn't been rewarded, then consume it");
                
                // First time, provide purchased items to user
                Purchase purchase = inventory.getPurchase(sku);
                // Items that fail the check are left out of purchases, so they are neither
                // credited nor consumed here.
                if((purchase == null) || (!verifyDeveloperPayload(purchase))){
                	Log.d(TAG, sku + " is owned, but failed to get purchase details or verify developer load");
                }
                else {
                	purchases.add(purchase);
                	boolean bNewlyProvided = provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
                	if (bItemProvided || bNewlyProvided) bItemProvided = true;
                }
            }
            
            if(bItemProvided) //show thank you
            {
            	showAlertDialog("Purchase succeeded", "Thank you!");
            }
            
         // fire the consumption of owned items            
            if (purchases.size() > 0)
            {
            	// Only verified purchases are consumed; when there are none, the else branch
            	// closes any wait screen opened by the purchase listener.
            	mainActivity.runOnUiThread(new Runnable() {
                    public void run() { mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);                        	
        			}
                });            	  
            }
            else {
            	setIAPWaitScreen(false, null, null);
            }
        }
    };

    /**
     * Callback that notifies when a multipurchase is finished
     */
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener =
        new IabHelper.OnConsumeMultiFinishedListener() {
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            	// The wait screen closes before the results are checked, whatever their outcome.
            	setIAPWaitScreen(false, null, null);
            	
            	boolean bFoundSuccessConsume = false;
            	boolean bItemProvided = false;
            	
                for (int i = 0; i < purchases.size() ; i++) {
                    Purchase purchase = purchases.get(i);
                    IabResult result = results.get(i);
                    Log.d(TAG, "Consumption callback. Purchase: " + purchase + ", result: " + result);

                    if (result.isSuccess()) {
                        // successfully consumed, so make sure the item has been provided to the user
                        Log.d(TAG, "Consumption successful. Try provisioning again in case we failed before");
                        bFoundSuccessConsume = true;
                        // Because of the per-order flag, this normally returns false for items
                        // credited earlier, and then the toast below is shown instead of the
                        // thank-you dialog.
                        boolean bNewlyProvided =  provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
                        if (bItemProvided || bNewlyProvided) bItemProvided = true;
                    }
                    else {
                        complain("Error while consuming: " + result);
                    }
                }
                
                // Nothing is shown to the user when every consumption failed; the errors are only
                // logged.
                if(bFoundSuccessConsume)
                {
                	if(bItemProvided) //show thank you
                    {
                    	showAlertDialog("Purchase succeeded", "Thank you!");
                    }
                	else {
                		// show order processed
                		Toast toast = Toast.makeText(mContext, "Order processed.", Toast.LENGTH_SHORT);
                		toast.show();
                	}
                }
            }
        };
    
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        // Requires an exact string match; a null payload fails.
        return (payload != null &&payload.compareTo(mPayload) == 0);
    }
    
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Returns the helper's answer on whether the request code belonged to its purchase flow.
    	return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    public boolean provideProduct2UserNoDuplicate(String itemsku, String orderid)
    {
    	boolean bJustProvided = false;
    	
		// Order ids never seen read as false, the preference default.
		boolean bHasProvided = GetBoolPreferences(orderid);
		// The flag is stored before the item is credited, and provideProduct2User catches its own
		// exceptions, so through this method a given order id reaches provideProduct2User at most
		// once.
		if (!bHasProvided)
		{
			// provide user the gem/diamond
			SavePreferences(orderid, true);
			bJustProvided = true;
			
			provideProduct2User(itemsku);
			
			Log.d(TAG, itemsku + " orderid: " + orderid + " is just provided");
		}
		else {
			bJustProvided = false;
			Log.d(TAG, itemsku + " orderid: " + orderid + " has been provided before. Skipped");
		}
    	
    	return bJustProvided;
    }
    
    public void provideProduct2User(String itemsku)
    {
		try {
	    	// Wraps the SKU in a market item with a null second argument and reports it to the
	    	// SOOMLA event handlers as a market purchase; any exception is only printed.
	    	GoogleMarketItem googleItem = new GoogleMarketItem(itemsku, null);
			StoreEventHandlers.getInstance().onMarketPurchase(googleItem);
        } catch (Exception e) {
                e.printStackTrace();
        }
    }
	
	public void closeStore()
	{
	    // very important:
	    Log.d(TAG, "Destroying helper.");
	    // The null check lets closeStore run twice or before openStore without throwing.
	    if (mHelper != null) mHelper.dispose();
	    
	    mHelper = null;
	}
    
    void complain(String message) {
        Log.e(TAG, "**** HanaGoogleStore Error: " + message);
    }
    
    public void showAlertDialog(final String title, final String message)
    {
    	mainActivity.runOnUiThread(new Runnable() {
    		public void run() {
    			AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        		builder.setTitle(title);
            	builder.setMessage(message);
            	builder.setCancelable(false);
            	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            	     dialog.dismiss();
            	}});
            	AlertDialog alert = builder.create();
            	alert.show();
			}
		});
    }
    
    public void setIAPWaitScreen(boolean bShow, String title, String message)
    {        
    	if (bShow)
    	{
    		// An existing dialog is reused as it is, so a second call with different text still
    		// shows the first title and message.
    		if (iapProgressDialog == null)
    		{
            	iapProgressDialog = new ProgressDialog(mainActivity);
            	iapProgressDialog.setTitle(title);
            	iapProgressDialog.setMessage(message);
            	iapProgressDialog.setCancelable(false);
            	iapProgressDialog.setIndeterminate(true);
    		}
    		
        	iapProgressDialog.show();
    	}
    	else {
    		if (iapProgressDialog != null)
    		{
            	iapProgressDialog.dismiss();
            	// Cleared so that the next show builds a dialog with the new text.
            	iapProgressDialog = null;
    		}     
    	}
    }
    
    public void SavePreferences(String key, boolean value) {
		 // Uses the activity's own private preferences, so the order flags belong to this activity
		 // class.
		 SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor = sharedPreferences.edit();
		 editor.putBoolean(key, value);
		 // commit writes synchronously, so the flag is stored before the item is credited.
		 editor.commit();
	}
	
	public boolean GetBoolPreferences(String key) {
		 SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);		 
		 boolean v = sharedPreferences.getBoolean(key, false);	
		 return v;
	}
}
