/*
 * Runnable that carries a JsonObject, an activity and a name to one of two static handlers on
 * CustomServiceActivity. The constructor overload fixes the selector: the (JsonObject, activity,
 * String) form sets 1 and leads to handleItemResult, while the (activity, JsonObject, String) form
 * sets 0 and leads to handleItemAction.
 */
package net.garnelia.custom;

import com.google.gson.JsonObject;

public final class ServiceActionRunnable implements Runnable {
    public final int selector;
    public final JsonObject json;
    public final CustomServiceActivity activity;
    public final String name;

    /**
     * Argument order alone picks the handler, so swapping the first two arguments at a call site
     * changes which method runs.
     */
    public ServiceActionRunnable(JsonObject jsonObject, CustomServiceActivity customServiceActivity, String str) {
        this.selector = 1;
        this.json = jsonObject;
        this.activity = customServiceActivity;
        this.name = str;
    }

    public ServiceActionRunnable(CustomServiceActivity customServiceActivity, JsonObject jsonObject, String str) {
        this.selector = 0;
        this.activity = customServiceActivity;
        this.json = jsonObject;
        this.name = str;
    }

    @Override
    public final void run() {
        int i = this.selector;
        String str = this.name;
        CustomServiceActivity customServiceActivity = this.activity;
        JsonObject jsonObject = this.json;
        switch (i) {
            case 0:
                CustomServiceActivity.handleItemAction(jsonObject, customServiceActivity, str);
                return;
            default:
                CustomServiceActivity.handleItemResult(jsonObject, customServiceActivity, str);
                return;
        }
    }
}
