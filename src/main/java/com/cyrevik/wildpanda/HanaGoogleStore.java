package com.cyrevik.wildpanda;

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
 * Wraps IabHelper. It handles setup, the consumable purchase flow, and recovery of purchases that
 * are owned but not yet consumed. It grants each order at most once, keyed by order id.
 */
public class HanaGoogleStore {

	private Activity mainActivity;
	private Context mContext;
	private IabHelper mHelper;
	private String mBase64PublicKey;
	private ProgressDialog iapProgressDialog = null;

	static final String TAG = "HanaGoogleStore";

	/**
	 * Request code passed to launchPurchaseFlow. The helper only recognises activity results that
	 * carry this code.
	 */
	static final int RC_REQUEST = 12388;

	/**
	 * Sent as the developer payload with every purchase. verifyDeveloperPayload accepts only
	 * purchases that carry exactly this string.
	 */
	static final String mPayload = "iwantbillions888";

	public HanaGoogleStore(Activity ctx, String base64PublicKey) {
		mainActivity = ctx;
		// The helper gets the application context. The activity is kept separately for dialogs,
		// UI-thread posts and preferences.
		mContext = ctx.getApplicationContext();
		mBase64PublicKey = base64PublicKey;
	}

	/**
	 * Must run before buyConsumableItem or handleActivityResult, since both dereference mHelper.
	 */
	public void openStore() {
		// Create the helper, passing it our context and the public key to
		// verify signatures with
		mHelper = new IabHelper(mContext, mBase64PublicKey);

		// debug flag
		mHelper.enableDebugLogging(BuildConfig.DEBUG);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				// After setup succeeds, owned purchases left unconsumed are granted and consumed
				// through mGotInventoryListener.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	public void buyConsumableItem(String sku) {
		Log.d(TAG, "Launching purchase flow for consumable item " + sku);
		mHelper.launchPurchaseFlow(mainActivity, sku, RC_REQUEST,
				mConsumablePurchaseFinishedListener, mPayload);
	}

	/**
	 * Returns whether the helper consumed this result. Without this call the purchase listener
	 * never fires.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	// Consumable Purchase callback
	IabHelper.OnIabPurchaseFinishedListener mConsumablePurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			if (result.isFailure()) {
				complain("Error purchasing: " + result);

				// Fix for error code 7 ITEM_ALREADY_OWNED
				if ((result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
						|| (result.responseCode == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)) {
					// The item is still owned because an earlier purchase was never consumed. The
					// inventory query grants it if its order was not yet granted, then consumes it
					// so it can be bought again.
					Log.d(TAG,
							"Query inventory to get and consume already owned item. Then user can purchase again...");
					// get current in-app billing and consume it
					mainActivity.runOnUiThread(new Runnable() {
						public void run() {
							setIAPWaitScreen(true, "Please wait",
									"Processing previous uncompleted order.");
							mHelper.queryInventoryAsync(mGotInventoryListener);
						}
					});
				}
			} else if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
			} else {
				// The item is granted before consumption. The order id guard stops the later
				// consume callback from granting it a second time.
				Log.d(TAG, "Purchase successful. Providing to user. Start consuming.");
				// provide user item
				provideProduct2UserNoDuplicate(purchase.getSku(),
						purchase.getOrderId());

				// Consumable item: consume it once the user confirms
				final List<Purchase> purchases = new ArrayList<Purchase>();
				purchases.add(purchase);
				// Consumption only starts once the user taps OK in a dialog that cannot be
				// cancelled.
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								mainActivity);
						builder.setTitle("Purchase succeeded");
						builder.setMessage("Thank you!");
						builder.setCancelable(false);
						builder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
										Log.d(TAG, "Start consuming.");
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
		}
	};

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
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
			final List<Purchase> purchases = new ArrayList<Purchase>();

			// Each owned purchase that passes verification is granted once per order id and queued
			// for consumption. Purchases that fail verification stay owned and unconsumed.
			List<String> owned = inv.getAllOwnedSkus();
			boolean anyItemProvided = false;
			for (String item : owned) {
				Log.d(TAG,
						item
								+ " is owned, will reward user if it hasn't been rewarded, then consume it");
				Purchase purchase = inv.getPurchase(item);
				if (purchase != null
						&& verifyDeveloperPayload(purchase)) {
					purchases.add(purchase);
					boolean success = provideProduct2UserNoDuplicate(
							purchase.getSku(),
							purchase.getOrderId());
					// Becomes true if at least one purchase was newly granted in this pass.
					if (anyItemProvided || success)
						anyItemProvided = true;
				} else
					Log.d(TAG,
							item
									+ " is owned, but failed to get purchase details or verify developer load");
			}

			if (anyItemProvided)
				showAlertDialog("Purchase succeeded", "Thank you!");

			// With nothing to consume, the wait screen is closed here. Otherwise
			// mConsumeMultiFinishedListener closes it.
			if (purchases.size() > 0) {
				// consume the owned items
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						mHelper.consumeAsync(purchases,
								mConsumeMultiFinishedListener);
					}
				});
			} else
				setIAPWaitScreen(false, null, null);
		}
	};

	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		// Closes the wait screen for every outcome; if none is showing, this does nothing.
		public void onConsumeMultiFinished(List<Purchase> purchases,
				List<IabResult> results) {

			// Close waiting screen
			setIAPWaitScreen(false, null, null);

			boolean anyItemProvided = false;
			boolean anySuccesfullyConsumed = false;
			// results is index-aligned with purchases.
			for (int i = 0; i < purchases.size(); ++i) {
				Purchase purchase = purchases.get(i);
				IabResult result = results.get(i);
				Log.d(TAG, "Consumption callback. Purchase: " + purchase
						+ ", result: " + result);

				if (result.isSuccess()) {
					// successfully consumed; provide the item unless it was
					// already provided for this order
					Log.d(TAG,
							"Consumption successful. Try provisioning again in case we failed before");
					// Usually the order was already granted before consumption, so this returns
					// false. It returns true only for an order id with no saved flag.
					boolean success = provideProduct2UserNoDuplicate(
							purchase.getSku(), purchase.getOrderId());
					if (!anyItemProvided && success)
						anyItemProvided = true;
					anySuccesfullyConsumed = true;
				} else {
					complain("Error while consuming: " + result);
				}
			}

			// The dialog appears only for a new grant. Otherwise a toast reports orders that were
			// consumed but had already been granted.
			if (anySuccesfullyConsumed) {
				if (anyItemProvided)
					showAlertDialog("Purchase succeeded", "Thank you!");
				else {
					Toast toast = Toast.makeText(mContext, "Order processed.",
							Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	};

	/**
	 * Only provide item if has not been provide once
	 *
	 * @param itemsku
	 * @param orderid
	 * @return true if the item was provided now
	 */
	public boolean provideProduct2UserNoDuplicate(final String itemsku,
			final String orderid) {
		// Order ids are used as preference keys, and true means granted. The flag is saved before
		// granting, so any later call with the same order id returns false.
		boolean wasprovided = false;
		if (((wasprovided = GetBoolPreferences(orderid)) == false)) {
			SavePreferences(orderid, true);
			provideProduct2User(itemsku);

			Log.d(TAG, itemsku + " orderid: " + orderid + " is just provided");
		} else {
			Log.d(TAG, itemsku + " orderid: " + orderid
					+ " has been provided before. Skipped");
		}
		return (!wasprovided);
	}

