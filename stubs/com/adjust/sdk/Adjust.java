/* Stand-in for the Adjust SDK (not served by Maven Central): writes each event to the log. */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {

    public static void trackEvent(AdjustEvent event) {
        Log.d("Adjust", "trackEvent token=[" + event.eventToken + "] revenue=" + event.revenue
                + " currency=" + event.currency + " orderId=" + event.orderId);
    }
}
