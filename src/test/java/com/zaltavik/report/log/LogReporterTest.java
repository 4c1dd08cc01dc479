/*
 * Runs Robolectric tests of LogReporter end to end. Each test starts the game through GameHarness
 * with a test ReportServer and records every listener call as "state: msg". It then checks both
 * what reached the server and the order of the states. The cases are a normal purchase report, a
 * report held while offline until the network returns, giving up after four failed sends to a
 * closed port, and the two report variants that carry a va id and extras. Most cases end by
 * checking that the finished report has left the queue.
 */
package com.zaltavik.report.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.billingclient.api.Purchase;
import com.zaltavik.analysis.core.AnalysisCore;
import com.zaltavik.analysis.strings.ServiceKeys;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.GameHarness;
import org.cocos2dx.help.plugin.AvidlyInterface;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import server.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class LogReporterTest {

    /**
     * The listener writes this list and the waits in the test read it, possibly from different
     * threads, so it is a copy-on-write list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private ReportServer server;
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        server = GameHarness.reportServer();
        // The listener is set before the game starts, so no message from this test's reports is
        // missed.
        LogReporter.getInstance().setListener((state, msg) -> heard.add(state + ": " + msg));
        activity = GameHarness.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void purchaseReportReachesTheServer() throws Exception {
        AvidlyInterface.ls_guid_current = "player-7";
        GameHarness.buy(activity, GameHarness.BUY0499, Purchase.PurchaseState.PURCHASED);
        awaitResult();

        Map<String, String> report = server.reports.get(0);
        assertEquals("player-7", report.get("event_data"));
        assertTrue(report.get("original").contains("\"productId\":\"" + GameHarness.BUY0499 + "\""));
        assertFalse(report.get("signature").isEmpty());
        JSONObject deviceInfo = new JSONObject(report.get("device_info"));
        assertEquals(report.get("device_id"), deviceInfo.getString("device_id"));
        assertEquals(Locale.getDefault().getLanguage(), deviceInfo.getString("language"));
        assertTrue(deviceInfo.has("resolution"));
        assertEquals(AnalysisCore.getInstance().getConfig().deviceId, report.get("device_id"));
        assertFalse(report.get("device_id").isEmpty());
        assertEquals("600195", report.get("product_id"));
        assertEquals(activity.getPackageName(), report.get("package_name"));
        // The version code is whatever the test environment's package info gives, here 0.
        assertEquals("0", report.get("version_code"));
        // Fields this test never sets are still sent, as empty strings rather than being left out.
        for (String empty : new String[] {"channel_id", "user_id", "game_player_id", "server_id", "subc_id", "promotion_id"}) {
            assertEquals(empty, "", report.get(empty));
        }
        // Three messages mean a single attempt: params, one start, then the result.
        assertEquals(3, heard.size());
        assertTrue(heard.get(0), heard.get(0).startsWith("params: queue size: 1;"));
        assertTrue(heard.get(1).startsWith("start: "));
        // The result message wraps the server's JSON answer, here code 0 for one report.
        assertEquals("result: result: {\"code\":0,\"reports\":1}", heard.get(2));
        assertLeftTheQueue();
    }

    @Test
    public void reportWithoutNetworkIsSentWhenTheNetworkComesBack() throws Exception {
        // With no active network, NetworkMonitor sees netIsOk false on the next broadcast.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        LogReporter.getInstance().reportBasic(activity, "player-8", "{}", "signature");
        changeNetwork();
        // Offline, only the params message has come and nothing has been sent.
        assertEquals(1, heard.size());
        assertTrue(server.reports.isEmpty());

        // A connected Wi-Fi network is installed before the next broadcast, and that broadcast
        // lets the held report go out.
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        changeNetwork();
        awaitResult();
        assertEquals("player-8", server.reports.get(0).get("event_data"));
        assertEquals("signature", server.reports.get(0).get("signature"));
        assertEquals("{}", server.reports.get(0).get("original"));
        assertLeftTheQueue();
    }

    @Test
    public void withTheServerDownEachNetworkChangeSendsAgainUntilTheFourthAttemptFails() throws Exception {
        // Binding port 0 and closing the socket right away yields a port nothing listens on, so
        // every send fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            ServiceKeys.URL_LOG_REPORT = "http://127.0.0.1:" + closed.getLocalPort() + "/report";
        }
        LogReporter.getInstance().reportBasic(activity, "player-9", "{}", "signature");
        // Each poll sends one connectivity broadcast, which triggers the next attempt, until the
        // final result arrives.
        GameHarness.waitFor(() -> {
            changeNetwork();
            return heard.get(heard.size() - 1).startsWith("result: ");
        });

        // Four starts mean the first send plus three more, one for each network change, before the
        // reporter gives up.
        assertEquals(4, heard.stream().filter(line -> line.startsWith("start: ")).count());
        assertEquals("result: result: " + ServiceKeys.RESULT_GIVE_UP, heard.get(heard.size() - 1));
        // The URL is static and shared, so it is restored here to keep assertLeftTheQueue and
        // later tests reaching the server.
        ServiceKeys.URL_LOG_REPORT = "http://127.0.0.1:" + server.getPort() + "/report";
        assertLeftTheQueue();
    }

    @Test
    public void reportWithIdsAndReportFullCarryTheVaId() throws Exception {
        LogReporter.getInstance().reportWithIds(activity, "data-1", "va-1", "{}", "signature");
        awaitResult();
        HashMap<String, String> extras = new HashMap<>();
        extras.put("level", "12");
        LogReporter.getInstance().reportFull(activity, "data-2", "va-2", "{}", "signature", extras);
        // awaitResult would return at once here, because the newest line is still the first
        // report's result, so the test waits for two received reports instead.
        GameHarness.waitFor(() -> server.reports.size() == 2);

        assertEquals("data-1", server.reports.get(0).get("event_data"));
        assertEquals("va-1", server.reports.get(0).get("va_id"));
        // reportWithIds sends no extras key at all, while reportFull sends extras as JSON.
        assertFalse(server.reports.get(0).containsKey("extras"));
        assertEquals("va-2", server.reports.get(1).get("va_id"));
        assertEquals("{\"level\":\"12\"}", server.reports.get(1).get("extras"));
    }

    private void awaitResult() throws InterruptedException {
        GameHarness.waitFor(() -> heard.get(heard.size() - 1).startsWith("result: "));
    }

    /** A new report finds the queue holding only itself. */
    private void assertLeftTheQueue() throws InterruptedException {
        // Clearing first makes index 0 the new report's params message.
        heard.clear();
        LogReporter.getInstance().reportBasic(activity, "player-next", "{}", "signature");
        // A queue size of 1 shows that every earlier report was removed from the queue.
        assertTrue(heard.get(0), heard.get(0).startsWith("params: queue size: 1;"));
        awaitResult();
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void changeNetwork() {
        // The hand-made connectivity broadcast reaches NetworkMonitor's receiver, which reads
        // whatever active network the shadow holds.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        GameHarness.idle();
    }
}
