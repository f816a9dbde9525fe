/*
 * Replacement for the store library's event hub: one shared instance that hands each
 * market purchase to every handler registered with it.
 */
package com.soomla.store;

import com.soomla.store.domain.data.GoogleMarketItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StoreEventHandlers {
    private static final StoreEventHandlers instance = new StoreEventHandlers();

    private final List<IStoreEventHandler> handlers = new CopyOnWriteArrayList<IStoreEventHandler>();

    public static StoreEventHandlers getInstance() {
        return instance;
    }

    public void addEventHandler(IStoreEventHandler handler) {
        handlers.add(handler);
    }

    public void removeEventHandler(IStoreEventHandler handler) {
        handlers.remove(handler);
    }

    public void onMarketPurchase(GoogleMarketItem googleMarketItem) {
        for (IStoreEventHandler handler : handlers) {
            handler.onMarketPurchase(googleMarketItem);
        }
    }
}
