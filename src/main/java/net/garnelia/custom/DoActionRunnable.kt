/*
 * Holds an action and query string so run can pass both to activity.doAction.
 */
package net.garnelia.custom

import com.google.gson.JsonObject

class DoActionRunnable(private val activity: CustomServiceActivity, private val action: JsonObject, private val queryParams: String) : Runnable {
    override fun run() {
        activity.doAction(action, queryParams)
    }
}
