// Stand-in for the Presage SDK's AdVisibilityReceiver (io.presage.utils.response): hears an ad shown or hidden
// (io.presage.ad.SHOW / HIDE). Nothing shows ads here, so nothing is told and there is nothing to do.
package io.presage.utils.response;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.presage.ads.NewAd;

public final class AdVisibilityReceiver extends BroadcastReceiver {

    public AdVisibilityReceiver(AdResponseHandler handler, NewAd ad) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
