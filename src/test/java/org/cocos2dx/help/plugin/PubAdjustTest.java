package org.cocos2dx.help.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.cocos2dx.cpp.GameHarness.BUY0499;
import static org.cocos2dx.cpp.GameHarness.COINPACK1;

import android.app.Activity;
import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.GameHarness;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import server.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class PubAdjustTest {

    private static final String UNMAPPED = "600195.com.cakejamdrop.casual.puzzle.2x1000coins.99";

    private ReportServer server;
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        // Started first so the report URL points at this test's free loopback port before the game
        // starts.
        server = GameHarness.reportServer();
        activity = GameHarness.start();
    }

    @After
    public void tearDown() {
        // Frees the port, since every test starts a server of its own.
        server.stop();
    }

    @Test
    public void purchasesAreAttributedToAppsFlyerUmengAndAdjust() throws Exception {
        // Static fields, so they are set before buying; 12 and 300 reappear as level and left_coin
        // in the 405 event.
        PubAdjustNew.pub_level = 12;
        PubAdjustNew.pub_left_coin = 300;
        // Each buy approves one flow and idles the main looper, so its callbacks finish before the
        // next buy starts.
        GameHarness.buy(activity, BUY0499, Purchase.PurchaseState.PURCHASED);
        GameHarness.buy(activity, COINPACK1, Purchase.PurchaseState.PURCHASED);
        GameHarness.waitFor(() -> server.reports.size() == 2);
        Map<String, String> orders = new HashMap<>();
        for (Map<String, String> report : server.reports) {
            JSONObject purchase = new JSONObject(report.get("original"));
            orders.put(purchase.getString("productId"), purchase.getString("orderId"));
        }

        assertEquals("trackEvent af_purchase {af_content_id=buy0499, af_content_type=category_a, af_currency=USD, af_revenue=4.99}\n"
                + "trackEvent af_purchase {af_content_id=buycoinpack1, af_content_type=category_a, af_currency=USD, af_revenue=7.99}",
                GameHarness.log("AppsFlyer"));
        String umeng = GameHarness.log("Umeng");
        assertTrue(umeng, umeng.contains("onEvent pay {orderId=" + orders.get(BUY0499) + ", price=4.99, product=buy0499}"));
        assertTrue(umeng, umeng.contains("onEvent pay {orderId=" + orders.get(COINPACK1) + ", price=7.99, product=buycoinpack1}"));
        // (?s) lets .* cross the newlines the log is joined with.
        assertTrue(umeng, umeng.matches("(?s).*onEvent 405 \\{.*left_coin=300, .*level=12, .*name=buy0499, .*"));
        assertTrue(umeng, umeng.matches("(?s).*onEvent 405 \\{.*name=buycoinpack1, .*"));
        // Each purchase logs a revenue event carrying its order id, then two plain events; the
        // second purchase's first plain token is empty, "\t\t".
        assertEquals(revenue("lng5x3", 4.99, orders.get(BUY0499)) + "\n" + event("\t2bix1k\t") + "\n" + event("\tyvm6fb\t") + "\n"
                + revenue("lng5x3", 7.99, orders.get(COINPACK1)) + "\n" + event("\t\t") + "\n" + event("\t5lmztv\t"),
                GameHarness.log("Adjust"));
        assertEquals(2, purchaseCount().getLong("paymoney_count", 0));
    }

    @Test
    public void fromTheFifteenthPurchaseOnTheCountEventIsMoneyPay15more() {
        // commit writes at once; 14 earlier purchases make this the fifteenth, so the last token
        // changes and the count reaches 15.
        purchaseCount().edit().putLong("paymoney_count", 14).commit();
        // Skips billing and the server; the data names the sku and a signature is given, so
        // verification passes.
        DreamPub._adjust.of_verify("GPA.1", BUY0499, "signature", purchaseData(BUY0499));

        assertTrue(GameHarness.log("Adjust").endsWith(event("\t532bp9\t")));
        assertEquals(15, purchaseCount().getLong("paymoney_count", 0));
    }

    @Test
    public void theSuperDiscountIsReportedAtItsPrice() {
        String superDiscount = "600195.com.cakejamdrop.casual.puzzle.superdiscount.1999";
        // Shows this id maps to buydiscount2 at 19.99.
        DreamPub._adjust.of_verify("GPA.5", superDiscount, "signature", purchaseData(superDiscount));

        assertTrue(GameHarness.log("AppsFlyer").endsWith("af_revenue=19.99}"));
        assertTrue(GameHarness.log("Umeng").contains("price=19.99, product=buydiscount2}"));
        assertTrue(GameHarness.log("Adjust").startsWith(revenue("lng5x3", 19.99, "GPA.5")));
    }

    @Test
    public void failedOrUnknownVerificationSendsNothingToAdjust() {
        // GPA.2's data names another sku, so Failed; GPA.3 has an empty signature, so Unknown.
        DreamPub._adjust.of_verify("GPA.2", BUY0499, "signature", purchaseData(COINPACK1));
        DreamPub._adjust.of_verify("GPA.3", BUY0499, "", purchaseData(BUY0499));

        String verification = GameHarness.log("ori_ad_facebook");
        assertTrue(verification.contains("ADJPVerificationStateFailed  as_orderid = GPA.2"));
        assertTrue(verification.contains("ADJPVerificationStateUnknown  as_orderid = GPA.3"));
        // AppsFlyer and Umeng log one line per call whatever the outcome; only Adjust and the
        // count wait for Passed.
        assertEquals(2, GameHarness.log("AppsFlyer").split("\n").length);
        assertEquals(2, GameHarness.log("Umeng").split("\n").length);
        assertEquals("", GameHarness.log("Adjust"));
        assertEquals(0, purchaseCount().getLong("paymoney_count", 0));
    }

    @Test
    public void unmappedStoreIdIsNotAttributed() {
        // Verification passes here, yet the id maps to no name, so nothing is attributed or
        // counted.
        DreamPub._adjust.of_verify("GPA.4", UNMAPPED, "signature", purchaseData(UNMAPPED));

        assertEquals("", GameHarness.log("AppsFlyer"));
        assertFalse(GameHarness.log("Umeng").contains("onEvent pay"));
        assertEquals("", GameHarness.log("Adjust"));
        assertEquals(0, purchaseCount().getLong("paymoney_count", 0));
    }

    @Test
    public void trackSendsTheNamedEventOnly() {
        DreamPub._adjust.of_track("money_pay_3");
        DreamPub._adjust.of_track("no_such_event");

        // The unknown name logs nothing, leaving one line.
        assertEquals(event("\t4q7uak\t"), GameHarness.log("Adjust"));
    }

    private SharedPreferences purchaseCount() {
        return activity.getSharedPreferences("pub_adjust_count", Activity.MODE_PRIVATE);
    }

    /**
     * Its orderId is always GPA.0; the Adjust order id comes from of_verify's first argument
     * instead, as GPA.5 shows.
     */
    private static String purchaseData(String storeId) {
        return "{\"orderId\":\"GPA.0\",\"productId\":\"" + storeId + "\"}";
    }

    private static String event(String token) {
        return "trackEvent token=[" + token + "] revenue=null currency=null orderId=null";
    }

    /**
     * The token is wrapped in tabs; 4.99 prints as "4.99" through Double concatenation.
     */
    private static String revenue(String token, double dollars, String orderId) {
        return "trackEvent token=[\t" + token + "\t] revenue=" + dollars + " currency=USD orderId=" + orderId;
    }
}
