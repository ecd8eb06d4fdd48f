// Stand-in for Google Play Billing 2.x/3.x (a billing service can't be had here): product query answers.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
