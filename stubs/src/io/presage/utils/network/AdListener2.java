// Stand-in for the Presage SDK's AdListener2 (io.presage.utils.network): hears that a response was handled.
package io.presage.utils.network;

import io.presage.utils.response.RequestCallback;

public interface AdListener2 {

    void onResponseHandled(RequestCallback handler);
}
