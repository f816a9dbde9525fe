/*
 * Runs Google Play in-app billing for consumable items through IabHelper and hands each paid item
 * to the store's event handlers. openStore builds the helper and, once setup succeeds, queries the
 * inventory. buyConsumableItem starts a purchase whose result only arrives if the activity
 * forwards its results to handleActivityResult. Each purchase that passes the payload check is
 * granted and then consumed, and the consume callback tries granting again. A per-order flag in
 * the activity's preferences keeps any order id from being granted twice, while the helper and the
 * wait dialog are shared by all callbacks.
 */
package com.syrira.wildcats;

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
	/**
	 * Set by openStore and cleared by closeStore; buyConsumableItem, handleActivityResult and the
	 * listeners use it without a null check, so they need openStore to have run first.
	 */
	private IabHelper mHelper;
	/**
	 * Used for dialogs, runOnUiThread and the order preferences; mContext feeds the helper and the
	 * toast.
	 */
	private Activity mainActivity;
	private Context mContext;
	static final String TAG = "HanaGoogleStore";
	/**
	 * The helper only handles an activity result whose request code equals this one, so it must
	 * differ from the activity's other request codes.
	 */
	static final int RC_REQUEST = 12388; // some arbitrary number
	/**
	 * Sent as developer payload with every purchase; verifyDeveloperPayload accepts only purchases
	 * carrying exactly this string.
	 */
	static final String mPayload = "iwantbillions888";
	/**
	 * Built lazily by setIAPWaitScreen and nulled when hidden, so at most one wait dialog exists
	 * at a time.
	 */
	private ProgressDialog iapProgressDialog = null;
	private String mBase64PublicKey;

	/**
	 * Stores references only; no billing work happens until openStore.
	 */
	public HanaGoogleStore(Activity ctx, String base64PublicKey){
		mainActivity = ctx;
		mContext = ctx.getApplicationContext();
		mBase64PublicKey = base64PublicKey;
	}

	public void openStore() {
		mHelper = new IabHelper(mContext, mBase64PublicKey);
		mHelper.enableDebugLogging(BuildConfig.DEBUG);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result)
			{
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				// Picks up purchases left unconsumed by an earlier session, so they are granted if
				// still unflagged and then consumed at startup.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	/**
	 * The result reaches mConsumablePurchaseFinishedListener once the activity passes its activity
	 * result to handleActivityResult.
	 */
	public void buyConsumableItem(String sku) {
		Log.d(TAG, "Launching purchase flow for consumable item " + sku);
		mHelper.launchPurchaseFlow(mainActivity, sku, RC_REQUEST,
				mConsumablePurchaseFinishedListener, mPayload);
	}

	/**
	 * True when the helper took the result as its own, so the activity can handle other results
	 * only when this returns false.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		return mHelper.handleActivityResult(requestCode, resultCode, data);

	}
	
	
	/** Provides the item once per order id; returns whether it was provided now. */
	public boolean provideProduct2UserNoDuplicate(String itemsku, String orderid)
	{
		// Example: the purchase listener grants order X and returns true; the consume callback for
		// X then reads the stored flag and returns false, granting nothing.
		boolean bDone = false;
		boolean hasProvided = false;
		
		// An unknown key reads as false, so an order id never seen counts as new.
		hasProvided = GetBoolPreferences(orderid);
		
		if( hasProvided == false)
		{
			// The flag is written before the item is granted, and commit stores it synchronously.
			SavePreferences(orderid, true);
			
			provideProduct2User(itemsku);
			
			bDone = true;

			Log.d(TAG, itemsku + " orderid: " + orderid + " is just provided");
		}
		else
		{
			Log.d(TAG, itemsku + " orderid: " + orderid + " has been provided before. Skipped");
		}
		
		return bDone;
	}

	public void provideProduct2User(String itemsku) {
		// Handle item successful purchase
		try
		{
			// Exceptions from the handlers are printed and swallowed, so
			// provideProduct2UserNoDuplicate still returns true.
			GoogleMarketItem googleMarketItem=new GoogleMarketItem(itemsku,null);
			StoreEventHandlers.getInstance().onMarketPurchase(googleMarketItem);
		} 
		catch (Exception e)
		{
			e.printStackTrace();  
		}  
	}

	public void closeStore() {
		Log.d(TAG, "Destroying helper.");
		// Lets closeStore run when openStore never ran or when it is called twice.
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;

	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mConsumablePurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				// An already-owned sku was bought before but never consumed; the inventory query
				// grants it if unflagged and consumes it so it can be bought again. The wait
				// dialog shown here is closed by the inventory or consume listener.
				if(result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED || result.responseCode == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)	//you have already purchased the item but havent consumed
				{
					Log.d(TAG, "Query inventory to get and consume already owned item. Then user can purchase again...");
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setIAPWaitScreen(true, "Please wait", "Processing previous uncompleted order.");
							mHelper.queryInventoryAsync(mGotInventoryListener);
						}
					});
				}
				return;
			}
			// A purchase with a different payload is neither granted nor consumed.
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(TAG, "Purchase successful. Providing to user. Start consuming.");

			// The return value is ignored, so the dialog below appears for a repeat order too.
			provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
			
			final List<Purchase> purchases = new ArrayList<Purchase>();
			purchases.add(purchase);

			// run some GUI on the UI thread, we can now notify
			// the user that he can continue the game
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
					   builder.setTitle("Purchase succeeded");
					   builder.setMessage("Thank you!");
					   builder.setCancelable(false);
					   builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int id) 
						   {
							   // Consumption starts only after the user presses OK; until then the
							   // purchase stays owned and the next inventory query consumes it.
							   dialog.dismiss();
							   // consume it here as the user has pressed the OK button
								Log.d(TAG, "Start consuming.");

								// Important to pop up a 'Please wait' dialog
								// when doing network stuff
								setIAPWaitScreen(true,
										"Processing order",
										"Please wait...");

								mHelper.consumeAsync(purchases,
										mConsumeMultiFinishedListener);
						   }
					   });
					   AlertDialog alert = builder.create();
					   alert.show();
				}
			});
		}
	};

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				// Hides the wait dialog the already-owned path may have shown; with none showing
				// it does nothing.
				setIAPWaitScreen(false, null, null);
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");
			boolean itemProvided = false;
			final List<Purchase> purchases = new ArrayList<Purchase>();
			List<String> ownedSkus = inventory.getAllOwnedSkus();
			for ( String sku : ownedSkus ) {
				Log.d(TAG, sku + " is owned, will reward user if it hasn't been rewarded, then consume it" );
				Purchase purchase = inventory.getPurchase(sku);
				// Skipped purchases also stay out of the consume list, so they remain owned.
				if( purchase == null || !verifyDeveloperPayload(purchase) )  {
					Log.d(TAG, sku + " is owned, but failed to get purchase details or verify developer load");
					continue;
				}
				
				purchases.add(purchase);
				
				boolean provided = provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());

				// Once any purchase is newly granted this stays true; results false, true, false
				// leave it true.
				if( itemProvided || provided)
				{
					itemProvided = true;
				}
				else {
					itemProvided = false;
				}
			}
							
			if( itemProvided)
			{
				showAlertDialog("Purchase succeeded", "Thank you!");				
			}
			
			// The wait dialog stays up while consuming and mConsumeMultiFinishedListener hides it;
			// with nothing to consume it is hidden here.
			if ( purchases.size() > 0 ) {
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);		
					}
				});				
			}
			else {
				setIAPWaitScreen(false, null, null);
			}
		}
	};


	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {

			setIAPWaitScreen(false, null, null);
			
			boolean foundSuccess = false;
			boolean itemProvided = false;
						
			// Each result is read at the same index as its purchase, so the two lists must match
			// in length and order.
			for( int i = 0; i < purchases.size(); i++) {				
				Purchase purchase = purchases.get(i);
				IabResult result = results.get(i);
				
				Log.d(TAG, "Consumption callback. Purchase: " + purchase
						+ ", result: " + result);

				if (result.isSuccess()) {
					Log.d(TAG, "Consumption successful. Try provisioning again in case we failed before");
					
					// For an order granted earlier the stored flag makes this a no-op, so only
					// orders missed before are granted now.
					boolean provided = provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
					
					if( itemProvided || provided)
					{
						itemProvided = true;
					}
					else {
						itemProvided = false;
					}
					
					foundSuccess = true;
				} else {
					complain("Error while consuming: " + result);
				}
			}
			
			// A thank-you dialog appears only if this pass granted something new, otherwise a
			// short toast; when every consumption failed nothing is shown.
			if( foundSuccess) {
				if( itemProvided) {
					showAlertDialog("Purchase succeeded", "Thank you!");				
				}
				else {
					Toast toast = Toast.makeText(mContext,"Order processed.",Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	};

	void complain(String message) {
		// Errors are only logged; the user sees nothing.
		Log.e(TAG, "**** HanaGoogleStore Error: " + message);
	}

	public void showAlertDialog(final String title,  final String message ) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setCancelable(false);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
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
	
	@SuppressWarnings("deprecation")
	public void setIAPWaitScreen(boolean bShow, String title, String message)
	{
		// A show call on an existing dialog keeps its first title and message; only after a hide
		// call does a new dialog take new text.
		if(bShow == true)
		{
			if (iapProgressDialog == null)
			{
				iapProgressDialog = new ProgressDialog(mainActivity);
				iapProgressDialog.setTitle(title);
				iapProgressDialog.setMessage(message);
				iapProgressDialog.setCancelable(false); // disable dismiss by tapping
				iapProgressDialog.setIndeterminate(true);
			}
			
			iapProgressDialog.show();	
		}
		else
		{
			if(iapProgressDialog != null)
			{
				iapProgressDialog.dismiss();
				iapProgressDialog = null;
			}
		}
	}
	
	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		// A null payload fails; compareTo returning 0 means an exact match.
		if ( payload != null && payload.compareTo(mPayload)==0 ) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	public void SavePreferences(String key, boolean value) {  
		// getPreferences reads a file tied to this activity, so order flags are shared only by
		// code using the same activity.
		SharedPreferences sharedPreferences = mainActivity.getPreferences(mainActivity.MODE_PRIVATE);  
		SharedPreferences.Editor editor = sharedPreferences.edit();  
		editor.putBoolean(key, value);  
		editor.commit();  
	}  

	@SuppressWarnings("deprecation")
	public boolean GetBoolPreferences(String key){  
		SharedPreferences sharedPreferences = mainActivity.getPreferences(mainActivity.MODE_PRIVATE);  
		boolean value = sharedPreferences.getBoolean(key, false);  
		return value;  
	} 
}
