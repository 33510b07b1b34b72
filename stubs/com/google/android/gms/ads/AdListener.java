// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads): no ad server exists here.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
