/*
 * Handles Google Play in-app billing through IabHelper for consumable coin and gem packs.
 * openStore must run first: it creates the helper and, once setup succeeds, queries the inventory
 * so that purchases left unconsumed are credited and then consumed. A new purchase starts at
 * buyConsumableItem and finishes in mConsumablePurchaseFinishedListener, which credits it, shows a
 * thank-you dialog and consumes it after the user taps OK. Every crediting path goes through
 * provideProduct2UserNoDuplicate, which keys on the order id in the activity's private
 * preferences, so repeat calls for the same order credit nothing.
 */
package com.cyrevik.pharaohsecret;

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

	/**
	 * The activity used for dialogs, the purchase flow, posting to the UI thread and the
	 * preferences that record credited orders.
	 */
	private Activity mainActivity;
	/**
	 * Application context, given to IabHelper and used for the toast.
	 */
	private Context mContext;
	private String mBase64PublicKey;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 12388;

	// The helper object
	private IabHelper mHelper;

	// Some sort of verification string.
	static final String mPayload = "iwantbillions888";

	/**
	 * Non-null only while a wait dialog is showing; setIAPWaitScreen creates it and clears it.
	 */
	private ProgressDialog iapProgressDialog = null;

	/**
	 * Only stores references; no billing work starts until openStore is called.
	 */
	public HanaGoogleStore(Activity ctx, String base64PublicKey) {
		mainActivity = ctx;
		mContext = ctx.getApplicationContext();
		mBase64PublicKey = base64PublicKey;
	}

	public void openStore() {
		// Every other method that uses mHelper needs this to have run; before it runs, mHelper is
		// null.
		mHelper = new IabHelper(mContext, mBase64PublicKey);

		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				// On failure only an error log is written and no inventory query runs.
				if (!result.isSuccess()) {
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				// Querying at startup picks up purchases that were paid for but never consumed;
				// mGotInventoryListener credits them if they have not been credited yet, then
				// consumes them.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	/**
	 * Needs openStore's setup to have finished. The outcome arrives in
	 * mConsumablePurchaseFinishedListener once the activity result is forwarded through
	 * handleActivityResult.
	 */
	public void buyConsumableItem(String sku)
	{
		Log.d(TAG, "Launching purchase flow for consumable item " + sku);
		// The fixed payload attached here is the one verifyDeveloperPayload checks when the
		// purchase comes back.
		mHelper.launchPurchaseFlow(mainActivity, sku, RC_REQUEST, mConsumablePurchaseFinishedListener, mPayload);
    }

	/**
	 * Callback that notifies when a purchase is finished.
	 */
	IabHelper.OnIabPurchaseFinishedListener mConsumablePurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				
				// 7: the item is already owned
				if ((result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) || (result.responseCode == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED))
				{
					// An owned but unconsumed item blocks a new purchase of the same SKU. Querying
					// the inventory credits that item if needed and consumes it, after which the
					// SKU can be bought again.
					Log.d(TAG, "Query inventory to get and consume already owned item. Then user can purchase again...");
					// Posted to the UI thread because it creates and shows a progress dialog.
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run () {
							setIAPWaitScreen(true, "Please wait", "Processing previous uncompleted order.");
							mHelper.queryInventoryAsync(mGotInventoryListener);
						}
					});
				}
				
				return;
			}
			// A purchase whose payload does not match is neither credited nor consumed.
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(TAG, "Purchase successful. Providing to user. Start consuming.");
			// Credits before the dialog appears, so the reward is recorded even if OK is never
			// tapped; the order-id guard keeps the later consume callback from crediting it a
			// second time.
			provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
			
			// Wrapped in a list so that consumption reports through mConsumeMultiFinishedListener,
			// the same listener the inventory recovery path uses.
			final List<Purchase> purchases = new ArrayList<Purchase>();
			purchases.add(purchase);
			
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run () {
					AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
					builder.setTitle("Purchase succeeded");
					builder.setMessage("Thank you!");
					builder.setCancelable(false);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
							
							Log.d(TAG, "Start consuming.");
							setIAPWaitScreen(true, "Processing order", "Please wait...");
							// Consumption waits for OK; until it completes the SKU stays owned, so
							// the next inventory query will find it again.
							mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
		}
	};

	/**
	 * Callback for when an inventory query is finished
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				// Closes any wait screen opened by the already-owned recovery path before
				// returning.
				setIAPWaitScreen(false, null, null);
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");
			boolean itemProvided = false;
			final List<Purchase> purchases = new ArrayList<Purchase>();
			List<String> ownedSkus = inventory.getAllOwnedSkus();
			// Each owned SKU with purchase details and a matching payload is credited through the
			// order-id guard and queued for consumption. SKUs without details or with a different
			// payload are skipped and stay owned.
			for (String sku : ownedSkus) {
				Log.d(TAG, sku + " is owned, will reward user if it hasn't been rewarded, then consume it");
				Purchase p = inventory.getPurchase(sku);

				if (p != null && verifyDeveloperPayload(p)) {
					purchases.add(p);
					boolean provided = provideProduct2UserNoDuplicate(p.getSku(), p.getOrderId());
					// Becomes true if any item was newly credited. For example, with two owned
					// SKUs where the first was credited before and the second is new, the result
					// is true and one thank-you dialog is shown.
					if (itemProvided || provided) itemProvided = true;
				} else
					Log.d(TAG, sku + " is owned, but failed to get purchase details or verify developer load");
			}

			if (itemProvided)	showAlertDialog("Purchase succeeded", "Thank you!");
			// With nothing to consume, mConsumeMultiFinishedListener will not run, so the wait
			// screen is closed here instead.
			if (purchases.size() > 0) {
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run () {
						mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
					}
				});
			} else {
				setIAPWaitScreen(false, null, null);
			}
		}
	};

	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
			setIAPWaitScreen(false, null, null);
			boolean foundSuccess = false;
			boolean itemProvided = false;
			
			// purchases and results are parallel lists: results.get(i) is the outcome for
			// purchases.get(i).
			for (int i = 0; i < purchases.size(); i++) {
				Purchase purchase = purchases.get(i);
				IabResult result = results.get(i);
				Log.d(TAG, "Consumption callback. Purchase: " + purchase + ", result: " + result);
				
				if (result.isSuccess()) {
					foundSuccess = true;
					Log.d(TAG, "Consumption successful. Try provisioning again in case we failed before");
					// For an order already credited, the guard skips it and returns false; this
					// call only credits an order whose earlier crediting never happened.
					boolean provided = provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
					if (itemProvided || provided) itemProvided = true;
				} else {
					// handle error
					complain("Error while consuming: " + result);
				}
			}
			
			// If no consumption succeeded, nothing is shown beyond the error logs. Otherwise a
			// newly credited item gets the thank-you dialog, and an order credited earlier gets a
			// short toast.
			if (foundSuccess)
			{
				if (itemProvided) {
					showAlertDialog("Purchase succeeded", "Thank you!");
				} else
				{
					Toast toast = Toast.makeText(mContext, "Order processed.", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	};

	/**
	 * Returns true when the helper handled the result for its request code. The activity's
	 * onActivityResult must forward here for a purchase flow to finish, and openStore must have
	 * run first.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Marks the order before crediting it, so an exception swallowed in provideProduct2User still
	 * leaves the order counted as provided. The first call with an order id returns true and
	 * credits; a second call with the same id returns false and credits nothing.
	 */
	public boolean provideProduct2UserNoDuplicate(String itemsku, String orderid) {
		boolean newlyProvided = true;
		boolean hasProvided = GetBoolPreferences(orderid);
		if (hasProvided == false) {
			SavePreferences(orderid, true);
			provideProduct2User(itemsku);
			Log.d(TAG, itemsku + " orderid: " + orderid + " is just provided");
		} else {
			Log.d(TAG, itemsku + " orderid: " + orderid + " has been provided before. Skipped");
			newlyProvided = false;
		}

		return newlyProvided;
	}

	public void provideProduct2User(String itemsku) {
		try {
			// assume for coin/gem packs only, so the 2nd parameter is null
			GoogleMarketItem item = new GoogleMarketItem(itemsku, null);
			// Raises the store library's market-purchase event for the SKU, wrapped as a market
			// item with no second argument. Exceptions are printed and swallowed, so the caller
			// goes on as if crediting had succeeded.
			StoreEventHandlers.getInstance().onMarketPurchase(item);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void closeStore() {
		Log.d(TAG, "Destroying helper.");
		// A second call finds mHelper null and only logs.
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	void complain(String message) {
		Log.e(TAG, "**** HanaGoogleStore Error: " + message);
	}

	public void showAlertDialog(final String title, final String message) {
		// set dialog message
		mainActivity.runOnUiThread(new Runnable() {
			@Override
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
	 * Title and message are applied only when the dialog is created, so a show call made while one
	 * already exists keeps the old text. Hiding the dialog dismisses and drops it, so the next
	 * show builds a fresh one.
	 */
	public void setIAPWaitScreen(boolean bShow, String title, String message) {
		if (bShow) {
			if (iapProgressDialog == null) {
				iapProgressDialog = new ProgressDialog(mainActivity);
				iapProgressDialog.setTitle(title);
				iapProgressDialog.setMessage(message);
				iapProgressDialog.setCancelable(false);
				iapProgressDialog.setIndeterminate(true);
			}
			iapProgressDialog.show();
		} else {
			if (iapProgressDialog != null) {
				iapProgressDialog.dismiss();
				iapProgressDialog = null;
			}
		}
	}

	/**
	 * Verifies the developer payload of a purchase.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		// compareTo returning 0 means the strings are exactly equal; a null payload fails the
		// check.
		return payload != null && payload.compareTo(mPayload) == 0;
	}

	// Generic method to save data to disk
	public void SavePreferences(String key, boolean value) {
		// getPreferences(MODE_PRIVATE) opens the activity's own preferences file, so the record of
		// credited orders belongs to that activity class.
		SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously, so the order is on disk before provideProduct2User credits
		// it.
		editor.commit();
	}

	// Generic method to get data from disk
	public boolean GetBoolPreferences(String key) {
		SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
		// A missing key reads as false, so an order never seen before counts as not yet provided.
		boolean v = sharedPreferences.getBoolean(key, false);
		return v;
	}
}
