// Stand-in for the Google Play billing service that IabHelper binds: billing is supported, it
// lists no product and nothing is owned, and it takes no payment: buying an owned item answers
// "already owned", any other "item unavailable". Only a test's own call (giveProduct, markOwned)
// lists a product (with its price) or marks an item owned.
// Under Robolectric make it bindable with
//   shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(StandInBillingService.bindIntent(),
//       new ComponentName(app, StandInBillingService.class), StandInBillingService.binder());
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends Service {

    private static final Map<String, String> prices = new LinkedHashMap<>();
    private static final Map<String, String[]> owned = new LinkedHashMap<>();

    /** The intent IabHelper binds with. */
    public static Intent bindIntent() {
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    public static IBinder binder() {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<>();
                synchronized (prices) {
                    for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                        if (prices.containsKey(sku)) {
                            try {
                                // Details carry only productId, type and price; the store also
                                // gives title, description and more.
                                details.add(new JSONObject().put("productId", sku).put("type", type).put("price", prices.get(sku)).toString());
                            } catch (JSONException e) {
                                throw new IllegalStateException(e);
                            }
                        }
                    }
                }
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", 0);
                b.putStringArrayList("DETAILS_LIST", details);
                return b;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle b = new Bundle();
                synchronized (prices) {
                    b.putInt("RESPONSE_CODE", owned.containsKey(sku) ? 7 : 4);
                }
                return b;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
                synchronized (prices) {
                    for (Map.Entry<String, String[]> e : owned.entrySet()) {
                        skus.add(e.getKey());
                        data.add(e.getValue()[0]);
                        signatures.add(e.getValue()[1]);
                    }
                }
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", 0);
                b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
                b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return b;
            }
        };
    }

    /** For tests: lists a product with the price the store would give. */
    public static void giveProduct(String sku, String price) {
        synchronized (prices) {
            prices.put(sku, price);
        }
    }

    /** For tests: marks an item owned, with its purchase data (JSON) and that data's signature. */
    public static void markOwned(String sku, String purchaseData, String signature) {
        synchronized (prices) {
            owned.put(sku, new String[] {purchaseData, signature});
        }
    }

    /** For tests: forgets given products and owned items. */
    public static void reset() {
        synchronized (prices) {
            prices.clear();
            owned.clear();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder();
    }
}
