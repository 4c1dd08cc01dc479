package org.cocos2dx.cpp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startConnectsBillingLoadsTheCatalogueAndQueriesOwnedPurchases() {
        GameHarness.start();

        String log = GameHarness.log("google_iap");
        assertTrue(log, log.contains("2 启动连接 成功"));
        assertTrue(log, log.contains("商品数量=29"));
        assertTrue(log, log.contains("6 查询库存 函数 回调 状态码 = 0 长度 = 0"));
    }
}
