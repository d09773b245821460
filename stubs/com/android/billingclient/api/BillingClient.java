package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing, which is not served as a package. It sets up at once and
 * answers every purchase query with no purchase: the user has not paid. Only a test's own call to
 * reportPurchasesForTest can make it report purchases. Answers arrive on the main thread.
 */
public class BillingClient {
    private static List<Purchase> reportedPurchases = new ArrayList<>();

    public interface BillingResponseCode {
        int OK = 0;
    }

    public interface ProductType {
        String SUBS = "subs";
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** For tests only: the purchases that later queries report. */
    public static void reportPurchasesForTest(List<Purchase> purchases) {
        reportedPurchases = new ArrayList<>(purchases);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        // The product type in params is ignored here, unlike Play Billing, which answers with
        // purchases of that type only; the list is copied before posting.
        List<Purchase> purchases = new ArrayList<>(reportedPurchases);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    public static class Builder {
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
