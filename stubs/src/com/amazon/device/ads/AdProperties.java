// Stand-in for Amazon Mobile Ads' AdProperties (com.amazon.device.ads): no ad is ever loaded here, so none is made.
package com.amazon.device.ads;

public final class AdProperties {

    private AdProperties() {
    }
}
