/*
 * Callback that receives the InAppsOperation once a store operation finishes.
 */
package com.zenrodor.inapps;

public interface InAppsClientInterface {

    public void onInAppsResponse(InAppsOperation inAppObj);

}
