package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play Billing client, which no registry here serves and whose store
 * cannot be had: a purchase, as its original JSON and signature.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;

    /**
     * Keeps the JSON unparsed; the real constructor parses it and throws JSONException on bad
     * input.
     */
    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    /** The original JSON. */
    public String a() {
        return originalJson;
    }

    /** The signature. */
    public String d() {
        return signature;
    }

    String getPurchaseToken() {
        try {
            return new JSONObject(originalJson).optString("purchaseToken");
        } catch (JSONException e) {
            return "";
        }
    }
}
