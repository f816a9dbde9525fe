package com.syrira.mafiawar;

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
 * Runs Google Play purchases of consumable items. An item is granted at most once per order id and
 * then consumed. Purchases left unconsumed are recovered through an inventory query.
 */
public class HanaGoogleStore {
	
	// Debug tag, for logging
    static final String TAG = "HanaGoogleStore";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 12388;

    // The helper object
    private IabHelper mHelper;
    
    // Progress dialog shown while an order is processed, null when none is shown.
 	private ProgressDialog iapProgressDialog = null;
    
    // application context (used for toasts) and the activity used for dialogs and the purchase flow
    private Context mContext;
    private Activity mainActivity;
    
    private String mBase64PublicKey; 
    
    /**
     * Billing is not started here. openStore must run before buyConsumableItem or
     * handleActivityResult, because mHelper stays null until then.
     */
    public HanaGoogleStore(Activity ctx, String base64PublicKey) {
    	mainActivity = ctx;
    	mContext = ctx.getApplicationContext();
    	mBase64PublicKey = base64PublicKey;
    }
    
    // Fixed developer payload sent with every purchase and checked in verifyDeveloperPayload().
    static final String mPayload = "iwantbillions888";
    
        
    /** main UI thread call this function in app launch to set up billing and
     *  query the inventory. */
	public void openStore() {
		mHelper = new IabHelper(mContext, mBase64PublicKey);
        
        // debug logging is disabled
        mHelper.enableDebugLogging(false);
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                Log.d(TAG, "Setup successful. Querying inventory.");
                // The startup query returns purchases that an earlier session never consumed. They
                // are granted if their order id is new, and then consumed.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
 	}
    
	/** main UI thread call this function when use pick an item and click buy on the Hana Store Popup,
     *  e.g. itemSku="com.syrira.mafiawar.coins0"
     */
	public void buyConsumableItem(String itemSku) {
        Log.d(TAG, "Launching purchase flow for consumable item " + itemSku);
        // mPayload travels with the purchase so verifyDeveloperPayload can check it on return. The
        // result only arrives if handleActivityResult is called with RC_REQUEST.
        mHelper.launchPurchaseFlow(mainActivity, itemSku, RC_REQUEST, mConsumablePurchaseFinishedListener, mPayload);
 	}
    
