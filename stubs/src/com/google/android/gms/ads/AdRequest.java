// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads): the ad service can't be had here,
// so a request carries nothing and is never filled.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    /**
     * Has no addTestDevice or other setter of the SDK's Builder.
     */
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
