// Stand-in for Play Billing's SkuDetails (com.android.billingclient.api): no product is offered here,
// so no instance exists.
package com.android.billingclient.api;

public final class SkuDetails {
    private SkuDetails() {
    }
}
