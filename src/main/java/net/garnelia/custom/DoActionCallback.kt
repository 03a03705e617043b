/*
 * Wraps an action and its query parameters as a no-argument function that calls activity.doAction
 * with them.
 */
package net.garnelia.custom

import com.google.gson.JsonObject

private class DoActionCallback(private val activity: CustomServiceActivity, private val action: JsonObject, private val queryParams: String) : () -> Unit {
    override fun invoke() {
        activity.doAction(action, queryParams)
    }
}
