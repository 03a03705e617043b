package net.garnelia.windows.xenapp;

import com.google.gson.JsonObject;

/**
 * Runnable that applies a session action, chosen by an integer code, to one session JSON object.
 */
public final class SessionObjectTask implements Runnable {
    public final int action;
    public final JsonObject session;
    public final XenAppSessionsActivity activity;

    public SessionObjectTask(XenAppSessionsActivity xenAppSessionsActivity, JsonObject jsonObject, int i) {
        this.action = i;
        this.activity = xenAppSessionsActivity;
        this.session = jsonObject;
    }

    public final void run() {
        int action = this.action;
        JsonObject jsonObject = this.session;
        XenAppSessionsActivity xenAppSessionsActivity = this.activity;
        switch (action) {
            case 0:
                xenAppSessionsActivity.sendMessage(jsonObject);
                return;
            // Code 0 prompts for a message to send to the session; every other code disconnects
            // it.
            default:
                xenAppSessionsActivity.disconnect(jsonObject);
                return;
        }
    }
}
