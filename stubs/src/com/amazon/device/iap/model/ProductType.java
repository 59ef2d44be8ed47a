// Stand-in for com.amazon.device.iap.model.ProductType (Amazon In-App Purchasing): the kind of item; packs are entitlements.
package com.amazon.device.iap.model;

/**
 * Only ENTITLED; the real enum also has CONSUMABLE and SUBSCRIPTION.
 */
public enum ProductType {
    ENTITLED
}
