// Stand-in for Amazon Mobile Ads' InterstitialAd (com.amazon.device.ads): no ad service here, so no ad is ever
// filled; a load ends, later on the main thread as a real load would, in the listener's onAdFailedToLoad.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd implements Ad {

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final AdError error = new AdError("No fill for app key " + AdRegistration.appKey);
        Log.i("AmazonAds", error.toString());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(InterstitialAd.this, error);
                }
            }
        });
    }

    // Nothing is ever loaded, so there is nothing to show.
    public void showAd() {
    }
}
