package billingapi;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * Stand-in for the Google Play Billing client, which no registry here serves and whose store
 * cannot be had: a listener that BillingManager implements.
 */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(@NonNull BillingResult result, List<ProductDetails> productDetailsList);
}
