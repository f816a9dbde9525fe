/*
 * Wraps IabHelper for consumable in-app purchases. openStore builds the helper and, once the
 * asynchronous setup succeeds, queries inventory. buyConsumableItem starts a purchase flow tagged
 * with a fixed payload, and the activity must pass its results to handleActivityResult. Each
 * purchase with a matching payload is granted through provideProduct2UserNoDuplicate, which
 * records the order id in the activity's preferences. Granting is tried after a purchase, after an
 * inventory query and after consumption, but that record means each order is granted at most once.
 * Purchases are then consumed so they can be bought again. The methods that use mHelper need
 * openStore to have run first, and closeStore disposes of the helper.
 */
package com.syrira.cleopatrafortune;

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
	// ------------------
	// MEMBER VARIABLES
	// ------------------

	// Set up logging
	static final String TAG = "HanaGoogleStore";

	// Support for IN-App purchase
	private IabHelper mHelper;
	/**
	 * Key handed to IabHelper for checking purchase signatures; it is kept until openStore builds
	 * the helper.
	 */
	private String mBase64PublicKey;

	/**
	 * Used for the purchase flow, dialogs, UI-thread posting and preferences; mContext holds its
	 * application context, which is used for the helper and for toasts.
	 */
	private Activity mainActivity;
	private Context mContext;
	/**
	 * Non-null only while the wait dialog exists; setIAPWaitScreen creates it and clears it.
	 */
	private ProgressDialog iapProgressDialog = null;

	// Constants
	static final int RC_REQUEST = 12388; // (arbitrary) request code

	// ( arbitrary ) payload string verify the onwer of the purchase
	static final String mPayload = "iwantbillions888";

	public HanaGoogleStore(Activity ctx, String base64PublicKey) {
		mainActivity = ctx;
		mContext = ctx.getApplicationContext();
		mBase64PublicKey = base64PublicKey;
	}

	// ------------------
	// PUBLIC METHODS
	// ------------------
	public void openStore() {
		// Create the helper, passing it our context and the
		// publickey to verify purchases with
		mHelper = new IabHelper(mContext, mBase64PublicKey);
		// Helper logging follows the build's DEBUG flag, which is false here.
		mHelper.enableDebugLogging(BuildConfig.DEBUG);

		// start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");
				// On failure no inventory query runs, so purchases left unconsumed stay owned
				// until openStore runs again.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				Log.d(TAG, "Setup successful. Querying inventory.");
				// Querying right after setup lets purchases left unconsumed by an earlier session
				// be granted and consumed.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	public void buyConsumableItem(String sku) {
		Log.d(TAG, "Launching purchase flow for consumable item " + sku);
		// RC_REQUEST links the later activity result to this flow. mPayload is stored with the
		// purchase and checked by verifyDeveloperPayload.
		mHelper.launchPurchaseFlow(mainActivity, sku, RC_REQUEST, mConsumablePurchaseFinishedListener, mPayload);
	}

	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Returns whether the helper consumed this result; the caller handles any result the
		// helper did not.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uses the order id as a preference key. The first call for an order saves true, grants the
	 * item and returns true; later calls find true and return false. For example, an order granted
	 * after purchase and seen again after consumption is skipped the second time. The flag is
	 * saved before granting, so the order is marked even if the grant fails.
	 */
	public boolean provideProduct2UserNoDuplicate(String itemsku, String orderid) {
		boolean justget = false;
		boolean hasget = GetBoolPreferences(orderid);
		if (!hasget) {
			SavePreferences(orderid, true);
			provideProduct2User(itemsku);
			justget = true;
			Log.d(TAG, itemsku + " orderid: " + orderid + " is just provided");
		} else {
			justget = false;
			Log.d(TAG, itemsku + " orderid: " + orderid+ " has been provided before. Skipped");
		}

		return justget;
	}

	public void provideProduct2User(String itemsku) {
		try {
			GoogleMarketItem mi =
					new GoogleMarketItem(itemsku, null);
			// Grants the item by reporting a market purchase of the SKU to the SOOMLA event
			// handlers. Exceptions are printed and swallowed, so callers cannot tell the grant
			// failed.
			StoreEventHandlers.getInstance().onMarketPurchase(mi);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}
	

	// We're being destroyed. It's important to dispose of the helper here!
	public void closeStore() {
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null)
			mHelper.dispose();
		// Cleared so a second closeStore does nothing; openStore must run again before any
		// helper-using method.
		mHelper = null;
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				// Hides any wait screen shown by the already-owned path before returning.
				setIAPWaitScreen(false, null, null);
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			// check if Purchased but not consumed
			boolean bJustGet = false;
			List<Purchase> list4Consume = new ArrayList<Purchase>();
			// For consumables, an owned SKU is one bought but not yet consumed.
			List<String> ownedSkus = inventory.getAllOwnedSkus();
			for (String itemsku : ownedSkus) {
				Log.d(TAG, itemsku
						+ " is owned, will reward user if it hasn't been rewarded, then consume it");
				Purchase purchase = inventory.getPurchase(itemsku);
				// A purchase with no details or a foreign payload is neither granted nor consumed,
				// so it stays owned.
				if (purchase != null && verifyDeveloperPayload(purchase)) {
					list4Consume.add(purchase);
					boolean justget = provideProduct2UserNoDuplicate(
							purchase.getSku(), purchase.getOrderId());
					if (justget) {
						bJustGet = true;
					}

				} else {
					Log.d(TAG, itemsku
							+ " is owned, but failed to get purchase details or verify developer load");
				}

			}

			// One dialog covers the whole batch and appears only if at least one order was new.
			if (bJustGet) {
				showAlertDialog("Purchase succeeded", "Thank you!");
			}

			// finally consume them so that user can buy again
			if (list4Consume.size() > 0) {
				// Consumption is posted to the UI thread; any wait screen stays up until
				// mConsumeMultiFinishedListener hides it.
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						mHelper.consumeAsync(list4Consume, mConsumeMultiFinishedListener);
					}
				});
			} else {
				// Nothing to consume, so the wait screen is closed here instead.
				setIAPWaitScreen(false, null, null);
			}

		}
	};

	// Called when a purchase flow finishes
	IabHelper.OnIabPurchaseFinishedListener mConsumablePurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// Failed purchases grant nothing. Response 7 means the SKU is still owned from an
			// earlier order, and both response fields are checked for it. The inventory is then
			// queried again so that order is granted and consumed, after which the user can buy
			// again.
			if (result.isFailure()) {
				// Handle Error
				complain("Error purchasing: " + result);
				// 7: item already owned
				if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
						|| result.responseCode == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
					Log.d(TAG,
							"Query inventory to get and consume already owned item. Then user can purchase again...");

					mainActivity.runOnUiThread(new Runnable() {
						public void run() {
							setIAPWaitScreen(true, "Please wait",
									"Processing previous uncompleted order.");

							mHelper.queryInventoryAsync(mGotInventoryListener);
						}
					});

				}
				return;
			}

			// A payload mismatch leaves the purchase neither granted nor consumed here; later
			// inventory queries skip it as well.
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(TAG, "Purchase successful. Providing to user. Start consuming.");
			// Granting happens before the dialog, so the item is provided even if OK is never
			// tapped; only consumption waits for OK.
			provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());

			final List<Purchase> purchases = new ArrayList<Purchase>();
			purchases.add(purchase);

			// Successful purchase. Confirm purchase
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mainActivity);
					builder.setTitle("Purchase succeeded");
					builder.setMessage("Thank you!");
					// Not cancelable, so consumption can only start through the OK button.
					builder.setCancelable(false);
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									Log.d(TAG, "Start consuming.");
									setIAPWaitScreen(true, "Processing order",
											"Please wait...");
									// The result arrives in mConsumeMultiFinishedListener, which
									// tries granting again; the duplicate is skipped there.
									mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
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
		public void onConsumeMultiFinished(
				List<Purchase> purchases,
				List<IabResult> results) {
			// Closed first, whatever the results are.
			setIAPWaitScreen(false, null, null);

			boolean bJustGet = false;
			boolean isSuccessful = false;
			// Purchases and results are paired by index.
			for (int i = 0; i < purchases.size(); ++i) {
				Purchase purchase = purchases.get(i);
				IabResult result = results.get(i);

				Log.d(TAG, "Consumption callback. Purchase: " + purchase
						+ ", result: " + result);
				if (result.isSuccess()) {
					// successfully consumed; provide the item unless it was already provided
					isSuccessful = true;
					Log.d(TAG, "Consumption successful. Try provisioning again in case we failed before");

					// Returns true only for an order with no saved flag, so an item already
					// granted after purchase is not granted twice.
					boolean justget = provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());
					if (justget){
						bJustGet = true;
					}
				} else {
					complain("Error while consuming: " + result);
				}

			}

			// If every consumption failed, only logs record it. Otherwise a new grant gets a
			// dialog, and orders that were all granted earlier get a short toast.
			if (isSuccessful) {
				if (bJustGet) {
					showAlertDialog("Purchase succeeded", "Thank you!");
				} else {
					Toast toast = Toast.makeText(mContext,"Order processed.", Toast.LENGTH_SHORT);
					toast.show();
				}
			}

		}
	};

	// ------------------
	// HELPER METHODS
	// ------------------
	// Logs an error
	void complain(String message) {
		// Only logs; nothing is shown to the user.
		Log.e(TAG, "**** HanaGoogleStore Error: " + message);
	}

	public void showAlertDialog(String title, String message) {
		// Posted to the UI thread because billing callbacks call this.
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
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

	public void setIAPWaitScreen(boolean bShow, String title, String message) {
		// Create a dialog, onscreen loader
		if (bShow) {
			// An existing dialog is reused with its first title and message; only hiding it clears
			// the field so that new text can apply.
			if (iapProgressDialog == null){
				iapProgressDialog = new ProgressDialog(mainActivity);
				iapProgressDialog.setTitle(title);
				iapProgressDialog.setMessage(message);
				iapProgressDialog.setCancelable(false);
				iapProgressDialog.setIndeterminate(true);
			}
			iapProgressDialog.show();

		} else {
			if (iapProgressDialog != null){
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

		// Needs an exact match with mPayload; a null payload fails.
		return (payload != null &&  payload.compareTo(mPayload) == 0);
	}

	public void SavePreferences(String key, boolean value) {
		// Activity-private preferences; the keys are order ids.
		SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously, so the flag is stored before the grant that follows it.
		editor.commit();
	}

	public boolean GetBoolPreferences(String key) {
		SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
		// A missing key reads as false, meaning the order has not been granted yet.
		boolean v = sharedPreferences.getBoolean(key, false);
		return v;
	}

}
