/*
 * Tests the subscription flow using the menu and popup helpers of MenusAndDialogsTest. Menu entry
 * 4 opens a popup whose content depends on the status file, which holds a flag and a time in
 * milliseconds joined by "|". The tests cover a purchase that ends unpaid, the once-a-day recheck
 * of a stored status, a purchase with a forged signature, and a restart with SUBSRIPTION_STARTED
 * that shows thanks.
 */
package hu.welvirel.onlineradioapplication;

import static hu.welvirel.onlineradioapplication.MenusAndDialogsTest.choose;
import static hu.welvirel.onlineradioapplication.MenusAndDialogsTest.loc;
import static hu.welvirel.onlineradioapplication.MenusAndDialogsTest.popup;
import static hu.welvirel.onlineradioapplication.MenusAndDialogsTest.start;
import static hu.welvirel.onlineradioapplication.MenusAndDialogsTest.status;
import static hu.welvirel.onlineradioapplication.MenusAndDialogsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import hu.welvirel.onlineradioapplication.activity.MainActivity_;
import hu.welvirel.onlineradioapplication.service.MyGoogleBilling;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends AppTest {

    @Test
    public void paymentLayerOffersBothPricesAndThePurchaseEndsUnpaid() throws Exception {
        MainActivity_ a = start();
        Dialog layer = popup(choose(a, 4));
        assertEquals(loc("app-settings-subscription"), text(layer, R.id.dialog_title));
        assertEquals(loc("app-one_month_subscription") + " - 2,99 €", text(layer, R.id.one_month_subscription));
        assertEquals(loc("app-one_year_subscription") + " - 24,99 €", text(layer, R.id.one_year_subscription));
        layer.findViewById(R.id.one_year_subscription).performClick();
        layer.findViewById(R.id.dialog_ok).performClick();
        // Waits up to 10000 ms until the analytics log shows the subscription event with status
        // canceld, meaning the purchase ended without payment.
        Host.waitFor(() -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("event subscription Bundle[{status=canceld}]")), 10000);
        // A status starting with "0|" means not subscribed, and allowRestrictedArea agrees.
        assertTrue(read(status(a)).startsWith("0|"));
        assertFalse(MyGoogleBilling.getInstance().allowRestrictedArea());
    }

    @Test
    public void theStoredStatusIsCheckedAgainOnlyAfterADay() throws Exception {
        MainActivity_ a = start();
        // A status of "1|" plus the current time means subscribed and checked just now.
        String fresh = "1|" + System.currentTimeMillis();
        Files.write(status(a).toPath(), fresh.getBytes());
        assertEquals(loc("app-subscription-live"), text(popup(choose(a, 4)), R.id.dialog_message));
        Host.idle(500);
        // The file is unchanged after 500 ms, so a status younger than a day is not checked again.
        assertEquals(fresh, read(status(a)));
        // 25 * 3600_000 ms is 90,000,000 ms, or 25 hours, more than a day, so choosing the menu
        // entry starts a check.
        Files.write(status(a).toPath(), ("1|" + (System.currentTimeMillis() - 25 * 3600_000L)).getBytes());
        assertEquals(loc("app-subscription-live"), text(popup(choose(a, 4)), R.id.dialog_message));
        // The check rewrites the status as "0|", and the popup after it shows the promotion
        // instead of the live message.
        Host.waitFor(() -> read(status(a)).startsWith("0|"), 10000);
        assertEquals(loc("app-subscription-promo"), text(popup(choose(a, 4)), R.id.dialog_message));
    }

    @Test
    public void aPurchaseWithAForgedSignatureIsNotAccepted() throws Exception {
        MainActivity_ a = start();
        String before = read(status(a));
        // The signature was not made for this purchase JSON, so the purchase must not be accepted.
        Purchase forged = new Purchase("{\"productId\":\"one_year_subscription\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}",
                Base64.encodeToString(new byte[256], Base64.NO_WRAP));
        // Response code 0 is the billing library's OK, so only the signature check can reject this
        // purchase.
        MyGoogleBilling.getInstance().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), new ArrayList<>(Collections.singletonList(forged)));
        Host.idle(500);
        assertEquals(before, read(status(a)));
        assertFalse(MyGoogleBilling.getInstance().allowRestrictedArea());
    }

    @Test
    public void theRestartAfterAPurchaseThanksInsteadOfTheStartPopups() throws Exception {
        // This extra on a launch intent replaces the start popups with a thank-you message.
        Host.launch(new Intent().putExtra("SUBSRIPTION_STARTED", true));
        assertEquals(loc("app-subscription-thank-you"), text(popup(null), R.id.dialog_message));
    }

    /**
     * Wraps checked I/O errors in AssertionError so read can be used inside waitFor lambdas and
     * still fail the test.
     */
    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
