package com.alnoro.zeusslot;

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
 * Wraps IabHelper for consumable purchases. Each purchase is rewarded at most once per order id,
 * recorded in the activity's preferences, and then consumed so the same SKU can be bought again.
 */
public class HanaGoogleStore {
	// Debug tag, for logging
    static final String TAG = "HanaGoogleStore";
    
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 12388;
 
    // Developer payload sent with each purchase and checked when it returns
    static final String mPayload = "iwantbillions888";
    
    /**
     * The activity is used for UI-thread work, dialogs and preferences. The application context
     * goes to IabHelper and to toasts.
     */
    private Activity mainActivity;
    private Context mContext;
    // The helper object
    private IabHelper mHelper;

    //Google store public key Base64
    private String mBase64PublicKey;
    
    private ProgressDialog iapProgressDialog = null;
    
    public HanaGoogleStore(Activity ctx, String base64PublicKey)
    {
    	mainActivity = ctx;
    	
    	mContext = ctx.getApplicationContext();
    	
    	mBase64PublicKey = base64PublicKey;
    	    	
    }
    
    /**
     * Must run before buyConsumableItem or handleActivityResult. Both dereference mHelper, which
     * is null until this call and again after closeStore.
     */
    public void openStore()
    {
        String base64EncodedPublicKey = mBase64PublicKey;

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(mContext, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                //query for current inventory
                Log.d(TAG, "Setup successful. Querying inventory.");
                // Querying right after setup rewards and consumes purchases still owned from an
                // earlier session.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    	
    }
    
    // Listener that's called when we finish querying the purchases
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener
    = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
            	// Also hides the wait screen shown by the already-owned path, since no consume
            	// callback follows a failed query.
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
            
            List<Purchase> purchases = new ArrayList<Purchase>();
            List<String> skuLst = inventory.getAllOwnedSkus();
            
            for(String sku: skuLst)
            {
            	Log.d(TAG, sku + " is owned, will reward user if it hasn't been rewarded, then consume it");
                Purchase purchase = inventory.getPurchase(sku);
                
            	// A purchase whose payload does not match mPayload is neither rewarded nor
            	// consumed, so it stays owned.
            	if(purchase!=null && verifyDeveloperPayload(purchase))
            	{
            		purchases.add(purchase);
            		
            		// The reward comes before consumption. The order-id record stops the later
            		// consume callback from rewarding the same order again.
            		boolean bProvided = provideProduct2UserNoDuplicate(purchase.getSku(),purchase.getOrderId());
            		
            		//If any of the item has been provided OK, shows the dialog
            		if(itemProvided == false && bProvided == false)
            		{
            			//Do nothing
            			itemProvided = false;
            		}else
            		{
            			// Once any purchase in the loop is newly provided, this stays true for the
            			// rest of the loop.
            			itemProvided = true;
            		}
            		
            	}else
            	{
            		Log.d(TAG, sku + " is owned, but failed to get purchase details or verify developer load");
            	}
            }
            
            //If one of the item is successfully provided to user, shows something?
            if(itemProvided)
            {
            	showAlertDialog("Purchase succeeded", "Thank you!");
            }
            
            
            // Only verified purchases are consumed. With none, the wait screen is hidden here
            // because no consume callback will come.
            if(purchases.size()>0)
            {    
	            //Start consuming
	            mainActivity.runOnUiThread(new Runnable() {
	                public void run() {
	            		mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
	                }
	            });
            }else
            {
            	setIAPWaitScreen(false, null, null);
            }
        }
    }; 
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mConsumablePurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                // 7: item already owned
                if(result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED || result.responseCode == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
                {
                	Log.d(TAG, "Query inventory to get and consume already owned item. Then user can purchase again...");
                	
                	// Response 7 means the SKU is still owned from an unconsumed order.
                	// Re-querying inventory rewards and consumes it, so the user can buy again.
                	mainActivity.runOnUiThread(new Runnable() {
                        public void run() {
                        	setIAPWaitScreen(true, "Please wait", "Processing previous uncompleted order.");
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

            Log.d(TAG, "Purchase successful. Providing to user. Start consuming.");

            //Provide the item unless this order was already provided
            provideProduct2UserNoDuplicate(purchase.getSku(),purchase.getOrderId());
            
            // The single purchase goes into a list so the multi-consume listener serves both this
            // path and the inventory path.
            final List<Purchase> purchases = new ArrayList<Purchase>();
            purchases.add(purchase);
            
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                	AlertDialog.Builder builder = new AlertDialog.Builder( mainActivity );
            			builder.setTitle("Purchase succeeded");
            			builder.setMessage("Thank you!");
            			builder.setCancelable(false);
            			builder.setPositiveButton("OK",
            					new DialogInterface.OnClickListener() {
            							public void onClick(DialogInterface dialog, int id) {
            								dialog.dismiss();
            								
            			                    
            			                    //Start consuming
            			                    Log.d(TAG, "Start consuming.");
            			                    // Consumption starts only when the user taps OK. Until
            			                    // then the purchase stays owned, and the next
            			                    // inventory query would pick it up.
            			                    setIAPWaitScreen(true, "Processing order", "Please wait...");
            			                    mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
            			                }
            							}
            			);
	            			
	            			// Create the alert dialog
	            			AlertDialog alert = builder.create();
	
            			// Show the alert dialog to the user and wait
            			// for response
            			alert.show();
                	
                }
            });
        }
    };
    
    
    // Callback that notifies when a multi-item consumption operation finishes.
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
        	
        	
        	// Hidden first, whatever the consume results are.
        	setIAPWaitScreen(false, null, null);
        	
        	boolean foundSuccess = false;
        	boolean itemProvided = false;
        	
            for(int i = 0; i<purchases.size(); i++)
            {
            	Purchase purchase = purchases.get(i);
            	// Results are read at the same index as purchases, so both lists are taken to be
            	// the same length and order.
            	IabResult result = results.get(i);
            	
	            Log.d(TAG, "Consumption callback. Purchase: " + purchase + ", result: " + result);
	
	            if (result.isSuccess()) {
	                Log.d(TAG, "Consumption successful. Try provisioning again in case we failed before");
	                
	                // For an order id already recorded, this only logs and returns false. A
	                // purchase is therefore rewarded once, whichever of the two provide calls runs
	                // first.
	                boolean bProvided = provideProduct2UserNoDuplicate(purchase.getSku(),purchase.getOrderId());
                	
                	
                	//If any of the item has been provided OK, shows the dialog
            		if(itemProvided == false && bProvided == false)
            		{
            			//Do nothing
            			itemProvided = false;
            		}else
            		{
            			itemProvided = true;
            		}
            		
            		foundSuccess = true;

	            }
	            else {
	                complain("Error while consuming: " + result);
	            }
            }
            
            //If one of the item is successfully provided to user, shows something?
            if(foundSuccess)
            {
            	// Dialog when at least one order was newly provided here. A toast when consumption
            	// succeeded but every order had been provided earlier, as in the normal purchase
            	// flow, where the purchase callback already provided it.
            	if(itemProvided)
            	{
            		showAlertDialog("Purchase succeeded", "Thank you!");
            	}else
            	{
	        		Toast toast = Toast.makeText( mContext, "Order processed.", Toast.LENGTH_SHORT);
	               toast.show();
            	}
            }
        }
    };
    
    public void buyConsumableItem(String itemSKU)
    {
    	//parameter1: Activity
    	//parameter2: SKU name
    	//parameter3: (arbitrary) request code
    	//parameter4: mConsumablePurchaseFinishedListener
    	//parameter5: any extra info:  it will be returned by the purchase server
    	//Extra info: it can be used to make sure the purchase is valid 
    	
        Log.d(TAG, "Launching purchase flow for consumable item " + itemSKU);
        mHelper.launchPurchaseFlow(mainActivity, itemSKU, RC_REQUEST, mConsumablePurchaseFinishedListener, mPayload);
    }
    
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// Returns whether IabHelper handled the result. Results for the purchase flow carry
    	// RC_REQUEST.
    	return mHelper.handleActivityResult(requestCode, resultCode, data);        	
    }
    
    
    /**
     * Returns true only when this call provides the item. The order id is the preference key.
     */
    public boolean provideProduct2UserNoDuplicate(final String itemsku, final String orderid)
    {
    	boolean result = false;
    	
    	//No duplicate provision
        boolean hasProvided = GetBoolPreferences(orderid);
        
        if(hasProvided==false)
        {
        	// Written with commit before the reward, so a later call for the same order id sees
        	// true. The order also stays marked if provideProduct2User throws, and it is not
        	// provided again.
        	SavePreferences(orderid,true);
        	provideProduct2User(itemsku);
        	Log.d(TAG, itemsku + " orderid: " + orderid + " is just provided");
        	
        	result = true;
        }else
        {
        	Log.d(TAG, itemsku + " orderid: " + orderid + " has been provided before. Skipped");
        	result = false;
        }
        
        return result;
    }
    
    public void provideProduct2User(final String itemsku)
    {
    	
    	try
        {
        	// Only the SKU is passed, with null as the second argument. Any exception is printed
        	// and not rethrown, so callers cannot tell whether the reward went through.
        	GoogleMarketItem googleMarketItem = new GoogleMarketItem(itemsku, null);
        	StoreEventHandlers.getInstance().onMarketPurchase(googleMarketItem);

        } catch (Exception e)

        {
           e.printStackTrace();    
        }
    }
    
    public void closeStore()
    {
        Log.d(TAG, "Destroying helper.");
        // Afterwards buyConsumableItem and handleActivityResult throw NullPointerException until
        // openStore runs again.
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
                AlertDialog.Builder builder = new AlertDialog.Builder( mainActivity );
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setCancelable(false);
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									
								}
						}
				);
    			
				// Create the alert dialog
				AlertDialog alert = builder.create();

				// Show the alert dialog to the user and wait
				// for response
				alert.show();

            }
        });
    }
    
    /**
     * At most one progress dialog exists at a time. Title and message are set only when it is
     * created, so showing it again while it is up keeps the old text. Hiding it when none is shown
     * does nothing.
     */
    public void setIAPWaitScreen(final boolean bShow, final String title, final String message)
	{
		// Show or hide the wait dialog
		if(bShow)
		{
			if(iapProgressDialog==null)
			{
				iapProgressDialog = new ProgressDialog( mainActivity);
				iapProgressDialog.setTitle(title);
				iapProgressDialog.setMessage(message);
				iapProgressDialog.setCancelable(false);
				iapProgressDialog.setIndeterminate(true);
			}
			
			iapProgressDialog.show();
		}else if(iapProgressDialog!=null)
		{
			iapProgressDialog.dismiss();
			iapProgressDialog = null;
		}
	}
    
    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        // Exact, case-sensitive match against mPayload. A null payload fails.
        if(payload !=null && payload.compareTo(mPayload)==0)
        	return true;
        else
        	return false;
    }
    
    /**
     * Keys are order ids. getPreferences uses a file private to this activity class, so records
     * made from another activity are not seen.
     */
    public void SavePreferences(String key, boolean value) {
    	SharedPreferences appPrefs = mainActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = appPrefs.edit();
		prefsEditor.putBoolean(key, value);
		prefsEditor.commit();
	}
    	
    public boolean GetBoolPreferences(String key) {
    	SharedPreferences appPrefs = mainActivity.getPreferences(Context.MODE_PRIVATE); 
		// An unknown key reads as false, meaning the order has not been provided yet.
		boolean value = appPrefs.getBoolean(key,false);
		return value;
    }
}
