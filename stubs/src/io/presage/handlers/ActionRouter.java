// Stand-in for the Presage SDK's ActionRouter (io.presage.handlers): gives the handler registered for an action
// of an ad response, or null when none is.
package io.presage.handlers;

import java.util.HashMap;
import java.util.Map;

public final class ActionRouter {

    private static final ActionRouter INSTANCE = new ActionRouter();

    private final Map<String, ActionHandler> handlers = new HashMap<String, ActionHandler>();

    private ActionRouter() {
    }

    public static ActionRouter getInstance() {
        return INSTANCE;
    }

    public synchronized void register(String action, ActionHandler handler) {
        handlers.put(action, handler);
    }

    public synchronized ActionHandler route(String action, String name) {
        return handlers.get(action);
    }
}