 	/** Callback for when a purchase is finished - Start Launched From BuyConsumableItem() **/
    IabHelper.OnIabPurchaseFinishedListener mConsumablePurchaseFinishedListener 
    	= new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) 
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                // 7 = item already owned
                if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED || result.responseCode == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED){
                	Log.d(TAG, "Query inventory to get and consume already owned item. Then user can purchase again...");
                	mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setIAPWaitScreen(true, "Please wait", "Processing previous uncompleted order.");
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}});        
                }
                
                return;
            }
            // If the payload does not match, the purchase is neither granted nor consumed.
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful. Providing to user. Start consuming.");
            
            // The order is recorded and granted before the alert and before consuming. If
            // consuming never happens, the next inventory query consumes the purchase without
            // granting it twice.
            provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
            
        	final List<Purchase> purchases = new ArrayList<Purchase>();
            purchases.add(purchase);
            // Notify user that transaction is complete. This Alert MUST BE IN THE MAIN UI THREAD
            mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		            builder.setTitle("Purchase succeeded");
		            builder.setMessage("Thank you!");
		            builder.setCancelable(false); // This blocks the 'BACK' button
		            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()  {
		                public void onClick(DialogInterface dialog, int id) {
		                	dialog.dismiss();
		                	Log.d(TAG, "Start consuming.");
		                	setIAPWaitScreen(true, "Processing order", "Please wait...");
		                	// Consuming starts only after the user taps OK. Until then the
		                	// purchase stays owned and is picked up by the next inventory query.
		                	mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
		                }
		            });
		        	// alert windows must show/run in main UI thread
		            AlertDialog alert = builder.create();
		            alert.show();
				}});        
        }
    };
    
    /** Verifies the developer payload of a purchase against the fixed payload string. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        
        // A null payload fails. compareTo returning 0 means the two strings are exactly equal.
        return ((payload != null) && (payload.compareTo(mPayload) == 0));
    }

    /** Listener that is called when queryInventoryAsync() is completed. Owned items are
     * provided (if not provided before) and then consumed. */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
            	setIAPWaitScreen(false, null, null);
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            
            /*
             * Check for items we own. 
             */
            boolean itemProvided = false;
            
            final List<Purchase> purchases = new ArrayList<Purchase>();
            
            /* Fetch owned items */
            List<String> ownedSkus = inventory.getAllOwnedSkus();
            for(String itemsku: ownedSkus)
            {
            	Log.d(TAG, itemsku + " is owned, will reward user if it hasn't been rewarded, then consume it");
        		Purchase purchase = inventory.getPurchase(itemsku);

        		// An owned item with no purchase details or a wrong payload is neither granted nor
        		// consumed, so it stays in the inventory.
        		if (purchase != null && verifyDeveloperPayload(purchase)) {            		
					boolean providedItem =
							provideProduct2UserNoDuplicate(purchase.getSku(),purchase.getOrderId());
					purchases.add(purchase); // every owned item must be consumed, even if rewarded before
					// This amounts to itemProvided = itemProvided || providedItem. For example,
					// grants of false, true, false give true, so exactly one alert is shown.
					if(!itemProvided && !providedItem)
						itemProvided = false; // all returned items were provided already, no alert for a duplicate
					else
						itemProvided = true;
        		}else
        		{
        			Log.d(TAG, itemsku + " is owned, but failed to get purchase details or verify developer load");
        		}
            }                      
            
            // only alert once, after all inventory items have been checked
            if(itemProvided) 
            	showAlertDialog("Purchase succeeded", "Thank you!");
            
            /* Start consuming the inventory items. Note, even rewarded before, we have to consume again as long as we see it in the inventory */
            if(purchases.size() >0)
            {
            	mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
					}});      
            }
            else
            {
            	// Hides the wait screen from the already-owned path when there is nothing to
            	// consume.
            	setIAPWaitScreen(false, null, null);
            }
            
        }
    };

    // Callback that notifies when a multiple-product consumption operation finishes.
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener =
        new IabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
        	// The wait screen is hidden before the results are read, so it closes even when every
        	// consume fails.
        	setIAPWaitScreen(false, null, null);

        	boolean foundSuccess = false;
        	boolean itemProvided = false;
        	for(int i = 0; i < purchases.size(); i++)
        	{
        		Purchase purchase = purchases.get(i);
        		// results.get(i) is the outcome for purchases.get(i).
        		IabResult result = results.get(i);
        		 Log.d(TAG, "Consumption callback. Purchase: " + purchase + ", result: " + result);
        		 if (result.isSuccess()) 
        		 {
        			 Log.d(TAG, "Consumption successful. Try provisioning again in case we failed before");
                     // Granting again grants nothing twice, because orders already recorded are
                     // skipped by order id.
                     boolean providedItem = provideProduct2UserNoDuplicate(purchase.getSku(),purchase.getOrderId()); 
                     if(!itemProvided && !providedItem)
                    	 itemProvided = false; // all returned items were provided already, no alert for a duplicate
                     else
                    	 itemProvided = true;
                     
                     foundSuccess = true;
        		 } else {
        			 complain("Error while consuming: " + result);
        		 }
        	}
            
        	/* Only notify the user if at least one item was consumed successfully. */
        	if(foundSuccess && itemProvided) 
        		showAlertDialog("Purchase succeeded", "Thank you!");
            else if(foundSuccess)
            	{
            		// The order was consumed but granted earlier, so a short toast is shown
            		// instead of the alert.
            		Toast toast = Toast.makeText(mContext, "Order processed.", Toast.LENGTH_SHORT);
            		toast.show();
            	}
        }
    };

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The purchase listener only runs if the activity forwards its activity result through
        // this call.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
	
    // Provides an item only once per order id, tracked in the activity preferences
    public boolean provideProduct2UserNoDuplicate(String itemsku, String orderid)
    {
    	boolean result = true;
    	// An order id that was never saved reads as false.
    	boolean hasProvided = GetBoolPreferences(orderid);
    	
    	// The flag is written before the item is granted. Exceptions in provideProduct2User are
    	// only printed, so a failed grant still marks the order and it is not tried again.
    	if(!hasProvided)
    	{
    		// the Google order id is used as the preference key
    		SavePreferences(orderid, true);
    		// then we really provide to user in-game states
    		provideProduct2User(itemsku);
    		Log.d(TAG, itemsku + " orderid: " + orderid + " is just provided");	
    	}
    	else
    	{
    		result = false;
    		Log.d(TAG, itemsku + " orderid: " + orderid + " has been provided before. Skipped");
    	}
    	
    	return result;
    }
    
	public void provideProduct2User(String itemsku) {
        /* Report the purchase to the store event handlers so the in-game balance is updated */
        try {
        	GoogleMarketItem googleMarketItem = new GoogleMarketItem(itemsku, null);
			StoreEventHandlers.getInstance().onMarketPurchase(googleMarketItem);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }	
	
    public void closeStore() {
        Log.d(TAG, "Destroying helper.");
        // After closeStore, openStore must run again before buying. Calling closeStore twice does
        // nothing the second time.
        if (mHelper != null) 
        	{
        		mHelper.dispose();
        	}
        
        mHelper = null;
	}

    void complain(String message) {
    	// errors are only logged, the user is not alerted
    	Log.e(TAG, "**** HanaGoogleStore Error: " + message);
    }
	
    public void showAlertDialog(final String title, final String message) {		
		// Posting to the UI thread lets billing listeners call this from any thread.
		mainActivity.runOnUiThread(new Runnable() {
		public void run() {
	        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
	        builder.setTitle(title);
	        builder.setMessage(message);
	        builder.setCancelable(false); // This blocks the 'BACK' button
	        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()  {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.dismiss();
	            }
	        });
	        AlertDialog alert = builder.create();
	        alert.show();
	        }});	
	}
    
    public void setIAPWaitScreen(boolean bShowScreen, final String title, final String message) {
		
		if (bShowScreen)  {
			// Title and message are applied only when the dialog is created. A second call while
			// one is showing keeps the first texts.
			if (iapProgressDialog == null) {
				iapProgressDialog = new ProgressDialog(mainActivity);
				iapProgressDialog.setTitle(title);
				iapProgressDialog.setMessage(message);
				iapProgressDialog.setCancelable(false); // This blocks the 'BACK' button
				iapProgressDialog.setIndeterminate(true);
			}
			iapProgressDialog.show();
		}else  {
			if (iapProgressDialog != null) {
				iapProgressDialog.dismiss();
				iapProgressDialog = null;
			}
		}
	} 
    
    /** Save 'key' in SharedPreferences to indicate if it has been  consumed/rewarded **/
	public void SavePreferences(String key, boolean value) {
    // getPreferences is scoped to the activity's class, so order ids saved from another activity
    // are not seen here.
    SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putBoolean(key, value);
    // commit writes synchronously, so the flag is stored before the item is granted.
    editor.commit();
	}

	/** Check of 'key' is consumed/rewared before */
	public boolean GetBoolPreferences(String key) {
	    SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
	    boolean value = sharedPreferences.getBoolean(key,false);
	    return value;
	}      
    
}
