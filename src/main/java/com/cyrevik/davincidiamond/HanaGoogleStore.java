/*
 * Runs Google Play in-app billing for consumable items through IabHelper and grants each paid
 * order once. openStore must run before buyConsumableItem or handleActivityResult, since both use
 * the helper it creates; closeStore disposes that helper. After setup, and again after a purchase
 * fails because the item is already owned, the owned purchases are queried, granted and consumed.
 * A new purchase is granted at once and consumed only after the user taps OK. Every grant goes
 * through provideProduct2UserNoDuplicate, which records each order id in the activity's private
 * preferences, so a purchase that shows up again in the inventory or consume callbacks is not
 * granted twice.
 */
package com.cyrevik.davincidiamond;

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
	
	static final String TAG = "HanaGoogleStore";// (debugging)
	/**
	 * Must match the code the activity passes back to handleActivityResult, so the helper can tie
	 * the result to this purchase flow.
	 */
	static final int RC_REQUEST = 12388;// (arbitrary) request code for the purchase flow
	/**
	 * Sent as the developer payload with every purchase and compared exactly in
	 * verifyDeveloperPayload; a purchase carrying any other payload is never granted.
	 */
	static final String mPayload = "iwantbillions888";// used to verify purchases
	
	private Activity mainActivity; 
	/**
	 * Null until openStore and again after closeStore; every call that uses it in between assumes
	 * it is set.
	 */
	private IabHelper mHelper; 
	private Context mContext;
	private String mBase64PublicKey;
	/**
	 * At most one wait dialog is kept at a time; see setIAPWaitScreen.
	 */
	private ProgressDialog iapProgressDialog = null;
		
	public HanaGoogleStore(Activity ctx, String base64PublicKey) {
		mainActivity = ctx;
		// The application context goes to the helper and to toasts, while dialogs are built on the
		// activity itself.
		mContext = ctx.getApplicationContext();
		mBase64PublicKey = base64PublicKey;
	}
	
	public void openStore() {
		// Each call builds a fresh helper with the stored public key; setup completes
		// asynchronously through the listener below.
		mHelper = new IabHelper(mContext, mBase64PublicKey);

		// enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);

        // Start setup. We can do this anytime -- e.g. we don't have to wait until user clicks "buy".
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }
                // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                // Querying right after setup picks up purchases left unconsumed from earlier
                // sessions, so mGotInventoryListener can grant and consume them.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
          
	}
	
	// Callback for when a consumable purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mConsumablePurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                
                // Already owned means an earlier purchase of this consumable was never consumed.
                // The inventory query below grants it if it was not granted yet and consumes it,
                // so the item can be bought again.
                if (result.getResponse()==IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED || result.responseCode==IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED){	// If there is a previously failed purchased
                	Log.d(TAG, "Query inventory to get and consume already owned item. Then user can purchase again...");
                	
                	// The API for the dialog has to be called from UI thread
                	mainActivity.runOnUiThread (new Runnable() {
    				     public void run() {
    	        	        	// (Show progressdialog)
    	        	        	setIAPWaitScreen(true,"Please wait","Processing previous uncompleted order.");
    	        	        	mHelper.queryInventoryAsync(mGotInventoryListener);
    				     }
    				});
                }
                
                return;
            }
            // A purchase whose payload does not match mPayload is neither granted nor consumed.
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }
            Log.d(TAG, "Purchase successful. Providing to user. Start consuming.");
             
            // Granted before consumption: if consuming fails, the order id marker stops a second
            // grant when the purchase later shows up in the inventory query.
            provideProduct2UserNoDuplicate(purchase.getSku(),purchase.getOrderId());
            
            // Final list so the dialog's click handler can pass it to consumeAsync.
            final List<Purchase> purchases = new ArrayList<Purchase>();
            purchases.add(purchase);
            
            // The API for the dialog has to be called from UI thread
        	mainActivity.runOnUiThread (new Runnable() {
			     public void run() {
			     // (Show OK dialog)
			    	AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
			        builder.setTitle("Purchase succeeded");
			        builder.setMessage("Thank you!");
			        builder.setCancelable(false);
			        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			        	   public void onClick(DialogInterface dialog, int id) {
			        		   dialog.dismiss();
			        		   
			        		   // Start consumation here...
			        		   Log.d(TAG, "Start consuming.");
			        		   
			        		   // Show processing
			        		   setIAPWaitScreen(true,"Processing order","Please wait...");
			        		   // Start Async process
			        		   mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
			        	   }
			        });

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
            // On failure nothing is granted or consumed, and any wait dialog from the
            // already-owned path is removed.
            if (result.isFailure()) {
            	// Remove progressdialog - if any
    			setIAPWaitScreen(false,null,null);
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            
            // Ends true if at least one owned purchase was granted for the first time in this
            // pass; for example, an already-granted order followed by a new one still ends true.
            boolean itemProvided = false;
            final List<Purchase> purchases = new ArrayList<Purchase>();
            // Add all available purchases in the list
            List<String> ownedSkus = inventory.getAllOwnedSkus();
	        for (final String sku : ownedSkus) {
	            Log.d(TAG, sku+ " is owned, will reward user if it hasn't been rewarded, then consume it");
	            Purchase purchase = inventory.getPurchase(sku);
	            // An owned item whose purchase details are missing, or whose payload does not
	            // match, is skipped and left unconsumed.
	            if (purchase != null && verifyDeveloperPayload(purchase)){
	            	purchases.add(purchase);
	            	// Only orders not yet marked in preferences are granted, but every verified
	            	// purchase is still consumed below.
	            	boolean provided = provideProduct2UserNoDuplicate(purchase.getSku(),purchase.getOrderId());
                	if (itemProvided==true || provided == true) itemProvided = true;
                	else itemProvided = false;
	            }
	            else{
	            	Log.d(TAG, sku+ " is owned, but failed to get purchase details or verify developer load");
	            }
	        }
	        	
            // The thank-you dialog appears only when something was newly granted, not for orders
            // granted earlier.
            if (itemProvided == true) showAlertDialog("Purchase succeeded", "Thank you!");

        	// Consumption is posted to the UI thread, and the wait dialog stays up until
        	// mConsumeMultiFinishedListener hides it; with nothing to consume, the dialog is
        	// hidden here.
        	if (purchases.size()>0){
            	// Start consuming all available items
            	mainActivity.runOnUiThread (new Runnable() {
    			     public void run() {
    			     	 mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
    			     }
    			});
        	}
        	else{
        		// Remove progressdialog - if any
        		setIAPWaitScreen(false,null,null);
        	}
	        
            
        }
    };
    
    // Called when consumption is complete
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        // Reached from both the purchase path and the inventory path; results pairs with purchases
        // by index, so results.get(i) belongs to purchases.get(i).
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
        	
        	// Remove progressdialog - if any
			setIAPWaitScreen(false,null,null);
        	
        	boolean foundSuccess = false;
        	boolean itemProvided = false;
        	for (int i=0; i< purchases.size(); i++){
        		Purchase purchase = purchases.get(i);
	            IabResult result = results.get(i);
	            Log.d(TAG, "Consumption callback. Purchase: " + purchase + ", result: " + result);

	            if (result.isSuccess()) {
	                // Consumed; provide the item unless this order was already provided
	                Log.d(TAG, "Consumption successful. Try provisioning again in case we failed before");
	                // Usually finds the order already marked and returns false; it grants only if
	                // the earlier grant was never recorded.
	                boolean provided = provideProduct2UserNoDuplicate(purchase.getSku(),purchase.getOrderId());
	                if (itemProvided==true || provided==true) itemProvided = true;
	                foundSuccess=true;
	            }
	            else {
	            	complain("Error while consuming: " + result);
	            }
        	}
        	// If at least one consumption succeeded, a dialog shows when something was newly
        	// granted and a short toast shows otherwise; if every consumption failed, only the
        	// error logs remain.
        	if (foundSuccess==true){
        		if (itemProvided == true) showAlertDialog("Purchase succeeded", "Thank you!");
        		else{
        			Toast toast = Toast.makeText(mContext, "Order processed.", Toast.LENGTH_SHORT);
        			toast.show();
        		}
        	}
        	
        }
    };
    
    
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Must be called from the activity's onActivityResult; a true result means the helper
		// handled it. Before openStore, or after closeStore, mHelper is null and this throws a
		// NullPointerException.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public void buyConsumableItem(String SKU) {
		Log.d(TAG, "Launching purchase flow for consumable item " + SKU);
		
        String payload = mPayload;
        // The outcome arrives in mConsumablePurchaseFinishedListener once handleActivityResult
        // forwards the activity result.
        mHelper.launchPurchaseFlow(mainActivity, SKU,RC_REQUEST, 
        		mConsumablePurchaseFinishedListener, payload);
	}
	
 

	public void closeStore() {
		// very important:
        Log.d(TAG, "Destroying helper.");
        // The null check lets this run even if openStore never did; afterwards, purchases and
        // result handling need a new openStore.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
	}

    void complain(String message) {
        // Errors are only logged; the user sees no message from here.
        Log.e(TAG, "**** HanaGoogleStore Error: " + message);
    }
    
    public void showAlertDialog (final String title, final String description){
    	
    	// The API for the dialog has to be called from UI thread
    	mainActivity.runOnUiThread (new Runnable() {
		     public void run() {
		     // (Show OK dialog)
		    	AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		        builder.setTitle(title);
		        builder.setMessage(description);
		        // Not cancelable, so the dialog closes only through OK.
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
    
    public void setIAPWaitScreen(boolean bShow, String title, String message){
		if(bShow == true)
		{
			// An existing dialog is reused, so the title and message are set only when it is
			// created; calling show again with new text while one is up keeps the old text.
			if(iapProgressDialog == null)
			{
				iapProgressDialog = new ProgressDialog(mainActivity);
				iapProgressDialog.setTitle(title);
				iapProgressDialog.setMessage(message);
				iapProgressDialog.setCancelable(false);
				iapProgressDialog.setIndeterminate(true);
			}

			iapProgressDialog.show();
		}
		else
		{				
			if(iapProgressDialog != null)
			{
				iapProgressDialog.dismiss();
				// Cleared so the next show builds a new dialog with the new title and message.
				iapProgressDialog = null;
			}
		}    	
    }
    
    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

    	// A missing payload fails the check; otherwise only an exact match with mPayload passes.
    	if (payload!=null){
    		if (payload.compareTo(mPayload)!=0) return false;
    		else
    			return true;
    	}
    	else 
    		return false;
    }
    
    public void SavePreferences(String key, boolean value) {
	    // Uses the activity's private preferences, so the order markers live in that activity's
	    // preference file; commit writes synchronously before returning.
	    SharedPreferences sharedPreferences = mainActivity.getPreferences(mainActivity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPreferences.edit();
	    editor.putBoolean(key, value);
	    editor.commit();
	}
    
    public boolean GetBoolPreferences(String key){
    	SharedPreferences sharedPreferences = mainActivity.getPreferences(mainActivity.MODE_PRIVATE);
		// An unknown key reads as false, so an order never seen counts as not yet granted.
		return (sharedPreferences.getBoolean(key, false));
	}
    
    public boolean provideProduct2UserNoDuplicate(String itemsku, String orderid){
    	// Use Preference to cache the provided item, then no duplicate will happen.
    	boolean hasProvided = GetBoolPreferences(orderid);
    	boolean justProvided = false;
    	
    	if (hasProvided==false){
    		// The marker is written before granting, and provideProduct2User catches its own
    		// exceptions, so the order stays marked whatever happens during the grant.
    		SavePreferences(orderid, true);
    		provideProduct2User(itemsku);
    		justProvided = true;
    		Log.d(TAG, itemsku +" orderid: "+orderid + " is just provided");
    	}
    	else{
    		Log.d(TAG, itemsku +" orderid: "+orderid + " has been provided before. Skipped");
    	}
    	
    	// True only when this call did the grant; callers OR these results together to decide
    	// whether to show the thank-you dialog.
    	return justProvided;
    }
    
    public void provideProduct2User(String itemsku) {
        try{
	    	// Hands only the SKU, with a null second argument, to the SOOMLA store event handler
	    	// as a market purchase; any exception is printed and dropped, so the caller still
	    	// counts the grant as done.
	    	GoogleMarketItem googleMarketItem = new GoogleMarketItem(itemsku,null);

	        StoreEventHandlers.getInstance().onMarketPurchase(googleMarketItem);
        }catch (Exception e) {
	    	e.printStackTrace();
	    }
    }
    

	
}
