// Stand-in for com.amazon.device.iap.model.Receipt (Amazon In-App Purchasing): one owned item.
package com.amazon.device.iap.model;

/**
 * Holds only SKU and type; the real Receipt also has a receipt id and purchase date.
 */
public final class Receipt {
    private final String sku;
    private final ProductType productType;

    public Receipt(String sku, ProductType productType) {
        this.sku = sku;
        this.productType = productType;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }
}
