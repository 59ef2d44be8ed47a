package com.zenrodor.inapps;

import org.json.JSONException;
import org.json.JSONObject;

/** One owned item, read from the purchase data (JSON) the billing service signed. */
public class Purchase {
    String mSku;
    String mDeveloperPayload;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // A missing productId throws JSONException, which callers report as a bad response; a
        // missing developerPayload is not an error.
        mSku = o.getString("productId");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
