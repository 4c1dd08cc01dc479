/*
 * Runs Robolectric tests of the game's Google Play purchase flow through GameHarness and a test
 * ReportServer. Before each test the BillingClient's owned purchases are cleared and a player id
 * is set. The tests check the billing start-up log, that completed buys call buyItemOk and are
 * consumed, reported and verified, and that failed or pending buys call buyItemFail and report
 * nothing. They also check that purchases already owned at start are restored.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.cocos2dx.cpp.GameHarness.BUY0499;
import static org.cocos2dx.cpp.GameHarness.COINPACK1;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.cocos2dx.help.plugin.AvidlyInterface;
import org.cocos2dx.help.plugin.PubPayGooglePlay;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import server.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    private ReportServer server;

    @Before
    public void setUp() throws Exception {
        server = GameHarness.reportServer();
        // Owned purchases are kept in static state that outlives one test, so they are emptied
        // before each test.
        BillingClient.ownedPurchases().clear();
        // This player id becomes the event_data of every report, and assertTracked checks it.
        AvidlyInterface.ls_guid_current = "player-7";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startConnectsBillingLoadsTheCatalogueAndQueriesOwnedPurchases() {
        GameHarness.start();

        String log = GameHarness.log("google_iap");
        // The google_iap log must contain the connection-success line, a catalogue count of 29 and
        // the inventory callback with status 0 and length 0.
        assertTrue(log, log.contains("2 启动连接 成功"));
        assertTrue(log, log.contains("商品数量=29"));
        assertTrue(log, log.contains("6 查询库存 函数 回调 状态码 = 0 长度 = 0"));
    }

    @Test
    public void buyingEndsOkConsumedAndTracked() throws Exception {
        AppActivity activity = GameHarness.start();
        String[] storeIds = {BUY0499, COINPACK1};
        for (int i = 0; i < storeIds.length; i++) {
            // Clearing the log makes the AppActivity log hold only this buy's line.
            ShadowLog.clear();
            GameHarness.buy(activity, storeIds[i], Purchase.PurchaseState.PURCHASED);

            assertEquals("buyItemOk " + storeIds[i], GameHarness.log("AppActivity"));
            // A consumed purchase no longer appears among the owned purchases.
            assertTrue(BillingClient.ownedPurchases().isEmpty());
            // This effectively final copy is needed by the lambda; each completed buy adds exactly
            // one report.
            int reports = i + 1;
            GameHarness.waitFor(() -> server.reports.size() == reports);
            assertTracked(server.reports.get(i), storeIds[i]);
        }
    }

    @Test
    public void failedBuysTrackAndConsumeNothing() {
        AppActivity activity = GameHarness.start();
        // The three cases are a flow the player leaves, a store id missing from the catalogue, and
        // a new instance whose catalogue has not loaded.
        activity.payGooglePlay.of_buy(BUY0499); // the player leaves the flow
        activity.payGooglePlay.of_buy("600195.com.cakejamdrop.casual.puzzle.notinthecatalogue.99");
        new PubPayGooglePlay(activity).of_buy(BUY0499); // its catalogue has not loaded yet
        GameHarness.idle();

        // One buyItemFail per failed buy, in the order the buys were made.
        assertEquals("buyItemFail\nbuyItemFail\nbuyItemFail", GameHarness.log("AppActivity"));
        assertTrue(BillingClient.ownedPurchases().isEmpty());
        assertNotVerified();
    }

    @Test
    public void pendingBuyFailsAndIsTrackedAsPendingOnly() {
        AppActivity activity = GameHarness.start();
        GameHarness.buy(activity, BUY0499, Purchase.PurchaseState.PENDING);

        assertEquals("buyItemFail", GameHarness.log("AppActivity"));
        // A pending purchase is neither consumed nor reported, so it stays owned.
        assertEquals(1, BillingClient.ownedPurchases().size());
        assertTrue(GameHarness.log("google_iap").contains("7 事件记录 状态：PENDING"));
        assertNotVerified();
    }

    @Test
    public void startRestoresOwnedPurchases() throws Exception {
        BillingClient.own(BUY0499, Purchase.PurchaseState.PURCHASED);
        Purchase pending = BillingClient.own(COINPACK1, Purchase.PurchaseState.PENDING);
        GameHarness.start();

        // At start the purchased item is consumed and reported, and only the pending one is left
        // owned.
        assertEquals(1, BillingClient.ownedPurchases().size());
        assertEquals(pending, BillingClient.ownedPurchases().get(0));
        assertTrue(GameHarness.log("google_iap").contains("7 事件记录 状态：PENDING  订单：" + pending.getOrderId()));
        GameHarness.waitFor(() -> server.reports.size() == 1);
        assertTracked(server.reports.get(0), BUY0499);
        // The pending purchase's store id must not appear in the verification log.
        assertFalse(GameHarness.log("ori_ad_facebook").contains(COINPACK1));
    }

    /** The report and the verification both carry the purchase of that store id. */
    private static void assertTracked(Map<String, String> report, String storeId) throws Exception {
        // original is the purchase JSON; its productId must match the store id, and its orderId
        // must appear in the verification line.
        String original = report.get("original");
        JSONObject purchase = new JSONObject(original);
        assertEquals(storeId, purchase.getString("productId"));
        assertEquals("player-7", report.get("event_data"));
        String verify = GameHarness.log("ori_ad_facebook");
        // The verification line carries the order id, the store id, the report's signature as the
        // token and the original JSON as the payload.
        assertTrue(verify, verify.contains("as_orderid = " + purchase.getString("orderId") + ", final String as_goodid ="
                + storeId + "  String as_token =" + report.get("signature") + " String as_preload =" + original));
    }

    private void assertNotVerified() {
        // The test requires both that no verification was logged and that no report reached the
        // server.
        assertFalse(GameHarness.log("ori_ad_facebook").contains("of_verify"));
        assertTrue(server.reports.isEmpty());
    }
}
