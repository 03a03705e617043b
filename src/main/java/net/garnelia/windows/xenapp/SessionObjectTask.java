/*
 * Runnable that binds one session JSON object to the sessions activity. Code 0 sends a message to
 * that session and any other code disconnects it. The session reference is held as given and
 * passed straight through.
 */
package net.garnelia.windows.xenapp;

import com.google.gson.JsonObject;

public final class SessionObjectTask implements Runnable {
    public final int action;
    public final JsonObject session;
    public final XenAppSessionsActivity activity;

    public SessionObjectTask(XenAppSessionsActivity activity, JsonObject session, int action) {
        this.action = action;
        this.activity = activity;
        this.session = session;
    }

    public final void run() {
        switch (action) {
            case 0:
                activity.sendMessage(session);
                return;
            default:
                activity.disconnect(session);
                return;
        }
    }
}
