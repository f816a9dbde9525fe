/*
 * Replacement for the store library's domain class: a product as the market sells it.
 */
package com.soomla.store.domain.data;

public class GoogleMarketItem {
    private final String productId;
    private final Object managed;

    /** @param managed how the market manages the product (the games pass null) */
    public GoogleMarketItem(String productId, Object managed) {
        this.productId = productId;
        this.managed = managed;
    }

    public String getProductId() {
        return productId;
    }
}
