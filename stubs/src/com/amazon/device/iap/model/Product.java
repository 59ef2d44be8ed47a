// Stand-in for com.amazon.device.iap.model.Product (Amazon In-App Purchasing): an item on sale.
package com.amazon.device.iap.model;

public final class Product {
    private final String sku, title, description;
    private final ProductType productType;
    private final Price price;

    public Product(String sku, ProductType productType, String title, String description, String price) {
        this.sku = sku;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.price = new Price(price);
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Price getPrice() {
        return price;
    }
}
