package com.lanvadex.airspeed;

/**
 * One API action. Creating a handler registers it under its name.
 */
public abstract class ActionHandler {

    protected ActionHandler() {
        ActionDispatcher.register(this);
    }

    public abstract String getName();

    public abstract int getUpdate();

    /**
     * @return 0 when the action runs without a login.
     */
    public abstract long getAccess();

    public abstract String getModuleId();

    protected abstract void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception;
}
