package com.unity3d.player;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private static final List<String> FREE = List.of("O_2", "O_1");
    private static final List<String> ALL = List.of("O_2", "O_1", "O_3");

    @Before
    public void catalog() throws Exception {
        KeyboardHarness.writeDefaultCatalog("http://127.0.0.1:9/");
    }

    @After
    public void unpaid() {
        BillingClient.reportPurchasesForTest(List.of());
    }

    private static SharedPreferences expiry() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("subscriptionExpirationDate", Context.MODE_PRIVATE);
    }

    private static void purchased() {
        BillingClient.reportPurchasesForTest(List.of(new Purchase(Purchase.PurchaseState.PURCHASED)));
    }

    /** Opens the keyboard and gives the ids it shows once the catalog has loaded. */
    private static List<String> shown() throws Exception {
        KeyboardHarness harness = new KeyboardHarness();
        harness.idleUntilShown();
        return harness.shownIds();
    }

    private static String tomorrow() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)));
    }

    @Test
    public void aPurchaseSavesTomorrowAndShowsPaidItems() throws Exception {
        assertEquals(FREE, shown());
        assertEquals("", expiry().getString("subscriptionExpirationDateKey", ""));

        purchased();
        assertEquals(ALL, shown());
        assertEquals(tomorrow(), expiry().getString("subscriptionExpirationDateKey", ""));
    }

    @Test
    public void savedExpiryDateDecidesWhetherBillingIsAsked() throws Exception {
        purchased();
        // A future saved date with a purchase keeps the paid items and leaves the date as it was
        // saved.
        expiry().edit().putString("subscriptionExpirationDateKey", "2999-01-01").commit();
        assertEquals(ALL, shown());
        assertEquals("2999-01-01", expiry().getString("subscriptionExpirationDateKey", ""));

        // An unreadable date counts as no valid date: billing still reports the purchase, so paid
        // items show and tomorrow's date replaces it.
        expiry().edit().putString("subscriptionExpirationDateKey", "not a date").commit();
        assertEquals(ALL, shown());
        assertEquals(tomorrow(), expiry().getString("subscriptionExpirationDateKey", ""));

        BillingClient.reportPurchasesForTest(List.of());
        // With no purchase reported and a past date, only the free ids show again.
        expiry().edit().putString("subscriptionExpirationDateKey", "2000-01-01").commit();
        assertEquals(FREE, shown());
    }
}