	public void provideProduct2User(final String itemsku) {
		try {
			// Delivers the grant through the store's onMarketPurchase event, with the sku as the
			// product id. Exceptions are printed and swallowed, so callers cannot tell whether it
			// worked.
			final GoogleMarketItem googleMarketItem = new GoogleMarketItem(
					itemsku, null);
			StoreEventHandlers.getInstance().onMarketPurchase(googleMarketItem);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// We're being destroyed. It's important to dispose of the helper here!
	public void closeStore() {
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
		}
		// Nulled so that a second closeStore does nothing.
		mHelper = null;
	}

	// Logs billing errors
	void complain(String message) {
		Log.e(TAG, "**** HanaGoogleStore Error: " + message);
	}

	public void showAlertDialog(final String title, final String message) {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Display Alert Dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(
						mainActivity);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setCancelable(false);
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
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
	 * An existing dialog is reused, so the title and message of a later call are ignored until it
	 * is dismissed. Dismissing nulls the dialog, so the next show builds a fresh one with the new
	 * text.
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
				iapProgressDialog = null; // prevent window leak
			}
		}
	}

	/**
	 * Verifies the developer payload of a purchase.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		/*
		 * TODO: verify that the developer payload of the purchase is correct.
		 * It will be the same one that you sent when initiating the purchase.
		 * 
		 * WARNING: Locally generating a random string when starting a purchase
		 * and verifying it here might seem like a good approach, but this will
		 * fail in the case where the user purchases an item on one device and
		 * then uses your app on a different device, because on the other device
		 * you will not have access to the random string you originally
		 * generated.
		 * 
		 * So a good developer payload has these characteristics:
		 * 
		 * 1. If two different users purchase an item, the payload is different
		 * between them, so that one user's purchase can't be replayed to
		 * another user.
		 * 
		 * 2. The payload must be such that you can verify it even when the app
		 * wasn't the one who initiated the purchase flow (so that items
		 * purchased by the user on one device work on other devices owned by
		 * the user).
		 * 
		 * Using your own server to store and verify developer payloads across
		 * app installations is recommended.
		 */

		return payload != null && (payload.compareTo(mPayload) == 0);
	}

	public void SavePreferences(String key, boolean value) {

		// Preferences are scoped to this activity. commit writes synchronously, so the flag is
		// stored before the item is granted.
		SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public boolean GetBoolPreferences(String key) {
		SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
		// An unknown order id reads as false, meaning not yet granted.
		boolean value = sharedPreferences.getBoolean(key, false);
		return value;
	}
}
