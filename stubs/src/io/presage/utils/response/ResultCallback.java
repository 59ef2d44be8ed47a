// Stand-in for the Presage SDK's ResultCallback (io.presage.utils.response): hears a response's result.
package io.presage.utils.response;

public interface ResultCallback {

    void onResult(AdResult result);
}
