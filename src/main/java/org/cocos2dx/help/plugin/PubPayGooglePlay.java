/*
 * Wraps the Play Billing Library for one-time in-app products. The constructor fills a fixed SKU
 * list and connects. A successful setup queries details for those SKUs and caches them, then
 * queries owned purchases so that purchased ones are consumed and tracked. of_buy looks up the
 * cached details and launches the purchase flow. purchasesUpdateListener receives the result,
 * reports success for each SKU or a failure to AppActivity, and then consumes and tracks the
 * purchase. A buy can only succeed after the detail query has filled list_skudetails.
 */
package org.cocos2dx.help.plugin;

import android.util.Log;

import com.zaltavik.zflog.ZFLogReport;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;

public class PubPayGooglePlay {

    /**
     * Product ids sent in the single detail query. Only ids listed here can appear in
     * list_skudetails, and so only they can be bought through of_buy.
     */
    private List<String> inAppSKUS = new ArrayList<String>();
    /**
     * Null until a detail query returns OK with at least one entry; until then every of_buy call
     * fails at once.
     */
    private List<SkuDetails> list_skudetails = null;
    /**
     * Built on the first connect attempt and reused afterward. Each billing call below checks it
     * for null before use.
     */
    private BillingClient billingClient = null;
    private AppActivity activity;

