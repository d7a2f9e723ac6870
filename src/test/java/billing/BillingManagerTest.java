/*
 * Robolectric tests for BillingManager that use the test class itself as the listener. Each
 * callback appends a marker string to ev, so every test asserts the exact sequence of events,
 * starting with "setup" from construction. Purchases are seeded through BillingClient.addPurchase,
 * and the tests cover product queries, purchase launches, trial-price selection, purchase queries,
 * consume and acknowledge, and use after destroy.
 */
package billing;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Activity;

import billingapi.AcknowledgePurchaseParams;
import billingapi.ConsumeParams;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest implements BillingManager.BillingListener {
    private final List<String> ev = new ArrayList<>();
    private BillingManager m;

    /**
     * Markers: "setup"; p.a() for each purchase; the token followed by the response code for a
     * consume; "e" plus the code for an error; "a" plus the code for an acknowledge.
     */
    public void onSetupComplete() { ev.add("setup"); }
    public void onPurchases(List<Purchase> list) { for (Purchase p : list) ev.add(p.a()); }
    public void onConsumed(String token, BillingResult r) { ev.add(token + r.getResponseCode()); }
    public void onError(int code) { ev.add("e" + code); }
    public void onAcknowledged(BillingResult r) { ev.add("a" + r.getResponseCode()); }

    @Before
    public void setUp() {
        m = new BillingManager(Robolectric.buildActivity(Activity.class).setup().get(), this);
    }

    @Test
    public void setup() {
        // Setup finishes during construction, before any test code runs.
        assertEquals(asList("setup"), ev);
        assertTrue(m.isConnected());
    }

    @Test
    public void querySkuDetails() {
        m.querySkuDetails("inapp", asList("a", "b"), (r, list) -> {
            ev.add("r" + r.getResponseCode());
            for (ProductDetails d : list) ev.add(d.c());
        });
        // One response with code 0, then one entry per requested product in request order.
        assertEquals(asList("setup", "r0", "a", "b"), ev);
    }

    @Test
    public void launchPurchaseFlow() {
        // Querying "vip" beforehand still leaves both launches reporting onError with code 1.
        m.querySkuDetails("subs", asList("vip"), (r, list) -> {});
        m.launchPurchaseFlow("gem", null, "inapp", "id");
        m.launchPurchaseFlow("vip", null, "subs", "id");
        assertEquals(asList("setup", "e1", "e1"), ev);
    }

    @Test
    public void getTrialPrice() {
        SubscriptionOfferDetails base = new SubscriptionOfferDetails(null, "base");
        // null and an empty list both give "". Without a "freetrial" offer the first offer's
        // second constructor argument is returned, and otherwise the "freetrial" offer's is.
        assertEquals("", m.getTrialPrice(null));
        assertEquals("", m.getTrialPrice(new ArrayList<>()));
        assertEquals("base", m.getTrialPrice(asList(base, new SubscriptionOfferDetails("x", "x"))));
        assertEquals("ft", m.getTrialPrice(asList(base, new SubscriptionOfferDetails("freetrial", "ft"))));
    }

    @Test
    public void queryPurchases() {
        String in = "{\"purchaseToken\":\"q1\"}", sub = "{\"purchaseToken\":\"q2\"}";
        BillingClient.addPurchase("inapp", new Purchase(in, "s"));
        BillingClient.addPurchase("subs", new Purchase(sub, "s"));
        // false queries the "inapp" purchases and true the "subs" ones; each recorded value equals
        // the JSON string given to its Purchase.
        m.queryPurchases(false);
        m.queryPurchases(true);
        assertEquals(asList("setup", in, sub), ev);
    }

    @Test
    public void consumeAndAcknowledge() {
        BillingClient.addPurchase("inapp", new Purchase("{\"purchaseToken\":\"c1\"}", "s"));
        ConsumeParams c = ConsumeParams.newBuilder().setPurchaseToken("c1").build();
        // Only the first consume of c1 reports (code 0), and the second adds no event.
        // Acknowledging c1 reports code 8, while the unknown token c2 adds nothing.
        m.consumePurchase(c);
        m.consumePurchase(c);
        m.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken("c1").build());
        m.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken("c2").build());
        assertEquals(asList("setup", "c10", "a8"), ev);
    }

    @Test
    public void destroy() {
        m.destroy();
        // After destroy, later calls throw NullPointerException.
        assertThrows(NullPointerException.class, () -> m.queryPurchases(false));
    }
}
