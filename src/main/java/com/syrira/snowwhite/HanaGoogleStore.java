/*
 * Runs Google Play in-app billing for consumable products through IabHelper and grants each paid
 * order to the game once. openStore must come first: it builds the helper and, after setup,
 * queries the inventory so earlier unconsumed orders are granted and consumed. A purchase starts
 * in buyConsumableItem, returns through handleActivityResult to the purchase listener, which
 * grants, thanks the user and consumes on OK. Grants are recorded per order id in the activity's
 * private preferences, and every step shares one wait dialog.
 */
package com.syrira.snowwhite;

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

	// The helper object
	private IabHelper mHelper;
	// A handle to the context of our application.
	private Context mContext;
	// Google Base 64 encoded public key: Your developer console's public key
	// to verify signatures.
	private String mBase64PublicKey;
	// A handle to the activity that instanciated this class. 
	private Activity mainActivity;
	/**
	 * The single wait dialog. It is non-null only while it exists, so any listener can close it
	 * through setIAPWaitScreen(false, ...).
	 */
	private ProgressDialog iapProgressDialog = null;
	
	// Debug tag, for logging
	static final String TAG = "HanaGoogleStore";
	
	// Private identifier, so the server or application knows that this purchase belongs to the store
	static final String mPayload = "iwantbillions888";

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 12388;


	/**
	 * Keeps the activity for dialogs, UI-thread posts, purchase flows and preferences, and its
	 * application context for the toast. No billing work starts until openStore.
	 */
	public HanaGoogleStore(Activity ctx, String base64PublicKey) {
		mainActivity	 = ctx;
    	mContext = ctx.getApplicationContext();
    	mBase64PublicKey = base64PublicKey;
	}
	
	public void openStore()
	{
	    // Each openStore call creates a new helper. closeStore disposes it and nulls the field, so
	    // buyConsumableItem and handleActivityResult dereference null unless openStore ran first.
	    mHelper = new IabHelper(mContext, mBase64PublicKey);
	    mHelper.enableDebugLogging(false);
	    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	        public void onIabSetupFinished(IabResult result) {
	            Log.d(TAG, "Setup finished.");
	            // If setup fails, nothing else runs: no inventory query, so unconsumed orders stay
	            // ungranted until setup later succeeds.
	            if (!result.isSuccess()) {
	                // Oh noes, there was a problem.
	                complain("Problem setting up in-app billing: " + result);
	                return;
	            }
	            // IAB is fully set up. Now, let's get an inventory of stuff we own.
	            Log.d(TAG, "Setup successful. Querying inventory.");
	            // Querying at startup lets orders that were paid but never consumed be granted and
	            // consumed without a new purchase.
	            mHelper.queryInventoryAsync(mGotInventoryListener);
	        }
	    });
	}

	public void buyConsumableItem(String itemsku)
	{
		// launch the purchase UI flow.
	      
	    Log.d(TAG, "Launching purchase flow for consumable item " + itemsku);
	    // RC_REQUEST and mPayload go with the flow. The payload comes back on the purchase and
	    // must match in verifyDeveloperPayload. The outcome reaches the listener only if the
	    // activity forwards its result to handleActivityResult.
	    mHelper.launchPurchaseFlow(mainActivity, itemsku, RC_REQUEST,
	            mConsumablePurchaseFinishedListener, mPayload);
	      
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Delegates to the helper, which compares requestCode with the code given to
		// launchPurchaseFlow. A false return means the result was not from this flow.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
    
    IabHelper.OnIabPurchaseFinishedListener mConsumablePurchaseFinishedListener =
    new IabHelper.OnIabPurchaseFinishedListener() {
      public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
       
        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

        // A failed purchase never grants anything. Only the item-already-owned case recovers: it
        // shows the wait screen and re-queries inventory, so the old order is granted if
        // unrecorded and then consumed, after which the user can buy again.
        if (result.isFailure()) {
            complain("Error purchasing: " + result);
            // 7: item already owned
            if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED || result.responseCode == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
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
        else if (!verifyDeveloperPayload(purchase)) {
            complain("Error purchasing. Authenticity verification failed.");
            
            return;
        }

            Log.d(TAG, "Purchase successful. Providing to user. Start consuming.");

            // The grant happens before the dialog and before consumption, keyed on the order id,
            // so a later inventory query or consume callback for this order skips it.
            provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
                
        	// consumeAsync takes a list and reports to the multi-consume listener, hence a
        	// one-element list.
        	final List<Purchase> purchases = new ArrayList<Purchase>();
        	purchases.add(purchase);
            // Purchase is free to be consumed.
        	
        	 
        	mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = 
	        	        new AlertDialog.Builder(mainActivity);
	        	    builder.setTitle("Purchase succeeded");
	        	    builder.setMessage("Thank you!");
	        	    builder.setCancelable(false);
	        	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        	        public void onClick(DialogInterface dialog, int id) {
	        	        	dialog.dismiss();	        	        	
	        	        	
	        	        	//Since the product needs to be consumed for for data to handle the same purchase again, 
	        	        	//we will consume product upon users acknowledgement of successful purchase notice	                	        	        	
	        	        	Log.d(TAG, "Start consuming.");
	        	        	// Consumption starts only when the user taps OK. The consume listener
	        	        	// closes the wait screen opened here.
	        	        	setIAPWaitScreen(true, "Processing order", "Please wait...");        	
	        	        	mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);	        	        	
	        	            
	        	        }
	        	    });
	        	    
	                
				
	        	    AlertDialog alert = builder.create();
	        	    alert.show();
					
				}
			});
        													   	  	
        
      }
    };
    
    // Listener that's called when we finish querying the items we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
            	// Closes any wait screen opened by the already-owned recovery, since no consume
            	// callback follows a failed query.
            	setIAPWaitScreen(false, null, null);
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");            
            boolean itemProvided = false;

            final List<Purchase> purchases = new ArrayList<Purchase>();
            
            List<String> ownedSkus = inventory.getAllOwnedSkus();
            // Each owned SKU is granted at most once per order id. A SKU whose purchase is null or
            // fails the payload check is skipped and left unconsumed.
            for (String sku : ownedSkus) {
            	Log.d(TAG, sku + " is owned, will reward user if it hasn't been rewarded, then consume it");
            	Purchase purchase = inventory.getPurchase(sku);
            	// In case purchase is null, or developer load is incorrect
            	if(purchase != null && verifyDeveloperPayload(purchase))
            	{
            		purchases.add(purchase);
            		boolean provided = provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
                	// The flag latches true once any SKU is newly granted in this pass. For
                	// example, if the first SKU is new and the second is already recorded, it
                	// stays true.
                	if (itemProvided || provided) itemProvided = true;
            	}
            	else
            	{
            		Log.d(TAG, sku + " is owned, but failed to get purchase details or verify developer load");
            	}
            	
            }
            
        	 
        	// display alert dialog for user acknowlegement
        	if(itemProvided)
        		showAlertDialog("Purchase succeeded", "Thank you!");
        		
        	
        	 
        	 
            // consume the owned items
        	if(purchases.size() > 0)
        	{
        		// Consumption is posted to the UI thread. When no purchase qualifies, the else
        		// branch closes the wait screen instead, because no consume callback will come.
        		mainActivity.runOnUiThread(new Runnable() {
    				public void run() {
    					mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);		
    				}
    			});
    							      		
        	}
        	else
        	{
        		setIAPWaitScreen(false, null, null);
        	}
        }
    };
    
 // Called when consumption is complete
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener =
        new IabHelper.OnConsumeMultiFinishedListener() {
            public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
                
                // The wait screen closes first, whatever the results contain.
                setIAPWaitScreen(false, null, null);
                boolean consumeSuccess = false;
            	boolean itemProvided = false;
                // results.get(i) is taken as the outcome of purchases.get(i), so both lists must
                // share order and length.
                for(int i = 0; i < purchases.size(); ++i)  {
                	Purchase purchase = purchases.get(i);
                	IabResult result = results.get(i);
                	Log.d(TAG, "Consumption callback. Purchase: " + purchase + ", result: " + result);
                	if (result.isSuccess()) {
                		consumeSuccess = true;
                        // successfully consumed, so we apply the effects of the item in our
                        // game world's logic
                        Log.d(TAG, "Consumption successful. Try provisioning again in case we failed before");
                        				
                        // This second grant only covers an earlier missed grant. For an order
                        // already recorded it returns false and posts nothing.
                        boolean provided = provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
                    	if (itemProvided || provided) itemProvided = true;
                    	
                    } else {
                        complain("Error while consuming: " + result);
                    }

                    
                }
                
                // If every consumption failed, nothing is shown. If any order was newly granted
                // here, a thank-you dialog appears; otherwise a short toast.
                if(consumeSuccess)
                {
                	if(itemProvided)
                		showAlertDialog("Purchase succeeded", "Thank you!");
                	else
                	{
                		//generic order process notice
                		Toast t = Toast.makeText(mContext, "Order processed.", Toast.LENGTH_SHORT);
        				t.show();
                	}
                	
                }
                  
            }
        };
    
    public boolean provideProduct2UserNoDuplicate(String itemsku, String orderid)
    {
    	boolean ret = false;
    	// The order id is the preference key. For example, order A the first time reads false,
    	// writes true, posts the grant and returns true; any later call for A reads true and
    	// returns false. The flag is written before the grant is posted.
    	if(GetBoolPreferences(orderid) == false)
    	{
    		SavePreferences(orderid, true);
    		
    		provideProduct2User(itemsku);
    		ret = true;
    		Log.d(TAG, itemsku + " orderid: " + orderid + " is just provided");
    	}
    	else
    	{
    		ret = false;
    		Log.d(TAG, itemsku + " orderid: " + orderid + " has been provided before. Skipped");
    	}
    	
    	return ret;
    }
    
    public void provideProduct2User(String itemsku)
    {
    	try
		{
			// Wraps the SKU in a GoogleMarketItem with a null second argument and posts it as a
			// market purchase to StoreEventHandlers. Any exception is printed, not rethrown, so
			// callers see no error.
			GoogleMarketItem googleMarketItem = new GoogleMarketItem(itemsku, null);
	    	
	    	// Posting the event to StoreEventHandlers will notify subscribers
	    	StoreEventHandlers.getInstance().onMarketPurchase(googleMarketItem);
    	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }
	
	public void closeStore()
	{
	    Log.d(TAG, "Destroying helper.");
	    // Can run more than once or before openStore, because the null check skips dispose when
	    // there is no helper.
	    if (mHelper != null) mHelper.dispose();
	    mHelper = null;
	}
	
	void complain(String message) {
	    // Only writes to the error log; the user sees nothing from this method.
	    Log.e(TAG, "**** HanaGoogleStore Error: " + message);
	}	

    public void showAlertDialog(final String title, final String message)
    {

    	 // Posted to the UI thread so billing callbacks can use it. The dialog cannot be cancelled
    	 // and closes only through OK.
    	 mainActivity.runOnUiThread(new Runnable() {
    		    public void run() {
    		    	 AlertDialog.Builder builder = 
    		             new AlertDialog.Builder(mainActivity);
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
    
    public void setIAPWaitScreen(boolean bShow, final String title, final String message)
    {
    	if(bShow)
    	{
    		// The title and message are applied only when a new dialog is created. While one
    		// exists, a second show keeps its old text and just calls show again.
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
    		// Hiding with no dialog open does nothing, so repeated hide calls from several
    		// listeners have no effect.
    		if(iapProgressDialog != null)
    		{
    			iapProgressDialog.dismiss();
    			iapProgressDialog = null;
    		}
    		
    	}
    }

    // Checks that the purchase carries our developer payload
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        // Requires an exact, case-sensitive match with mPayload; a null payload fails.
        if(payload != null)
        {
        	if(payload.compareTo(mPayload) == 0)
        	{
        		return true;
        	}
        	else
        	{
        		return false;
        	}
        }
        else
        {
        	return false;
        }
        
    }
	
    // Saves preferences
    public void SavePreferences(String key, boolean value)
    {
    	// Uses the activity's own private preferences, so recorded order ids are tied to that
    	// activity. commit writes synchronously, before the caller posts the grant.
    	SharedPreferences sharedPreferences = mainActivity.getPreferences(mainActivity.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	editor.putBoolean(key, value);
    	editor.commit();
    }

    // Call to get a preference
    public boolean GetBoolPreferences(String key)
    {
    	SharedPreferences sharedPreferences = mainActivity.getPreferences(mainActivity.MODE_PRIVATE);
    	// An order id that was never stored reads as false, which is what lets its first grant
    	// through.
    	boolean value = sharedPreferences.getBoolean(key, false);
		return value;
    }

}
