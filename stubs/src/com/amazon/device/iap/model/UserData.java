// Stand-in for com.amazon.device.iap.model.UserData (Amazon In-App Purchasing): the signed-in user and marketplace.
package com.amazon.device.iap.model;

public final class UserData {
    private final String userId, marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId() {
        return userId;
    }

    public String getMarketplace() {
        return marketplace;
    }
}
