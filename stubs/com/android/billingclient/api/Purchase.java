package com.android.billingclient.api;

/** Stand-in for Google Play Billing's purchase (see BillingClient); only tests create one. */
public class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final int purchaseState;

    /**
     * Built from a state code here; Play Billing builds a purchase from its JSON and signature.
     */
    public Purchase(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
