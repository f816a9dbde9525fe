/*
 * Runs Google Play in-app billing for consumable items through IabHelper and reports each purchase
 * to SOOMLA's StoreEventHandlers. openStore must run first: it builds the helper and, once setup
 * succeeds, queries the inventory so that any owned purchase carrying the expected payload is
 * credited and then consumed. buyConsumableItem starts a purchase whose result comes back through
 * handleActivityResult, which the activity must call; a completed purchase is credited, confirmed
 * in a dialog, and consumed when the user taps OK. Credit is deduplicated by order id in the
 * activity's private preferences, so the inventory, purchase and consume listeners can all try to
 * credit one order while it is granted once.
 */
package com.cyrevik.zeuswrath;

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

public class HanaGoogleStore 
{
	// Debug tag, for logging
    final static String TAG = "HanaGoogleStore";
    /**
     * A single wait dialog shared by all flows; setIAPWaitScreen creates and clears it.
     */
    private ProgressDialog iapProgressDialog = null;
    
    private Context mContext = null;
    // The helper object
    private IabHelper mHelper;
    
    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 12388;
    
    private String mBase64PublicKey;
    private Activity mainActivity;

    /**
     * Sent as the developer payload with every purchase flow and compared by
     * verifyDeveloperPayload; purchases with any other payload are neither credited nor consumed.
     */
    static final String mPayload = "iwantbillions888";

    public HanaGoogleStore(Activity ctx, String publicKey)
    {
    	mainActivity = ctx;
    	// The application context is kept for the helper and for toasts, while the activity itself
    	// is needed for dialogs, preferences and launching the purchase flow.
    	mContext = mainActivity.getApplicationContext();
    	mBase64PublicKey = publicKey;
    }
    
