/*
 * Checks AdvertisingIdHelper's defaults before any fetch, and that fetching twice each time yields
 * the platform advertising ID with tracking flag 0.
 */
package app.ads;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdHelperTest {
    @Test
    public void fetchAdvertisingId() throws Exception {
        // Before any fetch, the helper reports an empty ID, tracking flag 1 and not fetched.
        assertEquals("", AdvertisingIdHelper.getAdvertisingId());
        assertEquals(1, AdvertisingIdHelper.getTrackingFlag());
        assertFalse(AdvertisingIdHelper.isFetched());
        Context c = RuntimeEnvironment.getApplication();
        String id = AdvertisingIdClient.getAdvertisingIdInfo(c).getId();
        // Runs twice to show that a repeated fetch leaves the same results.
        for (int i = 0; i < 2; i++) {
            AdvertisingIdHelper.fetchAdvertisingId(c);
            FutureTask<Void> done = new FutureTask<>(() -> null);
            // SERIAL_EXECUTOR runs tasks one at a time in order, so waiting on this empty task
            // only waits for the fetch if the fetch was queued on that executor first.
            AsyncTask.SERIAL_EXECUTOR.execute(done);
            done.get(10, TimeUnit.SECONDS);
            assertTrue(AdvertisingIdHelper.isFetched());
            assertEquals(id, AdvertisingIdHelper.getAdvertisingId());
            assertEquals(0, AdvertisingIdHelper.getTrackingFlag());
        }
    }
}
