/*
 * Replacement for the store library's event handler: told of each market purchase.
 */
package com.soomla.store;

import com.soomla.store.domain.data.GoogleMarketItem;

public interface IStoreEventHandler {
    void onMarketPurchase(GoogleMarketItem googleMarketItem);
}
