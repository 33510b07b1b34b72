// Stand-in for Play Billing's Purchase and Purchase.PurchasesResult (com.android.billingclient.api):
// no purchase can be made here, so no instance exists.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    private Purchase() {
    }

    public static final class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
