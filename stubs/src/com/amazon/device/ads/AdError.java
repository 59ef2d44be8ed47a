// Stand-in for Amazon Mobile Ads' AdError (com.amazon.device.ads): why a load failed.
package com.amazon.device.ads;

/**
 * Only toString gives the message; the real AdError has getCode and getMessage.
 */
public final class AdError {

    private final String message;

    AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
