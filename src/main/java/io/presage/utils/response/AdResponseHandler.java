package io.presage.utils.response;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import io.presage.Presage;
import io.presage.actions.ActionManager;
import io.presage.actions.ActionRequest;
import io.presage.ads.AdControllerFactory;
import io.presage.ads.NewAd;
import io.presage.ads.NewAdController;
import io.presage.events.EventParams;
import io.presage.formats.FormatException;
import io.presage.json.GsonProvider;
import io.presage.handlers.ActionHandler;
import io.presage.handlers.ActionRouter;
import io.presage.model.Parameter;
import io.presage.utils.PermissionUtils;
import io.presage.utils.ThreadUtils;
import io.presage.utils.network.AdListener2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.HttpResponseException;

import shared_presage.com.google.gson.Gson;
import shared_presage.com.google.gson.JsonArray;
import shared_presage.com.google.gson.JsonElement;
import shared_presage.com.google.gson.JsonObject;
import shared_presage.com.google.gson.JsonParser;
import shared_presage.com.loopj.android.http.AsyncHttpResponseHandler;
import shared_presage.org.apache.log4j.Logger;

public class AdResponseHandler extends AsyncHttpResponseHandler implements RequestCallback {

    private WeakReference<AdListener2> listener;

    private String requestId;

    private String token;

    private List<Map<String, String>> params;

    private ActionRouter router;

    private boolean enabled;

    private static Logger logger = Logger.getLogger(AdResponseHandler.class);

    Context context;

    ResultCallback callback;

    @Override
    public final void addParam(String type, String content) {
        Map<String, String> param = new HashMap<String, String>();
        param.put("type", type);
        param.put("content", content);
        this.params.add(param);
    }

    public AdResponseHandler(Context context, ResultCallback callback) {
        this.context = context;
        this.callback = callback;
        this.params = new ArrayList<Map<String, String>>();
        this.enabled = false;
    }

    @Override
    public void onSuccess(String response) {
        JsonObject body;
        try {
            logger.debug(String.format("Receive %s", response.replaceAll("[\r\n]+", " ")));
            body = (JsonObject) new JsonParser().parse(response);
        } catch (Exception e) {
            e.printStackTrace();
            onFailure(e);
            return;
        }
        NewAd ad = null;
        if (body.has("ad")) {
            try {
                JsonArray paramsArray = body.getAsJsonObject("ad").getAsJsonArray("params");
                if (paramsArray != null) {
                    for (JsonElement param : paramsArray) {
                        if (param.getAsJsonObject().get("name").getAsString().equals("application")) {
                            JsonObject value = param.getAsJsonObject().get("value").getAsJsonObject();
                            value.remove("require_permissions");
                            Gson gson = new Gson();
                            value.add("require_permissions",
                                    gson.toJsonTree(PermissionUtils.getInstance().getPermissions()));
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            ad = GsonProvider.get(Presage.getInstance().getContext()).fromJson(body.getAsJsonObject("ad"),
                    NewAd.class);
            String adType = ad.getFormatDescriptor().getType();
            String adHelper = ad.getFormatDescriptor().getParameterValue("helper", String.class);
            boolean adCanProcess = "multi_webviews".equals(adType) || "execute".equals(adType)
                    || ("launch_activity".equals(adType) && "multi_webviews".equals(adHelper));
            if (!adCanProcess)
                ad = null;
        }
        Map<String, String> fields = null;
        try {
            fields = new Gson().fromJson(response, Map.class);
        } catch (Exception e) {
            e.printStackTrace();
            this.listener.get().onResponseHandled(this);
            return;
        }
        if (fields != null) {
            for (final String key : fields.keySet()) {
                if (ad == null || !"ad".equals(key)) {
                    if (this.router == null) {
                        this.router = ActionRouter.getInstance();
                    }
                    ActionHandler handler = this.router.route(key, key);
                    if (handler != null) {
                        handler.setParams(fields);
                        handler.setParamList(params);
                        handler.setCallback(callback);
                    }
                } else {
                    try {
                        if (ad.getAdvertiser() != null) {
                            EventParams eventParams = new EventParams();
                            eventParams.put("type", "served");
                            ActionManager.getInstance();
                            final ActionRequest request = ActionManager.createRequest(this.context, this.listener.get(),
                                    "send_event", "send_ad_event", eventParams);
                            request.setAdInfo(ad.getAdvertiser().getId(), ad.getCampaignId(), ad.getId());
                            request.send();
                        }
                        Parameter isVideo = ad.getFormatDescriptor().getParameter("is_video");
                        if (isVideo != null && isVideo.getAsBoolean()
                                && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            // early api don't support video.
                            throw new FormatException(2);
                        }
                        AdControllerFactory.init();
                        final NewAdController adCtrl = AdControllerFactory.create("format").withFlag(1).withFlag(16).build(this.context, this.listener.get(), ad, ad.getFormatDescriptor());
                        AdVisibilityReceiver receiver = new AdVisibilityReceiver(this, ad);
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("io.presage.ad.HIDE");
                        filter.addAction("io.presage.ad.SHOW");
                        this.context.registerReceiver(receiver, filter);

                        ThreadUtils.post(new AdControllerRunnable(this, adCtrl));
                    } catch (FormatException e) {
                        // Video not supported
                        EventParams eventParams = new EventParams();
                        eventParams.put("type", "error");
                        eventParams.put("error_type", "video");
                        eventParams.put("error_message", e.getMessage());
                        ActionManager.getInstance();
                        final ActionRequest request = ActionManager.createRequest(this.context, this.listener.get(),
                                "send_event", "send_ad_event", eventParams);
                        if (ad.getAdvertiser() != null) {
                            request.setAdInfo(ad.getAdvertiser().getId(), ad.getCampaignId(), ad.getId());
                        }
                        request.addParam("video", e.getMessage());
                        request.send();
                        if (callback != null) {
                            callback.onResult(AdResult.create("failure", null));
                            this.listener.get().onResponseHandled(this);
                            Presage.getInstance().onSDKReady();
                            return;
                        }
                    }
                }
            }
            if (callback != null) {
                callback.onResult(AdResult.create("success", fields));
            }
        }
        this.listener.get().onResponseHandled(this);
        Presage.getInstance().onSDKReady();
    }

    private static void logFailure() {
        logger.warn("Request failed");
    }

    @Override
    public void onFailure(Throwable error, String content) {
        if (callback != null) {
            callback.onResult(AdResult.create("failure", null));
        }
        if (error instanceof HttpResponseException) {
            int statusCode = ((HttpResponseException) error).getStatusCode();
            if (statusCode >= 400 && statusCode < 500) {
                return;
            }
        }
        logFailure();
        this.listener.get().onResponseHandled(this);
    }

    @Override
    public void onFailure(Throwable error) {
        if (callback != null) {
            callback.onResult(AdResult.create("failure", null));
        }
        if (error instanceof HttpResponseException) {
            int statusCode = ((HttpResponseException) error).getStatusCode();
            if (statusCode >= 400 && statusCode < 500) {
                return;
            }
        }
        logFailure();
        this.listener.get().onResponseHandled(this);
    }

    @Override
    public final void setToken(String token) {
        this.token = token;
    }

    @Override
    public final void setRequestId(String id) {
        this.requestId = id;
    }

    @Override
    public final void setListener(AdListener2 listener) {
        this.listener = new WeakReference<AdListener2>(listener);
    }

    @Override
    public final void setEnabled(boolean enable) {
        this.enabled = enable;
    }
}
