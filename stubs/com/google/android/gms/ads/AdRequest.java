// Stand-in for Google Mobile Ads' AdRequest and its Builder (com.google.android.gms.ads): no ad server exists here.
package com.google.android.gms.ads;

public class AdRequest {
    /** The error code for a request that got no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
