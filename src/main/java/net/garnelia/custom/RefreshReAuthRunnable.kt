/*
 * Runs activity.forceReAuth, handing it the activity's refresh function reference.
 */
package net.garnelia.custom

class RefreshReAuthRunnable(private val activity: CustomServiceActivity) : Runnable {
    override fun run() {
        activity.forceReAuth(activity::refresh)
    }
}
