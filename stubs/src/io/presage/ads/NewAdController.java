// Stand-in for the Presage SDK's NewAdController (io.presage.ads): shows an ad of a format. The Presage ad
// service and its ad screens can't be had here, so show() shows nothing and only logs the ad it had.
package io.presage.ads;

import android.util.Log;

public final class NewAdController {

    private final NewAd ad;

    private final int flags;

    NewAdController(NewAd ad, int flags) {
        this.ad = ad;
        this.flags = flags;
    }

    public void show() {
        Log.i("Presage", "Ad " + ad.getId() + " (" + ad.getFormatDescriptor().getType() + ", flags " + flags
                + ") not shown: no ad service");
    }
}
