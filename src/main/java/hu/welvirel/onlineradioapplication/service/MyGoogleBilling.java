/*
 * Tracks whether the user holds a valid subscription, using the Play Billing client, and caches
 * the answer in a small file in the activity's files directory. checkGoogleBilling connects the
 * client, queries owned subscription and in-app purchases, checks their signatures with the
 * Security helper and writes the status. If no purchase counts and a SKU was given, it starts the
 * purchase flow through startGoogleBilling. openPaymantLayer fetches prices for two subscription
 * SKUs, shows a choice dialog and sends the choice back into checkGoogleBilling, while purchase
 * results arrive in onPurchasesUpdated and handlePurchase, which acknowledges, verifies and
 * restarts the app. The singleton shares myActivity, billingClient and the managers across calls,
 * so setNetworkManager must have run before any path that touches networkManager or
 * firebaseManager.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager_;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager_;
import hu.welvirel.onlineradioapplication.util.Callback;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyGoogleBilling implements PurchasesUpdatedListener {

    /**
     * Last activity handed in. It supplies the files directory for the status file and the context
     * for triggerRebirth, so methods that use it need a prior checkGoogleBilling or
     * openPaymantLayer call.
     */
    private Activity myActivity;
    /**
     * Null until checkGoogleBilling builds it. openPaymantLayer treats null as a sign that setup
     * has not happened yet, and each checkGoogleBilling call builds a new client.
     */
    private BillingClient billingClient;
    /**
     * Package-private and assigned lazily, once, by setNetworkManager.
     */
    NetworkManager networkManager;
    FirebaseManager firebaseManager;
    /**
     * Eagerly created singleton; all billing state lives on this one object.
     */
    private static final MyGoogleBilling instance = new MyGoogleBilling();

    /**
     * Built from an encoded public key string; verifyPurchase checks each purchase's JSON against
     * its signature before the status is set to active.
     */
    private Security mySec = new Security("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgIoqCr/sXdfXtfm9J8VOBOb+Nbld0/i/TVA8SU2CAyUCxuLpIKnHcI1++7lDh9w/HsGASjmSphUixcWQtTFI3hTfA7iwXeuDfEpS+9lbcoYtZj5rKWymxMinzVJkbumnvgEJLjGXtOh0Ye9E/Uk+0nTTljlQLS40CaonRWtF+MLsDpvVBfmy+uL8Wg/RQQUTUNEWGVEPEXg7dO63ruGz6LKeTkLnq2K6GY522xUX3rSTlDwQqHdGmbW1GUJYAYr6rfCA5UkYZT0qq4YKPOrDNI4hdCMIeAVq9e4e+34ytEThkcVGT7xqzPCksTcFXt7a2onE+Kt9T4wu48C9oG4GqQIDAQAB");

    private MyGoogleBilling() {}

    public static MyGoogleBilling getInstance() {
        return instance;
    }

    /**
     * A null subscription only refreshes the stored status. A SKU id also opens the purchase flow,
     * but only when no owned purchase counts as valid.
     */
    public void checkGoogleBilling(final String subscription, final Activity actActivity) {
        if(actActivity == null) {
            return;
        }
        setNetworkManager(actActivity);
        // Without the Play Store no client is built. The toast and event are skipped when the
        // activity's class name contains "Splash", so the launch screen shows no error.
        if(!AdFactory.isPlayStoreInstalled(actActivity.getApplicationContext())) {
            if(actActivity.getClass().getName().indexOf("Splash") == -1) {
                Toast.makeText(actActivity.getApplicationContext(), networkManager.getLocalized("app-pro_rec_error"), Toast.LENGTH_LONG).show();
                firebaseManager.logEvent("no_subscription_added", "2");
                Log.e("K0", "NO SUBSCRIPTION ALLOWED! NOT ISSET PLAYSTORE!");
            }
            return;
        }
        myActivity = actActivity;
        try {
            // If building fails, the method returns quietly and billingClient keeps its previous
            // value.
            billingClient = BillingClient.newBuilder(actActivity).enablePendingPurchases().setListener(this).build();
        } catch(Exception e) {
            return;
        }
        // The connection is asynchronous, so the status is written later, after this method has
        // returned.
        billingClient.startConnection(new BillingClientStateListener() {
            private BillingResult billingResult;

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Boolean changed = false;

                // Subscriptions and in-app purchases are merged into one list: if the subscription
                // list is null the in-app list is used alone, otherwise the in-app entries are
                // appended.
                List<Purchase> purchasesSub = MyGoogleBilling.this.billingClient.queryPurchases("subs").getPurchasesList();
                List<Purchase> purchasesApp = MyGoogleBilling.this.billingClient.queryPurchases("inapp").getPurchasesList();
                if (purchasesSub == null) {
                    purchasesSub = purchasesApp;
                } else if (purchasesApp != null) {
                    purchasesSub.addAll(purchasesApp);
                }

                if (purchasesSub != null && purchasesSub.size() > 0) {
                    Integer currentYear = Calendar.getInstance().get(Calendar.YEAR);
                    for(Purchase purchase: purchasesSub) {
                        // Example: if the current year is Y, a purchase whose JSON contains
                        // "free_subscription" counts only when it also contains
                        // "Y_free_subscription". Purchases without that text always pass this
                        // check.
                        Boolean ok = true;
                        // Free subscriptions only count for the current year
                        if(purchase.getOriginalJson().indexOf("free_subscription") > -1 && purchase.getOriginalJson().indexOf(currentYear+"_free_subscription") == -1) {
                            ok = false;
                        }
                        if(ok) {
                            // One verified purchase is enough to mark the status active. Each
                            // further verified purchase writes the file again, and a failed check
                            // only sends a notice without changing the status.
                            if (MyGoogleBilling.this.mySec.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                                MyGoogleBilling.this.setSubscriptionStatus(true);
                                changed = true;
                            } else {
                                MyGoogleBilling.this.networkManager.sendEmail("verifyPurchase FAIL!");
                            }
                        }
                    }
                }
                // Inactive is written only when no purchase verified. The setup result is then
                // passed on so startGoogleBilling can gate the purchase flow on its response code.
                if(!changed) {
                    MyGoogleBilling.this.setSubscriptionStatus(changed);
                    if(subscription != null) {
                        MyGoogleBilling.this.startGoogleBilling(billingResult, subscription, actActivity);
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Nothing reconnects here; the next checkGoogleBilling call builds a new client.
                Log.e("K", "RESP: DISCONNECT!");
            }
        });
    }

    /**
     * With no client yet, this call only starts a status check with no SKU and returns without a
     * dialog, so the caller has to open the layer again once setup is done.
     */
    public void openPaymantLayer(final Activity actActivity, final String title) {
        try {
            if(billingClient == null) {
                this.checkGoogleBilling(null, actActivity);
                return;
            }

            myActivity = actActivity;
            this.setNetworkManager(actActivity);
            // The localized texts are read before the asynchronous query so the callback can
            // capture them as final values.
            final String descr = networkManager.getLocalized("app-subscription-promo");
            final String btnTxt = networkManager.getLocalized("app-subscription-btn");
            List<String> skuList = new ArrayList<>();
            skuList.add("one_month_subscription");
            skuList.add("one_year_subscription");
            final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(
                        BillingResult billingResult,
                        List<SkuDetails> skuDetailsList) {
                    // Both SKUs must come back (at least two entries); otherwise an error toast is
                    // shown and event code "1" is logged. Prices are keyed by SKU id for the
                    // dialog.
                    if (skuDetailsList != null && skuDetailsList.size() >= 2) {
                        Map<String, String> priceArr = new HashMap<String, String>();
                        for (SkuDetails skuDetails : skuDetailsList) {
                            priceArr.put(skuDetails.getSku(), skuDetails.getPrice());
                        }

                        DialogBoxService.getInstance().showNoAutoCloseDialog(
                                actActivity,
                                title,
                                descr,
                                btnTxt,
                                R.layout.dialog_box_subscription_radios,
                                new Callback<Integer>() {
                                    @Override
                                    public void handle(Integer selectedId) {
                                        // Any selection other than the yearly radio id falls back
                                        // to the monthly SKU.
                                        String sub = "one_month_subscription";
                                        if (selectedId == R.id.one_year_subscription) {
                                            sub = "one_year_subscription";
                                        }
                                        // Going through checkGoogleBilling reconnects and
                                        // re-checks ownership first, so the flow opens only when
                                        // no valid purchase is found.
                                        MyGoogleBilling.getInstance().checkGoogleBilling(sub, actActivity);
                                    }
                                },
                                priceArr);

                        Bundle params = new Bundle();
                        firebaseManager.logEvent("subscription_start", params);
                    } else {
                        Toast.makeText(actActivity.getApplicationContext(), networkManager.getLocalized("app-pro_rec_error"), Toast.LENGTH_LONG).show();
                        Log.e("K0", "NO SUBSCRIPTION ADDED! SKU LIST EMPTY! " + skuDetailsList + " MSG: " + billingResult.getDebugMessage());
                        firebaseManager.logEvent("no_subscription_added", "1");
                    }
                }
            });
        } catch(Exception e) {
            // Only failures while building the query or starting it land here; the callback runs
            // later, outside this try block.
            MyLog.addMessage("querySkuDetailsAsync - "+e.toString());
            if(networkManager != null) {
                networkManager.sendLogToAdmin(e, "openPaymantLayer ERR: billingClient: " + billingClient);
            }
        }
    }

    /**
     * skuType carries a SKU id such as "one_month_subscription", as passed from
     * checkGoogleBilling. The query runs only when the setup result passed in was OK.
     */
    protected void startGoogleBilling(BillingResult billingResult, String skuType, final Activity actActivity) {
        Log.e("K", "startGoogleBilling ");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<String> skuList = new ArrayList<>();
            skuList.add(skuType);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            // One flow is launched for each returned entry; the query asks for a
                            // single SKU.
                            for(SkuDetails skuDetails : skuDetailsList) {
                                BillingFlowParams billingParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();
                                billingClient.launchBillingFlow(actActivity, billingParams);
                            }
                        }
                    }
                });
        } else {
            // A failed setup result is logged as "not_supported", and no flow is started.
            Bundle params = new Bundle();
            params.putString("status", "not_supported");
            firebaseManager.logEvent("subscription", params);
            Log.e("J", "IS NOT OK! " + billingResult.getResponseCode());
        }
    }

    /**
     * The billing client calls this with the results of flows started by launchBillingFlow.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            try {
                // Only the first purchase's SKU is reported. Errors from mailing or logging are
                // swallowed so the purchases below are still handled.
                networkManager.sendEmail("Successfully Subscription! A_APP: " + "at.welvirel.onlineradioapplication" + ", " + purchases.get(0).getSku() + ", " + networkManager.getIpAddress() + ", release");

                Bundle params = new Bundle();
                params.putString("status", "success");
                firebaseManager.logEvent("subscription", params);
            } catch (Exception e) {
            }
            // The subscription dialog is closed after each handled purchase.
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
                DialogBoxService.getInstance().closeDialogBox();
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Bundle params = new Bundle();
            params.putString("status", "canceld");
            firebaseManager.logEvent("subscription", params);
        } else {
            Bundle params = new Bundle();
            params.putString("status", "other_err");
            firebaseManager.logEvent("subscription", params);
        }
    }

    /**
     * Only purchased, not yet acknowledged items are processed here; already acknowledged ones get
     * their status from checkGoogleBilling.
     */
    public void handlePurchase(Purchase purchase) {
        Log.e("J", "handlePurchase "+purchase.getPurchaseState()+", "+ Purchase.PurchaseState.PURCHASED);

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                Log.e("JJ", "Purchase isAcknowledged!!");
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                AcknowledgePurchaseResponseListener ackPurchase = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Log.e("JJ", "Purchase acknowledged END");
                    }
                };
                // Acknowledgement is sent before the signature check, and its result is only
                // logged.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);

                if(mySec.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                    setSubscriptionStatus(true);

                    // After verification, the app restarts 300 ms later on the looper of the
                    // calling thread.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MyGoogleBilling.getInstance().triggerRebirth();
                        }
                    }, 300);
                }
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            Log.e("JJ", "Purchase PENDING!!");
        }
    }

    /**
     * Maps true/false to 1/0 and writes it with the current time for myActivity's files directory.
     */
    protected void setSubscriptionStatus(Boolean active) {
        this.storeSubscriptionInfo((active ? 1 : 0), myActivity);
    }

    /**
     * Example: refreshTime is 24*60*60*1000 = 86,400,000 ms. With no file, lastRefresh is 0, so a
     * recheck starts at once and false is returned. The recheck is asynchronous, so the returned
     * value is always the one stored before it.
     */
    public Boolean allowRestrictedArea() {
        Long refreshTime = 60*60*24*1000L;
        Long now = System.currentTimeMillis();
        Map<String, Object> storedInfo = getSubscriptionInfo(myActivity);
        Long lastRefresh = (Long)storedInfo.get("lastRefresh");
        if(now > lastRefresh + refreshTime) {
            checkGoogleBilling(null, myActivity);
        }
        return (Boolean)storedInfo.get("status");
    }

    // Stored as "<status>|<timestamp>"
    public void storeSubscriptionInfo(Integer status, Activity activity) {
        // Example content: "1|<current millis>", which getSubscriptionInfo splits on the pipe.
        InputStream in = new ByteArrayInputStream((status+"|"+System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
        networkManager.saveFile(in, activity.getFilesDir().getAbsolutePath()+"/.gblstatv2");
    }

    /**
     * Defaults are status false and lastRefresh 0. They are returned for a null activity or when
     * readFile gives an empty string; a non-null activity needs networkManager already set.
     */
    protected Map<String, Object> getSubscriptionInfo(Activity activity) {
        Map<String, Object> results = new HashMap<>();
        results.put("status", false);
        results.put("lastRefresh", 0L);

        if(activity == null) {
            return results;
        }

        String info = networkManager.readFile(activity.getFilesDir().getAbsolutePath()+"/.gblstatv2");
        if(info.equals("")) {
            return results;
        }
        try {
            // On malformed content the error is only logged. If the first part parsed but the
            // second is missing, status is already updated while lastRefresh stays 0.
            String[] infos = info.trim().split("\\|");
            results.put("status", infos[0].equals("1"));
            results.put("lastRefresh", Long.valueOf(infos[1]));
        } catch(Exception e) {
            Log.e("K", e.toString());
        }
        return results;
    }

    public void setNetworkManager(Activity activity) {
        // Only the first call assigns the managers, using that first activity; later activities do
        // not replace them.
        if(networkManager == null) {
            networkManager = NetworkManager_.getInstance_(activity);
            firebaseManager = FirebaseManager_.getInstance_(activity);
        }
    }

    /**
     * Needs myActivity to be set; it takes the launcher activity from the package's launch intent.
     */
    public void triggerRebirth() {
        Context context = myActivity.getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        // Starts the launcher activity in a fresh task. The extra lets it tell this restart apart
        // from a normal launch.
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        mainIntent.putExtra("SUBSRIPTION_STARTED", true);
        context.startActivity(mainIntent);
        // Ends the process right after asking for the restart, so no code after this call runs in
        // this process.
        Runtime.getRuntime().exit(0);
    }
}
