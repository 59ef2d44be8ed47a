// Stand-in for the Presage ad SDK's entry point (io.presage.Presage): keeps the context the SDK is set up with.
// The Presage ad service can't be had here.
package io.presage;

import android.content.Context;

public final class Presage {

    private static final Presage INSTANCE = new Presage();

    private Context context;

    private Presage() {
    }

    public static Presage getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    // Told once a response is handled; no ad service waits on it here.
    public void onSDKReady() {
    }
}
