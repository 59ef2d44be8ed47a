// Stand-in for com.amazon.device.iap.PurchasingService (Amazon In-App Purchasing): answers on the
// main thread, unpaid. The user is known, no product is on sale and nothing is owned, so a purchase
// of an unknown SKU is an invalid SKU and of a listed one fails. Only a test's own call
// (giveProduct, markOwned) lists a product or marks an item owned.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {

    private static PurchasingListener listener;
    private static final Map<String, Product> products = new LinkedHashMap<>();
    private static final Set<String> owned = new HashSet<>();

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * The user id is fixed and the marketplace is the device locale's country, not the store
     * account's.
     */
    private static UserData user() {
        return new UserData("local-user", Locale.getDefault().getCountry());
    }

    private static RequestId post(RequestId id, Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
        return id;
    }

    public static RequestId getUserData() {
        final RequestId id = new RequestId();
        return post(id, new Runnable() {
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, user()));
            }
        });
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = new RequestId();
        final Map<String, Product> found = new LinkedHashMap<>();
        final Set<String> unavailable = new HashSet<>();
        synchronized (products) {
            for (String sku : skus) {
                if (products.containsKey(sku))
                    found.put(sku, products.get(sku));
                else
                    unavailable.add(sku);
            }
        }
        return post(id, new Runnable() {
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable));
            }
        });
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        final PurchaseResponse.RequestStatus status;
        synchronized (products) {
            status = owned.contains(sku) ? PurchaseResponse.RequestStatus.ALREADY_PURCHASED
                    : products.containsKey(sku) ? PurchaseResponse.RequestStatus.FAILED
                    : PurchaseResponse.RequestStatus.INVALID_SKU;
        }
        return post(id, new Runnable() {
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(id, status, user(), null));
            }
        });
    }

    /**
     * reset is ignored: each call returns every owned item with hasMore false; the real service
     * skips receipts it already returned unless reset is true.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = new RequestId();
        final List<Receipt> receipts = new ArrayList<>();
        synchronized (products) {
            for (String sku : owned)
                receipts.add(new Receipt(sku, ProductType.ENTITLED));
        }
        return post(id, new Runnable() {
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user(), receipts, false));
            }
        });
    }

    /** For tests: lists a product with the price the store would give. */
    public static void giveProduct(String sku, String price) {
        synchronized (products) {
            products.put(sku, new Product(sku, ProductType.ENTITLED, sku, "", price));
        }
    }

    /** For tests: marks an item owned. */
    public static void markOwned(String sku) {
        synchronized (products) {
            owned.add(sku);
        }
    }

    /** For tests: forgets given products and owned items. */
    public static void reset() {
        synchronized (products) {
            products.clear();
            owned.clear();
        }
    }
}
