package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for the Google Play Billing client, which no registry here serves and whose store
 * cannot be had: a product's id and, for a subscription, its offers.
 */
public class ProductDetails {
    private final String productId;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        this.productId = productId;
        this.subscriptionOfferDetails = subscriptionOfferDetails;
    }

    /** The product id. */
    public String c() {
        return productId;
    }

    /** The offers of a subscription; null for an in-app product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static class SubscriptionOfferDetails {
        private final String offerId;
        private final String offerToken;

        public SubscriptionOfferDetails(String offerId, String offerToken) {
            this.offerId = offerId;
            this.offerToken = offerToken;
        }

        /** The offer id; null for a base plan. */
        public String a() {
            return offerId;
        }

        /** The offer token. */
        public String b() {
            return offerToken;
        }
    }
}
