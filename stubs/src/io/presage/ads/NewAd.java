// Stand-in for the Presage SDK's NewAd (io.presage.ads): an ad of a response, read by Gson from
// {"id", "campaign_id", "advertiser": {"id"}, "format": {"type", "params": {name: value}}}.
package io.presage.ads;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import io.presage.model.Parameter;

public final class NewAd {

    private String id;

    @SerializedName("campaign_id")
    private String campaignId;

    private Advertiser advertiser;

    private FormatDescriptor format;

    public String getId() {
        return id;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public Advertiser getAdvertiser() {
        return advertiser;
    }

    public FormatDescriptor getFormatDescriptor() {
        return format;
    }

    public static final class Advertiser {

        private String id;

        public String getId() {
            return id;
        }
    }

    public static final class FormatDescriptor {

        private String type;

        private Map<String, JsonElement> params;

        public String getType() {
            return type;
        }

        public Parameter getParameter(String name) {
            JsonElement value = params == null ? null : params.get(name);
            return value == null ? null : new Parameter(value);
        }

        public <T> T getParameterValue(String name, Class<T> type) {
            JsonElement value = params == null ? null : params.get(name);
            return value == null ? null : new Gson().fromJson(value, type);
        }
    }
}
