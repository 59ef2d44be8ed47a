// Stand-in for the Presage SDK's ActionManager (io.presage.actions): makes the requests of SDK actions.
package io.presage.actions;

import android.content.Context;

import io.presage.events.EventParams;
import io.presage.utils.network.AdListener2;

public final class ActionManager {

    private static final ActionManager INSTANCE = new ActionManager();

    private ActionManager() {
    }

    public static ActionManager getInstance() {
        return INSTANCE;
    }

    public static ActionRequest createRequest(Context context, AdListener2 listener, String type, String name,
            EventParams params) {
        return new ActionRequest(type, name, params);
    }
}
