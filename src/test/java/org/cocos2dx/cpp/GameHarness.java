package org.cocos2dx.cpp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.zaltavik.analysis.strings.ServiceKeys;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import server.ReportServer;

/** What the tests share: the started game, the main looper, the log and a report server of their own. */
public final class GameHarness {

    // the store ids that of_get_buy_name_by_purchaseid maps to buy0499 and buycoinpack1
    public static final String BUY0499 = "600195.com.cakejamdrop.casual.puzzle.5500coins.499";
    public static final String COINPACK1 = "600195.com.cakejamdrop.casual.puzzle.cakebundle.799";

    /**
     * Robolectric's setup runs the activity up to resumed. Idling then runs what that posted, so
     * the start's queued work is done before a test goes on.
     */
    public static AppActivity start() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs what the billing stand-in and the plug-ins have posted to the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void buy(AppActivity activity, String storeId, int purchaseState) {
        BillingClient.approveNextFlow(purchaseState);
        activity.payGooglePlay.of_buy(storeId);
        idle();
    }

    /** The messages logged under a tag, one a line. */
    public static String log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining("\n"));
    }

    /** Starts a report server on a free loopback port and points the purchase-log reports at it. */
    public static ReportServer reportServer() throws IOException {
        // Port 0 lets the system choose a free port. The URL is a static field, so it has to be
        // set before anything reports.
        ReportServer server = new ReportServer(0);
        ServiceKeys.URL_LOG_REPORT = "http://127.0.0.1:" + server.getPort() + "/report";
        return server;
    }

    /**
     * Polls every 20 ms and fails after 10 s, since reports arrive on the server's own thread.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }
}
