package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import billingapi.AcknowledgePurchaseParams;
import billingapi.AcknowledgePurchaseResponseListener;
import billingapi.BillingClientStateListener;
import billingapi.ConsumeParams;
import billingapi.ConsumeResponseListener;
import billingapi.ProductDetailsResponseListener;
import billingapi.PurchasesResponseListener;
import billingapi.PurchasesUpdatedListener;
import billingapi.QueryPurchasesParams;

/**
 * Stand-in for the Google Play Billing client, which no registry here serves and whose store
 * cannot be had. It answers unpaid: setup succeeds, product details come back for the products
 * asked for, every purchase flow ends as cancelled by the user, and queries return only the
 * purchases that a test's own call to addPurchase has put in. Consume and acknowledge succeed for
 * such a purchase's token (a consumed one is no longer owned) and answer "item not owned" for any
 * other. Listeners are called at once, on the calling thread.
 */
public class BillingClient {
    // The real client's response codes
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;

    // Each owned purchase with its product type, in the order put in
    private static final Map<Purchase, String> ownedPurchases = new LinkedHashMap<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** For tests only: the store records a purchase of the given product type ("inapp" or "subs"). */
    public static synchronized void addPurchase(String productType, Purchase purchase) {
        ownedPurchases.put(purchase, productType);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Answers OK for any feature, even before startConnection; the real client answers
     * FEATURE_NOT_SUPPORTED for unsupported features and SERVICE_DISCONNECTED when it is not
     * connected.
     */
    public BillingResult isFeatureSupported(String feature) {
        return new BillingResult(OK);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            List<ProductDetails.SubscriptionOfferDetails> offers =
                    "subs".equals(product.productType) ? new ArrayList<ProductDetails.SubscriptionOfferDetails>() : null;
            details.add(new ProductDetails(product.productId, offers));
        }
        listener.onProductDetailsResponse(new BillingResult(OK), details);
    }

    /**
     * The activity and params are ignored, and no purchase screen is shown.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(USER_CANCELED);
        purchasesUpdatedListener.onPurchasesUpdated(result, null);
        return result;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Map.Entry<Purchase, String> owned : ownedPurchases.entrySet()) {
                if (owned.getValue().equals(params.getProductType())) {
                    purchases.add(owned.getKey());
                }
            }
        }
        listener.onQueryPurchasesResponse(new BillingResult(OK), purchases);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean owned = findOwned(params.getPurchaseToken(), true);
        listener.onConsumeResponse(new BillingResult(owned ? OK : ITEM_NOT_OWNED), params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        boolean owned = findOwned(params.getPurchaseToken(), false);
        listener.onAcknowledgePurchaseResponse(new BillingResult(owned ? OK : ITEM_NOT_OWNED));
    }

    // Whether a purchase with this token is owned; consuming it ends the ownership.
    private static synchronized boolean findOwned(String purchaseToken, boolean consume) {
        Iterator<Purchase> owned = ownedPurchases.keySet().iterator();
        while (owned.hasNext()) {
            if (owned.next().getPurchaseToken().equals(purchaseToken)) {
                if (consume) {
                    owned.remove();
                }
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Turns pending purchases on; the stand-in's store makes none. */
        public Builder b() {
            return this;
        }

        /**
         * A null listener is accepted here; the real build throws IllegalArgumentException without
         * a listener or without pending purchases turned on.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
