/*
 * Stand-in for Adjust's purchase verification (not served by Maven Central; no verification server
 * here): Passed when the purchase data names the sku and a signature is given, Failed when it names
 * another, Unknown when either is empty.
 */
package com.adjust.sdk.purchase;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustPurchase {

    public static void verifyPurchase(String sku, String signature, String purchaseData,
                                      OnADJPVerificationFinished listener) {
        ADJPVerificationInfo info;
        if (TextUtils.isEmpty(signature) || TextUtils.isEmpty(purchaseData)) {
            info = new ADJPVerificationInfo(ADJPVerificationState.ADJPVerificationStateUnknown,
                    "no signature or no purchase data to verify");
        } else {
            String named;
            try {
                named = new JSONObject(purchaseData).optString("productId");
            } catch (JSONException e) {
                named = "";
            }
            info = named.equals(sku)
                    ? new ADJPVerificationInfo(ADJPVerificationState.ADJPVerificationStatePassed, "purchase verified")
                    : new ADJPVerificationInfo(ADJPVerificationState.ADJPVerificationStateFailed,
                    "purchase data names " + named + ", not " + sku);
        }
        // Answers at once on the caller's thread, whereas the SDK answers after its server
        // replies.
        listener.onVerificationFinished(info);
    }
}
