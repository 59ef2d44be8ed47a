// Stand-in for Amazon Mobile Ads' AdRegistration (com.amazon.device.ads): keeps the app key that loads name.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {

    static String appKey;

    private AdRegistration() {
    }

    public static void registerApp(Context context) {
    }

    public static void setAppKey(String key) {
        appKey = key;
    }
}
