package com.zenrodor.inapps;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details as the billing service gives them (JSON). */
public class SkuDetails {
    String mSku;
    String mPrice;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        // The price is the store's display text, shown as given; a missing price is not an error.
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
