// Stand-in for com.amazon.device.iap.model.Price (Amazon In-App Purchasing): a product's price as the store gives it.
package com.amazon.device.iap.model;

public final class Price {
    private final String value;

    public Price(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
