/*
 * Connects the game's Activity to its stores: on create it joins the shared event dispatcher,
 * opens a HanaGoogleStore with the key from HanaGameAssets and registers an Amazon observer; on
 * destroy it undoes the first two steps. Purchases are credited in onMarketPurchase to counts kept
 * in this Activity's own preferences.
 */
package com.cyrevik.zeuswrath;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.soomla.store.IStoreEventHandler;
import com.soomla.store.StoreEventHandlers;
import com.soomla.store.domain.data.GoogleMarketItem;
import com.soomla.store.domain.data.VirtualCurrencyPack;

/** The game's Activity: starts its store layer and adds each bought pack to the player's balance. */
public class SlotsAndroid extends Activity implements IStoreEventHandler {
	public String amazonIAPUserId;
	HanaGoogleStore googleStore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Joins the dispatcher before the store opens, so this handler is in place first.
		StoreEventHandlers.getInstance().addEventHandler(this);
		googleStore = new HanaGoogleStore(this, HanaGameAssets.publicKey);
		googleStore.openStore();
		PurchasingManager.registerObserver(new HanaAmazonIAPObserver(this));
	}

	/** Adds the pack of that product id to the player's balance of its currency. */
	@Override
	public void onMarketPurchase(GoogleMarketItem googleMarketItem) {
		// Only the first pack with a matching product id is credited; an unknown id changes
		// nothing.
		for (VirtualCurrencyPack pack : new HanaGameAssets().getVirtualCurrencyPacks()) {
			if (pack.getProductId().equals(googleMarketItem.getProductId())) {
				String currencyItemId = pack.getCurrency().getItemId();
				SharedPreferences balances = getPreferences(0);
				// A missing balance starts at 0: a stored 100 plus a 50-unit pack commits 150.
				balances.edit().putInt(currencyItemId, balances.getInt(currencyItemId, 0) + pack.getCurrencyAmount()).commit();
				return;
			}
		}
	}

	public void onAmazonItemPurchased(String sku) {
		// Amazon skus take the same dispatcher path as market purchases.
		StoreEventHandlers.getInstance().onMarketPurchase(new GoogleMarketItem(sku, null));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!googleStore.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		googleStore.closeStore();
		StoreEventHandlers.getInstance().removeEventHandler(this);
		super.onDestroy();
	}
}
