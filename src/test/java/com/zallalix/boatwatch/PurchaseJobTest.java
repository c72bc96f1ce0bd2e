/*
 * Drives the purchase screen and the free-use nag under Robolectric, with products and purchases
 * added to the billing client before any screen opens. Each offer test opens the yearly offer
 * through openYearlyOffer, taps a button or refreshes purchases, settles the host, and then checks
 * the visible page or dialog. Every test also checks that Prefs still reports no paid access. The
 * nag test works on the map instead, advancing the main looper's clock so its timers fire. In
 * every test that adds products, they are added before openYearlyOffer is called.
 */
package com.zallalix.boatwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The purchase screen on the store stand-in, and the nag that leads to it. Nothing is ever paid. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own Host, created in the
     * constructor because building it can throw.
     */
    @Rule
    public final Host host;

    public PurchaseJobTest() throws Exception {
        host = new Host();
    }

    /**
     * Opens the purchase screen with the yearly-upgrade extra, which the first test expects to
     * show the one-year button, then settles the host for 100 before handing the screen back.
     */
    private PurchaseActivity openYearlyOffer() throws Exception {
        PurchaseActivity offer = Robolectric.buildActivity(PurchaseActivity.class,
                new Intent().putExtra("purchase_activity_for_upgrade_yearly", true)).setup().get();
        host.settle(100);
        return offer;
    }

    @Test
    public void withNoProductListedTheTapFindsNothingToBuy() throws Exception {
        PurchaseActivity offer = openYearlyOffer();
        assertEquals(View.VISIBLE, offer.findViewById(R.id.ok_1_year).getVisibility());
        offer.findViewById(R.id.ok).performClick();
        host.settle(100);
        assertEquals("still waiting for a product that is not there", View.VISIBLE, offer.findViewById(R.id.iab_loading_page).getVisibility());
        assertFalse(Prefs.hasPaidAccess(host.app));
    }

    @Test
    public void aListedProductReachesTheStoreAndEndsCancelledUnpaid() throws Exception {
        // Lists a yearly subscription priced £9.99 under the id boat_watch_upgrade_yearly, before
        // the screen opens.
        BillingClient.addProductForTest(new ProductDetails("boat_watch_upgrade_yearly", BillingClient.ProductType.SUBS, "£9.99"));
        PurchaseActivity offer = openYearlyOffer();
        // A second, freshly built screen is read for the label: the price follows "Yearly @ ", so
        // "£9.99" becomes "Yearly @ £9.99".
        assertEquals("Yearly @ £9.99", ((android.widget.Button) Robolectric.buildActivity(PurchaseActivity.class,
                new Intent().putExtra("purchase_activity_for_upgrade_yearly", true)).setup().get().findViewById(R.id.ok_1_year)).getText().toString());
        // Tapping the yearly button runs the billing flow, which here ends cancelled: a "Purchase
        // Cancelled" dialog, the main page back in view, and no paid access.
        offer.findViewById(R.id.ok_1_year).performClick();
        host.settle(100);
        assertEquals("Purchase Cancelled", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(View.VISIBLE, offer.findViewById(R.id.iab_main_page).getVisibility());
        assertFalse(Prefs.hasPaidAccess(host.app));
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyGrantsNothing() throws Exception {
        // A one-off upgrade product and an acknowledged purchase of it with purchaseState 1, whose
        // signature string does not verify.
        BillingClient.addProductForTest(new ProductDetails("upgrade", BillingClient.ProductType.INAPP, "£19.99"));
        BillingClient.addPurchaseForTest(new Purchase(
                "{\"productIds\":[\"upgrade\"],\"purchaseState\":1,\"purchaseToken\":\"t1\",\"acknowledged\":true}", "bm90IGEgc2lnbmF0dXJl"));
        openYearlyOffer();
        // Refreshing purchases through the billing manager singleton must reject that purchase, so
        // neither the upgrade flag nor paid access is set.
        BillingManager.getInstance(host.app, null, null).refreshPurchases();
        host.settle(100);
        assertFalse(Prefs.isSkuPurchased(host.app, "upgrade"));
        assertFalse(Prefs.hasPaidAccess(host.app));
    }

    @Test
    public void aNewInstallIsNaggedWithTheOfferAndAnExpiredOneWithADialog() throws Exception {
        // Setting the first install time to now makes the install count as new.
        PackageInfo info = shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName());
        info.firstInstallTime = System.currentTimeMillis();
        BoatWatchActivity map = host.launchMap(50.79, -1.25, 10);
        // Advancing the main looper 21 seconds lets the map's nag fire; for a new install it
        // starts the purchase screen with the yearly extra.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        Intent nag = shadowOf(map).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), nag.getComponent().getClassName());
        assertEquals(true, nag.getBooleanExtra("purchase_activity_for_upgrade_yearly", false));

        // Clearing the last nag time and moving the free expiry 60 seconds into the past (the
        // expiry is kept in seconds) turns the next nag into the "Free use expired" dialog, shown
        // within 6 seconds of restarting the timer.
        Prefs.setLastNagTime(host.app, 0);
        Prefs.setFreeExpiryDate(host.app, System.currentTimeMillis() / 1000 - 60);
        map.startNagTimer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Free use expired", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }
}
