// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads): callbacks of an ad's load.
package com.google.android.gms.ads;

/**
 * The SDK's onAdOpened, onAdClosed and onAdLeftApplication are absent.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
