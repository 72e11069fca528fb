package com.lanvadex.airspeed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The registry of actions, and the runner of an action by name.
 */
public class ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(ActionDispatcher.class);

    private static final Map<String, ActionHandler> m_handlers = new ConcurrentHashMap<String, ActionHandler>();

    static void register(ActionHandler handler) {
        if (m_handlers.put(handler.getName(), handler) != null) {
            logger.warn("action {} registered again", handler.getName());
        }
    }

    /**
     * Runs an action. An action whose access is not 0 needs a logged-in context.
     */
    public static void dispatch(Context ctx, String action, ActionRequest req, ActionResponse resp) throws Exception {
        if (action == null) {
            throw new StatusException.Invalid.Missing("action", 0);
        }
        ActionHandler handler = m_handlers.get(action);
        if (handler == null) {
            throw new StatusException.Invalid.NotAllowed("action", 0);
        }
        if (handler.getAccess() != 0 && !ctx.isLoggedIn()) {
            throw new StatusException.NoAccess.NoLogin();
        }
        handler.execute(ctx, req, resp);
    }
}
