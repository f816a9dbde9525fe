/*
 * Stand-in for the Amazon Appstore in-app purchasing client, which isn't here. It is a sandbox that
 * answers at once, on the caller's thread, and unpaid: a purchase fails unless a test's own call
 * has let purchases through.
 */
package com.amazon.inapp.purchasing;

import java.util.concurrent.atomic.AtomicLong;

public final class PurchasingManager {
    public static final String SANDBOX_USER_ID = "sandbox-user";

    private static final AtomicLong requests = new AtomicLong();
    private static volatile BasePurchasingObserver observer;
    private static volatile boolean purchasesLetThrough;

    private PurchasingManager() {
    }

    public static void registerObserver(BasePurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        observer.onSdkAvailable(true);
    }

    public static String initiateGetUserIdRequest() {
        String requestId = nextRequestId();
        observer.onGetUserIdResponse(new GetUserIdResponse(requestId,
                GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, SANDBOX_USER_ID));
        return requestId;
    }

    /**
     * Amazon's own client delivers this response later, not inside the call as here.
     */
    public static String initiatePurchaseRequest(String sku) {
        String requestId = nextRequestId();
        observer.onPurchaseResponse(purchasesLetThrough
                ? new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku))
                : new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.FAILED, null));
        return requestId;
    }

    /** For tests only: whether purchases go through. */
    public static void letPurchasesThrough(boolean letThrough) {
        purchasesLetThrough = letThrough;
    }

    private static String nextRequestId() {
        return "request-" + requests.incrementAndGet();
    }
}
