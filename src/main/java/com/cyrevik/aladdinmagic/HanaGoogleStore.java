/*
 * Runs Google Play in-app billing for consumable items through IabHelper. openStore sets up the
 * helper and then queries the inventory, buyConsumableItem starts a purchase, and the activity
 * passes purchase results back through handleActivityResult. Each verified purchase is credited
 * through provideProduct2UserNoDuplicate, which records its order id in the activity's private
 * preferences so that an order is credited at most once. The purchase is then consumed so the SKU
 * can be bought again. The inventory, purchase and consume callbacks share one progress dialog
 * field for the wait screen, and closeStore releases the helper.
 */
package com.cyrevik.aladdinmagic;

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

    // Request code used to launch purchase flow
    static final int RC_REQUEST = 12388; 

    /**
     * Developer payload sent with every purchase flow and checked exactly in
     * verifyDeveloperPayload; a purchase with any other payload, or none, is neither credited nor
     * consumed.
     */
    static final String mPayload = "iwantbillions888";

    /**
     * Application context, used for the helper and toasts; mainActivity is used for dialogs,
     * preferences, UI-thread posting and the purchase flow.
     */
    private Context mContext;
    private Activity mainActivity;

    /**
     * Null whenever no wait screen is showing; only setIAPWaitScreen changes it.
     */
    private ProgressDialog iapProgressDialog = null;	

    // The helper object
    private IabHelper mHelper;
    private String mBase64PublicKey;
    
    /**
     * Only stores its arguments; nothing connects to billing until openStore.
     */
    public HanaGoogleStore(Activity ctx, String base64PublicKey) {
    	mainActivity = ctx;
    	mContext = ctx.getApplicationContext();
        mBase64PublicKey = base64PublicKey;
    }
    
    /**
     * Each call builds a new helper. Setup is asynchronous, and on success the inventory query
     * runs, so items an earlier session left unconsumed are credited and consumed at start. A
     * setup failure is only logged.
     */
    public void openStore(){
        // Create the helper, passing it our context 
    	mHelper = new IabHelper(mContext, mBase64PublicKey);
        mHelper.enableDebugLogging(false);

        // Start setup
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");
                
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
        
    }
    
    /**
     * Needs openStore to have run first, because mHelper is created there; the outcome reaches
     * mConsumablePurchaseFinishedListener once handleActivityResult forwards the activity result.
     */
    public void buyConsumableItem(String sku)
    {
        Log.d(TAG, "Launching purchase flow for consumable item " + sku);
        mHelper.launchPurchaseFlow(mainActivity, sku, RC_REQUEST, 
                mConsumablePurchaseFinishedListener, mPayload);
    }

    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mConsumablePurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            
            if (result.isFailure()) {
            	complain("Error purchasing: " + result);
            	
            	// Already owned means an earlier purchase of this SKU was never consumed. The wait
            	// screen is shown, and the inventory query credits that purchase if it was not yet
            	// credited and consumes it; the inventory or consume listener hides the screen
            	// again.
            	if ( result.getResponse()== IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED || result.responseCode == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED){
            		Log.d(TAG, "Query inventory to get and consume already owned item. Then user can purchase again...");
            		
            		mainActivity.runOnUiThread(new Runnable() {
            		    public void run() {
            				setIAPWaitScreen( true, "Please wait", "Processing previous uncompleted order.");
            	            mHelper.queryInventoryAsync( mGotInventoryListener );
            		    }
            		});
            	}
                return;
            } 
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful. Providing to user. Start consuming.");
            
            // Credits before consuming. If consumption fails, the stored order id stops a second
            // credit when the inventory is queried again.
            provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
            
            final List<Purchase> purchases = new ArrayList<Purchase>();
            purchases.add(purchase);
            
            // Consumption starts only after the user presses OK on the success dialog, and the
            // wait screen stays up until the consume callback.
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
    		                mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
    		    		} 	
    		    	});

    		    	AlertDialog alert = builder.create();
		        	alert.show();
    		    }
            });
       
        }
    };
    
    
    // Listener that gets called when we are done querying the in-app billing inventory  
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            
            if (result.isFailure()) {
            	setIAPWaitScreen( false, null, null);
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            // Becomes true once any owned item is newly credited in this pass; items credited
            // earlier are still consumed but do not raise the dialog. Example: two owned SKUs, the
            // first credited before and the second new, give one dialog and both are consumed.
            boolean bSuccess = false;
            final List<Purchase> purchases = new ArrayList<Purchase>();
            
            // Reward and collect every owned item so it can be consumed
            List<String> ownedSkus = inventory.getAllOwnedSkus();
            for(String sku : ownedSkus){
            	Log.d(TAG, sku + " is owned, will reward user if it hasn't been rewarded, then consume it");
                Purchase purchase = inventory.getPurchase(sku);
                if (purchase != null && verifyDeveloperPayload(purchase)) {
                	purchases.add(purchase);
                	boolean bItemProvided = provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
                	if ( bSuccess || bItemProvided ){
                		bSuccess = true;
                	}
                }else{
                	Log.d(TAG, sku + " is owned, but failed to get purchase details or verify developer load");
                }
            }//End of For-Loop

            if ( bSuccess ){
            	showAlertDialog( "Purchase succeeded", "Thank you!");
            }

            // With nothing to consume, the wait screen opened by the already-owned path is closed
            // here; otherwise the consume listener closes it.
            if ( purchases.size() > 0) {
            	mainActivity.runOnUiThread(new Runnable() {
        		    public void run() {
        				mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
        		    }
            	});
            } else {
            	setIAPWaitScreen( false, null, null);
                return;
            }
        }
    };
    
    // Callback for when consumption of the purchases is finished
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		public void onConsumeMultiFinished(List<Purchase> purchases,
				List<IabResult> results) {
			// Hides the wait screen first, whatever the results.
			setIAPWaitScreen( false, null, null);
			
			boolean bSuccess = false;
			boolean bItemProvided = false;
			// results is read at the same index as purchases, one result per purchase.
			for(int i = 0; i < purchases.size(); i++){
				Purchase purchase = purchases.get(i);
				IabResult result = results.get(i);
				Log.d(TAG, "Consumption callback. Purchase: " + purchase + ", result: " + result);

				
				if (result.isSuccess()) {
					// successfully consumed, so provide the item unless it was provided already
					Log.d(TAG, "Consumption successful. Try provisioning again in case we failed before");
					// Usually returns false, because the order id was recorded before consumption.
					// bItemProvided then stays false, and a toast is shown instead of a second
					// dialog.
					boolean bResult = provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
					if ( bItemProvided || bResult ){
						bItemProvided = true;
					}
					bSuccess = true;
				}else{
					// handle error
					complain("Error while consuming: " + result);
				}

			}//End of For-Loop
			
			// If every consumption failed, the user sees nothing; the failures are only logged.
			if ( bSuccess ){
            	if ( bItemProvided ){
            		showAlertDialog( "Purchase succeeded", "Thank you!");
            	}else{
            		Toast toast = Toast.makeText(mContext, "Order processed.", Toast.LENGTH_SHORT);
            		toast.show();
            	}
            }
		}
		
	};
    /**
     * Exact string match against mPayload; a null payload gives false.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        if ( payload != null && payload.compareTo(mPayload) == 0 ){
            return true;
        }else{
        	return false;
        }
    }
    
	/**
	 * The order id is the preference key, and the result is true only when this call credits the
	 * order. The flag is saved before the credit is made.
	 */
	public boolean provideProduct2UserNoDuplicate(String itemsku, String orderid)
	{
        boolean bItemProvided = false;
		boolean hasProvided = GetBoolPreferences(orderid);
		if(!hasProvided){
			bItemProvided = true;
			SavePreferences(orderid, true);
			provideProduct2User(itemsku);
			Log.d(TAG, itemsku + " orderid: " + orderid + " is just provided");
		}else{
			Log.d(TAG, itemsku + " orderid: " + orderid + " has been provided before. Skipped");
		}
		
		return bItemProvided;
	}

	/**
	 * Wraps the SKU in a GoogleMarketItem with a null second argument and passes it to the store
	 * event handlers as a market purchase. Exceptions are printed and not rethrown, so the caller
	 * cannot see a failure.
	 */
	public void provideProduct2User(String itemsku)
	{
		try{
			GoogleMarketItem googleMarketItem = new GoogleMarketItem(itemsku, null);
			
			StoreEventHandlers.getInstance().onMarketPurchase(googleMarketItem);

		} catch(Exception e) {
            e.printStackTrace();
        }
	}
	
    /**
     * The helper must be disposed when the store is done with. After this call, the methods that
     * use mHelper need openStore to run again.
     */
    public void closeStore(){
        // very important:
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    /**
     * Returns whether the helper handled the result; the activity's onActivityResult must call
     * this so a purchase flow can finish.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data){
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Logs only; the user is shown nothing.
     */
    void complain(String message) {
        Log.e(TAG, "**** HanaGoogleStore Error: " + message);
    }
    
    /**
     * Posted to the UI thread, so billing callbacks can call it from any thread.
     */
    public void showAlertDialog(final String title, final String message){
    	mainActivity.runOnUiThread(new Runnable() {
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
     * An existing dialog is reused. Title and message are set only when it is created, so a second
     * show keeps the text of the first.
     */
    public void setIAPWaitScreen(boolean bShow, String title, String message){
		if ( bShow ){
			if ( iapProgressDialog == null ){
				iapProgressDialog = new ProgressDialog(mainActivity);
				iapProgressDialog.setTitle(title);
				iapProgressDialog.setMessage(message);
				iapProgressDialog.setCancelable(false);
				iapProgressDialog.setIndeterminate(true);
			}
			
			iapProgressDialog.show();
		}else {
			if ( iapProgressDialog != null ){
				iapProgressDialog.dismiss();
				iapProgressDialog = null;
			}
		}
	}
    
	public void SavePreferences(String key, boolean value) {
		// Activity-scoped private preferences hold one boolean per credited order id.
		SharedPreferences sharedPreferences = mainActivity.getPreferences(android.content.Context.MODE_PRIVATE);
		android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously, so the flag is stored before the item is credited.
		editor.commit();
	}

	public boolean GetBoolPreferences(String key) {
		SharedPreferences sharedPreferences = mainActivity.getPreferences(android.content.Context.MODE_PRIVATE);
		// A missing key reads as false, so an order id never seen counts as not yet credited.
		boolean ret = sharedPreferences.getBoolean(key, false);
		return ret;
	}
    
}
