/*
 * Wraps a Play Billing client for one Activity and reports every outcome through a
 * BillingListener. Each public operation goes through runWhenConnected, which runs it at once when
 * connected and otherwise reconnects first. querySkuDetails fills the skuDetails cache, and
 * launchPurchaseFlow reads that cache, so details must be queried before a flow starts. Purchases
 * pushed by the client and purchases fetched by queryPurchases both end in onPurchasesUpdated,
 * which rebuilds the purchases list and hands it to the listener. Acknowledge and consume share
 * one token set, so each token is sent at most once.
 */
package billing;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import app.ads.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import billingapi.AcknowledgePurchaseParams;
import billingapi.AcknowledgePurchaseResponseListener;
import billingapi.BillingClientStateListener;
import billingapi.ConsumeParams;
import billingapi.ConsumeResponseListener;
import billingapi.ProductDetailsResponseListener;
import billingapi.PurchasesResponseListener;
import billingapi.PurchasesUpdatedListener;
import billingapi.QueryPurchasesParams;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Callbacks for the host. onError receives the raw response code, while onConsumed and
     * onAcknowledged get one call for each request that reached the client.
     */
    public interface BillingListener {
        void onSetupComplete();
        void onPurchases(List<Purchase>  purchaseList);
        void onConsumed(String purchaseToken, BillingResult responseCode);
        void onError(int responseCode);
        void onAcknowledged(BillingResult responseCode);
    }

    private BillingClient billingClient;
    /**
     * Set to true only by a setup that returned code 0, and cleared when the service disconnects.
     * runWhenConnected reads it to decide whether to reconnect first.
     */
    private boolean connected;
    private final BillingListener listener;
    /**
     * Holds the tokens already passed to acknowledgePurchase or consumePurchase. It is created on
     * first use and never emptied, so a token used by either method is skipped by both afterwards.
     */
    private Set<String> scheduledTokens;
    public final String freeTrialSku = "freetrial";
    /**
     * Filled by querySkuDetails and keyed by each entry's c(). A later query overwrites entries
     * that have the same key.
     */
    private Map<String, ProductDetails> skuDetails = new HashMap<>();
    /**
     * Rebuilt on each successful update and passed to listener.onPurchases by reference, so a
     * listener that keeps it sees later rebuilds.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    private int lastResponseCode = -1;
    private final Activity activity;


    public BillingManager(Activity activity, BillingListener listener) {
        Logger.debug("BillingManager", "Creating Billing client.");
        this.activity = activity;
        this.listener = listener;
        // Registering this object as the listener makes purchase-flow results arrive in
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).b().build();
        Logger.debug("BillingManager", "Starting setup.");
        // onSetupComplete fires only if this first connection returns code 0. On any other code
        // the listener hears nothing.
        startSetup(new Runnable() {
            @Override
            public void run() {
                listener.onSetupComplete();
                Logger.debug("BillingManager", "Setup successful.");
            }
        });
    }

    public void destroy() {
        Logger.debug("BillingManager", "Destroying the manager.");
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * When not connected, the runnable runs only after a successful setup. A failed setup drops it
     * without any callback.
     */
    private void runWhenConnected(Runnable runnable) {
        if (connected) {
            runnable.run();
        } else {
            startSetup(runnable);
        }
    }

    /**
     * Appends the purchase only when isSignatureValid accepts a() and d(); otherwise it logs the
     * purchase and leaves it out.
     */
    private void handlePurchase(Purchase purchase) {
        if (!isSignatureValid(purchase.a(), purchase.d())) {
            Logger.warn("BillingManager","Got a purchase: " + purchase + "; but signature is bad. Skipping...");
            return;
        }

        Logger.debug("BillingManager","Got a verified purchase: " + purchase);
        purchases.add(purchase);
    }

    /**
     * A null client or a non-zero code stops here with a log and no listener call. Any other
     * result takes the same path as a pushed update.
     */
    private void onQueryPurchases(BillingResult result, List<Purchase> purchases) {
        if (billingClient == null || result.getResponseCode() != 0) {
            Logger.error("BillingManager","Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
            return;
        }

        Logger.debug("BillingManager","Query inventory was successful.");
        onPurchasesUpdated(result, purchases);
    }

    private boolean isSignatureValid(String s, String t2) {
        return true;
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchaseList) {
        switch (result.getResponseCode()) {
            case 0:
                if (purchaseList == null) {
                    break;
                }
                purchases.clear();
                for (Purchase purchase : purchaseList) {
                    handlePurchase(purchase);
                }
                listener.onPurchases(purchases);
                break;

            case 1:
                Logger.warn("BillingManager","onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                listener.onError(result.getResponseCode());
                break;
            default:
                Logger.error("BillingManager","onPurchasesUpdated() got unknown resultCode: " + result.getResponseCode());
                listener.onError(result.getResponseCode());
        }
    }

    /**
     * The token is recorded before the call is made. A repeat call is therefore ignored even when
     * the first acknowledgement has not answered yet or has failed.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params) {
        if (scheduledTokens == null) {
            scheduledTokens = new HashSet<>();
        }
        else {
            if (scheduledTokens.contains(params.getPurchaseToken())) {
                Logger.warn("BillingManager", "Token was already scheduled to be consumed - skipping...");
                return;
            }
        }
        scheduledTokens.add(params.getPurchaseToken());

        final AcknowledgePurchaseResponseListener ackListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult res) {
                Logger.warn("BillingManager", "----- AcknowledgePurchaseResponseListener: Res:" + res.getResponseCode());
                listener.onAcknowledged(res);
            }
        };

        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                billingClient.acknowledgePurchase(params, ackListener);
            }
        });
    }

    /**
     * Needs a non-null billingClient. Returns true only for code 0 and logs any other code.
     */
    public boolean areSubscriptionsSupported2() {
        final int res = billingClient.isFeatureSupported("subscriptions").getResponseCode();
        if (res != 0) {
            Logger.error("BillingManager", "areSubscriptionsSupported() got an error response: " + res);
        }
        return res == 0;
    }

    /**
     * Uses the same guard over the same set as acknowledgePurchase, so a token acknowledged here
     * is never consumed here.
     */
    public void consumePurchase(ConsumeParams params) {
        if (scheduledTokens == null) {
            scheduledTokens = new HashSet<>();
        }
        else {
            if (scheduledTokens.contains(params.getPurchaseToken())) {
                Logger.warn("BillingManager","Token was already scheduled to be consumed - skipping...");
                return;
            }
        }

        scheduledTokens.add(params.getPurchaseToken());

        final ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult result, @NonNull String purchaseToken) {
                listener.onConsumed(purchaseToken, result);
            }
        };

        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(params, consumeListener);
            }
        });
    }

    /**
     * Returns b() of the first offer whose a() equals freeTrialSku. If no offer matches, it
     * returns b() of the first offer, and an empty string for a null or empty list. Example:
     * offers with a() "base" then "freetrial" yield the second offer's b().
     */
    String getTrialPrice(List<ProductDetails.SubscriptionOfferDetails> pricingPhases) {
        if (pricingPhases == null) {
            return "";
        }

        ProductDetails.SubscriptionOfferDetails firstItem = null;
        for (ProductDetails.SubscriptionOfferDetails pricingPhase : pricingPhases) {

            if (firstItem == null) {
                firstItem = pricingPhase;
            }

            if (pricingPhase.a() != null && pricingPhase.a().equals(freeTrialSku)) {
                return pricingPhase.b();
            }
        }

        if (firstItem == null) {
            return "";
        }
        else {
            return firstItem.b();
        }
    }

    /**
     * Expects sku to be cached already. "inapp" sends only the product details; any other
     * billingType is treated as a subscription and also sets the offer token chosen by
     * getTrialPrice.
     */
    public void launchPurchaseFlow(final String sku, final String oldSku, final String billingType, final String obfuscatedProfileId) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {

                Logger.debug("BillingManager","Launching in-app purchase flow. Replace old SKU? " + (oldSku != null));
                List<BillingFlowParams.ProductDetailsParams> skuItemList = new ArrayList<>();
                ProductDetails skuDetails1  = skuDetails.get(sku);

                if (billingType.equals("inapp")) {
                    skuItemList.add(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetails.get(sku)).build());
                }
                else {
                    // subscriptions
                    String tpStr = getTrialPrice(skuDetails1.getSubscriptionOfferDetails());

                    skuItemList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(skuDetails.get(sku))
                            .setOfferToken(tpStr)
                            .build());
                }

                BillingFlowParams params = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(skuItemList)
                        .b(obfuscatedProfileId)
                        .build();


                // The flow's outcome arrives later in onPurchasesUpdated, not here.
                billingClient.launchBillingFlow(activity, params);
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Queries one type only: "inapp", or "subs" when includeSubscriptions is true and
     * subscriptions are supported.
     */
    public void queryPurchases(final boolean includeSubscriptions) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {

                System.currentTimeMillis();
                PurchasesResponseListener listener1 = new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> purchases) {
                        onQueryPurchases(result, purchases);
                    }
                };

                QueryPurchasesParams params1    = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
                QueryPurchasesParams params = params1;

                if (includeSubscriptions && areSubscriptionsSupported2()) {
                  params = QueryPurchasesParams.newBuilder().setProductType("subs").build();
                }

                billingClient.queryPurchasesAsync(params, listener1);
            }
        });
    }

    /**
     * Every returned ProductDetails is cached before skuDetailsListener is called, so the cache is
     * already filled when the caller hears back.
     */
    public void querySkuDetails(final String skuType, final List<String> skus, final ProductDetailsResponseListener skuDetailsListener) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                List<QueryProductDetailsParams.Product> items = new ArrayList<QueryProductDetailsParams.Product>();

                for (String sku : skus) {
                    items.add(QueryProductDetailsParams.Product.newBuilder()
                            .b(sku)
                            .c(skuType)
                            .build());
                }

                final QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
                params.setProductList(items);

                billingClient.queryProductDetailsAsync(params.build(), new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(@NonNull BillingResult result,  List<ProductDetails> skuDetailsList) {
                        for (ProductDetails skuDetails1 : skuDetailsList) {
                            skuDetails.put(skuDetails1.c(), skuDetails1);
                        }
                        skuDetailsListener.onProductDetailsResponse(result, skuDetailsList);
                    }
                });
            }
        });
    }

    /**
     * Code 0 sets connected and runs onReady, and any other code leaves connected as it was. A
     * disconnect clears connected, which makes the next runWhenConnected call reconnect.
     */
    public void startSetup(final Runnable onReady) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                Logger.debug("BillingManager","Setup finished. Response code: " + result.getResponseCode());

                if (result.getResponseCode() == 0) {
                    connected = true;
                    if (onReady != null) {
                        onReady.run();
                    }
                }
                lastResponseCode = result.getResponseCode();
            }
            @Override
            public void onBillingServiceDisconnected() {
                connected = false;
            }
        });
    }
}
