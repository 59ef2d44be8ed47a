// Stand-in for com.amazon.device.iap.model.ProductDataResponse (Amazon In-App Purchasing): answer to getProductData.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;
    private final Set<String> unavailableSkus;

    /**
     * Takes no request id and has no getRequestId, unlike the real response.
     */
    public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData, Set<String> unavailableSkus) {
        this.requestStatus = requestStatus;
        this.productData = productData;
        this.unavailableSkus = unavailableSkus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }
}
