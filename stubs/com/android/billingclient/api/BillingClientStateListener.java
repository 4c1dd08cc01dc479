/* Stand-in for Google Play Billing (not served by Maven Central): only the members this project calls. */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);
}
