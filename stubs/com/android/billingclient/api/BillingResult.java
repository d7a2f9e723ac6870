package com.android.billingclient.api;

/**
 * Stand-in for the Google Play Billing client, which no registry here serves and whose store
 * cannot be had: a response code, with the real client's numbers.
 */
public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
