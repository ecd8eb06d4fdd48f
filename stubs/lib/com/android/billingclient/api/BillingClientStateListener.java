// Stand-in for Google Play Billing 2.x/3.x (a billing service can't be had here): the connection callbacks.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
