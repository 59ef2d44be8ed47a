// Stand-in for the Presage SDK's RequestCallback (io.presage.utils.response): what a request's handler is given.
package io.presage.utils.response;

import io.presage.utils.network.AdListener2;

public interface RequestCallback {

    void addParam(String type, String content);

    void setToken(String token);

    void setRequestId(String id);

    void setListener(AdListener2 listener);

    void setEnabled(boolean enable);
}
