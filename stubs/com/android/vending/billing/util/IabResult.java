/*
 * Stand-in for Google Play in-app billing (not available here): the result of a billing call.
 */
package com.android.vending.billing.util;

public class IabResult {
    public int responseCode;
    private final String message;

    public IabResult(int response, String message) {
        this.responseCode = response;
        // Message is kept as given, even null; the sample helper's IabResult fills in a response
        // description instead.
        this.message = message;
    }

    public int getResponse() {
        return responseCode;
    }

    public boolean isSuccess() {
        return responseCode == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + responseCode + ")";
    }
}
