/*
 * Stand-in for the app store's billing service. There is no store here, so every purchase
 * answers unpaid. Only a test's own call to setPaid may make it answer paid.
 */
package com.android.billing;

public class BillingClient {

    private static boolean paid = false;

    public interface PurchaseListener {
        void onPurchaseResult(boolean paid);
    }

    /** For tests only: the answer every later purchase gets. */
    public static void setPaid(boolean answer) {
        paid = answer;
    }

    public void purchase(String productId, PurchaseListener listener) {
        listener.onPurchaseResult(paid);
    }
}