    /**
     * activity is assigned before of_start_connect_do because the client builder takes it as its
     * context.
     */
    public PubPayGooglePlay(AppActivity ma) {
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.1000coins.99");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.5500coins.499");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.12000coins.999");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.25000coins.1999");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.70000coins.4999");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.150000coins.9999");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.discountstore.499");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.superdiscount.1999");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.superhotsale.4999");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.cakebundle.799");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.luxurybundle.1699");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.superbundle.5999");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.beginnerbundle.199");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.package.399");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.megabundle.2499");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.giantbundle.3999");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.championbundle.8999");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.2x1000coins.99");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.2x5500coins.499");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.2x12000coins.999");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.2x25000coins.1999");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.2x70000coins.4999");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.2x150000coins.9999");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.christmaspack.499");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.valentinepack.299");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.playon.99");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.playon.199");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.weekend.499");
        inAppSKUS.add("600195.com.cakejamdrop.casual.puzzle.coincarnival.499");
        activity = ma;
        of_start_connect_do();
    }

    /**
     * Both callbacks call static AppActivity methods; the activity null check only decides whether
     * they are called.
     */
    public void func_buy_fail() {
        if (activity != null) {
            AppActivity.buyItemFail();
        }
    }

    public void func_buy_succ(String sku) {
        if (activity != null) {
            AppActivity.buyItemOk(sku);
        }
    }

    /**
     * Counts every attempt, including those that reuse an existing client. A call that raises the
     * counter to 10 or more returns before startConnection, so calls one through nine connect. For
     * example, a counter at 9 becomes 10 and the method exits.
     */
    void of_start_connect_do() {
        try {
            Log.d("google_iap", "1 进入启动连接函数。此时，重连次数=" + il_conunt_startconnection_called);
            if (billingClient == null) {
                // Pending purchases are enabled, so PENDING states can reach the inventory query
                // and the update listener below.
                billingClient = BillingClient.newBuilder(activity)
                        .setListener(purchasesUpdateListener)
                        .enablePendingPurchases()
                        .build();
            }

            il_conunt_startconnection_called++;
            if (il_conunt_startconnection_called >= 10) {
                return;
            }

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    // On disconnect the counter goes back to zero and a reconnect starts at once.
                    // A dropped connection therefore does not use up the attempt budget.
                    Log.d("google_iap", "2 启动连接 失败");
                    //初始化重连次数，方便重建连接。
                    il_conunt_startconnection_called = 0;
                    of_start_connect_do();
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Only an OK setup continues to the detail query. Any other code is logged and
                    // no retry is started from here.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                        Log.d("google_iap", "2 启动连接 成功");

                        // Starts the chain: SKU details, then owned purchases.
                        of_query_skudetail_do();
                    } else {
                        Log.d("google_iap", "2 启动连接 失败 调试信息：" + billingResult.getDebugMessage());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void of_query_skudetail_do() {
        try {
            Log.d("google_iap", "3 进入 查询商品列表 函数");
            if (billingClient == null) {
                Log.d("google_iap", "3 [异常] billingClient == null");
                return;
            }
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            // All SKUs go in one request of type INAPP, to match the purchases queried later.
            builder.setSkusList(inAppSKUS).setType(BillingClient.SkuType.INAPP);


            billingClient.querySkuDetailsAsync(builder.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {

                            // A null result or list ends the callback quietly and leaves
                            // list_skudetails as it was.
                            if (billingResult == null) {
                                return;
                            }
                            if (skuDetailsList == null) {
                                return;
                            }
                            Log.d("google_iap", "4 查询商品列表 响应 状态码=" + billingResult.getResponseCode() + ",调试信息=" + billingResult.getDebugMessage() + ",商品数量=" + skuDetailsList.size());


                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                // An empty list is not stored, so any earlier cache stays and the
                                // purchase query is not started.
                                if (skuDetailsList.size() > 0) {

                                    list_skudetails = skuDetailsList;

                                    //商品列表已加载，接着查询库存
                                    of_query_inventory_do();
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void of_query_inventory_do() {
        try {
            Log.d("google_iap", "5 进入 查询库存 函数");
            if (billingClient == null) {
                Log.d("google_iap", "6 [异常] billingClient == null");
                return;
            }

            // The library returns the INAPP purchases the user still owns, and consumed ones are
            // no longer owned. A paid purchase that was never consumed, for example from an
            // earlier session, is consumed and tracked here. This path does not call the
            // AppActivity success callback.
            billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult br, List<Purchase> purchases_list) {


                    if (br == null) {
                        return;
                    }
                    if (purchases_list == null) {
                        return;
                    }

                    Log.d("google_iap", "6 查询库存 函数 回调 状态码 = " + br.getResponseCode() +
                            " 长度 = " + purchases_list.size()
                    );

                    if (br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (int i = 0; i < purchases_list.size(); i++) {
                            Purchase p = purchases_list.get(i);

                            int ps = p.getPurchaseState();

                            // PENDING purchases are tracked but not consumed, because payment has
                            // not finished; only PURCHASED ones go to of_do_consume.
                            if (ps == Purchase.PurchaseState.PURCHASED || ps == Purchase.PurchaseState.PENDING) {

                                //消耗。
                                if (ps == Purchase.PurchaseState.PURCHASED) {
                                    of_do_consume(p, "queryPurchasesAsync()");
                                }

                                //追踪。
                                of_track(p);

                            }
                        }
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Receives the result of each launchBillingFlow and any purchase update the library pushes. A
     * null argument, a non-OK code, or any purchase entry that is not PURCHASED leads to
     * func_buy_fail.
     */
    public PurchasesUpdatedListener purchasesUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            try {
                if (billingResult == null) {
                    Log.d("google_iap", "进入 onPurchasesUpdated 函数 billingResult == null");
                    func_buy_fail();
                    return;
                }
                if (purchases == null) {
                    Log.d("google_iap", "进入 onPurchasesUpdated 函数 purchases == null");
                    func_buy_fail();
                    return;
                }

                int rc = billingResult.getResponseCode();
                Log.d("google_iap", "进入 onPurchasesUpdated 函数 ResponseCode = " + rc + ",msg=" + billingResult.getDebugMessage() + "，长度 = " + purchases.size());

                // After the null check above, purchases is known to be non-null here, so only the
                // response code decides this branch.
                if (rc == BillingClient.BillingResponseCode.OK && purchases != null) {

                    for (Purchase purchase : purchases) {
                        // A PENDING or unspecified purchase is tracked and reported as a failure,
                        // and it is not consumed.
                        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            Log.d("google_iap", "购买状态不是 PURCHASED，状态 = " + purchase.getPurchaseState());
                            of_track(purchase);
                            func_buy_fail();
                            continue;
                        }
                        ArrayList<String> al = purchase.getSkus();
                        Log.d("google_iap", "商品ID的数量是：" + al.size());
                        // A purchase with no SKU has nothing to credit. It is reported as a
                        // failure and is neither consumed nor tracked.
                        if (al.size() < 1) {
                            func_buy_fail();
                            continue;
                        }

                        // One success callback per SKU. For example, a purchase listing two SKUs
                        // calls buyItemOk twice, then is consumed once and tracked.
                        for (String s : al
                        ) {
                            //通知购买成功
                            func_buy_succ(s);

                            Log.d("google_iap", "购买成功  商品ID = " + s);
                        }

                        //消耗。
                        of_do_consume(purchase, "onPurchasesUpdated");

                        //追踪
                        of_track(purchase);
                    }
                } else if (rc == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Handle an error caused by a user cancelling the purchase flow.
                    Log.d("google_iap", "用户取消");
                    // A cancel is reported the same way as any other failure.
                    func_buy_fail();
                } else {
                    Log.d("google_iap", "返回码既不是 OK 也不是 USER_CANCELED");
                    func_buy_fail();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only logs. It does not reconnect or query purchases again.
     */
    public void onResume() {
        Log.d("google_iap", "onResume begin ");
    }

    /**
     * Fails at once through func_buy_fail when the client is missing, when the cache is empty, or
     * when the id matches no cached detail. The match ignores case. Success is never reported
     * here.
     */
    public void of_buy(String product_id) {
        try {
            Log.d("google_iap", "进入 购买商品 函数 商品ID =  " + product_id);
            if (billingClient == null) {
                Log.d("google_iap", "在函数(购买商品)中出现错误 billingClient == null");
                func_buy_fail();
                return;
            }

            if (list_skudetails == null) {
                Log.d("google_iap", "在函数(购买商品)中出现错误 list_skudetails == null");
                func_buy_fail();
                return;
            }

            SkuDetails sku_current = null;

            for (int i = 0; i < list_skudetails.size(); i++) {
                SkuDetails skud = list_skudetails.get(i);
                if (skud != null) {
                    if (skud.getSku().equalsIgnoreCase(product_id)) {
                        sku_current = skud;
                        break;
                    }
                }
            }

            if (sku_current == null) {
                Log.d("google_iap", "在函数(购买商品)中出现错误 sku_current == null");
                func_buy_fail();
                return;
            }


            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(sku_current)
                    .build();

            // An OK result only means the purchase screen opened; the purchase itself is reported
            // later through purchasesUpdateListener.
            BillingResult br = billingClient.launchBillingFlow(activity, billingFlowParams);


            if (br.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d("google_iap", "启动购买商品窗口 成功");
            } else {
                Log.d("google_iap", "启动购买商品窗口 失败");
                func_buy_fail();
            }
        } catch (Exception e) {
            // An exception is printed only; func_buy_fail is not sent for it.
            e.printStackTrace();
        }
    }

    /**
     * Consuming makes the product owned no more, so it can be bought again. as_call_from only
     * labels the result log. A null purchase or a missing client leaves the purchase owned, so a
     * later inventory query can find it again.
     */
    public void of_do_consume(Purchase p, String as_call_from) {
        if (p == null) return;
        try {
            if (billingClient == null) return;

            String pt = p.getPurchaseToken();

            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(pt)
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    // Success and failure are only logged, and a failed consume is not retried
                    // here.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Handle the success of the consume operation.
                        Log.d("google_iap", "9 消耗 成功  purchaseToken = " + purchaseToken + " call from " + as_call_from);
                    } else {
                        Log.d("google_iap", "9 消耗 失败  purchaseToken = " + purchaseToken + " call from " + as_call_from);
                    }
                }
            };

            billingClient.consumeAsync(consumeParams, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once for each SKU on the purchase. Only the PURCHASED state sends data out, to
     * verification and to the log report. PENDING and unspecified states are only logged.
     */
    public void of_track(Purchase p) {
        if (p == null) return;
        try {
            String oi = p.getOrderId();
            long pt = p.getPurchaseTime();
            int ps = p.getPurchaseState();

            ArrayList<String> skus = p.getSkus();
            for (String sku : skus) {

                if (ps == Purchase.PurchaseState.PURCHASED) {
                    Log.d("google_iap", "7 事件记录 状态：PURCHASED  订单：" + oi + " SKU： " + sku + " 时间 " + pt);

                    // Verification and the report both take the purchase's original JSON and
                    // signature. For a purchase with two SKUs, each of the two calls runs twice.
                    DreamPub._adjust.of_verify(p.getOrderId(), sku, p.getSignature(), p.getOriginalJson());

                    //上报购买记录。
                    ZFLogReport.logReport(AvidlyInterface.ls_guid_current, p.getOriginalJson(), p.getSignature());
                }
                if (ps == Purchase.PurchaseState.PENDING) {
                    Log.d("google_iap", "7 事件记录 状态：PENDING  订单：" + oi + " SKU： " + sku + " 时间 " + pt);
                }
                if (ps == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                    Log.d("google_iap", "7 事件记录 状态：UNSPECIFIED_STATE  订单：" + oi + " SKU： " + sku + " 时间 " + pt);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Connect attempts since the last disconnect reset. of_start_connect_do increments it and
     * stops connecting once it reaches 10.
     */
    long il_conunt_startconnection_called = 0;


}
