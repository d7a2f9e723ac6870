package billingapi;

/**
 * Stand-in for the Google Play Billing client, which no registry here serves and whose store
 * cannot be had: names the purchase by its token.
 */
public class AcknowledgePurchaseParams {
    private final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            // A null token is kept here; the real builder throws IllegalArgumentException when no
            // token is set.
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
