package billingapi;

/**
 * Stand-in for the Google Play Billing client, which no registry here serves and whose store
 * cannot be had: names the product type ("inapp" or "subs") whose purchases are asked for.
 */
public class QueryPurchasesParams {
    private final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getProductType() {
        return productType;
    }

    public static class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        /**
         * A null product type is kept here; the real builder throws IllegalArgumentException when
         * none is set.
         */
        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(productType);
        }
    }
}
