// Stand-in for the Presage SDK's ActionHandler (io.presage.handlers): handles one key of an ad response.
package io.presage.handlers;

import java.util.List;
import java.util.Map;

import io.presage.utils.response.ResultCallback;

public interface ActionHandler {

    void setParams(Map<String, String> params);

    void setParamList(List<Map<String, String>> paramList);

    void setCallback(ResultCallback callback);
}
