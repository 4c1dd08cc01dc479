package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.zaltavik.analysis.sdk.api.AnalysisSdk;

import org.cocos2dx.help.plugin.DreamPub;
import org.cocos2dx.help.plugin.PubAdjust;
import org.cocos2dx.help.plugin.PubPayGooglePlay;

/**
 * The game's activity: starts the analytics SDK and the purchase plug-ins. The engine side of the
 * game is not in this project; it buys through payGooglePlay and hears the results below.
 */
public class AppActivity extends Activity {

    private static final String TAG = "AppActivity";

    // the store id of this product, prefixing every store id
    private static final String PRODUCT_ID = "600195";

    public PubPayGooglePlay payGooglePlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the plug-ins, so AnalysisCore has its context and device id when purchase
        // reports begin.
        AnalysisSdk.init(this, PRODUCT_ID);
        // Both DreamPub events pass this activity to Umeng, so it is set before any plug-in can
        // send one.
        DreamPub._activity = this;
        DreamPub._adjust = new PubAdjust(this);
        payGooglePlay = new PubPayGooglePlay(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        payGooglePlay.onResume();
    }

    /**
     * Called back from the purchase flow. The tests match this log text exactly, so keep it
     * unchanged.
     */
    public static void buyItemOk(String sku) {
        Log.d(TAG, "buyItemOk " + sku);
    }

    public static void buyItemFail() {
        Log.d(TAG, "buyItemFail");
    }
}