    public void openStore()
    {
    	// Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(mContext, mBase64PublicKey);
        
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // On failure only a log entry is written, and no inventory query runs.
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
     * Requires openStore to have run, since mHelper is only created there; the result reaches
     * mConsumablePurchaseFinishedListener through handleActivityResult.
     */
    public void buyConsumableItem(String sku)
    {
        Log.d(TAG, "Launching purchase flow for consumable item " + sku);
        mHelper.launchPurchaseFlow(mainActivity, sku, RC_REQUEST, 
                mConsumablePurchaseFinishedListener, mPayload);
    }
    
    /**
     * Returns the helper's answer on whether the request code belonged to its purchase flow; false
     * means the result was for something else.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) 
    {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Returns true only the first time an order id is seen: the first call for an order credits
     * the SKU and returns true, and any later call with that id returns false and credits nothing.
     * The flag is saved before crediting, so the order counts as provided even if crediting
     * throws.
     */
    public boolean provideProduct2UserNoDuplicate(String itemsku, String orderid)
    {
    	// check if orderid is never provided before
		boolean bJustProvided = false;
		boolean bHasProvided = GetBoolPreferences(orderid);
		if (!bHasProvided)
		{
			// provide product
			SavePreferences(orderid, true);
			provideProduct2User(itemsku);
			Log.d(TAG, itemsku + " orderid: " + orderid + " is just provided");
			bJustProvided = true;
		}
		else
		{
			Log.d(TAG, itemsku + " orderid: " + orderid + " has been provided before. Skipped");
		}
    	return bJustProvided;
    }
    
    /**
     * Wraps the SKU in a GoogleMarketItem and reports it to SOOMLA's market-purchase handler; any
     * exception is printed and swallowed.
     */
    public void provideProduct2User(String itemsku)
    {
    	try
    	{
    		GoogleMarketItem product = new GoogleMarketItem(itemsku, null);
    		StoreEventHandlers.getInstance().onMarketPurchase(product);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    public void closeStore()
    {
        Log.d(TAG, "Destroying helper.");
        // The field is set to null here, so later calls only log.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }
    
 // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
            Log.d(TAG, "Query inventory finished.");
            
            // Is it a failure?
            if (result.isFailure()) 
            {
            	setIAPWaitScreen(false, null, null);
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            
            // Here we do the recovery logic. Go through orders and provide them at start:
            boolean bItemProvided = false;
            List<Purchase> itemsToConsume = new ArrayList<Purchase>();
            List<String> ownedSkus = inventory.getAllOwnedSkus();
            for(String sku : ownedSkus)
            {
            	Log.d(TAG, sku + " is owned, will reward user if it hasn't been rewarded, then consume it");
            	Purchase  purchase = inventory.getPurchase(sku);
            	// Purchases without details, or with another payload, are skipped and stay owned
            	// and unconsumed.
            	if (purchase != null && verifyDeveloperPayload(purchase))
            	{
            		itemsToConsume.add(purchase);
            		boolean bjustProvided = provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
                	if (bItemProvided == false && bjustProvided == false)
                	{
                		bItemProvided = false;
                	}
                	else
                	{
                		bItemProvided = true;    	
                	}
            	}
            	else
            	{
            		Log.d(TAG, sku + " is owned, but failed to get purchase details or verify developer load");
            	}
            }
            
            // Show thank you screen here:
        	if (bItemProvided)
        	{
        		// showAlertDialog posts to the UI thread itself, so it can be called from this
        		// callback.
        		showAlertDialog("Purchase succeeded", "Thank you!");
        	}
            
            // Consume the item:
            if (itemsToConsume.size() > 0)
            {
	            // Consumption is started on the UI thread, and any wait screen shown before this
	            // query stays up until mConsumeMultiFinishedListener hides it.
	            mainActivity.runOnUiThread(new Runnable() {
					public void run() 
					{
				        mHelper.consumeAsync(itemsToConsume, mConsumeMultiFinishedListener);						
					}
				});
            }
            else
            {
            	// With nothing to consume, the wait screen from the already-owned path is hidden
            	// here.
            	setIAPWaitScreen(false, null, null);
            }
        }
    };
    // Callback that triggered when you buy the item
    IabHelper.OnIabPurchaseFinishedListener mConsumablePurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) 
            {
                complain("Error purchasing: " + result);
                // Failed to place order!
                if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED || result.responseCode == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
                {
                	// user has bought it before but consumption failed, so we need to consume it now
                	// So we query inventory to get owned items and consume them.
                	
                	Log.d(TAG, "Query inventory to get and consume already owned item. Then user can purchase again...");
                	mainActivity.runOnUiThread(new Runnable() {
						public void run() 
						{
                    		setIAPWaitScreen(true, "Please wait", "Processing previous uncompleted order.");
                    		mHelper.queryInventoryAsync(mGotInventoryListener);
						}
					});
                }
                return;
            }
            // A purchase with a missing or different payload is neither credited nor consumed.
            if (!verifyDeveloperPayload(purchase)) 
            {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }
            
            Log.d(TAG, "Purchase successful. Providing to user. Start consuming.");
            // The item is credited before the dialog. If the app closes before OK is tapped, the
            // purchase is still unconsumed, so the next inventory query picks it up and the stored
            // order id stops a second credit.
            provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
            final List<Purchase> purchases = new ArrayList<Purchase>();
            purchases.add(purchase);
            mainActivity.runOnUiThread(new Runnable() {
				public void run() 
				{
	        		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
	        		builder.setTitle("Purchase succeeded");
	        		builder.setMessage("Thank you!");
	        		// With no cancel, consumption only starts from the OK button.
	        		builder.setCancelable(false); // buttons to dismiss
	        		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int id) 
		            	{
		            		dialog.dismiss();
		            		Log.d(TAG, "Start consuming.");
		            		
		            		setIAPWaitScreen(true, "Processing order", "Please wait...");
		        	        mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
		            		return;
		            	}
	        		});
	        		AlertDialog alert = builder.create();
	        		alert.show();
				}
			});

        }
    };
    
    // Called when consumption is complete
    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {      	
            // The wait screen is hidden before the results are examined, whichever flow started
            // the consumption.
            setIAPWaitScreen(false, null, null);
            
            // Look for failures and successes among the consumed purchases
            boolean bFoundSuccess = false;
            boolean bItemProvided = false;
            // purchases and results are read as parallel lists, with entry i of results belonging
            // to purchase i.
            for (int i=0;i<purchases.size();i++)
            {
            	Purchase purchase = purchases.get(i);
            	IabResult result = results.get(i);
            	Log.d(TAG, "Consumption callback. Purchase: " + purchase + ", result: " + result);

	            if (result.isSuccess()) 
	            {
	            	Log.d(TAG, "Consumption successful. Try provisioning again in case we failed before");
	            	// This is usually false, because both callers credit before consuming; it
	            	// returns true only for an order that has not been credited yet.
	            	boolean bjustProvided = provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
	            	if (bItemProvided == false && bjustProvided == false)
	            	{
	            		bItemProvided = false;
	            	}
	            	else
	            	{
	            		bItemProvided = true;    	
	            	}
	            	
	            	bFoundSuccess = true;
	            }
	            else
	            {
	            	complain("Error while consuming: " + result);
	            }
            }
            // If every consumption failed, only log entries are written.
            if (bFoundSuccess)
            {
            	// With no new credit, the player sees a short toast instead of a second thank-you
            	// dialog.
            	if (bItemProvided)
            	{
            		showAlertDialog("Purchase succeeded", "Thank you!");
            	}
            	else
            	{
            		Toast toast = Toast.makeText(mContext, "Order processed.", Toast.LENGTH_SHORT); 
            		toast.show();
            	}
            }

        }
    };
    
    void complain(String message) 
    {
    	// don't use caution dialog
    	Log.e(TAG, "**** HanaGoogleStore Error: " + message);
    }
    
    // Show alert function
	public void showAlertDialog(final String title, final String message)
	{
    	mainActivity.runOnUiThread(new Runnable() 
    	{
    		public void run() 
    		{
        		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        		builder.setTitle(title);
        		builder.setMessage(message);
        		builder.setCancelable(false); // buttons to dismiss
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
	
	public void setIAPWaitScreen(boolean bShow, String title, String message)
	{
		// Title and message apply only when the dialog is first created; showing again while one
		// exists reuses the old text. Hiding dismisses and drops the dialog, so the next show
		// builds one with the new text.
		if (bShow)
		{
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
		else
		{
			if (iapProgressDialog != null)
			{
				iapProgressDialog.dismiss();
				iapProgressDialog = null;
			}
		}
	}

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        // A null payload fails; otherwise it must equal mPayload exactly, which compareTo
        // returning 0 confirms.
        String payload = p.getDeveloperPayload();
        
        if (payload == null) return false;
        if (payload.compareTo(mPayload) == 0) return true;
        else return false;
    }
    
    public void SavePreferences(String key, boolean value)
    {
    	 // Uses the activity's own private preference file, keyed by order id, where true means
    	 // the order was credited.
    	 SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
    	 SharedPreferences.Editor editor = sharedPreferences.edit();
    	 editor.putBoolean(key, value);
    	 // commit writes synchronously, so the flag is stored before provideProduct2User runs.
    	 editor.commit(); // commit changes
    }
    
    public boolean GetBoolPreferences(String key)
    {
    	SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
    	// An order id that was never saved reads as false, meaning it has not been credited yet.
    	boolean value = sharedPreferences.getBoolean(key, false);
    	return value;
    }
}
