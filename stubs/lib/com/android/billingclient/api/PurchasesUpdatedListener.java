// Stand-in for Google Play Billing 2.x/3.x (a billing service can't be had here): purchase updates.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
