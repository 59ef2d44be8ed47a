// Stand-in for Amazon Mobile Ads' Ad (com.amazon.device.ads): the ad a listener hears about.
package com.amazon.device.ads;

public interface Ad {
}
