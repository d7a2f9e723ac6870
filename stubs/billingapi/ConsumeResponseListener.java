package billingapi;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;

/**
 * Stand-in for the Google Play Billing client, which no registry here serves and whose store
 * cannot be had: a listener that BillingManager implements.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(@NonNull BillingResult result, @NonNull String purchaseToken);
}
