/*
 * Stand-in for the Amazon Appstore in-app purchasing client (not available here): the receipt of a purchase.
 */
package com.amazon.inapp.purchasing;

public class Receipt {
    private final String sku;

    Receipt(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
