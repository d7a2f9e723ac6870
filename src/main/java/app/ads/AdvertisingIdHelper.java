/*
 * Looks up the advertising ID and limit-ad-tracking setting from Google Play services on an
 * AsyncTask and caches them in static volatile fields that any thread can read. Callers start the
 * lookup with fetchAdvertisingId and then check isFetched. Until a lookup succeeds, the getters
 * return an empty ID and a tracking flag of 1, and a failed lookup leaves those defaults in place.
 */
package app.ads;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdHelper {

    private static volatile String advertisingId = "";
    /**
     * 1 when limit ad tracking is on and 0 when it is off, so the default reports tracking as
     * limited.
     */
    private static volatile int trackingFlag = 1;
    private static volatile boolean fetched = false;

    public static String getAdvertisingId() {
        return advertisingId;
    }

    public static void fetchAdvertisingId(Context context) {
        new AdvertisingIdTask(context).execute();
    }

    public static int getTrackingFlag() {
        return trackingFlag;
    }

    public static boolean isFetched() {
        return fetched;
    }

    private static class AdvertisingIdTask extends AsyncTask<Void, Void, Void> {

        private Context context;

        AdvertisingIdTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            AdvertisingIdClient.Info info;
            try {
                info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                advertisingId = info.getId();
                trackingFlag = info.isLimitAdTrackingEnabled() ? 1 : 0;
                // Written last, so a thread that reads fetched as true also sees the ID and flag
                // stored just before it.
                fetched = true;
            } catch (GooglePlayServicesNotAvailableException
                    | GooglePlayServicesRepairableException
                    | IOException e) {
                // On failure the default values are kept
            }
            return null;
        }
    }
}
