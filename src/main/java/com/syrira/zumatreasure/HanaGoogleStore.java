package com.syrira.zumatreasure;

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

/**
 * Wraps IabHelper for consumable purchases. Each purchase carries a fixed payload, each order id
 * is granted at most once by recording it in the activity's preferences, and each purchase is then
 * consumed so the same sku can be bought again.
 */
public class HanaGoogleStore {
	private String mBase64PublicKey;
	// The helper object
	private IabHelper mHelper;
	
	// Debug tag, for logging
	static final String TAG = "HanaGoogleStore";

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 12388;

	
	private Activity mainActivity;
	private Context mContext;

    /**
     * Attached to every purchase and compared exactly by verifyDeveloperPayload. Changing it makes
     * purchases made with the old value fail verification, so they are neither granted nor
     * consumed, including on the inventory recovery path.
     */
    static final String mPayload = "iwantbillions888";
	
	public HanaGoogleStore(Activity ctx, String base64PublicKey)
	{
		mainActivity = ctx;
		mContext = ctx.getApplicationContext();
		mBase64PublicKey = base64PublicKey;
	}
	
	/**
	 * Must run before buyConsumableItem or handleActivityResult, because both use mHelper. When
	 * setup succeeds, the inventory query grants and consumes purchases left over from an
	 * interrupted earlier run.
	 */
	public void openStore()
	{
		// Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(mContext, mBase64PublicKey);
        
        //when releasing set to false
        mHelper.enableDebugLogging(false);
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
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
                //Check inventory to resolve any previous issues
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }

            
        });		
	}
	
	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mConsumablePurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                //if item has been purchased before (response 7: item already owned), consume it first
                if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED || result.responseCode == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                	Log.d(TAG,"Query inventory to get and consume already owned item. Then user can purchase again...");
                	
                	// The wait screen shown here is closed later by the inventory callback or the
                	// consume callback.
                	mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
		                	setIAPWaitScreen(true, "Please wait", "Processing previous uncompleted order.");
		                	
		                	//do query inventory to get item - purchase again
		                	mHelper.queryInventoryAsync(mGotInventoryListener);
                        }
                    });
                	
                	
                }
                
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            // The grant happens before consumption and is keyed by order id. If the app stops
            // before consuming, the next inventory pass consumes the purchase without granting it
            // a second time.
            Log.d(TAG, "Purchase successful. Providing to user. Start consuming.");
            //Need to consume here to avoid item been owned and cant purchase again
            
            //Provide the item to player, will make sure no duplicate
            provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
            
            
            final List<Purchase> purchases = new ArrayList<Purchase>();
            purchases.add(purchase);
            
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                	 AlertDialog.Builder
                     builder = new AlertDialog.Builder(mainActivity);
                     builder.setTitle("Purchase succeeded");
                     builder.setMessage("Thank you!");
    
                     builder.setCancelable(false);
    
                     // Add the buttons
                     builder.setPositiveButton("OK",
                             new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int id) {
                                      // User clicked OK button
                                      dialog.dismiss();
                                      Log.d(TAG,"Start consuming.");
                     	                         
                     	                      //Before consuming, show processing window to screen
                                              setIAPWaitScreen(true, "Processing order", "Please wait...");
                     	                         
                     	                      // Consumption waits for the OK tap, and the dialog
                     	                      // cannot be cancelled. Until the tap, the purchase
                     	                      // stays owned.
                     	                      mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
                                  }
                              });
    
                      AlertDialog alert = builder.create();
                      alert.show();      
                }});
            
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

            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */
            boolean itemProvided = false;
            // Each verified owned purchase joins a single consume batch. Purchases that fail the
            // payload check are skipped and remain owned.
            final List<Purchase> purchases = new ArrayList<Purchase>();
            List<String> ownedSkus = inventory.getAllOwnedSkus();
            
            for (String sku : ownedSkus){
            	Log.d(TAG,sku + " is owned, will reward user if it hasn't been rewarded, then consume it");
	            Purchase purchase = inventory.getPurchase(sku);
	            
	            if (purchase != null) {
		            // Verify the purchase.
		            // Don't grant purchases without verification!

		            if(verifyDeveloperPayload(purchase))
		            {
		            purchases.add(purchase);
		            
		            boolean provided = provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
		            // Acts as a sticky OR, ending true if any purchase in the loop was newly
		            // granted. The else branch only assigns false when the value was already
		            // false.
		            if (itemProvided == true || provided == true) {
		            	itemProvided = true;
	            	}
	            	else 
	            		itemProvided = false;   //same purchase has been provided to user before
		            
		            }
		            else
		            {
		            	Log.d(TAG,sku + " is owned, but failed to get purchase details or verify developer load");
		            }
	            }
	            else
	            {
	            	Log.d(TAG,sku + " is owned, but failed to get purchase details or verify developer load");
	            }
	          
            }
          
            if(itemProvided) showAlertDialog("Purchase succeeded","Thank you!");
            
            
	           //consume now
            if(purchases.size()>0) {
            	
            	mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
			        	mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
                    }
                });
            } else{
            	// Nothing to consume, so the wait screen is closed here; otherwise the consume
            	// callback closes it.
            	setIAPWaitScreen(false, null, null);
            }
            
            

          
        }
        
    };
    
    // Callback that's called when we finish consume callbacks
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase> purchases, 
        		List<IabResult> results) {
        	
        	// The wait screen closes whatever the outcome. The results list is read by index in
        	// parallel with the purchases list.
        	setIAPWaitScreen(false, null, null);
        	boolean foundSuccess = false;
        	boolean itemProvided = false;
        	for (int i=0; i<purchases.size(); i++) 
        	{
        				final Purchase purchase = purchases.get(i);
        				final IabResult result = results.get(i);
        				Log.d(TAG, "Consumption callback. Purchase: " + purchase + ", result: " + result);
        				
        				if (result.isSuccess()) {
        					Log.d(TAG, "Consumption successful. Try provisioning again in case we failed before");
        					
        					// Does nothing for order ids already recorded, so repeating it after a
        					// successful consume is harmless.
        					boolean provided = provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
        					
        					if (itemProvided == true || provided == true) {
        						itemProvided = true;
        					}
    	                	else 
    	                		itemProvided = false;   //same purchase has been provided to user before
        					
        					foundSuccess = true;
        				}
        				else {
        					// handle error
        					complain("Error while consuming: " + result);
        					}
        	}
        	// Nothing is shown if every consumption failed. With at least one success, the dialog
        	// marks a new grant and the toast marks an order that was granted earlier.
        	if (foundSuccess == true)
        	{
	        	if(itemProvided) {
	        		showAlertDialog("Purchase succeeded","Thank you!");
	        	}
	        	else {
	        		Toast toast = Toast.makeText(mContext, "Order processed.", Toast.LENGTH_SHORT);  
	                toast.show();	
	        	}
        	}
        }
    };
    
    public void buyConsumableItem(String sku)
    {
	//Purchase flow for consumable with payload for verifying purposes
	    Log.d(TAG, "Launching purchase flow for consumable item " + sku);
	    // The payload attached here is checked when the flow finishes and again during later
	    // inventory queries.
	    mHelper.launchPurchaseFlow(mainActivity, sku, RC_REQUEST, mConsumablePurchaseFinishedListener, mPayload);
	
	    
    }
	
	/**
	 * Returns whether the helper handled the result, which it does only for its own request code,
	 * RC_REQUEST.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
	    return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
     * Verifies the developer payload of a purchase.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        // A null payload fails; compareTo returning 0 means the two strings are exactly equal.
        if(payload!=null && payload.compareTo(mPayload) == 0) {
        	return true;
        }
        
        return false;
    }
    
    /**
     * Returns true only when this call did the grant. The flag is written before granting, so an
     * order is never granted twice, but a grant that fails is never retried.
     */
    public boolean provideProduct2UserNoDuplicate(String itemsku,String orderid) {
    	
    	boolean result = true;
    	//get shared preference based on order id
    	boolean hasProvided = GetBoolPreferences(orderid);
    	
    	if (!hasProvided)
    	{
    		SavePreferences(orderid, true);
    		provideProduct2User(itemsku);
    		Log.d(TAG, itemsku + " orderid: "+ orderid + " is just provided");
    	}
    	else
    	{
    		Log.d(TAG, itemsku + " orderid: "+ orderid + " has been provided before. Skipped");
    		result = false;
    	}
    			
    	return result;
    }
    
    //get the item into game
    public void provideProduct2User(String itemsku)
    {
	    // Exceptions from the store handlers are printed and swallowed, so callers cannot tell
	    // whether the grant succeeded.
	    try{
	
			GoogleMarketItem googleMarketItem = new GoogleMarketItem(itemsku,null);
			//only google is not managed
			StoreEventHandlers.getInstance().onMarketPurchase(googleMarketItem);
	    }
	    catch (Exception e) {
			e.printStackTrace();
			
		}

    }
	
	/**
	 * Leaves mHelper null, so openStore must run again before another purchase. It can be called
	 * more than once.
	 */
	public void closeStore() {
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}

	void complain(String message) {
		Log.e(TAG, "**** HanaGoogleStore Error: " + message);
	}
	
	public void showAlertDialog(String title, String message)
	{
		mainActivity.runOnUiThread(new Runnable() {
            public void run() {
            	AlertDialog.Builder
                builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(title);
                builder.setMessage(message);

                builder.setCancelable(false);

                // Add the buttons
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int id) {
                                 // User clicked OK button
                                 dialog.dismiss();
                             }
                         });

                 AlertDialog alert = builder.create();
                 alert.show();      
            }});
		
		}
    
    private ProgressDialog iapProgressDialog = null;
 		  	
  	/**
  	 * Title and message are applied only when the dialog is created. While one exists, later calls
  	 * reuse its text, and hiding it discards it so the next show uses the new text.
  	 */
  	public void setIAPWaitScreen(boolean bShow, String title, String message)
  	{
  	    // Show / hide wait screen
  		if (bShow) {
  			if(iapProgressDialog == null){
  				iapProgressDialog = new ProgressDialog(mainActivity);
  				iapProgressDialog.setTitle(title);
  				iapProgressDialog.setMessage(message);
  				iapProgressDialog.setCancelable(false);
  				iapProgressDialog.setIndeterminate(true);

  			}
  		
	  	iapProgressDialog.show();	
  		}
  		else {
  			if (iapProgressDialog != null) {
  				iapProgressDialog.dismiss();
  				iapProgressDialog = null;
  			}
  		}
  	}
  	
  	
  	/**
	 * Shared Preferences
	 */
	public void SavePreferences(String key, boolean value) {
		// Keys are order ids in preferences private to this activity. commit writes synchronously,
		// so the flag is stored before the grant happens.
		SharedPreferences sharedPreferences = mainActivity.getPreferences(
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public boolean GetBoolPreferences(String key) {
		SharedPreferences sharedPreferences = mainActivity.getPreferences(
				Activity.MODE_PRIVATE);
		// An order id that has not been seen reads as false, which means not yet provided.
		boolean value = sharedPreferences.getBoolean(key,false);
		return value;
	}

}
