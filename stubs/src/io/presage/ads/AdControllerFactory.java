// Stand-in for the Presage SDK's AdControllerFactory (io.presage.ads): builds the controller of an ad.
package io.presage.ads;

import android.content.Context;

import io.presage.utils.network.AdListener2;

public final class AdControllerFactory {

    private AdControllerFactory() {
    }

    // One kind of controller here: nothing to set up.
    public static void init() {
    }

    public static Builder create(String kind) {
        return new Builder();
    }

    public static final class Builder {

        private int flags;

        Builder() {
        }

        public Builder withFlag(int flag) {
            flags |= flag;
            return this;
        }

        public NewAdController build(Context context, AdListener2 listener, NewAd ad,
                NewAd.FormatDescriptor descriptor) {
            return new NewAdController(ad, flags);
        }
    }
}
