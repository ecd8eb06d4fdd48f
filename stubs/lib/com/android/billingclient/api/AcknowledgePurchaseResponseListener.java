// Stand-in for Google Play Billing 2.x/3.x (a billing service can't be had here): acknowledgement answers.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
