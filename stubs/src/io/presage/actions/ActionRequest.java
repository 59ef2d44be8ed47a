// Stand-in for the Presage SDK's ActionRequest (io.presage.actions): a request to the Presage ad service, which
// can't be had here, so send() only logs what would go.
package io.presage.actions;

import android.util.Log;

import io.presage.events.EventParams;

public final class ActionRequest {

    private final String type;

    private final String name;

    private final EventParams params;

    private String adInfo = "";

    ActionRequest(String type, String name, EventParams params) {
        this.type = type;
        this.name = name;
        this.params = params;
    }

    public void setAdInfo(String advertiserId, String campaignId, String adId) {
        adInfo = " advertiser=" + advertiserId + " campaign=" + campaignId + " ad=" + adId;
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public void send() {
        Log.i("Presage", "Not sent (no ad service): " + type + "/" + name + " " + params + adInfo);
    }
}
