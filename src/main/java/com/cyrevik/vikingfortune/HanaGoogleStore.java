/*
 * Sells consumable Google Play items through IabHelper and grants them through SOOMLA's
 * StoreEventHandlers. openStore sets up the helper and then queries the inventory.
 * buyConsumableItem starts a purchase carrying a fixed developer payload. The hosting activity
 * must pass its activity results to handleActivityResult. A finished purchase is checked against
 * the payload, granted at most once per order id (recorded in the activity's SharedPreferences)
 * and then consumed. Inventory queries grant and consume items still owned from earlier runs, and
 * the consume callback tries granting again. Dialogs and the wait screen are posted to the UI
 * thread.
 */
package com.cyrevik.vikingfortune;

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
	 * Null until openStore runs and again after closeStore. buyConsumableItem and
	 * handleActivityResult dereference it, so openStore must be called first.
	 */
	private IabHelper mHelper;
	private Activity mainActivity;
	private Context mContext;
	/**
	 * The single wait dialog. setIAPWaitScreen creates it lazily and sets it back to null when it
	 * is dismissed.
	 */
	private ProgressDialog iapProgressDialog = null;
	final static String TAG = "HanaGoogleStore";

	private String mBase64PublicKey;
	/**
	 * Sent with every purchase flow and compared in verifyDeveloperPayload. A purchase with any
	 * other payload is neither granted nor consumed.
	 */
	static final String mPayload = "iwantbillions888";
	static final int RC_REQUEST = 12388;

	// Constructor
	public HanaGoogleStore(Activity ctx, String base64PublicKey) {
		mainActivity = ctx;
		// The application context is used for the helper and the toast. The activity itself is
		// kept for dialogs, UI-thread posting and preferences.
		mContext = mainActivity.getApplicationContext();
		mBase64PublicKey = base64PublicKey;
	}

	public void openStore() {
		mHelper = new IabHelper(mContext, mBase64PublicKey);
		mHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				// Querying right after setup picks up items left owned by earlier purchases that
				// were never consumed. The listener grants and consumes them.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	// Purchase item ===========================================================
	public void buyConsumableItem(String sku) {
		Log.d(TAG, "Launching purchase flow for consumable item " + sku);
		// The result comes back to mConsumablePurchaseFinishedListener after the activity passes
		// its result on to handleActivityResult.
		mHelper.launchPurchaseFlow(mainActivity, sku, RC_REQUEST, mConsumablePurchaseFinishedListener, mPayload);
	}

	// Handle callback from purchasing dialog
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mConsumablePurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				final int responseCode = result.getResponse();
				// 7: item already owned
				if (responseCode == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED || result.responseCode == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
					Log.d(TAG, "Query inventory to get and consume already owned item. Then user can purchase again...");
					// Posted to the UI thread because the wait screen is a dialog.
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

			// The item is granted before consumption, and the order id is recorded first. A later
			// inventory query or consume callback for the same order therefore skips granting it
			// again.
			provideProduct2UserNoDuplicate(purchase.getSku(), purchase.getOrderId());

			// The list form is used because consumeAsync here takes a list and reports to the
			// multi-consume listener.
			final List<Purchase> purchases = new ArrayList<Purchase>();
			purchases.add(purchase);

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
							// Consumption starts only after the user taps OK. Until then the item
							// stays owned, so the next inventory query would handle it.
							mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
						}
					});
					AlertDialog alert_dialog = builder.create();
					alert_dialog.show();
				}
			});
		}
	};

	// Query inventory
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

			// Query inventory was successful.
			boolean isContinueShowPurchaseSucceed = false;
			final List<Purchase> purchases = new ArrayList<Purchase>();

			// Reward and consume every owned item
			List<String> ownedSkus = inventory.getAllOwnedSkus();
			for (String sku : ownedSkus) {
				Log.d(TAG, sku + " is owned, will reward user if it hasn't been rewarded, then consume it");
				Purchase purchase = inventory.getPurchase(sku);

				// Purchases that fail the payload check are left out of the consume list and are
				// not granted.
				if (purchase != null && verifyDeveloperPayload(purchase)) {
					// Keep record
					purchases.add(purchase);

					// Provide to user
					boolean isProvide2UserResult = provideProduct2UserNoDuplicate(purchase.getSku(),
							purchase.getOrderId());
					if (isContinueShowPurchaseSucceed || isProvide2UserResult) {
						isContinueShowPurchaseSucceed = true;
					} else {
						isContinueShowPurchaseSucceed = false;
					}
				} else {
					Log.d(TAG, sku + " is owned, but failed to get purchase details or verify developer load");
				}
			}

			if (isContinueShowPurchaseSucceed) {
				// Show message box
				showAlertDialog("Purchase succeeded", "Thank you!");
			}

			// When something is consumed, the wait screen stays up until onConsumeMultiFinished
			// dismisses it.
			if (purchases.size() > 0) {
				// Consume
				mainActivity.runOnUiThread(new Runnable() {
					public void run() {
						mHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
					}
				});
			} else {
				setIAPWaitScreen(false, null, null);
			}
		}
	};

	// Callback for when a consumption is finished
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
		public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
			// The wait screen is dismissed first, whatever the results are.
			setIAPWaitScreen(false, null, null);

			boolean isGoodResult = false;
			boolean isProvideResult = false;
			// The purchases and results lists are read in parallel by index, so each result must
			// sit at the same position as its purchase.
			for (int i = 0; i < purchases.size(); i++) {
				Purchase purchase = purchases.get(i);
				IabResult result = results.get(i);

				Log.d(TAG, "Consumption callback. Purchase: " + purchase + ", result: " + result);

				if (result.isSuccess()) {
					isGoodResult = true;
					Log.d(TAG, "Consumption successful. Try provisioning again in case we failed before");
					// This usually returns false, because the order id was already recorded when
					// the purchase or inventory listener granted it. In that case the user sees
					// the "Order processed." toast instead of a second alert.
					boolean isProvideSecondResult = provideProduct2UserNoDuplicate(purchase.getSku(),
							purchase.getOrderId());
					if (isProvideResult || isProvideSecondResult) {
						isProvideResult = true;
					} else {
						isProvideResult = false;
					}
				} else {
					complain("Error while consuming: " + result);
				}
			}

			// If every consumption failed, nothing is shown beyond the error log.
			if (isGoodResult) {
				if (isProvideResult) {
					showAlertDialog("Purchase succeeded", "Thank you!");
				} else {
					Toast toast = Toast.makeText(mContext, "Order processed.", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		}
	};

	public boolean provideProduct2UserNoDuplicate(String itemsku, String orderid) {
		// Prevent duplicate provide process
		boolean hasProvided = GetBoolPreferences(orderid);
		if (hasProvided == false) {
			SavePreferences(orderid, true);
			provideProduct2User(itemsku);
			Log.d(TAG, itemsku + " orderid: " + orderid + " is just provided");
			return true;
		} else {
			Log.d(TAG, itemsku + " orderid: " + orderid + " has been provided before. Skipped");
			return false;
		}
	}

	public void provideProduct2User(String itemsku) {
		// Provide product to user
		try {
			// Passes the SKU to SOOMLA's event handlers as a market purchase. Exceptions are
			// printed and not rethrown, so provideProduct2UserNoDuplicate still returns true.
			GoogleMarketItem googleMarketItem = new GoogleMarketItem(itemsku, null);
			StoreEventHandlers.getInstance().onMarketPurchase(googleMarketItem);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void closeStore() {
		Log.d(TAG, "Destroying helper.");
		// The null check makes closeStore safe to call before openStore or more than once.
		if (mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}

	// Helpers
	void complain(String message) {
		Log.e(TAG, "**** HanaGoogleStore Error: " + message);
	}

	public void showAlertDialog(String title, String message) {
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
				AlertDialog alert_dialog = builder.create();
				alert_dialog.show();
			}
		});
	}

	public void setIAPWaitScreen(boolean bShow, String title, String message) {
		// Title and message are applied only when the dialog is created. If (true, "Please wait",
		// …) is followed by (true, "Processing order", …) without a dismiss in between, the dialog
		// still shows "Please wait".
		if (bShow) {
			if (iapProgressDialog == null) {
				iapProgressDialog = new ProgressDialog(mainActivity);
				iapProgressDialog.setTitle(title);
				iapProgressDialog.setMessage(message);
				iapProgressDialog.setCancelable(false);
				iapProgressDialog.setIndeterminate(true);
			}
			iapProgressDialog.show();
		} else if (iapProgressDialog != null) {
			iapProgressDialog.dismiss();
			iapProgressDialog = null;
		}
	}

	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		// Only an exact match with mPayload passes, and a null payload fails.
		if (payload != null && payload.compareTo(mPayload) == 0)
			return true;
		return false;
	}

	public void SavePreferences(String key, boolean value) {
		// getPreferences uses the activity's own preference file, so the order records belong to
		// that activity class.
		SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously, so the order id is stored before the item is granted.
		editor.commit();
	}

	public boolean GetBoolPreferences(String key) {
		SharedPreferences sharedPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
		boolean value = sharedPreferences.getBoolean(key, false);
		return value;
	}

}
